package com.dallero.sdk.View.exoplayer2.h;

// Stand-in for the Dallero ad SDK's video engine track groups (a type only).
public class o {
}
