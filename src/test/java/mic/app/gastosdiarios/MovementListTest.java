/*
 * Robolectric tests of the movement list that drawer row 2 opens in ActivityMain. setUp writes
 * four Cash records today at hours 1 to 4, plus a Bank account with one record today and one Cash
 * record in another month, then opens the list. The tests act through the record menu, toolbar
 * buttons, popups and dialogs, and read back listView's rows and the balance view beside it. Rows
 * are read as cursors from the adapter; the balance is filled in later than the rows, so
 * assertBalance polls. Unfiltered, the list shows Cash's records of this month: 1000 - 25 - 40 -
 * 12 = 923.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivityEditRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;

@RunWith(RobolectricTestRunner.class)
public class MovementListTest {

    private Context context;
    private Database database;
    private Functions functions;
    private Activity main;
    private ListView listView;
    /**
     * A month number other than the current one, in the same year. It is used for the Old record
     * and for the row picked in the month dialog.
     */
    private int otherMonth;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        functions.getSharedPreferences().edit().putBoolean("first_open", false).apply();
        // The records below are written after home starts but before the list section is opened at
        // the end of setUp.
        main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);
        database = new Database(context);
        write(1, "Food", "25", "-", "Lunch");
        write(2, "Fuel", "40", "-", "Gas station");
        write(3, "Food", "12", "-", "Dinner");
        write(4, "Salary", "1000", "+", "May");
        // A record of another account, and one of another month
        database.writeAccount(0, "Bank", "", 0, "+", database.getISOCodeFromAccount("Cash"), 1, "piggy_bank",
                0, 0, 0, 0, 0, true, true, false);
        String date = functions.getDate();
        // January maps to February and every other month to January, so otherMonth always differs
        // from the current month within the same year; in May, for example, it is 1.
        otherMonth = functions.getMonthInteger(date) == 1 ? 2 : 1;
        String time = functions.getTime(5, 0, 0);
        // Bank's record is at hour 5, after the four Cash records of hours 1 to 4. It is listed
        // after them when all accounts show.
        database.writeMovement(0, "Bank", "Fuel", "5", "-", "Bank fee", date, time,
                database.getUniqueDateIdx(date, time), "", "", true, false);
        // Day 10 of otherMonth in the current year, in day/month/year order with a two-digit
        // month.
        String old = "10/" + functions.doubleDigit(otherMonth) + "/" + functions.getYearInteger(date);
        database.writeMovement(0, "Cash", "Food", "7", "-", "Old", old, time,
                database.getUniqueDateIdx(old, time), "", "", true, false);

        // Movement list from the drawer
        Screens.openDrawerSection(main, 2);
        listView = main.findViewById(R.id.listMovements);
    }

    private void write(int hour, String category, String amount, String sign, String detail) {
        // Every record this helper writes goes to Cash, on today's date at the given hour on the
        // hour.
        Screens.writeMovement(database, "Cash", category, amount, sign, detail, functions.getDate(), functions.getTime(hour, 0, 0), true);
    }

    private List<String> shownDetails() {
        // Idling first lets any pending refresh of the list run before the rows are read.
        AppRunner.idle();
        List<String> details = new ArrayList<>();
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a Cursor on its row, and its detail column identifies the
            // record in the assertions.
            details.add(database.getString((Cursor) adapter.getItem(i), "detail"));
        }
        return details;
    }

    /** Clicks the row of the record with that detail and picks an option of the record menu. */
    private void menu(String detail, int option) {
        // The row is found by its detail, so every detail passed here must be unique in the list.
        int position = shownDetails().indexOf(detail);
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position,
                listView.getAdapter().getItemId(position));
        AppRunner.idle();
        // The record menu is the latest dialog. Each option is a ModelImageText whose getString()
        // is a string resource id, compared with option such as R.string.edit.
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        for (int i = 0; i < options.getCount(); i++) {
            if (((ModelImageText) options.getItemAtPosition(i)).getString() == option) {
                options.performItemClick(null, i, i);
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError("option not offered");
    }

    /** The list's total is summed on a thread: waits a while for the expected one. */
    private void assertBalance(double expected) throws InterruptedException {
        // The expected text is formatted by the app's Currency, so it matches the format the
        // balance view shows.
        String text = new Currency(context).format(expected);
        // The list's rows hold views of the same id: take the list's sibling
        ViewGroup layout = (ViewGroup) listView.getParent();
        TextView textBalance = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getId() == R.id.textBalance) textBalance = (TextView) layout.getChildAt(i);
        }
        // Polls up to 100 times, idling and sleeping 50 ms between reads; the final assert then
        // reports the last text seen.
        for (int i = 0; i < 100 && !textBalance.getText().toString().equals(text); i++) {
            AppRunner.idle();
            Thread.sleep(50);
        }
        assertEquals(text, textBalance.getText().toString());
    }

    private void pickInPopup(int position) {
        // The toolbar menus open as PopupWindows whose content is a ListView; the item is clicked
        // by position with no view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView()).performItemClick(null, position, position);
    }

    private Cursor records(String where) {
        // where is pasted into the SQL as is, so callers quote text values themselves.
        return database.getCursor("SELECT * FROM table_movements WHERE " + where);
    }

    @Test
    public void recordIsEditedCopiedAndDeletedFromTheList() throws InterruptedException {
        assertEquals(4, shownDetails().size());
        assertBalance(923);

        // Edit
        menu("Lunch", R.string.edit);
        Activity edit = AppRunner.next(main);
        assertTrue(edit instanceof ActivityEditRecords);
        EditText editAmount = edit.findViewById(R.id.editAmount);
        // The edit screen opens filled with the record's values.
        assertEquals("25", editAmount.getText().toString());
        editAmount.setText("30");
        edit.findViewById(R.id.buttonSave).performClick();
        assertTrue(edit.isFinishing());
        // Saving rewrites the same record: there is still one Lunch row, now with amount 30.
        Cursor cursor = records("detail='Lunch'");
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals(30, database.getDouble(cursor, "amount"), 0.001);

        // Copy
        menu("Lunch", R.string.copy);
        Activity copy = AppRunner.next(main);
        ((EditText) copy.findViewById(R.id.editDetail)).setText("Lunch again");
        copy.findViewById(R.id.buttonSave).performClick();
        // The copy is saved as a new record with the copied category and amount, while the
        // original Lunch row stays.
        assertEquals(1, records("detail='Lunch'").getCount());
        assertEquals(1, records("detail='Lunch again' AND category='Food' AND amount=30").getCount());

        // Delete, after confirming
        menu("Gas station", R.string.delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.buttonOk).performClick();
        assertEquals(0, records("detail='Gas station'").getCount());
        assertTrue(!shownDetails().contains("Gas station"));
        // After the edit, copy and delete: 1000 - 30 (Lunch) - 30 (Lunch again) - 12 (Dinner) =
        // 928.
        assertBalance(1000 - 30 - 30 - 12);
    }

    @Test
    public void filtersShowOnlyThatCategoryOrTheTransfers() throws InterruptedException {
        // Menu: filter expenses, then the category of the filter bar
        ActivityMain.actionButtonMenu.performClick();
        // Popup position 4 is the expenses filter, so the Salary income drops out.
        pickInPopup(4);
        assertEquals(List.of("Lunch", "Gas station", "Dinner"), shownDetails());

        // choose is RecordsTest's helper, used here on the filter bar's category spinner.
        RecordsTest.choose(ActivityMain.spinnerCategories, "Food");
        assertEquals(List.of("Lunch", "Dinner"), shownDetails());
        // The sum of the Food expenses, 25 + 12 = 37, is shown as a positive figure under the
        // expense filter.
        assertBalance(37);

        // Transfers only: a transfer of 500 from Cash to Bank, Cash's side of it listed and summed
        String date = functions.getDate(), time = functions.getTime(6, 0, 0), idx = database.getUniqueDateIdx(date, time);
        // Both sides share date, time and index and have the transfer flag set; only Cash's side
        // belongs in this list.
        database.writeMovement(0, "Cash", context.getString(R.string.transfer), "500", "-", "To bank", date, time, idx, "", "", true, true);
        database.writeMovement(0, "Bank", context.getString(R.string.transfer), "500", "+", "To bank", date, time, idx, "", "", true, true);
        ActivityMain.actionButtonMenu.performClick();
        // Position 5 shows only transfers. Cash's side has sign '-', so the sum is -500.
        pickInPopup(5);
        assertEquals(List.of("To bank"), shownDetails());
        assertBalance(-500);
    }

    @Test
    public void searchShowsOnlyMatchingDetails() {
        ActivityMain.actionButtonSearch.performClick();
        // Matching ignores case: din finds Dinner.
        ActivityMain.editSearch.setText("din");
        assertEquals(List.of("Dinner"), shownDetails());
    }

    @Test
    public void listShowsTheChosenAccountAndPeriod() {
        assertEquals(List.of("Lunch", "Gas station", "Dinner", "May"), shownDetails());

        // One account from the toolbar's account menu (accounts by name, then "some", "all")
        ActivityMain.actionButtonAccount.performClick();
        // Accounts are listed by name, so position 0 is Bank, and position 3, after Cash and some,
        // is all.
        pickInPopup(0);
        assertEquals(List.of("Bank fee"), shownDetails());

        ActivityMain.actionButtonAccount.performClick();
        pickInPopup(3);
        assertEquals(List.of("Lunch", "Gas station", "Dinner", "May", "Bank fee"), shownDetails());

        // Another month
        ((ViewGroup) listView.getParent()).findViewById(R.id.spinnerMonth).performClick();
        // The month dialog lists months from January at position 0, so otherMonth - 1 is that
        // month's row.
        AppRunner.idle();
        ListView months = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        months.performItemClick(null, otherMonth - 1, otherMonth - 1);
        // Still on all accounts, only Cash's Old record falls in that month.
        assertEquals(List.of("Old"), shownDetails());
    }

    @Test
    public void shareOpensTheExportDialogOnlyWithRecords() {
        ActivityMain.actionButtonShare.performClick();
        AppRunner.idle();
        TextView fileName = ShadowDialog.getLatestDialog().findViewById(R.id.textFileName);
        // With records shown, share opens the export dialog with an .xls file name.
        assertTrue(fileName.getText().toString().endsWith(".xls"));

        // An empty list has nothing to share
        ActivityMain.actionButtonSearch.performClick();
        // With no rows, share shows the message_attention_23 notice in place of the export dialog.
        ActivityMain.actionButtonShare.performClick();
        AppRunner.idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.message_attention_23), message.getText().toString());
    }
}
