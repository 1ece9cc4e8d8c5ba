/*
 * Forwards ad events from Adad to a host Bridge and exposes banner, interstitial and video ad
 * commands to it, under the plugin name "AdadPlugin". initializeAdad must run first. It
 * initializes Adad with the application context and stores the activity that the show methods
 * later hand to Adad. prepareInterstitial and prepareVideo store the given Bridge, then register
 * one of two listeners. Each listener callback sends a fixed string on Channel.VIDEO, so the
 * bridge must be set before Adad calls back. Banners are separate: each one is wrapped in a
 * full-screen FrameLayout and positioned by gravity parsed from strings.
 */
package ir.talriza.client;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

import plugin.bridge.Bridge;
import plugin.bridge.event.Channel;

@Bridge.Plugin(name = "AdadPlugin")
public class AdadB4APlugin {
    /**
     * Static, so every instance shares it; only initializeAdad sets it, and both show methods pass
     * whatever it holds at that moment.
     */
    private static Activity currentActivity;
    /**
     * Set by whichever prepare method ran last, and read by both listeners, so that call decides
     * which bridge receives events from interstitial and video ads alike.
     */
    private Bridge bridge;
    /**
     * Each callback sends one event string; for onMessageReceive only the word "message" is sent,
     * not the JSONObject contents.
     */
    private InterstitialAdListener interstitialListener = new InterstitialAdListener() {
        @Override
        public void onAdFailedToLoad() {
            bridge.send(Channel.VIDEO, "interstitial_failed");
        }

        @Override
        public void onAdLoaded() {
            bridge.send(Channel.VIDEO, "interstitial_loaded");
        }

        @Override
        public void onInterstitialAdDisplayed() {
            bridge.send(Channel.VIDEO, "interstitial_displayed");
        }

        @Override
        public void onInterstitialClosed() {
            bridge.send(Channel.VIDEO, "interstitial_closed");
        }

        @Override
        public void onMessageReceive(JSONObject message) {
            bridge.send(Channel.VIDEO, "message");
        }

        @Override
        public void onRemoveAdsRequested() {
            bridge.send(Channel.VIDEO, "interstitial_remove");
        }
    };
    VideoAdListener videoListener = new VideoAdListener() {

        @Override
        public void onAdFailedToLoad() {
            bridge.send(Channel.VIDEO, "video_failed");
        }

        @Override
        public void onAdLoaded() {
            bridge.send(Channel.VIDEO, "video_loaded");
        }

        @Override
        public void onMessageReceive(JSONObject message) {
            bridge.send(Channel.VIDEO, "message");
        }

        // Sends nothing, whereas the interstitial listener sends "interstitial_remove" for the
        // same callback.
        @Override
        public void onRemoveAdsRequested() {
        }

        @Override
        public void onVideoAdFinishedPlaying() {
            bridge.send(Channel.VIDEO, "video_finished");
        }

        @Override
        public void onVideoAdInvalidated() {
            bridge.send(Channel.VIDEO, "video_invalidated");
        }

        @Override
        public void onVideoAdOpened() {
            bridge.send(Channel.VIDEO, "video_opened");
        }

        @Override
        public void onVideoSkipped() {
            bridge.send(Channel.VIDEO, "video_skipped");
        }

    };

    /**
     * Only "top" (any letter case) gives Gravity.TOP; every other value, null included, keeps
     * Gravity.BOTTOM, and calling equalsIgnoreCase on the literal means null does not throw.
     */
    private static int verticalGravity(String verticalName) {
        int result = Gravity.BOTTOM;
        if ("top".equalsIgnoreCase(verticalName)) {
            result = Gravity.TOP;
        } else if ("bottom".equalsIgnoreCase(verticalName)) {
        }
        return result;
    }

    /**
     * "right" or "left" (any letter case) pick that side; anything else, such as null or "center",
     * keeps Gravity.CENTER.
     */
    private static int horizontalGravity(String horizontalName) {
        int result = Gravity.CENTER;
        if ("right".equalsIgnoreCase(horizontalName)) {
            result = Gravity.RIGHT;
        } else if ("left".equalsIgnoreCase(horizontalName)) {
            result = Gravity.LEFT;
        }
        return result;
    }

    public static void initializeAdad(Activity activity) {
        Adad.initialize(activity.getApplicationContext());
        currentActivity = activity;
    }

    public static void initializeBannerAd(Activity activity, String verticalPosition, String horizontalPosition) {
        Banner banner = new Banner(activity);
        FrameLayout container = new FrameLayout(activity);
        int layoutGravity = horizontalGravity(horizontalPosition);
        // Both gravities are OR-ed into one value; for example "left" and "top" give Gravity.LEFT
        // | Gravity.TOP, which places the banner in the container's top-left corner.
        layoutGravity |= verticalGravity(verticalPosition);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layoutGravity);
        container.addView(banner, params);
        // The container fills the activity content and is added on top of the existing views, so
        // the gravity positions the wrap-content banner against the whole screen; because the
        // views are created and added directly, the caller must be on the UI thread.
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void disableBannerAds() {
        Adad.disableBannerAds();
    }

    public void enableBannerAds() {
        Adad.enableBannerAds();
    }

    /**
     * The bridge is stored before preparing so that a load callback arriving right away can
     * already send through it.
     */
    public void prepareInterstitial(Bridge bridge) {
        this.bridge = bridge;
        Adad.prepareInterstitialAd(interstitialListener);

    }

    public void prepareVideo(Bridge bridge) {
        this.bridge = bridge;
        Adad.prepareVideoAd(videoListener);
    }

    public void showInterstitial() {
        // Relies on the activity stored by initializeAdad; before that call it passes null.
        Adad.showInterstitialAd(currentActivity);
    }

    public void showVideo() {
        Adad.showVideoAd(currentActivity);
    }


}
