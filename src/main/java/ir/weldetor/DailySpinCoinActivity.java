/*
 * Runs a one-time weighted prize wheel whose prizes are coins, extra daily games, an unlimited
 * daily pass or a video ad. onCreate fills wheelSlots with each slot number repeated by its
 * weight. The shoot button then draws one entry, spins the wheel image to the matching angle and,
 * when the animation ends, applies the prize, marks the daily spin as used and shows a result
 * dialog. Closing that dialog either finishes the activity or, for coin prizes, runs RewardTask to
 * register the coins, finishing once a player comes back.
 */
package ir.weldetor;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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

import com.client.ads.EventLogger;
import com.client.ads.EventType;

import ir.weldetor.objects.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class DailySpinCoinActivity extends BaseActivity {

    /**
     * Coin prize of the spin. onAnimationEnd resets it to -1 and sets a positive amount only for
     * coin slots, and the dialog's close button tests it to choose between posting coins and
     * finishing.
     */
    int rewardCoins;
    RotateAnimation spinAnimation;
    /**
     * Slot number from 1 to 10 drawn when the wheel is shot; it feeds both the rotation angle and
     * the prize switch in onAnimationEnd.
     */
    int selectedSlot;
    /**
     * True from the shoot click until onAnimationEnd; while it is set, onBackPressed ignores the
     * back key.
     */
    boolean spinning;
    /**
     * Weighted pool in which each slot number appears as many times as its weight, so a uniform
     * pick over the list yields weighted odds.
     */
    List<Integer> wheelSlots = new ArrayList<>();

    /**
     * Appends slot count times; a count of zero or less adds nothing, so that slot could never be
     * drawn.
     */
    private void addSlots(int slot, int count) {
        for (int i = 0; i < count; i++)
            wheelSlots.add(slot);
    }

    /**
     * Builds an untitled, non-cancelable dialog from dialog_alert, so its close button is the only
     * way out and decides what happens next.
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

                // Only coin prizes leave rewardCoins positive; they are posted to the server
                // before finishing, while every other outcome kept -1 and simply closes.
                if (rewardCoins > 0) {
                    showProgress();
                    new RewardTask().execute(String.valueOf(rewardCoins));
                } else {
                    DailySpinCoinActivity.this.finish();
                }
            }
        });


        dialog.show();
    }

    /**
     * Picks a uniform index into the weighted list. With the 61 entries from onCreate, slot 7 (2
     * entries) comes up with chance 2/61 and slots 2 and 3 (10 entries each) with 10/61. An empty
     * list would make nextInt throw.
     */
    private int pickRandomSlot() {
        Random r = new Random();
        return wheelSlots.get(r.nextInt(wheelSlots.size()));
    }

    /**
     * Sizes the window to its content and scales the close button and wheel to 8% and 70% of
     * screenWidth; on a 1080 px screen that is 86 px and 756 px.
     */
    private void configureLayout() {
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // onCreate sets this to false just before calling here, so this true wins and an outside
        // tap closes the activity until a spin starts.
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
     * Swallows back while the wheel turns, so the activity cannot close before onAnimationEnd
     * records the prize.
     */
    @Override
    public void onBackPressed() {
        if (!spinning)
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dailyspin_coin);

        this.setFinishOnTouchOutside(false);
        configureLayout();

        // Each slot is added as many times as its weight on the wheel
        this.addSlots(1, 8);
        this.addSlots(2, 10);
        this.addSlots(3, 10);
        this.addSlots(4, 3);
        this.addSlots(5, 5);
        this.addSlots(6, 8);
        this.addSlots(7, 2);
        this.addSlots(8, 3);
        this.addSlots(9, 4);
        this.addSlots(10, 8);


        //region Shoot
        findViewById(R.id.btnShoot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button and raising spinning here allows a single spin per activity
                // instance.
                v.setEnabled(false);
                spinning = true;
                // Once spinning, a tap outside the window no longer finishes the activity.
                setFinishOnTouchOutside(false);

                selectedSlot = pickRandomSlot();
                ImageView imgDailySpin = (ImageView) findViewById(R.id.imgDailySpin);
                imgDailySpin.setDrawingCacheEnabled(true);

                // Ten slots of 36 degrees each: five full turns (1800) plus 18, minus 36 per slot
                // number. Slot 1 gives 1782 degrees and slot 10 gives 1458.
                int degrees = -36 * selectedSlot + 360 * 5 + 18;
                spinAnimation = new RotateAnimation(0, degrees,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                // Slows toward the end over 9 seconds; setFillAfter keeps the wheel at its final
                // angle instead of snapping back to 0.
                spinAnimation.setInterpolator(new DecelerateInterpolator());
                spinAnimation.setDuration(9000);
                spinAnimation.setFillAfter(true);
                imgDailySpin.startAnimation(spinAnimation);

                // Sound
                MediaPlayer mp = MediaPlayer.create(context, R.raw.dailyspin);
                mp.start();
                // Frees the player when the sound finishes, independent of when the animation
                // ends.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });

                // onAnimationEnd applies the prize only after the full 9-second rotation has run.
                spinAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        String result = "";

                        // -1 marks non-coin outcomes; the coin cases below overwrite it with their
                        // amount.
                        rewardCoins = -1;

                        switch (selectedSlot) {
                            case 1: // ویدیوی تبلیغاتی
                                result += "تبلیغ ویدیویی " + String.valueOf(GameData.dailySpinAdCoins) + " سکه ای";
                                // The ad slot grants nothing itself; it returns RESULT_OK with an
                                // "ad" extra on the launching intent for the caller to act on.
                                setResult(RESULT_OK, getIntent().putExtra("ad", true));
                                break;
                            case 2: // 25 سکه
                                result += "25 سکه";
                                rewardCoins = 25;
                                break;
                            case 3: // یک بازی روزانه
                                result += "یک بازی روزانه";
                                // Daily-game and unlimited prizes take effect at once through
                                // MainActivity and report RESULT_OK, whereas coin prizes wait for
                                // RewardTask.
                                MainActivity.grantDailyGames(1);
                                setResult(RESULT_OK);
                                break;
                            case 4:
                                result += "150 سکه";
                                rewardCoins = 150;
                                break;
                            case 5: // دو بازی روزانه
                                result += "دو بازی روزانه";
                                MainActivity.grantDailyGames(2);
                                setResult(RESULT_OK);
                                break;
                            case 6:
                                result += "75 سکه";
                                rewardCoins = 75;
                                break;
                            case 7: // بسته بازی نامحدود روزانه
                                result += "بسته بازی نامحدود روزانه";
                                MainActivity.setDailyUnlimited();
                                setResult(RESULT_OK);
                                break;
                            case 8:
                                result += "200 سکه";
                                rewardCoins = 200;
                                break;
                            case 9: // سه بازی روزانه
                                result += "سه بازی روزانه";
                                MainActivity.grantDailyGames(3);
                                setResult(RESULT_OK);
                                break;
                            case 10:
                                result += "50 سکه";
                                rewardCoins = 50;
                                break;
                        }

                        result += " برنده شدی!";

                        // set current status
                        MainActivity.setDailySpinCoin();

                        com.flurry.android.FlurryAgent.logEvent("DailySpin");

                        // Only coin outcomes are logged as a coin source, with their amount.
                        if (rewardCoins > 0)
                            EventLogger.logEvent(EventType.Source, "Coins", rewardCoins,
                                    "Reward", "DailySpin");

                        showResultDialog(result);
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

    /**
     * Posts a coin prize to the server off the UI thread; coins[0] holds the amount as a string,
     * as passed from the dialog's close button.
     */
    private class RewardTask extends AsyncTask<String, Void, Player> {
        /**
         * Returns the updated player from sendCoinPurchase, or null when that call throws
         * IOException.
         */
        protected Player applyReward(String... coins) {
            try {
                return StoreActivity.sendCoinPurchase(coins[0], "DAILY_SPIN", "DEFAULT_SKU");
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Runs on the UI thread. Success stores the returned player as current, reports RESULT_OK
         * and finishes. Null only hides the progress and shows an alert, leaving the activity
         * open.
         */
        protected void finishWithReward(Player player) {
            if (player != null) {
                GameData.currentPlayer = player;
                setResult(RESULT_OK);
            } else {
                hideProgress();
                AppUtils.showAlert(context, "اشکالی در ثبت سکه هدیه پیش آمد!");
                return;
            }
            hideProgress();
            finish();
        }

        @Override
        protected Player doInBackground(String... coins) {
            return applyReward(coins);
        }

        @Override
        protected void onPostExecute(Player player) {
            finishWithReward(player);
        }
    }
}
