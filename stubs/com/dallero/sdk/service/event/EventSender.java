package com.dallero.sdk.service.event;

import com.dallero.sdk.core.Logger;

// Stand-in for the Dallero ad SDK's tracking events (no network): each event is only logged.
public class EventSender {
	public boolean sendQuartile(long adId, int quartile) {
		Logger.debug("ad " + adId + " quartile " + quartile);
		return true;
	}
	
	public void sendMuteState(long adId, int muted) {
		Logger.debug("ad " + adId + " muted " + muted);
	}
	
	public void sendExitEvent(long adId, int type, int code) {
		Logger.debug("ad " + adId + " exit " + type + " " + code);
	}
	
	public void sendWatchEvent(long adId, int type, int state, int seconds) {
		Logger.debug("ad " + adId + " watched " + type + " " + state + " " + seconds + " s");
	}
	
	public void sendVideoQuality(long adId, int height) {
		Logger.debug("ad " + adId + " quality " + height + "P");
	}
}
