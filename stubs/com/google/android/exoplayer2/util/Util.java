package com.google.android.exoplayer2.util;

import android.content.Context;

// Stand-in for ExoPlayer 2.5's Util; getUserAgent gives the user agent to load with.
public class Util {
	public static String getUserAgent(Context context, String applicationName) {
		return applicationName;
	}
}
