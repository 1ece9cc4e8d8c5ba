/*
 * Shows a ranked list of players fetched from a server, either the top players or the players near
 * the current one, plus a live countdown when type is nonzero. onStart starts a background load of
 * the top list while the list is empty, and the two buttons start further loads. Each load fetches
 * and sorts players on a worker thread, then on the UI thread refills the list shared with the
 * adapter, finds the current player's row and scrolls toward it. A Timer started in onCreate
 * refreshes the countdown every second until onDestroy cancels it; onDestroy also recycles the
 * players' bitmaps.
 */
package ir.weldetor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.weldetor.adapters.RankingAdapter;
import ir.weldetor.objects.Player;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankingsActivity extends BaseActivity {

    // 0: no countdown shown, 1: weekly, 2: daily
    int type;

    RecyclerView rankingsList;
    RankingAdapter adapter;
    /**
     * The same instance is passed to RankingAdapter in onCreate, so loads clear and refill it in
     * place rather than assigning a new list.
     */
    List<Player> players;

    ImageButton topButton, nearButton;

    /**
     * Index of the current player in players, or -1 when absent; recomputed by every showPlayers
     * call.
     */
    int myPosition;

    /**
     * The single Boolean parameter selects the list: true loads players near the current player,
     * false loads the top players.
     */
    private class RankingsLoadTask extends AsyncTask<Boolean, Void, List<Player>> {

        @Override
        protected List<Player> doInBackground(Boolean... params) {
            return fetchPlayers(params);
        }

        @Override
        protected void onPostExecute(List<Player> players) {
            // The shared list is replaced here, on the UI thread that draws it.
            if (players != null) {
                // Old entries have their bitmaps recycled before removal; when the load failed
                // (null), the previous rows stay in place.
                clearPlayers();
                RankingsActivity.this.players.addAll(players);
            }
            // Called even for a null result so that the progress indicator is still hidden.
            showPlayers(players);
        }

        protected List<Player> fetchPlayers(Boolean... params) {
            try {
                // Each execute call passes exactly one Boolean, which is read here.
                List<Player> result = fetchRankings(params[0]);

                if (result != null) {
                    // Order comes from Player's compareTo, since the sort relies on Player being
                    // Comparable.
                    Collections.sort(result);
                }

                return result;
            } catch (IOException ex) {
                // A null result tells onPostExecute that nothing new should replace the current
                // rows.
                return null;
            }
        }

        protected void showPlayers(List<Player> players) {
            myPosition = -1;

            // The loop walks the shared list, which after addAll holds the same players as the
            // incoming result.
            if(RankingsActivity.this.players != null && players != null && players.size() > 0) {
                for (Player p : RankingsActivity.this.players) {
                    if (p != null) {
                        // The loop does not stop at a match, so if several entries match, the last
                        // one sets myPosition.
                        if(p.getId() == GameData.currentPlayer.getId())
                            myPosition = RankingsActivity.this.players.indexOf(p);

                        // fetchRankings has already requested downloads for these photo ids on the
                        // worker thread; here each missing bitmap is loaded on the UI thread.
                        if (p.getPhotoId() > 0 && p.getPhotoBitmap() == null)
                            p.setPhotoBitmap(ProfileImages.loadProfileImage(p.getPhotoId(), true));
                    }
                }
            }

            adapter.notifyDataSetChanged();
            // Jumping to the top first gives the later smooth scroll a known starting point.
            rankingsList.scrollToPosition(0);

            hideProgress();

            if (myPosition < 0)
                return;

            // The 300 ms delay lets the RecyclerView lay out the new rows, so the first and last
            // visible positions describe the refreshed data.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // scroll so that the current player ends up near the middle of the list
                    LinearLayoutManager llm = (LinearLayoutManager) rankingsList.getLayoutManager();
                    int lastVisible = llm.findLastVisibleItemPosition();
                    int firstVisible = llm.findFirstVisibleItemPosition();
                    // Example: rows 0 to 10 visible gives centerPosition 5; with myPosition 20 the
                    // list scrolls to row 25, so row 20 lands about mid-screen.
                    int centerPosition = (lastVisible - firstVisible) / 2;
                    rankingsList.smoothScrollToPosition(myPosition + centerPosition);
                }
            }, 300);
        }

    }

    TextView daysText, hoursText, minutesText, secondsText;
    int days, hours, minutes, seconds;

    /**
     * Created only when type is nonzero; stays null otherwise.
     */
    Timer timer;

    /**
     * The endpoint is chosen by near and suffixed with type. The response needs main_result equal
     * to ok, compared case-insensitively, and a main_message array; any other result or any
     * exception returns null.
     */
    private List<Player> fetchRankings(boolean near) throws IOException {
        try {
            String result;
            if(near) {
                result = ApiClient.postWithToken("player/rank/getnearplayers/" + type, null);
            } else {
                result = ApiClient.postWithToken("player/rank/gettopplayers/" + type, null);
            }

            JSONObject object = new JSONObject(result);

            if(!object.getString("main_result").toLowerCase().contentEquals("ok"))
                return null;

            JSONArray playersJson = object.getJSONArray("main_message");

            List<Player> playersList = new ArrayList<>();

            for (int i = 0; i < playersJson.length(); i++) {
                playersList.add(Player.fromJsonSummary(playersJson.getJSONObject(i)));
            }

            List<Integer> idsToDownload = new ArrayList<>();

            for(Player player:playersList) {
                // Duplicate photo ids are skipped so each photo is requested once, as are players
                // that already hold a bitmap.
                if(player.getPhotoId() > 0 && player.getPhotoBitmap() == null && !idsToDownload.contains(player.getPhotoId())) {
                    idsToDownload.add(player.getPhotoId());
                }
            }

            if(idsToDownload.size() > 0) {
                TwoPlayerGameInfoFragment.downloadImages(idsToDownload, true);
            }

            return playersList;
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private void initState() {
    }

    /**
     * Guarantees players is non-null afterwards, even when called before onCreate has created it.
     */
    private void clearPlayers() {
        if (players == null)
            players = new ArrayList<>();

        if (players.size() > 0) {
            for (Player player : players) {
                if (player != null && player.getPhotoBitmap() != null) {
                    player.getPhotoBitmap().recycle();
                    player.setPhotoBitmap(null);
                }
            }
            players.clear();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rankings);

        Intent intent = getIntent();

        // A missing Type extra defaults to 0, which hides the countdown.
        type = intent.getIntExtra("Type", 0);

        initState();
        setupLayout((ViewGroup) findViewById(R.id.relativeLayout));

        // Created before the adapter so that the adapter and the load task share one list.
        players = new ArrayList<>();
        rankingsList = (RecyclerView)findViewById(R.id.recyclerRankings);
        rankingsList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rankingsList.setLayoutManager(layoutManager);

        adapter = new RankingAdapter(context, players, type);
        rankingsList.setAdapter(adapter);

        Drawable divider = ContextCompat.getDrawable(context, R.drawable.vertical_divider);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(divider);
        rankingsList.addItemDecoration(itemDecorator);

        topButton = (ImageButton)findViewById(R.id.btnRankingsTop);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topButton.setImageResource(R.drawable.btn_rankings_top);
                nearButton.setImageResource(R.drawable.btn_rankings_near_disabled);

                showProgress();
                // false selects the top-players endpoint.
                new RankingsLoadTask().execute(false);
            }
        });

        nearButton = (ImageButton)findViewById(R.id.btnRankingsNear);
        nearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topButton.setImageResource(R.drawable.btn_rankings_top_disabled);
                nearButton.setImageResource(R.drawable.btn_rankings_near);

                showProgress();
                // true selects the near-players endpoint.
                new RankingsLoadTask().execute(true);
            }
        });

        if(type == 0) {
            // With type 0 the countdown text views and the timer are never set up and remain null.
            findViewById(R.id.linearTime).setVisibility(View.GONE);
        } else {
            daysText = (TextView)findViewById(R.id.txtDays);
            hoursText = (TextView)findViewById(R.id.txtHours);
            minutesText = (TextView)findViewById(R.id.txtMinutes);
            secondsText = (TextView)findViewById(R.id.txtSeconds);

            timer = new Timer();

            // TimerTask runs on the timer's own thread, so each one-second tick posts its view
            // updates to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Builds the next local midnight: tomorrow's date with the time fields
                            // zeroed.
                            Calendar calendar = Calendar.getInstance();
                            calendar.add(Calendar.DATE, 1);
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Seconds until that midnight; at 22:30:15 this is 5385, giving hours
                            // 1, minutes 29, seconds 45 below.
                            long remainingTime = (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000;

                            // Type 2 counts only to midnight; any other nonzero type besides 1
                            // leaves days at its default 0, since days is set nowhere else.
                            if (type == 2) {
                                days = 0;
                            } else if (type == 1) {
                                // The weekday is tomorrow's: if today is Friday, tomorrow is
                                // Saturday and days is 0, so the weekly count ends at the midnight
                                // that starts Saturday; if today is Saturday, days is 6.
                                switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                                    case Calendar.SUNDAY:
                                        days = 6;
                                        break;
                                    case Calendar.MONDAY:
                                        days = 5;
                                        break;
                                    case Calendar.TUESDAY:
                                        days = 4;
                                        break;
                                    case Calendar.WEDNESDAY:
                                        days = 3;
                                        break;
                                    case Calendar.THURSDAY:
                                        days = 2;
                                        break;
                                    case Calendar.FRIDAY:
                                        days = 1;
                                        break;
                                    case Calendar.SATURDAY:
                                        days = 0;
                                        break;
                                }
                            }

                            hours = (int) ((remainingTime / 60) / 60);
                            minutes = (int) ((remainingTime / 60) % 60);
                            seconds = (int) (remainingTime % 60);

                            daysText.setText(String.valueOf(days));
                            hoursText.setText(String.valueOf(hours));
                            minutesText.setText(String.valueOf(minutes));
                            secondsText.setText(String.valueOf(seconds));
                        }
                    });
                }
            }, 0, 1000);

            // Skipped when GameData.currentPlayer is null; only types 1 and 2 fill the
            // previous-rank header and value.
            if (GameData.currentPlayer != null) {
                if (type == 1) {
                    ((TextView) findViewById(R.id.txtLastRankHeader)).setText("رتبه هفته قبل");
                    ((TextView) findViewById(R.id.txtLastRank)).setText(String.valueOf(GameData.currentPlayer.getLastWeeklyRanking()));
                } else if (type == 2) {
                    ((TextView) findViewById(R.id.txtLastRankHeader)).setText("رتبه روز قبل");
                    ((TextView) findViewById(R.id.txtLastRank)).setText(String.valueOf(GameData.currentPlayer.getLastDailyRanking()));
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the bitmap memory held by every listed player.
        clearPlayers();

        try {
            if (timer != null) {
                // cancel stops further ticks and purge drops the cancelled task; any exception
                // here is ignored.
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception ex) {}
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (players == null)
            players = new ArrayList<>();

        // Loads only while the list is empty, so restarting the activity keeps an already loaded
        // list, while a failed load is retried on the next start.
        if (players.size() == 0) {
            showProgress();
            new RankingsLoadTask().execute(false);
        }
    }

}
