/*
 * Schedules, cancels and stores the daily reminder alarm that fires AlarmReceiver. set and cancel
 * both go through the same broadcast PendingIntent, so cancel matches the alarm set by set, and a
 * new set replaces the earlier one. save only writes the hour, minute and enabled flag to
 * preferences and never schedules anything, so callers pair it with set or cancel. A toast
 * confirms set and cancel when showMessage is true.
 */
package mic.app.gastosdiarios.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

import mic.app.gastosdiarios.R;

public class AlarmNotification {

    private static final String TAG = "ALARM_NOTIFICATION";

    private final Context context;
    private final boolean showMessage;
    private final Functions functions;
    private final SharedPreferences preferences;

    /**
     * @param showMessage true to confirm the change with a toast (from Settings)
     */
    public AlarmNotification(Context context, boolean showMessage) {
        this.context = context;
        this.showMessage = showMessage;
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
    }

    /**
     * Schedules the daily reminder at the given time.
     */
    public void set(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Uses <= so a time exactly equal to now also moves to the next day.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Repeats every day from the first trigger; AlarmManager replaces any alarm holding an
        // equal PendingIntent, so calling set again reschedules instead of adding a second alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, getAlarmIntent());
        Log.i(TAG, "set(): " + hour + ":" + minute);

        if (showMessage) {
            String message = context.getString(R.string.notification_set, functions.getTime(hour, minute));
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancels the daily reminder.
     */
    public void cancel() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matches the scheduled alarm because getAlarmIntent rebuilds an equal PendingIntent: same
        // receiver, same request code 0.
        alarmManager.cancel(getAlarmIntent());
        Log.i(TAG, "cancel()");

        if (showMessage) {
            functions.toast(R.string.notification_cancel);
        }
    }

    /**
     * Persists the settings only; the alarm itself is unchanged until set or cancel is called.
     */
    public void save(int hour, int minute, boolean enabled) {
        preferences.edit()
                .putInt("notification_hours", hour)
                .putInt("notification_minutes", minute)
                .putBoolean("notifications_enabled", enabled)
                .apply();
    }

    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 6.0 the immutable flag is added; Android 12 and later require a mutability
        // flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the fixed receiver make every call return a PendingIntent equal to
        // the one scheduled.
        return PendingIntent.getBroadcast(context, 0, intent, flag);
    }
}
