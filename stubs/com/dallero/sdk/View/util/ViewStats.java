package com.dallero.sdk.View.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

// Stand-in for the Dallero ad SDK's statistics of the ad being viewed, kept in preferences.
public class ViewStats {
	private static SharedPreferences prefs(Activity activity) {
		return activity.getSharedPreferences("dallero_view_stats", Context.MODE_PRIVATE);
	}
	
	public static void setWatchedTime(Activity activity, String seconds) {
		prefs(activity).edit().putString("watched_time", seconds).apply();
	}
	
	public static String getWatchedTime(Activity activity) {
		return prefs(activity).getString("watched_time", "0");
	}
	
	public static void setFirstQuartile(Activity activity, int value) {
		prefs(activity).edit().putInt("first_quartile", value).apply();
	}
	
	public static void setMidpoint(Activity activity, int value) {
		prefs(activity).edit().putInt("midpoint", value).apply();
	}
	
	public static void setThirdQuartile(Activity activity, int value) {
		prefs(activity).edit().putInt("third_quartile", value).apply();
	}
	
	public static void setClosed(Activity activity, int value) {
		prefs(activity).edit().putInt("closed", value).apply();
	}
	
	public static void setMuted(Activity activity, int value) {
		prefs(activity).edit().putInt("muted", value).apply();
	}
	
	public static void setCompleted(Activity activity, int value) {
		prefs(activity).edit().putInt("completed", value).apply();
	}
}
