// Stand-in for MPAndroidChart (not served here): a marker that values are shown as percentages.
package com.github.mikephil.charting.formatter;

public class PercentFormatter {
}
