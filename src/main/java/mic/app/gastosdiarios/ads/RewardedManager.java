/*
 * Loads a rewarded AdMob ad and shows it for an Activity, reporting the outcome through
 * OnFinishedListener. requestRewardedAd starts an asynchronous load. On success the ad is stored,
 * and the given TextView is relabelled, recoloured and enabled so the user can start the ad. On
 * failure the listener receives false. showRewardedAd then shows the stored ad, and the listener
 * receives true once the user earns the reward. No license check happens in this class.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mic.app.gastosdiarios.R;

public class RewardedManager {
    private static final String ADS = "AD_REWARDED";
    private final Context context;
    private final Activity activity;
    private final OnFinishedListener listener;
    private RewardedAd rewardedAd;

    public RewardedManager(Context context, OnFinishedListener listener) {
        this.activity = (Activity) context;
        this.context = context;
        this.listener = listener;
    }

    /**
     * txtRemoveAd and color are used only in the success callback, so the TextView keeps whatever
     * state the caller gave it until an ad loads.
     */
    private void requestRewardedAdMob(int unitId, TextView txtRemoveAd, int color) {
        Log.i(ADS, "requestRewardedAdMob()");

        String adUnitId = context.getString(unitId);
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewarded) {
                Log.i(ADS, "onAdLoaded()");
                rewardedAd = rewarded;
                txtRemoveAd.setText(R.string.license_promotion_button_2);
                txtRemoveAd.setTextColor(color);
                txtRemoveAd.setEnabled(true);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                Log.i(ADS, "onRewardedAdFailedToLoad(): " + loadAdError.getMessage());
                // false tells the caller that no ad could be loaded.
                listener.setFinished(false);
                rewardedAd = null;
            }
        };

        RewardedAd.load(context, adUnitId, adRequest, adLoadCallback);
    }

    private void showRewardedAdMob() {
        Log.i(ADS, "showRewardedAdMob()");
        if (rewardedAd != null) {
            // This callback runs only when the user earns the reward, so closing the ad early
            // leaves the listener uncalled.
            rewardedAd.show(activity, rewardItem -> {
                Log.i(ADS, "*** REWARDED ***");
                listener.setFinished(true);
            });
        } else {
            // Showing before a load has succeeded only logs, and the listener is not called.
            Log.i(ADS, "The rewarded is null");
        }
    }

    public void requestRewardedAd(int unitId, TextView txtRemoveAd, int color) {
        requestRewardedAdMob(unitId, txtRemoveAd, color);
    }

    public void showRewardedAd() {
        showRewardedAdMob();
    }

    /**
     * Receives true after a reward is earned and false when a load fails.
     */
    public interface OnFinishedListener {
        void setFinished(boolean is);
    }
}
