// Stand-in for MPAndroidChart (not served here): no legend is drawn, so its settings do nothing.
package com.github.mikephil.charting.components;

public class Legend {

    public void setWordWrapEnabled(boolean wordWrapEnabled) {
    }

    public void setYOffset(float yOffset) {
    }
}
