package com.dallero.sdk.View.exoplayer2.k;

import android.content.Context;

// Stand-in for the Dallero ad SDK's video engine data source factory (it reads nothing).
public class m implements f.a_2 {
	public m(Context context, String userAgent, k bandwidthMeter) {
	}
}
