// Stands in for MPAndroidChart's ValueFormatter (com.github.mikephil.charting.formatter), which no
// registry serves: a small replacement written from its callers (ProfileActivity, PercentValueFormatter).
// It turns a slice's value into the text the chart draws.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
