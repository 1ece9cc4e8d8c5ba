package com.dallero.sdk.View.util;

// Stand-in for the Dallero ad SDK's text helpers: the texts are shown as given.
public class StringUtils {
	public static String formatSeconds(String seconds) {
		return seconds;
	}
	
	public static CharSequence formatPercent(String percent) {
		return percent;
	}
}
