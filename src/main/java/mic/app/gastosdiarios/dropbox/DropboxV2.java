/*
 * Runs one Dropbox operation per call: uploading a document, uploading a manual or automatic
 * backup, downloading a backup, or listing the backups, all under the remote folder "/" +
 * folderAppName + "/". Each start method fills the action, file and fileName fields and then calls
 * start. If a token is stored, a client is built, a progress dialog is shown, and the job runs on
 * a worker thread. Otherwise the request is saved in preferences and ActivityDropboxLogin is
 * opened. The worker reports back through the message, errorOccurred and listFiles fields, which a
 * callback posted to the main thread reads to update the dialog. Listing the backups also deletes
 * surplus automatic backups.
 */
package mic.app.gastosdiarios.dropbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dialogs.DialogBackups;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

public class DropboxV2 {
    private static final String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    /**
     * Action codes, used only to dispatch the job in executeOnBackground and to choose dialog
     * texts.
     */
    private static final int UPLOAD_DOCUMENT = 1;
    private static final int UPLOAD_BACKUP = 2;
    private static final int DOWNLOAD_BACKUP = 3;
    private static final int UPLOAD_AUTOMATIC_BACKUP = 5;
    private static final int GET_BACKUPS_LIST = 4;
    public static final int FOLDER_V2 = 0;
    public static final int FOLDER_V3 = 1;
    public static final int FOLDER_IOS = 3;

    private final Context context;
    private final Functions functions;
    private final BackupManager backupManager;
    private final SharedPreferences preferences;
    private final String folderAppName;
    private Dialog dlgProgress;
    private ProgressBar progressAction;
    private TextView textMessage;
    private TextView textFileName;
    private Button buttonClose;
    /**
     * Built by executeOnBackground; stays null when no token is stored, in which case no job runs.
     */
    private DbxClientV2 client;
    /**
     * Local source for uploads and local destination for a download; a downloaded file is later
     * copied over the database by restore.
     */
    private File file;
    private String fileName;
    /**
     * Result text shown when a job ends; each job replaces it on success, and the error handler
     * replaces it on failure.
     */
    private String message;
    /**
     * Written by the worker thread and read by the main-thread callback that the worker posts
     * afterwards.
     */
    private boolean errorOccurred = false;
    private int action;
    private final List<ModelFileBackup> listFiles = new ArrayList<>();

    public DropboxV2(Context context) {
        this.context = context;
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
        this.backupManager = new BackupManager(context);
        this.message = context.getString(R.string.message_drive_01);
        // The remote folder name defaults to the app name unless "dropbox_folder_name" is set.
        this.folderAppName = preferences.getString("dropbox_folder_name", context.getString(R.string.app_name));
    }

    public void startUploadFile(File file) {
        this.action = UPLOAD_DOCUMENT;
        this.file = file;
        this.fileName = file.getName();
        start();
    }

    public void startDownloadBackup(File fileContainer) {
        this.action = DOWNLOAD_BACKUP;
        this.file = fileContainer;
        this.fileName = file.getName();
        start();
    }

    public void startUploadBackup(File fileContainer, boolean isAutomatic) {
        this.file = fileContainer;
        this.action = isAutomatic ? UPLOAD_AUTOMATIC_BACKUP : UPLOAD_BACKUP;
        // Manual backups are always stored remotely as "database.sqlite", so each one overwrites
        // the previous manual backup; automatic backups keep their container file name.
        this.fileName = isAutomatic ? fileContainer.getName() : "database.sqlite";
        start();
    }

    public void requestBackupList() {
        this.action = GET_BACKUPS_LIST;
        start();
    }

    /**
     * Relaxes the thread policy so that network calls made on this thread, such as getEmail in
     * showDialogBackups, are allowed.
     */
    private void start() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (isLogged()) {
            executeOnBackground();
            logMessage("Dropbox: app is linked.");
        } else {
            // Stores the pending action and file names in preferences before opening the login
            // screen.
            startActivityLogin(context, action, file, fileName);
            logMessage("Dropbox: app isn't linked, open the ActivityLogin.");
        }
    }

    /**
     * The dialog is created here, on the calling thread, before the worker starts, so its views
     * are already set when the posted callback uses them.
     */
    private void executeOnBackground() {
        client = getClient();
        showDialogConnection();

        Executors.newSingleThreadExecutor().execute(() -> {
            if (client != null) {
                try {
                    switch (action) {
                        case UPLOAD_DOCUMENT:
                            uploadDocument();
                            break;
                        case UPLOAD_BACKUP:
                            uploadBackup();
                            break;
                        case DOWNLOAD_BACKUP:
                            downloadBackup();
                            break;
                        case GET_BACKUPS_LIST:
                            getBackups();
                            break;
                        case UPLOAD_AUTOMATIC_BACKUP:
                            logMessage("automatic backup");
                            uploadBackup();
                            break;
                    }
                } catch (DbxException | IOException e) {
                    String errorMessage = e.getMessage();
                    errorOccurred = true;

                    // A "not_found" error, for example a missing folder or file, is replaced by
                    // the app's own "no backups" text.
                    if(errorMessage != null && errorMessage.contains("not_found")) {
                        errorMessage = context.getString(R.string.message_dropbox_05);
                    }

                    message = context.getString(R.string.message_error_try_again) + "\n\n" + errorMessage;

                    // Token errors remove the stored token, so the next start opens the login
                    // screen again.
                    if (message.contains("token is malformed")) clearKeyToken();
                    if (message.contains("oauth2-access-token")) clearKeyToken();
                    // An invalid token replaces the whole message with one that points the user to
                    // the Dropbox entry in the settings.
                    if (message.contains("invalid_access_token")) {
                        this.message = context.getString(R.string.message_dropbox_03) + "\n\n" + context.getString(R.string.title_settings) + "-" + context.getString(R.string.dropbox);
                    }

                    logMessage("Error: " + e.getMessage());
                }
            }

            // Views may be touched only on the main thread, so the result is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                textMessage.setText(message);
                progressAction.setVisibility(View.GONE);

                // Automatic backups run quietly: on success the dialog closes by itself, and on
                // error it stays open with the close button hidden (the dialog can still be
                // cancelled).
                if(action == UPLOAD_AUTOMATIC_BACKUP) {
                    if(!errorOccurred) {
                        dlgProgress.dismiss();
                    }

                } else {
                    buttonClose.setVisibility(View.VISIBLE);

                    // The backup picker opens only when entries were found; otherwise the "no
                    // backups" message set by getBackups stays on screen.
                    if (action == GET_BACKUPS_LIST && !listFiles.isEmpty()) {
                        showDialogBackups();
                    }

                    // After a successful download the user must confirm before the local database
                    // is overwritten.
                    if (action == DOWNLOAD_BACKUP && !errorOccurred) {
                        showDialogConfirmRestore();
                    }
                }
            });
        });
    }

    /**
     * Uploads with OVERWRITE, so an existing remote file with the same name is replaced.
     */
    private void uploadDocument() throws DbxException, IOException {
        logMessage("uploadDocument(): " + fileName);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            String addressFolderDropbox = "/" + folderAppName + "/" + fileName;
            client.files().uploadBuilder(addressFolderDropbox)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

            this.message = context.getString(R.string.message_file_uploaded) + "\n\n" + fileName;
        }
    }

    private void uploadBackup() throws DbxException, IOException {
        logMessage("uploadBackup(): " + fileName);
        try (FileInputStream inputStream = new FileInputStream(file)) {
            String addressFolderDropbox = "/" + folderAppName + "/" + fileName;
            client.files().uploadBuilder(addressFolderDropbox)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);
            // Lists the folder after the upload so that cleanBackupFolder can trim old automatic
            // backups.
            setListFiles();

            this.message = context.getString(R.string.message_file_uploaded) + "\n\n" + fileName;
            backupManager.saveBackupDate(3);

        }
    }

    /**
     * If the remote file is absent, getMetadata throws, and the "not_found" branch of the handler
     * reports it.
     */
    private void downloadBackup() throws DbxException, IOException {
        logMessage("downloadBackup(): " + fileName);
        String addressFolder = "/" + folderAppName + "/" + fileName;
        Metadata metadata = client.files().getMetadata(addressFolder);

        if (metadata != null) {
            // FileOutputStream truncates the local file, so the download fully replaces its
            // contents.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                client.files().download(metadata.getPathLower()).download(outputStream);
            }

            this.message = context.getString(R.string.message_file_downloaded) + "\n\n" + fileName;
        }
    }

    private void getBackups() throws DbxException {
        logMessage("getBackups()");
        setListFiles();

        if (listFiles.isEmpty()) {
            this.message = context.getString(R.string.message_dropbox_05);
        }
    }

    /**
     * Errors are only logged, not thrown, so cleanBackupFolder keeps going and still drops the
     * entry from listFiles.
     */
    private void deleteFile(String fileName) {
        logMessage("deleteFile(): " + fileName);

        try {
            String addressFolder = "/" + folderAppName + "/" + fileName;
            Metadata metadata = client.files().getMetadata(addressFolder);
            client.files().deleteV2(metadata.getPathLower());
            logMessage("The file: " + fileName + " was successfully deleted!");

        } catch (DbxException e) {
            logMessage("error: " + e.getMessage());
        }
    }

    /**
     * Copies the downloaded container over the app's "database" file and shows the outcome in the
     * progress dialog that is still open.
     */
    private void restore(File fileContainer) {
        logMessage("restore(): " + fileName);
        BackupManager backupManager = new BackupManager(context);
        boolean success = backupManager.copyFile(fileContainer, new File(context.getDatabasePath("database").toString()));

        if (success) {
            textMessage.setText(R.string.message_information_02);
            textFileName.setText(fileName);
            textFileName.setVisibility(View.VISIBLE);
        } else {
            textMessage.setText(R.string.message_attention_04);
        }
    }

    /**
     * Initial dialog text: uploads get message_dropbox_01, downloads get message_dropbox_02, and
     * listing gets message_progress_07.
     */
    private int getMessageConnection() {
        if (action == UPLOAD_DOCUMENT || action == UPLOAD_BACKUP || action == UPLOAD_AUTOMATIC_BACKUP) {
            return R.string.message_dropbox_01;
        } else if (action == DOWNLOAD_BACKUP) {
            return R.string.message_dropbox_02;
        }

        return R.string.message_progress_07;
    }

    /**
     * Checks only that a token is present; an expired or revoked token is detected only when a
     * request fails.
     */
    private boolean isLogged() {
        return preferences.getString(ACCESS_TOKEN, null) != null;
    }

    /**
     * Adds only names ending in .db, .sqlite or .string. A name with no dot gets the whole name as
     * its extension, so "notes" is skipped.
     */
    private void setListFiles() throws DbxException {
        String addressFolderDropbox = "/" + folderAppName + "/";
        ListFolderResult listFolderResult = client.files().listFolder(addressFolderDropbox);
        List<Metadata> listMetadata = listFolderResult.getEntries();

        for (Metadata metadata : listMetadata) {
            String fileNameInList = metadata.getName();
            String format = getExtension(fileNameInList);
            String type = getFileType(fileNameInList);
            String date = getFileDate(fileNameInList);

            if (format.equals("db") || format.equals("sqlite") || format.equals("string")) {
                listFiles.add(new ModelFileBackup(fileNameInList, date, type, 0));
            }
        }

        cleanBackupFolder();
    }

    // Keeps the newest eight entries and deletes older automatic backups.
    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");
        sortListFiles();

        // Entries are sorted newest first, so index 8 and above means outside the newest eight.
        // After a removal, i-- makes the element that shifted into slot i get checked: with ten
        // entries, if index 8 is removed, the old index 9 is checked next as index 8.
        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup modelFileBackup = listFiles.get(i);

            if (i > 7 && modelFileBackup.getFileFormat().equals(context.getString(R.string.automatic))) {
                deleteFile(modelFileBackup.getFileName());
                listFiles.remove(i);
                i--;
            }
        }
    }

    /**
     * Dates are compared as text, ignoring case, and the order is then reversed to run newest
     * first. Entries with an empty date compare lowest, so they end up last.
     */
    private void sortListFiles() {
        Collections.sort(listFiles, (a, b) ->
                a.getFileDate().compareToIgnoreCase(b.getFileDate()));
        Collections.reverse(listFiles);
    }

    /**
     * A date is taken only from names of 22 characters ending in .db or 26 characters ending in
     * .sqlite, as characters 9 to 18. Any other name gets "".
     */
    private String getFileDate(String fileName) {
        String fileDate = "";

        if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
            fileDate = fileName.substring(9, 19);
        } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
            fileDate = fileName.substring(9, 19);
        }
        return fileDate;
    }

    /**
     * "database.sqlite" is labelled as the user's sqlite backup, and a 26-character .sqlite name
     * as automatic; any other name is used as its own type.
     */
    private String getFileType(String fileName) {
        String type = fileName;

        if (type != null) {
            if (fileName.equals("database.sqlite")) {
                type = context.getString(R.string.user) + " sqlite";
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                type = context.getString(R.string.automatic);
            }
        }

        return type;
    }

    /**
     * Returns the text after the last dot, or the whole name when there is no dot (lastIndexOf
     * gives -1, so the substring starts at 0).
     */
    private String getExtension(String filename) {
        return filename.substring(filename.lastIndexOf(".") + 1, filename.length());
    }

    /**
     * When "dropbox_host" is non-empty, requests go through DropboxHostRequestor with that host;
     * otherwise the default requestor is used. Returns null without a token.
     */
    private DbxClientV2 getClient() {
        DbxClientV2 client = null;
        String accessToken = preferences.getString(ACCESS_TOKEN, null);
        String host = preferences.getString("dropbox_host", "");
        DbxRequestConfig config = host.isEmpty() ? new DbxRequestConfig("dropbox")
                : DbxRequestConfig.newBuilder("dropbox").withHttpRequestor(new DropboxHostRequestor(host)).build();

        if (accessToken != null) {
            client = new DbxClientV2(config, accessToken);
        }

        return client;
    }

    /**
     * Makes a network call; returns "" if the account request fails.
     */
    private String getEmail() {
        String email = "";

        try {
            email = client.users().getCurrentAccount().getEmail();
        } catch (DbxException e) {
            logMessage(e.getMessage());
        }

        return email;
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    /**
     * The context must be an Activity for the cast below. The file name is stored only when a file
     * is set, which is not the case for requestBackupList.
     */
    private void startActivityLogin(Context context, int action, File file, String fileName) {
        logMessage("startActivityLogin()");
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("dropbox_action", action);
        editor.putString("file_name", fileName);
        editor.putBoolean("dropbox_show_message", false);

        if(file != null) {
            editor.putString("file_output", file.getName());
        }

        editor.apply();
        Intent intent = new Intent(context, ActivityDropboxLogin.class);
        ((Activity) context).startActivity(intent);
    }

    private void clearKeyToken() {
        SharedPreferences sharedPreferences = functions.getSharedPreferences();
        sharedPreferences.edit().putInt("dropbox", 0).apply();
        sharedPreferences.edit().remove(ACCESS_TOKEN).apply();
    }

    /**
     * The e-mail is fetched on its own thread, in parallel with the job, and shown in its own view
     * when it arrives.
     */
    private void showDialogConnection() {
        logMessage("showDialogConnection()");
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.dropbox);
        textTitle.setText(R.string.dropbox);
        TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        textFileName = dlgProgress.findViewById(R.id.textFileName);
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> close());
        // set before the job starts: a late e-mail must not overwrite the job's result message
        textMessage.setText(getMessageConnection());

        Executors.newSingleThreadExecutor().execute(() -> {
            String email = getEmail();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> textEmail.setText(email));
        });
    }

    /**
     * Choosing a backup starts a fresh DropboxV2 that downloads it into the container file given
     * by BackupManager; a null choice closes everything. The context must be a FragmentActivity.
     */
    private void showDialogBackups() {
        logMessage("showDialogBackups()");
        DialogBackups dialog = DialogBackups.newInstance(context, getEmail(), listFiles, backup -> {
            if (backup != null) {
                File file = new BackupManager(context).getFileContainer(backup.getFileName());
                new DropboxV2(context).startDownloadBackup(file);
            } else {
                close();
            }
        });

        dialog.setType(R.string.dropbox, 3);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    /**
     * The restore runs only when OK is pressed; Cancel just dismisses the question.
     */
    private void showDialogConfirmRestore() {
        logMessage("showDialogConfirmRestore()");
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialogAction = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        textBody.setText(R.string.message_question_04);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setOnClickListener(view -> {
            dialogAction.dismiss();
            restore(file);
        });

        buttonCancel.setOnClickListener(view -> dialogAction.dismiss());
    }

    /**
     * Also finishes the login screen, if one was created, so the user returns past it.
     */
    private void close() {
        dlgProgress.dismiss();
        Activity activity = ActivityDropboxLogin.getInstance();

        if(activity != null) {
            activity.finish();
        }
    }

}
