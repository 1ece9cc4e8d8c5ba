package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer 2.5's BandwidthMeter; its EventListener hears the bandwidth samples
// (the stand-in measures none).
public interface BandwidthMeter {
	interface EventListener {
		void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
	}
}
