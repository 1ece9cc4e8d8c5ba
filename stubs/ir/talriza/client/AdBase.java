// Stand-in for the Adad ad SDK's base ad view (ir.talriza.client.AdBase): reports the interstitial displayed when
// loaded; dismiss removes the view and closes its activity.
package ir.talriza.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public abstract class AdBase extends RelativeLayout {
    Handler handler = new Handler(Looper.getMainLooper());

    public AdBase(Context context) {
        super(context);
    }

    public AdBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    synchronized void onLoad() {
        if (Adad.interstitialListener != null)
            Adad.interstitialListener.onInterstitialAdDisplayed();
    }

    abstract String getRole();

    void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        ((Activity) getContext()).finish();
    }
}
