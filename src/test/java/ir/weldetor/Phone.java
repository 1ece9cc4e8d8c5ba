package ir.weldetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import server.GameServer;

/**
 * The host's part, as a phone does it under Robolectric: starts the game server stand-in and points
 * GameData.baseUrl at it, starts activities the app asks for, delivers results, finishes what the app
 * finishes, and lets the app's background tasks and main looper run. The start and the tests drive the
 * app through it.
 */
public class Phone {

    public final GameServer server;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    Throwable crash;
    final List<int[]> requests = new ArrayList<>(); // per activity: the request code it was started for, or -1
    /** the intents the app sent to other apps */
    public final List<Intent> outside = new ArrayList<>();

    public Phone() throws Exception {
        server = GameServer.start();
        GameData.baseUrl = server.url();
        // a new process: the app has not been left, nor a game changed, nor a player loaded
        GameData.wasInBackground = false;
        GameData.isGameChanged = false;
        GameData.currentPlayer = null;
        GameData.currentGameInfo = null;
        GameData.currentTeam = GameData.opponentTeam = null;
        MainActivity.dailyLimitPrefs = MainActivity.dailyUnlimitedPrefs = MainActivity.friendLimitPrefs = null;
        SocialFeed.shutdown();
        SocialFeed.getMessages().clear();
        // a new install: the credential store, held in statics, opens this app's files again
        for (String name : new String[]{"dataPrefs", "keyPrefs"}) {
            java.lang.reflect.Field field = CredentialStore.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // frames come as the clock moves, as on a screen, so that endless animations end each step
        ShadowChoreographer.setPaused(true);
        // the app's music: a phone's media player knows its files, tracks of minutes (a looping one
        // doubles the shadow's pending events at each turn)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** starts the LAUNCHER activity */
    public Phone launch() {
        return launch(SplashActivity.class, null);
    }

    public Phone launch(Class<? extends Activity> type, Intent intent) {
        open(type, intent, -1);
        settle();
        return this;
    }

    /** from the launcher through the splash and the login screen to the main screen */
    public Phone login(String username, String password) {
        launch();
        waitFor(5);
        type("editUsername", username).type("editPassword", password).click("btnLogin");
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void open(Class<? extends Activity> type, Intent intent, int requestCode) {
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause().stop(); // covered: stopped, and restarted when it comes back
        // a crash on a background thread ends a phone's process; here it is reported instead
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        stack.add(controller);
        requests.add(new int[]{requestCode});
    }

    /** runs the main looper and the background tasks until both are quiet, following activities */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        boolean busy = false;
        // while a task waits on the server the app's clock stands still, however slow the machine
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && quiet < 3; ) {
            if (busy)
                shadowOf(Looper.getMainLooper()).idle();
            else
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            showTop();
            boolean moved = follow();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            if (crash != null)
                throw new AssertionError("the app crashed", crash);
            busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || serialBusy();
            quiet = moved || busy ? 0 : quiet + 1;
        }
    }

    /** whether AsyncTask's serial executor holds a task that has not yet finished (it hands them on one by one) */
    private static boolean serialBusy() {
        try {
            Object serial = AsyncTask.SERIAL_EXECUTOR;
            java.lang.reflect.Field active = serial.getClass().getDeclaredField("mActive");
            java.lang.reflect.Field tasks = serial.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            tasks.setAccessible(true);
            synchronized (serial) {
                return active.get(serial) != null || !((java.util.Collection<?>) tasks.get(serial)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the window manager shows the top activity's window, which the host leaves gone (a spinner's list would close at once) */
    private void showTop() {
        View decor = top() == null ? null : top().getWindow().getDecorView();
        if (decor != null && decor.getViewRootImpl() != null && decor.getWindowVisibility() != View.VISIBLE)
            decor.getViewRootImpl().dispatchAppVisibility(true);
    }

    /** lets the given time pass on the main looper, in steps */
    public void waitFor(double seconds) {
        // a frame a step, so that an animation's frames come as often as the clock moves
        long frame = ShadowChoreographer.getFrameDelay().toMillis();
        for (long t = 0; t < seconds * 1000; t += frame) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame));
            follow();
        }
        settle();
    }

    private boolean follow() {
        boolean moved = false;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            moved = true;
            int requestCode = -1;
            for (ActivityController<? extends Activity> c : stack) {
                ShadowActivity.IntentForResult forResult = shadowOf(c.get()).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    requestCode = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
                    break;
                }
            }
            if (Intent.ACTION_GET_CONTENT.equals(started.getAction())) {
                // an image pick (by the top activity): the phone's gallery answers with a picture
                shadowOf(top()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picture()));
                continue;
            }
            if (started.getComponent() == null) {
                // another app's screen, such as a share chooser: kept, for the app goes on beneath it
                outside.add(started);
                continue;
            }
            if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
                for (ActivityController<? extends Activity> c : stack)
                    c.get().finish();
            if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Activity a = stack.get(i).get();
                    if (a.getClass().getName().equals(started.getComponent().getClassName())) {
                        for (int j = i; j < stack.size(); j++)
                            stack.get(j).get().finish();
                        break;
                    }
                }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                open(type, started, requestCode);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing())
                continue;
            moved = true;
            boolean wasTop = i == stack.size() - 1;
            int requestCode = requests.get(i)[0];
            stack.remove(i);
            requests.remove(i);
            // only the top one is still resumed; the others were paused when covered
            if (wasTop)
                c.pause();
            c.stop().destroy();
            if (wasTop && !stack.isEmpty()) {
                Activity back = top();
                stack.get(stack.size() - 1).restart(); // as on a phone: restarted, then the result, then resumed
                if (requestCode >= 0)
                    shadowOf(back).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(),
                            shadowOf(c.get()).getResultIntent());
                stack.get(stack.size() - 1).resume();
            }
        }
        return moved;
    }

    /** a picture in the phone's gallery: a small image file */
    static Uri picture() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40, 120, 60));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Uri.fromFile(file);
    }

    /** the open dialogs, the topmost last */
    public List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            // a finished activity's windows go with it
            if (d.isShowing() && !(((ContextWrapper) d.getContext()).getBaseContext() instanceof Activity
                    && ((Activity) ((ContextWrapper) d.getContext()).getBaseContext()).isFinishing()))
                shown.add(d);
        return shown;
    }

    /** the visible views, the topmost dialog's first, then the activity's */
    public List<View> views() {
        List<View> views = new ArrayList<>();
        // a spinner's open drop-down list lies above all
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        if (popup != null && popup.isShowing())
            collect(popup.getListView(), views);
        List<Dialog> dialogs = dialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            collect(dialogs.get(i).getWindow().getDecorView(), views);
        if (top() != null)
            collect(top().getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // of a pager's pages, only the one scrolled into sight is seen
        if (view.getParent() instanceof android.support.v4.view.ViewPager && view.getLeft() != ((View) view.getParent()).getScrollX())
            return;
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), views);
    }

    static String idName(View view) {
        try {
            return view.getId() == View.NO_ID || view.getResources().getResourcePackageName(view.getId()).equals("android")
                    ? "" : view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /** a view's text, or the word an image button carries as its content description, or a tile's number */
    static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            return ((TextView) view).getText().toString();
        if (view.getContentDescription() == null && view.isClickable() && view.getTag() != null)
            return String.valueOf(view.getTag()); // a picture in a grid, by the number the app gave it
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    /** the n-th visible view (from 1) whose id name or text is the given one */
    public View find(String idOrText, int n) {
        for (View view : views())
            if (idOrText.equals(idName(view)) || idOrText.equals(label(view)))
                if (--n == 0)
                    return view;
        throw new AssertionError("no view " + idOrText + " on " + screen());
    }

    public String text(String id) {
        return ((TextView) find(id, 1)).getText().toString();
    }

    public Phone type(String id, String text) {
        EditText field = (EditText) find(id, 1);
        field.requestFocus(); // a person taps the field first
        shadowOf(top()).setCurrentFocus(field);
        field.setText(text);
        settle();
        return this;
    }

    public Phone click(String idOrText) {
        return click(idOrText, 1);
    }

    public Phone click(String idOrText, int n) {
        View view = find(idOrText, n);
        if (view.getParent() instanceof AbsListView) {
            // a row of a list is chosen through its list
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else
            // a tap on a text in a row reaches the nearest view that takes clicks
            while (!view.performClick() && view.getParent() instanceof View)
                view = (View) view.getParent();
        settle();
        return this;
    }

    public Phone back() {
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty())
            dialogs.get(dialogs.size() - 1).onBackPressed();
        else if (top() != null)
            top().onBackPressed();
        settle();
        return this;
    }

    /** the top activity's class, then each visible view with an id or a text: id, type, text */
    public String screen() {
        StringBuilder out = new StringBuilder(top() == null ? "(no activity)" : top().getClass().getSimpleName());
        if (!dialogs().isEmpty())
            out.append(" + dialog");
        out.append('\n');
        for (View view : views()) {
            String id = idName(view);
            String text = label(view);
            if (id.isEmpty() && text.isEmpty())
                continue;
            out.append("  ").append(id.isEmpty() ? "-" : id).append("  ").append(view.getClass().getSimpleName());
            if (!text.isEmpty())
                out.append("  \"").append(text.replace("\n", "\\n")).append('"');
            out.append('\n');
        }
        return out.toString();
    }

    public void close() throws Exception {
        for (int i = stack.size() - 1; i >= 0; i--)
            try {
                stack.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // the app's own teardown failing does not concern the host
            }
        server.stop();
    }
}
