/*
 * Drives the Adad Unity plug-in from a Robolectric game activity the way a Unity game's C# scripts
 * would, and prints what happens instead of asserting it. The run shows a banner, prepares and
 * shows an interstitial and closes the ad activity it starts, then prepares and shows a video, and
 * finally hides and shows the banner again. Each listener is a dynamic proxy that prints every
 * callback. The main looper is drained after each asynchronous plug-in call so posted work and
 * callbacks run before the next step reads the view tree.
 */
package ir.talriza.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Unity host's part: a game's activity calls the plug-in as its C# scripts would, through listener proxies. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    public static void main(String[] a) {
        // Lets the example run as a plain Java program: the exit status is 0 when every test
        // passed and 1 otherwise.
        System.exit(JUnitCore.runClasses(UnityHostExample.class).wasSuccessful() ? 0 : 1);
    }

    /** like Unity's AndroidJavaProxy: prints every callback */
    static <T> T listener(final String name, Class<T> type) {
        // One handler serves every method of the interface, so the printed log shows the callbacks
        // in the order the plug-in fires them.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (proxy, method, args) -> {
                    System.out.println(name + " " + method.getName());
                    // A null return fits callbacks declared void.
                    return null;
                }));
    }

    static void idle() {
        // Runs everything posted to the main looper so far, including work the plug-in posted and
        // the listener calls that follow from it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AdadUnityPlugin plugin = AdadUnityPlugin.getInstance();
        plugin.initializeAdad(game);
        plugin.createBannerAds(game, "center", "bottom", listener("banner", AdListener.class));
        idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The banner container is taken to be the last child of the content root, which assumes
        // createBannerAds appended it once the looper was idled.
        ViewGroup container = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        // The gravity is printed in hex so the "center"/"bottom" placement can be read as Gravity
        // flags.
        int gravity = ((FrameLayout.LayoutParams) container.getChildAt(0).getLayoutParams()).gravity;
        System.out.println("banner gravity: 0x" + Integer.toHexString(gravity));

        plugin.prepareInterstitial(listener("interstitial", InterstitialAdListener.class));
        idle();
        plugin.showInterstitial(game);
        // the system opens the ad activity the SDK started; the player closes it
        Intent started = shadowOf(game.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> ad = Robolectric.buildActivity(AdadActivity.class, started).setup();
        ad.get().onBackPressed();
        // Takes the ad activity through its remaining lifecycle so its teardown callbacks reach
        // the interstitial listener.
        ad.pause().stop().destroy();

        plugin.prepareVideo(listener("video", VideoAdListener.class));
        idle();
        plugin.showVideo(game);
        idle();

        plugin.disableBannerAds();
        idle();
        // isShown is false if the view or any ancestor is not visible, so this reflects the whole
        // container after disableBannerAds.
        System.out.println("banner shown after disable: " + container.getChildAt(0).isShown());
        plugin.enableBannerAds();
        idle();
        System.out.println("banner shown after enable: " + container.getChildAt(0).isShown());
    }
}
