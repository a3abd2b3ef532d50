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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.ads.InterstitialManager;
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
import mic.app.gastosdiarios.utils.Theme;

public class FragmentMovementList extends Fragment {

    //region CONSTANTS
    private static final int ALL_YEARS = 0;
    private static final int TEXT_MEDIUM = 1;

    // Identifiers for selecting main menu
    private static final int ACTION_SHARE = 0;
    private static final int ACTION_ORDER_ASC = 1;
    private static final int ACTION_ORDER_DES = 2;
    private static final int ACTION_FILTER_INCOME = 3;
    private static final int ACTION_FILTER_EXPENSE = 4;
    private static final int ACTION_FILTER_TRANSFER = 5;

    // Identify actions of the floating button
    private static final int FRAGMENT_ADD_INCOME = 0;
    private static final int FRAGMENT_ADD_EXPENSE = 1;
    private static final int FRAGMENT_TRANSFER = 2;
    private static final int LAST_FRAGMENT = 3;

    // Selection options for account selector
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    //endregion

    //region VARIABLES
    // region Objects
  private Activity activity;
  private AdapterList adapter;
    private Context context;
    private CustomDialog customDialog;
    private Currency currency;
    private Cursor cursor;
    private Database database;
    private Functions functions;
    private InterstitialManager interstitialManager;
    private OnUpdateToolbarListener commander;
    private SharedPreferences preferences;

    // region Views
    private TextView spinnerMonth, spinnerYear, textBalance, textSelectedAccount,
            textCurrencyUsed;

    // endregion

    // region Primitive
    private String category, order, signFilter, nameMonth;
    private double totalBalance;
    private boolean filters = true, isUpdating = false;
    private int balanceRequest = 0;
  private int month, year;

    private static final String TAG = "MOVEMENT_LIST";
    private static boolean filterMode = false, searchMode = false;
    private String searchText = "";

    // endregion

    // endregion

    //region ENCAPSULATE
    public interface OnUpdateToolbarListener {
        void setToolbarEnabled(boolean flag, String option);
    }
    //endregion

    //region onViewCreated

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
        this.context = context;
        // The host activity must implement OnUpdateToolbarListener; any other host makes this cast
        // throw ClassCastException.
        commander = (OnUpdateToolbarListener) activity;
    }

    /**
     * Method start to list records
     */
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView =
                inflater.inflate(R.layout.fragment_movement_list, container, false);

        // region Initialize classes
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        preferences = functions.getSharedPreferences();
        final Theme theme = new Theme(context, rootView);
        // endregion

        // region Initialize variables
        signFilter = "*";
    // Category starts at the localized "all" text, which getCursor treats as "no category
    // condition".
    category = context.getString(R.string.all);
    // Month and year come back from what saveChanges stored last, falling back to the current
    // date. Month 13 means all months and year 0 means all years.
    month =
        preferences.getInt(
            "list_month_number", functions.getMonthInteger(functions.getDate()));
    year =
        preferences.getInt(
            "list_year_number", functions.getYearInteger(functions.getDate()));

    order = preferences.getString("list_order", "ASC");
    filters = preferences.getBoolean("filters_enabled", true);

    // Must run after month is loaded and before nameMonth is shown or used, since getCursor and
    // getWhereSum compare nameMonth with the "all" text.
    updateNameMonth();

        // endregion

        // region Condigure toolbar
        ActivityMain.actionButtonAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));
        ActivityMain.actionButtonSearch.setOnClickListener(v -> searchModeEnable(true));
        ActivityMain.actionButtonMenu.setOnClickListener(v -> showPopupMenu(ActivityMain.toolbar));
        ActivityMain.actionButtonShare.setOnClickListener(view -> dialogShare());

        // Configure the category filter
    ActivityMain.spinnerCategories.setText(category);

        // endregion

        // region  Coding the controls
        theme.setLayoutMain(R.id.layoutMain);
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);

    setTextSelectedAccount(functions.getSelectedAccounts(database));

        spinnerMonth = theme.setSpinner(R.id.spinnerMonth);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);

    spinnerMonth.setText(nameMonth);

    // Year 0 is the "all years" value, so it is shown as the localized "all" text rather than "0".
    spinnerYear.setText(year == 0 ? context.getString(R.string.all) : String.valueOf(year));

        // list
    cursor = database.getCursor("SELECT * FROM TABLE_MOVEMENTS");

    // The adapter needs a cursor when it is built. This first one is replaced by the filtered
    // cursor from updateAdapter in onResume.
    adapter = new AdapterList(context, cursor, database, functions, currency, TEXT_MEDIUM, true);

        final ListView listView = theme.setListView(R.id.listMovements, 5);
    listView.setAdapter(adapter);

        // text
        textBalance = theme.setTotalText(R.id.textBalance);
        textCurrencyUsed = theme.setTextView(R.id.textCurrencyUsed);

    // With filters off, getCursor leaves both the list condition and the sum condition empty, so
    // the user is told once here.
    if (!filters) {
      customDialog.showDialog(
          R.string.text_empty, "The filters are disabled", R.layout.dialog_information);
    }

        // endregion

        // region  Events
        // For the list of records
        listView.setOnItemClickListener((adapterView, view, i, idDate) -> {
            // Each tap builds a new menu. It receives the row id and the current sign filter, and
            // the balance view so it can update the total.
            final MenuRecords menuRecords = new MenuRecords(context, adapter);

            // Carry values as parameters
            menuRecords.setValues(idDate, signFilter);
            menuRecords.setTotal(textBalance);

            // Submenu type of movement (income or expense)
            menuRecords.show(view);
        });

        // To get the months and years
        spinnerMonth.setOnClickListener(v -> showDialogMonths());
        spinnerYear.setOnClickListener(v -> showDialogYears());

        // filter events
        ActivityMain.imageCancelFilter.setOnClickListener(view -> setSignFilter("*"));

        // Categories filter
        ActivityMain.spinnerCategories.setOnClickListener(view -> showDialogCategories());

        // For search views
        ActivityMain.imageCancelSearch.setOnClickListener(view -> searchModeEnable(false));

        // Every keystroke stores the text and then requeries the list and balance, without showing
        // an ad.
        ActivityMain.editSearch.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The text must be stored before afterTextChanged runs, because getCursor
                        // reads searchText.
                        setSearchText(FragmentMovementList.this, s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        refreshAdapter(FragmentMovementList.this, false);
                    }
                });

        // endregion

        // region Interstitial
        // Create the InterstitialAd and set it up.
        interstitialManager = new InterstitialManager(context);
        // The ad is requested here so it may be ready when updateAdapter(true) later asks to show
        // it.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_movement_list);
        // endregion

        return rootView;
    }
    //endregion

    //region ACTIVITY METHODS

    @Override
    public void onDestroy() {
        super.onDestroy();
    // The fragment owns the current cursor, so it is closed when the fragment is destroyed.
    if (cursor != null) cursor.close();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Requery on every resume so the list and balance reflect records added or edited in other
        // screens.
        updateAdapter(false);

        // Custom floating button
        new SetAnalytics(context);
        // Type 1 is a single button that opens the last used page; type 2 uses three buttons, one
        // per page. Any other value attaches no listener here.
        int typeButton = preferences.getInt("floating_button", 1);

        if (typeButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(
                    view -> {
                        ActivityMain.actionMenu.close(true);
                        startActivityAddRecords(LAST_FRAGMENT);
                    });
        }

        if (typeButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(
                    view -> {
                        ActivityMain.actionMenu.close(true);
                        startActivityAddRecords(FRAGMENT_ADD_INCOME);
                    });

            ActivityMain.buttonAddExpense.setOnClickListener(
                    view -> {
                        ActivityMain.actionMenu.close(true);
                        startActivityAddRecords(FRAGMENT_ADD_EXPENSE);
                    });

            ActivityMain.buttonTransfer.setOnClickListener(
                    view -> {
                        ActivityMain.actionMenu.close(true);
                        startActivityAddRecords(FRAGMENT_TRANSFER);
                    });
        }

        // Export the list after returning from Dropbox
        if (preferences.getBoolean("dropbox_continue", false)) {
            // The flag is cleared before exporting, so the export runs only once per flag.
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            new FileShare(context).setFileExcelFromMovementList(cursor);
        }
    }
    //endregion

    //region FILTER METHODS

    /**
     * Generate the sum value of the data obtained from the query to the database.
     *
     * @param query where clause to obtain the data
     * @param sign sign of the movements to sum, or empty for all
     * @return balance of the total sum of income or expenses.
     */
    private double getSum(String query, String sign) {
        // An empty sign sums all movements; otherwise only movements with that sign are summed.
        if (sign.isEmpty())
            return database.getSumMultiCurrency("", query, this.getClass().getSimpleName() + " (553)");
        else return database.getSumMultiCurrency(sign, query, this.getClass().getSimpleName() + " (555)");
    }

    /**
     * Method to assemble the where clause of the sum with the selected year and month.
     *
     * @param extra additional condition, may be empty.
     * @return the where clause for the sum.
     */
    private String getWhereSum(String extra) {
        // Builds the sum condition from year, month and extra. Example: year 0, month 3, extra
        // "transfer='1'" gives "month='3' AND transfer='1'"; year 0, all months and empty extra
        // gives "".
        String year = "year='" + this.year + "'";
        String month = "month='" + this.month + "'";
      String all = context.getString(R.string.all);

      // Year 0 and the "all" month name both drop their condition.
      if (this.year == 0)
            year = "";
        if (nameMonth.equals(all))
            month = "";

      if (year.isEmpty() && month.isEmpty()) { // 0,0
            return extra;
        }

      if (year.isEmpty()) { // 0,1
            if (extra.isEmpty())
                return month;
            else return month + " AND " + extra;
        }

        if (month.isEmpty()) { // 1,0
            if (extra.isEmpty())
                return year;
            else return year + " AND " + extra;
        }

        // 1,1
        return year + " AND " + month +  (!extra.isEmpty() ? " AND " + extra : "");
    }

  /**
   * Internal method to put the string array values of the months into the list.
   *
   * @return array of values, having as element of 0 to 11 months of the year.
   */
  private ArrayList<String> getMonths() {
        final String[] months = getResources().getStringArray(R.array.months);
        ArrayList<String> result = new ArrayList<>();
    Collections.addAll(result, months);
        return result;
    }
    //endregion

    //region INTERNAL METHODS

  /**
   * Method to update the cursor using the current query based on the initial configuration of
   * the filter of type of movement, order criteria and record time period. set preferences to
   * the default query.
   *
   * @return the cursor with the search results.
   */
    private Cursor getCursor() {
        // Cursor settings
        String where;
        // In this method "all" first holds the localized "all" text for the category and month
        // checks. It is then reused as the connector between the account condition and the year,
        // so those checks must stay above the reassignment.
        String year = "year='" + this.year + "'";
        String month = " AND month='" + this.month + "'";
        // Single quotes are doubled to fit inside the SQL string literal, e.g. O'Neil becomes
        // O''Neil.
        String category = " AND category='" + this.category.replace("'", "''") + "'";
        String all = context.getString(R.string.all);
        String sum = "";

        if (this.category.equals(all)) category = "";
        if (nameMonth.equals(all)) month = "";

      // Separate cases between value 0 (all) and current month
      // and year (checked time frame)
      if (this.year == 0) {
            // With all years, the month part still starts with " AND ", so it joins directly to
            // the account condition.
            year = "";
            all = "";
        } else all = " AND ";

        if (searchMode) {
            // With search on but no text typed, the list and the sum share one fixed condition on
            // detail instead of the account, period and sign conditions.
            if (searchText.isEmpty()) {
                where = "detail='&%$#'";
                sum = where;
            }
            else {
                String search = searchText.replace("'", "''");
                where = database.getSqlAccounts() + all + year + month + " AND detail LIKE '%" + search + "%'";
                // The sum gets the same detail condition, but it is built by getWhereSum, without
                // the account condition.
                sum = getWhereSum("detail LIKE '%" + search + "%'");
            }
        }

        else if (filters) {
            // "*" lists every sign in the period and ignores the category filter. "+" and "-"
            // below replace both conditions and add the category.
            if (signFilter.equals("*")) where = database.getSqlAccounts() + all + year + month;
            else where = "";

            if (signFilter.equals("*")) sum = getWhereSum("");
            else sum = "";

            if (signFilter.equals("+")) {
                where = database.getSqlAccounts() + all + year + month + category + " AND sign='+'";
                sum = category.isEmpty() ? getWhereSum("") : getWhereSum("category='" + this.category.replace("'", "''") + "'");
            }

            if (signFilter.equals("-")) {
                where = database.getSqlAccounts() + all + year + month + category + " AND sign='-'";
                sum = category.isEmpty() ? getWhereSum("") : getWhereSum("category='" + this.category.replace("'", "''") + "'");
            }

            // Transfers ignore the category filter.
            if (signFilter.equals("transfers")) {
                where = database.getSqlAccounts() + all + year + month + " AND transfer='1'";
                sum = getWhereSum("transfer='1'");
            }

        } else where = "";

        Log.i(TAG, "*******************************************************************************************");
        Log.i(TAG, "sum: " + sum);

        // apply() updates the in-memory preferences at once, so updateBalanceOnBackground can read
        // "sum_where" right after this call returns.
        preferences.edit().putString("sum_where", sum).apply();
        preferences.edit().putString("cursor_where", where).apply();
        preferences.edit().putString("cursor_order", "date_idx " + order).apply();

        return database.getCursorWhere("table_movements", "*", where, "date_idx " + order);
    }

    /**
     * Internal method to refresh the accounts.
     *
     * @param account selected in the dialog or pop-up.
     */
    private void setAccount(String account) {
        if (!account.isEmpty()) {
            // An account is selected
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        // Refresh the list or set of selected accounts
        setTextSelectedAccount(functions.getSelectedAccounts(database));

        // Update the list
        updateAdapter(true);
    }

    /**
     * Method to set the track name.
     *
     * @param name to be shown.
     */
    private void setTextSelectedAccount(String name) {
        if (name.length() >= functions.getMaxLength()) {
            name = name.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(name);
        } else textSelectedAccount.setText(name);
    }

    /**
     * Method to update the adapter and refresh everything. by an image drawing, indicating the type
     * of sign for the current cursor data.
     *
     * @param ad true to show an interstitial ad.
     */
    private void updateAdapter(boolean ad) {
        // The sign icon is chosen first; "transfers" and "*" both use the result icon.
        if (ad) interstitialManager.showInterstitial();
        switch (signFilter) {
            case "+" -> updateDrawable(R.drawable.sign_small_income);
            case "-" -> updateDrawable(R.drawable.sign_small_expense);
            default -> updateDrawable(R.drawable.sign_small_result);
        }
        // getCursor must run before the balance update, because it writes the "sum_where" value
        // that the background sum reads.
        cursor = getCursor();
        adapter.changeCursor(cursor);
        updateBalanceOnBackground();
    }

    private void updateDrawable(int resource) {
        textBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, resource, 0);
    }

  /**
   * Update the string referring to the name of the month, according to the month number.
   *
   */
  private void updateNameMonth() {
    final List<String> months = functions.getListFromResource(R.array.months);
    try {
      // Month 1..12 maps to index 0..11. Month 13, stored when "all" is picked in
      // showDialogMonths, gives index 12 and the "all" text. Any other value leaves nameMonth as
      // it was.
      int value = month - 1; // Array start in 0  --> 0=jan, 1=feb, etc.
      if (value >= 0 && value <= 11) nameMonth = months.get(value);
      if (value == 12) nameMonth = context.getString(R.string.all);
    } catch (NumberFormatException numberFormatException) {
      Log.e(TAG, "error: " + numberFormatException.getMessage());

      nameMonth = months.get(0);
      month = 1;
    }
  }

  /**
   * Perform the updating process in the background.
   */
  public void updateBalanceOnBackground() {
        // Perform the updating process on the background
        textBalance.setText("");

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Each call takes a new request number; a result that comes back after a newer call
        // started is dropped in the posted block below.
        final int request = ++balanceRequest;
        // Where and sign are captured on the main thread, so later filter changes cannot alter
        // this run's query.
        final String where = preferences.getString("sum_where", "");
        final String sign = signFilter;
        isUpdating = true;

        // Runnable
        executor.execute(() -> {

            Log.i(TAG, where);
            final double total;
            // For all movements and for transfers the balance is income minus expense. Example:
            // 500 in and 200 out gives 300.
            if (sign.equals("*") || sign.equals("transfers"))
                total = getSum(where, "+") - getSum(where, "-");
            else total = getSum(where, sign);

            // Switch to UI Thread (Main Thread).
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only the latest request may write the total and clear isUpdating; stale results
                // return here without touching the views.
                if (request != balanceRequest) return;
                totalBalance = total;
                // The sum may finish after the view has been destroyed, so the views are touched
                // only while the fragment is still attached with a view.
                if (isFragmentSafe()) {
                    textBalance.setText(currency.format(totalBalance));

                    if (currency.isCurrencyHidden()) {
                        String text = context.getString(R.string.currency_used) + " " + currency.getIsoCode();
                        textCurrencyUsed.setText(text);
                        textCurrencyUsed.setVisibility(View.VISIBLE);
                    }
                    else textCurrencyUsed.setVisibility(View.GONE);
                }

                isUpdating = false;
            });
        });
    }

    /**
     * Method to verify that the fragment is in a safe state. to prevent a crash caused by an invalid state.
     *
     * @return true if the fragment is in a safe state, false otherwise.
     */
    private boolean isFragmentSafe() {
        // All five checks must pass; a fragment being removed or detached can still report some of
        // them as valid.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    //endregion

    //region VIEW EVENTS

    /**
     * Method to show the popup menu, each option leads to a different action.
     *
     * @param anchorView view on which the popup menu will be based.
     */
    private void showPopupMenu(View anchorView) {
        // Layout and popupwindows
    final List<ModelImageText> listItems = getListMenu();
        final PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);

        // views
        final ListView listView = new ListView(context);

        // sets its adapter
        AdapterImageText adapterImageText =
                new AdapterImageText(context, functions.isTablet(), listItems, true);
        listView.setAdapter(adapterImageText);

        // Options
        listView.setOnItemClickListener(
                (adapterView, view, position, id) -> {
                    // Positions follow the order of entries in getListMenu, so both must change
                    // together.
                    switch (position) {
                        case ACTION_SHARE:
                            dialogShare();
                            break;
                        case ACTION_ORDER_ASC:
                            setOrder("ASC");
                            break;
                        case ACTION_ORDER_DES:
                            setOrder("DESC");
                            break;
                        case ACTION_FILTER_INCOME:
                            setSignFilter("+");
                            break;
                        case ACTION_FILTER_EXPENSE:
                            setSignFilter("-");
                            break;
                        case ACTION_FILTER_TRANSFER:
                            setSignFilter("transfers");
                            break;
                    }

                    popupWindow.dismiss();
                });

        // Show the menu
        popupWindow.setContentView(listView);
        View contentView = popupWindow.getContentView();
        // The x offset lines up the popup's right edge with the anchor's right edge.
        popupWindow.showAsDropDown(
                anchorView, anchorView.getWidth() - contentView.getMeasuredWidth(), 0);
    }

  /**
  * Method to show the popup menu to select one or all accounts.
  *
  * @param anchorView view where the popup is attached.
  */
    private void showPopupAccounts(View anchorView) {
    final List<ModelAccounts> listItems = functions.getListRowAccounts(database);
        final PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);

        // views
        final ListView listView = new ListView(context);

        // sets its adapter
        AdapterAccountsSelection adapterAccounts =
                new AdapterAccountsSelection(context, functions.isTablet(), listItems);
        listView.setAdapter(adapterAccounts);

        // Options
        listView.setOnItemClickListener(
                (adapterView, view, i, idAccounts) -> {
                    popupWindow.dismiss();

                    // The account list must end with the "multiple" entry followed by the "all"
                    // entry. Every earlier position is a single account.
                    if (i == listItems.size() - 1) {
                        // All
                        saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                        // All accounts are selected in the database first; setAccount("") then
                        // only refreshes the label and the list.
                        database.selectAllAccounts();
                        setAccount("");
                    } else if (i == listItems.size() - 2) {
                        // Multiple
                        saveAccountSelection(SELECTION_MULTIPLE);
                        dialogMultiSelection();
                    } else {
                        // One
                        saveAccountSelection(SELECTION_ONE_ACCOUNT);
                        // Picking one account clears every other selection in setAccount.
                        String account = listItems.get(i).getAccount();
                        setAccount(account);
                    }
                });

        // Show the pop-up
        customDialog.displayPopup(popupWindow, anchorView, listView);
    }

    /**
     * Method to create a dialog to multiselect accounts.
     *
     * <p>Dependency: SQLite
     */
    private void dialogMultiSelection() {
        // Each tap writes the selection to the database at once; OK only checks the result
        // afterwards.
        final List<ModelAccounts> listItems = database.getListRowAccounts(false, false);

        final Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        final AdapterAccountsSelection adapterAccounts =
                new AdapterAccountsSelection(context, functions.isTablet(), listItems);

        // Events
        dialog.setCancelable(false);
        // The dialog cannot be cancelled, so OK is the only way out, and OK requires at least one
        // selected account.
        listView.setAdapter(adapterAccounts);

        // Selects and unselects accounts
        listView.setOnItemClickListener((adapterView, v, i, id) -> {
                    // Update accounts in the database
          ModelAccounts itemAccount = listItems.get(i);
             String account = itemAccount.getAccount();

                    if (itemAccount.isSelected()) {
                        database.unSelectAccount(account);
                        itemAccount.setSelected(false);
                    }
                    else {
                        database.selectAccount(account);
                        itemAccount.setSelected(true);
                    }

                    listItems.set(i, itemAccount);
                    adapterAccounts.notifyDataSetChanged();
                });

        // Make sure there is at least one account selected
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(
                view -> {
          // The selected accounts are read back from the database rather than from listItems, so
          // they show what the taps actually stored.
          List<String> itemAccounts = database.getListSelectedAccounts();

          if (itemAccounts.isEmpty())
            customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
          else {
            // A multi-selection that ends with one account is stored as a single-account
            // selection.
            if (itemAccounts.size() == 1) {
              saveAccountSelection(SELECTION_ONE_ACCOUNT);
            }

            // An empty name skips the single-account reset and only refreshes the label and the
            // list.
            setAccount("");
            dialog.dismiss();
          }
        });
    }

    /**
     * Method to register in the shared preferences option to obtain the current selected account.
     *
     * @param account option selected.
     */
  private void saveAccountSelection(int account) {
        preferences.edit().putInt("account_selection", account).apply();
    }

  /** Dialog to show list of months to filter. */
  private void showDialogMonths() {
    final String monthSelected = spinnerMonth.getText().toString();
    final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
    final List<String> months = getMonths();
    final AdapterView.OnItemClickListener onItemClickListener =
        (adapterView, view, position, idMonth) -> {
          // Positions 0..11 give months 1..12. Position 12, the appended "all" entry, gives month
          // 13, which updateNameMonth and getWhereSum read as all months.
          month = position + 1;
          nameMonth = months.get(position);
          spinnerMonth.setText(nameMonth);
          saveChanges();

          // Updating the list
          updateAdapter(true);
          dialog.dismiss();
        };

    // "all" is appended to the same list the listener reads, after the listener is built and
    // before the list is shown.
    months.add(context.getString(R.string.all));
    functions.createListToChoose(dialog, monthSelected, months).setOnItemClickListener(onItemClickListener);
  }

    /** Dialog to show a list of years to filter. */
    private void showDialogYears() {
        final String yearSelected = spinnerYear.getText().toString();
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        final List<String> years = database.getYears("DESC");
        final AdapterView.OnItemClickListener onItemClickListener =
                (adapterView, view, position, idYear) -> {
                    String selectedYear = years.get(position);
                    spinnerYear.setText(selectedYear);

                    // Save as int
                    year = functions.strToInt(selectedYear);
                    saveChanges();

                    // Updating the list
                    updateAdapter(true);
                    dialog.dismiss();
                };

        // "all" is the last entry. getCursor and getWhereSum treat year 0 as all years.
        years.add(context.getString(R.string.all));
        functions.createListToChoose(dialog, yearSelected, years).setOnItemClickListener(onItemClickListener);
    }

    /**
     * Method to set the category to filter.
     */
    private void showDialogCategories() {
        String account = functions.getSelectedAccounts(database);
        // The categories offered depend on the current sign filter and the selected accounts.
        List<ModelCategories> listItems = database.getListRowCategories(category, signFilter, account, true);
        if (!listItems.isEmpty()) {
            // There are saved categories
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            final ListView listView = customDialog.setListViewDialog(R.id.listView);

            // set your adapter
            AdapterCategoriesSelection adapterCategories = new AdapterCategoriesSelection(context, functions.isTablet(), listItems);
            listView.setAdapter(adapterCategories);

            // Options
            listView.setOnItemClickListener((adapterView, view, i, idCategories) -> {
                // A category only narrows the list under the "+" and "-" filters; getCursor
                // ignores it for "*" and transfers.
                category = listItems.get(i).getCategory();
                ActivityMain.spinnerCategories.setText(category);

                updateAdapter(true);
                dialog.dismiss();
            });
        } else customDialog.showDialogCreateCategories(account);
    }
    //endregion

    //region SWITCH EVENTS

    /**
     * Method to select the type of filter to the list.
     *
     * <p>Dependency: filterMode
     *
     * @param sign is the character to filter.
     */
    private void setSignFilter(String sign) {
        signFilter = sign;
        // Changing the sign resets the category to "all", because the categories offered depend on
        // the sign.
        category = context.getString(R.string.all);

        ActivityMain.spinnerCategories.setText(category);

        // Set the mode and toolbar
        filterMode = !signFilter.equals("*");
        // filterMode is static, so the activity can read it through isFilterModeEnable.
        commander.setToolbarEnabled(filterMode, "filter");

        // Updating the list
        updateAdapter(true);
        saveChanges();
    }

    /**
     * Internal method to set the sort order.
     *
     * @param order string with the order criteria.
     */
    private void setOrder(String order) {
        // Order is "ASC" or "DESC" and is appended after "date_idx" in getCursor.
        this.order = order;

        // Updating the list
        updateAdapter(true);
        saveChanges();
    }
    //endregion

    //region SETTER

    /**
     * Method to set filter mode.
     *
     * @param flag true if filter mode is to be enabled.
     */
    public static void setFilterModeEnable(boolean flag) {
        // Static state is shared by every instance of this fragment.
        filterMode = flag;
    }

    public static void setSearchModeEnable(final boolean flag) {
        searchMode = flag;
    }
    //endregion

    //region GETTER
    public static boolean isFilterModeEnable() {
        return filterMode;
    }
    public static boolean isSearchModeEnable() {
        return searchMode;
    }
    //endregion

    //region HELPER

    /**
     * Method to save changes.
     *
     * <p>Dependency: preferences
     */
    private void saveChanges() {
        // onCreateView restores only month, year and order from these keys.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("list_name_month", nameMonth);
        editor.putInt("list_month_number", month);
        editor.putInt("list_year_number", year);
        editor.putString("list_sign", signFilter);
        editor.putString("list_order", order);
        editor.putString("list_category", category);
        editor.apply();
    }

    /**
     * Method to create and display the list of menu items. Internal method to obtain the pop-up
     * list items.
     *
     * @return array of entries that will have the pop-up.
     */
  private List<ModelImageText> getListMenu() {
    // List of six entries with text and image
    final List<ModelImageText> modelImageTexts = new ArrayList<>();

    // The order of entries must match ACTION_SHARE through ACTION_FILTER_TRANSFER, positions 0 to
    // 5.
    modelImageTexts.add(new ModelImageText(R.drawable.action_share, R.string.popup_menu_03));
    modelImageTexts.add(new ModelImageText(R.drawable.action_order_asc, R.string.popup_menu_04));
    modelImageTexts.add(new ModelImageText(R.drawable.action_order_des, R.string.popup_menu_05));
    modelImageTexts.add(new ModelImageText(R.drawable.simple_income_enabled, R.string.popup_menu_06));
    modelImageTexts.add(new ModelImageText(R.drawable.simple_expense_enabled, R.string.popup_menu_07));
    modelImageTexts.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_08));

        return modelImageTexts;
    }

    /**
     * Method to share or export the current list to a file.
     *
     * <p>Note: This is a shortcut for the class FileShare.java
     */
    private void dialogShare() {
        // Exports the cursor of the current filters; an empty result shows a notice instead.
        if (cursor.getCount() > 0) {
            FileShare fileShare = new FileShare(context);
            fileShare.setFileExcelFromMovementList(cursor);
        }
        else customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
    }

  /**
   * Method to start the activity to add or update a movement type income or expense.
   *
   * @param fragmentId int that contains the value of a specific fragment.
   */
  private void startActivityAddRecords(int fragmentId) {
    // Nothing starts while the fragment is detached.
    if (activity != null && isAdded()) {
      // ActivityAddRecords opens the page stored in "pager_index"; LAST_FRAGMENT is one of the
      // allowed values.
      preferences.edit().putInt("pager_index", fragmentId).apply();
      final Intent intent = new Intent(activity, ActivityAddRecords.class);
      startActivity(intent);
      // The transition must be set right after startActivity to apply to this launch.
      activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }
  }

  /**
   * Method to refresh the adapter after a filter.
   *
   * <p>Dependency: adapter
   *
   * @param list fragment to refresh.
   * @param adMob flag to enable interstitial ad.
   */
  static void refreshAdapter(final FragmentMovementList list, final boolean adMob) {
        // Static entry used by the search watcher; the search text never triggers an ad.
        list.updateAdapter(adMob);
    }

  /**
   * Method to update a value in the search mode.
   *
   * @param list fragment to update.
   * @param text for search mode.
   */
  static void setSearchText(final FragmentMovementList list, final String text) {
        list.searchText = text;
    }

  /**
   * Method to enable the search mode.
   *
   * <p>Note: Frontend method, view events.
   *
   * @param enable flag to enable the search mode.
   */
  private void searchModeEnable(final boolean enable) {
    // searchText is cleared so getCursor uses the empty-search condition until the user types.
    FragmentMovementList.searchMode = enable;
    searchText = "";
    // Setting the text runs the search watcher, which refreshes once before signFilter is reset.
    // The final updateAdapter below then takes a newer request number, so its balance is the one
    // shown.
    ActivityMain.editSearch.setText("");

    // Search mode shows all movement types
    if (enable) signFilter = "*";

    // Set the mode and toolbar
    commander.setToolbarEnabled(enable, "search");

    // Update the list
    updateAdapter(false);
  }


    //endregion
}
