// Stand-in for Tapsell's ad request options (ir.tapsell.sdk.TapsellAdRequestOptions).
package ir.tapsell.sdk;

public class TapsellAdRequestOptions {
    public TapsellAdRequestOptions(int cacheType) {
    }
}
