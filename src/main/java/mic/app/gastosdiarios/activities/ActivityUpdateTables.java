/*
 * Migrates a legacy database into the current schema, then recomputes the week column of
 * table_movements, while showing progress on a screen that the back key does not close. onCreate
 * renames each legacy table it finds to an old_* name, notes which optional tables existed and
 * counts movement rows. updateTablesOnBackground then copies the old_* tables into their new
 * tables on a background thread. When that ends, the main thread starts
 * updateWeekNumberOnBackground, which writes a week for each distinct date unless the
 * week_is_updated preference already reads "true". It then opens ActivityMain if asked and
 * finishes.
 */
package mic.app.gastosdiarios.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityUpdateTables extends AppCompatActivity {

    private static final String TAG = "UPDATE_TABLES";
    /**
     * Passed as the first argument of every write call made during the migration.
     */
    private static final int NEW_RECORD = 0;
    /**
     * The ids 6, 7 and 8 are matched against the old id_card column so that any of the three cards
     * missing from the old data can be added afterwards.
     */
    private static final int CARD_BUTTONS_ADD_01 = 6;
    private static final int CARD_BUTTONS_ADD_02 = 7;
    private static final int CARD_BUTTONS_ADD_03 = 8;
    /**
     * Period value given to the cards that updateTableCardviews adds itself.
     */
    private static final int MONTHLY = 3;
    /**
     * Key of the table_preferences row that records whether week numbers have already been
     * computed.
     */
    private static final String KEY = "week_is_updated";

    private Database database;
    private Functions functions;
    private SharedPreferences preferences;

    private ProgressBar progressBar;
    private TextView textProgress;

    /**
     * Number of copy steps that actually ran, which is logged at the end; skipped budget and
     * cardview steps do not add to it.
     */
    private int counter = 0;
    /**
     * Both counts gate the copy phase and stay 0 when no legacy schema is found; countOldMovements
     * is also the progress maximum while movements are copied.
     */
    private int countOldMovements;
    private int countTableMovements;
    /**
     * Shared by both phases for timing; each phase resets start before its background work.
     */
    private long start;
    private long end;
    /**
     * These flags are set only when onCreate renames the matching legacy table, and they tell the
     * background steps whether an old table exists to read.
     */
    private boolean existCardViews;
    private boolean existBudgets;

    /**
     * Returns the position of periodPref in the periods array resource, so a match at the third
     * entry gives 2; a value with no exact match falls back to 0.
     */
    private int getPeriod(String periodPref) {
        List<String> list = functions.getListFromResource(R.array.periods);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(periodPref)) return i;
        }
        return 0;
    }

    /**
     * Returns true only when the stored value is exactly "true", so the "0" written on a forced
     * update counts as not updated. When the row is missing, it inserts it as "false" and returns
     * false.
     */
    private boolean isUpdatedWeekNumber() {
        Cursor cursor = database.getCursor("SELECT * FROM table_preferences WHERE key = '" + KEY + "'");
        boolean updated = false;
        if (cursor.moveToFirst()) {
            String value = database.getString(cursor, "value");
            updated = value.equals("true");
        } else {
            database.writePreference(NEW_RECORD, KEY, "false");
        }
        cursor.close();
        return updated;
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_tables);
        database = new Database(this);
        functions = new Functions(this);
        preferences = functions.getSharedPreferences();

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage1);
        theme.setTextView(R.id.textMessage2);
        progressBar = theme.setProgressDrawable(R.id.progressBar, R.drawable.progressbar_dark_blue);
        textProgress = theme.setTextView(R.id.textProgress);

        // A table named "movimientos" marks the legacy schema; without it, both counts are 0 and
        // the copy phase is skipped.
        if (database.isTableExists("movimientos")) {

            Log.i(TAG, "creating new tables");
            // Each rename frees the legacy name and keeps the data under old_*, where the update
            // methods read it.
            database.deleteTable("balances");
            if (database.isTableExists("automaticas")) {
                database.renameTable("automaticas", "old_automatics");
            }
            if (database.isTableExists("cardviews")) {
                database.renameTable("cardviews", "old_cardviews");
                existCardViews = true;
            }
            if (database.isTableExists("categorias")) {
                database.renameTable("categorias", "old_categories");
            }
            if (database.isTableExists("cuentas")) {
                database.renameTable("cuentas", "old_accounts");
            }
            if (database.isTableExists("movimientos")) {
                database.renameTable("movimientos", "old_movements");
            }
            if (database.isTableExists("presupuestos")) {
                database.renameTable("presupuestos", "old_budgets");
                existBudgets = true;
            }
            if (database.isTableExists("registros")) {
                database.renameTable("registros", "old_records");
            }
            database.createTableCardviews();
            database.createTableCurrencies();
            // Counted after the renames, so old_movements holds the legacy rows and
            // table_movements shows whether the new table already has data.
            countOldMovements = database.getCount("old_movements", "rows");
            countTableMovements = database.getCount("table_movements", "rows");

            Log.i(TAG, "Version: " + database.getVersion());
            Log.i(TAG, "old_movements: " + countOldMovements + ", table_movements: " + countTableMovements);

        } else {
            countOldMovements = 0;
            countTableMovements = 0;
        }

        // Must exist before the week phase, which reads and writes the week_is_updated row.
        if (!database.isTableExists("table_preferences")) {
            database.createTablePreferences();
        }

        updateTablesOnBackground();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        // The back key is routed to the logging override above before the default handling runs.
        return super.onKeyDown(keyCode, event);
    }

    public void updateTablesOnBackground() {
        start = System.currentTimeMillis();
        Log.i(TAG, "Start updating tables...");
        // Only updateTableMovements reports progress, so the bar is sized to the old movement
        // count.
        progressBar.setMax(countOldMovements);
        textProgress.setText("0%");
        Executors.newSingleThreadExecutor().execute(() -> {

            // Copies only into an empty table_movements; once that table has rows, later runs skip
            // every copy step.
            if (countOldMovements > 0 && countTableMovements == 0) {
                Log.i(TAG, "UPDATING...");

                try {

                    // The steps run in this order. A RuntimeException in any step is logged and
                    // stops the ones after it, but the week phase below still runs.
                    updateTableAccounts();
                    updateTableAutomatics();
                    updateTableBudgets();
                    updateTableCardviews();
                    updateTableCategories();
                    updateTableMovements();
                    updateTableRecords();

                } catch (RuntimeException e) {
                    Log.e(TAG, "error: " + e.getMessage());
                }
            }

            // The week phase touches views and the intent, so it is started from the main thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                end = System.currentTimeMillis();
                double milliseconds = end - start;
                Log.i(TAG, "Tables update completed... (" + (milliseconds / 1000) + " seconds)");
                Log.i(TAG, "Tables changed: " + counter);
                updateWeekNumberOnBackground();
            });
        });
    }

    public void updateWeekNumberOnBackground() {

        boolean activityMain = getIntent().getBooleanExtra("start_activity_main", false);
        boolean forceUpdate = getIntent().getBooleanExtra("force_week_update", false);
        // Writing "0" makes isUpdatedWeekNumber see the flag as not set, so every date is
        // recomputed.
        if (forceUpdate) {
            database.update("table_preferences", "value", "0", "key='" + KEY + "'");
        }

        Log.i(TAG, "Start week number update...");
        String query = "SELECT DISTINCT date FROM table_movements ORDER BY date_idx";
        // The cursor is opened and counted on the main thread so that the bar can be sized; it is
        // then read on the background thread.
        Cursor cursor = database.getCursor(query);
        int valRows = cursor.getCount();
        start = System.currentTimeMillis();
        progressBar.setMax(valRows);
        textProgress.setText("0%");
        Executors.newSingleThreadExecutor().execute(() -> {

            SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
            // The check runs on the background thread; the first call may insert the missing flag
            // row.
            if (!isUpdatedWeekNumber()) {

                Log.i(TAG, "Updating...");

                try {
                    if (cursor.moveToFirst()) {
                        do {
                            String date = cursor.getString(0);
                            String val = "UPDATE table_movements SET week = ? WHERE date = ?";
                            // One UPDATE per distinct date sets that date's week from
                            // functions.getWeekInteger for every movement that has it.
                            SQLiteStatement stmt = sqLiteDatabase.compileStatement(val);
                            DatabaseUtils.bindObjectToProgram(stmt, 1, String.valueOf(functions.getWeekInteger(date)));
                            DatabaseUtils.bindObjectToProgram(stmt, 2, date);
                            stmt.executeUpdateDelete();
                            int index = cursor.getPosition();
                            updateProgress(index, valRows);
                        } while (cursor.moveToNext());
                    }
                    // The flag becomes "true" only when every date was processed without a
                    // RuntimeException, so a failed run is retried next time.
                    database.update("table_preferences", "value", "true", "key='" + KEY + "'");
                } catch (RuntimeException e) {
                    Log.e(TAG, "error: " + e.getMessage());
                }
            } else {
                Log.i(TAG, "Week number is updated, no changes were necessary...");
            }

            // Back on the main thread once the background work is done
            new Handler(Looper.getMainLooper()).post(() -> {
                end = System.currentTimeMillis();
                double milliseconds = end - start;
                Log.i(TAG, "Week number update completed... (" + (milliseconds / 1000) + " seconds)");
                if (activityMain) {
                    // startActivityMain also calls finish, and the activity closes whether or not
                    // ActivityMain is opened.
                    startActivityMain();
                }
                finish();
            });
        });
    }

    private void startActivityMain() {
        Intent nextScreen = new Intent(this, ActivityMain.class);
        startActivity(nextScreen);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    private void updateProgress(int index, int valRows) {
        runOnUiThread(() -> {
            // The division is done in integers before widening, so index 3 of 8 rows gives 300 / 8
            // = 37 and shows 37.0. The index is the zero-based cursor position, so the last of 8
            // rows shows 87.
            double p = index * 100 / valRows;
            textProgress.setText(functions.roundDouble(p) + " %");
            progressBar.setProgress(index);
        });
    }

    private void updateTableAccounts() {
        Log.i(TAG, "updating table account...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_accounts");

        String accountName, info, currency, icon, previous;
        double iniBalance, income, expense, balance, maxBalNegative, maxBalZero;
        boolean positive, checked, current;

        // The account whose name equals this saved preference becomes the current one; an empty
        // preference marks no account as current.
        previous = preferences.getString("current_account", "");

        if (cursor.moveToFirst()) {
            do {
                accountName = database.getString(cursor, "cuenta");
                info = database.getString(cursor, "detalle");
                currency = database.getString(cursor, "signo");
                icon = database.getString(cursor, "icono");
                income = database.getDouble(cursor, "ingresos");
                expense = database.getDouble(cursor, "gastos");
                iniBalance = database.getDouble(cursor, "saldo");
                maxBalNegative = database.getDouble(cursor, "maximo_negativo");
                maxBalZero = database.getDouble(cursor, "maximo_positivo");
                // The signo column is read into currency, and positive is true unless that value
                // is exactly "-".
                positive = !currency.equals("-");
                checked = true;
                current = !previous.isEmpty() && previous.equals(accountName);

                database.writeAccount(NEW_RECORD, accountName, info, 0, currency, "", 1,
                        icon, income, expense, iniBalance, maxBalNegative, maxBalZero, positive,
                        checked, current);

            } while (cursor.moveToNext());
        }
        cursor.close();

        // When the copy leaves no account selected, one is chosen. If the cash label is among the
        // accounts, the first listed account is selected; otherwise the cash label itself is
        // passed to selectAccount.
        int count = database.getListSelectedAccounts().size();
        if (count == 0) {
            Log.i(TAG, "Not selected accounts, the app will select one...");
            List<String> list = database.getListAccounts();
            if (list.indexOf(getString(R.string.cash)) > -1) {
                if (list.size() >= 1) {
                    database.selectAccount(list.get(0));
                }
            } else {
                database.selectAccount(getString(R.string.cash));
            }
        }
    }

    private void updateTableAutomatics() {
        Log.i(TAG, "updating table automatics...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_automatics");

        String name, frequency, start, end, repeatTimes, account, category, type, info, sign;
        int days, repeat, freq;
        double amount;
        boolean active;

        // Automatics get generated names in row order: the first row becomes the operations title
        // followed by " 1", the next " 2", and so on.
        int index = 1;
        if (cursor.moveToFirst()) {
            do {
                name = getString(R.string.operations_title) + " " + index;
                frequency = database.getString(cursor, "regla");
                String _frequency = database.getString(cursor, "periodo");
                repeatTimes = database.getString(cursor, "repetir");
                // A non-empty periodo value is used; otherwise regla is used. The chosen text is
                // then turned into a period index by getPeriod.
                _frequency = !_frequency.isEmpty() ? _frequency : frequency;
                account = database.getString(cursor, "cuenta");
                category = database.getString(cursor, "categoria");
                amount = database.getDouble(cursor, "cantidad");
                active = database.getString(cursor, "activo").equals("si");
                type = database.getString(cursor, "tipo");
                info = database.getString(cursor, "detalle");
                // These locals hide the timing fields. Both dates are set to today's date, and
                // days is taken from that date.
                start = end = functions.getDate();
                final String infinite = getString(R.string.infinite_symbol);
                // The infinite symbol becomes 0; any other text is parsed by functions.strToInt.
                repeat = repeatTimes.equals(infinite) ? 0 : functions.strToInt(repeatTimes);
                sign = type.equals(getString(R.string.expense)) ? "-" : "+";
                days = functions.getDayInteger(start);
                index += 1;
                freq = getPeriod(_frequency);

                database.writeAutomatic(NEW_RECORD, name, freq, repeat, days, active, account,
                        category, amount, sign, info, functions.createCode(), start, end);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableBudgets() {
        // Runs only when onCreate found and renamed a legacy presupuestos table.
        if (!existBudgets) {
            Log.i(TAG, "Table budgets DOESN'T EXISTS!");
            return;
        }
        Log.i(TAG, "updating table budgets...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_budgets");

        String account, category, iniDate, endDate;
        int days;
        double limit, spent;
        boolean show;

        if (cursor.moveToFirst()) {
            do {
                account = database.getString(cursor, "cuenta");
                category = database.getString(cursor, "categoria");
                days = database.getInteger(cursor, "periodo");
                limit = database.getDouble(cursor, "cantidad");
                spent = database.getDouble(cursor, "presupuesto");
                iniDate = database.getString(cursor, "fecha_inicial");
                endDate = database.getString(cursor, "fecha_final");
                show = database.getBoolean(cursor, "mostrar");
                // The legacy "all" label is rewritten to the separate all-accounts and
                // all-categories labels.
                account = account.equals(getString(R.string.all)) ? getString(R.string.account_all) : account;
                category = category.equals(getString(R.string.all)) ? getString(R.string.category_all) : category;

                database.writeBudget(NEW_RECORD, account, category, days, limit, spent, iniDate, endDate, show);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableCardviews() {
        // With no legacy cardviews table, the default cards are created and the step is not
        // counted.
        if (!existCardViews) {
            database.createCardviews();
            Log.i(TAG, "Table cardviews DOESN'T EXISTS!");
            return;
        }
        Log.i(TAG, "updating table cardviews...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_cardviews");
        boolean visible;
        int id, per, idx, count;
        String name, period;
        boolean card01Exists, card02Exists, card03Exists;
        card01Exists = card02Exists = card03Exists = false;
        count = 0;
        if (cursor.moveToFirst()) {
            do {
                // The string variable period first holds the visible column value ("si" means
                // visible) and is then reused for the tipo column.
                period = database.getString(cursor, "visible");
                visible = period.equals("si");
                id = database.getInteger(cursor, "id_card");
                per = database.getInteger(cursor, "periodo");
                idx = database.getInteger(cursor, "indice");
                name = database.getString(cursor, "nombre");
                period = database.getString(cursor, "tipo");
                switch (id) {
                    case CARD_BUTTONS_ADD_01:
                        card01Exists = true;
                        break;
                    case CARD_BUTTONS_ADD_02:
                        card02Exists = true;
                        break;
                    case CARD_BUTTONS_ADD_03:
                        card03Exists = true;
                        break;
                }
                database.writeCardview(NEW_RECORD, id, name, per, period, visible, idx);
                count += 1;
            } while (cursor.moveToNext());
        }
        // An old table with no rows gets the default cards instead, and all three button cards are
        // marked present so none is added twice.
        if (count == 0) {
            Log.i(TAG, "creating table cardviews...");
            counter += 1;
            database.createCardviews();
            card01Exists = card02Exists = card03Exists = true;
        }
        // Only the button cards absent from the old data are written, hidden, at indices 2, 3 and
        // 4. For example, old rows with ids 6 and 8 lead to one extra write for id 7 at index 3.
        if (!card01Exists) {
            database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_01, MONTHLY, "-", false, 2);
        }
        if (!card02Exists) {
            database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_02, MONTHLY, "-", false, 3);
        }
        if (!card03Exists) {
            database.writeCardview(NEW_RECORD, CARD_BUTTONS_ADD_03, MONTHLY, "-", false, 4);
        }
        cursor.close();
    }

    private void updateTableCategories() {
        Log.i(TAG, "updating table categories...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_categories");

        String account, category, icon, sign;
        boolean isExists;
        boolean active = false;

        // Checked once per table because older schemas may lack the icono column; rows then get
        // the "category_empty" icon.
        isExists = database.isColumnExists("old_categories", "icono");
        if (cursor.moveToFirst()) {
            do {
                account = database.getString(cursor, "cuenta");
                category = database.getString(cursor, "categoria");
                sign = database.getString(cursor, "signo");
                icon = isExists ? database.getString(cursor, "icono") : "category_empty";

                // Every migrated category is written with active set to false.
                database.writeCategory(NEW_RECORD, account, category, icon, sign, active);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableMovements() {
        Log.i(TAG, "updating table movements...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_movements");

        String account, category, date, time, detail, uniqueDateIdx, checkoutDate, checkoutUniqueDateIdx, amount, sign;
        boolean selected;

        boolean active = true;
        if (cursor.moveToFirst()) {
            do {
                account = database.getString(cursor, "cuenta");
                category = database.getString(cursor, "categoria");
                amount = database.getString(cursor, "cantidad");
                sign = database.getString(cursor, "signo");
                detail = database.getString(cursor, "detalle");
                date = database.getString(cursor, "fecha");
                time = database.getString(cursor, "hora");
                // The movement's date index is built from its legacy date and time; the amount is
                // copied as text without parsing.
                uniqueDateIdx = database.getUniqueDateIdx(date, time);
                // Only movements whose category equals the transfer label are written as selected.
                selected = category.equals(getString(R.string.transfer));

                database.writeMovement(NEW_RECORD, account, category, amount, sign, detail, date, time, uniqueDateIdx, "", "", active, selected);

                // Progress is reported against countOldMovements, which was counted from this same
                // table in onCreate.
                updateProgress(cursor.getPosition(), countOldMovements);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void updateTableRecords() {
        Log.i(TAG, "updating table records...");
        counter += 1;
        Cursor cursor = database.getCursor("SELECT * FROM old_records");

        String title, account, category, date, detail, amount, sign;

        if (cursor.moveToFirst()) {
            do {
                title = database.getString(cursor, "titulo");
                account = database.getString(cursor, "cuenta");
                category = database.getString(cursor, "categoria");
                amount = database.getString(cursor, "cantidad");
                sign = database.getString(cursor, "signo");
                detail = database.getString(cursor, "detalle");
                date = database.getString(cursor, "fecha");

                // The title column is read first, but it is passed after the account in the write
                // call.
                database.writeRecord(NEW_RECORD, account, title, category, amount, sign, detail, date);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

}
