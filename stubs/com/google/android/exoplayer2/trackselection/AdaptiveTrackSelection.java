package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

// Stand-in for ExoPlayer 2.5's AdaptiveTrackSelection, with its Factory.
public class AdaptiveTrackSelection {
	public static class Factory {
		public Factory(BandwidthMeter bandwidthMeter) {
		}
	}
}
