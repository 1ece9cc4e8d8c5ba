// Stand-in for the Tapsell ad SDK's entry class (ir.tapsell.sdk.Tapsell): no network; every requested ad is available.
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Tapsell {
    static TapsellRewardListener rewardListener;

    public static void initialize(Context context, String appKey) {
    }

    public static void setRewardListener(TapsellRewardListener listener) {
        rewardListener = listener;
    }

    public static void requestAd(Context context, String zoneId, TapsellAdRequestOptions options, final TapsellAdRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdAvailable(new TapsellAd());
            }
        });
    }
}
