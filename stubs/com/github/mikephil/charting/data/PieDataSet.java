// Stand-in for MPAndroidChart (not served here): the values and colours of a pie.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {
    private final List<Entry> entries;
    private List<Integer> colors;

    public PieDataSet(List<Entry> entries, String label) {
        this.entries = entries;
    }

    public void setSliceSpace(float sliceSpace) {
    }

    public void setSelectionShift(float selectionShift) {
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public List<Integer> getColors() {
        return colors;
    }
}
