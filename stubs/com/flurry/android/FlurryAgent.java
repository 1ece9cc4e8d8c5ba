// Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): events go to the log only.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    static boolean logging;

    public static void logEvent(String event) {
        if (logging)
            Log.i("FlurryAgent", event);
    }

    public static class Builder {
        private boolean logging;

        public Builder withLogEnabled(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureExceptions) {
            return this;
        }

        public Builder withContinueSessionMillis(long sessionMillis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        /**
         * The API key and all Builder settings but logging are ignored here, while Flurry starts
         * its agent with them.
         */
        public void build(Context context, String apiKey) {
            FlurryAgent.logging = logging;
        }
    }
}
