/*
 * Lists friendship records in a RecyclerView in one of two modes: in pick mode, tapping an
 * activated friend hands that player's id back to the calling activity as a result; in manage
 * mode, rows show accept or decline buttons depending on who sent a pending request. Accepting and
 * deleting each run in an AsyncTask that posts to the server through ApiClient and parses a JSON
 * reply. On success, removeFriendAt drops the row from the shared friends list on the UI thread.
 * Each Friend holds two ids, and the other player is taken as friendId when playerId is the
 * current player's, otherwise playerId.
 */
package ir.weldetor.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import ir.weldetor.ApiClient;
import ir.weldetor.FriendsActivity;
import ir.weldetor.GameData;
import ir.weldetor.ProfileActivity;
import ir.weldetor.R;
import ir.weldetor.AppUtils;
import ir.weldetor.objects.Friend;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The same list that bindFriend reads and removeFriendAt shrinks; it is modified in place, so
     * the caller's list loses the removed entries too.
     */
    private List<Friend> friends;
    /**
     * Static, so one flag covers every instance; while it is true, pick-mode taps do nothing.
     */
    public static boolean busy;

    /**
     * Fixed at construction; bindFriend returns early in pick mode, so no accept, decline or
     * long-press listeners are set up for those rows.
     */
    private boolean pickMode;
    /**
     * Holds the id most recently picked, written just before it is put into the result intent as
     * oppId.
     */
    private int selectedId;

    public FriendAdapter(Context context, List<Friend> friends, boolean pickMode) {
        this.friends = friends;
        this.context = context;
        this.pickMode = pickMode;
    }

    /**
     * removes the item at the given position.
     *
     * @param position the item's index
     */
    public void removeFriendAt(final int position) {
        // A position at or past the end is ignored, so a request that finishes after the list has
        // shrunk removes nothing; both callers filter out negative values before calling.
        if (friends.size() <= position) {
            return;
        }
        // Listeners bound in bindFriend look up their row's position when tapped, so rows below a
        // removed one pass their new position.
        friends.remove(position);
        // Reports the single removal first so RecyclerView can animate it; the delayed full
        // refresh below then rebinds every row.
        notifyItemRemoved(position);
        //after the disappear animation is finished, repaints the whole view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FriendAdapter.this.notifyDataSetChanged();
            }
        }, 500);
    }

    /**
     * Asynchronous task to perform deletion requests.
     */
    private class DeleteFriendTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                // params[0] is the other player's id and params[1] the row position from
                // showDeleteDialog; the position is passed through so onPostExecute knows which
                // row to drop.
                return deleteFriend(params[0], params[1]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer deleted) {
            // null means the server answered but not with ok, and a negative value means the
            // request or parsing failed; both show the same alert and leave the row in place.
            if (deleted == null || deleted < 0) {
                AppUtils.showAlert(context, "مشکلی در حذف پیش آمد!");
                return;
            }
            removeFriendAt(deleted);
            if (context instanceof FriendsActivity) // the friends list also serves SelectFriendActivity
                ((FriendsActivity) context).showCounts();
        }
    }

    /**
     * Accepts a pending friend request off the UI thread, taking the same (id, position)
     * parameters as DeleteFriendTask; by the time onPostExecute removes the pending row, addFriend
     * has already appended the accepted Friend to FriendsActivity.allFriends.
     */
    private class AddFriendTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                return addFriend(params[0], params[1]);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer position) {
            if (position == null || position < 0) {
                AppUtils.showAlert(context, "مشکلی در تایید پیش آمد!");
                return;
            }
            removeFriendAt(position);
            ((FriendsActivity) context).showCounts();
        }
    }

    /**
     * requests the deletion of a friendship from the server.
     *
     * @param friendId the other player's id
     * @param position the item's index
     * @return the position on success, null if the server refused, -1 on error
     * @throws IOException
     */
    private Integer deleteFriend(Integer friendId, Integer position) throws IOException {
        try {
            // The friend id travels in the URL path, and the request body is null.
            String response = ApiClient.postWithToken("player/friend/delete/" + String.valueOf(friendId), null);
            JSONObject json = new JSONObject(response);
            // Both fields must equal ok, ignoring case; any other reply gives null, and a missing
            // field makes getString throw a JSONException, which the catch below turns into -1.
            return json.getString("main_result").toLowerCase().contentEquals("ok") && json.getString("main_message").toLowerCase().contentEquals("ok") ?
                    position : null;
        } catch (Exception e) {
            // Catching Exception means network failures also come back as -1 instead of escaping
            // as an IOException.
            return -1;
        }
    }

    /**
     * Returns position when main_result is ok, null for any other result, and -1 when the request
     * or JSON handling fails; unlike deleteFriend, main_message is not compared to ok but parsed
     * as the new Friend.
     */
    private Integer addFriend(Integer friendId, Integer position) throws IOException {
        try {
            String response = ApiClient.postWithToken("player/friend/add/" + String.valueOf(friendId), null);
            JSONObject json = new JSONObject(response);
            if (json.getString("main_result").toLowerCase().contentEquals("ok")) {
                Friend friend = Friend.fromJson(json.getJSONObject("main_message"));
                // The accepted friend is added before the position is returned, so the pending row
                // is removed only after the accepted copy is in the shared list.
                FriendsActivity.allFriends.add(friend);
                return position;
            }
            return null;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The delete request is sent only from the confirm button; cancel just closes the dialog, and
     * nothing changes.
     */
    private void showDeleteDialog(final Friend friend, final int position) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_confirm);

        ((TextView) dialog.findViewById(R.id.txtMessage)).setText("آیا از حذف مطمئن هستید؟");
        ((ImageButton) dialog.findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the other player's id. Example: a record with playerId 7 and friendId 12
                // deletes 12 when viewed by player 7, and deletes 7 when viewed by player 12.
                if (friend.getPlayerId() == GameData.currentPlayer.getId()) {
                    new DeleteFriendTask().execute(friend.getFriendId(), position);
                }
                else {
                    new DeleteFriendTask().execute(friend.getPlayerId(), position);
                }
                dialog.dismiss();
            }
        });
        ((ImageButton) dialog.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Fonts are applied after setContentView, once the dialog's views have been inflated.
        AppUtils.applyFontsToGroup((ViewGroup) dialog.findViewById(R.id.relativeLayout));
        dialog.show();
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFriendViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder always builds a FriendViewHolder.
        bindFriend((FriendViewHolder) holder, position);
    }

    public void bindFriend(FriendViewHolder holder, final int position) {
        final Friend friend = friends.get(position);
        holder.nameText.setText(friend.getUsername());
        holder.scoreText.setText(String.valueOf(friend.getScore()));
        holder.levelText.setText(String.valueOf(friend.getLevel()));
        // The default avatar is set before the optional bitmap, so a recycled row never keeps the
        // previous friend's photo when this friend has none.
        holder.photo.setImageResource(R.drawable.avatar_opponent);
        Bitmap bitmap = friend.getPhotoBitmap();
        if (bitmap != null) {
            holder.photo.setImageBitmap(bitmap);
        }

        if (pickMode) {
            holder.buttonsLayout.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.GONE);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) return;
                    if (!friend.isActivated()) {
                        AppUtils.showAlert(context, "هنوز با یکدیگر دوست نشده اید!");
                        return;
                    }

                    // Example: with current player 12, a record with playerId 12 and friendId 5
                    // returns 5, and one with playerId 5 and friendId 12 also returns 5.
                    selectedId = friend.getPlayerId() == GameData.currentPlayer.getId() ?
                            friend.getFriendId() : friend.getPlayerId();

                    ((Activity) context).setResult(Activity.RESULT_OK, ((Activity) context).getIntent().putExtra("oppId", selectedId));
                    ((Activity) context).finish();
                }
            });
            // Returns before the manage-mode buttons and listeners below are set up.
            return;
        }

        // Three cases: an activated friendship shows only decline; a pending request the current
        // player sent (playerId is theirs) shows decline so they can withdraw it; a pending
        // request sent to them (friendId is theirs) shows both accept and decline.
        if (friend.isActivated()) {
            holder.acceptButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.VISIBLE);
        } else if (friend.getPlayerId() == GameData.currentPlayer.getId()) {
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.VISIBLE);
            holder.declineButton.setImageResource(R.drawable.selector_btn_friend_decline);
        }
        else if (friend.getFriendId() == GameData.currentPlayer.getId()) {
            holder.buttonsLayout.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.VISIBLE);
            holder.declineButton.setImageResource(R.drawable.selector_btn_friend_decline);
        }

        // screen metrics are read here but not used further
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int columnWidth = metrics.widthPixels / 6;


        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The accept button is shown only when friendId is the current player's, so
                // playerId here is the sender being accepted.
                new AddFriendTask().execute(friend.getPlayerId(), friends.indexOf(friend));
            }
        });
        holder.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(friend, friends.indexOf(friend));
            }
        });
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // Uses the same other-player id choice as the delete dialog and pick mode.
                intent.putExtra("PlayerID", friend.getPlayerId() == GameData.currentPlayer.getId() ?
                        friend.getFriendId() : friend.getPlayerId());
                context.startActivity(intent);
            }
        });
        // Long-press deletion is offered only for activated friendships; a recycled row drops the
        // earlier friend's listener.
        if (friend.isActivated()) {
            holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteDialog(friend, friends.indexOf(friend));
                    return true;
                }
            });
        } else
            holder.rootView.setOnLongClickListener(null);
    }


    public FriendViewHolder createFriendViewHolder(ViewGroup parent, int viewType) {
        // Inflates with a null parent, so the row root's own layout_ attributes are not turned
        // into RecyclerView layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_friend, null);
        FriendViewHolder holder = new FriendViewHolder(view);

        // sizes the avatar, level and button areas relative to the measured row background
        holder.rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The second pass fixes the width at GameData.screenWidth and leaves the height free, so
        // the background's measured height follows from the full screen width; the layout params
        // below are set before the holder is first laid out.
        holder.rootView.measure(View.MeasureSpec.makeMeasureSpec(GameData.screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // rowHeight is the background height measured at exactly GameData.screenWidth pixels wide.
        double rowHeight = holder.background.getMeasuredHeight();

        // Example: rowHeight = 100 gives an avatar 150 wide and 110 high, an 80 by 80 level box, and
        // buttons 60 high.
        int avatarHeight = (int)(rowHeight * 1.1);
        holder.avatarLayout.getLayoutParams().width = (int)(avatarHeight * 1.37);
        holder.avatarLayout.getLayoutParams().height = avatarHeight;
        holder.levelLayout.getLayoutParams().width = (int)(rowHeight * 0.8);
        holder.levelLayout.getLayoutParams().height = (int)(rowHeight * 0.8);
        holder.buttonsLayout.getLayoutParams().height = (int)(rowHeight * 0.6);
        // Fonts are applied to the whole container once per holder, not on each bind.
        AppUtils.applyFontsToGroup(holder.container);
        return holder;
    }
}
