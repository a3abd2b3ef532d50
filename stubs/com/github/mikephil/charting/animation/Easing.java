// Stand-in for MPAndroidChart (not served here): only the easing name the project passes.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
