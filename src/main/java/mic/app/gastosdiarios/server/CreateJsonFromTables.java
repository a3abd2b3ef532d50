/*
 * Builds a JSON snapshot of the local database for a backup, tagging every record with the given
 * backup id. The constructor does all the work. It first loads account and category names with
 * their _id values into lookup lists. It then turns each table into an object holding a target
 * table name and its records, and appends nine such objects to one array that getJsonDatabase
 * returns. Account and category names are rewritten to numeric ids; names absent from the lookup
 * lists get fresh ids counted up from idExtra and are collected in listExtras, which the last step
 * exports as its own table.
 */
package mic.app.gastosdiarios.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint warning for cursor.getColumnIndex calls, which may return -1 when a column
 * is absent.
 */
@SuppressLint("Range")
class CreateJsonFromTables {
    private static final String TAG = "SERVER_RESPONSE";
    /**
     * Fixed ids returned in place of real rows: the "all accounts" label, the "all categories"
     * label, and every transfer movement.
     */
    private static final String ID_ACCOUNT_ALL = "10001";
    private static final String ID_CATEGORY_ALL = "10002";
    private static final String ID_TRANSFER = "10000";
    private final Context context;
    private final Database database;
    private final Functions functions;
    /**
     * Lookup lists filled once in the constructor before any table is exported; they map names to
     * the table's _id.
     */
    private final List<Value> listAccounts = new ArrayList<>();
    private final List<Value> listCategories = new ArrayList<>();
    /**
     * Accounts or account/category pairs that are not in the lookup lists, gathered as a side
     * effect of getAccountId and getCategoryId.
     */
    private final List<Value> listExtras = new ArrayList<>();
    /**
     * Receives exactly nine entries, one per create*JSON call, even for tables with no rows.
     */
    private final JSONArray jsonDatabase = new JSONArray();
    /**
     * Counter for new extra ids. It is pre-incremented before use, so ids start above both tables'
     * last ids. For example, if getLastId returns 5 and 40, idExtra starts at 46 and the first
     * extra gets 47.
     */
    private int idExtra;

    CreateJsonFromTables(Context context, String idBackup) {
        this.context = context;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.idExtra = database.getLastId("table_accounts") + database.getLastId("table_categories") + 1;

        // Must run before the JSON builders, because getAccountId and getCategoryId search these
        // lists.
        createAccountList();
        createCategoryList();

        // Insertion order fixes each table's position in the returned array.
        jsonDatabase.put(createAccountsJSON(idBackup));
        jsonDatabase.put(createAutomaticsJSON(idBackup));
        jsonDatabase.put(createBudgetsJSON(idBackup));
        jsonDatabase.put(createCardviewsJSON(idBackup));
        jsonDatabase.put(createCategoriesJSON(idBackup));
        jsonDatabase.put(createCurrenciesJSON(idBackup));
        jsonDatabase.put(createMovementsJSON(idBackup));
        jsonDatabase.put(createPreferencesJSON(idBackup));
        // Must stay last: the automatics, budgets, categories and movements exports above are what
        // add entries to listExtras.
        jsonDatabase.put(createExtrasJSON(idBackup));
    }

    /**
     * Logs only the message under TAG; the exception itself is not written.
     */
    private void captureException(String msg, JSONException e) {
        Log.e(TAG, msg);
    }

    /**
     * Caches every account's _id and name so account names can be turned into ids without further
     * queries.
     */
    private void createAccountList() {
        Cursor cursor = database.getCursor("SELECT * FROM table_accounts");

        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String account = database.getString(cursor, "account");
                listAccounts.add(new Value(id, account));

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Exports every account row. Monetary columns are fixed-point strings, and the two limit flags
     * are derived from the max columns.
     */
    private JSONObject createAccountsJSON(String idBackup) {
        String table = "backup_accounts";
        Log.i(TAG, "createAccountsJSON()");

        String query = "SELECT * FROM table_accounts";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                // Read directly from the cursor because the limit flags below depend on them.
                double positive = cursor.getDouble(cursor.getColumnIndex("positive_max"));
                double negative = cursor.getDouble(cursor.getColumnIndex("negative_max"));
                String rate = cursor.getString(cursor.getColumnIndex("rate"));

                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                put("id_account", "_id", jsonObject, cursor);
                put("name", "account", jsonObject, cursor);
                put("detail", jsonObject, cursor);
                put("sign", jsonObject, cursor);
                putNumeric("income", "income", jsonObject, cursor);
                putNumeric("expense", "expense", jsonObject, cursor);
                putNumeric("initial_balance", "initial_balance", jsonObject, cursor);
                putNumeric("final_balance", "balance", jsonObject, cursor);
                put("month", jsonObject, cursor);
                put("year", jsonObject, cursor);
                // The flag is "1" only when the max is strictly positive; a max of 0 or less gives
                // "0". For example, positive_max 500 gives "1" and 0 gives "0".
                insert("positive_limit", (positive > 0 ? "1" : "0"), jsonObject);
                insert("negative_limit", (negative > 0 ? "1" : "0"), jsonObject);
                putNumeric("positive_max", "positive_max", jsonObject, cursor);
                putNumeric("negative_max", "negative_max", jsonObject, cursor);
                put("iso_code", jsonObject, cursor);
                put("selected", jsonObject, cursor);
                put("value_type", jsonObject, cursor);
                put("include_total", jsonObject, cursor);
                // Rate goes in unchanged via insert, so it skips the quote replacement that put
                // applies.
                insert("rate", rate, jsonObject);
                put("icon_name", "icon", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Exports scheduled operations, replacing the stored account and category names with ids;
     * unknown names become extras.
     */
    private JSONObject createAutomaticsJSON(String idBackup) {
        String table = "backup_automatics";
        Log.i(TAG, "createAutomaticsJSON()");

        String query = "SELECT * FROM table_automatics";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");

                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                insert("id_account", getAccountId(account), jsonObject);
                // Passes false for transfer, so an automatic never maps to ID_TRANSFER.
                insert("id_category", getCategoryId(account, category, false), jsonObject);
                put("id_operation", "_id", jsonObject, cursor);
                put("period", jsonObject, cursor);
                put("repeat_number", "repeat", jsonObject, cursor);
                put("each_number", "each", jsonObject, cursor);
                // Uses putInteger, so enabled becomes a JSON number rather than a string.
                putInteger("enabled", jsonObject, cursor);
                putNumeric("amount", "amount", jsonObject, cursor);
                put("sign", jsonObject, cursor);
                put("detail", jsonObject, cursor);
                putDate("initial_date", "initial_date", jsonObject, cursor);
                putDate("next_date", "next_date", jsonObject, cursor);
                put("operation_code", "code", jsonObject, cursor);
                put("counter", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Exports budgets with the same name-to-id mapping as automatics, with dates normalised by
     * putDate.
     */
    private JSONObject createBudgetsJSON(String idBackup) {
        String table = "backup_budgets";
        Log.i(TAG, "createBudgetsJSON()");

        String query = "SELECT * FROM table_budgets";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");

                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                insert("id_account", getAccountId(account), jsonObject);
                insert("id_category", getCategoryId(account, category, false), jsonObject);
                put("period", jsonObject, cursor);
                putNumeric("amount", "amount", jsonObject, cursor);
                putNumeric("budget", "budget", jsonObject, cursor);
                putDate("initial_date", "initial_date", jsonObject, cursor);
                putDate("final_date", "final_date", jsonObject, cursor);
                put("number", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Exports card layout rows as plain strings; no ids need remapping.
     */
    private JSONObject createCardviewsJSON(String idBackup) {
        String table = "backup_cardviews";
        Log.i(TAG, "createCardviewsJSON()");

        String query = "SELECT * FROM table_cardviews";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                put("id_card", jsonObject, cursor);
                put("name", jsonObject, cursor);
                put("period", jsonObject, cursor);
                put("sign", jsonObject, cursor);
                put("show_card", "show", jsonObject, cursor);
                put("number", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Exports categories keeping each row's own _id as id_category; only the account name is
     * mapped through getAccountId.
     */
    private JSONObject createCategoriesJSON(String idBackup) {
        String table = "backup_categories";
        Log.i(TAG, "createCategoriesJSON()");

        String query = "SELECT * FROM table_categories";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String idCategory = database.getString(cursor, "_id");

                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                // May add an account-only extra if a category refers to an account missing from
                // table_accounts.
                insert("id_account", getAccountId(account), jsonObject);
                insert("id_category", idCategory, jsonObject);
                put("name", "category", jsonObject, cursor);
                put("sign", jsonObject, cursor);
                put("icon_name", "icon", jsonObject, cursor);
                put("number", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Caches category id, name and owning account, because a category name is only unique within
     * its account and lookups match both.
     */
    private void createCategoryList() {
        Cursor cursor = database.getCursor("SELECT * FROM table_categories ORDER BY account");

        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String category = database.getString(cursor, "category");
                String account = database.getString(cursor, "account");
                listCategories.add(new Value(id, category, account));

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    /**
     * Exports only currencies whose selected column equals '1'; other currency rows are left out
     * of the backup.
     */
    private JSONObject createCurrenciesJSON(String idBackup) {
        String table = "backup_currencies";
        Log.i(TAG, "createCurrenciesJSON()");

        String query = "SELECT * FROM table_currencies WHERE selected='1'";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                put("iso_code", jsonObject, cursor);
                put("symbol", jsonObject, cursor);
                put("icon_name", "icon", jsonObject, cursor);
                put("selected", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Emits one record per extra id. Account-only extras carry an empty category, since
     * getAccountId stores them with "" as the name.
     */
    private JSONObject createExtrasJSON(String idBackup) {
        String table = "backup_extras";
        Log.i(TAG, "createExtrasJSON()");

        JSONArray jsonArray = new JSONArray();

        for (Value extra : listExtras) {
            JSONObject jsonObject = new JSONObject();
            insert("id_backup", idBackup, jsonObject);
            insert("id_extra", String.valueOf(extra.getId()), jsonObject);
            insert("account", extra.getNameAccount(), jsonObject);
            insert("category", extra.getName(), jsonObject);

            jsonArray.put(jsonObject);
        }

        return createTable(table, jsonArray);
    }

    /**
     * Exports all movements with mapped ids, normalised date and time, and the adjusted date index
     * from updateSeconds.
     */
    private JSONObject createMovementsJSON(String idBackup) {
        String table = "backup_movements";
        Log.i(TAG, "createMovementsJSON()");

        String query = "SELECT * FROM table_movements";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonObject = new JSONObject();
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                String dateIdx = database.getString(cursor, "date_idx");
                // Read before mapping because a transfer movement always gets ID_TRANSFER,
                // whatever its category text.
                boolean transfer = database.getBoolean(cursor, "transfer");
                insert("id_backup", idBackup, jsonObject);
                insert("id_account", getAccountId(account), jsonObject);
                insert("id_category", getCategoryId(account, category, transfer), jsonObject);
                // updateSeconds needs date_idx to be at least two characters long; a shorter value
                // throws StringIndexOutOfBoundsException.
                insert("date_idx", updateSeconds(dateIdx), jsonObject);
                putNumeric("amount", "amount", jsonObject, cursor);
                put("sign", jsonObject, cursor);
                put("detail", jsonObject, cursor);
                // The JSON key date_record is filled from the column named date.
                putDate("date_record", "date", jsonObject, cursor);
                putTime(jsonObject, cursor);
                put("confirmed", jsonObject, cursor);
                put("transfer", jsonObject, cursor);
                put("day", jsonObject, cursor);
                put("week", jsonObject, cursor);
                put("fortnight", jsonObject, cursor);
                put("month", jsonObject, cursor);
                put("year", jsonObject, cursor);
                put("operation_code", "code", jsonObject, cursor);
                put("picture", jsonObject, cursor);
                put("iso_code", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Exports preferences as key/value pairs, renaming the column key to key_name.
     */
    private JSONObject createPreferencesJSON(String idBackup) {
        String table = "backup_preferences";
        Log.i(TAG, "createPreferencesJSON()");

        String query = "SELECT * FROM table_preferences";
        Cursor cursor = database.getCursor(query);
        JSONArray jsonArray = new JSONArray();

        if (cursor.moveToFirst()) {
            do {
                JSONObject jsonObject = new JSONObject();
                insert("id_backup", idBackup, jsonObject);
                put("key_name", "key", jsonObject, cursor);
                put("value", jsonObject, cursor);

                jsonArray.put(jsonObject);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return createTable(table, jsonArray);
    }

    /**
     * Wraps a table's records with its target name. An empty array yields an empty object with
     * neither key, so empty tables still occupy their slot in jsonDatabase.
     */
    private JSONObject createTable(String table, JSONArray jsonArray) {
        JSONObject jsonObject = new JSONObject();

        if (jsonArray.length() > 0) {
            try {
                jsonObject.put("table", table);
                jsonObject.put("records", jsonArray);

            } catch (JSONException e) {
                captureException("Failed to create json table: ", e);
            }
        }

        return jsonObject;
    }

    /**
     * Formats with '.' as the decimal separator regardless of locale and exactly six fraction
     * digits, with no grouping. For example, 12.5 gives "12.500000" and 1234.5678912 gives
     * "1234.567891".
     */
    private String formatDouble(Double value) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("###0.000000", otherSymbols);
        df.setMaximumFractionDigits(6);

        return df.format(value);
    }

    /**
     * Resolves an account name to an id string. The localized "all accounts" label gives
     * ID_ACCOUNT_ALL. Otherwise the first matching cached account's id is used. A name found
     * nowhere becomes a new extra, so the same unknown name maps to the same id on later calls.
     */
    private String getAccountId(String account) {
        if (account.equals(context.getString(R.string.account_all))) {
            return ID_ACCOUNT_ALL;

        } else {
            // Look for name of account in list of accounts
            for (Value value : listAccounts) {
                if (value.getName().equals(account)) {
                    return String.valueOf(value.getId());
                }
            }

            // Look for name of account in extra list of accounts
            int index = getIndexExtra(account);

            if (index == -1) {
                // Increments before storing, so the stored id and the returned id are the same new
                // value.
                listExtras.add(new Value(++idExtra, "", account));
                return String.valueOf(idExtra);

            } else {
                return String.valueOf(listExtras.get(index).getId());
            }
        }
    }

    /**
     * Resolves a category to an id string in priority order: the transfer flag, then the "all
     * categories" label, then the cached category with the same name and account, then an existing
     * or new extra keyed by that pair.
     */
    private String getCategoryId(String nameAccount, String category, boolean isTransfer) {
        if (isTransfer) {
            return ID_TRANSFER;

        } else if (category.equals(context.getString(R.string.category_all))) {
            return ID_CATEGORY_ALL;

        } else {
            // Look for name of category in list of categories from account
            for (Value value : listCategories) {
                // Both names must match: the same category name under two accounts has two
                // different ids.
                if (value.getNameAccount().equals(nameAccount) && value.getName().equals(category)) {
                    return String.valueOf(value.getId());
                }
            }

            // Look for name of category in extra list of categories from account
            int index = getIndexExtra(category, nameAccount);

            if (index == -1) {
                // A new extra keeps the category name and the account, so createExtrasJSON can
                // export the pair.
                listExtras.add(new Value(++idExtra, category, nameAccount));
                return String.valueOf(idExtra);

            } else {
                return String.valueOf(listExtras.get(index).getId());
            }
        }
    }

    /**
     * Linear scan by account name alone; returns the first index found, or -1.
     */
    private int getIndexExtra(String nameAccount) {
        for (int i = 0; i < listExtras.size(); i++) {
            if (listExtras.get(i).getNameAccount().equals(nameAccount)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan requiring both the category and account names to match; returns -1 when there is
     * no pair.
     */
    private int getIndexExtra(String nameCategory, String nameAccount) {
        for (int i = 0; i < listExtras.size(); i++) {
            if (listExtras.get(i).getName().equals(nameCategory) && listExtras.get(i).getNameAccount().equals(nameAccount)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the value as given, with no quote replacement or trimming.
     */
    private void insert(String key, String value, JSONObject jsonObject) {
        try {
            jsonObject.put(key, value);

        } catch (JSONException e) {
            captureException("Failed to insert: " + value + " in key: " + key + "\n", e);
        }
    }

    /**
     * Copies a column into a differently named key, replacing single quotes with '*'; unlike the
     * two-argument overload, it does not default empty values or trim long ones.
     */
    private void put(String key, String column, JSONObject jsonObject, Cursor cursor) {
        try {
            // Reemplazo comilla simple por asterisco
            String value = database.getString(cursor, column);
            if (value.contains("'")) {
                value = value.replaceAll("'", "*");
            }
            jsonObject.put(key, value);

        } catch (JSONException e) {
            captureException("Failed to put: " + column + "\n", e);
        }
    }

    /**
     * Copies a column whose name equals the JSON key and applies per-key rules: quote replacement,
     * "0" for empty month, year or counter, and trimming of detail.
     */
    private void put(String key, JSONObject jsonObject, Cursor cursor) {
        try {
            // Reemplazo comilla simple por asterisco
            String value = database.getString(cursor, key);
            if (value.contains("'")) {
                value = value.replaceAll("'", "*");
            }

            // Reemplazo por 0 cuando un valor está vacío cuando debe ser 0
            if ((key.equals("month") || key.equals("year") || key.equals("counter")) && value.isEmpty()) {
                value = "0";
            }

            // Recorto el detalle a 199 caracteres cuando tiene 200 o más
            if (key.equals("detail") && value.length() >= 200) {
                Log.i("SERVER_RESPONSE", "======================");
                Log.i("SERVER_RESPONSE", "length: " + value.length());
                Log.i("SERVER_RESPONSE", "detail: " + value);
                // Keeps the first 199 characters, so a 250-character detail is sent as 199
                // characters.
                value = value.substring(0, 199);
                Log.i("SERVER_RESPONSE", "length: " + value.length());
                Log.i("SERVER_RESPONSE", "detail: " + value);
            }

            jsonObject.put(key, value);

        } catch (JSONException e) {
            captureException("Failed to put: " + key + "\n", e);
        }
    }

    /**
     * Writes a date as year-month-day with a two-digit month and day. A value shorter than 10
     * characters, including an empty one, becomes "0000-00-00" instead of being parsed.
     */
    private void putDate(String key, String column, JSONObject jsonObject, Cursor cursor) {
        try {
            String date;
            String value = database.getString(cursor, column);
            if (value.isEmpty() || value.length() < 10) {
                // Empty or too short dates are sent as 0000-00-00
                date = "0000-00-00";

            } else {
                int day = functions.getDayInteger(value);
                int month = functions.getMonthInteger(value);
                int year = functions.getYearInteger(value);
                date = year + "-" + functions.doubleDigit(month) + "-" + functions.doubleDigit(day);
            }

            jsonObject.put(key, date);

        } catch (JSONException e) {
            captureException("Failed to put: " + column + "\n", e);
        }
    }

    /**
     * Stores the raw integer from the cursor, so the JSON value is numeric rather than text.
     */
    private void putInteger(String key, JSONObject jsonObject, Cursor cursor) {
        try {
            jsonObject.put(key, database.getInteger(cursor, key));

        } catch (JSONException e) {
            captureException("Failed to put: " + key + "\n", e);
        }
    }

    /**
     * Reads the column as a double and stores the six-decimal string from formatDouble.
     */
    private void putNumeric(String key, String column, JSONObject jsonObject, Cursor cursor) {
        try {
            jsonObject.put(key, formatDouble(database.getDouble(cursor, column)));

        } catch (JSONException e) {
            captureException("Failed to put: " + column + "\n", e);
        }
    }

    /**
     * Produces time_record as hours:minutes:00; seconds are always 00. The code reads hours from
     * characters 0–1 and minutes from characters 3–4 of the converted string.
     */
    private void putTime(JSONObject jsonObject, Cursor cursor) {
        try {
            String time;
            String value = database.getString(cursor, "time");
            if (value.isEmpty()) {
                // If value is empty then give 00:00:00 as time_record
                time = "00:00:00";

            } else {
                // Convertir a formato 24hs
                String converted = functions.time12to24(value);

                // Tomar las horas
                int hours = Integer.parseInt(converted.substring(0, 2));

                // Tomar los minutos, después de los dos puntos
                int minutes = Integer.parseInt(converted.substring(3, 5));

                // Agrego cero en las horas y en los minutos que sean menor a 10
                time = functions.doubleDigit(hours) + ":" + functions.doubleDigit(minutes) + ":00";
            }

            jsonObject.put("time_record", time);

        } catch (JSONException e) {
            captureException("Failed to put: time", e);
        }
    }

    /**
     * Keeps all but the last two characters of date_idx. If those last two are "00", they are
     * replaced by a random value from 1 to 59 (nextInt(59) gives 0–58, plus 1). Any other ending
     * is kept unchanged.
     */
    private String updateSeconds(String dateIdx) {
        String head = dateIdx.substring(0, dateIdx.length() - 2);
        String tail = dateIdx.substring(dateIdx.length() - 2);

        if (tail.equals("00")) {
            Random random = new Random();
            int seconds = random.nextInt(59) + 1;
            tail = functions.doubleDigit(seconds);
        }

        return head + tail;
    }

    /**
     * Returns the array built once in the constructor; calling this again does not re-read the
     * database.
     */
    JSONArray getJsonDatabase() {
        return jsonDatabase;
    }
}
