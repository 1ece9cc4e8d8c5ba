/*
 * Fires every callback of the interstitial and video listeners that the plug-in sets up, and
 * checks the exact order of the event strings sent to the bridge.
 */
package ir.talriza.client;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import plugin.bridge.Bridge;

@RunWith(RobolectricTestRunner.class)
public class AdadB4APluginTest {

    @Test
    public void eachCallbackSendsItsEvent() {
        Bridge bridge = new Bridge();
        AdadB4APlugin plugin = new AdadB4APlugin();
        plugin.prepareInterstitial(bridge);
        // The interstitial listener is read from Adad.interstitialListener after
        // prepareInterstitial, while the video listener comes from the plug-in's own videoListener
        // field after prepareVideo.
        InterstitialAdListener interstitial = Adad.interstitialListener;
        plugin.prepareVideo(bridge);
        VideoAdListener video = plugin.videoListener;
        interstitial.onAdFailedToLoad();
        interstitial.onAdLoaded();
        interstitial.onInterstitialAdDisplayed();
        interstitial.onInterstitialClosed();
        // Both listeners' onMessageReceive are expected to send the same "VIDEO message" event.
        interstitial.onMessageReceive(new JSONObject());
        interstitial.onRemoveAdsRequested();
        video.onAdFailedToLoad();
        video.onAdLoaded();
        video.onMessageReceive(new JSONObject());
        video.onRemoveAdsRequested();
        video.onVideoAdFinishedPlaying();
        video.onVideoAdInvalidated();
        video.onVideoAdOpened();
        video.onVideoSkipped();
        // Fourteen callbacks yield thirteen expected events: video.onRemoveAdsRequested has no
        // entry, and every entry, interstitial ones included, carries the "VIDEO" prefix.
        assertEquals(Arrays.asList("VIDEO interstitial_failed", "VIDEO interstitial_loaded",
                "VIDEO interstitial_displayed", "VIDEO interstitial_closed", "VIDEO message", "VIDEO interstitial_remove",
                "VIDEO video_failed", "VIDEO video_loaded", "VIDEO message", "VIDEO video_finished",
                "VIDEO video_invalidated", "VIDEO video_opened", "VIDEO video_skipped"), bridge.sent);
    }
}
