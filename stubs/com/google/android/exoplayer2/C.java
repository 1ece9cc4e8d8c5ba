package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2.5's constants (C): the ones the ad player uses.
public final class C {
	private C() {
	}
	
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
