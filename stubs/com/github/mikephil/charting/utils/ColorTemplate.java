// Stand-in for MPAndroidChart (not served here): five palettes of distinct opaque colours.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] VORDIPLOM_COLORS = {
            0xFFC5E1A5, 0xFFFFF59D, 0xFFFFCC80, 0xFF90CAF9, 0xFFF48FB1
    };

    public static final int[] JOYFUL_COLORS = {
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5
    };

    public static final int[] COLORFUL_COLORS = {
            0xFF8E24AA, 0xFF00ACC1, 0xFFD81B60, 0xFF7CB342, 0xFF3949AB
    };

    public static final int[] LIBERTY_COLORS = {
            0xFF6D4C41, 0xFF00897B, 0xFF546E7A, 0xFFC0CA33, 0xFF5E35B1
    };

    public static final int[] PASTEL_COLORS = {
            0xFFB39DDB, 0xFF80DEEA, 0xFFBCAAA4, 0xFFA5D6A7, 0xFFFFAB91
    };
}
