// Stand-in for MPAndroidChart's YAxis (not served): a vertical axis; spaceTop is the room (in percent
// of the highest value) left above the bars when no maximum is set.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private float spaceTop = 10f;

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public float getSpaceTop() {
        return spaceTop;
    }
}
