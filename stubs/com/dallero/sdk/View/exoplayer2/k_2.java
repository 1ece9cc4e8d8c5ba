package com.dallero.sdk.View.exoplayer2;

// Stand-in for the Dallero ad SDK's video engine media format; k is the video height.
public class k_2 {
	public int k;
}
