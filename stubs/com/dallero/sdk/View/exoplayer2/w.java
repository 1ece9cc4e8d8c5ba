package com.dallero.sdk.View.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

// Stand-in for the Dallero ad SDK's video engine player (no media is read): once given a source it
// steps through buffering (2) and ready (3) on the main looper, plays a 5 s clip whose position
// advances with time while it plays, and ends (4), telling each listener of every state.
public class w {
	static final long DURATION = 5000;
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<r.a_2> listeners = new ArrayList<>();
	private int state = 1;
	private boolean playWhenReady;
	private long position;
	private long since;
	private Runnable end = new Runnable() {
		@Override
		public void run() {
			position = DURATION;
			setState(4);
		}
	};
	
	private boolean playing() {
		return state == 3 && playWhenReady;
	}
	
	private void setState(int newState) {
		state = newState;
		since = SystemClock.uptimeMillis();
		schedule();
		for (r.a_2 listener : new ArrayList<>(listeners))
			listener.a(playWhenReady, state);
	}
	
	private void schedule() {
		handler.removeCallbacks(end);
		if (playing()) handler.postDelayed(end, DURATION - position);
	}
	
	public int a() {
		return state;
	}
	
	public boolean b() {
		return playWhenReady;
	}
	
	public void c() {
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
	}
	
	public long e() {
		return state > 2 ? DURATION : -9223372036854775807L;
	}
	
	public long f() {
		return playing() ? Math.min(DURATION, position + SystemClock.uptimeMillis() - since) : position;
	}
	
	public void a(boolean playWhenReady) {
		position = f();
		since = SystemClock.uptimeMillis();
		this.playWhenReady = playWhenReady;
		schedule();
	}
	
	public void a(long positionMs) {
		position = Math.max(0, Math.min(DURATION, positionMs));
		since = SystemClock.uptimeMillis();
		schedule();
	}
	
	public void a(float volume) {
	}
	
	public void a(com.google.android.exoplayer2.source.MediaSource source) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(2);
			}
		}, 300);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(3);
			}
		}, 1000);
	}
	
	public void a(r.a_2 listener) {
		listeners.add(listener);
	}
}
