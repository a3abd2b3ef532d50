// Stand-in for ViewTooltip (not served here): shows its text in a small popup below the view.
package com.github.florent37.viewtooltip;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ViewTooltip {
    private final View view;
    private String text = "";
    private int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    private float textSize = 14f;
    private int textColor = Color.WHITE;
    private int color = Color.DKGRAY;
    private Position position = Position.BOTTOM;
    private boolean autoHide;
    private long duration;
    private boolean clickToHide;

    private ViewTooltip(View view) {
        this.view = view;
    }

    public static ViewTooltip on(View view) {
        return new ViewTooltip(view);
    }

    public ViewTooltip text(String text) {
        this.text = text;
        return this;
    }

    public ViewTooltip textSize(int unit, float size) {
        this.textSizeUnit = unit;
        this.textSize = size;
        return this;
    }

    public ViewTooltip textColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public ViewTooltip color(int color) {
        this.color = color;
        return this;
    }

    /**
     * The position is stored but never read: show always drops the popup below the view, whereas
     * ViewTooltip places it on the side chosen.
     */
    public ViewTooltip position(Position position) {
        this.position = position;
        return this;
    }

    public ViewTooltip autoHide(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public ViewTooltip clickToHide(boolean clickToHide) {
        this.clickToHide = clickToHide;
        return this;
    }

    /**
     * Only a padded, rounded text box is shown; the library's tooltip also draws an arrow pointing
     * at the view.
     */
    public void show() {
        view.post(() -> {
            float density = view.getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);

            GradientDrawable background = new GradientDrawable();
            background.setColor(color);
            background.setCornerRadius(8 * density);

            TextView textView = new TextView(view.getContext());
            textView.setText(text);
            textView.setTextSize(textSizeUnit, textSize);
            textView.setTextColor(textColor);
            textView.setBackground(background);
            textView.setPadding(padding, padding, padding, padding);

            PopupWindow popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            Runnable hide = () -> {
                if (popup.isShowing() && view.isAttachedToWindow()) {
                    popup.dismiss();
                }
            };
            if (clickToHide) {
                textView.setOnClickListener(v -> hide.run());
            }
            popup.showAsDropDown(view);
            if (autoHide) {
                view.postDelayed(hide, duration);
            }
        });
    }

    public enum Position {
        BOTTOM
    }
}
