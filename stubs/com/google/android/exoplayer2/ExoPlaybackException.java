package com.google.android.exoplayer2;

import java.io.IOException;

// Stand-in for ExoPlayer 2.5's ExoPlaybackException; getSourceException gives the load error that
// caused it (the stand-in engine raises none).
public class ExoPlaybackException extends Exception {
	public IOException getSourceException() {
		return (IOException) getCause();
	}
}
