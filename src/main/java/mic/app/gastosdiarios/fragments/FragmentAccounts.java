/*
 * Lists the accounts stored in table_accounts, recomputes each account's income, expense and
 * balance from its movements on a worker thread, and shows per-currency totals in up to four
 * header slots. Tapping a row stores its _id in pointer and opens an actions popup (edit, delete,
 * details, reset, change icon). The toolbar menu opens a transfer between two accounts or an
 * exchange-rate refresh. Several methods share the field cursor: the adapter displays it, and the
 * getString, getDouble and getBoolean helpers and showDialogDetails read whatever row it currently
 * sits on. Every change ends in updateOnBackground, which reruns readDatabase and then swaps a
 * fresh cursor into the adapter.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccounts;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.models.Section;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestExchangeRate;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentAccounts extends Fragment {

    /**
     * Positions in the actions popup built by showListActions. Reset and change icon are the two
     * entries appended after functions.getListActions(true), so they land on 3 and 4 only when
     * that list has three entries.
     */
    private static final int ACCOUNT_EDIT = 0;
    private static final int ACCOUNT_DELETE = 1;
    private static final int ACCOUNT_DETAILS = 2;
    private static final int ACCOUNT_RESET = 3;
    private static final int ACCOUNT_CHANGE_ICON = 4;
    /**
     * Positions in the list returned by getListMenu. Transfer is added first and update rate
     * second, so these values must follow that order.
     */
    private static final int ACTION_TRANSFER = 0;
    private static final int ACTION_UPDATE_RATE = 1;
    /**
     * Values of the "account_selection" preference. A new account starts with selected set to true
     * only when the preference equals SELECTION_ALL_ACCOUNTS.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    /**
     * messageError holds this value when validations passed. Any other value is a string resource
     * that is shown in an attention dialog.
     */
    private static final int NOT_ERROR = 0;
    private static final String TAG = "ACCOUNT_TAG";
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private Database database;
    private Functions functions;
    private CustomDialog customDialog;
    private SetAnalytics analytics;
    private Currency currency;
    private IconFactory iconFactory;
    private Theme theme;
    private Cursor cursor;
    private AdapterAccounts adapter;
    /**
     * One entry per ISO code, holding the summed balance of the included accounts in that
     * currency. readDatabase rebuilds it on a worker thread, and updateBalances reads it
     * afterwards on the main thread.
     */
    List<ModelAccounts> totalsByCurrency = new ArrayList<>();

    //region DIALOG: EDIT

    private Dialog dlgEdit;
    /**
     * The edit dialog shows only one of these two limit layouts, chosen by accountSign in
     * updateAccount.
     */
    private LinearLayout layoutPositive, layoutNegative;
    private ListView listAccounts;
    private LinearLayout layoutProgress, layoutLine1, layoutLine2;
    private TextView textTotal1, textTotal2, textTotal3, textTotal4;

    //endregion

    //region DIALOG: ACTIONS

    private ImageView imageAccount;
    private EditText editAccountName, editDetail, editInitialBalance, editLimitNegative, editLimitPositive;
    private Button buttonSave;
    private Switch switchBalance, switchTotal;
    private TextView spinnerType, spinnerCurrency;

    //endregion

    //region VARIABLES: ACTIONS

    private int messageError, pointer;
    private double accountInitialBalance, accountPositiveMax, accountNegativeMax, accountRate,
            accountIncome, accountExpense, accountBalance;
    private String accountName, accountDescription, accountSign, accountIsoCode;
    private String accountIcon, appIsoCode;
    /**
     * isUpdating stops a second background refresh from starting while one is already running.
     */
    private boolean isNewAccount, accountIsSelected, accountIsBalancePositive, isUpdating = false;
    private boolean accountIsIncludeForTotal;

    //endregion

    private CheckBox checkDelete;

    //region DIALOG TRANSFER

    private ImageView imageSource, imageTarget;
    private EditText editAmount;
    private TextView textDate, textTime, spinnerSource, spinnerTarget;
    private String currentDate;
    /**
     * The transfer's time, set to the current time when the dialog opens and replaced by
     * showDialogTime. save() reads the displayed text rather than these fields.
     */
    private int hour, minute, amPm;

    //endregion

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity. activity is later used for the legacy fragment
        // manager and the gallery grid.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        currency = new Currency(context);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        database = new Database(context);
        theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();
        // The app's base currency, read once per view creation. Rate requests, the first totals
        // entry and backfilling empty iso_code values all compare against it.
        appIsoCode = database.getISOCode();
        iconFactory = ActivityMain.iconFactory;

        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        textTotal1 = theme.setTotalText(R.id.textTotal1);
        textTotal2 = theme.setTotalText(R.id.textTotal2);
        textTotal3 = theme.setTotalText(R.id.textTotal3);
        textTotal4 = theme.setTotalText(R.id.textTotal4);

        layoutLine1 = view.findViewById(R.id.layoutTotalLine1);
        layoutLine2 = view.findViewById(R.id.layoutTotalLine2);
        layoutProgress = view.findViewById(R.id.layoutProgress);
        //
        theme.setTextView(R.id.textProgress);

        // Seeds the default accounts before the cursor is opened, so a first launch does not show
        // an empty list.
        if (database.isTableEmpty("table_accounts")) {
            database.createAccounts(false);
        }

        // The fragment owns this cursor. It is closed in onDestroy and replaced by updateAdapter
        // after each refresh.
        cursor = getCursorAccount();
        adapter = new AdapterAccounts(context, cursor, database, currency, iconFactory);

        listAccounts = theme.setListView(R.id.listAccounts, 5);
        listAccounts.setAdapter(adapter);

        // The license is checked once here. Both listeners capture this value, so a purchase made
        // later takes effect only when the view is recreated.
        boolean licensed = new PurchaseManager(context).isLicensed();

        // These buttons belong to ActivityMain and are shared across screens, so this fragment
        // reassigns their click listeners whenever its view is created.
        ActivityMain.actionButtonAdd.setOnClickListener(v -> {
            if (licensed) {
                showDialogEditAccount(true);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });

        ActivityMain.actionButtonMenu.setOnClickListener(v -> showPopupMenu(ActivityMain.toolbar));

        listAccounts.setOnItemClickListener((parent, view1, position, id) -> {
            if (licensed) {
                // For a cursor-backed list the id is the row's _id, which showListActions stores
                // in pointer.
                showListActions(view1, id);
            } else {
                customDialog.showDialogLicenseRequired();
            }
        });

        // Computes the balances and fills the list for the first time. The progress layout stays
        // visible until that work finishes.
        updateOnBackground();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // analytics is created here rather than in onCreateView. save() uses it, so a transfer can
        // only be saved after onResume has run.
        analytics = new SetAnalytics(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    private void showListActions(View view, long id) {

        // The row id is kept in a field because the dialogs opened from this popup run later and
        // look the account up by pointer.
        pointer = (int) id;
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);
        List<ModelImageText> items = functions.getListActions(true);
        items.add(new ModelImageText(R.drawable.option_reset_account, R.string.account_reset));
        items.add(new ModelImageText(R.drawable.option_change_icon, R.string.change_icon));

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), items, true));
        listView.setOnItemClickListener((parent, view1, position, id1) -> {

            // Each choice closes the popup after starting its own dialog. Positions outside the
            // five constants only close it.
            switch (position) {

                case ACCOUNT_EDIT:
                    showDialogEditAccount(false);
                    break;

                case ACCOUNT_DELETE:
                    showDialogDelete(view);
                    break;

                case ACCOUNT_DETAILS:
                    showDialogDetails();
                    break;

                case ACCOUNT_RESET:
                    showDialogReset();
                    break;

                case ACCOUNT_CHANGE_ICON:
                    showGalleryIcons(false);
                    break;
            }
            dialog.dismiss();
        });
        //
        customDialog.setPositionChange(dialog, view);
    }

    private List<ModelImageText> getListMenu() {

        // Item order defines the meaning of the ACTION_TRANSFER and ACTION_UPDATE_RATE positions.
        List<ModelImageText> items = new ArrayList<>();
        items.add(new ModelImageText(R.drawable.action_transfer, R.string.popup_menu_01));
        items.add(new ModelImageText(R.drawable.action_update, R.string.popup_menu_02));

        return items;
    }

    private void showPopupMenu(View view) {

        List<ModelImageText> items = getListMenu();
        PopupWindow popupWindow = customDialog.buildPopupWindow(view);

        ListView listView = new ListView(context);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), items, true));
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            popupWindow.dismiss();
            switch (position) {
                case ACTION_TRANSFER:
                    showDialogTransfer();
                    break;

                case ACTION_UPDATE_RATE:
                    showDialogUpdateRates();
                    break;
            }
        });

        popupWindow.setContentView(listView);
        View measureView = popupWindow.getContentView();

        // Offsets the drop-down so its right edge meets the anchor's right edge. For example, an
        // anchor 1080 px wide and content measured at 400 px give dx = 680.
        int dx = view.getWidth() - measureView.getMeasuredWidth();
        int dy = 0;
        popupWindow.showAsDropDown(view, dx, dy);
    }

    @SuppressLint("Range")
    private void showGalleryIcons(boolean useGallery) {

        // Sections from purchased packs come first, and the free account icons are appended as the
        // last section.
        Dialog galleryDialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        List<Section> sections = iconFactory.getSectionsFromPurchasedPacks();
        sections.add(new Section(context.getString(R.string.pack_free), iconFactory.getListAccountModel()));

        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        // Five icons per grid row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        recyclerView.setHasFixedSize(true);

        AdapterGallerySectioned adapter = new AdapterGallerySectioned(activity, sections, recyclerView);
        recyclerView.setAdapter(adapter);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {

            ModelIcon item = adapter.getItem(position);

            String iconName = item.getName();
            // accountIcon is set in both modes. In edit mode it is only kept in the field and
            // written when the user saves the edit dialog.
            accountIcon = iconName;

            // useGallery is true when called from the edit dialog, where only the preview changes.
            // From the actions popup the icon is written at once to the row with _id = pointer and
            // the list is reloaded.
            if (useGallery) {
                // Viene del diálogo de edición.
                imageAccount.setImageResource(item.getResource());

            } else {
                // Viene de actions.
                String value = "_id='" + pointer + "'";
                database.update("table_accounts", "icon", iconName, value);
                updateAdapter();
            }

            galleryDialog.dismiss();
        });
    }

    private boolean isOnline() {
        return new NetworkState(context).isOnline();
    }

    private void showDialogUpdateRates() {

        // Without a connection, only an attention dialog is shown and no request is made.
        if (isOnline()) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_progress, false);

            TextView textView = customDialog.setTextDialog(R.id.textMessage);
            textView.setText(R.string.message_progress_08);

            dialog.setCancelable(false);

            // Distinct foreign ISO codes among the accounts. One request per code updates every
            // account in that currency.
            List<String> isoCodes = getListIsoCodes();

            if (!isoCodes.isEmpty()) {
                for (String isoCode : isoCodes) {
                    // Every callback dismisses the same progress dialog, success or not. The
                    // dialog therefore closes on the first response, while the other requests may
                    // still be pending.
                    new RequestExchangeRate(isoCode, appIsoCode, (success, rate) -> {
                        if (success) {
                            // The filter is by currency, not by account, so all accounts in
                            // isoCode get the same rate.
                            String where = "iso_code='" + isoCode + "'";
                            Log.i(TAG, "Updating rate from: " + isoCode + " = " + rate);
                            database.update("table_accounts", "rate", rate, where);
                            Toast.makeText(context, R.string.message_progress_08, Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    });
                }

            } else {
                Toast.makeText(context, R.string.message_progress_08, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }

        } else {
            customDialog.showDialog(R.string.message_attention_40, "", R.layout.dialog_attention);
        }
    }

    @SuppressLint("Range")
    private List<String> getListIsoCodes() {

        List<String> listIsoCodes = new ArrayList<>();
        // The query already excludes the app currency. The loop repeats that check and also drops
        // duplicates. For example, accounts in USD, EUR and EUR with app code BRL give [USD, EUR].
        String where = "iso_code<>'" + appIsoCode + "'";
        Cursor cursor = database.getCursorWhere("table_accounts", "*", where, "");

        if (cursor.moveToFirst()) {
            do {
                String isoCode = database.getString(cursor, "iso_code");
                if (!isoCode.equals(appIsoCode) && !listIsoCodes.contains(isoCode)) {
                    listIsoCodes.add(isoCode);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        return listIsoCodes;
    }

    private void showDialogAccounts(TextView textView, ImageView imageView) {

        // The spinner's current text is passed to getListRowAccounts when the selectable rows are
        // built.
        String account = textView.getText().toString();
        List<ModelAccounts> listAccounts = database.getListRowAccounts(account);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(), listAccounts));
        // Copies the chosen account's icon and name into the given spinner pair. The edit-text
        // colour sets a chosen account apart from the placeholder colour applied by
        // resetSpinnersAccount.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            ModelAccounts item = listAccounts.get(position);
            imageView.setImageResource(item.getResource());
            textView.setText(item.getAccount());
            textView.setTextColor(theme.getEditTextColor());
            dialog.dismiss();
        });
    }

    @SuppressLint("Range")
    private void showDialogTransfer() {

        Dialog transferDialog = customDialog.buildDialog(R.layout.dialog_transfer, true);

        ImageView imageCalculator = transferDialog.findViewById(R.id.imageCalculator);
        imageSource = transferDialog.findViewById(R.id.imageSource);
        imageTarget = transferDialog.findViewById(R.id.imageTarget);

        editAmount = customDialog.setEditDialog(R.id.editAmount);
        spinnerSource = customDialog.setSpinnerDialog(R.id.spinnerSource);
        spinnerTarget = customDialog.setSpinnerDialog(R.id.spinnerTarget);
        editDetail = customDialog.setEditDialog(R.id.editDetail);
        textDate = customDialog.setSpinnerDialog(R.id.textDate);
        textTime = customDialog.setSpinnerDialog(R.id.textTime);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        //
        resetSpinnersAccount();

        // currentDate, hour, minute and amPm are shared with the calendar and time pickers and
        // with save(), so each new transfer restarts from now.
        currentDate = functions.getDate();
        hour = functions.getHour();
        minute = functions.getMinute();
        amPm = functions.getAmPm();
        //
        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime()));
        //
        editAmount.addTextChangedListener(functions.getWatcher(editAmount, buttonSave));
        // Save stays disabled until the amount watcher enables it.
        buttonSave.setEnabled(false);
        //
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerSource.setOnClickListener(v -> showDialogAccounts(spinnerSource, imageSource));
        spinnerTarget.setOnClickListener(v -> showDialogAccounts(spinnerTarget, imageTarget));
        textDate.setOnClickListener(v -> showDialogCalendar());
        textTime.setOnClickListener(v -> showDialogTime());
        //
        buttonSave.setOnClickListener(v -> saveTransfer(transferDialog));
        buttonCancel.setOnClickListener(v -> transferDialog.dismiss());
    }

    @SuppressLint("Range")
    private void saveTransfer(Dialog dialog) {

        // Both spinners hold account names. The ISO codes are looked up before validation, so with
        // a placeholder still shown they come from a name that matches no account.
        String source = spinnerSource.getText().toString();
        String target = spinnerTarget.getText().toString();
        String sourceIsoCode = database.getISOCodeFromAccount(source);
        String targetIsoCode = database.getISOCodeFromAccount(target);
        String amount = editAmount.getText().toString();
        String detail = editDetail.getText().toString();
        boolean isSave = true;

        // Appends a bracketed note to the user's detail. For example, detail "Rent", source "Cash"
        // and target "Bank" give "Rent (" + transfer + " " + account_text_05 + " Cash -> " +
        // account_text_06 + " Bank)". An empty detail adds no leading space.
        detail += detail.isEmpty() ? "" : " ";
        detail += "(" + context.getString(R.string.transfer) + " ";
        detail += context.getString(R.string.account_text_05) + " " + source;
        detail += " -> ";
        detail += context.getString(R.string.account_text_06) + " " + target + ")";

        // Checks run in this order and only the first failure is reported. The amount test rejects
        // only the exact strings "" and "0". Other non-numbers are caught by isNotValidDouble.
        if (amount.equals("") || amount.equals("0")) {
            customDialog.showDialog(R.string.message_attention_01, "", R.layout.dialog_attention);
            isSave = false;

        } else if (source.equals(context.getString(R.string.spinner_source))) {
            customDialog.showDialog(R.string.message_attention_16, "", R.layout.dialog_attention);
            isSave = false;

        } else if (target.equals(context.getString(R.string.spinner_target))) {
            customDialog.showDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
            isSave = false;

        } else if (source.equals(target)) {
            customDialog.showDialog(R.string.message_attention_18, "", R.layout.dialog_attention);
            isSave = false;
        } else if (functions.isNotValidDouble(amount)) {
            String body = context.getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, body, R.layout.dialog_attention);
            isSave = false;
        }
        //
        if (isSave && !sourceIsoCode.equals(targetIsoCode)) {
            showDialogCurrencyConverter(source, target, amount, detail, dialog);
            isSave = false;
        }
        //
        if (isSave) {
            // In the same currency, both sides get the same formatted amount.
            amount = functions.getFormattedValue(amount);
            save(source, target, amount, amount, detail, dialog);
        }
    }

    private void showDialogCurrencyConverter(String source, String target, String amount, String detail, Dialog dialog) {

        // The ISO codes are looked up again from the account names, not passed in from
        // saveTransfer.
        String sourceIso = database.getISOCodeFromAccount(source);
        String targetIso = database.getISOCodeFromAccount(target);

        Dialog dialogConverter = customDialog.buildDialog(R.layout.dialog_currency_converter, true);

        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        TextView textSourceIso = dialogConverter.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIso = dialogConverter.findViewById(R.id.textTargetIsoCode);
        ImageView imageLoading = dialogConverter.findViewById(R.id.imageLoading);
        TextView textSourceAmount = dialogConverter.findViewById(R.id.textSourceAmount);
        EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);

        // Offline only changes the info text. The automatic fetch below still runs, and the user
        // can type the target amount by hand.
        if (!isOnline()) {
            textInfo.setText(R.string.message_attention_40);
        }

        textSourceIso.setText(sourceIso);
        textTargetIso.setText(targetIso);
        textSourceAmount.setText(amount);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        //
        if (editTargetAmount.getText().toString().isEmpty()) {
            buttonOk.setEnabled(false);
        }
        editTargetAmount.addTextChangedListener(functions.getWatcher(editTargetAmount, buttonOk));

        // Tapping the spinner icon refetches the rate and overwrites the target amount.
        imageLoading.setOnClickListener(v -> startRateFetch(FragmentAccounts.this,
                imageLoading, sourceIso, targetIso, amount, editTargetAmount, v));

        // The converter saves with the source amount as typed and the target amount from the
        // field, then closes both dialogs.
        buttonOk.setOnClickListener(v -> confirmConverterSave(FragmentAccounts.this,
                dialogConverter, dialog, editTargetAmount, source, target, amount, detail, v));

        buttonClose.setOnClickListener(v -> dialogConverter.dismiss());
        //
        imageLoading.performClick();
    }

    private void showDialogCurrencies() {

        // The object is created and dropped, so any effect comes from its constructor, which runs
        // before the currency list is read.
        new AddNewCurrencies(context);

        List<ModelCurrency> items = database.getListRowCurrencies(accountIsoCode);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterCurrencies(context, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelCurrency item = items.get(position);
            // Only the field and the spinner text change here. The ISO code reaches the database
            // when the edit dialog is saved.
            accountIsoCode = item.getIsoCode();
            spinnerCurrency.setText(accountIsoCode);
            dialog.dismiss();
        });
        //
        scrollListCurrencies(listView);
    }

    private void scrollListCurrencies(ListView listView) {
        // After a 200 ms delay on the main thread, this walks the fragment's account cursor. It
        // scrolls the list to the cursor position of each row whose selected column is true, so
        // with several the last one wins. The shared cursor is left past its last row.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (cursor.moveToFirst()) {
                do {
                    if (database.getBoolean(cursor, "selected")) {
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    private void showDialogCalculator() {

        String amount = editAmount.getText().toString();

        // An empty result from the calculator leaves the amount unchanged.
        DialogCalculator.newInstance(context, amount, textCalculator -> {
            if (!textCalculator.isEmpty()) {
                editAmount.setText(textCalculator);
            }

        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogCalendar() {

        // currentDate is replaced only for a non-empty result, and save() writes the transfer with
        // it.
        DialogCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                this.currentDate = date;
                textDate.setText(functions.getDateToDisplay(date));
            }

        }).show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void showDialogTime() {

        // amPm is recomputed from the chosen hour, so the displayed time and later getTimeApp
        // conversion agree with the picker. This picker is shown through the activity's framework
        // fragment manager, not the support manager.
        TimePickerDialog.newInstance((radialPickerLayout, hourSelected, minuteSelected, seconds) -> {
            this.hour = hourSelected;
            this.minute = minuteSelected;
            this.amPm = functions.getAmPm(hourSelected);
            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        }, hour, minute, functions.is24HoursMode(), amPm)

                .show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    @SuppressLint("Range")
    private void showDialogDelete(View view) {

        // The number of movements decides which warning appears. With none, the delete-related
        // checkbox and the count line are hidden.
        int count = getAccountCount(pointer);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_delete_account, true);
        //
        customDialog.setTextDialog(R.id.textBody);
        TextView message1 = customDialog.setTextDialog(R.id.textMessage1);
        TextView message2 = customDialog.setTextDialog(R.id.textMessage2);
        // checkDelete is a field because delete() reads it. delete() must therefore only run after
        // this dialog has been built.
        checkDelete = customDialog.setCheckBoxDialog(R.id.checkDelete);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (count > 0) {
            String body = context.getString(R.string.database_table_1) + " " + count;
            message1.setText(R.string.message_attention_25);
            message2.setText(body);

        } else {
            message1.setText(R.string.message_attention_24);
            message2.setVisibility(View.GONE);
            checkDelete.setVisibility(View.GONE);
        }

        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // Deletes, confirms, closes the dialog and animates the row away. The list reload waits
        // for the animation delay, so the row is not replaced before the animation plays.
        buttonOk.setOnClickListener(v -> {
            delete(pointer);
            functions.toast(R.string.message_toast_02);
            dialog.dismiss();
            view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.delete));
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::updateOnBackground, functions.getAnimationDelay());
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    @SuppressLint("StringFormatMatches")
    private int getAccountCount(int id) {

        // Two queries: the account name is found by _id, then the movements with that name are
        // counted. An unknown id leaves the name empty and returns 0.
        String account = "";
        String where = "_id='" + id + "'";
        Cursor cursor = database.getCursorWhere("table_accounts", "account", where, "");

        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }
        cursor.close();
        int count = 0;
        if (!account.isEmpty()) {
            String table = "table_movements";
            where = "account='" + account + "'";
            cursor = database.getCursorWhere(table, "*", where, "");
            if (cursor.moveToFirst()) {
                // getCount covers every row of the query, so the result is the full number of
                // movements for the account.
                count = cursor.getCount();
            }
        }
        cursor.close();
        return count;
    }

    private void showDialogReset() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        TextView body = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.icon_attention);
        body.setText(R.string.account_reset_confirmation);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> reset(dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void reset(Dialog dialog) {
        // The account name comes from the shared cursor's current row. All movements with that
        // name are deleted, but the account row stays. The next readDatabase then rebuilds its
        // balance from the initial balance alone.
        String ACCOUNT = getString("account");
        database.delete("table_movements", "account='" + ACCOUNT + "'");
        functions.toast(R.string.message_toast_02);
        updateOnBackground();
        dialog.dismiss();
    }

    @SuppressLint("Range")
    private void showDialogDetails() {

        Dialog dialogDetails = customDialog.buildDialog(R.layout.dialog_account_details, true);

        // cabeçalhos.
        customDialog.setHeaderDialog(R.id.textHeader01);
        customDialog.setHeaderDialog(R.id.textHeader02);
        customDialog.setHeaderDialog(R.id.textHeader03);
        customDialog.setHeaderDialog(R.id.textHeader04);
        //
        customDialog.setCellDialog(R.id.labelIncome01);
        customDialog.setCellDialog(R.id.labelIncome02);
        customDialog.setCellDialog(R.id.labelIncome03);
        customDialog.setCellDialog(R.id.labelIncome04);
        //
        customDialog.setCellDialog(R.id.labelExpense01);
        customDialog.setCellDialog(R.id.labelExpense02);
        customDialog.setCellDialog(R.id.labelExpense03);
        customDialog.setCellDialog(R.id.labelExpense04);
        //
        customDialog.setCellDialog(R.id.labelBalance01);
        customDialog.setCellDialog(R.id.labelBalance02);
        customDialog.setCellDialog(R.id.labelBalance03);
        customDialog.setCellDialog(R.id.labelBalance04);
        //
        // tabela grande de Movimentos Financeiros.
        TextView textExpense01 = customDialog.setCellDialog(R.id.textExpense01);
        TextView textExpense02 = customDialog.setCellDialog(R.id.textExpense02);
        TextView textExpense03 = customDialog.setCellDialog(R.id.textExpense03);
        TextView textExpense04 = customDialog.setCellDialog(R.id.textExpense04);

        TextView textIncome01 = customDialog.setCellDialog(R.id.textIncome01);
        TextView textIncome02 = customDialog.setCellDialog(R.id.textIncome02);
        TextView textIncome03 = customDialog.setCellDialog(R.id.textIncome03);
        TextView textIncome04 = customDialog.setCellDialog(R.id.textIncome04);

        TextView textBalance01 = customDialog.setCellDialog(R.id.textBalance01);
        TextView textBalance02 = customDialog.setCellDialog(R.id.textBalance02);
        TextView textBalance03 = customDialog.setCellDialog(R.id.textBalance03);
        TextView textBalance04 = customDialog.setCellDialog(R.id.textBalance04);

        LinearLayout layoutAvailableBalance = dialogDetails.findViewById(R.id.layoutAvailableBalance);
        // getAvailableBalance returns -1 for "+" accounts, and then the whole row is hidden. For a
        // "-" account with balance -200 and negative_max 1000, 800 is shown.
        double availableBalance = getAvailableBalance();
        customDialog.setCellDialog(R.id.labelAvailableBalance);
        TextView textAvailableBalance = customDialog.setCellDialog(R.id.textAvailableBalance);
        textAvailableBalance.setText(currency.format(availableBalance));
        if (availableBalance == -1) {
            layoutAvailableBalance.setVisibility(View.GONE);
        }
        // saldo actual.

        double figure = database.getDouble(cursor, "balance");
        customDialog.setCellDialog(R.id.labelCurrentBalance);
        TextView textCurrentBalance = customDialog.setCellDialog(R.id.textCurrentBalance);
        textCurrentBalance.setText(currency.format(figure));

        String date = functions.getDate();
        accountName = getString("account");
        //
        TextView titleDialog = dialogDetails.findViewById(R.id.titleDialog);
        titleDialog.setText(accountName);

        // columna del dia.
        String criteria = "AND date='" + date + "'";
        double income = getSum(accountName, "+", criteria);
        double expense = getSum(accountName, "-", criteria);

        textIncome01.setText(currency.format(income));
        textExpense01.setText(currency.format(expense));
        textBalance01.setText(currency.format(income - expense));

        //Semana.
        int week = functions.getWeekInteger(date);
        int year = functions.getYearInteger(date);
        criteria = "AND week='" + week + "' AND year='" + year + "'";
        income = getSum(accountName, "+", criteria);
        expense = getSum(accountName, "-", criteria);

        textIncome02.setText(currency.format(income));
        textExpense02.setText(currency.format(expense));
        textBalance02.setText(currency.format(income - expense));

        // columna del mês.
        int month = functions.getMonthInteger(date);
        year = functions.getYearInteger(date);
        criteria = "AND month='" + month + "' AND year='" + year + "'";
        income = getSum(accountName, "+", criteria);
        expense = getSum(accountName, "-", criteria);

        textIncome03.setText(currency.format(income));
        textExpense03.setText(currency.format(expense));
        textBalance03.setText(currency.format(income - expense));

        // columna del Año.
        year = functions.getYearInteger(date);
        criteria = "AND year='" + year + "'";
        income = getSum(accountName, "+", criteria);
        expense = getSum(accountName, "-", criteria);

        textIncome04.setText(currency.format(income));
        textExpense04.setText(currency.format(expense));
        textBalance04.setText(currency.format(income - expense));

        //region BOTÃO : FECHAR

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> dialogDetails.dismiss());
        //
        //endregion
    }

    /**
     * Reads the row with _id = pointer. "+" accounts have no limit and return -1. Otherwise the
     * result is balance plus negative_max. A missing row returns 0.
     */
    @SuppressLint("Range")
    private double getAvailableBalance() {
        double remaining = 0;
        String where = "_id='" + pointer + "'";
        Cursor cursor = database.getCursorWhere("table_accounts", "*", where, "");
        if (cursor.moveToFirst()) {
            String sign = database.getString(cursor, "sign");
            double balance = database.getDouble(cursor, "balance");
            if (sign.equals("+")) {
                remaining = -1;
            } else {
                double max = database.getDouble(cursor, "negative_max");
                remaining = balance + max;
            }
        }
        cursor.close();
        return remaining;
    }

    private void showDialogEditAccount(boolean isNew) {

        // Kept in a field because saveOnBackground closes it after a successful save.
        dlgEdit = customDialog.buildDialog(R.layout.dialog_edit_account, true);
        //
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textType = customDialog.setTextDialog(R.id.textType);
        customDialog.setTextDialog(R.id.textCurrency);
        customDialog.setTextDialog(R.id.textInitialBalance);
        customDialog.setTextDialog(R.id.textLimitNegative);
        customDialog.setTextDialog(R.id.textLimitPositive);
        imageAccount = dlgEdit.findViewById(R.id.imageAccount);
        editAccountName = customDialog.setEditDialog(R.id.editAccountName);
        editDetail = customDialog.setEditDialog(R.id.editDescription);
        spinnerType = customDialog.setSpinnerDialog(R.id.spinnerType);
        spinnerCurrency = customDialog.setSpinnerDialog(R.id.spinnerCurrency);
        editInitialBalance = customDialog.setEditDialog(R.id.editInitialBalance);
        editLimitNegative = customDialog.setEditDialog(R.id.editLimitNegative);
        editLimitPositive = customDialog.setEditDialog(R.id.editLimitPositive);
        layoutNegative = dlgEdit.findViewById(R.id.layoutNegative);
        layoutPositive = dlgEdit.findViewById(R.id.layoutPositive);
        switchBalance = customDialog.setSwitchDialog(R.id.switchInitialBalance);
        switchTotal = customDialog.setSwitchDialog(R.id.switchIncludeTotal);
        buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        //
        isNewAccount = isNew;

        // A new account starts from fixed defaults: cash icon, "+" sign, app currency, rate 1 and
        // limits of 1000. pointer = 0 is the id later passed to writeAccount.
        if (isNew) {
            titleDialog.setText(R.string.account_text_01);
            buttonSave.setEnabled(false);
            layoutNegative.setVisibility(View.GONE);
            pointer = 0;
            //
            accountIcon = "cash";
            accountName = "";
            accountDescription = "";
            accountSign = "+";
            accountInitialBalance = 0;
            accountIsoCode = appIsoCode;
            accountRate = 1;
            accountPositiveMax = 1000;
            accountNegativeMax = 1000;
            accountIsBalancePositive = true;
            accountIsIncludeForTotal = true;

            int account = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
            accountIsSelected = account == SELECTION_ALL_ACCOUNTS;

        } else {
            // Existing values come from the shared cursor's current row, not from a query by
            // pointer.
            titleDialog.setText(R.string.account_text_02);
            accountIcon = getString("icon");
            accountName = getString("account");
            accountDescription = getString("detail");
            accountSign = getString("sign");
            accountIsoCode = getString("iso_code");
            accountRate = getDouble("rate");
            accountInitialBalance = getDouble("initial_balance");
            accountPositiveMax = getDouble("positive_max");
            accountNegativeMax = getDouble("negative_max");
            accountIsSelected = getBoolean("selected");
            accountIsBalancePositive = getBoolean("value_type");
            accountIsIncludeForTotal = getBoolean("include_total");
        }
        //
        int resource = iconFactory.getAccountResource(accountIcon);
        imageAccount.setImageResource(resource);
        editAccountName.setText(accountName);
        // Save is enabled or disabled as the name field changes.
        editAccountName.addTextChangedListener(functions.getWatcher(editAccountName, buttonSave));
        editDetail.setText(accountDescription);
        spinnerCurrency.setText(accountIsoCode);
        editInitialBalance.setText(functions.roundDouble(accountInitialBalance));
        editLimitPositive.setText(functions.roundDouble(accountPositiveMax));
        editLimitNegative.setText(functions.roundDouble(accountNegativeMax));
        switchBalance.setChecked(accountIsBalancePositive);
        switchTotal.setChecked(accountIsIncludeForTotal);
        //
        // verifica entrada/saída.
        updateAccount();
        //
        // ONCLICK.
        textType.setOnClickListener(v -> showToast());
        imageAccount.setOnClickListener(v -> showGalleryIcons(true));
        spinnerType.setOnClickListener(v -> showDialogTypes());
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());
        // botão: salvar.
        buttonSave.setOnClickListener(v -> saveOnBackground());
        // botão: cancelar.
        buttonCancel.setOnClickListener(v -> dlgEdit.dismiss());
    }

    /**
     * Validation and writes run on a worker thread. The result is then posted back to the main
     * thread, which closes the progress dialog and either closes the edit dialog or shows
     * messageError.
     */
    public void saveOnBackground() {

        Log.i(TAG, "saveOnBackground()");

        ProgressDialog dialog = ProgressDialog.show(context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));

        dialog.setCancelable(false);
        dialog.show();

        // Blocks a second tap while the save runs. It is re-enabled on the main thread whatever
        // the outcome.
        buttonSave.setEnabled(false);
        messageError = NOT_ERROR;

        // All view values are read here on the main thread, before the worker starts. Icon, sign
        // and ISO code are already held in fields by the pickers. accountIncome, accountExpense
        // and accountBalance are passed as readDatabase last left them.
        String account = editAccountName.getText().toString().trim();
        accountDescription = editDetail.getText().toString();
        accountInitialBalance = functions.strToDouble(editInitialBalance.getText().toString());
        accountNegativeMax = functions.strToDouble(editLimitNegative.getText().toString());
        accountPositiveMax = functions.strToDouble(editLimitPositive.getText().toString());
        accountIsBalancePositive = switchBalance.isChecked();
        accountIsIncludeForTotal = switchTotal.isChecked();

        Executors.newSingleThreadExecutor().execute(() -> {

            if (validations(account)) {

                database.writeAccount(pointer, account, accountDescription, accountInitialBalance, accountSign,
                        accountIsoCode, accountRate, accountIcon, accountIncome, accountExpense, accountBalance,
                        accountNegativeMax, accountPositiveMax, accountIsBalancePositive, accountIsIncludeForTotal,
                        accountIsSelected);

                // Runs before any rename, so for an edit the filter uses the old name in
                // accountName. A new account has no movements yet under its name.
                database.update("table_movements", "iso_code", accountIsoCode,
                        "account='" + (isNewAccount ? account : accountName) + "'");

                if (!isNewAccount) {
                    // A rename is copied into the five tables that store account names. An
                    // exception stops the remaining updates but is only logged, so the save still
                    // counts as successful.
                    if (!accountName.equals(account)) {
                        String oldAccount = accountName;
                        try {
                            String where = "account='" + oldAccount + "'";
                            database.update("table_categories", "account", account, where);
                            database.update("table_movements", "account", account, where);
                            database.update("table_automatics", "account", account, where);
                            database.update("table_records", "account", account, where);
                            database.update("table_budgets", "account", account, where);
                        } catch (Exception e) {
                            Log.i(TAG, "error: " + e.getMessage());
                        }
                    }
                }
            }
            //
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {

                dialog.dismiss();
                buttonSave.setEnabled(true);

                if (messageError == NOT_ERROR) {
                    dlgEdit.dismiss();

                    // For a foreign currency, the rate is fetched after the dialog closes and
                    // stored under the new name. The list refreshes only once the callback runs,
                    // whether or not the fetch succeeded.
                    if (!appIsoCode.equals(accountIsoCode)) {
                        // Atualiza a taxa de cambio.
                        new RequestExchangeRate(accountIsoCode, appIsoCode, (success, rate) -> {
                            if (success) {
                                String where = "account='" + account + "'";
                                Log.i(TAG, "Updating rate from: " + account + " = " + rate);
                                database.update("table_accounts", "rate", rate, where);
                            }
                            functions.toast(R.string.message_toast_01);
                            updateOnBackground();
                        });
                    } else {
                        functions.toast(R.string.message_toast_01);
                        updateOnBackground();
                    }
                } else {
                    customDialog.showDialog(messageError, "", R.layout.dialog_attention);
                }
            });
        });
    }

    /**
     * Runs on the worker thread and reports through messageError, which the main-thread callback
     * reads. Names are concatenated inside single-quoted SQL literals throughout this class, so a
     * name containing an apostrophe is rejected.
     */
    private boolean validations(String account) {

        if (account.isEmpty()) {
            messageError = R.string.message_attention_31;
            return false;

        } else if (account.contains("'")) {
            messageError = R.string.message_attention_27;
            return false;
        }

        // The edit case passes pointer so that the account being edited does not count as a
        // duplicate of itself.
        if (isNewAccount) {
            if (database.existAccount(account)) {
                messageError = R.string.message_exist_account;
                return false;
            }

        } else {
            if (database.existAccount(account, pointer)) {
                messageError = R.string.message_exist_account;
                return false;
            }
        }
        return true;
    }

    /**
     * Both dialogs are closed here, so save gets null and skips its own dismiss. The target amount
     * goes in as typed, without the getFormattedValue step used when both accounts share a
     * currency.
     */
    public static void confirmConverterSave(FragmentAccounts fragment, Dialog converterDialog, Dialog dialog, EditText editTargetAmount, String source, String target, String amount, String detail, View v2) {
        converterDialog.dismiss();
        dialog.dismiss();
        String targetAmount = editTargetAmount.getText().toString();
        fragment.save(source, target, amount, targetAmount, detail, null);
    }

    /**
     * The fetched rate times the source amount fills the target field. For example, amount "100"
     * and rate "5.2" give 520, formatted by roundDouble. The spinning animation is cleared when
     * the callback runs.
     */
    public static void startRateFetch(FragmentAccounts fragment, ImageView imageLoading, String sourceIso, String targetIso, String amount, EditText editTargetAmount, View v2) {
        imageLoading.startAnimation(AnimationUtils.loadAnimation(fragment.context, R.anim.rotate));
        new RequestExchangeRate(sourceIso, targetIso, (success, rate) -> {
            imageLoading.clearAnimation();
            double rateDouble = fragment.functions.strToDouble(rate);
            double sourceAmount = fragment.functions.strToDouble(amount);
            double targetAmount = sourceAmount * rateDouble;
            String formatted = fragment.functions.roundDouble(targetAmount);
            editTargetAmount.setText(formatted);
        });
    }

    /**
     * Writes two movements that share date, time and the uniqueDate key: the source gets
     * amountSource with sign "-" and the target gets amountTarget with sign "+". dialog may be
     * null.
     */
    private void save(String source, String target, String amountSource, String amountTarget, String description, Dialog dialog) {

        Log.i(TAG, "saving transfer...");
        String time;

        analytics.setTracker("new_record", "transfer");

        // Converts the displayed time text back into the app's stored time format.
        time = functions.getTimeApp(textTime.getText().toString());
        String uniqueDate = database.getUniqueDateIdx(currentDate, time);

        // Out account
        database.writeMovement(0, source, context.getString(R.string.transfer), amountSource, "-", description,
                currentDate, time, uniqueDate, "", "", true, true);

        // In account
        database.writeMovement(0, target, context.getString(R.string.transfer), amountTarget, "+", description,
                currentDate, time, uniqueDate, "", "", true, true);

        functions.toast(R.string.message_toast_01);

        if (dialog != null) {
            dialog.dismiss();
        }
        updateOnBackground();
    }

    private void resetSpinnersAccount() {

        // Both spinners return to their placeholder text and the empty icon, tinted with the plain
        // text colour.
        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());
        //
        imageTarget.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    private void updateAccount() {
        //
        if (accountSign.equals("+")) {

            spinnerType.setText(R.string.income);
            layoutPositive.setVisibility(View.VISIBLE);
            layoutNegative.setVisibility(View.GONE);

        } else {

            spinnerType.setText(R.string.expense);
            layoutNegative.setVisibility(View.VISIBLE);
            layoutPositive.setVisibility(View.GONE);
        }
    }

    private void showToast() {
        //
        if (accountSign.equals("+")) {
            Toast.makeText(context, R.string.account_for_income, Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(context, R.string.account_for_expense, Toast.LENGTH_LONG).show();
        }
    }

    private void updateAdapter() {
        cursor = getCursorAccount();
        adapter.changeCursor(cursor);
    }

    private void showDialogTypes() {

        List<ModelSimpleText> items = new ArrayList<>();

        // The entry matching the current sign is marked. Position 0 is always income and position
        // 1 is always expense.
        if (accountSign.equals("+")) {

            items.add(new ModelSimpleText(context.getString(R.string.income), true));
            items.add(new ModelSimpleText(context.getString(R.string.expense), false));

        } else {

            items.add(new ModelSimpleText(context.getString(R.string.income), false));
            items.add(new ModelSimpleText(context.getString(R.string.expense), true));
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {

            ModelSimpleText item = items.get(position);
            spinnerType.setText(item.getText());

            // Only the field changes here. The sign reaches the database when the edit dialog is
            // saved.
            if (position == 0) {
                accountSign = "+";
            } else {
                accountSign = "-";
            }

            updateAccount();
            dialog.dismiss();
        });
    }

    private Cursor getCursorAccount() {
        String column = "*";
        // Accounts included in totals come first, then accounts by name. The list and readDatabase
        // share this order, so the order of totals entries follows it too.
        String order = "include_total DESC, "
                + "account";
        return database.getCursorOrder("table_accounts", column, order);
    }

    private String getFirstAccount() {

        // Falls back to the cash label when no accounts remain. With an empty order the first row
        // is whatever the query returns first.
        String account = context.getString(R.string.cash);
        String table = "table_accounts";
        String column = "account";
        String order = "";
        Cursor cursor = database.getCursorOrder(table, column, order);
        if (cursor.moveToFirst()) {
            account = cursor.getString(0);
        }
        cursor.close();

        return account;
    }

    /**
     * The name is read before the row is removed, because the related deletes filter by name. It
     * also overwrites the accountName field. Afterwards the first remaining account is marked as
     * selected.
     */
    public void delete(int id) {
        String table = "table_accounts";
        String where = "_id='" + id + "'";
        Cursor cursor = database.getCursorWhere(table, "*", where, "account");
        if (cursor.moveToFirst()) {
            accountName = database.getString(cursor, "account");
            database.delete("table_accounts", "_id='" + id + "'");
            // Related rows in categories, movements and records are removed only when the user
            // ticked the checkbox in showDialogDelete.
            if (checkDelete.isChecked()) {
                database.delete("table_categories", "account='" + accountName + "'");
                database.delete("table_movements", "account='" + accountName + "'");
                database.delete("table_records", "account='" + accountName + "'");
            }
            String newAccount = getFirstAccount();
            database.selectAccount(newAccount);
        }
        cursor.close();
    }

    public void updateOnBackground() {

        Log.i(TAG, "updateOnBackground()");

        // The progress view is shown even when a refresh is already running. That call then
        // returns, and the running refresh hides the progress view when it finishes.
        layoutProgress.setVisibility(View.VISIBLE);
        listAccounts.setVisibility(View.GONE);

        if (!isUpdating) {
            isUpdating = true;
            Executors.newSingleThreadExecutor().execute(() -> {

                readDatabase();

                // UI work is posted back to the main thread. If the view is gone by then, it is
                // skipped, but isUpdating is still cleared so later refreshes can run.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isFragmentSafe()) {

                        layoutProgress.setVisibility(View.GONE);
                        listAccounts.setVisibility(View.VISIBLE);
                        updateBalances(totalsByCurrency);
                        updateAdapter();
                    }
                    isUpdating = false;
                });
            });
        }
    }

    /**
     * True only while the fragment is added, attached, not being removed, and still has an
     * activity and a view.
     */
    private boolean isFragmentSafe() {
        return !isRemoving() &&
                getActivity() != null &&
                !isDetached() &&
                isAdded() &&
                getView() != null;
    }

    private void readDatabase() {

        // The app currency is always entry 0, starting at a total of 0. It stays first even when
        // no included account uses that currency, so this path never hands updateBalances an empty
        // list.
        totalsByCurrency.clear();
        String isoCode = appIsoCode;
        String symbol = database.getSymbolFromIsoCode(isoCode);
        totalsByCurrency.add(new ModelAccounts(0, isoCode, symbol));
        Cursor cursor = getCursorAccount();

        if (cursor.moveToFirst()) {
            do {
                String account = database.getString(cursor, "account");
                String sign = database.getString(cursor, "sign");
                isoCode = database.getString(cursor, "iso_code");
                double initialBalance = database.getDouble(cursor, "initial_balance");

                accountIncome = getSum(account, "+", "");
                accountExpense = getSum(account, "-", "");
                accountBalance = accountIncome - accountExpense;
                // For a "-" account the initial balance counts as a debt. For example, initial
                // 500, income 100 and expense 300 give -500 + 100 - 300 = -700.
                if (sign.equals("-")) {
                    initialBalance *= -1;
                }
                accountBalance = initialBalance + accountIncome - accountExpense;

                // Accounts stored with an empty ISO code are moved to the app currency, both in
                // the table and for this total.
                if (isoCode != null) {
                    if (isoCode.isEmpty()) {
                        String where = "account='" + account + "'";
                        database.update("table_accounts", "iso_code", appIsoCode, where);
                        Log.i(TAG, "Updating account with empty iso code: " + account);
                        isoCode = appIsoCode;
                    }
                }

                // Accounts with include_total off still get their balance written, but they add
                // nothing to any currency total.
                if (database.getBoolean(cursor, "include_total")) {
                    int index = search(isoCode, totalsByCurrency);
                    if (index == -1) {
                        // A new currency entry takes its symbol from the first included account
                        // seen in that currency.
                        symbol = database.getSymbolFromAccount(account);
                        totalsByCurrency.add(new ModelAccounts(accountBalance, isoCode, symbol));
                    } else {
                        ModelAccounts account1 = totalsByCurrency.get(index);
                        double total = account1.getTotal() + accountBalance;
                        account1.setTotal(total);
                        totalsByCurrency.set(index, account1);
                    }
                }

                // Stores the recomputed income, expense and balance on the account row. The list
                // and the details dialog show these stored values.
                database.writeAccount(account, accountIncome, accountExpense, accountBalance);

            } while (cursor.moveToNext());
        }

        cursor.close();
    }

    // Look in the list and compare by value of isoCodes and positions.
    private int search(String code1, List<ModelAccounts> list) {

        // Linear scan that returns the first entry whose ISO code equals code1, or -1 when there
        // is none.
        for (int i = 0; i < list.size(); i++) {
            ModelAccounts account = list.get(i);
            String code2 = account.getIsoCode();
            if (code2.equals(code1)) {
                return i;
            }
        }
        return -1;
    }

    private String getTotalFrom(int index, List<ModelAccounts> list) {
        ModelAccounts account = list.get(index);
        // Formats the total with the entry's own ISO code and symbol rather than the app currency.
        return currency.format(account.getTotal(), account.getIsoCode(), account.getSymbol());
    }

    private void updateBalances(List<ModelAccounts> list) {

        int position = list.size();

        if (position == 0) {

            layoutLine1.setVisibility(View.INVISIBLE);
            layoutLine2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "No currencies...");

        } else if (position == 1) {

            textTotal1.setText(getTotalFrom(0, list));
            //
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.INVISIBLE);
            Log.i(TAG, "One currency...");

        } else if (position == 2) {

            textTotal1.setText(getTotalFrom(0, list));
            textTotal2.setText(getTotalFrom(1, list));
            //
            layoutLine2.setVisibility(View.GONE);
            textTotal2.setVisibility(View.VISIBLE);
            Log.i(TAG, "Two currencies...");

        } else if (position == 3) {

            textTotal1.setText(getTotalFrom(0, list));
            textTotal2.setText(getTotalFrom(1, list));
            textTotal3.setText(getTotalFrom(2, list));
            //
            layoutLine2.setVisibility(View.VISIBLE);
            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.INVISIBLE);
            Log.i(TAG, "Three currencies...");

        } else {

            textTotal1.setText(getTotalFrom(0, list));
            textTotal2.setText(getTotalFrom(1, list));
            textTotal3.setText(getTotalFrom(2, list));
            textTotal4.setText(getTotalFrom(3, list));
            //
            layoutLine2.setVisibility(View.VISIBLE);
            textTotal1.setVisibility(View.VISIBLE);
            textTotal2.setVisibility(View.VISIBLE);
            textTotal3.setVisibility(View.VISIBLE);
            textTotal4.setVisibility(View.VISIBLE);
            Log.i(TAG, "Four currencies or more...");
        }
    }

    @SuppressLint("Range")
    private String getString(String column) {
        return database.getString(cursor, column);
    }

    @SuppressLint("Range")
    private double getDouble(String column) {
        return database.getDouble(cursor, column);
    }

    @SuppressLint("Range")
    private boolean getBoolean(String column) {
        return database.getBoolean(cursor, column);
    }

    private double getSum(String account, String type, String criteria) {
        // Adds the criteria to an account filter. For example, account "Cash" with "AND year='2'"
        // gives "account='Cash' AND year='2'". Empty criteria leave a trailing space. The type "+"
        // or "-" chooses income or expense.
        String where = "account='" + account + "' " + criteria;
        String MethodName = this.getClass().getSimpleName() + " (1065)";
        return database.getSum(type, where, MethodName);
    }
}
