/*
 * Drives the budgets section of the main screen through a real app start: movements are written
 * straight to the database, then the add and edit dialogs are filled as a user would, and both the
 * rows of table_budgets and the text of the list rows are checked. openBudgets sets the database,
 * account and list fields that every other helper reads, so it must run first in each test.
 * Dialogs are taken from ShadowDialog.getLatestDialog, so each helper reads the newest dialog
 * right after the click that opened it.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/** Budgets (PRO), reached from the drawer: create, edit, delete and what is spent against them. */
@RunWith(RobolectricTestRunner.class)
public class BudgetsTest {

    /**
     * Drawer section index handed to Screens.openDrawerSection to reach the budgets list.
     */
    private static final int BUDGETS = 6;
    /**
     * Value of the period column for a budget whose period was picked as the weekly option, as the
     * weekly test asserts.
     */
    private static final int BY_WEEK = 1;

    private Context context;
    private Functions functions;
    private Database database;
    /**
     * Null until openBudgets has run.
     */
    private ListView list;
    /**
     * First selected account once the app has started; every movement the tests write goes to it.
     */
    private String account;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        // commit writes synchronously, so the flag is stored before any test starts the app.
        functions.getSharedPreferences().edit().putBoolean("first_open", false).commit();
    }

    private void openBudgets() throws InterruptedException {
        Activity main = AppRunner.start();
        // Built after AppRunner.start, so the tables and default account made by the start are
        // already there.
        database = new Database(context);
        account = database.getFirstSelectedAccount();
        Screens.openDrawerSection(main, BUDGETS);
        list = main.findViewById(R.id.listBudgets);
        // Advances the looper clock 100 ms per try with a 25 ms real pause, up to 200 tries, until
        // the list shows.
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> list.getVisibility() == View.VISIBLE));
    }

    private void write(String category, double amount, String sign, String date) {
        // String.valueOf turns 120 into "120.0" and 30.5 into "30.5"; each movement gets the
        // current time.
        Screens.writeMovement(database, account, category, String.valueOf(amount), sign, "", date, functions.getTime(), true);
    }

    /**
     * Items are either ModelCategories or ModelSimpleText; any other item type would fail the
     * cast. Throws AssertionError naming the text when no row matches.
     */
    private static void choose(Dialog dialog, String text) {
        ListView listView = dialog.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            String name = item instanceof ModelCategories ? ((ModelCategories) item).getCategory() : ((ModelSimpleText) item).getText();
            if (name.equals(text)) {
                listView.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    /** The toolbar's add button, then the budget dialog as the user fills it. */
    private void addBudget(String category, String amount, String period) throws InterruptedException {
        // Taken before the click, so the wait below only passes when exactly one row was added.
        int before = list.getAdapter().getCount();
        ActivityMain.actionButtonAdd.performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editAmount)).setText(amount);
        // The spinner opens its own chooser dialog; edit still points at the budget dialog while
        // choose works on the newer one.
        edit.findViewById(R.id.spinnerCategory).performClick();
        choose(ShadowDialog.getLatestDialog(), category);
        // Null keeps the period the dialog starts with.
        if (period != null) {
            edit.findViewById(R.id.spinnerPeriod).performClick();
            choose(ShadowDialog.getLatestDialog(), period);
        }
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> list.getAdapter().getCount() == before + 1));
    }

    /**
     * Category rows read "<category> >> <percent> %"; matching on the separator keeps a category
     * from matching a longer one with the same start. Returns -1 when absent, which the delete
     * test relies on.
     */
    private int positionOf(String category) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowText(i, R.id.textCategory).startsWith(category + " >> ")) return i;
        }
        return -1;
    }

    private String rowText(int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text reflects its current
        // data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps a row (the adapter moves its cursor there, as a real tap does) and picks an action. */
    private Dialog rowAction(int position, int action) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Index 0 opens the edit dialog and 1 the delete confirmation, as the tests use them.
        actions.performItemClick(null, action, action);
        return ShadowDialog.getLatestDialog();
    }

    private Cursor budget(String category) {
        // The cursor is left on its first row and the caller must close it; with no match
        // moveToFirst fails and getCount is 0.
        Cursor cursor = database.getCursorWhere("table_budgets", "*", "category='" + category + "'", "_id");
        cursor.moveToFirst();
        return cursor;
    }

    @Test
    public void aNewBudgetShowsWhatWasSpentInItsCategoryThisMonth() throws InterruptedException {
        // Licence set before opening, so the add button shows the budget form rather than the
        // benefits dialog checked in the last test.
        new PurchaseManager(context).setLicense(true);
        openBudgets();
        String food = database.getCategories(account, "-").get(0);
        String other = database.getCategories(account, "-").get(1);
        String today = functions.getDate();
        int month = functions.getMonthInteger(today);
        int year = functions.getYearInteger(today);
        write(food, 120, "-", today);
        // First day of the current month, still inside it; on the 1st it is the same day as today.
        write(food, 30.5, "-", "01/" + functions.doubleDigit(month) + "/" + year);
        write(other, 999, "-", today);
        // First day of the previous month, wrapping January to December of the year before, so it
        // falls outside this month.
        write(food, 77, "-", "01/" + functions.doubleDigit(month == 1 ? 12 : month - 1) + "/" + (month == 1 ? year - 1 : year));
        // An income in the same category, which must not count as spent.
        write(food, 1000, "+", today);

        addBudget(food, "400", null);

        Cursor cursor = budget(food);
        // 120 + 30.5 = 150.5; the 999 in another category, the 77 last month and the 1000 income
        // are left out.
        assertEquals(150.5, database.getDouble(cursor, "amount"), 0.001);
        assertEquals(400, database.getDouble(cursor, "budget"), 0.001);
        cursor.close();
        int position = positionOf(food);
        assertTrue(rowText(position, R.id.textAmount).contains("150.50"));
        // 150.5 of 400 is 37.625 percent, shown with two decimals as 37.62.
        assertTrue(rowText(position, R.id.textCategory).endsWith(" 37.62 %"));
    }

    @Test
    public void editingABudgetChangesItInPlaceAndDeletingRemovesIt() throws InterruptedException {
        new PurchaseManager(context).setLicense(true);
        openBudgets();
        String first = database.getCategories(account, "-").get(0);
        String second = database.getCategories(account, "-").get(1);
        addBudget(first, "250", null);
        addBudget(second, "90", null);
        int count = list.getAdapter().getCount();

        // Edit action; the dialog must come prefilled with the stored amount and category.
        Dialog edit = rowAction(positionOf(first), 0);
        EditText amount = edit.findViewById(R.id.editAmount);
        assertEquals(250, functions.strToDouble(amount.getText().toString()), 0.001);
        assertEquals(first, ((TextView) edit.findViewById(R.id.spinnerCategory)).getText().toString());
        amount.setText("600");
        edit.findViewById(R.id.buttonSave).performClick();
        // Waits until the same row shows the new budget; the unchanged count then shows it was
        // updated, not added.
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> rowText(positionOf(first), R.id.textBudget).contains("600.00")));
        assertEquals(count, list.getAdapter().getCount());
        Cursor cursor = budget(second);
        // The other budget keeps its value.
        assertEquals(90, database.getDouble(cursor, "budget"), 0.001);
        cursor.close();

        // Delete action, confirmed with OK.
        rowAction(positionOf(second), 1).findViewById(R.id.buttonOk).performClick();
        assertTrue(AppRunner.advanceClockUntil(200, 25, () -> list.getAdapter().getCount() == count - 1));
        assertEquals(-1, positionOf(second));
        cursor = budget(second);
        // The row is gone from table_budgets as well as from the list.
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aWeeklyBudgetForAllCategoriesCountsOnlyThisWeek() throws InterruptedException {
        new PurchaseManager(context).setLicense(true);
        openBudgets();
        String all = context.getString(R.string.category_all);
        String today = functions.getDate();
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.add(java.util.Calendar.DATE, -8);
        // The date eight days back as dd/MM/yyyy, always before the current week.
        String lastWeek = functions.doubleDigit(calendar.get(java.util.Calendar.DAY_OF_MONTH)) + "/"
                + functions.doubleDigit(calendar.get(java.util.Calendar.MONTH) + 1) + "/" + calendar.get(java.util.Calendar.YEAR);
        write(database.getCategories(account, "-").get(0), 40, "-", today);
        write(database.getCategories(account, "-").get(1), 2.25, "-", today);
        write(database.getCategories(account, "-").get(0), 500, "-", lastWeek);

        // The third entry of reports_03 is the period option; the stored period must then equal
        // BY_WEEK.
        addBudget(all, "100", functions.getListFromResource(R.array.reports_03).get(2));

        Cursor cursor = budget(all);
        assertEquals(BY_WEEK, database.getInteger(cursor, "period"));
        // 40 + 2.25 = 42.25 across both categories; the 500 from eight days ago is left out.
        assertEquals(42.25, database.getDouble(cursor, "amount"), 0.001);
        cursor.close();
    }

    @Test
    public void withoutTheLicenceNoBudgetCanBeAdded() throws InterruptedException {
        // No licence is set in this test.
        openBudgets();
        int before = database.getCursorOrder("table_budgets", "*", "_id").getCount();
        ActivityMain.actionButtonAdd.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The benefits dialog opens in place of the budget form, which has no amount field.
        assertTrue(dialog.findViewById(R.id.textBenefits) != null);
        assertEquals(null, dialog.findViewById(R.id.editAmount));
        assertEquals(before, database.getCursorOrder("table_budgets", "*", "_id").getCount());
    }
}
