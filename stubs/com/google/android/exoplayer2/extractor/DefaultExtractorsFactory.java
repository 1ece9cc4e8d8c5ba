package com.google.android.exoplayer2.extractor;

// Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (a type only).
public class DefaultExtractorsFactory {
}
