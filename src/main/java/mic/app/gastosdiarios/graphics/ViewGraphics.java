/*
 * Draws a report chart on a Canvas for one of three report kinds, chosen by a value stored in
 * shared preferences, with data pulled from static getters on the matching fragments while the
 * view is built. The constructor sizes margins, strokes and text from the screen width, then calls
 * a setChart method that stores the lists, a chart type code and the value at the top of the
 * vertical scale. Each onDraw recomputes the plot rectangle, paints the gradient background and
 * the title, then dispatches on the type code to one drawing method; that method places values
 * with getPointY and finishes with graduate for the scale and axes. Touch input pans and
 * pinch-zooms the canvas. When not zoomed, a horizontal swipe cycles the chart style or colour set
 * and a vertical swipe cycles the background scheme.
 */
package mic.app.gastosdiarios.graphics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelCategoryWidth;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;

/**
 * The drawing helpers write into the canvas field, which is set only at the start of onDraw, so
 * they work only inside the draw pass.
 */
public class ViewGraphics extends View {

    /**
     * DRAG runs from the first finger down until a lift, and ZOOM holds while a second pointer is
     * down. onTouchEvent repaints only in ZOOM, or in DRAG once the finger has moved while zoomed
     * in.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode;

    private final Context context;
    private final Currency currency;
    private final Functions functions;
    private final ScaleGestureDetector gestureDetector;

    private final String titleGraph;
    private final String typeGraph;
    private final String selectedAccount;

    /**
     * Chart type code used by onDraw: 0 bars, 1 points, 2 area, 3 pie, 4 time line, 5 trend lines.
     */
    private int type;

    /**
     * Value mapped to the top of the plot area; getPointY divides by it, so every value is scaled
     * against it.
     */
    private int maxValue;
    /**
     * Pixel height and width of the plot rectangle, recomputed on every draw in
     * updateScreenMetrics.
     */
    private int maxHeight, maxWidth;

    /**
     * totalElements is the number of x slots or pie slices that the loops walk; totalCategories is
     * the number of trend series.
     */
    private int totalElements, totalCategories;

    /**
     * labels name the x slots for bars, points, area and lines; labels1 and labels2 feed the pie
     * legend columns and the time line; categories names the trend series in the legend.
     */
    private List<String> labels, labels1, labels2, categories;
    private List<Double> incomes, expenses, amounts;
    /**
     * Maps an x label to a list holding one entry per series, where series number n reads index n
     * - 1.
     */
    private HashMap<String, List<ModelTrends>> trends;

    /**
     * paint is shared by drawCircle, drawRectangle and drawLine, and each of them sets colour and
     * stroke before drawing. paintText is fully reconfigured by drawText, and the text-measuring
     * helpers use whatever size and scale it last had.
     */
    private final Paint paint = new Paint();
    private final Paint paintText = new Paint();
    private final Paint paintTitle = new Paint();

    /**
     * Holds the canvas passed to onDraw, so every helper draws into the current frame.
     */
    private Canvas canvas;

    /**
     * Start as the display size from the constructor, then become the view size in onSizeChanged;
     * they centre the title and bound the pan range.
     */
    private int viewWidth, viewHeight;
    private int top, right, bottom, left, viewBottom;

    /**
     * Defaults that the width brackets in the constructor partly overwrite.
     */
    private int radiusPoint = 10;
    private int textSizeTitle = getResources().getDimensionPixelSize(R.dimen.text_size_5);
    private final int textSize = getResources().getDimensionPixelSize(R.dimen.text_size_2);
    private float textScaleX = 0.5F;
    private int lineRectangle = 5, lineChartPoint = 4, lineChartPie = 1;
    /**
     * marginLeft is replaced on every draw by the pixel width of the formatted maxValue plus 20,
     * so the scale labels fit left of the y-axis.
     */
    private int marginTop = 70, marginLeft = 70, marginBottom = 30;
    private int graduateLeft = 10;

    /**
     * Enables the vertical dashed grid at slot centres; the narrowest screens turn it off, and bar
     * charts never use it.
     */
    private boolean vertLines = true;
    private List<Integer> chartColors;
    /**
     * Counter cycled 0 to 4 by horizontal swipes on category reports; each step also draws a new
     * random colour set.
     */
    private int chartColor;

    /**
     * Background scheme 0 to 3, cycled by vertical swipes: 0 and 2 give dark text on white, 1 and
     * 3 give light text on black. It also picks the legend fill in getAlphaColorRect.
     */
    private int background;
    private int colorTitle = Color.BLACK;
    private int colorText = Color.BLACK;
    private int colorLineGraduate = Color.BLACK;

    /**
     * Top and bottom colours of the background gradient. gradientEnd also outlines the pie slices
     * and fills the pie's centre circle, so the hole matches the background.
     */
    private int gradientStart = Color.WHITE;
    private int gradientEnd = Color.WHITE;

    private final int colorIncome = Color.rgb(0, 51, 153);
    /**
     * Translucent fills with alpha 100 of 255, so grid lines and overlapping series stay visible
     * through bars and areas.
     */
    private final int backgroundIncome = Color.argb(100, 90, 130, 209);

    private final int colorExpense = Color.rgb(185, 41, 38);
    private final int backgroundExpense = Color.argb(100, 220, 67, 53);

    /**
     * Fixed top edge that the title and the plot top are measured from.
     */
    private final int viewTop = 0;

    // PREVIOUS POINTS OF THE CURRENT LINE
    private List<Integer> lastX, lastY;

    // SCALE AND DRAG
    private boolean dragged = false;
    /**
     * translateX/Y hold the current pan in screen pixels. previousTranslateX/Y keep the pan at the
     * end of the last gesture. startX/Y hold the touch-down point minus that previous pan. x1/y1
     * hold the raw touch-down point used for swipe detection.
     */
    private float startX = 0f, startY = 0f, translateX, translateY = 0f, previousTranslateX, previousTranslateY = 0f, x1, y1;
    /**
     * Zoom level kept between 1 and 5 by ScaleListener; 1 means not zoomed, and swipes are
     * recognised only then.
     */
    private float scaleFactor = 1f;

    /**
     * Time of the last ACTION_DOWN, used to measure how long a swipe took.
     */
    private long startTime;

    private static final String TAG = "VIEW_GRAPHICS";

    /**
     * A swipe must move more than 100 pixels on one axis and last more than 150 milliseconds; both
     * are compared with greater-than in ACTION_UP.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_DURATION = 150;

    /**
     * The context must be an Activity, because it is cast to read display metrics; any other
     * context throws ClassCastException.
     */
    public ViewGraphics(Context context) {
        super(context);

        this.context = context;
        this.currency = new Currency(context);
        this.functions = new Functions(context);

        paint.setAntiAlias(true);
        // The detector gets every event from onTouchEvent and reports pinch steps to
        // ScaleListener.
        gestureDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        // Account name that drawTitle draws under the title.
        this.selectedAccount = functions.getSelectedAccounts(new Database(context));
        new SetAnalytics(context);

        // The display width read here, not the view width, picks the size bracket below, because
        // the view has no size yet.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        viewWidth = displayMetrics.widthPixels;
        viewHeight = displayMetrics.heightPixels;

        Log.i(TAG, "viewWidth: " + viewWidth);

        // Each bracket overrides only some defaults and leaves the rest at their field values. For
        // example, 1080 pixels falls in 801 to 1100, giving marginTop 130, marginBottom 45, radius
        // 8, border 3 and pie stroke 2, while graduateLeft stays 10 and lineChartPoint stays 4. A
        // width of 0 or less matches no bracket.
        if (viewWidth > 0 && viewWidth <= 480) {
            marginTop = 60;
            marginBottom = 15;
            graduateLeft = 4;

            textScaleX = 0.6F;

            radiusPoint = 3;
            lineRectangle = 1;
            lineChartPoint = 2;

            vertLines = false;
        }
        if (viewWidth > 480 && viewWidth <= 800) {
            marginTop = 90;
            marginBottom = 30;
            graduateLeft = 5;

            textScaleX = 0.7F;

            radiusPoint = 6;
            lineRectangle = 2;
        }
        if (viewWidth > 800 && viewWidth <= 1100) {
            marginTop = 130;
            marginBottom = 45;

            textScaleX = 0.8F;

            radiusPoint = 8;
            lineRectangle = 3;
            lineChartPie = 2;
        }
        if (viewWidth > 1100 && viewWidth <= 1800) {
            marginTop = 160;
            marginBottom = 60;

            textScaleX = 0.8F;

            radiusPoint = 10;
            lineRectangle = 5;
            lineChartPie = 3;
        }
        if (viewWidth > 1800) {
            marginTop = 200;
            marginBottom = 75;

            textSizeTitle = 90;
            textScaleX = 1F;

            radiusPoint = 15;
            lineRectangle = 7;
            lineChartPie = 5;
        }

        // Title and report kind come from preferences; the empty default matches none of the three
        // kinds below.
        SharedPreferences sharedPreferences = functions.getSharedPreferences();
        titleGraph = sharedPreferences.getString("report_title_graph", "");
        typeGraph = sharedPreferences.getString("report_type_graph", "");

        // Data is requested from the fragments only here, once per view. If no kind matches, type
        // stays 0 and no lists are set.
        if (typeGraph.equals("reports_by_date"))
            setChartBar(FragmentReportByDate.getListLabels(), FragmentReportByDate.getListIncomes(), FragmentReportByDate.getListExpenses());
        if (typeGraph.equals("reports_by_category"))
            setChartPie(FragmentReportByCategory.getListCategories(), FragmentReportByCategory.getListLabels(), FragmentReportByCategory.getListAmounts());
        if (typeGraph.equals("trends_by_category"))
            setChartLines(FragmentTrends.getListChosenCategories(), FragmentTrends.getListLabels(), FragmentTrends.getListDataTrends(), FragmentTrends.getMaxValue(), FragmentTrends.getTotalCategories());
    }

    /**
     * Applies the colour set for the current background value and asks for a repaint.
     */
    private void changeBackground() {
        switch (background) {
            case 0:
            case 2:
                setColors(Color.BLACK, Color.WHITE, Color.WHITE, Color.BLACK);
                break;
            default:
                setColors(Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE);
                break;
        }
        invalidate();
    }

    private void drawChartArea() {
        // Slot width is the plot width over the slot count, rounded half up by roundInteger. For
        // example, 900 / 12 = 75.0 gives 75, and 1000 / 12 = 83.33 gives 83; points sit at slot
        // centres left + dist/2 + i*dist.
        int dist = roundInteger((double) maxWidth / (double) totalElements);

        int x = left + (dist / 2);
        // Baseline for values, 3 pixels above the x-axis at bottom.
        int y = viewBottom - marginBottom - 3;
        int yy = 0;

        Paint paintIncome = new Paint();
        Paint paintExpense = new Paint();
        Paint paintStroke = new Paint();

        Path pathIncome = new Path();
        Path pathIncomeStroke = new Path();

        Path pathExpense = new Path();
        Path pathExpenseStroke = new Path();

        paintIncome.setColor(backgroundIncome);
        paintExpense.setColor(backgroundExpense);

        paintStroke.setStrokeWidth(3);
        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);

        // Each path starts at the left end of the x-axis and ends at its right end, so the filled
        // shape closes along the axis. The matching stroke path gets the same points and is drawn
        // on top in the solid series colour.
        pathIncome.moveTo(left, bottom);
        pathIncomeStroke.moveTo(left, bottom);

        pathExpense.moveTo(left, bottom);
        pathExpenseStroke.moveTo(left, bottom);

        for (int i = 0; i < totalElements; i++) {

            // An empty series is skipped. A non-empty one must hold at least totalElements values,
            // because it is indexed by the label loop.
            if (!incomes.isEmpty()) {
                yy = y - (int) getPointY(getIncomes(i));
                pathIncome.lineTo(x, yy);
                pathIncomeStroke.lineTo(x, yy);
            }

            if (!expenses.isEmpty()) {
                yy = y - (int) getPointY(getExpenses(i));
                pathExpense.lineTo(x, yy);
                pathExpenseStroke.lineTo(x, yy);
            }

            drawText(labels.get(i), x, bottom + getTextHeight(), colorText, Paint.Align.CENTER);

            x += dist;
        }

        if (!incomes.isEmpty()) {
            paintStroke.setColor(colorIncome);
            pathIncome.lineTo(right, bottom);
            pathIncomeStroke.lineTo(right, bottom);
            canvas.drawPath(pathIncome, paintIncome);
            canvas.drawPath(pathIncomeStroke, paintStroke);
        }

        if (!expenses.isEmpty()) {
            paintStroke.setColor(colorExpense);
            pathExpense.lineTo(right, bottom);
            pathExpenseStroke.lineTo(right, bottom);
            canvas.drawPath(pathExpense, paintExpense);
            canvas.drawPath(pathExpenseStroke, paintStroke);
        }

        // Grid and axes are drawn after the areas so they stay visible on top of the fills.
        graduate(vertLines);
    }

    /**
     * Selects bar type 0; the slot count comes from the labels, so incomes and expenses are read
     * at the same indexes.
     */
    private void setChartBar(List<String> labels, List<Double> incomes, List<Double> expenses) {
        this.type = 0;

        this.labels = labels;
        this.incomes = incomes;
        this.expenses = expenses;
        this.totalElements = this.labels.size();

        // Peaks are cut to whole units before roundUp. With both lists empty the peak is 0 and
        // roundUp(0) returns 10, so maxValue is never 0 here; a peak of 3420 becomes 3500.
        double maxIncome = incomes.isEmpty() ? 0 : (int) Collections.max(this.incomes).doubleValue();
        double maxExpense = expenses.isEmpty() ? 0 : (int) Collections.max(this.expenses).doubleValue();
        this.maxValue = roundUp((int) Math.max(maxIncome, maxExpense));
    }

    private void drawChartBars() {
        // Same slot width as the other charts; each bar pair fills one slot from xi to xf.
        int dist = roundInteger((double) maxWidth / (double) totalElements);

        int xi = left;
        int xf = xi + dist;
        int y = viewBottom - marginBottom - 3;

        for (int i = 0; i < totalElements; i++) {

            // When both series are present, income takes the left half of the slot and expense the
            // right half. For dist 80, income spans xi+5 to xi+40 and expense spans xi+40 to
            // xi+75; a lone series spans xi+5 to xi+75.
            int space = (incomes.isEmpty() || expenses.isEmpty()) ? 0 : dist / 2;

            // Zero or negative values draw no bar. The bar top is the baseline minus the scaled
            // height, and drawRectangle gives it a border in the solid colour.
            if (!incomes.isEmpty() && incomes.get(i) > 0)
                drawRectangle(xi + 5, y - (int) getPointY((double) getIncomes(i)), (xf - space), y, colorIncome, backgroundIncome);

            if (!expenses.isEmpty() && expenses.get(i) > 0)
                drawRectangle((xi + space), y - (int) getPointY(getExpenses(i)), xf - 5, y, colorExpense, backgroundExpense);

            // Label centred under the slot, one text height below the axis.
            drawText(labels.get(i), xi + dist / 2, bottom + getTextHeight(), colorText, Paint.Align.CENTER);

            xi += dist;
            xf += dist;
        }

        // Bars pass false, so no vertical grid lines cross them.
        graduate(false);
    }

    /**
     * Selects pie type 3; chartColors gets one colour per slice, starting at a random offset.
     */
    private void setChartPie(List<String> labels1, List<String> labels2, List<Double> amounts) {
        this.type = 3;

        this.labels1 = labels1;
        this.labels2 = labels2;
        this.amounts = amounts;
        this.totalElements = this.labels1.size();

        chartColors = getListColors();
    }

    private void drawChartPie() {
        Paint paintData = new Paint();
        Paint paintStroke = new Paint();
        Paint paintInnerCircle = new Paint();

        // The pie is a square whose side equals the plot height, anchored at marginLeft.
        int size = viewBottom - marginBottom - marginTop;

        int side = size / 2;
        // Outer radius is half the side and inner radius a quarter of it. For size 800, the outer
        // radius is 400 and the hole 200, which leaves a ring.
        int innerSide = side - (size / 4);

        RectF rectF = new RectF(marginLeft, top, marginLeft + size, bottom);

        float startAngle = 0;
        float sweepAngle;
        // Sum of all slice amounts as an int; with no slices the loops below never run, so it is
        // never divided by.
        float total = getTotal(amounts);

        paintStroke.setStrokeWidth(lineChartPie);
        paintStroke.setAntiAlias(true);
        paintStroke.setStrokeCap(Paint.Cap.ROUND);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(gradientEnd);

        paintInnerCircle.setAntiAlias(true);
        paintInnerCircle.setColor(gradientEnd);

        double percent;
        double percentOthers = 0;
        double amountOthers = 0;
        int yi;
        boolean textOthers = false;

        // Slices follow one another clockwise from 0 degrees, each starting where the previous one
        // ended. For amounts 300 and 100, the total is 400 and the slices cover 0 to 270 and 270
        // to 360 degrees.
        for (int i = 0; i < totalElements; i++) {

            if (i > 0) startAngle = startAngle + getGrade(i - 1, total);
            sweepAngle = getGrade(i, total);

            paintData.setColor(chartColors.get(i));

            // Each slice is filled, then outlined in gradientEnd, so adjacent slices show a thin
            // separator.
            canvas.drawArc(rectF, startAngle, sweepAngle, true, paintData);
            canvas.drawArc(rectF, startAngle, sweepAngle, true, paintStroke);
        }

        // The centre disc in the background's end colour turns the pie into a ring.
        canvas.drawCircle(rectF.centerX(), rectF.centerY(), innerSide, paintInnerCircle);

        // Legend columns are sized from the widest entry of each label list, measured with
        // paintText.
        String textColumn1 = getElementWider(labels1);
        String textColumn2 = getElementWider(labels2);
        // Sample text that fixes the width of the percentage column.
        String textColumn3 = "000000%";

        int height = getTextHeight() + 10;
        int width1 = (int) (getTextWidth(textColumn1) * 1.1);
        int width2 = (int) (getTextWidth(textColumn2) * 1.1);
        int width3 = (int) (getTextWidth(textColumn3) * 1.1);

        Log.i(TAG, "textColumn1: " + textColumn1 + ", textColumn2: " + textColumn2);

        // Legend starts 25 pixels right of the pie, level with the plot top.
        int xi = marginLeft + size + 25;
        int yii = 0 + (marginTop) + 0;
        int xf = xi + height;
        int yff = yii + height;

        // Column 1 is left-aligned after the colour swatch; columns 2 and 3 are right-aligned at
        // their right edges, each column widened by 10 percent.
        int x1 = xi + height + 6;
        int x2 = x1 + width1 + width2;
        int x3 = x2 + width3;

        // Text baseline sits three quarters down the swatch row; for a row height of 40, that is
        // 30 pixels below the row top.
        yi = yii + (height / 4 * 3);

        for (int i = 0; i < totalElements; i++) {

            percent = 100 * ((double) amounts.get(i) / (double) total);

            // A row is drawn only while its baseline is above the plot bottom. Once a row would
            // fall below, every later entry is folded into the others total.
            if (yi < viewBottom - marginBottom) {

                paintData.setColor(chartColors.get(i));
                canvas.drawRect(xi, yii, xf, yff, paintData);

                drawText(labels1.get(i), x1, yi, colorText, Paint.Align.LEFT);
                drawText(labels2.get(i), x2, yi, colorText, Paint.Align.RIGHT);
                drawText(functions.percentDouble(percent), x3, yi, colorText, Paint.Align.RIGHT);

                yi += height + 6;
                yii += height + 6;
                yff += height + 6;

            } else {
                // Amounts and percentages of the rows that do not fit are summed, not drawn.
                amountOthers += amounts.get(i);
                percentOthers += percent;
                textOthers = true;
            }
        }

        // The others row goes at the next row position without a swatch, with its amount formatted
        // by currency.
        if (textOthers) {
            drawText(context.getString(R.string.others), x1, yi, colorText, Paint.Align.LEFT);
            drawText(currency.format(amountOthers), x2, yi, colorText, Paint.Align.RIGHT);
            drawText(functions.percentDouble(percentOthers), x3, yi, colorText, Paint.Align.RIGHT);
        }
    }

    /**
     * Selects trend type 5; the scale top is the fragment's maximum cut to an int, and
     * totalCategories sets how many series are plotted.
     */
    private void setChartLines(List<String> categories, List<String> labels, HashMap<String, List<ModelTrends>> trends, double maxValue, int totalCategories) {
        this.type = 5;

        this.categories = categories;
        this.labels = labels;
        this.trends = trends;
        this.totalElements = this.labels.size();

        chartColors = getListColors();

        this.maxValue = (int) maxValue;
        this.totalCategories = totalCategories;
    }

    private void drawChartLines() {
        // Fixed palette of eight colours. Series n and legend entry n - 1 take the same index, so
        // line and legend colours match.
        List<Integer> colors = new ArrayList<>();
        colors.add(getColor(R.color.blue_500));
        colors.add(getColor(R.color.red_500));
        colors.add(getColor(R.color.green_500));
        colors.add(getColor(R.color.orange_500));
        colors.add(getColor(R.color.purple_500));
        colors.add(getColor(R.color.yellow_500));
        colors.add(getColor(R.color.pink_500));
        colors.add(getColor(R.color.cyan_500));
        int dist = roundInteger((double) maxWidth / (double) totalElements);
        int x;

        // Each series from one to five gets its own pass over the x labels. lastX and lastY are
        // reset per pass, so drawPoints joins points only within one series. Only the first pass
        // draws the x labels, and series beyond the fifth are not plotted.
        if (totalCategories >= 1) {
            lastX = new ArrayList<>();
            lastY = new ArrayList<>();
            x = left + (dist / 2);
            for (String label : labels) {
                drawPoints(1, label, x, colors.get(0));
                drawText(label, x, bottom + getTextHeight(), colorText, Paint.Align.CENTER);
                x += dist;
            }
        }

        if (totalCategories >= 2) {
            lastX = new ArrayList<>();
            lastY = new ArrayList<>();
            x = left + (dist / 2);
            for (String label : labels) {
                drawPoints(2, label, x, colors.get(1));
                x += dist;
            }
        }

        if (totalCategories >= 3) {
            lastX = new ArrayList<>();
            lastY = new ArrayList<>();
            x = left + (dist / 2);
            for (String label : labels) {
                drawPoints(3, label, x, colors.get(2));
                x += dist;
            }
        }

        if (totalCategories >= 4) {
            lastX = new ArrayList<>();
            lastY = new ArrayList<>();
            x = left + (dist / 2);
            for (String label : labels) {
                drawPoints(4, label, x, colors.get(3));
                x += dist;
            }
        }

        if (totalCategories >= 5) {
            lastX = new ArrayList<>();
            lastY = new ArrayList<>();
            x = left + (dist / 2);
            for (String label : labels) {
                drawPoints(5, label, x, colors.get(4));
                x += dist;
            }
        }

        // Grid and axes are drawn after the series lines.
        graduate(vertLines);

        // The legend width comes from the category with the most characters; for equal lengths the
        // first one wins.
        String s = getLongestString(categories);

        Paint paintLegend = new Paint();
        paintLegend.setAntiAlias(true);
        paintLegend.setTextAlign(Paint.Align.RIGHT);
        paintLegend.setTextSize(textSize);
        paintLegend.setStrokeWidth(0);

        // Row pitch is the text height plus a third of it; for a text height of 30, rows are 40
        // apart.
        int lineHeight = getTextHeight(paintLegend) + getTextHeight(paintLegend) / 3;
        int padding = getTextHeight(paintLegend);
        int textWidth = getTextWidth(s, paintLegend);
        // The box holds one row per series plus one padding above and one below.
        int height = totalCategories * lineHeight + (padding * 2);

        int sub = textWidth + padding * 2;
        // The legend box sits at the top-right corner of the plot, just wide enough for the
        // longest name plus padding on both sides.
        int x1 = right - sub;
        int x2 = right;
        int y1 = top;
        int y2 = y1 + height;

        // The box fill is the translucent grey that matches the current background scheme.
        drawRectangle(x1, y1, x2, y2, lineRectangle, getAlphaColorRect());

        // Names are right-aligned one padding in from the box edge, and the first baseline sits
        // two paddings below the top.
        x1 = right - (padding);
        y1 = top + (padding * 2);
        int i = 0;

        // The first eight legend entries take the palette colour of the same index; later entries
        // reuse palette colours from the start.
        if (totalCategories >= 1) {
            for (int ii = 0; ii < this.categories.size(); ii++) {
                if (ii < colors.size()) {
                    paintLegend.setColor(colors.get(ii));
                } else {
                    paintLegend.setColor(colors.get(i++));
                    if (i > colors.size()) {
                        i = 0;
                    }
                }
                canvas.drawText(this.categories.get(ii), x1, y1, paintLegend);
                y1 += lineHeight;
            }
        }
    }

    /**
     * numberChart is the 1-based series number. A label missing from trends plots as 0 on the
     * baseline; otherwise its list must hold at least numberChart entries.
     */
    private void drawPoints(int numberChart, String label, int x, int color) {
        if (numberChart <= totalCategories) {
            List<ModelTrends> trendsModelList = trends.get(label);
            // Point height is the baseline 3 pixels above the axis minus the amount scaled by
            // getPointY.
            int y = viewBottom - marginBottom - 3 - (int) getPointY(trendsModelList != null ? trendsModelList.get(numberChart - 1).getAmount() : 0.0);
            drawCircle(x, y, radiusPoint, color, color);

            // Appending the point lets the next call in the same series draw a segment back to it.
            lastX.add(x);
            lastY.add(y);

            int size = lastX.size();
            if (size > 1)
                drawLine(lastX.get(size - 2), lastY.get(size - 2), x, y, color, lineChartPoint);
        }
    }

    /**
     * Selects time-line type 4. The slot count comes from amounts, and maxValue is the peak amount
     * cut to an int, or 0 when there are no amounts.
     */
    private void setChartTime(List<String> labels1, List<String> labels2, List<Double> amounts) {
        this.type = 4;

        this.labels1 = labels1;
        this.labels2 = labels2;
        this.amounts = amounts;
        this.totalElements = this.amounts.size();

        if (amounts.isEmpty()) this.maxValue = 0;
        else this.maxValue = (int) Collections.max(this.amounts).doubleValue();
    }

    /**
     * The time line draws one series with the same trailing-point pattern as drawChartPoints,
     * using smaller circles and labels1 under the slots.
     */
    private void drawTimeLine() {
        int dist = roundInteger((double) maxWidth / (double) totalElements);

        int x = left + (dist / 2);
        int y = viewBottom - marginBottom - 3;
        int nextX = x;
        int nextY = 0;

        for (int i = 0; i < totalElements; i++) {

            if (!amounts.isEmpty()) {
                int yAmount = y - (int) getPointY(getAmounts(i));
                if (i == 0) nextY = yAmount;
                // x lags one slot behind nextX, so each step draws the segment from the previous
                // point to the current one and then the circle for the previous point on top of
                // it. The first step draws a zero-length segment.
                drawLine(x, nextY, nextX, yAmount, colorIncome, lineChartPoint);

                drawCircle(x, nextY, radiusPoint - 2, colorIncome, backgroundIncome);
                nextY = yAmount;
            }

            drawText(labels1.get(i), nextX, bottom + getTextHeight(), colorText, Paint.Align.CENTER);

            x = nextX;
            nextX = x + dist;
        }

        // The last point's circle is drawn after the loop, because each loop step circles only the
        // previous point.
        if (!amounts.isEmpty())
            drawCircle(x, nextY, radiusPoint - 2, colorIncome, backgroundIncome);

        graduate(vertLines);
    }

    /**
     * All text settings are reset on each call because paintText is shared; these settings are
     * also what getTextWidth and getTextHeight measure with afterwards.
     */
    private void drawText(String s, int x, int y, int color, Paint.Align align) {
        paintText.setAntiAlias(true);
        paintText.setTextAlign(align);
        paintText.setTextSize(textSize);
        paintText.setTextScaleX(textScaleX);
        paintText.setStrokeWidth(0);
        paintText.setColor(color);

        canvas.drawText(s, x, y, paintText);
    }

    /**
     * Height of the digit "0" plus 3 pixels with the given paint, used as one text line in the
     * legend.
     */
    private int getTextHeight(Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds("0", 0, 1, bounds);

        return bounds.height() + 3;
    }

    /**
     * The title is centred on the view width with its baseline at its own height, so the text
     * starts at the top edge. Below it come the account name and the app name, each centred.
     */
    private void drawTitle(int size, int color) {

        Rect bounds = new Rect();

        // DRAWING TITLE
        paintTitle.setFakeBoldText(true);
        paintTitle.setTextSize(size);
        paintTitle.setColor(color);
        paintTitle.setTextScaleX(0.6F);

        paintTitle.getTextBounds(titleGraph, 0, titleGraph.length(), bounds);
        int heightTitle = bounds.height();
        int widthTitle = bounds.width();
        int widthScreen = viewWidth;
        int x = (widthScreen / 2) - (widthTitle / 2);
        int y = viewTop + heightTitle;
        canvas.drawText(titleGraph, x, y, paintTitle);

        // DRAWING ICON
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.daily_expenses_3);
        if (drawable != null) {
            // The icon is a square from (5, 5) to the title's height, in the top-left corner.
            drawable.setBounds(5, 5, heightTitle, heightTitle);
            drawable.draw(canvas);
        }

        // DRAWING ACCOUNT NAME
        paintTitle.setTextSize(size / 3);
        paintTitle.setTextScaleX(1.2F);

        paintTitle.getTextBounds(selectedAccount, 0, selectedAccount.length(), bounds);
        int heightAccount = bounds.height();
        int widthAccount = bounds.width();
        int xAccount = (widthScreen / 2) - (widthAccount / 2);
        // The account baseline sits one and a half account-text heights below the title baseline.
        int yAccount = y + viewTop + heightAccount + (heightAccount / 2);
        canvas.drawText(selectedAccount, xAccount, yAccount, paintTitle);

        // DRAWING APP'S NAME
        String message = context.getString(R.string.app_name);

        paintTitle.setTextSize(size / 3);
        paintTitle.setTextScaleX(1.2F);

        paintTitle.getTextBounds(message, 0, message.length(), bounds);
        int heightMessage = bounds.height();
        int widthMessage = bounds.width();
        int xMessage = (widthScreen / 2) - (widthMessage / 2);
        // The app name sits one text height plus 7 pixels below the account line.
        int yMessage = yAccount + viewTop + heightMessage + 7;
        canvas.drawText(message, xMessage, yMessage, paintTitle);
    }

    /**
     * Draws a disc in color, then a disc 2 pixels smaller in fillColor, which leaves a 2-pixel
     * ring.
     */
    private void drawCircle(float x, float y, float radius, int color, int fillColor) {
        paint.setStrokeWidth(0);
        paint.setColor(color);
        canvas.drawCircle(x, y, radius, paint);
        paint.setColor(fillColor);
        canvas.drawCircle(x, y, radius - 2, paint);
    }

    /**
     * Draws the full rectangle in color, then the same rectangle inset by lineRectangle on every
     * side in fillColor, which leaves a border lineRectangle pixels thick.
     */
    private void drawRectangle(float x1, float y1, float x2, float y2, int color, int fillColor) {
        paint.setStrokeWidth(0);
        paint.setColor(color);
        canvas.drawRect(x1, y1, x2, y2, paint);
        paint.setColor(fillColor);
        canvas.drawRect(x1 + lineRectangle, y1 + lineRectangle, x2 - lineRectangle, y2 - lineRectangle, paint);
    }

    /**
     * Leaves the stroke width on the shared paint; drawCircle and drawRectangle reset it to 0
     * before their own fills.
     */
    private void drawLine(float x1, float y1, float x2, float y2, int color, int stroke) {
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    /**
     * Vertical gradient from the top of the view to its height; MIRROR reflects it beyond that
     * range.
     */
    private LinearGradient gradient(int color1, int color2) {
        return new LinearGradient(0, 0, 0, this.getHeight(), color1, color2, Shader.TileMode.MIRROR);
    }

    /**
     * The first argument sets both the text colour and the title colour.
     */
    private void setColors(int colorTitle, int gradientS, int gradientE, int graduateLineColor) {
        this.colorText = colorTitle;
        this.colorTitle = colorTitle;
        this.gradientStart = gradientS;
        this.gradientEnd = gradientE;
        this.colorLineGraduate = graduateLineColor;
    }

    /**
     * Draws five dashed horizontal lines spaced maxHeight / 5 apart, starting r + 4 pixels above
     * the axis, each labelled with a multiple of maxValue / 5. For maxHeight 500 and maxValue
     * 3500, lines sit 104, 204 up to 504 pixels above the axis, labelled 700, 1400 up to 3500.
     */
    private void graduate(boolean grid) {
        int dist = roundInteger((double) maxWidth / (double) totalElements);
        double temp = (double) maxHeight / 5;
        double tempText = (double) maxValue / 5;

        int r = (int) temp;
        int rr = (int) tempText;
        int rrr = bottom - r - 4;
        int rx = left + (dist / 2);

        Paint paintLines = new Paint();
        paintLines.setColor(colorLineGraduate);
        // Dashes of 2 pixels on and 4 pixels off.
        paintLines.setPathEffect(new DashPathEffect(new float[]{2, 4}, 50));
        paintLines.setStrokeWidth(1);

        // Scale labels are right-aligned so they end graduateLeft pixels left of the y-axis.
        int textSpace = marginLeft - graduateLeft;

        for (int i = 0; i < 5; i++) {
            canvas.drawLine(left, rrr, right, rrr, paintLines);
            drawText(currency.format(rr * (i + 1)), textSpace, rrr, colorText, Paint.Align.RIGHT);

            rrr -= r;
        }

        // Optional vertical dashed lines through each slot centre, matching where points are
        // plotted.
        if (grid)
            for (int i = 0; i < totalElements; i++) {
                canvas.drawLine(rx, top, rx, bottom, paintLines);
                rx += dist;
            }

        // Axes are drawn last in blue, over the grid.
        drawLine(left, top, left, bottom, Color.BLUE, 2);
        drawLine(left, bottom, right, bottom, Color.BLUE, 2);
    }

    /**
     * Same measurement as the overload above, but with paintText, so it follows the settings of
     * the last drawText call.
     */
    private int getTextHeight() {
        Rect bounds = new Rect();
        paintText.getTextBounds("0", 0, 1, bounds);

        return bounds.height() + 3;
    }

    /**
     * Advance width from measureText, while the overload below returns the tighter bounding-box
     * width, so the two can differ slightly for the same text.
     */
    private int getTextWidth(String text) {
        return (int) paintText.measureText(text);
    }

    private int getTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        return bounds.width();
    }

    /**
     * Slice angle in degrees: the amount cut to an int, over the total, times 360. For 300 of 400,
     * that is 270.
     */
    private float getGrade(int i, float total) {
        return getAmounts(i) / total * 360;
    }

    /**
     * The save here pairs with the restore at the end of onDraw, so the zoom and pan apply to
     * everything drawn in between.
     */
    private void updateScreenMetrics() {
        canvas.save();
        this.canvas.scale(scaleFactor, scaleFactor);

        // Pan is kept between (1 - scale) * size and 0. At scale 2 and width 1000, translateX
        // stays between -1000 and 0, and at scale 1 it is forced to 0.
        if (translateX * -1 < 0) translateX = 0;
        else if (translateX * -1 > (scaleFactor - 1) * viewWidth)
            translateX = (1 - scaleFactor) * viewWidth;

        if (translateY * -1 < 0) translateY = 0;
        else if (translateY * -1 > (scaleFactor - 1) * viewHeight)
            translateY = (1 - scaleFactor) * viewHeight;

        // The canvas is already scaled, so the screen-pixel pan is divided by the scale. At scale
        // 2, a pan of -1000 pixels becomes a translate of -500.
        canvas.translate(translateX / scaleFactor, translateY / scaleFactor);

        this.right = getRight();
        this.viewBottom = getBottom();

        // Drawing the scale's top label at 100 pixels past getRight and getBottom configures
        // paintText, which the width measurement below relies on.
        String text = currency.format(maxValue);

        int valueX = right + 100;
        int valueY = viewBottom + 100;

        drawText(text, valueX, valueY, Color.BLACK, Paint.Align.LEFT);

        marginLeft = getTextWidth(text) + 20;

        // The plot rectangle takes the margins inside the view bounds; the 10-pixel gap keeps the
        // last slot off the right edge.
        this.top = viewTop + marginTop;
        this.left = marginLeft + 0;
        this.right = right - 10;
        this.bottom = viewBottom - marginBottom;
        this.maxHeight = bottom - top;
        this.maxWidth = right - left;

        // The local paint holds the gradient shader so the shared shape paint is left untouched.
        Paint paint = new Paint();
        paint.setShader(gradient(gradientStart, gradientEnd));

        int leftRect = 0;
        int topRect = 0;
        int rightRect = getRight();
        int bottomRect = getBottom();

        // The background is painted over the whole view bounds before the title and chart, which
        // covers the measuring text drawn above.
        canvas.drawRect(leftRect, topRect, rightRect, bottomRect, paint);
    }

    /**
     * Plots income and expense as two point series with the same lagging x/nextX pattern as
     * drawTimeLine, so each circle is drawn over both of its segments.
     */
    private void drawChartPoints() {
        int dist = roundInteger((double) maxWidth / (double) totalElements);
        int x = left + (dist / 2);

        // BOTTOM
        int y = viewBottom - marginBottom - 3;
        int nextX = x;
        int nextYincome = 0;
        int nextYexpense = 0;

        for (int i = 0; i < totalElements; i++) {

            if (!incomes.isEmpty()) {
                int yIncome = y - (int) getPointY(getIncomes(i));
                if (i == 0) nextYincome = yIncome;
                drawLine(x, nextYincome, nextX, yIncome, colorIncome, lineChartPoint);
                drawCircle(x, nextYincome, radiusPoint, colorIncome, backgroundIncome);
                nextYincome = yIncome;
            }

            if (!expenses.isEmpty()) {
                int yExpense = y - (int) getPointY(getExpenses(i));
                if (i == 0) nextYexpense = yExpense;
                drawLine(x, nextYexpense, nextX, yExpense, colorExpense, lineChartPoint);
                drawCircle(x, nextYexpense, radiusPoint, colorExpense, backgroundExpense);
                nextYexpense = yExpense;
            }

            drawText(labels.get(i), nextX, bottom + getTextHeight(), colorText, Paint.Align.CENTER);

            x = nextX;
            nextX = x + dist;
        }

        if (!incomes.isEmpty())
            drawCircle(x, nextYincome, radiusPoint, colorIncome, backgroundIncome);

        if (!expenses.isEmpty())
            drawCircle(x, nextYexpense, radiusPoint, colorExpense, backgroundExpense);

        graduate(vertLines);
    }

    /**
     * Pixel height of a value, where the multiply runs in long before the integer division. For
     * maxHeight 500, value 300 and maxValue 1000, the height is 150; a maxValue of 0 throws
     * ArithmeticException.
     */
    private long getPointY(double value) {
        return (maxHeight * (long) value / maxValue);
    }

    /**
     * The three getters read the value at index i and cut it to an int, dropping any fraction
     * before scaling.
     */
    private int getAmounts(int i) {
        return (int) amounts.get(i).doubleValue();
    }

    private int getIncomes(int i) {
        return (int) incomes.get(i).doubleValue();
    }

    private int getExpenses(int i) {
        return (int) expenses.get(i).doubleValue();
    }

    /**
     * Resolves a colour resource id to its ARGB value.
     */
    private int getColor(int color) {
        return getContext().getResources().getColor(color);
    }

    /**
     * Legend fill at alpha 200, light grey or white for the light schemes and dark grey for the
     * dark ones; values outside 0 to 3 fall back to light grey.
     */
    private int getAlphaColorRect() {
        int alphaColor;
        switch (background) {
            case 0:
                alphaColor = Color.argb(200, 200, 200, 200);
                break;
            case 1:
                alphaColor = Color.argb(200, 55, 55, 55);
                break;
            case 2:
                alphaColor = Color.argb(200, 255, 255, 255);
                break;
            case 3:
                alphaColor = Color.argb(200, 30, 30, 30);
                break;
            default:
                alphaColor = Color.argb(200, 200, 200, 200);
                break;
        }
        return alphaColor;
    }

    /**
     * Returns the entry that is widest in pixels with paintText, or "" for an empty list.
     * Collections.sort is stable, so among equal widths the earlier entry wins.
     */
    private String getElementWider(List<String> list) {
        String elementWider;
        if (!list.isEmpty()) {
            List<ModelCategoryWidth> listModel = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String category = list.get(i);
                listModel.add(new ModelCategoryWidth(category, getTextWidth(category)));
            }
            // ORDER LIST DESC
            Collections.sort(listModel, (modelLeft, modelRight) -> Integer.compare(modelRight.getTextWidth(), modelLeft.getTextWidth()));
            for (ModelCategoryWidth item : listModel)
                Log.i(TAG, item.getCategory() + " (" + item.getTextWidth() + ")");

            elementWider = listModel.get(0).getCategory();
        } else {
            elementWider = "";
        }
        return elementWider;
    }

    /**
     * Rounds half up by reading the first digit after the decimal point of the string form. For
     * example, 83.33 gives 83 and 83.5 gives 84.
     */
    private int roundInteger(double value) {
        String string = String.valueOf(value);
        int point = string.indexOf(".");
        int rounded = (int) value;

        if (point > -1) {
            String firstDigit = string.substring(point + 1, point + 2);
            try {
                if (Integer.parseInt(firstDigit) >= 5) rounded++;
            } catch (NumberFormatException e) {
                // not a digit: no rounding
            }
        }

        return rounded;
    }

    /**
     * The compound assignment cuts the running sum to an int after each addition. For 10.6 and
     * 20.7, the sum goes 10 and then 30. It reads totalElements entries, so the list must hold at
     * least that many.
     */
    private int getTotal(List<Double> amounts) {
        int total = 0;
        for (int i = 0; i < totalElements; i++)
            total += amounts.get(i);

        return total;
    }

    /**
     * Returns a random offset below sizeColors - sizeElements, so that many consecutive colours
     * fit; when that bound is not positive, nextInt throws and the offset stays 0.
     */
    private int getRandomNumber(int sizeColors, int sizeElements) {
        Random random = new Random();
        int bound = sizeColors - sizeElements;
        int number = 0;

        try {
            number = random.nextInt(bound);
        } catch (IllegalArgumentException e) {
            // bound not positive: start at the first color
        }

        return number;
    }

    /**
     * Builds a long palette from repeated library colour sets plus 24 fixed colours, then hands
     * out one colour per element from a random start.
     */
    private ArrayList<Integer> getListColors() {
        ArrayList<Integer> listColors = new ArrayList<>();

        for (int color : ColorTemplate.VORDIPLOM_COLORS) listColors.add(color);
        for (int color : ColorTemplate.JOYFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.COLORFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.LIBERTY_COLORS) listColors.add(color);
        for (int color : ColorTemplate.PASTEL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.COLORFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.PASTEL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.JOYFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.VORDIPLOM_COLORS) listColors.add(color);
        for (int color : ColorTemplate.LIBERTY_COLORS) listColors.add(color);
        for (int color : ColorTemplate.PASTEL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.LIBERTY_COLORS) listColors.add(color);
        for (int color : ColorTemplate.COLORFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.JOYFUL_COLORS) listColors.add(color);
        for (int color : ColorTemplate.VORDIPLOM_COLORS) listColors.add(color);

        listColors.add(Color.argb(255, 255, 0, 0));
        listColors.add(Color.argb(255, 168, 13, 13));
        listColors.add(Color.argb(255, 173, 55, 16));
        listColors.add(Color.argb(255, 201, 80, 0));
        listColors.add(Color.argb(255, 255, 102, 0));
        listColors.add(Color.argb(255, 219, 151, 48));
        listColors.add(Color.argb(255, 247, 247, 81));
        listColors.add(Color.argb(255, 222, 222, 100));
        listColors.add(Color.argb(255, 247, 247, 183));
        listColors.add(Color.argb(255, 238, 252, 237));
        listColors.add(Color.argb(255, 144, 130, 120));
        listColors.add(Color.argb(255, 122, 64, 118));
        listColors.add(Color.argb(255, 95, 58, 116));
        listColors.add(Color.argb(255, 28, 68, 97));
        listColors.add(Color.argb(255, 19, 96, 138));
        listColors.add(Color.argb(255, 0, 125, 182));
        listColors.add(Color.argb(255, 0, 147, 221));
        listColors.add(Color.argb(255, 118, 175, 201));
        listColors.add(Color.argb(255, 159, 200, 218));
        listColors.add(Color.argb(255, 115, 190, 142));
        listColors.add(Color.argb(255, 74, 168, 94));
        listColors.add(Color.argb(255, 0, 125, 65));
        listColors.add(Color.argb(255, 6, 101, 58));
        listColors.add(Color.argb(255, 255, 153, 255));

        int sizeColors = listColors.size();
        int randomNumber;

        // Offset chosen so that totalElements consecutive colours fit in the palette whenever
        // there are enough.
        randomNumber = getRandomNumber(sizeColors, totalElements);

        ArrayList<Integer> listRandomColors = new ArrayList<>();
        // Colours run consecutively from the offset; when there are more elements than colours,
        // the offset is 0 and every index past the palette end gets the first colour.
        for (int i = 0; i < totalElements; i++) {
            if (i >= listColors.size()) {
                listRandomColors.add(listColors.get(0));
                randomNumber = 0;
            } else {
                listRandomColors.add(listColors.get(randomNumber));
                randomNumber++;
            }
        }

        return listRandomColors;
    }

    /**
     * Longest string by character count, with the first one kept on ties; the result is null when
     * the list is empty or all strings are empty.
     */
    private String getLongestString(List<String> list) {
        int maxLength = 0;
        String result = null;

        for (String s : list) {
            if (s.length() > maxLength) {
                maxLength = s.length();
                result = s;
            }
        }
        return result;
    }

    /**
     * Rounds a positive int up to a "nice" scale top from its first two digits: a second digit
     * below 5 becomes 5, exactly 5 stays, and above 5 carries into the first digit with 0 after
     * it; later digits become 0. For example, 3420 gives 3500, 3780 gives 4000, 9800 gives 10000,
     * and single digits give 10.
     */
    private int roundUp(int value) {
        String word = String.valueOf(value);

        StringBuilder result = new StringBuilder();
        int asciiCharacter;

        for (int i = 0; i < word.length(); i++) {
            asciiCharacter = Integer.parseInt(word.substring(i, i + 1));

            if (i == 1) { // SECOND DIGIT
                if (asciiCharacter < 5) asciiCharacter = 5;
                else if (asciiCharacter > 5) asciiCharacter = 0;
            } else if (i == 0) { // FIRST DIGIT
                if (word.length() >= 2) {
                    if (Integer.parseInt(word.substring(1, 2)) > 5) asciiCharacter++;
                } else asciiCharacter = 10;
            } else asciiCharacter = 0;

            result = result.append(asciiCharacter);
        }

        return Integer.parseInt(result.toString());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Replacing the display size with the real view size keeps the title centring and the pan
        // limits matched to the view.
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Order matters: updateScreenMetrics sets the transform, margins and plot rectangle that the
     * title and every chart method read.
     */
    @Override
    public void onDraw(Canvas canvas) {
        this.canvas = canvas;

        updateScreenMetrics();

        drawTitle(textSizeTitle, colorTitle);
        // Types 1 and 2 are reached only by horizontal swipes on date reports, and type 4 only
        // through setChartTime; other values draw no chart.
        switch (type) {
            case 0:
                drawChartBars();
                break;
            case 1:
                drawChartPoints();
                break;
            case 2:
                drawChartArea();
                break;
            case 3:
                drawChartPie();
                break;
            case 4:
                drawTimeLine();
                break;
            case 5:
                drawChartLines();
                break;
        }

        canvas.restore();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so multi-touch actions compare equal to their
        // constants.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Subtracting the previous pan lets ACTION_MOVE compute the new pan as the current
                // position minus start. For example, with a previous pan of -200, touching at 500
                // gives startX 700, and moving to 450 gives a pan of -250.
                startX = event.getX() - previousTranslateX;
                startY = event.getY() - previousTranslateY;

                x1 = event.getX();
                y1 = event.getY();

                startTime = Calendar.getInstance().getTimeInMillis();
                mode = DRAG;
                break;
            // When a second finger lifts, control returns to dragging from the current pan.
            case MotionEvent.ACTION_POINTER_UP:
                mode = DRAG;
                previousTranslateX = translateX;
                previousTranslateY = translateY;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                break;
            // On lift, the pan is kept for the next gesture and the gesture is checked for a
            // swipe.
            case MotionEvent.ACTION_UP:
                mode = NONE;
                dragged = false;
                previousTranslateX = translateX;
                previousTranslateY = translateY;

                float x2 = event.getX();
                float y2 = event.getY();

                float distanceX = Math.abs(x2 - x1);
                float distanceY = Math.abs(y2 - y1);

                long timeEnd = Calendar.getInstance().getTimeInMillis();
                long difference = timeEnd - startTime;

                // Swipes count only when not zoomed, moved more than SWIPE_DISTANCE on some axis
                // and lasted longer than SWIPE_DURATION.
                if (scaleFactor == 1) {
                    if (distanceX > SWIPE_DISTANCE || distanceY > SWIPE_DISTANCE) {
                        if (difference > SWIPE_DURATION) {
                            // The dominant axis decides. Horizontally, date reports cycle bars,
                            // points and area (types 0, 1, 2), and category reports draw a new
                            // random colour set; trend reports do not change.
                            if (distanceX > distanceY) { //RIGHT - LEFT
                                if (typeGraph.equals("reports_by_date")) {
                                    if (type >= 2) {
                                        type = 0;
                                    } else {
                                        type++;
                                    }
                                }
                                if (typeGraph.equals("reports_by_category")) {
                                    if (chartColor >= 4) {
                                        chartColor = 0;
                                    } else {
                                        chartColor++;
                                    }
                                    chartColors = getListColors();
                                }
                            } else { //UP - DOWN
                                // Vertical swipes cycle the background 0 to 3 and apply its
                                // colours.
                                if (background >= 3) {
                                    background = 0;
                                } else {
                                    background++;
                                }
                                changeBackground();
                            }

                            invalidate();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The pan follows the finger; updateScreenMetrics clamps it on the next draw.
                translateX = event.getX() - startX;
                translateY = event.getY() - startY;

                // Distance from the touch-down point, since startX plus previousTranslateX equals
                // the down x; any movement marks the gesture as dragged.
                double distance = Math.sqrt(Math.pow(event.getX() - (startX + previousTranslateX), 2) + Math.pow(event.getY() - (startY + previousTranslateY), 2));
                if (distance > 0) dragged = true;
                break;
        }

        // The detector sees every event after the mode switch, so pinch steps update scaleFactor.
        gestureDetector.onTouchEvent(event);

        // Repaints only while pinching, or while dragging after movement when zoomed in; panning
        // at scale 1 would be clamped to 0 anyway.
        if ((mode == DRAG && scaleFactor != 1f && dragged) || mode == ZOOM)
            invalidate();

        // Returning true keeps the following events of the gesture coming to this view.
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step multiplies the zoom, then the zoom is clamped to between 1 and 5.
            // For example, 4.5 times 1.2 would give 5.4, which becomes 5.
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Math.max(1f, Math.min(scaleFactor, 5.0f));
            return true;
        }
    }

}
