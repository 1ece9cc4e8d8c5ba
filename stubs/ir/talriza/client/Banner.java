// Stand-in for the Adad banner (ir.talriza.client.Banner): a plain text view that reports loaded to its listener.
package ir.talriza.client;

import android.content.Context;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class Banner extends TextView {
    static final Set<Banner> banners = Collections.newSetFromMap(new WeakHashMap<Banner, Boolean>());

    public Banner(Context context) {
        super(context);
        setText("Adad");
        banners.add(this);
    }

    public void setAdListener(final AdListener listener) {
        Adad.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded();
            }
        });
    }
}
