// Stand-in for the Adad ad SDK's ad activity (ir.talriza.client.AdadActivity): shows the initiator message it is
// started with in the SDK's Rich view; closing it reports the interstitial closed.
package ir.talriza.client;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class AdadActivity extends Activity {
    static void showFallback() {
        Logger.error("AdadActivity is not declared in the manifest.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        new Rich(this).loadInitiator(layout, getIntent().getStringExtra("qw3"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Adad.interstitialListener != null)
            Adad.interstitialListener.onInterstitialClosed();
    }
}
