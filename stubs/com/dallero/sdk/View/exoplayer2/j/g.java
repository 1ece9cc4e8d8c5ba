package com.dallero.sdk.View.exoplayer2.j;

// Stand-in for the Dallero ad SDK's video engine track selections (a type only).
public class g {
}
