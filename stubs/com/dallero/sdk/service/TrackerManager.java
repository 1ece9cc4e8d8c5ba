package com.dallero.sdk.service;

import android.app.Activity;

import com.dallero.sdk.service.event.EventSender;

// Stand-in for the Dallero ad SDK's tracker holder.
public class TrackerManager {
	private static TrackerManager instance;
	private EventSender eventSender = new EventSender();
	
	public static TrackerManager getInstance(Activity activity) {
		if (instance == null) instance = new TrackerManager();
		return instance;
	}
	
	public EventSender getEventSender() {
		return eventSender;
	}
}
