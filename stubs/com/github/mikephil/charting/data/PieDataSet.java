// Stands in for MPAndroidChart's PieDataSet (com.github.mikephil.charting.data), which no registry
// serves: a small replacement written from ProfileActivity. The slices and their colours, used in turn
// (the data set's label is not drawn).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private int[] colors = {Color.GRAY};

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    /** The colour of the slice at index; the colours repeat when there are more slices. */
    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
