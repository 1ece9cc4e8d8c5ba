/*
 * Base for fragment-hosting activities that sets up the window as BaseActivity does: no title,
 * full screen, right-to-left layout, music volume stream and screen size. Its pause, restart and
 * resume hooks write the same GameData flags and preference, so switching between activities of
 * either base class keeps the flags consistent. A pause that no resume cancels within 2000 ms
 * stops music and background services.
 */
package ir.weldetor;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import co.ronash.pushe.Pushe;

public class BaseFragmentActivity extends android.support.v4.app.FragmentActivity {
	Context context;
	int screenWidth;
	int screenHeight;

	public void setupLayout(ViewGroup root) {
		AppUtils.applyFontsToGroup(root);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Used by onPause and onResume for preferences and by Pushe, so it must be set before
		// those callbacks run.
		context = this;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Set RTL text layout direction here to use throughout the
		// application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.getWindow().getDecorView()
					.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Shutdown in the delayed runnable happens only if no activity of this app resumes within
        // 2000 ms, since onResume sets isPausePending back to false.
        GameData.isPausePending = true;
        GameData.isInForeground = false;
        // Written with apply(), so the preference is saved asynchronously; onResume writes true
        // again.
        context.getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("StopNotifications", GameData.isInForeground).apply();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameData.isPausePending) {
                    MusicPlayer.stopMusic();
                    GameData.wasInBackground = true;

                    // Network I/O is moved off the main thread, where the delayed runnable runs;
                    // failures are ignored.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {

                                if (NotificationService.paused == false) {
                                    ApiClient.postWithToken("player/getupdates", null);
                                }
                            }
                            catch (Exception exc) {

                            }
                        }
                    }).start();

                    try {
                        // Exceptions from Pushe are swallowed so that SocialFeed.shutdown still
                        // runs.
                        Pushe.setNotificationOn(context);
                    } catch (Exception e) {
                    }

                    SocialFeed.shutdown();
                }
            }
        }, 2000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart follows only onStop, so this undoes the stopMusic done by the delayed pause
        // check.
        MusicPlayer.startMusic();
        if (SocialFeed.isDisconnected()) {
            SocialFeed.connect();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        GameData.isPausePending = false;
        GameData.isInForeground = true;
        context.getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("StopNotifications", GameData.isInForeground).apply();
    }
}
