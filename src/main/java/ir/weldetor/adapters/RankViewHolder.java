/*
 * Holds the views of one ranking row, looked up once by id when the holder is built so later code
 * can set a row's name, level, score, rank, photo and backgrounds directly without searching the
 * layout again. rootView keeps the inflated row itself.
 */
package ir.weldetor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.R;

public class RankViewHolder extends RecyclerView.ViewHolder {

    public TextView nameText, levelText, scoreText, rankText;
    public ImageView photo, rankBackground;
    public RelativeLayout levelLayout, container, avatarLayout;
    public View rootView;

    public RankViewHolder(View v) {
        super(v);
        rootView = v;
        // Each cast assumes the view type in the row layout; a mismatch throws ClassCastException
        // as soon as the holder is created.
        rankBackground = (ImageView) v.findViewById(R.id.imgRankBackground);
        container = (RelativeLayout) v.findViewById(R.id.relativeLayout);
        photo = (ImageView) v.findViewById(R.id.imgPhoto);
        nameText = (TextView) v.findViewById(R.id.txtName);
        scoreText = (TextView) v.findViewById(R.id.txtScore);
        levelText = (TextView) v.findViewById(R.id.txtLevel);
        rankText = (TextView) v.findViewById(R.id.txtRank);
        avatarLayout = (RelativeLayout) v.findViewById(R.id.relativeAvatar);
        levelLayout = (RelativeLayout) v.findViewById(R.id.relativeLevel);

    }
}
