package com.dallero.sdk.View.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

// Stand-in for the Dallero ad SDK's video engine player type; a_2 is its event listener
// (a(boolean, int) gets every state: 1 idle, 2 buffering, 3 ready, 4 ended).
public class r {
	public interface a_2 {
		void a(e_2 error);
		
		void a(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);
		
		void a(q playbackParameters);
		
		void a(x timeline, Object manifest);
		
		void a(boolean isLoading);
		
		void a(boolean playWhenReady, int playbackState);
		
		void d();
	}
}
