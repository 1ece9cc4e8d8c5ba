// Stand-in for the analytics SDK's logger (com.client.ads.log.AdLogger): prints to the Android log.
package com.client.ads.log;

import android.util.Log;

public class AdLogger {
    public static void info(String message) {
        Log.i("AdLogger", message);
    }

    public static void error(String message) {
        Log.e("AdLogger", message);
    }
}
