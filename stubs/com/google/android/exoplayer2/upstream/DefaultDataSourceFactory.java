package com.google.android.exoplayer2.upstream;

import android.content.Context;

// Stand-in for ExoPlayer 2.5's DefaultDataSourceFactory (it reads nothing).
public class DefaultDataSourceFactory implements DataSource.Factory {
	public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
	}
}
