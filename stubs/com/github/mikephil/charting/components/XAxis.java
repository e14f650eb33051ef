// Stand-in for MPAndroidChart's XAxis (not served): the horizontal axis' settings.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    /**
     * Defaults to BOTTOM; MPAndroidChart's XAxis defaults to TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private boolean multiLineLabel;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setMultiLineLabel(boolean enabled) {
        multiLineLabel = enabled;
    }
}
