/*
 * Broadcast receiver that the daily reminder alarm triggers. On each call it ensures the
 * notification channel exists on Android 8.0+, builds a tap intent that opens the splash screen in
 * a fresh task, and posts one auto-cancelling reminder notification.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivitySplash;

/**
 * Receives the daily alarm of AlarmNotification and shows the reminder notification.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "daily_reminder";
    private static final int NOTIFICATION_ID = 1;

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        // Channels exist only from Android 8.0; creating it on each broadcast is harmless because
        // a channel with an existing id is kept rather than duplicated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.settings_notifications), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }

        Intent intentSplash = new Intent(context, ActivitySplash.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK replaces
        // any existing task of the app with the splash screen.
        intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = new Functions(context).getPendingIntent(intentSplash, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // A fixed id makes each day's reminder replace the previous one instead of stacking.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
