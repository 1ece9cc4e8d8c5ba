/*
 * Keeps one lazily created AdadPlugin subclass instance and adds an Adad initialization step that
 * goes through AdadCore.get().
 */
package ir.talriza.client;

import android.app.Activity;
import android.util.Log;

/**
 * singleton plugin for Adad and Unity
 */
public class AdadUnityPlugin extends AdadPlugin {
    public static AdadUnityPlugin instance;

    static public AdadUnityPlugin getInstance() {
        // Created on the first call; the public field also lets callers read or replace it
        // directly.
        if (instance == null) {
            instance = new AdadUnityPlugin();
        }
        return instance;
    }

    public void initializeAdad(Activity activity) {
        try {
            AdadCore.get().initialize(activity);
        } catch (NullPointerException e) {
            Log.e("Adad", "Exception in initialize Adad: " + e);
        }
    }
}
