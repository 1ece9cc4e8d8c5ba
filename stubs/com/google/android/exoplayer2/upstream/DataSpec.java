package com.google.android.exoplayer2.upstream;

// Stand-in for ExoPlayer 2.5's DataSpec, the description of a load (a type only).
public class DataSpec {
}
