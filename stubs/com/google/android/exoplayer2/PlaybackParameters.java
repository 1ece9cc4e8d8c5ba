package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2.5's PlaybackParameters (a type only).
public class PlaybackParameters {
}
