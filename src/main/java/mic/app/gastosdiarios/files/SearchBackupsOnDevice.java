/*
 * Searches the device for backups on a background thread, then lists them in a DialogBackups
 * picker on the main thread. Picking one opens a confirmation, and confirming restores it through
 * BackupManager and reports the outcome in an information or attention dialog. Control runs
 * executeOnBackground, then createListBackups on the worker, then showDialogBackups,
 * showDialogRestoreBackup and restore. listFiles, success and message are written by the worker
 * and read in the task posted to the main looper.
 */
package mic.app.gastosdiarios.files;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dialogs.DialogBackups;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;

public class SearchBackupsOnDevice {

    private static final String TAG = "SEARCH_BACKUPS";

    private boolean success = true;
    private String message = "";
    private ProgressDialog progressDialog;
    /**
     * Starts empty and is replaced by the search result. If the search throws, it keeps its
     * previous value and the error dialog is shown instead.
     */
    private List<ModelFileBackup> listFiles = new ArrayList<>();
    private final Context context;
    private final CustomDialog customDialog;
    private final BackupManager backupManager;

    public SearchBackupsOnDevice(Context context) {
        this.context = context;
        customDialog = new CustomDialog(context);
        backupManager = new BackupManager(context);
    }

    /**
     * Shows an information dialog when restoreBackup returns true and an attention dialog
     * otherwise; the message body is left empty in both cases.
     */
    private void restore(String filePath) {
        boolean restored = backupManager.restoreBackup(filePath);
        if(restored){
            customDialog.showDialog(R.string.message_information_02,
                    "",
                    R.layout.dialog_information);
        } else {
            customDialog.showDialog(R.string.message_attention_04,
                    "",
                    R.layout.dialog_attention);
        }
    }

    private void showDialogBackups() {
        // Shows the current listFiles, which may be empty. The selection callback ignores a null
        // choice and otherwise passes the backup's file name on for confirmation.
        DialogBackups dialogBackups = DialogBackups.newInstance(context,
                "",
                listFiles,
                modelFileBackup -> {
                    if (modelFileBackup != null) {
                        //SHOW LOAD BACKUP DIALOG
                        showDialogRestoreBackup(modelFileBackup.getFileName());
                    }
                });
        dialogBackups.setShowButtonDelete(true);
        dialogBackups.setType(R.string.device, 0);
        // The cast requires context to be a FragmentActivity; any other Context throws
        // ClassCastException here.
        dialogBackups.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    private void showDialogRestoreBackup(String filePath) {
        // The text view and buttons are fetched through customDialog after buildDialog creates the
        // dialog from the confirm layout.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textView = customDialog.setTextDialog(R.id.textBody);
        textView.setText(R.string.message_question_04);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        buttonOk.setOnClickListener(v -> {
            // Closes the confirmation before restore runs. This listener is on the main thread, so
            // the restore runs there as well.
            dialog.dismiss();
            restore(filePath);
        });
        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }

    public void executeOnBackground() {
        // The progress dialog is shown here rather than in the constructor, so it exists only
        // while a search runs. This method must be called from the UI thread.
        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                listFiles = backupManager.createListBackups(true);
            } catch (RuntimeException e) {
                Log.i(TAG, "error: " + e.getMessage());
                // Carries the exception text into the body of the attention dialog shown on
                // failure.
                message = e.getMessage();
                success = false;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                //UI Thread Work here
                progressDialog.dismiss();
                if (success) {
                    showDialogBackups();
                } else {
                    customDialog.showDialog(R.string.message_error_try_again,
                            message,
                            R.layout.dialog_attention);
                }
            });
        });
    }

}
