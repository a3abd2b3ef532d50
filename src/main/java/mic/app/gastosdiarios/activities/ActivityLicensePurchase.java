/*
 * Sells and restores a one-time in-app license through Google Play Billing, tying it to the Google
 * account email kept by PurchaseManager and recording it on a server through RequestLicense.
 * onCreate opens a billing connection and queries the product details. The purchase button signs
 * in when no email is stored and then launches the billing flow, whose outcome returns in
 * onPurchasesUpdated and, once acknowledged, is saved locally and on the server. The restore
 * button signs in with restorePurchase set, so the sign-in result searches the server instead of
 * buying. The fields restorePurchase, skuDetailsLicense and isServiceConnected carry state between
 * these asynchronous callbacks, and the success dialogs finish the activity when they are
 * dismissed.
 */
package mic.app.gastosdiarios.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.RequestLicense;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityLicensePurchase extends AppCompatActivity implements PurchasesUpdatedListener {

    private static final String TAG = "LICENSE_PURCHASE";
    /**
     * Request code checked by onActivityResult; sign-in started through the requestSignInGoogle
     * launcher does not carry it.
     */
    private static final int REQUEST_SIGN_GOOGLE = 1002;

    private PurchaseManager purchaseManager;
    private ProgressDialog progressDialog;
    private CustomDialog customDialog;
    private CardView cardViewBottom;
    private TextView textOrderId;
    private Button buttonPurchase;

    /**
     * Stays null until queryGooglePlayProducts receives details for "daily_expenses_license";
     * while null, a purchase attempt only logs.
     */
    private SkuDetails skuDetailsLicense = null;
    /**
     * Replaced by a new client on every startGooglePlayConnection call, so the purchase flow,
     * acknowledge and consume calls use whichever client was built last.
     */
    private BillingClient billingClient;
    /**
     * Set true only when billing setup reports OK and false on disconnect; executeServiceRequest
     * reads it to decide whether to reconnect first.
     */
    private boolean isServiceConnected = false;
    /**
     * Chooses what a successful sign-in leads to: true means search the server for an existing
     * license, false means start the purchase.
     */
    private boolean restorePurchase = false;

    /**
     * Tap count for the seal image; consumePurchase raises it past 5 so the consume runs at most
     * once per activity instance.
     */
    private int counter = 1;

    /**
     * Registered as a field initializer so it exists before the activity starts, which
     * registerForActivityResult requires. It closes the progress dialog opened by signInGoogle,
     * stores the account email, then branches on restorePurchase; a null account shows an error,
     * while an ApiException or a non-OK result code only shows a toast.
     */
    private final ActivityResultLauncher<Intent> requestSignInGoogle = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            activityResult -> {
                dismissProgress();
                int resultCode = activityResult.getResultCode();
                if (resultCode == RESULT_OK) {
                    Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(activityResult.getData());
                    try {
                        GoogleSignInAccount signInAccount = account.getResult(ApiException.class);
                        if (signInAccount != null) {
                            purchaseManager.setUserEmail(signInAccount.getEmail());
                            if (restorePurchase) {
                                searchOnServer();
                            } else {
                                startGooglePlayPurchase();
                            }
                        } else {
                            showDialogMessageError(getString(R.string.message_empty_email));
                        }
                    } catch (ApiException e) {
                        Log.e(TAG, "onActivityResult(): " + e.getMessage());
                        Toast.makeText(this, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "onActivityResult() -> resultCode: " + resultCode, Toast.LENGTH_SHORT).show();
                }
            }
    );

    /**
     * The result of launchBillingFlow is not read here; the purchase outcome arrives in
     * onPurchasesUpdated because this activity is the listener given to the BillingClient builder.
     */
    private void billingGooglePlayFlow(SkuDetails skuDetails) {
        Log.i(TAG, "billingGooglePlayFlow()");
        Log.i(TAG, "skuDetails: " + skuDetails);

        // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Starting at 1, taps one to four raise counter to 2, 3, 4 and 5; the fifth tap finds 5,
     * consumes, and sets 100. Later taps keep incrementing from 100, so the counter never equals 5
     * again.
     */
    private void consumePurchase() {
        if (counter == 5) {
            consumePurchaseOnGooglePlay();
            counter = 100;
        } else {
            ++counter;
        }
    }

    private void consumePurchaseOnGooglePlay() {
        Log.i(TAG, "consumePurchaseOnGooglePlay()");
        Toast.makeText(this,"consumePurchaseOnGooglePlay()", Toast.LENGTH_SHORT).show();

        String purchaseToken = "PURCHASE_TOKEN_PLACEHOLDER";
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // Clears the stored email and license flag whatever the response code is; only the log
        // line depends on whether the consume succeeded.
        ConsumeResponseListener listener = (billingResult, purchaseToken1) -> {
            purchaseManager.setUserEmail("");
            purchaseManager.setLicense(false);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "daily_expenses_license: is consumed!");
            } else {
                Log.i(TAG, "responseCode: " + billingResult.getResponseCode());
            }
        };

        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Null check covers calls made before any progress dialog was created, such as billing errors
     * that arrive before sign-in.
     */
    private void dismissProgress() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Runs the request immediately when connected; otherwise it reconnects and hands the request
     * to the setup callback, which drops it if setup does not return OK.
     */
    private void executeServiceRequest(Runnable runnable) {
        Log.i(TAG, "executeServiceRequest()");
        if (isServiceConnected) {
            runnable.run();
        } else {
            startGooglePlayConnection(runnable);
        }
    }

    /**
     * The single product id here must match the string compared in queryGooglePlayProducts, or
     * skuDetailsLicense is never set.
     */
    private List<String> getSkuList() {
        Log.i(TAG, "getSkuList()");
        List<String> skuList = new ArrayList<>();
        skuList.add("daily_expenses_license");

        return skuList;
    }

    /**
     * Only purchases in the PURCHASED state are acknowledged; any other state, such as pending, is
     * skipped without feedback. The license is recorded only after the acknowledge returns OK and
     * the purchase lists at least one SKU.
     */
    private void handleGooglePlayPurchase(Purchase purchase) {
        Log.i(TAG, "handleGooglePlayPurchase()");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && !purchase.getSkus().isEmpty()) {
                    Log.i(TAG, "Purchase successful! (" + purchase + ")");
                    insertOnServer(purchase.getOrderId());
                }
            });
        }
    }

    /**
     * Local license flags, order id and store code are written before the server call, so the
     * device is licensed whether or not the insert succeeds; the insert result is stored
     * separately through setSavedOnServer.
     */
    private void insertOnServer(String orderId) {
        Log.i(TAG, "insertOnServer()");
        purchaseManager.setLicense(true);
        purchaseManager.setInAppLicense(true);
        purchaseManager.setBuyLicenseOnce(true);
        purchaseManager.setOrderId(orderId);
        purchaseManager.setStore("1");
        String email = purchaseManager.getUserEmail();

        new RequestLicense(this, true).insert(email, "1",orderId, isSaved -> {
            Log.i(TAG, "new RequestLicense().insert(): " + isSaved);
            purchaseManager.setSavedOnServer(isSaved);
            // Posting to the main looper puts the UI update and dialog on the main thread, one
            // second after the server reply.
            new Handler(getMainLooper()).postDelayed(() -> {
                updateMessagePurchased(true);
                showDialogThanks();
            }, 1000);
        });
    }

    /**
     * Runs when Google Play reports the item as already owned: it grants the license locally first
     * and shows the owner dialog, which finishes the activity on dismissal, while the server
     * search result is only logged.
     */
    private void restoreInAppLicense() {
        Log.i(TAG, "restorePurchase()");
        purchaseManager.setInAppLicense(true);
        purchaseManager.setLicense(true);

        showDialogAlreadyOwner();
        String email = purchaseManager.getUserEmail();

        new RequestLicense(this, false).search(email, isRestored -> {
            if(isRestored) Log.i(TAG, "License is restored!");
        });
    }

    private void searchOnServer() {
        String email = purchaseManager.getUserEmail();
        Log.i(TAG, "searchOnServer(): " + email);

        // Both outcomes are posted to the main looper with a one-second delay; a found license
        // updates the screen and shows the owner dialog, otherwise the searched email is shown as
        // not found.
        new RequestLicense(this, true).search(email, isSaved -> new Handler(getMainLooper()).postDelayed(() -> {
            if (isSaved) {
                updateMessagePurchased(true);
                showDialogAlreadyOwner();
            } else {
                showDialogNotFound(email);
            }
        }, 1000));
    }

    /**
     * The dialog is built half a second after the call. It cannot be cancelled, so only the OK
     * button dismisses it, and that dismissal finishes the activity.
     */
    private void showDialogAlreadyOwner() {
        new Handler(getMainLooper()).postDelayed(() -> {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_information, false);
            dialog.setCancelable(false);
            dialog.setOnDismissListener(dialog1 -> finish());

            TextView line1 = customDialog.setTextDialog(R.id.textLine1);
            TextView line2 = customDialog.setTextDialog(R.id.textLine2);
            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

            line1.setText(R.string.promo_bought_01);
            line2.setText(R.string.promo_bought_02);
            buttonOk.setText(R.string.button_ok);
            buttonOk.setOnClickListener(view -> dialog.dismiss());
        }, 500);
    }

    private void showDialogMessageError(String message) {
        customDialog.showDialog(R.string.message_error_try_again, message, R.layout.dialog_attention);
        dismissProgress();
    }

    /**
     * Unlike the success dialogs, dismissing this one leaves the activity open so the user can buy
     * or retry.
     */
    private void showDialogNotFound(String email) {
        String message1 = getString(R.string.message_not_found_email) + "\n" + email;
        String message2 = getString(R.string.message_for_version) + "3";

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_attention, false);
        dialog.setCancelable(false);

        TextView line1 = customDialog.setTextDialog(R.id.textLine1);
        TextView line2 = customDialog.setTextDialog(R.id.textLine2);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);

        line1.setText(message1);
        line2.setText(message2);
        buttonOk.setText(R.string.button_ok);
        buttonOk.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Each call creates a new dialog and overwrites the field, so dismissProgress closes only the
     * most recent one.
     */
    private void showDialogProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.message_progress_07);
        progressDialog.setMessage(getString(R.string.message_progress_05));
        progressDialog.show();
    }

    /**
     * Shows the signed-in email the license was recorded under; the dialog cannot be cancelled,
     * and closing it finishes the activity.
     */
    private void showDialogThanks() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_purchased_license, false);
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dialog1 -> finish());

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        textEmail.setText(purchaseManager.getUserEmail());
        buttonClose.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * The progress dialog opened here stays up until the launcher callback or a billing result
     * calls dismissProgress.
     */
    private void signInGoogle() {
        Log.i(TAG, "signInWithGoogle()");
        showDialogProgress();
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail().build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, options);
        requestSignInGoogle.launch(client.getSignInIntent());
    }

    /**
     * Pending purchases are enabled and this activity receives purchase updates. A null
     * onReadyRunnable only opens the connection, and a setup result other than OK leaves
     * isServiceConnected unchanged and runs nothing.
     */
    private void startGooglePlayConnection(Runnable onReadyRunnable) {
        Log.i(TAG, "startGooglePlayConnection()");
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to" +
                        " Google Play by calling the startConnection() method.");
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");
                    if (onReadyRunnable != null) onReadyRunnable.run();
                }
            }
        });
    }

    /**
     * Depends on queryGooglePlayProducts having finished; before that, or after a failed query, a
     * purchase tap only logs.
     */
    private void startGooglePlayPurchase() {
        Log.i(TAG, "startGooglePlayPurchase()");
        if (skuDetailsLicense != null) {
            billingGooglePlayFlow(skuDetailsLicense);
        } else {
            Log.i(TAG, "skuDetails is null.");
        }
    }

    /**
     * A stored email skips sign-in, so the purchase goes to the account email saved earlier.
     */
    private void startPurchase() {
        Log.i(TAG, "startPurchase()");
        if(purchaseManager.getUserEmail().isEmpty()) {
            restorePurchase = false;
            signInGoogle();
        } else{
            startGooglePlayPurchase();
        }
    }

    /**
     * True hides the purchase card and button and shows the purchased message, plus the order id
     * when one is stored; false restores the purchase controls but leaves the order id view
     * untouched.
     */
    private void updateMessagePurchased(boolean isStatePurchased) {
        TextView textMessagePurchase = findViewById(R.id.textMessagePurchased);
        if (isStatePurchased) {
            textMessagePurchase.setVisibility(View.VISIBLE);
            cardViewBottom.setVisibility(View.GONE);
            buttonPurchase.setVisibility(View.GONE);
            if (!purchaseManager.getOrderId().isEmpty()) {
                textOrderId.setVisibility(View.VISIBLE);
                textOrderId.setText(purchaseManager.getOrderId());
            }
        } else {
            textMessagePurchase.setVisibility(View.GONE);
            cardViewBottom.setVisibility(View.VISIBLE);
            buttonPurchase.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles sign-in results delivered with REQUEST_SIGN_GOOGLE by the same steps as the
     * requestSignInGoogle callback: store the email, then search or purchase according to
     * restorePurchase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        dismissProgress();

        if (requestCode == REQUEST_SIGN_GOOGLE) {
            dismissProgress();
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> account = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount signInAccount = account.getResult(ApiException.class);
                    if (signInAccount != null) {
                        purchaseManager.setUserEmail(signInAccount.getEmail());
                        if (restorePurchase) {
                            searchOnServer();
                        } else {
                            startGooglePlayPurchase();
                        }
                    } else {
                        showDialogMessageError(getString(R.string.message_empty_email));
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "onActivityResult(): " + e.getMessage());
                    Toast.makeText(this, "onActivityResult(): " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "onActivityResult() -> resultCode: " + resultCode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The transition is applied after super so the closing activity uses the fade-in and
     * bottom-out animations.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    /**
     * cardViewBottom, textOrderId and buttonPurchase must be assigned before
     * updateMessagePurchased, which dereferences them. The billing connection starts last, and
     * product details arrive asynchronously afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_purchase);

        customDialog = new CustomDialog(this);
        purchaseManager = new PurchaseManager(this);

        View rootView = findViewById(android.R.id.content);
        Theme theme = new Theme(this, rootView);
        theme.setCardView(R.id.cardViewTop);
        cardViewBottom = theme.setCardView(R.id.cardViewBottom);
        theme.setTextView(R.id.text13);
        theme.setTextView(R.id.text14);
        theme.setTextView(R.id.text15);
        theme.setTextView(R.id.text16);
        theme.setTextView(R.id.text17);
        theme.setTextView(R.id.text18);
        theme.setTextView(R.id.text19);
        theme.setTextView(R.id.text20);
        theme.setTextView(R.id.text21);
        theme.setTextView(R.id.text22);
        theme.setTextView(R.id.text23);

        textOrderId = theme.setTextView(R.id.textOrderId);

        buttonPurchase = findViewById(R.id.buttonPurchase);
        buttonPurchase.setOnClickListener(view -> startPurchase());

        // Tapping the seal five times consumes the license purchase on Google Play.
        findViewById(R.id.imageSeal).setOnClickListener(view -> consumePurchase());

        // Sets restorePurchase before sign-in so the sign-in result searches the server instead of
        // buying.
        Button buttonGoogle = findViewById(R.id.buttonGoogle);
        buttonGoogle.setOnClickListener(view -> {
            restorePurchase = true;
            signInGoogle();
        });

        // The second store button is always hidden, so the Google button is the only restore path.
        Button buttonHuawei = findViewById(R.id.buttonHuawei);
        buttonHuawei.setVisibility(View.GONE);

        // Initial layout follows the license flag already stored by PurchaseManager.
        updateMessagePurchased(purchaseManager.isLicensed());

        startGooglePlayConnection(() -> queryGooglePlayProducts());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        Log.i(TAG, "onPointerCaptureChanged()");
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        Log.i(TAG, "onPurchasesUpdated() -> Google Play");
        dismissProgress();

        int responseCode = billingResult.getResponseCode();
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list != null) {
                    for (Purchase purchase : list) {
                        handleGooglePlayPurchase(purchase);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                restoreInAppLicense();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;
            default:
                Log.w(TAG, "responseCode: " + responseCode);
                showDialogMessageError("responseCode: " + responseCode);
        }
    }

    /**
     * Goes through executeServiceRequest, so it also works after a disconnect. Only the
     * "daily_expenses_license" entry is kept in skuDetailsLicense, and any other returned products
     * are only logged. A failed query leaves the field null.
     */
    private void queryGooglePlayProducts() {
        Log.i(TAG, "queryGooglePlayProducts()");
        executeServiceRequest(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(getSkuList()).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        if (skuDetails.getSku().equals("daily_expenses_license")) {
                            skuDetailsLicense = skuDetails;
                        }
                        Log.i(TAG, "sku: " + skuDetails.getSku() + " => " + skuDetails.getPrice());
                    }
                } else {
                    Log.i(TAG, "Failed to access inventory: " + billingResult);
                }
            });
        });
    }
}
