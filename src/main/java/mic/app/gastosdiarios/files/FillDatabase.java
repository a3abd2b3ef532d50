/*
 * Seeds the app's database with a fixed set of sample budgets and movements. The constructor reads
 * account and category names from resources and registers categories for two accounts.
 * executeOnBackground then runs on a worker thread, and only when table_movements is empty, writes
 * three budgets and a batch of dated income and expense movements for the current month and the
 * two previous years. Every movement goes through writeMovement, which drops impossible calendar
 * dates, fills derived date columns and a random detail text, then inserts the row. A
 * non-cancelable progress dialog stays up meanwhile, and the outcome is reported by a toast posted
 * back to the main thread.
 */
package mic.app.gastosdiarios.files;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;

/**
 * The db and finish fields are written only by the worker task of executeOnBackground, so the
 * private writers below depend on being called from inside that task.
 */
public class FillDatabase {

    private static final String TAG = "FILL_DATABASE";
    private final Context context;
    private final Functions functions;
    private final Database database;
    /**
     * Expense category names in resource order; the generators index it up to 8, so the resource
     * array needs at least nine entries.
     */
    private final List<String> listExpenses;
    /**
     * Account names come from string resources and are stored as-is in the account column of each
     * row.
     */
    private final String accountCash;
    private final String accountCard;
    private final String accountSavings;
    /**
     * Read once in the constructor, so every generated movement carries the same time string no
     * matter when it is written.
     */
    private final String time;
    /**
     * Category name used for every income movement, whichever account receives it.
     */
    private final String income;
    /**
     * Created and shown on the calling thread, and dismissed later from the callback posted to the
     * main looper.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the worker task in executeOnBackground assigns it; writeMovement inserts through
     * it, so calling any of the set methods before that would throw a NullPointerException.
     */
    private SQLiteDatabase db;
    /**
     * Set on the worker thread and read in the main-thread callback to choose the toast: true
     * means seeding ran, false means the table already held movements.
     */
    private boolean finish;

    /**
     * Besides reading names, the constructor writes to storage: it asks Database to create
     * categories for the card and savings accounts, so constructing this class changes stored data
     * even if executeOnBackground is never called.
     */
    public FillDatabase(Context context) {
        this.context = context;
        functions = new Functions(context);
        database = new Database(context);

        accountCash = context.getString(R.string.cash);
        accountCard = context.getString(R.string.account_name_01);
        accountSavings = context.getString(R.string.account_name_02);
        time = functions.getTime();
        income = context.getString(R.string.sales);
        listExpenses = functions.getListFromResource(R.array.categories_expense);

        database.createCategories(accountCard);
        database.createCategories(accountSavings);
    }

    /**
     * Writes three budgets, all on the cash account, for the expense categories at positions 2, 3
     * and 7 of categories_expense; the remaining arguments are fixed literals passed straight to
     * Database.writeBudget.
     */
    private void createBudgets() {
        String category;

        // Categories here are looked up by index through getElementFromResource rather than from
        // listExpenses, though both read R.array.categories_expense.
        category = functions.getElementFromResource(2, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 3, 0.0, 1400.00,
                "", "", false);

        category = functions.getElementFromResource(3, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 4, 0.0, 1200.00,
                "", "", false);

        category = functions.getElementFromResource(7, R.array.categories_expense);
        database.writeBudget(0, accountCash, category, 4, 0.0, 850.00,
                "", "", false);

    }

    /**
     * Picks a random field among those reflection reports on R.string and returns its resolved
     * text, or an empty string when the field's value can't be read.
     */
    private String getDetailRandom() {
        Random rand = new Random();
        int id;
        String detail = "";
        Field[] fields = R.string.class.getFields();
        // nextInt(bound) returns 0 to bound-1, so with fields.length - 1 as the bound the index
        // runs from 0 to length-2; with 50 fields, indices 0 to 48 can be chosen and the last
        // field in the array never is.
        int n = rand.nextInt(fields.length - 1);
        try {
            // R.string fields are static int resource ids, and getInt ignores the receiver
            // argument for a static field, so passing the class object here is harmless.
            id = fields[n].getInt(R.string.class);
            detail = context.getString(id);
        } catch (IllegalAccessException e) {
            Log.i(TAG, "error: " + e.getMessage());
        }

        return detail;
    }

    /**
     * Returns true only when the day, month and year that Functions parses from the date string
     * form a real calendar date.
     */
    private boolean isValid(String date) {
        boolean valid;
        int year = functions.getYearInteger(date);
        int month = functions.getMonthInteger(date);
        int day = functions.getDayInteger(date);
        try {
            Calendar calendar = Calendar.getInstance();
            // Non-lenient mode makes out-of-range fields an error instead of rolling them over; a
            // lenient calendar would turn day 30 of February into a March date and report it as
            // valid.
            calendar.setLenient(false);
            // Calendar months are zero-based, hence month - 1: a parsed month of 2 becomes index
            // 1, February.
            calendar.set(year, month - 1, day);
            // set() only stores the fields; validation happens when getTime() recomputes the
            // instant, which throws IllegalArgumentException for an impossible combination, caught
            // below as invalid.
            calendar.getTime();
            valid = true;
        } catch (Exception e) {
            valid = false;
            Log.i(TAG, "date: " + day + "/" + month + "/" + year);
        }

        return valid;
    }

    /**
     * Writes a fixed month of expenses for the given two-digit month and year: two passes over
     * days 01 to 30 on cash and card, plus six savings entries on days 25 to 30, 66 calls in all.
     * Day 31 is never used. In a 28-day February, writeMovement skips days 29 and 30 in both
     * passes and in the savings set, so 60 rows are written.
     */
    private void setMonthExpenses(String month, String year) {
        // Indices into listExpenses reach 7 in this method, so the category list needs at least
        // eight entries for it to run.
        writeMovement(accountCash, listExpenses.get(2), "50", "-",
                "01/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-",
                "02/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "500", "-",
                "03/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "250", "-",
                "04/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "50", "-",
                "05/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(3), "500", "-",
                "06/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "50", "-",
                "07/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-",
                "08/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(3), "550", "-",
                "09/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(2), "500", "-",
                "10/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "543", "-",
                "11/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-",
                "12/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "450", "-",
                "13/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(1), "10", "-",
                "14/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "150", "-",
                "15/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "250", "-",
                "16/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "990", "-",
                "17/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "650", "-",
                "18/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(3), "150", "-",
                "19/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "350", "-",
                "20/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(2), "250", "-",
                "21/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(3), "750", "-",
                "22/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(2), "150", "-",
                "23/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "550", "-",
                "24/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(2), "350", "-",
                "25/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "789", "-",
                "26/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(3), "450", "-",
                "27/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "350", "-",
                "28/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(2), "250", "-",
                "29/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "567", "-",
                "30/" + month + "/" + year, time);

        // Second pass over the same days, so each day from 01 to 30 receives two expense movements
        // in addition to any savings entry.
        writeMovement(accountCash, listExpenses.get(0), "50", "-",
                "01/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "950", "-",
                "02/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(6), "500", "-",
                "03/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(7), "250", "-",
                "04/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "550", "-",
                "05/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "500", "-",
                "06/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(6), "50", "-",
                "07/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(7), "150", "-",
                "08/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(4), "250", "-",
                "09/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "900", "-",
                "10/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(6), "150", "-",
                "11/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-",
                "12/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(4), "420", "-",
                "13/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "950", "-",
                "14/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-",
                "15/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(7), "250", "-",
                "16/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "1500", "-",
                "17/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "990", "-",
                "18/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(0), "150", "-",
                "19/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(7), "350", "-",
                "20/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(5), "2500", "-",
                "21/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(1), "10", "-",
                "22/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(6), "150", "-",
                "23/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(7), "550", "-",
                "24/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(4), "630", "-",
                "25/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(0), "150", "-",
                "26/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(6), "450", "-",
                "27/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(7), "350", "-",
                "28/" + month + "/" + year, time);
        writeMovement(accountCard, listExpenses.get(5), "2500", "-",
                "29/" + month + "/" + year, time);
        writeMovement(accountCash, listExpenses.get(1), "15", "-",
                "30/" + month + "/" + year, time);

        // Savings movements use fractional amounts; like every amount here they are passed as
        // strings and stored unchanged in the amount column.
        writeMovement(accountSavings, listExpenses.get(2), "350.25", "-",
                "25/" + month + "/" + year, time);
        writeMovement(accountSavings, listExpenses.get(4), "1500.44", "-",
                "26/" + month + "/" + year, time);
        writeMovement(accountSavings, listExpenses.get(3), "450.17", "-",
                "27/" + month + "/" + year, time);
        writeMovement(accountSavings, listExpenses.get(2), "350.56", "-",
                "28/" + month + "/" + year, time);
        writeMovement(accountSavings, listExpenses.get(2), "677.99", "-",
                "29/" + month + "/" + year, time);
        writeMovement(accountSavings, listExpenses.get(4), "150.81", "-",
                "30/" + month + "/" + year, time);
    }

    /**
     * Writes 46 cash income movements over days 01 to 30 of the given month, with some days
     * receiving two or three. In a 28-day February the entries on days 29 and 30 are skipped,
     * leaving 44.
     */
    private void setMonthIncomes(String month, String year) {
        writeMovement(accountCash, income, "3800", "+",
                "01/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1700", "+",
                "01/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1200", "+",
                "02/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2500", "+",
                "03/" + month + "/" + year, time);
        writeMovement(accountCash, income, "3560", "+",
                "03/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "04/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1600", "+",
                "05/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "06/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2280", "+",
                "06/" + month + "/" + year, time);
        writeMovement(accountCash, income, "600", "+",
                "07/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1200", "+",
                "08/" + month + "/" + year, time);
        writeMovement(accountCash, income, "400", "+",
                "09/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1100", "+",
                "10/" + month + "/" + year, time);
        writeMovement(accountCash, income, "500", "+",
                "11/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "12/" + month + "/" + year, time);
        writeMovement(accountCash, income, "700", "+",
                "13/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2790", "+",
                "13/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1300", "+",
                "14/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "15/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1300", "+",
                "16/" + month + "/" + year, time);
        writeMovement(accountCash, income, "400", "+",
                "17/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2650", "+",
                "17/" + month + "/" + year, time);
        writeMovement(accountCash, income, "500", "+",
                "18/" + month + "/" + year, time);
        writeMovement(accountCash, income, "5750", "+",
                "18/" + month + "/" + year, time);
        writeMovement(accountCash, income, "600", "+",
                "19/" + month + "/" + year, time);
        writeMovement(accountCash, income, "8900", "+",
                "19/" + month + "/" + year, time);
        writeMovement(accountCash, income, "700", "+",
                "20/" + month + "/" + year, time);
        writeMovement(accountCash, income, "500", "+",
                "20/" + month + "/" + year, time);
        writeMovement(accountCash, income, "400", "+",
                "20/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "21/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2840", "+",
                "21/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1860", "+",
                "21/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1900", "+",
                "22/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "23/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1500", "+",
                "23/" + month + "/" + year, time);
        writeMovement(accountCash, income, "3400", "+",
                "23/" + month + "/" + year, time);
        writeMovement(accountCash, income, "900", "+",
                "24/" + month + "/" + year, time);
        writeMovement(accountCash, income, "4960", "+",
                "24/" + month + "/" + year, time);
        writeMovement(accountCash, income, "2780", "+",
                "24/" + month + "/" + year, time);
        writeMovement(accountCash, income, "600", "+",
                "25/" + month + "/" + year, time);
        writeMovement(accountCash, income, "6580", "+",
                "25/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "26/" + month + "/" + year, time);
        writeMovement(accountCash, income, "500", "+",
                "27/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1300", "+",
                "28/" + month + "/" + year, time);
        writeMovement(accountCash, income, "1200", "+",
                "29/" + month + "/" + year, time);
        writeMovement(accountCash, income, "800", "+",
                "30/" + month + "/" + year, time);
    }

    /**
     * Writes one expense for each of the first three expense categories on day 01 of every month
     * of the given year, 36 movements in all; day 01 always exists, so none are skipped.
     */
    private void setTrends(String year) {
        String category1 = listExpenses.get(0);
        String category2 = listExpenses.get(1);
        String category3 = listExpenses.get(2);

        writeMovement(accountCash, category1, "1516", "-",
                "01/01/" + year, time);
        writeMovement(accountCash, category2, "3819", "-",
                "01/01/" + year, time);
        writeMovement(accountCash, category3, "3474", "-",
                "01/01/" + year, time);

        writeMovement(accountCash, category1, "623", "-",
                "01/02/" + year, time);
        writeMovement(accountCash, category2, "4450", "-",
                "01/02/" + year, time);
        writeMovement(accountCash, category3, "2739", "-",
                "01/02/" + year, time);

        writeMovement(accountCash, category1, "697", "-",
                "01/03/" + year, time);
        writeMovement(accountCash, category2, "5646", "-",
                "01/03/" + year, time);
        writeMovement(accountCash, category3, "5081", "-",
                "01/03/" + year, time);

        writeMovement(accountCash, category1, "1529", "-",
                "01/04/" + year, time);
        writeMovement(accountCash, category2, "6452", "-",
                "01/04/" + year, time);
        writeMovement(accountCash, category3, "3600", "-",
                "01/04/" + year, time);

        writeMovement(accountCash, category1, "554", "-",
                "01/05/" + year, time);
        writeMovement(accountCash, category2, "7702", "-",
                "01/05/" + year, time);
        writeMovement(accountCash, category3, "3821", "-",
                "01/05/" + year, time);

        writeMovement(accountCash, category1, "1005", "-",
                "01/06/" + year, time);
        writeMovement(accountCash, category2, "5875", "-",
                "01/06/" + year, time);
        writeMovement(accountCash, category3, "2700", "-",
                "01/06/" + year, time);

        writeMovement(accountCash, category1, "2738", "-",
                "01/07/" + year, time);
        writeMovement(accountCash, category2, "5289", "-",
                "01/07/" + year, time);
        writeMovement(accountCash, category3, "2780", "-",
                "01/07/" + year, time);

        writeMovement(accountCash, category1, "2318", "-",
                "01/08/" + year, time);
        writeMovement(accountCash, category2, "4989", "-",
                "01/08/" + year, time);
        writeMovement(accountCash, category3, "1981", "-",
                "01/08/" + year, time);

        writeMovement(accountCash, category1, "3183", "-",
                "01/09/" + year, time);
        writeMovement(accountCash, category2, "5550", "-",
                "01/09/" + year, time);
        writeMovement(accountCash, category3, "2504", "-",
                "01/09/" + year, time);

        writeMovement(accountCash, category1, "1233", "-",
                "01/10/" + year, time);
        writeMovement(accountCash, category2, "6912", "-",
                "01/10/" + year, time);
        writeMovement(accountCash, category3, "4332", "-",
                "01/10/" + year, time);

        writeMovement(accountCash, category1, "2760", "-",
                "01/11/" + year, time);
        writeMovement(accountCash, category2, "1878", "-",
                "01/11/" + year, time);
        writeMovement(accountCash, category3, "2002", "-",
                "01/11/" + year, time);

        writeMovement(accountCash, category1, "3875", "-",
                "01/12/" + year, time);
        writeMovement(accountCash, category2, "2760", "-",
                "01/12/" + year, time);
        writeMovement(accountCash, category3, "2360", "-",
                "01/12/" + year, time);
    }

    /**
     * Adds one cash expense in category index 5 on day 01 of each month, 12 movements, alongside
     * whatever else falls on those days.
     */
    private void setYearExpenses(String year) {
        writeMovement(accountCash, listExpenses.get(5), "3000", "-",
                "01/01/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "1750", "-",
                "01/02/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "2800", "-",
                "01/03/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "1000", "-",
                "01/04/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "2300", "-",
                "01/05/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "7500", "-",
                "01/06/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "2800", "-",
                "01/07/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "3900", "-",
                "01/08/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "3000", "-",
                "01/09/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "2300", "-",
                "01/10/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "8700", "-",
                "01/11/" + year, time);

        writeMovement(accountCash, listExpenses.get(5), "4500", "-",
                "01/12/" + year, time);
    }

    /**
     * Writes 12 income movements, one on day 01 of each month, spread across the cash, savings and
     * card accounts.
     */
    private void setYearIncomes(String year) {
        writeMovement(accountCash, income, "15000", "+",
                "01/01/" + year, time);

        writeMovement(accountSavings, income, "17500", "+",
                "01/02/" + year, time);

        writeMovement(accountSavings, income, "18000", "+",
                "01/03/" + year, time);

        writeMovement(accountCash, income, "16000", "+",
                "01/04/" + year, time);

        writeMovement(accountSavings, income, "13000", "+",
                "01/05/" + year, time);

        writeMovement(accountCash, income, "17000", "+",
                "01/06/" + year, time);

        writeMovement(accountSavings, income, "8000", "+",
                "01/07/" + year, time);

        writeMovement(accountSavings, income, "9000", "+",
                "01/08/" + year, time);

        writeMovement(accountCash, income, "14000", "+",
                "01/09/" + year, time);

        writeMovement(accountCash, income, "13000", "+",
                "01/10/" + year, time);

        writeMovement(accountCard, income, "25000", "+",
                "01/11/" + year, time);

        writeMovement(accountCash, income, "30000", "+",
                "01/12/" + year, time);
    }

    /**
     * Builds one table_movements row from the arguments plus values derived from the date, and
     * inserts it through the db field, which executeOnBackground must already have set. The time
     * parameter shadows the field, but every caller here passes the field itself.
     */
    private void writeMovement(String account, String category, String amount, String sign,
                               String date, String time) {

        // Dates that don't exist in the month (e.g. 30/02) are skipped
        if (isValid(date)) {
            // date_idx comes from Functions.getDateIdxRandom, using the date and the time index
            // derived from the time string; its result is stored unchanged.
            String timeIdx = functions.getTimeIdx(time);
            String dateIdx = functions.getDateIdxRandom(date, timeIdx);
            ContentValues cv = new ContentValues();
            cv.put("account", account);
            cv.put("category", category);
            cv.put("amount", amount);
            cv.put("sign", sign);
            cv.put("time", time);
            cv.put("date", date);
            cv.put("date_idx", dateIdx);
            // Each breakdown column is derived from the same date string through Functions, which
            // keeps them consistent with the date column of the same row.
            cv.put("day", functions.getDayInteger(date));
            cv.put("week", functions.getWeekInteger(date));
            cv.put("fortnight", functions.getBiweekInteger(date));
            cv.put("month", functions.getMonthInteger(date));
            cv.put("year", functions.getYearInteger(date));
            // Every generated row is written with all three flags false.
            cv.put("transfer", false);
            cv.put("confirmed", false);
            cv.put("selected", false);
            // Each row does its own reflection lookup, so detail texts vary between rows and can
            // be empty when a field's value can't be read.
            cv.put("detail", getDetailRandom());
            // SQLiteDatabase.insert returns -1 when a row is rejected; the result isn't checked,
            // so a rejected row is simply absent.
            db.insert("table_movements", null, cv);
        }
    }

    /**
     * Creates and shows a dialog, so it has to run on a thread that can show one, normally the UI
     * thread. The seeding runs on a new single-thread executor, and the dialog is dismissed from a
     * task posted back to the main looper.
     */
    public void executeOnBackground() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_progress));
        progressDialog.setMessage(context.getString(R.string.message_progress_01));
        // Not cancelable, so the user can't dismiss it before the worker task posts its result.
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Seeding only happens on an empty movements table; otherwise nothing is written and
            // finish becomes false, which selects the other message.
            if (database.isTableEmpty("table_movements")) {
                db = database.getWritableDatabase();
                String date = functions.getDate();
                // Characters 3 and 4 of the date, which in the dd/MM/yyyy layout used by every
                // date string in this class are the two-digit month; they become the month part of
                // the current-month movements.
                String month = date.substring(3, 5);
                try {
                    // Budgets are written before any movement, and they go through the Database
                    // helper, not the db handle.
                    createBudgets();

                    // A single large card expense dated today with category index 8, which is why
                    // categories_expense needs at least nine entries.
                    writeMovement(accountCard, listExpenses.get(8), "45000", "-",
                            functions.getDate(), time);

                    // With current year Y, the current month of Y gets the detailed movements, Y-1
                    // gets trends plus monthly incomes and expenses, and Y-2 gets only the monthly
                    // incomes and expenses. Day 01 of each month in Y-1 therefore holds five
                    // movements: three trend rows, one expense and one income.
                    int year = functions.getYearInteger(functions.getDate());
                    // When every date is valid this path writes 197 movements: 1 for today, 46
                    // month incomes, 66 month expenses, 36 trends and 24 yearly rows for each of
                    // the two previous years. In a 28-day February eight current-month dates are
                    // skipped, giving 189.
                    setMonthIncomes(month, String.valueOf(year));
                    setMonthExpenses(month, String.valueOf(year));
                    setTrends(String.valueOf(year - 1));
                    setYearIncomes(String.valueOf(year - 1));
                    setYearExpenses(String.valueOf(year - 1));
                    setYearIncomes(String.valueOf(year - 2));
                    setYearExpenses(String.valueOf(year - 2));
                } catch (NumberFormatException e) {
                    Log.i(TAG, "error: " + e.getMessage());
                }
                finish = true;
            } else {
                finish = false;
            }

            // Posting through a handler on the main looper moves the toast and the dialog
            // dismissal onto the UI thread, where Android requires view changes to happen.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                if (finish) {
                    functions.toast(R.string.message_toast_01);
                } else {
                    functions.toast(R.string.message_attention_20);
                }
                // Dismissed in both outcomes, after the toast is shown.
                progressDialog.dismiss();
            });
        });
    }
}
