/*
 * Manages recurring income and expense templates stored in table_automatics: it lists them, edits
 * or creates them in a dialog, and schedules the movements they generate. The edit dialog keeps
 * its choices in fields (period, each, repeat, sign, account, dates, code), and saveOperation
 * writes them through Database. When a template is enabled, startOperationOnBackground asks
 * Scheduler to insert and count its movements on a worker thread, then shows the summary on the
 * main thread. The field pointer holds the row id chosen in the list, and the delete, reactivate
 * and created-records actions all act on it. Each change ends in updateAdapter, which re-queries
 * the list.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.adapters.AdapterFrequentRecords;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterList;
import mic.app.gastosdiarios.ads.InterstitialManager;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.MenuRecords;
import mic.app.gastosdiarios.utils.Scheduler;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentFrequentRecords extends Fragment {

    /**
     * Log tag shared by the scheduling and reactivation paths.
     */
    private static final String TAG = "SCHEDULE_RECORDS";
    /**
     * PERIOD_* values are compared with period, which showDialogFrequents sets to the picked
     * position in R.array.frequent_list, so each constant must equal the index of its entry in
     * that resource.
     */
    private static final int PERIOD_WEEKLY = 1;
    private static final int PERIOD_MONTHLY = 3;
    private static final int PERIOD_BIMONTHLY = 4;
    private static final int PERIOD_QUARTERLY = 5;
    private static final int PERIOD_BIANNUAL = 6;
    /**
     * Text size option passed to AdapterList for the created-records list.
     */
    private static final int TEXT_SMALL = 0;
    /**
     * OPERATION_* values are the positions of the entries in the action menu built by
     * showMenuActions.
     */
    private static final int OPERATION_EDIT = 0;
    private static final int OPERATION_DELETE = 1;
    private static final int OPERATION_RECORDS_VIEW = 2;
    private static final int OPERATION_RESET = 3;
    /**
     * Possible values of the "account_selection" preference; they decide which account a new
     * template starts with.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    private SharedPreferences sharedPreferences;
    private TextView textTitle;
    private TextView spinnerFrequent;
    private TextView spinnerStartDate;
    private TextView spinnerRepeat;
    private TextView spinnerEach;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private EditText editAmount;
    private EditText editDetail;
    private Switch switchOnOff;
    private ImageButton imageIncome;
    private ImageButton imageExpense;
    private ImageView imageAccount;
    private ImageView imageCategory;
    private LinearLayout layoutEach;
    private Context context;
    private InterstitialManager interstitialManager;
    private Functions functions;
    private Database database;
    private Theme theme;
    private CustomDialog customDialog;
    private SetAnalytics setAnalytics;
    /**
     * Cursor over every table_automatics row ordered by _id; the list adapter and the
     * getString/getInteger/isEnabled helpers all read through it, and updateAdapter replaces it.
     */
    private Cursor cursor;
    private Scheduler scheduler;
    private AdapterFrequentRecords adapter;

    /**
     * Index into R.array.frequent_list; with PERIOD_WEEKLY "each" is a weekday, with the monthly
     * kinds it is a day of the month, and other values hide the "each" row.
     */
    private int period;
    /**
     * Number of repetitions, where 0 means forever; it is also the index into getRepetitions().
     */
    private int repeat;
    /**
     * 1-based selector: a day of the month from 1 to 31, or a weekday index in the same numbering
     * as Calendar.DAY_OF_WEEK.
     */
    private int each;
    /**
     * _id of the row last picked in the list, or 0 while a new template is being made; deleting,
     * activating and deactivating all use it.
     */
    private int pointer;
    /**
     * createdRecords, finalDate and success are written by the worker thread and read in the
     * runnable it posts to the main thread.
     */
    private int createdRecords;
    private String accountName;
    private String sign;
    /**
     * Code that links a template to the table_movements rows it produced.
     */
    private String code;
    private String initialDate;
    private String finalDate;
    private String nextDate;
    private boolean success;
    private boolean isEnabled;
    /**
     * True when the template has already produced its maximum number of repetitions;
     * getInfoMessage reads it.
     */
    private boolean isMaximum;

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is kept here because onCreateView and every dialog build their helpers and
        // strings from it.
        super.onAttach(context);
        this.context = context;
    }

    @SuppressLint("Recycle")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_frequent_records, container, false);

        // These helpers have to exist before the list and dialogs are set up, since every later
        // method uses them.
        functions = new Functions(context);
        scheduler = new Scheduler(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        sharedPreferences = functions.getSharedPreferences();
        theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        // The shared floating add button in ActivityMain opens the edit dialog in new-record mode
        // while this fragment is on screen.
        ActivityMain.actionButtonAdd.setOnClickListener(v
                -> showDialogEdit(true));

        // The id passed to the item click is the row's _id, so showMenuActions can store it in
        // pointer.
        cursor = database.getCursorOrder("table_automatics", "*", "_id");
        adapter = new AdapterFrequentRecords(context, cursor, database, functions);
        ListView listOperations = theme.setListView(R.id.listOperations, 5);
        listOperations.setAdapter(adapter);
        listOperations.setOnItemClickListener((parent, view1, position, id)
                -> showMenuActions(view1, id));

        // Interstitial Ads
        interstitialManager = new InterstitialManager(context);
        // The interstitial is requested here and shown from updateAdapter, after each change to
        // the list.
        interstitialManager.requestNewInterstitial(R.string.id_interstitial_frequent_records);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the list cursor; cursors opened for the created-records dialog are closed by its
        // close button instead.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setAnalytics is created here, not in onCreateView, and saveOperation relies on it being
        // set before the save button can be pressed.
        setAnalytics = new SetAnalytics(context);
    }

    private void showMenuActions(View view, long id) {
        // Keeps the clicked row's _id for whichever action the user picks.
        pointer = (int) id;
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        // The shared action list comes first and two more entries are appended; the switch below
        // expects the first four positions of the combined list to match the OPERATION_*
        // constants.
        List<ModelImageText> menuActions = functions.getListActions(false);
        menuActions.add(new ModelImageText(R.drawable.option_details,
                R.string.operations_menu_02));
        menuActions.add(new ModelImageText(R.drawable.option_change_icon,
                R.string.operations_menu_03));
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterImageText adapter = new AdapterImageText(context, functions.isTablet(),
                menuActions, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, v, i, id1) -> {
            // Any position without a case only dismisses the menu.
            switch (i) {
                case OPERATION_EDIT:
                    showDialogEdit(false);
                    break;
                case OPERATION_DELETE:
                    showDialogDelete(view);
                    break;
                case OPERATION_RECORDS_VIEW:
                    menuCreatedRecords();
                    break;
                case OPERATION_RESET:
                    showDialogReactivate();
                    break;
            }
            // Dismisses the popup after the chosen dialog has been opened.
            dialog.dismiss();
        });
        customDialog.setPositionChange(dialog, view);
    }

    // Verifica se o limite de repetições foi alcançado e mostra os registros criados
    private void menuCreatedRecords() {
        // Reads the enabled flag and the repetition data into fields, because
        // showDialogCreatedRecords and getInfoMessage read isEnabled and isMaximum rather than
        // taking them as arguments.
        isEnabled = isEnabled();
        String recordCode = getString("code");
        String dateNext = getString("next_date");
        isMaximum = false;
        int repeat = getInteger("repeat");
        int counter = getInteger("counter");
        // repeat 0 means forever, so the limit can only be reached when repeat is set; with repeat
        // 10 and counter 10 the template counts as finished.
        if (repeat != 0 && counter >= repeat) isMaximum = true;
        showDialogCreatedRecords(recordCode, dateNext);
    }

    /**
     * Builds the template editor, filled with defaults when isNew and otherwise from the current
     * cursor row, then wires every picker to update the fields that saveOperation later writes.
     */
    private void showDialogEdit(boolean isNew) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_frequent_record, true);
        switchOnOff = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        imageIncome = dialog.findViewById(R.id.imageIncome);
        imageExpense = dialog.findViewById(R.id.imageExpense);
        imageAccount = dialog.findViewById(R.id.imageAccount);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        layoutEach = dialog.findViewById(R.id.layoutEach);
        spinnerFrequent = customDialog.setSpinnerDialog(R.id.spinnerFrequent);
        spinnerStartDate = customDialog.setSpinnerDialog(R.id.spinnerStartDate);
        spinnerRepeat = customDialog.setSpinnerDialog(R.id.spinnerRepeat);
        spinnerEach = customDialog.setSpinnerDialog(R.id.spinnerEach);
        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        spinnerCategory = customDialog.setSpinnerDialog(R.id.spinnerCategory);
        editDetail = customDialog.setEditDialog(R.id.editDetail);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (isNew) {
            // The title is only a suggestion based on the next id: if the last id is 7 the title
            // ends in " 8".
            int lastId = database.getLastId("table_automatics");
            int id = lastId + 1;
            String title = context.getString(R.string.operations_title) + " " + id;
            textTitle.setText(title);
            initialDate = functions.getDate();
            // When several accounts or all accounts are selected, the first selected account is
            // used; otherwise the single selected account is used.
            int selectionType = sharedPreferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
            accountName = (selectionType == SELECTION_MULTIPLE || selectionType == SELECTION_ALL_ACCOUNTS)
                    ? database.getFirstSelectedAccount() : functions.getSelectedAccounts(database);
            // Defaults for a new template: disabled, expense, monthly, repeating forever, with
            // "each" set to the day of the start date and a fresh code.
            pointer = 0;
            isEnabled = false;
            sign = "-";
            // period has to be set before updateTextEach(initialDate) runs, because that method
            // picks the weekday or day-of-month branch from it.
            period = PERIOD_MONTHLY;
            repeat = 0;
            each = functions.getDayInteger(initialDate);
            code = functions.createCode();
            nextDate = "";
            // Definir o texto inicial de "each" de acordo com "initialDate"
            updateTextEach(initialDate);
            // Definir o texto inicial de categoria para despesa
            spinnerCategory.setText(functions.getElementFromResource(0,
                    R.array.categories_expense));
            // Define valores iniciais vazios
            editAmount.setText("");
            // Amount and detail start empty so that saveOperation rejects a template nobody filled
            // in.
            editDetail.setText("");
            // Leaves the category on the placeholder with the empty icon, so the user must choose
            // a category before saving.
            resetSpinnerCategory();
        } else {
            // Edit mode copies the stored template into the same fields the new-record path sets,
            // so saving writes them back unchanged unless the user edits them.
            initialDate = getString("initial_date");
            accountName = getString("account");
            isEnabled = isEnabled();
            sign = getString("sign");
            period = getInteger("period");
            repeat = getInteger("repeat");
            each = getInteger("each");
            code = getString("code");
            nextDate = getString("next_date");
            String amount = functions.roundDouble(database.getDouble(cursor, "amount"));
            editAmount.setText(amount);
            editDetail.setText(getString("detail"));
            textTitle.setText(getString("title"));
            // The stored selector is shown as it was saved, using the stored period to choose
            // between the weekday and day lists.
            updateTextEach(each);
            // Definir o texto inicial de categoria de acordo
            String category = getString("category");
            int categoryIcon = database.getCategoryIcon(category, sign, accountName, false);
            updateSpinnerCategory(category, categoryIcon);
        }

        // getTextFrequent and getTextRepeat index resource lists directly, so the stored period
        // and repeat must be valid positions in them.
        spinnerFrequent.setText(getTextFrequent(period));
        spinnerRepeat.setText(getTextRepeat(repeat));
        spinnerStartDate.setText(functions.getDateToDisplay(initialDate));
        spinnerAccount.setText(accountName);
        imageAccount.setImageResource(database.getAccountIcon(accountName));

        // Atualiza o dialog de acordo com os dados iniciais
        updateDialog();

        // This listener is set after updateDialog has already set the switch, so the starting
        // state does not pass through it.
        switchOnOff.setOnCheckedChangeListener((buttonView, isChecked) ->
                this.isEnabled = isChecked);

        imageIncome.setOnClickListener(v -> {
            sign = "+";
            resetSpinnerCategory();
            updateDialog();
        });

        imageExpense.setOnClickListener(v -> {
            sign = "-";
            resetSpinnerCategory();
            updateDialog();
        });

        // Only periods that use a selector open a picker; for any other period the row is hidden
        // and a click does nothing.
        spinnerEach.setOnClickListener(v -> {
            switch (period) {
                case PERIOD_WEEKLY:
                    showDialogWeeks();
                    break;
                case PERIOD_MONTHLY:
                case PERIOD_BIMONTHLY:
                case PERIOD_QUARTERLY:
                case PERIOD_BIANNUAL:
                    showDialogDays();
                    break;
            }
        });

        spinnerFrequent.setOnClickListener(v -> showDialogFrequents());

        spinnerStartDate.setOnClickListener(v -> showDialogCalendar());

        spinnerRepeat.setOnClickListener(v -> showDialogRepetitions());

        spinnerAccount.setOnClickListener(v -> showDialogAccounts());

        spinnerCategory.setOnClickListener(v -> showDialogCategories());

        buttonSave.setOnClickListener(v -> saveOperation(dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogCalendar() {
        // An empty result means nothing was chosen, and the current date stays.
        DialogCalendar.newInstance(context, initialDate, date -> {
            if (!date.isEmpty()) {
                initialDate = date;
                // each is first set to the day of the month; in weekly mode
                // updateTextEach(initialDate) then replaces it with the weekday index.
                each = functions.getDayInteger(initialDate);
                spinnerStartDate.setText(functions.getDateToDisplay(initialDate));
                // Definir o seletor "each" usando "initialDate"
                updateTextEach(initialDate);
            }
        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogAccounts() {
        // Choosing another account also resets the category, since categories are looked up by
        // account and sign.
        List<ModelAccounts> accounts = database.getListRowAccounts(accountName);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context,
                functions.isTablet(), accounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts account = accounts.get(position);
            accountName = account.getAccount();
            spinnerAccount.setText(accountName);
            imageAccount.setImageResource(account.getResource());
            // Definir o texto inicial de categoria de acordo
            String category = getFirstCategory();
            int categoryIcon = database.getCategoryIcon(category, sign, accountName, false);
            updateSpinnerCategory(category, categoryIcon);
            dialog.dismiss();
        });
    }

    private void showDialogCategories() {
        String category = spinnerCategory.getText().toString();
        List<ModelCategories> listCategories = database.getListRowCategories(category,
                sign, accountName, false);
        // With no categories for this sign and account, the user is offered category creation
        // instead of an empty picker.
        if (!listCategories.isEmpty()) {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(context,
                    functions.isTablet(), listCategories);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, v, position, id) -> {
                ModelCategories modelCategories = listCategories.get(position);
                String categoryName = modelCategories.getCategory();
                int categoryIcon = modelCategories.getResource();
                updateSpinnerCategory(categoryName, categoryIcon);
                dialog.dismiss();
            });
        } else {
            customDialog.showDialogCreateCategories(accountName);
        }
    }

    private void showDialogFrequents() {
        String frequent = spinnerFrequent.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> frequents = functions.getListFromResource(R.array.frequent_list);
        ListView listView = functions.createListToChoose(dialog, frequent, frequents);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The list position becomes the period code directly, then the selector text and
            // "each" are recomputed from the start date, and the selector row is shown or hidden
            // for the new period.
            period = position;
            spinnerFrequent.setText(frequents.get(position));
            updateTextEach(initialDate);
            updateDialog();
            dialog.dismiss();
        });
    }

    /**
     * Index 0 is "forever" and index n is n repetitions up to 50, so the position picked is stored
     * as repeat without conversion.
     */
    private List<String> getRepetitions() {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.forever));
        list.add("1 " + context.getString(R.string.time));
        for (int i = 2; i <= 50; i++) {
            list.add(i + " " + context.getString(R.string.times));
        }
        return list;
    }

    private void showDialogRepetitions() {
        List<String> list = getRepetitions();
        String frequent = spinnerRepeat.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = functions.createListToChoose(dialog, frequent, list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position equals the repetition count, with 0 meaning forever.
            repeat = position;
            spinnerRepeat.setText(list.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Thirty-one entries, so "each" for a monthly template is always between 1 and 31 when picked
     * here.
     */
    private List<String> getDays() {
        List<String> list = new ArrayList<>();
        for (int i = 1; i <= 31; i++) {
            list.add(context.getString(R.string.day) + " " + i);
        }
        return list;
    }

    private void showDialogDays() {
        String text = spinnerEach.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = getDays();
        ListView listView = functions.createListToChoose(dialog, text, list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Converts the 0-based position to a day of the month: position 0 is day 1.
            each = position + 1;
            spinnerEach.setText(list.get(position));
            dialog.dismiss();
        });
    }

    private void showDialogWeeks() {
        String text = spinnerEach.getText().toString();
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getListFromResource(R.array.week_days);
        ListView listView = functions.createListToChoose(dialog, text, list);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Stored 1-based, the same numbering updateTextEach(String) gets from
            // Calendar.DAY_OF_WEEK.
            each = position + 1;
            spinnerEach.setText(list.get(position));
            dialog.dismiss();
        });
    }

    /**
     * These three helpers read columns of whatever row the shared cursor points to; they do not
     * move it.
     */
    private boolean isEnabled() {
        return database.getBoolean(cursor, "enabled");
    }

    private String getString(String key) {
        return database.getString(cursor, key);
    }

    private int getInteger(String key) {
        return database.getInteger(cursor, key);
    }

    // Inicia o agendamento de regstros
    public void startOperationOnBackground(final String recordCode, final String calendarDate,
                                           final int frequent, final int week,
                                           final int maxRecords) {
        // A non-cancelable progress dialog blocks the UI while the worker thread inserts
        // movements.
        ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_02));
        dialog.setCancelable(false);
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Inserts the first movement, then asks Scheduler how many movements exist for the
                // date, period, selector and limit, and for the date it reports as final.
                scheduler.runOne(recordCode); // Insere o registro principal
                createdRecords = scheduler.getMatches(calendarDate, frequent, week, maxRecords);
                finalDate = scheduler.getFinalDate(calendarDate, frequent, week);
                Log.i(TAG, "createdRecords: " + createdRecords);
                success = true;
            } catch (RuntimeException e) {
                // On a runtime failure success is false, so the posted runnable only closes the
                // progress dialog and shows nothing else.
                Log.e(TAG, "error: " + e.getMessage());
                success = false;
            }
            // Dialogs, toasts and the adapter must be touched on the main thread, so the results
            // are handed back through a Handler on the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                dialog.dismiss();
                if (success) {
                    functions.toast(R.string.message_toast_01);
                    // finalDate is passed where showDialogSaved expects the date of the next
                    // record.
                    showDialogSaved(recordCode, finalDate, createdRecords, maxRecords);
                    updateAdapter();
                }
            });
        });
    }

    // Reinicia o agendamento de regstros
    public void repeatOperationOnBackground() {
        // Rebuilds a template's movements from scratch: it deletes the old ones, resets the
        // template row to its start date, and schedules again as startOperationOnBackground does.
        ProgressDialog dialog = ProgressDialog.show(context, context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_02));
        dialog.setCancelable(false);
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Reads the template settings through the shared cursor helpers and saves repeat
                // and code in fields, since the posted runnable reads them after the worker
                // finishes.
                Log.i(TAG, "reactivate() - " + getString("title"));
                int frequent = getInteger("period");
                int week = getInteger("each");
                repeat = getInteger("repeat");
                String calendarDate = getString("initial_date");
                code = getString("code");
                isEnabled = true;
                // Apague registros antigos com o mesmo código
                database.delete("table_movements", "code='" + code + "'");
                // Atualize o registro principal com valores iniciais
                database.operationActivate(pointer, calendarDate);
                // Insere o registro principal
                scheduler.runOne(code);
                // Obtendo "createdRecords"
                createdRecords = scheduler.getMatches(calendarDate, frequent, week, repeat);
                // Obtendo "finalDate"
                finalDate = scheduler.getFinalDate(calendarDate, frequent, week);
                // createdRecords and the final date are reported back to the main thread in the
                // same way as in startOperationOnBackground.
                Log.i(TAG, "createdRecords: " + createdRecords);
                success = true;
            } catch (RuntimeException e) {
                Log.e(TAG, "error: " + e.getMessage());
                success = false;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                dialog.dismiss();
                if (success) {
                    functions.toast(R.string.message_toast_01);
                    // The stored repeat count serves as the limit, so showDialogSaved can report
                    // when the maximum has been reached.
                    showDialogSaved(code, finalDate, createdRecords, repeat);
                    updateAdapter();
                }
            });
        });
    }

    // Salva a operação programada
    private void saveOperation(Dialog dialog) {
        // The variable named frequent holds the dialog's title text, which is saved as the
        // template title.
        String frequent = textTitle.getText().toString();
        String account = spinnerAccount.getText().toString();
        String categories = spinnerCategory.getText().toString();
        String strAmount = editAmount.getText().toString();
        double amount = functions.strToDouble(strAmount);
        String detail = editDetail.getText().toString();
        boolean isValid = true;
        // Validation: a zero or empty amount is rejected first; then a category left on the
        // placeholder is rejected, with a different message for income and for expense.
        if (amount == 0 || strAmount.isEmpty()) {
            customDialog.showDialog(R.string.message_attention_01, "",
                    R.layout.dialog_attention);
            isValid = false;
        } else if (categories.equals(context.getString(R.string.spinner_category))) {
            if (sign.equals("+"))
                customDialog.showDialog(R.string.message_attention_11, "",
                        R.layout.dialog_attention);
            else
                customDialog.showDialog(R.string.message_attention_02, "",
                        R.layout.dialog_attention);
            isValid = false;
        }
        // Nothing is written unless both checks passed, and the dialog stays open so the user can
        // correct the input.
        if (isValid) {
            setAnalytics.setTracker("new_frequent_record", "frequent_records");
            // The first record is due on the start date, so nextDate is reset to initialDate on
            // every save, edits included.
            nextDate = initialDate; // Define a data em que o primeiro registro deve ser criado
            Log.i(TAG, frequent + " > " + "initialDate: " + initialDate + ", nextDate: " + nextDate);
            // pointer is 0 for a new template and the row id when editing; both go to
            // writeAutomatic together with the dialog values.
            database.writeAutomatic(pointer, frequent, period, repeat, each, isEnabled,
                    account, categories, amount, sign, detail, code, initialDate,
                    nextDate);
            // An enabled template is scheduled at once, and the background task shows the success
            // toast itself; a disabled one is only saved, so the toast is shown here.
            if (isEnabled) {
                // Agendar instâncias do registro select
                startOperationOnBackground(code, initialDate, period, each, repeat);
            } else
                functions.toast(R.string.message_toast_01);
            updateAdapter();
            // The dialog is dismissed only after the toast and the list refresh.
            dialog.dismiss(); // Depois do Toast
        }
    }

    /**
     * Returns the first category of the current account and sign, or the placeholder text after
     * resetting the spinner when there are none.
     */
    private String getFirstCategory() {
        String categoryName = context.getString(R.string.spinner_category);
        List<String> categories = database.getCategories(accountName, sign);
        if (!categories.isEmpty())
            categoryName = categories.get(0);
        else
            resetSpinnerCategory();
        return categoryName;
    }

    /**
     * The placeholder text and the empty icon use the theme's plain text colour; saveOperation
     * treats this text as meaning no category was chosen.
     */
    private void resetSpinnerCategory() {
        int color = theme.getTextColor();
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, color);
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(color);
    }

    /**
     * A real category uses the edit-text colour, which sets it apart from the placeholder.
     */
    private void updateSpinnerCategory(String categoryName, int categoryIcon) {
        int color = theme.getEditTextColor();
        imageCategory.setImageResource(categoryIcon);
        spinnerCategory.setText(categoryName);
        spinnerCategory.setTextColor(color);
    }

    /**
     * Syncs the switch, the income and expense buttons and the selector row with the current
     * fields; call it after changing sign, isEnabled or period.
     */
    private void updateDialog() {
        switchOnOff.setChecked(isEnabled);
        if (sign.equals("+")) {
            // Mostrar e ocultar imagens
            imageIncome.setImageResource(R.drawable.circular_plus);
            imageExpense.setImageResource(R.drawable.circular_minus_off);
        } else {
            // Mostrar e ocultar imagens
            imageIncome.setImageResource(R.drawable.circular_plus_off);
            imageExpense.setImageResource(R.drawable.circular_minus);
        }
        // The selector row shows only for the weekly and monthly-type periods; other period values
        // have no selector.
        if (period == PERIOD_WEEKLY || period == PERIOD_MONTHLY || period == PERIOD_BIMONTHLY
                || period == PERIOD_QUARTERLY || period == PERIOD_BIANNUAL) {
            layoutEach.setVisibility(View.VISIBLE);
        } else {
            layoutEach.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the text for a stored selector value: each 9 in monthly mode shows the ninth day
     * entry, and any value outside the list (such as 0) shows "?".
     */
    private void updateTextEach(int day) {
        int value = day - 1; // Valor real
        List<String> list = period == PERIOD_WEEKLY
                ? functions.getListFromResource(R.array.week_days) : getDays();
        String text = (value >= 0 && value < list.size()) ? list.get(value) : "?";
        spinnerEach.setText(text);
    }

    // Define o texto inicial de "each" de acordo com "initialDate"
    private void updateTextEach(String calendarDate) {
        // Expects a date whose first ten characters are day, month and year at offsets 0, 3 and 6;
        // shorter strings leave both "each" and its text unchanged.
        if (calendarDate.length() >= 10) {
            // Dados da data
            int day = functions.strToInt(calendarDate.substring(0, 2));
            // Calendar months are 0-based, so the parsed month is reduced by one before it is
            // used.
            int month = functions.strToInt(calendarDate.substring(3, 5)) - 1;
            int year = functions.strToInt(calendarDate.substring(6, 10));
            if (period == PERIOD_WEEKLY) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day);
                List<String> list = functions.getListFromResource(R.array.week_days);
                // DAY_OF_WEEK runs from 1 to 7, so each takes that value and the label is read at
                // index each - 1.
                int indexWeek = calendar.get(Calendar.DAY_OF_WEEK);
                each = indexWeek;
                if (indexWeek >= 1 && indexWeek <= 7)
                    spinnerEach.setText(list.get(indexWeek - 1));
            } else {
                // In every non-weekly mode the selector is the day of the month; a day of 0 or
                // less shows the label for day 1 but still stores the parsed day.
                each = day;
                List<String> list = getDays();
                String text = day > 0 ? list.get(day - 1) : context.getString(R.string.day) + " " + 1;
                // Insere o novo texto
                spinnerEach.setText(text);
            }
        }
    }

    /**
     * Maps a stored period code back to its label; the code must be a valid index of
     * frequent_list.
     */
    private String getTextFrequent(int position) {
        List<String> frequents = functions.getListFromResource(R.array.frequent_list);
        return frequents.get(position);
    }

    /**
     * Maps a repetition count back to its label, for example 0 to "forever" and 3 to "3" plus the
     * plural word.
     */
    private String getTextRepeat(int position) {
        List<String> times = getRepetitions();
        return times.get(position);
    }

    // Apaga o registro após a animação
    private void delete(View view) {
        // The row is removed only after the animation delay; the delayed task reads pointer when
        // it runs, not when it is posted.
        view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            database.delete("table_automatics", "_id='" + pointer + "'");
            updateAdapter();
            functions.toast(R.string.message_toast_02);
        }, functions.getAnimationDelay());
    }

    // Apaga os registros criados
    private void delete(String recordCode, ListView listView, Button button, TextView textTotal) {
        // Deleting the created movements also deactivates the template, so nothing more is
        // generated until it is reactivated.
        database.delete("table_movements", "code='" + recordCode + "'");//apaga
        database.operationDeactivate(pointer); // Desativa registro
        Currency currency = new Currency(context);
        textTotal.setText(currency.format(0.0));
        // Re-queries by code to refresh the open list, which should now be empty, and disables the
        // delete-all button.
        Cursor cursorMovements = getCursorMovements(recordCode); // Obtém registros
        listView.setAdapter(new AdapterList(context, cursorMovements, database, functions,
                currency, TEXT_SMALL, false));
        button.setEnabled(false);
        updateAdapter();
    }

    private Cursor getCursorMovements(String recordCode) {
        // Rows that share the template code, ordered by date_idx.
        return database.getCursorWhere("table_movements", "*", "code='" + recordCode + "'", "date_idx");
    }

    // Define o texto para o registro de acordo com a quantidade de repetições
    private String getMessage(int createdRecords) {
        // Replaces the first "%1" in the resource with the count, so a template "A %1 B" with 4
        // gives "A 4 B"; the resource must contain "%1".
        String message = context.getString(R.string.operations_saved);
        int i = message.indexOf("%1");
        return message.substring(0, i) + createdRecords + message.substring(i + 2);
    }

    private String concatenate(String text, int resId) {
        // A resource label, a line break, and the full form of the given date.
        return context.getString(resId) + "\n" + functions.getCompleteDate(text);
    }

    // Soma todos os valores na lista
    private double getTotal(Cursor cursor) {
        // An empty cursor gives 0; otherwise the sum of every amount, with the cursor moved back
        // to its first row afterwards.
        double value = 0;
        if (cursor.moveToFirst()) {
            do {
                value += database.getDouble(cursor, "amount");
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }
        return value;
    }

    // Retorna uma String de acordo com a situação do registro
    private String getInfoMessage(String calendarDate, boolean isFirstRecord) {
        // Three outcomes: inactive; enabled and at its limit; or enabled with the date of the
        // first or next record.
        String info;
        if (isEnabled) {
            if (isMaximum) info = context.getString(R.string.operations_maximum);
            else {
                int resId = isFirstRecord ? R.string.operations_first_record : R.string.operations_next_record;
                info = concatenate(calendarDate, resId);
            }
        } else
            info = context.getString(R.string.operations_inactive);
        return info;
    }

    private void showDialogDelete(View view) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_05);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        // Deletes with an animation on the row view that opened the menu.
        buttonOk.setOnClickListener(v -> {delete(view);dialog.dismiss();});
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogDeleteAllCreatedRecords(String recordCode, ListView listView,
                                                   Button button, TextView textTotal,
                                                   TextView textInfo) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_16);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        buttonOk.setOnClickListener(v -> {
            // After deleting, the template is inactive, so the info line is switched to the
            // inactive message.
            delete(recordCode, listView, button, textTotal);
            textInfo.setText(R.string.operations_inactive);
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    // Mostra o dialog de confirmar para reinicializar
    private void showDialogReactivate() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        textBody.setText(R.string.message_question_18);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);
        // The confirmation starts the background reactivation for the row in pointer.
        buttonOk.setOnClickListener(v -> {repeatOperationOnBackground();dialog.dismiss();});
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void updateAdapter() {
        // Re-queries the templates and gives the adapter the new cursor; the field is replaced
        // too, so the helpers read fresh data.
        cursor = database.getCursorOrder("table_automatics", "*", "_id");
        adapter.changeCursor(cursor);
        // Each refresh after a change also tries to show the interstitial requested in
        // onCreateView.
        interstitialManager.showInterstitial();
    }

    // Mostra o dialog com a lista de operações criadas a partir do agendamento
    private void showDialogCreatedRecords(String recordCode, final String calendarDate) {
        // Lists the template's movements with their sum; the sum is taken before the adapter reads
        // rows, and getTotal moves the cursor back to the first row.
        Currency currency = new Currency(context);
        Cursor cursorMovements = getCursorMovements(recordCode);
        AdapterList adapterMovements = new AdapterList(context, cursorMovements,
                database, functions, currency, TEXT_SMALL, false);
        // Obter o dialog
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_schedule, true);
        TextView textTotal = customDialog.setTotalText(R.id.textTotal);
        textTotal.setText(currency.format(getTotal(cursorMovements)));
        // Configurar a lista
        ListView listView = customDialog.setListViewDialog(R.id.listSchedule, 5);
        listView.setAdapter(adapterMovements);
        // Outras configurações
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        // No movements yet means the first record is still pending, so the info line shows the
        // first-record date and delete-all is disabled.
        boolean isFirstRecord = cursorMovements.getCount() == 0;
        textInfo.setText(getInfoMessage(calendarDate, isFirstRecord));
        buttonDeleteAll.setEnabled(!isFirstRecord);
        // Eventos
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Each movement opens its own menu, which can update the total shown at the top.
            MenuRecords menu = new MenuRecords(context, adapterMovements);
            menu.setValues(id, "*");
            menu.setTotal(textTotal);
            menu.show(view);
        });
        buttonDeleteAll.setOnClickListener(v -> showDialogDeleteAllCreatedRecords(recordCode,
                listView, buttonDeleteAll, textTotal, textInfo));
        buttonClose.setOnClickListener(v -> {
            // This cursor belongs to the dialog, so closing the dialog with this button also
            // closes it.
            cursorMovements.close();
            dialog.dismiss();
        });
    }

    /**
     * Summarises a scheduling run; recordsNumber is the repetition limit, with 0 meaning forever.
     */
    private void showDialogSaved(String recordCode, String nextDate, int createdRecords, int recordsNumber) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_operation_saved, false);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonViewRecords = customDialog.setButtonDialog(R.id.buttonViewRecords);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        updateTitle(recordCode, customDialog.setTitleDialog(R.id.titleDialog));
        // isMaximum is recomputed here, so a created-records dialog opened from this summary shows
        // the right info line.
        isMaximum = false;
        if (createdRecords > 0) {
            // Limit reached: with a limit of 12 and 12 created, the message shows 12 and the
            // maximum note; with limit 0, 5 created reports 5 and the next date.
            if (createdRecords >= recordsNumber && recordsNumber != 0) { // Especial se limite for alcançado
                textLine1.setText(getMessage(recordsNumber));
                textLine2.setText(R.string.operations_maximum);
                isMaximum = true;
            } else { // Mensagem principal
                textLine1.setText(getMessage(createdRecords));
                textLine2.setText(concatenate(nextDate, R.string.operations_next_record));
            }
        } else { // Especial para "operations_saved_not"
            // When nothing was created, there is nothing to view, so the button is disabled and
            // the date is labelled as the first record.
            buttonViewRecords.setEnabled(false);
            textLine1.setText(R.string.operations_saved_not);
            textLine2.setText(concatenate(nextDate, R.string.operations_first_record));
        }
        buttonViewRecords.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogCreatedRecords(recordCode, nextDate);
        });
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    private void updateTitle(String recordCode, TextView textTitle) {
        // Obtenha o cursor de acordo com o código transferido
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "code='" + recordCode + "'", "_id");
        if (cursor.moveToFirst()) {
            String title = database.getString(cursor, "title");
            String sign = database.getString(cursor, "sign");
            int resId = sign.equals("+") ? R.drawable.sign_round_income : R.drawable.sign_round_expense;
            textTitle.setText(title);
            // Draws the income or expense marker below the title text; the four arguments are
            // start, top, end and bottom.
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);
        }
        cursor.close();
    }
}
