// Stand-in for the Tapsell install tracker (ir.tapsell.tracker.TapsellTracker): tracks nothing.
package ir.tapsell.tracker;

import android.content.Context;

public class TapsellTracker {
    public static void initialize(Context context, String token) {
    }
}
