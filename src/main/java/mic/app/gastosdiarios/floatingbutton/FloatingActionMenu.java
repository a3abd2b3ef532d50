/*
 * Opens and closes a stack of sub buttons above a main floating button. open adds each sub button
 * to the main button's parent with bottom-end FrameLayout params, stacking them upward, fades and
 * slides them in, and turns the main button 45 degrees. close fades them out, hides them and turns
 * the button back. The open flag guards both methods, so repeated calls do nothing. detach closes
 * the menu without animation and removes the sub buttons.
 */
package mic.app.gastosdiarios.floatingbutton;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FloatingActionMenu {

    private static final int DURATION = 200;

    private final FloatingActionButton button;
    private final View[] subButtons;
    private boolean open = false;

    public FloatingActionMenu(FloatingActionButton button, View... subButtons) {
        this.button = button;
        this.subButtons = subButtons;
        // With no sub buttons, the main button's click listener is left as the caller set it.
        if (subButtons.length > 0) {
            button.setOnClickListener(v -> toggle(true));
        }
    }

    public boolean isOpen() {
        return open;
    }

    public void toggle(boolean animated) {
        if (open) {
            close(animated);
        } else {
            open(animated);
        }
    }

    public void open(boolean animated) {
        ViewGroup parent = (ViewGroup) button.getParent();
        // The main button must already sit in a parent, because that parent receives the sub
        // buttons.
        if (open || subButtons.length == 0 || parent == null) {
            return;
        }
        open = true;

        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) button.getLayoutParams();
        int spacing = buttonParams.width / 4;
        // Each gap is a quarter of the main width. With a 56 px button and 16 px margins, the
        // first sub button's bottom margin is 16 + 56 + 14 = 86, and a 44 px sub button moves the
        // next one to 86 + 44 + 14 = 144.
        int bottom = buttonParams.bottomMargin + buttonParams.height + spacing;

        for (View view : subButtons) {
            ViewGroup.LayoutParams current = view.getLayoutParams();
            int size = current != null && current.width > 0 ? current.width : buttonParams.width;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.BOTTOM);
            // Centers a narrower sub button on the main one: 16 + (56 - 44) / 2 = 22.
            params.rightMargin = buttonParams.rightMargin + (buttonParams.width - size) / 2;
            params.setMarginEnd(params.rightMargin);
            params.bottomMargin = bottom;
            bottom += size + spacing;

            if (view.getParent() != parent) {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                parent.addView(view, params);
            } else {
                view.setLayoutParams(params);
            }

            // Stops a running close fade so it cannot keep lowering alpha after this open.
            view.animate().cancel();
            view.setVisibility(View.VISIBLE);
            view.bringToFront();
            if (animated) {
                view.setAlpha(0f);
                view.setTranslationY(buttonParams.height);
                view.animate().alpha(1f).translationY(0f).setDuration(DURATION).start();
            } else {
                view.setAlpha(1f);
                view.setTranslationY(0f);
            }
        }
        button.animate().rotation(45f).setDuration(animated ? DURATION : 0).start();
    }

    public void close(boolean animated) {
        if (!open) {
            return;
        }
        open = false;

        for (View view : subButtons) {
            view.animate().cancel();
            if (animated) {
                view.animate().alpha(0f).translationY(button.getHeight()).setDuration(DURATION)
                        .withEndAction(() -> {
                            // A menu reopened before the fade ends stays visible.
                            if (!open) view.setVisibility(View.GONE);
                        }).start();
            } else {
                view.setVisibility(View.GONE);
            }
        }
        button.animate().rotation(0f).setDuration(animated ? DURATION : 0).start();
    }

    public void detach() {
        close(false);
        for (View view : subButtons) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

}
