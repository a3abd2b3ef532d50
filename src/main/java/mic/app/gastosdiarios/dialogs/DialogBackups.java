/*
 * Shows a list of backup files in a dialog and reports the user's choice to a callback at most
 * once: a tapped row delivers that backup, and any other way of closing delivers null. The caller
 * builds it with newInstance and may then call setShowButtonDelete and setType; these only set
 * fields that onCreateDialog reads when the dialog is built, so they must run before it is shown.
 * The row click and onDismiss share the isDelivered flag, so the dismiss that a row click triggers
 * does not send a second, null result. The delete-all path asks for confirmation, then empties
 * both the stored backups and the shown list.
 */
package mic.app.gastosdiarios.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * List of backups. A tap on a row sends that backup to the listener; closing the dialog in
 * any other way sends null. A dialog that Android rebuilds has lost its files and its listener
 * with the screen that opened it, and closes itself.
 */
public class DialogBackups extends DialogFragment {

    /**
     * Held only in a field, not in the fragment's arguments, so a fragment rebuilt by the system
     * has it null; onCreate and onDismiss both check for that.
     */
    private OnBackupSelectedListener listener;
    private String email = "";
    /**
     * Filled with addAll in newInstance, so clearing it on delete-all leaves the caller's list as
     * it was; the adapter is built on this list.
     */
    private final List<ModelFileBackup> files = new ArrayList<>();
    private boolean showButtonDelete = false;
    private int title = R.string.device;
    private int origin = BackupManager.BACKUP_DEVICE;
    /**
     * Set true before the first result is sent, so the listener never gets a row and then null
     * from the same dialog.
     */
    private boolean isDelivered = false;

    public interface OnBackupSelectedListener {
        void onBackupSelected(ModelFileBackup backup);
    }

    public static DialogBackups newInstance(Context context, String email, List<ModelFileBackup> files,
                                            OnBackupSelectedListener listener) {
        DialogBackups dialog = new DialogBackups();
        dialog.email = email;
        dialog.files.addAll(files);
        dialog.listener = listener;
        return dialog;
    }

    public void setShowButtonDelete(boolean showButtonDelete) {
        this.showButtonDelete = showButtonDelete;
    }

    /**
     * title is a string resource for the heading, and origin is handed to AdapterFileBackup; both
     * default to the device.
     */
    public void setType(@StringRes int title, int origin) {
        this.title = title;
        this.origin = origin;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dismissing here reaches onDismiss with a null listener, so a rebuilt dialog delivers
        // nothing.
        if (listener == null) dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_backups, null);

        Theme theme = new Theme(context, view);
        theme.setDialogLinearLayout(R.id.layoutDialog);
        TextView titleDialog = theme.setTitleDialog(R.id.titleDialog);
        TextView textEmail = theme.setTextDialog(R.id.textEmail);
        ListView listBackups = theme.setListView(R.id.listBackups, 1);
        Button buttonDeleteAll = theme.setButton(R.id.buttonDeleteAll);
        Button buttonClose = theme.setButton(R.id.buttonClose);

        titleDialog.setText(title);
        textEmail.setText(email);
        // An empty email hides the line entirely instead of leaving a blank row.
        textEmail.setVisibility(email.isEmpty() ? View.GONE : View.VISIBLE);

        AdapterFileBackup adapter = new AdapterFileBackup(context, files, origin);
        listBackups.setAdapter(adapter);
        listBackups.setOnItemClickListener((parent, v, position, id) -> {
            // Set before the callback and dismiss, because dismiss runs onDismiss, which would
            // otherwise follow the chosen backup with null.
            isDelivered = true;
            listener.onBackupSelected(files.get(position));
            dismiss();
        });

        buttonDeleteAll.setVisibility(showButtonDelete ? View.VISIBLE : View.GONE);
        // With nothing listed there is nothing to delete, so the button starts disabled.
        buttonDeleteAll.setEnabled(!files.isEmpty());
        buttonDeleteAll.setOnClickListener(v -> showDialogDeleteBackups(adapter, buttonDeleteAll));

        buttonClose.setOnClickListener(v -> dismiss());

        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because the platform refuses window features requested
        // after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            // Transparent, so only the inflated layout's own background is drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!isDelivered && listener != null) {
            isDelivered = true;
            listener.onBackupSelected(null);
        }
    }

    /**
     * The backups dialog stays open underneath; only the confirmation closes after either answer.
     */
    private void showDialogDeleteBackups(AdapterFileBackup adapter, Button buttonDeleteAll) {
        CustomDialog customDialog = new CustomDialog(requireActivity());
        Dialog dialogConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {
            new BackupManager(requireActivity()).deleteBackups();
            // Clears the list the adapter was given and then refreshes it, so the rows disappear
            // without rebuilding the dialog; the button is then disabled, as when the dialog opens
            // with no files.
            files.clear();
            adapter.notifyDataSetChanged();
            buttonDeleteAll.setEnabled(false);
            new Functions(requireActivity()).toast(R.string.message_deleted_backups);
            dialogConfirm.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
    }

}
