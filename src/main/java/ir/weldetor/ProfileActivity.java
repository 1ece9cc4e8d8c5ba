/*
 * Shows a player's profile. onCreate reads the "PlayerID" extra to decide whether this is the
 * user's own profile, then LoadPlayerTask runs fetchPlayer off the UI thread and hands the result
 * to showPlayer. fetchPlayer returns the Player, but it also writes the game, league, friendship
 * and per-question-type counters into fields, and showPlayer reads those fields, so the two must
 * run in that order. Editing the own profile goes through EditProfileActivity. Its OK result
 * starts LoadCurrentPlayerTask, which refreshes GameData.currentPlayer and the stored username and
 * redraws the screen.
 */
package ir.weldetor;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import ir.weldetor.objects.Friend;
import ir.weldetor.objects.Player;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * Last result of LoadPlayerTask, null if that load failed.
     */
    Player player;
    /**
     * True when the "PlayerID" extra is absent or 0. Fetches then use the current player's id,
     * showPlayer replaces GameData.currentPlayer, and editing is offered instead of adding a
     * friend.
     */
    boolean isOwnProfile;
    int playerId;
    /**
     * Request code passed to startActivityForResult for EditProfileActivity; onActivityResult
     * handles only results that carry it.
     */
    int editRequestCode = 298;
    /**
     * These game and league counters are filled by fetchPlayer and shown by showPlayer. When the
     * server sends null game stats, they stay 0 or keep the values from an earlier load.
     */
    int gameCount;
    int winCount;
    int drawCount;
    int lossCount;
    int cleanSheetCount;
    /**
     * Indexed directly by question type, with length GameData.levelCount + 1. showPlayer reads
     * indices 1 to 4, and index 5 when the fifth level is on.
     */
    int correctCounts[];
    int incorrectCounts[];
    int leagueCount;
    int firstPlaceCount;
    int secondPlaceCount;
    int thirdPlaceCount;
    /**
     * Taken from the server's are_friends flag; when true, showPlayer hides the add-friend button.
     */
    boolean areFriends;


    /**
     * Runs on a background thread. Posts {"player_id": id} with the token to profile/ and parses
     * the profile only when main_result equals "ok" in any letter case. Any exception while
     * sending or parsing is printed and gives null.
     */
    private Player fetchPlayer(int id) throws IOException {
        try {
            JSONObject message = new JSONObject();
            message.put("player_id", id);

            String response = ApiClient.postWithToken("profile/", message.toString());
            JSONObject jsonResponse = new JSONObject(response);
            String mainResult = jsonResponse.getString("main_result");
            if (mainResult.toLowerCase().contentEquals("ok")) {
                JSONObject mainMessage = jsonResponse.getJSONObject("main_message");
                JSONObject stats = mainMessage.getJSONObject("stats");

                // JSONObject.getString yields "null" for a JSON null, so this skips the counters
                // when the player has no game stats.
                if (!stats.getString("game_stats").equals("null")) {
                    JSONObject gameStats = stats.getJSONObject("game_stats");
                    gameCount = gameStats.getInt("game_count");
                    winCount = gameStats.getInt("win_count");
                    drawCount = gameStats.getInt("equal_count");
                    lossCount = gameStats.getInt("loss_count");
                    cleanSheetCount = gameStats.getInt("clean_sheet_count");
                    leagueCount = gameStats.getInt("league_count");
                    firstPlaceCount = gameStats.getInt("first_place");
                    secondPlaceCount = gameStats.getInt("second_place");
                    thirdPlaceCount = gameStats.getInt("third_place");
                }

                JSONArray questionTypeStats = stats.getJSONArray("question_type_stats");
                // Fresh zeroed arrays on each call, so question types missing from the list read
                // as 0.
                correctCounts = new int[GameData.levelCount + 1];
                incorrectCounts = new int[GameData.levelCount + 1];
                for (int i = 0; i < questionTypeStats.length(); i++) {
                    JSONObject questionStat = questionTypeStats.getJSONObject(i);
                    int questionType = questionStat.getInt("question_type");
                    int correctCount = questionStat.getInt("correct_count");
                    int incorrectCount = questionStat.getInt("incorrect_count");
                    // Types above GameData.levelCount are dropped. A negative type throws, which
                    // the outer catch turns into null.
                    if (questionType < correctCounts.length) {
                        correctCounts[questionType] = correctCount;
                        incorrectCounts[questionType] = incorrectCount;
                    }
                }

                areFriends = stats.getBoolean("are_friends");

                JSONObject json = mainMessage.getJSONObject("profile");
                // The counters above are already written at this point, so they remain set even if
                // parsing the profile throws and null is returned.
                return Player.fromJson(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached only when main_result is not "ok".
        return null;
    }


    /**
     * Fills every profile view from player and from the counter fields left by the last
     * fetchPlayer. It runs on the UI thread from the tasks' onPostExecute. A null player leaves
     * the screen untouched.
     */
    private void showPlayer(Player player) {
        if (player == null)
            return;
        // Keeps the shared current player in step with the fresh copy of the user's own profile.
        if (isOwnProfile)
            GameData.currentPlayer = player;

        TextView txtName = (TextView) findViewById(R.id.txtName);
        txtName.setText(player.getUsername());

        if (player.getPhotoBitmap() != null) {
            ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
            imgAvatar.setImageBitmap(player.getPhotoBitmap());
        }

        TextView txtLevel = (TextView) findViewById(R.id.txtLevel);
        txtLevel.setText(String.valueOf(player.getLevel()));

        if (player.getLastOnlineTime() != null) {
            // Elapsed milliseconds from the player's last online time to server time. A gap that
            // comes out negative is clamped to 0.
            long diff = AppUtils.getServerTime().getTime() - AppUtils.parseDate(player.getLastOnlineTime()).getTime();
            if (diff < 0)
                diff = 0;
            long totalSeconds = diff / 1000;
            // Each unit is the whole elapsed time in that unit, not a remainder, and the largest
            // nonzero unit is shown. Months count as 30 days and years as 12 such months. Example:
            // 90,000,000 ms gives 90,000 s, 1,500 min, 25 h, 1 day and 0 months, so the day label
            // with 1 is shown.
            int seconds = (int) totalSeconds;
            int minutes = (int) (totalSeconds / 60);
            int hours = (int) (totalSeconds / 60 / 60);
            int days = (int) (totalSeconds / 60 / 60 / 24);
            int months = (int) (totalSeconds / 60 / 60 / 24 / 30);
            int years = (int) (totalSeconds / 60 / 60 / 24 / 30 / 12);
            String timeAgo;
            if (years == 0) {
                if (months == 0) {
                    if (days == 0) {
                        if (hours == 0) {
                            if (minutes == 0)
                                timeAgo = seconds + " ثانیه قبل";
                            else
                                timeAgo = minutes + " دقیقه قبل";
                        } else
                            timeAgo = hours + " ساعت قبل";
                    } else timeAgo = days + " روز قبل";
                } else timeAgo = months + " ماه قبل";
            } else timeAgo = years + " سال قبل";

            TextView txtLastOnlineTime = (TextView) findViewById(R.id.txtLastOnlineTime);
            txtLastOnlineTime.setText(String.format("آخرین زمان آنلاین بودن: %s", timeAgo));
        }

        // Each name map is keyed by the player's id for that field, and its label is filled only
        // once the map is loaded into GameData.
        if (GameData.cityNames != null) {
            TextView txtCity = (TextView) findViewById(R.id.txtCity);
            txtCity.setText(GameData.cityNames.get(player.getCity()));
        }
        if (GameData.iranianClubNames != null) {
            TextView txtIranianClub = (TextView) findViewById(R.id.txtIranianClub);
            txtIranianClub.setText(GameData.iranianClubNames.get(player.getFavoriteIranianClub()));
        }
        if (GameData.foreignClubNames != null) {
            TextView txtForeignClub = (TextView) findViewById(R.id.txtForeignClub);
            txtForeignClub.setText(GameData.foreignClubNames.get(player.getFavoriteForeignClub()));
        }
        if (GameData.nationalTeamNames != null) {
            TextView txtNationalTeam = (TextView) findViewById(R.id.txtNationalTeam);
            txtNationalTeam.setText(GameData.nationalTeamNames.get(player.getFavoriteNationalTeam()));
        }

        TextView txtScoreDaily = (TextView) findViewById(R.id.txtScoreDaily);
        txtScoreDaily.setText(player.getDailyScore() + "");

        TextView txtScoreWeekly = (TextView) findViewById(R.id.txtScoreWeekly);
        txtScoreWeekly.setText(player.getWeeklyScore() + "");

        TextView txtScore = (TextView) findViewById(R.id.txtScore);
        txtScore.setText(player.getScore() + "");

        TextView txtRankDaily = (TextView) findViewById(R.id.txtRankDaily);
        txtRankDaily.setText(player.getDailyRanking() + "");

        TextView txtRankWeekly = (TextView) findViewById(R.id.txtRankWeekly);
        txtRankWeekly.setText(player.getWeeklyRanking() + "");

        TextView txtRank = (TextView) findViewById(R.id.txtRank);
        txtRank.setText(player.getOverallRanking() + "");

        TextView txtGamesTotal = (TextView) findViewById(R.id.txtGamesTotal);
        txtGamesTotal.setText(gameCount + "");

        TextView txtGamesWon = (TextView) findViewById(R.id.txtGamesWon);
        txtGamesWon.setText(winCount + "");

        TextView txtGamesDraw = (TextView) findViewById(R.id.txtGamesDraw);
        txtGamesDraw.setText(drawCount + "");

        TextView txtGamesLost = (TextView) findViewById(R.id.txtGamesLost);
        txtGamesLost.setText(lossCount + "");

        TextView txtGamesCleanSheet = (TextView) findViewById(R.id.txtGamesCleanSheet);
        txtGamesCleanSheet.setText(cleanSheetCount + "");

        TextView txtLeagueTotal = (TextView) findViewById(R.id.txtLeagueTotal);
        txtLeagueTotal.setText(leagueCount + "");

        TextView txtLeagueGold = (TextView) findViewById(R.id.txtLeagueGold);
        txtLeagueGold.setText(firstPlaceCount + "");

        TextView txtLeagueSilver = (TextView) findViewById(R.id.txtLeagueSilver);
        txtLeagueSilver.setText(secondPlaceCount + "");

        TextView txtLeagueBronze = (TextView) findViewById(R.id.txtLeagueBronze);
        txtLeagueBronze.setText(thirdPlaceCount + "");

        // This only hides the button; onCreate sets it visible for other profiles before the load
        // starts.
        if (areFriends) {
            ImageButton btnAddFriend = (ImageButton) findViewById(R.id.btnAddFriend);
            btnAddFriend.setVisibility(View.GONE);
        }

        PieChart chart = (PieChart) findViewById(R.id.chartStats);
        chart.setVisibility(View.VISIBLE);

        // Each slice shows that outcome's share of all nonzero outcomes, formatted by
        // PercentValueFormatter.
        chart.setUsePercentValues(true);
        chart.getDescription().setEnabled(false);

        chart.getLegend().setEnabled(false);

        chart.setDragDecelerationFrictionCoef(0.95f);

        chart.setCenterTextTypeface(App.persianFont);

        chart.setDrawHoleEnabled(false);
        chart.setHoleRadius(50f);

        chart.setTransparentCircleRadius(50f);

        chart.setDrawCenterText(true);

        chart.setRotationAngle(0);
        // enable rotation of the chart by touch
        chart.setRotationEnabled(true);
        chart.setHighlightPerTapEnabled(true);

        // Only positive counts get a slice. With no wins, draws or losses the chart is hidden but
        // is still given the empty data set below.
        ArrayList<PieEntry> entries = new ArrayList<PieEntry>();
        if (winCount > 0)
            entries.add(new PieEntry(winCount, "برد"));
        if (drawCount > 0)
            entries.add(new PieEntry(drawCount, "مساوی"));
        if (lossCount > 0)
            entries.add(new PieEntry(lossCount, "باخت"));
        if (entries.size() == 0)
            chart.setVisibility(View.GONE);

        PieDataSet dataSet = new PieDataSet(entries, "");

        dataSet.setColors(ColorTemplate.MATERIAL_COLORS);

        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentValueFormatter());
        data.setValueTextColor(Color.BLACK);
        data.setValueTypeface(App.persianFont);
        data.setValueTextSize(12);

        chart.setData(data);
        chart.highlightValues(null);
        chart.invalidate();
        // Animates the slices along the Y axis over 1400 ms.
        chart.animateY(1400, Easing.EasingOption.EaseInOutQuad);

        // entry label styling
        chart.setEntryLabelColor(Color.BLACK);
        chart.setEntryLabelTypeface(App.persianFont);
        chart.setEntryLabelTextSize(12f);

        // Skips the per-type rows when the counter arrays were never allocated, for example when
        // no fetchPlayer has parsed stats yet.
        if (correctCounts == null || incorrectCounts == null || correctCounts.length == 0 || incorrectCounts.length == 0)
            return;

        // The percent is correct answers over all answers, truncated by integer division: 7
        // correct and 2 incorrect give 700 / 9 = 77. The > 0 check avoids dividing by zero, and a
        // type with no answers keeps the layout's default text and bar. Reading indices 1 to 4
        // requires GameData.levelCount of at least 4.
        if (correctCounts[1] + incorrectCounts[1] > 0) {
            int percent = correctCounts[1] * 100 / (correctCounts[1] + incorrectCounts[1]);
            TextView txtPercent1 = (TextView) findViewById(R.id.txtPercent1);
            txtPercent1.setText(String.valueOf(percent) + "%");
            ProgressBar progressPercent1 = (ProgressBar) findViewById(R.id.progressPercent1);
            progressPercent1.setMax(100);
            progressPercent1.setProgress(percent);
        }

        // Same calculation for question type 2.
        if (correctCounts[2] + incorrectCounts[2] > 0) {
            int percent = correctCounts[2] * 100 / (correctCounts[2] + incorrectCounts[2]);
            TextView txtPercent2 = (TextView) findViewById(R.id.txtPercent2);
            txtPercent2.setText(String.valueOf(percent) + "%");
            ProgressBar progressPercent2 = (ProgressBar) findViewById(R.id.progressPercent2);
            progressPercent2.setMax(100);
            progressPercent2.setProgress(percent);
        }

        if (correctCounts[3] + incorrectCounts[3] > 0) {
            int percent = correctCounts[3] * 100 / (correctCounts[3] + incorrectCounts[3]);
            TextView txtPercent3 = (TextView) findViewById(R.id.txtPercent3);
            txtPercent3.setText(String.valueOf(percent) + "%");
            ProgressBar progressPercent3 = (ProgressBar) findViewById(R.id.progressPercent3);
            progressPercent3.setMax(100);
            progressPercent3.setProgress(percent);
        }

        // Same calculation for question type 4.
        if (correctCounts[4] + incorrectCounts[4] > 0) {
            int percent = correctCounts[4] * 100 / (correctCounts[4] + incorrectCounts[4]);
            TextView txtPercent4 = (TextView) findViewById(R.id.txtPercent4);
            txtPercent4.setText(String.valueOf(percent) + "%");
            ProgressBar progressPercent4 = (ProgressBar) findViewById(R.id.progressPercent4);
            progressPercent4.setMax(100);
            progressPercent4.setProgress(percent);
        }

        // The type 5 row is shown only when the fifth level is played. The early return skips filling it in.
        if (!GameData.isFiveLevel) {
            findViewById(R.id.linearLevel5Stats).setVisibility(View.GONE);
            return;
        }
        else
            findViewById(R.id.linearLevel5Stats).setVisibility(View.VISIBLE);

        // Index 5 exists only when GameData.levelCount is at least 5.
        if (correctCounts[5] + incorrectCounts[5] > 0) {
            int percent = correctCounts[5] * 100 / (correctCounts[5] + incorrectCounts[5]);
            TextView txtPercent5 = (TextView) findViewById(R.id.txtPercent5);
            txtPercent5.setText(String.valueOf(percent) + "%");
            ProgressBar progressPercent5 = (ProgressBar) findViewById(R.id.progressPercent5);
            progressPercent5.setMax(100);
            progressPercent5.setProgress(percent);
        }
    }


    /**
     * Sizes the header from BaseActivity's screenHeight. The player row is an eighth of it, the
     * avatar frame 1.3 times the row, the avatar 0.45 of the frame and the level badge 0.8 of the
     * row. Example: a height of 1600 gives 200, 260, 117 and 160 pixels. It must run after
     * setContentView so that the views exist.
     */
    private void resizeLayouts() {
        int height = screenHeight / 8;
        int avatarContainerHeight = (int) (height * 1.3f);
        int avatarHeight = (int) (avatarContainerHeight * 0.45f);
        int levelSize = (int) (height * 0.8f);

        RelativeLayout relativePlayer = (RelativeLayout) findViewById(R.id.relativePlayer);
        relativePlayer.getLayoutParams().height = height;
        RelativeLayout relativeAvatar = (RelativeLayout) findViewById(R.id.relativeAvatar);
        relativeAvatar.getLayoutParams().width = avatarContainerHeight;
        relativeAvatar.getLayoutParams().height = avatarContainerHeight;
        RelativeLayout relativeLevel = (RelativeLayout) findViewById(R.id.relativeLevel);
        relativeLevel.getLayoutParams().width = levelSize;
        relativeLevel.getLayoutParams().height = levelSize;
        ImageView imgAvatar = (ImageView) findViewById(R.id.imgAvatar);
        imgAvatar.getLayoutParams().width = avatarHeight;
        imgAvatar.getLayoutParams().height = avatarHeight;

        // On large screens the league block takes 60% of the width and the chart grows to 1.8
        // times its layout height. Because the factor multiplies the current height, each further
        // call would enlarge the chart again.
        if (AppUtils.isLargeScreen()) {
            findViewById(R.id.linearLeague).getLayoutParams().width = (int) (screenWidth * 0.6);
            findViewById(R.id.chartStats).getLayoutParams().height = (int) (findViewById(R.id.chartStats).getLayoutParams().height * 1.8);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == editRequestCode) {
            if (resultCode == RESULT_OK) {
                boolean validationRequired = false;
                if (data != null)
                    validationRequired = data.getBooleanExtra("email", false);
                if (validationRequired)
                    AppUtils.showBlueAlert(context, "تغییرات ثبت شد. برای فعالسازی ایمیل خود را بررسی کنید.");
                else
                    AppUtils.showBlueAlert(context, "تغییرات ثبت شد.");

                showProgress();
                new LoadCurrentPlayerTask().execute();
                setResult(RESULT_OK);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        resizeLayouts();
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        // 0 is both the default and the marker for the user's own profile.
        playerId = getIntent().getIntExtra("PlayerID", 0);

        if (playerId == 0)
            isOwnProfile = true;

        if (GameData.currentPlayer != null) {
            showProgress();
            // The own profile is fetched by the current player's id, other profiles by the passed
            // id.
            new LoadPlayerTask().execute(isOwnProfile ? GameData.currentPlayer.getId() : playerId);

            final ImageButton btnEditProfile = (ImageButton) findViewById(R.id.btnEditProfile);
            AppUtils.doubleButtonWidth(btnEditProfile);
            btnEditProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    startActivityForResult(intent, editRequestCode);
                }
            });

            final ImageButton btnAddFriend = (ImageButton) findViewById(R.id.btnAddFriend);
            AppUtils.doubleButtonWidth(btnAddFriend);
            // Sends a friend request for playerId; this button is visible only on other players'
            // profiles.
            btnAddFriend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress();
                    new AddFriendTask().execute(playerId);
                }
            });

            // On the own profile, editing is allowed and the friend button and last-online line
            // are hidden.
            if (isOwnProfile) {
                findViewById(R.id.btnEditProfile).setVisibility(View.VISIBLE);
                findViewById(R.id.btnAddFriend).setVisibility(View.GONE);
                findViewById(R.id.txtLastOnlineTime).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.btnEditProfile).setVisibility(View.GONE);
                findViewById(R.id.btnAddFriend).setVisibility(View.VISIBLE);
                findViewById(R.id.txtLastOnlineTime).setVisibility(View.VISIBLE);
            }

            // A username starting with "Guest_" gets one alert. Otherwise a missing or unactivated
            // email gets another.
            if (isOwnProfile) {
                if (GameData.currentPlayer.getUsername().startsWith("Guest_"))
                    AppUtils.showAlert(context, "نام کاربری و رمز عبور خود را تغییر دهید تا بعداً بتوانید وارد حساب کاربری خود شوید.");
                else if (GameData.currentPlayer.getEmail().isEmpty() || !GameData.currentPlayer.isActivatedEmail())
                    AppUtils.showAlert(context, "با ثبت ایمیل خود و فعالسازی آن می توانید در صورت فراموشی رمز عبور خود آن را بازیابی کنید.");
            }
        }
        else {
            findViewById(R.id.btnEditProfile).setVisibility(View.GONE);
            findViewById(R.id.btnAddFriend).setVisibility(View.GONE);
        }
    }


    /**
     * Loads the profile for the id passed to execute. The result is stored in player even when it
     * is null, and the progress indicator opened by the caller is always hidden.
     */
    private class LoadPlayerTask extends AsyncTask<Integer, Void, Player> {
        @Override
        protected Player doInBackground(Integer... params) {
            try {
                return fetchPlayer(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Player player) {
            if (player != null)
                showPlayer(player);
            ProfileActivity.this.player = player;
            hideProgress();
        }
    }


    /**
     * Sends a friend request for the id passed to execute through FriendsActivity.addFriend. An
     * IOException becomes null, which shows the error alert. The Flurry event is logged on success
     * and failure alike.
     */
    private class AddFriendTask extends AsyncTask<Integer, Void, Friend> {
        @Override
        protected Friend doInBackground(Integer... params) {
            try {
                return FriendsActivity.addFriend(params[0]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Friend friend) {
            if (friend != null) {
                AppUtils.showBlueAlert(context, "درخواست دوستی ارسال شد.");
                // The request carries the other player's push id.
                PushNotifier.sendFriendRequest(context, friend.getPusheId());
            }
            else
                AppUtils.showAlert(context, "اشکالی در ارسال درخواست دوستی پیش آمد!");
            hideProgress();
            com.flurry.android.FlurryAgent.logEvent("Add_Friend");
        }
    }


    /**
     * Refreshes the user's own profile after an edit and ignores its String parameters. On success
     * it replaces GameData.currentPlayer and saves the stored credentials again, taking only the
     * username from the new profile. It then redraws with the counters from the last fetchPlayer.
     */
    private class LoadCurrentPlayerTask extends AsyncTask<String, Void, Player> {
        @Override
        protected Player doInBackground(String... params) {
            try {
                return ApiClient.getPlayerProfile(GameData.currentPlayer.getId());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Player player) {
            if (player != null) {
                GameData.currentPlayer = player;
                CredentialStore.saveCredentials(String.valueOf(CredentialStore.getUserId()),
                        player.getUsername(), CredentialStore.getEmail(), CredentialStore.getPassword(),
                        CredentialStore.getToken());
                showPlayer(player);
            }
            hideProgress();
        }
    }
}
