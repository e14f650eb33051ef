// Stand-in for MPAndroidChart's CombinedData (not served): the data of a CombinedChart; the app
// combines bar data only.
package com.github.mikephil.charting.data;

public class CombinedData {
    private BarData barData;

    public void setData(BarData barData) {
        this.barData = barData;
    }

    public BarData getBarData() {
        return barData;
    }
}
