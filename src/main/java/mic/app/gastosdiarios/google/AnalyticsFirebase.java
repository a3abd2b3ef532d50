package mic.app.gastosdiarios.google;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Both methods only write to logcat under TAG.
 */
public class AnalyticsFirebase {

    private static final String TAG = "ANALYTICS_FIREBASE";

    public AnalyticsFirebase(Context context) {
        // No analytics service is linked: events are only written to the log
    }

    public void logActivitySelection(Activity activity) {
        // The activity's simple class name is used as the screen name.
        Log.i(TAG, "screen_view: " + activity.getClass().getSimpleName());
    }

    public void logContentSelection(String action, String category) {
        Log.i(TAG, "select_content: " + action + " (" + category + ")");
    }
}
