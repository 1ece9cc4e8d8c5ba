package com.dallero.sdk.View.exoplayer2;

// Stand-in for the Dallero ad SDK's video engine playback error; a() gives the error to report.
public class e_2 extends Exception {
	public Exception a() {
		return this;
	}
}
