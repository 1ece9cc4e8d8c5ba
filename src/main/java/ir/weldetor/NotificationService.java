/*
 * Android service that polls a game server for news and warns when a game is about to run out of
 * time. onStartCommand sets up two self-repeating Handler loops on the main thread. When the
 * static paused flag is false, one loop runs every intervalSeconds and starts a CheckUpdatesTask,
 * which calls checkForUpdates on a background thread and turns the three instance flags into
 * notifications. The other loop runs every five minutes and calls checkGameTimes, which reads the
 * "games" preferences that saveGames fills. Both loops reschedule only while running is true,
 * onDestroy clears them, and onTaskRemoved schedules a restart.
 */
package ir.weldetor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameMode;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationService extends Service
{

    /**
     * Runs checkForUpdates off the main thread; an IOException becomes false, so no notification
     * is shown for that poll.
     */
    private class CheckUpdatesTask extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                return checkForUpdates();
            }
            catch(IOException ex)
            {
                return false;
            }
        }

        /**
         * Result is true only when at least one flag was set. Every notification uses the same id,
         * so when several flags are true the later call replaces the earlier one on screen.
         */
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                if (hasNewGame)
                    showNotification("بازی جدید", "دوستت بازی جدید ساخته");
                if (hasGameUpdate)
                    showNotification("ادامه بازی", "حریفت بازی کرد");
                if (hasFriendRequest)
                    showNotification("درخواست دوستی", "درخواست دوستی جدید داری");
            }

            // Flags are reset on every poll because checkForUpdates leaves a flag untouched when
            // its field is missing or "null", so a stale true would otherwise be reported again.
            hasNewGame = false;
            hasGameUpdate = false;
            hasFriendRequest = false;
        }
    }


    /**
     * When true, onStartCommand skips the update-polling loop but still starts the game-time loop.
     */
    public static boolean paused = true;
    /**
     * Checked by both runnables before they reschedule; set at the end of onStartCommand and
     * cleared in onDestroy.
     */
    private static boolean running;
    /**
     * Multiplied by 1000 for postDelayed, so the default 600 gives 600000 ms, ten minutes between
     * polls.
     */
    public static int intervalSeconds = 600;
    boolean stopped = true;
    boolean hasNewGame = false, hasGameUpdate = false, hasFriendRequest = false;
    Context appContext;
    private IBinder binder = new LocalBinder();
    /**
     * Static so a later onStartCommand can remove the callbacks of the previous loops before
     * replacing them.
     */
    static Handler updateHandler, gameTimeHandler, pollHandler;



    /**
     * On a new thread, empties the "games" file, then stores one entry for each game that is the
     * player's turn with time left. For example, game 12 of type 1 is stored under "12_1". The
     * clear and each put are applied in order, so only the current list remains.
     */
    public static void saveGames(final List<GameInfo> gameList, final Context context)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("games", MODE_PRIVATE);
                prefs.edit().clear().apply();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (GameInfo game : gameList) {
                    // key is "<gameId>_<gameType>", value is the last update time
                    if (game.isMyTurn() && game.getRemainingMinutes() > 0)
                        prefs.edit().putString(game.getGameId() + "_" + game.getGameType(), sdf.format(game.getLastUpdateTime())).apply();
                }
            }
        }).start();
    }


    /**
     * Posts to "player/getupdates" and requires main_result to equal "ok" ignoring case, then
     * reads the first object of main_message. A flag becomes true only for the string "1"; any
     * exception, including a bad JSON reply or an empty array, yields false.
     */
    private boolean checkForUpdates() throws IOException
    {
        String result = "";
        try
        {
            result = ApiClient.postWithToken("player/getupdates", null);
            JSONObject response = new JSONObject(result);
            if (!response.getString("main_result").toLowerCase().contentEquals("ok"))
                return false;
            JSONArray messages = response.getJSONArray("main_message");
            JSONObject message = messages.getJSONObject(0);
            if (message.has("has_new_game") && !message.getString("has_new_game").equalsIgnoreCase("null"))
                hasNewGame = message.getString("has_new_game").contentEquals("1");
            if (message.has("has_game_update") && !message.getString("has_game_update").equalsIgnoreCase("null"))
                hasGameUpdate = message.getString("has_game_update").contentEquals("1");
            if (message.has("has_friend_request") && !message.getString("has_friend_request").equalsIgnoreCase("null"))
                hasFriendRequest = message.getString("has_friend_request").contentEquals("1");
            return hasNewGame || hasGameUpdate || hasFriendRequest;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Each key is split on "_" and the type indexes GameMode.values(), whose getTime is the limit
     * in minutes. With a 60-minute limit and a save 50 minutes ago, remaining is 10, so the entry
     * is removed and a warning shown. At 40 minutes, remaining is 20 and nothing happens. Games
     * past their limit are skipped.
     */
    private void checkGameTimes()
    {
        SharedPreferences prefs = getSharedPreferences("games", MODE_PRIVATE);
        for(Map.Entry<String, ?> entry : prefs.getAll().entrySet())
        {
            int gameId = Integer.parseInt(entry.getKey().split("_")[0]);
            int gameType = Integer.parseInt(entry.getKey().split("_")[1]);
            String val = (String)entry.getValue();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try
            {
                date = sdf.parse(val);
            }
            catch(ParseException ex)
            {

            }
            Date now = new Date();
            // A date that fails to parse leaves date null, so every stored value must match the
            // "yyyy-MM-dd HH:mm:ss" pattern written by saveGames.
            int minutesPassed = (int)((now.getTime() - date.getTime()) / 1000 / 60);
            int gameTimeLimitMinutes = GameMode.values()[gameType].getTime();
            if (minutesPassed > gameTimeLimitMinutes)
                continue;
            int remainingMinutes = gameTimeLimitMinutes - minutesPassed;
            if (remainingMinutes > 0 && remainingMinutes < 15)
            {
                // Removing the entry stops the same game from being warned about again. The break
                // limits each run to one warning.
                prefs.edit().remove(entry.getKey()).apply();
                this.showNotification("بازی داره تموم میشه", "کمتر از 15 دقیقه تا پایان مهلت بازی وقت داری");
                break;
            }
        }
    }



    /**
     * Returns without showing anything when the "StopNotifications" preference is set. Tapping the
     * notification opens SplashActivity. The fixed id 0 means each new notification replaces the
     * previous one.
     */
    public void showNotification(String title, String message)
    {
        if (appContext.getSharedPreferences("data", MODE_PRIVATE).getBoolean("StopNotifications", false))
            return;
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setTicker("Weldetor");
        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSound(notificationSound);
        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(pIntent);
        mBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;
        Notification n = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);
    }

    /**
     * True only when an active network exists and reports both connected and available. A missing
     * ConnectivityManager falls through with connected still false.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (connectivityManager != null)
        {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
            {
                connected = activeNetworkInfo.isConnected();
                if (!activeNetworkInfo.isAvailable())
                    connected = false;
            }
            if (activeNetworkInfo == null)
                return false;
        }
        return connected;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        // showNotification and the update runnable read appContext, so they depend on onCreate
        // having run first.
        appContext = this;
    }

    @Override
    public void onDestroy()
    {
        // Clearing running stops any runnable already executing from rescheduling. Removing
        // callbacks drops the pending ones.
        running = false;
        stopped = true;
        if (updateHandler != null)
            updateHandler.removeCallbacksAndMessages(null);
        if (gameTimeHandler != null)
            gameTimeHandler.removeCallbacksAndMessages(null);
        if (pollHandler != null)
            pollHandler.removeCallbacksAndMessages(null);
        updateHandler = null;
        gameTimeHandler = null;
        pollHandler = null;
    }

    @Override
    public void onRebind(Intent intent)
    {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The first poll happens after one full interval, not immediately.
        if (!paused)
        {
            if (updateHandler != null)
                updateHandler.removeCallbacksAndMessages(null);
            updateHandler = new Handler();
            final Runnable update = new Runnable()
            {
                @Override
                public void run()
                {
                    boolean notificationDisabled = appContext.getSharedPreferences("data", MODE_PRIVATE).getBoolean("StopNotifications", false);
                    if (!notificationDisabled)
                    {
                        if (isNetworkAvailable())
                            new CheckUpdatesTask().execute();
                    }

                    // Reschedules itself only while the service has not been destroyed.
                    if (running)
                        updateHandler.postDelayed(this, intervalSeconds * 1000);
                }
            };
            updateHandler.postDelayed(update, intervalSeconds * 1000);
        }

        if (gameTimeHandler != null)
            gameTimeHandler.removeCallbacksAndMessages(null);
        gameTimeHandler = new Handler();
        final Runnable checkGameTime = new Runnable()
        {
            @Override
            public void run()
            {
                checkGameTimes();
                if (running)
                    gameTimeHandler.postDelayed(this, 300000);
            }
        };
        // The first game-time check also waits a full five minutes.
        gameTimeHandler.postDelayed(checkGameTime, 300000);

        // Set after posting, which is safe because both runnables are delayed and run later on
        // this same thread.
        running = true;
        stopped = false;

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        try
        {
            // schedule a restart of this service shortly after the task is removed
            Intent startService = new Intent(getApplicationContext(), this.getClass());
            startService.setPackage(getPackageName());
            // FLAG_ONE_SHOT makes the restart intent usable once. The ELAPSED_REALTIME alarm fires
            // about one second later, and any failure is swallowed so task removal still
            // completes.
            PendingIntent restartService = PendingIntent.getService(getApplicationContext(), 1, startService, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartService);
        }
        catch (Exception ex)
        {
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    /**
     * Empty Binder returned by onBind; it gives bound clients no methods to call.
     */
    private class LocalBinder extends Binder
    {

    }
}
