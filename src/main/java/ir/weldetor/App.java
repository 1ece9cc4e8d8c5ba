/*
 * Application subclass that keeps a static reference to itself for getContext, loads two typefaces
 * from assets into static fields, and initializes Tapsell, its tracker and Flurry analytics. It
 * then installs a process-wide handler for uncaught exceptions. That handler relaunches
 * MainActivity with the error details and exits, so it depends on appContext being set at the
 * start of onCreate.
 */
package ir.weldetor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;

import com.flurry.android.FlurryAgent;

import ir.tapsell.sdk.Tapsell;
import ir.tapsell.tracker.TapsellTracker;

import java.util.Arrays;

public class App extends MultiDexApplication {
    private static Context appContext;
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The "ex" extra joins the message, the cause and the full stack trace with dashed
            // separator lines; NEW_TASK is required because the start comes from the application
            // context, not an activity.
            Intent i = new Intent(appContext, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("ex", e.getMessage() + "\n---------\n" + e.getCause() + "\n---------\n" + Arrays.toString(e.getStackTrace()));
            appContext.startActivity(i);
            // The process ends right after the relaunch request, with status 0.
            System.exit(0);
        }
    };
    public static Typeface persianFont;
    public static Typeface robotoFont;

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the font loading, which reads the assets through getContext.
        appContext = App.this;

        persianFont=Typeface.createFromAsset(getContext().getAssets(), "Mj_Tunisia.ttf");

        robotoFont= Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");

        //Tapsell
        Tapsell.initialize(this, "YOUR_TAPSELL_APP_KEY");
        TapsellTracker.initialize(this, "YOUR_TAPSELL_TRACKER_TOKEN");

        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10L)
                .withLogLevel(2)
                .build(this, "YOUR_ANALYTICS_API_KEY");

        // Installed last, so this handler becomes the default over any handler set during the SDK
        // setup above.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    }
}
