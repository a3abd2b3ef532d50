/*
 * Robolectric test on a 360x640 dp screen with native graphics that launches the app, walks the
 * welcome pages if they appear, runs the main looper for a while, then prints the landing
 * activity's name, title and visible texts and saves a PNG of its decor view to
 * target/app-host.png. It asserts nothing; its output is meant to be read.
 */
package mic.app.gastosdiarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mic.app.gastosdiarios.activities.ActivityWelcome;

/** Starts the app from a fresh install, walks the welcome pages and shows where it lands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppHost {

    @Test
    public void startTheApp() throws Exception {
        Activity activity = AppRunner.start();
        if (activity instanceof ActivityWelcome) {
            // walkWelcome returns the activity reached after the welcome pages, which replaces the
            // one inspected.
            activity = AppRunner.walkWelcome(activity);
        }
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Activity: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        printTexts(root);

        // The bitmap takes the decor view's laid-out size, which settle gives time to be set;
        // createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/app-host.png");
        // Creates target/ under the working directory when it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Ten rounds of 500 ms of looper time, five seconds in all, with a short real sleep between so
     * work on other threads can post back to the main looper.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first walk that skips any view not VISIBLE together with all its children and prints
     * each non-empty TextView text indented by two spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
