package com.dallero.sdk.View.exoplayer2.j;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

// Stand-in for the Dallero ad SDK's video engine adaptive track selection; a_3 is its factory.
public class a_2 {
	public static class a_3 {
		public a_3(BandwidthMeter bandwidthMeter) {
		}
	}
}
