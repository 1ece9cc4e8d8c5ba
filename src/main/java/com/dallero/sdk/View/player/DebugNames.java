/*
 * Turns ExoPlayer integer constants for track type, track selection reason and loaded data type
 * into the names of those constants, so the HLS load callbacks can log readable text. Each of the
 * three static methods is a plain switch over constants of C. Any other value, including a custom
 * value above the custom base, yields an empty string, so callers never get null.
 */
package com.dallero.sdk.View.player;

import com.google.android.exoplayer2.C;

public class DebugNames {
    /**
     * Example: C.TRACK_TYPE_VIDEO gives "TRACK_TYPE_VIDEO", while C.TRACK_TYPE_CUSTOM_BASE + 1
     * matches no case and gives "".
     */
    static String trackTypeName(int trackType) {
        switch (trackType) {
            case C.TRACK_TYPE_UNKNOWN:
                return "TRACK_TYPE_UNKNOWN";
            case C.TRACK_TYPE_DEFAULT:
                return "TRACK_TYPE_DEFAULT";
            case C.TRACK_TYPE_AUDIO:
                return "TRACK_TYPE_AUDIO";
            case C.TRACK_TYPE_VIDEO:
                return "TRACK_TYPE_VIDEO";
            case C.TRACK_TYPE_TEXT:
                return "TRACK_TYPE_TEXT";
            case C.TRACK_TYPE_METADATA:
                return "TRACK_TYPE_METADATA";
            case C.TRACK_TYPE_CUSTOM_BASE:
                return "TRACK_TYPE_CUSTOM_BASE";
            default:
                return "";
        }
    }

    /**
     * Any reason not listed returns "", so the log line shows empty brackets rather than failing.
     */
    static String selectionReasonName(int selectionReason) {
        switch (selectionReason) {
            case C.SELECTION_REASON_UNKNOWN:
                return "SELECTION_REASON_UNKNOWN";
            case C.SELECTION_REASON_INITIAL:
                return "SELECTION_REASON_INITIAL";
            case C.SELECTION_REASON_MANUAL:
                return "SELECTION_REASON_MANUAL";
            case C.SELECTION_REASON_ADAPTIVE:
                return "SELECTION_REASON_ADAPTIVE";
            case C.SELECTION_REASON_TRICK_PLAY:
                return "SELECTION_REASON_TRICK_PLAY";
            case C.SELECTION_REASON_CUSTOM_BASE:
                return "SELECTION_REASON_CUSTOM_BASE";
            default:
                return "";
        }
    }

    static String dataTypeName(int dataType) {
        switch (dataType) {
            case C.DATA_TYPE_UNKNOWN:
                return "DATA_TYPE_UNKNOWN";
            case C.DATA_TYPE_MEDIA:
                return "DATA_TYPE_MEDIA";
            case C.DATA_TYPE_MEDIA_INITIALIZATION:
                return "DATA_TYPE_MEDIA_INITIALIZATION";
            case C.DATA_TYPE_DRM:
                return "DATA_TYPE_DRM";
            case C.DATA_TYPE_MANIFEST:
                return "DATA_TYPE_MANIFEST";
            case C.DATA_TYPE_TIME_SYNCHRONIZATION:
                return "DATA_TYPE_TIME_SYNCHRONIZATION";
            case C.DATA_TYPE_CUSTOM_BASE:
                return "DATA_TYPE_CUSTOM_BASE";
            default:
                return "";
        }
    }
}
