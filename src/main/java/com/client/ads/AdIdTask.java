/*
 * Looks up the Google advertising ID on a background thread and records the outcome in AdIdStore
 * on the UI thread. doInBackground first checks by reflection that the Play Services identifier
 * class is present, then queries it, turning each caught failure into a logged message and a null
 * result. onPostExecute stores the ID and the limit-ad-tracking flag when an Info arrives, and
 * otherwise stores a null ID. The held Activity supplies the context for both steps.
 */
package com.client.ads;

import android.app.Activity;
import android.os.AsyncTask;

import com.client.ads.log.AdLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

    private Activity activity;

    public AdIdTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... params) {
        try {
            // Probing the class by name lets the task return null instead of calling into a
            // library that is not on the classpath.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException e) {
            AdLogger.info("AdvertisingIdClient class is not found in libraries. Falling back to AndroidID.");
            return null;
        }

        AdLogger.info("Getting Google AID.");
        // Default message, kept only when the repairable exception is caught; every other catch
        // overwrites it.
        String fallbackMessage = "Google Play Services is disabled or requires an update. Falling back to AndroidID.";

        try {
            // A blocking call, which is why it runs in doInBackground, off the main thread.
            return AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
        } catch (IOException ex) {
            fallbackMessage = "Google AID is unavailable on this version of Google Play Services. Falling back to AndroidID.";
        } catch (GooglePlayServicesNotAvailableException ex) {
            fallbackMessage = "Google AID is unavailable on this device. Falling back to AndroidID.";
        } catch (IllegalStateException ex) {
            AdLogger.error("Error retrieving Google AID, have you placed the necessary metatag in AndroidManifest.xml? See error:");
            ex.printStackTrace();
            fallbackMessage = "Falling back to AndroidID.";
        } catch (GooglePlayServicesRepairableException ex) {
            // keeps the default "disabled or requires an update" message
        }

        AdLogger.info(fallbackMessage);
        // Each caught failure ends here with null, which onPostExecute handles as the no-ID case.
        return null;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        if (adInfo != null) {
            String message = "Google AID is available.";
            if (adInfo.isLimitAdTrackingEnabled()) {
                message += " User has enabled opt out of interest-based ads - setting LimitAdTracking to true.";
            }
            AdLogger.info(message);
            // The same Info supplies both values, so the stored ID and flag always come from one
            // lookup.
            AdIdStore.setAdvertisingId(adInfo.getId(), activity);
            AdIdStore.setLimitAdTracking(adInfo.isLimitAdTrackingEnabled());

            return;
        }

        AdLogger.info("Google AID is not available. Falling back to AndroidID.");
        // Only a null ID is stored on failure; the limit-ad-tracking flag is not set on this path.
        AdIdStore.setAdvertisingId(null, activity);
    }
}
