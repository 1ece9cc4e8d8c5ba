package com.dallero.sdk.View.player;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dallero.sdk.View.widget.DonutProgressView;

// Stand-in for the Dallero ad SDK's controls over the video: the progress ring, the loading
// spinner and the mute and close buttons.
public class ControlsView extends FrameLayout {
	private DonutProgressView mProgress;
	private ProgressBar loading;
	private ImageView mMute;
	private ImageView mClose;
	
	public ControlsView(Activity activity) {
		super(activity);
		mProgress = new DonutProgressView(activity);
		addView(mProgress, new LayoutParams(150, 150, Gravity.TOP | Gravity.LEFT));
		loading = new ProgressBar(activity);
		addView(loading, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mMute = new ImageView(activity);
		mMute.setContentDescription("mute");
		addView(mMute, new LayoutParams(100, 100, Gravity.BOTTOM | Gravity.LEFT));
		mClose = new ImageView(activity);
		mClose.setContentDescription("close");
		addView(mClose, new LayoutParams(100, 100, Gravity.TOP | Gravity.RIGHT));
	}
	
	public DonutProgressView getmProgress() {
		return mProgress;
	}
	
	public ProgressBar getLoading() {
		return loading;
	}
	
	public ImageView getmMute() {
		return mMute;
	}
	
	public ImageView getmClose() {
		return mClose;
	}
}
