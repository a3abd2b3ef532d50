// Stand-in for MPAndroidChart (not served here): one value of a chart.
package com.github.mikephil.charting.data;

public class Entry {
    private float val;

    /**
     * xIndex is dropped, unlike the library's Entry, which keeps it.
     */
    public Entry(float val, int xIndex) {
        this.val = val;
    }

    public float getVal() {
        return val;
    }

    public void setVal(float val) {
        this.val = val;
    }
}
