/*
 * Draws a full-window tutorial overlay that dims the activity, circles one target view and places
 * its title and description beside it. showFor attaches the overlay to the activity's decor view.
 * On attach it registers a global-layout listener that redraws whenever layout changes, takes
 * focus for the back key and fades in. Every onDraw measures the target's current screen position,
 * computes the circle sizes and text block, and stores the centre and radius that onTouchEvent
 * later uses to tell a target tap from an outside tap. dismiss removes the view once and reports
 * to the Listener.
 */
package mic.app.gastosdiarios.taptargetview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

/**
 * Full window overlay that highlights one view of the activity and shows a title and a
 * description next to it. A tap on the target calls {@link Listener#onTargetClick}; a tap
 * outside or the back key dismiss it (only when the target is cancelable) and call
 * {@link Listener#onTargetDismissed}.
 */
@SuppressLint("ViewConstructor")
public class TapTargetView extends View {

    /**
     * Painted over the whole overlay first on every frame, before the circles and the target
     * snapshot.
     */
    private static final int DIM_COLOR = 0x80000000;

    private final TapTarget target;
    private final Listener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int outerCircleColor;
    private final int targetCircleColor;
    /**
     * Reused on every frame for the target's and the overlay's screen positions.
     */
    private final int[] location = new int[2];
    private final int[] ownLocation = new int[2];

    /**
     * Invalidates on each global layout so the highlight follows the target when it moves or
     * resizes; added on attach and removed on detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::invalidate;

    /**
     * Snapshot of the target view, redrawn only when it is missing or the target's size changes; a
     * target that changes content at the same size keeps its old image.
     */
    private Bitmap targetBitmap;
    /**
     * Written by onDraw and read by onTouchEvent; all stay 0 until the first draw with a laid-out
     * target.
     */
    private float centerX, centerY, targetRadius;
    /**
     * Set to false by dismiss, which makes later dismiss calls and touches do nothing.
     */
    private boolean isShowing = true;

    /**
     * Callbacks with default behaviour; subclass and override only what is needed.
     */
    public static class Listener {

        /**
         * Default: dismiss the overlay. onTargetDismissed is not called for a tap on the target.
         */
        public void onTargetClick(TapTargetView view) {
            view.dismiss(true);
        }

        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        }
    }

    /**
     * Colour resource ids are resolved once here, so later changes to the TapTarget's colours do
     * not affect this view.
     */
    private TapTargetView(Context context, TapTarget target, Listener listener) {
        super(context);
        this.target = target;
        this.listener = listener;

        outerCircleColor = ContextCompat.getColor(context, target.outerCircleColor);
        targetCircleColor = ContextCompat.getColor(context, target.targetCircleColor);
        int textColor = ContextCompat.getColor(context, target.textColor);

        titlePaint.setColor(textColor);
        titlePaint.setTextSize(dp(20));
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        descriptionPaint.setColor(textColor);
        descriptionPaint.setTextSize(dp(16));

        // Focusable in touch mode so the view can take focus on attach and receive the back key in
        // dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Adding to the decor view with MATCH_PARENT makes the overlay cover the whole window above
     * the activity content. The returned view can be used to call dismiss later.
     */
    public static TapTargetView showFor(Activity activity, TapTarget target, Listener listener) {
        TapTargetView view = new TapTargetView(activity, target, listener);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Removes the overlay. onTargetDismissed is only called when it was not a tap on the target.
     */
    public void dismiss(boolean tappedTarget) {
        // Guard makes a second call a no-op, so the listener is told at most once.
        if (!isShowing) return;
        isShowing = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (!tappedTarget) {
            // Always reported as user-initiated, since the only callers here are the outside tap,
            // the back key and the default target-click handler.
            listener.onTargetDismissed(this, true);
        }
    }

    private float dp(int value) {
        // Converts density-independent units to pixels: at density 2.0, dp(12) is 24 px.
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Taking focus here lets the back key reach dispatchKeyEvent; the overlay then fades in
        // from transparent over 250 ms.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        requestFocus();
        setAlpha(0f);
        animate().alpha(1f).setDuration(250).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before super so the observer of this view tree no longer calls invalidate on a
        // detached view.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(DIM_COLOR);

        View view = target.view;
        int width = view.getWidth();
        int height = view.getHeight();
        // A target not yet laid out leaves only the dim layer; the next global layout redraws once
        // it has a size.
        if (width == 0 || height == 0) return;

        view.getLocationOnScreen(location);
        getLocationOnScreen(ownLocation);
        // Screen positions are turned into overlay-local coordinates by subtracting the overlay's
        // own screen position.
        int left = location[0] - ownLocation[0];
        int top = location[1] - ownLocation[1];
        centerX = left + width / 2f;
        centerY = top + height / 2f;
        // Circle covers the target's larger side plus 12 dp: a 100x40 px target at density 2.0
        // gets 50 + 24 = 74 px.
        targetRadius = Math.max(width, height) / 2f + dp(12);

        // Text block above or below the target
        int margin = (int) dp(24);
        // Width is the overlay width minus both margins, capped at 360 dp and at least 1 px. At
        // width 1080 and density 3: margin 72, 1080 - 144 = 936, cap 1080, so 936.
        int textWidth = Math.max(1, Math.min(getWidth() - 2 * margin, (int) dp(360)));
        StaticLayout titleLayout = new StaticLayout(target.title, titlePaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StaticLayout descriptionLayout = new StaticLayout(target.description, descriptionPaint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        int spacing = (int) dp(8);
        int textHeight = titleLayout.getHeight() + spacing + descriptionLayout.getHeight();

        // Centres the text under the target's centre, then clamps it so it stays within the
        // margins on both sides.
        float textLeft = Math.max(margin, Math.min(centerX - textWidth / 2f, getWidth() - margin - textWidth));
        float textTop;
        // Text goes on the side with more room: a target in the lower half gets the text above its
        // circle, otherwise below it.
        if (centerY > getHeight() / 2f) {
            textTop = centerY - targetRadius - margin - textHeight;
        } else {
            textTop = centerY + targetRadius + margin;
        }

        // Outer circle big enough to hold the text
        float outerRadius = targetRadius + dp(40);
        // Checks all four corners of the text block; the outer circle grows to the farthest one
        // plus a margin, so the text always sits inside it.
        float[] cornersX = {textLeft, textLeft + textWidth};
        float[] cornersY = {textTop, textTop + textHeight};
        for (float x : cornersX) {
            for (float y : cornersY) {
                outerRadius = Math.max(outerRadius, (float) Math.hypot(x - centerX, y - centerY) + margin);
            }
        }

        paint.setColor(outerCircleColor);
        // setColor also sets alpha, so the alpha is capped after it; the next setColor restores
        // the target circle's own alpha.
        paint.setAlpha(Math.min(Color.alpha(outerCircleColor), 0xF0));
        canvas.drawCircle(centerX, centerY, outerRadius, paint);
        paint.setColor(targetCircleColor);
        canvas.drawCircle(centerX, centerY, targetRadius, paint);

        // view.draw paints the target into the bitmap so it can be shown at full brightness above
        // the dim layer.
        if (targetBitmap == null || targetBitmap.getWidth() != width || targetBitmap.getHeight() != height) {
            targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(targetBitmap));
        }
        // Drawn at the target's overlay-local position, on top of both circles.
        canvas.drawBitmap(targetBitmap, left, top, null);

        // Save and restore undo both translations so later drawing is not shifted.
        canvas.save();
        canvas.translate(textLeft, textTop);
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + spacing);
        descriptionLayout.draw(canvas);
        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the finger lift is handled; all events are consumed through the true return so
        // nothing under the overlay receives touches.
        if (event.getAction() == MotionEvent.ACTION_UP && isShowing) {
            double distance = Math.hypot(event.getX() - centerX, event.getY() - centerY);
            // The radius check skips taps before the first draw, when centre and radius are still
            // 0.
            if (targetRadius > 0 && distance <= targetRadius) {
                listener.onTargetClick(this);
            } else if (target.cancelable) {
                dismiss(false);
            }
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed on both down and up; the overlay closes only on the up event
        // and only when cancelable.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && target.cancelable) {
                dismiss(false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
