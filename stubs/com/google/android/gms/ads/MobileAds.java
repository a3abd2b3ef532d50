// Stand-in for Google Mobile Ads (not served here): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, OnInitializedListener listener) {
        // Calls the listener at once, inside initialize, where the SDK calls it later.
        listener.onInitialized("no ads");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }

    public interface OnInitializedListener {
        void onInitialized(String status);
    }
}
