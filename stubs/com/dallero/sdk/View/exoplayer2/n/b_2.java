package com.dallero.sdk.View.exoplayer2.n;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dallero.sdk.View.exoplayer2.w;

// Stand-in for the Dallero ad SDK's video engine player view: a plain frame that holds its player
// (the stand-in draws no video and no controls).
public class b_2 extends FrameLayout {
	private w player;
	
	public b_2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setPlayer(w player) {
		this.player = player;
	}
	
	public w getPlayer() {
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
