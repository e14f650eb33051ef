// Stand-in for MPAndroidChart's LargeValueFormatter (not served): shortens large numbers with
// k, m, b and t suffixes (1500 -> "1.5k", 56 -> "56").
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public class LargeValueFormatter implements IAxisValueFormatter {
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        double v = value;
        int i = 0;
        while (Math.abs(Math.round(v * 10) / 10.0) >= 1000 && i < SUFFIXES.length - 1) {
            v /= 1000;
            i++;
        }
        return new DecimalFormat("0.#").format(v) + SUFFIXES[i];
    }
}
