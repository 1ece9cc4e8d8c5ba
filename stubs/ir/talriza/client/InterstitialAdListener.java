// Stand-in for the Adad ad SDK's interstitial listener (ir.talriza.client.InterstitialAdListener).
package ir.talriza.client;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialAdDisplayed();

    void onInterstitialClosed();
}
