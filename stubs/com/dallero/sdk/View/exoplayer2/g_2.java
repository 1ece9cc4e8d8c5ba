package com.dallero.sdk.View.exoplayer2;

import android.content.Context;

import com.dallero.sdk.View.exoplayer2.j.c_2;

// Stand-in for the Dallero ad SDK's video engine player factory.
public class g_2 {
	public static w a(Context context, c_2 trackSelector) {
		return new w();
	}
}
