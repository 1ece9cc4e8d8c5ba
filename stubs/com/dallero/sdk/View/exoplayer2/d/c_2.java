package com.dallero.sdk.View.exoplayer2.d;

// Stand-in for the Dallero ad SDK's video engine extractors factory (a type only).
public class c_2 {
}
