package com.dallero.sdk.service.device;

import android.app.Activity;

// Stand-in for the Dallero ad SDK's device and look settings.
public class DeviceInfo {
	public static String getBackgroundColor(Activity activity) {
		return "#000000";
	}
}
