package ir.weldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, and the notifications the app shows while in the background. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    Phone phone;
    Context app;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        app = RuntimeEnvironment.getApplication();
        // Cached preference objects would otherwise carry a previous test's state into this one.
        MainActivity.dailyLimitPrefs = MainActivity.dailyUnlimitedPrefs = MainActivity.friendLimitPrefs = null;
        MusicPlayer.stopMusic();
    }

    @After
    public void tearDown() throws Exception {
        // Destroys the remaining activities, top first, then stops the server.
        phone.close();
    }

    @Test
    public void musicAndSoundStayOffAfterARestart() {
        phone.login("sara", "sara123").click("btnSettings").click("btnMusic").click("btnSound");
        assertFalse(GameData.isMusicOn);
        assertFalse(GameData.isSoundOn);
        // a new process: no player and the first values, then the app from its launcher
        for (int i = phone.stack.size() - 1; i >= 0; i--)
            phone.stack.get(i).get().finish();
        phone.settle();
        // Put the statics back to start-up values, sound on, so the asserts below pass only if the
        // app restores the saved choices itself.
        MusicPlayer.stopMusic();
        GameData.isMusicOn = false;
        GameData.isSoundOn = true;
        // Five seconds take the splash past the login screen, because the credentials are still
        // stored.
        phone.launch().waitFor(5);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertFalse(GameData.isMusicOn);
        assertFalse(GameData.mediaPlayer.isPlaying());
        assertFalse(GameData.isSoundOn);
    }

    @Test
    public void helpAndTermsShowTwoTabs() {
        phone.login("sara", "sara123").click("btnSettings").click("btnHelp");
        assertEquals(HelpTermsActivity.class, phone.top().getClass());
        // find is the assertion: it throws AssertionError when no visible view matches.
        phone.find("Help", 1);
        phone.click("قوانین").find("Rules", 1);
    }

    @Test
    public void aboutAndRate() {
        phone.login("sara", "sara123").click("btnSettings").click("btnComment");
        phone.find("برنامه پلی استور نصب نیست!", 1);
        phone.click("btnClose").click("btnAbout");
        assertEquals(AboutActivity.class, phone.top().getClass());
    }

    @Test
    public void logoutClearsTheCredentials() {
        phone.login("sara", "sara123").click("btnSettings").click("btnLogout");
        assertEquals(LoginActivity.class, phone.top().getClass());
        // Only the login screen is left on the stack.
        assertEquals(1, phone.stack.size());
        assertFalse(CredentialStore.isLoggedIn());
    }

    String notified() {
        // Id 0 holds whichever notification was posted last; the shadow returns null when none is
        // posted.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** home: the app's screen goes to the background */
    void toBackground() {
        // Pausing and stopping the top controller stands for the Home button; the three seconds
        // let the app react.
        phone.stack.get(phone.stack.size() - 1).pause().stop();
        phone.waitFor(3);
    }

    /** the server's time that many minutes ago */
    static String minutesAgo(int minutes) {
        // The 60000L makes the product a long; 170 minutes gives 10,200,000 ms before now,
        // formatted in the JVM's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void theJobServicePollsAndReminds() throws Exception {
        // reza joined sara's game 170 of its 180 minutes ago, and it is sara's turn
        lastMoved(170);
        // A one-second period lets each poll land within waitForNotification's five-second budget.
        phone.server.configs.put("game_info_period_seconds", 1);
        phone.login("sara", "sara123");
        // Login must have scheduled job 1002; a null job fails on the next line.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1002);
        assertEquals(NotificationJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted());
        toBackground();
        // Robolectric does not run scheduled jobs, so the test starts this one itself.
        NotificationJobService service = startJob();
        try {
            // 170 of 180 minutes leaves 10, inside the last 15, so the reminder appears first.
            waitForNotification("بازی داره تموم میشه");
            // The next poll posts under the same id 0 and replaces the title.
            phone.server.player(1).put("has_new_game", true);
            waitForNotification("بازی جدید");
        } finally {
            // Interrupts the loop threads even when the test fails, so they cannot run into later
            // tests.
            stopJob(service);
        }
        Intent opens = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aJobStoppedAndStartedAgainKeepsOneLoopOfEach() throws Exception {
        phone.login("sara", "sara123");
        toBackground();
        NotificationJobService service = startJob();
        // Keep the first loops, because a restart replaces the statics; each old loop must end
        // within two seconds.
        Thread poll = NotificationJobService.updateThread, remind = NotificationJobService.gameReminderThread;
        service.onStopJob(null);
        service.onStartJob(null);
        try {
            poll.join(2000);
            remind.join(2000);
            assertFalse(poll.isAlive() || remind.isAlive());
        } finally {
            stopJob(service);
            // stopJob interrupts only the threads now held in the statics, not these older ones.
            poll.interrupt();
            remind.interrupt();
        }
    }

    NotificationJobService startJob() {
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        service.onStartJob(null);
        return service;
    }

    void stopJob(NotificationJobService service) {
        service.onStopJob(null);
        // A loop that was never started leaves its static null.
        for (Thread loop : new Thread[]{NotificationJobService.updateThread, NotificationJobService.gameReminderThread})
            if (loop != null)
                loop.interrupt();
    }

    /** sara's game as the server keeps it, its opponent's and its last move that many minutes ago */
    void lastMoved(int minutes) throws Exception {
        JSONObject game = phone.server.games.get(0);
        // A game with a lone player gets player 2, whose state then carries the move time.
        if (game.getJSONArray("players").length() < 2)
            game.getJSONArray("players").put(2);
        game.getJSONObject("states").put("2", new JSONObject().put("last_update_time", minutesAgo(minutes)));
        game.put("last_update_time", minutesAgo(minutes));
    }

    @Test
    public void aReminderComesOnceInTheLastFifteenMinutes() throws Exception {
        lastMoved(150);
        phone.server.configs.put("use_notification", 1); // no polling: the reminders alone
        phone.login("sara", "sara123");
        toBackground();
        NotificationJobService service = startJob();
        phone.waitFor(1);
        stopJob(service);
        // 150 of 180 minutes leaves 30, outside the reminder window.
        assertNull(notified()); // 30 minutes left
        // Bringing the screen back lets btnRefresh reload the game with its new move time.
        phone.stack.get(phone.stack.size() - 1).start().resume();
        lastMoved(170);
        phone.click("btnRefresh");
        toBackground();
        service = startJob();
        waitForNotification("بازی داره تموم میشه");
        stopJob(service);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        service = startJob();
        phone.waitFor(1);
        stopJob(service);
        // The reminder for this game was already given, so the cleared manager stays empty.
        assertNull(notified()); // once only
    }

    void waitForNotification(String title) throws Exception {
        // This tries at most 50 times, 100 ms apart, so it waits about five seconds in real time;
        // settle runs the main looper so that posts from the loop threads land.
        for (int i = 0; i < 50 && !title.equals(notified()); i++) {
            Thread.sleep(100);
            phone.settle();
        }
        assertEquals(title, notified());
    }

    @Test
    public void thePollingServiceBelowO() throws Exception {
        phone.server.configs.put("game_info_period_seconds", 20);
        phone.login("sara", "sara123");
        // on O and later the boot receiver leaves the notifications to the persisted job
        new NotificationBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No service is started here, since the boot receiver starts none on this SDK.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // below O it starts the polling service, as here
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        phone.server.player(1).put("has_friend_request", true);
        // 21 seconds exceed the 20-second period, so at least one poll sees the friend request.
        phone.waitFor(21);
        assertNull(notified()); // the app is in the foreground
        toBackground();
        phone.server.player(1).put("has_game_update", true);
        phone.waitFor(20);
        // Within the next 20 seconds a poll reports the game update, now that the app is in the
        // background.
        assertEquals("ادامه بازی", notified());
    }
}
