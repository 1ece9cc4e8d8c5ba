/*
 * Declares states and a listener only; the library's Player also declares playback methods.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

// Stand-in for ExoPlayer 2.5's Player type: its playback states, and its EventListener
// (onPlayerStateChanged gets every state).
public interface Player {
	interface EventListener {
		void onPlayerError(ExoPlaybackException error);
		
		void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
		
		void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
		
		void onTimelineChanged(Timeline timeline, Object manifest);
		
		void onLoadingChanged(boolean isLoading);
		
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		
		void onPositionDiscontinuity();
	}
	
	int STATE_IDLE = 1;
	int STATE_BUFFERING = 2;
	int STATE_READY = 3;
	int STATE_ENDED = 4;
}
