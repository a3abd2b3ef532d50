/*
 * Shows an adaptive AdMob banner in the Activity's layoutBanner container unless the user holds a
 * license or the tour_add_expense flag is set, and lifts a floating action button above the banner
 * once it loads. setBanner builds the AdView, starts loading it and attaches a listener. The
 * listener hides the container on failure, reloads after the ad closes and moves the button after
 * a load. setPause, setResume and setDestroy pass lifecycle events to the current banner.
 * setResume expects setBanner to have run, since layoutBanner is assigned only there.
 * getItemBanner separately builds an inline banner for list items.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.floatingbutton.FloatingActionButton;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

public class BannerManager {
    private static final String ADS = "AD_BANNER";
    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;
    private final PurchaseManager purchaseManager;
    private FrameLayout layoutBanner;
    private AdView bannerAdMob;
    private FloatingActionButton floatingActionButton;

    public BannerManager(Context context) {
        this.context = context;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        purchaseManager = new PurchaseManager(context);
    }

    /**
     * Height in pixels of the banner view. It is 0 when no banner exists or before the view has
     * been laid out.
     */
    private int getBannerHeight() {
        return bannerAdMob != null ? bannerAdMob.getHeight() : 0;
    }

    /**
     * Uses the container's current width for the adaptive size. The size is set only while the
     * AdView has none, so reloads after the ad closes keep the first size. A NullPointerException,
     * such as one from a missing container or banner, is only logged.
     */
    private void loadBannerAdMob() {
        try {
            AdMob ad = new AdMob(context);
            AdSize adSize = ad.getBannerSize(layoutBanner.getWidth());
            if (bannerAdMob.getAdSize() == null)
                bannerAdMob.setAdSize(adSize);

            // The test-device configuration is applied globally before every load request.
            MobileAds.setRequestConfiguration(ad.requestConfiguration());

            bannerAdMob.loadAd(new AdRequest.Builder().build());
        } catch (NullPointerException e) {
            Log.i(ADS, "error: " + e.getMessage());
        }
    }

    private void setBannerAdMob(final int banner) {
        boolean tourAddExpense = preferences.getBoolean("tour_add_expense", false);
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        // Clears any banner left by an earlier call, so only one AdView sits in the container.
        layoutBanner.removeAllViews();

        // A banner is created only when the user is unlicensed and the tour flag is false;
        // otherwise the container is hidden.
        if (!purchaseManager.isLicensed() && !tourAddExpense) {
            bannerAdMob = new AdView(context);
            bannerAdMob.setAdUnitId(context.getString(banner));
            layoutBanner.addView(bannerAdMob);
            loadBannerAdMob();

            bannerAdMob.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    loadBannerAdMob();
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.i(ADS, "AdMob - onAdFailedToLoad(): " + loadAdError.getMessage());
                    showBanner(false);
                }

                @Override
                public void onAdLoaded() {
                    Log.i(ADS, "AdMob - onAdLoaded()");
                    showBanner(true);
                    // The 250 ms delay gives the banner time to lay out, so getBannerHeight reads
                    // its real height rather than 0.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> updateFloatingButton(), 250);
                }
            });
        } else {
            showBanner(false);
        }
    }

    private void showBanner(boolean is) {
        layoutBanner.setVisibility(is ? View.VISIBLE : View.GONE);
    }

    /**
     * Nothing changes in tablet landscape. Otherwise the button is pinned bottom-end and its
     * bottom margin is raised by the banner height, e.g. a 16 px margin and a 150 px banner give
     * 166 px. Only when both the margin and the banner height are 0 does the icon size become the
     * bottom margin.
     */
    private void updateFloatingButton() {
        if (!functions.isTabletLandscape()) {
            if (floatingActionButton == null)
                return;

            final int iconLength = context.getResources().getDimensionPixelSize(R.dimen.action_button_size);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.action_button_margin);
            int marginBottom = margin + getBannerHeight();
            if (marginBottom == 0)
                marginBottom = iconLength;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconLength, iconLength, Gravity.END | Gravity.BOTTOM);
            params.setMargins(margin, margin, margin, marginBottom);
            floatingActionButton.setLayoutParams(params);
        }
    }

    /**
     * Builds an inline adaptive banner 320 dp wide for the reports unit and starts loading it. The
     * caller must add it to a view. It is not tracked, so setPause, setResume and setDestroy do
     * not reach it.
     */
    public AdView getItemBanner() {
        AdSize adSize = AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, 320);
        AdView itemBanner = new AdView(context);
        itemBanner.setAdUnitId(context.getString(R.string.id_banner_reports));
        itemBanner.setAdSize(adSize);
        itemBanner.loadAd(new AdRequest.Builder().build());
        return itemBanner;
    }

    /**
     * Starts the Mobile Ads SDK with an empty completion callback. A NullPointerException is
     * logged rather than thrown.
     */
    public void initializeAdMob() {
        try {
            MobileAds.initialize(context, initializationStatus -> {
            });
        } catch (NullPointerException e) {
            Log.e(ADS, "" + e);
        }
    }

    public void setBanner(int banner) {
        setBannerAdMob(banner);
    }

    /**
     * Does nothing until setBanner has created a banner.
     */
    public void setDestroy() {
        if (bannerAdMob != null) {
            bannerAdMob.destroy();
        }
    }

    public void setFloatingActionButton(FloatingActionButton floatingActionButton) {
        this.floatingActionButton = floatingActionButton;
    }

    public void setPause() {
        if (bannerAdMob != null)
            bannerAdMob.pause();
    }

    public void setResume() {
        if (bannerAdMob != null)
            bannerAdMob.resume();

        // Hides the container whenever a license is present at resume, even if it was obtained
        // after setBanner showed the banner.
        if (purchaseManager.isLicensed())
            layoutBanner.setVisibility(View.GONE);
    }
}
