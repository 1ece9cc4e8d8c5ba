/*
 * Wraps a SimpleExoPlayer in its player view with the built-in controls and artwork turned off,
 * and builds the media source for one ad video. The constructor creates the player at once through
 * initPlayer. setParentView and setAdContext must be called before preparePlayback, because the
 * source listeners report quality through the tracker and send load errors to the parent
 * PlaybackView. preparePlayback picks an HLS or a progressive source by the URL's ending, prepares
 * the player and starts playback. releasePlayer frees the player, and getPlayer then returns null,
 * which callers check for.
 */
package com.dallero.sdk.View.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dallero.sdk.core.AdSession;
import com.dallero.sdk.core.Logger;
import com.dallero.sdk.service.TrackerManager;

import java.io.IOException;

public class VideoPlayerView extends SimpleExoPlayerView {
	private MediaSource mediaSource;
	private DataSource.Factory dataSourceFactory;
	private Handler mainHandler;
	private Handler eventHandler;
	private DefaultBandwidthMeter bandwidthMeter;
	private BandwidthMeter.EventListener bandwidthListener;
	/**
	 * Null after releasePlayer; nothing in this class creates a new one afterwards.
	 */
	SimpleExoPlayer player;
	Context context;
	private TrackerManager tracker;
	private long adId;
	private AdSession adSession;
	PlaybackView parentView;
	
	public VideoPlayerView(Context context) {
		this(context, null);
	}
	
	public VideoPlayerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		this.context = context;
		// Both handlers bind to the constructing thread's Looper, so media source and bandwidth
		// events are delivered on that thread.
		mainHandler = new Handler();
		eventHandler = new Handler();
		initPlayer();
		setPlayer(player);
		requestFocus();
		setUseArtwork(false);
		setKeepScreenOn(true);
		// The built-in playback controls are turned off; PlaybackController adds its own controls
		// over this view.
		setUseController(false);
		setControllerAutoShow(false);
		setControllerHideOnTouch(false);
		requestFocus();
	}
	
	private void prepareHlsSource(String uri) {
		mediaSource = new HlsMediaSource(Uri.parse(uri), dataSourceFactory, mainHandler, new AdaptiveMediaSourceEventListener() {
			@Override
			public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
				Logger.log("onDownstreamFormatChanged() with: trackType = ["
						+ DebugNames.trackTypeName(trackType) + "], trackFormat = [" + (trackFormat != null ? trackFormat.toString() : "NULL") + "], trackSelectionReason = ["
						+ DebugNames.selectionReasonName(trackSelectionReason) + "], trackSelectionData = [" + (trackSelectionData == null ? "NULL" : trackSelectionData) + "], mediaTimeMs = [" + mediaTimeMs + "]", 1);
			}
			
			@Override
			public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
				Logger.log("onLoadStarted() with: dataSpec = [" + dataSpec.toString() + "], dataType = ["
						+ DebugNames.dataTypeName(dataType) + "], trackType = [" + DebugNames.trackTypeName(trackType) + "], trackFormat = ["
						+ (trackFormat != null ? trackFormat.toString() : "NULL") + "], trackSelectionReason = [" + DebugNames.selectionReasonName(trackSelectionReason)
						+ "], trackSelectionData = [" + (trackSelectionData == null ? "NULL" : trackSelectionData) + "], mediaStartTimeMs = [" + mediaStartTimeMs
						+ "], mediaEndTimeMs = [" + mediaEndTimeMs + "], elapsedRealtimeMs = [" + elapsedRealtimeMs + "]", 1);
				// Quality is the format's height in pixels, or 0 when the load has no format; a
				// 720-pixel-high rendition sends 720.
				int quality = (trackFormat != null ? trackFormat.height : 0);
				tracker.getEventSender().sendVideoQuality(adId, quality);
				Logger.log("START| VIDEO QUALITY->" + quality + "P", 3);
			}
			
			@Override
			public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
				Logger.log("onLoadCompleted() with: dataSpec = [" + dataSpec.toString() + "], dataType = ["
						+ DebugNames.dataTypeName(dataType) + "], trackType = [" + DebugNames.trackTypeName(trackType) + "], trackFormat = [" + (trackFormat != null ? trackFormat.toString() : "NULL")
						+ "], trackSelectionReason = [" + DebugNames.selectionReasonName(trackSelectionReason) + "], trackSelectionData = ["
						+ (trackSelectionData != null ? trackSelectionData : "NULL") + "], mediaStartTimeMs = [" + mediaStartTimeMs + "], mediaEndTimeMs = ["
						+ mediaEndTimeMs + "], loadDurationMs = [" + loadDurationMs + "], bytesLoaded = [" + bytesLoaded + "], ", 1);
				int quality = (trackFormat != null ? trackFormat.height : 0);
				// Sent again on completion, so each finished load gives a second quality event for
				// the same height.
				tracker.getEventSender().sendVideoQuality(adId, quality);
				Logger.log("END| VIDEO QUALITY->" + quality + "P", 3);
				
			}
			
			@Override
			public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
				Logger.log("onLoadError() with: dataSpec = [" + dataSpec.toString() + "], dataType = ["
						+ DebugNames.dataTypeName(dataType) + "], trackType = [" + DebugNames.trackTypeName(trackType) + "], trackFormat = [" + (trackFormat != null ? trackFormat.toString() : "NULL")
						+ "], trackSelectionReason = [" + DebugNames.selectionReasonName(trackSelectionReason) + "], trackSelectionData = ["
						+ (trackSelectionData != null ? trackSelectionData : "NULL") + "], mediaStartTimeMs = [" + mediaStartTimeMs + "], mediaEndTimeMs = ["
						+ mediaEndTimeMs + "], loadDurationMs = [" + loadDurationMs + "], bytesLoaded = ["
						+ bytesLoaded + "], error = [" + error.getMessage() + "], wasCanceled = [" + wasCanceled + "], ", 1);
				// Any load error reported by the HLS source ends the ad through handleError, which
				// releases the player and finishes the activity.
				parentView.handleError(error);
			}
			
			@Override
			public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
				// A cancellation is only logged and is not treated as an error.
				Logger.log("onLoadCanceled() with: dataSpec = [" + dataSpec.toString() + "], dataType = ["
						+ DebugNames.dataTypeName(dataType) + "], trackType = [" + DebugNames.trackTypeName(trackType) + "], trackFormat = [" + (trackFormat != null ? trackFormat.toString() : "NULL")
						+ "], trackSelectionReason = [" + DebugNames.selectionReasonName(trackSelectionReason) + "], trackSelectionData = ["
						+ (trackSelectionData != null ? trackSelectionData : "NULL") + "], mediaStartTimeMs = [" + mediaStartTimeMs + "], mediaEndTimeMs = ["
						+ mediaEndTimeMs + "], loadDurationMs = [" + loadDurationMs + "], bytesLoaded = ["
						+ bytesLoaded + "], ", 1);
			}
		});
	}
	
	/**
	 * Called once from the constructor. The bandwidthMeter made here also measures the loads of
	 * preparePlayback, and passes its samples to the listener given there.
	 */
	private void initPlayer() {
		bandwidthMeter = new DefaultBandwidthMeter(eventHandler, new BandwidthMeter.EventListener() {
			@Override
			public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
				// bandwidthListener is the listener given to preparePlayback; this forwarder reads
				// it only when a sample arrives, so it can be set after the meter is built.
				bandwidthListener.onBandwidthSample(elapsedMs, bytes, bitrate);
			}
		});
		AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
		// The adaptive selector shares bandwidthMeter, so its rendition choice follows the
		// throughput measured on loads.
		player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
	}
	
	private void prepareProgressiveSource(String uri) {
		DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
		// Progressive sources report only load errors, which go to handleError as in the HLS case.
		mediaSource = new ExtractorMediaSource(Uri.parse(uri), dataSourceFactory, extractorsFactory, mainHandler, new ExtractorMediaSource.EventListener() {
			@Override
			public void onLoadError(IOException e) {
				parentView.handleError(e);
			}
		});
	}
	
	public void releasePlayer() {
		if (player != null) {
			// After the first call the null check skips all of this, so repeated calls do nothing.
			player.setPlayWhenReady(false);
			player.release();
			player = null;
		}
	}
	
	void setAdContext(TrackerManager tracker, long adId, AdSession session) {
		this.tracker = tracker;
		this.adId = adId;
		adSession = session;
	}
	
	void preparePlayback(String uri, BandwidthMeter.EventListener listener) {
		String userAgent = Util.getUserAgent(context, "ExoPlayer");
		bandwidthListener = listener;
		dataSourceFactory = new DefaultDataSourceFactory(context, userAgent, bandwidthMeter);
		// Example: a URL ending in "master.m3u8" takes the HLS path, and one ending in "clip.mp4"
		// takes the progressive path.
		if (uri.endsWith("m3u8")) {
			prepareHlsSource(uri);
		}
		else {
			prepareProgressiveSource(uri);
		}
		// 0.8 is the same level the mute toggle restores when sound is turned back on.
		player.setVolume(0.8f);
		player.prepare(mediaSource);
		// Playback starts as soon as the player reaches the ready state.
		player.setPlayWhenReady(true);
	}
	
	@Override
	public SimpleExoPlayer getPlayer() {
		return player;
	}
	
	public void setParentView(PlaybackView parentView) {
		this.parentView = parentView;
	}
	
	public void setPlayerListener(Player.EventListener listener) {
		// Adds the listener to the current player only, so it must be called while a player
		// exists, before releasePlayer.
		player.addListener(listener);
	}
	
}
