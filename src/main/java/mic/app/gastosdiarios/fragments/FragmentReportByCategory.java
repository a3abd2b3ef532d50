/*
 * Builds a per-category income or expense report for a chosen day, custom range, week, biweek,
 * month or year, and can show it, chart it or export it. Each refresh goes through
 * updateOnBackground: prepareViews locks the controls on the main thread, createReport runs SQL on
 * a worker thread and groups the rows by category, and updateViews shows the result back on the
 * main thread. The report state (type, period, week, biweek, month, year, range dates) lives in
 * fields. It is read from SharedPreferences in onCreateView and written back after every report.
 * Account selection is kept in the database and changed through a popup and a multi-select dialog.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Fragment that owns the report state, the category list built from the movements table, and the
 * dialogs that change which period and accounts the report covers.
 */
public class FragmentReportByCategory extends Fragment {

    // region Constants
    private static final String TAG = "REPORT_BY_CATEGORY";
    // Account selection constants
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Values stored under the "account_selection" preference; SELECTION_ONE_ACCOUNT also turns off
     * currency conversion in getAmountExChange.
     */
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    // Report period constants
    private static final int REPORT_BY_PERIOD = 1;
    /**
     * Period values are positions in the reports_03 string array, because showDialogPeriods stores
     * the tapped index in period and the spinner text is listReports2.get(period).
     */
    private static final int REPORT_BY_DAY = 0;
    private static final int REPORT_BY_WEEK = 2;
    private static final int REPORT_BY_BIWEEK = 3;
    private static final int REPORT_BY_MONTH = 4;
    private static final int REPORT_BY_YEAR = 5;
    // Movement type constants
    private static final int REPORT_BY_EXPENSE = 1;
    // Sort order constants
    private static final int ORDER_ASCENDING = 0;
    /**
     * With ORDER_ASCENDING, sortList puts the largest amount first, and with ORDER_DESCENDING the
     * smallest first.
     */
    private static final int ORDER_DESCENDING = 1;
    // Display constants
    private static final int TEXT_SMALL = 0;
    // endregion

    // region Member Variables
    private Context context;
    private Activity activity;
    private TextView spinnerType, spinnerPeriod, spinnerLeft, spinnerRight;
    private ListView listReport;
    private TextView textTotal, textCurrencyUsed;
    private TextView textSelectedAccount;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private ImageButton buttonOrder;
    private LinearLayout layoutEmpty, layoutProgress;
    // endregion

    // region Dependencies
    private SharedPreferences preferences;
    private CustomDialog customDialog;
    private Functions functions;
    private Currency currency;
    private Database database;
    /**
     * Shared by createReport and the getAmount, getString and isTransfer helpers, which all read
     * the row the cursor is on at that moment.
     */
    private Cursor cursor;
    private Theme theme;
    private InterstitialManager interstitialManager;
    // endregion

    // region Data Variables
    private final List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    /**
     * Static so other code can read them through the static getters without a fragment reference;
     * updateListToExport rebuilds them before the graph activity starts.
     */
    private final static List<String> listCategories = new ArrayList<>();
    private final static List<String> listLabels = new ArrayList<>();
    private final static List<Double> listAmounts = new ArrayList<>();
    /**
     * Index 0 is income and 1 is expense, matching getSign, which returns "+" only for type 0.
     */
    private List<String> listReports1 = new ArrayList<>();
    private List<String> listReports2 = new ArrayList<>();
    /**
     * One {row number, title, formatted amount} array per category, filled together with
     * listExport for the spreadsheet export.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();
    // endregion

    // region State Variables
    private boolean isUpdating = false;
    /**
     * Set when a refresh is asked for while one is running, so that several requests made during
     * one run collapse into a single rerun.
     */
    private boolean isPendingUpdate = false;
    private boolean isAllYears, isEdited;
    /**
     * Sum of every converted amount added by updateList in the latest report; shown as the list
     * total.
     */
    private double totalAmount = 0;
    private int type = 0;
    private int period = 0;
    private int order = 0;
    private int accountSelection;
    /**
     * Week, biweek and month are 1-based, because each picker stores position + 1.
     */
    private int week, biweek, month, year;
    /**
     * Built by createReport and reused by showDialogDetail. whereCursor holds the account and sign
     * filters, while whereSum has neither, because the sign is passed separately to getSum.
     */
    private String whereCursor, whereSum, sheetName;
    private String dateReport, nameMonth, titleGraph;
    private String datePeriod1, datePeriod2;
    private String appIsoCode;
    // endregion

    @Override
    public void onAttach(@NonNull Context context) {
        // Keeps the context and the same object cast to Activity for later string lookups and the
        // transition animation; a host that is not an Activity makes this cast throw.
        super.onAttach(context);
        this.context = context;
        this.activity = (Activity)context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helpers are created before the preferences are read, because the defaults below come
        // from Functions and Database.
        View view = inflater.inflate(R.layout.fragment_reports_by_category, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        theme = new Theme(context, view);

        preferences = functions.getSharedPreferences();
        // Each stored value falls back to a default taken from today's date, so a first launch
        // shows the current month's expenses in the order where larger amounts come first.
        accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        appIsoCode = database.getISOCode();
        type = preferences.getInt("report_category_type", REPORT_BY_EXPENSE);
        period = preferences.getInt("report_category_period", REPORT_BY_MONTH);
        order = preferences.getInt("report_category_order", ORDER_ASCENDING);
        dateReport = preferences.getString("report_category_date", functions.getDate());
        month = preferences.getInt("report_category_month_number", functions.getMonthInteger(dateReport));
        week = preferences.getInt("report_category_week_number", functions.getWeekInteger(dateReport));
        biweek = preferences.getInt("report_category_biweek_number", functions.getBiweekInteger(dateReport));
        year = preferences.getInt("report_category_year_number", functions.getYearInteger(dateReport));
        datePeriod1 = preferences.getString("report_category_period_1", functions.getDate());
        datePeriod2 = preferences.getString("report_category_period_2", functions.getDate());
        isAllYears = preferences.getBoolean("report_category_all_years", false);
        // Must run after month is loaded, because it maps month to its name and createReport uses
        // that name in the monthly graph title.
        updateNameMonth();

        listReports1 = new ArrayList<>(Arrays.asList(context.getString(R.string.income), context.getString(R.string.expense)));
        listReports2 = functions.getListFromResource(R.array.reports_03);

        // Rebinds the account button that ActivityMain shares, so taps open this fragment's
        // account popup anchored to the toolbar.
        ActivityMain.actionButtonAccount.setOnClickListener(view1 -> showPopupAccounts(ActivityMain.toolbar));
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
        textTotal = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);
        buttonOrder = theme.setImageButton(R.id.buttonOrder);

        // type and period index directly into these lists, so a stored value outside their ranges
        // makes get throw here.
        spinnerType.setText(listReports1.get(type));
        spinnerPeriod.setText(listReports2.get(period));
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        textTotal.setText("");

        layoutEmpty.setOnClickListener(view1 -> startAnimation());
        // The position maps straight into listModelReportCategory, because updateViews builds the
        // adapter from that same list.
        listReport.setOnItemClickListener((adapterView, view1, position, id) -> {
            String category = listModelReportCategory.get(position).getCategory();
            double amount = listModelReportCategory.get(position).getAmount();
            showDialogDetail(category, amount);
        });
        spinnerType.setOnClickListener(view1 -> showDialogTypes());
        spinnerPeriod.setOnClickListener(view1 -> showDialogPeriods());
        // The static lists and preference keys are written before the activity starts, so the
        // graph screen reads the data for the report now shown.
        buttonGraph.setOnClickListener(view1 -> {
            updateListToExport();
            preferences.edit().putString("report_title_graph", titleGraph).apply();
            preferences.edit().putString("report_type_graph", "reports_by_category").apply();
            startActivity(new Intent(context, ActivityGraph.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });
        // Rebuilds listCSV and listExport from the current list first, so the file matches the
        // report on screen.
        buttonExport.setOnClickListener(view1 -> {
            updateListToExport();
            new FileShare(context).setFileExcelFromReportByCategory(sheetName, listCSV, listExport);
        });
        buttonOrder.setOnClickListener(view1 -> {
            // Flips between the two order values, saves at once, then refreshes so sortList and
            // the order icon follow.
            order = (order == ORDER_DESCENDING) ? ORDER_ASCENDING : ORDER_DESCENDING;
            preferences.edit().putInt("report_category_order", order).apply();
            updateOnBackground();
        });

        interstitialManager = new InterstitialManager(context);
        // The interstitial is requested once here and shown by updateOnBackground after each
        // finished report.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_reports_by_category);

        // First report load; it runs in the background like every later refresh.
        updateOnBackground();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the fragment's shared cursor field if one was opened.
        if (cursor != null) cursor.close();
    }
    /**
     * Runs on the worker thread. It builds whereCursor and whereSum for the current period and
     * queries the movements, then folds each row into listModelReportCategory, sorts it and
     * persists the state. For example, an expense report for month 3 of year Y gives whereCursor
     * "<accounts> AND month='3' AND year='Y' AND sign='-'" and whereSum "month='3' AND year='Y'".
     * For the custom range, both dates are widened to 00:00:00 and 23:59:59, so whole days at
     * either end are counted.
     */
    private void createReport() {
        String sign = getSign();
        whereCursor = database.getSqlAccounts() + " ";
        String dateIdx0, dateIdx1;
        switch (period) {
            case REPORT_BY_DAY:
                sheetName = context.getString(R.string.report_title_per_day);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(dateReport);
                whereCursor +=  "AND date='" + dateReport + "' AND sign='" + sign + "'";
                whereSum = "date='" + dateReport + "' AND year='" + year + "'";
                break;
            case REPORT_BY_PERIOD:
                sheetName = context.getString(R.string.report_title_by_period);
                titleGraph = sheetName + " - " + functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                dateIdx0 = functions.getDateIdx(datePeriod1,"00:00:00");
                dateIdx1 = functions.getDateIdx(datePeriod2,"23:59:59");
                whereCursor += "AND date_idx BETWEEN '" + dateIdx0 + "' AND '" + dateIdx1 + "' AND sign='" + sign + "'";
                whereSum = "date_idx BETWEEN '" + dateIdx0 + "' AND '" + dateIdx1 + "'";
                break;
            case REPORT_BY_WEEK:
                sheetName = context.getString(R.string.report_title_weekly);
                titleGraph = sheetName + " - " + functions.getWeekPeriod(week, year) + " " + year;
                whereCursor +=  "AND week='" + week + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum =  "week='" + week + "' AND year='" + year + "'";
                break;
            case REPORT_BY_BIWEEK:
                sheetName = context.getString(R.string.report_title_biweekly);
                titleGraph = sheetName + " - " + getBiweek(biweek) + " " + year;
                whereCursor +=  "AND fortnight='" + biweek + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum =  "fortnight='" + biweek + "' AND year='" + year + "'";
                break;
            case REPORT_BY_MONTH:
                sheetName = context.getString(R.string.report_title_monthly);
                titleGraph = sheetName + " - " + nameMonth + " " + year;
                whereCursor += "AND month='" + month + "' AND year='" + year + "' AND sign='" + sign + "'";
                whereSum = "month='" + month + "' AND year='" + year + "'";
                break;
            case REPORT_BY_YEAR:
                sheetName = context.getString(R.string.report_title_yearly);
                if (isAllYears) {
                    // For all years the filter only excludes a year of '*', so rows of every real
                    // year match.
                    whereCursor += "AND year<>'*' AND sign='" + sign + "'";
                    whereSum = "year<>'*'";
                    titleGraph = sheetName + " - " + context.getString(R.string.year_all);
                } else {
                    whereCursor += "AND year='" + year + "' AND sign='" + sign + "'";
                    whereSum = "year='" + year + "'";
                    titleGraph = sheetName + " - " + year;
                }
                break;
        }
        // The list and running total are reset before the query, so stale categories from an
        // earlier report never carry over.
        listModelReportCategory.clear();
        totalAmount = 0;
        cursor = getCursor(whereCursor, "");
        // The total for the whole period is computed once and handed to every category row created
        // below.
        final double total = getSum(whereSum, sign);
        if (cursor.moveToFirst()) {
            do {
                boolean isTransfer = isTransfer();
                String account = getString("account");
                String category = getString("category");
                // Each amount is converted by its own account before grouping, so rows in
                // different currencies are added in one unit.
                updateList(category, sign, account, getAmountExChange(account), total, isTransfer);
            } while (cursor.moveToNext());
        }
        sortList();
        cursor.close();
        // Runs after each successful report, so the next launch reopens with the same settings.
        saveChanges();
    }
    /**
     * Non-cancelable dialog that writes each tap straight to the database selection and mirrors it
     * on the row so the adapter redraws. OK is refused while no account is selected. With exactly
     * one selected, the mode drops back to single account, which turns off conversion in
     * getAmountExChange. setAccount("") then refreshes without touching the database selection
     * again.
     */
    private void dialogMultiSelection() {
        List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listViewAccounts = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterAccounts = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        dialog.setCancelable(false);
        listViewAccounts.setAdapter(adapterAccounts);
        listViewAccounts.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelAccounts row = listAccounts.get(position);
            String account = row.getAccount();
            if (row.isSelected()) {
                database.unSelectAccount(account);
                row.setSelected(false);
            } else {
                database.selectAccount(account);
                row.setSelected(true);
            }
            listAccounts.set(position, row);
            adapterAccounts.notifyDataSetChanged();
        });
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOK.setOnClickListener(view -> {
            List<String> listSelected = database.getListSelectedAccounts();
            if (listSelected.isEmpty()) {
                customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                if (listSelected.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                setAccount("");
                dialog.dismiss();
            }
        });
    }
    private String[] convertToArray(String r1, String r2, String r3) {
        return new String[]{ r1, r2, r3 };
    }
    private double getAmount() {
        return database.getDouble(cursor, "amount");
    }
    /**
     * Converts only in multi-account or all-accounts mode and only when the account's ISO code
     * differs from the app's; for example, amount 10 with rate 0.5 gives 5. In single-account mode
     * the raw amount is kept.
     */
    private double getAmountExChange(String account) {
        String accountCode = database.getISOCodeFromAccount(account);
        double amount = getAmount();
        if (accountSelection != SELECTION_ONE_ACCOUNT && !appIsoCode.equals(accountCode)) {
            return amount * database.getRateFromAccount(account);
        } else {
            return amount;
        }
    }
    /**
     * Maps a 1-based biweek to its label for the current year; a value of 1 or less, or past the
     * list end, falls back to the first label.
     */
    private String getBiweek(int biweek) {
        List<String> list = functions.getBiweekList(year);
        int size = biweek - 1;
        if (size > 0 && size < list.size()) {
            return list.get(size);
        }
        return list.get(0);
    }
    /**
     * Stores the filters and order in preferences before querying, and appends the getSqlTransfer
     * clause to the where text. The cursor is returned open, and the caller must close it.
     */
    private Cursor getCursor(String where, String orderBy) {
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");
        preferences.edit().putString("sum_where", whereSum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", orderBy).apply();
        return database.getCursorWhere("table_movements", "*", where + " " + sqlTransfer, orderBy);
    }
    public static List<String> getListCategories() {
        return listCategories;
    }
    public static List<String> getListLabels() {
        return listLabels;
    }
    public static List<Double> getListAmounts() {
        return listAmounts;
    }
    /**
     * type 0 (income) maps to "+", and any other value maps to "-".
     */
    private String getSign() {
        if (type == 0) {
            return "+";
        }
        return "-";
    }
    private String getString(String column) {
        return database.getString(cursor, column);
    }
    /**
     * Sums across currencies for the given sign, with the same transfer clause that getCursor
     * appends.
     */
    private double getSum(String where, String sign) {
        String sqlTransfer = functions.getSqlTransfer("transfers_reports_by_category");
        return database.getSumMultiCurrency(sign, where + " " + sqlTransfer, getClass().getSimpleName()+" (935)");
    }
    private boolean isTransfer() {
        return database.getBoolean(cursor, "transfer");
    }
    /**
     * Checked before touching views from the posted callback, because the fragment may have been
     * removed or lost its view while the worker ran.
     */
    private boolean isFragmentSafe() {
        return (
            !isRemoving() &&
            getActivity() != null &&
            !isDetached() &&
            isAdded() &&
            getView() != null
        );
    }
    /**
     * Puts the screen in its loading state and rebinds the left and right spinners to the pickers
     * for the current period. Controls stay disabled until updateViews, so the user can't change
     * state mid-query.
     */
    private void prepareViews() {
        listReport.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        buttonOrder.setVisibility(View.INVISIBLE);
        textTotal.setText(currency.format(0.00));
        // While the all-years flag is set, year is reset to the current year's number, so the
        // non-yearly spinners below show a concrete year.
        if (type != REPORT_BY_YEAR) {
            if (isAllYears) {
                year = functions.getYearInteger(functions.getDate());
            }
        }
        switch (period) {
            case REPORT_BY_DAY:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(functions.getDateToDisplay(dateReport));
                spinnerRight.setOnClickListener(view -> showDialogCalendar(spinnerRight, REPORT_BY_DAY));
                break;
            case REPORT_BY_PERIOD:
                // This local shadows the period field inside this case only; the switch itself was
                // already chosen from the field.
                String period = functions.getDateToDisplay(datePeriod1) + " " + context.getString(R.string.to) + " " + functions.getDateToDisplay(datePeriod2);
                spinnerLeft.setVisibility(View.GONE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(period);
                spinnerRight.setOnClickListener(view -> showDialogSelectPeriod());
                break;
            case REPORT_BY_WEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(functions.getWeekPeriod(week, year));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogWeeks(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_BIWEEK:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(getBiweek(biweek));
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogBiweeks(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_MONTH:
                spinnerLeft.setVisibility(View.VISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerLeft.setText(nameMonth);
                spinnerRight.setText(String.valueOf(year));
                spinnerLeft.setOnClickListener(view -> showDialogMonths(spinnerLeft));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, false));
                break;
            case REPORT_BY_YEAR:
                spinnerLeft.setVisibility(View.INVISIBLE);
                spinnerRight.setVisibility(View.VISIBLE);
                spinnerRight.setText(isAllYears ? context.getString(R.string.all) : String.valueOf(year));
                spinnerRight.setOnClickListener(view -> showDialogYears(spinnerRight, true));
                break;
        }
        setEnableControls(false);
    }
    /**
     * Saves the mode in preferences and in the field, because getAmountExChange reads the field
     * during the next report.
     */
    private void saveAccountSelection(int method) {
        preferences.edit().putInt("account_selection", method).apply();
        accountSelection = method;
    }
    /**
     * Uses one editor and a single apply so all report settings are written together.
     */
    private void saveChanges() {
        SharedPreferences.Editor cfg = preferences.edit();
        cfg.putInt("report_category_type", type);
        cfg.putInt("report_category_period", period);
        cfg.putString("report_category_date", dateReport);
        cfg.putInt("report_category_week_number", week);
        cfg.putInt("report_category_biweek_number", biweek);
        cfg.putString("report_category_month_name", nameMonth);
        cfg.putInt("report_category_month_number", month);
        cfg.putInt("report_category_year_number", year);
        cfg.putString("report_category_period_1", datePeriod1);
        cfg.putString("report_category_period_2", datePeriod2);
        cfg.putBoolean("report_category_all_years", isAllYears);
        cfg.apply();
    }
    /**
     * Linear search by exact, case-sensitive category name; returns the first match or -1.
     */
    private static int search(String value, List<ModelReportCategory> list) {
        int sizeList = list.size();
        for (int i = 0; i < sizeList; i++) {
            if (list.get(i).getCategory().equals(value)) return i;
        }
        return -1;
    }
    /**
     * An empty name keeps the current database selection and only refreshes the label and report.
     * A name replaces the selection with that one account and rebuilds Currency.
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
     * The spinners are null-checked, but the export and graph buttons must already be bound.
     */
    private void setEnableControls(boolean isEnable) {
        if (spinnerType != null) spinnerType.setEnabled(isEnable);
        if (spinnerPeriod != null) spinnerPeriod.setEnabled(isEnable);
        if (spinnerLeft != null) spinnerLeft.setEnabled(isEnable);
        if (spinnerRight != null) spinnerRight.setEnabled(isEnable);
        buttonExport.setEnabled(isEnable);
        buttonGraph.setEnabled(isEnable);
    }
    private void setTextSelectedAccount(String accounts) {
        String text;
        // The text is cut at getMaxLength characters and "..." is added. Because the test is >=, a
        // text of exactly that length also gets the suffix; with a limit of 20, a 25-character
        // list becomes its first 20 characters plus "...".
        if (accounts.length() >= functions.getMaxLength()) {
            text = accounts.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(text);
        } else {
            textSelectedAccount.setText(accounts);
        }
    }
    /**
     * The tapped position becomes biweek position + 1, matching the 1-based numbering that
     * getBiweek expects.
     */
    private void showDialogBiweeks(TextView view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getBiweekList(year);
        String period = view.getText().toString();
        ListView listView = functions.createListToChoose(dialog, period, list);
        listView.setOnItemClickListener((parent, mView, position, id) -> {
            biweek = position + 1;
            view.setText(list.get(position));
            updateOnBackground();
            dialog.dismiss();
        });
    }
    /**
     * Mode 0 (REPORT_BY_DAY) edits dateReport and refreshes at once. Modes 1 and 2 edit the start
     * and end of the custom range and wait for OK in showDialogSelectPeriod. An empty result
     * leaves everything unchanged.
     */
    private void showDialogCalendar(TextView view, int mode) {
        String date = dateReport;
        switch (mode) {
            case 1:
                date = datePeriod1;
                break;
            case 2:
                date = datePeriod2;
                break;
        }
        DialogCalendar.newInstance(context, date, date1 -> {
            if (!date1.isEmpty()) {
                view.setText(functions.getDateToDisplay(date1));
                switch (mode) {
                    case REPORT_BY_DAY:
                        dateReport = date1;
                        updateOnBackground();
                        break;
                    case 1:
                        datePeriod1 = date1;
                        break;
                    case 2:
                        datePeriod2 = date1;
                        break;
                }
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }
    /**
     * Lists the movements behind one category, ordered by date_idx. Single quotes in the name are
     * doubled to keep the SQL literal intact, so a name like O'Neil becomes O''Neil. Any edit
     * through MenuRecords sets isEdited, so closing triggers a report refresh. The close button is
     * the path that closes this local cursor.
     */
    private void showDialogDetail(String category, double total) {
        isEdited = false;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView list = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal =  customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        textTotal.setText(currency.format(total));
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if(currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(context.getString(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }
        // whereSum is a field, so the category filter added here stays on it until the next
        // createReport rebuilds it.
        whereSum += " AND category='" + category.replace("'", "''") + "'";
        Cursor cursor = getCursor(whereCursor + " AND category='" + category.replace("'", "''") + "'", "date_idx");
        AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, 0, true);
        list.setAdapter(adapterList);
        list.setOnItemClickListener((parent, view, position, id) -> {
            isEdited = true;
            MenuRecords menu = new MenuRecords(context, adapterList);
            menu.setValues(id, "*");
            menu.setTotal(textTotal);
            menu.show(view);
        });
        // Export is hidden when the category has no matching movements.
        if (cursor.getCount() == 0) buttonExport.setVisibility(View.INVISIBLE);
        buttonExport.setOnClickListener((v) -> new FileShare(context).setFileExcelFromMovementList(cursor));
        buttonClose.setOnClickListener((view) -> {
            if (isEdited) updateOnBackground();
            cursor.close();
            dialog.dismiss();
        });
    }
    /**
     * Month positions 0 to 11 become month numbers 1 to 12, and nameMonth is set at the same time
     * so the title and spinner agree.
     */
    private void showDialogMonths(TextView view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getListFromResource(R.array.months);
        String period = view.getText().toString();
        ListView listView = functions.createListToChoose(dialog, period, list);
        listView.setOnItemClickListener((parent, mView, position, id) -> {
            month = position + 1;
            nameMonth = list.get(position);
            view.setText(nameMonth);
            updateOnBackground();
            dialog.dismiss();
        });
    }
    /**
     * The tapped index becomes the new period and refreshes the report; prepareViews then rebinds
     * the left and right spinners for it.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = functions.createListToChoose(dialog, listReports2.get(period), listReports2);
        list.setOnItemClickListener((adapterView, view, i, l1) -> {
            spinnerPeriod.setText(listReports2.get(i));
            period = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }
    /**
     * The two date fields open the calendar in modes 1 and 2, which only store the range bounds;
     * OK runs the refresh, and Cancel skips it without undoing those stored bounds.
     */
    private void showDialogSelectPeriod() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_period, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textDate1 = customDialog.setSpinnerDialog(R.id.textDate1);
        TextView textDate2 = customDialog.setSpinnerDialog(R.id.textDate2);
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textDate1.setText(functions.getDateToDisplay(datePeriod1));
        textDate2.setText(functions.getDateToDisplay(datePeriod2));
        textDate1.setOnClickListener(v -> showDialogCalendar(textDate1,1));
        textDate2.setOnClickListener(v -> showDialogCalendar(textDate2,2));
        buttonOK.setOnClickListener(v -> {
            updateOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }
    /**
     * The tapped index becomes type, which getSign turns into the sign filter used by the next
     * report.
     */
    private void showDialogTypes() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView list = functions.createListToChoose(dialog, listReports1.get(type), listReports1);
        list.setOnItemClickListener((adapterView, view, i, l1) -> {
            spinnerType.setText(listReports1.get(i));
            type = i;
            dialog.dismiss();
            updateOnBackground();
        });
    }
    /**
     * The week number is position + 1 in the week list for the current year.
     */
    private void showDialogWeeks(TextView view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getWeekList(year);
        String period = view.getText().toString();
        ListView listView = functions.createListToChoose(dialog, period, list);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            week = position + 1;
            view.setText(list.get(position));
            updateOnBackground();
            dialog.dismiss();
        });
    }
    /**
     * Years come from the database in descending order. When showAllYears is true, the "all" label
     * is appended last and tapping it sets isAllYears while leaving year as it was. Any other item
     * clears the flag and is parsed as the new year.
     */
    private void showDialogYears(TextView view, boolean showAllYears) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = database.getYears("DESC");
        if (showAllYears) list.add(context.getString(R.string.all));
        String period = view.getText().toString();
        ListView listView = functions.createListToChoose(dialog, period, list);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            String item = list.get(position);
            view.setText(item);
            isAllYears = item.equals(context.getString(R.string.all));
            if (!isAllYears) year = functions.strToInt(item);
            updateOnBackground();
            dialog.dismiss();
        });
    }
    /**
     * The last two popup rows are treated as actions. The last one selects all accounts, and the
     * one before opens the multi-select dialog. Any other row selects that single account. The
     * popup is dismissed before acting, so the dialog that follows is not covered.
     */
    private void showPopupAccounts(View anchorView) {
        List<ModelAccounts> listAccounts = functions.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            if (position == (listAccounts.size() - 1)) {
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");
            } else if (position == (listAccounts.size() - 2)) {
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();
            } else {
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                setAccount(listAccounts.get(position).getAccount());
            }
        });
        customDialog.displayPopup(popupWindow, anchorView, listView);
    }
    /**
     * Each title becomes "category (count)", such as "Food (3)", before the list is sorted by
     * amount in the direction set by order.
     */
    private void sortList() {
        if (!listModelReportCategory.isEmpty()) {
            for (int i = 0; i < listModelReportCategory.size(); i++) {
                ModelReportCategory row = listModelReportCategory.get(i);
                String title = row.getCategory() + " (" + row.getCounter() + ")";
                row.setTitle(title);
            }
        }
        if (order == ORDER_ASCENDING) {
            Collections.sort(listModelReportCategory, (o1, o2) -> Double.compare(o2.getAmount(), o1.getAmount()));
        } else {
            Collections.sort(listModelReportCategory, (o1, o2) -> Double.compare(o1.getAmount(), o2.getAmount()));
        }
    }
    private void startAnimation() {
        YoYo.with(Techniques.RubberBand)
                .duration(1000)
                .playOn(layoutEmpty);
    }
    /**
     * The icon tracks the order field and is recoloured to the theme's image button colour each
     * time.
     */
    private void updateButtonOrder() {
        int drawable = R.drawable.order_ascending;
        if (order == ORDER_DESCENDING) drawable = R.drawable.order_descending;
        buttonOrder.setImageResource(drawable);
        theme.changeDrawableColor(buttonOrder, theme.getImageButtonColor());
    }
    /**
     * Adds the amount to the grand total, then either creates a category row with counter 1 or
     * adds to the existing one. For example, two Food rows of 10 and 5 end as amount 15 with
     * counter 2.
     */
    private void updateList(String category, String sign, String account, double amount, double total, boolean isTransfer) {
        totalAmount += amount;
        int index = search(category, listModelReportCategory);
        if (index == -1) {
            ModelReportCategory reportCategory = new ModelReportCategory(category, sign, account, amount, total, 1, isTransfer);
            listModelReportCategory.add(reportCategory);
        } else {
            ModelReportCategory row = listModelReportCategory.get(index);
            int counter = row.getCounter() + 1;
            amount += row.getAmount();
            row.setAmount(amount);
            row.setCounter(counter);
            listModelReportCategory.set(index, row);
        }
    }
    /**
     * Clears and refills all five export and graph lists from the current report in one pass, so
     * their positions line up. Row numbers start at 1.
     */
    private void updateListToExport() {
        listCategories.clear();
        listLabels.clear();
        listAmounts.clear();
        listExport.clear();
        listCSV.clear();
        for (int i = 0; i < listModelReportCategory.size(); i++) {
            ModelReportCategory data = listModelReportCategory.get(i);
            listCategories.add(data.getCategory());
            listLabels.add(currency.format(data.getAmount()));
            listAmounts.add(data.getAmount());
            int row = i + 1;
            String title = data.getCategory() + " (" + data.getCounter() + ")";
            listExport.add(new ModelExport(row, title, data.getAmount()));
            listCSV.add(convertToArray(String.valueOf(row), title, currency.format(data.getAmount())));
        }
    }
    /**
     * Months 1 to 12 map to list indexes 0 to 11. A value outside that range leaves nameMonth as
     * it was.
     */
    private void updateNameMonth() {
        List<String> list = functions.getListFromResource(R.array.months);
        try {
            int size = month - 1;
            if (size >= 0 && size <= 11) nameMonth = list.get(size);
        } catch (NumberFormatException e) {
            Log.e(TAG, "error: " + e.getMessage());
            nameMonth = list.get(0);
            month = 1;
        }
    }
    /**
     * Runs on the main thread after createReport. It re-enables controls and shows either the list
     * with its total or the animated empty layout. The adapter is rebuilt in both cases, so an
     * empty report also clears the old rows.
     */
    private void updateViews() {
        setEnableControls(true);
        updateButtonOrder();
        layoutProgress.setVisibility(View.GONE);
        if (!listModelReportCategory.isEmpty()) {
            buttonGraph.setVisibility(View.VISIBLE);
            buttonExport.setVisibility(View.VISIBLE);
            buttonOrder.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.VISIBLE);
            layoutEmpty.setVisibility(View.GONE);
            textTotal.setVisibility(View.VISIBLE);
            textTotal.setText(currency.format(totalAmount));
            if(currency.isCurrencyHidden()) {
                String currencyText = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                textCurrencyUsed.setText(currencyText);
                textCurrencyUsed.setVisibility(View.VISIBLE);
            } else {
                textCurrencyUsed.setVisibility(View.GONE);
            }
        } else {
            buttonGraph.setVisibility(View.INVISIBLE);
            buttonExport.setVisibility(View.INVISIBLE);
            buttonOrder.setVisibility(View.INVISIBLE);
            layoutEmpty.setVisibility(View.VISIBLE);
            listReport.setVisibility(View.GONE);
            textTotal.setVisibility(View.INVISIBLE);
            textCurrencyUsed.setVisibility(View.GONE);
            startAnimation();
        }
        AdapterReportsByCategory adapter = new AdapterReportsByCategory(context, database, currency, functions.isTablet(), listModelReportCategory);
        listReport.setAdapter(adapter);
    }
    /**
     * Only one report runs at a time. A call made during a run only sets isPendingUpdate, and
     * after the run finishes on the main thread one rerun is made if the fragment is still
     * attached. A new single-thread executor is created for each run, and the result is posted
     * back through the main Looper, because views may only be touched on that thread.
     */
    public void updateOnBackground() {
        if (isUpdating) {
            isPendingUpdate = true;
            return;
        }
        isUpdating = true;
        prepareViews();
        Executors.newSingleThreadExecutor().execute(() -> {
            createReport();
            new Handler(Looper.getMainLooper()).post(() -> {
                interstitialManager.showInterstitial();
                // isUpdating is cleared even when the views are not updated, so a later call can
                // start a new report.
                if (isFragmentSafe()) updateViews();
                isUpdating = false;
                if (isPendingUpdate) {
                    isPendingUpdate = false;
                    if (isFragmentSafe()) updateOnBackground();
                }
            });
        });
    }
}
