/*
 * Drives a dashboard RecyclerView whose cards (balances, recent flow, last records, category
 * summary, pie chart, add buttons) are listed in table_cardviews and whose figures cover one
 * selected period of time. update() reloads everything on a background thread: it reads the stored
 * period and date from SharedPreferences, loads the visible cards in their saved order, computes
 * only the data those cards need into shared fields, then swaps the list in on the main thread.
 * onBindViewHolder then draws each card from those fields. Swiping a card moves the period
 * backward or forward and triggers another update(); dragging reorders cards and saves the new
 * order; tapping cards or buttons opens other screens.
 */
package mic.app.gastosdiarios.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchHelperAdapter;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ChartView;
import mic.app.gastosdiarios.graphics.FlowView;
import mic.app.gastosdiarios.holders.HolderBalance;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.holders.HolderButtons01;
import mic.app.gastosdiarios.holders.HolderButtons02;
import mic.app.gastosdiarios.holders.HolderButtons03;
import mic.app.gastosdiarios.holders.HolderChartPie;
import mic.app.gastosdiarios.holders.HolderEmpty;
import mic.app.gastosdiarios.holders.HolderFlowRecentDays;
import mic.app.gastosdiarios.holders.HolderLastTenRecords;
import mic.app.gastosdiarios.holders.HolderManager;
import mic.app.gastosdiarios.holders.HolderSummaryByCategory;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFlow;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Colors;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Card ids from table_cardviews double as RecyclerView view types, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder all switch on the same constants. State shared between
 * the background load in update() and the main-thread binders lives in the fields below.
 */
public class AdapterCardViews extends RecyclerView.Adapter<HolderManager> implements ItemTouchHelperAdapter {

    private static final String TAG = "ADAPTER_CARD_VIEWS";
    /**
     * Duration in milliseconds passed to every YoYo swing animation in this adapter.
     */
    private static final int ANIMATION_DELAY = 500;

    /**
     * Card ids as stored in the id_card column; each one selects a layout, a holder class and a
     * binder method.
     */
    private static final int CARD_FLOW_RECENT_DAYS = 0;
    private static final int CARD_BALANCE = 1;
    private static final int CARD_BALANCE_PREVIOUS = 2;
    private static final int CARD_LAST_TEN_RECORDS = 3;
    private static final int CARD_SUMMARY_BY_CATEGORY = 4;
    private static final int CARD_CHART_PIE = 5;
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    /**
     * Id of the placeholder card that readCardViews appends after the stored cards; any unknown
     * view type also falls back to its layout.
     */
    private static final int CARD_EMPTY = 99;

    /**
     * Values of the account_selection preference; getSum drops the transfer clause only when the
     * preference equals SELECTION_ALL_ACCOUNTS.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * Direction values compared in onItemSwiped: 32 steps the period back, 16 steps it forward,
     * and any other value leaves the selection where it is.
     */
    private static final int SWIPE_LEFT_TO_RIGHT = 32;
    private static final int SWIPE_RIGHT_TO_LEFT = 16;

    /**
     * Pager index stored under pager_index before ActivityAddRecords is started.
     */
    private static final int BUTTON_INCOME = 0;
    private static final int BUTTON_EXPENSE = 1;
    private static final int BUTTON_TRANSFER = 2;

    /**
     * Ids passed to the host's changeFragment; changeFragment writes extra preferences only for
     * these three.
     */
    private static final int FRAGMENT_MOVEMENT_LIST = 2;
    private static final int FRAGMENT_REPORTS_BY_DATE = 7;
    private static final int FRAGMENT_REPORTS_BY_CATEGORY = 8;

    /**
     * Period codes for the dashboard, read from views_period; the report screens use a different
     * numbering, translated in changeFragment.
     */
    private static final int FILTER_BY_DAY = 0;
    private static final int FILTER_BY_WEEK = 1;
    private static final int FILTER_BY_FORTNIGHT = 2;
    private static final int FILTER_BY_MONTH = 3;
    private static final int FILTER_BY_YEAR = 4;

    /**
     * Set by getListFlow when the last seven days hold no movements, so the flow card shows its
     * message over sample values.
     */
    private boolean isCardFlowEmpty = false;
    /**
     * Guard that blocks a second launch of ActivityAddRecords within one second of the first.
     */
    private boolean isOpeningActivityAddRecords = false;

    /**
     * Light grey at alpha 150 of 255, used behind the overlay message text of several cards.
     */
    private final int transparentBackground = Color.argb(150, 240, 240, 240);

    /**
     * Recreated at the start of each background load and used by the binders for formatting and
     * the currency label.
     */
    private Currency currency;

    /**
     * Totals for the selected period, filled by updateCardViews only when a balance card is
     * loaded; remaining is the balance carried in from before the period. If no loaded card needs
     * them they keep their previous values.
     */
    private double totalIncome = 0.0;
    private double totalExpense = 0.0;
    private double remaining = 0.0;

    /**
     * listCardviews is what the RecyclerView shows; listCardviewsLoaded is rebuilt on the
     * background thread and only becomes listCardviews inside the main-thread post in update().
     */
    private ArrayList<ModelCardview> listCardviews = new ArrayList<>();
    private ArrayList<ModelCardview> listCardviewsLoaded = new ArrayList<>();
    /**
     * Per-category expense totals for the selected period, shared by the summary card and the pie
     * chart.
     */
    private ArrayList<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    private ArrayList<ModelFlow> listFlow = new ArrayList<>();

    /**
     * Current selection within the period; which of these matter depends on period. saveDates
     * writes them to the views_* preferences and updateDates reads them back.
     */
    private int year;
    private int month;
    private int week;
    private int biweek;

    /**
     * minYear and maxYear bound every swipe and come from the years found in the database; period
     * holds a FILTER_BY_* code.
     */
    private int minYear;
    private int maxYear;
    private int period;

    /**
     * Selected date as dd/MM/yyyy; for coarser periods it is a representative day such as the
     * first of the month or the 31st of December.
     */
    private String date;

    private final Activity activity;
    private final OnChangeFragmentListener commander;
    private final SharedPreferences preferences;
    private final Context context;
    private final Functions functions;
    private final Database database;
    private final boolean isTablet;

    /**
     * Implemented by the host activity; the constructor casts the activity to this type.
     */
    public interface OnChangeFragmentListener{
        void changeFragment(int idFragment);
    }

    /**
     * context must be an Activity that implements OnChangeFragmentListener, otherwise the casts
     * below throw ClassCastException. resetDates runs before update so the first load starts from
     * today's date rather than the last saved selection; only the stored period survives.
     */
    public AdapterCardViews(Context context) {
        this.activity = (Activity) context;
        this.commander = (OnChangeFragmentListener) activity;
        this.context = context;
        functions = new Functions(context);
        database = new Database(context);
        preferences = functions.getSharedPreferences();
        isTablet = functions.isTablet();
        resetDates();
        update();
    }

    /**
     * Saves what the chosen target needs into SharedPreferences and then asks the host activity to
     * switch; ids not listed just switch. The movement list always gets today's month and year
     * with DESC order, not the dashboard's selection.
     */
    private void changeFragment(int id) {
        SharedPreferences.Editor editor = preferences.edit();
        String dateToEdit = functions.getDate();
        switch (id) {
            case FRAGMENT_MOVEMENT_LIST:
                editor.putString("list_name_month", functions.getMonthName(dateToEdit));
                editor.putInt("list_month_number", functions.getMonthInteger(dateToEdit));
                editor.putInt("list_year_number", functions.getYearInteger(dateToEdit));
                editor.putString("list_order", "DESC");
                editor.apply();
                break;
            case FRAGMENT_REPORTS_BY_CATEGORY:
                // Report-by-category period codes skip the value 1: FILTER_BY_WEEK (1) is written
                // as 2, FILTER_BY_MONTH (3) as 4, FILTER_BY_YEAR (4) as 5. Unknown periods fall
                // back to 0.
                int period;

                switch (this.period) {
                    case FILTER_BY_DAY:
                        period = 0;
                        break;
                    case FILTER_BY_WEEK:
                        period = 2;
                        break;
                    case FILTER_BY_FORTNIGHT:
                        period = 3;
                        break;
                    case FILTER_BY_MONTH:
                        period = 4;
                        break;
                    case FILTER_BY_YEAR:
                        period = 5;
                        break;
                    default:
                        period = 0;
                        break;
                }

                // The dashboard's current date, week, fortnight, month and year go along so the
                // report opens on the same span.
                editor.putString("report_category_date", date);
                editor.putInt("report_category_type", 1);
                editor.putInt("report_category_period", period);
                editor.putInt("report_category_week_number", week);
                editor.putInt("report_category_biweek_number", biweek);
                editor.putInt("report_category_month_number", month);
                editor.putInt("report_category_year_number", year);
                editor.apply();
                break;
            case FRAGMENT_REPORTS_BY_DATE:
                // Report-by-date codes are shifted further: FILTER_BY_WEEK (1) becomes 3,
                // FILTER_BY_MONTH (3) becomes 5, FILTER_BY_YEAR (4) becomes 6.
                int pre_period;

                switch (this.period) {
                    case FILTER_BY_DAY:
                        pre_period = 0;
                        break;
                    case FILTER_BY_WEEK:
                        pre_period = 3;
                        break;
                    case FILTER_BY_FORTNIGHT:
                        pre_period = 4;
                        break;
                    case FILTER_BY_MONTH:
                        pre_period = 5;
                        break;
                    case FILTER_BY_YEAR:
                        pre_period = 6;
                        break;
                    default:
                        pre_period = 0;
                        break;
                }

                // Only date, month and year are written for this report; no week or fortnight
                // numbers.
                editor.putString("report_date_date", date);
                editor.putInt("report_date_type", 0);
                editor.putInt("report_date_period", pre_period);
                editor.putInt("report_date_month_number", month);
                editor.putInt("report_date_year_number", year);
                editor.apply();
                break;
        }
        // apply() updates the in-memory preferences at once, so the values written above are
        // readable by the time the host switches.
        commander.changeFragment(id);
    }

    /**
     * Called for each step of a drag: swaps the two entries, tells the RecyclerView, then rewrites
     * every card's stored index so the order survives the next readCardViews.
     */
    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(listCardviews, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        updateCardviewIndex();
    }

    /**
     * A swipe does not remove the card: it shifts the whole dashboard one period back (32) or
     * forward (16), stores the new selection and reloads all cards.
     */
    @Override
    public void onItemSwiped(int position, int direction) {
        switch (period) {
            case FILTER_BY_DAY: {
                // Day mode reads the day number from date but month and year from the fields, then
                // rebuilds date from all three.
                int days = functions.getDayInteger(date);
                int daysMonth = functions.getMaxDayOfMonth(month, year);
                int daysOfPreviewMonth = functions.getMaxDayOfPreviewMonth(month, year);

                int day;

                // February's length is forced from the leap-year test, overriding whatever
                // getMaxDayOfMonth returned.
                if (month == 2) {
                    if (functions.isLeapYear(year)) {
                        daysMonth = 29;
                    } else {
                        daysMonth = 28;
                    }
                }

                // Stepping back from day 1 moves to the previous month, or to December of the
                // previous year when above minYear, and lands on the count that
                // getMaxDayOfPreviewMonth gave for the month before the original one. Example: day
                // 1 of month 3 becomes month 2 with day daysOfPreviewMonth.
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    if (days > 1) {
                        day = days - 1;
                    } else {
                        if (month > 1) {
                            month--;
                        } else {
                            if (year > minYear) {
                                month = 12;
                                year--;
                            }
                        }

                        day = daysOfPreviewMonth;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    // Stepping forward past the month's last day goes to day 1 of the next month,
                    // or of January next year when below maxYear. Example: day 28 of month 2 in a
                    // non-leap year becomes day 1 of month 3.
                    if (days < daysMonth) {
                        day = days + 1;
                    } else {
                        if (month < 12) {
                            month++;
                        } else {
                            if (year < maxYear) {
                                month = 1;
                                year++;
                            }
                        }

                        day = 1;
                    }
                } else {
                    day = days;
                }

                // date format: dd/MM/yyyy
                date = functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
                Log.i("INFORMATION", "month: " + month + ", day: " + day + ", max: " + daysMonth + ", maxPreview: " + daysOfPreviewMonth);
                break;
            }
            // Weeks run 1 to 52 and wrap into the neighbouring year only within minYear..maxYear;
            // at a bound the week stays put. Example: week 1 stepping back becomes week 52 of the
            // previous year.
            case FILTER_BY_WEEK: {
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    if (week > 1) {
                        week--;
                    } else {
                        if (year > minYear) {
                            week = 52;
                            year--;
                        }
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (week < 52) {
                        week++;
                    } else {
                        if (year < maxYear) {
                            week = 1;
                            year++;
                        }
                    }
                }
                date = functions.getWeekDate(week, year);
                break;
            }
            // Fortnights run 1 to 24, two per month, and wrap at the year bounds the same way as
            // weeks.
            case FILTER_BY_FORTNIGHT: {
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    if (biweek > 1) {
                        biweek--;
                    } else {
                        if (year > minYear) {
                            biweek = 24;
                            year--;
                        }
                    }

                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (biweek < 24) {
                        biweek++;
                    } else {
                        if (year < maxYear) {
                            biweek = 1;
                            year++;
                        }
                    }
                }

                // Odd fortnights are the first half of a month and start on day 01 of month
                // (n+1)/2; even ones start on day 16 of month n/2. Example: fortnight 5 gives
                // 01/03, fortnight 6 gives 16/03.
                if (isPrimeNumber(biweek)) {
                    date = "01/" + functions.doubleDigit((biweek+1)/2) + "/" + year;
                } else {
                    date = "16/" + functions.doubleDigit(biweek/2) + "/" + year;
                }

                break;
            }
            // Month steps wrap into December or January of the neighbouring year within
            // minYear..maxYear; date is pinned to the first of the month.
            case FILTER_BY_MONTH: {
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    if (month > 1) {
                        month--;
                    } else {
                        if (year > minYear) {
                            month = 12;
                            year--;
                        }
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (month < 12) {
                        month++;
                    } else {
                        if (year < maxYear) {
                            month = 1;
                            year++;
                        }
                    }
                }
                date = "01/" + functions.doubleDigit(month) + "/" + year;
                break;
            }
            // Year steps are clamped to minYear..maxYear and date is pinned to the 31st of
            // December.
            case FILTER_BY_YEAR:
                if (direction == SWIPE_LEFT_TO_RIGHT) {
                    if (year > minYear) {
                        year--;
                    }
                } else if (direction == SWIPE_RIGHT_TO_LEFT) {
                    if (year < maxYear) {
                        year++;
                    }
                }
                date = "31/12/" + year;
                break;
        }

        // The new selection must be saved before update() because the background load re-reads it
        // from preferences in updateDates.
        saveDates(date);
        update();
    }

    /**
     * Returns the card id as the view type; onCreateViewHolder relies on this to pick the holder
     * class.
     */
    @Override
    public int getItemViewType(int position) {
        return listCardviews.get(position).getIdCard();
    }

    @Override
    public int getItemCount() {
        return listCardviews.size();
    }

    /**
     * Dispatches on the card id; each binder casts holder to the class onCreateViewHolder built
     * for the same id. Unknown ids bind nothing.
     */
    @Override
    public void onBindViewHolder(@NonNull HolderManager holder, int position) {
        int cardview = getItemViewType(position);
        switch (cardview) {
            case CARD_FLOW_RECENT_DAYS:
                updateFlowRecentDays(holder, position);
                break;
            case CARD_BALANCE:
                updateBalance(holder, position);
                break;
            case CARD_BALANCE_PREVIOUS:
                updateBalanceRemainings(holder, position);
                break;
            case CARD_LAST_TEN_RECORDS:
                updateLastTenRecords(holder, position);
                break;
            case CARD_SUMMARY_BY_CATEGORY:
                updateSummaryByCategory(holder, position);
                break;
            case CARD_CHART_PIE:
                updatePieChart(holder, position);
                break;
            case CARD_BUTTONS_ADD_01:
                updateButtonsAdd01(holder);
                break;
            case CARD_BUTTONS_ADD_02:
                updateButtonsAdd02(holder);
                break;
            case CARD_BUTTONS_ADD_03:
                updateButtonsAdd03(holder);
                break;
            case CARD_EMPTY:
                updateEmpty(holder);
                break;
        }
    }

    /**
     * Each id maps to one layout and holder class; any id not listed, including CARD_EMPTY, gets
     * the empty card.
     */
    @NonNull
    @Override
    public HolderManager onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case CARD_FLOW_RECENT_DAYS:
                return new HolderFlowRecentDays(getView(parent, R.layout.card_flow_recent_days));
            case CARD_BALANCE:
                return new HolderBalance(getView(parent, R.layout.card_balance));
            case CARD_BALANCE_PREVIOUS:
                return new HolderBalanceRemainings(getView(parent, R.layout.card_balance_remainings));
            case CARD_LAST_TEN_RECORDS:
                return new HolderLastTenRecords(getView(parent, R.layout.card_list));
            case CARD_SUMMARY_BY_CATEGORY:
                return new HolderSummaryByCategory(getView(parent, R.layout.card_summary_by_category));
            case CARD_CHART_PIE:
                return new HolderChartPie(getView(parent, R.layout.card_chart));
            case CARD_BUTTONS_ADD_01:
                return new HolderButtons01(getView(parent, R.layout.card_buttons_01));
            case CARD_BUTTONS_ADD_02:
                return new HolderButtons02(getView(parent, R.layout.card_buttons_02));
            case CARD_BUTTONS_ADD_03:
                return new HolderButtons03(getView(parent, R.layout.card_buttons_03));
            default:
            case CARD_EMPTY:
                return new HolderEmpty(getView(parent, R.layout.card_empty));
        }
    }

    /**
     * Inflates with the parent for layout params but with attachToRoot false, since RecyclerView
     * attaches the view itself.
     */
    private View getView(ViewGroup parent, int layout) {
        return LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
    }

    /**
     * Each call starts a new single-thread executor. The background task sets the shared fields
     * (currency, totals, category and flow lists) directly, while the visible list is replaced
     * only on the main thread, followed by a full notifyDataSetChanged since card count and order
     * may change. Order inside the task matters: dates first, then the card list, then the data
     * those cards need.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void update() {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "update()");
        final long timeStart = System.currentTimeMillis();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            currency = new Currency(context);
            listCardviewsLoaded = new ArrayList<>();
            updateDates();
            readCardViews();
            updateCardViews();
            // Captured before posting so the main thread takes exactly the list this task built.
            final ArrayList<ModelCardview> listLoaded = listCardviewsLoaded;

            // code runs in main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Elapsed time covers the whole background load plus the wait for the main thread.
                final long timeEnd = System.currentTimeMillis();
                final double totalTime = timeEnd - timeStart;
                Log.i(TAG, "update() -> time: ("+(totalTime/1000)+" seconds)");
                listCardviews = listLoaded;
                notifyDataSetChanged();
            });
        });
    }

    /**
     * Loads the selection saved by saveDates, falling back to values derived from today's date;
     * period defaults to FILTER_BY_MONTH. period comes from views_period, a key saveDates does not
     * write.
     */
    private void updateDates() {
        period = preferences.getInt("views_period", FILTER_BY_MONTH);
        date = preferences.getString("views_date", functions.getDate());
        month = preferences.getInt("views_month_number", functions.getMonthInteger(date));
        week = preferences.getInt("views_week", functions.getWeekInteger(date));
        biweek = preferences.getInt("views_biweek", functions.getBiweekInteger(date));
        year = preferences.getInt("views_year", functions.getYearInteger(date));
    }

    /**
     * Resets the selection to today, persists it, and takes the swipe bounds from
     * database.getYears in ascending order: the first entry is minYear, the last is maxYear. With
     * no years stored both bounds equal the current year, so swipes cannot cross into another
     * year.
     */
    private void resetDates() {
        date = functions.getDate();
        week = functions.getWeekInteger(date);
        biweek = functions.getBiweekInteger(date);
        month = functions.getMonthInteger(date);
        year = functions.getYearInteger(date);

        saveDates(date);

        List<String> listYears = database.getYears("ASC");

        if (listYears.isEmpty()) {
            maxYear = year;
            minYear = year;
        } else {
            minYear = functions.strToInt(listYears.get(0));
            maxYear = functions.strToInt(listYears.get(listYears.size() - 1));
        }
    }

    /**
     * Writes month, year, week and fortnight from the fields plus the given date; apply() makes
     * them readable at once for updateDates.
     */
    private void saveDates(String date) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("views_month_number", month);
        editor.putInt("views_year", year);
        editor.putInt("views_week", week);
        editor.putInt("views_biweek", biweek);
        editor.putString("views_date", date);
        editor.apply();
    }

    /**
     * Loads cards in stored number order and keeps only rows whose show flag is set. On
     * SQLiteException it passes a writable database to onDatabaseChanged and logs the message,
     * leaving whatever rows were already added.
     */
    private void readCardViews() {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "readCardViews()");
        final long timeStart = System.currentTimeMillis();

        try {
            Cursor cursor = database.getCursorOrder(
                    "table_cardviews", "*", "number");
            if (cursor.moveToFirst()) {
                do {
                    boolean isVisible = database.getBoolean(cursor, "show");
                    int id = database.getInteger(cursor, "id_card");
                    int index = database.getInteger(cursor, "number");
                    // The index and visibility flag travel in the model, but hidden cards never
                    // reach the list.
                    ModelCardview modelCardview = new ModelCardview(id, index, isVisible);
                    if (isVisible) {
                        listCardviewsLoaded.add(modelCardview);
                    }
                } while (cursor.moveToNext());
                // Appended inside the moveToFirst branch, so it is added only when the table has
                // rows, and always last; an empty table gives an empty list with no placeholder.
                listCardviewsLoaded.add(new ModelCardview(CARD_EMPTY, CARD_EMPTY,true));
            }
            cursor.close();
        } catch (SQLiteException e) {
            database.onDatabaseChanged(database.getWritableDatabase());
            Log.e(TAG, "error: " + e.getMessage());
        }

        final long timeEnd = System.currentTimeMillis();
        final double totalTime = timeEnd - timeStart;
        Log.i(TAG, "readCardViews() -> time: ("+(totalTime/1000)+" seconds)");
    }

    /**
     * Stores each card's position as its number, keyed by id. Hidden cards are absent from
     * listCardviews, so their stored numbers stay as they were; the trailing CARD_EMPTY entry is
     * written too, with id 99.
     */
    private void updateCardviewIndex() {
        if (!listCardviews.isEmpty()) {
            for (int index=0; index < listCardviews.size(); index++) {
                ModelCardview modelCardview = listCardviews.get(index);
                int id = modelCardview.getIdCard();
                database.setCardviewIndex(id, index);
            }
        }
    }

    /**
     * Computes only what the loaded cards need. Both balance cards need the period totals; only
     * CARD_BALANCE_PREVIOUS also needs the carried balance. The summary and pie cards share one
     * category list, and the flow card gets the seven-day list. When both balance cards or both
     * category cards are present, the same queries run twice.
     */
    private void updateCardViews() {
        for (ModelCardview cardview : listCardviewsLoaded) {
            if (cardview.getIdCard() == CARD_BALANCE || cardview.getIdCard() == CARD_BALANCE_PREVIOUS) {
                totalIncome = getTotal("+");
                totalExpense = getTotal("-");
                if (cardview.getIdCard() == CARD_BALANCE_PREVIOUS) {
                    remaining = getRemaining();
                }
            }
            if (cardview.getIdCard() == CARD_LAST_TEN_RECORDS) {
                Log.i(TAG, "nothing to do!");
            }
            if (cardview.getIdCard() == CARD_SUMMARY_BY_CATEGORY || cardview.getIdCard() == CARD_CHART_PIE) {
                listModelReportCategory = getListModelReportCategory();
            }
            if (cardview.getIdCard() == CARD_FLOW_RECENT_DAYS) {
                listFlow = getListFlow();
            }
        }
    }

    /**
     * Expense rows of the selected period: the account condition from getSqlAccounts, the date
     * condition, sign='-' and the transfer clause for summaries.
     */
    private Cursor getCursor() {
        String sql = database.getSqlAccounts() + " ";
        sql += "AND " + getConditionDate();
        String sqlTransfer = functions.getSqlTransfer("transfers_summaries");
        return database.getCursorWhere("table_movements", "*",sql+" AND sign='-' "+sqlTransfer, "");
    }

    /**
     * Sum of one sign over the selected period, passing the date condition plus the transfer
     * clause to getSumMultiCurrency along with a label built from the class name. The logged time
     * covers only building the condition, not the sum itself.
     */
    private double getTotal(String sign) {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "getTotal("+sign+")");
        final long timeStart = System.currentTimeMillis();

        String conditionDate = getConditionDate();

        final long timeEnd = System.currentTimeMillis();
        final double totalTime = timeEnd - timeStart;
        Log.i(TAG, "getTotal("+sign+") -> time: ("+(totalTime/1000)+" seconds)");
        String sqlTransfer = functions.getSqlTransfer("transfers_summaries");
        return database.getSumMultiCurrency(sign, conditionDate +" "+ sqlTransfer, getClass().getSimpleName() + " (593)");
    }

    /**
     * Builds the SQL date filter for the current period from the fields. Example: FILTER_BY_MONTH
     * with month 3 gives year='Y' AND month='3'; FILTER_BY_DAY compares the whole dd/MM/yyyy
     * string. An unknown period yields an empty string.
     */
    private String getConditionDate() {
        String conditionDate = "";

        switch (period) {
            case FILTER_BY_DAY:
                conditionDate = "date='" + date + "'";
                break;
            case FILTER_BY_WEEK:
                conditionDate = "year='"+year+"' AND week='"+week+"'";
                break;
            case FILTER_BY_FORTNIGHT:
                conditionDate = "year='"+year+"' AND fortnight='"+biweek+"'";
                break;
            case FILTER_BY_MONTH:
                conditionDate = "year='"+year+"' AND month='"+month+"'";
                break;
            case FILTER_BY_YEAR:
                conditionDate = "year='" + year + "'";
                break;
        }

        return conditionDate;
    }

    /**
     * Computes the balance carried into the selected period: income minus expense of every earlier
     * year, plus the earlier part of the selected year, plus database.getInitialBalance().
     * Fortnight, month and year are parsed from date, while week comes from the field. Example:
     * with month 4 selected, the earlier part is months 1 to 3.
     */
    private double getRemaining() {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "getRemaining()");
        final long timeStart = System.currentTimeMillis();

        String dateIdxStart, dateIdxEnd;
        int week, biweek, month, year;

        week = this.week;
        biweek = functions.getBiweekInteger(date);
        month = functions.getMonthInteger(date);
        year = functions.getYearInteger(date);

        double sumIncome, sumExpense, remaining;
        double movements_income, movements_outcome;
        double movementsNow_income, movementsNow_outcome;
        double movementsRangeIncome, movementsRangeOutcome;
        double movementsBeforeIncome, movementsBeforeOutcome;

        StringBuilder condition_before;

        // The string comparison year<'Y' covers every year before the selected one.
        String condition_current_year = "year<'" + year + "'";
        condition_before = new StringBuilder();

        movements_income = getSum("+", condition_current_year);
        movements_outcome = getSum("-", condition_current_year);

        Log.i("DATABASE_SUM", "total of last years: "+currency.format(movements_income)+" - "+currency.format(movements_outcome)+" = "+currency.format(movements_income - movements_outcome));

        // Each branch builds an OR list of the earlier units of the selected year; for week 4 it
        // becomes (week='1' OR week='2' OR week='3'). For the first unit of a year the builder
        // stays empty, the length check fails, and only prior years count. The year period adds
        // nothing beyond prior years.
        switch (period) {
            case FILTER_BY_WEEK:
                for (int i=1; i <= 52; i++) {
                    if (i < week) {
                        condition_before.append("week").append("='").append(i).append("' OR ");
                    }
                }
                // Strips the final " OR " (four characters) and wraps the list in parentheses so
                // the ORs bind together next to the AND.
                if (condition_before.length() > 4) {
                    condition_before = new StringBuilder("("+condition_before.substring(0, condition_before.length() - 4)+")");

                    movementsBeforeIncome = getSum("+", "year="+year+" AND "+condition_before);
                    movementsBeforeOutcome = getSum("-", "year="+year+" AND "+condition_before);

                    movements_income += movementsBeforeIncome;
                    movements_outcome += movementsBeforeOutcome;
                }
                break;
            case FILTER_BY_FORTNIGHT:
                for (int i=1; i <= 24; i++) {
                    if (i < biweek) {
                        condition_before.append("fortnight").append("='").append(i).append("' OR ");
                    }
                }

                if (condition_before.length() > 4) {
                    condition_before = new StringBuilder("(" + condition_before.substring(0, condition_before.length() - 4) + ")");

                    movementsBeforeIncome = getSum("+", "year=" + year + " AND " + condition_before);
                    movementsBeforeOutcome = getSum("-", "year=" + year + " AND " + condition_before);

                    movements_income += movementsBeforeIncome;
                    movements_outcome += movementsBeforeOutcome;
                }

                break;
            case FILTER_BY_MONTH:
                for (int i = 1; i <= 12; i++) {
                    if (i < month) {
                        condition_before.append("month='").append(i).append("' OR ");
                    }
                }

                if (condition_before.length() > 4) {
                    condition_before = new StringBuilder(
                            "(" + condition_before.substring(0, condition_before.length() - 4) + ")");

                    movementsBeforeIncome = getSum("+", "year='" + year + "' AND " + condition_before);
                    movementsBeforeOutcome = getSum("-", "year='" + year + "' AND " + condition_before);

                    movements_income += movementsBeforeIncome;
                    movements_outcome += movementsBeforeOutcome;
                }
                break;
            case FILTER_BY_YEAR:
                break;
            // Day mode sums by date_idx from 1 January 00:00:00 through the selected day 23:59:59,
            // then subtracts the selected day's own sums, leaving only the days before it.
            case FILTER_BY_DAY:
                dateIdxStart = functions.getDateIdx("01/01/" + year, "00:00:00");
                dateIdxEnd = functions.getDateIdx(date, "23:59:59");

                movementsNow_income = getSum("+", "date='" + date + "'");
                movementsNow_outcome = getSum("-", "date='" + date + "'");

                movementsRangeIncome = getSum("+", "date_idx BETWEEN '" + dateIdxStart + "' AND '" + dateIdxEnd + "'");
                movementsRangeOutcome = getSum("-", "date_idx BETWEEN '" + dateIdxStart + "' AND '" + dateIdxEnd + "'");

                // days of the current year before the selected date
                movements_income += (movementsRangeIncome - movementsNow_income);
                movements_outcome += (movementsRangeOutcome - movementsNow_outcome);
                break;
        }

        final long timeEnd = System.currentTimeMillis();
        final double totalTime = timeEnd - timeStart;
        Log.i(TAG, "getRemaining() -> time: ("+(totalTime/1000)+" seconds)");

        sumIncome = movements_income;
        sumExpense = movements_outcome;
        // Example: prior income 1000, prior expense 400 and initial balance 50 give a carried
        // balance of 650.
        remaining = (sumIncome - sumExpense) + database.getInitialBalance();

        return remaining;
    }

    /**
     * Sums one sign under condition. With all accounts selected (3) the transfer clause is left
     * off; for any other selection value, including the default, it is appended.
     */
    private double getSum(String sign, String condition) {
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String sqlTransferSummary = functions.getSqlTransfer("transfers_summaries");
        if (selection == SELECTION_ALL_ACCOUNTS) {
            return database.getSumMultiCurrency(sign, condition, getClass().getSimpleName() + " (632)");
        }
        return database.getSumMultiCurrency(sign, condition +" "+ sqlTransferSummary, getClass().getSimpleName() + " (634)");
    }

    /**
     * Groups the period's expense rows by category into one model each, keeping a running amount
     * and row count; every model also receives the period's total expense. Example: rows Food 10,
     * Bus 5, Food 7 give Food 17 (count 2) and Bus 5 (count 1), in first-seen order. The account
     * kept is the one from the category's first row.
     */
    private ArrayList<ModelReportCategory> getListModelReportCategory() {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "getListModelReportCategory()");
        final long timeStart = System.currentTimeMillis();

        ArrayList<ModelReportCategory> list = new ArrayList<>();
        double totalExpense = getTotal("-");
        Cursor cursor = getCursor();

        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                double amount = database.getDouble(cursor, "amount");

                // Linear search by exact category name; -1 means the category has not been seen
                // yet.
                int position = search(category, list);

                if (position == -1) {
                    ModelReportCategory modelReportCategory = new ModelReportCategory(
                            category, "-", account, amount, totalExpense, 1, false);
                    list.add(modelReportCategory);
                } else {
                    ModelReportCategory model = list.get(position);
                    int counter = model.getCounter();
                    counter += 1;
                    amount += model.getAmount();
                    model.setAmount(amount);
                    model.setCounter(counter);
                    list.set(position, model);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        final long timeEnd = System.currentTimeMillis();
        final double totalTime = timeEnd - timeStart;
        Log.i(TAG, "getListModelReportCategory() -> time: ("+(totalTime/1000)+" seconds)");
        return list;
    }

    /**
     * Builds seven entries from today backwards, today first, each with that day's income and
     * expense summed under only a date condition. The label is the day number without padding plus
     * the short month name. When all seven days total zero, sample values replace them and
     * isCardFlowEmpty is set so the card marks the chart as empty.
     */
    private ArrayList<ModelFlow> getListFlow() {
        Log.i(TAG, "=======================================");
        Log.i(TAG, "getListFlow()");
        final long timeStart = System.currentTimeMillis();

        ArrayList<ModelFlow> listFlow = new ArrayList<>();
        String today = functions.getDate();
        int plusDays = 0;
        int yearCurrent, monthCurrent, dayCurrent;

        double totalIncome = 0;
        double totalOutcome = 0;

        double income;
        double outcome;

        dayCurrent = functions.getDayInteger(today);
        monthCurrent = functions.getMonthInteger(today);
        yearCurrent = functions.getYearInteger(today);

        Cursor cursor = database.getCursorOrder("table_movements", "*", "");

        while (plusDays < 7) {
            // Rebuilt each pass as dd/MM/yyyy so it compares equal to the stored date column.
            String day = functions.doubleDigit(dayCurrent) + "/" + functions.doubleDigit(monthCurrent) + "/" + yearCurrent;

            income = database.getSumMultiCurrency("+", "date='" + day + "'", getClass().getSimpleName()+" (421)");
            outcome = database.getSumMultiCurrency("-", "date='" + day + "'", getClass().getSimpleName()+" (422)");

            String month = functions.getShortMonthName(day);
            ModelFlow modelFlow = new ModelFlow((dayCurrent)+"-"+month, income, outcome);
            listFlow.add(modelFlow);

            totalIncome += income;
            totalOutcome += outcome;

            // Crossing day 1 moves to the previous month, wrapping to December of the previous
            // year, and takes that month's last day from getLastDayOfMonth. Example: day 1 of
            // month 3 continues with the last day of month 2.
            if (dayCurrent <= 1) {
                if (monthCurrent <= 1) {
                    monthCurrent = 12;
                    yearCurrent--;
                }
                else {
                    monthCurrent--;
                }
                dayCurrent = functions.getLastDayOfMonth(
                        functions.doubleDigit(dayCurrent) + "/" + functions.doubleDigit(monthCurrent) + "/" + yearCurrent);
            } else {
                dayCurrent--;
            }

            plusDays++;
        }

        cursor.close();

        // The sample figures only fill the chart; indexes 0 to 6 exist because the loop always
        // adds seven entries.
        if (totalIncome == 0 && totalOutcome == 0) {
            isCardFlowEmpty = true;
            setValues(0, listFlow, 600, 150);
            setValues(1, listFlow, 1200, 500);
            setValues(2, listFlow, 850, 0);
            setValues(3, listFlow, 700, 550);
            setValues(4, listFlow, 980, 250);
            setValues(5, listFlow, 1110, 100);
            setValues(6, listFlow, 1400, 50);
        } else {
            isCardFlowEmpty = false;
        }

        final long timeEnd = System.currentTimeMillis();
        final double totalTime = timeEnd - timeStart;
        Log.i(TAG, "getListFlow() -> time: ("+(totalTime/1000)+" seconds)");
        return listFlow;
    }

    /**
     * Overwrites income and expense of an existing entry; index must lie within the list.
     */
    private void setValues(int index, ArrayList<ModelFlow> list, double income, double expense) {
        ModelFlow modelFlow = list.get(index);
        modelFlow.setIncome(income);
        modelFlow.setExpense(expense);
    }

    /**
     * Nine circle backgrounds, one per individually shown row in setChartView (indexes 0 to 8).
     */
    private ArrayList<Integer> getListCircles() {
        ArrayList<Integer> list = new ArrayList<>();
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
     * Second line of the period cards. Fortnights use the label from getBiweek; years show only
     * the year number parsed from date.
     */
    private String getCardSubtitle() {
        String cardSubtitle;

        switch (period) {
            case FILTER_BY_DAY:
                cardSubtitle = functions.getDateToDisplay(date);
                break;
            case FILTER_BY_WEEK:
                cardSubtitle = functions.getWeekPeriod(week, year) + ", " + year;
                break;
            case FILTER_BY_FORTNIGHT:
                cardSubtitle = getBiweek(date) + ", " + year;
                break;
            case FILTER_BY_MONTH:
                cardSubtitle = functions.getMonthName(date) + ", " + year;
                break;
            case FILTER_BY_YEAR:
                cardSubtitle = String.valueOf(functions.getYearInteger(date));
                break;
            default:
                cardSubtitle = "";
        }

        return cardSubtitle;
    }

    /**
     * Chooses a string by period, then by card. The last-ten card and any unlisted card get an
     * empty title, as does an unknown period.
     */
    private String getCardTitle(int card) {
        String cardTitle = "";

        switch (period) {
            case FILTER_BY_WEEK:
                switch (card) {
                    case CARD_BALANCE:
                        cardTitle = context.getString(R.string.card_balance_weekly);
                        break;
                    case CARD_BALANCE_PREVIOUS:
                        cardTitle = context.getString(R.string.card_balance_previous_weekly);
                        break;
                    case CARD_SUMMARY_BY_CATEGORY:
                        cardTitle = context.getString(R.string.card_summary_by_category_weekly);
                        break;
                    case CARD_CHART_PIE:
                        cardTitle = context.getString(R.string.card_chart_pie_weekly);
                        break;
                    case CARD_LAST_TEN_RECORDS:
                        cardTitle = "";
                        break;
                }
                break;
            case FILTER_BY_FORTNIGHT:
                switch (card) {
                    case CARD_BALANCE:
                        cardTitle = context.getString(R.string.card_balance_biweekly);
                        break;
                    case CARD_BALANCE_PREVIOUS:
                        cardTitle = context.getString(R.string.card_balance_previous_biweekly);
                        break;
                    case CARD_SUMMARY_BY_CATEGORY:
                        cardTitle = context.getString(R.string.card_summary_by_category_biweekly);
                        break;
                    case CARD_CHART_PIE:
                        cardTitle = context.getString(R.string.card_chart_pie_biweekly);
                        break;
                    case CARD_LAST_TEN_RECORDS:
                        cardTitle = "";
                        break;
                }
                break;
            case FILTER_BY_MONTH:
                switch (card) {
                    case CARD_BALANCE:
                        cardTitle = context.getString(R.string.card_balance_monthly);
                        break;
                    case CARD_BALANCE_PREVIOUS:
                        cardTitle = context.getString(R.string.card_balance_previous_monthly);
                        break;
                    case CARD_SUMMARY_BY_CATEGORY:
                        cardTitle = context.getString(R.string.card_summary_by_category_monthly);
                        break;
                    case CARD_CHART_PIE:
                        cardTitle = context.getString(R.string.card_chart_pie_monthly);
                        break;
                    case CARD_LAST_TEN_RECORDS:
                        cardTitle = "";
                        break;
                }
                break;
            case FILTER_BY_YEAR:
                switch (card) {
                    case CARD_BALANCE:
                        cardTitle = context.getString(R.string.card_balance_yearly);
                        break;
                    case CARD_BALANCE_PREVIOUS:
                        cardTitle = context.getString(R.string.card_balance_previous_yearly);
                        break;
                    case CARD_SUMMARY_BY_CATEGORY:
                        cardTitle = context.getString(R.string.card_summary_by_category_yearly);
                        break;
                    case CARD_CHART_PIE:
                        cardTitle = context.getString(R.string.card_chart_pie_yearly);
                        break;
                    case CARD_LAST_TEN_RECORDS:
                        cardTitle = "";
                        break;
                }
                break;
            case FILTER_BY_DAY:
                switch (card) {
                    case CARD_BALANCE:
                        cardTitle = context.getString(R.string.card_balance_by_day);
                        break;
                    case CARD_BALANCE_PREVIOUS:
                        cardTitle = context.getString(R.string.card_balance_previous_by_day);
                        break;
                    case CARD_SUMMARY_BY_CATEGORY:
                        cardTitle = context.getString(R.string.card_summary_by_category_by_day);
                        break;
                    case CARD_CHART_PIE:
                        cardTitle = context.getString(R.string.card_chart_pie_by_day);
                        break;
                    case CARD_LAST_TEN_RECORDS:
                        cardTitle = "";
                        break;
                }
                break;
        }

        return cardTitle;
    }

    /**
     * Fortnight numbers are 1-based while getBiweekList is indexed from 0, hence the minus one;
     * the list is chosen by the field year, not the year inside date.
     */
    private String getBiweek(String date) {
        int biweek = functions.getBiweekInteger(date)-1;
        return functions.getBiweekList(year).get(biweek);
    }

    /**
     * Returns the first index whose category equals typeSearch exactly (case-sensitive), or -1
     * when none does.
     */
    private static int search(String typeSearch, ArrayList<ModelReportCategory> list) {
        int result = -1;
        for (int i=0; i < list.size(); i++) {
            ModelReportCategory model = list.get(i);
            if (model.getCategory().equals(typeSearch)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Returns true for odd numbers; onItemSwiped uses it to pick the first half of a month for odd
     * fortnights.
     */
    private boolean isPrimeNumber(int number) {
        return number % 2 != 0;
    }

    /**
     * Places drawable at the right edge of the text and clears the other three sides; 0 means no
     * drawable.
     */
    private void updateDrawable(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    /**
     * Walks children from last to first so removing one does not shift the indexes still to visit.
     * Binders call it before adding a fresh chart so a recycled holder does not stack old charts.
     */
    private void removeChildViews(FrameLayout frameLayout, Class<? extends View> viewClass) {
        for (int i = frameLayout.getChildCount() - 1; i >= 0; i--) {
            if (viewClass.isInstance(frameLayout.getChildAt(i))) {
                frameLayout.removeViewAt(i);
            }
        }
    }

    /**
     * Shows the currency-used text with the ISO code only when the currency reports itself hidden;
     * otherwise the label is removed from layout with GONE.
     */
    private void setCurrencyLabel(TextView textView, int color) {
        textView.setTextColor(color);
        if (currency.isCurrencyHidden()) {
            textView.setText(context.getString(R.string.currency_used)+" "+currency.getIsoCode());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Green when the value from cleanMinus is zero or above, red otherwise.
     */
    private void setTextBalance(TextView textView, double balance) {
        if (currency.cleanMinus(balance) >= 0) {
            textView.setTextColor(context.getResources().getColor(R.color.green_900));
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.red_900));
        }
    }

    /**
     * Fills the summary card: all rows are hidden first, then categories are sorted by amount
     * descending and drawn. Indexes 0 to 8 get their own row with count, circle, name and amount;
     * each further category is added into row 9, which shows "..." and a running total. Example:
     * with 11 categories, rows 0 to 8 show the top nine and row 9 shows the sum of the last two.
     * The holder lists must hold at least ten entries.
     */
    private void setChartView(HolderSummaryByCategory holderSummaryByCategory, Theme theme) {
        int cardviewTextColor = theme.getCardviewTextColor();

        ArrayList<ModelReportCategory> list = listModelReportCategory;
        ArrayList<Integer> circleBackgrounds = getListCircles();
        ArrayList<TextView> arrayListColors = holderSummaryByCategory.listColors;
        ArrayList<TextView> arrayListDescriptions = holderSummaryByCategory.listDescriptions;
        ArrayList<TextView> arrayListValues = holderSummaryByCategory.listAmounts;
        ArrayList<Integer> arrayListColorsChart = new Colors(context).getListColors(4);
        FrameLayout frameLayout = holderSummaryByCategory.frameLayout;
        ArrayList<RelativeLayout> listLayouts = holderSummaryByCategory.listLayouts;

        // HIDE LAYOUTS
        for (RelativeLayout layout : listLayouts) {
            layout.setVisibility(View.GONE);
        }

        // list is the same object as listModelReportCategory, so this sorts the shared list in
        // place and the pie chart sees descending order afterwards.
        Collections.sort(list, (lhs, rhs) -> Double.compare(rhs.getAmount(), lhs.getAmount()));

        double totalExpenses = 0;
        double expenses;
        boolean isOnlyCategory;
        int drawable;

        for(int index=0; index < list.size(); index++) {
            ModelReportCategory model = list.get(index);
            expenses = model.getAmount();
            isOnlyCategory = index > 8;

            drawable = isTablet ? R.drawable.sign_small_expense : R.drawable.sign_xsmall_expense;

            if (!isOnlyCategory) {
                arrayListColors.get(index).setText(String.valueOf(model.getCounter()));
                arrayListColors.get(index).setBackgroundResource(circleBackgrounds.get(index));

                arrayListDescriptions.get(index).setText(model.getCategory());
                arrayListDescriptions.get(index).setTextColor(cardviewTextColor);

                arrayListValues.get(index).setText(currency.format(expenses));
                updateDrawable(arrayListValues.get(index), drawable);
                arrayListValues.get(index).setTextColor(cardviewTextColor);

                listLayouts.get(index).setVisibility(View.VISIBLE);
            } else {
                // totalExpenses accumulates across the loop, so row 9 ends up with the sum of
                // every category past the ninth.
                totalExpenses += expenses;

                arrayListDescriptions.get(9).setText("...");
                arrayListDescriptions.get(9).setTextColor(cardviewTextColor);

                arrayListValues.get(9).setText(currency.format(totalExpenses));
                updateDrawable(arrayListValues.get(9), drawable);
                arrayListValues.get(9).setTextColor(cardviewTextColor);

                listLayouts.get(9).setVisibility(View.VISIBLE);
            }
        }

        // START CHART
        ChartView chartView = new ChartView(context,
                theme.getCardviewBackgroundColor(),
                list,
                arrayListColorsChart);

        // A new ChartView is built on every bind with the whole sorted list; older ones are
        // removed first, and it is attached only when the holder has a frame layout.
        if (frameLayout != null) {
            removeChildViews(frameLayout, ChartView.class);
            frameLayout.addView(chartView);
        }
    }

    /**
     * Feeds the pie chart one slice per category for indexes 0 to 9; from index 10 on, amounts are
     * added onto slice 9, whose label becomes "...". Example: 12 categories give ten slices, the
     * last holding the 10th, 11th and 12th amounts. Values are shown as percentages and slice text
     * is not drawn, leaving names to the legend.
     */
    private void setPieChartView(PieChart pieChart) {
        ArrayList<Entry> yValues = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        for(int i=0; i < listModelReportCategory.size(); i++) {
            ModelReportCategory model = listModelReportCategory.get(i);
            float expenses = (float) model.getAmount();
            if (i <= 9) {
                // Entry takes the value and the x-index; the same index lines the slice up with
                // its label.
                yValues.add(new Entry(expenses, i));
                labels.add(model.getCategory());
            } else {
                // Slice 9 exists at this point because indexes 0 to 9 were added on earlier
                // passes.
                Entry entry = yValues.get(9);
                float newValue = expenses + entry.getVal();
                entry.setVal(newValue);

                yValues.set(9, entry);
                labels.set(9, "...");
            }

        }

        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setSliceSpace(2f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(new Colors(context).getListColors(1));

        PieData data = new PieData(labels, dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.BLACK);
        pieChart.setData(data);

        // Clears any highlighted slice left from the previous data; rotation by touch is disabled.
        pieChart.highlightValues(null);
        pieChart.setRotationEnabled(false);
        pieChart.setDrawSliceText(false);

        Legend legend = pieChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setYOffset(5);

        pieChart.invalidate();
    }

    /**
     * Stores which pager page to use, starts ActivityAddRecords with a bottom-in animation, and
     * blocks further launches for 1000 ms so a double tap does not start it twice.
     */
    private void startActivityAddRecords(int pagerIndex) {
        if (!isOpeningActivityAddRecords) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("pager_index", pagerIndex).apply();
            context.startActivity(new Intent(activity, ActivityAddRecords.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            isOpeningActivityAddRecords = true;

            new Handler(Looper.getMainLooper()).postDelayed(() -> isOpeningActivityAddRecords = false, 1000);
        }
    }

    /**
     * Flow card: shows its message only when getListFlow used sample data, and swaps any old
     * FlowView for a new one built from listFlow. Tapping opens the report by date.
     */
    private void updateFlowRecentDays(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderFlowRecentDays holderFlowRecentDays = (HolderFlowRecentDays) holder;

            Theme theme = new Theme(context, holderFlowRecentDays.cardView);
            holderFlowRecentDays.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderFlowRecentDays.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderFlowRecentDays.textTitle.setText(R.string.card_flow_recent_days);
            holderFlowRecentDays.textMessage.setTextColor(theme.getTextColor());
            holderFlowRecentDays.textMessage.setBackgroundColor(transparentBackground);

            if (isCardFlowEmpty) {
                holderFlowRecentDays.textMessage.setVisibility(View.VISIBLE);
            } else {
                holderFlowRecentDays.textMessage.setVisibility(View.GONE);
            }

            holderFlowRecentDays.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));

            // graphic
            int cardviewTextColor = theme.getCardviewTextColor();
            int cardviewBackgroundColor = theme.getCardviewBackgroundColor();

            FlowView flowView = new FlowView(context, cardviewTextColor, cardviewBackgroundColor, 3, listFlow, isCardFlowEmpty);
            holderFlowRecentDays.frameLayout.setVisibility(View.VISIBLE);
            removeChildViews(holderFlowRecentDays.frameLayout, FlowView.class);
            holderFlowRecentDays.frameLayout.addView(flowView);
        }
    }

    /**
     * Period balance from the totals of the background load, balance = income - expense. Example:
     * 500 in and 320 out show 180 in green. Tablets get the larger sign icons.
     */
    private void updateBalance(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderBalance holderBalance = (HolderBalance) holder;

            Theme theme = new Theme(context, holderBalance.cardView);
            holderBalance.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderBalance.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderBalance.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            int cardviewTextColor = theme.getCardviewTextColor();
            holderBalance.text1.setTextColor(cardviewTextColor);
            holderBalance.text2.setTextColor(cardviewTextColor);
            holderBalance.text3.setTextColor(cardviewTextColor);
            holderBalance.text3.setText(R.string.add_balance);
            holderBalance.textIncome.setTextColor(cardviewTextColor);
            holderBalance.textExpense.setTextColor(cardviewTextColor);
            holderBalance.textBalance.setTextColor(cardviewTextColor);

            if (isTablet) {
                updateDrawable(holderBalance.textIncome, R.drawable.sign_small_income);
                updateDrawable(holderBalance.textExpense, R.drawable.sign_small_expense);
                updateDrawable(holderBalance.textBalance, R.drawable.sign_small_result);
            }

            setCurrencyLabel(holderBalance.textCurrencyUsed, theme.getRowTextDiscreteColor());

            holderBalance.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));

            holderBalance.textTitle.setText(getCardTitle(CARD_BALANCE));
            holderBalance.textSubTitle.setText(getCardSubtitle());

            double income = totalIncome;
            double expense = totalExpense;
            double balance = income - expense;

            holderBalance.textIncome.setText(currency.format(income));
            holderBalance.textExpense.setText(currency.format(expense));
            holderBalance.textBalance.setText(currency.format(balance));

            setTextBalance(holderBalance.textBalance, balance);
        }
    }

    /**
     * Balance with carry-over: the carried amount from getRemaining is shown on its own, while the
     * result is carried + income - expense. Example: carried 1000, income 500 and expense 320 give
     * 1180.
     */
    private void updateBalanceRemainings(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderBalanceRemainings holderBalanceRemainings = (HolderBalanceRemainings) holder;

            Theme theme = new Theme(context, holderBalanceRemainings.cardView);
            holderBalanceRemainings.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderBalanceRemainings.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderBalanceRemainings.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            int cardviewTextColor = theme.getCardviewTextColor();
            holderBalanceRemainings.text1.setTextColor(cardviewTextColor);
            holderBalanceRemainings.text2.setTextColor(cardviewTextColor);
            holderBalanceRemainings.text3.setTextColor(cardviewTextColor);
            holderBalanceRemainings.text4.setTextColor(cardviewTextColor);
            holderBalanceRemainings.textIncome.setTextColor(cardviewTextColor);
            holderBalanceRemainings.textRemaining.setTextColor(cardviewTextColor);
            holderBalanceRemainings.textExpense.setTextColor(cardviewTextColor);
            holderBalanceRemainings.textBalance.setTextColor(cardviewTextColor);

            if (isTablet) {
                updateDrawable(holderBalanceRemainings.textIncome, R.drawable.sign_small_income);
                updateDrawable(holderBalanceRemainings.textRemaining, R.drawable.sign_small_income);
                updateDrawable(holderBalanceRemainings.textExpense, R.drawable.sign_small_expense);
                updateDrawable(holderBalanceRemainings.textBalance, R.drawable.sign_small_result);
            }

            setCurrencyLabel(holderBalanceRemainings.textCurrencyUsed, theme.getRowTextDiscreteColor());

            holderBalanceRemainings.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_DATE));

            holderBalanceRemainings.textTitle.setText(getCardTitle(CARD_BALANCE_PREVIOUS));
            holderBalanceRemainings.textSubTitle.setText(getCardSubtitle());

            double income = totalIncome;
            // This local remaining is carried + income; the field this.remaining is the figure
            // displayed in textRemaining below.
            double remaining = this.remaining + income;
            double expense = totalExpense;
            double balance = remaining -  expense;

            holderBalanceRemainings.textIncome.setText(currency.format(income));
            holderBalanceRemainings.textRemaining.setText(currency.format(this.remaining));
            holderBalanceRemainings.textExpense.setText(currency.format(expense));
            holderBalanceRemainings.textBalance.setText(currency.format(balance));

            setTextBalance(holderBalanceRemainings.textBalance, balance);
        }
    }

    /**
     * Unlike the other cards this one queries the database during binding on the main thread,
     * newest first by date_idx, across the accounts from getSqlAccounts with no period filter.
     */
    private void updateLastTenRecords(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderLastTenRecords holderLastTenRecords = (HolderLastTenRecords) holder;

            Theme theme = new Theme(context, holderLastTenRecords.cardView);
            holderLastTenRecords.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderLastTenRecords.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderLastTenRecords.textMessage.setTextColor(theme.getTextColor());
            holderLastTenRecords.textMessage.setBackgroundColor(transparentBackground);
            holderLastTenRecords.textTitle.setText(R.string.card_last_ten_records);

            int cardviewTextColor = theme.getCardviewTextColor();
            int rowTextDiscreteColor = theme.getRowTextDiscreteColor();

            holderLastTenRecords.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_MOVEMENT_LIST));

            ArrayList<RelativeLayout> listLayouts = holderLastTenRecords.listLayouts;
            ArrayList<ImageView> listIcons = holderLastTenRecords.listIcons;
            ArrayList<TextView> listCategories = holderLastTenRecords.listCategories;
            ArrayList<TextView> listAmounts = holderLastTenRecords.listAmounts;
            ArrayList<TextView> listDetails = holderLastTenRecords.listDetails;

            // HIDE ALL LAYOUTS
            for (RelativeLayout layout : listLayouts) {
                layout.setVisibility(View.GONE);
            }

            String condition = database.getSqlAccounts();
            Cursor cursor = database.getCursorWhere("table_movements", "*", condition, "date_idx DESC");

            // Fills at most ten rows: the do-while stops when the cursor runs out or the tenth row
            // is drawn, so the holder needs ten row views. Each row formats its amount with its
            // own Currency set to that row's ISO code.
            if (cursor.moveToFirst()) {
                holderLastTenRecords.layoutList.setVisibility(View.VISIBLE);
                holderLastTenRecords.layoutEmpty.setVisibility(View.GONE);
                int number = 0;
                do {
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String detail = database.getString(cursor, "detail");
                    String sign = database.getString(cursor, "sign");
                    String isoCode = database.getString(cursor, "iso_code");
                    double amount = database.getDouble(cursor, "amount");
                    boolean isTransfer = database.getBoolean(cursor, "transfer");
                    int icon = database.getCategoryIcon(category, sign, account, isTransfer);

                    // An empty iso_code falls back to the account's currency; a null one is left
                    // as it is.
                    if (isoCode != null && isoCode.isEmpty()) {
                        isoCode = database.getISOCodeFromAccount(account);
                    }

                    ImageView imageIcon = listIcons.get(number);
                    TextView textCategory = listCategories.get(number);
                    TextView textAmount = listAmounts.get(number);
                    TextView textDetail = listDetails.get(number);

                    listLayouts.get(number).setVisibility(View.VISIBLE);

                    imageIcon.setImageResource(icon);

                    textCategory.setText(category);
                    textCategory.setTextColor(cardviewTextColor);

                    textDetail.setText(detail);
                    textDetail.setTextColor(rowTextDiscreteColor);

                    int drawable = isTablet ?
                            (sign.equals("+") ? R.drawable.sign_small_income : R.drawable.sign_small_expense) :
                            (sign.equals("+") ? R.drawable.sign_xsmall_income : R.drawable.sign_xsmall_expense);

                    Currency currency = new Currency(context);
                    currency.setIsoCode(isoCode);

                    textAmount.setText(currency.format(amount));
                    textAmount.setTextColor(cardviewTextColor);
                    updateDrawable(textAmount, drawable);

                    // number counts drawn rows and indexes the row views.
                    number++;
                } while (cursor.moveToNext() && number < 10);
            } else {
                // No movements at all: the empty layout replaces the list and plays the swing
                // animation.
                holderLastTenRecords.layoutEmpty.setVisibility(View.VISIBLE);
                holderLastTenRecords.layoutList.setVisibility(View.GONE);
                YoYo.with(Techniques.Swing)
                        .duration(ANIMATION_DELAY)
                        .playOn(holderLastTenRecords.layoutEmpty);
            }
            cursor.close();
        }
    }

    /**
     * Summary card: an empty category list shows the empty layout, which swings only once the
     * tour_add_expense preference is false (it defaults to true); otherwise setChartView draws the
     * rows. Tapping opens the report by category.
     */
    private void updateSummaryByCategory(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderSummaryByCategory holderSummaryByCategory = (HolderSummaryByCategory) holder;

            Theme theme = new Theme(context, holderSummaryByCategory.cardView);
            holderSummaryByCategory.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderSummaryByCategory.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderSummaryByCategory.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            holderSummaryByCategory.textMessage.setTextColor(theme.getTextColor());
            holderSummaryByCategory.textMessage.setBackgroundColor(transparentBackground);

            holderSummaryByCategory.textTitle.setText(getCardTitle(CARD_SUMMARY_BY_CATEGORY));
            holderSummaryByCategory.textSubTitle.setText(getCardSubtitle());

            holderSummaryByCategory.cardView.setOnClickListener(v -> changeFragment(FRAGMENT_REPORTS_BY_CATEGORY));

            if (listModelReportCategory.isEmpty()) {
                holderSummaryByCategory.layoutEmpty.setVisibility(View.VISIBLE);
                holderSummaryByCategory.layoutList.setVisibility(View.GONE);

                if (!preferences.getBoolean("tour_add_expense", true)) {
                    YoYo.with(Techniques.Swing)
                            .duration(ANIMATION_DELAY)
                            .playOn(holderSummaryByCategory.layoutEmpty);
                }
            } else {
                holderSummaryByCategory.layoutList.setVisibility(View.VISIBLE);
                holderSummaryByCategory.layoutEmpty.setVisibility(View.GONE);

                setChartView(holderSummaryByCategory, theme);
            }
        }
    }

    /**
     * Pie card: tapping only swings the card and does not navigate. An empty category list shows
     * the empty layout with a swing; otherwise the chart is filled.
     */
    private void updatePieChart(HolderManager holder, int position) {
        if (listCardviews.get(position).isVisible()) {
            HolderChartPie holderChartPie = (HolderChartPie) holder;

            Theme theme = new Theme(context, holderChartPie.cardView);
            holderChartPie.cardView.setCardBackgroundColor(theme.getCardviewBackgroundColor());
            holderChartPie.textTitle.setTextColor(theme.getCardviewTitleColor());
            holderChartPie.textSubTitle.setTextColor(theme.getRowTextDiscreteColor());
            holderChartPie.textMessage.setTextColor(theme.getTextColor());
            holderChartPie.textMessage.setBackgroundColor(transparentBackground);

            holderChartPie.textTitle.setText(getCardTitle(CARD_CHART_PIE));
            holderChartPie.textSubTitle.setText(getCardSubtitle());

            holderChartPie.cardView.setOnClickListener(v -> {
                YoYo.with(Techniques.Swing)
                        .duration(ANIMATION_DELAY)
                        .playOn(holderChartPie.cardView);
            });

            if (listModelReportCategory.isEmpty()) {
                holderChartPie.layoutEmpty.setVisibility(View.VISIBLE);
                holderChartPie.chartView.setVisibility(View.GONE);

                YoYo.with(Techniques.Swing)
                        .duration(ANIMATION_DELAY)
                        .playOn(holderChartPie.layoutEmpty);
            } else {
                holderChartPie.chartView.setVisibility(View.VISIBLE);
                holderChartPie.layoutEmpty.setVisibility(View.GONE);

                setPieChartView(holderChartPie.chartView);
            }
        }
    }

    /**
     * Two themed buttons that pass BUTTON_INCOME or BUTTON_EXPENSE as the pager index.
     */
    private void updateButtonsAdd01(HolderManager holder) {
        HolderButtons01 holderButtons01 = (HolderButtons01) holder;
        Theme theme = new Theme(context, holderButtons01.layoutMain);
        holderButtons01.buttonAddIncome.setTextColor(theme.getButtonTextColor());
        holderButtons01.buttonAddIncome.setBackgroundResource(theme.getButtonResource());
        holderButtons01.buttonAddExpense.setTextColor(theme.getButtonTextColor());
        holderButtons01.buttonAddExpense.setBackgroundResource(theme.getButtonResource());
        holderButtons01.buttonAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        holderButtons01.buttonAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
    }

    /**
     * Three text buttons for income, expense and transfer, without theming.
     */
    private void updateButtonsAdd02(HolderManager holder) {
        HolderButtons02 holderButtons02 = (HolderButtons02) holder;
        holderButtons02.textAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        holderButtons02.textAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
        holderButtons02.textTransfer.setOnClickListener(v -> startActivityAddRecords(BUTTON_TRANSFER));
    }

    /**
     * The same three actions as image buttons.
     */
    private void updateButtonsAdd03(HolderManager holder) {
        HolderButtons03 holderButtons03 = (HolderButtons03) holder;
        holderButtons03.imageAddIncome.setOnClickListener(v -> startActivityAddRecords(BUTTON_INCOME));
        holderButtons03.imageAddExpense.setOnClickListener(v -> startActivityAddRecords(BUTTON_EXPENSE));
        holderButtons03.imageTransfer.setOnClickListener(v -> startActivityAddRecords(BUTTON_TRANSFER));
    }

    /**
     * The trailing placeholder is INVISIBLE rather than GONE, so it still takes its space at the
     * end of the list.
     */
    private void updateEmpty(HolderManager holder) {
        HolderEmpty holderEmpty =  (HolderEmpty) holder;
        holderEmpty.cardView.setVisibility(View.INVISIBLE);
    }

}
