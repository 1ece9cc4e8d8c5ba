/*
 * Drives the on-screen ad controls over a VideoPlayerView: a donut progress indicator, a loading
 * bar, a mute toggle and a close button. attachView must run first, because it creates and binds
 * the controls and the time formatter that the other methods use. startTimer then posts message
 * 100 to ProgressHandler, which calls updateProgress and reposts itself every 500 ms until
 * stopTimer or reset removes it. Each tick records watched time and quartile marks in ViewStats.
 * It keeps reporting a quartile to the event sender until a send succeeds. The click listeners use
 * adId, adSession and adInfo, so the setters must be called before the user can tap.
 */
package com.dallero.sdk.View.player;

import android.app.Activity;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.View.widget.DonutProgressView;
import com.dallero.sdk.View.util.StringUtils;
import com.dallero.sdk.View.util.ViewStats;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.dallero.sdk.core.AdSession;
import com.dallero.sdk.core.Logger;
import com.dallero.sdk.ad.model.AdInfo;
import com.dallero.sdk.ad.control.MediaControllerBase;
import com.dallero.sdk.ad.control.action.ViewCloser;
import com.dallero.sdk.service.ImageCache;
import com.dallero.sdk.service.TrackerManager;
import com.dallero.sdk.service.event.EventSender;

import java.util.Formatter;
import java.util.Locale;

public class PlaybackController extends MediaControllerBase {
	private PlayerOverlay overlay;
	private ControlsView controlsView;
	private Activity activity;
	private VideoPlayerView videoView;
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {}
	};
	private DonutProgressView progressView;
	private ProgressBar loadingBar;
	private ImageView muteButton;
	private long adId;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	/**
	 * Each quartile flag turns true only when sendQuartile returns true, so a failed send is tried
	 * again on the next tick.
	 */
	private boolean quarterReported = false;
	private boolean halfReported = false;
	private boolean threeQuarterReported = false;
	private boolean playing = false;
	private boolean timerRunning = false;
	private boolean soundOn = true;
	private boolean closable = true;
	private Handler progressHandler;
	private EventSender tracker;
	private AdSession adSession;
	private AdInfo adInfo;
	private boolean initialized = false;
	
	
	PlaybackController(Activity activity, VideoPlayerView videoView, boolean closable) {
		this.activity = activity;
		this.videoView = videoView;
		// A Handler built with no Looper argument uses the constructing thread's Looper, so the
		// progress ticks, which touch views, run on that thread.
		progressHandler = new ProgressHandler();
		this.closable = closable;
		tracker = TrackerManager.getInstance(activity).getEventSender();
	}
	
	// whole seconds of the given position, at least two digits
	private String formatTime(int timeMs) {
		// For example, 75500 ms gives 75 s, so the result is "75".
		int seconds = timeMs / 1000;
		// The formatter appends to timeBuilder, so the builder is cleared first; without this each
		// call would return every earlier result joined together.
		timeBuilder.setLength(0);
		
		return timeFormatter.format("%02d", seconds).toString();
	}
	
	private void bindViews() {
		progressView = controlsView.getmProgress();
		loadingBar = controlsView.getLoading();
		muteButton = controlsView.getmMute();
		
		muteButton.setOnClickListener(new MuteClickListener());
		loadingBar.setVisibility(View.INVISIBLE);
		ImageView closeButton = controlsView.getmClose();
		closeButton.setOnClickListener(new CloseClickListener());
		if (!closable) closeButton.setVisibility(View.GONE);
	}
	
	private void updateProgress() {
		if (videoView == null || videoView.getPlayer() == null)
			return;
		if (timerRunning) {
			long position = videoView.getPlayer().getCurrentPosition();
			long duration = videoView.getPlayer().getDuration();
			// This is computed before the guard below, which throws away a value taken from an
			// unset duration. Example: 40000 ms of 60000 ms gives 66.67, shown as 66%.
			float videoPercent = (float) position / duration * 100;
			int percent = (int) videoPercent;
			// Skips the tick for a negative position or an unset duration.
			if (progressView == null || position <= -1 || duration == C.TIME_UNSET) {
				return;
			}
			
			if (null != overlay)
				overlay.setVisibility(View.GONE);
			Logger.debug("Current Position--> " + position / 1000);
			ViewStats.setWatchedTime(activity, StringUtils.formatSeconds(formatTime((int) position)));
			progressView.getDonutPercent().setText(StringUtils.formatPercent(String.valueOf(percent) + "%"));
			progressView.getDonutProgress().setProgress(percent);
			// Only the highest crossed threshold is handled per tick, and the thresholds are
			// strict: exactly 50.0% still takes the first-quartile branch. At 66.67% only the
			// midpoint branch runs, setting the midpoint stat and sending quartile 2 if it has not
			// yet gone out.
			if (videoPercent > 75) {
				ViewStats.setThirdQuartile(activity, 1);
				if (!threeQuarterReported) {
					threeQuarterReported = tracker.sendQuartile(adId, 3);
				}
			}
			else if (videoPercent > 50) {
				ViewStats.setMidpoint(activity, 1);
				if (!halfReported) {
					halfReported = tracker.sendQuartile(adId, 2);
				}
			}
			else if (videoPercent > 25) {
				ViewStats.setFirstQuartile(activity, 1);
				if (!quarterReported)
					quarterReported = tracker.sendQuartile(adId, 1);
			}
			
			
		}
		
	}
	
	void startTimer() {
		if (controlsView != null && !timerRunning) {
			// The first tick runs at once, and ProgressHandler reposts the ones after it; the
			// running flag keeps a second call from starting a second chain of messages.
			progressHandler.sendEmptyMessage(100);
			timerRunning = true;
		}
	}
	
	
	void attachView(ViewGroup parentView) {
		if (controlsView == null) controlsView = new ControlsView(activity);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		parentView.addView(controlsView, params);
		bindViews();
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
	}
	
	public void setOverlay(PlayerOverlay overlay) {
		this.overlay = overlay;
	}
	
	public void setAdSession(AdSession adSession) {
		this.adSession = adSession;
		this.adId = this.adSession.getAdId();
	}
	
	public void setAdInfo(AdInfo adInfo) {
		this.adInfo = adInfo;
	}
	
	void setLoadingVisible(boolean visible) {
		// Hiding uses GONE, so the bar takes no layout space when nothing is loading.
		loadingBar.setVisibility(View.INVISIBLE);
		loadingBar.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}
	
	void stopTimer() {
		if (timerRunning) {
			// Unlike reset, this also releases the player, so getPlayer then returns null and
			// updateProgress returns early.
			progressHandler.removeMessages(100);
			timerRunning = false;
			videoView.releasePlayer();
		}
	}
	
	public void reset() {
		if (progressHandler != null) {
			// Stops the ticks but leaves the player alone; PlaybackView.reset releases it
			// separately.
			progressHandler.removeMessages(100);
		}
		timerRunning = false;
	}
	
	// refreshes the progress every 500 ms while message 100 keeps being posted
	private class ProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				updateProgress();
				sendMessageDelayed(obtainMessage(100), 500);
			}
		}
	}
	
	private class CloseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Records the close, sends an exit event for this ad, closes its view, reports
			// adVideoClosedOnView with the ad's result data, then finishes the activity.
			ViewStats.setClosed(activity, 1);
			TrackerManager.getInstance(activity).getEventSender().sendExitEvent(adId, 1, 100);
			ViewCloser.close(activity, adId);
			adSession.sendResult(ADResultListener.ADResult.adVideoClosedOnView, adInfo.getResultData());
			activity.finish();
		}
	}
	
	private class MuteClickListener implements View.OnClickListener {
		
		public void onClick(View v) {
			SimpleExoPlayer player = videoView.getPlayer();
			// soundOn starts true, so the first tap mutes; 0.8 restores the level preparePlayback
			// sets at start.
			if (soundOn) {
				ViewStats.setMuted(activity, 1);
				muteButton.setImageURI(Uri.fromFile(ImageCache.getImageFile(activity, ImageCache.muteIcon)));
				tracker.sendMuteState(adId, 1);
				player.setVolume(0f);
			}
			else {
				ViewStats.setMuted(activity, 0);
				muteButton.setImageURI(Uri.fromFile(ImageCache.getImageFile(activity, ImageCache.soundIcon)));
				tracker.sendMuteState(adId, 0);
				player.setVolume(0.8f);
			}
			soundOn = !soundOn;
		}
	}
}
