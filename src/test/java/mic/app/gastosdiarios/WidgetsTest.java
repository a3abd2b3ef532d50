/*
 * Robolectric tests that put all six home-screen balance widgets in place, drive the app to save
 * or seed records, and then read the texts each widget shows. setUp gives every test the
 * application context, the shadow of its AppWidgetManager and a Currency formatter. Widgets must
 * be placed with placeAll before the app starts, so that they exist when the app refreshes them.
 * leave pauses the main screen, and the tests expect new widget values only after that pause. text
 * reads one TextView out of the view Robolectric inflated for a widget id.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.widgets.WidgetProviderBigBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderBigWhite;
import mic.app.gastosdiarios.widgets.WidgetProviderMediumBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderMediumWhite;
import mic.app.gastosdiarios.widgets.WidgetProviderSmallBlack;
import mic.app.gastosdiarios.widgets.WidgetProviderSmallWhite;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Each row pairs a provider class with the layout it is created with; rows 4 and 5 are the two
     * big widgets, which the second test checks apart from the rest.
     */
    private static final Object[][] WIDGETS = {
            {WidgetProviderSmallBlack.class, R.layout.widget_balance_small_black},
            {WidgetProviderSmallWhite.class, R.layout.widget_balance_small_white},
            {WidgetProviderMediumBlack.class, R.layout.widget_balance_medium_black},
            {WidgetProviderMediumWhite.class, R.layout.widget_balance_medium_white},
            {WidgetProviderBigBlack.class, R.layout.widget_balance_big_black},
            {WidgetProviderBigWhite.class, R.layout.widget_balance_big_white},
    };

    private Context context;
    private Currency currency;
    private ShadowAppWidgetManager widgets;
    /**
     * Used to pause and resume an activity directly, without going through a Robolectric activity
     * controller.
     */
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Written before any test starts an activity, so every start reads first_open as false.
        new Functions(context).getSharedPreferences().edit().putBoolean("first_open", false).apply();
        // The shadow can create widgets from a provider and a layout, and it hands back the view
        // it inflated for each id.
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        currency = new Currency(context);
    }

    /** Puts one widget of each size and colour on the home screen; ids in the order of WIDGETS. */
    @SuppressWarnings("unchecked")
    private int[] placeAll() {
        int[] ids = new int[WIDGETS.length];
        for (int i = 0; i < WIDGETS.length; i++) {
            // The cast is unchecked because WIDGETS holds plain Objects; every row's first cell is
            // a provider class, so it holds at run time. createWidget returns the new widget id.
            ids[i] = widgets.createWidget((Class<? extends AppWidgetProvider>) WIDGETS[i][0], (int) WIDGETS[i][1]);
        }
        return ids;
    }

    private String text(int widgetId, int id) {
        // Throws NullPointerException if the widget's layout has no view with this id, and
        // ClassCastException if that view is not a TextView.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    /**
     * Runs AppRunner.idle first, then returns the view of the first attached fragment of the given
     * class. If no such fragment is attached, it fails with an AssertionError naming the class.
     */
    private static View page(Activity activity, Class<? extends Fragment> type) {
        AppRunner.idle();
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** The user leaves Home (to the launcher or another screen): ActivityMain pauses. */
    private void leave(Activity main) {
        instrumentation.callActivityOnPause(main);
        AppRunner.idle();
    }

    @Test
    public void savedRecordsShowOnEveryWidgetOnceHomeIsLeft() {
        int[] ids = placeAll();
        Activity main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);

        ListView drawer = main.findViewById(R.id.listDrawer);
        // Clicks drawer row 3; AppRunner.next then gives the activity that click opened, which
        // holds both the income and the expense pages.
        drawer.performItemClick(null, 3, 3);
        Activity add = AppRunner.next(main);
        // This first pause comes before anything is saved, so the widgets still show a zero
        // balance when main resumes further down.
        leave(main);

        View income = page(add, FragmentAddIncome.class);
        ((EditText) income.findViewById(R.id.editAmount)).setText("1000");
        RecordsTest.choose(income.findViewById(R.id.spinnerCategory), "Salary");
        income.findViewById(R.id.buttonSave).performClick();
        ((TabLayout) add.findViewById(R.id.tabLayout)).getTabAt(1).select();
        View expense = page(add, FragmentAddExpense.class);
        ((EditText) expense.findViewById(R.id.editAmount)).setText("25.5");
        RecordsTest.choose(expense.findViewById(R.id.spinnerCategory), "Food");
        expense.findViewById(R.id.buttonSave).performClick();
        Screens.click(add.findViewById(R.id.actionButtonClose));

        // Back on Home the widgets still show the old values; leaving Home refreshes them
        instrumentation.callActivityOnResume(main);
        assertEquals(currency.format(0), text(ids[0], R.id.textBalance));
        leave(main);

        // Every size and colour must show the same month totals: 1000 income, 25.5 expense, and
        // 1000 − 25.5 = 974.5 balance.
        for (int id : ids) {
            assertEquals(currency.format(1000), text(id, R.id.textIncome));
            assertEquals(currency.format(25.5), text(id, R.id.textExpense));
            assertEquals(currency.format(974.5), text(id, R.id.textBalance));
        }
        Functions functions = new Functions(context);
        String month = functions.getMonthName(functions.getDate());
        // The small widget (row 0) shows the month name alone, while the big black one (row 4)
        // appends " + " and the remainings string.
        assertEquals(month, text(ids[0], R.id.textTitle));
        assertEquals(month + " + " + context.getString(R.string.remainings), text(ids[4], R.id.textTitle));
    }

    @Test
    public void onlyTheBigWidgetsAddEarlierMonthsAndTheInitialBalance() {
        int[] ids = placeAll();
        Activity main = AppRunner.start();
        Database database = new Database(context);
        // Gives the Cash account an initial balance of 100.
        database.update(Database.TABLE_ACCOUNTS, Database.FIELD_BALANCE_INITIAL, "100", "account='Cash'");
        // Day 15 of the previous month in dd/MM/yyyy, so this income falls outside the current
        // month.
        String lastMonth = LocalDate.now().minusMonths(1).withDayOfMonth(15).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String today = new Functions(context).getDate();
        // An income of 50 (sign "+") is dated last month, and an expense of 20 (sign "-") is dated
        // today.
        database.writeMovement(0, "Cash", "Salary", "50", "+", "", lastMonth, "10:00 am",
                database.getUniqueDateIdx(lastMonth, "10:00 am"), "", "", true, false);
        database.writeMovement(0, "Cash", "Food", "20", "-", "", today, "10:00 am",
                database.getUniqueDateIdx(today, "10:00 am"), "", "", true, false);
        leave(main);

        // Month totals are income 0 and expense 20 everywhere. Small and medium widgets show 0 −
        // 20 = −20, while big ones show 100 initial + 50 earlier + 0 − 20 = 130.
        for (int i = 0; i < ids.length; i++) {
            boolean big = i >= 4;
            assertEquals(currency.format(0), text(ids[i], R.id.textIncome));
            assertEquals(currency.format(20), text(ids[i], R.id.textExpense));
            assertEquals(currency.format(big ? 130 : -20), text(ids[i], R.id.textBalance));
        }
        // The remaining amount on both big widgets is the initial 100 plus the 50 from last month,
        // before this month's expense.
        assertEquals(currency.format(150), text(ids[4], R.id.textRemaining));
        assertEquals(currency.format(150), text(ids[5], R.id.textRemaining));
    }

    @Test
    public void tapOnAnyWidgetOpensTheApp() {
        int[] ids = placeAll();
        for (int id : ids) {
            // Clicks each widget's root view; the shadow application then holds the intent that
            // the click started.
            widgets.getViewFor(id).findViewById(R.id.myWidget).performClick();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(ActivitySplash.class.getName(), intent.getComponent().getClassName());
            // Only the last widget's intent is followed further: ActivitySplash is built from it,
            // and AppRunner.follow must end on ActivityMain.
            if (id == ids[ids.length - 1]) {
                Activity splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
                assertTrue(AppRunner.follow(splash) instanceof ActivityMain);
            }
        }
    }
}
