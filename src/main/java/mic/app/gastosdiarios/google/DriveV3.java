/*
 * Runs one Google Drive session in a dialog-styled activity. It signs in with the drive-file
 * scope, finds, renames or creates the app's folder, then carries out the action passed in the
 * intent: upload a backup file, or list backups so one can be downloaded and restored. Control
 * moves through chained asynchronous callbacks: sign-in result, folder search, rename or create,
 * executeAction, then upload or listing. Fields set along the way (driveService, folderId, email)
 * are read by later steps, so each step starts only from the previous step's success listener. A
 * failure shows the error and the close button, and no further step runs after it.
 */
package mic.app.gastosdiarios.google;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;

public class DriveV3 extends Activity{

    private static final String TAG = "DRIVE_API_REST";

    /**
     * Values of the "drive_action" intent extra, as handled by executeAction. Any other value,
     * including the default 9 used when the extra is missing, makes the activity finish at once.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    /**
     * Key passed to backupManager.saveBackupDate after an automatic upload succeeds. It shares the
     * value 2 with GET_FILE_LIST, but the two are used in unrelated places.
     */
    private static final int BACKUP_DRIVE = 2;

    private Context context;
    private BackupManager backupManager;
    /**
     * Filled by setListFiles and never cleared, so each call appends to it. The dialog adapter and
     * the item click handler both index this same list, so the order left by sortListFiles is the
     * order shown.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList();
    private CustomDialog customDialog;
    private DriveService driveService;
    private Drive driveClient;
    /**
     * Null until the folder search, rename or creation succeeds. Every file query, upload and
     * listing uses it as the parent folder.
     */
    private String folderId;
    private String fileName;
    private String fileSource;
    private String folderAppName;
    private int driveAction;
    private String email;
    private boolean isFirstOpen = true;
    private static final int REQUEST_CODE_SIGN_IN = 1001;

    //UI
    private ProgressBar progressAction;
    private TextView textMessage;
    private TextView textEmail;
    private TextView textFileName;
    private Button buttonClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        context = this;
        backupManager = new BackupManager(this);
        customDialog = new CustomDialog(this);

        Intent intent = getIntent();
        fileName = intent.getStringExtra("file_drive");
        fileSource = intent.getStringExtra("file_path");
        // 9 matches none of the action constants, so a missing extra ends in executeAction's
        // default branch.
        driveAction = intent.getIntExtra("drive_action", 9);
        // The app name serves both as the Drive folder name and as the Drive client's application
        // name.
        folderAppName = context.getString(R.string.app_name);

        //UI
        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);
        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textFileName = findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_progress_07);
        buttonClose = findViewById(R.id.buttonClose);
        // The close button stays hidden while work is in progress. updateMessage and the failure
        // listeners reveal it when the session reaches an end state.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> {
            logMessage("Session is over...");
            onBackPressed();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when the sign-in activity returns. The flag stops that second call
        // from launching sign-in again.
        if (isFirstOpen) {
            signInGoogleDrive();
            isFirstOpen = false;
        }
    }

    private void signInGoogleDrive() {
        logMessage("signInGoogleDrive()");
        // The DRIVE_FILE scope limits access to files this app created or opened. Email is
        // requested so it can be shown in textEmail.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            logMessage("REQUEST_CODE_SIGN_IN");
            // A cancelled sign-in or missing result data goes to the else branch, which ends the
            // flow with the close button visible.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                logMessage("Signed in successfully!");
                handleSignInResult(resultData);
            } else {
                logMessage("resultCode: " + resultCode);
                updateMessage(R.string.message_authentication_error, true);
            }
        }
    }

    private void handleSignInResult(Intent resultData) {
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(googleAccount -> {
                    email = googleAccount.getEmail();
                    textEmail.setText(email);
                    logMessage("Signed in as: " + email);

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                            this, Collections.singleton(DriveScopes.DRIVE_FILE));
                    // Binds the credential to the signed-in account so that Drive requests are
                    // authorized for it.
                    credential.setSelectedAccount(googleAccount.getAccount());

                    driveClient = new Drive.Builder(
                            new NetHttpTransport(),
                            JacksonFactory.getDefaultInstance(),
                            credential)
                            .setRootUrl(new Functions(context).getSharedPreferences().getString("drive_root_url", Drive.DEFAULT_ROOT_URL))
                            .setApplicationName(folderAppName)
                            .build();

                    driveService = new DriveService(driveClient);
                    // driveService must be assigned before this call, because every later step
                    // goes through it.
                    searchAppFolder();
                })
                .addOnFailureListener(failureListener("handleSignInResult"));
    }

    private void searchAppFolder() {
        logMessage("searchAppFolder()");
        driveService.queryFolders()
                .addOnSuccessListener(fileList -> {
                    boolean notExist = true;
                    String folderAppOld = context.getString(R.string.app_folder_old);
                    // Folders are checked in the order returned. Whichever comes first, the old
                    // name or the current name, decides the branch, and the loop stops there.
                    for (File file : fileList.getFiles()) {
                        logMessage("Folder: " + file.getName() + " -> " + file.getId());
                        if (folderAppOld.equals(file.getName())) {
                            notExist = false;
                            folderId = file.getId();
                            renameAppFolder();
                            break;
                        } else if (folderAppName.equals(file.getName())) {
                            notExist = false;
                            folderId = file.getId();
                            // true tells executeAction that the folder already existed, so
                            // GET_FILE_LIST may list its contents.
                            executeAction(true);
                            break;
                        }
                    }
                    // A new folder is created only when neither name matched; folderId is still
                    // null here because no match assigned it.
                    if (notExist && folderId == null) {
                        createAppFolder();
                    }
                })
                .addOnFailureListener(failureListener("searchAppFolder"));
    }

    private void renameAppFolder() {
        logMessage("renameAppFolder()");
        driveService.renameFolder(folderId, folderAppName)
                .addOnSuccessListener(fileId -> {
                    // folderId is replaced with the id that the rename returns.
                    folderId = fileId;
                    logMessage("Folder was renamed successfully!");
                    // false: a renamed or newly created folder is treated as having no backups, so
                    // GET_FILE_LIST shows message_drive_10 instead of querying.
                    executeAction(false);
                })
                .addOnFailureListener(failureListener("renameAppFolder"));
    }

    private void createAppFolder() {
        logMessage("createAppFolder()");
        driveService.createFolder(folderAppName)
                .addOnSuccessListener(s -> {
                    folderId = s;
                    logMessage("Folder was created successfully!");
                    executeAction(false);
                })
                .addOnFailureListener(failureListener("createAppFolder"));
    }

    /**
     * Chooses the step that follows once the folder is known. contentOnFolder matters only for
     * GET_FILE_LIST.
     */
    private void executeAction(boolean contentOnFolder) {
        switch (driveAction) {
            case UPLOAD_FILE:
                logMessage("UPLOAD_FILE");
                updateMessage(R.string.message_dropbox_01, false);
                searchFileOnFolder();
                break;
            case GET_FILE_LIST:
                logMessage("GET_FILE_LIST");
                if (contentOnFolder) {
                    createListFromAppFolder();
                } else {
                    updateMessage(R.string.message_drive_10, true);
                }
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                logMessage("UPLOAD_AUTOMATIC_BACKUP");
                // Unlike UPLOAD_FILE, this case sets no progress message, so the screen keeps its
                // current text.
                searchFileOnFolder();
                break;
            default:
                logMessage("Unrecognized action: " + driveAction);
                logMessage("Session is over...");
                onBackPressed();
        }
    }

    private void searchFileOnFolder() {
        logMessage("searchFileOnFolder() -> " + fileName);
        driveService.queryFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    String fileId = null;
                    // Matching is by exact name and the first hit wins. With no hit, a new file is
                    // created instead of overwriting one.
                    for (File file : fileList.getFiles()) {
                        logMessage("file: " + file.getName());
                        if (fileName.equals(file.getName())) {
                            fileId = file.getId();
                            break;
                        }
                    }
                    if (fileId != null) {
                        overwriteFileInFolder(fileId);
                    } else {
                        newFileInFolder();
                    }
                    // For automatic backups, the same query result also builds listFiles and
                    // prunes old automatic backups. That listing was taken before the upload, so
                    // the uploaded file is counted only if it already existed.
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        setListFiles(fileList);
                    }
                })
                .addOnFailureListener(failureListener("searchFileOnFolder"));
    }

    private void overwriteFileInFolder(String fileId) {
        logMessage("overwriteFileInFolder()");
        driveService.overwriteFile(fileName, fileSource, folderId, fileId)
                .addOnSuccessListener(s -> {
                    logMessage(fileName + " was updated!");
                    updateMessage(R.string.message_file_uploaded, fileName);
                    // An automatic backup records the backup date and closes the activity. A
                    // manual upload leaves the screen showing the file name, with the close
                    // button.
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        onBackPressed();
                    }
                })
                .addOnFailureListener(failureListener("overwriteFileInFolder"));
    }

    private void newFileInFolder() {
        logMessage("newFileOnFolder()");
        driveService.createFile(fileName, fileSource, folderId)
                .addOnSuccessListener(s -> {
                    logMessage(fileName + " was created!");
                    updateMessage(R.string.message_file_uploaded, fileName);
                    if (driveAction == UPLOAD_AUTOMATIC_BACKUP) {
                        backupManager.saveBackupDate(BACKUP_DRIVE);
                        logMessage("Session is over...");
                        onBackPressed();
                    }
                })
                .addOnFailureListener(failureListener("newFileOnFolder"));
    }

    private void createListFromAppFolder() {
        logMessage("createListFromAppFolder()");
        driveService.queryFiles(folderId)
                .addOnSuccessListener(fileList -> {
                    // setListFiles also prunes, so deletions start before the dialog appears. The
                    // pruned entries still remain in listFiles and are shown.
                    setListFiles(fileList);
                    showDialogBackups();
                    logMessage("Backup list has items: " + listFiles.size());
                })
                .addOnFailureListener(failureListener("createListFromAppFolder"));
    }

    /**
     * Keeps only names whose text after the last dot is db, sqlite or string. The date and type
     * are derived from the name by getDate and getType.
     */
    private void setListFiles(FileList fileList) {
        for (File file : fileList.getFiles()) {
            String name = file.getName();
            String date = getDate(name);
            String format = getType(name);
            String ext = getExtension(name);
            if (ext.equals("db") || ext.equals("sqlite") || ext.equals("string")) {
                ModelFileBackup model = new ModelFileBackup(name, date, format, file.getId());
                listFiles.add(model);
            }
        }
        cleanBackupFolder();
    }

    private void cleanBackupFolder() {
        logMessage("cleanBackupFolder()");
        sortListFiles();
        // After the descending sort, indices 0 to 7 are kept, so eight entries always survive.
        // From index 8 on, only entries whose type equals the automatic label are deleted. For
        // example, with 10 entries, positions 8 and 9 are deleted if they are automatic.
        for (int i = 0; i < listFiles.size(); i++) {
            ModelFileBackup model = listFiles.get(i);
            if (i > 7) {
                String format = model.getFileFormat();
                String automatic = context.getString(R.string.automatic);
                Log.i(TAG, "name: " + model.getFileName() + ", format: " + model.getFileFormat());
                // getType gives the automatic label to 26-character .sqlite names; the label "user
                // sqlite" and plain file names don't match it.
                if (format.equals(automatic)) {
                    delete(model.getFileName(), model.getFileId());
                }
            }
        }
    }

    private void delete(String backupName, String fileId) {
        // Each deletion runs on its own. Success is only logged, and a failure shows its message
        // through failureListener.
        driveService.deleteFile(fileId)
                .addOnSuccessListener(unused -> logMessage(backupName + " file was deleted!"))
                .addOnFailureListener(failureListener("deleteFile"));
    }

    /**
     * Builds one listener per step so the shown message names the step that failed, e.g.
     * "searchAppFolder(): " plus the exception text. After showDialogDownloading has run, these
     * fields point at the download dialog's views.
     */
    private OnFailureListener failureListener(String method) {
        return e -> {
            String message = method + "(): " + e.getMessage();
            logMessage(message);
            textMessage.setText(message);
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        };
    }

    private void sortListFiles() {
        // Sorts ascending by date text, ignoring case, then reverses the list to get descending
        // order. Entries with an empty date sort first when ascending, so after the reverse they
        // end up last.
        Collections.sort(listFiles, (o1, o2) -> o1.getFileDate().compareToIgnoreCase(o2.getFileDate()));
        Collections.reverse(listFiles);
    }

    private void showDialogBackups() {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups, true);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        textEmail.setText(email);
        ListView listBackups = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        if (listFiles.isEmpty()) {
            buttonDeleteAll.setEnabled(false);
        }
        titleDialog.setText(R.string.drive);
        // The delete-all button is always hidden; the empty check only changes whether it is
        // enabled.
        buttonDeleteAll.setVisibility(View.INVISIBLE);
        // The adapter and the click handler share listFiles, so a clicked position maps directly
        // to the entry to download.
        listBackups.setAdapter(new AdapterFileBackup(context, listFiles, 2));
        listBackups.setOnItemClickListener((parent, view, position, id) -> {
            ModelFileBackup item = listFiles.get(position);
            startDownload(item.getFileName(), item.getFileId());
        });

        buttonClose.setOnClickListener(view -> {
            logMessage("Session is over...");
            dialog.dismiss();
            onBackPressed();
        });

        // Dismissing the dialog in any way finishes the activity. The close button's own dismiss
        // also triggers this listener.
        dialog.setOnDismissListener(dialog1 -> {
            logMessage("Session is over...");
            dialog.dismiss();
            onBackPressed();
        });
    }

    private void startDownload(String fileName, String fileId) {
        logMessage("startDownload() -> " + fileName);
        Dialog dialog = showDialogDownloading();
        // backupManager picks the local path. The download writes to that file, and the same file
        // is then offered for restore.
        java.io.File file = backupManager.getFileContainer(fileName);
        driveService.downloadFile(file, fileId)
                .addOnSuccessListener(unused -> {
                    logMessage("Download finished!");
                    dialog.dismiss();
                    updateMessage(R.string.message_file_downloaded, fileName);
                    showDialogRestoreBackup(file);
                })
                .addOnFailureListener(failureListener("startDownload"));
    }

    /**
     * Reassigns the activity's progressAction, textMessage, textFileName and buttonClose fields to
     * this dialog's views. Later updateMessage calls and failure listeners therefore write into
     * this dialog instead of the activity layout.
     */
    private Dialog showDialogDownloading() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connection);
        dialog.setCancelable(true);
        dialog.show();

        ImageView imageLogo = dialog.findViewById(R.id.imageLogo);
        TextView textTitle = dialog.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.drive);
        textTitle.setText(R.string.drive);
        progressAction = dialog.findViewById(R.id.progressAction);
        textMessage = dialog.findViewById(R.id.textMessage);
        textFileName = dialog.findViewById(R.id.textFileName);
        textMessage.setText(R.string.message_dropbox_02);
        buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> dialog.dismiss());

        return dialog;
    }

    private void showDialogRestoreBackup(java.io.File file) {
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        textBody.setText(R.string.message_question_04);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Dismisses first, so the result dialog shown by restore replaces this one.
        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            restore(file);
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void restore(java.io.File file) {
        // Overwrites the app database file named "database" with the downloaded file. The copy
        // result decides which dialog appears.
        java.io.File currentDB = new java.io.File(context.getDatabasePath("database").toString());
        boolean result = backupManager.copyFile(file, currentDB);

        if (result) { //Successful copy
            customDialog.showDialog(R.string.message_information_02, file.getName(), R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_04, "", R.layout.dialog_attention);
        }
    }

    //Utils
    private String getDate(String fileName) {
        String date = "";
        if (fileName != null) {
            // Both patterns take the date from the ten characters at indices 9 to 18. A
            // 22-character .db name is 19 characters plus ".db", and a 26-character .sqlite name
            // is 19 plus ".sqlite". In both, these are the last ten characters before the
            // extension. Any other name gets an empty date.
            if (fileName.length() == 22 && getExtension(fileName).equals("db")) {
                date = fileName.substring(9, 19);
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                date = fileName.substring(9, 19);
            } else {
                date = "";
            }
        }
        return date;
    }

    private String getType(String fileName) {
        // Defaults to the file name itself. Only "database.sqlite" (user label) and 26-character
        // .sqlite names (automatic label) are relabelled.
        String type = fileName;
        if (fileName != null) {
            if (fileName.equals("database.sqlite")) {
                type = context.getString(R.string.user) + " sqlite";
            } else if (fileName.length() == 26 && getExtension(fileName).equals("sqlite")) {
                type = context.getString(R.string.automatic);
            }
        }
        return type;
    }

    private String getExtension(String fileName) {
        // With no dot, lastIndexOf returns -1, so the whole name comes back: "backup" gives
        // "backup". A trailing dot gives "".
        int startExt = fileName.lastIndexOf(".");
        return fileName.substring(startExt + 1, fileName.length());
    }

    /**
     * Success end state: shows the message and the file name, reveals the close button and hides
     * the progress bar.
     */
    private void updateMessage(int message, String log) {
        textMessage.setText(message);
        textFileName.setText(log);
        textFileName.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    private void updateMessage(int message, boolean error) {
        textMessage.setText(message);
        // true marks an end state with the close button shown. false means work is still running,
        // so the progress bar is shown.
        if (error) {
            buttonClose.setVisibility(View.VISIBLE);
            progressAction.setVisibility(View.GONE);
        } else {
            buttonClose.setVisibility(View.GONE);
            progressAction.setVisibility(View.VISIBLE);
        }
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    @Override
    public void onBackPressed() {
        // Finishes with a fade transition. Every path that ends the session goes through here.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackPressed to get the fade animation, and the event still goes
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
}
