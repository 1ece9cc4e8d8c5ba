/*
 * Settings screen shown as a window sized to its content that closes on a touch outside it.
 * onCreate sizes the buttons from the inherited screen width, then wires each button. Music and
 * sound flip global GameData flags and save them per player. Help and about open other screens,
 * the comment button sends the user to a store app, close finishes the screen, and logout runs
 * LogoutTask. LogoutTask clears the stored credentials off the UI thread, then stops music and the
 * notification service and restarts at the login screen in a fresh task.
 */
package ir.weldetor;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class SettingsActivity extends BaseActivity {

    /**
     * Only widths are set, as fractions of the inherited screenWidth; heights stay as the layout
     * defines them. On a 1080-pixel-wide screen the close button gets (int)(1080 × 0.08) = 86
     * pixels (86.4 truncated), and each of the five large buttons gets (int)(1080 × 0.15) = 162.
     */
    private void applyButtonSizes() {
        // The window attributes are set to wrap content, so the activity window takes the size of
        // its layout rather than filling the screen.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        wmlp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        // With this set, a touch outside the window finishes the activity, just as the close
        // button does.
        setFinishOnTouchOutside(true);

        final double closeSize = 0.08;
        double largeSize = 0.15;

        ImageButton btn = (ImageButton) findViewById(R.id.btnClose);
        btn.getLayoutParams().width = (int) (screenWidth * closeSize);
        btn = (ImageButton) findViewById(R.id.btnSound);
        btn.getLayoutParams().width = (int) (screenWidth * largeSize);
        btn = (ImageButton) findViewById(R.id.btnMusic);
        btn.getLayoutParams().width = (int) (screenWidth * largeSize);
        btn = (ImageButton) findViewById(R.id.btnComment);
        btn.getLayoutParams().width = (int) (screenWidth * largeSize);
        btn = (ImageButton) findViewById(R.id.btnHelp);
        btn.getLayoutParams().width = (int) (screenWidth * largeSize);
        btn = (ImageButton) findViewById(R.id.btnAbout);
        btn.getLayoutParams().width = (int) (screenWidth * largeSize);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Sizing runs right after setContentView, because findViewById can only find views once
        // the layout has been inflated.
        applyButtonSizes();
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        // Logout button click handler
        ImageButton btn = (ImageButton) findViewById(R.id.btnLogout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click while offline does nothing; the task starts only when AppUtils reports a
                // connection.
                if (!AppUtils.isOnline(context))
                    return;
                new LogoutTask().execute();
            }
        });

        // Music button
        final ImageButton btnMusic = (ImageButton) findViewById(R.id.btnMusic);
        // The icon starts from the current global flag, so the button shows whatever state
        // GameData already holds.
        btnMusic.setImageResource(GameData.isMusicOn ? R.drawable.selector_btn_music_on : R.drawable.selector_btn_music_off);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The flag flips before the null check. With no current player, the in-memory
                    // setting still changes, but it is not saved and the icon is not updated.
                    GameData.isMusicOn = !GameData.isMusicOn;

                    if (GameData.currentPlayer == null)
                        return;

                    // Preferences are kept in a file per username, so each player keeps their own
                    // setting. apply() writes in the background and does not block the click.
                    context.getSharedPreferences("data" + GameData.currentPlayer.getUsername(), MODE_PRIVATE).edit().putBoolean("music", GameData.isMusicOn).apply();
                    if (GameData.isMusicOn) {
                        btnMusic.setImageResource(R.drawable.selector_btn_music_on);
                        // Turning music on calls MusicPlayer.playNextTrack and turning it off
                        // calls stopMusic, so playback follows the new flag at once.
                        MusicPlayer.playNextTrack();
                    } else {
                        btnMusic.setImageResource(R.drawable.selector_btn_music_off);
                        MusicPlayer.stopMusic();
                    }
                } catch (Exception e) {
                }
            }
        });

        // Sound button
        final ImageButton btnSound = (ImageButton) findViewById(R.id.btnSound);
        btnSound.setImageResource(GameData.isSoundOn ? R.drawable.selector_btn_sound_on : R.drawable.selector_btn_sound_off);
        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // This mirrors the music button: the flag flips before the player check and is
                    // saved under "sound" in the same per-user preference file. No sound is
                    // started or stopped here; only the flag and the icon change.
                    GameData.isSoundOn = !GameData.isSoundOn;

                    if (GameData.currentPlayer == null)
                        return;

                    context.getSharedPreferences("data" + GameData.currentPlayer.getUsername(), MODE_PRIVATE).edit().putBoolean("sound", GameData.isSoundOn).apply();
                    btnSound.setImageResource(GameData.isSoundOn ? R.drawable.selector_btn_sound_on : R.drawable.selector_btn_sound_off);
                } catch (Exception e) {
                }
            }
        });

        // Help button
        ImageButton btnHelp = (ImageButton) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HelpTermsActivity.class);
                context.startActivity(intent);
            }
        });

        // About button
        ImageButton btnAbout = (ImageButton) findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AboutActivity.class);
                context.startActivity(intent);
            }
        });

        // Comment button
        ImageButton btnComment = (ImageButton) findViewById(R.id.btnComment);
        // publisher selects which store link the comment button opens. Fixed at 4, only the last
        // case runs, and because the switch has no default, a value outside 1–4 would make the
        // click do nothing.
        int publisher = 4;
        btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                switch (publisher) {
                    case 1:
                        intent = new Intent();
                        // This case uses ACTION_EDIT with a details link, while every other case
                        // uses ACTION_VIEW.
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.setData(Uri.parse("bazaar://details?id=ir.weldetor"));
                        // resolveActivity returns null when no installed app handles the intent.
                        // Checking first avoids the exception startActivity would throw, and shows
                        // an alert instead.
                        if(null != intent.resolveActivity(getPackageManager())) {
                            startActivity(intent);
                        }
                        else {
                            AppUtils.showAlert(context, "برنامه بازار نصب نیست!");
                        }
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("myket://comment?id=ir.weldetor"));
                        if(null != intent.resolveActivity(getPackageManager())) {
                            startActivity(intent);
                        }
                        else {
                            AppUtils.showAlert(context, "برنامه مایکت نصب نیست!");
                        }
                        break;
                    case 3:
                        intent = new Intent(Intent.ACTION_VIEW);
                        // Pinning the package means the intent resolves only to that one app, so
                        // the alert appears whenever that app is missing, even if another app
                        // handles the scheme.
                        intent.setPackage("ir.tgbs.android.iranapp");
                        intent.setData(Uri.parse("iranapps://app/ir.weldetor?a=comment&r=5"));
                        if(null != intent.resolveActivity(getPackageManager())) {
                            startActivity(intent);
                        }
                        else {
                            AppUtils.showAlert(context, "برنامه ایران اپس نصب نیست!");
                        }
                        break;
                    case 4:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=ir.weldetor"));
                        if(null != intent.resolveActivity(getPackageManager())) {
                            startActivity(intent);
                        }
                        else {
                            AppUtils.showAlert(context, "برنامه پلی استور نصب نیست!");
                        }
                        break;
                }
            }
        });

        // Close button
        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // when clicked Logout button
    private class LogoutTask extends AsyncTask<String, String, Boolean> {
        /**
         * The task always reports success: doInBackground clears the credentials off the UI thread
         * and returns true, and onPostExecute does the rest on the UI thread.
         */
        @Override
        protected Boolean doInBackground(String... args) {
            // clear saved credentials
            CredentialStore.clearCredentials();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The null check stops the unboxing of isSuccess from throwing if the background step
            // returns null.
            if (isSuccess != null && isSuccess) {
                // Stop music if playing
                MusicPlayer.stopMusic();

                // Stop notification service
                Intent notificationIntent = new Intent(SettingsActivity.this, NotificationService.class);
                // stopService with an explicit intent naming NotificationService stops that
                // service if it is running.
                stopService(notificationIntent);

                Intent intent = new Intent(context, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task
                // before LoginActivity starts, so Back cannot return to this screen or any screen
                // behind it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

                // The logout is recorded as a Flurry analytics event after the move to the login
                // screen has started.
                com.flurry.android.FlurryAgent.logEvent("Logout");
            }
        }
    }
}
