/*
 * Lists the icon packs and sells them as in-app products through the Google Play Billing client.
 * On creation it connects the client and then queries product details for every pack id into
 * listSkuDetails. A tap on a pack not yet bought looks up its details there and launches the
 * purchase flow, while a tap on an owned pack shows a help dialog. Results come back in
 * onPurchasesUpdated, which acknowledges new purchases, saves each product id as true in shared
 * preferences and marks the matching pack as purchased, so the list shows the new state. The
 * clicked position is kept in a field so the thank-you dialog can show that pack's image and
 * refresh its row.
 */
package mic.app.gastosdiarios.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterStore;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The billing client calls onPurchasesUpdated through the first interface, and the adapter calls
 * OnPurchaseClick through the second.
 */
public class ActivityStore extends AppCompatActivity implements
        PurchasesUpdatedListener,
        AdapterStore.OnPurchaseListener{

    private static final String TAG = "BILLING_LIBRARY";
    /**
     * Holds one boolean per purchased product id, written by setPurchases with the id as the key.
     */
    private SharedPreferences preferences;
    /**
     * Replaced by a new client each time startGooglePlayConnection runs.
     */
    private BillingClient billingClient;
    /**
     * Opened when a purchase starts and dismissed on every purchase result, on error messages and
     * when no product details are found.
     */
    private ProgressDialog dlgProgress; // ProgressDialog Deprecated
    private CustomDialog customDialog;
    private AdapterStore adapter;
    private List<ModelIconStore> listIconPack;
    /**
     * Stays empty until a product query succeeds, so a purchase tapped before that finds no
     * details and only closes the progress dialog.
     */
    private List<SkuDetails> listSkuDetails;
    /**
     * Set true only after a setup result of OK and false on disconnect; executeServiceRequest
     * reads it to decide whether to reconnect first.
     */
    private boolean isServiceConnected = false;
    /**
     * Null means no clicked pack waits for the thank-you dialog; it is reset to null once that
     * dialog has used it.
     */
    private Integer position = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        // Functions
        preferences = new Functions(this).getSharedPreferences();
        customDialog = new CustomDialog(this);
        // The adapter gets this same list, so setPurchases changing its items in place is what the
        // adapter shows after a notify call.
        listIconPack = new IconFactory(this).getListIconPack();
        listSkuDetails = new ArrayList<>();
        // Theme
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        // View
        theme.setConstraintLayoutMain(R.id.layoutMain);
        // Toolbar
        Toolbar toolbar = theme.setToolbar(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener((View view) -> onBackPressed());
        // ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Set Adapter
        adapter = new AdapterStore(this, listIconPack);
        // RecyclerView
        RecyclerView recyclerView = theme.setRecyclerView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // The product query is passed as a callback, so it runs only inside onBillingSetupFinished
        // once setup returns OK.
        startGooglePlayConnection(this::queryGooglePlayProducts);
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(this);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture){
        Log.i(TAG, "onPointerCaptureChanged()");
        /* Called when the pointer capture is enabled or disabled for the current window. */
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back is routed to onBackPressed so the slide-out transition runs.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            onBackPressed();
        }
        // Every key, back included, is reported as not handled and is not passed on to the
        // superclass.
        return false;
    }

    /*
     *
     * Google Play
     *
     * */
    private void startGooglePlayConnection(final Runnable runnable){
        // Each call builds a new client with this activity as the purchase listener and pending
        // purchases enabled, then starts an asynchronous connection.
        Log.i(TAG, "startGooglePlayConnection()");
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Any code other than OK leaves the flag unchanged and skips the runnable, so the
                // queued request is dropped without a log entry.
                if (billingResult.getResponseCode() == BillingResponseCode.OK){
                    // The BillingClient is ready. // You can query product details and purchases here.
                    isServiceConnected = true;
                    Log.i(TAG, "BillingClient is ready.");
                    if(runnable != null){
                        runnable.run();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next request through executeServiceRequest starts a
                // new connection.
                isServiceConnected = false;
                Log.i(TAG, "Try to restart the connection on the next request to Google Play by calling the startConnection() method.");
            }
        });
    }

    /**
     * Builds the product id list in pack order, one entry per pack, with duplicates kept.
     */
    private List<String> getSkuList(){
        Log.i(TAG, "getSkuList()");
        List<String> skuList = new ArrayList<>();
        for(ModelIconStore modelIconStore : listIconPack){
            skuList.add(modelIconStore.getId());
        }
        return skuList;
    }

    private void queryGooglePlayProducts(){
        Log.i(TAG, "queryGooglePlayProducts()");
        // The query is wrapped in a runnable so executeServiceRequest can run it at once or after
        // a reconnect.
        Runnable runnable = () -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(getSkuList()).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                // On failure or a null list, listSkuDetails keeps its previous contents, which is
                // the empty list at start.
                if (billingResult.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {
                    listSkuDetails = skuDetailsList;
                    for(SkuDetails skuDetail : listSkuDetails){
                        Log.i(TAG, "sku: " + skuDetail.getSku() + " => " + skuDetail.getPrice());

                    }
                } else {
                    // Handle any other error responses.
                    Log.i(TAG, "Failed to access inventory: " + billingResult);
                }
            });
        };
        executeServiceRequest(runnable);
    }

    @Override
    public void OnPurchaseClick(int position, ModelIconStore modelIconStore){
        Log.i(TAG, "OnPurchaseClick(): " + modelIconStore.getId());
        // Remember the clicked item for the thanks dialog
        this.position = position;
        // Check if package is purchased
        if(!modelIconStore.isPurchased()){
            // The progress dialog stays up until onPurchasesUpdated, showMessage or a missing
            // product dismisses it.
            dlgProgress = ProgressDialog.show(this, getString(R.string.message_progress_07), getString(R.string.message_progress_05));
            startGooglePlayPurchase(modelIconStore.getId());
        }else{
            showDialogInformation();
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "Google Play: onPurchasesUpdated()");
        // Dismissed before the switch so every response code closes the progress dialog.
        dlgProgressDismiss();
        switch(billingResult.getResponseCode()){
            case BillingResponseCode.OK:
                if(purchases != null){
                    for(Purchase purchase : purchases){
                        // Each purchase in the batch is checked and acknowledged on its own.
                        handleGooglePlayPurchase(purchase);
                    }
                }
                break;
            case BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                Log.i(TAG, "User cancelled the purchase flow.");
                Toast.makeText(ActivityStore.this, R.string.message_purchase_01, Toast.LENGTH_SHORT).show();
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                // The purchases given here are recorded as owned without acknowledging them; a
                // null list does nothing.
                restoreGooglePurchases(purchases);
                break;
            default:
                // Any other code is logged and shown to the user as its raw number in an error
                // dialog.
                Log.w(TAG, "responseCode: " + billingResult.getResponseCode());
                showMessage("responseCode: " + billingResult.getResponseCode());
                break;
        }
    }

    private void startGooglePlayPurchase(String inAppSku){
        Log.i(TAG, "startGooglePlayPurchase()");
        // Returns null when the product query never succeeded or did not include this id, and that
        // ends the purchase with only the dialog dismissed.
        SkuDetails skuDetails = getGooglePlaySkuDetails(inAppSku);
        if(skuDetails != null){
            billingGooglePlayFlow(skuDetails);
        }else{
            Log.i(TAG, "skuDetails is null.");
            dlgProgressDismiss();
        }
    }

    private SkuDetails getGooglePlaySkuDetails(String inAppSku){
        // Linear search by product id that returns the first match; the empty check only skips the
        // loop.
        if(!listSkuDetails.isEmpty()){
            for(SkuDetails skuDetails: listSkuDetails){
                if(inAppSku.equals(skuDetails.getSku())){
                    return skuDetails;
                }
            }
        }
        return null;
    }

    private void billingGooglePlayFlow(SkuDetails skuDetails){
        Log.i(TAG, "billingGooglePlayFlow()");
        Log.i(TAG, "skuDetails: " + skuDetails);
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void handleGooglePlayPurchase(Purchase purchase){
        Log.i(TAG, "handleGooglePlayPurchase()");
        // Only the PURCHASED state is handled here, and purchases already acknowledged are
        // skipped, so neither pending nor acknowledged purchases get recorded on this path.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build();
                // Recording and thanks happen in the callback, only after the acknowledgment
                // returns OK; otherwise the code is shown in an error dialog.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, (billingResult) -> {
                    if(billingResult.getResponseCode() == BillingResponseCode.OK){
                        // Purchase is acknowledged
                        if(!purchase.getSkus().isEmpty()){
                            Log.i(TAG, "Purchase successful! (" + purchase + ")");
                            // The pack flags change first, so the row refresh in showDialogThanks
                            // already shows the purchased state.
                            setPurchases(purchase.getSkus());
                            showDialogThanks();
                        }
                    }else{
                        showMessage("responseCode: " + billingResult.getResponseCode());
                    }
                });
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void restoreGooglePurchases(@Nullable List<Purchase> purchases){
        Log.i(TAG, "restoreGooglePurchases()");
        if(purchases != null) {
            for (Purchase purchase : purchases) {
                setPurchases(purchase.getSkus());
            }
            // After a 500 ms delay the toast shows and the whole list is redrawn, because several
            // packs may have changed.
            new Handler(getMainLooper()).postDelayed(() -> {
                Toast.makeText(ActivityStore.this, R.string.message_purchase_02, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }, 500);
        }
    }

    /**
     * Shows the text under a try-again title and also dismisses the progress dialog, so callers
     * need not do both.
     */
    private void showMessage(String error){
        customDialog.showDialog(R.string.message_error_try_again, error, R.layout.dialog_attention);
        dlgProgressDismiss();
    }

    private void executeServiceRequest(Runnable runnable){
        Log.i(TAG, "executeServiceRequest()");
        // When disconnected, a new connection is started with the runnable as its callback; it
        // runs only if that setup returns OK, and there is no further retry.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startGooglePlayConnection(runnable);
        }
    }

    /**
     * For each product id, writes a true flag under that id and marks the first pack with the same
     * id as purchased; ids with no matching pack are still saved in preferences.
     */
    private void setPurchases(List<String> skuList){
        for(String sku : skuList){
            // Each id is applied in its own edit, so two ids give two separate asynchronous
            // writes.
            preferences.edit().putBoolean(sku, true).apply();
            for(ModelIconStore modelIconStore : listIconPack){
                if(sku.equals(modelIconStore.getId())){
                    modelIconStore.setPurchased(true);
                    break;
                }
            }
        }
    }

    /**
     * The null check covers results that arrive before any purchase has opened the progress
     * dialog.
     */
    private void dlgProgressDismiss(){
        if(dlgProgress != null){
            dlgProgress.dismiss();
        }
    }

    private void showDialogInformation(){
        // Help dialog for a pack already owned; each setTextDialog call targets one view of the
        // built dialog by its id.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_icon_store_help, true);
        // Title
        customDialog.setTextDialog(R.id.textTitle1);
        customDialog.setTextDialog(R.id.textTitle2);
        // Explanations
        customDialog.setTextDialog(R.id.textCategory1);
        customDialog.setTextDialog(R.id.textCategory2);
        customDialog.setTextDialog(R.id.textCategory3);
        customDialog.setTextDialog(R.id.textCategory4);
        customDialog.setTextDialog(R.id.textCategory5);
        // Explanations
        customDialog.setTextDialog(R.id.textAccount1);
        customDialog.setTextDialog(R.id.textAccount2);
        customDialog.setTextDialog(R.id.textAccount3);
        customDialog.setTextDialog(R.id.textAccount4);
        // Button
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener((v -> {
            dialog.dismiss();
        }));
    }

    private void showDialogThanks(){
        Log.i(TAG, "showDialogThanks()");
        // The dialog is built 500 ms later on the main looper, because acknowledgment callbacks
        // may not arrive on that thread.
        new Handler(getMainLooper()).postDelayed(() -> {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_thanks, false);
            // Plays a one-second flip-in animation on the pack image of the new dialog.
            YoYo.with(Techniques.FlipInX)
                    .duration(1000)
                    .playOn(dialog.findViewById(R.id.imageIconPack));
            ImageView imageIconPack = dialog.findViewById(R.id.imageIconPack);
            // Text
            customDialog.setTextDialog(R.id.text1);
            // Button
            customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener((v -> {
                dialog.dismiss();
            }));
            // Change Image
            if(position != null){
                imageIconPack.setImageResource(listIconPack.get(position).getImage());
                adapter.notifyItemChanged(position);
                position = null;
            }
        }, 500);
    }
}
