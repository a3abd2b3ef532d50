/*
 * Finds a purchased licence by the user's Google account email. The Google button opens the
 * sign-in screen through an activity-result launcher. On success the account email is stored in
 * PurchaseManager, then sent to the licence server through RequestLicense, and the answer picks
 * one of two dialogs. Neither dialog can be cancelled, and dismissing either one finishes the
 * activity, so every completed lookup ends this screen. The close button and the back key leave
 * with a slide-down animation.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestLicense;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityLicenseRegister extends AppCompatActivity {

    private static final String TAG = "LICENSE_REGISTER";

    private PurchaseManager purchaseManager;
    private CustomDialog customDialog;
    private TextView textEmail;

    /**
     * Registered as a field initializer because an activity-result launcher must be registered
     * before the activity reaches the started state. Registering later, for example in a click
     * handler, throws.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            activityResult -> {
                // A cancelled or failed sign-in returns another result code and is ignored, which
                // leaves the screen open for a retry.
                if (activityResult.getResultCode() == RESULT_OK) {
                    Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
                    try {
                        // getResult throws ApiException when sign-in did not succeed. That path
                        // only logs and shows a toast, so no dialog appears and the activity stays
                        // open.
                        GoogleSignInAccount signInAccount = account.getResult(ApiException.class);
                        if (signInAccount != null) {
                            // The email must be stored before searchOnServer runs, because it
                            // reads the email back from PurchaseManager rather than from the
                            // account.
                            purchaseManager.setUserEmail(signInAccount.getEmail());
                            searchOnServer();
                        } else {
                            showDialogAttention(getString(R.string.message_error_try_again), getString(R.string.message_empty_email));
                        }
                    } catch (ApiException e) {
                        Log.e(TAG, "onActivityResult(): " + e.getMessage());
                        Toast.makeText(this, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_register);

        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);

        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);
        theme.setTextView(R.id.textMessage);
        textEmail = theme.setTextView(R.id.textEmail);
        // Hidden until an email is known. searchOnServer fills it in and shows it.
        textEmail.setVisibility(View.GONE);

        theme.setButton(R.id.buttonGoogle).setOnClickListener(view -> signInGoogle());
        theme.setButton(R.id.buttonClose).setOnClickListener(view -> onBackPressed());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    // Looks the licence up on the licence server; only the server's answer sets the licence flags.
    private void searchOnServer() {
        String email = purchaseManager.getUserEmail();
        Log.i(TAG, "searchOnServer(): " + email);
        textEmail.setText(email);
        textEmail.setVisibility(View.VISIBLE);

        // The callback receives a single found flag. True shows the registered dialog with the
        // email; false shows the not-found message with the help text and support address.
        new RequestLicense(this, true).search(email, found -> {
            if (found) {
                showDialogRegistered(email);
            } else {
                showDialogAttention(getString(R.string.message_not_found_email) + "\n" + email,
                        getString(R.string.license_text_help) + "\n" + getString(R.string.support_email));
            }
        });
    }

    private void showDialogAttention(String message1, String message2) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        dialog.setCancelable(false);
        // Cancelling is disabled, so the only way out is the OK button. Its dismissal finishes the
        // activity.
        dialog.setOnDismissListener(dialog1 -> finish());

        TextView line1 = customDialog.setTextDialog(R.id.textLine1);
        TextView line2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        line1.setText(message1);
        line2.setText(message2);
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    private void showDialogRegistered(String email) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_purchased_license, false);
        dialog.setCancelable(false);
        // As with the attention dialog, closing it ends the activity. A found licence therefore
        // leaves this screen after one tap.
        dialog.setOnDismissListener(dialog1 -> finish());

        TextView text1 = customDialog.setTextDialog(R.id.text1);
        TextView text2 = customDialog.setTextDialog(R.id.text2);
        TextView textDialogEmail = customDialog.setTextDialog(R.id.textEmail);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        text1.setText(R.string.message_success_02);
        text2.setText(R.string.promo_bought_02);
        textDialogEmail.setText(email);
        buttonClose.setOnClickListener(view -> dialog.dismiss());
    }

    private void signInGoogle() {
        Log.i(TAG, "signInGoogle()");
        // requestEmail is needed so that getEmail on the returned account carries the address that
        // searchOnServer sends.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        requestSignInGoogle.launch(client.getSignInIntent());
    }

}
