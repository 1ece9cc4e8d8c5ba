// Stands in for the azoft carousel layout manager (com.azoft.carousellayoutmanager), which no registry
// serves: a small replacement written from MainActivity. It lays the items out in one row (or column),
// one item size apart, with the scrolled-to item in the centre, and hands each child with its distance
// from the centre (in items) to the PostLayoutListener.
package com.azoft.carousellayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface PostLayoutListener {
        void transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    private final int orientation;
    private PostLayoutListener postLayoutListener;
    // The width (or height) of the first item: the distance between two item centres.
    private int itemSize;
    // Pixels scrolled; 0 has item 0 in the centre.
    private int scroll;

    /** circleLayout (an endless ring) is false at every caller; this replacement lays out a plain row. */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    /** The position of the item nearest to the centre. */
    public int getCenterItemPosition() {
        return itemSize == 0 ? 0 : Math.round(scroll / (float) itemSize);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == VERTICAL;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    @Override
    public void scrollToPosition(int position) {
        scroll = position * itemSize;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int distance = position * itemSize - scroll;
        recyclerView.smoothScrollBy(orientation == HORIZONTAL ? distance : 0, orientation == VERTICAL ? distance : 0);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (itemSize == 0) {
            View first = recycler.getViewForPosition(0);
            addView(first);
            measureChildWithMargins(first, 0, 0);
            itemSize = orientation == HORIZONTAL ? getDecoratedMeasuredWidth(first) : getDecoratedMeasuredHeight(first);
            detachAndScrapView(first, recycler);
        }
        scroll = Math.max(0, Math.min(scroll, (state.getItemCount() - 1) * itemSize));
        fill(recycler, state);
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(scroll + delta, (state.getItemCount() - 1) * itemSize));
        delta = target - scroll;
        scroll = target;
        fill(recycler, state);
        return delta;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        boolean horizontal = orientation == HORIZONTAL;
        int extent = horizontal ? getWidth() : getHeight();
        for (int i = 0; i < state.getItemCount(); i++) {
            int center = extent / 2 + i * itemSize - scroll;
            if (center + itemSize < 0 || center - itemSize > extent) {
                continue;
            }
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = getDecoratedMeasuredWidth(child), height = getDecoratedMeasuredHeight(child);
            int left = horizontal ? center - width / 2 : (getWidth() - width) / 2;
            int top = horizontal ? (getHeight() - height) / 2 : center - height / 2;
            layoutDecorated(child, left, top, left + width, top + height);
            if (postLayoutListener != null) {
                postLayoutListener.transformChild(child, itemSize == 0 ? 0 : (i * itemSize - scroll) / (float) itemSize, orientation);
            }
        }
        if (!state.isPreLayout()) {
            for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
                recycler.recycleView(holder.itemView);
            }
        }
    }
}
