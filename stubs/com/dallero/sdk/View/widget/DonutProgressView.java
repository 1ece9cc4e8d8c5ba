package com.dallero.sdk.View.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

// Stand-in for the Dallero ad SDK's progress ring: a progress bar (0-100) with the percent text on it.
public class DonutProgressView extends FrameLayout {
	private ProgressBar donutProgress;
	private TextView donutPercent;
	
	public DonutProgressView(Context context) {
		super(context);
		donutProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		donutProgress.setMax(100);
		addView(donutProgress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		donutPercent = new TextView(context);
		donutPercent.setGravity(Gravity.CENTER);
		addView(donutPercent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	public TextView getDonutPercent() {
		return donutPercent;
	}
	
	public ProgressBar getDonutProgress() {
		return donutProgress;
	}
}
