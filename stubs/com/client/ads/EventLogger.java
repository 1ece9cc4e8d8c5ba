// Stand-in for the resource-event analytics SDK (com.client.ads.EventLogger): events go to the log only;
// initialize starts the project's advertising-id lookup (AdIdTask).
package com.client.ads;

import android.app.Activity;

import com.client.ads.log.AdLogger;

import java.util.Arrays;

public class EventLogger {
    public enum Severity {Critical}

    static boolean infoLog;

    public static void setInfoLog(boolean enabled) {
        infoLog = enabled;
    }

    public static void setVerboseLog(boolean enabled) {
    }

    public static void configureCurrencies(String... currencies) {
        if (infoLog) AdLogger.info("currencies " + Arrays.toString(currencies));
    }

    public static void configureItemTypes(String... itemTypes) {
        if (infoLog) AdLogger.info("item types " + Arrays.toString(itemTypes));
    }

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        new AdIdTask(activity).execute();
    }

    public static void logEvent(EventType flow, String currency, int amount, String itemType, String itemId) {
        if (infoLog) AdLogger.info(flow + " " + amount + " " + currency + " " + itemType + " " + itemId);
    }

    public static void logError(Severity severity, String message) {
        AdLogger.error(severity + " " + message);
    }
}
