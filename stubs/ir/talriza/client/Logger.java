// Stand-in for the Adad ad SDK's logger (ir.talriza.client.Logger): prints to the Android log.
package ir.talriza.client;

import android.util.Log;

class Logger {
    static void error(String message) {
        Log.e("Adad", message);
    }
}
