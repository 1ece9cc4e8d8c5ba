package com.dallero.sdk.ADView;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ad.model.AdInfo;
import com.dallero.sdk.core.AdSession;

// Stand-in for the Dallero ad SDK's facade (no network): every requested ad is ready at once, and
// showAd opens the SDK's ad activity ADView on a short local video.
public class Dallero {
	private Activity activity;
	private String token;
	
	private Dallero(Activity activity) {
		this.activity = activity;
	}
	
	public static Dallero newInstance(Activity activity) {
		return new Dallero(activity);
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void loadAd(final String adUnit, final AdLoadListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdReady(adUnit, token);
			}
		});
	}
	
	public void showAd(String adUnit, ADResultListener listener) {
		AdSession.start(new AdInfo("file:///android_asset/dallero_ad.mp4", adUnit), listener);
		activity.startActivity(new Intent(activity, ADView.class));
	}
}
