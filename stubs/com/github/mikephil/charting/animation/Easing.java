// Stands in for MPAndroidChart's Easing (com.github.mikephil.charting.animation), which no registry
// serves: a small replacement written from ProfileActivity. Each option is the interpolator of the chart's
// animation.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    public enum EasingOption implements TimeInterpolator {
        EaseInOutQuad;

        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t);
        }
    }
}
