// Stand-in for the event-analytics SDK (com.analytics.sdk.Analytics): events go to the log only.
package com.analytics.sdk;

import android.content.Context;
import android.util.Log;

public class Analytics {
    static boolean logging;

    public static void logEvent(String event) {
        if (logging)
            Log.i("Analytics", event);
    }

    public static class Builder {
        private boolean logging;

        public Builder withLogging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public Builder withCrashReporting(boolean crashReporting) {
            return this;
        }

        public Builder withSessionTimeout(long timeout) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Analytics.logging = logging;
        }
    }
}
