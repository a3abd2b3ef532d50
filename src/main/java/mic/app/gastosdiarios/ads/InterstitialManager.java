/*
 * Loads and shows AdMob interstitial ads for an Activity, skipping both steps when the user holds
 * a license. requestNewInterstitial starts an asynchronous load. Its callback stores the ad in
 * interstitialAd, or sets it to null on failure. showInterstitial later shows whatever ad is
 * stored, and only logs when none has loaded. The context passed in must be an Activity, since the
 * constructor casts it.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mic.app.gastosdiarios.utils.PurchaseManager;

public class InterstitialManager {
    private static final String ADS = "AD_INTERSTITIAL";
    private final Context context;
    private final Activity activity;
    private final PurchaseManager purchaseManager;
    private InterstitialAd interstitialAd;

    public InterstitialManager(Context context) {
        this.activity = (Activity) context;
        this.context = context;
        purchaseManager = new PurchaseManager(context);
    }

    /**
     * unitId is a string resource id that resolves to the ad unit id.
     */
    private void requestAdMobInterstitial(int unitId) {
        Log.i(ADS, "requestAdMobInterstitial()");

        String adUnitId = context.getString(unitId);
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                Log.i(ADS, "onAdLoaded()");
                // Kept for showAdMobInterstitial until a later request's callback replaces it.
                interstitialAd = interstitial;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(ADS, "onAdFailedToLoad(): " + loadAdError.getMessage());
                Log.i(ADS, "configured to read one interstitial per minute.");
                // Clearing the field means showInterstitial only logs instead of showing an older
                // ad.
                interstitialAd = null;
            }
        };

        InterstitialAd.load(context, adUnitId, adRequest, adLoadCallback);
    }

    private void showAdMobInterstitial() {
        if (interstitialAd != null) {
            Log.i(ADS, "showAdMobInterstitial()");
            // The stored ad is not cleared after showing; it stays set until the next request's
            // callback replaces or clears it.
            interstitialAd.show(activity);
        } else {
            Log.i(ADS, "interstitialAd is null");
        }
    }

    public void requestNewInterstitial(int adUnitId) {
        if (!purchaseManager.isLicensed())
            requestAdMobInterstitial(adUnitId);
    }

    public void showInterstitial() {
        if (!purchaseManager.isLicensed())
            showAdMobInterstitial();
    }
}
