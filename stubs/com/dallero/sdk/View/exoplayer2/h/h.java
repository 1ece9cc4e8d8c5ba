package com.dallero.sdk.View.exoplayer2.h;

// Stand-in for the Dallero ad SDK's video engine media source type.
public interface h {
}
