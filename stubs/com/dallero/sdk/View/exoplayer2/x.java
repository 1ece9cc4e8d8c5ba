package com.dallero.sdk.View.exoplayer2;

// Stand-in for the Dallero ad SDK's video engine timeline (a type only).
public class x {
}
