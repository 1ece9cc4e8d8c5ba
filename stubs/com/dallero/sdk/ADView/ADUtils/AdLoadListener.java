package com.dallero.sdk.ADView.ADUtils;

// Stand-in for the Dallero ad SDK's load listener. The stand-in always has an ad, so it never
// reports a load error.
public interface AdLoadListener {
	void onAdReady(String adUnit, String adToken);
	
	void onLoadError(String adUnit, LoadErrorStatus loadErrorStatus);
	
	enum LoadErrorStatus {
	}
}
