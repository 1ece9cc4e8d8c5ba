package com.google.android.exoplayer2.upstream;

import android.os.Handler;

// Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter (it measures nothing).
public class DefaultBandwidthMeter implements BandwidthMeter {
	public DefaultBandwidthMeter(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
	}
}
