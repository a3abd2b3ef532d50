// Stand-in for MPAndroidChart (not served here): a pie's data set; the labels and value settings are not drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.List;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(List<String> xValues, PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void setValueFormatter(PercentFormatter valueFormatter) {
    }

    public void setValueTextSize(float valueTextSize) {
    }

    public void setValueTextColor(int valueTextColor) {
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
