// Stand-in for the analytics SDK's device-id store (com.client.ads.AdIdStore): holds and prints what AdIdTask gives it.
package com.client.ads;

import android.app.Activity;

import com.client.ads.log.AdLogger;

public class AdIdStore {
    public static String advertisingId;
    public static boolean limitAdTracking;

    public static void setAdvertisingId(String id, Activity activity) {
        advertisingId = id;
        AdLogger.info("advertising id: " + id);
    }

    public static void setLimitAdTracking(boolean limit) {
        limitAdTracking = limit;
        AdLogger.info("limit ad tracking: " + limit);
    }
}
