/*
 * Builds a yearly report of how chosen categories of sign "-" move month by month across the
 * selected accounts, listing each category's year total. onCreateView themes the views, wires the
 * account popup, the category and year dialogs and the graph and export buttons, then starts the
 * first build. Every change goes through updateOnBackground, which runs createReport on a worker
 * thread and then updateViews on the main thread, queuing at most one extra run when changes
 * arrive mid-build. Year, chosen categories and account selection mode persist in shared
 * preferences. Month labels, per-month values and the maximum live in static fields exposed by
 * static getters.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityGraph;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterChosenCategories;
import mic.app.gastosdiarios.adapters.AdapterReportsByCategory;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileShare;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.models.ModelTrends;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentTrends extends Fragment {

    // Account selection constants
    private static final int SELECTION_ONE_ACCOUNT = 1;
    /**
     * Values saved under the "account_selection" preference by the account popup and the multiple
     * selection dialog.
     */
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * Upper bound on checked categories, enforced in showDialogCategories.
     */
    private static final int MAX_CATEGORIES = 5;
    /**
     * Sign passed to every category lookup and sum, so only categories and amounts of that sign
     * enter the report.
     */
    private static final String SIGN = "-";

    private Context context;
    private Activity activity;
    private TextView spinnerCategories, spinnerYear;
    private TextView textSelectedAccount;
    private TextView textTotal;
    private ListView listTrends;
    private ImageButton buttonGraph;
    private ImageButton buttonExport;
    private LinearLayout layoutEmpty, layoutProgress;

    private SharedPreferences preferences;
    private CustomDialog customDialog;
    private Functions functions;
    private Currency currency;
    private Database database;
    private boolean licensed;

    private final List<ModelReportCategory> listModelReportCategory = new ArrayList<>();
    /**
     * Static, so the data outlives this fragment instance and is shared by all instances;
     * createReport clears and refills it on the worker thread.
     */
    private final static List<String> listChosenCategories = new ArrayList<>();
    private final static List<String> listLabels = new ArrayList<>();
    private final static HashMap<String, List<ModelTrends>> listDataTrends = new HashMap<>();
    /**
     * Highest single monthly amount, rounded up; 0 means nothing to plot, which hides the graph
     * and export buttons.
     */
    private static double maxValue = 0;
    /**
     * Rows of month label, category and formatted amount, handed to the export.
     */
    private final List<String[]> listCSV = new ArrayList<>();
    private final List<ModelExport> listExport = new ArrayList<>();

    /**
     * Both flags are read and written only on the main thread, in updateOnBackground and its
     * posted callback.
     */
    private boolean isUpdating = false;
    private boolean isPendingUpdate = false;
    private double totalAmount = 0;
    private int year;
    private String all, title;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The host context must be an Activity or this cast throws.
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trends, container, false);
        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        Theme theme = new Theme(context, view);
        licensed = new PurchaseManager(context).isLicensed();

        preferences = functions.getSharedPreferences();
        // Defaults to the current year when none was saved.
        year = preferences.getInt("trends_year", functions.getYearInteger(functions.getDate()));
        all = context.getString(R.string.all);

        // Rebinds the shared toolbar account button so its popup now refreshes this report.
        ActivityMain.actionButtonAccount.setOnClickListener(view1 -> showPopupAccounts(ActivityMain.toolbar));
        textSelectedAccount = theme.setTextView(R.id.textSelectedAccount);
        setTextSelectedAccount(functions.getSelectedAccounts(database));

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        layoutEmpty = view.findViewById(R.id.layoutEmpty);
        theme.setImageView(R.id.imageSadFace);
        theme.setTextView(R.id.textMessage);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        theme.setTextView(R.id.textProgress);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        spinnerYear = theme.setSpinner(R.id.spinnerYear);
        listTrends = theme.setListView(R.id.listTrends, 5);
        textTotal = theme.setTotalText(R.id.textBalance);
        buttonGraph = theme.setImageButton(R.id.buttonGraph);
        buttonExport = theme.setImageButton(R.id.buttonExport);

        spinnerYear.setText(String.valueOf(year));
        layoutEmpty.setOnClickListener(view1 -> showDialogCategories());
        spinnerCategories.setOnClickListener(view1 -> showDialogCategories());
        spinnerYear.setOnClickListener(view1 -> showDialogYears());
        buttonGraph.setOnClickListener(view1 -> {
            if (licensed) {
                // The graph screen learns what to draw from these two preferences, written before
                // it starts.
                preferences.edit().putString("report_title_graph", title).apply();
                preferences.edit().putString("report_type_graph", "trends_by_category").apply();
                startActivity(new Intent(context, ActivityGraph.class));
                activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });
        buttonExport.setOnClickListener(view1 -> {
            if (licensed) {
                // Exports the rows built by the last createReport.
                new FileShare(context).setFileExcelFromTrends(title, listCSV, listExport);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });

        // First build; the progress layout shows until it ends.
        updateOnBackground();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    public static List<String> getListChosenCategories() {
        return listChosenCategories;
    }

    public static List<String> getListLabels() {
        return listLabels;
    }

    public static HashMap<String, List<ModelTrends>> getListDataTrends() {
        return listDataTrends;
    }

    public static double getMaxValue() {
        return maxValue;
    }

    public static int getTotalCategories() {
        return listChosenCategories.size();
    }

    private void createReport() {
        title = context.getString(R.string.title_trends) + " - " + year;
        // Keeps only saved categories that still exist in the database, in the order the database
        // returns them, since the saved set has no order.
        Set<String> chosen = preferences.getStringSet("trends_categories", new HashSet<>());
        listChosenCategories.clear();
        for (String category : database.getCategories(all, SIGN)) {
            if (chosen.contains(category)) listChosenCategories.add(category);
        }
        int size = listChosenCategories.size();
        double[] totals = new double[size];
        listLabels.clear();
        listDataTrends.clear();
        listExport.clear();
        listCSV.clear();
        maxValue = 0;
        // Each of the 12 months gets a label from its first day and one ModelTrends per chosen
        // category. The export gets a header row with an empty category and 0, then one row per
        // category, and the CSV gets one row per category.
        for (int month = 1; month <= 12; month++) {
            String label = functions.getShortMonthName("01/" + functions.doubleDigit(month) + "/" + year);
            List<ModelTrends> list = new ArrayList<>();
            listLabels.add(label);
            listExport.add(new ModelExport(label, "", 0));
            for (int i = 0; i < size; i++) {
                String category = listChosenCategories.get(i);
                // The category is escaped with sqlEscapeString; month and year are ints, and
                // transfer rows are left out.
                String where = "category=" + DatabaseUtils.sqlEscapeString(category) + " AND month='" + month
                        + "' AND year='" + year + "' AND transfer='0'";
                double amount = database.getSumMultiCurrency(SIGN, where, getClass().getSimpleName());
                int icon = database.getCategoryIcon(category, SIGN, all, false);
                list.add(new ModelTrends(category, icon, amount, SIGN));
                listExport.add(new ModelExport("", category, amount));
                listCSV.add(new String[]{ label, category, currency.format(amount) });
                // totals[i] sums category i over the year: 10, 0 and 5 in three months and nothing
                // else give 15.
                totals[i] += amount;
                maxValue = Math.max(maxValue, amount);
            }
            listDataTrends.put(label, list);
        }
        // Rounding up gives a whole-number top, e.g. 120.4 becomes 121.
        maxValue = Math.ceil(maxValue);
        totalAmount = 0;
        // The sum of all category totals, e.g. 15 and 45 give 60, which each row receives beside
        // its own total.
        for (double total : totals) totalAmount += total;
        listModelReportCategory.clear();
        for (int i = 0; i < size; i++) {
            listModelReportCategory.add(new ModelReportCategory(listChosenCategories.get(i), SIGN, all, totals[i], totalAmount, 1, false));
        }
    }

    private void dialogMultiSelection() {
        // Each tap writes the account's selection to the database at once and flips the row, so
        // the stored selection changes before OK.
        List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listViewAccounts = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapterAccounts = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        // Not cancelable, so the dialog closes only through OK with at least one account selected.
        dialog.setCancelable(false);
        listViewAccounts.setAdapter(adapterAccounts);
        listViewAccounts.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelAccounts row = listAccounts.get(position);
            if (row.isSelected()) {
                database.unSelectAccount(row.getAccount());
                row.setSelected(false);
            } else {
                database.selectAccount(row.getAccount());
                row.setSelected(true);
            }
            adapterAccounts.notifyDataSetChanged();
        });
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOK.setOnClickListener(view -> {
            List<String> listSelected = database.getListSelectedAccounts();
            if (listSelected.isEmpty()) {
                customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // Picking exactly one account records single mode in place of the multiple mode
                // saved before this dialog opened.
                if (listSelected.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                // An empty name keeps the selection already in the database and only refreshes.
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    private boolean isFragmentSafe() {
        // Checked in the main-thread callback because a build can finish after the fragment lost
        // its view.
        return !isRemoving() && getActivity() != null && !isDetached() && isAdded() && getView() != null;
    }

    private void saveAccountSelection(int method) {
        preferences.edit().putInt("account_selection", method).apply();
    }

    private void setAccount(String account) {
        // A named account replaces the whole selection, and Currency is recreated after the
        // selection changes.
        if (!account.isEmpty()) {
            database.unSelectAllAccounts();
            database.selectAccount(account);
            currency = new Currency(context);
        }
        setTextSelectedAccount(functions.getSelectedAccounts(database));
        updateOnBackground();
    }

    private void setTextSelectedAccount(String accounts) {
        // Cuts to the maximum length and adds "...": with a maximum of 20, a 25-character list
        // keeps its first 20. Because the test is >=, a list of exactly 20 also gets "..."
        // appended.
        if (accounts.length() >= functions.getMaxLength()) {
            textSelectedAccount.setText(accounts.substring(0, functions.getMaxLength()) + "...");
        } else {
            textSelectedAccount.setText(accounts);
        }
    }

    private void showDialogCategories() {
        // Without a license only the license-required message shows, and the saved categories stay
        // as they are.
        if (!licensed) {
            customDialog.showDialogLicenseRequired();
            return;
        }
        Set<String> chosen = preferences.getStringSet("trends_categories", new HashSet<>());
        List<ModelCategoryIcon> list = new ArrayList<>();
        for (String category : database.getCategories(all, SIGN)) {
            int icon = database.getCategoryIcon(category, SIGN, all, false);
            list.add(new ModelCategoryIcon(category, icon, chosen.contains(category)));
        }
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterChosenCategories adapter = new AdapterChosenCategories(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelCategoryIcon row = list.get(position);
            // Counts checked rows on each tap; checking a sixth is refused with a toast, while
            // unchecking is always allowed.
            int checked = 0;
            for (ModelCategoryIcon item : list) if (item.isChecked()) checked++;
            if (!row.isChecked() && checked >= MAX_CATEGORIES) {
                functions.toast(R.string.message_trends_max_categories);
            } else {
                row.setChecked(!row.isChecked());
                adapter.notifyDataSetChanged();
            }
        });
        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOK.setOnClickListener(view -> {
            Set<String> selected = new HashSet<>();
            for (ModelCategoryIcon item : list) if (item.isChecked()) selected.add(item.getCategory());
            // Saves a new set so the next createReport picks it up, then rebuilds.
            preferences.edit().putStringSet("trends_categories", selected).apply();
            dialog.dismiss();
            updateOnBackground();
        });
    }

    private void showDialogYears() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = database.getYears("DESC");
        // Years come newest first, with the current one marked.
        ListView listView = functions.createListToChoose(dialog, String.valueOf(year), list);
        listView.setOnItemClickListener((parent, v, position, id) -> {
            year = functions.strToInt(list.get(position));
            preferences.edit().putInt("trends_year", year).apply();
            spinnerYear.setText(list.get(position));
            dialog.dismiss();
            updateOnBackground();
        });
    }

    private void showPopupAccounts(View anchorView) {
        List<ModelAccounts> listAccounts = functions.getListRowAccounts(database);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            popupWindow.dismiss();
            // The last two rows are the all-accounts and multiple-selection entries; every earlier
            // row is one account.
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

    private void updateViews() {
        layoutProgress.setVisibility(View.GONE);
        spinnerCategories.setText(listChosenCategories.isEmpty()
                ? context.getString(R.string.trends_choose_categories) : TextUtils.join(", ", listChosenCategories));
        boolean hasData = maxValue > 0;
        buttonGraph.setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
        buttonExport.setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
        // The empty layout, which opens the category dialog on tap, replaces the list until
        // categories are chosen.
        layoutEmpty.setVisibility(listChosenCategories.isEmpty() ? View.VISIBLE : View.GONE);
        listTrends.setVisibility(listChosenCategories.isEmpty() ? View.GONE : View.VISIBLE);
        textTotal.setText(currency.format(totalAmount));
        // The adapter gets a copy, so the next createReport can clear the field without changing
        // the shown rows.
        listTrends.setAdapter(new AdapterReportsByCategory(context, database, currency, functions.isTablet(), new ArrayList<>(listModelReportCategory)));
    }

    private void updateOnBackground() {
        // A request during a build only sets the flag, so any number of such requests lead to one
        // rerun.
        if (isUpdating) {
            isPendingUpdate = true;
            return;
        }
        isUpdating = true;
        layoutProgress.setVisibility(View.VISIBLE);
        buttonGraph.setVisibility(View.INVISIBLE);
        buttonExport.setVisibility(View.INVISIBLE);
        // A new single-thread executor runs each build; createReport fills the shared fields off
        // the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            createReport();
            new Handler(Looper.getMainLooper()).post(() -> {
                // isUpdating is cleared even when the fragment is gone, but the pending rerun only
                // starts while it is still attached.
                if (isFragmentSafe()) updateViews();
                isUpdating = false;
                if (isPendingUpdate && isFragmentSafe()) {
                    isPendingUpdate = false;
                    updateOnBackground();
                }
            });
        });
    }
}
