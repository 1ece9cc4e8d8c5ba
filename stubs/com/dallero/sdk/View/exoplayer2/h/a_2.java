package com.dallero.sdk.View.exoplayer2.h;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.dallero.sdk.View.exoplayer2.k_2;

import java.io.IOException;

// Stand-in for the Dallero ad SDK's video engine listener of adaptive (HLS) source loads: format
// change, load started, completed, error and canceled.
public interface a_2 {
	void a(int trackType, k_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs);
	
	void a(DataSpec dataSpec, int dataType, int trackType, k_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs);
	
	void a(DataSpec dataSpec, int dataType, int trackType, k_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);
	
	void a(DataSpec dataSpec, int dataType, int trackType, k_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled);
	
	void b(DataSpec dataSpec, int dataType, int trackType, k_2 trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);
}
