package ir.weldetor.adapters;

import android.content.ClipData;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.weldetor.R;

import java.util.List;

/**
 * Rows of the main screen's league dialog: one start button per league mode (150 and 1000 coins).
 * A tap reports the row's position to the listener.
 */
public class LeagueModeAdapter extends RecyclerView.Adapter<LeagueModeAdapter.LeagueModeViewHolder> {

    private List<ClipData.Item> items;
    OnItemClickListener listener;//this is our interface defined here


    public LeagueModeAdapter(List<ClipData.Item> Items, OnItemClickListener listener) {
        // The list is kept by reference and must be non-null, since getItemCount reads its size.
        // Item contents are never read.
        items = Items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public LeagueModeViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final LeagueModeViewHolder holder, final int position) {
        bindLeagueView(holder, position);
    }

    /**
     * Only positions 0 and 1 set an image. A recycled holder at any later position keeps the image
     * it showed before.
     */
    public void bindLeagueView(LeagueModeViewHolder holder, int position) {
        switch (position) {
            case 0:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_league_150);
                break;
            case 1:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_league_1000);
                break;

        }
    }

    public LeagueModeViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent still
        // supplies layout params, and this layout must contain imgGameBackground.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_select_game_twoplayer, parent, false);
        final LeagueModeViewHolder viewHolder = new LeagueModeViewHolder(itemView);
        // The listener is attached once per created holder, not per bind, so recycled rows never
        // stack listeners. viewHolder.getAdapterPosition() is read at click time, not when the holder is built.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, viewHolder.getAdapterPosition()); // <- fire the event
            }
        });
        return viewHolder;
    }


    public interface OnItemClickListener { //this is how we make a click event pass
        void onItemClick(View v, int position);

    }

    class LeagueModeViewHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundImage;

        public LeagueModeViewHolder(View itemView) {
            super(itemView);
            backgroundImage = (ImageView) itemView.findViewById(R.id.imgGameBackground);
        }


    }
}
