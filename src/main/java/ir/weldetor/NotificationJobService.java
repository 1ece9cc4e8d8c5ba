/*
 * Runs as a scheduled job that keeps two background loops going until the job stops. One loop
 * polls the server for new games, game moves and friend requests; the other warns when a saved
 * game is within 15 minutes of its time limit. The poll loop hands each check to UpdateCheckTask,
 * whose background step fills the three has* flags and whose onPostExecute posts one notification
 * per set flag, then clears them. The volatile stopped flag is shared by both loops, and the
 * static thread fields let a new start interrupt the earlier loops. Notifications go to the "main"
 * channel created in onCreate and are skipped while the StopNotifications preference is set.
 */
package ir.weldetor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ir.weldetor.objects.GameMode;

public class NotificationJobService extends JobService {

    /**
     * Starts true and is switched by onStartJob and onStopJob. The loops read it only at the top
     * of each pass, so after a stop they end once their current sleep finishes.
     */
    volatile boolean stopped = true;
    Context context;
    boolean hasNewGame = false;
    boolean hasGameUpdate = false;
    boolean hasFriendRequest = false;
    /**
     * Static so they outlive one service instance; a new start interrupts whatever thread an
     * earlier start left in these fields.
     */
    static Thread updateThread;
    static Thread gameReminderThread;
    String channelId = "main";

    /**
     * Each pass skips the server check when StopNotifications is set or isNetworkAvailable()
     * returns false, but it still sleeps before the next pass.
     */
    private void startNotificationLoop() {
        try {
            // Interrupting ends the old thread at its sleep, so a restarted job keeps one loop.
            if (updateThread != null)
                updateThread.interrupt();
        } catch (Exception e) {
        }

        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    boolean stop = context.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("StopNotifications", false);
                    if (!stop && isNetworkAvailable()) {
                        new UpdateCheckTask().execute();
                    }

                    try {
                        // The interval is given in seconds, so 60 becomes a 60000 ms sleep; an
                        // interrupt during the sleep ends the thread.
                        Thread.sleep(NotificationService.intervalSeconds * 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        updateThread.start();
    }

    /**
     * Uses the same restart pattern as the update loop, but without the paused check and with a
     * fixed period.
     */
    private void startGameReminderLoop() {
        try {
            if (gameReminderThread != null)
                gameReminderThread.interrupt();
        } catch (Exception e) {
        }

        gameReminderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped) {
                    checkGameReminders();

                    try {
                        // 5 × 60 × 1000 = 300000 ms, so one check runs every five minutes.
                        Thread.sleep(5 * 60 * 1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        gameReminderThread.start();
    }

    /**
     * Reads the first element of the main_message array and returns true when any of the three
     * flags ends up set; a non-ok reply or any exception returns false.
     */
    private boolean fetchUpdates() throws IOException {
        try {
            String res = ApiClient.postWithToken("player/getupdates", null);

            JSONObject root = new JSONObject(res);
            if (!root.getString("main_result").toLowerCase().contentEquals("ok")) {
                return false;
            }

            JSONArray msq2 = root.getJSONArray("main_message");
            JSONObject msq = msq2.getJSONObject(0);

            // A field that is missing or holds the text "null" leaves its flag unchanged;
            // otherwise only "1" sets it to true. UpdateCheckTask clears the flags after each
            // check, so a skipped field reads as false.
            if (msq.has("has_new_game") && !msq.getString("has_new_game").equalsIgnoreCase("null"))
                hasNewGame = msq.getString("has_new_game").contentEquals("1");
            if (msq.has("has_game_update") && !msq.getString("has_game_update").equalsIgnoreCase("null"))
                hasGameUpdate = msq.getString("has_game_update").contentEquals("1");
            if (msq.has("has_friend_request") && !msq.getString("has_friend_request").equalsIgnoreCase("null"))
                hasFriendRequest = msq.getString("has_friend_request").contentEquals("1");

            if (hasNewGame || hasGameUpdate || hasFriendRequest) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void createNotificationChannel() {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // High importance, with lights, vibration and the default notification sound;
        // showNotification's builder uses the same channel id.
        NotificationChannel channel = new NotificationChannel(channelId, "Main", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Main Weldetor Notification Channel");
        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLightColor(Color.GREEN);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        channel.setSound(defaultSoundUri, audioAttributes);

        notificationManager.createNotificationChannel(channel);
    }

    private void checkGameReminders() {
        SharedPreferences prefs = getSharedPreferences("games", Context.MODE_PRIVATE);
        // Each key is two integers joined by "_", and the second is an index into
        // GameMode.values(). Each value is a start time in yyyy-MM-dd HH:mm:ss form.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            Integer.parseInt(key.split("_")[0]);
            int mode = Integer.parseInt(key.split("_")[1]);

            String dateStr = (String) entry.getValue();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse(dateStr);
            } catch (ParseException e) {
            }

            Date now = new Date();
            long diff = now.getTime() - date.getTime();
            // Elapsed minutes, truncated; 1430 minutes and 40 seconds becomes 1430.
            int diffMinutes = (int) (diff / 1000 / 60);
            int modeTimeMinutes = GameMode.values()[mode].getTime();

            // For a 1440-minute mode started 1430 minutes ago, 10 minutes remain, which is inside
            // (0, 15), so the entry is removed and a reminder is shown. Started 1445 minutes ago,
            // the game is past its limit and skipped; at exactly 1440 minutes, 0 remain and
            // nothing happens.
            if (diffMinutes > modeTimeMinutes)
                continue;
            else {
                int remainingMinutes = modeTimeMinutes - diffMinutes;
                if (remainingMinutes > 0 && remainingMinutes < 15) {
                    // Removing the key means each game triggers its reminder only once, and the
                    // break limits a pass to one reminder.
                    prefs.edit().remove(key).apply();
                    showNotification("بازی داره تموم میشه", "کمتر از 15 دقیقه تا پایان مهلت بازی وقت داری");
                    break;
                }
            }

        }
    }

    public void showNotification(String title, String message) {
        // Read on every call, so changing the preference applies to the next notification without
        // restarting the job.
        boolean stop = context.getSharedPreferences("data", Context.MODE_PRIVATE).getBoolean("StopNotifications", false);
        if (stop)
            return;


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Tapping the notification opens SplashActivity.
        Intent intent = new Intent(context, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setTicker("Weldetor")
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent);

        notificationBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

        Notification notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each notification replace the one before it, so when
        // UpdateCheckTask posts several in a row, only the last one stays visible.
        notificationManager.notify(0 /* ID of notification */, notification);
    }

    /**
     * Returns false when the ConnectivityManager is null or there is no active network. Otherwise
     * it returns true only when the active network reports itself both connected and available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isAvailable = false;
        if (cm != null) {

            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null)
            {
                isAvailable = networkInfo.isConnected();
                if (!networkInfo.isAvailable())
                    isAvailable = false;
            } else {
                isAvailable = true;
            }

            if (networkInfo == null)
                return false;

        }
        return isAvailable;
    }

    @Override
    public void onCreate() {
        // Assigned before createNotificationChannel, which reads context.
        context = this;
        createNotificationChannel();
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Cleared before the loops start so their while checks pass. The update loop is not
        // started while NotificationService.paused is set; the reminder loop always starts.
        stopped = false;
        if (!NotificationService.paused)
            startNotificationLoop();
        startGameReminderLoop();
        // Returning true tells JobScheduler that the work continues on other threads after this
        // method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopped = true;
        // Returning true asks JobScheduler to reschedule the job; the loops are not interrupted
        // here and exit after their current sleep.
        return true;
    }

    private class UpdateCheckTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return fetchUpdates();
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (hasNewGame)
                    showNotification("بازی جدید", "دوستت بازی جدید ساخته");

                if (hasGameUpdate)
                    showNotification("ادامه بازی", "حریفت بازی کرد");

                if (hasFriendRequest)
                    showNotification("درخواست دوستی", "درخواست دوستی جدید داری");
            }

            // Cleared after every check, whatever the result.
            hasNewGame = false;
            hasGameUpdate = false;
            hasFriendRequest = false;
        }
    }
}
