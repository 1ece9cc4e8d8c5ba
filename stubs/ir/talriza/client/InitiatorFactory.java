// Stand-in for the Adad ad SDK's initiator factory (ir.talriza.client.InitiatorFactory): fills a Rich view with a
// plain ad that is dismissed when tapped.
package ir.talriza.client;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

class InitiatorFactory {
    static void start(final Rich rich, Map params) {
        TextView ad = new TextView(rich.getContext());
        ad.setText("Adad");
        ad.setGravity(Gravity.CENTER);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rich.postDismiss();
            }
        });
        rich.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rich.onLoad();
    }
}
