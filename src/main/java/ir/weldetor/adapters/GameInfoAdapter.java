/*
 * Binds a list of GameInfo records to two-player game rows in a RecyclerView, and draws each row
 * as either a round-based match or a league entry depending on the record's flags. createHolder
 * inflates the row once and sizes its score block from the measured background height.
 * bindGameInfo then resets and fills the views for each position. Both branches compare each
 * participant's player ID with GameData.currentPlayer to tell the user's own entry from the
 * others. A tap, when online, stores the record in the shared GameData.currentGameInfo before
 * starting GameInfoActivity, and only the league flag travels as an intent extra.
 */
package ir.weldetor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.weldetor.GameData;
import ir.weldetor.GameInfoActivity;
import ir.weldetor.R;
import ir.weldetor.SoundManager;
import ir.weldetor.AppUtils;
import ir.weldetor.objects.GameInfo;
import ir.weldetor.objects.GameInfoGeneralInfo;

import java.util.List;

public class GameInfoAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference as passed in; getItemCount and every bind read it directly.
     */
    private List<GameInfo> games;
    /**
     * Used only by the click listener, to check connectivity and to start GameInfoActivity.
     */
    private Context context;

    public GameInfoAdapter(Context context, List<GameInfo> games) {
        this.games = games;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return games.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder is the only source of holders and it returns a
        // GameInfoViewHolder.
        bindGameInfo((GameInfoViewHolder) holder, position);
    }

    /**
     * Rows are recycled, so the turn colour and visibility and the stage visibility are reset here
     * before the branches below change them.
     */
    public void bindGameInfo(GameInfoViewHolder holder, int position) {
        // Final so the anonymous click listener below can capture this row's record.
        final GameInfo gameInfo = games.get(position);

        holder.turn.setText(gameInfo.getTurnStatus());
        holder.turn.setTextColor(Color.BLACK);
        holder.turn.setVisibility(View.VISIBLE);

        holder.stage.setVisibility(View.VISIBLE);

        // A finished game shows an end label in place of the remaining time and hides the turn
        // text. Finish type 2 gets a label of its own, and every other finished type shares the
        // second label.
        if (gameInfo.isFinished()) {
            if (gameInfo.getFinishType() == 2)
                holder.time.setText("وقت تمام شد");
            else
                holder.time.setText("بازی تمام شد");
            holder.turn.setVisibility(View.INVISIBLE);
        } else {
            holder.time.setText(gameInfo.getTimeRemainingText());
            // Only the user's own turn recolours the turn text to the red ARGB value; otherwise it
            // stays the black set above.
            if (gameInfo.isMyTurn())
                holder.turn.setTextColor(Color.parseColor("#FFC10609"));
        }

        // Round-based is checked first, so a record flagged both round-based and league is drawn
        // as round-based. A record with neither flag does not touch the stage, names, scores,
        // photo or layouts.
        if (gameInfo.isRoundBased()) {
            holder.stage.setText(gameInfo.getRoundText());
            holder.photo.setImageResource(R.drawable.avatar_opponent);

            // The user's own entry fills score1 with its visible score. Every other entry
            // overwrites score2, the name and the photo, so with several opponents the last one in
            // the list wins. The opponent score comes from getCurrentHiddenScore, not
            // getCurrentScore. If currentPlayer is null, every entry is treated as an opponent.
            for (GameInfoGeneralInfo info : gameInfo.getGeneralInfo()) {
                if (GameData.currentPlayer != null && info.getPlayerId() == GameData.currentPlayer.getId())
                    holder.score1.setText(String.valueOf(info.getCurrentScore()));
                else {
                    holder.score2.setText(String.valueOf(info.getCurrentHiddenScore()));
                    holder.name.setText(info.getUsername());

                    // When the opponent has no bitmap, the default avatar set above stays.
                    Bitmap photo = info.getPhoto();
                    if (photo != null)
                        holder.photo.setImageBitmap(photo);
                }
            }

            // Runs after the loop so it overrides what the loop wrote. With a single entry the
            // loop may never reach the opponent fields, so they are reset here to zero, the
            // waiting label and the default avatar.
            if (gameInfo.getGeneralInfo().size() == 1) {
                //بازی در انتظار حریف
                holder.score2.setText("0");
                holder.name.setText("منتظر حریف");
                holder.photo.setImageResource(R.drawable.avatar_opponent);
            }

            // Round-based rows show the two-score block and hide the league score; the league
            // branch does the reverse.
            holder.scoresLayout.setVisibility(View.VISIBLE);
            holder.leagueScoreLayout.setVisibility(View.GONE);
        } else if (gameInfo.isLeague()) {
            holder.stage.setText("لیگ");

            // While a league is running the stage label is hidden. Once it is finished the label
            // stays visible and is replaced with the user's placing below.
            if (!gameInfo.isFinished())
                holder.stage.setVisibility(View.GONE);

            holder.photo.setImageResource(R.drawable.avatar_league);

            // Only the user's own entry is used, and the loop breaks on it. If that entry is
            // absent, the league score and name are left as they were.
            for (GameInfoGeneralInfo info : gameInfo.getGeneralInfo()) {
                if (GameData.currentPlayer != null && info.getPlayerId() == GameData.currentPlayer.getId()) {
                    holder.leagueScore.setText(String.valueOf(info.getCurrentScore()));
                    holder.name.setText("رتبه: " + String.valueOf(info.getRank()));

                    if (gameInfo.isFinished()) {
                        // Ranks 1 to 8 each get their own placing label; any other rank keeps the
                        // league label set above.
                        switch (info.getRank()) {
                            case 1:
                                holder.stage.setText("مقام اول");
                                break;
                            case 2:
                                holder.stage.setText("مقام دوم");
                                break;
                            case 3:
                                holder.stage.setText("مقام سوم");
                                break;
                            case 4:
                                holder.stage.setText("مقام چهارم");
                                break;
                            case 5:
                                holder.stage.setText("مقام پنجم");
                                break;
                            case 6:
                                holder.stage.setText("مقام ششم");
                                break;
                            case 7:
                                holder.stage.setText("مقام هفتم");
                                break;
                            case 8:
                                holder.stage.setText("مقام هشتم");
                                break;
                        }
                    }
                    break;
                }
            }

            holder.scoresLayout.setVisibility(View.GONE);
            holder.leagueScoreLayout.setVisibility(View.VISIBLE);
        }

        // A count of zero or less hides the badge.
        if (gameInfo.getNewChatCount() > 0) {
            holder.chatCountLayout.setVisibility(View.VISIBLE);
            holder.chatCount.setText(String.valueOf(gameInfo.getNewChatCount()));
        } else
            holder.chatCountLayout.setVisibility(View.GONE);

        // A new listener is set on each bind, replacing the one left from the row's previous
        // record.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps are ignored entirely: no sound and no navigation.
                if (!AppUtils.isOnline(context))
                    return;

                SoundManager.playSound(SoundManager.Sound.Buttons);

                Intent intent = new Intent(context, GameInfoActivity.class);
                intent.putExtra("isLeague", gameInfo.isLeague());
                // FLAG_ACTIVITY_CLEAR_TOP reuses a GameInfoActivity already in the task and
                // finishes the activities above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Assigned before startActivity so the shared field already holds this record when
                // the activity is launched.
                GameData.currentGameInfo = gameInfo;
                context.startActivity(intent);
            }
        });

        holder.type.setText(gameInfo.getGameTypeName());
    }

    /**
     * Runs once per holder, not once per bind, so the score-block size is computed a single time
     * and reused for every record the row later shows.
     */
    public GameInfoViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_game_twoplayer, parent, false);
        GameInfoViewHolder holder = new GameInfoViewHolder(view);

        // The row is measured at exactly GameData.screenWidth pixels wide, with unbounded height,
        // to read the background's natural height.
        holder.itemView.measure(0, 0);
        holder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(GameData.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: a background measured at 100 px gives height 110 and width (int)(110 × 2.11) =
        // 232, so the score block is fixed at 232 × 110 px.
        int height = (int) (holder.background.getMeasuredHeight() * 1.1);
        double ratio = 2.11;
        int width = (int) (height * ratio);

        holder.scoreLayout.getLayoutParams().width = width;
        holder.scoreLayout.getLayoutParams().height = height;

        // Fonts are applied once to the whole row here, so binds do not reapply them.
        AppUtils.applyFonts(holder.root);

        return holder;
    }
}
