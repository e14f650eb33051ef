// Stand-in for MPAndroidChart's CombinedChart (not served): a chart view (see BarLineChartBase)
// whose CombinedData holds the bar data it draws.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    public CombinedChart(Context context) {
        super(context);
    }

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public BarData getBarData() {
        // Only the bar data is drawn, unlike the library's CombinedChart, which also draws its
        // lines and other data types.
        return getData() == null ? null : getData().getBarData();
    }
}
