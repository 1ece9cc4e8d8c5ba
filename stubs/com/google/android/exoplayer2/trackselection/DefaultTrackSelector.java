package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer 2.5's DefaultTrackSelector.
public class DefaultTrackSelector {
	public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
	}
}
