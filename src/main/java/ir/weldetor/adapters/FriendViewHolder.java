/*
 * Holds one friend row's views, looked up once from the list_friend layout so FriendAdapter can
 * size them in createFriendViewHolder and fill them in bindFriend without repeated findViewById
 * calls.
 */
package ir.weldetor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.R;

public class FriendViewHolder extends RecyclerView.ViewHolder {
    /**
     * Kept as the row root because FriendAdapter attaches tap and long-press listeners to the
     * whole row.
     */
    public View rootView;
    public RelativeLayout container;
    public ImageView background, photo;
    public TextView nameText, scoreText, levelText;
    public LinearLayout buttonsLayout;
    public ImageButton acceptButton, declineButton;
    /**
     * Sized by FriendAdapter.createFriendViewHolder from the measured background height rather
     * than by the layout alone.
     */
    public RelativeLayout avatarLayout, levelLayout;

    public FriendViewHolder(View root) {
        super(root);
        this.rootView = root;
        container = (RelativeLayout) root.findViewById(R.id.relativeLayout);
        background = (ImageView) root.findViewById(R.id.imgFriendBackground);
        photo = (ImageView) root.findViewById(R.id.imgPhoto);
        nameText = (TextView) root.findViewById(R.id.txtName);
        scoreText = (TextView) root.findViewById(R.id.txtScore);
        levelText = (TextView) root.findViewById(R.id.txtLevel);
        buttonsLayout = (LinearLayout) root.findViewById(R.id.linearButtons);
        acceptButton = (ImageButton) root.findViewById(R.id.btnAccept);
        declineButton = (ImageButton) root.findViewById(R.id.btnDecline);
        avatarLayout = (RelativeLayout) root.findViewById(R.id.relativeAvatar);
        levelLayout = (RelativeLayout) root.findViewById(R.id.relativeLevel);
    }
}
