/*
 * Home screen fragment that shows a drag-reorderable list of summary cards, lets the user choose
 * which accounts and which period those cards reflect, and wires ActivityMain's shared toolbar and
 * floating buttons to the add-records screen. Choices are kept in two places: SharedPreferences
 * keys (account_selection, views_period, pager_index, floating_button and several one-time flags)
 * and the account selection flags stored in Database. After any change, adapterCardViews.update()
 * redraws the cards. onAttach must run before onCreateView, because onCreateView builds the
 * helpers, the header and the adapter from the stored context. onResume then rebinds the floating
 * buttons and may show the license banner and the add-expense tour.
 */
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterCardsConfig;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchCallback;
import mic.app.gastosdiarios.adapters.recyclerview.OnStartDragListener;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.LinearLayoutManagerWrapper;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentHome extends Fragment implements OnStartDragListener {

    private static final String TAG = "FRAGMENT_HOME";

    /**
     * Page indexes written to pager_index by changeActivity; 0 to 2 are the income, expense and
     * transfer pages.
     */
    private static final int FRAGMENT_ADD_INCOME = 0;

    private static final int FRAGMENT_ADD_EXPENSE = 1;

    private static final int FRAGMENT_TRANSFER = 2;

    /**
     * Opens the add-records screen without writing pager_index, so the last stored page is kept.
     */
    private static final int LAST_FRAGMENT = 3;

    /**
     * Modes stored under account_selection; getAccountSelection falls back to
     * SELECTION_ONE_ACCOUNT when nothing is stored.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;

    private static final int SELECTION_MULTIPLE = 2;

    private static final int SELECTION_ALL_ACCOUNTS = 3;

    private Activity activity;

    private AdapterCardViews adapterCardViews;

    private Context context;

    private ItemTouchHelper mItemTouchHelper;

    private CustomDialog customDialog;

    private Database database;

    private Functions functions;

    /**
     * Makes onResume skip the card refresh on the first resume, right after onCreateView has built
     * a fresh adapter.
     */
    private boolean isFirstOpen = true;

    protected RecyclerView recyclerView;

    private RelativeLayout layoutMyBanner;

    private SharedPreferences preferences;

    /**
     * Display label for the current selection, as built by functions.getSelectedAccounts from the
     * accounts flagged in the database.
     */
    private String selectedAccount;

    private TextView textSelectedAccount;

    private View view;

    /**
     * Starts ActivityAddRecords with a bottom-in animation. The activity and isAdded guard keeps a
     * tap that arrives after detachment from starting anything.
     */
    private void changeActivity(int index) {
        if (activity != null && isAdded()) {
            Class<?> myClass = null;
            switch (index) {
                case FRAGMENT_ADD_INCOME:
                case FRAGMENT_ADD_EXPENSE:
                case FRAGMENT_TRANSFER:
                    // Only the three explicit pages overwrite the stored page; LAST_FRAGMENT
                    // reuses whatever pager_index already holds.
                    preferences.edit().putInt("pager_index", index).apply();
                    myClass = ActivityAddRecords.class;
                    break;
                case LAST_FRAGMENT:
                    myClass = ActivityAddRecords.class;
                    break;
            }
            startActivity(new Intent(activity, myClass));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    /**
     * Shows a drop-down of reporting periods under the anchor. The chosen list position is stored
     * in views_period and the cards are refreshed.
     */
    private void dialogChooseDate(View anchor) {
        // Close the action menu if it is open
        if (ActivityMain.actionMenu.isOpen()) {
            ActivityMain.actionMenu.close(true);
        }

        String[] options02 = context.getResources().getStringArray(R.array.reports_02);
        List<ModelImageText> listPeriod = new ArrayList<>();
        // Keeps entry 0 and entries from 3 onward, so list positions shift against the array.
        // Position 0 is options02[0], position 1 is options02[3], and the default position 3 is
        // options02[5]. views_period therefore stores a list position, not an array index.
        for (int i = 0; i < options02.length; i++) {
            if (i == 0) {
                listPeriod.add(new ModelImageText(options02[i], 0));
            }
            if (i >= 3) {
                listPeriod.add(new ModelImageText(options02[i], 0));
            }
        }
        listPeriod.get(preferences.getInt("views_period", 3)).setChecked(true);

        // Create the PopupWindow and set anchor
        PopupWindow popupWindow = new CustomDialog(context).buildPopupWindow(anchor);

        // Create ListView and add onItemClickListener
        ListView listView = new ListView(context);
        AdapterImageText adapterPeriodSelection = new AdapterImageText(context, functions.isTablet(), listPeriod, false);
        listView.setAdapter(adapterPeriodSelection);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Save the SharedPreferences
            preferences.edit().putInt("views_period", position).apply();
            // Update cardview's list
            if (adapterCardViews != null) {
                adapterCardViews.update();
            }
            // Hide PopupWindow
            popupWindow.dismiss();
        });

        // Set ListView in PopupWindow
        popupWindow.setContentView(listView);

        // Show PopupWindow
        View contentView = popupWindow.getContentView();
        // Shifts the popup left by the width difference so its right edge lines up with the
        // anchor's right edge.
        int offsetX = anchor.getWidth() - contentView.getMeasuredWidth();
        int offsetY = 0;
        popupWindow.showAsDropDown(anchor, offsetX, offsetY);
    }

    /**
     * Non-cancelable dialog for ticking several accounts. Each tap writes the select or unselect
     * to the database immediately, so the dialog keeps no pending state to roll back.
     */
    private void dialogMultiSelection() {
        Log.i(TAG, "dialogMultiSelection()");
        // Reload account list
        List<ModelAccounts> listAccounts = database.getListRowAccounts(false, false);
        // Build dialog
        Dialog dialog = customDialog.buildList(R.layout.dialog_list_accounts);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        dialog.setCancelable(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccount = listAccounts.get(position);
            String account = modelAccount.getAccount();
            if (modelAccount.isSelected()) {
                database.unSelectAccount(account);
                modelAccount.setSelected(false);
            } else {
                database.selectAccount(account);
                modelAccount.setSelected(true);
            }
            // Writes the toggled model back into the list before notifyDataSetChanged redraws the
            // checkboxes.
            listAccounts.set(position, modelAccount);
            // Refresh the current screen
            adapter.notifyDataSetChanged();
        });
        Button buttonConfirm = customDialog.setButtonDialog(R.id.buttonOk);
        buttonConfirm.setOnClickListener(v -> {
            List<String> selectedAccounts = database.getListSelectedAccounts();
            // Confirm refuses to close with no account selected and shows an attention message, so
            // at least one account stays selected.
            if (selectedAccounts.isEmpty()) {
                customDialog.showDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
            } else {
                // When exactly one account remains ticked, the mode drops back to single-account
                // so the header shows that account's own icon.
                if (selectedAccounts.size() == 1) {
                    saveAccountSelection(SELECTION_ONE_ACCOUNT);
                }
                // An empty name keeps the database selection made above and only refreshes the
                // label, the icon and the cards.
                setAccount("");
                dialog.dismiss();
            }
        });
    }

    /**
     * Reads the stored selection mode; updateTextAccount and showPopupAccounts branch on it.
     */
    private int getAccountSelection() {
        return preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
    }

    private void saveAccountSelection(int selection) {
        preferences.edit().putInt("account_selection", selection).apply();
    }

    /**
     * Method to set current account name, if the account parameter is
     * empty we use the last selected accounts.
     *
     * @param account Name or empty account.
     */
    private void setAccount(String account) {
        // A non-empty name replaces the whole selection with that one account. An empty name
        // leaves the database flags as they are, which is how the all-accounts and multi-select
        // paths reuse this method.
        if (!account.isEmpty()) {
            // In this case, we uncheck all accounts and put only the New Selected Account
            database.unSelectAllAccounts();
            database.selectAccount(account);
        }
        // Get and update The UI
        selectedAccount = functions.getSelectedAccounts(database);
        updateTextAccount(selectedAccount);
        // Refresh cardviews
        if (adapterCardViews != null) {
            adapterCardViews.update();
        }
    }

    /**
     * Builds the card list and attaches an ItemTouchHelper driven by ItemTouchCallback over the
     * same adapter. onStartDrag depends on mItemTouchHelper, so this must run before any drag
     * begins.
     */
    private void setAdapter() {
        adapterCardViews = new AdapterCardViews(context);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerWrapper(activity));
        recyclerView.setAdapter(adapterCardViews);
        recyclerView.setHasFixedSize(true);
        ItemTouchHelper.Callback itemTouchCallback = new ItemTouchCallback(adapterCardViews);
        mItemTouchHelper = new ItemTouchHelper(itemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Card-configuration dialog backed by AdapterCardsConfig. Closing it refreshes the home cards
     * so edits made in the dialog appear.
     */
    private void showDialog() {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_cardview_control, true);

        // Set RecyclerView
        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        AdapterCardsConfig adapterCardsConfig = new AdapterCardsConfig(context, database, functions, ActivityMain.iconFactory);
        recyclerView.setAdapter(adapterCardsConfig);

        // Restart view-cards
        Button buttonReset = customDialog.setButtonDialog(R.id.buttonReset);
        // Reset hands off to the confirmation dialog and closes this one; the card refresh then
        // happens in showDialogHomeReset.
        buttonReset.setOnClickListener(view -> {
            showDialogHomeReset();
            dialog.dismiss();
        });

        // Close the dialog
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            if (adapterCardViews != null) {
                adapterCardViews.update();
            }
        });
    }

    /**
     * Writes the localized card titles to the database on a background thread, then posts back to
     * the main looper to build the dialog. Dialogs and views must be created on the UI thread, and
     * the post also makes the dialog open only after the names are saved.
     */
    private void showDialogHomeControl() {
        // Save the card captions in the background
        Executors.newSingleThreadExecutor().execute(() -> {
            updateCardNames();
            // Handler for show dialog
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                Log.i(TAG, "saveOnDatabase() has finished!");
                showDialog();
            });
        });
    }

    /**
     * Confirmation dialog. On OK it empties table_cardviews, recreates the default cards through
     * database.createCardviews, and refreshes the list.
     */
    private void showDialogHomeReset() {
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonConfirm = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_restart_views);

        buttonConfirm.setOnClickListener(view -> {
            Toast.makeText(context, R.string.message_restarted_views, Toast.LENGTH_LONG).show();
            // The reset must come before createCardviews so the defaults are not added on top of
            // the existing rows.
            database.resetTable("table_cardviews");
            database.createCardviews();
            if (adapterCardViews != null) {
                adapterCardViews.update();
            }
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * One-time promotion dialog shown only when has_icons is set and the dialog has not been shown
     * before.
     */
    private void showDialogIconPackStreaming() {
        boolean isSavedInfo = preferences.getBoolean("showed_dialog_streaming", false);
        boolean hasIcon = preferences.getBoolean("has_icons", false);

        if (!isSavedInfo && hasIcon) {
            // Save this action so the dialog is shown only one time
            preferences.edit().putBoolean("showed_dialog_streaming", true).apply();
            Dialog dialogPromotion = customDialog.buildDialog(R.layout.dialog_promotion, false);
            TextView textDescription = customDialog.setTextDialog(R.id.text1);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonClose);
            // The close button sends the user to the icon store and then dismisses the dialog.
            buttonCancel.setOnClickListener(view -> {
                startActivityIconStore();
                dialogPromotion.dismiss();
            });
        }
    }

    /**
     * Offers to restore a device backup only when show_recover_data is still true, at least one
     * backup exists and table_movements has no rows.
     */
    private void showDialogRecoverBackupsOnDevice() {
        // Offer to restore a backup while the movements table is empty
        if (preferences.getBoolean("show_recover_data", true)) {
            BackupManager fileBackup = new BackupManager(context);
            List<ModelFileBackup> listOfBackups = fileBackup.createListBackups(false);
            if (!listOfBackups.isEmpty() && database.isTableEmpty("table_movements")) {
                // build dialog
                Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_data, true);
                Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
                // Ticking the checkbox stores false under show_recover_data, which stops the offer
                // on later screens.
                CompoundButton checkBox = customDialog.setCheckBoxDialog(R.id.checkDontShow);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        preferences.edit().putBoolean("show_recover_data", false).apply();
                    }
                });
                buttonOk.setOnClickListener(view -> {
                    // Restores the first entry returned by createListBackups(false). The cards
                    // refresh and a message appears only when restoreBackup reports success.
                    boolean isRestored = fileBackup.restoreBackup(listOfBackups.get(0).getFileName());
                    if (isRestored) {
                        functions.toast(R.string.message_information_02);
                        if (adapterCardViews != null) {
                            adapterCardViews.update();
                        }
                    }
                    dialog.dismiss();
                });
                buttonCancel.setOnClickListener(view -> dialog.dismiss());
            }
        }
    }

    /**
     * Account drop-down under the anchor. The list from functions.getListRowAccounts is expected
     * to end with two special rows: multi-select second to last, then all accounts last.
     */
    private void showPopupAccounts(View anchor) {
        List<ModelAccounts> listOfAccounts = functions.getListRowAccounts(database);

        int selection = getAccountSelection();
        // In all-accounts mode, only the row whose name equals the localized account_all string is
        // marked. Every other row is unmarked.
        if (selection == SELECTION_ALL_ACCOUNTS) {
            if (!listOfAccounts.isEmpty()) {
                // Mark only the "all accounts" entry as selected
                for (int i = 0; i < listOfAccounts.size(); i++) {
                    ModelAccounts account = listOfAccounts.get(i);
                    account.setSelected(account.getAccount().equals(context.getString(R.string.account_all)));
                }
            }
        }

        // Create the PopupWindow and set anchor
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchor);

        // Create ListView and add onItemClickListener
        ListView listView = new ListView(context);
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listOfAccounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Close the popupWindow
            popupWindow.dismiss();
            // Example with five rows: position 4 selects all accounts, position 3 opens the
            // multi-select dialog, and positions 0 to 2 pick a single account. Each branch stores
            // its mode before acting.
            if (position == listOfAccounts.size() - 1) {
                // Last option, show all accounts
                saveAccountSelection(SELECTION_ALL_ACCOUNTS);
                // Flags every account in the database first, so setAccount("") builds the label
                // from the full set.
                database.selectAllAccounts();
                setAccount("");

            } else if (position == listOfAccounts.size() - 2) {
                // Second to last option, multi-selection
                saveAccountSelection(SELECTION_MULTIPLE);
                dialogMultiSelection();

            } else {
                // Show the selection or one account
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
                // Selected account
                String account = listOfAccounts.get(position).getAccount();
                setAccount(account);
            }
        });

        customDialog.displayPopup(popupWindow, anchor, listView);
    }

    /**
     * Opens the icon store with a left-slide animation; the activity must be attached for
     * overridePendingTransition.
     */
    private void startActivityIconStore() {
        startActivity(new Intent(context, ActivityStore.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Method to create the tour for add expenses.
     */
    private void startTourAddExpense() {
        // Runs on every resume while tour_add_expense is true. It stores the expense page and
        // floating mode 1 so the highlighted button opens the add-expense screen directly.
        boolean startTour = preferences.getBoolean("tour_add_expense", false);
        if (startTour) {
            // Save default options for add expenses
            preferences.edit().putInt("pager_index", FRAGMENT_ADD_EXPENSE).apply();
            preferences.edit().putInt("floating_button", FRAGMENT_ADD_EXPENSE).apply();

            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    Log.i("APP_TOUR", "Continue tour...");
                    // Tapping the target keeps the flag true and opens add-expense, so the tour
                    // can continue on that screen.
                    preferences.edit().putBoolean("tour_add_expense", true).apply();
                    changeActivity(FRAGMENT_ADD_EXPENSE);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    Log.i("APP_TOUR", "Finish tour!");
                    // Dismissing clears the flag, which stops the tour from showing again on later
                    // resumes.
                    preferences.edit().putBoolean("tour_add_expense", false).apply();
                }
            };
            String title = context.getString(R.string.tutor_add_expenses_title_01);
            String description = context.getString(R.string.tutor_add_expenses_text_01);
            // Highlights ActivityMain's floating button, so ActivityMain must have created that
            // button before this fragment resumes.
            TapTarget mTapTarget = TapTarget.forView(ActivityMain.floatingActionButton, title, description)
                    .outerCircleColor(R.color.tourBackground)
                    .targetCircleColor(R.color.tourCircle)
                    .textColor(R.color.tourTextColor)
                    .cancelable(true)
                    .drawShadow(true)
                    .tintTarget(false);
            TapTargetView.showFor(activity, mTapTarget, listener);
        }
    }

    /**
     * Saves the localized title of each card in the database.
     */
    private void updateCardNames() {
        // Each model's getTitle holds a string resource id. The loop turns that id into localized
        // text and saves it under the card's id, so the database holds names in the current
        // language.
        ArrayList<ModelCardview> listCardViews = getListCarViews();
        // Check not empty list
        if (!listCardViews.isEmpty()) {
            // Update each item
            for (int i = 0; i < listCardViews.size(); i++) {
                // Get card id and title
                int newID = listCardViews.get(i).getIdCard();
                int oldID = listCardViews.get(i).getTitle();
                String name = context.getString(oldID);
                // Save the name
                database.setCardviewName(newID, name);
            }
        }
    }

    /**
     * Truncates labels to functions.getMaxLength characters plus "...". With a limit of 10, a
     * 14-character name shows its first 10 characters and the ellipsis. Because the test is >=, a
     * name exactly 10 characters long also gets the ellipsis.
     */
    private void updateTextAccount(String selectedAccount) {
        if (selectedAccount.length() >= functions.getMaxLength()) {
            String shortName = selectedAccount.substring(0, functions.getMaxLength()) + "...";
            textSelectedAccount.setText(shortName);
        } else {
            textSelectedAccount.setText(selectedAccount);
        }
        // The account's own icon is used only in single-account mode; the multi-select and
        // all-accounts modes show the generic cards icon.
        int icon = database.getAccountIcon(selectedAccount);
        if (getAccountSelection() != SELECTION_ONE_ACCOUNT) {
            icon = R.drawable.acc_cards;
        }
        // Puts the icon on the left and a down arrow on the right as a drop-down hint.
        textSelectedAccount.setCompoundDrawablesWithIntrinsicBounds(icon, 0, R.drawable.down_simple, 0);
    }

    /**
     * Reads every row of table_cardviews ordered by number into ModelCardview objects. An empty
     * table yields an empty list because moveToFirst returns false, and the cursor is closed in
     * both cases.
     */
    public ArrayList<ModelCardview> getListCarViews() {
        ArrayList<ModelCardview> listModelString = new ArrayList<>();
        Cursor cursor = database.getCursorOrder("table_cardviews", "*", "number");
        if (cursor.moveToFirst()) {
            do {
                boolean show = database.getBoolean(cursor, "show");
                int iDcard = database.getInteger(cursor, "id_card");
                int number = database.getInteger(cursor, "number");
                listModelString.add(new ModelCardview(iDcard, number, show));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listModelString;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Casts the context to Activity, so the host must be an Activity; both fields feed the
        // helpers built in onCreateView.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters below: preferences and selectedAccount come before updateTextAccount,
        // and textSelectedAccount must be set before updateTextAccount runs.
        view = inflater.inflate(R.layout.fragment_home, container, false);

        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        database = new Database(context);
        Theme theme = new Theme(context, view);

        preferences = functions.getSharedPreferences();
        selectedAccount = functions.getSelectedAccounts(database);

        // Set background color
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);

        // Open the license registration when the banner is clicked
        layoutMyBanner = view.findViewById(R.id.layoutMyBanner);
        // Tapping the banner opens license registration; the banner only becomes visible in
        // onResume.
        layoutMyBanner.setOnClickListener(v -> {
            startActivity(new Intent(activity, ActivityLicenseRegister.class));
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        // Set current account name
        CardView cardCurrentAccount = view.findViewById(R.id.cardCurrentAccount);
        cardCurrentAccount.setCardBackgroundColor(theme.getCardviewBackgroundColor());
        // The account popup and the period popup both anchor to ActivityMain's toolbar, not to the
        // tapped card.
        cardCurrentAccount.setOnClickListener(v -> showPopupAccounts(ActivityMain.toolbar));

        textSelectedAccount = cardCurrentAccount.findViewById(R.id.textCurrentAccount);
        textSelectedAccount.setTextColor(theme.getCardviewTextColor());
        updateTextAccount(selectedAccount);

        // Add action to select starting date
        ActivityMain.actionButtonDate.setOnClickListener(v -> dialogChooseDate(ActivityMain.toolbar));

        // Add action for show the dialog
        ActivityMain.actionButtonConfig.setOnClickListener(v -> showDialogHomeControl());

        // Show the dialog to restore database
        showDialogRecoverBackupsOnDevice();

        // Show if the dialog is not showed
        showDialogIconPackStreaming();

        // Create the adapter
        setAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Later resumes refresh the cards, so changes made on other screens, such as new records,
        // show up on return.
        if (isFirstOpen) {
            isFirstOpen = false;
        } else {
            if (adapterCardViews != null) {
                adapterCardViews.update();
            }
        }

        // Obtain setup
        String setup = new PurchaseManager(context).getUserEmail();
        boolean onceSent = preferences.getBoolean("saved_on_server", false);
        // The banner is shown only when the license package exists, no purchase email is stored,
        // saved_on_server is false and one of the listed license versions matches.
        boolean checkIt = functions.existPackageLicence()
                && setup.isEmpty() && !onceSent
                && (functions.licenseVersion("1.6.20") || functions.licenseVersion("1.6.21")
                || functions.licenseVersion("1.6.22") || functions.licenseVersion("1.6.23")
                || functions.licenseVersion("1.6.24") || functions.licenseVersion("1.6.25"));
        // Show the license banner
        if (checkIt) {
            layoutMyBanner.setVisibility(View.VISIBLE);
        }

        // Mode 1, the default, sends the main floating button straight to the add-records screen
        // on its stored page. Mode 2 binds the three menu buttons to the income, expense and
        // transfer pages instead. Each handler closes the action menu first.
        int floatingButton = preferences.getInt("floating_button", 1);
        if (floatingButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(v -> {
                // Close the menu
                ActivityMain.actionMenu.close(true);
                changeActivity(LAST_FRAGMENT);
            });
        }
        if (floatingButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(v -> {
                // Close the menu
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_INCOME);
            });
            ActivityMain.buttonAddExpense.setOnClickListener(v -> {
                // Close the menu
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_ADD_EXPENSE);
            });
            ActivityMain.buttonTransfer.setOnClickListener(v -> {
                // Close the menu
                ActivityMain.actionMenu.close(true);
                changeActivity(FRAGMENT_TRANSFER);
            });
        }

        // Start the tour if it is enabled
        startTourAddExpense();

        // Send analytics
        new SetAnalytics(context);
    }

    /**
     * Called by the adapter's drag handles; forwards the holder to the ItemTouchHelper created in
     * setAdapter.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

}
