/*
 * Builds date-based income and expense reports from the movements table and shows them as a list
 * with income, expense and balance totals. onCreateView restores the last type, period, dates and
 * order from SharedPreferences and wires the selector dialogs, the account popup and the graph,
 * export and order buttons. Every change calls updateOnBackground, which resets the views, runs
 * createReport on a worker thread to fill listSimple or listDouble and the running totals, then
 * returns to the main thread to bind an adapter and build the chart and export rows. The static
 * label, income and expense lists are refilled on each rebuild and handed out through public
 * static getters. Unless the app is licensed, banner rows are mixed into the report every
 * AD_INTERVAL entries.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsDouble;
import mic.app.gastosdiarios.adapters.AdapterReportsSimple;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentReportByDate extends Fragment {

    /**
     * Tag for every Log call in this fragment.
     */
    private static final String TAG = "REPORT_BY_DATE";

    /**
     * Set in onAttach; every helper object and string lookup below depends on this context, so
     * nothing may run before attachment.
     */
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private Currency currency;
    private Functions functions;
    private CustomDialog customDialog;
    private Database database;
    private PurchaseManager purchaseManager;
    private Theme theme;
    private String appIsoCode;

    private TextView textSelectedAccount;
    private TextView spinnerType;
    private TextView spinnerPeriod;
    private TextView spinnerLeft;
    private TextView spinnerRight;
    private LinearLayout layoutEmpty;
    private LinearLayout layoutProgress;
    private ListView listReport;

    private TextView textIncome;
    private TextView textExpense;
    private TextView textBalance;
    private TextView textCurrencyUsed;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private ImageButton buttonOrder;

    /**
     * listSimple holds rows for the single-sign reports and for the per-day report; listDouble
     * holds rows with both income and expense. listCSV and listExport are rebuilt from whichever
     * list is displayed, and clearVariables empties all four before each report.
     */
    private final List<ModelReportSimple> listSimple = new ArrayList<>();
    private final List<ModelReportDouble> listDouble = new ArrayList<>();
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();

    /**
     * Labels for the type selector (reports_01) and the period selector (reports_02); positions in
     * these lists are used directly as type and period, so their order must match the constants
     * below.
     */
    private List<String> list1 = new ArrayList<>();
    private List<String> list2 = new ArrayList<>();

    /**
     * Three banner views created once in onCreateView and reused in turn by setAdReportList
     * through numberAd.
     */
    private final List<AdView> listAds = new ArrayList<>();
    /**
     * Static, so the values outlive this instance and are shared with any caller of the static
     * getters; they are filled on the main thread in updateListReport* and emptied in
     * clearVariables.
     */
    private static final List<String> listLabels = new ArrayList<>();
    private static final List<Double> listIncomes = new ArrayList<>();
    private static final List<Double> listExpenses = new ArrayList<>();

    /**
     * Shared by the report builders and by the getString, getInteger and getAmount helpers; each
     * builder reassigns it before reading, and onDestroy closes the last one.
     */
    private Cursor cursor;
    private InterstitialManager interstitialManager;

    /**
     * dateReport drives the per-day report; datePeriod1 and datePeriod2 bound the custom range.
     * All three use the string format of functions.getDate and are persisted by saveChanges.
     */
    private String dateReport;
    private String datePeriod1;
    private String datePeriod2;
    /**
     * Both are set by the set*Report methods on the worker thread and read later when the graph or
     * export button is tapped.
     */
    private String titleGraph;
    private String sheetName;
    private String nameMonth;
    /**
     * Month number 1 to 12; updateNameMonth and getMonthName index the months array with month -
     * 1.
     */
    private int month;
    private int year;
    /**
     * Report type index into list1: DOUBLE_REPORT, INCOME_SIMPLE or EXPENSE_SIMPLE. The
     * saved-value fallback in onCreateView is REPORT_BY_DAY, which is 0, the same value as
     * DOUBLE_REPORT.
     */
    private int type = 0;
    private int period = 0;
    /**
     * One of the SELECTION_* values; when it is not SELECTION_ONE_ACCOUNT, updateBalance converts
     * amounts in other currencies by each account's rate.
     */
    private int accountSelection;
    private int order = 0;

    /**
     * Set when a movement in the detail dialog is tapped, so closing that dialog rebuilds the
     * report.
     */
    private boolean isEdited;
    /**
     * isUpdating allows one background build at a time; a request arriving meanwhile only sets
     * isPendingUpdate, and however many arrive they collapse into one extra rebuild when the
     * current one finishes.
     */
    private boolean isUpdating = false;
    private boolean isPendingUpdate = false;

    /**
     * counterAd counts data rows since the last banner (1 to AD_INTERVAL) and numberAd picks which
     * of the three listAds views is used next (0 to 2); createReport resets both.
     */
    private int counterAd;
    private int numberAd;

    /**
     * Running totals filled by sum and updateBalance during a build and shown by updateControls.
     */
    private double totalIncome = 0;
    private double totalExpense = 0;

    private static final int DOUBLE_REPORT = 0;
    private static final int INCOME_SIMPLE = 1;
    private static final int EXPENSE_SIMPLE = 2;

    private static final int TEXT_SMALL = 0;

    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_PERIOD = 1;
    private static final int REPORT_DAILY = 2;
    private static final int REPORT_WEEKLY = 3;
    private static final int REPORT_BIWEEKLY = 4;
    private static final int REPORT_MONTHLY = 5;
    private static final int REPORT_ANNUALLY = 6;

    /**
     * With counterAd starting at 1, calls 1 to 9 only raise it to 10, so the tenth call inserts a
     * banner and resets it: one banner after every ten data rows.
     */
    private static final int AD_INTERVAL = 10;

    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private static final int ORDER_ASCENDING = 0;
    private static final int ORDER_DESCENDING = 1;
    /**
     * Returned by searchSimple and searchDouble when no non-ad row has the given index.
     */
    private static final int NOT_FOUND = -1;

    /**
     * Keeps the context and casts it to Activity; the cast requires the host to be an Activity,
     * which it is for any fragment attached through FragmentActivity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reports_by_date, container, false);

        // Helpers are recreated with each new view, and Theme is bound to this view so its set*
        // calls below find and style views inside it.
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        purchaseManager = new PurchaseManager(context);
        theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();
        // Account selection mode is shared with other screens through the same preference key.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();

        // Banner Ad
        BannerManager bannerManager = new BannerManager(context);
        // Three banners are prepared so that consecutive ad rows in the list can use different
        // views.
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());
        listAds.add(bannerManager.getItemBanner());

        // RecoverSelection
        type = preferences.getInt("report_date_type", REPORT_BY_DAY);
        period = preferences.getInt("report_date_period", REPORT_MONTHLY);
        order = preferences.getInt("report_date_order", ORDER_ASCENDING);
        dateReport = preferences.getString("report_date_date", functions.getDate());
        month = preferences.getInt("report_date_month_number", functions.getMonthInteger(dateReport));
        year = preferences.getInt("report_date_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_date_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_date_period_2", functions.getDate());

        // Must follow the restore of month, since the month name is looked up from it.
        updateNameMonth();

        // Lists
        list1 = functions.getListFromResource(R.array.reports_01);
        list2 = functions.getListFromResource(R.array.reports_02);

        // Layout
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(functions.getSelectedAccounts(database));
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        spinnerType = theme.setSpinner(R.id.spinnerType);
        spinnerPeriod = theme.setSpinner(R.id.spinnerPeriod);
        spinnerLeft = theme.setSpinner(R.id.spinnerLeft);
        spinnerRight = theme.setSpinner(R.id.spinnerRight);
        listReport = theme.setListView(R.id.listReports, 5);
        textIncome = theme.setTotalText(R.id.textIncome);
        textExpense = theme.setTotalText(R.id.textExpense);
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);
        buttonOrder = theme.setImageButton(R.id.buttonOrder);

        // default values
        spinnerType.setText(list1.get(type));
        spinnerPeriod.setText(list2.get(period));

        // Events
        layoutEmpty.setOnClickListener(v -> startAnimation());

        // The clicked position indexes listSimple or listDouble directly in showDialogDetail,
        // which works because the adapters are built on those same lists, ad rows included.
        listReport.setOnItemClickListener((adapterView, listView, entry, l) -> showDialogDetail(entry));

        spinnerType.setOnClickListener(v -> showDialogTypes());

        spinnerPeriod.setOnClickListener(v -> showDialogPeriods());

        // The graph screen is started after storing its title and a report-kind key in
        // preferences; both writes use apply, so they land in memory before startActivity runs.
        buttonGraph.setOnClickListener(v -> {
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_date").apply();
            startActivity(new Intent(context, ActivityGraph.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        // Exports the sheet name, period and rows from the last completed report; during a rebuild
        // the button is disabled by setEnableControls(false).
        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelFromReportByDate(sheetName, period, listCSV, listExport));

        // Flips between ascending and descending, persists it at once, and rebuilds. Order only
        // affects the daily SQL sort and the biweekly and monthly list sorts.
        buttonOrder.setOnClickListener(v -> {
            order = (order == ORDER_DESCENDING) ? ORDER_ASCENDING : ORDER_DESCENDING;
            preferences.edit().putInt("report_date_order", order).apply();
            updateOnBackground();
        });

        // Interstitial Ad
        interstitialManager = new InterstitialManager(context);
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_date);

        // Update Views
        updateOnBackground();

        return view;
    }

    @Override
    public void onDestroy() {
        // Closes only the cursor still held by the field; the detail dialog closes its own cursor
        // on Close.
        super.onDestroy();
        if (cursor != null)
            cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-creates the analytics helper on every resume.
        new SetAnalytics(context);
    }

    // Update on background
    public void updateOnBackground() {

        if (isUpdating) {
            isPendingUpdate = true;
            return;
        }
        isUpdating = true;

        prepareViews();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // createReport touches only fields and the database; views are touched in the posted
        // runnable below on the main looper.
        executor.execute(() -> {
            createReport();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                // The interstitial is attempted even if the fragment has gone, before the safety
                // check.
                interstitialManager.showInterstitial();
                // Skips binding once the fragment is removed, detached or has no view, since
                // updateViews would touch views that no longer belong to a screen.
                if (isFragmentSafe()) {
                    updateViews();
                }
                // Cleared on the main thread, where every check of isUpdating happens, so a
                // request that had been waiting can now start a fresh build.
                isUpdating = false;
                // A pending request is replayed once; if the fragment is gone it is dropped and
                // the flag stays set.
                if (isPendingUpdate && isFragmentSafe()) {
                    isPendingUpdate = false;
                    updateOnBackground();
                }
            });
        });
    }

    /**
     * Re-enables the controls and binds the finished lists. For a per-day report the totals are
     * only computed here by updateBalance, since setReportByDay does not sum. The graph and order
     * buttons are hidden after updateListReportSimple, which would otherwise make them visible
     * through updateControls.
     */
    private void updateViews() {

        setEnableControls(true);

        // Button order
        updateButtonOrder();

        // Report by day
        if (period == REPORT_BY_DAY) {
            updateBalance();
            updateListReportSimple();
            buttonGraph.setVisibility(View.INVISIBLE);
            buttonOrder.setVisibility(View.INVISIBLE);
        } else {
            // Reports by period
            if (type == DOUBLE_REPORT) {
                updateListReportDouble();
            } else {
                updateListReportSimple();
            }
        }
    }

    /**
     * Runs on the worker thread. The ad counters restart for each build so banners start ten rows
     * in; a period outside the known constants leaves both lists empty. saveChanges then persists
     * the settings this report used.
     */
    private void createReport() {

        // Initialize ads counters
        counterAd = 1;
        numberAd = 0;

        switch (period) {
            case REPORT_BY_DAY:
                setReportByDay();
                break;
            case REPORT_BY_PERIOD:
                setReportByPeriod();
                break;
            case REPORT_DAILY:
                setDailyReport();
                break;
            case REPORT_WEEKLY:
                setWeeklyReport();
                break;
            case REPORT_BIWEEKLY:
                setBiweeklyReport();
                break;
            case REPORT_MONTHLY:
                setMonthlyReport();
                break;
            case REPORT_ANNUALLY:
                setAnnuallyReport();
                break;
        }
        saveChanges();
    }

    /**
     * Lists every movement of dateReport as its own row, filtered by sign for the single types;
     * each row keeps its account and that account's ISO code so updateBalance can convert amounts
     * later. A NullPointerException while reading is logged and ends the loop, keeping the rows
     * collected so far.
     */
    private void setReportByDay() {

        sheetName = context.getString(R.string.report_title_per_day);
        titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);

        switch (type) {
            case INCOME_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='+'", "date_idx");
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date='" + dateReport + "' AND sign='-'", "date_idx");
                break;
            case DOUBLE_REPORT:
                cursor = getCursor("AND date='" + dateReport + "'", "date_idx");
                break;
        }
        try {
            if (cursor.moveToFirst()) {
                do {
                    double amount = getAmount();
                    String title = getString("category");
                    String sign = getString("sign");
                    String detail = getString("detail");
                    String account = getString("account");
                    String isoCode = database.getISOCodeFromAccount(account);
                    Log.i(TAG, title + ", " + amount + " " + sign);
                    String date = dateReport;
                    listSimple.add(new ModelReportSimple(title, "", date, sign, amount, detail, account, isoCode));

                    // Add Ad to List
                    setAdReportList(date);

                } while (cursor.moveToNext());
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Turns the two chosen days into date_idx bounds at 00:00:00 and 23:59:59 so both end days are
     * fully included, then groups the range day by day. This path always sorts by date_idx
     * ascending, whatever order is set.
     */
    private void setReportByPeriod() {

        String date1 = functions.getDateIdx(datePeriod1, "00:00:00");
        String date2 = functions.getDateIdx(datePeriod2, "23:59:59");

        sheetName = context.getString(R.string.report_title_by_period);
        titleGraph = sheetName + " - " + functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);

        switch (type) {
            case INCOME_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "' AND sign='+'", "date_idx");
                setDailyReportSimple();
                break;
            case EXPENSE_SIMPLE:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "' AND sign='-'", "date_idx");
                setDailyReportSimple();
                break;
            case DOUBLE_REPORT:
                cursor = getCursor("AND date_idx BETWEEN '" + date1 + "' AND '" + date2 + "'", "date_idx");
                setDailyReportDouble();
                break;
        }
    }

    /**
     * Day-by-day rows for the chosen month and year. For a double report the sort is, for example,
     * "date_idx DESC, sign" when order is descending; for single types the query also filters on
     * getSign().
     */
    private void setDailyReport() {

        sheetName = context.getString(R.string.report_title_daily);
        titleGraph = sheetName + " - " + nameMonth + " " + year;

        if (type == DOUBLE_REPORT) {
            String order_by = "date_idx";
            order_by += (order == ORDER_DESCENDING) ? " DESC" : " ASC";
            order_by += ", ";
            order_by += "sign";
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "'", order_by);
            setDailyReportDouble();
        } else {
            String order_by = "date_idx";
            order_by += (order == ORDER_DESCENDING) ? " DESC" : " ASC";
            cursor = getCursor("AND year='" + year + "' AND month='" + month + "' AND sign='" + getSign() + "'", order_by);
            setDailyReportSimple();
        }
    }

    /**
     * Week-by-week rows for the chosen year; the graph title carries only the year.
     */
    private void setWeeklyReport() {

        sheetName = context.getString(R.string.report_title_weekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setWeeklyReportDouble();
        } else {
            setWeeklyReportSimple();
        }
    }

    /**
     * Two rows per month with data in the chosen year, one per half month.
     */
    private void setBiweeklyReport() {

        sheetName = context.getString(R.string.report_title_biweekly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setBiweeklyReportDouble();
        } else {
            setBiweeklyReportSimple();
        }
    }

    /**
     * One row per month with data in the chosen year.
     */
    private void setMonthlyReport() {

        sheetName = context.getString(R.string.report_title_monthly);
        titleGraph = sheetName + " - " + year;

        if (type == DOUBLE_REPORT) {
            setMonthlyReportDouble();
        } else {
            setMonthlyReportSimple();
        }
    }

    /**
     * One row per year over all years in the database; the chosen year is not used.
     */
    private void setAnnuallyReport() {

        sheetName = context.getString(R.string.report_title_yearly);
        titleGraph = sheetName;

        if (type == DOUBLE_REPORT) {
            setAnnuallyReportDouble();
        } else {
            setAnnuallyReportSimple();
        }
    }

    /**
     * First pass walks the cursor and adds one row per distinct day, keyed by getCompleteDate,
     * with zero amounts; banner rows are inserted as rows are added. Second pass skips banners,
     * asks the database for each day's income and expense sums, and adds them to the totals.
     * Example: three movements on one day and one on the next give two rows.
     */
    private void setDailyReportDouble() {

        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                String index = functions.getCompleteDate(date);
                if (searchDouble(index) == NOT_FOUND) {
                    String day = functions.getDayString(date);
                    listDouble.add(new ModelReportDouble(index, day, date, 0, 0));
                    // Add Ad to list
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listDouble.isEmpty()) {
            for (int i = 0; i < listDouble.size(); i++) {
                ModelReportDouble model = listDouble.get(i);
                if (!model.isAd()) {
                    double income = getSum("+", "date='" + model.getDate() + "'");
                    double expense = getSum("-", "date='" + model.getDate() + "'");
                    model.setIncome(income);
                    model.setExpense(expense);
                    listDouble.set(i, model);
                    sum("+", income);
                    sum("-", expense);
                }
            }
        }
    }

    /**
     * Same two passes as setDailyReportDouble, keyed by the display date. Each row's sign is that
     * of the day's first movement; every caller has already filtered the cursor to one sign, so
     * all rows share it.
     */
    private void setDailyReportSimple() {

        if (cursor.moveToFirst()) {
            do {
                String date = getString("date");
                String index = functions.getDateToDisplay(date);
                String sign = getString("sign");
                if (searchSimple(index) == NOT_FOUND) {
                    index = functions.getDateToDisplay(date);
                    String day = functions.getDayString(date);
                    listSimple.add(new ModelReportSimple(index, day, date, sign, 0));
                    // Add Ad to list
                    setAdReportList(date);
                }
            } while (cursor.moveToNext());
        }

        if (!listSimple.isEmpty()) {
            for (int i = 0; i < listSimple.size(); i++) {
                ModelReportSimple model = listSimple.get(i);
                if (!model.isAd()) {
                    double amount = getSum(model.getSign(), "date='" + model.getDate() + "'");
                    model.setAmount(amount);
                    listSimple.set(i, model);
                    sum(model.getSign(), amount);
                }
            }
        }
    }

    /**
     * Walks distinct week and date pairs for the year; the first date seen for each week period
     * creates that week's row with income and expense summed by week and year. The two-digit week,
     * for example "05" for week 5, becomes the row's date and is passed to setAdReportList.
     */
    private void setWeeklyReportDouble() {

        cursor = getCursorDistinct("AND year='" + year + "'");
        if (cursor.moveToFirst()) {
            do {
                int week = getInteger("week");
                String date = getString("date");
                double income;
                double expense;
                String index = functions.getWeekPeriod(date);
                if (searchDouble(index) == NOT_FOUND) {
                    String title = functions.doubleDigit(week);
                    income = getSum("+", "week='" + week + "' AND year='" + year + "'");
                    expense = getSum("-", "week='" + week + "' AND year='" + year + "'");
                    listDouble.add(new ModelReportDouble(index, String.valueOf(week), title, income, expense));
                    sum("+", income);
                    sum("-", expense);
                    // Add Ad to list
                    setAdReportList(title);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * Single-sign version of the weekly report, walking every matching movement rather than
     * distinct pairs; searchSimple keeps one row per week period.
     */
    private void setWeeklyReportSimple() {

        cursor = getCursor("AND year='" + year + "' AND sign='" + getSign() + "'", "date_idx");
        if (cursor.moveToFirst()) {
            do {
                int week = getInteger("week");
                String date = getString("date");
                String index = functions.getWeekPeriod(date);
                if (searchSimple(index) == NOT_FOUND) {
                    String title = functions.doubleDigit(week);
                    String sign = getString("sign");
                    double amount = getSum(sign, "week='" + week + "' AND year='" + year + "'");
                    listSimple.add(new ModelReportSimple(index, String.valueOf(week), title, sign, amount));
                    sum(sign, amount);
                    // Add Ad to list
                    setAdReportList(title);
                }
            } while (cursor.moveToNext());
        }
    }

    /**
     * For each month with data, fortnights are numbered month * 2 - 1 and month * 2; March (3)
     * gives fortnights 5 and 6, labelled "(1-15)" and "(16-last day)", with the last day taken
     * from the month of date2. The local month string hides the int field month here.
     */
    private void setBiweeklyReportDouble() {

        double income1;
        double income2;
        double expense1;
        double expense2;

        String date1;
        String date2;
        String firstHalf;
        String secondHalf;
        String month;

        int biweek1;
        int biweek2;
        List<Integer> listMonths = database.getMonths(year);
        for (int i = 0; i < listMonths.size(); i++) {
            int number = listMonths.get(i);
            biweek2 = number * 2;
            biweek1 = biweek2 - 1;
            month = getMonthName(number);
            date1 = "01/" + functions.doubleDigit(number) + "/" + year;
            date2 = "16/" + functions.doubleDigit(number) + "/" + year;
            firstHalf = " (1-15)";
            secondHalf = " (16-" + functions.getLastDayOfMonth(date2) + ")";
            income1 = getSum("+", "year='" + year + "' AND fortnight='" + biweek1 + "'");
            income2 = getSum("+", "year='" + year + "' AND fortnight='" + biweek2 + "'");
            expense1 = getSum("-", "year='" + year + "' AND fortnight='" + biweek1 + "'");
            expense2 = getSum("-", "year='" + year + "' AND fortnight='" + biweek2 + "'");
            // date1 and date2 are reused as two-digit fortnight numbers; these become the row
            // dates used for sorting and, after deleteZeroFromDateDouble, for the fortnight query
            // in showDialogDetail.
            date1 = functions.doubleDigit(functions.getBiweekInteger(date1));
            date2 = functions.doubleDigit(functions.getBiweekInteger(date2));
            listDouble.add(new ModelReportDouble(month + firstHalf, cutMonth(month) + firstHalf, date1, income1, expense1));
            listDouble.add(new ModelReportDouble(month + secondHalf, cutMonth(month) + secondHalf, date2, income2, expense2));
            sum("+", income1);
            sum("+", income2);
            sum("-", expense1);
            sum("-", expense2);
        }

        // Remove empty lines
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble item = listDouble.get(i - 1);
            if (item.getIncome() == 0 && item.getExpense() == 0)
                listDouble.remove(i - 1);
        }

        // Sorting and banner insertion happen only after empty rows are gone, so banners fall
        // among visible rows.
        addBannerReportDouble();
    }

    /**
     * Single-sign version of the biweekly report; rows whose amount is zero are removed before
     * sorting and banners.
     */
    private void setBiweeklyReportSimple() {

        String sign = getSign();
        double amount1;
        double amount2;
        String date1;
        String date2;
        String firstHalf;
        String secondHalf;
        String month;

        int biweek1;
        int biweek2;
        List<Integer> listMonths = database.getMonths(year);
        for (int i = 0; i < listMonths.size(); i++) {
            int number = listMonths.get(i);
            biweek2 = number * 2;
            biweek1 = biweek2 - 1;
            month = getMonthName(number);
            date1 = "01/" + functions.doubleDigit(number) + "/" + year;
            date2 = "16/" + functions.doubleDigit(number) + "/" + year;
            firstHalf = " (1-15)";
            secondHalf = " (16-" + functions.getLastDayOfMonth(date2) + ")";
            amount1 = getSum(sign, "year='" + year + "' AND fortnight='" + biweek1 + "'");
            amount2 = getSum(sign, "year='" + year + "' AND fortnight='" + biweek2 + "'");
            date1 = functions.doubleDigit(functions.getBiweekInteger(date1));
            date2 = functions.doubleDigit(functions.getBiweekInteger(date2));
            listSimple.add(new ModelReportSimple(month + firstHalf, cutMonth(month) + firstHalf, date1, sign, amount1));
            listSimple.add(new ModelReportSimple(month + secondHalf, cutMonth(month) + secondHalf, date2, sign, amount2));
            sum(sign, amount1);
            sum(sign, amount2);
        }

        // Remove empty lines
        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple item = listSimple.get(i - 1);
            if (item.getAmount() == 0)
                listSimple.remove(i - 1);
        }

        addBannerReportSimple();
    }

    /**
     * One row per month from database.getMonths(year), with the month's income and expense sums;
     * the two-digit month, such as "02" or "11", is the row date so the string sort in
     * addBannerReportDouble keeps calendar order.
     */
    private void setMonthlyReportDouble() {
        double income;
        double expense;

        String title;
        cursor = getCursor("AND year='" + year + "'", "month, sign");

        List<Integer> listMonths = database.getMonths(year);
        for (int i = 0; i < listMonths.size(); i++) {
            int number = listMonths.get(i);
            title = getMonthName(number);
            income = getSum("+", "year='" + year + "' AND month='" + number + "'");
            expense = getSum("-", "year='" + year + "' AND month='" + number + "'");
            listDouble.add(new ModelReportDouble(title, title, functions.doubleDigit(number), income, expense));
            sum("+", income);
            sum("-", expense);
        }

        // Backwards walk removes months with neither income nor expense without skipping rows.
        for (int i = listDouble.size(); i > 0; i--) {
            ModelReportDouble item = listDouble.get(i - 1);
            if (item.getIncome() == 0 && item.getExpense() == 0)
                listDouble.remove(i - 1);
        }

        addBannerReportDouble();
    }

    /**
     * Single-sign monthly report; months whose summed amount is zero are removed before sorting
     * and banners are added.
     */
    private void setMonthlyReportSimple() {

        String sign = getSign();
        double amount;
        String title;
        cursor = getCursor("AND year='" + year + "' AND sign='" + sign + "'", "month");

        List<Integer> listMonths = database.getMonths(year);
        for (int i = 0; i < listMonths.size(); i++) {
            int number = listMonths.get(i);
            title = getMonthName(number);
            amount = getSum(sign, "year='" + year + "' AND month='" + number + "'");
            listSimple.add(new ModelReportSimple(title, title, functions.doubleDigit(number), sign, amount));
            sum(sign, amount);
        }

        for (int i = listSimple.size(); i > 0; i--) {
            ModelReportSimple item = listSimple.get(i - 1);
            if (item.getAmount() == 0)
                listSimple.remove(i - 1);
        }

        addBannerReportSimple();
    }

    /**
     * Sums each year in ascending order; every year's sums go into the totals, but a row is added
     * only when income or expense is positive. No banners or order sort are applied here. The
     * local year string hides the int field year.
     */
    private void setAnnuallyReportDouble() {

        double income;
        double expense;

        List<String> listYears = database.getYears("ASC");
        for (int i = 0; i < listYears.size(); i++) {
            String year = listYears.get(i);
            income = getSum("+", "year='" + year + "'");
            expense = getSum("-", "year='" + year + "'");
            sum("+", income);
            sum("-", expense);
            if (income > 0 || expense > 0) {
                listDouble.add(new ModelReportDouble(listYears.get(i), listYears.get(i), year, income, expense));
            }
        }
    }

    /**
     * Single-sign yearly report; years with a zero or negative sum still count toward the total
     * but get no row.
     */
    private void setAnnuallyReportSimple() {

        double amount;
        List<String> listYears = database.getYears("ASC");
        for (int i = 0; i < listYears.size(); i++) {
            String year = listYears.get(i);
            amount = getSum(getSign(), "year='" + year + "'");
            sum(getSign(), amount);
            if (amount > 0)
                listSimple.add(new ModelReportSimple(listYears.get(i), listYears.get(i), year, getSign(), amount));
        }
    }

    /**
     * The chosen position becomes period; it is persisted by saveChanges during the rebuild this
     * starts.
     */
    private void showDialogPeriods() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        functions.createListToChoose(dialog, list2.get(period), list2).setOnItemClickListener((adapterView, view, i, l) -> {
            spinnerPeriod.setText(list2.get(i));
            period = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Opens the movements behind one report row; per-day rows are movements already, so they open
     * nothing. The row's date feeds a where clause whose column depends on period: for a monthly
     * row with date "3" the clause is month='3' AND year=<year>; weekly rows use the row label as
     * the week.
     */
    private void showDialogDetail(int entry) {

        if (period == REPORT_BY_DAY)
            return;

        String date;
        String title;
        double amount;
        String sql = "";
        String sign = "";
        if (type == DOUBLE_REPORT) {
            ModelReportDouble model = listDouble.get(entry);
            date = model.getDate();
            title = model.getLabel();
            // A double row's total is its balance; a single row's total is its amount, and its
            // sign is added as an extra filter.
            amount = model.getIncome() - model.getExpense();
        } else {
            ModelReportSimple model = listSimple.get(entry);
            date = model.getDate();
            title = model.getLabel();
            amount = model.getAmount();
            sign = "AND sign='" + model.getSign() + "'";
        }

        switch (period) {
            case REPORT_BY_PERIOD:
            case REPORT_DAILY:
                sql = "date='" + date + "'";
                break;
            case REPORT_WEEKLY:
                sql = "week='" + title + "' AND year='" + year + "'";
                break;
            case REPORT_BIWEEKLY:
                sql = "fortnight='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_MONTHLY:
                sql = "month='" + date + "' AND year='" + year + "'";
                break;
            case REPORT_ANNUALLY:
                sql = "year='" + date + "'";
                break;
        }

        // Open dialog
        isEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textTotal.setText(currency.format(amount));

        // Show the isoCode
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String currencyUsed = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(currencyUsed);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        // Save SQL
        preferences.edit().putString("sum_where", sql).apply();

        // List Movements
        Cursor cursor = getCursor("AND " + sql + " " + sign, "date_idx, sign");
        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency, 0, true);
        listView.setAdapter(adapter);

        // Hide export button
        if (cursor.getCount() == 0)
            buttonExport.setVisibility(View.INVISIBLE);

        listView.setOnItemClickListener((adapterView, view, position, l) -> {
            isEdited = true;
            MenuRecords menuRecords = new MenuRecords(context, adapter);
            menuRecords.setValues(l, "*");
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });

        buttonExport.setOnClickListener(v -> new FileShare(context).setFileExcelFromMovementList(cursor));

        // A rebuild starts before the cursor is closed, and only if a record was tapped.
        buttonClose.setOnClickListener(v -> {
            if (isEdited)
                updateOnBackground();
            cursor.close();
            dialog.dismiss();
        });
    }

    /**
     * Years are offered newest first; the chosen text is parsed into the int field year before
     * rebuilding.
     */
    private void showDialogYears(TextView textView) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> items = database.getYears("DESC");
        functions.createListToChoose(dialog, textView.getText().toString(), items).setOnItemClickListener((adapterView, view, i, l) -> {
            String chosenYear = items.get(i);
            textView.setText(chosenYear);
            year = functions.strToInt(chosenYear);
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * Position plus one gives the month number, so the first entry gives month 1; the name is kept
     * for the selector text and graph title.
     */
    private void showDialogMonths(TextView textView) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> items = functions.getListFromResource(R.array.months);
        functions.createListToChoose(dialog, textView.getText().toString(), items).setOnItemClickListener((adapterView, view, i, l) -> {
            month = (i + 1);
            nameMonth = items.get(i);
            textView.setText(nameMonth);
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * The chosen position becomes type, which indexes list1 and matches the DOUBLE_REPORT,
     * INCOME_SIMPLE and EXPENSE_SIMPLE constants.
     */
    private void showDialogTypes() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        functions.createListToChoose(dialog, list1.get(type), list1).setOnItemClickListener((adapterView, view, i, l) -> {
            spinnerType.setText(list1.get(i));
            type = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }

    /**
     * The type parameter hides the report-type field: 0 edits dateReport, 1 the range start, 2 the
     * range end. Only the per-day date rebuilds at once; range dates wait for OK in
     * showDialogSelectPeriod. An empty result leaves everything unchanged.
     */
    private void showDialogCalendar(TextView textView, int type) {

        String date;
        switch (type) {
            case 1:
                date = datePeriod1;
                break;
            case 2:
                date = datePeriod2;
                break;
            default:
                date = dateReport;
                break;
        }

        FragmentManager fragmentManager = getParentFragmentManager();
        DialogCalendar.newInstance(context, date, chosenDate -> {
            if (!chosenDate.isEmpty()) {
                textView.setText(functions.getDateToDisplay(chosenDate));
                switch (type) {
                    case 0:
                        dateReport = chosenDate;
                        updateOnBackground();
                        break;
                    case 1:
                        datePeriod1 = chosenDate;
                        break;
                    case 2:
                        datePeriod2 = chosenDate;
                        break;
                }
            }
        }).show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Both range dates are edited through showDialogCalendar and written to the fields as soon as
     * they are picked. OK rebuilds; Cancel only closes, so picked dates still apply to the next
     * rebuild.
     */
    private void showDialogSelectPeriod() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textDate1 = customDialog.setSpinnerDialog(R.id.textDate1);
        TextView textDate2 = customDialog.setSpinnerDialog(R.id.textDate2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textDate1.setText(functions.getDateToDisplay(datePeriod1));
        textDate2.setText(functions.getDateToDisplay(datePeriod2));

        textDate1.setOnClickListener(v -> showDialogCalendar(textDate1, 1));

        textDate2.setOnClickListener(v -> showDialogCalendar(textDate2, 2));

        buttonOk.setOnClickListener(v -> {
            updateOnBackground();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Runs on the main thread before each build: clears lists and totals, shows progress, hides
     * the action buttons and zeroes the totals. The left and right selectors are shown and rewired
     * for the period, and controls stay disabled until updateViews.
     */
    private void prepareViews() {

        clearVariables();

        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        buttonOrder.setVisibility(View.INVISIBLE);

        String zeroString = currency.format(0.0);
        textIncome.setText(zeroString);
        textExpense.setText(zeroString);
        textBalance.setText(zeroString);

        // Click listeners are replaced on each call, so the right selector always opens the picker
        // for the current period: calendar, range dialog or year list.
        switch (period) {
            case REPORT_BY_DAY:
                String date_display = functions.getDateToDisplay(dateReport);
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(date_display);
                spinnerRight.setOnClickListener(v -> showDialogCalendar(spinnerRight, 0));
                break;
            case REPORT_BY_PERIOD:
                String date_1 = functions.getDateToDisplay(datePeriod1);
                String date_2 = functions.getDateToDisplay(datePeriod2);
                String date_period = date_1 + " " + context.getString(R.string.to) + " " + date_2;
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(date_period);
                spinnerRight.setOnClickListener(v -> showDialogSelectPeriod());
                break;
            case REPORT_DAILY:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(v -> showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight));
                break;
            case REPORT_WEEKLY:
            case REPORT_BIWEEKLY:
            case REPORT_MONTHLY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(String.valueOf(year));
                spinnerRight.setOnClickListener(v -> showDialogYears(spinnerRight));
                break;
            case REPORT_ANNUALLY:
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.GONE);
                break;
        }

        setEnableControls(false);
    }

    /**
     * Per-day totals. With a single account every amount is summed as is. Otherwise an amount
     * whose currency differs from the app's is multiplied by its account's rate first; for example
     * 10 at rate 0.5 adds 5 to the total for its sign.
     */
    private void updateBalance() {

        String sign;
        double amount;

        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple model = listSimple.get(i);
            if (!model.isAd()) {
                sign = model.getSign();
                String account = model.getAccount();
                amount = model.getAmount();
                if (accountSelection != SELECTION_ONE_ACCOUNT) {
                    double rate = database.getRateFromAccount(account);
                    if (!appIsoCode.equals(model.getIsoCode())) {
                        if (sign.equals("+")) {
                            totalIncome += amount * rate;
                        } else {
                            totalExpense += amount * rate;
                        }
                    } else {
                        sum(sign, amount);
                    }
                } else {
                    sum(sign, amount);
                }
            }
        }
    }

    /**
     * Binds listSimple, with per-day rows aligned to the start and period rows to the end, then
     * builds chart and export rows from non-banner entries. Numbers are list position plus one, so
     * banners leave gaps: with a banner at position 10, the next row is numbered 12.
     */
    private void updateListReportSimple() {

        int align = Gravity.END;
        if (period == REPORT_BY_DAY)
            align = Gravity.START;

        AdapterReportsSimple adapter = new AdapterReportsSimple(context, currency, listSimple, align);
        listReport.setAdapter(adapter);

        if (!listSimple.isEmpty()) {

            int number;
            double income;
            double expense;
            int size = listSimple.size();
            for (int i = 0; i < size; i++) {
                ModelReportSimple model = listSimple.get(i);
                if (!model.isAd()) {
                    if (model.getSign().equals("+")) {
                        income = model.getAmount();
                        expense = 0;
                    } else {
                        income = 0;
                        expense = model.getAmount();
                    }
                    listLabels.add(model.getLabel());
                    listIncomes.add(income);
                    listExpenses.add(expense);
                    number = i + 1;
                    listCSV.add(convertToArray(String.valueOf(number), model.getConcept(), currency.format(income), currency.format(expense), model.getDetail()));
                    listExport.add(new ModelExport(number, model.getConcept(), income, expense, model.getDetail()));
                }
            }
            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Same as updateListReportSimple for double rows; the export rows use the row title and an
     * empty detail.
     */
    private void updateListReportDouble() {

        AdapterReportsDouble adapter = new AdapterReportsDouble(context, currency, listDouble);
        listReport.setAdapter(adapter);

        if (!listDouble.isEmpty()) {

            int number;
            int size = listDouble.size();
            for (int i = 0; i < size; i++) {
                ModelReportDouble model = listDouble.get(i);
                if (!model.isAd()) {
                    listLabels.add(model.getLabel());
                    listIncomes.add(model.getIncome());
                    listExpenses.add(model.getExpense());
                    number = i + 1;
                    listCSV.add(convertToArray(String.valueOf(number), model.getTitle(), currency.format(model.getIncome()), currency.format(model.getExpense()), ""));
                    listExport.add(new ModelExport(number, model.getTitle(), model.getIncome(), model.getExpense(), ""));
                }
            }
            updateControls(false);
        } else {
            updateControls(true);
        }
    }

    /**
     * Hides progress and shows either the report with its formatted totals or the empty state with
     * its animation. The currency note appears only when the currency symbol is hidden.
     */
    private void updateControls(boolean isEmpty) {

        layoutProgress.setVisibility(View.GONE);
        if (!isEmpty) {

            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            buttonOrder.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);

            textIncome.setVisibility(View.VISIBLE);
            textExpense.setVisibility(View.VISIBLE);
            textBalance.setVisibility(View.VISIBLE);

            layoutEmpty.setVisibility(View.GONE);
            textIncome.setText(currency.format(totalIncome));
            textExpense.setText(currency.format(totalExpense));
            textBalance.setText(currency.format(totalIncome - totalExpense));

            if (currency.isCurrencyHidden()) {
                String currencyUsed = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(currencyUsed);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {

            buttonGraph.setVisibility(View.INVISIBLE);
            buttonExport.setVisibility(View.INVISIBLE);

            layoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);

            textIncome.setVisibility(View.INVISIBLE);
            textExpense.setVisibility(View.INVISIBLE);
            textBalance.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);

            startAnimation();
        }
    }

    /**
     * Swings the empty-state layout for one second.
     */
    private void startAnimation() {
        YoYo.with(Techniques.Swing).duration(1000L).playOn(layoutEmpty);
    }

    /**
     * Disabling during a build keeps dialogs from changing settings or exporting mid-build; the
     * four selectors are null-checked before use.
     */
    private void setEnableControls(boolean enable) {

        if (spinnerType != null)
            spinnerType.setEnabled(enable);

        if (spinnerPeriod != null)
            spinnerPeriod.setEnabled(enable);

        if (spinnerLeft != null)
            spinnerLeft.setEnabled(enable);

        if (spinnerRight != null)
            spinnerRight.setEnabled(enable);

        buttonExport.setEnabled(enable);
        buttonGraph.setEnabled(enable);
    }

    /**
     * Does nothing for licensed users. Otherwise each call is one data row; on every tenth a
     * banner row carrying the given date is appended to the list for the current type, and
     * numberAd cycles 0, 1, 2, 0.
     */
    private void setAdReportList(String date) {

        if (!purchaseManager.isLicensed()) {

            if (counterAd == AD_INTERVAL) {

                AdView adView = listAds.get(numberAd);

                if (type == DOUBLE_REPORT) {
                    listDouble.add(new ModelReportDouble(adView, date));
                } else {
                    listSimple.add(new ModelReportSimple(adView, date));
                }
                numberAd = (numberAd >= 2) ? 0 : numberAd + 1;
                counterAd = 1;
            } else {
                counterAd++;
            }
        }
    }

    /**
     * Sorts first so banners follow every tenth row in display order; size is read before the loop
     * so appended banners are not visited. Each banner copies a row's date, and the stable re-sort
     * places it right after that row. Leading zeros are stripped only after sorting, because "5"
     * would sort after "10".
     */
    private void addBannerReportDouble() {

        if (!purchaseManager.isLicensed()) {
            orderListDoubleByDate();
            int size = listDouble.size();
            for (int i = 0; i < size; i++) {
                setAdReportList(listDouble.get(i).getDate());
            }
        }

        orderListDoubleByDate();
        deleteZeroFromDateDouble();
    }

    /**
     * Single-sign counterpart of addBannerReportDouble, with the same sort, insert, re-sort and
     * zero-strip steps.
     */
    private void addBannerReportSimple() {

        if (!purchaseManager.isLicensed()) {
            orderListSimpleByDate();
            int size = listSimple.size();
            for (int i = 0; i < size; i++) {
                setAdReportList(listSimple.get(i).getDate());
            }
        }

        orderListSimpleByDate();
        deleteZeroFromDateSimple();
    }

    /**
     * Sorts by the date string, which gives calendar order only for equal-width values such as the
     * two-digit month and fortnight numbers.
     */
    private void orderListSimpleByDate() {

        if (order == ORDER_ASCENDING) {
            Collections.sort(listSimple, (todoSub1, todoSub2) -> todoSub1.getDate().compareTo(todoSub2.getDate()));
        } else {
            Collections.sort(listSimple, (todoSub1, todoSub2) -> todoSub2.getDate().compareTo(todoSub1.getDate()));
        }
    }

    private void orderListDoubleByDate() {

        if (order == ORDER_ASCENDING) {
            Collections.sort(listDouble, (todoSub1, todoSub2) -> todoSub1.getDate().compareTo(todoSub2.getDate()));
        } else {
            Collections.sort(listDouble, (todoSub1, todoSub2) -> todoSub2.getDate().compareTo(todoSub1.getDate()));
        }
    }

    /**
     * Turns two-digit dates such as "05" into "5", the form that showDialogDetail then puts into
     * its month or fortnight query.
     */
    private void deleteZeroFromDateDouble() {

        for (ModelReportDouble model : listDouble) {
            model.setDate(String.valueOf(functions.strToInt(model.getDate())));
        }
    }

    private void deleteZeroFromDateSimple() {

        for (ModelReportSimple model : listSimple) {
            model.setDate(String.valueOf(functions.strToInt(model.getDate())));
        }
    }

    /**
     * Called from the worker thread at the end of createReport; order is saved when the button is
     * tapped and account selection in saveAccountSelection.
     */
    private void saveChanges() {

        // Save user preferences
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("report_date_type", type);
        editor.putInt("report_date_period", period);
        editor.putString("report_date_date", dateReport);
        editor.putInt("report_date_month_number", month);
        editor.putInt("report_date_year_number", year);
        editor.putString("report_date_period_1", datePeriod1);
        editor.putString("report_date_period_2", datePeriod2);
        editor.apply();
    }

    /**
     * Empties every list, including the static chart lists, and zeroes the totals so the next
     * build starts fresh.
     */
    private void clearVariables() {

        listSimple.clear();
        listDouble.clear();
        listExport.clear();
        listCSV.clear();

        listLabels.clear();
        listIncomes.clear();
        listExpenses.clear();

        totalIncome = 0;
        totalExpense = 0;
    }

    /**
     * Any sign other than "+" counts as expense.
     */
    private void sum(String sign, double amount) {
        if (sign.equals("+")) {
            totalIncome += amount;
        } else {
            totalExpense += amount;
        }
    }

    /**
     * Linear search by index that ignores banner rows, used to keep one row per day or week
     * period.
     */
    private int searchSimple(String index) {
        for (int i = 0; i < listSimple.size(); i++) {
            ModelReportSimple item = listSimple.get(i);
            if (!item.isAd()) {
                if (item.getIndex().equals(index)) {
                    return i;
                }
            }
        }
        return NOT_FOUND;
    }

    private int searchDouble(String index) {
        for (int i = 0; i < listDouble.size(); i++) {
            ModelReportDouble item = listDouble.get(i);
            if (!item.isAd()) {
                if (item.getIndex().equals(index)) {
                    return i;
                }
            }
        }
        return NOT_FOUND;
    }

    /**
     * Maps month 1 to 12 onto the month names; outside that range nameMonth keeps its previous
     * value.
     */
    private void updateNameMonth() {
        List<String> listMonths = functions.getListFromResource(R.array.months);
        try {
            int number = month - 1;
            if (number >= 0 && number <= 11) {
                nameMonth = listMonths.get(number);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "error: " + e.getMessage());
            nameMonth = listMonths.get(0);
            month = 1;
        }
    }

    /**
     * Every type except INCOME_SIMPLE, including DOUBLE_REPORT, yields "-".
     */
    private String getSign() {
        if (type == INCOME_SIMPLE) {
            return "+";
        } else {
            return "-";
        }
    }

    /**
     * Shortens a month name to its first three characters, so "January" becomes "Jan", except when
     * the language string is chinese or hindi, where the name is kept whole.
     */
    private String cutMonth(String month) {

        String language = context.getString(R.string.language);
        if (language.equals("chinese") || language.equals("hindi"))
            return month;

        if (month.length() >= 3) {
            month = month.substring(0, 3);
        }
        return month;
    }

    /**
     * The account filter comes first and the transfer filter last, so callers pass clauses that
     * begin with AND. The where clause and order are stored in preferences before the distinct
     * week and date query runs.
     */
    private Cursor getCursorDistinct(String sql) {
        String transfers = functions.getSqlTransfer("transfers_reports_by_date");
        sql = database.getSqlAccounts() + " " + sql + " " + transfers;
        preferences.edit().putString("cursor_where", sql).apply();
        preferences.edit().putString("cursor_order", "date_idx, sign").apply();
        return database.getCursor("SELECT DISTINCT week, date FROM table_movements WHERE " + sql + " ORDER BY date_idx, sign");
    }

    /**
     * Builds the same account and transfer wrapped clause as getCursorDistinct, records it and the
     * order in preferences, and returns all columns of matching movements.
     */
    private Cursor getCursor(String sql, String order) {
        String transfers = functions.getSqlTransfer("transfers_reports_by_date");
        sql = database.getSqlAccounts() + " " + sql + " " + transfers;
        preferences.edit().putString("cursor_where", sql).apply();
        preferences.edit().putString("cursor_order", order).apply();
        return database.getCursorWhere("table_movements", "*", sql, order);
    }

    /**
     * Column order of an exported row: number, concept, income, expense, detail.
     */
    private String[] convertToArray(String number, String concept, String income, String expense, String detail) {
        return new String[]{number, concept, income, expense, detail};
    }

    /**
     * Shows the icon for the current order and recolours it to the theme button colour.
     */
    private void updateButtonOrder() {
        int drawable = (order == ORDER_DESCENDING) ? R.drawable.order_descending : R.drawable.order_ascending;
        buttonOrder.setImageResource(drawable);
        theme.changeDrawableColor(buttonOrder, theme.getImageButtonColor());
    }

    /**
     * Truncates at functions.getMaxLength() and appends "..."; because the test is >=, text of
     * exactly that length also gets the ellipsis.
     */
    private void setTextSelectedAccount(String text) {
        if (text.length() >= functions.getMaxLength()) {
            text = text.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(text);
        } else {
            textSelectedAccount.setText(text);
        }
    }

    /**
     * The last two popup entries are special: the last selects all accounts and the one before
     * opens multiple selection; any other entry selects that single account.
     */
    private void showPopupAccounts(View toolbar) {

        List<ModelAccounts> listAccounts = functions.getListRowAccounts(database);
        PopupWindow window = customDialog.buildPopupWindow(toolbar);

        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            window.dismiss();
            if (i == listAccounts.size() - 1) { // All accounts selected
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");
            } else if (i == listAccounts.size() - 2) { // Multiple selection
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();
            } else { // One account selected
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(listAccounts.get(i).getAccount());
            }
        });
        customDialog.displayPopup(window, toolbar, listView);
    }

    /**
     * Each tap toggles the account's selection in the database at once. The dialog cannot be
     * cancelled, so OK is the only exit, and it refuses to close while nothing is selected. With
     * exactly one account chosen the mode is saved as single.
     */
    private void dialogMultiSelection() {

        final List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);

        dialog.setCancelable(false);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {

            ModelAccounts model = listAccounts.get(i);
            String account = model.getAccount();

            if (model.isSelected()) {
                database.unSelectAccount(account);
                model.setSelected(false);
            } else {
                database.selectAccount(account);
                model.setSelected(true);
            }

            listAccounts.set(i, model);
            adapter.notifyDataSetChanged();
        });

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            List<String> listString = database.getListSelectedAccounts();
            if (listString.isEmpty()) {
                customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                if (listString.size() == 1)
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * Stores the mode in the field used by updateBalance and in preferences for other screens.
     */
    private void saveAccountSelection(int value) {
        accountSelection = value;
        preferences.edit().putInt("account_selection", value).apply();
    }

    /**
     * A non-empty name makes that the only selected account and rebuilds Currency for it; an empty
     * name keeps the database selection as it is. Either way the header text is refreshed and the
     * report rebuilt.
     */
    private void setAccount(String account) {

        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }

        setTextSelectedAccount(functions.getSelectedAccounts(database));

        updateOnBackground();
    }

    /**
     * True only while the fragment is added, not removing or detached, and still has an activity
     * and a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Appends the transfer filter, records the clause under sum_where, and returns the database
     * sum for that sign; the string argument is passed to getSumMultiCurrency as a label.
     */
    private double getSum(String sign, String sql) {
        sql += " " + functions.getSqlTransfer("transfers_reports_by_date");
        preferences.edit().putString("sum_where", sql).apply();
        return database.getSumMultiCurrency(sign, sql, getClass().getSimpleName() + " (1134)");
    }

    /**
     * These three read from the field cursor, so they are valid only while the current report
     * cursor is positioned on a row.
     */
    private int getInteger(String column) {
        return database.getInteger(cursor, column);
    }

    private String getString(String column) {
        return database.getString(cursor, column);
    }

    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }

    /**
     * Takes month numbers 1 to 12; 3 reads index 2 of the months array.
     */
    private String getMonthName(int number) {
        return context.getResources().getStringArray(R.array.months)[number - 1];
    }

    /**
     * These return the live static lists themselves, so callers see the latest completed report
     * and the next clearVariables empties them.
     */
    public static List<String> getListLabels() {
        return listLabels;
    }

    public static List<Double> getListIncomes() {
        return listIncomes;
    }

    public static List<Double> getListExpenses() {
        return listExpenses;
    }
}
