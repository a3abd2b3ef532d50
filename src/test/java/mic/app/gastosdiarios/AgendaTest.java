/*
 * Robolectric tests that launch the app through AppRunner, put records in the Database directly or
 * through the frequent-record dialog, then check the calendar cells, the day detail dialog and the
 * rows in table_movements and table_automatics. Every test calls start() before touching database,
 * because start() both launches the main activity and opens a new Database. Calling start() again
 * relaunches the app, which the scheduling tests use to get another start-up run. The time-zone
 * test depends on tearDown to undo its change to the JVM default zone.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/** Agenda (PRO): the calendar of records, and the scheduled records (frequent records) the Scheduler writes. */
@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    /**
     * Drawer section index of the calendar view, passed to Screens.openDrawerSection.
     */
    private static final int AGENDA = 10;
    /**
     * Drawer section index of the frequent records list.
     */
    private static final int FREQUENT_RECORDS = 12;
    /**
     * Used as the row position clicked in the spinnerFrequent list.
     */
    private static final int WEEKLY = 1;
    /**
     * Frequency value passed straight to database.writeAutomatic.
     */
    private static final int MONTHLY = 3;

    /**
     * Captured when the instance is built, before any test changes the default zone, so tearDown
     * can put it back.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private Context context;
    private Functions functions;
    private Database database;
    private Activity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        // Clears first_open before any launch; it is written with commit so the value is stored
        // before start() reads preferences.
        functions.getSharedPreferences().edit().putBoolean("first_open", false).commit();
        // Grants the license for every test; withoutTheLicenceTheDayStaysClosed turns it off again
        // before its own start().
        new PurchaseManager(context).setLicense(true);
    }

    @After
    public void tearDown() {
        // TimeZone.setDefault is JVM-wide, so without this the zone set in one test would leak
        // into the tests that follow.
        TimeZone.setDefault(timeZone);
    }

    /**
     * Must run before any helper that reads database; running it a second time relaunches the app
     * over the same stored data.
     */
    private void start() {
        main = AppRunner.start();
        database = new Database(context);
    }

    /**
     * Writes one movement on the first selected account with an empty detail and the current time;
     * the amount goes in as its String.valueOf form, so 200 becomes "200.0".
     */
    private void write(String category, double amount, String sign, String date) {
        String account = database.getFirstSelectedAccount();
        Screens.writeMovement(database, account, category, String.valueOf(amount), sign, "", date, functions.getTime(), true);
    }

    /**
     * Builds dd/MM/yyyy with the month made one-based, e.g. 5 March 2023 (MONTH 2) gives
     * 05/03/2023, the form the tests compare against stored dates.
     */
    private static String date(Calendar calendar) {
        return String.format("%02d/%02d/%d", calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    /**
     * Uses Calendar.getInstance, so the result follows the current default zone; e.g. -1 from
     * 01/03/2023 gives 28/02/2023.
     */
    private static String daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return date(calendar);
    }

    /**
     * Scans the 6x7 grid of frames r1c1 to r6c7 in row order and returns the first cell whose day
     * text equals today's day of month, written without zero padding.
     */
    private View cellOfToday() {
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        for (int r = 1; r <= 6; r++) {
            for (int c = 1; c <= 7; c++) {
                // The ids are looked up by name at run time because they are built from the row
                // and column numbers.
                ViewGroup frame = main.findViewById(main.getResources().getIdentifier("r" + r + "c" + c, "id", main.getPackageName()));
                View cell = frame.getChildAt(0);
                if (((TextView) cell.findViewById(R.id.textDay)).getText().toString().equals(day)) return cell;
            }
        }
        // Fails the test when no cell shows today's day number.
        throw new AssertionError("no cell for day " + day);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * All columns of the movements that share one code, ordered by date_idx.
     */
    private Cursor movements(String code) {
        return database.getCursorWhere("table_movements", "*", "code='" + code + "'", "date_idx");
    }

    /**
     * Collects the date of each movement for a code in date_idx order and closes the cursor.
     */
    private List<String> datesOf(String code) {
        List<String> dates = new ArrayList<>();
        Cursor cursor = movements(code);
        while (cursor.moveToNext()) dates.add(database.getString(cursor, "date"));
        cursor.close();
        return dates;
    }

    /**
     * Returns the code of the frequent record with this title and fails if there is none; if
     * several share the title, the lowest _id wins.
     */
    private String codeOf(String title) {
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "title='" + title + "'", "_id");
        assertTrue(cursor.moveToFirst());
        String code = database.getString(cursor, "code");
        cursor.close();
        return code;
    }

    @Test
    public void theCalendarShowsTheDayRecordsAndOpensThem() throws InterruptedException {
        start();
        String category = database.getCategories(database.getFirstSelectedAccount(), "-").get(0);
        write(category, 200, "+", functions.getDate());
        write(category, 50, "-", functions.getDate());
        // Forty days back always lands in an earlier month, since no month has more than 31 days,
        // so it must not reach today's cell or its detail list.
        write(category, 7, "-", daysFromToday(-40));
        Screens.openDrawerSection(main, AGENDA);

        View cell = cellOfToday();
        // Checked with contains, so any text around the formatted amount is allowed.
        assertTrue(text(cell, R.id.textIncome).contains("200.00"));
        assertTrue(text(cell, R.id.textExpense).contains("50.00"));
        cell.findViewById(R.id.layoutCell).performClick();
        // The click opens a dialog whose list must hold exactly today's two movements.
        ListView detail = ShadowDialog.getLatestDialog().findViewById(R.id.listDetail);
        assertEquals(2, detail.getAdapter().getCount());
    }

    @Test
    public void withoutTheLicenceTheDayStaysClosed() {
        new PurchaseManager(context).setLicense(false);
        start();
        Screens.openDrawerSection(main, AGENDA);
        // Without a license the click must open the dialog holding textBenefits instead of the day
        // detail.
        cellOfToday().findViewById(R.id.layoutCell).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.textBenefits));
    }

    /** Saving an active frequent record that starts today writes its movement at once. */
    @Test
    public void aSavedFrequentRecordBecomesAMovement() throws InterruptedException {
        start();
        Screens.openDrawerSection(main, FREQUENT_RECORDS);
        // The dialog title read next is what codeOf later uses to find the saved record.
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        String title = text(edit.getWindow().getDecorView(), R.id.titleDialog);
        ((Switch) edit.findViewById(R.id.switchOnOff)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editAmount)).setText("75");
        ((EditText) edit.findViewById(R.id.editDetail)).setText("Rent");
        // The category spinner opens a second dialog; the first row's category is kept to compare
        // with the written movement.
        edit.findViewById(R.id.spinnerCategory).performClick();
        ListView categories = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        String category = ((ModelCategories) categories.getAdapter().getItem(0)).getCategory();
        categories.performItemClick(null, 0, 0);
        edit.findViewById(R.id.buttonSave).performClick();
        // Advances the clock until the latest dialog holds textLine1, the summary shown after
        // saving.
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> ShadowDialog.getLatestDialog().findViewById(R.id.textLine1) != null));

        assertEquals("Records created: 1", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textLine1));
        Cursor cursor = movements(codeOf(title));
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(functions.getDate(), database.getString(cursor, "date"));
        assertEquals(category, database.getString(cursor, "category"));
        // No sign was chosen in the dialog, so the record is saved as an expense.
        assertEquals("-", database.getString(cursor, "sign"));
        assertEquals(75, database.getDouble(cursor, "amount"), 0.001);
        cursor.close();
    }

    /** A weekly record repeated 4 times that started months ago (on the 11th) writes its 4 movements and no more. */
    @Test
    public void aFrequentRecordStopsAtItsNumberOfRepetitions() throws InterruptedException {
        start();
        Screens.openDrawerSection(main, FREQUENT_RECORDS);
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        String title = text(edit.getWindow().getDecorView(), R.id.titleDialog);
        ((Switch) edit.findViewById(R.id.switchOnOff)).setChecked(true);
        ((EditText) edit.findViewById(R.id.editAmount)).setText("10");
        edit.findViewById(R.id.spinnerCategory).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 0, 0);
        edit.findViewById(R.id.spinnerRepeat).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, 4, 4);
        edit.findViewById(R.id.spinnerFrequent).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(null, WEEKLY, WEEKLY);
        Screens.click(edit.findViewById(R.id.spinnerStartDate));
        DialogFragment calendar = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag("DIALOG_FRAGMENT_CALENDAR");
        View picker = calendar.requireDialog().getWindow().getDecorView();
        // Five months back puts the start far enough in the past that weekly catch-up would pass 4
        // dates without the limit.
        for (int i = 0; i < 5; i++) picker.findViewById(R.id.buttonPrevious).performClick();
        GridView grid = picker.findViewById(R.id.gridCalendar);
        // Clicks the first grid item showing 11; items that are not TextView are skipped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View day = grid.getAdapter().getView(i, null, grid);
            if (day instanceof TextView && ((TextView) day).getText().toString().equals("11")) {
                grid.performItemClick(day, i, i);
                break;
            }
        }
        // Lets the picked date reach the edit dialog before saving.
        AppRunner.idle();
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> ShadowDialog.getLatestDialog().findViewById(R.id.textLine1) != null));

        View saved = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The summary's second line must report that the maximum number of operations was reached.
        assertEquals(context.getString(R.string.operations_maximum), text(saved, R.id.textLine2));
        String code = codeOf(title);
        Cursor cursor = movements(code);
        assertEquals(4, cursor.getCount());
        cursor.moveToLast();
        // The last movement's detail ends with its position out of the total, here [4/4].
        assertTrue(database.getString(cursor, "detail").endsWith("[4/4]"));
        cursor.close();

        // Relaunching must not add a fifth movement, so the limit also holds on the start-up run.
        start();
        cursor = movements(code);
        assertEquals(4, cursor.getCount());
        cursor.close();
    }

    /**
     * A monthly record keeps its day in short months when the app catches up from 31/01/2023: on day 31 it falls
     * on 31/01, 28/02, 31/03; on day 1 from 31/03/2023 it moves on to 01/04 and 01/05.
     */
    @Test
    public void aMonthlyRecordKeepsItsDayAcrossShortMonths() {
        start();
        String account = database.getFirstSelectedAccount();
        String category = database.getCategories(account, "-").get(0);
        String lastDay = functions.createCode();
        // Monthly, 3 repetitions, day 31, from 31/01/2023; February has no 31st, so it must fall
        // on 28/02, and March returns to 31.
        database.writeAutomatic(0, "Rent", MONTHLY, 3, 31, true, account, category, 500, "-", "", lastDay, "31/01/2023", "31/01/2023");
        String firstDay = functions.createCode();
        // Day 1 but starting 31/03/2023, so the first falls on the start date and the next ones on
        // the 1st.
        database.writeAutomatic(0, "Gym", MONTHLY, 3, 1, true, account, category, 35, "-", "", firstDay, "31/03/2023", "31/03/2023");
        // Moves the last scheduler run back to 31/01/2023 so the next launch catches up every
        // month since then.
        functions.getSharedPreferences().edit().putString("last_schedule_date", "31/01/2023").commit();
        // This launch runs the scheduler over the two records written above.
        start();

        assertEquals(Arrays.asList("31/01/2023", "28/02/2023", "31/03/2023"), datesOf(lastDay));
        assertEquals(Arrays.asList("31/03/2023", "01/04/2023", "01/05/2023"), datesOf(firstDay));
    }

    /**
     * The app runs the Scheduler at start-up: a scheduled record due tomorrow is written when the app
     * opens tomorrow, once. The days are moved with the time zone (UTC-12 today, UTC+12 tomorrow).
     */
    @Test
    public void theSchedulerWritesARecordThatFallsDueOnceWhenTheAppRuns() {
        // Local dates at UTC-12 and UTC+12 are exactly 24 hours apart, so switching to Etc/GMT-12
        // later moves the app's today onto this tomorrow.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        String tomorrow = daysFromToday(1);
        // Yesterday as the last run, so this launch covers only today.
        functions.getSharedPreferences().edit().putString("last_schedule_date", daysFromToday(-1)).commit();
        start();
        String account = database.getFirstSelectedAccount();
        String category = database.getCategories(account, "-").get(0);
        String code = functions.createCode();
        // The day of month comes from tomorrow's date so the record falls due tomorrow.
        database.writeAutomatic(0, "Gym", MONTHLY, 0, functions.getDayInteger(tomorrow), true, account,
                category, 35, "-", "", code, tomorrow, tomorrow);
        // Still at UTC-12 nothing is due yet, so the relaunch must write no movement.
        start();
        Cursor cursor = movements(code);
        assertEquals(0, cursor.getCount());
        cursor.close();

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-12"));
        // Confirms the zone switch has moved the app's date onto tomorrow.
        assertEquals(tomorrow, functions.getDate());
        // Two launches: the first writes the due record, and the second must not write it again.
        start();
        start();
        cursor = movements(code);
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(tomorrow, database.getString(cursor, "date"));
        assertEquals(35, database.getDouble(cursor, "amount"), 0.001);
        cursor.close();
        cursor = database.getCursorWhere("table_automatics", "*", "code='" + code + "'", "_id");
        assertTrue(cursor.moveToFirst());
        assertEquals(1, database.getInteger(cursor, "counter"));
        // Calendar.getInstance now uses UTC+12, whose today is the record's date, so next_date
        // must be one month later.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        assertEquals(date(next), database.getString(cursor, "next_date"));
        cursor.close();
    }
}
