package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import mic.app.gastosdiarios.activities.ActivitySplash;

/** Starts the app as a phone would, from its launcher, and follows the activities it opens. */
public final class AppRunner {

    private AppRunner() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that {@code from} started last, or returns null when it started none. */
    public static Activity next(Activity from) {
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // the repair screens (ActivityUpdate*) work on a thread before they open the next screen
        for (int i = 0; intent == null && i < 400 && from.getClass().getSimpleName().startsWith("ActivityUpdate"); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows the started activities from {@code from} until one starts no other. */
    public static Activity follow(Activity from) {
        Activity current = from;
        for (Activity next = next(current); next != null; next = next(current)) {
            current = next;
        }
        return current;
    }

    /** Launches ActivitySplash and returns the screen the app lands on. */
    public static Activity start() {
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        return follow(splash);
    }
}
