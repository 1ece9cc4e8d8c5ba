// Stands in for the azoft carousel's CarouselZoomPostLayoutListener (com.azoft.carousellayoutmanager),
// which no registry serves: a small replacement written from MainActivity. The centre item is drawn at
// full size, its neighbours smaller with their distance from the centre.
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener implements CarouselLayoutManager.PostLayoutListener {

    @Override
    public void transformChild(View child, float itemPositionToCenterDiff, int orientation) {
        float scale = 1f - 0.3f * Math.min(1f, Math.abs(itemPositionToCenterDiff));
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
