/*
 * Keeps the three views of an invitation row that InviteAdapter fills: the root for fonts, and the
 * code and time labels.
 */
package ir.weldetor.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.weldetor.R;

public class InviteViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout root;
    /**
     * code shows either the username or the invitation code, depending on the introducer ID.
     */
    public TextView code, time;
    public View itemView;

    public InviteViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        root = itemView.findViewById(R.id.relativeLayout);
        code = itemView.findViewById(R.id.txtCode);
        time = itemView.findViewById(R.id.txtTime);
    }
}
