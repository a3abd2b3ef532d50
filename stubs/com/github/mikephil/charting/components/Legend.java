// Stand-in for MPAndroidChart (not served here): the legend settings are kept, no legend is drawn.
package com.github.mikephil.charting.components;

public class Legend {
    private boolean wordWrapEnabled;
    private float yOffset;

    public void setWordWrapEnabled(boolean wordWrapEnabled) {
        this.wordWrapEnabled = wordWrapEnabled;
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }
}
