package com.google.android.exoplayer2.trackselection;

// Stand-in for ExoPlayer 2.5's TrackSelectionArray (a type only).
public class TrackSelectionArray {
}
