/*
 * Resets the app database on a background thread while a progress dialog, which cannot be
 * cancelled, covers the screen. The dialog opens as soon as the object is constructed, so
 * construction must happen on the UI thread. After the reset, a task posted to the main looper
 * shows a success or retry toast and then dismisses the dialog. success is never set back to true,
 * so each instance serves one run.
 */
package mic.app.gastosdiarios.files;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;

public class ResetDatabase {

    private static final String TAG = "RESET_DATABASE";

    /**
     * Cleared by the worker only when the reset throws a RuntimeException; it is read afterwards
     * in the task posted to the main thread.
     */
    private boolean success = true;
    private final Context context;
    private final Functions functions;
    private final ProgressDialog progressDialog;

    public ResetDatabase(Context context) {
        this.context = context;
        functions = new Functions(context);
        progressDialog = ProgressDialog.show(context,
                context.getString(R.string.dialog_progress),
                context.getString(R.string.message_progress_05));
        progressDialog.setCancelable(false);
    }

    public void executeOnBackground() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                Database database = new Database(context);
                database.reset(true);
            } catch (RuntimeException e) {
                Log.i(TAG, "error: " + e.getMessage());
                success = false;
            }
            // Toast and dialog calls must run on the main thread, so the result is handed back
            // through a Handler on the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                //UI Thread Work here
                functions.toast(success ? R.string.message_toast_04 : R.string.message_error_try_again);
                progressDialog.dismiss();
            });
        });
    }

}
