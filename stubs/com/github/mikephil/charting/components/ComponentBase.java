// Stands in for MPAndroidChart's chart components (the Description and the Legend of
// com.github.mikephil.charting.components), which no registry serves: a small replacement written from
// ProfileActivity, which only turns them off. The PieChart replacement draws neither.
package com.github.mikephil.charting.components;

public class ComponentBase {

    public void setEnabled(boolean enabled) {
    }
}
