package com.dallero.sdk.service;

import android.app.Activity;
import android.util.Log;

// Stand-in for the Dallero ad SDK's error reporter: it only logs the error.
public class ErrorReporter {
	public static void report(Activity activity, Exception e, String source, String event) {
		Log.e("Dallero", source + " " + event, e);
	}
}
