/*
 * Builds AdMob settings from an Activity context: an anchored adaptive banner size worked out from
 * a width in pixels and the screen density, and a request configuration that registers a fixed
 * list of test device ids.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.List;

public class AdMob {
    private final Context context;

    public AdMob(Context context) {
        this.context = context;
    }

    private List<String> getTestDevices() {
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        return testDeviceIds;
    }

    /**
     * A width of 0 means the container has not been measured yet, so the full screen width is used
     * instead. Pixels are divided by density to get dp, e.g. 1080 px at density 2.625 gives 411
     * dp. The context must be an Activity or the cast throws.
     */
    public AdSize getBannerSize(float width) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float widthPixels = width == 0 ? outMetrics.widthPixels : width;
        int adWidth = (int) (widthPixels / density);

        Log.i("AD_SIZE", "layoutBanner.getWidth(): " + width);
        Log.i("AD_SIZE", "outMetrics.widthPixels: " + outMetrics.widthPixels);
        Log.i("AD_SIZE", "density: " + density);
        Log.i("AD_SIZE", "adWidthPixels: " + widthPixels);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    public RequestConfiguration requestConfiguration() {
        return new RequestConfiguration.Builder().setTestDeviceIds(getTestDevices()).build();
    }
}
