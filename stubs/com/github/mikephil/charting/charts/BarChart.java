// Stand-in for MPAndroidChart's BarChart (not served): a bar chart view (see BarLineChartBase)
// that can place the bars of its data sets side by side in groups.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public BarData getBarData() {
        return getData();
    }

    /**
     * Moves the i-th entry of every data set into group i: groups start at fromX and are
     * (barWidth + barSpace) * sets + groupSpace wide; within a group the sets follow each other.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With no data set, getData() is null and this throws NullPointerException, unlike the
        // library, which throws a RuntimeException asking for data to be set before grouping.
        BarData data = getData();
        float barWidth = data.getBarWidth();
        int sets = data.getDataSetCount();
        float groupWidth = (barWidth + barSpace) * sets + groupSpace;
        for (int s = 0; s < sets; s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float x = fromX + i * groupWidth + groupSpace / 2 + s * (barWidth + barSpace)
                        + (barWidth + barSpace) / 2;
                set.getEntryForIndex(i).setX(x);
            }
        }
        data.notifyDataChanged();
        invalidate();
    }

    /** Values and shadows are never drawn by this stand-in: the next three only accept the settings. */
    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }
}
