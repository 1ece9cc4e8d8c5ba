/*
 * Lists league participants from GameInfoGeneralInfo entries, one row each with name, rank, answer
 * time, level, score and avatar. createHolder sizes the avatar and level blocks once from the
 * background's height measured at screen width. bindLeague fills the texts and picks a background
 * by rank. Tapping a row opens ProfileActivity with that participant's player ID, except on the
 * user's own row, which is found by comparing with GameData.currentPlayer.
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
import ir.weldetor.objects.GameInfoGeneralInfo;

import java.util.List;

public class LeagueAdapter extends RecyclerView.Adapter {

    private List<GameInfoGeneralInfo> infos;
    private Context context;

    public LeagueAdapter(Context context, List<GameInfoGeneralInfo> infos) {
        this.infos = infos;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return infos.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindLeague((LeagueViewHolder) holder, position);
    }

    public void bindLeague(LeagueViewHolder holder, final int position) {
        // Final so the click listener can read this entry's player ID at tap time.
        final GameInfoGeneralInfo info = infos.get(position);

        holder.name.setText(info.getUsername());
        holder.rank.setText(String.valueOf(info.getRank()));
        holder.time.setText(String.valueOf(info.getAnswerTime()));
        holder.level.setText(String.valueOf(info.getLevel()));

        // The default avatar is set first, so a recycled row does not keep a previous entry's
        // bitmap when this entry has none.
        holder.photo.setImageResource(R.drawable.avatar_opponent);

        Bitmap photo = info.getPhoto();
        if (photo != null)
            holder.photo.setImageBitmap(photo);

        holder.score.setText(String.valueOf(info.getCurrentScore()));

        // Ranks 1, 2 and 3 get gold, silver and bronze backgrounds; every other rank, including
        // zero or negatives, gets the plain ranking background.
        if (info.getRank() == 1)
            holder.background.setImageResource(R.drawable.bg_league_gold);
        else if (info.getRank() == 2)
            holder.background.setImageResource(R.drawable.bg_league_silver);
        else if (info.getRank() == 3)
            holder.background.setImageResource(R.drawable.bg_league_bronze);
        else
            holder.background.setImageResource(R.drawable.bg_ranking);


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GameData.currentPlayer is read at tap time, not bind time, so the comparison
                // uses whoever is the current player at the moment of the tap.
                if (info.getPlayerId() != GameData.currentPlayer.getId()) {
                    Intent intent = new Intent(context, ProfileActivity.class);
                    // The PlayerID extra carries the participant's player ID to the profile
                    // screen.
                    intent.putExtra("PlayerID", info.getPlayerId());
                    context.startActivity(intent);
                }
            }
        });
    }

    public LeagueViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_league, parent, false);
        LeagueViewHolder holder = new LeagueViewHolder(view);

        // Measures at exactly GameData.screenWidth pixels wide, with unbounded height, to get the
        // background's natural height.
        holder.itemView.measure(0, 0);
        holder.itemView.measure(
                View.MeasureSpec.makeMeasureSpec(GameData.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = holder.background.getMeasuredHeight();

        // Example: a background of 100 px gives height 110 and width (int)(110 × 1.37) = 150, so
        // the avatar block is 150 × 110 px.
        height = (int) (height * 1.1);
        double ratio = 1370.0 / 1000;
        int width = (int) (height * ratio);
        holder.avatarLayout.getLayoutParams().width = width;
        holder.avatarLayout.getLayoutParams().height = height;

        // The level block is a square half the unscaled background height, from the raw
        // measurement rather than the 1.1-scaled one, so 100 px gives 50 × 50.
        height = (int) (holder.background.getMeasuredHeight() * 0.5);
        holder.levelLayout.getLayoutParams().width = height;
        holder.levelLayout.getLayoutParams().height = height;

        AppUtils.applyFontsToGroup(holder.root);

        return holder;
    }
}
