/*
 * Keeps the app's data in SQLite through an SQLiteOpenHelper. It names the tables and columns,
 * builds each table from a ModelField list, seeds default rows, and provides the reads and writes
 * the rest of the app calls. Writes go through save, which inserts when the id is 0 and otherwise
 * updates by _id, or through update, which sets a single column. Reads return Cursors, or lists
 * built from them, and typed getters that fall back to empty or zero. Sums and balances depend on
 * shared state: the selected currency row, the accounts flagged both selected and included in
 * totals, and the "account_selection" preference.
 */
package mic.app.gastosdiarios.files;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelField;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;

/**
 * onCreate only issues CREATE TABLE IF NOT EXISTS, and onUpgrade and onDowngrade both call it. So
 * a version change adds missing tables but never alters or drops existing ones. New columns on
 * existing tables come from verifyColumns instead.
 */
public class Database extends SQLiteOpenHelper {
    /**
     * Used for string and array resources, for toasts in logMessage, and to build a fallback
     * IconFactory.
     */
    private final Context context;
    /**
     * Supplies the current date and time, date parts (day, week, fortnight, month, year), date_idx
     * values, codes and the SharedPreferences that several queries consult.
     */
    private final Functions functions;
    /**
     * Table and column names are concatenated directly into SQL text in many places, so they must
     * stay plain identifiers without quotes or spaces.
     */
    public static final String TABLE_ACCOUNTS = "table_accounts";
    public static final String TABLE_AUTOMATICS = "table_automatics";
    public static final String TABLE_BUDGETS = "table_budgets";
    public static final String TABLE_CARDVIEWS = "table_cardviews";
    public static final String TABLE_CATEGORIES = "table_categories";
    public static final String TABLE_CURRENCIES = "table_currencies";
    public static final String TABLE_MOVEMENTS = "table_movements";
    public static final String TABLE_PREFERENCES = "table_preferences";
    public static final String TABLE_RECORDS = "table_records";

    /**
     * createTable adds this column to every table as INTEGER PRIMARY KEY AUTOINCREMENT. save, and
     * the where clauses built from ids, match rows on it.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_ACCOUNT = "account";
    public static final String FIELD_AMOUNT = "amount";
    public static final String FIELD_BALANCE = "balance";
    public static final String FIELD_BALANCE_INITIAL = "initial_balance";
    public static final String FIELD_BUDGET = "budget";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_DATE_FINAL = "final_date";
    public static final String FIELD_DATE_INITIAL = "initial_date";
    public static final String FIELD_DATE_IDX = "date_idx";
    public static final String FIELD_DAY = "day";
    public static final String FIELD_DETAIL = "detail";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_EXPENSE = "expense";
    public static final String FIELD_FORTNIGHT = "fortnight";
    public static final String FIELD_ICON = "icon";
    public static final String FIELD_INCOME = "income";
    public static final String FIELD_ISO_CODE = "iso_code";
    public static final String FIELD_ID_CARD = "id_card";
    public static final String FIELD_KEY = "key";
    public static final String FIELD_MONTH = "month";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NEGATIVE_MAX = "negative_max";
    public static final String FIELD_NUMBER = "number";
    public static final String FIELD_POSITIVE_MAX = "positive_max";
    public static final String FIELD_PICTURE = "picture";
    public static final String FIELD_CONFIRMED = "confirmed";
    public static final String FIELD_TRANSFER = "transfer";
    public static final String FIELD_PERIOD = "period";
    public static final String FIELD_RATE = "rate";
    public static final String FIELD_SELECTED = "selected";
    public static final String FIELD_SIGN = "sign";
    public static final String FIELD_SHOW = "show";
    public static final String FIELD_SYMBOL = "symbol";
    public static final String FIELD_TIME = "time";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_WEEK = "week";
    public static final String FIELD_YEAR = "year";
    public static final String FIELD_INCLUDE_TOTAL = "include_total";
    public static final String FIELD_TYPE_VALUE = "value_type";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_EACH = "each";
    public static final String FIELD_DATE_NEXT = "next_date";
    public static final String FIELD_REPEAT = "repeat";
    public static final String FIELD_COUNTER = "counter";

    /**
     * Passed as the fields argument of getCursorOrder or getCursorWhere to select every column, so
     * the typed getters can then read columns by name.
     */
    public static final String ALL_FIELDS = "*";

    /**
     * Flag values used in where clauses and inserts. Boolean values put into ContentValues are
     * also stored as 1 or 0, and getBoolean treats only 1 as true.
     */
    private static final int TRUE = 1;
    private static final int FALSE = 0;
    /* Cardviews */
    private static final int CARD_FLOW_RECENT_DAYS = 0;
    private static final int CARD_BALANCE = 1;
    private static final int CARD_BALANCE_REMAINING = 2;
    private static final int CARD_LAST_TEN_RECORDS = 3;
    private static final int CARD_SUMMARY_BY_CATEGORY = 4;
    private static final int CARD_CHART_PIE = 5;
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    /* Selection Accounts */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    /* Budgets */
    private static final int BUDGET_BY_MONTH = 4;
    private static final int MONTHLY = 3;
    /* Default categories */
    private static final int CATEGORY_HIGHWAY = 0, CATEGORY_SALARY = 0;
    private static final int CATEGORY_SALES = 1;
    private static final int CATEGORY_LOAN = 2;
    private static final int CATEGORY_DRINKS = 1, CATEGORY_FUN = 3;
    private static final int CATEGORY_FOOD = 2;
    private static final int CATEGORY_EDUCATION = 4;
    private static final int CATEGORY_FUEL = 5;
    private static final int CATEGORY_HOTEL = 6;
    private static final int CATEGORY_PETS = 7;
    private static final int CATEGORY_MERCHANDISE = 8;
    private static final int CATEGORY_OTHER = 9;
    private static final int CATEGORY_PERSONAL = 10;
    private static final int CATEGORY_TIPS = 11;
    private static final int CATEGORY_RESTAURANT = 12;
    private static final int CATEGORY_CLOTHING = 13;
    private static final int CATEGORY_HEALTH = 14;
    private static final int CATEGORY_TRANSPORT = 15;

    /* Constants */
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_REAL = "REAL";
    public static final String TYPE_TEXT = "TEXT";

    /* Information */
    private static final String TAG = "INFORMATION";
    /**
     * Schema version handed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade on the
     * next open, and onUpgrade only runs onCreate.
     */
    private static final int DATABASE_VERSION = 37;

    /**
     * The file is named "database". SQLiteOpenHelper opens it lazily on the first
     * getReadableDatabase or getWritableDatabase call, not in this constructor.
     */
    public Database(Context context) {
        super(context, "database", null, DATABASE_VERSION);
        this.context = context;
        this.functions = new Functions(context);
    }

    /**
     * Adds one column with ALTER TABLE. An empty value adds the column without a default.
     * Otherwise the value is quoted into a DEFAULT clause, so existing rows read it; for example,
     * value "-" makes every existing movement read "-". value must not be null because isEmpty is
     * called on it. SQL failures, such as the column already existing, go only to logMessage and
     * are not rethrown.
     */
    private void addColumn(SQLiteDatabase database, String table, String name, String type, String value) {
        try {
            if (value.isEmpty()) {
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " " + type);
            } else {
                database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + name + " " + type + " TEXT DEFAULT '" + value + "'");
            }
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Seeds two disabled monthly expense operations on the cash account. Each starts today and has
     * a next date one calendar month ahead. The first uses the category at CATEGORY_FUN with
     * amount 300 and repeat 0; the second uses CATEGORY_FOOD with amount 200 and repeat 12.
     */
    private void createAutomatics() {
        String date = functions.getDate();
        int day = functions.getDayInteger(date);
        int month = functions.getMonthInteger(date);
        int year = functions.getYearInteger(date);
        // Month rollover: month 5 of year Y becomes month 6 of Y, while month 12 of Y becomes
        // month 1 of Y+1. The day is carried over unchanged.
        if (month < 12) {
            month++;
        } else {
            month = 1;
            year++;
        }
        // Assembled in day/month/year order, with slashes between the parts.
        String nextDate = functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
        String account = context.getString(R.string.cash);
        String category = functions.getElementFromResource(CATEGORY_FUN, R.array.categories_expense);
        String title1 = context.getString(R.string.operations_title) + " 1";
        String title2 = context.getString(R.string.operations_title) + " 2";
        String detail = context.getString(R.string.operations_automatic);
        // each is today's day of month, the same number as day above. Both seeded operations get
        // it.
        int each = functions.getDayInteger(date);
        // An id of 0 makes save insert a new row. The operation is stored disabled, with sign "-".
        writeAutomatic(0, title1, MONTHLY, 0, each, false, account, category, 300, "-",
                detail, functions.createCode(), date, nextDate);
        category = functions.getElementFromResource(CATEGORY_FOOD, R.array.categories_expense);
        writeAutomatic(0, title2, MONTHLY, 12, each, false, account, category, 200, "-",
                detail, functions.createCode(), date, nextDate);
    }

    /**
     * Builds "name TYPE, " for each field, cuts the final ", " with size - 2, and prepends the _id
     * key. For example, key TEXT and value TEXT give "CREATE TABLE IF NOT EXISTS table_preferences
     * (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)". IF NOT EXISTS makes repeated
     * calls harmless. AUTOINCREMENT makes SQLite track the table in sqlite_sequence, which
     * getLastId reads.
     */
    private void createTable(SQLiteDatabase database, String table, List<ModelField> fields) {
        StringBuilder columns = new StringBuilder();
        for (ModelField field : fields) {
            columns.append(field.getName()).append(" ").append(field.getType()).append(", ");
        }
        try {
            int size = columns.length();
            // An empty field list leaves the builder empty, and then nothing is executed. This
            // also keeps substring from being called with a negative end.
            if (size > 0) {
                String structure = FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + columns.substring(0, size - 2);
                String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" + structure + ")";
                database.execSQL(sql);
                Log.i(TAG, sql);
            }
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Account rows hold the initial balance, cached income, expense and balance totals, limits,
     * ISO code and conversion rate. They also hold three flags: value_type controls the sign of
     * the initial balance, include_total puts the account in totals, and selected marks it as
     * picked.
     */
    private void createTableAccounts(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DETAIL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_BALANCE_INITIAL, TYPE_REAL));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ICON, TYPE_TEXT));
        fields.add(new ModelField(FIELD_INCOME, TYPE_REAL));
        fields.add(new ModelField(FIELD_EXPENSE, TYPE_REAL));
        fields.add(new ModelField(FIELD_BALANCE, TYPE_REAL));
        fields.add(new ModelField(FIELD_MONTH, TYPE_TEXT));
        fields.add(new ModelField(FIELD_YEAR, TYPE_TEXT));
        fields.add(new ModelField(FIELD_NEGATIVE_MAX, TYPE_TEXT));
        fields.add(new ModelField(FIELD_POSITIVE_MAX, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ISO_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_RATE, TYPE_REAL));
        fields.add(new ModelField(FIELD_INCLUDE_TOTAL, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_TYPE_VALUE, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_ACCOUNTS, fields);
    }

    /**
     * Budget rows: amount holds what was spent (see setTotalSpent) and budget holds the limit,
     * optionally bounded by an initial and final date.
     */
    private void createTableBudgets(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CATEGORY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_PERIOD, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_AMOUNT, TYPE_REAL));
        fields.add(new ModelField(FIELD_BUDGET, TYPE_REAL));
        fields.add(new ModelField(FIELD_DATE_INITIAL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DATE_FINAL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SHOW, TYPE_TEXT));
        fields.add(new ModelField(FIELD_NUMBER, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_BUDGETS, fields);
    }

    /**
     * Cardview rows: id_card holds a CARD_* id, number is the display position, and show is the
     * visibility flag.
     */
    private void createTableCardviews(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ID_CARD, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_NAME, TYPE_TEXT));
        fields.add(new ModelField(FIELD_PERIOD, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SHOW, TYPE_TEXT));
        fields.add(new ModelField(FIELD_NUMBER, TYPE_INTEGER));
        createTable(database, TABLE_CARDVIEWS, fields);
    }

    /**
     * Categories are stored per account and sign, so the same name can appear in several rows.
     * That is why getCategories and getListRowCategories remove duplicate names.
     */
    private void createTableCategories(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CATEGORY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ICON, TYPE_TEXT));
        fields.add(new ModelField(FIELD_NUMBER, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_CATEGORIES, fields);
    }

    private void createTableCurrencies(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ISO_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SYMBOL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ICON, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_CURRENCIES, fields);
    }

    /**
     * day, week, fortnight, month and year are derived from date by writeMovement, so queries can
     * filter on them directly. iso_code is copied from the owning account at write time. date_idx
     * is kept unique through getUniqueDateIdx.
     */
    private void createTableMovements(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CATEGORY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_AMOUNT, TYPE_REAL));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DETAIL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DATE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_TIME, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CONFIRMED, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_TRANSFER, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_DATE_IDX, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DAY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_WEEK, TYPE_TEXT));
        fields.add(new ModelField(FIELD_FORTNIGHT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_MONTH, TYPE_TEXT));
        fields.add(new ModelField(FIELD_YEAR, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_PICTURE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ISO_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_MOVEMENTS, fields);
    }

    /**
     * Plain key/value text pairs. cleanTablePreferences rebuilds this table with two default keys.
     */
    private void createTablePreferences(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_KEY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_VALUE, TYPE_TEXT));
        createTable(database, TABLE_PREFERENCES, fields);
    }

    /**
     * Record rows look like movements but carry a title and no per-period columns.
     */
    private void createTableRecords(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_TITLE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CATEGORY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_AMOUNT, TYPE_REAL));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DETAIL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DATE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DATE_IDX, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_RECORDS, fields);
    }

    /**
     * A null or empty icon name is looked up as "empty_image". The shared ActivityMain.iconFactory
     * is tried first; if reaching it throws NullPointerException, a new IconFactory is built from
     * context and asked instead.
     */
    private int getAccountResource(String nameIcon) {
        if (nameIcon == null || nameIcon.isEmpty()) {
            nameIcon = "empty_image";
        }
        try {
            return ActivityMain.iconFactory.getAccountResource(nameIcon);
        } catch (NullPointerException npe) {
            IconFactory iconFactory = new IconFactory(context);
            return iconFactory.getAccountResource(nameIcon);
        }
    }

    /**
     * Same lookup as getAccountResource, but for category icons, with the same "empty_image"
     * default and the same fallback.
     */
    private int getCategoryResource(String nameIcon) {
        if (nameIcon == null || nameIcon.isEmpty()) {
            nameIcon = "empty_image";
        }
        try {
            return ActivityMain.iconFactory.getCategoryResource(nameIcon);
        } catch (NullPointerException npe) {
            IconFactory iconFactory = new IconFactory(context);
            return iconFactory.getCategoryResource(nameIcon);
        }
    }

    /**
     * Reads only the column list of a SELECT * cursor; getColumnIndex returns -1 when the column
     * is absent. Any exception, for example a missing table, also returns true, so the caller will
     * try to add the column and addColumn only logs if that fails.
     */
    private boolean isColumnNotExist(SQLiteDatabase database, String table, String field) {
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT * FROM " + table, null);
            int index = cursor.getColumnIndex(field);
            cursor.close();
            return (index == -1);
        } catch(Exception e) {
            return true;
        }
    }

    /**
     * The message is shown as a long toast and then written with Log.e. If building or showing the
     * toast throws, for example on a thread without a Looper, Log.e is skipped and only the info
     * line "RuntimeException" is logged.
     */
    private void logMessage(String message) {
        try {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            Log.e(TAG, message);
        } catch (RuntimeException e) {
            Log.i(TAG, "RuntimeException");
        }
    }

    /**
     * Linear scan that compares category names exactly, with case. It returns the index of the
     * first match, or -1 when nothing matches or the list is empty.
     */
    private int search(String category, List<ModelCategories> listCategories) {

        for (int i = 0; i < listCategories.size(); i++) {
            if (listCategories.get(i).getCategory().equals(category)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs only when the table holds more than two rows. It then drops and recreates the table,
     * writes the two default keys, and runs VACUUM so SQLite rebuilds the file without the freed
     * pages.
     */
    public void cleanTablePreferences() {
        Cursor cursor = getCursor("SELECT * FROM " + TABLE_PREFERENCES);

        if (cursor.getCount() > 2) {

            SQLiteDatabase database = getWritableDatabase();
            try {
                database.execSQL("DROP TABLE IF EXISTS '" + TABLE_PREFERENCES + "'");
                createTablePreferences(database);
                // The values are stored as the text "true" and "false", not as 1 and 0.
                writePreference(0, "budget_reduce_period", "true");
                writePreference(0, "week_is_updated", "false");
                database.execSQL("VACUUM");
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(e.getMessage());
            }
        }
    }

    /**
     * getReadableDatabase opens the connection if it is not open yet, and then it is closed. A
     * later getReadableDatabase or getWritableDatabase on this helper opens it again.
     */
    public void closeDatabase() {
        SQLiteDatabase database = getReadableDatabase();
        if (database != null) {
            database.close();
        }
    }

    /**
     * Always writes the cash account, then optionally two sample accounts, and finally marks every
     * row named cash as selected. The positional arguments are: id, name, detail, initial balance,
     * sign, ISO code, rate, icon, income, expense, balance, negative max, positive max, value
     * type, include in totals, selected. getISOCode reads the currencies table, so a currency must
     * already be seeded and selected, as reset does before calling this.
     */
    public void createAccounts(boolean create) {
        String ISOCode = getISOCode();
        String detail1 = context.getString(R.string.account_detail_01);
        writeAccount(0, context.getString(R.string.cash), detail1, 0, "+", ISOCode, 1, "cash", 0, 0, 0, 0, 5000, true, true, true);

        if (create) {
            String account2 = context.getString(R.string.account_name_01);
            String detail2 = "1234-5678-9876-5432";
            // This account has value_type false. getInitialBalance negates the initial balance of
            // such accounts, although here that balance is 0.
            writeAccount(0, account2, detail2, 0, "-", ISOCode, 1, "credicard_blue", 0, 0, 0, 20000, 0, false, true, false);

            String account3 = context.getString(R.string.account_name_02);
            String detail3 = context.getString(R.string.account_detail_02);
            writeAccount(0, account3, detail3, 0, "+", ISOCode, 1, "piggy_bank", 0, 0, 0, 0, 200000, true, true, false);
        }
        selectAccount(context.getString(R.string.cash));
    }

    /**
     * Seeds three budgets against the account_all label. Categories are taken by index from the
     * expense array, the period is BUDGET_BY_MONTH, spent is 0, the limits are 1900, 2500 and
     * 1000, there is no date range, and show is false.
     */
    public void createBudgets() {
        String[] categories = context.getResources().getStringArray(R.array.categories_expense);
        String all = context.getString(R.string.account_all);
        writeBudget(0, all, categories[CATEGORY_FOOD], BUDGET_BY_MONTH, 0, 1900, "", "", false);
        writeBudget(0, all, categories[CATEGORY_FUEL], BUDGET_BY_MONTH, 0, 2500, "", "", false);
        writeBudget(0, all, categories[CATEGORY_HEALTH], BUDGET_BY_MONTH, 0, 1000, "", "", false);
    }

    /**
     * The last argument is the display position 0 to 8, which does not follow the card ids. For
     * example, CARD_BALANCE_REMAINING (id 2) sits at position 5. Four cards are seeded visible.
     */
    public void createCardviews() {
        writeCardview(0, CARD_FLOW_RECENT_DAYS, MONTHLY, "-", false, 0);
        writeCardview(0, CARD_BALANCE, MONTHLY, "-", false, 1);
        writeCardview(0, CARD_BUTTONS_ADD_01, MONTHLY, "-", false, 2);
        writeCardview(0, CARD_BUTTONS_ADD_02, MONTHLY, "-", true, 3);
        writeCardview(0, CARD_BUTTONS_ADD_03, MONTHLY, "-", false, 4);
        writeCardview(0, CARD_BALANCE_REMAINING, MONTHLY, "-", true, 5);
        writeCardview(0, CARD_SUMMARY_BY_CATEGORY, MONTHLY, "-", true, 6);
        writeCardview(0, CARD_LAST_TEN_RECORDS, MONTHLY, "-", true, 7);
        writeCardview(0, CARD_CHART_PIE, MONTHLY, "-", false, 8);
    }

    /**
     * Writes every default expense category and then every default income category for the given
     * account. Nothing checks for existing rows, so a second call for the same account duplicates
     * them.
     */
    public void createCategories(String account) {
        for (ModelCategoryIcon category : getListCategories("-")) {
            writeCategory(0, account, category.getCategory(), category.getIcon(), "-", false);
        }
        for (ModelCategoryIcon category : getListCategories("+")) {
            writeCategory(0, account, category.getCategory(), category.getIcon(), "+", false);
        }
    }

    /**
     * Inserts the fixed currency list, each row with an ISO code, a display symbol and a flag icon
     * name. writeCurrency stores every row unselected, so setISOCode must run afterwards to mark
     * one. Nothing checks for duplicates, so repeated calls add rows again.
     */
    public void createCurrencies() {
        writeCurrency(0, "AED", "\u062f.\u0625", "flag_aed");
        writeCurrency(0, "AKZ", "Kz", "flag_akz");
        writeCurrency(0, "AFS", "Af", "flag_afs");
        writeCurrency(0, "ARS", "$", "flag_ars");
        writeCurrency(0, "AUD", "$", "flag_aud");
        writeCurrency(0, "AZN", "\u043c\u0430\u043d.", "flag_azn");
        writeCurrency(0, "BAM", "KM", "flag_bam");
        writeCurrency(0, "BDT", "\u09f3", "flag_bdt");
        writeCurrency(0, "BGN", "\u043b\u0432.", "flag_bgn");
        writeCurrency(0, "BHD", "\t.\u062f.\u0628", "flag_bhd");
        writeCurrency(0, "BOB", "Bs.", "flag_bob");
        writeCurrency(0, "BTC", "\u0243", "flag_btc");
        writeCurrency(0, "BRL", "R$", "flag_brl");
        writeCurrency(0, "CAD", "C$", "flag_cad");
        writeCurrency(0, "CHF", "Fr.", "flag_chf");
        writeCurrency(0, "CLP", "$", "flag_clp");
        writeCurrency(0, "CNY", "\u00a5", "flag_cny");
        writeCurrency(0, "COP", "$", "flag_cop");
        writeCurrency(0, "CRC", "\u20a1", "flag_crc");
        writeCurrency(0, "CZK", "K\u010d", "flag_czk");
        writeCurrency(0, "DKK", "kr", "flag_dkk");
        writeCurrency(0, "DOP", "RD$", "flag_dop");
        writeCurrency(0, "EGP", "\u062c.\u0645", "flag_egp");
        writeCurrency(0, "EUR", "\u20ac", "flag_eur");
        writeCurrency(0, "GBP", "\u00a3", "flag_gbp");
        writeCurrency(0, "GTQ", "Q", "flag_gtq");
        writeCurrency(0, "HKD", "$", "flag_hkd");
        writeCurrency(0, "HNL", "L", "flag_huf");
        writeCurrency(0, "HRK", "kn", "flag_hrk");
        writeCurrency(0, "HUF", "Ft", "flag_huf");
        writeCurrency(0, "IDR", "Rp", "flag_idr");
        writeCurrency(0, "ILS", "\u20aa", "flag_ils");
        writeCurrency(0, "INR", "\u20b9", "flag_inr");
        writeCurrency(0, "JPY", "\u00a5", "flag_jpy");
        writeCurrency(0, "KES", "KSh", "flag_kes");
        writeCurrency(0, "KRW", "\u20a9", "flag_krw");
        writeCurrency(0, "KWD", "\t\u062f.\u0643", "flag_kwd");
        writeCurrency(0, "KZT", "T", "flag_kzt");
        writeCurrency(0, "MAD", "\u062f\u0631\u0647\u0645", "flag_mad");
        writeCurrency(0, "LBP", "\u0644.\u0644.", "flag_lbp");
        writeCurrency(0, "LKR", "Rs", "flag_lkr");
        writeCurrency(0, "MXN", "$", "flag_mxn");
        writeCurrency(0, "MYR", "RM", "flag_myr");
        writeCurrency(0, "NGN", "\u20a6", "flag_ngn");
        writeCurrency(0, "NIO", "C$", "flag_nio");
        writeCurrency(0, "NOK", "kr", "flag_nok");
        writeCurrency(0, "NZD", "$", "flag_nzd");
        writeCurrency(0, "OMR", "\u0631.\u0639.", "flag_omr");
        writeCurrency(0, "PAB", "$", "flag_pab");
        writeCurrency(0, "PEN", "S/.", "flag_pen");
        writeCurrency(0, "PHP", "\u20b1", "flag_php");
        writeCurrency(0, "PKR", "Rs", "flag_pkr");
        writeCurrency(0, "PLN", "z\u0142", "flag_pln");
        writeCurrency(0, "PYG", "Gs.", "flag_pyg");
        writeCurrency(0, "RON", "lei", "flag_ron");
        writeCurrency(0, "RUB", "\u20bd", "flag_rub");
        writeCurrency(0, "RWF", "R\u20a3", "flag_rwf");
        writeCurrency(0, "SAR", "\u0631.\u0633", "flag_sar");
        writeCurrency(0, "SEK", "kr", "flag_sek");
        writeCurrency(0, "SGD", "$", "flag_sgd");
        writeCurrency(0, "SVC", "\u20a1", "flag_svd");
        writeCurrency(0, "THB", "\u0e3f", "flag_thb");
        writeCurrency(0, "TND", "\u062f.\u062a", "flag_tnd");
        writeCurrency(0, "TRY", "\u20ba", "flag_try");
        writeCurrency(0, "TWD", "$", "flag_twd");
        writeCurrency(0, "TZS", "Tsh", "flag_tzs");
        writeCurrency(0, "UAH", "\u20b4", "flag_uah");
        writeCurrency(0, "USD", "$", "flag_usd");
        writeCurrency(0, "UYU", "$U", "flag_uyu");
        writeCurrency(0, "VEF", "Bs.", "flag_vef");
        writeCurrency(0, "VND", "\u20ab", "flag_vnd");
        writeCurrency(0, "XOF", "CFA", "flag_xof");
        writeCurrency(0, "ZAR", "R", "flag_zar");
    }

    /**
     * Automatic operations keep their schedule in period, each, repeat and counter, and their next
     * run in next_date. counter has no declared default here, so an insert that omits it, as
     * writeAutomatic does, leaves it NULL.
     */
    public void createTableAutomatics(SQLiteDatabase database) {
        List<ModelField> fields = new ArrayList<>();
        fields.add(new ModelField(FIELD_ACCOUNT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_TITLE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_PERIOD, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_EACH, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_REPEAT, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_COUNTER, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_DATE_INITIAL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DATE_NEXT, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CODE, TYPE_TEXT));
        fields.add(new ModelField(FIELD_CATEGORY, TYPE_TEXT));
        fields.add(new ModelField(FIELD_AMOUNT, TYPE_REAL));
        fields.add(new ModelField(FIELD_SIGN, TYPE_TEXT));
        fields.add(new ModelField(FIELD_DETAIL, TYPE_TEXT));
        fields.add(new ModelField(FIELD_ENABLED, TYPE_INTEGER));
        fields.add(new ModelField(FIELD_SELECTED, TYPE_INTEGER));
        createTable(database, TABLE_AUTOMATICS, fields);
    }

    /**
     * Public wrappers for recreating a table on the writable connection, for example after
     * deleteTable.
     */
    public void createTableCardviews() {
        createTableCardviews(getWritableDatabase());
    }

    public void createTableCurrencies() {
        createTableCurrencies(getWritableDatabase());
    }

    public void createTablePreferences() {
        createTablePreferences(getWritableDatabase());
    }

    /**
     * where is raw SQL with no bind arguments, so any literal in it must already be quoted. A null
     * where deletes every row of the table. SQL errors are only logged.
     */
    public void delete(String table, String where) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.delete(table, where, null);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * IF EXISTS turns dropping a missing table into a no-op. The table name is wrapped in single
     * quotes.
     */
    public void deleteTable(String table) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.execSQL("DROP TABLE IF EXISTS '" + table + "'");
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Matches the exact name through a bound argument and returns true if at least one row
     * matches.
     */
    public boolean existAccount(String account) {
        Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, FIELD_ACCOUNT, FIELD_ACCOUNT + "=?", new String[]{account}, FIELD_ACCOUNT);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Same check, but it skips the row with the given _id. An edit of that row can therefore keep
     * its own name without counting as a duplicate.
     */
    public boolean existAccount(String account, int id) {
        Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, FIELD_ACCOUNT, FIELD_ACCOUNT + "=? AND " + FIELD_ID + "!='" + id + "'", new String[]{account}, FIELD_ACCOUNT);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * The bind arguments follow the column order of the selection (account, category, sign), not
     * the order of this method's parameters (category, account, sign).
     */
    public boolean existCategory(String category, String account, String sign) {
        String selection = FIELD_ACCOUNT + "=? AND " + FIELD_CATEGORY + "=? AND " + FIELD_SIGN + "=?";
        Cursor cursor = getCursorWhere(TABLE_CATEGORIES, FIELD_CATEGORY, selection, new String[]{account, category, sign}, "");
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Same duplicate check, but it excludes the row with the given _id.
     */
    public boolean existCategory(String category, String account, String sign, int id) {
        String selection = FIELD_ACCOUNT + "=? AND " + FIELD_CATEGORY + "=? AND " + FIELD_SIGN + "=? AND " + FIELD_ID + "!='" + id + "'";
        Cursor cursor = getCursorWhere(TABLE_CATEGORIES, FIELD_CATEGORY, selection, new String[]{account, category, sign}, "");
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Checks whether a currency row with this ISO code exists. The overload below ignores the row
     * with the given _id.
     */
    public boolean existISOCode(String ISOCode) {
        String selection = FIELD_ISO_CODE + "=?";
        Cursor cursor = getCursorWhere(TABLE_CURRENCIES, FIELD_ISO_CODE, selection, new String[]{ISOCode}, FIELD_ISO_CODE);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    public boolean existISOCode(String ISOCode, int id) {
        String selection = FIELD_ISO_CODE + "=? AND " + FIELD_ID + "!='" + id + "'";
        Cursor cursor = getCursorWhere(TABLE_CURRENCIES, FIELD_ISO_CODE, selection, new String[]{ISOCode}, FIELD_ISO_CODE);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Reports whether any movement already uses this date_idx. getUniqueDateIdx calls it
     * repeatedly.
     */
    public boolean foundDateIdx(String dateIdx) {
        String selection = FIELD_DATE_IDX + "=?";
        Cursor cursor = getCursorWhere(TABLE_MOVEMENTS, FIELD_DATE_IDX, selection, new String[]{dateIdx}, FIELD_DATE_IDX);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * The localized "all" label gets the acc_cards icon without any query. An unknown account gets
     * acc_cash_01. When several rows share the name, the first row returned supplies the icon
     * name, which getAccountResource then resolves.
     */
    public int getAccountIcon(String account) {
        int icon;

        if (account.equals(context.getString(R.string.all))) {
            icon = R.drawable.acc_cards;
        } else {
            String selection = FIELD_ACCOUNT + "=?";
            Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, ALL_FIELDS, selection, new String[]{account}, "");
            if (cursor.moveToFirst()) {
                String nameIcon = getString(cursor, FIELD_ICON);
                icon = getAccountResource(nameIcon);
            } else {
                icon = R.drawable.acc_cash_01;
            }
            cursor.close();
        }
        return icon;
    }

    /**
     * Reads an integer column of the current row and returns true only for 1; 0, 2 or any other
     * value gives false. A null cursor, or a caught SQL or state error, also gives false.
     */
    public boolean getBoolean(Cursor cursor, String field) {
        int row;
        if (cursor != null) {
            try {
                row = cursor.getInt(cursor.getColumnIndex(field));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(field + ": " + e.getMessage());
                row = 0;
            }
        } else {
            row = 0;
        }
        return (row == 1);
    }

    /**
     * For the "all" label the account condition is dropped, so the selection becomes " sign=?".
     * Names are ordered, and a name already in the list is skipped. For example, "Food" in two
     * accounts appears once.
     */
    public ArrayList<String> getCategories(String account, String sign) {
        ArrayList<String> categories = new ArrayList<>();
        String condition;
        String[] selectionArgs;

        if (account.equals(context.getString(R.string.all))) {
            condition = "";
            selectionArgs = new String[]{sign};
        } else {
            condition = FIELD_ACCOUNT + "=? AND";
            selectionArgs = new String[]{account, sign};
        }

        String selection = condition + " " + FIELD_SIGN + "=?";
        Cursor cursor = getCursorWhere(TABLE_CATEGORIES, FIELD_CATEGORY, selection, selectionArgs, FIELD_CATEGORY);

        if (cursor.moveToFirst()) {
            do {
                String category = cursor.getString(0);
                if (categories.indexOf(category) == -1) {
                    categories.add(category);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return categories;
    }

    /**
     * Transfers always get the cat_transfer icon. Both the "all" and "account_all" labels search
     * every account. condition2 ends in a space so that "AND account=?" joins it correctly. The
     * first row by category name supplies the icon, and no match gives cat_zzz.
     */
    public int getCategoryIcon(String category, String sign, String account, boolean transfer) {
        int icon;

        if (transfer) {
            icon = R.drawable.cat_transfer;
        } else {
            String condition1 = FIELD_CATEGORY + "=?";
            String condition2 = FIELD_SIGN + "=? ";
            String condition3 = "";
            String[] selectionArgs = new String[]{category, sign};
            if (!account.equals(context.getString(R.string.all)) && !account.equals(context.getString(R.string.account_all))) {
                condition3 = "AND " + FIELD_ACCOUNT + "=?";
                selectionArgs = new String[]{category, sign, account};
            }
            String selection = condition1 + " AND " + condition2 + condition3;
            Cursor cursor = getCursorWhere(TABLE_CATEGORIES, ALL_FIELDS, selection, selectionArgs, FIELD_CATEGORY);

            if (cursor.moveToFirst()) {
                String nameIcon = getString(cursor, FIELD_ICON);
                icon = getCategoryResource(nameIcon);
            } else {
                icon = R.drawable.cat_zzz;
            }
            cursor.close();
        }
        return icon;
    }

    /**
     * Runs SELECT * over the whole table. "rows" returns the row count; any other string returns
     * the column count.
     */
    public int getCount(String table, String element) {
        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM " + table, null);

        int count;
        if (element.equals("rows")) {
            count = cursor.getCount();
        } else {
            count = cursor.getColumnCount();
        }
        cursor.close();
        return count;
    }

    /**
     * Runs arbitrary SQL without bind arguments. It returns null when the query throws a caught
     * exception, so callers should check for null. Closing the cursor is the caller's job.
     */
    public Cursor getCursor(String sql) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
        return cursor;
    }

    /**
     * fields and order are pasted in as raw SQL, and an empty order leaves out ORDER BY. The
     * cursor first opened by the unfiltered SELECT * is what is returned if the second query
     * throws.
     */
    public Cursor getCursorOrder(String table, String fields, String order) {
        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM " + table, null);

        try {
            if (order.isEmpty()) {
                cursor = database.rawQuery("SELECT " + fields + " FROM " + table, null);
                Log.i(TAG, "SELECT " + fields + " FROM " + table);
            } else {
                cursor = database.rawQuery("SELECT " + fields + " FROM " + table + " ORDER BY " + order, null);
                Log.i(TAG, "SELECT " + fields + " FROM " + table + " ORDER BY " + order);
            }
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
        return cursor;
    }

    /**
     * Overload without bind arguments: where must be complete SQL with its literals already
     * quoted.
     */
    public Cursor getCursorWhere(String table, String fields, String where, String order) {
        return getCursorWhere(table, fields, where, null, order);
    }

    /**
     * An empty where leaves out the WHERE clause. Otherwise whereArgs bind to its ? marks in
     * order. As in getCursorOrder, a failing query leaves the initial SELECT * cursor as the
     * result.
     */
    private Cursor getCursorWhere(String table, String fields, String where, String[] whereArgs, String order) {
        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery("SELECT * FROM " + table, null);

        try {
            if (where.isEmpty()) {
                where = "";
            } else {
                where = " WHERE " + where;
            }

            if (order.isEmpty()) {
                Log.i(TAG, "SELECT " + fields + " FROM " + table + where);
                cursor = database.rawQuery("SELECT " + fields + " FROM " + table + where, whereArgs);
            } else {
                Log.i(TAG, "SELECT " + fields + " FROM " + table + where + " ORDER BY " + order);
                cursor = database.rawQuery("SELECT " + fields + " FROM " + table + where + " ORDER BY " + order, whereArgs);
            }
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }
        return cursor;
    }

    /**
     * Adds up, year by year, the number of distinct values of field among movements, using the
     * years from getYears. For example, months {1,2} in one year and {2} in another give 3.
     * account is an SQL condition ANDed into the query, such as getSqlAccounts output, not an
     * account name; an empty account means no extra condition.
     */
    public int getDistinctField(String field, String account) {
        ArrayList<String> years = getYears("ASC");

        SQLiteDatabase database = getReadableDatabase();

        int count = 0;
        Cursor cursor = null;

        for (String year : years) {
            if (account.isEmpty()) {
                cursor = database.rawQuery("SELECT DISTINCT " + field + " FROM " + TABLE_MOVEMENTS + " WHERE " + FIELD_YEAR + " ='" + year + "'", null);
            } else {
                cursor = database.rawQuery("SELECT DISTINCT " + field + " FROM " + TABLE_MOVEMENTS + " WHERE " + FIELD_YEAR + " ='" + year + "' AND " + account, null);
            }
            if (cursor.moveToFirst()) {
                count += cursor.getCount();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * Counts distinct years in movements. account is again a raw SQL condition, and an empty
     * string means no filter.
     */
    public int getDistinctYears(String account) {
        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor;

        if (account.isEmpty()) {
            cursor = database.rawQuery("SELECT DISTINCT " + FIELD_YEAR + " FROM " + TABLE_MOVEMENTS, null);
        } else {
            cursor = database.rawQuery("SELECT DISTINCT " + FIELD_YEAR + " FROM " + TABLE_MOVEMENTS + " WHERE " + account, null);
        }

        int count;
        if (cursor.moveToFirst()) {
            count = cursor.getCount();
        } else {
            count = 0;
        }
        cursor.close();
        return count;
    }

    /**
     * Reads a double from the named column, returning 0 for a null cursor or a caught error.
     */
    public double getDouble(Cursor cursor, String field) {
        if (cursor != null) {
            try {
                return cursor.getDouble(cursor.getColumnIndex(field));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(field + ": " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * getListSelectedAccounts is ordered by name, so this returns the alphabetically first
     * selected account included in totals, or "" when there is none.
     */
    public String getFirstSelectedAccount() {
        List<String> accounts = getListSelectedAccounts();

        if (!accounts.isEmpty()) {
            return accounts.get(0);
        } else {
            return "";
        }
    }

    /**
     * Returns the ISO code of the first currency row with selected = 1, or "" when none is
     * selected. setISOCode does not clear other rows, so which row comes first decides the result
     * if several are selected.
     */
    public String getISOCode() {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_ISO_CODE + " FROM " + TABLE_CURRENCIES + " WHERE " + FIELD_SELECTED + "='" + TRUE + "'";
        Cursor cursor = database.rawQuery(query, null);
        String ISOCode;
        if (cursor.moveToFirst()) {
            ISOCode = cursor.getString(0);
        } else {
            ISOCode = "";
        }
        cursor.close();
        return ISOCode;
    }

    /**
     * Looks up the account's iso_code by exact name; an unknown account gives "".
     */
    public String getISOCodeFromAccount(String account) {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_ISO_CODE + " FROM " + TABLE_ACCOUNTS + " WHERE " + FIELD_ACCOUNT + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{account});
        String ISOCode;
        if (cursor.moveToFirst()) {
            ISOCode = cursor.getString(0);
        } else {
            ISOCode = "";
        }
        cursor.close();
        return ISOCode;
    }

    /**
     * Adds up the initial balances of accounts that are both selected and included in totals. An
     * account with value_type false adds its balance negated. In any mode other than one account,
     * a balance whose ISO code is non-empty and differs from the selected currency is multiplied
     * by its rate when that rate is above 0. For example, 100 at rate 20 adds 2000, or -2000 with
     * value_type false.
     */
    public double getInitialBalance() {
        SharedPreferences preferences = functions.getSharedPreferences();
        int selectionAccounts = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);

        double total = 0, amount, rate;
        String ISOCode = getISOCode(), ISOCodeFrom;
        Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, ALL_FIELDS, FIELD_SELECTED + "='" + TRUE + "' AND " + FIELD_INCLUDE_TOTAL + "='" + TRUE + "'", Database.FIELD_ACCOUNT);
        Log.i("INITIAL_BALANCE", "getInitialBalance()");
        if (cursor.moveToFirst()) {
            do {
                boolean valueType = getBoolean(cursor, Database.FIELD_TYPE_VALUE);
                amount = getDouble(cursor, Database.FIELD_BALANCE_INITIAL);
                rate = getDouble(cursor, Database.FIELD_RATE);
                ISOCodeFrom = getString(cursor, Database.FIELD_ISO_CODE);

                if (!valueType) {
                    amount *= -1;
                }
                if (ISOCodeFrom != null) {
                    if (selectionAccounts != SELECTION_ONE_ACCOUNT && !ISOCode.equals(ISOCodeFrom) && !ISOCodeFrom.isEmpty() && rate > 0) {
                        amount *= rate;
                    }
                }
                total += amount;
                Log.i("INITIAL_BALANCE", getString(cursor, FIELD_ACCOUNT) + ": " + amount + " " + ISOCodeFrom);
            } while (cursor.moveToNext());
        }
        if (cursor.getCount() > 1)
            Log.i("INITIAL_BALANCE", "total: " + total + " iso_code)");

        cursor.close();
        return total;
    }

    public int getInteger(Cursor cursor, String field) {
        if (cursor != null) {
            try {
                return cursor.getInt(cursor.getColumnIndex(field));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(field + ": " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Reads seq from sqlite_sequence, the highest _id ever issued for the table, even if that row
     * has since been deleted. It returns 0 when the table has no sequence row yet.
     */
    public int getLastId(String table) {
        Cursor cursor = getCursor("SELECT * FROM SQLITE_SEQUENCE WHERE name = '" + table + "'");
        int id;
        if (cursor != null && cursor.moveToFirst()) {
            int index = cursor.getColumnIndex("seq");
            id = cursor.getInt(index);
        } else {
            id = 0;
        }
        cursor.close();
        return id;
    }

    /**
     * Every account name in name order, including accounts left out of totals. Duplicate names are
     * kept.
     */
    public ArrayList<String> getListAccounts() {
        ArrayList<String> accounts = new ArrayList<>();
        Cursor cursor;

        cursor = getCursorOrder(TABLE_ACCOUNTS, FIELD_ACCOUNT, FIELD_ACCOUNT);
        if (cursor.moveToFirst()) {
            do {
                accounts.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return accounts;
    }

    /**
     * "-" returns the expense defaults, "+" the income defaults, and "*" both with expenses first;
     * any other sign gives an empty list. The second field is an icon resource name that
     * IconFactory resolves later.
     */
    public List<ModelCategoryIcon> getListCategories(String sign) {
        List<ModelCategoryIcon> categories = new ArrayList<>();

        if (sign.equals("-") || sign.equals("*")) {
            String[] categoriesExpense = context.getResources().getStringArray(R.array.categories_expense);
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_HIGHWAY], "vehicles_11"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_DRINKS], "drinks_01"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_FOOD], "activity_02"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_FUN], "activity_15"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_EDUCATION], "activity_07"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_FUEL], "vehicles_13"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_HOTEL], "building_07"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_PETS], "pet_02"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_MERCHANDISE], "money_11"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_OTHER], "symbol_10"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_PERSONAL], "humans_21"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_TIPS], "money_01"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_RESTAURANT], "food_03"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_CLOTHING], "clothes_01"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_HEALTH], "activity_04"));
            categories.add(new ModelCategoryIcon(categoriesExpense[CATEGORY_TRANSPORT], "vehicles_03"));
        }
        if (sign.equals("+") || sign.equals("*")) {
            String[] categoriesIncome = context.getResources().getStringArray(R.array.categories_income);
            categories.add(new ModelCategoryIcon(categoriesIncome[CATEGORY_SALARY], "money_04"));
            categories.add(new ModelCategoryIcon(categoriesIncome[CATEGORY_SALES], "symbol_02"));
            categories.add(new ModelCategoryIcon(categoriesIncome[CATEGORY_LOAN], "money_06"));
        }

        return categories;
    }

    /**
     * Builds the rows from getListRowAccounts(false, false), then marks selected only the row
     * whose name equals account, overriding each stored selected flag.
     */
    public ArrayList<ModelAccounts> getListRowAccounts(String account) {
        ArrayList<ModelAccounts> listAccounts = getListRowAccounts(false, false);

        for (int i = 0; i < listAccounts.size(); i++) {
            ModelAccounts modelAccount = listAccounts.get(i);
            modelAccount.setSelected(account.equals(modelAccount.getAccount()));
            listAccounts.set(i, modelAccount);
        }
        return listAccounts;
    }

    /**
     * Only accounts with include_total = 1 are listed, in name order, with their stored selected
     * flag. The optional "some" and "all" entries are appended last, unselected and with the
     * acc_cards icon.
     */
    public ArrayList<ModelAccounts> getListRowAccounts(boolean showSome, boolean showAll) {
        ArrayList<ModelAccounts> listAccounts = new ArrayList<>();

        Cursor cursor = getCursorOrder(TABLE_ACCOUNTS, ALL_FIELDS, FIELD_ACCOUNT);
        if (cursor.moveToFirst()) {
            do {
                String nameIcon = getString(cursor, FIELD_ICON);
                String account = getString(cursor, FIELD_ACCOUNT);
                boolean selected = getBoolean(cursor, FIELD_SELECTED);
                boolean includeTotal = getBoolean(cursor, FIELD_INCLUDE_TOTAL);

                if (includeTotal) {
                    int iconAccount = getAccountResource(nameIcon);
                    listAccounts.add(new ModelAccounts(account, iconAccount, selected));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        if (showSome) {
            listAccounts.add(new ModelAccounts(context.getString(R.string.account_some), R.drawable.acc_cards, false));
        }
        if (showAll) {
            listAccounts.add(new ModelAccounts(context.getString(R.string.account_all), R.drawable.acc_cards, false));
        }

        return listAccounts;
    }

    /**
     * Filters by sign, and by account unless one of the two "all" labels is given. Within that
     * set, the first row for each category name supplies the icon, and later duplicates are
     * skipped. Each entry carries the account argument, not the account stored in its row. With
     * addAll, an "all" entry is appended and selected when category is either "all" label.
     */
    public ArrayList<ModelCategories> getListRowCategories(String category, String sign, String account, boolean addAll) {
        ArrayList<ModelCategories> listCategories = new ArrayList<>();
        String condition = "";
        String where = FIELD_SIGN + "=? ";
        String[] whereArgs = new String[]{sign};
        if (!account.equals(context.getString(R.string.all)) && !account.equals(context.getString(R.string.account_all))) {
            condition = "AND " + FIELD_ACCOUNT + "=?";
            whereArgs = new String[]{sign, account};
        }
        Cursor cursor = getCursorWhere(TABLE_CATEGORIES, ALL_FIELDS, where + condition, whereArgs, FIELD_CATEGORY);
        if (cursor.moveToFirst()) {
            do {
                String title = getString(cursor, FIELD_CATEGORY);
                String icon = getString(cursor, FIELD_ICON);
                if (search(title, listCategories) == -1) {
                    boolean selected = title.equals(category);
                    int iconCategory = getCategoryResource(icon);
                    listCategories.add(new ModelCategories(title, sign, account, iconCategory, selected));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (addAll) {
            boolean selected = category.equals(context.getString(R.string.all)) || category.equals(context.getString(R.string.category_all));
            listCategories.add(new ModelCategories(context.getString(R.string.all), sign, account, R.drawable.cat_all, selected));
        }

        return listCategories;
    }

    /**
     * Lists currencies in ISO order. The selection comes from comparing each code with the
     * currency argument, not from the stored flag, and the code field is always "".
     */
    public List<ModelCurrency> getListRowCurrencies(String currency) {
        List<ModelCurrency> modelCurrencies = new ArrayList<>();
        Cursor cursor;

        cursor = getCursorOrder(TABLE_CURRENCIES, ALL_FIELDS, FIELD_ISO_CODE);
        if (cursor.moveToFirst()) {
            do {
                String ISOCode = getString(cursor, FIELD_ISO_CODE);
                String symbol = getString(cursor, FIELD_SYMBOL);
                boolean selected = currency.equals(ISOCode);
                String code = "";

                modelCurrencies.add(new ModelCurrency(ISOCode, symbol, code, selected));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return modelCurrencies;
    }

    /**
     * An account is returned only if both selected and include_total equal 1. The result is
     * ordered by name.
     */
    public List<String> getListSelectedAccounts() {
        List<String> accounts = new ArrayList<>();

        Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, FIELD_ACCOUNT, FIELD_SELECTED + "='" + TRUE + "' AND " + FIELD_INCLUDE_TOTAL + "='" + TRUE + "'", FIELD_ACCOUNT);
        if (cursor.moveToFirst()) {
            do {
                accounts.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return accounts;
    }

    /**
     * month is stored as TEXT, so the CAST gives numeric order: 2 before 10, where text order
     * would put "10" before "2". Only the year filters the query; there is no account filter.
     */
    public ArrayList<Integer> getMonths(int year) {
        ArrayList<Integer> months = new ArrayList<>();
        Cursor cursor;
        String query = "SELECT DISTINCT " + FIELD_MONTH + " FROM " + TABLE_MOVEMENTS + " WHERE " + FIELD_YEAR + "='" + year + "' ORDER BY CAST(" + FIELD_MONTH + " AS INTEGER)";

        cursor = getReadableDatabase().rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                Log.i(TAG, FIELD_MONTH);
                months.add(getInteger(cursor, FIELD_MONTH));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return months;
    }

    /**
     * Returns the account's rate, or 0 when no account has this name.
     */
    public double getRateFromAccount(String account) {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_RATE + " FROM " + TABLE_ACCOUNTS + " WHERE " + FIELD_ACCOUNT + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{account});
        double rate;
        if (cursor.moveToFirst()) {
            rate = cursor.getDouble(0);
        } else {
            rate = 0;
        }
        cursor.close();
        return rate;
    }

    /**
     * Joins the selected names with ", " and cuts the trailing separator. For example, Bank and
     * Cash give "Bank, Cash". With no selected account, the localized cash name is returned.
     */
    public String getSelectedAccounts() {
        String accounts;
        StringBuilder stringAccounts1 = new StringBuilder();
        StringBuilder stringAccounts2;
        List<String> listAccounts = getListSelectedAccounts();

        if (!listAccounts.isEmpty()) {
            for (String account : listAccounts) {
                stringAccounts1.append(account).append(", ");
            }
            stringAccounts2 = new StringBuilder(stringAccounts1.substring(0, stringAccounts1.length() - 2));

            if (stringAccounts2.length() == 0) {
                stringAccounts2 = new StringBuilder(listAccounts.get(0));
            }
        } else {
            stringAccounts2 = new StringBuilder(context.getString(R.string.cash));
        }
        accounts = stringAccounts2.toString();
        return accounts;
    }

    /**
     * Builds an OR list, quoting each name with sqlEscapeString and removing the final " OR " with
     * length - 4. For example, Bank and Cash give "(account='Bank' OR account='Cash')". With
     * nothing selected, the result is "(account <> '*')", which matches rows whose account is not
     * literally "*".
     */
    public String getSqlAccounts() {
        StringBuilder stringAccounts1 = new StringBuilder(FIELD_ACCOUNT + " <> '*'");
        List<String> listAccounts = getListSelectedAccounts();

        if (!listAccounts.isEmpty()) {
            StringBuilder stringAccounts2 = new StringBuilder();
            for (String account : listAccounts) {
                stringAccounts2.append(FIELD_ACCOUNT).append("=").append(DatabaseUtils.sqlEscapeString(account)).append(" OR ");
            }
            stringAccounts1 = new StringBuilder(stringAccounts2.substring(0, stringAccounts2.length() - 4));
        }
        return "(" + stringAccounts1 + ")";
    }

    /**
     * A null cursor, a caught error or an SQL NULL value all come back as "", never null.
     */
    public String getString(Cursor cursor, String field) {
        String row = "";
        if (cursor != null) {
            try {
                row = cursor.getString(cursor.getColumnIndex(field));
            } catch (IllegalStateException | SQLiteException e) {
                logMessage(field + ": " + e.getMessage());
            }
        }
        if (row == null)
            row = "";
        return row;
    }

    /**
     * where is raw SQL and an empty sign sums both signs. For example, sign "+" with where
     * "month='3'" runs "SELECT SUM(amount) FROM table_movements WHERE month='3' AND sign='+'".
     * Errors are logged and leave the sum at 0.
     */
    public double getSum(String sign, String where) {
        double sum = 0;
        SQLiteDatabase database = getReadableDatabase();
        try {
            String query, query1, query2;
            Cursor cursor;
            if (where.isEmpty()) {
                query = "SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS;
                if (!sign.isEmpty()) {
                    query1 = query + " WHERE " + FIELD_SIGN + "='" + sign + "'";
                } else {
                    query1 = query;
                }
                query2 = query1;
                cursor = database.rawQuery(query2, null);
            } else {
                query = "SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS + " WHERE " + where;
                if (!sign.isEmpty()) {
                    query1 = query + " AND " + FIELD_SIGN + "='" + sign + "'";
                } else {
                    query1 = query;
                }
                query2 = query1;

                cursor = database.rawQuery(query1, null);
            }
            Log.i("DATABASE_SUM", query2);
            if (cursor.moveToFirst()) {
                sum = cursor.getDouble(0);
            }
            cursor.close();
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }

        return sum;
    }


    /**
     * title appears only in the log line, never in the query. sign is always added to the query,
     * so an empty sign matches only rows whose sign is "".
     */
    public double getSum(String sign, String where, String title) {
        double sum = 0;
        SQLiteDatabase database = getReadableDatabase();
        try {
            Cursor cursor;
            if (where.isEmpty()) {
                Log.i("DATABASE_SUM", "SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS + " " + title);
                cursor = database.rawQuery("SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS + " WHERE " + FIELD_SIGN + "='" + sign + "'", null);
            } else {
                Log.i("DATABASE_SUM", "SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS + " WHERE " + where + " " + title);
                cursor = database.rawQuery("SELECT SUM(" + FIELD_AMOUNT + ") FROM " + TABLE_MOVEMENTS + " WHERE " + where + " AND " + FIELD_SIGN + "='" + sign + "'", null);
            }

            if (cursor.moveToFirst()) {
                sum = cursor.getDouble(0);
            }
            cursor.close();
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }

        return sum;
    }

    /**
     * Runs getSum once per selected account included in totals, adding "where" to that account's
     * condition, and converts with the same rule as getInitialBalance. For example, with the
     * selected currency MXN in multiple mode, MXN cash summing 500 and a USD account summing 10 at
     * rate 20 give 700. In one-account mode the result is 510, and with no selected accounts it is
     * 0.
     */
    public double getSumMultiCurrency(String sign, String where, String title) {
        SharedPreferences preferences = functions.getSharedPreferences();
        int selectionAccounts = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String ISOCode = getISOCode();
        Cursor cursor = getCursorWhere(TABLE_ACCOUNTS, ALL_FIELDS, FIELD_SELECTED + "='" + TRUE + "' AND " + FIELD_INCLUDE_TOTAL + "='" + TRUE + "'", Database.FIELD_ACCOUNT);
        Log.i("DATABASE_SUM", "getSumMultiCurrency() - " + title);
        double sum = 0, total = 0;
        if (cursor.moveToFirst()) {
            do {
                String account = getString(cursor, Database.FIELD_ACCOUNT);
                String ISOCodeFrom = getString(cursor, Database.FIELD_ISO_CODE);
                double rate = getDouble(cursor, Database.FIELD_RATE);
                if (where.isEmpty()) {
                    sum = getSum(sign, FIELD_ACCOUNT + "=" + DatabaseUtils.sqlEscapeString(account));
                } else {
                    sum = getSum(sign, FIELD_ACCOUNT + "=" + DatabaseUtils.sqlEscapeString(account) + " AND " + where);
                }
                if (selectionAccounts != SELECTION_ONE_ACCOUNT && !ISOCode.equals(ISOCodeFrom) && !ISOCodeFrom.isEmpty() && rate > 0) {
                    total += sum * rate;
                    Log.i("DATABASE_SUM", "total: " + (sum * rate) + " (" + account + " - " + ISOCodeFrom + ")");
                } else {
                    total += sum;
                    Log.i("DATABASE_SUM", "total: " + sum + " (" + account + " - " + ISOCodeFrom + ")");
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return total;
    }

    /**
     * Returns the symbol of the selected currency, or "" when none is selected.
     */
    public String getSymbol() {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_SYMBOL + " FROM " + TABLE_CURRENCIES + " WHERE " + FIELD_SELECTED + "='" + TRUE + "'";
        Cursor cursor = database.rawQuery(query, null);
        String symbol;
        if (cursor.moveToFirst()) {
            symbol = cursor.getString(0);
        } else {
            symbol = "";
        }
        cursor.close();
        return symbol;
    }

    /**
     * Two lookups: the account's ISO code, then that code's symbol. Either one missing gives "".
     */
    public String getSymbolFromAccount(String account) {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_ISO_CODE + " FROM " + TABLE_ACCOUNTS + " WHERE " + FIELD_ACCOUNT + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{account});
        String symbol;
        if (cursor.moveToFirst()) {
            String ISOCode = cursor.getString(0);
            symbol = getSymbolFromIsoCode(ISOCode);
        } else {
            symbol = "";
        }
        cursor.close();
        return symbol;
    }

    public String getSymbolFromIsoCode(String ISOCode) {
        SQLiteDatabase database = getReadableDatabase();

        String query = "SELECT " + FIELD_SYMBOL + " FROM " + TABLE_CURRENCIES + " WHERE " + FIELD_ISO_CODE + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{ISOCode});
        String symbol;
        if (cursor.moveToFirst()) {
            symbol = cursor.getString(0);
        } else {
            symbol = "";
        }
        cursor.close();
        return symbol;
    }

    /**
     * Draws random date_idx values for this date and time until one is not used by any movement.
     * The loop ends only when a free value comes up, so it depends on getDateIdxRandom varying
     * between calls.
     */
    public String getUniqueDateIdx(String date, String time) {
        String timeIdx = functions.getTimeIdx(time);
        String dateIdx = functions.getDateIdxRandom(date, timeIdx);
        if (foundDateIdx(dateIdx)) {
            Log.i(TAG, "found: " + dateIdx);
            do {
                dateIdx = functions.getDateIdxRandom(date, timeIdx);
            } while (foundDateIdx(dateIdx));
        }
        return dateIdx;
    }

    /**
     * Returns the file's user_version, which the helper sets to DATABASE_VERSION after creating or
     * upgrading the database.
     */
    public int getVersion() {
        SQLiteDatabase database = getReadableDatabase();
        return database.getVersion();
    }

    /**
     * In one-account mode the query binds the whole getSelectedAccounts string as a single name.
     * In multiple mode it adds the getSqlAccounts OR list, and any other mode has no filter. order
     * is appended raw, for example "ASC". If no movement matches, the list holds only the current
     * year, so it is never empty.
     */
    public ArrayList<String> getYears(String order) {
        String queryTotal, queryAccount;
        SharedPreferences preferences = functions.getSharedPreferences();
        int selectionAccounts = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String[] queryArgs = null;
        queryTotal = "SELECT DISTINCT " + FIELD_YEAR + " FROM " + TABLE_MOVEMENTS;
        if (selectionAccounts == SELECTION_ONE_ACCOUNT) {
            queryAccount = queryTotal + " WHERE " + FIELD_ACCOUNT + " = ?";
            queryArgs = new String[]{getSelectedAccounts()};
            queryTotal = queryAccount;
        } else if (selectionAccounts == SELECTION_MULTIPLE) {
            queryAccount = queryTotal + " WHERE " + getSqlAccounts();
            queryTotal = queryAccount;
        }
        queryTotal += " ORDER BY " + FIELD_YEAR + " " + order;
        ArrayList<String> years = new ArrayList<>();

        SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryTotal, queryArgs);
        if (cursor.moveToFirst()) {
            do {
                years.add(getString(cursor, FIELD_YEAR));
            } while (cursor.moveToNext());
        } else {
            years.add(String.valueOf(functions.getYearInteger(functions.getDate())));
        }
        cursor.close();
        return years;

    }

    /**
     * The inverse of isColumnNotExist, except that a failing query returns false here instead of
     * true.
     */
    public boolean isColumnExists(String table, String field) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor;
        try {
            cursor = database.rawQuery("SELECT * FROM " + table, null);
            int index = cursor.getColumnIndex(field);
            cursor.close();
            if (index != -1) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }
        return false;
    }

    /**
     * Only rows with show = 1 are fetched, and the loop stops at the first of the three button
     * cards. The result is therefore true if any button card is visible. For example, the seeded
     * set has CARD_BUTTONS_ADD_02 shown, which gives true.
     */
    public boolean isShownViewButtonsAdd() {
        String selection = FIELD_SHOW + "='" + TRUE + "'";
        Cursor cursor = getCursorWhere(TABLE_CARDVIEWS, ALL_FIELDS, selection, "");
        boolean shown = false;
        if (cursor.moveToFirst()) {
            do {
                int idCard = getInteger(cursor, FIELD_ID_CARD);
                if (idCard == CARD_BUTTONS_ADD_01) {
                    shown = getBoolean(cursor, FIELD_SHOW);
                    break;
                } else if (idCard == CARD_BUTTONS_ADD_02) {
                    shown = getBoolean(cursor, FIELD_SHOW);
                    break;
                } else if (idCard == CARD_BUTTONS_ADD_03) {
                    shown = getBoolean(cursor, FIELD_SHOW);
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return shown;
    }

    /**
     * A failing query, such as on a missing table, is logged and reported as not empty (false).
     */
    public boolean isTableEmpty(String table) {
        boolean empty = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + table, null);
            if (cursor.getCount() <= 0) {
                empty = true;
            }
        } catch (SQLiteException sqle) {
            Log.e(TAG, sqle.getMessage() + "");
        }
        if (cursor != null) {
            cursor.close();
        }
        return empty;
    }

    /**
     * Looks the name up in sqlite_master with bound type and name. A null name, or a missing or
     * closed connection, gives false.
     */
    public boolean isTableExists(String tableName) {
        boolean exists = false;
        SQLiteDatabase database = getReadableDatabase();
        if (tableName == null || database == null || !database.isOpen())
            return false;

        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM SQLITE_MASTER WHERE TYPE = ? AND NAME = ?", new String[]{"table", tableName});
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            exists = (count > 0);
        }
        cursor.close();
        return exists;
    }

    /**
     * Creates all nine tables. The helper calls this on the first open, and onUpgrade, onDowngrade
     * and reset call it again. Existing tables are left as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        if (database.isReadOnly()) {
            database = getWritableDatabase();
        }
        createTableAccounts(database);
        createTableAutomatics(database);
        createTableBudgets(database);
        createTableCategories(database);
        createTableCardviews(database);
        createTableCurrencies(database);
        createTableMovements(database);
        createTablePreferences(database);
        createTableRecords(database);
    }

    /**
     * Hook that onUpgrade and onDowngrade call on a version change. It only logs.
     */
    public void onDatabaseChanged(SQLiteDatabase database) {
        Log.i(TAG, "onDatabaseChanged()");
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default downgrade handling, which throws. A
     * lower version therefore opens with its data kept, and onCreate adds any missing tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion < oldVersion) {
            onDatabaseChanged(database);
            Log.i(TAG, "onDowngrade()");
        }
        onCreate(database);
    }

    /**
     * On API 28 and above, write-ahead logging is disabled for each opened connection.
     */
    @Override
    public void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
        if (Build.VERSION.SDK_INT >= 28)
            database.disableWriteAheadLogging();
    }

    /**
     * No migration happens beyond onCreate, which only adds missing tables. Missing columns are
     * added through verifyColumns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            onDatabaseChanged(database);
            Log.i(TAG, "onUpgrade()");
        }

        onCreate(database);
    }

    /**
     * Restarts an operation: the counter returns to 0, the operation is enabled, and next_date is
     * set. id must be non-zero; 0 would make save insert a new row holding only these three
     * columns.
     */
    public void operationActivate(int id, String date) {
        ContentValues values = new ContentValues();
        values.put(FIELD_COUNTER, 0);
        values.put(FIELD_ENABLED, true);
        values.put(FIELD_DATE_NEXT, date);
        save(TABLE_AUTOMATICS, id, values);
    }

    /**
     * Disables the operation and resets its counter, leaving next_date as it is. A non-zero id is
     * required here as well.
     */
    public void operationDeactivate(int id) {
        ContentValues values = new ContentValues();
        values.put(FIELD_COUNTER, 0);
        values.put(FIELD_ENABLED, false);
        save(TABLE_AUTOMATICS, id, values);
    }

    /**
     * Errors such as a missing source table or an existing target name are only logged.
     */
    public void renameTable(String tableBefore, String tableAfter) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.execSQL("ALTER TABLE '" + tableBefore + "' RENAME TO '" + tableAfter + "'");
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * Remembers the selected ISO code, then drops every data table except preferences and
     * recreates them. It re-seeds currencies and reselects that code; if none was selected, none
     * is. The code must be restored before createAccounts, which reads it. With showMessage true,
     * sample accounts, budgets, cards, categories and operations are also seeded.
     */
    public void reset(boolean showMessage) {
        String ISOCode = getISOCode();
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_AUTOMATICS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_BUDGETS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CARDVIEWS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CURRENCIES);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_MOVEMENTS);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORDS);
        } catch (IllegalStateException | SQLiteException e) {
            logMessage(e.getMessage());
        }

        onCreate(database);
        createCurrencies();
        setISOCode(ISOCode);

        if (showMessage) {

            createAccounts(true);
            createBudgets();
            createCardviews();
            createCategories(context.getString(R.string.cash));
            createAutomatics();
        }
    }

    /**
     * Deletes every row but keeps the table. Its sqlite_sequence entry is kept too, so new _id
     * values continue after the old highest one.
     */
    public void resetTable(String table) {
        SQLiteDatabase database = getWritableDatabase();
        try {
            database.delete(table, null, null);
        } catch (SQLiteException e) {
            logMessage(e.getMessage());
        }
    }

    /**
     * An id of 0 inserts, and SQLiteDatabase.insert reports failure by returning -1 rather than
     * throwing. Any other id updates the row whose _id matches and changes nothing if none does.
     * Update SQL errors are only logged.
     */
    public void save(String table, int id, ContentValues values) {
        SQLiteDatabase database = getWritableDatabase();
        String where = FIELD_ID + "='" + id + "'";

        try {
            if (id == 0) {
                database.insert(table, null, values);
            } else {
                database.update(table, values, where, null);
            }
        } catch (SQLiteException e) {
            Log.e(TAG, e.getMessage() + "");
        }
    }

    /**
     * Sets selected = 1 on every row with that exact name. Other rows keep their flag, so call
     * unSelectAllAccounts first when only one account should stay selected.
     */
    public void selectAccount(String account) {
        String set = FIELD_SELECTED;
        String field = FIELD_ACCOUNT + "=?";
        update(TABLE_ACCOUNTS, set, "1", field, new String[]{account});
    }

    /**
     * Only rows whose selected is 0 are matched; rows holding NULL are left untouched.
     */
    public void selectAllAccounts() {
        String set = FIELD_SELECTED;
        String field = FIELD_SELECTED + "='0'";
        update(TABLE_ACCOUNTS, set, "1", field);
    }

    /**
     * Flags the category with this _id as selected. unSelectCategory below clears the same flag.
     */
    public void selectCategory(int idCategory) {
        String set = FIELD_SELECTED;
        String where = FIELD_ID + "='" + idCategory + "'";
        update(TABLE_CATEGORIES, set, "1", where);
    }

    /**
     * Matches on id_card, not _id, so every row holding that card id gets the new position.
     */
    public void setCardviewIndex(int idCard, int index) {
        String set = FIELD_NUMBER;
        String field = FIELD_ID_CARD + "='" + idCard + "'";
        update(TABLE_CARDVIEWS, set, String.valueOf(index), field);
    }

    public void setCardviewName(int idCard, String name) {
        String set = FIELD_NAME;
        String field = FIELD_ID_CARD + "='" + idCard + "'";
        update(TABLE_CARDVIEWS, set, name, field);
    }

    /**
     * Marks matching currency rows selected without clearing others. Since getISOCode and
     * getSymbol read the first selected row, call unSelectAllCurrencies first.
     */
    public void setISOCode(String ISOCode) {
        String field = FIELD_ISO_CODE + "=?";
        update(TABLE_CURRENCIES, FIELD_SELECTED, "1", field, new String[]{ISOCode});
    }

    /**
     * Writes the spent total into the budget's amount column. The budget column, which holds the
     * limit, is left unchanged.
     */
    public void setTotalSpent(int id, double amount) {
        ContentValues values = new ContentValues();
        values.put(FIELD_AMOUNT, amount);
        SQLiteDatabase database = getWritableDatabase();
        database.update(TABLE_BUDGETS, values, FIELD_ID + "='" + id + "'", null);
    }

    /**
     * Clears the selected flag on every account row with this exact name.
     */
    public void unSelectAccount(String account) {
        update(TABLE_ACCOUNTS, FIELD_SELECTED, "0", FIELD_ACCOUNT + "=?", new String[]{account});
    }

    /**
     * Clears the selected flag on every account that has it set.
     */
    public void unSelectAllAccounts() {
        String set = FIELD_SELECTED;
        String field = FIELD_SELECTED + "='" + TRUE + "'";
        update(TABLE_ACCOUNTS, set, "0", field);
    }

    public void unSelectAllCurrencies() {
        String set = FIELD_SELECTED;
        String field = FIELD_SELECTED + "='" + TRUE + "'";
        update(TABLE_CURRENCIES, set, "0", field);
    }

    /**
     * Clears the selected flag of the category with this _id.
     */
    public void unSelectCategory(int idCategory) {
        String set = FIELD_SELECTED;
        String where = FIELD_ID + "='" + idCategory + "'";
        update(TABLE_CATEGORIES, set, "0", where);
    }

    /**
     * field is a raw where clause with no bind arguments. setValue is stored as given, and an
     * INTEGER column's affinity turns a numeric string such as "1" into a number.
     */
    public void update(String table, String set, String setValue, String field) {
        update(table, set, setValue, field, null);
    }

    /**
     * Sets one column to setValue on every row that matches field, binding fieldArgs to its ?
     * marks.
     */
    private void update(String table, String set, String setValue, String field, String[] fieldArgs) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(set, setValue);
        database.update(table, values, field, fieldArgs);
    }

    /**
     * Renames the category and sets its icon in every account and for both signs at once. The
     * category text already stored in movements, budgets or records is not changed.
     */
    public void updateCategories(String category, String newCategory, String icon) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FIELD_CATEGORY, newCategory);
        values.put(FIELD_ICON, icon);
        database.update(TABLE_CATEGORIES, values, FIELD_CATEGORY + "=?", new String[]{category});
    }

    /**
     * Sets every account to this ISO code with rate 1, and re-tags all movements of each account
     * with the same code. Accounts sharing a name are updated together.
     */
    public void updateCurrencyAccounts(String ISOCode) {
        Cursor cursor = getCursorOrder(TABLE_ACCOUNTS, ALL_FIELDS, FIELD_ISO_CODE);
        SQLiteDatabase database = getWritableDatabase();

        if (cursor.moveToFirst()) {
            do {
                String account = getString(cursor, FIELD_ACCOUNT);
                ContentValues values = new ContentValues();
                values.put(FIELD_ACCOUNT, account);
                values.put(FIELD_ISO_CODE, ISOCode);
                values.put(FIELD_RATE, 1);
                database.update(TABLE_ACCOUNTS, values, FIELD_ACCOUNT + "=?", new String[]{account});
                update(TABLE_MOVEMENTS, FIELD_ISO_CODE, ISOCode, FIELD_ACCOUNT + "=?", new String[]{account});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Only accounts whose stored ISO code is empty or NULL get the code, and their movements with
     * it. getString maps NULL to "". Their rate is left as it is.
     */
    public void updateEmptyCurrencyAccounts(String ISOCode) {
        Cursor cursor = getCursorOrder(TABLE_ACCOUNTS, ALL_FIELDS, FIELD_ISO_CODE);
        SQLiteDatabase database = getWritableDatabase();

        if (cursor.moveToFirst()) {
            do {
                String account = getString(cursor, FIELD_ACCOUNT);
                String ISOCodeEmpty = getString(cursor, FIELD_ISO_CODE);
                if (ISOCodeEmpty.isEmpty()) {
                    ContentValues values = new ContentValues();
                    values.put(FIELD_ACCOUNT, account);
                    values.put(FIELD_ISO_CODE, ISOCode);
                    database.update(TABLE_ACCOUNTS, values, FIELD_ACCOUNT + "=?", new String[]{account});
                    update(TABLE_MOVEMENTS, FIELD_ISO_CODE, ISOCode, FIELD_ACCOUNT + "=?", new String[]{account});
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Saves the run counter and the next date for an existing operation. A non-zero id is
     * required.
     */
    public void updateOperation(int id, String dateNext, int counter) {
        ContentValues values = new ContentValues();
        values.put(FIELD_COUNTER, counter);
        values.put(FIELD_DATE_NEXT, dateNext);
        save(TABLE_AUTOMATICS, id, values);
    }

    /**
     * Updates the amount, detail, date and time of every transfer movement with this date_idx and
     * ISO code. The account, category and sign are kept. day, week, fortnight, month and year are
     * not recomputed from the new date.
     */
    public void updateTransfer(String amount, String detail, String date, String time, String dateIdx, String ISOCode) {
        ContentValues values = new ContentValues();
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_DATE, date);
        values.put(FIELD_TIME, time);

        SQLiteDatabase database = getWritableDatabase();
        database.update(
                TABLE_MOVEMENTS,
                values,
                FIELD_DATE_IDX + "=? AND " + FIELD_TRANSFER + "='" + TRUE + "' AND " + FIELD_ISO_CODE + "=?",
                new String[]{dateIdx, ISOCode});
    }

    /**
     * Runs while the "verify_budgets" preference is true, its default. Budgets whose account or
     * category holds the localized "all" text are rewritten to the account_all or category_all
     * label. The flag is then cleared so later calls skip the rewrite.
     */
    public void verifyBudgets() {
        SharedPreferences preferences = functions.getSharedPreferences();
        boolean verifyBudgets = preferences.getBoolean("verify_budgets", true);

        if (verifyBudgets) {
            String all = context.getString(R.string.all);
            update(TABLE_BUDGETS, FIELD_ACCOUNT, context.getString(R.string.account_all), FIELD_ACCOUNT + "=?", new String[]{all});
            update(TABLE_BUDGETS, FIELD_CATEGORY, context.getString(R.string.category_all), FIELD_CATEGORY + "=?", new String[]{all});
            preferences.edit().putBoolean("verify_budgets", false).apply();
        }
    }

    /**
     * Handles three columns, each behind its own preference flag. A missing column is added with a
     * default: counter 0, sign "-" and transfer "0". The flag is cleared only after an add, so
     * when a column already exists the check runs again on every call.
     */
    public void verifyColumns() {
        SharedPreferences preferences = functions.getSharedPreferences();
        boolean verifyCounter = preferences.getBoolean("verify_counter_3", true);
        boolean verifySign = preferences.getBoolean("verify_sign_3", true);
        boolean verifyTransfer = preferences.getBoolean("verify_transfer_3", true);

        if (verifyCounter) {
            SQLiteDatabase database = getWritableDatabase();
            boolean createField = isColumnNotExist(database, TABLE_AUTOMATICS, FIELD_COUNTER);
            if (createField) {
                addColumn(database, TABLE_AUTOMATICS, FIELD_COUNTER, Database.TYPE_INTEGER, "0");
                preferences.edit().putBoolean("verify_counter_3", false).apply();
            }
        }
        if (verifySign) {
            SQLiteDatabase database = getWritableDatabase();
            boolean createField = isColumnNotExist(database, TABLE_MOVEMENTS, FIELD_SIGN);
            if (createField) {
                addColumn(database, Database.TABLE_MOVEMENTS, Database.FIELD_SIGN, TYPE_TEXT, "-");
                preferences.edit().putBoolean("verify_sign_3", false).apply();
            }
        }
        if (verifyTransfer) {
            SQLiteDatabase database = getWritableDatabase();
            boolean createField = isColumnNotExist(database, TABLE_MOVEMENTS, FIELD_TRANSFER);
            if (createField) {
                addColumn(database, TABLE_MOVEMENTS, FIELD_TRANSFER, TYPE_TEXT, "0");
                preferences.edit().putBoolean("verify_transfer_3", false).apply();
            }
        }
    }

    /**
     * Drops each listed table that exists, then clears "verify_delete_old_tables" so the checks
     * run only once per preference store.
     */
    public void verifyDeleteOldTables() {
        SharedPreferences preferences = functions.getSharedPreferences();
        boolean delete = preferences.getBoolean("verify_delete_old_tables", true);

        if (delete) {
            if (isTableExists("old_automatics")) {
                deleteTable("old_automatics");
            }
            if (isTableExists("old_cardviews")) {
                deleteTable("old_cardviews");
            }
            if (isTableExists("old_categories")) {
                deleteTable("old_categories");
            }
            if (isTableExists("old_accounts")) {
                deleteTable("old_accounts");
            }
            if (isTableExists("old_movements")) {
                deleteTable("old_movements");
            }
            if (isTableExists("old_budgets")) {
                deleteTable("old_budgets");
            }
            if (isTableExists("old_records")) {
                deleteTable("old_records");
            }
            preferences.edit().putBoolean("verify_delete_old_tables", false).apply();
        }
    }

    /**
     * Sets every account column from the arguments; id 0 inserts and any other id overwrites that
     * row. code is the ISO code. typeValue false makes getInitialBalance subtract the initial
     * balance, and totals and selected decide whether the account counts in sums.
     */
    public void writeAccount(int id, String name, String detail, double balanceInitial, String sign, String code,
                             double rate, String icon, double income, double expense, double balance, double maxNegative,
                             double maxPositive, boolean typeValue, boolean totals, boolean selected) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, name);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_BALANCE_INITIAL, balanceInitial);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_ICON, icon);
        values.put(FIELD_INCOME, income);
        values.put(FIELD_EXPENSE, expense);
        values.put(FIELD_BALANCE, balance);
        values.put(FIELD_NEGATIVE_MAX, maxNegative);
        values.put(FIELD_POSITIVE_MAX, maxPositive);
        values.put(FIELD_ISO_CODE, code);
        values.put(FIELD_RATE, rate);
        values.put(FIELD_TYPE_VALUE, typeValue);
        values.put(FIELD_INCLUDE_TOTAL, totals);
        values.put(FIELD_SELECTED, selected);
        save(TABLE_ACCOUNTS, id, values);
    }

    /**
     * Updates the cached income, expense and balance of every row with this name. Nothing is
     * inserted when the name does not exist.
     */
    public void writeAccount(String account, double income, double expense, double balance) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_INCOME, income);
        values.put(FIELD_EXPENSE, expense);
        values.put(FIELD_BALANCE, balance);

        SQLiteDatabase database = getWritableDatabase();
        database.update(TABLE_ACCOUNTS, values, FIELD_ACCOUNT + "=?", new String[]{account});
    }

    /**
     * counter is not written, so an inserted row keeps its column default until operationActivate
     * or updateOperation sets it. selected is reset to false on every write, including updates.
     */
    public void writeAutomatic(int id, String title, int period, int repeat, int each, boolean enabled, String account, String category, double amount, String sign, String detail, String code, String dateFrom, String dateNext) {
        ContentValues values = new ContentValues();
        values.put(FIELD_TITLE, title);
        values.put(FIELD_PERIOD, period);
        values.put(FIELD_REPEAT, repeat);
        values.put(FIELD_EACH, each);
        values.put(FIELD_ENABLED, enabled);
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_CODE, code);
        values.put(FIELD_DATE_INITIAL, dateFrom);
        values.put(FIELD_DATE_NEXT, dateNext);
        values.put(FIELD_SELECTED, FALSE);
        save(TABLE_AUTOMATICS, id, values);
    }

    /**
     * amount is the spent figure and budget is the limit. number is reset to 0 and selected to
     * false on every write, updates included.
     */
    public void writeBudget(int id, String account, String category, int period, double amount, double budget, String dateFrom, String dateTo, boolean show) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_PERIOD, period);
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_BUDGET, budget);
        values.put(FIELD_DATE_INITIAL, dateFrom);
        values.put(FIELD_DATE_FINAL, dateTo);
        values.put(FIELD_SHOW, show);
        values.put(FIELD_NUMBER, 0);
        values.put(FIELD_SELECTED, FALSE);
        save(TABLE_BUDGETS, id, values);
    }

    /**
     * Always blanks the card's name. The overload below writes the given name instead.
     */
    public void writeCardview(int id, int idCard, int period, String sign, boolean show, int number) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ID_CARD, idCard);
        values.put(FIELD_NAME, "");
        values.put(FIELD_PERIOD, period);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_SHOW, show);
        values.put(FIELD_NUMBER, number);
        save(TABLE_CARDVIEWS, id, values);
    }

    /**
     * Like the overload above, but it stores the given name instead of blanking it.
     */
    public void writeCardview(int id, int idCard, String name, int period, String sign, boolean show, int number) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ID_CARD, idCard);
        values.put(FIELD_NAME, name);
        values.put(FIELD_PERIOD, period);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_SHOW, show);
        values.put(FIELD_NUMBER, number);
        save(TABLE_CARDVIEWS, id, values);
    }

    /**
     * number is always written as 0, both on insert and on update.
     */
    public void writeCategory(int id, String account, String category, String icon, String sign, boolean selected) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_ICON, icon);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_NUMBER, 0);
        values.put(FIELD_SELECTED, selected);
        save(TABLE_CATEGORIES, id, values);
    }

    /**
     * Always stores selected = 0, so rewriting the selected currency's row also clears its
     * selection.
     */
    public void writeCurrency(int id, String ISOCode, String symbol, String icon) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ISO_CODE, ISOCode);
        values.put(FIELD_SYMBOL, symbol);
        values.put(FIELD_ICON, icon);
        values.put(FIELD_SELECTED, FALSE);
        save(TABLE_CURRENCIES, id, values);
    }

    /**
     * The caller supplies date_idx, unlike in writeMovementFromScheduler. The period columns are
     * computed from date, and iso_code is read from the account's row at write time, giving "" if
     * the account does not exist. selected is always false.
     */
    public void writeMovement(int id, String account, String category,
                              String amount, String sign, String detail, String date,
                              String time, String dateIdx, String picture,
                              String code, boolean confirmed,
                              boolean transfer) {

        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_DATE, date);
        values.put(FIELD_TIME, time);
        values.put(FIELD_PICTURE, picture);
        values.put(FIELD_CODE, code);
        values.put(FIELD_CONFIRMED, confirmed);
        values.put(FIELD_TRANSFER, transfer);
        values.put(FIELD_DATE_IDX, dateIdx);
        values.put(FIELD_DAY, functions.getDayInteger(date));
        values.put(FIELD_WEEK, functions.getWeekInteger(date));
        values.put(FIELD_FORTNIGHT, functions.getBiweekInteger(date));
        values.put(FIELD_MONTH, functions.getMonthInteger(date));
        values.put(FIELD_YEAR, functions.getYearInteger(date));
        values.put(FIELD_ISO_CODE, getISOCodeFromAccount(account));
        values.put(FIELD_SELECTED, FALSE);

        save(TABLE_MOVEMENTS, id, values);
    }

    /**
     * Stores a scheduled movement as unconfirmed, not a transfer, and without a picture.
     * getUniqueDateIdx generates its date_idx so it cannot clash with an existing movement.
     */
    public void writeMovementFromScheduler(int id, String account, String category, String amount, String sign, String detail, String date, String time, String code) {
        ContentValues values = new ContentValues();
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_DATE, date);
        values.put(FIELD_TIME, time);
        values.put(FIELD_CODE, code);
        values.put(FIELD_CONFIRMED, false);
        values.put(FIELD_TRANSFER, false);
        values.put(FIELD_DATE_IDX, getUniqueDateIdx(date, time));
        values.put(FIELD_DAY, functions.getDayInteger(date));
        values.put(FIELD_WEEK, functions.getWeekInteger(date));
        values.put(FIELD_FORTNIGHT, functions.getBiweekInteger(date));
        values.put(FIELD_MONTH, functions.getMonthInteger(date));
        values.put(FIELD_YEAR, functions.getYearInteger(date));
        values.put(FIELD_ISO_CODE, getISOCodeFromAccount(account));
        values.put(FIELD_PICTURE, "");
        values.put(FIELD_SELECTED, FALSE);
        save(TABLE_MOVEMENTS, id, values);
    }

    /**
     * An id of 0 adds a row, so writing an existing key with 0 creates a second row for it rather
     * than replacing it.
     */
    public void writePreference(int id, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(FIELD_KEY, key);
        values.put(FIELD_VALUE, value);

        save(TABLE_PREFERENCES, id, values);
    }

    /**
     * The current time is used only to build date_idx, and this value is not checked for
     * uniqueness the way getUniqueDateIdx checks movements. code is stored empty and selected
     * false.
     */
    public void writeRecord(int id, String account, String title, String category, String amount, String sign, String detail, String date) {
        String time = functions.getTime();
        String timeIdx = functions.getTimeIdx(time);
        ContentValues values = new ContentValues();
        values.put(FIELD_TITLE, title);
        values.put(FIELD_ACCOUNT, account);
        values.put(FIELD_CATEGORY, category);
        values.put(FIELD_AMOUNT, amount);
        values.put(FIELD_SIGN, sign);
        values.put(FIELD_DETAIL, detail);
        values.put(FIELD_DATE, date);
        values.put(FIELD_DATE_IDX, functions.getDateIdx(date, timeIdx));
        values.put(FIELD_CODE, "");
        values.put(FIELD_SELECTED, FALSE);

        save(TABLE_RECORDS, id, values);
    }
}
