// Stand-in for Tapsell's ad (ir.tapsell.sdk.TapsellAd): show() reports opened, closed and a completed reward.
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TapsellAd {
    public boolean isValid() {
        return true;
    }

    public boolean isRewardedAd() {
        return true;
    }

    /**
     * Shows nothing, unlike Tapsell: opened, closed and a finished reward come at once.
     */
    public void show(Context context, TapsellShowOptions options, final TapsellAdShowListener listener) {
        final TapsellAd ad = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(ad);
                listener.onClosed(ad);
                if (Tapsell.rewardListener != null)
                    Tapsell.rewardListener.onAdShowFinished(ad, true);
            }
        });
    }
}
