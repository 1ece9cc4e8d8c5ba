package com.dallero.sdk.ad.model;

// Stand-in for the Dallero ad SDK's ad model: the video to play and the placement that results
// are reported for.
public class AdInfo {
	private String videoUrl;
	private String resultData;
	
	public AdInfo(String videoUrl, String resultData) {
		this.videoUrl = videoUrl;
		this.resultData = resultData;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	public String getResultData() {
		return resultData;
	}
}
