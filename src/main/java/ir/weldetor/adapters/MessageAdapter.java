/*
 * Renders a chat history held in the list passed to the constructor, drawing the current player's
 * messages as sent rows and others' as received rows with a sender name, an avatar and profile
 * links. getItemCount, getItemViewType and onBindViewHolder all index that same list, so the
 * caller must notify the adapter after changing it. The view type computed for each position from
 * the sender's id picks both the layout that onCreateViewHolder inflates and the branch that
 * onBindViewHolder runs.
 */
package ir.weldetor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.weldetor.GameData;
import ir.weldetor.ProfileActivity;
import ir.weldetor.R;
import ir.weldetor.AppUtils;
import ir.weldetor.objects.ChatMessage;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;

    /**
     * Held by reference, so entries the caller adds appear once the adapter is notified.
     */
    private List<ChatMessage> messages;
    /**
     * Set once in the constructor and left at 0 when no player is loaded, so only messages with
     * player id 0 would then count as sent.
     */
    private int currentUserId;

    /**
     * viewHolder for a message sent by the current player.
     */
    private class SentViewHolder extends RecyclerView.ViewHolder {
        public TextView message;
        public TextView time;

        SentViewHolder(View root) {
            super(root);
            this.message = (TextView) root.findViewById(R.id.txtMessage);
            this.time = (TextView) root.findViewById(R.id.txtTime);
        }
    }

    /**
     * viewHolder for a message received from another player.
     */
    private class ReceivedViewHolder extends RecyclerView.ViewHolder {
        public TextView username;
        public TextView message;
        public TextView time;

        ImageView profileImage;

        public ReceivedViewHolder(View root) {
            super(root);
            this.username = (TextView) root.findViewById(R.id.txtUsername);
            this.message = (TextView) root.findViewById(R.id.txtMessage);
            this.time = (TextView) root.findViewById(R.id.txtTime);
            profileImage = (ImageView) root.findViewById(R.id.image_message_profile);
        }
    }


    public MessageAdapter(Context context, List<ChatMessage> data) {
        messages = data;
        this.context = context;

        if (GameData.currentPlayer != null) {
            currentUserId = GameData.currentPlayer.getId();
        }
    }


    @Override
    public int getItemCount() {
        // There is no null check, so the list given to the constructor must be non-null.
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        int userId = messages.get(position).getPlayerId();
        // Returns 1 for the sent layout and 2 for the received layout; onCreateViewHolder and
        // onBindViewHolder both switch on these same numbers.
        if (userId == currentUserId) return 1;
        else return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View view = null;

        // Fonts are applied once per inflated holder, because holders are reused across positions.
        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_social_sent, parent, false);
            viewHolder = new SentViewHolder(view);
            AppUtils.applyFonts(((SentViewHolder) viewHolder).message);
            AppUtils.applyFonts(((SentViewHolder) viewHolder).time);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_social_received, parent, false);
            viewHolder = new ReceivedViewHolder(view);
            AppUtils.applyFonts(((ReceivedViewHolder) viewHolder).username);
            AppUtils.applyFonts(((ReceivedViewHolder) viewHolder).message);
            AppUtils.applyFonts(((ReceivedViewHolder) viewHolder).time);
        }


        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {


        final ChatMessage message = messages.get(position);
        switch (viewHolder.getItemViewType()) {

            case 1:
                ((SentViewHolder) viewHolder).message.setText(message.getMessage());
                ((SentViewHolder) viewHolder).time.setText(message.formatTime());
                break;
            // Listeners are attached on every bind so a recycled holder opens the profile of the
            // sender now shown; message is final so the listeners can capture it.
            case 2:
                ((ReceivedViewHolder) viewHolder).username.setText(message.getPlayerName() + ":");
                ((ReceivedViewHolder) viewHolder).message.setText(message.getMessage());
                ((ReceivedViewHolder) viewHolder).time.setText(message.formatTime());


                //when touch on a user's name or photo, show the profile of that user
                ((ReceivedViewHolder) viewHolder).username.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        // ProfileActivity gets the sender's id under the key PlayerID.
                        intent.putExtra("PlayerID", message.getPlayerId());
                        context.startActivity(intent);
                    }
                });

                ((ReceivedViewHolder) viewHolder).profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProfileActivity.class);
                        intent.putExtra("PlayerID", message.getPlayerId());
                        context.startActivity(intent);
                    }
                });

                //if a message is from the same user as the previous message it shouldn't show the username or image.
                if (position>0 && messages.get(position - 1).getPlayerId() == message.getPlayerId()){
                    ((ReceivedViewHolder) viewHolder).username.setVisibility(View.GONE);
                    ((ReceivedViewHolder) viewHolder).profileImage.setVisibility(View.INVISIBLE);
                }

                else {
                    // Visibility is reset because a recycled holder may have been hidden by the
                    // grouping branch for an earlier position, and the default avatar comes before
                    // the optional bitmap so no previous picture remains. Example: senders A, A, B
                    // at positions 0 to 2 give position 1 a hidden name and a blank avatar that
                    // keeps its space, while position 2 shows both.
                    ReceivedViewHolder avatarReceivedHolder = (ReceivedViewHolder) viewHolder;
                    avatarReceivedHolder.username.setVisibility(View.VISIBLE);
                    avatarReceivedHolder.profileImage.setVisibility(View.VISIBLE);
                    avatarReceivedHolder.profileImage.setImageResource(R.drawable.avatar_opponent);
                    Bitmap bitmap = message.getAvatarBitmap();
                    if (bitmap != null) {
                        avatarReceivedHolder.profileImage.setImageBitmap(bitmap);
                    }

                }




                break;
        }
    }

}
