/*
 * Builds an export file of movement, report, agenda or trend data and hands it to the device, an
 * email server screen, Dropbox, Google Drive or an app chooser. Each public setFileExcel method
 * fills the shared state: title, headers, row lists, source code, a timestamped file name and the
 * saved format. It then opens the share dialog, where the user can switch format or destination,
 * and both choices are saved to preferences. Pressing send writes the file into the temporary
 * folder as XLS or CSV, then checks the license. Licensed users send at once; others get a dialog
 * offering a purchase or a rewarded video that triggers the send. Mail, Dropbox and Drive take the
 * temporary file, the device option copies it into the documents folder, and the remaining option
 * passes only the file name to an app chooser.
 */
package mic.app.gastosdiarios.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.StaleDataException;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.ads.RewardedManager;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelExport;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * Holds one export at a time. The public setters overwrite the shared fields, so a second call on
 * the same instance replaces the first export's data, except subtitle, which only the agenda
 * setters assign.
 */
public class FileShare {

    private static final String TAG = "FILE_SHARE";
    /**
     * Source codes stored in from and passed to FileXLS.create; the CSV writer ignores them.
     * MOVEMENT_LIST is also used by both agenda detail setters.
     */
    private static final int MOVEMENT_LIST = 0;
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int REPORT_BY_DATE = 2;
    private static final int REPORT_BY_DATE_DAY = 3;
    private static final int AGENDA = 4;
    private static final int TRENDS_BY_CATEGORY = 5;

    /**
     * UPLOAD_FILE is the action extra for the Drive screen; it shares the value 0 with
     * SHARE_DEVICE, but the two belong to separate sets.
     */
    private static final int UPLOAD_FILE = 0;
    /**
     * Share ways must match the row order in showDialogShareList, because a tapped position is
     * stored as shareWay directly; position 4 (others) has no constant and falls to the default
     * branches.
     */
    private static final int SHARE_DEVICE = 0;
    private static final int SHARE_MAIL = 1;
    private static final int SHARE_DROPBOX = 2;
    private static final int SHARE_DRIVE = 3;

    private final Context context;
    private final Activity activity;
    private final Database database;
    private final Functions functions;
    private final CustomDialog customDialog;
    private final FileManager fileManager;
    private final SharedPreferences preferences;
    /**
     * Target of the device save; its write access is also checked before any export file is built.
     */
    private final File folderDocuments;
    /**
     * Where every file is first written before it is sent, copied or uploaded.
     */
    private final File folderTemporary;
    private final SetAnalytics analytics;

    /**
     * Row cells for the CSV writer. listExport carries the same rows as models for the XLS writer,
     * and listHeaders titles the columns of both.
     */
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();
    private List<String> listHeaders;

    /**
     * fileDocument is the copy target in the documents folder and fileTemporary the written file;
     * both use fileName and are rebuilt whenever it changes.
     */
    private File fileDocument;
    private File fileTemporary;
    private String format;
    private String title;
    private String subtitle = "";
    private String fileName;
    private String sendTo;
    /**
     * One of the source codes above, passed on to FileXLS.
     */
    private int from;
    private int shareWay;
    /**
     * Chooses between the export formats (XLS, CSV) and the backup formats (SQLITE, STRING) in the
     * format list, the file creation and the preference key; only setFileExcel assigns it, setting
     * it to true.
     */
    private boolean isFileToExport;

    /**
     * Views of the open share dialog, assigned in showDialogShare and reused by updateFileFormat
     * and showDialogShareList to refresh it.
     */
    private TextView textFileName;
    private TextView spinnerFormat;
    private TextView spinnerSendTo;
    private ImageView imageFormat;
    private ImageView imageShare;

    /**
     * The context must be an Activity, since it is cast here and used to start screens and set
     * their transitions.
     */
    public FileShare(Context context) {

        this.context = context;
        this.activity = (Activity) context;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.customDialog = new CustomDialog(context);
        this.preferences = functions.getSharedPreferences();

        // Restores the destination last picked in showDialogShareList; on first use it defaults to
        // the device.
        this.sendTo = preferences.getString("share_send_to", context.getString(R.string.device));
        this.shareWay = preferences.getInt("share_way", SHARE_DEVICE);
        this.fileManager = new FileManager(context);
        this.folderDocuments = fileManager.getFolderDocuments();
        this.folderTemporary = fileManager.getFolderTemporary();
        this.analytics = new SetAnalytics(context);

        // A stored label of "Gmail" is shown as the email label instead.
        if (sendTo.equals("Gmail")) {
            sendTo = context.getString(R.string.email);
        }
    }

    /**
     * Writes the title, a blank line, a header row and one line per listCSV row, every cell in
     * double quotes followed by a comma, so each line ends with a trailing comma. Returns true
     * unless an IOException occurs, in which case a dialog names the file and false is returned.
     */
    private boolean createFileCSV() {

        try {

            // Deleting first lets createNewFile succeed; if the old file could not be removed,
            // createNewFile returns false, nothing is written and the method still returns true.
            fileTemporary.delete();

            if (fileTemporary.createNewFile()) {

                FileOutputStream fileOutputStream = new FileOutputStream(fileTemporary);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));

                outputWriter.append(title).append("\r\n").append("\r\n");

                // Headers are quoted, but quotes inside them are not doubled the way cell values
                // are.
                for (String header : listHeaders) {
                    outputWriter.append("\"" + header + "\"").append(',');
                }
                outputWriter.append("\r\n");

                for (int i = 0; i < listCSV.size(); i++) {

                    for (String value : listCSV.get(i)) {
                        // Inner quotes are doubled, so a value He said "hi" becomes "He said
                        // ""hi""",. A null cell is written as the text null by String.valueOf.
                        outputWriter.append("\"" + String.valueOf(value).replace("\"", "\"\"") + "\"").append(',');
                    }

                    outputWriter.append("\r\n");
                }

                outputWriter.flush();
                outputWriter.close();

                fileOutputStream.close();
            }

            return true;

        } catch (IOException ex) {

            customDialog.showDialog(R.string.message_attention_21, fileName
                    , R.layout.dialog_attention);

            return false;
        }
    }

    // Writes each table as a "[table=columns]" line, its rows separated by ';' and a closing "[end]" line.
    private boolean createFileString() {

        Log.i(TAG, "createFileString()");

        try {

            // As in the CSV writer, a file that cannot be recreated is left as it is and true is
            // still returned.
            fileTemporary.delete();

            if (fileTemporary.createNewFile()) {

                FileOutputStream fileOutputStream = new FileOutputStream(fileTemporary);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream, Charset.forName("UTF-8"));

                // Fixed table list and order; each table becomes one block in the file.
                List<String> listTables = new ArrayList<>();
                listTables.add("table_accounts");
                listTables.add("table_automatics");
                listTables.add("table_budgets");
                listTables.add("table_cardviews");
                listTables.add("table_categories");
                listTables.add("table_currencies");
                listTables.add("table_movements");
                listTables.add("table_preferences");
                listTables.add("table_records");

                for (int i = 0; i < listTables.size(); i++) {

                    String table = listTables.get(i);

                    Log.i(TAG, "[" + table + "]");

                    StringBuilder sql = new StringBuilder();
                    sql.append("SELECT * FROM ").append(table);

                    // Only these four tables get a defined row order; the others come in whatever
                    // order the query returns.
                    if (table.equals("table_accounts")) {
                        sql.append(" ORDER BY account");
                    }

                    if (table.equals("table_categories")) {
                        sql.append(" ORDER BY category");
                    }

                    if (table.equals("table_currencies")) {
                        sql.append(" ORDER BY iso_code");
                    }

                    if (table.equals("table_movements")) {
                        sql.append(" ORDER BY date_idx");
                    }

                    Cursor cursor = database.getCursor(sql.toString());

                    // The column list is read from the same cursor, so it matches the cell order
                    // getLine writes for each row.
                    outputWriter.append("[").append(table).append("=").append(getColumnNames(cursor)).append("]").append("\r\n");

                    // An empty table still yields its header and end lines.
                    if (cursor.moveToFirst()) {

                        do {
                            outputWriter.append(getLine(cursor));
                            outputWriter.append("\r\n");

                        } while (cursor.moveToNext());
                    }

                    outputWriter.append("[end]");
                    outputWriter.append("\r\n").append("\r\n");

                    cursor.close();
                }

                outputWriter.flush();
                outputWriter.close();

                fileOutputStream.close();
            }

            return true;

        } catch (IOException ex) {

            customDialog.showDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);

            return false;
        }
    }

    /**
     * Joins the cursor's column names with ';'. It needs at least one column, because the last
     * separator is cut off with length - 1.
     */
    private String getColumnNames(Cursor cursor) {

        StringBuilder columnNames = new StringBuilder();

        for (int i = 0; i < cursor.getColumnCount(); i++) {
            columnNames.append(cursor.getColumnName(i)).append(";");
        }

        return columnNames.substring(0, columnNames.length() - 1);
    }

    /**
     * Builds the timestamp used in file names: year, then month (Calendar months start at 0, hence
     * + 1), day, hour, minute and second, each but the year passed through doubleDigit.
     * Calendar.HOUR is the 12-hour field (0 to 11), so 15:04:09 contributes hour 3 rather than 15.
     */
    private String getDateTimeName() {

        Calendar calendar = Calendar.getInstance();

        StringBuilder dateTime = new StringBuilder();
        dateTime.append(calendar.get(Calendar.YEAR));
        dateTime.append(functions.doubleDigit(calendar.get(Calendar.MONTH) + 1));
        dateTime.append(functions.doubleDigit(calendar.get(Calendar.DAY_OF_MONTH)));
        dateTime.append(functions.doubleDigit(calendar.get(Calendar.HOUR)));
        dateTime.append(functions.doubleDigit(calendar.get(Calendar.MINUTE)));
        dateTime.append(functions.doubleDigit(calendar.get(Calendar.SECOND)));

        return dateTime.toString();
    }

    private String getHeader(int information) {
        return functions.getHeader(information);
    }

    /**
     * Eight headers in the cell order getListCSV builds: index (blank header), date, time,
     * account, category, income, expense, description.
     */
    private List<String> getHeaders() {

        List<String> listHeaders = new ArrayList<>();
        listHeaders.add("");
        listHeaders.add(getHeader(R.string.add_date));
        listHeaders.add(getHeader(R.string.add_time));
        listHeaders.add(getHeader(R.string.add_account));
        listHeaders.add(getHeader(R.string.add_category));
        listHeaders.add(getHeader(R.string.add_income));
        listHeaders.add(getHeader(R.string.add_expense));
        listHeaders.add(getHeader(R.string.add_description));

        return listHeaders;
    }

    /**
     * Turns the current row into cells joined by ';'. Semicolons inside a value become spaces and
     * apostrophes become '*', so the separator stays unambiguous. A row with values 3, Food;
     * snacks and Tom's is written as 3;Food  snacks;Tom*s. SQL NULL arrives as null and is
     * appended as the text null.
     */
    private String getLine(Cursor cursor) {

        StringBuilder line = new StringBuilder();

        for (int i = 0; i < cursor.getColumnCount(); i++) {

            String value = cursor.getString(i);

            // Float columns are re-read with getDouble and written with Java's double formatting.
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                value = String.valueOf(cursor.getDouble(i));
            }

            if (value != null && !value.isEmpty()) {

                if (value.contains(";")) {
                    value = value.replaceAll(";", " ");
                }

                if (value.contains("'")) {
                    value = value.replaceAll("'", "*");
                }
            }

            line.append(value).append(";");
        }

        return line.substring(0, line.length() - 1);
    }

    /**
     * Builds one string row per cursor row, numbered from 1, with the amount formatted by
     * Currency. The amount goes in the income cell (index 5) when sign is "+" and in the expense
     * cell (index 6) otherwise, so a row with sign "-" has cell 5 empty and cell 6 holding the
     * amount. It starts from the first row itself and leaves the cursor past the last row.
     */
    private List<String[]> getListCSV(Cursor cursor) {

        Currency currency = new Currency(context);

        List<String[]> listCSV = new ArrayList<>();

        try {

            if (cursor.moveToFirst()) {

                int idx = 1;

                do {

                    String sign = database.getString(cursor, "sign");
                    String amount = currency.format(database.getDouble(cursor, "amount"));

                    String[] values = {
                            String.valueOf(idx)
                            , database.getString(cursor, "date")
                            , database.getString(cursor, "time")
                            , database.getString(cursor, "account")
                            , database.getString(cursor, "category")
                            , ""
                            , ""
                            , database.getString(cursor, "detail")
                    };

                    if (sign.equals("+")) {
                        values[5] = amount;
                    } else {
                        values[6] = amount;
                    }

                    listCSV.add(values);

                    idx++;

                } while (cursor.moveToNext());
            }

        } catch (StaleDataException | IllegalStateException exception) {

            customDialog.showDialog(R.string.message_error_try_again, exception.getMessage()
                    , R.layout.dialog_attention);

            Log.i(TAG, "error: " + exception.getMessage());
        }

        return listCSV;
    }

    /**
     * Same walk as getListCSV, but keeps amounts as numbers in ModelExport, with 0 on the unused
     * income or expense side.
     */
    private List<ModelExport> getListExport(Cursor cursor) {

        List<ModelExport> listExport = new ArrayList<>();

        try {

            // The starting position is restored afterwards so the caller's cursor is left where it
            // was, unless an exception skips the restore.
            int position = cursor.getPosition();

            if (cursor.moveToFirst()) {

                int idx = 1;

                do {

                    String date = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String sign = database.getString(cursor, "sign");
                    double amount = database.getDouble(cursor, "amount");
                    String detail = database.getString(cursor, "detail");

                    double income = 0f;
                    double expense = 0f;

                    if (sign.equals("+")) {
                        income = amount;
                    } else {
                        expense = amount;
                    }

                    listExport.add(new ModelExport(idx, date, time, account, category
                            , detail, income, expense));

                    idx++;

                } while (cursor.moveToNext());
            }

            cursor.moveToPosition(position);

        } catch (StaleDataException | IllegalStateException exception) {

            customDialog.showDialog(R.string.message_error_try_again, exception.getMessage()
                    , R.layout.dialog_attention);

            Log.i(TAG, "error: " + exception.getMessage());
        }

        return listExport;
    }

    /**
     * Maps shareWay to the large icon shown in the share dialog; the others position (4) gets the
     * question icon.
     */
    private int getShareResource() {

        int resource;

        switch (shareWay) {

            case SHARE_MAIL:
                resource = R.drawable.email_big;
                break;

            case SHARE_DROPBOX:
                resource = R.drawable.dropbox;
                break;

            case SHARE_DRIVE:
                resource = R.drawable.drive;
                break;

            case SHARE_DEVICE:
                resource = R.drawable.cellphone;
                break;

            default:
                resource = R.drawable.icon_question;
                break;
        }

        return resource;
    }

    /**
     * Persists the current choices. The format goes under share_format for exports, which the
     * public setters read back, or under backup_format otherwise.
     */
    private void saveChanges() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("share_file_name", fileName);
        editor.putString("share_send_to", sendTo);
        editor.putInt("share_way", shareWay);

        if (isFileToExport) {
            editor.putString("share_format", format);
        } else {
            editor.putString("backup_format", format);
        }

        editor.apply();
    }

    /**
     * Copies the written temporary file to the documents folder and shows the target path in
     * either an information or an attention dialog.
     */
    private void saveTempFile() {

        analytics.setTracker("cellphone", "export_file_to");

        boolean result = fileManager.copyFile(fileTemporary, fileDocument);

        if (result) {

            customDialog.showDialog(R.string.message_information_04,
                    fileDocument.toString(), R.layout.dialog_information);

        } else {

            customDialog.showDialog(R.string.message_attention_21,
                    fileDocument.toString(), R.layout.dialog_attention);
        }
    }

    /**
     * Dispatches the already written file by shareWay; position 4 and any unknown value open the
     * app chooser with the file name only.
     */
    private void sendFile() {

        switch (shareWay) {

            case SHARE_DEVICE:
                saveTempFile();
                break;

            case SHARE_MAIL:
                sendMailByServer();
                break;

            case SHARE_DROPBOX:
                uploadToDropbox();
                break;

            case SHARE_DRIVE:
                uploadToDrive();
                break;

            default:
                new AppChooser(context).open(fileName);
                break;
        }
    }

    /**
     * Opens the server screen with the temporary file's absolute path, so that file must still
     * exist when that screen runs.
     */
    private void sendMailByServer() {

        analytics.setTracker("mail_server", "export_file_to");

        Intent iServer = new Intent(context, ServerApi.class);
        iServer.putExtra("server_action", 5);
        iServer.putExtra("server_file_path", fileTemporary.getAbsolutePath());
        context.startActivity(iServer);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Points both files at fileName in their folders and marks the state as an export; it must run
     * again after fileName changes. The stored mime type is the Excel one whichever export format
     * is chosen.
     */
    private void setFileExcel() {

        fileDocument = new File(folderDocuments, fileName);
        fileTemporary = new File(folderTemporary, fileName);
        isFileToExport = true;

        preferences.edit().putString("file_mime_type", "application/vnd.ms-excel").apply();
    }

    /**
     * Offers XLS and CSV for exports, or SQLITE and STRING otherwise; a tap applies the choice
     * through updateFileFormat.
     */
    private void showDialogFormats() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<ModelImageText> listFormats = new ArrayList<>();

        if (isFileToExport) {

            listFormats.add(new ModelImageText("XLS", R.drawable.file_xls));
            listFormats.add(new ModelImageText("CSV", R.drawable.file_csv));

        } else {

            listFormats.add(new ModelImageText("SQLITE", R.drawable.database));
            listFormats.add(new ModelImageText("STRING", R.drawable.file_string));
        }

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context,
                functions.isTablet(), listFormats, false));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            ModelImageText item = listFormats.get(position);
            updateFileFormat(item.getText(), item.getResource());

            dialog.dismiss();
        });
    }

    /**
     * Shown to unlicensed users after the file has been written. Watching the rewarded video to
     * the end calls sendFile, while the benefits text opens the purchase screen instead.
     */
    private void showDialogLicenseRequired() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_license_require, false);
        customDialog.setTextDialog(R.id.textMessage1);
        customDialog.setTextDialog(R.id.textMessage2);

        TextView textBenefits = customDialog.setTextAccent(R.id.textBenefits);

        // The video option starts disabled, showing a progress message while the ad is requested.
        TextView textWatchVideo = customDialog.setTextDialog(R.id.textWatchVideo);
        textWatchVideo.setText(R.string.message_progress_07);
        textWatchVideo.setEnabled(false);

        // Only an earned reward sends the file; otherwise an information dialog is shown.
        RewardedManager rewardedManager = new RewardedManager(context, isEarned -> {
            if (isEarned) {
                sendFile();
            } else {
                customDialog.showDialog(R.string.rewarded_not_seen_2, ""
                        , R.layout.dialog_information);
            }
        });

        rewardedManager.requestRewardedAd(R.string.id_rewarded_export_file,
                textWatchVideo, textBenefits.getCurrentTextColor());

        textBenefits.setOnClickListener(view -> {

            dialog.dismiss();

            Intent activityLicense = new Intent(context, ActivityLicensePurchase.class);
            activity.startActivity(activityLicense);
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });

        textWatchVideo.setOnClickListener(view -> {
            dialog.dismiss();
            rewardedManager.showRewardedAd();
        });

        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Opens the main dialog with the current file name, format and destination, and stores its
     * views in fields for later refreshes.
     */
    private void showDialogShare() {

        // Stays 0 for any format other than these four.
        int resFormat = 0;

        if (format.equals("XLS")) {
            resFormat = R.drawable.file_xls;
        }

        if (format.equals("CSV")) {
            resFormat = R.drawable.file_csv;
        }

        if (format.equals("SQLITE")) {
            resFormat = R.drawable.database;
        }

        if (format.equals("STRING")) {
            resFormat = R.drawable.file_string;
        }

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_share, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);

        textFileName = dialog.findViewById(R.id.textFileName);
        spinnerSendTo = customDialog.setSpinnerDialog(R.id.spinnerSendTo);
        spinnerFormat = customDialog.setSpinnerDialog(R.id.spinnerFormat);
        imageFormat = dialog.findViewById(R.id.imageFile);
        imageShare = dialog.findViewById(R.id.imageShare);

        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        spinnerSendTo.setText(sendTo);
        spinnerFormat.setText(format);
        textFileName.setText(fileName);
        imageFormat.setImageResource(resFormat);
        imageShare.setImageResource(getShareResource());

        spinnerSendTo.setOnClickListener(view -> showDialogShareList());

        imageFormat.setOnClickListener(view -> showDialogFormats());

        spinnerFormat.setOnClickListener(view -> showDialogFormats());

        imageShare.setOnClickListener(view -> showDialogShareList());

        // The file is written only when Send is pressed, in the format chosen at that moment. The
        // license is checked only if writing succeeded, and the dialog closes in every case.
        buttonSend.setOnClickListener(view -> {

            if (wasFileCreated()) {

                PurchaseManager purchaseManager = new PurchaseManager(context);

                if (purchaseManager.isLicensed()) {
                    sendFile();
                } else {
                    showDialogLicenseRequired();
                }
            }

            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Lists destinations in the order of the SHARE_ constants, with others last.
     */
    private void showDialogShareList() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        List<ModelImageText> listShare = new ArrayList<>();
        listShare.add(new ModelImageText(context.getString(R.string.device), R.drawable.cellphone_medium));
        listShare.add(new ModelImageText(context.getString(R.string.email), R.drawable.email_medium));
        listShare.add(new ModelImageText(context.getString(R.string.dropbox), R.drawable.dropbox_medium));
        listShare.add(new ModelImageText(context.getString(R.string.drive), R.drawable.drive_medium));
        listShare.add(new ModelImageText(context.getString(R.string.others), R.drawable.question_medium));

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context,
                functions.isTablet(), listShare, false));
        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            // The tapped position becomes shareWay and its label becomes sendTo; both are saved at
            // once, so the next instance starts with them.
            shareWay = position;

            ModelImageText item = listShare.get(position);

            imageShare.setImageResource(item.getResource());

            sendTo = item.getText();
            spinnerSendTo.setText(sendTo);

            saveChanges();

            dialog.dismiss();
        });
    }

    /**
     * Applies a new format to the file name. For exports only the text after the last '.' is
     * replaced, so report_X.xls becomes report_X.csv; a name without a '.' would become just csv.
     * Backups are always named database. plus the format, for example database.sqlite.
     */
    private void updateFileFormat(String format, int resource) {

        this.format = format;

        if (isFileToExport) {
            fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + this.format.toLowerCase();
            // setFileExcel rebuilds both File objects from the new name.
            setFileExcel();
        } else {
            fileName = "database." + this.format.toLowerCase();
            fileDocument = new File(folderDocuments, fileName);
            fileTemporary = new File(folderTemporary, fileName);
        }

        textFileName.setText(fileName);
        spinnerFormat.setText(this.format);
        imageFormat.setImageResource(resource);

        saveChanges();
    }

    /**
     * Starts the Drive screen with the temporary file's name and path and the upload action.
     */
    private void uploadToDrive() {

        analytics.setTracker("google_drive", "export_file_to");

        Intent iDrive = new Intent(activity, DriveV3.class);
        iDrive.putExtra("file_drive", fileTemporary.getName());
        iDrive.putExtra("file_path", fileTemporary.getAbsolutePath());
        iDrive.putExtra("drive_action", UPLOAD_FILE);
        context.startActivity(iDrive);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Hands the temporary file to the Dropbox helper for upload.
     */
    private void uploadToDropbox() {

        analytics.setTracker("dropbox", "export_file_to");

        DropboxV2 dropbox = new DropboxV2(context);
        dropbox.startUploadFile(fileTemporary);
    }

    /**
     * Writes the file the chosen format needs and reports whether sending may go on; each failure
     * shows its own dialog and returns false.
     */
    private boolean wasFileCreated() {

        if (isFileToExport) {

            // canWrite is false for a folder that does not exist, so this check also stops the
            // export when the documents folder is missing.
            if (!folderDocuments.canWrite()) {

                String message = context.getString(R.string.message_information_18);
                customDialog.showDialog(R.string.message_attention_07, message
                        , R.layout.dialog_attention);

                return false;

            } else {

                if (!folderDocuments.exists()) {

                    boolean flag = folderDocuments.mkdir();

                    if (!flag) {

                        customDialog.showDialog(R.string.message_attention_05,
                                folderDocuments.getAbsolutePath(), R.layout.dialog_attention);

                        return false;
                    }
                }

                if (!folderTemporary.exists()) {

                    boolean flag = folderTemporary.mkdir();

                    if (!flag) {

                        customDialog.showDialog(R.string.message_attention_05,
                                folderTemporary.getAbsolutePath(), R.layout.dialog_attention);

                        return false;
                    }
                }

                // XLS is built from listExport and the source code in from, CSV from listCSV; both
                // write to fileTemporary.
                if (format.equals("XLS")) {

                    FileXLS excelFile = new FileXLS(context, title, subtitle, listExport, listHeaders);

                    return excelFile.create(fileTemporary, from);
                }

                if (format.equals("CSV")) {

                    return createFileCSV();
                }

            }

        } else {

            if (format.equals("STRING")) {
                return createFileString();
            }
        }

        // A format with nothing to write here, such as SQLITE, counts as ready.
        return true;
    }

    /**
     * Exports agenda detail rows straight from a cursor. Both row lists are read from it, and
     * getListExport restores the cursor's position before getListCSV walks it again.
     */
    public void setFileExcelAgendaDetail1(String subtitle, Cursor cursor) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_agenda) + " (" + context.getString(R.string.detail) + ")";
        this.subtitle = subtitle;
        // The extension follows the saved format, so XLS gives the localized list word, an
        // underscore, the timestamp and .xls.
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = getListExport(cursor);
        this.listCSV = getListCSV(cursor);

        analytics.setTracker("file_from_agenda_detail_1", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * Same as the cursor variant, but with rows the caller has already built, and tracked under
     * its own analytics label.
     */
    public void setFileExcelAgendaDetail2(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_agenda) + " (" + context.getString(R.string.detail) + ")";
        this.subtitle = subtitle;
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_agenda_detail_2", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * Agenda month export with four columns (day, income, expense, balance) and no blank index
     * header.
     */
    public void setFileExcelFromAgenda(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = AGENDA;
        this.title = context.getString(R.string.title_agenda);
        this.subtitle = subtitle;
        this.fileName = context.getString(R.string.month) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = new ArrayList<>(Arrays.asList(getHeader(R.string.day)
                , getHeader(R.string.add_income), getHeader(R.string.add_expense)
                , getHeader(R.string.add_balance)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_agenda", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * Movement list export from a cursor. subtitle is not assigned, so it stays empty on a fresh
     * instance or keeps the value from an earlier agenda export on the same instance.
     */
    public void setFileExcelFromMovementList(Cursor cursor) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = MOVEMENT_LIST;
        this.title = context.getString(R.string.title_movement_list);
        this.fileName = context.getString(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = getHeaders();
        this.listExport = getListExport(cursor);
        this.listCSV = getListCSV(cursor);

        analytics.setTracker("file_from_list", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * Category report with three columns: blank index header, category and amount; subtitle is
     * left as it is.
     */
    public void setFileExcelFromReportByCategory(String title, List<String[]> listCSV, List<ModelExport> listExport) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = REPORT_BY_CATEGORY;
        this.title = title;
        this.fileName = context.getString(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_category)
                , getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_reports_by_category", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * A daily value of 0 switches to the per-day layout. The period header becomes category and a
     * description column is added, giving blank, category, income, expense, description, with
     * source REPORT_BY_DATE_DAY. Any other value keeps blank, period, income, expense and
     * REPORT_BY_DATE.
     */
    public void setFileExcelFromReportByDate(String title, int daily
            , List<String[]> listCSV, List<ModelExport> listExport) {

        List<String> listHeaders = new ArrayList<>(Arrays.asList("", getHeader(R.string.add_period)
                , getHeader(R.string.add_income), getHeader(R.string.add_expense)));

        if (daily == 0) {
            listHeaders.set(1, getHeader(R.string.add_category));
            listHeaders.add(getHeader(R.string.add_description));
            from = REPORT_BY_DATE_DAY;
        } else {
            from = REPORT_BY_DATE;
        }

        this.format = preferences.getString("share_format", "XLS");
        this.title = title;
        this.fileName = context.getString(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = listHeaders;
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_reports_by_date", "export_file_category");

        setFileExcel();
        showDialogShare();
    }

    /**
     * Trend export with period, category and amount headers and no blank leading column; subtitle
     * is left as it is.
     */
    public void setFileExcelFromTrends(String title, List<String[]> listCSV, List<ModelExport> listExport) {

        this.format = preferences.getString("share_format", "XLS");
        this.from = TRENDS_BY_CATEGORY;
        this.title = title;
        this.fileName = context.getString(R.string.trend) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = new ArrayList<>(Arrays.asList(getHeader(R.string.add_period)
                , getHeader(R.string.add_category), getHeader(R.string.add_amount)));
        this.listExport = listExport;
        this.listCSV = listCSV;

        analytics.setTracker("file_from_trends", "export_file_category");

        setFileExcel();
        showDialogShare();
    }
}
