// Stand-in for MPAndroidChart's IndexAxisValueFormatter (not served): the label at the value's
// rounded index, or "" outside the labels.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public class IndexAxisValueFormatter implements IAxisValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // Rounds 2.6 to label 3, where MPAndroidChart returns "" for non-whole values.
        int index = Math.round(value);
        return index >= 0 && index < values.length ? values[index] : "";
    }
}
