package com.dallero.sdk.View.exoplayer2.k;

// Stand-in for the Dallero ad SDK's video engine description of a load (a type only).
public class i {
}
