package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

// Stand-in for ExoPlayer 2.5's ExoPlayerFactory.
public class ExoPlayerFactory {
	/**
	 * Context and track selector are unused here, unlike ExoPlayer's factory.
	 */
	public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
		return new SimpleExoPlayer();
	}
}
