/*
 * Builds the database screen, where the user sets the automatic backup schedule, creates or
 * searches backups and resets the stored data. Three spinner-like text views (period, destination,
 * connection) read and write indexes in SharedPreferences; each change also clears the
 * automatic-backup keys and refreshes which rows are visible. The create and search buttons open a
 * list of destinations. The chosen row index is passed to execute, which routes it to local
 * storage, ServerApi, DriveV3, DropboxV2 or a server e-mail. Dropbox work may leave the screen and
 * come back, so onResume picks it up again through preference flags.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterBackupOption;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FillDatabase;
import mic.app.gastosdiarios.files.ResetDatabase;
import mic.app.gastosdiarios.files.SearchBackupsOnDevice;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Holds the views and helpers created in onCreateView, which every dialog and click handler below
 * relies on, so none of them may run before the view exists.
 */
public class FragmentDatabase extends Fragment {

    /**
     * File name used for backups saved to the device, Drive and the temporary copy mailed through
     * the server.
     */
    private static final String BACKUP_NAME = "database.sqlite";
    private static final String TAG = "FRAGMENT_DATABASE";

    /**
     * Backup modes passed from the two buttons into showDialogBackup and execute; they select the
     * create or the search branch.
     */
    private static final int BACKUP_CREATE = 0;
    private static final int BACKUP_SEARCH = 1;

    /**
     * Stored under "backup_period"; the values match the row order in the period menu, so a tapped
     * row position can be saved directly.
     */
    private static final int PERIOD_NEVER = 0;
    private static final int PERIOD_DAILY = 1;
    private static final int PERIOD_WEEKLY = 2;
    private static final int PERIOD_MONTHLY = 3;

    /**
     * Selects which menu getListMenu builds and which preference updateText reads.
     */
    private static final int DATABASE_PERIOD = 0;
    private static final int DATABASE_SEND_TO = 1;
    private static final int DATABASE_CONNECTION = 2;

    /**
     * Row indexes of the connection menu, stored under "backup_connection".
     */
    private static final int CONNECTION_ONLY_WIFI = 0;
    private static final int CONNECTION_WIFI_OR_CELLULAR = 1;

    /**
     * Makes onResume send analytics only on the first resume and treat later resumes as possible
     * returns from Dropbox.
     */
    private boolean isFirstOpen = true;
    /**
     * Counts taps on the version text in the details dialog; it is never reset, so once it reaches
     * 3 every later tap opens the test-data prompt.
     */
    private int counter = 1;

    private Activity activity;
    private CustomDialog customDialog;
    private PurchaseManager purchaseManager;
    private SharedPreferences preferences;
    private BackupManager backupManager;
    private Database database;
    private Functions functions;
    private Context context;
    private Theme theme;

    private Button buttonCreate;
    private Button buttonSearch;
    private Button buttonReset;
    private Button buttonDetails;

    private LinearLayout layoutSendTo;
    private LinearLayout layoutConnection;

    private TextView spinnerBackup;
    private TextView spinnerSendTo;
    private TextView spinnerConnection;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host context is cast to Activity for the transition animations and the Google
        // sign-in check, so this fragment can only be attached to an Activity.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_database, container, false);

        // All helpers are built before any view is bound, because updateText and updateLayout
        // below read from preferences.
        theme = new Theme(context, view);
        database = new Database(context);
        functions = new Functions(context);
        backupManager = new BackupManager(context);
        // Runs the automatic backup check each time the view is created, before the last-backup
        // date is read a few lines further down.
        backupManager.createAutomaticBackup();
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        preferences = functions.getSharedPreferences();

        layoutSendTo = view.findViewById(R.id.layoutSendTo);
        layoutConnection = view.findViewById(R.id.layoutConnection);

        theme.setScrollMain(R.id.scrollMain);

        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        spinnerBackup = theme.setSpinner(R.id.spinnerBackup);
        spinnerSendTo = theme.setSpinner(R.id.spinnerSendTo);
        spinnerConnection = theme.setSpinner(R.id.spinnerConnection);

        // Each label is derived from the stored index; updateLayout then hides the rows that do
        // not apply to that stored state.
        spinnerBackup.setText(updateText(DATABASE_PERIOD));
        spinnerSendTo.setText(updateText(DATABASE_SEND_TO));
        spinnerConnection.setText(updateText(DATABASE_CONNECTION));
        updateLayout();

        spinnerBackup.setOnClickListener(v -> showDialogMenuBackups());
        spinnerSendTo.setOnClickListener(v -> showDialogMenuSend());
        spinnerConnection.setOnClickListener(v -> showDialogConnection());

        buttonCreate = theme.setButton(R.id.buttonCreate);
        buttonSearch = theme.setButton(R.id.buttonSearch);
        buttonReset = theme.setButton(R.id.buttonReset);
        buttonDetails = theme.setButton(R.id.buttonDetails);

        // The date comes from BackupManager, so it already reflects the automatic backup attempted
        // above.
        String date = backupManager.getBackupDate();
        TextView lastBackup = theme.setTextView(R.id.textLastBackup);
        lastBackup.setText(date);

        buttonCreate.setOnClickListener(v -> showDialogBackup(BACKUP_CREATE));
        buttonSearch.setOnClickListener(v -> showDialogBackup(BACKUP_SEARCH));
        buttonReset.setOnClickListener(v -> showDialogReset());
        buttonDetails.setOnClickListener(v -> showDialogDetails());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume follows onCreateView; later resumes usually mean the user came back
        // from another screen, such as the Dropbox flow.
        if (isFirstOpen) {
            new SetAnalytics(context);
            isFirstOpen = false;
        } else {
            if (preferences.getBoolean("dropbox_continue", false)) {
                // The flag is cleared before acting, so the pending Dropbox step runs once even if
                // the fragment resumes again.
                preferences.edit().putBoolean("dropbox_continue", false).apply();

                int dropboxAction = preferences.getInt("dropbox_action", 0);
                // A stored action of 4 asks for the backup list; any other value repeats the
                // upload.
                if (dropboxAction == 4) {
                    getBackupListFromDropbox();
                } else {
                    uploadToDropbox();
                }
            }
        }
    }

    /**
     * Saves a new destination only if its account is ready: positions 1 and 2 need a Google
     * account already signed in, and position 3 needs a nonzero "dropbox" preference. Otherwise an
     * error dialog is shown and nothing is saved. Position 0 (device) always passes.
     */
    private void applyChanges(int value, int position) {
        boolean isOk = true;

        if (position == 1 || position == 2) {
            if (GoogleSignIn.getLastSignedInAccount(activity) == null) {
                String action;
                // Picks the error dialog's title and icon: position 1 gives "server" and position
                // 2 gives "drive".
                if (position == 1) {
                    action = "server";
                } else {
                    action = "drive";
                }
                showDialogError(action);
                isOk = false;
            }
        }

        if (position == 3) {
            int account = preferences.getInt("dropbox", 0);
            if (account == 0) {
                showDialogError("dropbox");
                isOk = false;
            }
        }

        if (isOk) {
            spinnerSendTo.setText(value);
            preferences.edit().putInt("backup_send_to", position).apply();
            // A new destination clears the automatic-backup keys, and updateLayout shows the
            // connection row for any destination other than the device.
            resetBackupDate();
            updateLayout();
        }
    }

    /**
     * Starts DriveV3 with the action code: 0 uploads the database file, and any other value
     * (search passes 2) only sends the action.
     */
    private void drive(int action) {

        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("drive_action", action);

        // Only an upload carries the remote file name and the absolute path of the local database
        // file.
        if (action == 0) {
            File fileDatabase = backupManager.getFileDatabase();

            intent.putExtra("file_drive", BACKUP_NAME);
            intent.putExtra("file_path", fileDatabase.getAbsolutePath());

            Log.i(TAG, "Save backup on Google Drive...");
        } else {
            Log.i(TAG, "Get file list from Google Drive...");
        }

        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Routes a row picked in the backup dialog. The position follows the order in getListOptions:
     * 0 device, 1 server, 2 Drive, 3 Dropbox, 4 e-mail (create only).
     */
    private void execute(int action, int position) {

        // Remote options lock all four buttons for 3000 ms to stop repeated taps. The lock is set
        // even when the license check below fails, and the delayed call unlocks them either way.
        if (position != 0) {
            setEnableButtons(false);
            new Handler(Looper.getMainLooper()).postDelayed(() -> setEnableButtons(true), 3000);
        }

        // Only the device option works without a license; for example, tapping Drive while
        // unlicensed shows the license dialog and returns before the switch.
        if (position != 0 && !purchaseManager.isLicensed()) {
            customDialog.showDialogLicenseRequired();
            return;
        }

        if (action == BACKUP_CREATE) {
            switch (position) {
                case 0:
                    saveBackupOnDevice();
                    break;
                case 1:
                    server(0);
                    break;
                case 2:
                    drive(0);
                    break;
                case 3:
                    uploadToDropbox();
                    break;
                case 4:
                    sendMailByServer();
                    break;
            }
        }

        if (action == BACKUP_SEARCH) {
            switch (position) {
                // The device search runs in the background through SearchBackupsOnDevice; the
                // remote searches open another screen or request a list.
                case 0:
                    SearchBackupsOnDevice searchBackupsOnDevice;
                    searchBackupsOnDevice = new SearchBackupsOnDevice(context);
                    searchBackupsOnDevice.executeOnBackground();
                    break;
                case 1:
                    server(2);
                    break;
                case 2:
                    drive(2);
                    break;
                case 3:
                    getBackupListFromDropbox();
                    break;
            }
        }
    }

    /**
     * Asks DropboxV2 for the remote backup list; it is also called from onResume when a Dropbox
     * step is pending with action 4.
     */
    private void getBackupListFromDropbox() {
        Log.i(TAG, "Get file list from Dropbox...");

        DropboxV2 dropbox = new DropboxV2(context);
        dropbox.requestBackupList();
    }

    /**
     * Turns the Database count into text for the details table; the column argument is "rows" or
     * "cols".
     */
    private String getCount(String tableName, String column) {
        int count = database.getCount(tableName, column);
        return String.valueOf(count);
    }

    /**
     * Row order must match the indexes stored in preferences and decoded by updateText, because
     * the menus save the tapped position as the value.
     */
    private List<ModelImageText> getListMenu(int menu) {

        List<ModelImageText> list = new ArrayList<>();

        switch (menu) {
            case DATABASE_PERIOD:
                list.add(new ModelImageText(R.drawable.option_remove_icon, R.string.never));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.daily));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.weekly));
                list.add(new ModelImageText(R.drawable.simple_date, R.string.monthly));
                break;
            case DATABASE_SEND_TO:
                list.add(new ModelImageText(R.drawable.cellphone_medium, R.string.device));
                list.add(new ModelImageText(R.drawable.server_medium, R.string.server));
                list.add(new ModelImageText(R.drawable.drive_medium, R.string.drive));
                list.add(new ModelImageText(R.drawable.dropbox_medium, R.string.dropbox));
                break;
            case DATABASE_CONNECTION:
                list.add(new ModelImageText(R.drawable.backups_wifi, R.string.database_backup_connection_01));
                list.add(new ModelImageText(R.drawable.backups_mobile_data, R.string.database_backup_connection_02));
                break;
        }

        return list;
    }

    /**
     * Row order must match the switch cases in execute. The device row is never tagged, the three
     * remote rows are, and the e-mail row is added only in create mode, so search offers four rows
     * and create offers five.
     */
    private List<ModelImageText> getListOptions(int backupMode) {

        List<ModelImageText> list = new ArrayList<>();

        list.add(add(R.string.device, R.drawable.cellphone_medium, false));
        list.add(add(R.string.server, R.drawable.server_medium, true));
        list.add(add(R.string.drive, R.drawable.drive_medium, true));
        list.add(add(R.string.dropbox, R.drawable.dropbox_medium, true));

        if (backupMode == BACKUP_CREATE) {
            list.add(add(R.string.email, R.drawable.email_medium, true));
        }

        return list;
    }

    /**
     * Blanks the three automatic_backup_* entries (empty strings and zero) whenever the period,
     * destination or connection changes.
     */
    private void resetBackupDate() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("automatic_backup_daily", "");
        editor.putInt("automatic_backup_weekly", 0);
        editor.putString("automatic_backup_monthly", "");
        editor.apply();
    }

    private void saveBackupOnDevice() {
        // The result array is read by position: index 0 holds the status ("success" when it
        // worked) and index 2 the detail shown in the dialog, for either outcome.
        String result[] = backupManager.createBackupOnDevice(BACKUP_NAME);

        if (result[0].equals("success")) {
            customDialog.showDialog(R.string.message_information_04, result[2], R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_21, result[2], R.layout.dialog_attention);
        }
    }

    /**
     * Makes a temporary copy of the database and hands its path to ServerApi with action 5. A null
     * file means the copy failed, and the dialog then names the backup file.
     */
    private void sendMailByServer() {
        Log.i(TAG, "sendMailByServer()");

        File file = backupManager.createBackupTemp(BACKUP_NAME);
        if (file != null) {
            Intent intent = new Intent(context, ServerApi.class);

            intent.putExtra("server_action", 5);
            intent.putExtra("server_file_path", file.getAbsolutePath());
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            customDialog.showDialog(R.string.message_attention_21, BACKUP_NAME, R.layout.dialog_attention);
        }
    }

    /**
     * Builds one row of the backup options list. When unlicensed, rows created with checkLicense
     * get the license label in parentheses, e.g. "Drive (license)"; when licensed, every row shows
     * only its name.
     */
    private ModelImageText add(int resString, int resImage, boolean checkLicense) {

        String string = context.getString(resString);

        if (purchaseManager.isLicensed()) {
            return new ModelImageText(string, resImage);
        } else {
            String append = checkLicense ? " (" + context.getString(R.string.dialog_license) + ")" : "";
            return new ModelImageText(string + append, resImage);
        }
    }

    /**
     * Opens ServerApi with the action code: execute passes 0 to create a backup and 2 to search.
     */
    private void server(int action) {
        Intent intent = new Intent(activity, ServerApi.class);
        intent.putExtra("server_action", action);
        context.startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Switches all four main buttons together; execute calls it to lock and later unlock them.
     */
    private void setEnableButtons(boolean isEnabled) {
        buttonCreate.setEnabled(isEnabled);
        buttonSearch.setEnabled(isEnabled);
        buttonReset.setEnabled(isEnabled);
        buttonDetails.setEnabled(isEnabled);
    }

    private void showDialogBackup(int backupMode) {

        // The list and title are filled according to the mode, so one dialog serves both the
        // create and the search button.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backup, true);

        ListView listView = dialog.findViewById(R.id.listBackups);
        TextView title = dialog.findViewById(R.id.titleDialog);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonClose);

        List<ModelImageText> list = getListOptions(backupMode);
        title.setText(backupMode == BACKUP_CREATE ? R.string.database_backup : R.string.database_search);
        listView.setAdapter(new AdapterBackupOption(context, list));

        // The dialog is dismissed before execute runs, so any dialog or screen that execute opens
        // appears on its own.
        listView.setOnItemClickListener((parent, viewItem, position, id) -> {
            dialog.dismiss();
            execute(backupMode, position);
        });

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogConnection() {
        List<ModelImageText> list = getListMenu(DATABASE_CONNECTION);
        // The stored index is used directly as a list position, so it must be 0 or 1 or list.get
        // throws.
        int index = preferences.getInt("backup_connection", 0);
        ModelImageText modelItem = list.get(index);
        modelItem.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));

        listView.setOnItemClickListener((parent, viewItem, position, id) -> {
            ModelImageText model = list.get(position);
            spinnerConnection.setText(model.getString());
            // Saving the tapped position keeps the stored value equal to the CONNECTION_*
            // constants, because the menu rows follow the same order.
            preferences.edit().putInt("backup_connection", position).apply();
            resetBackupDate();
            dialog.dismiss();
        });
    }

    /**
     * Shows row and column counts for six tables plus the database version. The version text also
     * starts the hidden test-data path.
     */
    private void showDialogDetails() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_database_details, true);

        LinearLayout layoutTable = dialog.findViewById(R.id.layoutTable);
        layoutTable.setBackgroundResource(theme.getBackgroundResource());

        customDialog.setHeaderDialog(R.id.database_header_1);
        customDialog.setHeaderDialog(R.id.database_header_2);
        customDialog.setHeaderDialog(R.id.database_header_3);

        customDialog.setCellDialog(R.id.database_name_1);
        customDialog.setCellDialog(R.id.database_name_2);
        customDialog.setCellDialog(R.id.database_name_3);
        customDialog.setCellDialog(R.id.database_name_4);
        customDialog.setCellDialog(R.id.database_name_5);
        customDialog.setCellDialog(R.id.database_name_6);

        TextView documentsTable = customDialog.setCellDialog(R.id.database_row_1);
        TextView categoriesTable = customDialog.setCellDialog(R.id.database_row_2);
        TextView automaticsTable = customDialog.setCellDialog(R.id.database_row_3);
        TextView cardviewsTable = customDialog.setCellDialog(R.id.database_row_4);
        TextView accountsTable = customDialog.setCellDialog(R.id.database_row_5);
        TextView budgetsTable = customDialog.setCellDialog(R.id.database_row_6);

        TextView countDocuments = customDialog.setCellDialog(R.id.database_col_1);
        TextView countCategories = customDialog.setCellDialog(R.id.database_col_2);
        TextView countAutomatics = customDialog.setCellDialog(R.id.database_col_3);
        TextView countCardviews = customDialog.setCellDialog(R.id.database_col_4);
        TextView countAccounts = customDialog.setCellDialog(R.id.database_col_5);
        TextView countBudgets = customDialog.setCellDialog(R.id.database_col_6);

        // The "rows" counts fill the database_row_* cells and the "cols" counts fill the
        // database_col_* cells, which is why the variable names are crossed.
        documentsTable.setText(getCount("table_movements", "rows"));
        categoriesTable.setText(getCount("table_categories", "rows"));
        automaticsTable.setText(getCount("table_automatics", "rows"));
        cardviewsTable.setText(getCount("table_cardviews", "rows"));
        accountsTable.setText(getCount("table_accounts", "rows"));
        budgetsTable.setText(getCount("table_budgets", "rows"));

        countDocuments.setText(getCount("table_movements", "cols"));
        countCategories.setText(getCount("table_categories", "cols"));
        countAutomatics.setText(getCount("table_automatics", "cols"));
        countCardviews.setText(getCount("table_cardviews", "cols"));
        countAccounts.setText(getCount("table_accounts", "cols"));
        countBudgets.setText(getCount("table_budgets", "cols"));

        TextView textView = customDialog.setTextDialog(R.id.textVersion);
        textView.setText(context.getString(R.string.database_version) + " " + database.getVersion());
        // The details dialog is passed along so showDialogTest can dismiss it before showing its
        // own confirmation.
        textView.setOnClickListener(v -> showDialogTest(dialog));

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        buttonOk.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Picks the title and icon from the action name. "server" is set in the first branch, while
     * any other name first gets the generic attention pair, which "drive" or "dropbox" then
     * replace; an unknown name keeps the attention pair.
     */
    private void showDialogError(String action) {

        int res1, res2;

        if (action.equals("server")) {
            res1 = R.string.server;
            res2 = R.drawable.server;
        } else {
            res1 = R.string.dialog_attention;
            res2 = R.drawable.icon_attention;
        }

        if (action.equals("drive")) {
            res1 = R.string.drive;
            res2 = R.drawable.drive;
        }

        if (action.equals("dropbox")) {
            res1 = R.string.dropbox;
            res2 = R.drawable.dropbox;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);

        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button button = customDialog.setButtonDialog(R.id.buttonOk);

        title.setText(res1);
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, res2);
        // The two text lines are the same for every destination; only the title and icon change.
        textLine1.setText(R.string.manual_backup_required_01);
        textLine2.setText(R.string.manual_backup_required_02);

        button.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogMenuBackups() {
        List<ModelImageText> list = getListMenu(DATABASE_PERIOD);
        // Defaults to PERIOD_DAILY when nothing is stored, the same default that updateText and
        // updateLayout use.
        int indexPeriod = preferences.getInt("backup_period", PERIOD_DAILY);
        ModelImageText modelItem = list.get(indexPeriod);
        modelItem.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, true));

        listView.setOnItemClickListener((parent, viewItem, position, id) -> {
            ModelImageText model = list.get(position);
            spinnerBackup.setText(model.getString());
            // Changing the period also calls updateLayout; for example, picking "never" (0) hides
            // both the destination and connection rows.
            preferences.edit().putInt("backup_period", position).apply();
            resetBackupDate();
            updateLayout();
            dialog.dismiss();
        });
    }

    private void showDialogMenuSend() {
        List<ModelImageText> list = getListMenu(DATABASE_SEND_TO);
        int indexSavedLocation = preferences.getInt("backup_send_to", 0);
        ModelImageText modelItem = list.get(indexSavedLocation);
        modelItem.setChecked(true);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        // Unlike the other two menus, this adapter gets false as its last argument.
        listView.setAdapter(new AdapterImageText(context, functions.isTablet(), list, false));

        listView.setOnItemClickListener((parent, viewItem, position, id) -> {

            ModelImageText model = list.get(position);

            // The device row is always allowed; the other destinations need a license before
            // applyChanges even checks their accounts. The dialog closes in every case.
            if (position == 0) {
                applyChanges(model.getString(), position);
            } else if (purchaseManager.isLicensed()) {
                applyChanges(model.getString(), position);
            } else {
                customDialog.showDialogLicenseRequired();
            }

            dialog.dismiss();
        });
    }

    /**
     * Starts ResetDatabase in the background only after the user confirms; cancel just closes the
     * dialog.
     */
    private void showDialogReset() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_reset, true);

        customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(view -> {
            ResetDatabase resetDatabase = new ResetDatabase(context);
            resetDatabase.executeOnBackground();
            dialog.dismiss();
        });
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    // Tapping the version text repeatedly offers to fill an empty database with test data
    @SuppressLint("SetTextI18n")
    private void showDialogTest(Dialog dialog) {

        // With counter starting at 1, the first two taps only raise it to 3, and the third tap
        // reaches the else branch.
        if (counter < 3) {
            counter++;
        } else {
            // Test data is offered only when table_movements has no rows; otherwise an attention
            // dialog is shown and the details dialog stays open.
            if (!new Database(context).isTableEmpty("table_movements")) {
                customDialog.showDialog(R.string.message_attention_20, "", R.layout.dialog_attention);
            } else {
                dialog.dismiss();
                Dialog dialogConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);

                TextView textView2 = customDialog.setTextDialog(R.id.textBody);
                Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
                textView2.setText("Activate test mode?");

                // FillDatabase runs in the background after the confirmation closes; cancel closes
                // the dialog without filling.
                buttonOk.setOnClickListener(view -> {
                    dialogConfirm.dismiss();
                    FillDatabase fillDatabase = new FillDatabase(context);
                    fillDatabase.executeOnBackground();
                });
                buttonCancel.setOnClickListener(view -> dialogConfirm.dismiss());
            }
        }
    }

    /**
     * Shows the destination row only when the period is not 0 (never). It shows the connection row
     * only when a period is set and the destination is not the device; for example, period 2 with
     * destination 3 shows both rows.
     */
    private void updateLayout() {
        int period = preferences.getInt("backup_period", 1);
        int place = preferences.getInt("backup_send_to", 0);

        if (period == 0) {
            layoutSendTo.setVisibility(View.INVISIBLE);
            layoutConnection.setVisibility(View.INVISIBLE);
        } else {
            layoutSendTo.setVisibility(View.VISIBLE);
            if (place == 0) {
                layoutConnection.setVisibility(View.INVISIBLE);
            } else {
                layoutConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Turns the stored index for the chosen menu into its label. An index with no matching case,
     * or an unknown action, returns an empty string.
     */
    private String updateText(int action) {

        String string = "";

        if (action == DATABASE_PERIOD) {
            switch (preferences.getInt("backup_period", PERIOD_DAILY)) {
                case PERIOD_NEVER:
                    string = context.getString(R.string.never);
                    break;
                case PERIOD_DAILY:
                    string = context.getString(R.string.daily);
                    break;
                case PERIOD_WEEKLY:
                    string = context.getString(R.string.weekly);
                    break;
                case PERIOD_MONTHLY:
                    string = context.getString(R.string.monthly);
                    break;
            }
        }

        if (action == DATABASE_SEND_TO) {
            switch (preferences.getInt("backup_send_to", 0)) {
                case 0:
                    string = context.getString(R.string.device);
                    break;
                case 1:
                    string = context.getString(R.string.server);
                    break;
                case 2:
                    string = context.getString(R.string.drive);
                    break;
                case 3:
                    string = context.getString(R.string.dropbox);
                    break;
            }
        }

        if (action == DATABASE_CONNECTION) {
            switch (preferences.getInt("backup_connection", 0)) {
                case CONNECTION_ONLY_WIFI:
                    string = context.getString(R.string.database_backup_connection_01);
                    break;
                case CONNECTION_WIFI_OR_CELLULAR:
                    string = context.getString(R.string.database_backup_connection_02);
                    break;
            }
        }

        return string;
    }

    /**
     * Uploads the live database file through DropboxV2; it is also called from onResume when a
     * Dropbox step is pending with any action other than 4.
     */
    private void uploadToDropbox() {
        Log.i(TAG, "Save backup on Dropbox...");

        File fileDatabase = backupManager.getFileDatabase();

        DropboxV2 dropbox = new DropboxV2(context);
        dropbox.startUploadBackup(fileDatabase, false);
    }
}
