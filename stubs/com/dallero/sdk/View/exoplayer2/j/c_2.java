package com.dallero.sdk.View.exoplayer2.j;

// Stand-in for the Dallero ad SDK's video engine track selector.
public class c_2 {
	public c_2(a_2.a_3 trackSelectionFactory) {
	}
}
