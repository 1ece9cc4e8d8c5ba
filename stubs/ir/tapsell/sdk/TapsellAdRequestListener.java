// Stand-in for Tapsell's ad request listener (ir.tapsell.sdk.TapsellAdRequestListener).
package ir.tapsell.sdk;

public interface TapsellAdRequestListener {
    void onAdAvailable(TapsellAd ad);

    void onNoAdAvailable();

    void onNoNetwork();

    void onError(String error);

    void onExpiring(TapsellAd ad);
}
