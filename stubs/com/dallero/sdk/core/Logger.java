package com.dallero.sdk.core;

import android.util.Log;

// Stand-in for the Dallero ad SDK's logger.
public class Logger {
	public static void debug(String message) {
		Log.d("Dallero", message);
	}
	
	public static void log(String message, int level) {
		Log.d("Dallero", message);
	}
}
