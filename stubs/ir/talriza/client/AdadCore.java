// Stand-in for the Adad ad SDK's core (ir.talriza.client.AdadCore): initialises the facade and keeps the activity.
package ir.talriza.client;

import android.app.Activity;

public class AdadCore {
    private static AdadCore instance;

    public static AdadCore get() {
        if (instance == null)
            instance = new AdadCore();
        return instance;
    }

    public void initialize(Activity activity) {
        Adad.initialize(activity.getApplicationContext());
        ReminderManager.currentActivity = activity;
    }
}
