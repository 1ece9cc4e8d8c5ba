package com.dallero.sdk.service;

import android.app.Activity;

import java.io.File;

// Stand-in for the Dallero ad SDK's cache of downloaded images (the stand-in downloads none).
public class ImageCache {
	public static String muteIcon = "mute.png";
	public static String soundIcon = "sound.png";
	
	public static File getImageFile(Activity activity, String name) {
		return new File(activity.getCacheDir(), name);
	}
}
