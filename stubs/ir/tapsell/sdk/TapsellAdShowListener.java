// Stand-in for Tapsell's ad show listener (ir.tapsell.sdk.TapsellAdShowListener).
package ir.tapsell.sdk;

public interface TapsellAdShowListener {
    void onOpened(TapsellAd ad);

    void onClosed(TapsellAd ad);
}
