/*
 * Wraps the static Adad calls for banner, interstitial and video ads in instance methods, leaving
 * listeners and the context or activity up to the caller. createBannerAds builds the banner on the
 * activity's UI thread inside a full-screen FrameLayout. It positions the banner by gravity parsed
 * from two position strings and attaches the caller's listener. The protected constructor limits
 * creation to subclasses and this package.
 */
package ir.talriza.client;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * plugin for Adad
 */
public class AdadPlugin {

    /**
     * Creates an AdadPlugin object
     */
    protected AdadPlugin() {
    }

    /**
     * Only "top" (any letter case) gives Gravity.TOP; any other value, null included, gives
     * Gravity.BOTTOM.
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
     * "right" or "left" (any letter case) choose that side; every other value, including null and
     * "center", results in Gravity.CENTER.
     */
    private static int horizontalGravity(String horizontalName) {
        int result = Gravity.CENTER;
        if ("right".equalsIgnoreCase(horizontalName)) {
            result = Gravity.RIGHT;
        } else if ("left".equalsIgnoreCase(horizontalName)) {
            result = Gravity.LEFT;
        } else if ("center".equalsIgnoreCase(horizontalName)) {
        }
        return result;
    }

    /**
     * Takes the horizontal position before the vertical one, the reverse of the order in
     * AdadB4APlugin.initializeBannerAd.
     */
    public void createBannerAds(final Activity activity, final String horizontalPosition, final String verticalPosition, final AdListener listener) {
        // The views must be built on the UI thread, so the work is posted there and this method
        // returns before the banner exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Banner banner = new Banner(activity);
                FrameLayout container = new FrameLayout(activity);
                int layoutGravity = horizontalGravity(horizontalPosition);
                layoutGravity |= verticalGravity(verticalPosition);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, layoutGravity);
                container.addView(banner, params);
                activity.addContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The listener is attached only after the banner is already inside the activity's
                // content.
                banner.setAdListener(listener);
            }
        });

    }

    /**
     * disables all banner ads
     */
    public void disableBannerAds() {
        Adad.disableBannerAds();
    }

    /**
     * enables all disabled Banner Ads
     */
    public void enableBannerAds() {
        Adad.enableBannerAds();
    }

    public void prepareInterstitial(InterstitialAdListener listener) {
        Adad.prepareInterstitialAd(listener);
    }

    public void prepareVideo(VideoAdListener listener) {
        Adad.prepareVideoAd(listener);
    }

    public void showInterstitial(Context context) {
        Adad.showInterstitialAd(context);
    }

    public void showVideo(Activity activity) {
        Adad.showVideoAd(activity);
    }
}
