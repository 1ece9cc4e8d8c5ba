/*
 * Runs the game's main screen. It loads the player's profile, server settings, store offers and
 * game list in a background task, then splits the games into ongoing and finished lists shown in
 * two RecyclerViews. It also wires the buttons that create random, friend and league games, open
 * other screens and play reward ads. Game creation goes through limit checks, then an optional
 * coin payment or ad, then an AsyncTask that posts to the server and opens the game screen. Fields
 * such as gameType, opponentId, coinAd, spinAd and pendingAdReward carry the pending choice across
 * these asynchronous steps, so later callbacks act on whatever the last button set. Daily counters
 * and cooldown stamps live in three static SecurePreferences that are created once the profile has
 * loaded and are keyed by todayKey.
 */
package ir.weldetor;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.ronash.pushe.Pushe;

import com.azoft.carousellayoutmanager.CarouselLayoutManager;
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener;
import com.azoft.carousellayoutmanager.CenterScrollListener;
import com.client.ads.EventType;
import com.client.ads.EventLogger;
import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.securepreferences.SecurePreferences;
import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.Dallero;
import com.plattysoft.leonids.ParticleSystem;

import ir.weldetor.adapters.GameInfoAdapter;
import ir.weldetor.adapters.LeagueModeAdapter;
import ir.weldetor.adapters.TwoPlayerAdapter;
import ir.weldetor.objects.ChatMessage;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameInfoGeneralInfo;
import ir.weldetor.objects.GameMode;
import ir.weldetor.objects.Player;
import ir.weldetor.objects.StoreItem;
import ir.tapsell.sdk.Tapsell;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdRequestListener;
import ir.tapsell.sdk.TapsellAdRequestOptions;
import ir.tapsell.sdk.TapsellAdShowListener;
import ir.tapsell.sdk.TapsellRewardListener;
import ir.tapsell.sdk.TapsellShowOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Request codes for the activities started for a result; onActivityResult branches on them, so
     * each value must stay distinct from the others.
     */
    int storeRequestCode = 364, profileRequestCode = 186, selectFriendRequestCode = 157, spinCoinRequestCode = 759, spinGameRequestCode = 748;
    /**
     * Both lists are created once in onCreate and handed to the adapters. Reloads clear and refill
     * them in place, so the adapters keep pointing at the same list objects; assigning new lists
     * here would leave the adapters showing stale data.
     */
    List<GameInfo> ongoingGames, finishedGames;
    GameInfoAdapter ongoingAdapter, finishedAdapter;
    /**
     * Set when a Dallero ad load starts. It is cleared on a load error or on any result that is
     * not a full view, close-after-full-view or click, and onRewardReady grants the reward only
     * while it is still true.
     */
    boolean adLoading;
    /**
     * True when the player chose to watch an ad to lift the daily two-player limit for one game;
     * onAdReward then creates that game instead of granting coins.
     */
    boolean pendingAdReward;
    /**
     * Friend picked for a friend game. A value of 0 or -1 means no friend, so PurchaseTask and
     * onAdReward create a random game instead.
     */
    int opponentId;
    /**
     * Chooses the mainpage/ endpoint for the first load after onCreate and mainpagereload/ for
     * every later load; loadMainPage flips it to false.
     */
    boolean firstLaunch;
    /**
     * Cached result of isDailyUnlimited. checkGameLimit skips the daily-count tiers while it is
     * true, and useCoins sets it after the unlimited pack is bought.
     */
    boolean unlimitedToday;
    /**
     * Flags that choose the ad reward branch: coinAd marks the free-coin dialog's ad button,
     * spinAd the ad requested by the daily coin spin, and buyingUnlimited a purchase of the daily
     * unlimited pack from the header.
     */
    boolean coinAd, spinAd, buyingUnlimited;
    /**
     * Update state from the server. "new" shows a dismissable update dialog; "update" or "force"
     * shows a blocking one and stops the page from filling.
     */
    String updateInfo;
    Dialog errorDialog;
    GameMode gameType;
    boolean resumed;
    /**
     * maintenanceMode above zero stops loading and shows maintenanceMessage. adServer picks the ad
     * provider in showAd: 0 for Tapsell and 1 for Dallero, while any other value shows no ad.
     */
    int friendRequestCount, maintenanceMode, adServer;
    String maintenanceMessage;
    AutoTypeTextView socialMessageText;
    TextView socialUserText, socialTimeText, socialOnlineText;
    SocialFeed.MessageListener socialListener;
    Dallero dallero;
    SharedPreferences prefs;
    /**
     * Static, and created only when they are still null in LoadMainPageTask, so they stay bound to
     * the username loaded first in the process. The static setters below dereference them and so
     * need a completed main page load first.
     */
    static SecurePreferences dailyLimitPrefs, dailyUnlimitedPrefs, friendLimitPrefs;
    /**
     * Keeps scheduleNotifications to one run per activity instance, even though every page reload
     * calls it.
     */
    private boolean jobScheduled;
    /**
     * Ticks once a second while the free coin/game dialog is open. Only one may run at a time, so
     * a new dialog cancels the previous timer, and dismiss, cancel and onDestroy stop it.
     */
    Timer countdownTimer;

    /**
     * A cooldown is active while formatRemainingTime returns a non-empty string, which is 12 hours
     * after the stored server-time stamp. An empty or unparseable stamp yields null, so the
     * feature counts as available.
     */
    private boolean isDailySpinCoinCoolingDown() {
        String text = formatRemainingTime(dailyUnlimitedPrefs.getString("DailySpinCoin", ""), 12);
        return text != null && text.length() > 0;
    }

    private boolean isDailySpinGameCoolingDown() {
        String text = formatRemainingTime(dailyUnlimitedPrefs.getString("DailySpinGame", ""), 12);
        return text != null && text.length() > 0;
    }

    private boolean isDailyAdCoolingDown() {
        String text = formatRemainingTime(dailyUnlimitedPrefs.getString("DailyAd", ""), 12);
        return text != null && text.length() > 0;
    }

    /**
     * Each getter returns the time left as h:mm:ss, or null once the 12 hours have passed; the
     * free-coin dialog's timer shows these values.
     */
    private String getDailyAdRemaining() {
        return formatRemainingTime(dailyUnlimitedPrefs.getString("DailyAd", ""), 12);
    }

    private String getSpinCoinRemaining() {
        return formatRemainingTime(dailyUnlimitedPrefs.getString("DailySpinCoin", ""), 12);
    }

    private String getSpinGameRemaining() {
        return formatRemainingTime(dailyUnlimitedPrefs.getString("DailySpinGame", ""), 12);
    }

    @Override
    public void onBackPressed() {
        // prefs is created only after the profile loads, so before that back simply closes the
        // screen without the rating prompt.
        if (prefs == null) {
            finish();
            return;
        }
        // The rating prompt appears until the player confirms it once. After "rate" is stored,
        // back goes straight to finish().
        if (!prefs.getBoolean("rate", false)) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_confirm);
            ((TextView) dialog.findViewById(R.id.txtMessage))
                    .setText("آیا مایل هستید برای حمایت از بازی به آن ستاره بدهید؟");
            dialog.findViewById(R.id.imgBackground).setBackgroundResource(
                    R.drawable.bg_alert_blue);
            ((ImageButton) dialog.findViewById(R.id.btnConfirm))
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // The store to open is fixed to Google Play (4)
                            switch (4) {
                                case 1: {
                                    Intent bazaar = new Intent();
                                    bazaar.setAction(Intent.ACTION_EDIT);
                                    bazaar.setData(Uri
                                            .parse("bazaar://details?id=ir.weldetor"));
                                    // resolveActivity returns null when no installed app handles
                                    // the URI; startActivity would then throw
                                    // ActivityNotFoundException, so an alert is shown instead.
                                    if (bazaar.resolveActivity(getPackageManager()) != null) {
                                        startActivity(bazaar);
                                    } else {
                                        AppUtils.showAlert(context,
                                                "برنامه بازار نصب نیست!");
                                    }
                                    break;
                                }
                                case 2: {
                                    Intent myket = new Intent();
                                    myket.setAction(Intent.ACTION_VIEW);
                                    myket.setData(Uri
                                            .parse("myket://comment?id=ir.weldetor"));
                                    if (myket.resolveActivity(getPackageManager()) != null) {
                                        startActivity(myket);
                                    } else {
                                        AppUtils.showAlert(context,
                                                "برنامه مایکت نصب نیست!");
                                    }
                                    break;
                                }
                                case 3: {
                                    Intent iranApps = new Intent(
                                            Intent.ACTION_VIEW);
                                    iranApps.setPackage("ir.tgbs.android.iranapp");
                                    iranApps.setData(Uri.parse("iranapps://app/ir.weldetor?a=comment&r=5"));
                                    if (iranApps.resolveActivity(getPackageManager()) != null) {
                                        startActivity(iranApps);
                                    } else {
                                        AppUtils.showAlert(context,
                                                "برنامه ایران اپس نصب نیست!");
                                    }
                                    break;
                                }
                                case 4: {
                                    Intent google = new Intent();
                                    google.setAction(Intent.ACTION_VIEW);
                                    google.setData(Uri
                                            .parse("market://details?id=ir.weldetor"));
                                    if (google.resolveActivity(getPackageManager()) != null) {
                                        startActivity(google);
                                    } else {
                                        AppUtils.showAlert(context,
                                                "برنامه پلی استور نصب نیست!");
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The flag is stored even when no store app could be opened, so the
                            // prompt is not offered again after one confirmation.
                            prefs.edit().putBoolean("rate", true).apply();
                            dialog.dismiss();
                        }
                    });
            ((ImageButton) dialog.findViewById(R.id.btnCancel))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Declining leaves "rate" unset and still closes the activity, so the
                            // prompt returns on the next back press in a later session.
                            dialog.dismiss();
                            finish();
                        }
                    });
            AppUtils.applyFontsToGroup((ViewGroup) dialog
                    .findViewById(R.id.relativeLayout));
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch re-syncs this screen with global GameData that the child screen may have
        // changed, or resumes a flow the child screen started.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == storeRequestCode) {
            if (resultCode == RESULT_OK) {
                ((TextView) findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.currentPlayer.getCoins()));
                // The store may have spent coins or used an offer. The offer badge uses the same
                // rule as LoadMainPageTask: hidden only when both offers are absent or used.
                TextView storeOfferText = (TextView) findViewById(R.id.txtStoreOffer);
                if ((GameData.currentTeam == null || GameData.currentTeam
                        .isUsed())
                        && (GameData.opponentTeam == null || GameData.opponentTeam
                        .isUsed())) {
                    storeOfferText.setVisibility(View.GONE);
                } else {
                    storeOfferText.setVisibility(View.VISIBLE);
                }
            }
        } else if (requestCode == profileRequestCode) {
            if (resultCode == RESULT_OK) {
                ((TextView) findViewById(R.id.txtName))
                        .setText(GameData.currentPlayer.getUsername());
                if (GameData.currentPlayer.getPhotoBitmap() != null) {
                    ((ImageView) findViewById(R.id.imgAvatar))
                            .setImageBitmap(GameData.currentPlayer.getPhotoBitmap());
                }
            }
        } else if (requestCode == selectFriendRequestCode) {
            if (resultCode == RESULT_OK) {
                // A missing extra gives 0, which fails the opponentId > 0 test below, so nothing
                // is started.
                opponentId = data.getIntExtra("oppId", 0);
                if (!AppUtils.isOnline(context)) {
                    return;
                }
                if (opponentId > 0) {
                    gameType = GameMode.TwoPlayerFriend;
                    // checkFriendLimit runs first and shows its own alert. checkGameLimit may
                    // instead show a pay-or-watch dialog and return false; that path later reads
                    // opponentId to create the friend game, which is why the id was stored before
                    // the check.
                    if (checkFriendLimit(opponentId) && checkGameLimit()) {
                        showProgress();
                        new CreateFriendGameTask().execute(opponentId);
                    }
                }
            }
        } else if (requestCode == spinCoinRequestCode) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // An "ad" extra means the spin asks for a reward video. spinAd makes onAdReward and
            // WatchAdTask grant dailySpinAdCoins; without it the spin may have given coins or the
            // unlimited pack, so both displays are refreshed.
            spinAd = data != null && data.getBooleanExtra("ad", false);
            pendingAdReward = false;
            if (!spinAd) {
                unlimitedToday = isDailyUnlimited();
                findViewById(R.id.imgDailyUnlimited).setEnabled(!unlimitedToday);
                ((TextView) findViewById(R.id.txtCoins))
                        .setText(String.valueOf(GameData.currentPlayer.getCoins()));
                return;
            }
            showProgress();
            showAd();
            return;
        } else if (requestCode == spinGameRequestCode) {
            if (resultCode == RESULT_OK && data != null) {
                // The extra is an ordinal into GameMode.values(), so its order must match what the
                // spin screen sends. With gameType set and both flags false, onAdReward creates a
                // free game of that mode after the ad.
                int value = data.getIntExtra("game_type", -1);
                gameType = GameMode.values()[value];
                pendingAdReward = false;
                spinAd = false;
                showProgress();
                showAd();
                return;
            }
            return;
        }
    }

    /**
     * Called on a background thread. Returns 1 with GameData.currentGameInfo set on success, -1
     * when the server reports not_enough_coin, and -2 for any other failure including exceptions.
     * currentGameInfo is cleared first so a failed call never leaves an older game in place.
     */
    private Integer createRandomGame(int value, Integer useCoin) throws IOException {
        try {
            GameData.currentGameInfo = null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("random_type", value);
            // use_coin "0" is sent only when the caller passes 0, which happens on the ad-funded
            // free paths from onAdReward.
            if (useCoin != null && useCoin == 0) {
                jsonObject.put("use_coin", "0");
            }
            String result = ApiClient.postWithToken("game/create/random/", jsonObject.toString());
            JSONObject obj = new JSONObject(result);
            // The result code is compared case-insensitively. A shortage arrives as an OK result
            // whose message is the plain string, so it is tested before main_message is read as an
            // array.
            if (!obj.getString("main_result").toLowerCase().contentEquals("ok")) {
                return -2;
            }
            if (obj.getString("main_message")
                    .equalsIgnoreCase("not_enough_coin")) {
                return -1;
            }
            GameData.currentGameInfo = GameInfo.fromJson(obj.getJSONArray(
                            "main_message").getJSONObject(0)
            );
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    // Time left until the given time plus the given hours, as h:mm:ss; null when it has passed
    private String formatRemainingTime(String timeStr, int hour) {
        if (timeStr.length() == 0) {
            return null;
        }
        // An unparseable stamp is treated like an empty one, so a corrupt value never blocks the
        // feature.
        Date time = AppUtils.parseDate(timeStr);
        if (time == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        c.add(Calendar.HOUR_OF_DAY, hour);
        // The deadline is compared with AppUtils.getServerTime rather than new Date(), matching
        // the server-time stamps written by setDailyAd, setDailySpinCoin and setDailySpinGame.
        Date now = AppUtils.getServerTime();
        long dif = c.getTime().getTime() - now.getTime();
        if (dif <= 0) {
            return null;
        }
        // Example: stamp at 08:00, hour 12, so the deadline is 20:00. At 18:58:55 dif is 3,665,000
        // ms, giving sec 3665, min 61, hr 1, then min 1 and sec 5, so the text is "1:01:05". Hours
        // are not zero-padded.
        int sec = (int) (dif / 1000);
        int min = sec / 60;
        int hr = min / 60;
        min = min % 60;
        sec = sec % 60;
        String hrStr = String.valueOf(hr);
        String minStr = String.valueOf(min);
        if (min < 10) {
            minStr = "0" + minStr;
        }
        String secStr = String.valueOf(sec);
        if (sec < 10) {
            secStr = "0" + secStr;
        }
        return hrStr + ":" + minStr + ":" + secStr;
    }

    /**
     * force=true makes the dialog non-cancelable and keeps it open after the download tap, so the
     * player cannot return to the main screen; otherwise a tap dismisses it. Each tap is logged to
     * Flurry.
     */
    private void showUpdateDialog(final boolean force) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );
        dialog.setContentView(R.layout.dialog_alert);
        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
        ((TextView) dialog.findViewById(R.id.txtMessage))
                .setText("نسخه جدید بازی موجود است.");
        ImageButton updateButton = (ImageButton) dialog.findViewById(R.id.btnClose);
        updateButton.setImageResource(R.drawable.selector_btn_download);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i;
                // The store to open is fixed to Google Play (4)
                switch (4) {
                    case 1: {
                        i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("bazaar://details?id=ir.weldetor"));
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        } else {
                            AppUtils.showAlert(context,
                                    "برنامه بازار نصب نیست.");
                        }
                        break;
                    }
                    case 2: {
                        i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("myket://details?id=ir.weldetor"));
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        } else {
                            AppUtils.showAlert(context,
                                    "برنامه مایکت نصب نیست!");
                        }
                        break;
                    }
                    case 3: {
                        i = new Intent(Intent.ACTION_VIEW);
                        i.setPackage("ir.tgbs.android.iranapp");
                        i.setData(Uri.parse("iranapps://app/ir.weldetor"));
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        } else {
                            AppUtils.showAlert(context,
                                    "برنامه ایران اپس نصب نیست!");
                        }
                        break;
                    }
                    case 4: {
                        i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("market://details?id=ir.weldetor"));
                        if (i.resolveActivity(getPackageManager()) != null) {
                            startActivity(i);
                        } else {
                            AppUtils.showAlert(context,
                                    "برنامه پلی استور نصب نیست.");
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (!force) {
                    dialog.dismiss();
                }
                com.flurry.android.FlurryAgent.logEvent("Update_New_Version");
            }
        });
        // The forced variant replaces the message set above with one that says installing the
        // update is required.
        if (force) {
            ((TextView) dialog.findViewById(R.id.txtMessage))
                    .setText("نسخه جدید بازی موجود است. برای ادامه بازی حتماً باید آن را نصب کنید.");
            dialog.setCancelable(false);
        }
        dialog.show();
    }

    /**
     * Starts one of the paid random tiers. The coin check here is local and only avoids a round
     * trip, since the server still answers not_enough_coin. Unlike the free random entry, these
     * modes skip checkGameLimit. Returning false keeps the carousel dialog open.
     */
    private boolean startGame(GameMode gameMode) {
        if (!AppUtils.isOnline(this.context)) {
            return false;
        }
        if (GameData.currentPlayer.getCoins() < gameMode.getPrice()) {
            AppUtils.showAlert(context, "سکه کافی ندارید!");
            return false;
        }
        this.gameType = gameMode;
        // -1 tells PurchaseTask and onAdReward that no friend is involved.
        this.opponentId = -1;
        showProgress();
        new CreateRandomGameTask().execute(gameMode.getValue());
        return true;
    }

    /**
     * Returns the new game, or null on any failure. Here main_result must be exactly "OK", while
     * the other create calls ignore case. The friend id goes in the URL path with no body.
     */
    private GameInfo createFriendGame(int friendId) throws IOException {
        try {
            String result = ApiClient.postWithToken("game/create/"
                    + friendId, null);
            JSONObject obj = new JSONObject(result);
            if (!obj.getString("main_result").contentEquals("OK")) {
                return null;
            }
            return GameInfo.fromJson(obj.getJSONArray("main_message")
                    .getJSONObject(0));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same return codes and GameData.currentGameInfo contract as createRandomGame, against the
     * league endpoint; the league type is sent under the random_type key.
     */
    private Integer createLeagueGame(int leagueType, Integer useCoin)
            throws IOException {
        try {
            GameData.currentGameInfo = null;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("random_type", leagueType);
            if (useCoin != null && useCoin == 0) {
                jsonObject.put("use_coin", "0");
            }
            String result = ApiClient.postWithToken("league/ordinary/create/", jsonObject.toString());
            JSONObject obj = new JSONObject(result);
            if (!obj.getString("main_result").toLowerCase().contentEquals("ok")) {
                return -2;
            }
            if (obj.getString("main_message")
                    .equalsIgnoreCase("not_enough_coin")) {
                return -1;
            }
            GameData.currentGameInfo = GameInfo.fromJson(obj.getJSONArray("main_message").getJSONObject(0));
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * Non-cancelable, and closing it finishes the activity, so the player cannot stay on a screen
     * the server has blocked (used for maintenance mode).
     */
    private void showErrorDialog(String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );
        dialog.setContentView(R.layout.dialog_alert);
        dialog.setCancelable(false);
        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
        ((TextView) dialog.findViewById(R.id.txtMessage)).setText(msg);
        ((ImageButton) dialog.findViewById(R.id.btnClose))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
        dialog.show();
    }

    /**
     * Checks run in order: online, minimum level, coins, then concurrent games of this mode. Each
     * failure shows its own alert and returns false so the league dialog stays open.
     */
    private boolean startLeagueGame(GameMode gameMode) {
        if (!AppUtils.isOnline(this.context)) {
            return false;
        }
        if (GameData.currentPlayer.getLevel() < gameMode.getMinLevel()) {
            AppUtils.showAlert(context,
                    "برای انجام " + gameMode.getName() + " باید به سطح "
                            + gameMode.getMinLevel() + " برسید!");
            return false;
        }
        if (GameData.currentPlayer.getCoins() < gameMode.getPrice()) {
            AppUtils.showAlert(context, "سکه کافی ندارید!");
            return false;
        }
        // Counts ongoing league games of the same mode. Example: a concurrent limit of 2 with two
        // League150 games in ongoingGames gives n = 2, so the request is refused. New games are
        // added to ongoingGames at creation, so they count before the next reload.
        int n = 0;
        for (GameInfo gameInfo : ongoingGames) {
            if (gameInfo.isLeague() && gameInfo.getGameType() == gameMode.getValue()) {
                n++;
            }
        }
        if (n >= gameMode.getConcurrentLimit()) {
            AppUtils.showAlert(context,
                    "نمی توانید بیشتر از " + gameMode.getConcurrentLimit()
                            + " بازی " + gameMode.getName()
                            + " همزمان داشته باشید! ابتدا بازیهای قبلی را تمام کنید.");
            return false;
        }
        this.gameType = gameMode;
        this.opponentId = -1;
        showProgress();
        new CreateLeagueTask().execute(gameMode.getValue());
        return true;
    }

    /**
     * Two rules. First, no second round-based game with the same friend while one is ongoing; the
     * player's own entry is skipped, so any other participant matching friendId refuses. Second, a
     * per-day count from friendLimitPrefs must stay below maxDailyGamesWithFriend.
     */
    private boolean checkFriendLimit(int friendId) {
        for (GameInfo gameInfo : ongoingGames) {
            for (GameInfoGeneralInfo generalInfo : gameInfo.getGeneralInfo()) {
                if (generalInfo.getPlayerId() == GameData.currentPlayer.getId())
                    continue;
                if (generalInfo.getPlayerId() == friendId && gameInfo.isRoundBased()) {
                    AppUtils.showAlert(context,
                            "نمی توانید بیشتر از " + GameData.maxGamesWithFriend
                                    + " بازی دو نفره همزمان با یک دوست داشته باشید! ابتدا بازی قبلی را تمام کنید.");
                    com.flurry.android.FlurryAgent.logEvent("Game_Friend_Concurrent");
                    return false;
                }
            }
        }
        int n = getFriendGames(friendId);
        if (n >= GameData.maxDailyGamesWithFriend) {
            AppUtils.showAlert(context,
                    "نمی توانید بیشتر از " + GameData.maxDailyGamesWithFriend
                            + " بازی دو نفره در روز با یک دوست انجام دهید!");
            com.flurry.android.FlurryAgent.logEvent("Game_Friend_Limit");
            return false;
        }
        return true;
    }

    /**
     * Spends coins on the server and returns the updated Player, or null on a non-OK result or any
     * exception. Runs on a background thread, so the daily-unlimited write happens there too.
     */
    private Player useCoins(int coin) throws IOException {
        try {
            String result = ApiClient.postWithToken("coin/use/" + coin, null);
            JSONObject obj = new JSONObject(result);
            if (!obj.getString("main_result").toLowerCase().contentEquals("ok")) {
                return null;
            }
            obj = obj.getJSONObject("main_message");
            // buyingUnlimited covers the header's unlimited button. The second test covers the
            // unlimited button inside checkGameLimit's dialog, which pays maxCoins without setting
            // buyingUnlimited but only counts when gameType's value is at most 1.
            if (buyingUnlimited || (coin == GameData.maxCoins && gameType.getValue() <= 1)) {
                unlimitedToday = true;
                setDailyUnlimited();
                com.flurry.android.FlurryAgent.logEvent("Game_Unlimited");
                EventLogger.logEvent(EventType.Sink, "Coins", GameData.maxCoins,
                        "Gameplay", "DailyUnlimitedPack");
            } else if (coin == GameData.maxPoints) {
                EventLogger.logEvent(EventType.Sink, "Coins", GameData.maxPoints,
                        "Gameplay", "DailyLimit1");
            } else if (coin == GameData.maxGuesses) {
                EventLogger.logEvent(EventType.Sink, "Coins", GameData.maxGuesses,
                        "Gameplay", "DailyLimit2");
            }
            return Player.fromJson(obj);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After a coin payment, either finishes the unlimited-pack purchase or continues the game
     * creation that checkGameLimit paused. Progress stays visible in the continuation branches
     * until the creation task hides it.
     */
    private class PurchaseTask extends AsyncTask<Integer, Void, Player> {

        @Override
        protected Player doInBackground(Integer... values) {
            try {
                return useCoins(values[0]);
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Player result) {
            if (result != null) {
                // The server's player replaces the local copy, so the coin count shown matches the
                // server after the spend.
                GameData.currentPlayer = result;
                ((TextView) findViewById(R.id.txtCoins))
                        .setText(String.valueOf(GameData.currentPlayer.getCoins()));
                // buyingUnlimited is reset here, so only the header purchase shows this
                // confirmation. A later payment is then treated as a game fee.
                if (buyingUnlimited) {
                    ImageView buyUnlimitedImage = (ImageView) findViewById(R.id.imgDailyUnlimited);
                    buyUnlimitedImage.setImageResource(R.drawable.new_btn_unlimit_buy);
                    buyUnlimitedImage.setEnabled(false);
                    buyingUnlimited = false;
                    AppUtils.showBlueAlert(context,
                            "بسته بازی نامحدود روزانه خریداری شد!");
                    hideProgress();
                } else if (gameType == GameMode.League150
                        || gameType == GameMode.League1000) {
                    new CreateLeagueTask().execute(gameType.getValue());
                } else {
                    if (opponentId > 0) {
                        new CreateFriendGameTask().execute(opponentId);
                    } else {
                        new CreateRandomGameTask()
                                .execute(gameType.getValue());
                    }
                }
            } else {
                // A failed payment starts no game and leaves all flags as they were.
                hideProgress();
                AppUtils.showAlert(context, "اشکالی در پرداخت سکه پیش آمد!");
            }
        }
    }

    private void setupLayout() {
        // Sizes derive from screen height. Example: height 1920 gives defaultHeight 240,
        // defaultAvatar 312, smallAvatar 140 (0.45 × 312 = 140.4 truncated) and defaultLevel 192;
        // the ranks row gets 144 and the coins row 96.
        GameData.screenWidth = screenWidth;
        GameData.screenHeight = screenHeight;
        int defaultHeight = screenHeight / 8;
        int defaultAvatar = (int) (1.3f * defaultHeight);
        int smallAvatar = (int) (0.45f * defaultAvatar);
        int defaultLevel = (int) (0.8f * defaultHeight);
        RelativeLayout playerLayout = (RelativeLayout) findViewById(R.id.relativePlayer);
        playerLayout.getLayoutParams().height = defaultHeight;
        RelativeLayout playerInfoLayout = (RelativeLayout) findViewById(R.id.relativePlayerInfo);
        playerInfoLayout.getLayoutParams().height = defaultHeight;
        RelativeLayout avatarLayout = (RelativeLayout) findViewById(R.id.relativeAvatar);
        avatarLayout.getLayoutParams().width = defaultAvatar;
        avatarLayout.getLayoutParams().height = defaultAvatar;
        RelativeLayout levelLayout = (RelativeLayout) findViewById(R.id.relativeLevel);
        levelLayout.getLayoutParams().width = defaultLevel;
        levelLayout.getLayoutParams().height = defaultLevel;
        ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        imgAvatar.getLayoutParams().width = smallAvatar;
        imgAvatar.getLayoutParams().height = smallAvatar;
        LinearLayout.LayoutParams txtNameParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The name is pushed right by the avatar width and the score left by the level badge
        // width, so the text clears the two badges that overlap the header row.
        txtNameParams.rightMargin = defaultAvatar;
        txtNameParams.gravity = Gravity.RIGHT;
        ((TextView) findViewById(R.id.txtName))
                .setLayoutParams(txtNameParams);
        LinearLayout.LayoutParams txtScoreParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        txtScoreParams.leftMargin = defaultLevel;
        txtScoreParams.gravity = Gravity.LEFT;
        ((TextView) findViewById(R.id.txtScore))
                .setLayoutParams(txtScoreParams);
        ((LinearLayout) findViewById(R.id.linearRanks)).getLayoutParams().height = (int) (defaultHeight * 0.6f);
        ((LinearLayout) findViewById(R.id.linearCoinsFreeGames)).getLayoutParams().height = (int) (defaultHeight * 0.4f);
        // Each tab button takes 35% of the screen width, e.g. 378 px on a 1080 px screen.
        int tabWidth = (int) (screenWidth * 0.35f);
        final ImageButton ongoingGamesButton = (ImageButton) findViewById(R.id.btnOngoingGames);
        ongoingGamesButton.getLayoutParams().width = tabWidth;
        final ImageButton finishedGamesButton = (ImageButton) findViewById(R.id.btnFinishedGames);
        finishedGamesButton.getLayoutParams().width = tabWidth;
        // The two tab buttons toggle which list container is visible and swap their images between
        // active and disabled.
        ongoingGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linearOngoingGames).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.linearFinishedGames).setVisibility(
                        View.GONE);
                ongoingGamesButton
                        .setImageResource(R.drawable.new_btn_games_ongoing);
                finishedGamesButton
                        .setImageResource(R.drawable.new_btn_games_finished_disabled);
                SoundManager.playSound(SoundManager.Sound.Buttons);
            }
        });
        finishedGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.linearOngoingGames).setVisibility(View.GONE);
                findViewById(R.id.linearFinishedGames).setVisibility(
                        View.VISIBLE);
                ongoingGamesButton
                        .setImageResource(R.drawable.new_btn_games_ongoing_disabled);
                finishedGamesButton
                        .setImageResource(R.drawable.new_btn_games_finished);
                SoundManager.playSound(SoundManager.Sound.Buttons);
            }
        });

        // Fades the live indicator between full and 40% opacity every 600 ms, reversing forever.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.4f);
        alphaAnimation.setDuration(600);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        findViewById(R.id.imgSocialLive).startAnimation(alphaAnimation);
        socialMessageText = (AutoTypeTextView) findViewById(R.id.txtSocialMessage);
        socialUserText = (TextView) findViewById(R.id.txtSocialUser);
        socialTimeText = (TextView) findViewById(R.id.txtSocialTime);
        socialOnlineText = (TextView) findViewById(R.id.txtSocialOnline);
        // The feed is connected here and the listener is removed in onDestroy; the listener object
        // is kept in a field so the same instance can be removed.
        SocialFeed.connect();
        socialListener = new SocialFeed.MessageListener() {
            @Override
            public void onMessage(final ChatMessage obj) {
                // Views may only be touched on the UI thread, so each feed message is posted there
                // before the four social fields are updated.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        socialUserText.setText(obj.getPlayerName());
                        socialTimeText.setText(obj.formatTime());
                        socialMessageText.setTextAutoTyping(obj.getMessage());
                        socialOnlineText.setText(obj.getState() + " نفر");
                    }
                });
            }
        };
        SocialFeed.addListener(socialListener);
    }

    private void showDailyRankDialog() {
        // Without a server sync date there is no day to compare, so nothing is shown.
        if (GameData.lastSyncDate == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(GameData.lastSyncDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // The key joins year, zero-based month and day without separators. It only needs to differ
        // from the stored value for a new server day to be detected.
        String dateStr = String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
        String shownDateStr = prefs.getString("DailyDailog", "");
        // On the very first run the key is stored and only the weekly check runs, which on its
        // first run also just stores its key, so a fresh install sees no result dialogs.
        if (shownDateStr.length() == 0) {
            prefs.edit().putString("DailyDailog", dateStr).apply();
            showWeeklyRankDialog();
            return;
        }
        // Shown once per new day and only for players with a positive score. During the first 15
        // minutes after midnight (by sync time) it returns without storing the key, so the dialog
        // appears on a later load instead.
        if (!shownDateStr.contentEquals(dateStr) && GameData.currentPlayer.getScore() > 0) {
            if (hour == 0) {
                if (minute < 15) {
                    return;
                }
            }
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_rank);
            dialog.setCancelable(false);
            AppUtils.applyFontsToGroup((ViewGroup) dialog
                    .findViewById(R.id.relativeLayout));
            ((TextView) dialog.findViewById(R.id.txtMessage))
                    .setText("نتیجه روز قبل");

            dialog.findViewById(R.id.relativeLayout).getLayoutParams().width = (int) (screenWidth * 0.7);
            int rank = GameData.currentPlayer.getLastDailyRanking();
            ((TextView) dialog.findViewById(R.id.txtRank)).setText(String.valueOf(rank));
            ((TextView) dialog.findViewById(R.id.txtScore)).setText(String
                    .valueOf(GameData.currentPlayer.getLastDailyScore()));
            // Reward coins are filled in only for ranks 1 to 3; other ranks leave the layout's
            // default text.
            if (rank == 1) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.dailyRank1Coins));
            } else if (rank == 2) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.dailyRank2Coins));
            } else if (rank == 3) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.dailyRank3Coins));
            }
            ImageButton closeButton = (ImageButton) dialog
                    .findViewById(R.id.btnClose);
            closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);

            // Closing chains to the weekly check, so at most one result dialog is on screen at a
            // time. On days when the daily dialog is not shown, the weekly one is not checked from
            // here.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    showWeeklyRankDialog();
                }
            });
            dialog.show();
            SoundManager.playSound(SoundManager.Sound.Rank);
            // The key is stored right after showing, so the dialog appears once per server day
            // even if the app is closed before it is dismissed.
            prefs.edit().putString("DailyDailog", dateStr).apply();
        }
    }

    private void showWeeklyRankDialog() {
        if (GameData.lastSyncDate == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(GameData.lastSyncDate);
        // With Calendar's numbering (Sunday = 1 to Saturday = 7) the steps below land on the
        // latest Saturday: Sunday goes back 1, Monday back 2, Friday back 6, and Saturday stays.
        // The week key therefore changes each Saturday.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // Move back to the start of the week
        switch (dayOfWeek) {
            case 1:
                c.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                c.add(Calendar.DAY_OF_YEAR, -2);
                break;
            case 3:
                c.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 4:
                c.add(Calendar.DAY_OF_YEAR, -4);
                break;
            case 5:
                c.add(Calendar.DAY_OF_YEAR, -5);
                break;
            case 6:
                c.add(Calendar.DAY_OF_YEAR, -6);
                break;
            case 7:
                c.add(Calendar.DAY_OF_YEAR, 0);
                break;
        }
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Day arithmetic keeps the time of day, so hour and minute are still those of the sync
        // time and give the same 15-minute grace as the daily dialog.
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        String dateStr = String.valueOf(year) + String.valueOf(month) + String.valueOf(day);
        String shownDateStr = prefs.getString("WeeklyDailog", "");
        // The first run records the current week without showing a dialog.
        if (shownDateStr.length() == 0) {
            prefs.edit().putString("WeeklyDailog", dateStr).apply();
            return;
        }
        if (!shownDateStr.contentEquals(dateStr) && GameData.currentPlayer.getScore() > 0) {
            if (hour == 0) {
                if (minute < 15) {
                    return;
                }
            }
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_rank);
            dialog.setCancelable(false);
            AppUtils.applyFontsToGroup((ViewGroup) dialog
                    .findViewById(R.id.relativeLayout));
            ((TextView) dialog.findViewById(R.id.txtMessage))
                    .setText("نتیجه هفته قبل");

            dialog.findViewById(R.id.relativeLayout).getLayoutParams().width = (int) (screenWidth * 0.7);
            int rank = GameData.currentPlayer.getLastWeeklyRanking();
            ((TextView) dialog.findViewById(R.id.txtRank)).setText(String.valueOf(rank));
            ((TextView) dialog.findViewById(R.id.txtScore)).setText(String
                    .valueOf(GameData.currentPlayer.getLastWeeklyScore()));
            if (rank == 1) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.weeklyRank1Coins));
            } else if (rank == 2) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.weeklyRank2Coins));
            } else if (rank == 3) {
                ((TextView) dialog.findViewById(R.id.txtCoins)).setText(String
                        .valueOf(GameData.weeklyRank3Coins));
            }
            ImageButton closeButton = (ImageButton) dialog
                    .findViewById(R.id.btnClose);
            closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            SoundManager.playSound(SoundManager.Sound.Rank);
            prefs.edit().putString("WeeklyDailog", dateStr).apply();
        }
    }

    private void showLevelUpDialog() {
        int level = GameData.currentPlayer.getLevel();
        // The stored value is the last level announced; -1 means none yet, so the current level is
        // recorded silently on the first run.
        int current = prefs.getInt("LevelUpDailog", -1);
        if (current == -1) {
            prefs.edit().putInt("LevelUpDailog", level).apply();
            return;
        }
        // Shown only when the level rose and is above 1. Jumping several levels between loads
        // shows only the latest level.
        if (level > current && level > 1) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_level);
            dialog.getWindow().getAttributes().windowAnimations = R.style.anim_level_up;
            dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            dialog.setCancelable(false);
            AppUtils.applyFontsToGroup((ViewGroup) dialog
                    .findViewById(R.id.relativeLayout));
            dialog.findViewById(R.id.relativeLevel).getLayoutParams().width = (int) (screenWidth * 0.5);
            ((TextView) dialog.findViewById(R.id.txtLevel)).setText(String.valueOf(level));
            ((TextView) dialog.findViewById(R.id.txtNextLevelScore)).setText(String
                    .valueOf(GameData.getLevelReward(level)));
            dialog.show();
            // The dialog closes itself after 5 seconds, matching the 5000 ms particle lifetime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 5000);
            // The level is stored as soon as the dialog is shown, so it appears once per level.
            prefs.edit().putInt("LevelUpDailog", level).apply();
            // Two bursts of up to 100 particles, each living 5 seconds, are fired once from the
            // header with different star images.
            ParticleSystem stars1 = new ParticleSystem(MainActivity.this, 100, R.drawable.star1, 5000);
            stars1.setScaleRange(0.7f, 1.3f);
            stars1.setSpeedRange(0.05f, 0.10f);
            stars1.setRotationSpeedRange(90f, 180f);
            stars1.setFadeOut(200, new AccelerateInterpolator());
            stars1.oneShot(findViewById(R.id.relativeHeader), 100);

            ParticleSystem stars2 = new ParticleSystem(MainActivity.this, 100, R.drawable.star2, 5000);
            stars2.setScaleRange(0.7f, 1.3f);
            stars2.setSpeedRange(0.05f, 0.10f);
            stars2.setRotationSpeedRange(90f, 180f);
            stars2.setFadeOut(200, new AccelerateInterpolator());
            stars2.oneShot(findViewById(R.id.relativeHeader), 100);
            SoundManager.playSound(SoundManager.Sound.Level);
        }
    }

    /**
     * Runs on a background thread. currentPlayer is cleared first, so any failure leaves it null,
     * and onPostExecute treats that as a lost connection. Steps: fetch the page, handle a bad
     * login, parse the profile, sync the push id, read server settings, stop on maintenance, apply
     * config and offers, refresh expired games, then batch-download missing photos. Returns the
     * game list or null.
     */
    private List<GameInfo> loadMainPage() throws IOException {
        try {
            GameData.currentPlayer = null;
            int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            JSONObject jObj = new JSONObject();
            jObj.put("client_version", currentVersion);
            String url;
            // The first request after onCreate uses mainpage/; later refreshes use
            // mainpagereload/.
            if (firstLaunch) {
                firstLaunch = false;
                url = "mainpage/";
            } else {
                url = "mainpagereload/";
            }
            String result = ApiClient.postWithToken(url, jObj.toString());
            JSONObject obj = new JSONObject(result);
            if (!obj.getString("main_result").toLowerCase().contentEquals("ok")) {
                // A rejected token clears the stored login, opens LoginActivity, stops music and
                // the notification service, and finishes this screen; null is still returned to
                // onPostExecute.
                if (obj.getString("main_message").contentEquals(
                        "INVALID_AUTHENTICATION")) {
                    CredentialStore.clearCredentials();
                    Intent intent = new Intent(this.context,
                            LoginActivity.class);
                    this.context.startActivity(intent);
                    MusicPlayer.stopMusic();
                    try {
                        stopService(new Intent(this, NotificationService.class));
                    } catch (Exception e) {
                    }
                    finish();
                }
                return null;
            }
            JSONObject mainObj = obj.getJSONObject("main_message");
            GameData.currentPlayer = Player.fromJson(mainObj
                    .getJSONObject("profile"));
            // Own try block, so a push-id problem does not abort the page load. The id is sent
            // only when it differs from the profile's. The server answers with a device-change
            // count, and reaching maxDeviceChanges shows a warning on the UI thread.
            try {
                String id = Pushe.getPusheId(context);
                if (GameData.currentPlayer.getPusheId() == null || !id.contentEquals(GameData.currentPlayer.getPusheId())) {
                    jObj = new JSONObject();
                    jObj.put("pushe_id", id);
                    result = ApiClient.postWithToken("player/updatepusheid/", jObj.toString());
                    obj = new JSONObject(result);
                    if (obj.has("main_message")) {
                        int deviceChanges = obj.getInt("main_message");
                        if (deviceChanges >= GameData.maxDeviceChanges) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showAlert(MainActivity.this.context,
                                            "لطفا از تغییر مکرر دستگاه خود خودداری کنید.");
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Package names outside the ir.*.weldetor pattern are reported to the server; the
            // reply is not used. The app's own name "ir.weldetor" matches both tests and is not
            // reported.
            String packageName = getPackageName();
            if (!packageName.startsWith("ir.") || !packageName.endsWith(".weldetor")) {
                jObj = new JSONObject();
                jObj.put("package_name", packageName);
                ApiClient.postWithToken("player/updatepackagename/", jObj.toString());
            }
            JSONObject gamesInfoObj = mainObj.getJSONArray("gamesinfo").getJSONObject(0);
            int latestVersion = gamesInfoObj.getInt("current_version");
            updateInfo = gamesInfoObj.getString("update_info");
            JSONObject timeObj = gamesInfoObj.getJSONObject("server_time");
            Date serverTime = AppUtils.parseDate(timeObj.getString("date"));
            int timeZoneType = timeObj.getInt("timezone_type");
            String timeZone = timeObj.getString("timezone");
            // lastSyncDate drives todayKey and the rank dialogs; startTime records the device time
            // of this sync next to it.
            GameData.lastSyncDate = serverTime;
            GameData.startTime = new Date();
            maintenanceMode = gamesInfoObj.getInt("maintenance_mode");
            maintenanceMessage = gamesInfoObj.getString("maintenance_message");
            // Returns before the ad, config, offer and game data are read; onPostExecute checks
            // maintenanceMode before anything else.
            if (maintenanceMode > 0) {
                return null;
            }
            adServer = gamesInfoObj.getInt("ad_server");
            friendRequestCount = gamesInfoObj.getInt("friend_request_count");
            // Config is optional. When present it overrides the polling intervals, the daily
            // question limit, the five-level settings and the concurrent league limits in
            // NotificationService and GameData.
            if (mainObj.has("configs")) {
                JSONObject configObj = mainObj.getJSONObject("configs");
                int gameInfoPeriod = configObj
                        .getInt("game_info_period_seconds");
                int chatInfoPeriod = configObj
                        .getInt("chat_info_period_seconds");
                int verificationCount = configObj
                        .getInt("count_of_verification_per_type");
                int useNotification = configObj
                        .getInt("use_notification");
                String isFiveLevel = configObj.getString("is_five_level");
                int fiveLevelTime = configObj.getInt("level_five_time_seconds");
                int concurrentBasicLeague = configObj.getInt("concurrent_basic_league_game");
                int concurrentIntermediateLeague = configObj.getInt("concurrent_intermediate_league_game");
                NotificationService.intervalSeconds = gameInfoPeriod;
                NotificationService.paused = useNotification == 1;
                GameData.chatPollSeconds = chatInfoPeriod;
                GameData.dailyQuestionLimit = verificationCount;
                GameData.isFiveLevel = isFiveLevel.equalsIgnoreCase("true");
                GameData.levelFiveSeconds = fiveLevelTime;
                GameData.concurrentBasicLeagueGames = concurrentBasicLeague;
                GameData.concurrentIntermediateLeagueGames = concurrentIntermediateLeague;
            }
            JSONArray storesObj;
            if (mainObj.has("offers")) {
                storesObj = mainObj.getJSONArray("offers");
                for (int i = 0; i < storesObj.length(); i++) {
                    StoreItem item = StoreItem.fromJson(storesObj.getJSONObject(i));
                    // A "first_offer" item is stored in GameData.currentTeam and a "special_offer"
                    // in GameData.opponentTeam; if several share a type, the last one wins.
                    if (item.getType().equalsIgnoreCase("first_offer")) {
                        GameData.currentTeam = item;
                    } else if (item.getType().equalsIgnoreCase("special_offer")) {
                        GameData.opponentTeam = item;
                    }
                }
            }
            // An offer is dropped when used, when it has no expiry, or when it expired before the
            // server time.
            if (GameData.currentTeam != null
                    && (GameData.currentTeam.isUsed()
                    || GameData.currentTeam.getExpireDate() == null || GameData.currentTeam
                    .getExpireDate().compareTo(serverTime) < 0)) {
                GameData.currentTeam = null;
            }
            if (GameData.opponentTeam != null
                    && (GameData.opponentTeam.isUsed()
                    || GameData.opponentTeam.getExpireDate() == null || GameData.opponentTeam
                    .getExpireDate().compareTo(serverTime) < 0)) {
                GameData.opponentTeam = null;
            }
            // When a first offer survives, the special offer is dropped, so at most one offer is
            // kept.
            if (GameData.currentTeam != null) {
                GameData.opponentTeam = null;
            }
            JSONArray gamesArray = gamesInfoObj.getJSONArray("games_info");
            List<GameInfo> gamesList = new ArrayList<>();
            for (int i = 0; i < gamesArray.length(); i++) {
                gamesList.add(GameInfo.fromJson(gamesArray.getJSONObject(i)));
            }
            // Unfinished games past their time are closed on the server when they have more than
            // one player or are league games. Round-based games use the game endpoint, others the
            // league endpoint. The reply replaces the entry in place; List.set is not a structural
            // change, so the for-each loop keeps running.
            for (GameInfo gameInfo : gamesList) {
                if (!gameInfo.isFinished() && gameInfo.isExpired()) {
                    int n = gameInfo.getGeneralInfo().size();
                    if (n > 1 || gameInfo.isLeague()) {
                        if (gameInfo.isRoundBased()) {
                            result = ApiClient.postWithToken("game/updatestatus/"
                                    + gameInfo.getGameId(), null);
                        } else {
                            result = ApiClient.postWithToken("league/ordinary/updatestatus/"
                                    + gameInfo.getGameId(), null);
                        }
                        if (result != null) {
                            JSONObject respObj = new JSONObject(result);
                            if (respObj.getString("main_result").toLowerCase()
                                    .contentEquals("ok")) {
                                GameInfo newGame = GameInfo
                                        .fromJson(respObj.getJSONArray(
                                                "main_message").getJSONObject(0)
                                        );
                                gamesList.set(gamesList.indexOf(gameInfo), newGame);
                            }
                        }
                        com.flurry.android.FlurryAgent.logEvent("Game_Time_Ended");
                    }
                }
            }
            // Collects each photo id that is not loaded yet, without duplicates, plus the player's
            // own. They are downloaded here on the background thread so onPostExecute can load
            // them from local storage.
            List<Integer> imageList = new ArrayList<>();
            for (GameInfo gameInfo : gamesList) {
                for (GameInfoGeneralInfo plyr : gameInfo.getGeneralInfo()) {
                    if (plyr.getPhotoId() > 0 && plyr.getPhoto() == null
                            && !imageList.contains(plyr.getPhotoId())) {
                        imageList.add(plyr.getPhotoId());
                    }
                }
            }
            if (GameData.currentPlayer.getPhotoId() > 0 && GameData.currentPlayer.getPhotoBitmap() == null) {
                imageList.add(GameData.currentPlayer.getPhotoId());
            }
            if (imageList.size() > 0) {
                TwoPlayerGameInfoFragment.downloadImages(imageList, true);
            }
            return gamesList;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns true once item values are saved and reloaded into GameData, null for a non-OK result
     * and false for an exception. The caller ignores the value.
     */
    private Boolean loadItems() throws IOException {
        try {
            String result = ApiClient.postWithToken("items/getitems/" + 0, null);
            JSONObject obj = new JSONObject(result);
            if (!obj.getString("main_result").toLowerCase().contentEquals("ok")) {
                return null;
            }
            GameData.saveValues(obj.getJSONArray("main_message"));
            GameData.loadValues();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Started from onCreate only when nationalTeamNames is missing. Its effect is the GameData
     * side effect of loadItems, so onPostExecute has nothing to do.
     */
    private class LoadItemsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                return loadItems();
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    private class LoadMainPageTask extends
            AsyncTask<String, Void, List<GameInfo>> {

        @Override
        protected List<GameInfo> doInBackground(String... params) {
            try {
                return loadMainPage();
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<GameInfo> result) {
            // Maintenance wins over everything else: the blocking error dialog is shown and
            // nothing is filled in.
            if (maintenanceMode > 0) {
                showErrorDialog(maintenanceMessage);
                hideProgress();
                return;
            }
            if (updateInfo != null && !updateInfo.equalsIgnoreCase("no")) {
                if (updateInfo.equalsIgnoreCase("new")) {
                    showUpdateDialog(false);
                } else if (updateInfo.equalsIgnoreCase("update")
                        || updateInfo.equalsIgnoreCase("force")) {
                    // "update" and "force" both show the blocking dialog, empty the game lists and
                    // return before the profile is shown or the adapters are notified.
                    showUpdateDialog(true);
                    ongoingGames.clear();
                    finishedGames.clear();
                    hideProgress();
                    return;
                }
            }
            // Profile fields and the per-user preferences are set up only when the profile parsed.
            // Most later methods read prefs and the secure stores created here.
            if (GameData.currentPlayer != null) {
                if (GameData.currentPlayer.getPhotoBitmap() != null) {
                    ((ImageView) findViewById(R.id.imgAvatar))
                            .setImageBitmap(GameData.currentPlayer.getPhotoBitmap());
                }
                ((TextView) findViewById(R.id.txtName)).setText(GameData.currentPlayer.getUsername());
                ((TextView) findViewById(R.id.txtScore)).setText("امتیاز: "
                        + GameData.currentPlayer.getScore());
                ((TextView) findViewById(R.id.txtRank)).setText(String.valueOf(GameData.currentPlayer.getOverallRanking()));
                ((TextView) findViewById(R.id.txtLevel)).setText(String
                        .valueOf(GameData.currentPlayer.getLevel()));
                ((TextView) findViewById(R.id.txtRankWeekly)).setText(String.valueOf(GameData.currentPlayer.getWeeklyRanking()));
                ((TextView) findViewById(R.id.txtRankDaily)).setText(String.valueOf(GameData.currentPlayer.getDailyRanking()));
                ((TextView) findViewById(R.id.txtCoins))
                        .setText(String.valueOf(GameData.currentPlayer.getCoins()));
                // The background load downloaded this photo, so it can now be read from local
                // storage and shown.
                if (GameData.currentPlayer.getPhotoId() > 0 && GameData.currentPlayer.getPhotoBitmap() == null) {
                    GameData.currentPlayer.setPhotoBitmap(ProfileImages.loadProfileImage(
                            GameData.currentPlayer.getPhotoId(), true)
                    );
                    ((ImageView) findViewById(R.id.imgAvatar))
                            .setImageBitmap(GameData.currentPlayer.getPhotoBitmap());
                }
                // Per-user preferences are named after the username and created only once per
                // activity; the secure stores are static and so created once per process.
                if (prefs == null) {
                    prefs = context.getSharedPreferences("data"
                            + GameData.currentPlayer.getUsername(), Context.MODE_PRIVATE);
                }
                if (dailyLimitPrefs == null) {
                    dailyLimitPrefs = new SecurePreferences(context,
                            "YOUR_DAILY_LIMIT_PASSWORD", "dailylimit"
                            + GameData.currentPlayer.getUsername());
                }
                if (dailyUnlimitedPrefs == null) {
                    dailyUnlimitedPrefs = new SecurePreferences(context,
                            "YOUR_DAILY_UNLIMITED_PASSWORD", "dailyunlimited"
                            + GameData.currentPlayer.getUsername());
                }
                if (friendLimitPrefs == null) {
                    friendLimitPrefs = new SecurePreferences(context,
                            "YOUR_FRIEND_LIMIT_PASSWORD", "friendlimit"
                            + GameData.currentPlayer.getUsername());
                }
                // The daily rank dialog (which may chain to the weekly one) and the level-up
                // dialog can both appear on the same load.
                showDailyRankDialog();
                showLevelUpDialog();
                unlimitedToday = isDailyUnlimited();
                ImageView imgDailyUnlimited = (ImageView) findViewById(R.id.imgDailyUnlimited);
                if (unlimitedToday) {
                    imgDailyUnlimited
                            .setImageResource(R.drawable.new_btn_unlimit_buy);
                    imgDailyUnlimited.setEnabled(false);
                } else {
                    imgDailyUnlimited.setImageResource(R.drawable.new_btn_unlimit);
                    imgDailyUnlimited.setEnabled(true);
                }
                GameData.isSoundOn = prefs.getBoolean("sound", true);
                // Music starts only when no player exists yet, so a reload does not restart the
                // current track.
                if (GameData.mediaPlayer == null) {
                    GameData.isMusicOn = prefs.getBoolean("music",
                            true);
                    MusicPlayer.playNextTrack();
                }
                TextView requestCountText = (TextView) findViewById(R.id.txtFriendRequestCount);
                if (friendRequestCount > 0) {
                    requestCountText
                            .setText(String.valueOf(friendRequestCount));
                    requestCountText.setVisibility(View.VISIBLE);
                } else {
                    requestCountText.setVisibility(View.GONE);
                }
                TextView storeOfferText = (TextView) findViewById(R.id.txtStoreOffer);
                if ((GameData.currentTeam == null || GameData.currentTeam
                        .isUsed())
                        && (GameData.opponentTeam == null || GameData.opponentTeam
                        .isUsed())) {
                    storeOfferText.setVisibility(View.GONE);
                } else {
                    storeOfferText.setVisibility(View.VISIBLE);
                }
                // These run on each successful load. scheduleNotifications returns early after its
                // first run, and dismissErrorDialog closes any retry dialog left from an earlier
                // failure.
                scheduleNotifications();
                showChangesDialog();
                dismissErrorDialog();
            }
            // A missing profile or game list opens the retry dialog. Because dismissErrorDialog
            // ran above, a failed game fetch after a good profile still shows it.
            if (GameData.currentPlayer == null || result == null) {
                showNoInternetDialog();
            }
            if (result != null) {
                // Photos are decoded from local storage on the UI thread after the background
                // download.
                for (GameInfo gameInfo : result) {
                    for (GameInfoGeneralInfo plyr : gameInfo.getGeneralInfo()) {
                        if (plyr.getPhotoId() > 0 && plyr.getPhoto() == null) {
                            plyr.setPhoto(ProfileImages.loadProfileImage(
                                    plyr.getPhotoId(), true)
                            );
                        }
                    }
                }
                // Lists are refilled in place so the adapters created in onCreate keep working.
                // Sorting uses GameInfo's own ordering.
                ongoingGames.clear();
                finishedGames.clear();
                for (GameInfo info : result) {
                    if (info.isFinished()) {
                        finishedGames.add(info);
                    } else {
                        ongoingGames.add(info);
                    }
                }
                Collections.sort(ongoingGames);
                Collections.sort(finishedGames);
            }

            // An empty list swaps its RecyclerView for the "no games" text.
            if (ongoingGames.size() == 0) {
                findViewById(R.id.txtNoOngoingGames).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.recyclerOngoingGames).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtNoOngoingGames).setVisibility(View.GONE);
                findViewById(R.id.recyclerOngoingGames).setVisibility(View.VISIBLE);
            }
            if (finishedGames.size() == 0) {
                findViewById(R.id.txtNoFinishedGames).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.recyclerFinishedGames).setVisibility(View.GONE);
            } else {
                findViewById(R.id.txtNoFinishedGames).setVisibility(
                        View.GONE);
                findViewById(R.id.recyclerFinishedGames).setVisibility(View.VISIBLE);
            }
            ongoingAdapter.notifyDataSetChanged();
            finishedAdapter.notifyDataSetChanged();
            hideProgress();
            // The ongoing list is handed to NotificationService after each successful or failed
            // load.
            NotificationService.saveGames(ongoingGames, context);
        }
    }

    /**
     * Two parameters (value, 0) mark an ad-funded free game: free skips the local coin deduction
     * and createLeagueGame sends use_coin 0.
     */
    private class CreateLeagueTask extends AsyncTask<Integer, Void, Integer> {
        boolean free;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (params.length == 2) {
                    free = true;
                    return createLeagueGame(params[0], params[1]);
                } else {
                    return createLeagueGame(params[0], null);
                }
            } catch (IOException ex) {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Progress is hidden before checking the result, so every outcome clears the spinner.
            hideProgress();
            if (result == -1) {
                AppUtils.showAlert(context, "سکه کافی ندارید!");
                return;
            }
            if (result == -2 || GameData.currentGameInfo == null) {
                AppUtils.showAlert(context, "اشکالی در ساخت بازی پیش آمد!");
                return;
            }
            // The server charged the fee, and the local player is reduced by the same price so the
            // header matches without a reload.
            if (!free) GameData.currentPlayer.setCoins(GameData.currentPlayer.getCoins() - gameType.getPrice());
            // The new game is put first in ongoingGames so concurrency checks count it at once.
            // isGameChanged makes onRestart reload when the player returns.
            ongoingGames.add(0, GameData.currentGameInfo);
            ongoingAdapter.notifyDataSetChanged();
            Intent intent = new Intent(context, GameInfoActivity.class);
            intent.putExtra("isLeague", true);
            GameData.isGameChanged = true;
            context.startActivity(intent);
            com.flurry.android.FlurryAgent.logEvent("Create_Game_League_Normal");
            EventLogger.logEvent(EventType.Sink, "Coins", gameType.getPrice(),
                    "Gameplay", "League_" + String.valueOf(gameType.getPrice()));
        }
    }

    /**
     * A null result stops silently, since createFriendGame shows no alert.
     */
    private class CreateFriendGameTask extends
            AsyncTask<Integer, Void, GameInfo> {

        @Override
        protected GameInfo doInBackground(Integer... params) {
            try {
                return createFriendGame(params[0]);
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GameInfo result) {
            hideProgress();
            if (result == null) {
                return;
            }
            // Daily and per-friend counts are recorded only after the server confirms, so failed
            // attempts do not use up limits. recordFriendGame must run before opponentId is reset
            // below.
            incrementDailyGames();
            recordFriendGame(opponentId);
            Intent intent = new Intent(context, GameInfoActivity.class);
            intent.putExtra("isLeague", false);
            GameData.currentGameInfo = result;
            GameData.isGameChanged = true;
            opponentId = -1;
            context.startActivity(intent);
            com.flurry.android.FlurryAgent.logEvent("Create_Game_TwoPlayer_Friend");
            // Every participant other than the current player gets a push about the new game via
            // their stored Pushe id.
            for (GameInfoGeneralInfo plyr : result.getGeneralInfo()) {
                if (plyr.getPlayerId() == GameData.currentPlayer.getId()) {
                    continue;
                }
                PushNotifier.sendNewGame(context,
                        plyr.getPusheId()
                );
            }
        }
    }

    private class CreateRandomGameTask extends
            AsyncTask<Integer, Void, Integer> {
        /**
         * Set when two parameters are passed, meaning an ad-funded game with use_coin 0.
         */
        boolean free;

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                if (params.length == 2) {
                    free = true;
                    return createRandomGame(params[0], params[1]);
                } else {
                    return createRandomGame(params[0], null);
                }
            } catch (IOException ex) {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            hideProgress();
            if (result == -1) {
                AppUtils.showAlert(context, "سکه کافی ندارید!");
                return;
            }
            if (result == -2 || GameData.currentGameInfo == null) {
                AppUtils.showAlert(context, "اشکالی در ساخت بازی پیش آمد!");
                return;
            }
            // Only the free TwoPlayerRandom mode counts toward the daily limit; the paid tiers do
            // not.
            if (gameType == GameMode.TwoPlayerRandom) {
                incrementDailyGames();
            }
            // Coins are deducted locally only for paid, non-ad games, mirroring the server's
            // charge.
            if (!free && gameType.getPrice() > 0) {
                GameData.currentPlayer.setCoins(GameData.currentPlayer.getCoins() - gameType.getPrice());
            }
            ongoingGames.add(0, GameData.currentGameInfo);
            ongoingAdapter.notifyDataSetChanged();
            Intent intent = new Intent(context, GameInfoActivity.class);
            intent.putExtra("isLeague", false);
            GameData.isGameChanged = true;
            context.startActivity(intent);
            com.flurry.android.FlurryAgent.logEvent("Create_Game_TwoPlayer_Random");
            if (gameType.getPrice() > 0) {
                EventLogger.logEvent(EventType.Sink, "Coins", gameType.getPrice(),
                        "Gameplay", "Random_" + String.valueOf(gameType.getPrice()));
            }
        }
    }

    /**
     * Hide and dismiss are wrapped because the dialog's window may already be gone. Clearing the
     * field lets showNoInternetDialog create a new one later.
     */
    public void dismissErrorDialog() {
        if (errorDialog == null) {
            return;
        }
        try {
            errorDialog.hide();
            errorDialog.dismiss();
            errorDialog = null;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Tapsell reward listener is global to the SDK, so it is cleared here. This stops a
        // reward arriving after destruction from calling into this activity.
        Tapsell.setRewardListener(null);
        dallero = null;
        SocialFeed.removeListener(socialListener);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Without saved credentials the screen hands off to login before any layout or network
        // work.
        if (!CredentialStore.isLoggedIn()) {
            Intent intent = new Intent(this.context, LoginActivity.class);
            this.context.startActivity(intent);
            finish();
            return;
        }
        // Must be set before refresh below so the first load uses the full mainpage/ endpoint.
        firstLaunch = true;
        setupLayout();
        // The lists must exist before the adapters are built and before refresh, because
        // LoadMainPageTask fills these same instances.
        ongoingGames = new ArrayList<>();
        finishedGames = new ArrayList<>();
        RecyclerView recyclerOngoing = (RecyclerView) findViewById(R.id.recyclerOngoingGames);
        recyclerOngoing.setHasFixedSize(true);
        LinearLayoutManager ongoingLayoutManager = new LinearLayoutManager(context);
        ongoingLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerOngoing.setLayoutManager(ongoingLayoutManager);

        ongoingAdapter = new GameInfoAdapter(context, ongoingGames);
        recyclerOngoing.setAdapter(ongoingAdapter);
        RecyclerView recyclerFinished = (RecyclerView) findViewById(R.id.recyclerFinishedGames);
        recyclerFinished.setHasFixedSize(true);
        LinearLayoutManager finishedLayoutManager = new LinearLayoutManager(context);
        finishedLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerFinished.setLayoutManager(finishedLayoutManager);

        finishedAdapter = new GameInfoAdapter(context, finishedGames);
        recyclerFinished.setAdapter(finishedAdapter);

        // One divider decoration is shared by both lists.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable divider = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.vertical_divider);
        dividerItemDecoration.setDrawable(divider);

        recyclerOngoing.addItemDecoration(dividerItemDecoration);
        recyclerFinished.addItemDecoration(dividerItemDecoration);

        // Nested scrolling is off so the lists scroll with the enclosing layout instead of on
        // their own.
        recyclerOngoing.setNestedScrollingEnabled(false);
        recyclerFinished.setNestedScrollingEnabled(false);

        refresh();
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));
        ((ImageButton) findViewById(R.id.btnStartTwoPlayer))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT)
                        );
                        dialog.setContentView(R.layout.dialog_twoplayer);
                        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.HORIZONTAL, false);
                        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
                        final RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.list_horizontal);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);
                        // Only the count matters: six placeholder items, matching positions 0 to 5
                        // in the click switch below.
                        List<ClipData.Item> items = new ArrayList<>();
                        for (int i = 0; i < 6; i++) {
                            items.add(new ClipData.Item(""));
                        }
                        recyclerView.setAdapter(new TwoPlayerAdapter(items, new TwoPlayerAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int pos) {
                                SoundManager.playSound(SoundManager.Sound.Buttons);
                                // Position 0 is the free random game behind checkGameLimit, 1
                                // opens friend selection, and 2 to 5 are paid tiers via startGame.
                                // The dialog closes only when an action actually started; the
                                // early returns keep it open.
                                switch (pos) {
                                    case 0:
                                        if (!AppUtils.isOnline(context)) {
                                            return;
                                        }
                                        // Resetting opponentId makes a limit payment or ad started
                                        // from checkGameLimit continue as a random game rather
                                        // than a stale friend game.
                                        opponentId = -1;
                                        gameType = GameMode.TwoPlayerRandom;
                                        if (checkGameLimit()) {
                                            showProgress();
                                            new CreateRandomGameTask().execute(gameType.getValue());
                                        }
                                        break;
                                    case 1:
                                        if (!AppUtils.isOnline(context)) {
                                            return;
                                        }
                                        Intent intent = new Intent(context,
                                                SelectFriendActivity.class);
                                        startActivityForResult(intent, selectFriendRequestCode);
                                        break;
                                    case 2:
                                        if (!startGame(GameMode.TwoPlayerRandom300)) {
                                            return;
                                        }
                                        break;
                                    case 3:
                                        if (!startGame(GameMode.TwoPlayerRandom1000)) {
                                            return;
                                        }
                                        break;
                                    case 4:
                                        if (!startGame(GameMode.TwoPlayerRandom2500)) {
                                            return;
                                        }
                                        break;
                                    case 5:
                                        if (!startGame(GameMode.TwoPlayerRandom5000)) {
                                            return;
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                dialog.dismiss();
                            }
                        }));
                        recyclerView.addOnScrollListener(new CenterScrollListener());
                        recyclerView.getLayoutParams().width = (int) (screenWidth * 0.5);
                        recyclerView.getLayoutParams().height = (int) (screenWidth * 0.5 * 1.2);
                        final ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
                        closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        final ImageButton nextButton = (ImageButton) dialog.findViewById(R.id.btnNext);
                        nextButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        final ImageButton prevButton = (ImageButton) dialog.findViewById(R.id.btnPrevious);
                        prevButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        // A one-element array lets the anonymous listeners write the index. It is
                        // re-read from the carousel's centre on each tap, so manual swipes are
                        // respected; 5 is the last index of the six items.
                        final int[] pos = {0};
                        nextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pos[0] = layoutManager.getCenterItemPosition();
                                if (pos[0] < 5) {
                                    recyclerView.smoothScrollToPosition(++pos[0]);
                                }
                            }
                        });
                        prevButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pos[0] = layoutManager.getCenterItemPosition();
                                if (pos[0] > 0) {
                                    recyclerView.smoothScrollToPosition(--pos[0]);
                                }
                            }
                        });
                        // Shows the free games left today: maxPlayersPerTeam minus today's count,
                        // clamped at zero. If the limit is 5 and 3 games were played it shows 2,
                        // and with 7 played it shows 0; an unlimited day shows ∞.
                        if (isDailyUnlimited()) {
                            ((TextView) dialog.findViewById(R.id.txtDailyLimit)).setText("∞");
                        } else {
                            int n = Math.max(0, GameData.maxPlayersPerTeam - getDailyGames());
                            ((TextView) dialog.findViewById(R.id.txtDailyLimit)).setText(String.valueOf(n));
                        }
                        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
                        dialog.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
        ((ImageButton) findViewById(R.id.btnStartLeague))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT)
                        );
                        dialog.setContentView(R.layout.dialog_league);
                        final CarouselLayoutManager layoutManager = new CarouselLayoutManager(CarouselLayoutManager.VERTICAL, false);
                        layoutManager.setPostLayoutListener(new CarouselZoomPostLayoutListener());
                        final RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.list_horizontal);
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setHasFixedSize(true);
                        List<ClipData.Item> items = new ArrayList<>();
                        // Two items, one per league mode; the next button's bound of 1 is their
                        // last index.
                        for (int i = 0; i < 2; i++) {
                            items.add(new ClipData.Item(""));
                        }
                        recyclerView.setAdapter(new LeagueModeAdapter(items, new LeagueModeAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, int pos) {
                                SoundManager.playSound(SoundManager.Sound.Buttons);
                                switch (pos) {
                                    case 0:
                                        if (!startLeagueGame(GameMode.League150)) {
                                            return;
                                        }
                                        break;
                                    case 1:
                                        if (!startLeagueGame(GameMode.League1000)) {
                                            return;
                                        }
                                        break;
                                    default:
                                        return;
                                }
                                dialog.dismiss();
                            }
                        }));
                        recyclerView.addOnScrollListener(new CenterScrollListener());
                        recyclerView.getLayoutParams().width = (int) (screenWidth * 0.7);
                        recyclerView.getLayoutParams().height = (int) (screenWidth * 0.7 * 0.7);
                        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
                        closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        final ImageButton nextButton = (ImageButton) dialog.findViewById(R.id.btnNext);
                        nextButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        final ImageButton prevButton = (ImageButton) dialog.findViewById(R.id.btnPrevious);
                        prevButton.getLayoutParams().width = (int) (screenWidth * 0.08);

                        final int[] pos = {0};
                        nextButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pos[0] = layoutManager.getCenterItemPosition();
                                if (pos[0] < 1) {
                                    recyclerView.smoothScrollToPosition(++pos[0]);
                                }
                            }
                        });
                        prevButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pos[0] = layoutManager.getCenterItemPosition();
                                if (pos[0] > 0) {
                                    recyclerView.smoothScrollToPosition(--pos[0]);
                                }
                            }
                        });
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
                        dialog.show();
                    }
                });

        ((ImageButton) findViewById(R.id.btnSettings))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                SettingsActivity.class);
                        startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("Settings");
                    }
                });
        ((ImageButton) findViewById(R.id.btnProfile))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Screens that need the server return early when offline;
                        // AppUtils.isOnline is given the context here.
                        if (!AppUtils.isOnline(context)) {
                            return;
                        }
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                ProfileActivity.class);
                        startActivityForResult(intent, profileRequestCode);
                        com.flurry.android.FlurryAgent.logEvent("MyProfile");
                    }
                });
        ((ImageButton) findViewById(R.id.btnFriends))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AppUtils.isOnline(context)) {
                            return;
                        }
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                FriendsActivity.class);
                        startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("Friends");
                    }
                });
        ((ImageButton) findViewById(R.id.btnInviteGiftCode))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                InviteGiftCodeActivity.class);
                        context.startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("InviteGiftCode");
                    }
                });
        ((ImageButton) findViewById(R.id.btnQuestions))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                QuestionsActivity.class);
                        context.startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("Questions");
                    }
                });
        ((ImageButton) findViewById(R.id.btnStore))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                StoreActivity.class);
                        startActivityForResult(intent, storeRequestCode);
                        com.flurry.android.FlurryAgent.logEvent("Store");
                    }
                });
        ((ImageButton) findViewById(R.id.btnRefresh))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        refresh();
                    }
                });
        ((LinearLayout) findViewById(R.id.linearRankDaily))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AppUtils.isOnline(context)) {
                            return;
                        }
                        Intent intent = new Intent(context,
                                RankingsActivity.class);
                        // The Type extra picks the ranking table: 2 for daily, 1 for weekly and 0
                        // for overall.
                        intent.putExtra("Type", 2);
                        startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("RankDaily");
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                    }
                });
        ((LinearLayout) findViewById(R.id.linearRankWeekly))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AppUtils.isOnline(context)) {
                            return;
                        }
                        Intent intent = new Intent(context,
                                RankingsActivity.class);
                        intent.putExtra("Type", 1);
                        startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("RankWeekly");
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                    }
                });
        ((LinearLayout) findViewById(R.id.linearRank))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!AppUtils.isOnline(context)) {
                            return;
                        }
                        Intent intent = new Intent(context,
                                RankingsActivity.class);
                        intent.putExtra("Type", 0);
                        startActivity(intent);
                        com.flurry.android.FlurryAgent.logEvent("RankTotal");
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                    }
                });
        ((ImageView) findViewById(R.id.imgPlus))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        Intent intent = new Intent(context,
                                StoreActivity.class);
                        startActivityForResult(intent, storeRequestCode);
                        com.flurry.android.FlurryAgent.logEvent("Store");
                    }
                });
        ((ImageView) findViewById(R.id.imgGift))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Gift ads are limited to one per hour by checkAdLimit. coinAd is false
                        // here, so onAdReward and WatchAdTask take the videoAd2Coins branch.
                        if (!checkAdLimit()) {
                            return;
                        }
                        coinAd = false;
                        // Clearing gameType is what routes the reward to coins instead of a free
                        // game in onAdReward.
                        gameType = null;
                        pendingAdReward = false;
                        spinAd = false;
                        showProgress();
                        showAd();
                        com.flurry.android.FlurryAgent.logEvent("Ad_Coin_Start");
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                    }
                });
        ((ImageView) findViewById(R.id.imgDailyUnlimited))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT)
                        );
                        dialog.setContentView(R.layout.dialog_limit_daily);
                        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
                        // The shared limit dialog is reused with its message and limit row hidden,
                        // leaving only the unlimited-pack button.
                        dialog.findViewById(R.id.txtMessage).setVisibility(View.GONE);
                        dialog.findViewById(R.id.linearDailyLimit).setVisibility(View.GONE);
                        ImageButton unlimitedButton = (ImageButton) dialog.findViewById(R.id.btnUnlimited);
                        AppUtils.doubleButtonWidth(unlimitedButton);
                        unlimitedButton
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // buyingUnlimited makes useCoins mark the day unlimited
                                        // and PurchaseTask show the confirmation rather than start
                                        // a game.
                                        if (GameData.currentPlayer.getCoins() < GameData.maxCoins) {
                                            AppUtils.showAlert(context,
                                                    "سکه کافی ندارید!");
                                            return;
                                        }
                                        SoundManager.playSound(SoundManager.Sound.Buy);
                                        buyingUnlimited = true;
                                        new PurchaseTask().execute(GameData.maxCoins);
                                        dialog.dismiss();
                                        showProgress();
                                    }
                                });
                        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
                        closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                });
        ((ImageView) findViewById(R.id.imgFreeCoinGame))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoundManager.playSound(SoundManager.Sound.Buttons);
                        final Dialog dialog = new Dialog(context);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT)
                        );
                        dialog.setContentView(R.layout.dialog_freecoingame);
                        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
                        ImageButton adButton = (ImageButton) dialog.findViewById(R.id.btnAd);
                        ImageButton dailyCoinButton = (ImageButton) dialog.findViewById(R.id.btnDailyFreeCoin);
                        ImageButton dailyGameButton = (ImageButton) dialog.findViewById(R.id.btnDailyFreeGame);
                        final TextView txtTimerAd = (TextView) dialog.findViewById(R.id.txtTimerAd);
                        final TextView txtTimerFreeCoin = (TextView) dialog.findViewById(R.id.txtTimerFreeCoin);
                        final TextView txtTimerFreeGame = (TextView) dialog.findViewById(R.id.txtTimerFreeGame);
                        // Each button is disabled while its 12-hour cooldown runs; the state is
                        // set when the dialog opens and not updated as the timer ticks.
                        if (isDailyAdCoolingDown()) {
                            adButton.setImageResource(R.drawable.btn_ad_300_disabled);
                            adButton.setEnabled(false);
                        }
                        if (isDailySpinCoinCoolingDown()) {
                            dailyCoinButton.setImageResource(R.drawable.btn_daily_freecoin_disabled);
                            dailyCoinButton.setEnabled(false);
                        }
                        if (isDailySpinGameCoolingDown()) {
                            dailyGameButton.setImageResource(R.drawable.btn_daily_freegame_disabled);
                            dailyGameButton.setEnabled(false);
                        }
                        adButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // coinAd set with gameType cleared gives videoAd1Coins and starts
                                // the DailyAd cooldown in WatchAdTask, provided the cooldown was
                                // not already running.
                                coinAd = true;
                                gameType = null;
                                pendingAdReward = false;
                                spinAd = false;
                                showProgress();
                                showAd();
                                dialog.dismiss();
                                SoundManager.playSound(SoundManager.Sound.Buttons);
                            }
                        });
                        dailyCoinButton
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(
                                                context,
                                                DailySpinCoinActivity.class);
                                        // The spin screens report back through onActivityResult
                                        // with spinCoinRequestCode or spinGameRequestCode.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, spinCoinRequestCode);
                                        dialog.dismiss();
                                        SoundManager.playSound(SoundManager.Sound.Buttons);
                                    }
                                });
                        dailyGameButton
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(
                                                context,
                                                DailySpinGameActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivityForResult(intent, spinGameRequestCode);
                                        dialog.dismiss();
                                        SoundManager.playSound(SoundManager.Sound.Buttons);
                                    }
                                });
                        AppUtils.doubleButtonWidth(adButton);
                        AppUtils.doubleButtonWidth(dailyCoinButton);
                        AppUtils.doubleButtonWidth(dailyGameButton);
                        // Any timer left from a previous dialog is stopped first, so only one
                        // ticks.
                        if (countdownTimer != null) {
                            countdownTimer.cancel();
                            countdownTimer.purge();
                            countdownTimer = null;
                        }
                        countdownTimer = new Timer();
                        // Fires immediately and then every second. TimerTask runs on a background
                        // thread, so the text updates are posted to the UI thread.
                        countdownTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String res = getDailyAdRemaining();
                                        if (res == null || res.length() == 0) {
                                            txtTimerAd.setText("تبلیغ ببین و جایزه بگیر!");
                                        } else {
                                            txtTimerAd.setText("زمان باقیمانده: " + res);
                                        }
                                        res = getSpinCoinRemaining();
                                        if (res == null || res.length() == 0) {
                                            txtTimerFreeCoin.setText("شانستو امتحان کن!");
                                        } else {
                                            txtTimerFreeCoin.setText("زمان باقیمانده: " + res);
                                        }
                                        res = getSpinGameRemaining();
                                        if (res == null || res.length() == 0) {
                                            txtTimerFreeGame.setText("یه بازی مجانی انجام بده!");
                                        } else {
                                            txtTimerFreeGame.setText("زمان باقیمانده: " + res);
                                        }
                                    }
                                });
                            }
                        }, 0, 1000);
                        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
                        closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        // Both cancel and dismiss stop the timer; the try blocks ignore a timer
                        // that was already cancelled elsewhere.
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                try {
                                    if (countdownTimer != null) {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                        countdownTimer = null;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    if (countdownTimer != null) {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                        countdownTimer = null;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                        dialog.show();
                    }
                });
        findViewById(R.id.relativeSocial)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Social access is refused at level 1.
                        if (GameData.currentPlayer.getLevel() == 1) {
                            AppUtils.showAlert(context, "برای ورود به شبکه اجتماعی باید به سطح 2 برسید!");
                        } else {
                            SoundManager.playSound(SoundManager.Sound.Buttons);
                            Intent intent = new Intent(context, SocialActivity.class);
                            startActivity(intent);
                            com.flurry.android.FlurryAgent.logEvent("Social");
                        }
                    }
                });
        GameData.loadValues();
        // Item values come from stored data first; the server fetch runs only when that did not
        // supply team names.
        if (GameData.nationalTeamNames == null) {
            new LoadItemsTask().execute();
        }
        Pushe.initialize(this, false);
        Pushe.setNotificationOff(context);
        // Tapsell reports the outcome here rather than in the show listener. Only a completed
        // rewarded ad calls onAdReward; any other ending just hides the progress shown before the
        // request.
        Tapsell.setRewardListener(new TapsellRewardListener() {
            @Override
            public void onAdShowFinished(TapsellAd ad, boolean completed) {
                if (completed && ad != null && ad.isRewardedAd()) {
                    onAdReward();
                } else {
                    hideProgress();
                }
            }
        });
        dallero = Dallero.newInstance(this);
        dallero.setToken("YOUR_DALLERO_TOKEN");
        EventLogger.setInfoLog(false);
        EventLogger.setVerboseLog(false);
        EventLogger.configureCurrencies("Coins");
        EventLogger.configureItemTypes("IAP", "Reward", "Gameplay", "Avatar");
        EventLogger.initialize(this, "YOUR_GAME_KEY",
                "YOUR_SECRET_KEY"
        );
        ProfileImages.deleteOldImages();
        // Other screens can pass a message to show as a blue alert, and an error text to log as a
        // critical event.
        String msg = getIntent().getStringExtra("msg");
        if (msg != null && msg.length() > 0) {
            AppUtils.showBlueAlert(context, msg);
        }
        String ex = getIntent().getStringExtra("ex");
        if (ex != null && ex.length() > 0) {
            EventLogger.logError(EventLogger.Severity.Critical, ex);
        }
        // LastOpen goes into the shared "data" file, not the per-user preferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences("data", MODE_PRIVATE);
        sharedPreferences.edit().putString("LastOpen", AppUtils.formatLocalNow()).apply();
    }

    public boolean checkGameLimit() {
        // The concurrent two-player check comes first and applies even on an unlimited day. The
        // daily tiers follow.
        int n = getDailyGames();
        int twoPlayerGames = 0;
        for (GameInfo game : ongoingGames) {
            if (game.isRoundBased()) {
                twoPlayerGames++;
            }
        }
        if (twoPlayerGames >= GameData.maxTwoPlayerGames) {
            AppUtils.showAlert(context,
                    "نمی توانید بیشتر از " + GameData.maxTwoPlayerGames + " بازی دو نفره همزمان داشته باشید! ابتدا بازیهای قبلی را تمام کنید.");
            com.flurry.android.FlurryAgent.logEvent("Game_Limit_Concurrent");
            return false;
        }
        if (unlimitedToday) {
            return true;
        }
        String msg;
        int imgId;
        int price;
        boolean adLimit;
        // The higher tier is tested first. Assuming thresholds of 10 and 5, 12 games today take
        // the maxGuesses price with no ad option, 7 games take maxPoints or an ad, and 3 games
        // pass.
        if (n >= GameData.maxDailyGames) {
            msg = "برای انجام بیشتر از " + GameData.maxDailyGames
                    + " بازی دو نفره در روز باید به ازای هر بازی "
                    + GameData.maxGuesses + " سکه بدهید.";
            imgId = R.drawable.selector_btn_limit_daily_10;
            price = GameData.maxGuesses;
            com.flurry.android.FlurryAgent.logEvent("Game_Limit_10");
            adLimit = false;
        } else if (n >= GameData.maxPlayersPerTeam) {
            msg = "برای انجام بیشتر از " + GameData.maxPlayersPerTeam
                    + " بازی دو نفره در روز باید به ازای هر بازی "
                    + GameData.maxPoints + " سکه بدهید یا اینکه یک ویدیو تبلیغاتی ببینید.";
            imgId = R.drawable.selector_btn_limit_daily_5;
            price = GameData.maxPoints;
            com.flurry.android.FlurryAgent.logEvent("Game_Limit_5");
            adLimit = true;
        } else {
            return true;
        }
        // Whenever this dialog is shown the method returns false. The chosen option then continues
        // the game creation asynchronously, using the gameType and opponentId the caller already
        // set.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );
        dialog.setContentView(R.layout.dialog_limit_daily);
        ((TextView) dialog.findViewById(R.id.txtMessage)).setText(msg);
        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
        ImageButton limitButton = (ImageButton) dialog.findViewById(R.id.btnLimit);
        AppUtils.doubleButtonWidth(limitButton);
        limitButton.setImageResource(imgId);
        limitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GameData.currentPlayer.getCoins() < price) {
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Buy);
                // PurchaseTask spends the tier price, then creates the friend or random game;
                // useCoins logs the matching DailyLimit event by amount.
                new PurchaseTask().execute(price);
                dialog.dismiss();
                showProgress();
            }
        });

        ImageButton limitAdButton = (ImageButton) dialog.findViewById(R.id.btnLimitAd);
        if (adLimit) {
            limitAdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoundManager.playSound(SoundManager.Sound.Buy);
                    showProgress();
                    dialog.dismiss();
                    // pendingAdReward makes onAdReward create the game without coins once the ad
                    // completes.
                    pendingAdReward = true;
                    showAd();
                    com.flurry.android.FlurryAgent.logEvent("Ad_Limit_Start");
                }
            });
        } else {
            // The ad option is offered only in the lower tier.
            limitAdButton.setVisibility(View.GONE);
        }
        ImageButton unlimitedButton = (ImageButton) dialog.findViewById(R.id.btnUnlimited);
        unlimitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GameData.currentPlayer.getCoins() < GameData.maxCoins) {
                    AppUtils.showAlert(context, "سکه کافی ندارید!");
                    return;
                }
                SoundManager.playSound(SoundManager.Sound.Buy);
                // Unlike the header button, this path does not set buyingUnlimited. useCoins marks
                // the day unlimited only through the maxCoins amount and gameType test, and
                // PurchaseTask then goes on to create the game.
                new PurchaseTask().execute(GameData.maxCoins);
                dialog.dismiss();
                showProgress();
            }
        });

        ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
        closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return false;
    }

    private void onAdReward() {
        String eventName;
        // Branch order: a limit-lifting ad creates the pending two-player game; a set gameType
        // creates a free game of that mode; otherwise coins are granted.
        if (pendingAdReward) {
            pendingAdReward = false;
            hideProgress();
            if (opponentId > 0) {
                new CreateFriendGameTask().execute(opponentId);
            } else {
                new CreateRandomGameTask()
                        .execute(GameMode.TwoPlayerRandom.getValue());
            }
            eventName = "Ad_Limit_Reward";
        } else if (!spinAd) {
            if (gameType != null) {
                if (gameType == GameMode.League150
                        || gameType == GameMode.League1000) {
                    // The extra 0 marks the game as free, so no coins are deducted locally and
                    // use_coin 0 is sent. The early return also skips the Flurry event below.
                    new CreateLeagueTask().execute(gameType.getValue(), 0);
                } else {
                    new CreateRandomGameTask().execute(gameType.getValue(), 0);
                }
                return;
            } else {
                // coinAd with no active cooldown gives the first reward amount; any other case,
                // including the gift button, gives the second. WatchAdTask repeats this test to
                // pick its message.
                if (!isDailyAdCoolingDown() && coinAd) {
                    new WatchAdTask().execute(String.valueOf(GameData.videoAd1Coins));
                    eventName = "Ad_Coin_Reward_1";
                } else {
                    new WatchAdTask().execute(String.valueOf(GameData.videoAd2Coins));
                    eventName = "Ad_Coin_Reward_2";
                }
            }
        } else {
            new WatchAdTask().execute(String.valueOf(GameData.dailySpinAdCoins));
            eventName = "Ad_DailySpin_Reward";
        }
        com.flurry.android.FlurryAgent.logEvent(eventName);
    }

    public boolean checkAdLimit() {
        // Uses the local "adlimit" stamp and the device clock. A missing store, missing stamp or
        // unparseable stamp allows the ad.
        if (prefs == null) {
            return true;
        }
        String startStr = prefs.getString("adlimit", "");
        if (startStr.length() == 0) {
            return true;
        }
        Date start = AppUtils.parseDate(startStr);
        if (start == null) {
            return true;
        }
        Date now = new Date();
        // Example: stamp 10:20, now 10:45, gives 1500 seconds, min 25, hr 0, remaining 35, so an
        // alert is shown and false returned. Any gap of an hour or more returns true.
        long seconds = (now.getTime() - start.getTime()) / 1000;
        int min = (int) (seconds / 60);
        int hr = min / 60;
        min = min % 60;
        if (hr > 0) {
            return true;
        }
        int remaining = 60 - min;
        if (remaining == 0) {
            return true;
        }
        AppUtils.showAlert(context,
                remaining + " دقیقه تا مشاهده تبلیغ بعدی");
        return false;
    }

    private void showAd() {
        // The provider comes from the ad_server value in the last main page load; any value other
        // than 0 or 1 starts no ad.
        if (adServer == 0) {
            showTapsellAd();
        } else if (adServer == 1) {
            showDallero();
        }
    }

    private void showTapsellAd() {
        // On success the ad is shown with back disabled and in immersive mode; the reward result
        // arrives through the listener set in onCreate. The open and close callbacks do nothing.
        Tapsell.requestAd(MainActivity.this, null,
                new TapsellAdRequestOptions(2),
                new TapsellAdRequestListener() {
                    @Override
                    public void onAdAvailable(TapsellAd ad) {
                        if (ad != null && ad.isValid()) {
                            TapsellShowOptions opt = new TapsellShowOptions();
                            opt.setBackDisabled(true);
                            opt.setImmersiveMode(true);
                            opt.setRotationMode(3);
                            opt.setShowDialog(true);
                            ad.show(MainActivity.this, opt,
                                    new TapsellAdShowListener() {
                                        @Override
                                        public void onOpened(TapsellAd ad) {
                                        }

                                        @Override
                                        public void onClosed(TapsellAd ad) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onNoAdAvailable() {
                        // Each failure callback hides the progress and shows an alert, since no
                        // reward callback will follow.
                        hideProgress();
                        AppUtils.showAlert(context,
                                "تبلیغی برای نمایش وجود ندارد!");
                    }

                    @Override
                    public void onNoNetwork() {
                        hideProgress();
                        AppUtils.showAlert(context,
                                "دسترسی به اینترنت برای نمایش تبلیغ وجود ندارد!");
                    }

                    @Override
                    public void onError(String error) {
                        hideProgress();
                        AppUtils.showAlert(context,
                                "خطایی در نمایش تبلیغ بوجود آمد!");
                    }

                    // An expiring ad triggers a fresh request, which shows a new ad in its place.
                    @Override
                    public void onExpiring(TapsellAd ad) {
                        showTapsellAd();
                    }
                });
    }

    private void showDallero() {
        if (dallero == null) {
            return;
        }
        // Marks a load in progress so onRewardReady can tell whether the view counted.
        adLoading = true;
        try {
            dallero.loadAd("YOUR_DALLERO_AD_UNIT",
                    new AdLoadListener() {

                        @Override
                        public void onAdReady(String adUnit, String adToken) {
                            dallero.showAd("YOUR_DALLERO_AD_UNIT",
                                    new ADResultListener() {

                                        @Override
                                        public void onAdResult(ADResult result,
                                                               String placement) {
                                            // Any result other than a full view, close after full
                                            // view, or click clears adLoading. A reward arriving
                                            // after that is refused with an alert.
                                            if (result != ADResult.adViewCompletely
                                                    && result != ADResult.adVideoClosedAfterFulView
                                                    && result != ADResult.adClicked) {
                                                adLoading = false;
                                                hideProgress();
                                            }
                                        }

                                        @Override
                                        public void onRewardReady(
                                                String placementId) {
                                            if (adLoading) {
                                                onAdReward();
                                            } else {
                                                AppUtils.showAlert(context,
                                                        "تبلیغ بطور کامل مشاهده نشد!");
                                            }
                                        }
                                    });
                        }

                        @Override
                        public void onLoadError(String adUnit,
                                                LoadErrorStatus loadErrorStatus) {
                            adLoading = false;
                            hideProgress();
                            AppUtils.showAlert(context,
                                    "خطایی در نمایش تبلیغ بوجود آمد!");
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Credits reward coins through StoreActivity.sendCoinPurchase with the amount as a string. On
     * success the player and coin display are replaced, and the message and cooldown stamps are
     * chosen by the same flags onAdReward used.
     */
    private class WatchAdTask extends AsyncTask<String, Void, Player> {

        @Override
        protected Player doInBackground(String... params) {
            try {
                return StoreActivity.sendCoinPurchase(params[0], "WATCHED_AD",
                        "DEFAULT_SKU");
            } catch (IOException ex) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Player result) {
            if (result != null) {
                GameData.currentPlayer = result;
                ((TextView) findViewById(R.id.txtCoins))
                        .setText(String.valueOf(GameData.currentPlayer.getCoins()));
                // spinAd is reset here, so only one reward uses the spin branch.
                if (spinAd) {
                    spinAd = false;
                    AppUtils.showBlueAlert(context, GameData.dailySpinAdCoins + " سکه هدیه گرفتی.");
                    EventLogger.logEvent(EventType.Source, "Coins",
                            GameData.dailySpinAdCoins, "Reward", "DailySpinAd");
                } else if (!isDailyAdCoolingDown() && coinAd) {
                    coinAd = false;
                    prefs.edit()
                            .putString("adlimit", AppUtils.formatLocalNow())
                            .apply();
                    AppUtils.showBlueAlert(context, GameData.videoAd1Coins + " سکه هدیه گرفتی.");
                    EventLogger.logEvent(EventType.Source, "Coins",
                            GameData.videoAd1Coins, "Reward", "VideoAd1");
                    setDailyAd();
                } else {
                    prefs.edit()
                            .putString("adlimit", AppUtils.formatLocalNow())
                            .apply();
                    AppUtils.showBlueAlert(context, GameData.videoAd2Coins + " سکه هدیه گرفتی.");
                    EventLogger.logEvent(EventType.Source, "Coins",
                            GameData.videoAd2Coins, "Reward", "VideoAd2");
                }
                SoundManager.playSound(SoundManager.Sound.Coin);
            } else {
                AppUtils.showAlert(context, "اشکالی در ثبت سکه هدیه پیش آمد!");
            }
            // Progress is hidden on both success and failure.
            hideProgress();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed tracks whether the activity is in the foreground.
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    private void scheduleNotifications() {
        // Runs once per activity instance, even though every successful page load calls it.
        if (jobScheduled) {
            return;
        }
        jobScheduled = true;
        // On Android O and later a JobScheduler job with id 1002 is scheduled; it needs any
        // network and persists across reboots, which requires the RECEIVE_BOOT_COMPLETED
        // permission. Older versions restart NotificationService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ComponentName serviceComponent = new ComponentName(this, NotificationJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1002, serviceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        } else {
            try {
                stopService(new Intent(this, NotificationService.class));
            } catch (Exception ex) {
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, NotificationService.class));
                } else {
                    startService(new Intent(this, NotificationService.class));
                }
            } catch (Exception ex) {
            }
        }
    }

    private void refresh() {
        // Offline shows the retry dialog without starting a load. Otherwise the progress shown
        // here is hidden by LoadMainPageTask.
        if (!AppUtils.isOnline(null)) {
            showNoInternetDialog();
            return;
        }
        showProgress();
        new LoadMainPageTask().execute();
    }

    private void showNoInternetDialog() {
        // Only one retry dialog exists at a time; the field is cleared by dismissErrorDialog after
        // a successful load.
        if (errorDialog != null) {
            return;
        }
        errorDialog = new Dialog(context);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT)
        );
        errorDialog.setContentView(R.layout.dialog_alert);
        errorDialog.setCancelable(false);
        AppUtils.applyFontsToGroup((ViewGroup) errorDialog.findViewById(R.id.relativeLayout));
        // The message tells a lost connection apart from an unreachable server by checking
        // connectivity again.
        if (AppUtils.isOnline(null)) {
            ((TextView) errorDialog.findViewById(R.id.txtMessage))
                    .setText("سرور در دسترس نیست!");
        } else {
            ((TextView) errorDialog.findViewById(R.id.txtMessage))
                    .setText("اینترنت وصل نیست!");
        }
        ImageButton retryButton = (ImageButton) errorDialog.findViewById(R.id.btnClose);
        retryButton.setImageResource(R.drawable.selector_btn_retry);
        // Retry calls refresh without closing the dialog; it stays until a load succeeds and
        // dismissErrorDialog runs.
        retryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                refresh();
            }
        });
        errorDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A changed game, a return from the background or a missing profile forces a full reload
        // and clears the current game state.
        if (GameData.isGameChanged || GameData.wasInBackground
                || GameData.currentPlayer == null) {
            GameData.isGameChanged = false;
            GameData.wasInBackground = false;
            GameData.currentGameInfo = null;
            GameData.clearCurrentGame();
            refresh();
            return;
        }
        // Otherwise only the new-chat badge of the game just viewed is cleared, in whichever list
        // holds it, without a network call.
        if (GameData.currentGameInfo == null
                || GameData.currentGameInfo.getNewChatCount() <= 0) {
            return;
        }
        for (GameInfo game : ongoingGames) {
            if (game.getGameId() == GameData.currentGameInfo.getGameId()) {
                game.setNewChatCount(0);
                break;
            }
        }
        for (GameInfo game : finishedGames) {
            if (game.getGameId() == GameData.currentGameInfo.getGameId()) {
                game.setNewChatCount(0);
                break;
            }
        }
        ongoingAdapter.notifyDataSetChanged();
        finishedAdapter.notifyDataSetChanged();
    }

    private void showChangesDialog() {
        // A version lookup failure leaves -1, and the dialog is skipped.
        int versionCode = -1;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (versionCode < 0) {
            return;
        }
        // On the first run the current version is recorded silently; later the dialog appears once
        // each time the version code increases.
        if (prefs.getInt("Changes", -1) == -1) {
            prefs.edit().putInt("Changes", versionCode).apply();
            return;
        }
        if (prefs.getInt("Changes", 0) < versionCode) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT)
            );
            dialog.setContentView(R.layout.dialog_changes);
            dialog.setCancelable(false);
            AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
            ImageButton closeButton = (ImageButton) dialog.findViewById(R.id.btnClose);
            closeButton.getLayoutParams().width = (int) (screenWidth * 0.08);
            closeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            prefs.edit().putInt("Changes", versionCode).apply();
        }
    }

    /**
     * Builds "year_month_day" with a zero-based month, so the fifth day of the first month gives
     * "<year>_0_5". It uses the server sync date when there is one and the device date otherwise.
     */
    public static String todayKey() {
        Calendar c = Calendar.getInstance();
        Date date;
        if (GameData.lastSyncDate != null) {
            date = GameData.lastSyncDate;
        } else {
            date = new Date();
        }
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return String.valueOf(year) + "_" + String.valueOf(month) + "_" + String.valueOf(day);
    }

    /**
     * Per-friend, per-day count; 0 before the secure store exists.
     */
    private int getFriendGames(int friendId) {
        if (friendLimitPrefs == null) {
            return 0;
        }
        String key = "FriendGames_" + String.valueOf(friendId) + "_" + todayKey();
        return friendLimitPrefs.getInt(key, 0);
    }

    /**
     * The first write of a new day finds no marker key, wipes every stored count (the previous
     * day's) and writes today's marker, then bumps this friend's counter. Requires
     * friendLimitPrefs to have been created by a page load.
     */
    private void recordFriendGame(int friendId) {
        String today = "FriendGames_" + todayKey();
        if (!friendLimitPrefs.contains(today)) {
            friendLimitPrefs.edit().clear().apply();
            friendLimitPrefs.edit().putBoolean(today, true).apply();
        }
        String key = "FriendGames_" + String.valueOf(friendId) + "_" + todayKey();
        int n = friendLimitPrefs.getInt(key, 0);
        friendLimitPrefs.edit().putInt(key, n + 1).apply();
    }

    /**
     * Today's two-player count; 0 before the secure store exists.
     */
    private int getDailyGames() {
        if (dailyLimitPrefs == null) {
            return 0;
        }
        String key = "DailyGames_" + todayKey();
        return dailyLimitPrefs.getInt(key, 0);
    }

    /**
     * Today's count key doubles as the day marker: when it is missing, older days' counts are
     * cleared before it is first written.
     */
    private void incrementDailyGames() {
        String today = "DailyGames_" + todayKey();
        if (!dailyLimitPrefs.contains(today)) {
            dailyLimitPrefs.edit().clear().apply();
        }
        int n = dailyLimitPrefs.getInt(today, 0);
        dailyLimitPrefs.edit().putInt(today, n + 1).apply();
    }

    /**
     * The day is unlimited only when the stored key equals today's key, so it lapses when todayKey
     * moves to the next day.
     */
    private boolean isDailyUnlimited() {
        return dailyUnlimitedPrefs.getString("DailyUnlimited", "").contentEquals(
                todayKey());
    }

    /**
     * Stores today's key, not a timestamp, which makes the pack last until the end of the server
     * day.
     */
    public static void setDailyUnlimited() {
        dailyUnlimitedPrefs.edit().putString("DailyUnlimited",
                todayKey()).apply();
    }

    /**
     * These three stamps use server time, and formatRemainingTime compares them with server time
     * to run their 12-hour cooldowns.
     */
    public static void setDailySpinCoin() {
        dailyUnlimitedPrefs.edit().putString("DailySpinCoin",
                AppUtils.formatServerTime()).apply();
    }

    public static void setDailySpinGame() {
        dailyUnlimitedPrefs.edit().putString("DailySpinGame",
                AppUtils.formatServerTime()).apply();
    }

    public static void setDailyAd() {
        dailyUnlimitedPrefs.edit().putString("DailyAd",
                AppUtils.formatServerTime()).apply();
    }

    /**
     * Lowers today's counter by n, which gives n extra free games. Example: count 6 and n 3 give
     * 3. The counter may go below zero, and older days' keys are not cleared here.
     */
    public static void grantDailyGames(int n) {
        String today = "DailyGames_" + todayKey();
        n = dailyLimitPrefs.getInt(today, 0) - n;
        dailyLimitPrefs.edit().putInt(today, n).apply();
    }
}
