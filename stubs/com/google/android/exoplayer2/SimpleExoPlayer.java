package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

// Stand-in for ExoPlayer 2.5's SimpleExoPlayer (no media is read): once prepared with a source it
// steps through buffering and ready on the main looper, plays a 5 s clip whose position advances
// with time while it plays, and ends, telling each listener of every state.
public class SimpleExoPlayer implements Player {
	static final long DURATION = 5000;
	private Handler handler = new Handler(Looper.getMainLooper());
	private List<Player.EventListener> listeners = new ArrayList<>();
	private int state = STATE_IDLE;
	private boolean playWhenReady;
	private long position;
	private long since;
	private Runnable end = new Runnable() {
		@Override
		public void run() {
			position = DURATION;
			setState(STATE_ENDED);
		}
	};
	
	private boolean playing() {
		return state == STATE_READY && playWhenReady;
	}
	
	private void setState(int newState) {
		state = newState;
		since = SystemClock.uptimeMillis();
		schedule();
		for (Player.EventListener listener : new ArrayList<>(listeners))
			listener.onPlayerStateChanged(playWhenReady, state);
	}
	
	private void schedule() {
		handler.removeCallbacks(end);
		if (playing()) handler.postDelayed(end, DURATION - position);
	}
	
	public int getPlaybackState() {
		return state;
	}
	
	public boolean getPlayWhenReady() {
		return playWhenReady;
	}
	
	public void release() {
		handler.removeCallbacksAndMessages(null);
		listeners.clear();
	}
	
	public long getDuration() {
		return state > STATE_BUFFERING ? DURATION : C.TIME_UNSET;
	}
	
	public long getCurrentPosition() {
		return playing() ? Math.min(DURATION, position + SystemClock.uptimeMillis() - since) : position;
	}
	
	/**
	 * No listener is told here, while ExoPlayer calls onPlayerStateChanged with the new flag.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		position = getCurrentPosition();
		since = SystemClock.uptimeMillis();
		this.playWhenReady = playWhenReady;
		schedule();
	}
	
	public void seekTo(long positionMs) {
		position = Math.max(0, Math.min(DURATION, positionMs));
		since = SystemClock.uptimeMillis();
		schedule();
	}
	
	/**
	 * Ignored here, while ExoPlayer scales its audio output by this volume.
	 */
	public void setVolume(float audioVolume) {
	}
	
	/**
	 * The source is ignored, and the states come on fixed timers (buffering after 300 ms, ready
	 * after 1 s), while ExoPlayer waits on the media itself.
	 */
	public void prepare(MediaSource mediaSource) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(STATE_BUFFERING);
			}
		}, 300);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setState(STATE_READY);
			}
		}, 1000);
	}
	
	public void addListener(Player.EventListener listener) {
		listeners.add(listener);
	}
}
