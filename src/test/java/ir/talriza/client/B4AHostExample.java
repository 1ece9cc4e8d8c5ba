package ir.talriza.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import plugin.bridge.Bridge;

/** The B4A host's part: an app's activity loads the plug-in by its bridge name and calls it; the bridge gets the events. */
@RunWith(RobolectricTestRunner.class)
public class B4AHostExample {

    public static void main(String[] a) {
        System.exit(JUnitCore.runClasses(B4AHostExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        Bridge bridge = new Bridge();
        System.out.println("plug-in: " + AdadB4APlugin.class.getAnnotation(Bridge.Plugin.class).name());
        AdadB4APlugin.initializeAdad(app);
        AdadB4APlugin.initializeBannerAd(app, "bottom", "center");
        AdadB4APlugin plugin = new AdadB4APlugin();

        plugin.prepareInterstitial(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        plugin.showInterstitial();
        // the system opens the ad activity the SDK started; the user closes it
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> ad = Robolectric.buildActivity(AdadActivity.class, started).setup();
        ad.get().onBackPressed();
        ad.pause().stop().destroy();

        plugin.prepareVideo(bridge);
        shadowOf(Looper.getMainLooper()).idle();
        plugin.showVideo();
        shadowOf(Looper.getMainLooper()).idle();
        for (String event : bridge.sent)
            System.out.println("bridge got: " + event);
    }
}
