/*
 * Builder-style description of one tutorial target: the view to highlight, its title and
 * description, three colour resource ids and whether taps outside or the back key may close it.
 * forView creates it and each setter returns the same instance for chaining. The package-private
 * fields are read directly by TapTargetView when it builds the overlay.
 */
package mic.app.gastosdiarios.taptargetview;

import android.view.View;

import mic.app.gastosdiarios.R;

public class TapTarget {

    final View view;
    final String title;
    final String description;
    /**
     * Colour resource ids, not colour values; TapTargetView resolves them through
     * ContextCompat.getColor when it is constructed.
     */
    int outerCircleColor = R.color.tourBackground;
    int targetCircleColor = R.color.tourCircle;
    int textColor = R.color.tourTextColor;
    /**
     * Cancelable by default: an outside tap or the back key closes the overlay unless this is set
     * to false.
     */
    boolean cancelable = true;

    /**
     * Private so instances come only from forView.
     */
    private TapTarget(View view, String title, String description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, String title, String description) {
        return new TapTarget(view, title, description);
    }

    /**
     * @param color color resource id
     */
    public TapTarget outerCircleColor(int color) {
        outerCircleColor = color;
        return this;
    }

    /**
     * @param color color resource id
     */
    public TapTarget targetCircleColor(int color) {
        targetCircleColor = color;
        return this;
    }

    /**
     * @param color color resource id
     */
    public TapTarget textColor(int color) {
        textColor = color;
        return this;
    }

    /**
     * When false, TapTargetView ignores taps outside the target and the back key only gets
     * consumed, so the target tap becomes the sole way forward.
     */
    public TapTarget cancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public TapTarget drawShadow(boolean drawShadow) {
        return this;
    }

    public TapTarget tintTarget(boolean tintTarget) {
        return this;
    }

}
