/*
 * Runs a one-time prize wheel whose four equally weighted slots each award a kind of game. The
 * shoot button draws a slot, spins the wheel image to the matching angle and, when the animation
 * ends, places the won mode in the result intent, marks the daily game spin as used and shows a
 * result dialog. Closing that dialog always finishes, handing the choice back to the caller. The
 * spinning flag blocks back presses while the wheel turns.
 */
package ir.weldetor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ir.weldetor.objects.GameMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DailySpinGameActivity extends BaseActivity {

    int rewardCoins;
    RotateAnimation spinAnimation;
    /**
     * Slot number from 1 to 4 drawn on shoot, used for the angle and for the mode switch in
     * onAnimationEnd.
     */
    int selectedSlot;
    boolean spinning;
    /**
     * Weighted pool; onCreate adds ten entries for each of the four slots, so each comes up with
     * chance 10/40.
     */
    List<Integer> wheelSlots = new ArrayList<>();

    private void addSlots(int slot, int count) {
        for (int i = 0; i < count; i++)
            wheelSlots.add(slot);
    }

    /**
     * Untitled, non-cancelable dialog whose close button is its only exit.
     */
    private void showResultDialog(String message) {
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(false);
        View img = dialog.findViewById(R.id.imgBackground);
        img.setBackgroundResource(R.drawable.bg_alert_blue);

        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));

        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        txtMessage.setText(message);

        ImageButton btnClose = (ImageButton) dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Always finishes here, since onAnimationEnd already stored the prize in the
                // result.
                DailySpinGameActivity.this.finish();
            }
        });


        dialog.show();
    }

    /**
     * Uniform index into wheelSlots; an empty list would make nextInt throw.
     */
    private int pickRandomSlot() {
        Random r = new Random();
        return wheelSlots.get(r.nextInt(wheelSlots.size()));
    }

    /**
     * Sizes the window to its content and scales the close button and wheel to 8% and 70% of
     * screenWidth, e.g. 86 px and 756 px on a 1080 px screen.
     */
    private void configureLayout() {
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Overrides the false set in onCreate just before this call, so outside taps close the
        // activity until a spin starts.
        this.setFinishOnTouchOutside(true);

        ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
        btnClose.getLayoutParams().width = (int) (this.screenWidth * 0.08);

        ImageView imgDailySpin = (ImageView) findViewById(R.id.imgDailySpin);
        imgDailySpin.getLayoutParams().width = (int) (this.screenWidth * 0.70);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
    }

    /**
     * Ignores back while the wheel turns, so the prize is always recorded before leaving.
     */
    @Override
    public void onBackPressed() {
        if (!spinning)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailyspin_game);

        this.setFinishOnTouchOutside(false);
        configureLayout();

        this.addSlots(1, 10);
        this.addSlots(2, 10);
        this.addSlots(3, 10);
        this.addSlots(4, 10);

        //region Shoot
        findViewById(R.id.btnShoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and raising spinning permit one spin per activity instance.
                v.setEnabled(false);
                spinning = true;
                setFinishOnTouchOutside(false);

                selectedSlot = pickRandomSlot();
                ImageView imgDailySpin = (ImageView) findViewById(R.id.imgDailySpin);
                imgDailySpin.setDrawingCacheEnabled(true);

                // Four slots of 90 degrees each: five full turns (1800) plus 45, minus 90 per slot
                // number. Slot 1 gives 1755 degrees and slot 4 gives 1485.
                int degrees = -90 * selectedSlot + 360 * 5 + 45;
                spinAnimation = new RotateAnimation(0, degrees,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                // Decelerates over 9 seconds, and fill-after holds the final angle once the
                // animation stops.
                spinAnimation.setInterpolator(new DecelerateInterpolator());
                spinAnimation.setDuration(9000);
                spinAnimation.setFillAfter(true);
                imgDailySpin.startAnimation(spinAnimation);

                // Sound
                MediaPlayer mp = MediaPlayer.create(context, R.raw.dailyspin);
                mp.start();
                // Frees the player once the sound ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The message is a common prefix, the won mode's label and a common
                        // suffix.
                        String result = "بازی ";
                        rewardCoins = -1;

                        switch (selectedSlot) {
                            case 1: // لیگ مبتدی
                                result += "لیگ مبتدی";
                                // Each case returns RESULT_OK with the GameMode value under
                                // "game_type" on the launching intent; no game is started from
                                // this activity.
                                setResult(RESULT_OK, getIntent().putExtra("game_type", GameMode.League150.getValue()));
                                break;
                            case 2: // لیگ متوسط
                                result += "لیگ متوسط";
                                setResult(RESULT_OK, getIntent().putExtra("game_type", GameMode.League1000.getValue()));
                                break;
                            case 3:
                                result += "تصادفی 300 سکه ای";
                                setResult(RESULT_OK, getIntent().putExtra("game_type", GameMode.TwoPlayerRandom300.getValue()));
                                break;
                            case 4:
                                result += "تصادفی 1000 سکه ای";
                                setResult(RESULT_OK, getIntent().putExtra("game_type", GameMode.TwoPlayerRandom1000.getValue()));
                                break;
                        }

                        result += " برنده شدی!";

                        // set current status
                        MainActivity.setDailySpinGame();

                        com.flurry.android.FlurryAgent.logEvent("DailySpinGame");

                        showResultDialog(result);
                        // Cleared only after the dialog is shown.
                        spinning = false;
                        SoundManager.playSound(SoundManager.Sound.Hooray);
                    }
                });
            }
        });
        //endregion
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
