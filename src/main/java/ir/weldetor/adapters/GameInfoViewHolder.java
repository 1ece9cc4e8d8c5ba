/*
 * Holds direct references to the views of a game row, looked up once when the holder is created.
 * GameInfoAdapter can then set text, images, visibility and sizes on every bind without searching
 * the view hierarchy again.
 */
package ir.weldetor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.R;

public class GameInfoViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout root;
    /**
     * The adapter reads background only for its measured height, when it sizes the score block.
     */
    public ImageView photo, background;
    /**
     * score1 holds the user's own score and score2 the opponent's; league rows use leagueScore
     * instead.
     */
    public TextView name, stage, turn, score1, score2, leagueScore, time, type,
            chatCount;
    public RelativeLayout timeLayout, scoreLayout, chatCountLayout;
    public LinearLayout scoresLayout, leagueScoreLayout;
    /**
     * Stores the same view that is passed to the superclass constructor.
     */
    public View itemView;

    public GameInfoViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        // Each lookup returns null if the inflated layout lacks that ID, which then surfaces as a
        // NullPointerException on first use in the adapter.
        root = itemView.findViewById(R.id.relativeLayout);
        photo = itemView.findViewById(R.id.imgPhoto);
        name = itemView.findViewById(R.id.txtName);
        stage = itemView.findViewById(R.id.txtStage);
        turn = itemView.findViewById(R.id.txtTurn);
        score1 = itemView.findViewById(R.id.txtScore1);
        score2 = itemView.findViewById(R.id.txtScore2);
        leagueScore = itemView.findViewById(R.id.txtLeagueScore);
        time = itemView.findViewById(R.id.txtTime);
        type = itemView.findViewById(R.id.txtType);
        timeLayout = itemView.findViewById(R.id.relativeTime);
        scoresLayout = itemView.findViewById(R.id.linearScores);
        leagueScoreLayout = itemView.findViewById(R.id.linearLeagueScore);
        scoreLayout = itemView.findViewById(R.id.relativeScore);
        chatCountLayout = itemView.findViewById(R.id.relativeChatCount);
        chatCount = itemView.findViewById(R.id.txtChatCount);
        background = itemView.findViewById(R.id.imgGameBackground);
    }
}
