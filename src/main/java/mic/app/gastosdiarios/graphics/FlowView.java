/*
 * Draws a cash-flow bar chart in which each entry gets an income bar rising above the horizontal
 * middle and an expense bar hanging below it. Both bars are scaled against the larger of the
 * biggest income and the biggest expense. The constructor computes those maxima once and picks the
 * text size and bar colors, and onSizeChanged records the view size. Each onDraw clears the
 * background, refreshes the bounds from getWidth and getHeight and calls drawChartFlow. That
 * method splits the height into seven equal rows, places one dated bar column per entry from right
 * to left, and labels a dashed guide line with an amount on each row.
 */
package mic.app.gastosdiarios.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelFlow;
import mic.app.gastosdiarios.utils.Currency;

@SuppressLint("ViewConstructor")
public class FlowView extends View {

    private final Context context;
    private int top, bottom, left, right, viewRight, viewLeft, viewTop, viewHeight, viewWidth,
            viewBottom, maxHeight;
    private int colorIncome;
    private Canvas canvas;
    private final int background, totalElements, colorExpense;
    private final Currency currency;
    private final double maxIncome, maxExpense;
    private final Paint paintText = new Paint();
    private final ArrayList<ModelFlow> listModelFlow;

    public FlowView (Context ctx, int textColor, int background, int textSize, ArrayList<ModelFlow> listModelFlow, boolean nightMode) {
        super(ctx);
        this.context = ctx;
        this.currency = new Currency(context);
        this.listModelFlow = listModelFlow;
        this.background = background;
        totalElements = listModelFlow.size();
        // These maxima are computed once here, so later changes to the list do not change the
        // scale.
        maxIncome = getMaxValue ("income");
        maxExpense = getMaxValue ("expense");
        // Codes 1 and 2 pick their own dimension, while 3 and any other value use text_size_3,
        // converted to pixels.
        switch (textSize) {
            default: case 3: textSize = getTextSize(R.dimen.text_size_3); break;
            case 1: textSize = getTextSize(R.dimen.text_size_1); break;
            case 2: textSize = getTextSize(R.dimen.text_size_2); break;
        }
        paintText.setAntiAlias(true);
        paintText.setColor(textColor);
        paintText.setTextSize(textSize);
        paintText.setTextScaleX(0.7F);
        paintText.setTextAlign(Paint.Align.RIGHT);
        if (background == colorIncome) { colorIncome = getColor(R.color.blue_700); }
        // Night mode also overrides the text color passed in.
        if (nightMode) {
            paintText.setColor(getColor(R.color.grey_400));
            colorIncome = getColor(R.color.blue_100);
            colorExpense = getColor(R.color.blue_grey_100);
        } else {
            colorIncome = getColor(R.color.blue_500);
            colorExpense = getColor(R.color.blue_grey_700);
        }
    }

    private void drawChartFlow () {
        Paint paintPrimary = new Paint();
        Paint paintSecondary = new Paint();
        Paint paintGuideLine = new Paint();
        // The first guide line sits in the middle of the first of seven rows: with a height of 700
        // each row is 100, so y starts at 50.
        int y = top + (maxHeight / 7) / 2;
        float textWidth;
        int textHeight = getTextHeight(paintText);
        // This is the center of row 3 (3.5 rows down), so when top is 0 the zero guide line and
        // the bar baseline coincide.
        int middleGraph = bottom / 2;
        // the scale of the chart is the larger of both maximums
        double maxValue = maxExpense;
        if (maxIncome > maxValue) { maxValue = maxIncome; }
        // The left label column is as wide as the largest formatted amount plus 20 pixels.
        textWidth = getTextWidth(currency.format(maxValue), paintText) + left + 20;
        // Fits seven bars, each followed by a 20-pixel gap, between the label column and the right
        // edge: a width of 720 with a 100-pixel column gives 620 / 7 - 20 = 68.
        int widthGraph = (right - (int) textWidth) / 7 - 20;
        int x = right - 20;
        paintGuideLine.setColor(Color.GRAY);
        // Dashes are 2 pixels on and 4 off.
        paintGuideLine.setPathEffect(new DashPathEffect(new float[]{2, 4}, 50));
        paintGuideLine.setStrokeWidth(1);
        paintPrimary.setAntiAlias(true);
        paintPrimary.setColor(colorIncome);
        paintSecondary.setAntiAlias(true);
        paintSecondary.setColor(colorExpense);
        double maxGuideLine = maxValue / 3.0;
        for (int i = 0; i < totalElements; i++) {
            String maxGuideLineTxt = "";
            // Row labels run from +max through zero down to -max in steps of a third, and any
            // entry after the seventh gets an empty label.
            switch (i) {
                case 0: maxGuideLineTxt = currency.format(maxValue); break;
                case 1: maxGuideLineTxt = currency.format(maxGuideLine * 2); break;
                case 2: maxGuideLineTxt = currency.format(maxGuideLine); break;
                case 3: maxGuideLineTxt = currency.format(0.0); break;
                case 4: maxGuideLineTxt = "-" + currency.format(maxGuideLine); break;
                case 5: maxGuideLineTxt =  "-" + currency.format(maxGuideLine * 2); break;
                case 6: maxGuideLineTxt = "-" + currency.format(maxValue); break;
            }
            // Three rows is the bar height for maxValue: with rows of 100, maxValue 500 and income
            // 250, the bar is 300 * 250 / 500 = 150 pixels.
            double maxHeight3 = (double) ((maxHeight / 7) * 3);
            double heightPrimary = getIncome(i);
            double heightSecondary = getExpense(i);
            heightPrimary = (maxHeight3 * heightPrimary) / maxValue;
            heightSecondary = (maxHeight3 * heightSecondary) / maxValue;
            canvas.drawRect(x - widthGraph, middleGraph - (int) heightPrimary, x, middleGraph, paintPrimary);
            canvas.drawRect(x - widthGraph, middleGraph, x, middleGraph + (int) heightSecondary, paintSecondary);
            // The date is right-aligned on the bar's right edge, with its baseline on the bottom
            // edge of the view.
            canvas.drawText(getDate(i), x, bottom, paintText);
            // The label is right-aligned 15 pixels left of the column edge and lowered by half the
            // text height so it centers on the guide line.
            canvas.drawText(maxGuideLineTxt, textWidth - 15, y + textHeight / 2, paintText);
            canvas.drawLine(textWidth, y, right, y, paintGuideLine);
            // Steps left by one bar plus its gap for the next entry.
            x = x - widthGraph - 20;
            y = y + (maxHeight / 7);
        }
    }

    private int getColor (int id) { return ContextCompat.getColor(context, id); }

    private String getDate (int i) { return listModelFlow.get(i).getDate(); }

    private double getExpense (int i) { return listModelFlow.get(i).getExpense(); }

    private double getIncome (int i) { return listModelFlow.get(i).getIncome(); }

    /**
     * Returns the largest income, or for any other type string the largest expense, and returns 0
     * for an empty list.
     */
    private double getMaxValue (String type) {
        ArrayList<Double> incomes = new ArrayList<>();
        ArrayList<Double> expenses = new ArrayList<>();
        if (!listModelFlow.isEmpty()) {
            for(ModelFlow fc : listModelFlow)  {
                incomes.add(fc.getIncome());
                expenses.add(fc.getExpense());
            }
            return ((type.equals("income")) ? Collections.max(incomes) : Collections.max(expenses));
        } else return 0;
    }

    private int getTextHeight (Paint textSize) {
        Rect bounds = new Rect();
        textSize.getTextBounds("0", 0, 1, bounds);
        // Height of the digit zero plus 3 pixels of spacing.
        return bounds.height() + 3;
    }

    private int getTextSize (int id) { return getResources().getDimensionPixelSize(id); }

    private int getTextWidth (String givenText, Paint textSize) {
        Rect bounds = new Rect();
        textSize.getTextBounds(givenText, 0, givenText.length(), bounds);
        return bounds.width();
    }

    private void updateScreenMetrics () {
        viewRight = getWidth();
        viewBottom = getHeight();
        top = viewTop;
        left = viewLeft;
        right = viewRight;
        bottom = viewBottom;
        maxHeight = bottom - top;
    }

    @Override
    public void onDraw (Canvas canvas) {
        canvas.drawColor(background);
        this.canvas = canvas;
        viewLeft = 0;
        viewTop = 0;
        viewRight = viewWidth;
        viewBottom = viewHeight;
        updateScreenMetrics();
        drawChartFlow();
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
