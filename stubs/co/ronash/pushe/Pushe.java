// Stand-in for the Pushe push-notification SDK (co.ronash.pushe.Pushe): a local push id; pushes to other ids are recorded, not sent.
package co.ronash.pushe;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Pushe {
    public static boolean notificationOn = true;
    /** {push id, json} of every push sent to another user. */
    public static final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    public static void initialize(Context context, boolean showDialog) {
    }

    public static void setNotificationOn(Context context) {
        notificationOn = true;
    }

    public static void setNotificationOff(Context context) {
        notificationOn = false;
    }

    public static String getPusheId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushe", Context.MODE_PRIVATE);
        if (!prefs.contains("id"))
            prefs.edit().putString("id", "pid_" + UUID.randomUUID()).commit();
        return prefs.getString("id", null);
    }

    public static void sendCustomJsonToUser(Context context, String pusheId, String json) {
        sent.add(new String[]{pusheId, json});
    }
}
