// Stand-in for MPAndroidChart's Legend (not served): keeps the legend's settings and the custom
// entries it is given.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend extends ComponentBase {
    /**
     * Only the constants used here exist, unlike the library's enums, which also have NONE, EMPTY,
     * CIRCLE, LINE and TOP, CENTER.
     */
    public enum LegendForm { DEFAULT, SQUARE }

    public enum LegendVerticalAlignment { BOTTOM }

    private LegendForm form = LegendForm.SQUARE;
    private float formSize = 8f;
    private boolean drawInside;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendEntry[] entries = new LegendEntry[0];

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setFormSize(float size) {
        formSize = size;
    }

    public void setDrawInside(boolean enabled) {
        drawInside = enabled;
    }

    public void setVerticalAlignment(LegendVerticalAlignment alignment) {
        verticalAlignment = alignment;
    }

    public void setCustom(List<LegendEntry> entries) {
        this.entries = entries.toArray(new LegendEntry[0]);
    }

    public LegendEntry[] getEntries() {
        return entries;
    }
}
