package ir.weldetor;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * Pie chart value labels. The chart passes each value already turned into a percent of the sum, so
 * 66.6 is shown as "67%".
 */
public class PercentValueFormatter extends ValueFormatter {

    @Override
    public String getFormattedValue(float value) {
        return Math.round(value) + "%";
    }
}
