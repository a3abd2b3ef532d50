/*
 * Draws every placed big black widget with a title made of this month's name and a remainings
 * label. It shows the stored income, carried-over remaining and expense, and a balance derived
 * from them. Tapping the widget opens ActivitySplash. It reads only the three strings that
 * WidgetHandler.getValues saves in shared preferences, with "0" used for any key never written.
 */
package mic.app.gastosdiarios.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;

// Big widget, black version

@SuppressLint("UnspecifiedImmutableFlag")
public class WidgetProviderBigBlack extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        int[] allWidgets;
        ComponentName componentName = new ComponentName(context, WidgetProviderBigBlack.class);
        // Every id of this class is fetched, so all instances are redrawn, not only the ones
        // passed in appWidgetIds.
        allWidgets = appWidgetManager.getAppWidgetIds(componentName);

        // Local variables
        Currency currency = new Currency(context);
        Functions functions = new Functions(context);
        SharedPreferences preferences = functions.getSharedPreferences();

        // Text for title
        String textTitle = functions.getMonthName(functions.getDate()) + " + " + context.getString(R.string.remainings);

        // Values
        double income = functions.strToDouble(preferences.getString("widget_income", "0"));
        double remaining = functions.strToDouble(preferences.getString("widget_remaining", "0"));
        double expense = functions.strToDouble(preferences.getString("widget_expense", "0"));

        // Balance
        double balance = (income + remaining) - expense;

        for (int appWidgetId : allWidgets) {

            Intent intent = new Intent(context, ActivitySplash.class);
            // The extra carries the appWidgetIds argument rather than allWidgets.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Putting the intent's URI form, extras included, into its data makes intents with
            // different extras compare as different when a PendingIntent is matched, since that
            // matching ignores extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // FLAG_UPDATE_CURRENT lets an existing matching PendingIntent take on this intent's
            // extras.
            PendingIntent pendingIntent = functions.getPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_balance_big_black);
            views.setTextViewText(R.id.textTitle, textTitle);
            views.setTextViewText(R.id.textIncome, currency.format(income));
            views.setTextViewText(R.id.textRemaining, currency.format(remaining));
            views.setTextViewText(R.id.textExpense, currency.format(expense));
            views.setTextViewText(R.id.textBalance, currency.format(balance));

            // The whole widget reacts to taps through its myWidget root view.
            views.setOnClickPendingIntent(R.id.myWidget, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
