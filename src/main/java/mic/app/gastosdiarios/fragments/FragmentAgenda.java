/*
 * Shows one month of income, expense and running balance, either as a 6×7 grid of day cells or as
 * a list, with the sums read from the movements database. createCalendar builds the 42 cells once
 * in onCreateView. Every change of month, account, category or income/expense toggle then goes
 * through update. update clears the cells and the per-day list, lets readingDatabase refill them
 * with daily sums and a running balance seeded by getRemaining, redraws them, sets the controls
 * and saves the view state to SharedPreferences. Tapping a cell or list row opens a dialog of that
 * day's movements, which can be edited and exported.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCalendar;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCalendar;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelCell;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Most state lives in fields filled in onAttach and onCreateView. onResume then calls update, so
 * the cells hold no data until the fragment resumes.
 */
public class FragmentAgenda extends Fragment {

    /**
     * Values of calendarStyle, which is persisted as "agenda_type": 0 shows the day grid and 1
     * shows the list of daily balances.
     */
    private static final int STYLE_CALENDAR = 0;
    private static final int STYLE_LINEAR = 1;
    private static final int TEXT_SMALL = 0;
    private static final String TAG = "MY_CALENDAR";
    //Agenda
    private static final int AGENDA_GO_LEFT = 0;
    private static final int AGENDA_GO_RIGHT = 1;

    /**
     * Values written to the "account_selection" preference by saveAccountSelection to record how
     * the accounts were chosen.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    /**
     * The first three values are also written as "pager_index" before the add-records screen
     * opens; LAST_FRAGMENT opens that screen without changing the stored index.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;

    /**
     * Holds the 42 grid cells in row-major order, r1c1 to r6c7, filled once by createCalendar and
     * reused across months.
     */
    private final List<ModelCell> listModelCell = new ArrayList<>();
    /**
     * Holds one entry per day of the shown month, in day order; it is cleared by update and
     * refilled by readingDatabase, and it backs the list adapter.
     */
    private final List<ModelCalendar> listModelCalendar = new ArrayList<>();
    /**
     * These two export buffers are shared: createDetailsFromCell fills them with one day's
     * movements, while createListToExport fills them with the month's daily totals. Whichever ran
     * last is what gets exported.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();

    private PurchaseManager purchaseManager;
    private boolean showExpense, showIncome;
    /**
     * These flags are set when a record is tapped in a detail dialog, so closing that dialog
     * recomputes the month only if something may have changed.
     */
    private boolean isCellEdited, isListEdited;
    private AdapterCalendar adapter;
    private SharedPreferences preferences;
    private Currency currency;
    private Theme theme;
    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private LinearLayout layoutCalendar, layoutList, layoutProgress;
    private ListView listBalance;
    private TextView textMonth, spinnerCategories, textSelectedAccount;
    private ImageButton imageList, imageIncome, imageShare, imageExpense;
    /**
     * calendarSign is "*", "+" or "-" and is derived from the income/expense toggles in
     * updateControls. calendarCategory holds either a category name or the localized "all" string.
     */
    private String selectedAccount, calendarMonthName, calendarSign, calendarCategory;
    /**
     * calendarMonth is 1-based (1 to 12); readingDatabase converts it to the 0-based month that
     * Calendar expects.
     */
    private int calendarStyle, calendarMonth, calendarYear;
    private View view;
    private Context context;
    private Activity activity;

    /**
     * Opens the add-records screen. The first three cases fall through into LAST_FRAGMENT, so they
     * store their page index first and then share its target class. The check on activity and
     * isAdded stops a button tap from starting an activity while the fragment is detached.
     */
    private void changeActivity(int layout) {

        if (activity != null && isAdded()) {

            Class<?> ActivityClass = null;

            switch (layout) {

                case FRAGMENT_ADD_INCOME:
                case FRAGMENT_ADD_EXPENSE:
                case FRAGMENT_TRANSFER:
                    preferences.edit().putInt("pager_index", layout).apply();
                case LAST_FRAGMENT:
                    ActivityClass = ActivityAddRecords.class;
                    break;

            }

            Intent intent = new Intent(activity, ActivityClass);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);

        }

    }

    /**
     * Cuts a weekday name to its first three characters for the grid header; for example, "Monday"
     * becomes "Mon", and a name shorter than three characters is kept whole.
     */
    private String shortDay(String day) {
        String text;
        final int ITEMS = 3;
        if (day.length() >= ITEMS) {
            text = day.substring(0, ITEMS);
        } else {
            text = day;
        }
        return text;
    }

    /**
     * Must run after view, theme, functions and preferences are set in onCreateView, because it
     * looks up views by resource name and reads the week-start preference. Running it twice would
     * append another 42 cells to listModelCell.
     */
    private void createCalendar() {

        // Resolves the ids "r1c1" to "r6c7" by name through getResource, giving six rows of seven
        // cells.
        for (int r = 1; r <= 6; r++) {

            for (int c = 1; c <= 7; c++) {

                String item = "r" + r + "c" + c;
                int id = getResource(item);
                listModelCell.add(new ModelCell(id));

            }

        }

        //Day Of Week (Header)
        TextView h1 = theme.setHeaderText(R.id.h1);
        TextView h2 = theme.setHeaderText(R.id.h2);
        TextView h3 = theme.setHeaderText(R.id.h3);
        TextView h4 = theme.setHeaderText(R.id.h4);
        TextView h5 = theme.setHeaderText(R.id.h5);
        TextView h6 = theme.setHeaderText(R.id.h6);
        TextView h7 = theme.setHeaderText(R.id.h7);

        // The monday branch puts index 1 first and index 0 last, which shows that the week_days
        // array starts with Sunday.
        List<String> daysOfWeek = functions.getListFromResource(R.array.week_days);
        String start = preferences.getString("week_start_day", "sunday");

        if (start.equals("monday")) {
            h1.setText(shortDay(daysOfWeek.get(1)));
            h2.setText(shortDay(daysOfWeek.get(2)));
            h3.setText(shortDay(daysOfWeek.get(3)));
            h4.setText(shortDay(daysOfWeek.get(4)));
            h5.setText(shortDay(daysOfWeek.get(5)));
            h6.setText(shortDay(daysOfWeek.get(6)));
            h7.setText(shortDay(daysOfWeek.get(0)));
        } else {
            h1.setText(shortDay(daysOfWeek.get(0)));
            h2.setText(shortDay(daysOfWeek.get(1)));
            h3.setText(shortDay(daysOfWeek.get(2)));
            h4.setText(shortDay(daysOfWeek.get(3)));
            h5.setText(shortDay(daysOfWeek.get(4)));
            h6.setText(shortDay(daysOfWeek.get(5)));
            h7.setText(shortDay(daysOfWeek.get(6)));
        }


        //Header (Labels)
        theme.setHeaderText(R.id.head1);
        theme.setHeaderText(R.id.head2);
        theme.setHeaderText(R.id.head3);
        theme.setHeaderText(R.id.head4);

        // Each cell's layout is inflated against its container without attaching it, and both
        // views are passed to setCellView. The click handler reads the cell's date and balance
        // when tapped, not when it is built, so it always sees the data of the month currently
        // shown.
        for (ModelCell modelCell : listModelCell) {

            int id = modelCell.getId();
            ViewGroup root = view.findViewById(id);

            LayoutInflater inflater = activity.getLayoutInflater();
            int resource = R.layout.cell_agenda;
            boolean attachToRootView = false;
            View cellView = inflater.inflate(resource, root, attachToRootView);
            modelCell.setCellView(context, root, cellView);

            // Event: Open details.
            modelCell.getLayoutCell().setOnClickListener(v -> {
                String date = modelCell.getDate();
                double balance = modelCell.getBalance();
                showDialogDetailFromCell(date, balance);
            });

        }

    }

    /**
     * Builds one CSV row for a single movement: a running number, the date, time, account,
     * category, a signed formatted amount and the detail text.
     */
    private String[] addRow(int count, String date, String hour, String account, String category, double amount, String detail) {

        return new String[]{String.valueOf(count), date, hour, account, category, currency.format(amount), detail};

    }

    /**
     * Builds one CSV row for a day of the month: the day number followed by formatted income,
     * expense and closing balance.
     */
    private String[] convertToArray(int day, double income, double expense, double balance) {
        return new String[]{
                String.valueOf(day),
                currency.format(income),
                currency.format(expense),
                currency.format(balance)
        };
    }

    /**
     * Fills listCSV and listExport with the movements of one date and returns the cursor shown in
     * the detail dialog. Its result depends on the income/expense toggles: if either is on, rows
     * come from getCursor(date); if both are off, the query filters on month='0' and the export
     * lists stay empty.
     */
    private Cursor createDetailsFromCell(String date) {

        listCSV.clear();
        listExport.clear();

        //Cursor
        Cursor cursor = database.getCursorWhere("table_movements", "*", database.getSqlAccounts(), "");

        if (showIncome || showExpense) {

            cursor = getCursor(date);

            if (cursor.moveToFirst()) {

                // Numbers export rows from 1 in cursor order, which getCursor sets to sign.
                int count = 1;

                do {

                    //Dates
                    String nDate = database.getString(cursor, "date");
                    String nHour = database.getString(cursor, "time");
                    String nAccount = database.getString(cursor, "account");
                    String nCategory = database.getString(cursor, "category");
                    String nSign = database.getString(cursor, "sign");
                    String nDetail = database.getString(cursor, "detail");
                    double curMovement = database.getDouble(cursor, "amount");

                    //Income
                    double nIncome = nSign.equals("+") ? curMovement : 0;

                    //Expense
                    double nExpense = nSign.equals("-") ? curMovement : 0;

                    //Values
                    double amount = nSign.equals("+") ? curMovement : (curMovement * -1);

                    listCSV.add(addRow(count, nDate, nHour, nAccount, nCategory, amount, nDetail));
                    listExport.add(new ModelExport(count, nDate, nHour, nAccount, nCategory, nDetail, nIncome, nExpense));
                    count++;

                } while (cursor.moveToNext());

            }

        }

        if (!showIncome && !showExpense) {
            cursor = database.getCursorWhere("table_movements", "*", "month='0'", "");
        }

        return cursor;

    }

    /**
     * Replaces the export buffers with one row per day from listModelCalendar, so the shared file
     * holds the whole month's daily totals.
     */
    private void createListToExport() {

        listCSV.clear();
        listExport.clear();

        for (int i = 0; i < listModelCalendar.size(); i++) {

            ModelCalendar modelCalendar = listModelCalendar.get(i);
            listExport.add(new ModelExport(modelCalendar.getDay(), modelCalendar.getDayIncome(),
                    modelCalendar.getDayExpense(), modelCalendar.getDayBalance()));

            listCSV.add(convertToArray(modelCalendar.getDay(), modelCalendar.getDayIncome(),
                    modelCalendar.getDayExpense(), modelCalendar.getDayBalance()));

        }

    }

    /**
     * Each tap in this dialog writes the account's selection straight to the database, not only to
     * the list. The dialog cannot be cancelled, so it closes only through OK, and only when at
     * least one account is selected.
     */
    private void dialogMultiSelection() {

        List<ModelAccounts> listModelAccounts = database.getListRowAccounts(false, false);

        int layout = R.layout.dialog_list_accounts;
        Dialog dialog = customDialog.buildList(layout);
        final int ID_LISTVIEW = R.id.listView;
        ListView listView = customDialog.setListViewDialog(ID_LISTVIEW);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listModelAccounts);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);

        // Event: Select/Unselect account.
        listView.setOnItemClickListener((parent, view, position, id) -> {

            ModelAccounts modelAccounts = listModelAccounts.get(position);
            String account = modelAccounts.getAccount();

            if (modelAccounts.isSelected()) {

                database.unSelectAccount(account);
                modelAccounts.setSelected(false);

            } else {

                database.selectAccount(account);
                modelAccounts.setSelected(true);

            }

            // The set call puts back the same object already changed in place;
            // notifyDataSetChanged redraws its checked state.
            listModelAccounts.set(position, modelAccounts);
            adapter.notifyDataSetChanged();

        });

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {

            List<String> listSelectedAccounts = database.getListSelectedAccounts();

            if (listSelectedAccounts.isEmpty()) {

                customDialog.showDialog(R.string.message_attention_37,
                        "", R.layout.dialog_attention);

            } else {

                // If the user ends up with exactly one account, the saved mode switches to
                // one-account even though "multiple" was chosen in the popup.
                if (listSelectedAccounts.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }

                // An empty name keeps the selection already stored in the database and only
                // reloads the title and the month.
                setAccount("");
                dialog.dismiss();

            }

        });

    }

    /**
     * Opens the records context menu anchored on the tapped row, wired to the dialog's adapter and
     * total label so that edits made there can refresh them.
     */
    private void editRecords(View view, AdapterList adapterList, long idRecord, TextView textTotal) {

        MenuRecords menuRecords = new MenuRecords(context, adapterList);
        menuRecords.setValues(idRecord, "*");
        menuRecords.setTotal(textTotal);
        menuRecords.show(view);

    }

    /**
     * Builds the filter for the selected accounts on one date. The sign, and the category when it
     * is not "all", are added only when the saved "agenda_sign" is not "*". Single quotes in the
     * category are doubled so the name stays one SQL string literal.
     */
    private Cursor getCursor(String date) {

        String type = preferences.getString("agenda_sign", "*");
        String where = database.getSqlAccounts();
        where = where + " AND date='" + date + "'";

        if (!type.equals("*")) {

            if (calendarCategory.equals(context.getString(R.string.all))) {
                where = where + " AND sign='" + type + "'";
            } else {
                where = where + " AND sign='" + type + "' AND category= '" + calendarCategory.replace("'", "''") + "'";
            }

        }

        // Records the WHERE clause and order under "cursor_where" and "cursor_order", and clears
        // "sum_where", before the query runs.
        preferences.edit().putString("sum_where", "").apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "sign").apply();

        return database.getCursorWhere("table_movements", "*", where, "sign");

    }

    /**
     * Copies the months string array into a mutable list whose index i stands for month i+1.
     */
    private ArrayList<String> getMonths() {

        String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> listMonths = new ArrayList<>();
        Collections.addAll(listMonths, months);

        return listMonths;

    }

    /**
     * Returns the balance carried into the shown month: the initial balance plus income minus
     * expense of every earlier year and of each earlier month of the same year. For example, with
     * calendarMonth 3 it adds the nets of months 1 and 2. These sums are filtered only by year and
     * month, not by the selected category.
     */
    private double getRemaining() {

        double amountPreviousMonths = 0;

        // Uses only the years that hold data and skips any year not before calendarYear, so the
        // order of the list does not change the total.
        List<String> listYears = database.getYears("DESC");

        if (listYears.size() > 0) {

            for (int i = 0; i < listYears.size(); i++) {

                int year = functions.strToInt(listYears.get(i));

                if (year < calendarYear) {

                    double sumIncomePrevious = getSum("+", "year='" + year + "'");
                    double sumExpensePrevious = getSum("-", "year='" + year + "'");
                    double balancePrevious = sumIncomePrevious - sumExpensePrevious;
                    amountPreviousMonths = amountPreviousMonths + balancePrevious;

                }

            }

        }

        /*The previous month is added to a variable*/
        for (int month = 1; month <= 12; month++) {

            if (month < calendarMonth) {

                double sumIncomePrevious = getSum("+", "year='" + calendarYear + "' AND month='" + month + "'");
                double sumExpensePrevious = getSum("-", "year='" + calendarYear + "' AND month='" + month + "'");
                double balancePrevious = sumIncomePrevious - sumExpensePrevious;
                amountPreviousMonths = amountPreviousMonths + balancePrevious;

            }

        }

        double initAmount = database.getInitialBalance();
        return amountPreviousMonths + initAmount;

    }

    /**
     * Looks up a view id by its resource name in the app package; createCalendar uses it to reach
     * the cells r1c1 to r6c7 without listing 42 R.id constants.
     */
    private int getResource(String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /**
     * Gives the daily-sum filter: the exact date plus the category unless the category is the
     * localized "all". Quotes in the category are doubled, as in getCursor.
     */
    private String getSql(String formatDate) {

        String all = context.getString(R.string.all);
        String sql = "date='" + formatDate + "'";

        if (!calendarCategory.equals(all)) {
            sql = sql + " AND category='" + calendarCategory.replace("'", "''") + "'";
        }

        return sql;

    }

    /**
     * Sums one sign ("+" or "-") over rows matching the SQL through the multi-currency sum. It
     * also passes a label made of the class's simple name and a fixed number, for example
     * "FragmentAgenda (664)".
     */
    private double getSum(String type, String sql) {

        Class<?> classNameOg = this.getClass();
        String className = classNameOg.getSimpleName();
        int line = 664;
        return database.getSumMultiCurrency(type, sql, className + " (" + line + ")");
    }

    /**
     * Steps one month and wraps the year: going left from month 1 of year Y gives month 12 of Y-1,
     * and going right from 12 gives month 1 of Y+1. Any other arrow value does nothing.
     */
    private void go(int arrow) {

        if (arrow == AGENDA_GO_LEFT) {

            if (calendarMonth > 1) {
                calendarMonth = calendarMonth - 1;
            } else {
                calendarMonth = 12;
                calendarYear = calendarYear - 1;
            }

            update();

        }

        if (arrow == AGENDA_GO_RIGHT) {

            if (calendarMonth < 12) {
                calendarMonth = calendarMonth + 1;
            } else {
                calendarMonth = 1;
                calendarYear = calendarYear + 1;
            }

            update();

        }

    }

    /**
     * Fills each in-month cell and listModelCalendar with that day's income, expense and running
     * balance. Grid placement works from dayWeek, the Calendar.DAY_OF_WEEK of the 1st (1 for
     * Sunday to 7 for Saturday). Cell index i receives a day once i + start >= dayWeek, and days
     * stop after the month's last day.
     */
    private void readingDatabase() {

        int monthNumber, yearNumber, currentDay, monthNow, yearNow;
        Calendar calendar = Calendar.getInstance();

        monthNumber = calendarMonth - 1;
        yearNumber = calendarYear;
        currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        monthNow = calendar.get(Calendar.MONTH);
        yearNow = calendar.get(Calendar.YEAR);

        // Moves the calendar to the 1st of the shown month so it can report the month's length and
        // the 1st's weekday. The real day, month and year were read just before, so "today" can
        // still be marked.
        calendar.set(yearNumber, monthNumber, 1);

        int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);

        int iCount;
        // With a Sunday start, start is 1, so the first filled index is dayWeek-1; a month
        // beginning on Wednesday (4) puts day 1 in cell 3.
        int start = preferences.getString("week_start_day", "sunday").equals("monday") ? 2 : 1;

        if (start == 2) {

            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            // With a Monday start, the first filled index is dayWeek-2; Wednesday goes to cell 2.
            // A Sunday 1st would give -1, so start becomes -5, and 6 - 5 >= 1 places day 1 in the
            // last column, index 6.
            if (dayWeek == Calendar.SUNDAY) {
                start = -5; // monday
            } else {
                start = 2; // monday
            }

        }

        /*The previous month is added to a variable*/
        double remaining = getRemaining();
        int count = 1;

        for (iCount = 0; iCount < listModelCell.size(); iCount++) {

            ModelCell modelCell = listModelCell.get(iCount);

            if (iCount + start >= dayWeek && count <= monthMaxDays) {

                // The date is built as dd/MM/yyyy with two-digit day and month, for example
                // "05/03/" followed by the year, which must match the stored date text exactly.
                String formatDate = functions.doubleDigit(count) + "/" + functions.doubleDigit(monthNumber + 1) + "/" + yearNumber;

                double sumIncome = getSum("+", getSql(formatDate));
                double sumExpense = getSum("-", getSql(formatDate));
                // The balance accumulates day by day; for example, with 100 carried in and a day
                // of +30 and -10, the cell shows 120 and the next day starts from 120.
                double balance = remaining + sumIncome - sumExpense;

                calendar.set(yearNumber, monthNumber, count);
                modelCell.setCellData(formatDate, count, sumIncome, sumExpense, balance);
                modelCell.setCalendarDay(true);

                // A value of 1 is Calendar.SUNDAY; such cells get the Sunday style, whatever the
                // week-start setting.
                if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
                    modelCell.setSunday(true);
                }

                if (count == currentDay && monthNumber == monthNow && yearNumber == yearNow) {
                    modelCell.setToday(true);
                }

                remaining = remaining + sumIncome - sumExpense;
                // The day number is stored as 0 here; updateCalendar renumbers the entries from 1
                // afterwards.
                ModelCalendar modelCalendar = new ModelCalendar(selectedAccount, calendarCategory, formatDate, 0, monthNumber, yearNumber, sumIncome, sumExpense, remaining);
                listModelCalendar.add(modelCalendar);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                count = count + 1;

            }

        }

    }

    private void saveAccountSelection(int selection) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("account_selection", selection);
        editor.apply();
    }

    /**
     * Persists the view state so the next onCreateView restores it. The sign saved here is read
     * back by getCursor as "agenda_sign", so this must run after updateControls has derived
     * calendarSign.
     */
    private void saveChanges() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("agenda_number_month", calendarMonth);
        editor.putInt("agenda_number_year", calendarYear);
        editor.putString("agenda_name_month", calendarMonthName);
        editor.putString("agenda_sign", calendarSign);
        editor.putInt("agenda_type", calendarStyle);
        editor.putBoolean("agenda_show_expense", showExpense);
        editor.putBoolean("agenda_show_income", showIncome);

        editor.putString("agenda_category", calendarCategory);

        editor.apply();

    }

    /**
     * A non-empty name makes that account the only one selected and rebuilds Currency, so
     * formatting can follow the new selection. Either way, the title is then read back from the
     * database selection and the month is recomputed.
     */
    private void setAccount(String nAccount) {

        if (!nAccount.isEmpty()) {

            database.unSelectAllAccounts();
            database.selectAccount(nAccount);
            currency = new Currency(context);

        }

        selectedAccount = functions.getSelectedAccounts(database);
        setTextSelectedAccount(selectedAccount);

        update();

    }

    /**
     * Cuts the title to getMaxLength characters and adds "..."; for example, with a maximum of 10
     * a 12-character name shows its first 10 characters plus "...". A name of exactly the maximum
     * length also gets the ellipsis.
     */
    private void setTextSelectedAccount(String textAccount) {

        if (textAccount.length() >= functions.getMaxLength()) {
            textAccount = textAccount.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(textAccount);
        } else {
            textSelectedAccount.setText(textAccount);
        }

    }

    /**
     * Applies the given visibility values to the income and expense labels of all 42 cells,
     * including cells outside the month.
     */
    private void show(int income, int expense) {

        for (ModelCell modelCell : listModelCell) {
            modelCell.showIncome(income);
            modelCell.showExpense(expense);
        }

    }

    /**
     * Offers categories for the current sign and the first selected account. If none exist, it
     * shows the create-categories dialog instead. A choice sets calendarCategory and recomputes
     * the month.
     */
    private void showDialogCategories() {

        String firstSelectedAccount = database.getFirstSelectedAccount();
        List<ModelCategories> listModelCategories = database.getListRowCategories(calendarCategory, calendarSign, firstSelectedAccount, true);

        if (!listModelCategories.isEmpty()) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(context, functions.isTablet(), listModelCategories);
            listView.setAdapter(adapter);

            // Event: Click to apply selected category.
            listView.setOnItemClickListener((parent, view, position, id) -> {

                ModelCategories modelCategories = listModelCategories.get(position);
                calendarCategory = modelCategories.getCategory();

                spinnerCategories.setText(calendarCategory);
                update();

                dialog.dismiss();

            });

        } else {

            customDialog.showDialogCreateCategories(selectedAccount);

        }

    }

    /**
     * Requires a license. It shows the movements of the tapped day, filtered by the toggles and
     * category, with the cell's balance as the total. Export writes the buffers that
     * createDetailsFromCell filled just before. If a record was tapped, closing the dialog
     * recomputes the month.
     */
    private void showDialogDetailFromCell(String date, double balance) {

        if (!purchaseManager.isLicensed()) {
            customDialog.showDialogLicenseRequired();
            return;
        }

        isCellEdited = false;
        final int MAX_LINES = 5;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, MAX_LINES);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        textTotal.setText(currency.format(balance));

        //Completion: Currency used
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        // When the currency symbol is hidden, the ISO code is shown so the amounts are not
        // ambiguous.
        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(context.getString(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        Cursor cursor = createDetailsFromCell(date);
        AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, 0, true);
        listView.setAdapter(adapterList);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            isCellEdited = true;
            editRecords(view, adapterList, id, textTotal);
        });

        if (cursor.getCount() == 0) {
            buttonExport.setEnabled(false);
        }

        buttonExport.setOnClickListener(v -> {
            String finalDate = functions.getCompleteDate(date);
            new FileShare(context).setFileExcelAgendaDetail2(finalDate, listCSV, listExport);
        });

        buttonClose.setOnClickListener(v -> {
            if (isCellEdited) {
                update();
            }
            dialog.dismiss();
        });

    }

    /**
     * The list version differs from the cell version. It queries all movements of the selected
     * accounts on that date, without the sign or category filter, and exports straight from the
     * cursor. The cursor stays open for export and is closed only by the Close button.
     */
    private void showDialogDetailFromList(String date, double balance) {

        if (!purchaseManager.isLicensed()) {
            customDialog.showDialogLicenseRequired();
            return;
        }

        isListEdited = false;
        final int MAX_LINES = 5;
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, MAX_LINES);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        textTotal.setText(currency.format(balance));

        //Completion: Currency used
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            textCurrencyUsed.setText(context.getString(R.string.currency_used) + " " + currency.getIsoCode());
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        String sql = database.getSqlAccounts();
        sql = sql + " AND date='" + date + "'";
        Cursor cursor = database.getCursorWhere("table_movements", "*", sql, "");
        AdapterList adapterList = new AdapterList(context, cursor, database, functions, currency, 0, true);
        listView.setAdapter(adapterList);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            isListEdited = true;
            editRecords(view, adapterList, id, textTotal);
        });

        if (cursor.getCount() == 0) {
            buttonExport.setEnabled(false);
        }

        buttonExport.setOnClickListener(v -> {
            String finalDate = functions.getCompleteDate(date);
            new FileShare(context).setFileExcelAgendaDetail1(finalDate, cursor);
        });

        buttonClose.setOnClickListener(v -> {
            if (isListEdited) {
                update();
            }
            cursor.close();
            dialog.dismiss();
        });

    }

    /**
     * The tapped position maps to a month number by adding 1, so the months array must be in
     * calendar order. The year does not change.
     */
    private void showDialogMonths() {

        String currentMonth = textMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> listMonths = getMonths();
        ListView listView = functions.createListToChoose(dialog, currentMonth, listMonths);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            calendarMonth = position + 1;
            calendarMonthName = listMonths.get(position);
            String value = calendarMonthName + ", " + calendarYear;
            textMonth.setText(value);

            update();
            dialog.dismiss();

        });

    }

    /**
     * The adapter list ends with two extra entries: the last selects all accounts and the one
     * before it opens the multi-selection dialog. Every other position is a single account.
     */
    private void showPopupAccounts(View anchor) {

        List<ModelAccounts> listModelAccounts = functions.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchor);
        ListView listView = new ListView(context);
        AdapterAccountsSelection adapterMenu = new AdapterAccountsSelection(context, functions.isTablet(), listModelAccounts);
        listView.setAdapter(adapterMenu);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            popupWindow.dismiss();

            if (position == listModelAccounts.size() - 1) {

                //All accounts
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                database.selectAllAccounts();
                setAccount("");

            } else if (position == listModelAccounts.size() - 2) {

                //Multiple accounts
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();

            } else {

                //By one account
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                ModelAccounts account = listModelAccounts.get(position);
                String name = account.getAccount();
                setAccount(name);

            }

        });

        customDialog.displayPopup(popupWindow, anchor, listView);

    }

    /**
     * Recomputes and redraws the whole month. Cells and listModelCalendar are cleared first
     * because readingDatabase only appends and fills in-month cells; without clearing, stale days
     * would remain.
     */
    private void update() {

        layoutCalendar.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);

        for (ModelCell modelCell : listModelCell) {
            modelCell.clear();
        }

        listModelCalendar.clear();

        updateNameMonth();
        readingDatabase();

        // These visibility changes are provisional: updateControls, which runs next, hides the
        // grid again when the list style is active.
        layoutCalendar.setVisibility(View.VISIBLE);
        layoutProgress.setVisibility(View.GONE);

        updateCalendar();
        updateControls();
        saveChanges();

    }

    /**
     * Styles each cell and shows its text. Cells outside the month are blanked, and zero income or
     * expense is shown as an empty string instead of a formatted 0. The Sunday and today styles
     * are applied after the normal style so they override it.
     */
    private void updateCalendar() {

        for (ModelCell modelCell : listModelCell) {

            if (modelCell.isCalendarDay()) {

                modelCell.setCellNormal();

                if (modelCell.isSunday()) {
                    modelCell.setCellSunday();
                }

                if (modelCell.isToday()) {
                    modelCell.setCellToday();
                }

                double income = modelCell.getIncome();
                double expense = modelCell.getExpense();

                String day = String.valueOf(modelCell.getDay());
                String nIncome = income > 0 ? currency.format(income) : "";
                String nExpense = expense > 0 ? currency.format(expense) : "";
                String nBalance = currency.format(modelCell.getBalance());

                modelCell.updateCellData(day, nIncome, nExpense, nBalance);

            } else {

                modelCell.setCellUnused();
                modelCell.updateCellData("", "", "", "");

            }

        }

        // Sets day numbers 1 to n in list order; listModelCalendar holds only in-month days in
        // ascending order, so each number equals the day of the month.
        int iCount = 0;
        for (int i = 0; i < listModelCalendar.size(); i++) {
            ModelCalendar modelCalendar = listModelCalendar.get(i);
            modelCalendar.setDay(iCount + 1);
            iCount++;
        }

        // A new adapter is made on every update, which replaces the one readingDatabase may have
        // notified.
        adapter = new AdapterCalendar(context, functions, currency, listModelCalendar);
        listBalance.setAdapter(adapter);

    }

    /**
     * Derives calendarSign and the enabled state of the category picker from the two toggles: "*"
     * with the picker off when both or neither are on, and "+" or "-" with the picker on when only
     * one is on. When both are on, the category is also reset to "all".
     */
    private void updateControls() {

        calendarSign = "*";
        imageIncome.setImageResource(R.drawable.simple_income_white);
        imageExpense.setImageResource(R.drawable.simple_expense_white);

        spinnerCategories.setText(calendarCategory);
        spinnerCategories.setEnabled(false);

        if (calendarStyle == STYLE_CALENDAR) {

            imageList.setImageResource(R.drawable.simple_agenda_list_white);
            layoutList.setVisibility(View.GONE);
            layoutCalendar.setVisibility(View.VISIBLE);
            imageShare.setVisibility(View.GONE);

            imageIncome.setVisibility(View.VISIBLE);
            imageExpense.setVisibility(View.VISIBLE);
            spinnerCategories.setVisibility(View.VISIBLE);

        } else {

            imageList.setImageResource(R.drawable.simple_agenda_white);
            layoutList.setVisibility(View.VISIBLE);
            layoutCalendar.setVisibility(View.GONE);
            spinnerCategories.setVisibility(View.INVISIBLE);

            imageShare.setVisibility(View.VISIBLE);

            imageIncome.setVisibility(View.INVISIBLE);
            imageExpense.setVisibility(View.INVISIBLE);

        }

        int textColor = theme.getTextColor();
        theme.changeDrawableColor(imageList, textColor);
        theme.changeDrawableColor(imageShare, textColor);
        theme.changeDrawableColor(imageIncome, textColor);
        theme.changeDrawableColor(imageExpense, textColor);

        if (showIncome && showExpense) {

            calendarCategory = context.getString(R.string.all);
            spinnerCategories.setText(calendarCategory);
            imageIncome.setImageResource(R.drawable.simple_income_enabled);
            imageExpense.setImageResource(R.drawable.simple_expense_enabled);
            // STYLE_CALENDAR is 0, the same value as View.VISIBLE, so both labels are shown. When
            // both toggles are off, no show call is made and the cells keep their previous label
            // visibility.
            show(STYLE_CALENDAR, STYLE_CALENDAR);

        } else {

            if (showIncome) {

                calendarSign = "+";
                imageIncome.setImageResource(R.drawable.simple_income_enabled);
                spinnerCategories.setEnabled(true);
                show(View.VISIBLE, View.INVISIBLE);

            }

            if (showExpense) {

                calendarSign = "-";
                imageExpense.setImageResource(R.drawable.simple_expense_enabled);
                spinnerCategories.setEnabled(true);
                show(View.INVISIBLE, View.VISIBLE);

            }

        }

    }

    /**
     * Sets the month label as "month name, year". A month outside 1 to 12, for example from a bad
     * stored preference, leaves the label empty.
     */
    private void updateNameMonth() {

        String month;

        if (calendarMonth >= 1 && calendarMonth <= 12) {

            month = functions.getElementFromResource(calendarMonth - 1, R.array.months);
            month = month + ", " + calendarYear;

        } else {

            month = "";

        }

        Log.i(TAG, "month: " + month);
        textMonth.setText(month);

    }

    /**
     * The host must be an Activity, since the context is cast to one here and used later for the
     * inflater and transitions.
     */
    @Override
    public void onAttach(@NonNull Context context) {

        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The order matters below: every helper and the preferences must exist before
        // createCalendar runs at the end, and the month and year defaults come from the current
        // date when nothing is stored yet.
        view = inflater.inflate(R.layout.fragment_agenda, container, false);

        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        theme = new Theme(context, view);

        database = new Database(context);

        selectedAccount = functions.getSelectedAccounts(database);
        preferences = functions.getSharedPreferences();

        calendarMonthName = preferences.getString("agenda_name_month", functions.getMonthName(functions.getDate()));
        calendarMonth = preferences.getInt("agenda_number_month", functions.getMonthInteger(functions.getDate()));
        calendarYear = preferences.getInt("agenda_number_year", functions.getYearInteger(functions.getDate()));
        calendarSign = preferences.getString("agenda_sign", "*");
        calendarStyle = preferences.getInt("agenda_type", STYLE_CALENDAR);

        showExpense = preferences.getBoolean("agenda_show_expense", true);
        showIncome = preferences.getBoolean("agenda_show_income", true);

        //All
        calendarCategory = preferences.getString("agenda_category", context.getString(R.string.all));

        //Clear the report dates.
        preferences.edit().putString("first_date", "").apply();
        preferences.edit().putString("last_date", "").apply();

        //Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Objects.requireNonNull(activity);
        activity.setSupportActionBar(toolbar);
        toolbar.getMenu().clear();

        //Option: Accounts
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));

        //Title: Selected accounts
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(selectedAccount);

        //Layouts
        theme.setLayoutMain(R.id.layoutMain);
        layoutCalendar = view.findViewById(R.id.layoutCalendar);
        layoutList = view.findViewById(R.id.layoutList);
        layoutProgress = view.findViewById(R.id.layoutProgress);

        //ListView: balances
        final int MAX_LINES = 5;
        listBalance = theme.setListView(R.id.listBalances, MAX_LINES);

        //Event: Open details
        listBalance.setOnItemClickListener((parent, view, position, id) -> {

            ModelCalendar modelCalendar = listModelCalendar.get(position);
            String date = modelCalendar.getDate();
            double balance = modelCalendar.getDayBalance();

            showDialogDetailFromList(date, balance);

        });

        //ImageButtons
        ImageButton buttonScrollLeft = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton buttonScrollRight = theme.setImageButtonCell(R.id.buttonRight);

        //Text: Month
        textMonth = theme.setCellSunday(R.id.textMonth);

        //Image buttons: Toolbar
        imageList = theme.setImageButtonToolbar(R.id.imageList);
        imageShare = theme.setImageButtonToolbar(R.id.imageShare);
        imageIncome = theme.setImageButtonToolbar(R.id.imageIncome);
        imageExpense = theme.setImageButtonToolbar(R.id.imageExpense);

        //Spinner
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);

        imageList.setImageResource(R.drawable.simple_agenda_list_white);
        imageShare.setImageResource(R.drawable.simple_share_white);
        spinnerCategories.setText(calendarCategory);

        //Event: Go to the previous month
        buttonScrollLeft.setOnClickListener(v -> go(AGENDA_GO_LEFT));

        //Event: Go to the next month
        buttonScrollRight.setOnClickListener(v -> go(AGENDA_GO_RIGHT));

        //Event: Select month
        textMonth.setOnClickListener(v -> showDialogMonths());

        //Event: List/Calendar
        imageList.setOnClickListener(v -> {
            calendarStyle = (calendarStyle == STYLE_CALENDAR) ? STYLE_LINEAR : STYLE_CALENDAR;
            updateControls();
            saveChanges();
        });

        //Event: Share
        imageShare.setOnClickListener(v -> {

            if (purchaseManager.isLicensed()) {
                createListToExport();
                String currentMonth = textMonth.getText().toString();
                new FileShare(context).setFileExcelFromAgenda(currentMonth, listCSV, listExport);
            } else {
                customDialog.showDialogLicenseRequired();
            }

        });

        //Event: Show income
        imageIncome.setOnClickListener(v -> {
            showIncome = !showIncome;
            update();
        });

        //Event: Show expense
        imageExpense.setOnClickListener(v -> {
            showExpense = !showExpense;
            update();
        });

        //Event: Choose categories
        spinnerCategories.setOnClickListener(v -> showDialogCategories());

        createCalendar();

        return view;

    }

    /**
     * Refreshes the month on each resume. It then points the ActivityMain action buttons at this
     * fragment, according to "floating_button": 1 wires the single floating button to open the add
     * screen at its last page, and 2 wires the three buttons for income, expense and transfer.
     */
    @Override
    public void onResume() {

        super.onResume();
        update();

        new SetAnalytics(context);
        final int DEFAULT_BUTTON = 1;
        int buttonSelected = preferences.getInt("floating_button", DEFAULT_BUTTON);

        if (buttonSelected == DEFAULT_BUTTON) {

            ActivityMain.floatingActionButton.setOnClickListener(v -> {

                ActivityMain.actionMenu.close(true);
                changeActivity(LAST_FRAGMENT);

            });

        }

        final int THREE_BUTTONS = 2;
        if (buttonSelected == THREE_BUTTONS) {

            ActivityMain.buttonAddIncome.setOnClickListener(v -> {

                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_INCOME);

            });

            ActivityMain.buttonAddExpense.setOnClickListener(v -> {

                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_EXPENSE);

            });

            ActivityMain.buttonTransfer.setOnClickListener(v -> {

                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_TRANSFER);

            });

        }

    }

}
