/*
 * Shows a ranking of Player records, one row each with name, overall rank, level, score and
 * avatar. The score column depends on rankingType, fixed at construction: getScore for 0,
 * getWeeklyScore for 1, getDailyScore for 2. The user's own row gets a distinct background and
 * ignores taps, while any other row opens ProfileActivity for that player. createHolder sizes the
 * avatar and level blocks once from the background height measured at screen width.
 */
package ir.weldetor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.weldetor.GameData;
import ir.weldetor.ProfileActivity;
import ir.weldetor.R;
import ir.weldetor.AppUtils;
import ir.weldetor.objects.Player;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter {

    private List<Player> players;
    private Context context;
    /**
     * Chosen once per adapter; any value other than 0, 1 or 2 leaves the score text untouched on
     * bind.
     */
    private int rankingType;

    public RankingAdapter(Context context, List<Player> players, int rankingType) {
        this.players = players;
        this.context = context;
        this.rankingType = rankingType;
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRanking((RankViewHolder) holder, position);
    }

    public void bindRanking(RankViewHolder holder, final int position) {
        final Player player = players.get(position);

        holder.nameText.setText(player.getUsername());
        // Overall ranking is shown whatever the rankingType, so only the score column changes
        // between ranking types.
        holder.rankText.setText(String.valueOf(player.getOverallRanking()));
        holder.levelText.setText(String.valueOf(player.getLevel()));

        // The default avatar is set first, so a recycled row does not keep a previous player's
        // bitmap when this one has none.
        holder.photo.setImageResource(R.drawable.avatar_opponent);

        Bitmap photoBitmap = player.getPhotoBitmap();
        if (photoBitmap != null)
            holder.photo.setImageBitmap(photoBitmap);

        if (rankingType == 0)
            holder.scoreText.setText(String.valueOf(player.getScore()));
        else if (rankingType == 1)
            holder.scoreText.setText(String.valueOf(player.getWeeklyScore()));
        else if (rankingType == 2)
            holder.scoreText.setText(String.valueOf(player.getDailyScore()));

        // Compared with GameData.currentPlayer at bind time; the listener below compares again at
        // tap time.
        if (player.getId() == GameData.currentPlayer.getId())
            holder.rankBackground.setImageResource(R.drawable.bg_ranking_me);
        else
            holder.rankBackground.setImageResource(R.drawable.bg_ranking);

        // The listener goes on rootView, the same view that createHolder measures.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (player.getId() != GameData.currentPlayer.getId()) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    intent.putExtra("PlayerID", player.getId());
                    context.startActivity(intent);
                }
            }
        });
    }

    public RankViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_ranking, null);
        RankViewHolder holder = new RankViewHolder(view);

        // Measures at exactly GameData.screenWidth pixels wide, with unbounded height, to read
        // the background's natural height.
        holder.rootView.measure(0, 0);
        holder.rootView.measure(
                View.MeasureSpec.makeMeasureSpec(GameData.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = holder.rankBackground.getMeasuredHeight();

        // Example: a background of 100 px gives height 110 and width (int)(110 × 1.37) = 150, the
        // same ratio that LeagueAdapter writes as 1370.0 / 1000.
        height = (int) (height * 1.1);
        int width = (int) (height * 1.37);
        holder.avatarLayout.getLayoutParams().width = width;
        holder.avatarLayout.getLayoutParams().height = height;

        // The level block is a square 0.8 of the unscaled background height, so 100 px gives 80 ×
        // 80.
        height = (int) (holder.rankBackground.getMeasuredHeight() * 0.8);
        holder.levelLayout.getLayoutParams().width = height;
        holder.levelLayout.getLayoutParams().height = height;

        AppUtils.applyFontsToGroup(holder.container);

        return holder;
    }
}
