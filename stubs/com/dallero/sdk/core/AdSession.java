package com.dallero.sdk.core;

import android.app.Activity;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ad.model.AdInfo;

// Stand-in for the Dallero ad SDK's session of the ad being shown: it hands results to the host
// app's ADResultListener, and the reward state once the video was watched to its end or closed.
public class AdSession {
	private static AdSession current;
	private static long lastAdId;
	private AdInfo adInfo;
	private ADResultListener listener;
	private long adId;
	
	public static void start(AdInfo adInfo, ADResultListener listener) {
		current = new AdSession();
		current.adInfo = adInfo;
		current.listener = listener;
		current.adId = ++lastAdId;
	}
	
	public static AdSession getInstance(Activity activity) {
		return current;
	}
	
	public AdInfo getAdInfo() {
		return adInfo;
	}
	
	public long getAdId() {
		return adId;
	}
	
	public void sendResult(ADResultListener.ADResult result, String placement) {
		listener.onAdResult(result, placement);
		if (result == ADResultListener.ADResult.adViewCompletely || result == ADResultListener.ADResult.adVideoClosedOnView)
			listener.onRewardReady(placement);
	}
}
