package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

// Stand-in for ExoPlayer 2.5's ExtractorMediaSource, the progressive media source (it reads
// nothing, so its EventListener of load errors is never called).
public class ExtractorMediaSource implements MediaSource {
	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
	}
	
	public interface EventListener {
		void onLoadError(IOException error);
	}
}
