// Stand-in for Google Mobile Ads (not served here): no rewarded ad ever loads, so no reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onAdFailedToLoad(new LoadAdError("Ads are not available in this build")));
    }

    public void show(Activity activity, OnRewardListener listener) {
    }

    public interface OnRewardListener {
        void onReward(int amount);
    }
}
