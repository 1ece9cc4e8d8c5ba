/*
 * Handles a broadcast by starting NotificationService below API 26; on API 26 and above it returns
 * without doing anything, and any exception from starting the service is discarded.
 */
package ir.weldetor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return;
            } else {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
        }
    }
}
