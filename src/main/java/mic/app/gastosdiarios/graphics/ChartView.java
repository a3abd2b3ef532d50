/*
 * Draws a donut chart of report categories, with one slice per list entry sized by its share of
 * the summed amounts. onSizeChanged records the view size. Each onDraw clears the view to the
 * background color and refreshes the bounds from the current width and height. drawChartPie then
 * fills and outlines the slices and covers their center with a background-colored circle. Slice
 * colors step through the given list and fall back to its first entry.
 */
package mic.app.gastosdiarios.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

import mic.app.gastosdiarios.models.ModelReportCategory;

@SuppressLint("ViewConstructor")
public class ChartView extends View {

    private int bottom, top, right, viewRight, viewTop, viewHeight, viewWidth, viewBottom;
    private Canvas canvas;
    private final int background, colorLine, totalElements;
    private final ArrayList<Integer> colors;
    private final ArrayList<ModelReportCategory> listModelReportCategory;

    public ChartView (Context context, int background, ArrayList<ModelReportCategory> listModelReportCategory,
                      ArrayList<Integer> colors){
        super (context);
        this.listModelReportCategory = listModelReportCategory;
        this.colors = colors;
        // Slice outlines use the background color, so they show as gaps between the slices.
        this.colorLine = background;
        this.background = background;
        totalElements = listModelReportCategory.size();
    }

    private void drawChartPie(){
        int  x, y;
        float size, startPoint;
        // The diameter is the full view height because top is 0, and the hole radius is a quarter
        // of it: 200 gives 100 - 50 = 50.
        int diameter = bottom - top;
        int donutHole = (diameter / 2) - (diameter / 4);
        int total = getTotal();
        int color = 0;
        Paint paintLine = new Paint();
        Paint paintPie = new Paint();
        Paint paintHole = new Paint();
        // Centers the square horizontally: a width of 400 with a diameter of 200 gives x = 100.
        x = (right - diameter) / 2;
        y = top;

        RectF rectangle = new RectF(x, y, (x + diameter), bottom);
        paintLine.setStrokeWidth(2);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(colorLine);
        paintHole.setAntiAlias(true);
        paintHole.setColor(background);
        startPoint = 0;

        for (int i = 0; i < totalElements; i++) {
            // Each slice starts where the previous one ended, beginning at 0 degrees on the right
            // side and sweeping clockwise.
            if (i > 0) { startPoint += getGrade(i - 1, total); }
            size = getGrade(i, total);
            if (i > colors.size()) { color = 0; }
            try {
                paintPie.setColor(colors.get(color));
            } catch (IndexOutOfBoundsException ignore) {
                paintPie.setColor(colors.get(0));
            }
            color++;
            canvas.drawArc(rectangle, startPoint, size, true, paintPie);
            canvas.drawArc(rectangle, startPoint, size, true, paintLine);
        }
        canvas.drawCircle(rectangle.centerX(), rectangle.centerY(), donutHole, paintHole);
    }

    private int getAmount (int i) { return (int) listModelReportCategory.get(i).getAmount(); }

    /**
     * Amounts 30 and 90 with a total of 120 give sweeps of 90 and 270 degrees.
     */
    private float getGrade (int i, float total) { return ((getAmount(i) / total) * 360F); }

    /**
     * Each step truncates to int, so amounts 10.7 and 5.6 sum to 15, not 16.
     */
    private int getTotal () {
        int x = 0;
        for (int i = 0; i < totalElements; i++) {
            double x1 = x, x2 = listModelReportCategory.get(i).getAmount();
            x = (int) (x1 + x2);
        }
        return x;
    }

    private void updateScreenMetrics () {
        viewRight = getWidth();
        viewBottom = getHeight();
        top = viewTop;
        right = viewRight;
        bottom = viewBottom;
    }

    @Override
    public void onDraw (Canvas canvas) {
        canvas.drawColor(background);
        this.canvas = canvas;
        viewTop = 0;
        viewRight = viewWidth;
        viewBottom = viewHeight;
        // Replaces viewRight and viewBottom with getWidth() and getHeight(), so those values, not
        // the ones set just above, give the drawing bounds.
        updateScreenMetrics();
        drawChartPie();
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
