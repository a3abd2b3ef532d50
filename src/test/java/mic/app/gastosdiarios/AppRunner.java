package mic.app.gastosdiarios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.fragments.FragmentIntro03;

/** Starts the app as a phone would, from its launcher, and follows the activities it opens. */
public final class AppRunner {

    private AppRunner() {
    }

    public static void idle() {
        // Runs every main-looper task that is due now without moving the looper's clock, so work
        // posted by the app, such as a startActivity from a handler, has happened before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the activity that {@code from} started last, or returns null when it started none. */
    public static Activity next(Activity from) {
        idle();
        // Taking the next started intent consumes it, so the same screen is never opened twice and
        // a second call sees only later starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // the repair screens (ActivityUpdate*) work on a thread before they open the next screen
        for (int i = 0; intent == null && i < 400 && from.getClass().getSimpleName().startsWith("ActivityUpdate"); i++) {
            // 400 tries of 25 ms each give that thread about 10 s of real time before the screen
            // counts as starting nothing.
            pause(25);
            idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            // The class is read from the started intent's component, and the intent itself is
            // handed to the new activity so its extras reach it.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its views exist when
            // it is returned.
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
        // Each step consumes the intent started by the current screen, so the loop ends on the
        // first screen that starts nothing and returns that one.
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

    /** Walks the welcome pages of a first start, taps the last page's start button and returns where the app lands. */
    public static Activity walkWelcome(Activity welcome) {
        ViewPager2 pager = welcome.findViewById(R.id.viewPager);
        // Clicking continue moves the pager one page; 1500 ms of looper time lets each page change
        // settle. The loop stops once the page at index 2 is current.
        while (pager.getCurrentItem() < 2) {
            welcome.findViewById(R.id.imageContinue).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        // The start button belongs to the FragmentIntro03 view rather than the activity layout, so
        // it is found through the fragment manager.
        for (Fragment page : ((FragmentActivity) welcome).getSupportFragmentManager().getFragments()) {
            if (page instanceof FragmentIntro03) {
                page.requireView().findViewById(R.id.imageButton).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return follow(welcome);
    }

    /** Runs the main looper until {@code condition} holds, pausing between tries; fails after {@code attempts} tries. */
    public static void waitFor(int attempts, long pauseMillis, BooleanSupplier condition) {
        // The condition is checked before each try. The real-time pause lets background threads
        // progress: 200 tries of 20 ms wait about 4 s.
        for (int i = 0; i < attempts && !condition.getAsBoolean(); i++) {
            idle();
            pause(pauseMillis);
        }
        // The condition is checked once more after the last try, so it can still pass on that
        // final check.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Moves the main looper's clock on 100 ms at a time, pausing between tries, until {@code condition} holds or
     * {@code attempts} tries are done; then runs what is due and tells whether {@code condition} holds.
     */
    public static boolean advanceClockUntil(int attempts, long pauseMillis, BooleanSupplier condition) {
        for (int i = 0; i < attempts && !condition.getAsBoolean(); i++) {
            // Each try moves the app clock by 100 ms, so 200 tries of 25 ms move it up to 20 s
            // while sleeping about 5 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            pause(pauseMillis);
        }
        // Tasks due at the final clock time run before the last check.
        idle();
        return condition.getAsBoolean();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so helpers and tests need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
