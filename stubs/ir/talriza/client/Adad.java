// Stand-in for the Adad ad SDK's facade (ir.talriza.client.Adad): no network; a prepared ad is always loaded, an
// interstitial is shown by AdadActivity through the SDK's Rich view, a video reports opened and finished.
package ir.talriza.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Adad {
    static InterstitialAdListener interstitialListener;
    static VideoAdListener videoListener;

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void initialize(Context context) {
    }

    public static void disableBannerAds() {
        setBannersVisibility(View.GONE);
    }

    public static void enableBannerAds() {
        setBannersVisibility(View.VISIBLE);
    }

    private static void setBannersVisibility(final int visibility) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Banner banner : Banner.banners)
                    banner.setVisibility(visibility);
            }
        });
    }

    /**
     * No ad is fetched, unlike in the Adad SDK: loaded always comes on the next main-thread turn,
     * and failure never does.
     */
    public static void prepareInterstitialAd(final InterstitialAdListener listener) {
        interstitialListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        });
    }

    public static void prepareVideoAd(final VideoAdListener listener) {
        videoListener = listener;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        });
    }

    public static void showInterstitialAd(Context context) {
        if (interstitialListener == null)
            return;
        if (context instanceof Activity)
            ReminderManager.currentActivity = (Activity) context;
        Rich.openAdActivity("{\"qw4\":\"qe1\"}");
    }

    /**
     * No video plays: opened and finished are reported together, where the SDK plays the ad
     * between them.
     */
    public static void showVideoAd(Activity activity) {
        final VideoAdListener listener = videoListener;
        if (listener == null)
            return;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onVideoAdOpened();
                listener.onVideoAdFinishedPlaying();
            }
        });
    }
}
