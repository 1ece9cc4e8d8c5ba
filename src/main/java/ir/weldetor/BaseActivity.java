/*
 * Base class for activities that run full screen with no title bar, lay out right to left, send
 * volume keys to the music stream, record screen size, and track one progress dialog. Pause and
 * resume write GameData flags and mirror them into the "StopNotifications" preference. A pause
 * that no resume cancels within two seconds stops music, requests updates, turns Pushe
 * notifications on and shuts down SocialFeed. onRestart starts music again and reconnects the
 * feed.
 */
package ir.weldetor;

import android.app.Activity;
import android.app.Dialog;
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

public class BaseActivity extends Activity {
	/**
	 * Set to this activity in onCreate; the progress helpers and lifecycle callbacks use it, so
	 * they depend on onCreate having run.
	 */
	Context context;
	int screenWidth;
	int screenHeight;

	public void showProgress() {
		showProgressDialog(null);
	}

	public void setupLayout(ViewGroup root) {
		AppUtils.applyFontsToGroup(root);
	}

	/**
	 * A dialog that is already showing is dismissed first, so only the newest one is tracked;
	 * showProgress passes null text through to AppUtils.
	 */
	public void showProgressDialog(String text) {
		if (progressDialog != null) {
			hideProgress();
		}
		progressDialog = AppUtils.showProgressDialog(context, text);
	}

	public void hideProgress() {
		if (progressDialog == null)
			return;
		// Exceptions are swallowed; if hide or dismiss throws, the field keeps its old reference.
		try {
			progressDialog.hide();
			progressDialog.dismiss();
			progressDialog = null;
		} catch (Exception e) {
		}
	}

	private Dialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so subclasses must
		// call super.onCreate before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = BaseActivity.this;
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set RTL text layout direction here to use throughout the application.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

	
	@Override
    protected void onPause() {
        super.onPause();
        // onPause sets isPausePending to true and onResume sets it to false. If the next activity
        // resumes within 2000 ms, the delayed check sees false and skips the shutdown. The
        // StopNotifications preference mirrors isInForeground.
        GameData.isPausePending = true;
        GameData.isInForeground = false;
        context.getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("StopNotifications", GameData.isInForeground).apply();

        Handler handler = new Handler();
        // A Handler built without arguments posts to the current thread's looper, here the main
        // thread, 2000 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (GameData.isPausePending) {
                    MusicPlayer.stopMusic();
                    GameData.wasInBackground = true;

                    // The network request runs on its own thread because the runnable is on the
                    // main thread; its response is ignored and any exception is swallowed.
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
