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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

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

    private static final int DRAWER_MOVEMENT_LIST = 2;
    private static final int DRAWER_REPORT_BY_CATEGORY = 8;
    private static final int DRAWER_SETTINGS = 14;
    private static final int SETTINGS_DATABASE = 10;

    private Context context;
    private Functions functions;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        functions.getSharedPreferences().edit().putBoolean("first_open", false).commit();
    }

    // ---- helpers ----

    private Activity openDatabaseScreen() {
        Activity main = AppRunner.start();
        ListView drawer = main.findViewById(R.id.listDrawer);
        drawer.performItemClick(null, DRAWER_SETTINGS, DRAWER_SETTINGS);
        AppRunner.idle();
        RecyclerView settings = main.findViewById(R.id.recyclerView);
        settings.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 480, 4000);
        settings.findViewHolderForAdapterPosition(SETTINGS_DATABASE).itemView.performClick();
        Activity activity = AppRunner.next(main);
        assertTrue(activity instanceof ActivityDatabase);
        return activity;
    }

    private void addMovement(String category, String amount, String sign, String detail) {
        Database database = new Database(context);
        String date = functions.getDate();
        String time = functions.getTime();
        database.writeMovement(0, context.getString(R.string.cash), category, amount, sign, detail,
                date, time, database.getUniqueDateIdx(date, time), "", "", false, false);
    }

    private int countRows(String table) {
        return new Database(context).getCount(table, "rows");
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppRunner.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppRunner.idle();
    }

    private static void clickDialog(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        AppRunner.idle();
    }

    private static void clickRow(ListView listView, int position) {
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        AppRunner.idle();
    }

    private static int rowOf(ListView listView, String text) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            TextView row = listView.getAdapter().getView(i, null, listView).findViewById(R.id.textBackup);
            if (row.getText().toString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a button of the database screen and then one option of the backup dialog (0 = device). */
    private static void chooseBackupOption(Activity activity, int button, int option) {
        click(activity, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickRow(dialog.findViewById(R.id.listBackups), option);
    }

    /** Opens the list of backups on the device and returns the DialogBackups shown. */
    private static Dialog searchBackups(Activity activity) {
        chooseBackupOption(activity, R.id.buttonSearch, 0);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        waitFor(() -> fragmentActivity.getSupportFragmentManager().findFragmentByTag("") instanceof DialogFragment);
        return ((DialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    private static double amount(Sheet sheet, int column, int row) {
        return ((NumberCell) sheet.getCell(column, row)).getValue();
    }

    private File folderBackups() {
        return new FileManager(context).getFolderBackups();
    }

    // ---- jobs ----

    @Test
    public void backupOnDeviceRestoredAfterTheDataChangedBringsTheDataBack() {
        Activity activity = openDatabaseScreen();
        addMovement("Food", "10", "-", "lunch");
        addMovement("Salary", "500", "+", "june");

        chooseBackupOption(activity, R.id.buttonCreate, 0);
        assertTrue(new File(folderBackups(), "database.sqlite").exists());

        new Database(context).resetTable("table_movements");
        addMovement("Fuel", "30", "-", "car");
        assertEquals(1, countRows("table_movements"));

        Dialog backups = searchBackups(activity);
        ListView list = backups.findViewById(R.id.listBackups);
        clickRow(list, rowOf(list, "database.sqlite"));
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialog(confirm, R.id.buttonOk);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.message_information_02), message.getText().toString());
        assertEquals(2, countRows("table_movements"));
        assertEquals(0, new Database(context).getCount("table_movements WHERE detail='car'", "rows"));
    }

    @Test
    public void backupsAreDeletedFromTheList() {
        Activity activity = openDatabaseScreen();
        addMovement("Food", "10", "-", "lunch");
        chooseBackupOption(activity, R.id.buttonCreate, 0);
        assertTrue(folderBackups().listFiles().length > 0);

        Dialog backups = searchBackups(activity);
        ListView list = backups.findViewById(R.id.listBackups);
        assertTrue(rowOf(list, "database.sqlite") >= 0);
        clickDialog(backups, R.id.buttonDeleteAll);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.buttonOk);

        assertEquals(0, folderBackups().listFiles().length);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.message_deleted_backups), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOfThreeMovementsToExcelGoesToTheShareChooser() throws Exception {
        new PurchaseManager(context).setLicense(true);
        addMovement("Food", "10.5", "-", "lunch");
        addMovement("Salary", "500", "+", "june");
        addMovement("Fuel", "30", "-", "car");

        Activity main = AppRunner.start();
        ListView drawer = main.findViewById(R.id.listDrawer);
        drawer.performItemClick(null, DRAWER_MOVEMENT_LIST, DRAWER_MOVEMENT_LIST);
        AppRunner.idle();
        click(main, R.id.actionButtonShare);

        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("XLS", ((TextView) share.findViewById(R.id.spinnerFormat)).getText().toString());
        clickDialog(share, R.id.spinnerSendTo);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), 4); // others
        clickDialog(share, R.id.buttonSend);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("mic.app.gastosdiarios.provider", uri.getAuthority());

        File exported = new File(new FileManager(context).getFolderTemporary(), uri.getLastPathSegment());
        assertEquals(uri, FileProvider.getUriForFile(context, "mic.app.gastosdiarios.provider", exported));
        Workbook workbook = Workbook.getWorkbook(exported);
        Sheet sheet = workbook.getSheet(0);
        // title rows 0-2, headers on row 4, records from row 5, totals two rows after them
        assertEquals(context.getString(R.string.add_category).toUpperCase(), sheet.getCell(4, 4).getContents().toUpperCase());
        // same day and time: the list order among them is free, so read the rows by category
        Map<String, String> rows = new HashMap<>();
        for (int row = 5; row <= 7; row++) {
            rows.put(sheet.getCell(4, row).getContents(), amount(sheet, 5, row) + "|" + amount(sheet, 6, row)
                    + "|" + sheet.getCell(7, row).getContents());
        }
        assertEquals("0.0|10.5|lunch", rows.get("Food"));
        assertEquals("500.0|0.0|june", rows.get("Salary"));
        assertEquals("0.0|30.0|car", rows.get("Fuel"));
        assertEquals("", sheet.getCell(4, 8).getContents());
        assertEquals(500, amount(sheet, 5, 9), 0.001);
        assertEquals(40.5, amount(sheet, 6, 9), 0.001);
        workbook.close();
    }

    @Test
    public void resetLeavesAnEmptyDatabaseWithItsDefaults() {
        Activity activity = openDatabaseScreen();
        addMovement("Food", "10", "-", "lunch");

        click(activity, R.id.buttonReset);
        clickDialog(ShadowDialog.getLatestDialog(), R.id.buttonOk);
        waitFor(() -> context.getString(R.string.message_toast_04).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(0, countRows("table_movements"));
        assertEquals(3, countRows("table_accounts"));
        assertEquals(3, countRows("table_budgets"));
        assertEquals(9, countRows("table_cardviews"));
        assertTrue(countRows("table_categories") > 0);
        assertTrue(countRows("table_currencies") > 0);
    }

    @Test
    public void fillWithSampleDataFromTheDetailsDialog() {
        Activity activity = openDatabaseScreen();

        click(activity, R.id.buttonDetails);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("0", ((TextView) details.findViewById(R.id.database_row_1)).getText().toString());
        for (int i = 0; i < 3; i++) {
            clickDialog(details, R.id.textVersion);
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        clickDialog(confirm, R.id.buttonOk);
        waitFor(() -> context.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(countRows("table_movements") > 50);
    }

    @Test
    public void detailsShowTheRowsOfEachTable() {
        addMovement("Food", "10", "-", "lunch");
        addMovement("Fuel", "30", "-", "car");
        Activity activity = openDatabaseScreen();

        click(activity, R.id.buttonDetails);
        Dialog details = ShadowDialog.getLatestDialog();

        assertEquals("2", ((TextView) details.findViewById(R.id.database_row_1)).getText().toString());
        assertEquals(String.valueOf(countRows("table_accounts")),
                ((TextView) details.findViewById(R.id.database_row_5)).getText().toString());
        TextView version = details.findViewById(R.id.textVersion);
        assertTrue(version.getText().toString().endsWith(" " + new Database(context).getVersion()));
    }

    // ---- rules and error paths ----

    @Test
    public void aSecondBackupOnDeviceReplacesTheFirst() {
        Activity activity = openDatabaseScreen();
        addMovement("Food", "10", "-", "lunch");
        chooseBackupOption(activity, R.id.buttonCreate, 0);
        addMovement("Fuel", "30", "-", "car");
        chooseBackupOption(activity, R.id.buttonCreate, 0);
        new Database(context).resetTable("table_movements");

        Dialog backups = searchBackups(activity);
        ListView list = backups.findViewById(R.id.listBackups);
        clickRow(list, rowOf(list, "database.sqlite"));
        clickDialog(ShadowDialog.getLatestDialog(), R.id.buttonOk);

        assertEquals(2, countRows("table_movements"));
    }

    @Test
    public void openingTheScreenMakesTheDailyAutomaticBackupOnlyWhenThereAreRecords() {
        Activity empty = openDatabaseScreen();
        assertEquals(0, folderBackups().listFiles().length);
        assertEquals(context.getString(R.string.database_no_backup),
                ((TextView) empty.findViewById(R.id.textLastBackup)).getText().toString());

        addMovement("Food", "10", "-", "lunch");
        Activity activity = Robolectric.buildActivity(ActivityDatabase.class).setup().get();

        String date = functions.getDate(); // dd/mm/yyyy
        String name = "database-" + date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + ".sqlite";
        assertTrue(new File(folderBackups(), name).exists());
        String lastBackup = ((TextView) activity.findViewById(R.id.textLastBackup)).getText().toString();
        assertTrue(lastBackup, lastBackup.startsWith(context.getString(R.string.database_backup_last)));
        assertTrue(lastBackup, lastBackup.endsWith("(" + context.getString(R.string.device) + ")"));
    }

    @Test
    public void withoutLicenceBackupsElsewhereAndExportAreRefused() {
        Activity activity = openDatabaseScreen();
        chooseBackupOption(activity, R.id.buttonCreate, 2); // Drive
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));
        assertNull(shadowOf(activity).getNextStartedActivity());

        addMovement("Food", "10", "-", "lunch");
        Activity main = AppRunner.start();
        ListView drawer = main.findViewById(R.id.listDrawer);
        drawer.performItemClick(null, DRAWER_MOVEMENT_LIST, DRAWER_MOVEMENT_LIST);
        AppRunner.idle();
        click(main, R.id.actionButtonShare);
        Dialog share = ShadowDialog.getLatestDialog();
        clickDialog(share, R.id.spinnerSendTo);
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), 4);
        clickDialog(share, R.id.buttonSend);

        // the rewarded video never loads here, so nothing is shared
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.rewarded_not_seen_2), message.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fixDateIdxFromHelpRebuildsTheIndexes() {
        Database database = new Database(context);
        String time = "10:30 am";
        database.writeMovement(0, "Cash", "Food", "1", "-", "a", "05/01/2024", time, "0", "", "", false, false);
        database.writeMovement(0, "Cash", "Food", "2", "-", "b", "03/01/2024", time, "0", "", "", false, false);
        database.writeMovement(0, "Cash", "Transfer", "5", "-", "out", "04/01/2024", time, "0", "", "", false, true);
        database.writeMovement(0, "Bank", "Transfer", "5", "+", "in", "04/01/2024", time, "0", "", "", false, true);

        Activity help = Robolectric.buildActivity(ActivityHelp.class).setup().get();
        for (int i = 0; i < 3; i++) {
            click(help, R.id.text_movement_list);
        }
        waitFor(() -> context.getString(R.string.finished).equals(ShadowToast.getTextOfLatestToast()));

        Cursor cursor = database.getCursor("SELECT detail, date_idx FROM table_movements ORDER BY date_idx");
        StringBuilder order = new StringBuilder();
        Map<String, String> idx = new HashMap<>();
        while (cursor.moveToNext()) {
            order.append(cursor.getString(0)).append(' ');
            idx.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        assertTrue(order.toString(), order.toString().startsWith("b "));
        assertTrue(order.toString(), order.toString().endsWith(" a "));
        assertEquals(idx.get("out"), idx.get("in"));
        assertEquals(functions.getDateIdx("04/01/2024", time), idx.get("in"));
        assertFalse(idx.get("a").equals("0"));
    }

    @Test
    public void reportByCategoryIsExportedToAnExcelFileOnTheDevice() throws Exception {
        new PurchaseManager(context).setLicense(true);
        addMovement("Food", "10", "-", "lunch");
        addMovement("Food", "5", "-", "dinner");
        addMovement("Fuel", "30", "-", "car");

        Activity main = AppRunner.start();
        ListView drawer = main.findViewById(R.id.listDrawer);
        drawer.performItemClick(null, DRAWER_REPORT_BY_CATEGORY, DRAWER_REPORT_BY_CATEGORY);
        AppRunner.idle();
        ListView report = main.findViewById(R.id.listReports);
        waitFor(() -> report.getAdapter() != null && report.getAdapter().getCount() == 2);
        click(main, R.id.buttonExport);
        Dialog share = ShadowDialog.getLatestDialog();
        String fileName = ((TextView) share.findViewById(R.id.textFileName)).getText().toString();
        clickDialog(share, R.id.buttonSend);

        File saved = new File(new FileManager(context).getFolderDocuments(), fileName);
        assertEquals(saved.toString(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine2)).getText().toString());
        Workbook workbook = Workbook.getWorkbook(saved);
        Sheet sheet = workbook.getSheet(0);
        Map<String, Double> rows = new HashMap<>();
        for (int row = 5; row <= 6; row++) {
            rows.put(sheet.getCell(1, row).getContents(), amount(sheet, 2, row));
        }
        assertEquals(15, rows.get("Food (2)"), 0.001);
        assertEquals(30, rows.get("Fuel (1)"), 0.001);
        assertEquals(45, amount(sheet, 2, 8), 0.001);
        workbook.close();
    }
}
