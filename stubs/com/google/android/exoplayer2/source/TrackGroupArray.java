package com.google.android.exoplayer2.source;

// Stand-in for ExoPlayer 2.5's TrackGroupArray (a type only).
public class TrackGroupArray {
}
