/*
 * Reports screen views and events to two targets: Firebase, through AnalyticsFirebase, and the
 * Google Analytics tracker held by AppController. The constructor logs the current screen once;
 * setTracker sends each event to both targets.
 */
package mic.app.gastosdiarios.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdiarios.AppController;

public class SetAnalytics {

    private final Tracker tracker;
    private final AnalyticsFirebase analityc;

    /**
     * The context must be an Activity whose application is an AppController, or the casts throw.
     * The screen name sent is the activity's simple class name.
     */
    public SetAnalytics(Context context) {
        analityc = new AnalyticsFirebase(context);
        Activity activity = (Activity) context;
        //Firebase
        analityc.logActivitySelection(activity);
        //GoogleAnalityc
        AppController appController = (AppController) activity.getApplication();
        tracker = appController.getDefaultTracker();
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Each event carries the fixed value 1 and is also logged to Firebase with the same action and
     * category.
     */
    public void setTracker(String action, String category) {
        //GoogleAnalityc
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(1L)
                .build());
        //Firebase
        analityc.logContentSelection(action, category);
    }
}
