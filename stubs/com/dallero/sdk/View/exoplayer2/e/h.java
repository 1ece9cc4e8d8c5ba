package com.dallero.sdk.View.exoplayer2.e;

import android.net.Uri;
import android.os.Handler;

import com.dallero.sdk.View.exoplayer2.h.a_2;

// Stand-in for the Dallero ad SDK's video engine HLS media source (it reads nothing, so its
// listener is never called).
public class h implements com.dallero.sdk.View.exoplayer2.h.h {
	public h(Uri uri, com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory, Handler handler, a_2 listener) {
	}
}
