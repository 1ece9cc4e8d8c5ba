// Stands in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting.utils), which no registry
// serves: a small replacement written from ProfileActivity. MATERIAL_COLORS are four material colours
// (green, amber, red, blue).
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] MATERIAL_COLORS = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336, 0xFF2196F3};
}
