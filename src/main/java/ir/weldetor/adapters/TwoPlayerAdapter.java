package ir.weldetor.adapters;

import android.content.ClipData;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.weldetor.R;

import java.util.List;

public class TwoPlayerAdapter extends RecyclerView.Adapter<TwoPlayerAdapter.TwoPlayerViewHolder> {

    private List<ClipData.Item> items;
    OnItemClickListener listener;//this is our interface defined here


    public TwoPlayerAdapter(List<ClipData.Item> Items, OnItemClickListener listener) {
        items = Items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TwoPlayerViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final TwoPlayerViewHolder holder, final int position) {
        bindTwoPlayerView(holder, position);

    }

    public void bindTwoPlayerView(TwoPlayerViewHolder holder, int position) {
        // Positions 0 to 5 each map to one button image. Any position past 5 leaves the recycled
        // holder's previous image showing, so the list should hold at most six items.
        switch (position) {
            case 0:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_random);
                break;
            case 1:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_friend);
                break;
            case 2:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_random_300);
                break;
            case 3:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_random_1000);
                break;
            case 4:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_random_2500);
                break;
            case 5:
                holder.backgroundImage.setImageResource(R.drawable.btn_start_twoplayer_random_5000);
                break;
        }
    }

    public TwoPlayerViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        // Shares its row layout with LeagueModeAdapter, so both rely on imgGameBackground.
        // attachToRoot stays false because RecyclerView attaches rows itself.
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_select_game_twoplayer, parent, false);
        final TwoPlayerViewHolder viewHolder = new TwoPlayerViewHolder(itemView);
        // The listener is set once per created holder, not in onBindViewHolder, so recycling never
        // stacks listeners. viewHolder.getAdapterPosition() is evaluated on each click rather than captured here. A
        // null listener throws only when a row is clicked.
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

    class TwoPlayerViewHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundImage;

        public TwoPlayerViewHolder(View itemView) {
            super(itemView);
            backgroundImage = (ImageView) itemView.findViewById(R.id.imgGameBackground);
        }

    }
}
