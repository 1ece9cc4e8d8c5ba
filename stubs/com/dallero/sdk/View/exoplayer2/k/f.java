package com.dallero.sdk.View.exoplayer2.k;

// Stand-in for the Dallero ad SDK's video engine data source type; a_2 is its factory type.
public interface f {
	interface a_2 {
	}
}
