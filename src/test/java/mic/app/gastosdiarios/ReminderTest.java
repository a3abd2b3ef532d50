/*
 * Robolectric tests of the daily reminder. They schedule it either through the Settings list's
 * notifications option or by walking the welcome pages, then read the next alarm from the shadow
 * alarm manager. The first test also fires the alarm's pending intent, runs the main looper and
 * checks the one notification that results. Both tests share assertDailyAt, which checks the
 * repeat, the wake-up type, the clock time and the receiver.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.utils.AlarmReceiver;
import mic.app.gastosdiarios.utils.Functions;

/** The daily reminder: set from Settings or the welcome page, and the notification its alarm shows. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static final int SETTINGS = 14;
    private static final int OPTION_NOTIFICATIONS = 13;

    private Context context;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Checks that the alarm repeats daily, wakes the device, and next fires within the coming day:
     * after now and at most one day ahead, so a time already passed today must have moved to
     * tomorrow. It reads hour and minute in the default time zone and checks that the pending
     * intent targets AlarmReceiver.
     */
    private static void assertDailyAt(ShadowAlarmManager.ScheduledAlarm alarm, int hour, int minute) {
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long now = System.currentTimeMillis();
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(hour, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, trigger.get(Calendar.MINUTE));
        Intent target = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void theReminderSetInSettingsFiresItsNotification() throws PendingIntent.CanceledException {
        // Sets first_open to false before starting, unlike the welcome test, which leaves it unset
        // and walks the welcome pages.
        new Functions(context).getSharedPreferences().edit().putBoolean("first_open", false).commit();
        Activity main = AppRunner.start();
        Screens.openDrawerSection(main, SETTINGS);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The list must be measured and laid out before findViewHolderForAdapterPosition can
        // return a holder. A tall AT_MOST height lets row OPTION_NOTIFICATIONS be laid out without
        // scrolling.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(OPTION_NOTIFICATIONS).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three hour steps down and one minute step up. The assertion below expects them to give
        // 17:31.
        for (int i = 0; i < 3; i++) dialog.findViewById(R.id.imageHoursDown).performClick();
        dialog.findViewById(R.id.imageMinutesUp).performClick();
        dialog.findViewById(R.id.buttonSave).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertDailyAt(alarm, 17, 31);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Daily reminder set for"));

        // Sending the saved pending intent delivers it to AlarmReceiver. Idling the main looper
        // lets the receiver finish before the notification count is read.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context.getString(R.string.notification_text), shadowOf(notification).getContentText());
        // Tapping the notification must start ActivitySplash.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void theWelcomePageSetsTheReminderAtHalfPastEight() {
        AppRunner.walkWelcome(AppRunner.start());
        assertDailyAt(shadowOf(alarms).getNextScheduledAlarm(), 20, 30);
    }
}
