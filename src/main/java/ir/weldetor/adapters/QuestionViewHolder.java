/*
 * Caches a question row's views once per holder, so on each bind QuestionAdapter can switch
 * between the review-status block and the edit and delete buttons by changing visibility alone.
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

public class QuestionViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout root;
    public ImageView background;
    public TextView text, type, time, coinCount;
    /**
     * These are the two optional blocks: the adapter hides both at the start of every bind and
     * then shows at most one of them.
     */
    public LinearLayout coinCountLayout, buttonsLayout;
    /**
     * A row bound in button mode gives these buttons fresh listeners that capture that row's
     * question.
     */
    public ImageButton editButton, deleteButton;
    public View itemView;

    public QuestionViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        root = itemView.findViewById(R.id.relativeLayout);
        background = itemView.findViewById(R.id.imgQuestionBackground);
        text = itemView.findViewById(R.id.txtText);
        type = itemView.findViewById(R.id.txtType);
        time = itemView.findViewById(R.id.txtTime);
        coinCount = itemView.findViewById(R.id.txtCoinCount);
        coinCountLayout = itemView.findViewById(R.id.linearCoinCount);
        buttonsLayout = itemView.findViewById(R.id.linearButtons);
        editButton = itemView.findViewById(R.id.btnEdit);
        deleteButton = itemView.findViewById(R.id.btnDelete);
    }
}
