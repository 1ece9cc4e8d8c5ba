package com.dallero.sdk.ad.control.action;

import android.app.Activity;

import com.dallero.sdk.core.Logger;

// Stand-in for the Dallero ad SDK's close action: it only logs the closed ad.
public class ViewCloser {
	public static void close(Activity activity, long adId) {
		Logger.debug("ad " + adId + " closed");
	}
}
