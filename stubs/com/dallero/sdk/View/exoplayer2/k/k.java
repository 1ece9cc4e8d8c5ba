package com.dallero.sdk.View.exoplayer2.k;

import android.os.Handler;

// Stand-in for the Dallero ad SDK's video engine bandwidth meter (it measures nothing).
public class k {
	public k() {
	}
	
	public k(Handler handler, d.a_2 listener) {
	}
}
