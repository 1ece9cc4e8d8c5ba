/*
 * Shows Invitation records as simple rows, each with a label and a relative time. The label is the
 * invitation's username when it carries a positive introducer player ID, and its code otherwise.
 * createHolder builds each holder once and applies fonts, and bindInvite fills it for each
 * position.
 */
package ir.weldetor.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.weldetor.R;
import ir.weldetor.AppUtils;
import ir.weldetor.objects.Invitation;

import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter {

    private List<Invitation> items;
    private Context context;

    public InviteAdapter(Context context, List<Invitation> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder returns an InviteViewHolder.
        bindInvite((InviteViewHolder) holder, position);
    }

    public void bindInvite(InviteViewHolder holder, int position) {
        Invitation invitation = items.get(position);

        // An introducer ID of zero or less falls back to showing the invitation's code.
        if (invitation.getIntroducerPlayerId() > 0)
            holder.code.setText(String.valueOf(invitation.getUsername()));
        else
            holder.code.setText(invitation.getCode());

        holder.time.setText(invitation.getTimeAgoText());
    }

    public InviteViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_invite_giftcode, null);
        InviteViewHolder holder = new InviteViewHolder(view);

        AppUtils.applyFontsToGroup(holder.root);

        return holder;
    }

}
