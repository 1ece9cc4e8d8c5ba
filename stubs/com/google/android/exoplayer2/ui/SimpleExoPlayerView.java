package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

// Stand-in for ExoPlayer 2.5's SimpleExoPlayerView: a plain frame that holds its player (the
// stand-in draws no video and no controls, and unlike the library's it is not final).
public class SimpleExoPlayerView extends FrameLayout {
	private SimpleExoPlayer player;
	
	public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setPlayer(SimpleExoPlayer player) {
		this.player = player;
	}
	
	public SimpleExoPlayer getPlayer() {
		return player;
	}
	
	public void setUseArtwork(boolean useArtwork) {
	}
	
	public void setUseController(boolean useController) {
	}
	
	public void setControllerAutoShow(boolean autoShow) {
	}
	
	public void setControllerHideOnTouch(boolean hideOnTouch) {
	}
}
