/*
 * Builds the round themed image buttons of a floating action menu in two sizes. The main button
 * lays itself out at the bottom end corner of a FrameLayout with margins on all sides. Sub buttons
 * are four fifths of that size, get an icon, and are left for FloatingActionMenu to position. Both
 * share one style and can remove themselves from whatever parent holds them.
 */
package mic.app.gastosdiarios.floatingbutton;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.LabeledImageButton;
import mic.app.gastosdiarios.utils.Theme;

public class FloatingActionButton extends LabeledImageButton {

    /**
     * Main button: at the bottom end of the frame its caller adds it to.
     */
    public FloatingActionButton(Activity activity) {
        super(activity);
        setContentDescription(activity.getString(R.string.word_add));
        int size = getResources().getDimensionPixelSize(R.dimen.action_button_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.action_button_margin);
        setStyle(size);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM);
        params.setMargins(margin, margin, margin, margin);
        setLayoutParams(params);
    }

    /**
     * Sub button of a {@link FloatingActionMenu}: not attached, the menu places it.
     */
    public FloatingActionButton(Context context, int iconResource, int wordResource) {
        super(context);
        setContentDescription(context.getString(wordResource));
        // Integer math: a base size of 56 px gives 224 / 5 = 44 px.
        int size = getResources().getDimensionPixelSize(R.dimen.action_button_size) * 4 / 5;
        setStyle(size);
        setImageResource(iconResource);
        setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM));
    }

    private void setStyle(int size) {
        Theme theme = new Theme(getContext(), this);
        setBackgroundResource(theme.getFloatingButtonBackgroundDrawable());
        setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // A quarter of the size on every side, so a 56 px button keeps a 28 px square for its
        // icon, which CENTER_INSIDE scales down to fit.
        int padding = size / 4;
        setPadding(padding, padding, padding, padding);
        setElevation(theme.getDP(6));
        setClickable(true);
    }

    public void detach() {
        // Does nothing if the button is not attached.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

}
