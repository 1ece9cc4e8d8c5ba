// Stand-in for Tapsell's reward listener (ir.tapsell.sdk.TapsellRewardListener).
package ir.tapsell.sdk;

public interface TapsellRewardListener {
    void onAdShowFinished(TapsellAd ad, boolean completed);
}
