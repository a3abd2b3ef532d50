/*
 * Computes the figures shown by the home-screen balance widgets, stores them in shared
 * preferences, and asks the six widget provider classes to redraw. getValues sums this month's
 * income and expense with the accounts filter applied. It also sums the balance carried over from
 * earlier months without that filter, and saves the three results as strings under
 * "widget_income", "widget_expense" and "widget_remaining". The providers read only those keys in
 * their onUpdate, so getValues has to run before update for a redraw to show new numbers.
 * isActiveAnyWidget and update both walk the same class list through AppWidgetManager.
 */
package mic.app.gastosdiarios.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;

public class WidgetHandler {

    /**
     * Used for the ComponentName and AppWidgetManager lookups, while the context argument is used
     * to build and send the broadcast intents.
     */
    private final Application application;
    private final Context context;
    private final Functions functions;
    private final Database database;
    private final SharedPreferences preferences;
    /**
     * Every provider class that isActiveAnyWidget counts and update refreshes; a provider left out
     * of this list is neither counted nor refreshed.
     */
    private final List<Class> list = new ArrayList<>();

    public WidgetHandler(Context context, Activity activity) {

        this.application = activity.getApplication();
        this.context = context;
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();

        list.add(WidgetProviderSmallBlack.class);
        list.add(WidgetProviderMediumBlack.class);
        list.add(WidgetProviderBigBlack.class);
        list.add(WidgetProviderSmallWhite.class);
        list.add(WidgetProviderMediumWhite.class);
        list.add(WidgetProviderBigWhite.class);
    }

    // Get the remaining balance from before this month, plus the initial balance
    private double getRemaining() {

        int currentYear = functions.getYearInteger(functions.getDate());
        int currentMonth = functions.getMonthInteger(functions.getDate());

        double sumIncome = 0;
        double sumExpense = 0;

        // Years come back as integers in the order the database returns them; when there are none,
        // the result is just the initial balance.
        ArrayList<Integer> years = getYears();

        if (years.size() > 0) {

            for (int i = 0; i < years.size(); i++) {

                int year = years.get(i);
                // Years later than the current one match neither branch and are left out of the
                // carried-over balance.
                if (year < currentYear) {

                    // All months (from past years)
                    sumIncome += getSum("+", "year='" + year + "'");
                    sumExpense += getSum("-", "year='" + year + "'");
                } else if (year == currentYear) {

                    for (int m = 1; m <= 12; m++) {
                        // Example: with the current month 3, only months 1 and 2 of this year are
                        // added, and month 3 itself is left to getSum(type).
                        if (m < currentMonth) {

                            // Months previous to current month (from this year)
                            sumIncome += getSum("+", "year='" + year + "' AND month='" + m + "'");
                            sumExpense += getSum("-", "year='" + year + "' AND month='" + m + "'");
                        }
                    }
                }
            }
        }
        // Example: past income 500, past expense 200 and an initial balance of 100 give 400.
        return sumIncome - sumExpense + database.getInitialBalance();
    }

    // This function gets sum for the current month
    // Affected by the accounts filter

    private double getSum(String type) {

        int month = functions.getMonthInteger(functions.getDate());
        int year = functions.getYearInteger(functions.getDate());

        // Combines the accounts filter with the current year and month; the transfer clause is
        // then appended after a single space.
        String where = database.getSqlAccounts() + " AND year='" + year + "' AND month='" + month + "'";
        String where_2 = functions.getSqlTransfer("transfers_summaries");

        // Final statement
        String field = where + " " + where_2;

        return database.getSumMultiCurrency(type, field, getClass().getSimpleName() + " (88)");
    }

    // This function gets sums for a given condition, without the accounts filter

    private double getSum(String type, String where) {

        String where_2 = functions.getSqlTransfer("transfers_summaries");

        // Final statement
        String field = where + " " + where_2;

        return database.getSumMultiCurrency(type, field, getClass().getSimpleName() + " (121)");
    }

    // Get years

    private ArrayList<Integer> getYears() {

        ArrayList<Integer> years = new ArrayList<>();

        ArrayList<String> init = new ArrayList<>();
        init.addAll(database.getYears("DESC"));

        for (String foo : init) {
            // Each year string is converted with strToInt, keeping the descending order requested
            // from the database.
            years.add(functions.strToInt(foo));
        }

        return years;
    }

    // Get all values and save on preferences

    public void getValues() {

        // For this month
        double income = getSum("+");
        double expense = getSum("-");

        // Until this month (remaining balance, not including this month)
        double remaining = getRemaining();

        // Values are stored as strings and parsed back with strToDouble by the providers; each put
        // is its own edit, applied asynchronously.
        preferences.edit().putString("widget_income", String.valueOf(income)).apply();
        preferences.edit().putString("widget_remaining", String.valueOf(remaining)).apply();
        preferences.edit().putString("widget_expense", String.valueOf(expense)).apply();
    }

    // Check if there's any active widget

    public boolean isActiveAnyWidget() {

        int all = 0;

        for (Class c : list) {

            ComponentName componentName = new ComponentName(application, c);
            int[] widgetIds = AppWidgetManager.getInstance(application).getAppWidgetIds(componentName);

            Log.i("WIDGET_HANDLER", c.getSimpleName() + ": " + widgetIds.length);

            // Instances of every size and colour are added together, so a single placed widget of
            // any kind makes the result true.
            all += widgetIds.length;
        }
        return all > 0;
    }

    // To force an update

    public void update() {

        for (Class c : list) {

            // An explicit intent to the provider with ACTION_APPWIDGET_UPDATE and its current ids
            // makes AppWidgetProvider call that class's onUpdate; a class with no placed widgets
            // gets an empty array and onUpdate is skipped.
            Intent intent = new Intent(context, c);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            ComponentName componentName = new ComponentName(application, c);
            int[] widgets = AppWidgetManager.getInstance(application).getAppWidgetIds(componentName);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgets);

            context.sendBroadcast(intent);
        }
    }
}
