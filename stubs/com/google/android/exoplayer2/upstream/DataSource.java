package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer 2.5's DataSource type, with its Factory type.
public interface DataSource {
	interface Factory {
	}
}
