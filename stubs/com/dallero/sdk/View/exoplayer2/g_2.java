package com.dallero.sdk.View.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

// Stand-in for the Dallero ad SDK's video engine player factory.
public class g_2 {
	public static w a(Context context, DefaultTrackSelector trackSelector) {
		return new w();
	}
}
