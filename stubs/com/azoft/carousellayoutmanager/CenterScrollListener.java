// Stands in for the azoft carousel's CenterScrollListener (com.azoft.carousellayoutmanager), which no
// registry serves: a small replacement written from MainActivity. When a scroll stops between two items,
// it scrolls on until the nearest item is in the centre.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;

public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager instanceof CarouselLayoutManager) {
            recyclerView.smoothScrollToPosition(((CarouselLayoutManager) layoutManager).getCenterItemPosition());
        }
    }
}
