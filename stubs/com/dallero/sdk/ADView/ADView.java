package com.dallero.sdk.ADView;

import android.app.Activity;
import android.os.Bundle;

import com.dallero.sdk.View.player.PlaybackView;
import com.dallero.sdk.core.AdSession;

// Stand-in for the Dallero ad SDK's ad activity: it hosts the project's PlaybackView on the current
// session's ad and closes once the video has ended.
public class ADView extends Activity {
	private PlaybackView playbackView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSession session = AdSession.getInstance(this);
		playbackView = new PlaybackView(this);
		setContentView(playbackView);
		playbackView.setAdInfo(session.getAdInfo(), true, session);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		playbackView.pause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		playbackView.resume();
	}
	
	public void initWebLayout() {
	}
	
	// the end card: the stand-in has none and closes the ad
	public void initFullImagePanel(boolean clickable, boolean closable) {
		finish();
	}
}
