/*
 * Holds only some of ExoPlayer's C constants; the library's class defines many more, such as
 * INDEX_UNSET.
 */
package com.google.android.exoplayer2;

// Stand-in for ExoPlayer 2.5's constants (C): the ones the ad player uses.
public final class C {
	private C() {
	}
	
	public static final long TIME_UNSET = Long.MIN_VALUE + 1;
	
	public static final int TRACK_TYPE_UNKNOWN = -1;
	public static final int TRACK_TYPE_DEFAULT = 0;
	public static final int TRACK_TYPE_AUDIO = 1;
	public static final int TRACK_TYPE_VIDEO = 2;
	public static final int TRACK_TYPE_TEXT = 3;
	public static final int TRACK_TYPE_METADATA = 4;
	public static final int TRACK_TYPE_CUSTOM_BASE = 10000;
	
	public static final int SELECTION_REASON_UNKNOWN = 0;
	public static final int SELECTION_REASON_INITIAL = 1;
	public static final int SELECTION_REASON_MANUAL = 2;
	public static final int SELECTION_REASON_ADAPTIVE = 3;
	public static final int SELECTION_REASON_TRICK_PLAY = 4;
	public static final int SELECTION_REASON_CUSTOM_BASE = 10000;
	
	public static final int DATA_TYPE_UNKNOWN = 0;
	public static final int DATA_TYPE_MEDIA = 1;
	public static final int DATA_TYPE_MEDIA_INITIALIZATION = 2;
	public static final int DATA_TYPE_DRM = 3;
	public static final int DATA_TYPE_MANIFEST = 4;
	public static final int DATA_TYPE_TIME_SYNCHRONIZATION = 5;
	public static final int DATA_TYPE_CUSTOM_BASE = 10000;
}
