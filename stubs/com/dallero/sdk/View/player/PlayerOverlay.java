package com.dallero.sdk.View.player;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.dallero.sdk.ad.model.AdInfo;

// Stand-in for the Dallero ad SDK's thumbnail shown over the video until it plays (a plain dark view).
public class PlayerOverlay extends View {
	public PlayerOverlay(Activity activity, AdInfo adInfo) {
		super(activity);
		setBackgroundColor(Color.DKGRAY);
	}
}
