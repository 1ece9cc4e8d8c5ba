/*
 * Caches the views of a league row once per holder. LeagueAdapter's binds can then set text,
 * images and click handling without searching again, and its createHolder can resize the avatar
 * and level blocks through their layout params.
 */
package ir.weldetor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.R;

public class LeagueViewHolder extends RecyclerView.ViewHolder {
    /**
     * background is both the rank-coloured image and the view whose measured height sizes the
     * other blocks.
     */
    public ImageView background, photo;
    public TextView name, score, time, rank, level;
    /**
     * createHolder gives avatarLayout and levelLayout explicit pixel sizes; root is the group that
     * fonts are applied to.
     */
    public RelativeLayout root, avatarLayout, levelLayout;
    public View itemView;

    public LeagueViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        background = itemView.findViewById(R.id.imgLeagueBackground);
        root = itemView.findViewById(R.id.relativeLayout);
        photo = itemView.findViewById(R.id.imgPhoto);
        name = itemView.findViewById(R.id.txtName);
        score = itemView.findViewById(R.id.txtScore);
        time = itemView.findViewById(R.id.txtTime);
        rank = itemView.findViewById(R.id.txtRank);
        level = itemView.findViewById(R.id.txtLevel);

        avatarLayout = itemView.findViewById(R.id.relativeAvatar);
        levelLayout = itemView.findViewById(R.id.relativeLevel);
    }
}
