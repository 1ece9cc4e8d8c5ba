package com.dallero.sdk.ad.control;

// Stand-in for the Dallero ad SDK's base of media controllers (no members are used).
public class MediaControllerBase {
}
