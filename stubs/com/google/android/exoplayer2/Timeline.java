package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2.5's Timeline (a type only).
public class Timeline {
}
