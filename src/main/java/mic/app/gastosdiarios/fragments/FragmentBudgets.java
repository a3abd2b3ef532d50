/*
 * Shows the budgets with their spending for a chosen month and year, and lets the user add, edit,
 * delete and inspect them through dialogs. Each resume, month change or edit calls
 * updateOnBackground, which runs readDatabase on a worker thread. For every row of table_budgets,
 * readDatabase builds a SQL filter with getWhere, sums expense movements across accounts with
 * currency conversion in getSumMultiCurrency, stores the spent total on the row and adds to the
 * grand totals. Back on the main thread the adapter gets a fresh cursor and the header totals and
 * progress bar are redrawn. The budget cursor field is shared: the edit and detail dialogs read
 * its current row, and pointer holds the id tapped in the list for saving or deleting.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterBudgets;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentBudgets extends Fragment {

    private static final String TAG = "FRAGMENT_BUDGETS";
    /**
     * Positions in the action popup built by showMenuActions; the switch there maps a clicked
     * position straight to these.
     */
    private static final int BUDGET_EDIT = 0;
    private static final int BUDGET_DELETE = 1;
    private static final int BUDGET_DETAILS = 2;
    private static final int TEXT_SMALL = 0;
    /**
     * Arguments to go(): left steps back one month, right steps forward one.
     */
    private static final int BUDGET_GO_LEFT = 0;
    private static final int BUDGET_GO_RIGHT = 1;
    /**
     * Period codes stored in the period column of table_budgets; they also index listPeriods, so
     * BUDGET_BY_MONTH (3) selects the fourth remaining label.
     */
    private static final int BUDGET_BY_DAY = 0;
    private static final int BUDGET_BY_WEEK = 1;
    private static final int BUDGET_BY_BIWEEK = 2;
    private static final int BUDGET_BY_MONTH = 3;
    private static final int BUDGET_BY_YEAR = 4;
    /**
     * Length in milliseconds of the shake played on the category row when saving without a
     * category.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    private Context context;
    private SharedPreferences preferences;
    private Database database;
    private Currency currency;
    private CustomDialog customDialog;
    private Functions functions;
    private Theme theme;
    /**
     * Id of the budget row last tapped, or 0 while a new budget is being created; saveBudget and
     * delete use it as the row key.
     */
    private int pointer;
    /**
     * Cursor over table_budgets backing the adapter; replaced in updateAdapter and closed in
     * onDestroy. The edit and detail dialogs read account, category, period and amounts from its
     * current row.
     */
    private Cursor cursor;
    private TextView textTotal;
    private TextView textBudget;
    private ProgressBar progressBudget;
    private LinearLayout layoutProgress;
    private AdapterBudgets adapter;
    private ListView listBudgets;
    /**
     * Selected month (1 to 12) and year; every period filter built in getWhere depends on them,
     * and saveChanges persists them.
     */
    private int month;
    private int year;
    private String nameMonth;
    /**
     * Account shown in the edit dialog; it also decides which categories showDialogCategories
     * lists.
     */
    private String accountBudget;
    private List<String> listPeriods;
    /**
     * Period code of the budget being edited, one of the BUDGET_BY_ values, changed by
     * showDialogPeriods.
     */
    private int period;
    /**
     * Set when a record menu is opened in the detail dialog, so closing that dialog triggers a
     * refresh.
     */
    private boolean isEdited;
    /**
     * Running sums of spent amounts and budget limits: reset on the main thread, filled by
     * readDatabase on the worker thread, then shown by updateTotal.
     */
    private double totalAmount, totalBudget;
    private TextView textMonth;
    private PurchaseManager purchaseManager;
    private RelativeLayout layoutCategory;
    private EditText editBudget;
    private TextView spinnerAccount, spinnerCategory, spinnerPeriod;
    private ImageView imageAccount, imageCategory;
    /**
     * These flags coalesce refresh requests: while a refresh runs, further calls only set
     * isPendingUpdate. However many calls arrive, exactly one more refresh runs when the current
     * one ends.
     */
    private boolean isUpdating = false;
    private boolean isPendingUpdate = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for onCreateView, which builds every helper from this context.
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_budgets, container, false);

        currency = new Currency(context);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        purchaseManager = new PurchaseManager(context);
        preferences = functions.getSharedPreferences();
        // New budgets default to the first selected account from the database.
        accountBudget = database.getFirstSelectedAccount();
        // Restores the month and year written by saveChanges, falling back to the current date's
        // month and year on first use.
        month = preferences.getInt("budget_number_month", functions.getMonthInteger(functions.getDate()));
        year = preferences.getInt("budget_number_year", functions.getYearInteger(functions.getDate()));

        theme = new Theme(context, view);
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        ImageButton buttonLeft = theme.setImageButtonCell(R.id.buttonLeft);
        ImageButton buttonRight = theme.setImageButtonCell(R.id.buttonRight);
        textMonth = theme.setCellSunday(R.id.textMonth);
        // Needs textMonth, assigned just above, because it writes the label into it.
        updateNameMonth();
        // Runs the one-time period migration before the budget cursor is opened, so the adapter
        // and readDatabase see the shifted period codes.
        updatePeriods();
        listPeriods = functions.getListFromResource(R.array.reports_03);
        // After the entry at index 1 is removed, list positions are used directly as period codes
        // (showDialogPeriods stores the clicked position). The remaining order must therefore
        // match the BUDGET_BY_ constants.
        listPeriods.remove(1);
        cursor = getBudgetsCursor();
        adapter = new AdapterBudgets(context, cursor, database, functions);
        listBudgets = theme.setListView(R.id.listBudgets, 5);
        listBudgets.setAdapter(adapter);
        // The add button is a static field on the activity, so this listener replaces any listener
        // set earlier; creating a budget requires a licence.
        ActivityMain.actionButtonAdd.setOnClickListener(view1 -> {
            if (purchaseManager.isLicensed())
                showDialogEdit(true);
            else
                customDialog.showDialogLicenseRequired();
        });
        // The item id is the budget's row id and becomes pointer in showMenuActions.
        listBudgets.setOnItemClickListener((adapterView, view12, position, id) -> {
            if (purchaseManager.isLicensed()) {
                showMenuActions(view12, id);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });
        buttonLeft.setOnClickListener(view13 -> go(BUDGET_GO_LEFT));
        buttonRight.setOnClickListener(view14 -> go(BUDGET_GO_RIGHT));
        textMonth.setOnClickListener(view15 -> showDialogMonths());
        theme.setTextView(R.id.text01);
        theme.setTextView(R.id.text02);
        textTotal = theme.setTextView(R.id.textTotal);
        textBudget = theme.setTextView(R.id.textBudget);
        progressBudget = view.findViewById(R.id.progressBudget);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the budget cursor still held by this fragment.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes all budget totals each time the screen returns to the foreground, so they
        // reflect the current movements.
        new SetAnalytics(context);
        updateOnBackground();
    }

    /**
     * Ordered by category, which sets the row order in the list.
     */
    private Cursor getBudgetsCursor() {
        return database.getCursorOrder("table_budgets", "*", "category");
    }

    /**
     * Adds up movements of one sign for every account in table_accounts, each filtered by its
     * account name plus the optional where clause. An account whose iso_code is set, differs from
     * the global code and has a positive rate is multiplied by that rate. For example, a sum of 15
     * with rate 20 contributes 300, while the same sum in the global currency contributes 15. With
     * no accounts the result is 0.0.
     */
    public double getSumMultiCurrency(String sign, String where) {
        double amount = 0.0;
        String globalISOCode = database.getISOCode();
        Cursor cursor = database.getCursorOrder("table_accounts", "*", "account");
        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String isoCode = database.getString(cursor, "iso_code");
                double rate = database.getDouble(cursor, "rate");
                double sum;
                if (where.isEmpty()) {
                    // Single quotes in the name are doubled so it stays a valid SQL string
                    // literal; Kid's Fund becomes Kid''s Fund.
                    sum = database.getSum(sign, "account ='" + account.replace("'", "''") + "'");
                } else {
                    // The caller's clause is appended after AND, so it must be a bare condition
                    // with no leading AND.
                    sum = database.getSum(sign, "account ='" + account.replace("'", "''") + "' AND " + where);
                }
                // Convert amounts of accounts in another currency using the account's rate
                if (!globalISOCode.equals(isoCode) && !isoCode.isEmpty() && rate > 0.0) {
                    sum = sum * rate;
                }
                amount = amount + sum;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return amount;
    }

    /**
     * Spending for one budget row: movements with sign '-', filtered by the row's period, account
     * and category.
     */
    private double getSum(String account, String category, int period) {
        String WHERE = getWhere(account, category, period);
        return getSumMultiCurrency("-", WHERE);
    }

    /**
     * Builds the SQL condition for a budget in order: a period part tied to the selected month and
     * year, then account and category limits unless they are the 'all' labels, then the transfer
     * clause. Day, week and fortnight use today's day of month placed in the selected month. Day 7
     * with month 3 gives 07/03/ followed by the year, and the week or fortnight number is derived
     * from that date.
     */
    private String getWhere(String account, String category, int period) {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String date = functions.doubleDigit(day) + "/" + functions.doubleDigit(month) + "/" + year;
        String WHERE;
        switch (period) {
            case BUDGET_BY_DAY:
                WHERE = "date='" + date + "'";
                break;
            case BUDGET_BY_WEEK:
                int week = functions.getWeekInteger(date);
                WHERE = "year='" + year + "' AND week='" + week + "'";
                break;
            case BUDGET_BY_BIWEEK:
                int fortnight = functions.getBiweekInteger(date);
                WHERE = "year='" + year + "' AND fortnight='" + fortnight + "'";
                break;
            case BUDGET_BY_MONTH:
                WHERE = "year='" + year + "' AND month='" + month + "'";
                break;
            case BUDGET_BY_YEAR:
                WHERE = "year='" + year + "'";
                break;
            default:
                WHERE = "";
                break;
        }
        // The 'all accounts' label adds no account condition.
        if (!account.equals(context.getString(R.string.account_all))) {
            WHERE += " AND account='" + account.replace("'", "''") + "'";
        }
        if (!category.equals(context.getString(R.string.category_all))) {
            WHERE += " AND category='" + category.replace("'", "''") + "'";
        }
        // Transfer handling comes from Functions under the transfers_budgets key; the space
        // separates it from the preceding condition.
        WHERE += " " + functions.getSqlTransfer("transfers_budgets");
        // Every call saves the clause under sum_where and cursor_where, with order date_idx.
        // readDatabase calls this once per budget, so after a refresh these keys hold the last
        // row's clause; showDialogDetail overwrites them again.
        preferences.edit().putString("sum_where", WHERE).apply();
        preferences.edit().putString("cursor_where", WHERE).apply();
        preferences.edit().putString("cursor_order", "date_idx").apply();
        Log.i(TAG, "where: " + WHERE);
        return WHERE;
    }

    /**
     * Formats both totals and passes them to Theme, which sets the progress bar and styles the
     * spent text.
     */
    private void updateTotal() {
        textTotal.setText(currency.format(totalAmount));
        textBudget.setText(currency.format(totalBudget));
        theme.setProgressBudget(textTotal, progressBudget, totalAmount, totalBudget);
    }

    /**
     * Opens a new cursor so the rows show the spent totals just written by readDatabase.
     */
    private void updateAdapter() {
        cursor = getBudgetsCursor();
        adapter.changeCursor(cursor);
    }

    /**
     * Steps the selected month with year rollover: left from month 1 gives month 12 of the
     * previous year, and right from 12 gives month 1 of the next. The label is refreshed first,
     * then totals are recomputed and the new month and year are saved.
     */
    private void go(int direction) {
        if (direction == BUDGET_GO_LEFT) {
            if (month > 1)
                month--;
            else {
                month = 12;
                year--;
            }
            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }
        if (direction == BUDGET_GO_RIGHT) {
            if (month < 12)
                month++;
            else {
                month = 1;
                year++;
            }
            updateNameMonth();
            updateOnBackground();
            saveChanges();
        }
    }

    /**
     * The label is the month name at index month minus 1 in R.array.months, followed by a comma
     * and the year. Outside 1 to 12 the previous name is kept.
     */
    private void updateNameMonth() {
        if (month >= 1 && month <= 12)
            nameMonth = functions.getElementFromResource(month - 1, R.array.months) + ", " + year;
        textMonth.setText(nameMonth);
    }

    /**
     * Writes the selection that onCreateView restores the next time the view is created.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("budget_number_month", month);
        editor.putInt("budget_number_year", year);
        editor.putString("budget_name_month", nameMonth);
        editor.apply();
    }

    // One-time migration: shifts every stored period down by one, marked done by a preference flag
    private void updatePeriods() {
        // The marker row in table_preferences acts as the done flag; if it exists, nothing runs.
        Cursor cursor = database.getCursor("SELECT * FROM table_preferences WHERE key = 'budget_reduce_period'");
        if (!cursor.moveToFirst()) {
            cursor = database.getCursorOrder("table_budgets", "*", "_id");
            if (cursor.moveToFirst()) {
                do {
                    int id = database.getInteger(cursor, "_id");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    int period = database.getInteger(cursor, "period");
                    double totalAmount = database.getDouble(cursor, "amount");
                    double totalBudget = database.getDouble(cursor, "budget");
                    // Period 0 is left as is and any higher code drops by one, so a stored 3
                    // becomes 2. The rest of the row is written back with its current amounts.
                    if (period >= 1) {
                        database.writeBudget(id, account, category, period - 1, totalAmount, totalBudget, "", "", true);
                    }
                } while (cursor.moveToNext());
            }
            // Written after the loop so the shift is applied once; later calls find this row and
            // skip the loop.
            database.writePreference(0, "budget_reduce_period", "true");
        }
    }

    /**
     * Call this on the main thread: it touches views and the isUpdating flags before handing the
     * database work to a worker.
     */
    public void updateOnBackground() {
        if (isUpdating) {
            isPendingUpdate = true;
            return;
        }
        isUpdating = true;
        // Totals are cleared before the worker starts because readDatabase only adds to them.
        totalAmount = 0.0;
        totalBudget = 0.0;
        listBudgets.setVisibility(View.GONE);
        layoutProgress.setVisibility(View.VISIBLE);
        // A new executor is created for each refresh; the isUpdating flag, not the executor, keeps
        // runs from overlapping.
        Executors.newSingleThreadExecutor().execute(() -> {
            readDatabase();
            // Views may only be changed on the main thread, so the results are posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The fragment may have been removed while the worker ran; in that case the views
                // are left alone, but the flag is still reset.
                if (isFragmentSafe()) {
                    listBudgets.setVisibility(View.VISIBLE);
                    layoutProgress.setVisibility(View.GONE);
                    updateAdapter();
                    updateTotal();
                }
                isUpdating = false;
                // A queued request starts one fresh refresh, which picks up changes made while the
                // previous refresh was running.
                if (isPendingUpdate && isFragmentSafe()) {
                    isPendingUpdate = false;
                    updateOnBackground();
                }
            });
        });
    }

    /**
     * True only while the fragment is added and attached to an activity, is not being removed and
     * still has its view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    /**
     * Runs on the worker thread. For each budget row it computes the spent total for the row's
     * account, category and period, writes it back with setTotalSpent, and adds both that total
     * and the row's limit to the running sums. With limits of 100 and 50 and spending of 30 and
     * 60, the header shows 90 spent against 150.
     */
    private void readDatabase() {
        Cursor cursor = database.getCursorOrder("table_budgets", "*", "_id");
        if (cursor.moveToFirst()) {
            do {
                int id = database.getInteger(cursor, "_id");
                String account = database.getString(cursor, "account");
                String category = database.getString(cursor, "category");
                int period = database.getInteger(cursor, "period");
                double budget = database.getDouble(cursor, "budget");
                double total = getSum(account, category, period);
                Log.i(TAG, "account: " + account + ", category: " + category +
                        ", period: " + period + ", total: " + total);
                database.setTotalSpent(id, total);
                totalAmount += total;
                totalBudget += budget;
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Stores the tapped row id in pointer, then shows a popup next to the tapped view. The details
     * entry is appended after the entries from getListActions, so the switch expects edit at
     * position 0, delete at 1 and details at 2.
     */
    private void showMenuActions(View view, long id) {
        pointer = (int) id;
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> list = functions.getListActions(false);
        list.add(new ModelImageText(R.drawable.option_details, R.string.budget_detail));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));
        listView.setOnItemClickListener((adapterView, view1, position, itemId) -> {
            switch (position) {
                case BUDGET_EDIT:
                    showDialogEdit(false);
                    break;
                case BUDGET_DELETE:
                    showDialogDelete(view);
                    break;
                case BUDGET_DETAILS:
                    showDialogDetail();
                    break;
            }
            // The popup closes after any choice, including positions that no case handles.
            dialog.dismiss();
        });
        customDialog.setPositionChange(dialog, view);
    }

    /**
     * When isNew is true, the form starts empty, with the current accountBudget, a monthly period
     * and a placeholder category, and Save disabled. Otherwise the fields come from the current
     * row of the shared budget cursor, and the 'all' account and 'all' category get fixed icons.
     * Both paths leave pointer, period and accountBudget ready for saveBudget.
     */
    private void showDialogEdit(boolean isNew) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_budget, true);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        editBudget = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        spinnerPeriod = customDialog.setSpinnerDialog(R.id.spinnerPeriod);
        layoutCategory = dialog.findViewById(R.id.layoutCategory);
        LinearLayout layoutDate = dialog.findViewById(R.id.layoutDate);
        // Budgets have no date, so the date row of this shared layout is hidden.
        layoutDate.setVisibility(View.GONE);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        editBudget.addTextChangedListener(functions.getWatcher(editBudget, buttonSave));
        String category, amount;
        if (isNew) {
            pointer = 0;
            period = BUDGET_BY_MONTH;
            titleDialog.setText(R.string.budget_new);
            editBudget.setText("");
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(R.string.spinner_category);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(database.getAccountIcon(accountBudget));
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            buttonSave.setEnabled(false);
        } else {
            // This also overwrites accountBudget, so the category picker lists the categories of
            // the budget's own account.
            accountBudget = database.getString(cursor, "account");
            category = database.getString(cursor, "category");
            period = database.getInteger(cursor, "period");
            amount = database.getString(cursor, "budget");
            int resourceCategory = database.getCategoryIcon(category, "-", accountBudget, false);
            int resourceAccount = database.getAccountIcon(accountBudget);
            if (category.equals(context.getString(R.string.category_all)))
                resourceCategory = R.drawable.cat_all;
            if (accountBudget.equals(context.getString(R.string.account_all)))
                resourceAccount = R.drawable.acc_cards;
            titleDialog.setText(R.string.budget_edit);
            editBudget.setText(amount);
            spinnerAccount.setText(accountBudget);
            spinnerCategory.setText(category);
            spinnerPeriod.setText(listPeriods.get(period));
            imageAccount.setImageResource(resourceAccount);
            imageCategory.setImageResource(resourceCategory);
        }
        spinnerAccount.setOnClickListener(view -> showDialogAccounts());
        spinnerCategory.setOnClickListener(view -> showDialogCategories());
        spinnerPeriod.setOnClickListener(view -> showDialogPeriods());
        buttonSave.setOnClickListener(view -> saveBudget(dialog));
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * An empty or zero amount shows an attention dialog, and the placeholder category shakes the
     * category row. Both checks run, so both warnings can appear at once. On success the budget is
     * written under pointer with a spent amount of 0.0, which the refresh started here recomputes.
     */
    private void saveBudget(Dialog dialog) {
        String amount = editBudget.getText().toString();
        String account = spinnerAccount.getText().toString();
        String category = spinnerCategory.getText().toString();
        boolean accept = true;
        double budget = functions.strToDouble(editBudget.getText().toString());
        if (amount.equals("") || functions.strToDouble(amount) == 0.0) {
            accept = false;
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
        }
        // The placeholder text is still present when no category was picked.
        if ((category.equals(context.getString(R.string.spinner_category)))) {
            accept = false;
            startAnimationCategory();
        }
        if (accept) {
            database.writeBudget(pointer, account, category, period, 0.0, budget, "", "", false);
            functions.toast(R.string.message_toast_01);
            updateOnBackground();
            dialog.dismiss();
        }
    }

    private void startAnimationCategory() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutCategory);
        functions.toast(R.string.message_attention_33);
    }

    /**
     * Picking an account resets the category to the placeholder, because the category list depends
     * on accountBudget. The 'all accounts' entry is appended last and marked selected when it
     * matches the current text.
     */
    private void showDialogAccounts() {
        if (purchaseManager.isLicensed()) {
            String account = spinnerAccount.getText().toString();
            List<ModelAccounts> list = database.getListRowAccounts(account);
            String all = context.getString(R.string.account_all);
            boolean isSelected = account.equals(all);
            list.add(new ModelAccounts(all, R.drawable.acc_cards, isSelected));
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), list));
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                ModelAccounts rowAccount = list.get(position);
                accountBudget = rowAccount.getAccount();
                spinnerAccount.setText(accountBudget);
                imageAccount.setImageResource(rowAccount.getResource());
                spinnerCategory.setText(R.string.spinner_category);
                imageCategory.setImageResource(R.drawable.cat_symbol_10);
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogLicenseRequired();
        }
    }

    /**
     * Lists the expense categories of accountBudget plus a final 'all categories' entry, which is
     * marked when it is the current choice.
     */
    private void showDialogCategories() {
        String categoryText = spinnerCategory.getText().toString();
        List<ModelCategories> list = database.getListRowCategories(categoryText, "-",
                accountBudget, false);
        boolean isSelected = categoryText.equals(context.getString(R.string.category_all));
        boolean isSelected2 = categoryText.equals(context.getString(R.string.category_all));
        if (isSelected || isSelected2) isSelected = true;
        list.add(new ModelCategories(context.getString(R.string.category_all),
                "-", accountBudget, R.drawable.cat_all, isSelected));
        if (!list.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterCategoriesSelection(context, functions.isTablet(), list));
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                ModelCategories rowCategory = list.get(position);
                spinnerCategory.setText(rowCategory.getCategory());
                imageCategory.setImageResource(rowCategory.getResource());
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(accountBudget);
        }
    }

    /**
     * A chosen row sets month to its position plus 1, so the first entry gives 1. The year is
     * kept, the label is rebuilt and totals are recomputed.
     */
    private void showDialogMonths() {
        String monthText = textMonth.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = getMonths();
        ListView listView = functions.createListToChoose(dialog, monthText, list);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            month = position + 1;
            nameMonth = list.get(position);
            String monthYear = nameMonth + ", " + year;
            textMonth.setText(monthYear);
            updateOnBackground();
            dialog.dismiss();
        });
    }

    /**
     * Copies the month names into a mutable list for the chooser.
     */
    private List<String> getMonths() {
        String[] monthArray = getResources().getStringArray(R.array.months);
        List<String> list = new ArrayList<>();
        Collections.addAll(list, monthArray);
        return list;
    }

    /**
     * The clicked position becomes the period code directly, which relies on listPeriods following
     * the BUDGET_BY_ order.
     */
    private void showDialogPeriods() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = functions.createListToChoose(dialog, listPeriods.get(period), listPeriods);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            period = position;
            spinnerPeriod.setText(listPeriods.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Asks for confirmation; the tapped row view is passed on so delete can animate it.
     */
    private void showDialogDelete(View view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_01);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(view1 -> delete(view, dialog));
        buttonCancel.setOnClickListener(view12 -> dialog.dismiss());
    }

    /**
     * Deletes the row whose id is pointer and plays the delete animation on its view. The refresh
     * waits for the animation delay so the list is not rebuilt while the row is still animating.
     */
    private void delete(View view, Dialog dialog) {
        database.delete("table_budgets", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);
        dialog.dismiss();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        view.startAnimation(animation);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(this::updateOnBackground, functions.getAnimationDelay());
    }

    /**
     * Lists the expense movements counted toward the budget at the shared cursor's current row,
     * using the same clause as readDatabase plus sign='-'. The header total comes from that row's
     * amount column.
     */
    private void showDialogDetail() {
        isEdited = false;

        Currency currency = new Currency(context);
        double total = database.getDouble(cursor, "amount");
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");
        String WHERE = getWhere(account, category, period) + " AND sign='-'";
        // This local cursor shadows the field and is closed only by the Close button.
        Cursor cursor = database.getCursorWhere("table_movements", "*", WHERE, "date_idx");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_detail, true);
        ListView listView = customDialog.setListViewDialog(R.id.listDetail, 5);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        textTotal.setText(currency.format(total));
        Button buttonExport = customDialog.setButtonDialog(R.id.buttonExport);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textCurrencyUsed = customDialog.setTextDialog(R.id.textCurrencyUsed);
        if (currency.isCurrencyHidden()) {
            String isoCode = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
            textCurrencyUsed.setText(isoCode);
            textCurrencyUsed.setVisibility(View.VISIBLE);
        } else {
            textCurrencyUsed.setVisibility(View.GONE);
        }

        AdapterList adapter = new AdapterList(context, cursor, database, functions, currency, 0, true);
        listView.setAdapter(adapter);
        // Opening any record menu marks the dialog as edited, so closing it refreshes the budget
        // totals.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            isEdited = true;
            MenuRecords menuRecords = new MenuRecords(context, adapter);
            menuRecords.setValues(id, "-");
            menuRecords.setTotal(textTotal);
            menuRecords.show(view);
        });
        buttonExport.setOnClickListener(v -> {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursor);
        });
        buttonClose.setOnClickListener(v -> {
            cursor.close();
            dialog.dismiss();
            if (isEdited) {
                updateOnBackground();
            }
        });
        // With no matching movements, an attention dialog opens on top and export is disabled.
        if (cursor.getCount() == 0) {
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
            buttonExport.setEnabled(false);
        }
    }
}
