// Stand-in for the in-app billing helper c.d (c.e is its result, c.f a purchase): no market app is called. Setup
// succeeds; every purchase ends unpaid, unless a test sets testPaid.
package c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class d implements Listeners {
    /** Set by tests only: purchases are then paid and can be consumed. */
    public static boolean testPaid;

    /** Purchase finished. */
    public interface c {
        void a(e result, f purchase);
    }

    /** Consume finished. */
    public interface a {
        void a(f purchase, e result);
    }

    public d(Context context, String publicKey) {
    }

    /** Starts the setup (listener: c.d.d). */
    public void a(d listener) {
        listener.a(new e(0, "Setup successful."));
    }

    /** Launches the purchase of sku. */
    public void a(Activity activity, String sku, int requestCode, c listener, String payload) {
        if (testPaid)
            listener.a(new e(0, "Success"), new f(sku, "token-" + sku));
        else
            listener.a(new e(1, "Purchase not paid."), null);
    }

    /** Consumes a purchase. */
    public void a(f purchase, a listener) {
        listener.a(purchase, new e(0, "Successful consume of sku " + purchase.a()));
    }

    /** Handles an activity result; the stand-in starts no activity. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Ends a pending async operation. */
    public void b() {
    }

    /** Disposes the helper. */
    public void a() {
    }
}
