package com.dallero.sdk.View.exoplayer2.h;

import android.net.Uri;
import android.os.Handler;

import com.dallero.sdk.View.exoplayer2.d.c_2;

import java.io.IOException;

// Stand-in for the Dallero ad SDK's video engine progressive media source (it reads nothing, so
// its listener a_2 of load errors is never called).
public class f implements h {
	public f(Uri uri, com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory, c_2 extractorsFactory, Handler handler, a_2 listener) {
	}
	
	public interface a_2 {
		void a(IOException error);
	}
}
