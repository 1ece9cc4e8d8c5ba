package ir.weldetor;

import android.content.Context;

import co.ronash.pushe.Pushe;

import org.json.JSONObject;

/**
 * Notifications from this player's device to another player's, through Pushe, addressed by the
 * other player's push id. The texts are those NotificationService shows for the same events.
 */
public class PushNotifier {

    public static void sendFriendRequest(Context context, String pushId) {
        send(context, pushId, "درخواست دوستی", "درخواست دوستی جدید داری");
    }

    public static void sendContinueGame(Context context, String pushId) {
        send(context, pushId, "ادامه بازی", "حریفت بازی کرد");
    }

    public static void sendNewGame(Context context, String pushId) {
        send(context, pushId, "بازی جدید", "دوستت بازی جدید ساخته");
    }

    private static void send(Context context, String pushId, String title, String content) {
        try {
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("content", content);
            Pushe.sendCustomJsonToUser(context, pushId, json.toString());
        } catch (Exception e) {
        }
    }
}
