package com.dallero.sdk.ADView.ADUtils;

// Stand-in for the Dallero ad SDK's result listener: the host app hears how an ad view ended.
public interface ADResultListener {
	void onAdResult(ADResult result, String placement);
	
	void onRewardReady(String placementId);
	
	enum ADResult {
		adViewCompletely, adVideoClosedAfterFulView, adClicked, adVideoClosedOnView, internalError
	}
}
