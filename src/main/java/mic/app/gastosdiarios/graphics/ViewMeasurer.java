/*
 * Draws a horizontal gauge of a balance against limits, in one of three modes chosen through
 * setMeasurer. Positive and negative modes split the bar at a center mark labeled zero and fill
 * rightward or leftward in proportion to the balance. They print the balance above the fill's edge
 * and the limit below the bar's end. Progress mode fills from the left and prints the percentage.
 * The setMeasurer overloads only store values; onDraw reads them on its next pass, together with
 * the width and height saved by onSizeChanged, and draws a downward triangle marker at the fill's
 * edge.
 */
package mic.app.gastosdiarios.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ViewMeasurer extends View {

    private static final int TYPE_NEGATIVE = 0;
    private static final int TYPE_POSITIVE = 1;
    private static final int TYPE_PROGRESS = 2;

    private Canvas canvas;
    private double currentBalance, maximumNegative, maximumPositive;
    private int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_2), typeMeasurer,
            viewHeight, viewWidth;
    private final Currency currency;
    private final Functions functions;
    private final Paint paint = new Paint();
    private final Paint paintBox = new Paint();
    private final Paint paintBackground = new Paint();
    private final Paint paintText = new Paint();
    private final int background, colorText;

    public ViewMeasurer (Context context, AttributeSet attrs) {
        super(context, attrs);

        currency = new Currency(context);
        functions = new Functions(context);
        Theme theme = new Theme(context, this);

        background = theme.getCardviewBackgroundColor();

        paintBox.setColor(theme.getAccentColor());

        colorText = theme.getCardviewTextColor();
        // Until setMeasurer is called, the gauge is in positive mode with a zero balance and zero
        // limits.
        typeMeasurer = TYPE_POSITIVE;

        paint.setAntiAlias(true);
    }

    /**
     * Each helper resets the shared paint's color and stroke before drawing, so none depends on
     * settings left by an earlier call.
     */
    private void drawLine(float x1, float y1, float x2, float y2, int color) {
        paint.setColor(color);
        paint.setStrokeWidth(2);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Draws an outline only, as four lines of the given stroke width along the box edges.
     */
    private void drawRectangle(float x1, float y1, float x2, float y2, int color, int stroke) {
        paint.setStrokeWidth(stroke);
        paint.setColor(color);
        canvas.drawLine(x1, y1, x2, y1, paint);
        canvas.drawLine(x1, y2, x2, y2, paint);
        canvas.drawLine(x1, y1, x1, y2, paint);
        canvas.drawLine(x2, y1, x2, y2, paint);
    }

    private void drawText (String text, int axisX, int axisY, int color, Paint.Align align) {
        paintText.setTextAlign(align);
        paintText.setColor(color);
        canvas.drawText(text, axisX, axisY, paintText);
    }

    /**
     * The apex is at the given point and the base lies size pixels above it, so the triangle
     * points down.
     */
    private void drawTriangle (float axisX, float axisY, float size, int color) {
        Paint paint = new Paint();
        Path path = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(0);
        paint.setColor(color);
        path.moveTo(axisX, axisY);
        path.lineTo(axisX - (size / 2), axisY - size);
        path.lineTo(axisX + (size / 2), axisY - size);
        canvas.drawPath(path, paint);
    }

    private int getTextHeight () {
        Rect bounds = new Rect();
        paintText.getTextBounds("0", 0, 1, bounds);
        return bounds.height() + 5;
    }

    private LinearGradient gradient (int color, int color2) {
        // A horizontal gradient that spans the full view width and mirrors past its ends.
        return new LinearGradient(0.f, 0.f, getWidth(), 0.f, color, color2, Shader.TileMode.MIRROR);
    }

    @Override
    public void onDraw (Canvas canvas) {
        canvas.drawColor(background);
        paintText.setAntiAlias(true);
        paintText.setTextSize(this.textSize);
        paintText.setTextScaleX(0.8F);
        paintText.setStrokeWidth(0);
        this.canvas = canvas;
        int textHeight = getTextHeight();
        // Non-progress modes reserve one text line plus 5 pixels above and below the bar for the
        // balance and limit labels.
        int paddingTop = textHeight + 5;
        int paddingBottom;
        int paddingLeft;
        int paddingRight;

        if (typeMeasurer == TYPE_PROGRESS) {
            // the progress bar uses its own text size and no padding
            textSize = getResources().getDimensionPixelSize(R.dimen.text_size_3);
            textHeight = getTextHeight();
            paintText.setTextSize(textSize);
            paddingTop = 0;
            paddingBottom = 0;
            paddingLeft = 0;
            paddingRight = 0;
        } else {
            paddingBottom = paddingTop;
            paddingLeft = 1;
            paddingRight = 1;
        }

        int leftSignal = paddingLeft;
        int rightSignal = viewWidth - paddingRight;
        int bottomSignal = viewHeight - paddingBottom;
        int total = rightSignal - leftSignal;
        int heightSignal = bottomSignal - paddingTop;
        int middle = total / 2;
        paintBackground.setColor(background);
        // Clears the bar area before the fill is drawn over it.
        canvas.drawRect(leftSignal, paddingTop, rightSignal, bottomSignal, paintBackground);

        if (typeMeasurer == TYPE_PROGRESS) {
            // This is the percentage of the positive limit: a balance of 50 against a limit of 200
            // on a width of 300 gives 25 % and a fill up to x = 75, capped at the right edge.
            double calculate = ((currentBalance / maximumPositive) * 100d);
            int axisX = leftSignal + (int) (total * calculate) / 100;
            if (axisX > rightSignal) { axisX = rightSignal; }
            paintBox.setColor(Color.CYAN);
            canvas.drawRect(leftSignal, paddingTop, axisX, bottomSignal, paintBox);
            drawText(functions.roundDouble(calculate) + " %", paddingLeft + middle,
                    (heightSignal / 2) + textHeight / 2, colorText, Paint.Align.CENTER);
            drawRectangle(leftSignal, paddingTop, rightSignal, bottomSignal, Color.DKGRAY, 6);
            drawTriangle(axisX, paddingTop + textHeight, textHeight, Color.DKGRAY);
        } else {
            int axisX;
            if (typeMeasurer == TYPE_NEGATIVE) {
                double calculate = ((currentBalance / maximumNegative) * 100d);
                // The cast applies to the product before the integer division: a middle of 150 at
                // 50 % gives 7500 / 100 = 75 pixels left of center.
                int x = (int) (middle * calculate) / 100;
                axisX = (rightSignal - middle) - x;
                // Capped so the fill never passes the left edge.
                if (axisX < leftSignal) { axisX = leftSignal; }
                paintBox.setShader(gradient(Color.RED, Color.YELLOW));
                canvas.drawRect(axisX, paddingTop, rightSignal - middle, bottomSignal, paintBox);
                // The balance label starts at the fill's left edge, 6 pixels above the bar, and
                // the negative limit sits under the bar's left end.
                drawText(currency.format(currentBalance), axisX, paddingTop - 6, colorText, Paint.Align.LEFT);
                drawText(currency.format(maximumNegative), leftSignal, bottomSignal + textHeight, colorText, Paint.Align.LEFT);
            } else if (typeMeasurer == TYPE_POSITIVE) {
                double calculate = ((currentBalance / maximumPositive) * 100d);
                int x = (int) (middle * calculate) / 100;
                // Uses the same scaling as the negative case, but measured rightward from the
                // center and capped at the right edge.
                axisX = (paddingLeft + middle) + x;
                if (axisX > rightSignal) { axisX = rightSignal; }
                paintBox.setShader(gradient(Color.rgb(186, 216, 88), Color.rgb(153, 199, 0)));
                canvas.drawRect(paddingLeft + middle, paddingTop, axisX, bottomSignal, paintBox);
                // Right-aligned so the balance label ends at the fill's edge.
                drawText(currency.format(currentBalance), axisX, paddingTop - 6, colorText, Paint.Align.RIGHT);
                drawText(currency.format(maximumPositive), rightSignal, bottomSignal + textHeight, colorText, Paint.Align.RIGHT);
            } else {
                // Any other type draws no fill and puts the marker at the left edge.
                axisX = 0;
            }
            drawRectangle(leftSignal, paddingTop, rightSignal, bottomSignal, Color.DKGRAY, 3);
            // This center divider marks zero, and its label is drawn below the bar.
            drawLine(paddingLeft + middle, paddingTop, paddingLeft + middle, bottomSignal, Color.DKGRAY);
            drawTriangle(axisX, paddingTop + textHeight, textHeight, Color.DKGRAY);
            drawText("0", paddingLeft + middle, bottomSignal + textHeight, colorText, Paint.Align.CENTER);
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Switches to progress mode while leaving the negative limit and the currency code as they
     * were.
     */
    public void setMeasurer (double currentBalance, double maximumPositive) {
        this.maximumPositive = maximumPositive;
        this.currentBalance = currentBalance;
        this.typeMeasurer = TYPE_PROGRESS;
    }

    /**
     * The ISO code sets the currency used to format amounts; type 0 selects the negative gauge, 1
     * the positive gauge and 2 progress, and other values draw only the frame, the zero mark and
     * the marker.
     */
    public void setMeasurer (String isoCodeCurrency, double currentBalance, double maximumNegative,
                             double maximumPositive, int typeMeasurer) {
        currency.setIsoCode(isoCodeCurrency);
        this.maximumNegative = maximumNegative;
        this.maximumPositive = maximumPositive;
        this.currentBalance = currentBalance;
        this.typeMeasurer = typeMeasurer;
    }
}
