/*
 * Serves as the process-wide application object. It stores itself in a static field during
 * onCreate, so getInstance can hand out a Volley request queue and an analytics tracker that are
 * each built on first use and then reused. At startup it turns on crash reporting and applies the
 * language saved in shared preferences through Lingver. Requests added here carry a tag, so
 * cancelPendingRequests can drop them as a group.
 */
package mic.app.gastosdiarios;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.yariksoffice.lingver.Lingver;

import mic.app.gastosdiarios.utils.Functions;

public class AppController extends MultiDexApplication {

    public static final String TAG = "APP_CONTROLLER";

    private RequestQueue mRequestQueue;
    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static AppController mInstance;
    private Tracker tracker;

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * A null or empty tag falls back to TAG, so these requests are cancelled together with those
     * from the one-argument overload.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs any code that may need classes
        // outside the main dex.
        MultiDex.install(this);
    }

    /**
     * Does nothing if the queue was never created, because getRequestQueue only builds it on
     * demand.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Synchronized, so concurrent first calls still produce a single tracker.
     */
    public synchronized Tracker getDefaultTracker() {

        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }

        return tracker;

    }

    public RequestQueue getRequestQueue() {

        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;

    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before the rest of startup, so anything it triggers can already reach
        // getInstance.
        mInstance = this;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        Functions functions = new Functions(this);
        SharedPreferences preferences = functions.getSharedPreferences();
        String code = preferences.getString("application_language", "");

        // An empty stored code means no language was chosen, so Lingver uses its default;
        // otherwise the saved code is forced.
        if (code.isEmpty()) {
            Lingver.init(this);
        } else {
            Lingver.init(this, code);
        }

        SharedPreferences.Editor editor = preferences.edit();
        // Written on every launch, so any other value stored under this key is replaced at
        // startup.
        editor.putString("pack_icon_transports_id", "pack_icon_transports").apply();

    }

}
