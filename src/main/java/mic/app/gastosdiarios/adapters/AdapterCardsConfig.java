/*
 * Drives the home-screen card settings list. Each row of table_cardviews becomes one card, and its
 * id_card value serves both as the RecyclerView view type and as the key written back when the
 * card's title switch is toggled. update() loads the rows into mItems, and the constructor also
 * runs it. onCreateViewHolder inflates the layout that matches the id, and onBindViewHolder hands
 * each holder to one per-card update method. Those methods apply Theme colours, wire the
 * visibility switch to updateCarview, and fill the card with fixed or random demo figures plus
 * category names read from the database; only the show flag is ever written back.
 */
package mic.app.gastosdiarios.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchHelperAdapter;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ChartView;
import mic.app.gastosdiarios.graphics.FlowView;
import mic.app.gastosdiarios.holders.HolderBalance;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.holders.HolderChartPie;
import mic.app.gastosdiarios.holders.HolderConfigButtons01;
import mic.app.gastosdiarios.holders.HolderConfigButtons02;
import mic.app.gastosdiarios.holders.HolderConfigButtons03;
import mic.app.gastosdiarios.holders.HolderEmpty;
import mic.app.gastosdiarios.holders.HolderFlowRecentDays;
import mic.app.gastosdiarios.holders.HolderLastTenRecords;
import mic.app.gastosdiarios.holders.HolderManager;
import mic.app.gastosdiarios.holders.HolderSummaryByCategory;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.models.ModelFlow;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Colors;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/*region INFORMATION
 *
 * This is a Recyclerview for configuration of the cards on home screen
 *
 *endregion*/

public class AdapterCardsConfig extends RecyclerView.Adapter<HolderManager>
        implements ItemTouchHelperAdapter {

    //region Variables

    private static final String TAG = "ADAPTER_CARDS_CONFIG";

    //all this number are the id of card in table on database

    private static final int CARD_FLOW_RECENT_DAYS = 0;

    /**
     * Each constant must equal an id_card value, because getItemViewType returns that value and
     * both switch statements below dispatch on it; a row whose id has no constant gets the empty
     * card and is never bound.
     */
    private static final int CARD_BALANCE = 1;

    private static final int CARD_BALANCE_REMAINING = 2;

    private static final int CARD_LAST_TEN_RECORDS = 3;

    private static final int CARD_SUMMARY_BY_CATEGORY = 4;

    private static final int CARD_CHART_PIE = 5;

    private static final int CARD_BUTTONS_ADD_01 = 6;

    private static final int CARD_BUTTONS_ADD_02 = 7;

    private static final int CARD_BUTTONS_ADD_03 = 8;

    /**
     * Card rows in the order the cursor returns them, indexed by adapter position. update()
     * replaces this list wholesale, and the switch listeners re-read it by index at toggle time
     * rather than keeping the element they were bound with.
     */
    private ArrayList<ModelCardview> mItems;

    /**
     * Used for resources, Theme construction, the toast in update() and the custom FlowView and
     * ChartView instances.
     */
    private final Context context;

    private final Functions functions;

    /**
     * Source of the card rows and the expense category names, and the target of every show-flag
     * write.
     */
    private final Database database;

    /**
     * Turns a category's icon name into a drawable resource id for the last-records card.
     */
    private final IconFactory iconFactory;

    private final Currency currency;

    //endregion

    /**
     * Constructor
     */

    public AdapterCardsConfig(final Context context, final Database database,
                              final Functions functions, final IconFactory iconFactory) {

        // Built from the context rather than passed in; it formats every demo amount and supplies
        // the ISO code for the currency caption.
        this.currency = new Currency(context);
        this.context = context;
        this.functions = functions;
        this.database = database;
        this.iconFactory = iconFactory;

        // Runs after every field is set, because update() reads database and context; once it
        // returns, mItems is non-null, which getItemCount relies on.
        update();

    }

    /**
     * This return the color to use for green text
     */

    private int getGreenColor() {

        // Resolved on each call; used to colour the positive demo balances on both balance cards.
        return ContextCompat.getColor(context, R.color.green_900);

    }

    /**
     * This return the list with resource id of circles shapes.
     * This is ONLY for get the resource id
     */

    private ArrayList<Integer> getListCircles() {

        // Nine shapes, one per summary row 0 to 8. updateSummaryByCategory looks them up by row
        // index, so giving that card more individual rows needs matching entries here.
        final ArrayList<Integer> list = new ArrayList<>();

        list.add(R.drawable.circle_shape_01);
        list.add(R.drawable.circle_shape_02);
        list.add(R.drawable.circle_shape_03);
        list.add(R.drawable.circle_shape_04);
        list.add(R.drawable.circle_shape_05);
        list.add(R.drawable.circle_shape_06);
        list.add(R.drawable.circle_shape_07);
        list.add(R.drawable.circle_shape_08);
        list.add(R.drawable.circle_shape_09);

        return list;

    }

    /**
     * This return a list with data of the last seven days.
     * This is ONLY sample data to demo a list with data like real
     */

    private ArrayList<ModelFlow> getListFlow() {

        // Builds seven points walking backwards one day at a time from today, so index 0 is the
        // newest day.
        final ArrayList<ModelFlow> listGraphFlow = new ArrayList<>();

        // The date string is split into integers so the loop can step back by hand across month
        // and year boundaries.
        final String date = functions.getDate();
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);

        double income;

        double expense;

        String tempDate;

        String dayOfMonth;

        String shortMonth;

        for (int i = 0; i < 7; i++) {

            // Random amounts in [500, 5700) for income and [100, 3000) for expense, as getRandom
            // defines, so the graph changes on every bind.
            income = getRandom(500, 5700);

            expense = getRandom(100, 3000);

            // Rebuilt each pass as zero-padded day, month and year separated by slashes, for
            // example day 5 and month 3 give "05/03/" followed by the year; it is only used to
            // look up the short month name.
            tempDate = functions.doubleDigit(day) + "/"
                    + functions.doubleDigit(month) + "/" + year;

            shortMonth = functions.getShortMonthName(tempDate);

            dayOfMonth = String.valueOf(day);

            // The label is the unpadded day, a dash and the short month name, for example "5-"
            // followed by that month's short name.
            listGraphFlow.add(new ModelFlow(dayOfMonth + "-" + shortMonth, income, expense));

            // Stepping back from day 1 crosses a month boundary. Month 1 wraps to 12 with the year
            // reduced by one; any other month just drops by one.
            if (day <= 1) {

                if (month <= 1) {

                    month = 12;

                    year = year - 1;

                } else {

                    month = month - 1;

                }

                // Day is still 1 here, so the string names the first of the new month, and
                // whatever getLastDayOfMonth returns for it becomes the day of the next point.
                day = functions.getLastDayOfMonth(functions.doubleDigit(day) + "/"
                        + functions.doubleDigit(month) + "/" + year);

            } else {

                day = day - 1;

            }

        }

        return listGraphFlow;

    }

    /**
     * This return a sample list with data like a list from the database.
     * This is ONLY sample data to demo a list with data like real
     */

    private ArrayList<ModelReportCategory> getListRowCategory() {

        final ArrayList<ModelReportCategory> list = new ArrayList<>();

        double initial = 150;

        double max = 500;

        // Expense categories are requested with "-". The loop below reads indexes 0 to 10, so at
        // least eleven must exist or get throws IndexOutOfBoundsException.
        final List<ModelCategoryIcon> listCategoryExpense =
                database.getListCategories("-");

        // Eleven rows, counter 0 to 10, which is one more than the ten slots of the pie and
        // summary cards, so both of them always take their combined "..." path.
        for (int counter = 0; counter <= 10; counter++) {

            final String category = listCategoryExpense.get(counter).getCategory();

            // Read inside the loop, so the database is asked eleven times.
            final String account = database.getFirstSelectedAccount();

            // Each amount falls in [150, 500), and the same value fills both amount arguments of
            // the model.
            final double amount = getRandom(initial, max);

            list.add(new ModelReportCategory(category, "-", account, amount, amount, 1, false));

        }

        // Sorted largest first because o2 is compared before o1. The biggest amounts get their own
        // slices and rows, and the smallest fall into the combined "..." slot.
        Collections.sort(list, (o1, o2) ->
                Double.compare(o2.getAmount(), o1.getAmount()));

        return list;

    }

    /**
     * This return a random number between two numbers
     */

    private double getRandom(final double min, final double max) {

        // nextDouble lies in [0, 1), so the result lies in [min, max). For example min 150, max
        // 500 and nextDouble 0.4 give 150 + 350 * 0.4 = 290. A new Random is created on every
        // call.
        return min + (max - min) * new Random().nextDouble();

    }

    /**
     * This return a view from layout passed
     */

    private View getView(final ViewGroup parent, final int layout_resource) {

        // attachToRoot is false because RecyclerView attaches item views itself; passing the
        // parent still lets the XML layout params apply.
        return LayoutInflater.from(parent.getContext()).inflate(layout_resource, parent, false);

    }

    /**
     * This update a card type balance.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateBalance(final HolderManager holder,
                               final int position) {

        // The cast holds because onCreateViewHolder builds a HolderBalance for CARD_BALANCE, the
        // only type onBindViewHolder routes here.
        final HolderBalance holderBalance = (HolderBalance) holder;

        final Theme theme = new Theme(context, holderBalance.cardView);

        holderBalance.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderBalance.switchTitle.setTextColor(theme.getCardviewTitleColor());

        // The switch takes the place of the plain title, so each card's title doubles as its
        // show/hide toggle in this settings list.
        holderBalance.switchTitle.setVisibility(View.VISIBLE);

        holderBalance.textTitle.setVisibility(View.GONE);

        holderBalance.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());

        // The old listener is cleared before setChecked. Otherwise, restoring a recycled holder's
        // state would fire the previous card's listener and write a show flag to the database.
        holderBalance.switchTitle.setOnCheckedChangeListener(null);

        holderBalance.switchTitle.setChecked(mItems.get(position).isVisible());

        // When toggled, the lambda reads mItems at the bound position and passes that card's id,
        // not its position, to updateCarview.
        holderBalance.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        // updateText also resets the text size, so every label shares the text_size_2 dimension.
        final int text_color = theme.getCardviewTextColor();

        updateText(holderBalance.text1, text_color);

        updateText(holderBalance.text2, text_color);

        updateText(holderBalance.text3, text_color);

        updateText(holderBalance.textIncome, text_color);

        updateText(holderBalance.textExpense, text_color);

        updateText(holderBalance.textBalance, text_color);

        /*
         * This is a sample of data to demo a card balance like a real
         */

        holderBalance.switchTitle.setText(R.string.card_balance_monthly);

        holderBalance.textSubTitle.setText(functions.getMonthName(functions.getDate()));

        final double income = 3_750.00;

        final double expense = 2_930.00;

        // 3,750 - 2,930 = 820, a positive balance, which is why it is always coloured green.
        final double balance = income - expense;

        holderBalance.textIncome.setText(currency.format(income));

        holderBalance.textExpense.setText(currency.format(expense));

        holderBalance.textBalance.setText(currency.format(balance));

        holderBalance.textBalance.setTextColor(getGreenColor());

        // Caption built from a localized prefix and the ISO code that Currency reports.
        final String currencyUsedText = context.getString(R.string.currency_used)
                + " " + currency.getIsoCode();

        holderBalance.textCurrencyUsed.setText(currencyUsedText);

        holderBalance.textCurrencyUsed.setTextColor(theme.getRowTextDiscreteColor());

    }

    /**
     * This update a card type balance remaining.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateBalanceRemainings(final HolderManager holder,
                                         final int position) {

        // Routed here only for CARD_BALANCE_REMAINING, whose holder onCreateViewHolder builds as
        // HolderBalanceRemainings.
        final HolderBalanceRemainings holderBalance =
                (HolderBalanceRemainings) holder;

        final Theme theme = new Theme(context, holderBalance.cardView);

        holderBalance.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderBalance.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderBalance.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());

        holderBalance.switchTitle.setVisibility(View.VISIBLE);

        holderBalance.textTitle.setVisibility(View.GONE);

        // Same clear-then-set order as updateBalance, so binding cannot trigger a database write.
        holderBalance.switchTitle.setOnCheckedChangeListener(null);

        holderBalance.switchTitle.setChecked(mItems.get(position).isVisible());

        holderBalance.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        final int text_color = theme.getCardviewTextColor();

        updateText(holderBalance.text1, text_color);

        updateText(holderBalance.text2, text_color);

        updateText(holderBalance.text3, text_color);

        updateText(holderBalance.text4, text_color);

        updateText(holderBalance.textIncome, text_color);

        updateText(holderBalance.textRemaining, text_color);

        updateText(holderBalance.textExpense, text_color);

        updateText(holderBalance.textBalance, text_color);

        /*
         * This is a sample of data to demo a card balance like a real
         */

        holderBalance.switchTitle.setText(R.string.card_balance_previous_monthly);

        holderBalance.textSubTitle.setText(functions.getMonthName(functions.getDate()));

        final double income = 3_750.00;

        final double expense = 2_930.00;

        final double balance = income - expense;

        // Fixed demo amount for what remains from the previous period.
        final double remaining = 1_340.00;

        holderBalance.textIncome.setText(currency.format(income));

        holderBalance.textRemaining.setText(currency.format(remaining));

        holderBalance.textExpense.setText(currency.format(expense));

        // The shown balance includes the remainder: (3,750 - 2,930) + 1,340 = 2,160.
        holderBalance.textBalance.setText(currency.format(balance + remaining));

        holderBalance.textBalance.setTextColor(getGreenColor());

        final String currencyUsedText = context.getString(R.string.currency_used)
                + " " + currency.getIsoCode();

        holderBalance.textCurrencyUsed.setText(currencyUsedText);

        holderBalance.textCurrencyUsed.setTextColor(theme.getRowTextDiscreteColor());

    }

    /**
     * This update a button on the card
     */

    private void updateButton(final Button button, final int color, final int drawable) {

        // getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX; a unit
        // that scales would enlarge it a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_3));

        button.setTextColor(color);

        // The background comes from a drawable resource id, as returned by the theme.
        button.setBackgroundResource(drawable);

        button.setTypeface(Typeface.DEFAULT);

    }

    /**
     * This update a card type button add.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateButtonsAdd01(final HolderManager holder,
                                    final int position) {

        // Routed here only for CARD_BUTTONS_ADD_01. The holder is re-themed on every bind because
        // it may have been recycled.
        final HolderConfigButtons01 holderConfig = (HolderConfigButtons01) holder;

        final Theme theme = new Theme(context, holderConfig.cardView);

        holderConfig.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderConfig.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderConfig.switchTitle.setVisibility(View.VISIBLE);

        holderConfig.switchTitle.setOnCheckedChangeListener(null);

        holderConfig.switchTitle.setChecked(mItems.get(position).isVisible());

        holderConfig.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        // Both buttons get the same theme colours. They are only styled here; no click listener is
        // attached.
        updateButton(holderConfig.buttonAddIncome, theme.getButtonTextColor(),
                theme.getButtonResource());

        updateButton(holderConfig.buttonAddExpense, theme.getButtonTextColor(),
                theme.getButtonResource());

    }

    /**
     * This update a card type button add.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateButtonsAdd02(final HolderManager holder,
                                    final int position) {

        // Only the card colour, the title switch and its listener are set; the rest of the layout
        // stays as inflated.
        final HolderConfigButtons02 holderConfig = (HolderConfigButtons02) holder;

        final Theme theme = new Theme(context, holderConfig.cardView);

        holderConfig.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderConfig.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderConfig.switchTitle.setVisibility(View.VISIBLE);

        holderConfig.switchTitle.setOnCheckedChangeListener(null);

        holderConfig.switchTitle.setChecked(mItems.get(position).isVisible());

        holderConfig.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

    }

    /**
     * This update a card type button add.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateButtonsAdd03(final HolderManager holder,
                                    final int position) {

        // Same handling as updateButtonsAdd02, applied to the third button layout.
        final HolderConfigButtons03 holderConfig = (HolderConfigButtons03) holder;

        final Theme theme = new Theme(context, holderConfig.cardView);

        holderConfig.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderConfig.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderConfig.switchTitle.setVisibility(View.VISIBLE);

        holderConfig.switchTitle.setOnCheckedChangeListener(null);

        holderConfig.switchTitle.setChecked(mItems.get(position).isVisible());

        holderConfig.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

    }

    /**
     * This update the show/hide of card
     */

    private void updateCarview(final int position, final boolean isChecked) {

        // The parameter carries an id_card value despite its name, since every caller passes
        // getIdCard().
        final String show;

        if (isChecked) {

            show = "1";

        } else {

            show = "0";

        }

        // Writes "1" or "0" into the show column of the row whose id_card equals that value.
        // mItems is left unchanged, so its visible flags match the database again only after the
        // next update().
        database.update("table_cardviews", "show", show,
                "id_card" + "="
                        + "'" + position + "'");

    }

    /**
     * This update a card type chart.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateChartPie(final HolderManager holder,
                                final int position) {

        // Routed here only for CARD_CHART_PIE; the chart and the empty-state layout both belong to
        // this holder.
        final HolderChartPie holderChart = (HolderChartPie) holder;

        final Theme theme = new Theme(context, holderChart.cardView);

        holderChart.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderChart.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderChart.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());

        holderChart.switchTitle.setVisibility(View.VISIBLE);

        holderChart.textTitle.setVisibility(View.GONE);

        holderChart.switchTitle.setOnCheckedChangeListener(null);

        holderChart.switchTitle.setChecked(mItems.get(position).isVisible());

        holderChart.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        /*
         * This is a sample of data to demo a chart like a real
         */

        holderChart.switchTitle.setText(R.string.card_chart_pie_monthly);

        holderChart.textSubTitle.setText(functions.getMonthName(functions.getDate()));

        // Eleven rows, sorted largest first, from getListRowCategory.
        final List<ModelReportCategory> listChart = getListRowCategory();

        holderChart.chartView.setVisibility(View.VISIBLE);

        // The empty-state layout is hidden because the sample list is never empty.
        holderChart.layoutEmpty.setVisibility(View.GONE);

        final ArrayList<Entry> listEntries = new ArrayList<>();

        final ArrayList<String> listLabels = new ArrayList<>();

        //this fill the list of entries with data
        for (int counter = 0; counter < listChart.size(); counter++) {

            final ModelReportCategory tempReportCategory = listChart.get(counter);

            float tempAmount = (float) tempReportCategory.getAmount();

            //I add the first ten categories

            if (counter <= 9) {

                // Entry takes the value first and the x index second. Labels are added in the same
                // order, so label n names slice n.
                listEntries.add(new Entry(tempAmount, counter));

                listLabels.add(tempReportCategory.getCategory());

            } else {
                //I add all pending category and along "..."

                final Entry tempEntry = listEntries.get(9);

                // From the eleventh row on, the amount is added onto slice 9. With eleven rows,
                // that slice holds rows 9 and 10 together, for example 160 + 155 = 315.
                tempAmount = tempAmount + tempEntry.getVal();

                tempEntry.setVal(tempAmount);

                listEntries.set(9, tempEntry);

                //I use also a three dots to say that there are more labels but can not display them

                listLabels.set(9, "...");

            }

            // The data set is built inside the row loop, so it is rebuilt and set on the chart
            // once per row; the chart ends up showing the state after the last row.
            final PieDataSet dataSet = new PieDataSet(listEntries, "Expenses by category");

            dataSet.setSliceSpace(2f);

            dataSet.setSelectionShift(5f);

            //the colors

            final ArrayList<Integer> listColors = new Colors(context)
                    .getListColors(1);

            dataSet.setColors(listColors);

            // PieData pairs the x labels with the data set, and PercentFormatter prints each slice
            // value as a percentage of the total.
            final PieData data = new PieData(listLabels, dataSet);

            data.setValueFormatter(new PercentFormatter());

            data.setValueTextSize(11f);

            data.setValueTextColor(Color.BLACK);

            holderChart.chartView.setData(data);

            // highlightValues(null) clears any slice selection left from an earlier bind of this
            // recycled chart.
            holderChart.chartView.highlightValues(null);

            holderChart.chartView.setRotationEnabled(false);

            holderChart.chartView.setDrawSliceText(false);

            holderChart.chartView.setDragDecelerationEnabled(false);

            // Forces a redraw with the new data.
            holderChart.chartView.invalidate();

        }

    }

    /**
     * This update a card type flow.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateFlowRecentDays(final HolderManager holder,
                                      final int position) {

        // Routed here only for CARD_FLOW_RECENT_DAYS.
        final HolderFlowRecentDays holderFlow = (HolderFlowRecentDays) holder;

        final Theme theme = new Theme(context, holderFlow.cardView);

        holderFlow.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderFlow.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderFlow.switchTitle.setVisibility(View.VISIBLE);

        // The message view is hidden because the sample list always holds seven days.
        holderFlow.textMessage.setVisibility(View.GONE);

        holderFlow.textTitle.setVisibility(View.GONE);

        holderFlow.switchTitle.setOnCheckedChangeListener(null);

        holderFlow.switchTitle.setChecked(mItems.get(position).isVisible());

        holderFlow.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        final ArrayList<ModelFlow> listGraphFlow = getListFlow();

        final FrameLayout frameLayoutFlow = holderFlow.frameLayout;

        frameLayoutFlow.setVisibility(View.VISIBLE);

        final int foregroundInt = theme.getCardviewTextColor();

        final int backgroundInt = theme.getCardviewBackgroundColor();

        // A new FlowView is created on every bind, using the theme's text colour as foreground and
        // the card background colour.
        final FlowView flowView = new FlowView(context, foregroundInt,
                backgroundInt, 2, listGraphFlow, false);

        // Earlier FlowViews are removed first; otherwise each rebind of a recycled holder would
        // stack another graph in the same frame.
        removeViewsOfType(frameLayoutFlow, FlowView.class);

        frameLayoutFlow.addView(flowView);

    }

    /**
     * This update a card type list.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateLastTenRecords(final HolderManager holder,
                                      final int position) {

        // Routed here only for CARD_LAST_TEN_RECORDS, which inflates the card_list layout.
        final HolderLastTenRecords holderList = (HolderLastTenRecords) holder;

        final Theme theme = new Theme(context, holderList.cardView);

        holderList.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderList.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderList.switchTitle.setVisibility(View.VISIBLE);

        holderList.textTitle.setVisibility(View.GONE);

        holderList.switchTitle.setOnCheckedChangeListener(null);

        holderList.switchTitle.setChecked(mItems.get(position).isVisible());

        holderList.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        final int text_color = theme.getCardviewTextColor();

        final ArrayList<RelativeLayout> listLayout = holderList.listLayouts;

        final ArrayList<ImageView> listSquare = holderList.listIcons;

        final ArrayList<TextView> listDescription = holderList.listCategories;

        final ArrayList<TextView> listAmount = holderList.listAmounts;

        // Needs at least seven expense categories, because rows 0 to 6 are read from this list by
        // index.
        final List<ModelCategoryIcon> listCategoryExpense =
                database.getListCategories("-");

        //I hide all layouts
        for (final RelativeLayout relativeLayout : listLayout) {

            // Every row is hidden first, so rows past the seven filled below stay hidden even on a
            // recycled holder.
            relativeLayout.setVisibility(View.GONE);

        }

        String text;

        ImageView imageView;

        TextView textViewDescription;

        TextView textViewAmount;

        String category;

        String icon;

        double amount;

        /*
         * This is a sample of data to demo a list with data like real
         */

        for (int counter = 0; counter <= 6; counter++) {

            // Fills seven rows, counter 0 to 6, so the holder's layout, icon, category and amount
            // lists must each have at least seven entries.
            final ModelCategoryIcon modelCategoryIcon = listCategoryExpense.get(counter);

            category = modelCategoryIcon.getCategory();

            icon = modelCategoryIcon.getIcon();

            // Random demo amount in [50, 850).
            amount = getRandom(50, 850);

            imageView = listSquare.get(counter);

            textViewDescription = listDescription.get(counter);

            textViewAmount = listAmount.get(counter);

            updateText(textViewDescription, text_color);

            updateText(textViewAmount, text_color);

            listLayout.get(counter).setVisibility(View.VISIBLE);

            // The category's icon name is mapped to a drawable through iconFactory.
            imageView.setImageResource(iconFactory.getCategoryResource(icon));

            textViewDescription.setText(category);

            text = currency.format(amount);

            textViewAmount.setText(text);

            // Right-side compound drawable marking the amount as an expense; the zeros mean no
            // drawable on the other three sides.
            textViewAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sign_xsmall_expense, 0);

        }

        holderList.layoutList.setVisibility(View.VISIBLE);

        holderList.layoutEmpty.setVisibility(View.GONE);

    }

    /**
     * This update a card type list with a chart.
     * This receive theses parameters:
     *
     * @param holder   the current holder to use
     * @param position the current position on list/cards
     */

    private void updateSummaryByCategory(final HolderManager holder,
                                         final int position) {

        // Routed here only for CARD_SUMMARY_BY_CATEGORY.
        final HolderSummaryByCategory holderList = (HolderSummaryByCategory) holder;

        final Theme theme = new Theme(context, holderList.cardView);

        holderList.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());

        holderList.switchTitle.setTextColor(theme.getCardviewTitleColor());

        holderList.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());

        holderList.switchTitle.setVisibility(View.VISIBLE);

        holderList.textTitle.setVisibility(View.GONE);

        holderList.switchTitle.setOnCheckedChangeListener(null);

        holderList.switchTitle.setChecked(mItems.get(position).isVisible());

        holderList.switchTitle.setOnCheckedChangeListener((buttonView, isChecked) ->
                updateCarview(mItems.get(position).getIdCard(), isChecked));

        final int text_color = theme.getCardviewTextColor();

        /*
         * This is a sample of data to demo a list with data like real
         */

        holderList.switchTitle.setText(R.string.card_summary_by_category_monthly);

        holderList.textSubTitle.setText(functions.getMonthName(functions.getDate()));

        final ArrayList<Integer> listCircles = getListCircles();

        final ArrayList<TextView> listCounter = holderList.listColors;

        final ArrayList<TextView> listDescription = holderList.listDescriptions;

        final ArrayList<TextView> listAmount = holderList.listAmounts;

        // The argument 4 selects the colour list handed to ChartView; it is separate from the
        // circle shapes used for the row badges.
        final ArrayList<Integer> listColors = new Colors(context)
                .getListColors(4);

        final FrameLayout frameLayout = holderList.frameLayout;

        final ArrayList<RelativeLayout> listLayout = holderList.listLayouts;

        //I hide all layouts
        for (final RelativeLayout layout : listLayout) {

            // All rows are hidden first, so only the slots filled below show on a recycled holder.
            layout.setVisibility(View.GONE);

        }

        final ArrayList<ModelReportCategory> listData = getListRowCategory();

        holderList.layoutList.setVisibility(View.VISIBLE);

        holderList.layoutEmpty.setVisibility(View.GONE);

        // Running total of row 9 and every later row, shown in the tenth slot.
        double initial = 0;

        double summaryAmount;

        for (int counter = 0; counter < listData.size(); counter++) {

            final ModelReportCategory modelReportCategory = listData.get(counter);

            // Rows 0 to 8 each get their own slot and circle; with the eleven sample rows, rows 9
            // and 10 are merged into slot 9.
            if (counter < 9) {

                updateText(listCounter.get(counter), text_color);

                updateText(listDescription.get(counter), text_color);

                updateText(listAmount.get(counter), text_color);

                // Badge text comes from the row's counter, and its circle is the shape at the same
                // index.
                listCounter.get(counter).setText(String.valueOf(modelReportCategory.getCounter()));

                listCounter.get(counter).setBackgroundResource(listCircles.get(counter));

                listDescription.get(counter).setText(modelReportCategory.getCategory());

                summaryAmount = modelReportCategory.getAmount();

                listAmount.get(counter).setText(currency.format(summaryAmount));

                listAmount.get(counter).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.sign_xsmall_expense, 0);

                listLayout.get(counter).setVisibility(View.VISIBLE);

            } else {
                //In this position I add a three dots
                initial = initial + modelReportCategory.getAmount();

                // Slot 9 is restyled and rewritten on each overflow row, so it ends up showing the
                // full sum, for example 160 after row 9 and 160 + 155 = 315 after row 10.
                updateText(listCounter.get(9), text_color);

                updateText(listDescription.get(9), text_color);

                updateText(listAmount.get(9), text_color);

                listDescription.get(9).setText("...");

                listAmount.get(9).setText(currency.format(initial));

                listAmount.get(9).setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.sign_xsmall_expense, 0);

                //I display this layout
                listLayout.get(9).setVisibility(View.VISIBLE);

            }

            // A ChartView built from the whole list is created on every pass of the loop and
            // replaces the previous one, so a single chart remains once the loop ends.
            final ChartView chartView = new ChartView(context,
                    theme.getCardviewBackgroundColor(), listData, listColors);

            // When the holder has no frame, no chart is added and only the list rows show.
            if (frameLayout != null) {

                removeViewsOfType(frameLayout, ChartView.class);

                frameLayout.addView(chartView);

            }

        }

    }

    /**
     * This removes every child of the given type from the layout
     */

    private void removeViewsOfType(final ViewGroup layout, final Class<?> type) {

        // Walks the children from last to first, so removing one does not shift the indexes still
        // to be checked.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {

            if (type.isInstance(layout.getChildAt(i))) {

                layout.removeViewAt(i);

            }

        }

    }

    /**
     * This update a text on local and global use
     */

    private void updateText(final TextView textView, final int color) {

        // text_size_2 is read in pixels and applied with COMPLEX_UNIT_PX, so the size is not
        // scaled again.
        final float textSize = context.getResources().getDimension(R.dimen.text_size_2);

        textView.setTextColor(color);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    }

    /*region Override events of Recyclerview*/

    @Override
    public int getItemCount() {

        // One item per table_cardviews row loaded by the last update().
        return mItems.size();

    }

    /**
     * Dispatches on the id-based view type; an id with no case binds nothing, matching the
     * HolderEmpty created for it.
     */
    @Override
    public void onBindViewHolder(@NonNull final HolderManager holder,
                                 final int position) {

        switch (getItemViewType(position)) {

            case CARD_FLOW_RECENT_DAYS:

                updateFlowRecentDays(holder, position);

                break;

            case CARD_BALANCE:

                updateBalance(holder, position);

                break;

            case CARD_BALANCE_REMAINING:

                updateBalanceRemainings(holder, position);

                break;

            case CARD_LAST_TEN_RECORDS:

                updateLastTenRecords(holder, position);

                break;

            case CARD_SUMMARY_BY_CATEGORY:

                updateSummaryByCategory(holder, position);

                break;

            case CARD_CHART_PIE:

                updateChartPie(holder, position);

                break;

            case CARD_BUTTONS_ADD_01:

                updateButtonsAdd01(holder, position);

                break;

            case CARD_BUTTONS_ADD_02:

                updateButtonsAdd02(holder, position);

                break;

            case CARD_BUTTONS_ADD_03:

                updateButtonsAdd03(holder, position);

                break;

        }

    }

    /**
     * The view type is the card's id_card, so RecyclerView only reuses a holder for another card
     * of the same kind.
     */
    @Override
    public int getItemViewType(final int position) {

        return mItems.get(position).getIdCard();

    }

    /**
     * Inflates the layout for the card id; any id without a case falls through to the empty card
     * layout.
     */
    @Override
    @NonNull
    public HolderManager onCreateViewHolder(@NonNull final ViewGroup viewGroup,
                                            final int viewType) {

        switch (viewType) {

            case CARD_FLOW_RECENT_DAYS:

                return new HolderFlowRecentDays(getView(viewGroup,
                        R.layout.card_flow_recent_days));

            case CARD_BALANCE:

                return new HolderBalance(getView(viewGroup,
                        R.layout.card_balance));

            case CARD_BALANCE_REMAINING:

                return new HolderBalanceRemainings(getView(viewGroup,
                        R.layout.card_balance_remainings));

            case CARD_LAST_TEN_RECORDS:

                return new HolderLastTenRecords(getView(viewGroup,
                        R.layout.card_list));

            case CARD_SUMMARY_BY_CATEGORY:

                return new HolderSummaryByCategory(getView(viewGroup,
                        R.layout.card_summary_by_category));

            case CARD_CHART_PIE:

                return new HolderChartPie(getView(viewGroup,
                        R.layout.card_chart));

            case CARD_BUTTONS_ADD_01:

                return new HolderConfigButtons01(getView(viewGroup,
                        R.layout.card_config_buttons_01));

            case CARD_BUTTONS_ADD_02:

                return new HolderConfigButtons02(getView(viewGroup,
                        R.layout.card_config_buttons_02));

            case CARD_BUTTONS_ADD_03:

                return new HolderConfigButtons03(getView(viewGroup,
                        R.layout.card_config_buttons_03));

        }

        return new HolderEmpty(getView(viewGroup, R.layout.card_empty));

    }

    /**
     * A move changes neither mItems nor the database.
     */
    @Override
    public void onItemMove(final int fromPosition, final int toPosition) {
    }

    /**
     * A swipe changes neither mItems nor the database.
     */
    @Override
    public void onItemSwiped(final int position, final int swipeFlags) {
    }

    /*endregion*/

    /**
     * This reloads the cards from the database and notifies the adapter
     */

    @SuppressLint("NotifyDataSetChanged")
    public void update() {

        // A new list is assigned before the query, so if the query fails the adapter shows no
        // cards instead of the previous ones.
        mItems = new ArrayList<>();

        try {

            // Reads every column of table_cardviews, with id_card passed as the ordering argument
            // of getCursorOrder.
            final Cursor cursor = database.getCursorOrder("table_cardviews",
                    "*", "id_card");

            // With no rows, moveToFirst is false and mItems stays empty.
            if (cursor.moveToFirst()) {

                do {

                    // The show, id_card and number columns become the model's visible flag, card
                    // id and order value.
                    final boolean visible = database.getBoolean(cursor, "show");

                    final int position = database.getInteger(cursor, "id_card");

                    final int positionOrder = database.getInteger(cursor, "number");

                    mItems.add(new ModelCardview(position, positionOrder, visible));

                } while (cursor.moveToNext());

            }

            cursor.close();

            // A full refresh is needed because the whole backing list was replaced.
            notifyDataSetChanged();

        } catch (SQLiteException error) {

            // On an SQLite error, the writable database is handed to onDatabaseChanged, the user
            // is asked to restart, and the message is logged.
            database.onDatabaseChanged(database.getWritableDatabase());

            Toast.makeText(context, "Restart the app", Toast.LENGTH_LONG).show();

            Log.e(TAG, "error: " + error.getMessage());

        }

    }

}
