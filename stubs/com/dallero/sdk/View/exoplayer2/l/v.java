package com.dallero.sdk.View.exoplayer2.l;

import android.content.Context;

// Stand-in for the Dallero ad SDK's video engine utilities; a gives the user agent to load with.
public class v {
	public static String a(Context context, String applicationName) {
		return applicationName;
	}
}
