package com.dallero.sdk.View.exoplayer2.k;

// Stand-in for the Dallero ad SDK's video engine bandwidth meter type; a_2 hears its samples
// (the stand-in measures none).
public interface d {
	interface a_2 {
		void a(int elapsedMs, long bytes, long bitrate);
	}
}
