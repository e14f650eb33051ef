// Stand-in for MPAndroidChart's ComponentBase (not served): what axes, legend and description
// share: on/off and text size.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        // Stores size unchanged, unlike the library, which clamps it to 6–24 dp and converts it to
        // pixels.
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
