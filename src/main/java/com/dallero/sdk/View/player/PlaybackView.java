/*
 * Hosts one video ad. setAdInfo builds a VideoPlayerView that starts loading and playing at once,
 * then a PlaybackController with its controls, then a PlayerOverlay thumbnail added last so it
 * sits on top and fades in. The view listens to player states: buffering shows the loading bar,
 * and the first ready state hides the overlay, starts the progress timer and asks the hosting
 * ADView to build its web layout. The first end after readiness reports completion. Load and
 * player errors go to handleError, which releases the player, reports the failure and finishes the
 * activity. The Activity must be an ADView, since the ready and ended paths cast it.
 */
package com.dallero.sdk.View.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADView;
import com.dallero.sdk.core.AdSession;
import com.dallero.sdk.core.Logger;
import com.dallero.sdk.ad.model.AdInfo;
import com.dallero.sdk.ad.control.action.ViewCloser;
import com.dallero.sdk.View.util.ViewStats;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.dallero.sdk.service.ErrorReporter;
import com.dallero.sdk.service.TrackerManager;
import com.dallero.sdk.service.device.DeviceInfo;

public class PlaybackView extends RelativeLayout implements BandwidthMeter.EventListener, Player.EventListener {
	
	VideoPlayerView videoView;
	PlaybackController controller;
	private AdInfo adInfo;
	private AdSession adSession;
	private TrackerManager tracker;
	private long adId;
	private boolean closable;
	
	private PlayerOverlay thumbnailView;
	private RelativeLayout.LayoutParams thumbnailParams;
	/**
	 * Values set in this class: 0 on STATE_IDLE, 3 after resume, 4 after pause, 6 after
	 * playback end.
	 */
	private int videoState = 0;
	private String videoUrl = "";
	/**
	 * Stays -1 until the first pause stores a real position; resume seeks to this value.
	 */
	private long lastPosition = -1;
	/**
	 * ended, errored and prepared guard the one-time ready and ended handling; reset clears all
	 * three.
	 */
	private boolean ended = false;
	private boolean errored = false;
	private boolean prepared = false;
	private Activity activity;
	
	public PlaybackView(Activity context) {
		this(context, null);
	}
	
	public PlaybackView(Activity context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public PlaybackView(Activity context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		activity = context;
		// Color.parseColor throws IllegalArgumentException if the returned color string cannot be
		// parsed.
		setBackgroundColor(Color.parseColor(DeviceInfo.getBackgroundColor(context)));
	}
	
	private void createVideoView() {
		videoView = new VideoPlayerView(activity);
		videoView.setParentView(this);
		videoView.setAdContext(tracker, adId, adSession);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(CENTER_HORIZONTAL, 1);
		layoutParams.addRule(CENTER_VERTICAL, 1);
		addView(videoView, layoutParams);
		videoView.setPlayerListener(this);
		// The listener is registered before prepare, so this view receives the state changes of
		// the new player.
		videoView.preparePlayback(videoUrl, this);
	}
	
	private void createController() {
		controller = new PlaybackController(activity, videoView, closable);
		controller.setAdInfo(adInfo);
		controller.attachView(this);
		controller.setOverlay(thumbnailView);
		controller.setAdSession(adSession);
	}
	
	private void createThumbnailParams() {
		thumbnailParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		thumbnailParams.addRule(CENTER_HORIZONTAL, 1);
		thumbnailParams.addRule(CENTER_VERTICAL, 1);
	}
	
	private void fadeInThumbnail() {
		
		AnimatorSet animatorSet = new AnimatorSet();
		Animator fadeIn = ObjectAnimator.ofFloat(thumbnailView, "alpha", 0f, 1f);
		animatorSet.playTogether(fadeIn);
		animatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
		animatorSet.setDuration(300);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// The overlay is made visible at start and end only while the player has not
				// become ready; once STATE_READY has hidden it, the fade does not bring it back.
				if(!prepared) thumbnailView.setVisibility(VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				if(!prepared) thumbnailView.setVisibility(VISIBLE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				
			}
		});
		animatorSet.start();
	}
	
	// pauses a ready, playing player (unless playback has ended) and remembers its position
	public void pause() {
		// Skips pausing when already paused, not ready, or after the end (state 6), so
		// lastPosition keeps the position of the last real pause.
		if (videoView != null && videoView.getPlayer() != null && videoView.getPlayer().getPlaybackState() == Player.STATE_READY && videoView.getPlayer().getPlayWhenReady() && videoState != 6) {
			lastPosition = videoView.getPlayer().getCurrentPosition();
			videoView.getPlayer().setPlayWhenReady(false);
			videoState = 4;
		}
	}
	
	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
	}
	
	@Override
	public void onPlayerError(ExoPlaybackException e) {
		handleError(e.getSourceException());
	}
	
	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
	}
	
	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
	}
	
	@Override
	public void onTimelineChanged(Timeline timeline, Object manifest) {
	}
	
	/**
	 * Order matters: the video view must exist before createController hands it to the controller,
	 * and thumbnailView must exist before createController passes it to setOverlay.
	 */
	public void setAdInfo(AdInfo adInfo, boolean closable, AdSession adSession) {
		this.adInfo = adInfo;
		this.closable = closable;
		this.adSession = adSession;
		adId = this.adSession.getAdId();
		tracker = TrackerManager.getInstance(activity);
		videoUrl = adInfo.getVideoUrl();
		createVideoView();
		thumbnailView = new PlayerOverlay(activity, this.adInfo);
		createController();
		createThumbnailParams();
		addView(thumbnailView, thumbnailParams);
		fadeInThumbnail();
	}
	
	void handleError(Exception e) {
		// Setting errored and clearing prepared makes any later STATE_ENDED skip the completion
		// report; the exit event here carries 300 where a user close sends 100.
		errored = true;
		prepared = false;
		videoView.releasePlayer();
		ErrorReporter.report(activity, e, "VideoView", "onErrorOccurred");
		tracker.getEventSender().sendExitEvent(adId, 1, 300);
		Log.d("Video-View", "onErrorOccurred() called with: error = [" + e + "]");
		ViewCloser.close(activity, adId);
		AdSession.getInstance(activity).sendResult(ADResultListener.ADResult.internalError, adInfo.getResultData());
		activity.finish();
	}
	
	@Override
	public void onLoadingChanged(boolean isLoading) {
	}
	
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case Player.STATE_IDLE:
				videoState = 0;
				break;
			case Player.STATE_BUFFERING:
				Logger.log("onPlayerStateChanged: STATE_BUFFERING", 6);
				controller.setLoadingVisible(true);
				break;
			case Player.STATE_READY:
				Logger.log("onPlayerStateChanged: STATE_READY," + prepared, 6);
				thumbnailView.setVisibility(GONE);
				controller.setLoadingVisible(false);
				// Only the first ready state starts the timer and builds the web layout; later
				// ready states after buffering only hide the overlay and the loading bar.
				if (!prepared) {
					prepared = true;
					controller.startTimer();
					((ADView) activity).initWebLayout();
				}
				break;
			case Player.STATE_ENDED:
				if (!ended && prepared) {
					if (errored) return;
					videoState = 6;
					Logger.log("STATE_ENDED", 1);
					// The watched time stored by the controller must parse as an integer, or
					// Integer.parseInt throws NumberFormatException.
					TrackerManager.getInstance(activity).getEventSender().sendWatchEvent(adId, 4, 1, Integer.parseInt(ViewStats.getWatchedTime(activity)));
					AdSession.getInstance(activity).sendResult(ADResultListener.ADResult.adViewCompletely, adInfo.getResultData());
					ViewStats.setCompleted(activity, 1);
					((ADView) activity).initFullImagePanel(false, true);
					// stopTimer also releases the player, and ended keeps a repeated STATE_ENDED
					// from reporting completion twice.
					controller.stopTimer();
					ended = true;
				}
		}
	}
	
	public void resume() {
		// Acts only on a player that is not set to play, seeking back to where pause left it.
		if (videoView != null && videoView.getPlayer() != null && !videoView.getPlayer().getPlayWhenReady()) {
			videoView.getPlayer().seekTo(lastPosition);
			videoView.getPlayer().setPlayWhenReady(true);
			videoState = 3;
		}
	}
	
	public boolean isErrored() {
		return errored;
	}
	
	@Override
	public void onPositionDiscontinuity() {
	}
	
	public void reset() {
		ended = false;
		errored = false;
		prepared = false;
		// Releases the player without making a new one, so getPlayer returns null and pause and
		// resume then do nothing.
		videoView.releasePlayer();
		controller.reset();
	}
	
	public int getVideoState() {
		return videoState;
	}
}
