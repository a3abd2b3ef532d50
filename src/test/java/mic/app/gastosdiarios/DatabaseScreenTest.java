/*
 * Robolectric tests that drive the database screen and the export paths through the app's own
 * views, then check the files, tables, toasts and started intents that each action leaves. Each
 * test starts from preferences that mark the app as already opened. It writes its records through
 * the Screens helpers, taps buttons and dialog rows, and uses AppRunner.waitFor where work
 * finishes later and shows itself through a toast or a new fragment. The backup tests share the
 * device backup folder from FileManager and reach the backup list as the DialogFragment added
 * under the empty tag. The two Excel tests open the written workbook with jxl and read cells by
 * column and row.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class DatabaseScreenTest {

    /**
     * Drawer positions passed to Screens.openDrawerSection to reach the movement list and the
     * report by category.
     */
    private static final int DRAWER_MOVEMENT_LIST = 2;
    private static final int DRAWER_REPORT_BY_CATEGORY = 8;

    private Context context;
    private Functions functions;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        // Marks the app as already opened before every test.
        functions.getSharedPreferences().edit().putBoolean("first_open", false).commit();
    }

    // ---- helpers ----

    /** Taps a button of the database screen and then one option of the backup dialog (0 = device). */
    private static void chooseBackupOption(Activity activity, int button, int option) {
        Screens.click(activity.findViewById(button));
        // The dialog the button opened is the latest one Robolectric tracked, and its list holds
        // the backup options as rows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        Screens.clickRow(dialog.findViewById(R.id.listBackups), option);
    }

    /** Opens the list of backups on the device and returns the DialogBackups shown. */
    private static Dialog searchBackups(Activity activity) {
        chooseBackupOption(activity, R.id.buttonSearch, 0);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // The backup list may not be added at once, so this polls until the fragment manager holds
        // a DialogFragment under the empty tag; without the wait, the next line could fail on a
        // null fragment.
        AppRunner.waitFor(200, 20, () -> fragmentActivity.getSupportFragmentManager().findFragmentByTag("") instanceof DialogFragment);
        return ((DialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    private static double amount(Sheet sheet, int column, int row) {
        // jxl takes the column before the row; the cast fails on a text cell, so a shifted layout
        // fails the test.
        return ((NumberCell) sheet.getCell(column, row)).getValue();
    }

    private File folderBackups() {
        return new FileManager(context).getFolderBackups();
    }

    // ---- jobs ----

    @Test
    public void backupOnDeviceRestoredAfterTheDataChangedBringsTheDataBack() {
        Activity activity = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Screens.writeCashMovementNow(context, "Salary", "500", "+", "june");

        // Option 0 writes the device backup under the fixed name database.sqlite that the next
        // line checks.
        chooseBackupOption(activity, R.id.buttonCreate, 0);
        assertTrue(new File(folderBackups(), "database.sqlite").exists());

        // Replaces both saved movements with one different movement, so a restore that merged
        // instead of replacing would leave three rows and the car record.
        new Database(context).resetTable("table_movements");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");
        assertEquals(1, Screens.countRows(context, "table_movements"));

        Dialog backups = searchBackups(activity);
        ListView list = backups.findViewById(R.id.listBackups);
        // backupRowOf finds the row by file name, so the test does not depend on the order of the
        // rows.
        Screens.clickRow(list, Screens.backupRowOf(list, "database.sqlite"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The restore asks for confirmation first, and Ok starts it.
        Screens.click(confirm.findViewById(R.id.buttonOk));

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.message_information_02), message.getText().toString());
        // Two rows match what the backup held, and the absence of a car row shows that the newer
        // data was replaced.
        assertEquals(2, Screens.countRows(context, "table_movements"));
        assertEquals(0, new Database(context).getCount("table_movements WHERE detail='car'", "rows"));
    }

    @Test
    public void backupsAreDeletedFromTheList() {
        Activity activity = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        chooseBackupOption(activity, R.id.buttonCreate, 0);
        assertTrue(folderBackups().listFiles().length > 0);

        Dialog backups = searchBackups(activity);
        ListView list = backups.findViewById(R.id.listBackups);
        assertTrue(Screens.backupRowOf(list, "database.sqlite") >= 0);
        // Delete all opens a confirmation, and only its Ok removes the files.
        Screens.click(backups.findViewById(R.id.buttonDeleteAll));
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk));

        assertEquals(0, folderBackups().listFiles().length);
        // The same ListView taken before the delete now reports no rows, so the open dialog was
        // refreshed in place.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.message_deleted_backups), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOfThreeMovementsToExcelGoesToTheShareChooser() throws Exception {
        new PurchaseManager(context).setLicense(true);
        Screens.writeCashMovementNow(context, "Food", "10.5", "-", "lunch");
        Screens.writeCashMovementNow(context, "Salary", "500", "+", "june");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");

        Activity main = AppRunner.start();
        Screens.openDrawerSection(main, DRAWER_MOVEMENT_LIST);
        Screens.click(main.findViewById(R.id.actionButtonShare));

        Dialog share = ShadowDialog.getLatestDialog();
        // XLS is the preselected format, so the test never touches the format spinner.
        assertEquals("XLS", ((TextView) share.findViewById(R.id.spinnerFormat)).getText().toString());
        Screens.click(share.findViewById(R.id.spinnerSendTo));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), 4); // others
        Screens.click(share.findViewById(R.id.buttonSend));

        // Sharing goes through a chooser whose EXTRA_INTENT is the ACTION_SEND that carries the
        // file as EXTRA_STREAM.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mic.app.gastosdiarios.provider", uri.getAuthority());

        // The file is found in the temporary folder by the URI's last segment, and mapping it back
        // through FileProvider must give the same URI, which ties the shared URI to this file.
        File exported = new File(new FileManager(context).getFolderTemporary(), uri.getLastPathSegment());
        assertEquals(uri, FileProvider.getUriForFile(context, "mic.app.gastosdiarios.provider", exported));
        Workbook workbook = Workbook.getWorkbook(exported);
        Sheet sheet = workbook.getSheet(0);
        // title rows 0-2, headers on row 4, records from row 5, totals two rows after them
        assertEquals(context.getString(R.string.add_category).toUpperCase(), sheet.getCell(4, 4).getContents().toUpperCase());
        // same day and time: the list order among them is free, so read the rows by category
        Map<String, String> rows = new HashMap<>();
        // Rows 5 to 7 hold the three records: column 4 is the category, 5 income, 6 expense and 7
        // the detail, joined as income|expense|detail and keyed by category.
        for (int row = 5; row <= 7; row++) {
            rows.put(sheet.getCell(4, row).getContents(), amount(sheet, 5, row) + "|" + amount(sheet, 6, row)
                    + "|" + sheet.getCell(7, row).getContents());
        }
        // A minus sign puts the amount in the expense column and zero in income, so 10.5 reads as
        // 0.0|10.5.
        assertEquals("0.0|10.5|lunch", rows.get("Food"));
        assertEquals("500.0|0.0|june", rows.get("Salary"));
        assertEquals("0.0|30.0|car", rows.get("Fuel"));
        // Row 8 is the blank gap, and row 9 holds the totals: income 500 and expense 10.5 + 30 =
        // 40.5.
        assertEquals("", sheet.getCell(4, 8).getContents());
        assertEquals(500, amount(sheet, 5, 9), 0.001);
        assertEquals(40.5, amount(sheet, 6, 9), 0.001);
        workbook.close();
    }

    @Test
    public void resetLeavesAnEmptyDatabaseWithItsDefaults() {
        Activity activity = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");

        Screens.click(activity.findViewById(R.id.buttonReset));
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk));
        // The reset finishes later, so the table counts are read only after its toast has
        // appeared.
        AppRunner.waitFor(200, 20, () -> context.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, Screens.countRows(context, "table_movements"));
        // After a reset the defaults come back: three accounts, three budgets, nine card rows, and
        // some categories and currencies.
        assertEquals(3, Screens.countRows(context, "table_accounts"));
        assertEquals(3, Screens.countRows(context, "table_budgets"));
        assertEquals(9, Screens.countRows(context, "table_cardviews"));
        assertTrue(Screens.countRows(context, "table_categories") > 0);
        assertTrue(Screens.countRows(context, "table_currencies") > 0);
    }

    @Test
    public void fillWithSampleDataFromTheDetailsDialog() {
        Activity activity = Screens.openDatabaseScreen();

        Screens.click(activity.findViewById(R.id.buttonDetails));
        Dialog details = ShadowDialog.getLatestDialog();
        // database_row_1 shows the movement count, which is zero on a fresh database.
        assertEquals("0", ((TextView) details.findViewById(R.id.database_row_1)).getText().toString());
        // Three taps on the version text open the sample-data confirmation.
        for (int i = 0; i < 3; i++) {
            Screens.click(details.findViewById(R.id.textVersion));
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        Screens.click(confirm.findViewById(R.id.buttonOk));
        AppRunner.waitFor(200, 20, () -> context.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));

        // More than fifty rows shows that the sample data arrived, without fixing its exact size.
        assertTrue(Screens.countRows(context, "table_movements") > 50);
    }

    @Test
    public void detailsShowTheRowsOfEachTable() {
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");
        Activity activity = Screens.openDatabaseScreen();

        Screens.click(activity.findViewById(R.id.buttonDetails));
        Dialog details = ShadowDialog.getLatestDialog();

        // The two movements written before the screen opened show as 2, and row 5 must match the
        // live account count.
        assertEquals("2", ((TextView) details.findViewById(R.id.database_row_1)).getText().toString());
        assertEquals(String.valueOf(Screens.countRows(context, "table_accounts")),
                ((TextView) details.findViewById(R.id.database_row_5)).getText().toString());
        TextView version = details.findViewById(R.id.textVersion);
        // The version line ends with a space and the database version number.
        assertTrue(version.getText().toString().endsWith(" " + new Database(context).getVersion()));
    }

    // ---- rules and error paths ----

    @Test
    public void backupListRebuiltByARotationClosesAndTheNewScreenListsTheBackupsAgain() {
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        // The ActivityController is kept so that the same screen can be recreated later, as a
        // rotation does.
        ActivityController<ActivityDatabase> controller = Robolectric.buildActivity(ActivityDatabase.class).setup();
        chooseBackupOption(controller.get(), R.id.buttonCreate, 0);
        assertTrue(searchBackups(controller.get()).isShowing());

        // recreate rebuilds the activity and its fragments; the rebuilt DialogBackups has no
        // listener and dismisses itself in onCreate, which the two checks below observe.
        controller.recreate();
        AppRunner.idle();
        FragmentActivity rotated = controller.get();
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag(""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The rebuilt screen still works: searching again lists the backup made before the
        // rotation.
        ListView list = searchBackups(rotated).findViewById(R.id.listBackups);
        assertTrue(Screens.backupRowOf(list, "database.sqlite") >= 0);
    }

    @Test
    public void openingTheScreenMakesTheDailyAutomaticBackupOnlyWhenThereAreRecords() {
        // With no records, opening the screen writes no backup and shows the no-backup text.
        Activity empty = Screens.openDatabaseScreen();
        assertEquals(0, folderBackups().listFiles().length);
        assertEquals(context.getString(R.string.database_no_backup),
                ((TextView) empty.findViewById(R.id.textLastBackup)).getText().toString());

        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        // A second, fresh screen is built because the automatic backup is checked when the screen
        // opens.
        Activity activity = Robolectric.buildActivity(ActivityDatabase.class).setup().get();

        String date = functions.getDate(); // dd/mm/yyyy
        // getDate gives dd/mm/yyyy and the file name uses yyyy-mm-dd: substring(6) is the year,
        // substring(3, 5) the month and substring(0, 2) the day.
        String name = "database-" + date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + ".sqlite";
        assertTrue(new File(folderBackups(), name).exists());
        String lastBackup = ((TextView) activity.findViewById(R.id.textLastBackup)).getText().toString();
        assertTrue(lastBackup, lastBackup.startsWith(context.getString(R.string.database_backup_last)));
        // The last-backup line ends with where the backup was written, here the device.
        assertTrue(lastBackup, lastBackup.endsWith("(" + context.getString(R.string.device) + ")"));
    }

    @Test
    public void withoutLicenceBackupsElsewhereAndExportAreRefused() {
        Activity activity = Screens.openDatabaseScreen();
        chooseBackupOption(activity, R.id.buttonCreate, 2); // Drive
        // Without a licence, this option opens the benefits dialog and starts no activity.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));
        assertNull(shadowOf(activity).getNextStartedActivity());

        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Activity main = AppRunner.start();
        Screens.openDrawerSection(main, DRAWER_MOVEMENT_LIST);
        Screens.click(main.findViewById(R.id.actionButtonShare));
        Dialog share = ShadowDialog.getLatestDialog();
        Screens.click(share.findViewById(R.id.spinnerSendTo));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), 4);
        Screens.click(share.findViewById(R.id.buttonSend));

        // the rewarded video never loads here, so nothing is shared
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        // The share stops here with the not-seen message, and no chooser is started.
        assertEquals(context.getString(R.string.rewarded_not_seen_2), message.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fixDateIdxFromHelpRebuildsTheIndexes() {
        Database database = new Database(context);
        String time = "10:30 am";
        // Each record is written with a date index of 0, so only the rebuild can order them; the
        // transfer pair shares one date and time and is written with its last argument true.
        database.writeMovement(0, "Cash", "Food", "1", "-", "a", "05/01/2024", time, "0", "", "", false, false);
        database.writeMovement(0, "Cash", "Food", "2", "-", "b", "03/01/2024", time, "0", "", "", false, false);
        database.writeMovement(0, "Cash", "Transfer", "5", "-", "out", "04/01/2024", time, "0", "", "", false, true);
        database.writeMovement(0, "Bank", "Transfer", "5", "+", "in", "04/01/2024", time, "0", "", "", false, true);

        Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        // Three taps on the movement-list help text start the rebuild, and the finished toast
        // marks its end.
        for (int i = 0; i < 3; i++) {
            Screens.click(help.findViewById(R.id.text_movement_list));
        }
        AppRunner.waitFor(200, 20, () -> context.getString(R.string.finished).equals(ShadowToast.getTextOfLatestToast()));

        Cursor cursor = database.getCursor("SELECT detail, date_idx FROM table_movements ORDER BY date_idx");
        StringBuilder order = new StringBuilder();
        Map<String, String> idx = new HashMap<>();
        while (cursor.moveToNext()) {
            order.append(cursor.getString(0)).append(' ');
            idx.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        // Ordering by the rebuilt index puts b, the earliest date, first and a, the latest, last.
        assertTrue(order.toString(), order.toString().startsWith("b "));
        assertTrue(order.toString(), order.toString().endsWith(" a "));
        // Both transfer halves get one index, the one getDateIdx gives for their date and time,
        // and a's index is no longer the 0 it was written with.
        assertEquals(idx.get("out"), idx.get("in"));
        assertEquals(functions.getDateIdx("04/01/2024", time), idx.get("in"));
        assertFalse(idx.get("a").equals("0"));
    }

    @Test
    public void reportByCategoryIsExportedToAnExcelFileOnTheDevice() throws Exception {
        new PurchaseManager(context).setLicense(true);
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Screens.writeCashMovementNow(context, "Food", "5", "-", "dinner");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");

        Activity main = AppRunner.start();
        Screens.openDrawerSection(main, DRAWER_REPORT_BY_CATEGORY);
        ListView report = main.findViewById(R.id.listReports);
        // The report fills later, so the export waits for its two category rows, Food and Fuel.
        AppRunner.waitFor(200, 20, () -> report.getAdapter() != null && report.getAdapter().getCount() == 2);
        Screens.click(main.findViewById(R.id.buttonExport));
        Dialog share = ShadowDialog.getLatestDialog();
        // The name offered in the dialog is the name the file is saved under in the documents
        // folder.
        String fileName = ((TextView) share.findViewById(R.id.textFileName)).getText().toString();
        Screens.click(share.findViewById(R.id.buttonSend));

        File saved = new File(new FileManager(context).getFolderDocuments(), fileName);
        // The result dialog shows the full path of the saved file.
        assertEquals(saved.toString(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine2)).getText().toString());
        Workbook workbook = Workbook.getWorkbook(saved);
        Sheet sheet = workbook.getSheet(0);
        Map<String, Double> rows = new HashMap<>();
        for (int row = 5; row <= 6; row++) {
            rows.put(sheet.getCell(1, row).getContents(), amount(sheet, 2, row));
        }
        // Column 1 holds the category with its record count and column 2 the sum: Food is 10 + 5 =
        // 15 from two records, Fuel is 30 from one, and the total 45 sits at row 8.
        assertEquals(15, rows.get("Food (2)"), 0.001);
        assertEquals(30, rows.get("Fuel (1)"), 0.001);
        assertEquals(45, amount(sheet, 2, 8), 0.001);
        workbook.close();
    }
}
