package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2.5's Format, the format of a media track; height is the video height.
public class Format {
	public int height;
}
