/*
 * Shows the first intro page, where the user picks a default currency and can sign in with Google
 * to look up a license bought with that account. Creating the view seeds the currency table when
 * it is empty and writes USD as the selected currency. The sign-in button shows a progress dialog
 * and launches the Google sign-in intent. The result callback dismisses that dialog, then passes
 * the account email to searchOnServer, whose asynchronous answer either switches the screen to a
 * success state or shows a not-found dialog. The progress dialog is the state shared between
 * launching sign-in and handling its result.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestLicense;

public class FragmentIntro01 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";

    /**
     * Assigned in onAttach, which runs before onCreateView, so every later use of the database,
     * dialogs and sign-in client has a context.
     */
    private Context context;
    private Database database;
    private CustomDialog customDialog;
    /**
     * Stays null until a sign-in has been started, which is why dismissProgress checks it.
     */
    private ProgressDialog progressDialog;
    /**
     * A TextView used as a spinner: clicking it opens the currency list, and its text shows the
     * selected ISO code.
     */
    private TextView spinnerCurrency;
    private TextView textMessage01;
    private TextView textMessage02;
    private TextView textEmail;
    private Button buttonGoogle;
    private Button buttonHuawei;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_intro_01, container, false);

        customDialog = new CustomDialog(context);

        database = new Database(context);
        // Seeding only an empty table keeps a second pass through this screen from adding the
        // currencies again.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }

        spinnerCurrency = view.findViewById(R.id.spinnerCurrency);
        spinnerCurrency.setOnClickListener(v -> showDialogCurrencies());

        buttonGoogle = view.findViewById(R.id.buttonGoogle);
        buttonHuawei = view.findViewById(R.id.buttonHuawei);
        textMessage01 = view.findViewById(R.id.textMessage01);
        textMessage02 = view.findViewById(R.id.textMessage02);
        textEmail = view.findViewById(R.id.textEmail);
        // The email label is shown only after a license is found for the signed-in account.
        textEmail.setVisibility(View.GONE);
        buttonHuawei.setVisibility(View.GONE);
        buttonGoogle.setOnClickListener(v -> signInGoogle());

        // Runs each time the view is created, so a re-created view writes USD back to the database
        // over any currency picked earlier.
        setCurrency("USD");

        return view;
    }

    /**
     * Tolerates being called when no sign-in was started and no progress dialog exists.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Stores the email on PurchaseManager before starting the license search, so it is recorded
     * whether or not a license turns up.
     */
    private void searchOnServer(String email) {

        PurchaseManager purchaseManager = new PurchaseManager(context);
        purchaseManager.setUserEmail(email);

        Log.i(TAG, "searchOnServer(): " + email);

        RequestLicense requestLicense = new RequestLicense(context, true);
        // The search answers through a callback. A match replaces both messages, shows the email
        // and hides the sign-in buttons. No match leaves the screen unchanged so the user can sign
        // in again.
        requestLicense.search(email, found -> {
            if (found) {
                textMessage01.setText(R.string.promo_bought_02);
                textMessage02.setText(R.string.message_success_02);
                textEmail.setText(email);
                textEmail.setVisibility(View.VISIBLE);
                buttonGoogle.setVisibility(View.GONE);
                buttonHuawei.setVisibility(View.GONE);
                showDialogFound(email);
            } else {
                showDialogNotFound(email);
            }
        });

    }

    /**
     * Makes four database calls in a fixed order (unselect all, update the accounts, store the ISO
     * code), then updates the label to match.
     */
    private void setCurrency(String isoCode) {
        database.unSelectAllCurrencies();
        database.updateCurrencyAccounts(isoCode);
        database.setISOCode(isoCode);
        spinnerCurrency.setText(isoCode);
    }

    private void showDialogCurrencies() {

        List<ModelCurrency> modelCurrencyList;
        // The list is always requested with the fixed argument "USD", not with the currency
        // currently selected.
        modelCurrencyList = database.getListRowCurrencies("USD");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        ListView listView = customDialog.setListViewDialog(R.id.listView);

        AdapterCurrencies adapterCurrencies = new AdapterCurrencies(context, modelCurrencyList);
        listView.setAdapter(adapterCurrencies);

        // The position indexes modelCurrencyList directly, which works because the adapter was
        // built from that same list.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            ModelCurrency modelCurrency = modelCurrencyList.get(position);

            setCurrency(modelCurrency.getIsoCode());

            dialog.dismiss();
        });

    }

    private void showDialogFound(String email) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_purchased_license, false);
        // Not cancelable, so the only way to close the dialog is its close button.
        dialog.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.text1);
        TextView textLine2 = customDialog.setTextDialog(R.id.text2);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonClose);

        textEmail.setText(email);

        buttonOk.setOnClickListener(view -> dialog.dismiss());

    }

    private void showDialogMessageError(String message) {
        // Shows the error with the try-again title and also closes any progress dialog still open.
        customDialog.showDialog(R.string.message_error_try_again,
                message, R.layout.dialog_attention);
        dismissProgress();
    }

    private void showDialogNotFound(String email) {

        // Builds three lines: the not-found text, the email, and the version text with a literal
        // "3" appended right after it.
        String messageLine1 = getString(R.string.message_not_found_email) +
                "\n" + email +
                "\n" + getString(R.string.message_for_version) + "3";

        String messageLine2 = getString(R.string.license_text_help) +
                "\n" + getString(R.string.support_email);

        // Not cancelable, so the user has to press OK to acknowledge that nothing was found.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        dialog.setCancelable(false);

        TextView textLine1 = customDialog.setTextDialog(R.id.textLine1);
        TextView textLine2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        textLine1.setText(messageLine1);
        textLine2.setText(messageLine2);
        buttonOk.setText(R.string.button_ok);

        buttonOk.setOnClickListener(view -> dialog.dismiss());

    }

    private void showDialogProgress() {

        // Each call creates a new dialog and overwrites the field, so dismissProgress closes only
        // the most recent one.
        progressDialog = new ProgressDialog(context);

        progressDialog.setTitle(R.string.message_progress_07);
        progressDialog.setMessage(getString(R.string.message_progress_05));

        progressDialog.show();
    }

    private void signInGoogle() {

        Log.i(TAG, "signInWithGoogle()");

        // The progress dialog stays up until the result callback dismisses it.
        showDialogProgress();

        // requestEmail asks Google for the account's email, which searchOnServer needs.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);

        requestSignInGoogle.launch(client.getSignInIntent());
    }

    /**
     * Registered in a field initializer so registration happens while the fragment is being
     * constructed, which AndroidX requires to happen before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {

                // Dismissed first so the spinner closes on every outcome, including cancellation.
                dismissProgress();

                // Any other result code, such as the user backing out, ends here without a
                // message.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());

                    try {
                        // Throws ApiException when sign-in failed. That case is logged and shown
                        // as a long toast.
                        GoogleSignInAccount account = task.getResult(ApiException.class);

                        if (account != null) {
                            searchOnServer(account.getEmail());
                        } else {
                            String message = getString(R.string.message_empty_email);
                            showDialogMessageError(message);
                        }

                    } catch (ApiException e) {
                        String error = "onActivityResult(): " + e.getMessage();
                        Log.e(TAG, error);
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                    }

                }

            });
}
