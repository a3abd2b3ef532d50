/*
 * Restores a JSON backup into the app's local SQLite tables and shows a progress dialog while it
 * runs. The backup's "content" array holds one object per table, and getRecords picks one table's
 * "records" array by name. executeOnBackground resets the database on a worker thread. It then
 * builds sorted id-to-name lookup lists from the account, category and extra records, and runs one
 * restore method per table. Each restore method maps backup ids to names through those lists,
 * turns JSON fields into parallel field/value lists and inserts only rows that don't already
 * exist. Every step shares the currentLine counter for progress and the success/message pair for
 * errors, and the outcome is reported on the main thread when all tables are done.
 */
package mic.app.gastosdiarios.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreBackupFromJson {
    private static final String TAG = "SERVER_RESPONSE";
    /**
     * Sentinel category id that getCategoryName turns into the localized transfer label instead of
     * looking it up.
     */
    private static final int ID_TRANSFER = 10000;
    /**
     * Sentinel account id that getAccountName turns into the localized "all accounts" label.
     */
    private static final int ID_ACCOUNT_ALL = 10001;
    /**
     * Sentinel category id that getCategoryName turns into the localized "all categories" label.
     */
    private static final int ID_CATEGORY_ALL = 10002;
    private Dialog dlgProgress;
    private ProgressBar progressBar;
    private TextView textProgress;
    /**
     * Count of records processed so far. It is advanced once per record in every list-building and
     * restore loop and drives the progress bar.
     */
    private int currentLine;
    /**
     * Total number of progress steps, set from getTotalLines before the worker starts. It is used
     * as the divisor in updateProgress.
     */
    private int maxLines;
    private final Functions functions;
    private final Context context;
    private final Activity activity;
    private final List<Value> listAccounts = new ArrayList<>();
    private final List<Value> listCategories = new ArrayList<>();
    private final List<Value> listExtras = new ArrayList<>();
    private final JSONObject jsonResponse;
    private final Dialog dlgParent;
    private final CustomDialog customDialog;
    private final Database database;
    private final SQLiteDatabase db;
    /**
     * Smallest id in the extras list, or 0 when there are no extras. Ids below it are searched in
     * the account and category lists first.
     */
    private int idExtra;
    /**
     * Starts true and is only ever set to false, so one failed step anywhere makes the final
     * dialog an error.
     */
    private boolean success = true;
    /**
     * Overwritten by each captureException call, so the error dialog shows the text of the last
     * failure recorded.
     */
    private String message = "";

    public RestoreBackupFromJson(Context context, JSONObject jsonObject, Dialog dialog) {
        this.context = context;
        // The context must be an Activity, or this cast throws; the Activity is needed so
        // updateProgress can run on the UI thread.
        activity = (Activity) context;
        jsonResponse = jsonObject;
        dlgParent = dialog;
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        // One writable handle is opened here and shared by every restore method, its transactions
        // and notFound.
        db = database.getWritableDatabase();
    }

    /**
     * Records a failure by clearing success and storing the text for the final dialog; the loop or
     * lookup that called it just stops.
     */
    private void captureException(String text, JSONException exception) {
        success = false;
        message = text;
        Log.e(TAG, text);
    }

    /**
     * Builds the id/name lookup used by getAccountName. It must run before any restore method that
     * resolves id_account values.
     */
    private void createAccountList () {
        try {
            JSONArray array = getRecords("backup_accounts");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Value objAccount = new Value(object.getInt("id_account"), object.getString("name"));
                listAccounts.add(objAccount);
                updateProgress(currentLine++, maxLines);
            }
            // Sorted by id ascending so lookups and the extras threshold work on a consistent
            // order.
            sortList(listAccounts);
        } catch (JSONException exception) {
            captureException("Error getting account list: ", exception);
        }

    }

    /**
     * Builds the id/name lookup used by getCategoryName. It must run before restores that resolve
     * id_category values.
     */
    private void createCategoryList () {
        try {
            JSONArray array = getRecords("backup_categories");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Value objCategory = new Value(object.getInt("id_category"), object.getString("name"));
                listCategories.add(objCategory);
                updateProgress(currentLine++, maxLines);
            }
            sortList(listCategories);
        } catch (JSONException exception) {
            captureException("Error getting category list: ", exception);
        }

    }

    /**
     * Builds the extras lookup, each entry holding an id with a category and an account name. Its
     * smallest id becomes the idExtra threshold.
     */
    private void createExtraList () {
        try {
            JSONArray array = getRecords("backup_extras");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Value objExtra = new Value(object.getInt("id_extra"), object.getString("category"),
                        object.getString("account"));
                listExtras.add(objExtra);
                updateProgress(currentLine++, maxLines);
            }
            sortList(listExtras);
            // After the ascending sort the first element holds the smallest id. With no extras
            // idExtra stays 0, which the name lookups treat as "search the normal lists".
            if (!listExtras.isEmpty()) {
                idExtra = listExtras.get(0).getId();
            }
        } catch (JSONException exception) {
            captureException("Error getting extra list: ", exception);
        }
    }

    /**
     * Resolves an account id to a name. The sentinel becomes the localized label. Ids below
     * idExtra, or any id when idExtra is 0, are looked up in listAccounts first, with the extras
     * list as fallback. Example: idExtra 500 and id 12 means listAccounts is scanned; id 600 goes
     * straight to getExtraAccount. If nothing matches, the result is an empty string.
     */
    private String getAccountName (int idAccount) {

        String accountName = null;

        if (idAccount == ID_ACCOUNT_ALL) {
            accountName = context.getString(R.string.account_all);
        } else {
            if ((idAccount < idExtra) || idExtra == 0) {
                for (Value objAccount : listAccounts) {
                    if (objAccount.getId() == idAccount) {
                        accountName = objAccount.getName();
                        break;
                    }
                }
            }
            if (accountName == null) {
                accountName = getExtraAccount(idAccount);
            }
        }

        return accountName;
    }

    /**
     * Same scheme as getAccountName, with two sentinels: transfer is checked before "all
     * categories". Unmatched ids fall back to the extras list, and an id found nowhere yields an
     * empty string.
     */
    private String getCategoryName (int idCategory) {

        String categoryName = null;

        if (idCategory == ID_TRANSFER) {
            categoryName = context.getString(R.string.transfer);
        } else {
            if (idCategory == ID_CATEGORY_ALL) {
                categoryName = context.getString(R.string.category_all);
            } else {
                if ((idCategory < idExtra) || idExtra == 0) {
                    for (Value objCategory : listCategories) {
                        if (objCategory.getId() == idCategory) {
                            categoryName = objCategory.getName();
                            break;
                        }
                    }
                }
                if (categoryName == null) {
                    categoryName = getExtraCategory(idCategory);
                }
            }
        }

        return categoryName;
    }

    /**
     * Converts a backup date laid out as YYYY-MM-DD (anything after the tenth character is
     * ignored) into DD/MM/YYYY by slicing fixed positions. A year of "0000" gives an empty string.
     * Input shorter than 10 characters, or empty, keeps the value from functions.getDate().
     */
    private String getDate(String databaseDate) {

        String date = functions.getDate();

        if (!databaseDate.isEmpty() && (databaseDate.length() >= 10)) {
            String year = databaseDate.substring(0, 4);
            String month = databaseDate.substring(5, 7);
            String day = databaseDate.substring(8, 10);
            if (year.equals("0000")) {
                date = "";
            } else {
                date = day + "/" + month + "/" + year;
            }
        }

        return date;
    }

    /**
     * Linear search of the extras for a matching id, returning its account name or "" when none
     * matches.
     */
    private String getExtraAccount (int idAccount) {

        String accountName = "";

        for (Value objExtra : listExtras) {
            if (objExtra.getId() == idAccount) {
                accountName = objExtra.getNameAccount();
                break;
            }
        }

        return accountName;
    }

    /**
     * Linear search of the extras for a matching id, returning that entry's getName value or ""
     * when none matches.
     */
    private String getExtraCategory (int idCategory) {

        String categoryName = "";

        for (Value objExtra : listExtras) {
            if (objExtra.getId() == idCategory) {
                categoryName = objExtra.getName();
                break;
            }
        }

        return categoryName;
    }

    /**
     * Reads iso_code from the first backup currency record. "USD" is kept when the lookup fails,
     * and the failure is recorded through captureException, so a backup with no currency records
     * ends with the error dialog.
     */
    private String getIsoCode () {

        String isoCode = "USD";

        try {
            JSONArray array = getRecords("backup_currencies");
            // getRecords returns an empty array for a missing table, so this getJSONObject(0)
            // throws JSONException and lands in the catch below.
            JSONObject object = array.getJSONObject(0);
            isoCode = object.getString("iso_code");
        } catch (JSONException exception) {
            captureException("Error getting records from table accounts: ", exception);
        }

        return isoCode;
    }

    private String getNumeric(String value) {
        return functions.getFormattedValue(value);
    }

    /**
     * Scans the top-level "content" array for the entry whose "table" equals the given name and
     * returns its "records". An empty array comes back when no entry matches or the JSON is
     * malformed, so callers' loops simply run zero times. Each call rescans from the start.
     */
    private JSONArray getRecords (String table) {

        JSONArray records = new JSONArray();

        try {
            JSONArray array = jsonResponse.getJSONArray("content");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("table").equals(table)) {
                    records = object.getJSONArray("records");
                    break;
                }
            }
        } catch (JSONException exception) {
            captureException("Error getting records: ", exception);
        }

        return records;
    }

    /**
     * Expects text like HH:MM with at least six characters, such as "08:45:00", which gives hour 8
     * and minutes 45 to functions.getTime. Shorter or empty input falls back to
     * functions.getTime() with no arguments.
     */
    private String getTime(String databaseTime) {

        String time;

        if (!databaseTime.isEmpty() && (databaseTime.length() >= 6)) {
            int hour = functions.strToInt(databaseTime.substring(0, 2));
            int minutes = functions.strToInt(databaseTime.substring(3, 5));
            time = functions.getTime(hour, minutes);
        } else {
            time = functions.getTime();
        }

        return time;
    }

    /**
     * Counts every progress step the worker will take. Accounts and categories count twice because
     * each record is walked once to build its lookup list and once to restore it. Extras count
     * once, since they are only listed. Example: 3 accounts, 2 categories and 5 movements give 3*2
     * + 2*2 + 5 = 15.
     */
    private int getTotalLines() {

        int total = getRecords("backup_accounts").length() * 2 +
                getRecords("backup_automatics").length() +
                getRecords("backup_budgets").length() +
                getRecords("backup_cardviews").length() +
                getRecords("backup_categories").length() * 2 +
                getRecords("backup_currencies").length() +
                getRecords("backup_movements").length() +
                getRecords("backup_preferences").length() +
                getRecords("backup_extras").length();

        return total;
    }

    // Doubles single quotes so a value can be placed inside an SQL string literal.
    private String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one INSERT statement from parallel field and value lists, quoting and escaping every
     * value. Example: fields [key, value] with values [theme, dark] give INSERT INTO
     * table_preferences (key,value) VALUES ('theme','dark');. Nothing happens when the list sizes
     * differ. The statement runs only if notFound finds no row matching condition, so a record
     * already present is skipped rather than duplicated.
     */
    private void insertInto (String table, String condition, List<String> listFields, List<String> listValues) {

        StringBuilder sentence = new StringBuilder("INSERT INTO " + table + " (");
        StringBuilder values;

        if (listFields.size() == listValues.size()) {
            // Build SQL sentence with all fields.
            for (int i = 0; i < listFields.size(); i++) {
                sentence.append(listFields.get(i)).append(",");
            }
            // Drops the trailing comma left by the loop before opening the VALUES list.
            sentence = new StringBuilder(sentence.substring(0, sentence.length() - 1) + ") VALUES (");

            // Build SQL value list.
            values = new StringBuilder();
            for (int i = 0; i < listFields.size(); i++) {
                if (!listFields.get(i).equals("_id")) {
                    values.append("'").append(escape(listValues.get(i))).append("',");
                }
            }
            sentence.append(values);
            // Same trim for the trailing comma after the last quoted value.
            sentence = new StringBuilder(sentence.substring(0, sentence.length() - 1) + ");");

            // Insert into database.
            if (notFound(table, condition)) {
                // A SQLite error only gets logged, so that row is skipped and the caller's loop
                // and transaction carry on.
                try {
                    db.execSQL(sentence.toString());
                } catch (SQLiteException exception) {
                    Log.i(TAG, "insertInto(): " + exception.getMessage());
                }
            }
        }

    }

    /**
     * Returns true when no row of the table matches condition. The condition is raw SQL, so
     * callers must escape every quoted value they embed.
     */
    private boolean notFound(String table, String condition) {

        boolean found = true;

        Cursor cursor = db.rawQuery("SELECT * FROM " + table +
                " WHERE " + condition, null);

        if (cursor.moveToFirst()) {
            found = false;
        }

        cursor.close();

        return found;
    }

    /**
     * Restores accounts, using the account name as the duplicate check. Field and value lists must
     * stay in the same order, because insertInto pairs them by index.
     */
    private void restoreAccounts() {
        try {
            JSONArray array = getRecords("backup_accounts");
            // All inserts for this table share one transaction: the success mark followed by
            // endTransaction commits them, while endTransaction alone in the catch rolls the whole
            // table back.
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{"account", "detail",
                        "initial_balance", "sign", "iso_code", "rate", "icon", "income", "expense",
                        "balance", "negative_max", "positive_max", "value_type", "include_total",
                        "selected"}));
                String account = object.getString("name");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{account,
                        object.getString("detail"), getNumeric(object.getString("initial_balance")),
                        object.getString("sign"), object.getString("iso_code"),
                        object.getString("rate"), object.getString("icon_name"),
                        getNumeric(object.getString("income")), getNumeric(object.getString("expense")),
                        getNumeric(object.getString("final_balance")), getNumeric(object.getString("negative_max")),
                        getNumeric(object.getString("positive_max")), object.getString("value_type"),
                        object.getString("include_total"), object.getString("selected")}));
                insertInto("table_accounts", "account='" + escape(account) + "'", fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table accounts: ", exception);
        }
    }

    /**
     * Restores automatic operations. Account and category ids are turned into names, and dates are
     * converted before the duplicate check, because the check has to compare against the values as
     * stored.
     */
    private void restoreAutomatics() {
        try {
            JSONArray array = getRecords("backup_automatics");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{"title", "period",
                        "repeat", "each", "enabled", "account", "category", "amount", "sign",
                        "detail", "code", "initial_date", "next_date", "counter", "selected"}));
                String period = object.getString("period");
                String account = getAccountName(object.getInt("id_account"));
                String category = getCategoryName(object.getInt("id_category"));
                final String amount = getNumeric(object.getString("amount"));
                String date = getDate(object.getString("initial_date"));
                int idOperation = object.getInt("id_operation");
                // The title is the localized operations label followed by the backup's operation
                // id. selected is always stored as "0".
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{context.getString(R.string.operations_title) +
                        " " + idOperation, period, object.getString("repeat_number"),
                        object.getString("each_number"), object.getString("enabled"), account, category,
                        amount, object.getString("sign"), object.getString("detail"),
                        object.getString("operation_code"), date, getDate(object.getString("next_date")),
                        object.getString("counter"), "0"}));
                String condition = "period='" + escape(period) + "' AND account='" +
                    escape(account) + "' AND category='" + escape(category) + "' AND initial_date='" + escape(date) +
                    "' AND amount='" + escape(amount) + "'";
                insertInto("table_automatics", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table automatics: ", exception);
        }
    }

    /**
     * Restores budgets. The duplicate check matches period, account, category, amount and budget.
     * show, number and selected get the fixed values "1", "0" and "0" rather than backup data.
     */
    private void restoreBudgets() {
        try {
            JSONArray array = getRecords("backup_budgets");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                        "account", "category", "period", "amount", "budget", "initial_date",
                        "final_date", "show", "number", "selected"
                }));
                String period = object.getString("period");
                String account = getAccountName(object.getInt("id_account"));
                String category = getCategoryName(object.getInt("id_category"));
                final String amount = getNumeric(object.getString("amount"));
                final String budget = getNumeric(object.getString("budget"));
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                        account,
                        category,
                        period,
                        amount,
                        budget,
                        getDate(object.getString("initial_date")),
                        getDate(object.getString("final_date")),
                        "1", "0", "0"
                }));
                String condition = "period='" + escape(period) + "' AND account='" +
                        escape(account) + "' AND category='" + escape(category) + "' AND amount='" + escape(amount) +
                        "' AND budget='" + escape(budget) + "'";
                insertInto("table_budgets", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table budgets: ", exception);
        }
    }

    /**
     * Restores card views keyed by id_card. The backup's show_card value is stored in the show
     * column.
     */
    private void restoreCardviews() {
        try {
            JSONArray array = getRecords("backup_cardviews");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                    "id_card", "name", "period", "sign", "show", "number"
                }));
                String idCard = object.getString("id_card");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                        idCard,
                        object.getString("name"),
                        object.getString("period"),
                        object.getString("sign"),
                        object.getString("show_card"),
                        object.getString("number")}));
                String condition = "id_card='" + escape(idCard) + "'";
                insertInto("table_cardviews", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table cardviews: ", exception);
        }
    }

    /**
     * Restores categories with their owning account resolved from id_account. A category counts as
     * a duplicate only when account, name and sign all match.
     */
    private void restoreCategories() {
        try {
            JSONArray array = getRecords("backup_categories");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                    "account", "category", "icon", "sign", "number", "selected"
                }));
                String account = getAccountName(object.getInt("id_account"));
                String category = object.getString("name");
                String sign = object.getString("sign");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                    account, category, object.getString("icon_name"), sign, "0", "0"
                }));
                String condition = "account='" + escape(account) + "' AND category='" + escape(category) +
                "' AND sign='" + escape(sign) + "'";
                insertInto("table_categories", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table categories: ", exception);
        }
    }

    /**
     * Restores currencies keyed by iso_code. The backup's selected flag is kept; the worker clears
     * all selections before any restore runs.
     */
    private void restoreCurrencies() {
        try {
            JSONArray array = getRecords("backup_currencies");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                    "iso_code", "symbol", "icon", "selected"
                }));
                String isoCode = object.getString("iso_code");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                    object.getString("iso_code"),
                    object.getString("symbol"),
                    object.getString("icon_name"),
                    object.getString("selected")
                }));
                String condition = "iso_code='" + escape(isoCode) + "'";
                insertInto("table_currencies", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table currencies: ", exception);
        }
    }

    /**
     * Restores movements, resolving account and category names and converting date and time. A row
     * is skipped when date_idx, account, detail and the amount string all match an existing row.
     */
    private void restoreMovements() {
        try {
            JSONArray array = getRecords("backup_movements");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                    "account", "category", "amount", "sign", "detail", "date", "time", "picture",
                    "code", "confirmed", "transfer", "iso_code", "date_idx", "day", "week", "fortnight",
                    "month", "year", "selected"
                }));
                String account = getAccountName(object.getInt("id_account"));
                String dateIdx = object.getString("date_idx");
                String detail = object.getString("detail");
                String amount = object.getString("amount");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                    account,
                    getCategoryName(object.getInt("id_category")),
                    getNumeric(amount),
                    object.getString("sign"),
                    detail,
                    getDate(object.getString("date_record")),
                    getTime(object.getString("time_record")),
                    object.getString("picture"),
                    object.getString("operation_code"),
                    object.getString("confirmed"),
                    object.getString("transfer"),
                    object.getString("iso_code"),
                    dateIdx,
                    object.getString("day"),
                    object.getString("week"),
                    object.getString("fortnight"),
                    object.getString("month"),
                    object.getString("year"),
                    "0"
                }));
                String condition = "date_idx='" + escape(dateIdx) + "' AND account='" +
                    escape(account) + "' AND detail='" + escape(detail) + "' AND amount='" + escape(amount) + "'";
                insertInto("table_movements", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table movements: ", exception);
        }
    }

    /**
     * Restores key/value preferences keyed by key. The table is emptied before this runs, so the
     * check only stops repeated keys within the backup itself.
     */
    private void restorePreferences() {
        try {
            JSONArray array = getRecords("backup_preferences");
            db.beginTransaction();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                List<String> fields = new ArrayList<>(Arrays.asList(new String[]{
                    "key", "value"
                }));
                String key = object.getString("key_name");
                List<String> values = new ArrayList<>(Arrays.asList(new String[]{
                    key,
                    object.getString("value")
                }));
                String condition = "key='" + escape(key) + "'";
                insertInto("table_preferences", condition, fields, values);
                updateProgress(currentLine++, maxLines);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (JSONException exception) {
            db.endTransaction();
            captureException("Error getting records from table preferences: ", exception);
        }
    }

    /**
     * Success dialog with a single line of text. It cannot be cancelled by back or outside taps,
     * so only the OK button closes it.
     */
    private void showDialogMessage() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_information, false);
        dialog.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        textLine1.setText(R.string.message_information_02);
        textLine2.setVisibility(View.GONE);
        buttonOk.setText(R.string.button_ok);

        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Sorts in place by id ascending; createExtraList depends on this to read the smallest extra
     * id from index 0.
     */
    private void sortList(List<Value> list) {
        Collections.sort(list, (a, b) -> Integer.compare(a.getId(), b.getId()));
    }

    /**
     * Called from the worker thread, so the view updates are posted to the UI thread. Callers pass
     * currentLine++, meaning the value before the increment. The percentage uses integer division
     * before rounding: 7 of 40 gives 700 / 40 = 17.
     */
    private void updateProgress (int value, int total) {
        activity.runOnUiThread(() -> {
            double percentage = value * 100 / total;
            String strPercentage1 = functions.roundDouble(percentage) + " %";
            textProgress.setText(strPercentage1);
            progressBar.setProgress(value);
        });
    }

    /**
     * Entry point. The dialog and progress bar are set up on the calling thread, and the total
     * step count is computed before the worker starts, so progressBar.setMax is ready before any
     * update arrives.
     */
    public void executeOnBackground() {
        dlgProgress = customDialog.buildDialog(R.layout.dialog_progress_line, true);
        dlgProgress.setCancelable(false);
        progressBar = customDialog.setProgress(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = customDialog.setTextDialog(R.id.textProgress);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        int total = getTotalLines();
        maxLines = total;
        progressBar.setMax(total);
        textProgress.setText("0%");

        // One worker thread runs every step in sequence, so the shared counters and lists are
        // never touched by two database steps at once.
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // Background task.
        executor.execute(() -> {
            currentLine = 0;
            // The database is cleared first, and the ISO code is set from the backup's first
            // currency, before any rows are inserted.
            database.reset(false);
            database.resetTable("table_preferences");
            database.unSelectAllCurrencies();
            database.setISOCode(getIsoCode());

            // Restore backup from server.
            createAccountList();
            createCategoryList();
            createExtraList();
            restoreAccounts();
            restoreAutomatics();
            restoreBudgets();
            restoreCardviews();
            restoreCategories();
            restoreCurrencies();
            restoreMovements();
            restorePreferences();

            // UI task.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                dlgProgress.dismiss();
                if (dlgParent != null) {
                    dlgParent.dismiss();
                }
                if (success) {
                    showDialogMessage();
                } else {
                    // On failure the error dialog shows the last message recorded by
                    // captureException.
                    customDialog.showDialog(R.string.message_attention_04, message, R.layout.dialog_attention);
                }
            });
        });
    }

}
