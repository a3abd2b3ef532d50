/*
 * Robolectric tests of adding records in ActivityAddRecords, whose income, expense and transfer
 * pages are fragments under a tab layout. Each test reaches the screen by a drawer row, a home
 * button or the floating button, fills a page and presses save. It then checks the toast, the
 * latest dialog or the rows of table_movements. startHome sets the database field, so it must run
 * before addAccount, balance or records. Transfers between currencies ask a local
 * ExchangeRateServer whose address is stored in the exchange_rate_url preference; the static
 * choose helper is shared with MovementListTest.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.stubs.ExchangeRateServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    private Context context;
    /**
     * Null until startHome runs; every helper that reads or writes records needs it.
     */
    private Database database;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Stored before any activity starts, so home is built with first_open already false.
        new Functions(context).getSharedPreferences().edit().putBoolean("first_open", false).apply();
    }

    private Activity startHome() {
        Activity main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);
        // Opened on the application context only after home has started.
        database = new Database(context);
        return main;
    }

    /** Opens the add screen from the drawer entry at position (3 income, 4 expense, 5 transfer). */
    private ActivityAddRecords openFromDrawer(int drawerPosition) {
        Activity main = startHome();
        ListView drawer = main.findViewById(R.id.listDrawer);
        // Only the position and id are passed; the click needs no row view.
        drawer.performItemClick(null, drawerPosition, drawerPosition);
        // The cast holds only for drawer rows that open the add screen.
        return (ActivityAddRecords) AppRunner.next(main);
    }

    /** Opens the add screen from one of Home's add buttons. */
    private ActivityAddRecords openFromHome(int button) {
        Activity main = startHome();
        // button is a view id on home, such as R.id.textAddIncome or R.id.textTransfer.
        main.findViewById(button).performClick();
        return (ActivityAddRecords) AppRunner.next(main);
    }

    private static View page(ActivityAddRecords activity, Class<? extends Fragment> type) {
        // Idling first lets the page's fragment be added and its view created.
        AppRunner.idle();
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // The first fragment of that type wins, and its root view holds the page's fields.
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Clicks a spinner and picks the named row of the list dialog it opens. */
    static void choose(View spinner, String name) {
        spinner.performClick();
        AppRunner.idle();
        // The spinner's choices come up in the latest dialog's listView.
        ListView listView = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items must be ModelCategories or ModelAccounts: category rows compare by category
            // name, and any other item is cast as an account.
            String text = item instanceof ModelCategories ? ((ModelCategories) item).getCategory()
                    : ((ModelAccounts) item).getAccount();
            if (text.equals(name)) {
                // Picked by position with no view, then idled so the spinner shows the choice.
                listView.performItemClick(null, i, i);
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    private double balance(String account) {
        String where = "account='" + account + "'";
        // Income minus expense of one account over all its rows: for example, 1000 income and 25.5
        // expense give 974.5.
        return database.getSum("+", where) - database.getSum("-", where);
    }

    private Cursor records(String where) {
        // where goes into the SQL unchanged; records("1") selects every movement.
        return database.getCursor("SELECT * FROM table_movements WHERE " + where);
    }

    @Test
    public void savingIncomeAndExpenseWritesThemAndMovesTheBalance() {
        // The home income button opens the add screen on the income page.
        ActivityAddRecords activity = openFromHome(R.id.textAddIncome);
        View income = page(activity, FragmentAddIncome.class);
        ((EditText) income.findViewById(R.id.editAmount)).setText("1000");
        choose(income.findViewById(R.id.spinnerCategory), "Salary");
        income.findViewById(R.id.buttonSave).performClick();
        // A saved record is confirmed with the message_toast_01 toast.
        assertEquals(context.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());

        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 is the expense page; page idles so its fragment exists before its views are read.
        View expense = page(activity, FragmentAddExpense.class);
        ((EditText) expense.findViewById(R.id.editAmount)).setText("25.5");
        choose(expense.findViewById(R.id.spinnerCategory), "Food");
        ((EditText) expense.findViewById(R.id.editDetail)).setText("Lunch");
        expense.findViewById(R.id.buttonSave).performClick();

        Cursor cursor = records("sign='-'");
        assertTrue(cursor.moveToFirst());
        assertEquals("Food", database.getString(cursor, "category"));
        assertEquals("Lunch", database.getString(cursor, "detail"));
        assertEquals(1, cursor.getCount());
        // Exactly one expense and one Salary income were written, and Cash moved by 1000 - 25.5 =
        // 974.5.
        assertEquals(1, records("sign='+' AND category='Salary'").getCount());
        assertEquals(974.5, balance("Cash"), 0.001);

        // The form is cleared for the next record
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The main looper was run 500 ms ahead, so the delayed clearing has happened and the
        // amount field is empty.
        assertEquals("", ((EditText) expense.findViewById(R.id.editAmount)).getText().toString());
    }

    @Test
    public void emptyAmountIsRefused() {
        // The floating button opens the page used last (the expense one at first)
        Activity main = startHome();
        ActivityMain.floatingActionButton.performClick();
        ActivityAddRecords activity = (ActivityAddRecords) AppRunner.next(main);
        View expense = page(activity, FragmentAddExpense.class);
        // A category is chosen so that the empty amount is the only thing missing.
        choose(expense.findViewById(R.id.spinnerCategory), "Food");
        expense.findViewById(R.id.buttonSave).performClick();
        // An empty amount is refused with message_attention_01.
        assertEquals(context.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());

        // A category is needed as well
        ((EditText) expense.findViewById(R.id.editAmount)).setText("10");
        ((TextView) expense.findViewById(R.id.spinnerCategory)).setText(R.string.spinner_category);
        // The category text is put back to its spinner_category placeholder, which save treats as
        // no category, giving message_attention_11.
        expense.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_attention_11), ShadowToast.getTextOfLatestToast());
        // Neither refused save wrote any row.
        assertEquals(0, records("1").getCount());
    }

    private void addAccount(String name, String isoCode) {
        // Writes a '+' account with the given name and ISO currency code; the other arguments
        // match the Bank account that MovementListTest writes.
        database.writeAccount(0, name, "", 0, "+", isoCode, 1, "piggy_bank", 0, 0, 0, 0, 0, true, true, false);
    }

    @Test
    public void transferMovesTheAmountBetweenAccounts() {
        // Drawer row 5 opens the transfer page. Bank is added after the screen has opened, and
        // choose still finds it in the spinner's dialog.
        ActivityAddRecords activity = openFromDrawer(5);
        // Bank takes Cash's currency, so this transfer needs no conversion.
        addAccount("Bank", database.getISOCodeFromAccount("Cash"));
        View transfer = page(activity, FragmentTransfer.class);
        ((EditText) transfer.findViewById(R.id.editAmount)).setText("200");
        choose(transfer.findViewById(R.id.spinnerSource), "Cash");
        choose(transfer.findViewById(R.id.spinnerTarget), "Bank");
        transfer.findViewById(R.id.buttonSave).performClick();

        // A transfer is two rows, a '-' on Cash and a '+' on Bank, both flagged transfer='1' and
        // given the transfer category.
        assertEquals(-200, balance("Cash"), 0.001);
        assertEquals(200, balance("Bank"), 0.001);
        assertEquals(2, records("transfer='1' AND category='" + context.getString(R.string.transfer) + "'").getCount());
    }

    @Test
    public void transferToSameAccountIsRefused() {
        // From the floating menu (the three-button kind)
        new Functions(context).getSharedPreferences().edit().putInt("floating_button", 2).apply();
        // The preference is stored before startHome, so home is built with that kind of floating
        // button, and buttonTransfer then opens the transfer page.
        Activity main = startHome();
        ActivityMain.floatingActionButton.performClick();
        ActivityMain.buttonTransfer.performClick();
        ActivityAddRecords activity = (ActivityAddRecords) AppRunner.next(main);
        View transfer = page(activity, FragmentTransfer.class);
        ((EditText) transfer.findViewById(R.id.editAmount)).setText("200");
        choose(transfer.findViewById(R.id.spinnerSource), "Cash");
        choose(transfer.findViewById(R.id.spinnerTarget), "Cash");
        transfer.findViewById(R.id.buttonSave).performClick();
        // A transfer with the same source and target is refused with message_attention_18 and
        // writes nothing.
        assertEquals(context.getString(R.string.message_attention_18), ShadowToast.getTextOfLatestToast());
        assertEquals(0, records("1").getCount());
    }

    /** The exchange-rate service's replacement, where 1 USD is 20 MXN. */
    private ExchangeRateServer rateServer() throws IOException {
        // Rates are relative to USD: 100 USD to MXN gives 100 × 20 / 1 = 2000.
        Map<String, Double> rates = new HashMap<>();
        rates.put("USD", 1.0);
        rates.put("MXN", 20.0);
        ExchangeRateServer server = new ExchangeRateServer(rates);
        server.start();
        // Stored before the transfer page asks for a rate, so the converter calls this server.
        new Functions(context).getSharedPreferences().edit().putString("exchange_rate_url", server.getUrl()).apply();
        return server;
    }

    @Test
    public void transferBetweenCurrenciesSavesTheConvertedAmount() throws IOException, InterruptedException {
        ExchangeRateServer server = rateServer();
        // The finally block stops the server even when an assertion fails.
        try {
            ActivityAddRecords activity = openFromHome(R.id.textTransfer);
            // Two accounts in different currencies make save open the converter dialog.
            addAccount("Dollars", "USD");
            addAccount("Pesos", "MXN");
            View transfer = page(activity, FragmentTransfer.class);
            ((EditText) transfer.findViewById(R.id.editAmount)).setText("100");
            choose(transfer.findViewById(R.id.spinnerSource), "Dollars");
            choose(transfer.findViewById(R.id.spinnerTarget), "Pesos");
            transfer.findViewById(R.id.buttonSave).performClick();

            // The converter asks the rate and proposes the target amount
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The rate arrives later than the dialog opens, so the field is polled up to 200
            // times, idling and sleeping 25 ms each time.
            EditText editTarget = dialog.findViewById(R.id.editTargetAmount);
            for (int i = 0; i < 200 && editTarget.getText().length() == 0; i++) {
                AppRunner.idle();
                Thread.sleep(25);
            }
            // 100 USD at 20 MXN each is proposed as 2000.
            assertEquals("2000", editTarget.getText().toString());

            // An emptied target amount can not be confirmed
            View buttonOk = dialog.findViewById(R.id.buttonOk);
            editTarget.setText("");
            // Emptying the target amount disables OK at once, on the text change.
            assertFalse(buttonOk.isEnabled());

            // The user's own figure replaces the proposal: Pesos gains 1950, not 2000, while
            // Dollars loses the full 100.
            editTarget.setText("1950");
            buttonOk.performClick();
            assertEquals(-100, balance("Dollars"), 0.001);
            assertEquals(1950, balance("Pesos"), 0.001);
        } finally {
            server.stop();
        }
    }

    @Test
    public void emptyAmountBetweenCurrenciesIsRefusedBeforeConverting() {
        ActivityAddRecords activity = openFromDrawer(5);
        addAccount("Dollars", "USD");
        addAccount("Pesos", "MXN");
        View transfer = page(activity, FragmentTransfer.class);
        choose(transfer.findViewById(R.id.spinnerSource), "Dollars");
        choose(transfer.findViewById(R.id.spinnerTarget), "Pesos");
        // Before save, the latest dialog is the accounts dialog from the last choose.
        Dialog accounts = ShadowDialog.getLatestDialog();
        transfer.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_attention_01), ShadowToast.getTextOfLatestToast());
        // It is still the latest after save, so the empty amount was refused before any converter
        // dialog opened.
        assertSame(accounts, ShadowDialog.getLatestDialog());
    }

    @Test
    public void amountFromCalculatorAndDateFromCalendarAreSaved() {
        ActivityAddRecords activity = openFromDrawer(4);
        View expense = page(activity, FragmentAddExpense.class);

        Screens.click(expense.findViewById(R.id.imageCalculator));
        Dialog calculator = ShadowDialog.getLatestDialog();
        // Keys 1, 2, ×, 3, +, 4: 12 × 3 = 36, plus 4 gives 40, which OK copies into the amount.
        for (int id : new int[]{R.id.button1, R.id.button2, R.id.buttonMultiply, R.id.button3, R.id.buttonAdd, R.id.button4}) {
            calculator.findViewById(id).performClick();
        }
        calculator.findViewById(R.id.buttonOk).performClick();
        assertEquals("40", ((EditText) expense.findViewById(R.id.editAmount)).getText().toString());

        // The 10th of the month before
        Screens.click(expense.findViewById(R.id.textDate));
        Dialog calendar = ShadowDialog.getLatestDialog();
        // Previous moves the calendar to the month before.
        calendar.findViewById(R.id.buttonPrevious).performClick();
        GridView grid = calendar.findViewById(R.id.gridCalendar);
        for (int i = 0; i < grid.getCount(); i++) {
            // Cells are compared with the Integer 10, and any cell holding it is clicked.
            if (grid.getItemAtPosition(i).equals(10)) grid.performItemClick(null, i, i);
        }
        AppRunner.idle();

        choose(expense.findViewById(R.id.spinnerCategory), "Food");
        expense.findViewById(R.id.buttonSave).performClick();

        Functions functions = new Functions(context);
        // Expected month: the one before the current month, with January wrapping to December of
        // the year before.
        int month = functions.getMonthInteger(functions.getDate()) - 1;
        int year = functions.getYearInteger(functions.getDate());
        if (month == 0) {
            month = 12;
            year--;
        }
        Cursor cursor = records("1");
        assertTrue(cursor.moveToFirst());
        assertEquals(40, database.getDouble(cursor, "amount"), 0.001);
        // The date is stored as day/month/year with a two-digit month, and the month column holds
        // the plain month number.
        assertEquals("10/" + functions.doubleDigit(month) + "/" + year, database.getString(cursor, "date"));
        assertEquals(month, database.getInteger(cursor, "month"));
    }

    @Test
    public void calculatorAndCalendarRecreatedByAndroidOpenAndCloseOnOk() {
        ActivityAddRecords activity = openFromDrawer(4);
        View expense = page(activity, FragmentAddExpense.class);
        ((EditText) expense.findViewById(R.id.editAmount)).setText("12");

        // after a process death the fragment manager rebuilds each dialog through its empty constructor
        for (DialogFragment recreated : new DialogFragment[]{new DialogCalculator(), new DialogCalendar()}) {
            // Each dialog is built with no arguments, as the fragment manager would rebuild it,
            // and shown under the tag recreated.
            recreated.show(((FragmentActivity) activity).getSupportFragmentManager(), "recreated");
            AppRunner.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The shown Dialog is the one this DialogFragment owns.
            assertSame(recreated.getDialog(), dialog);
            assertTrue(dialog.isShowing());
            // OK closes the rebuilt dialog.
            Screens.click(dialog.findViewById(R.id.buttonOk));
            assertFalse(dialog.isShowing());
        }
        // A dialog rebuilt this way leaves the amount typed earlier, 12, as it was.
        assertEquals("12", ((EditText) expense.findViewById(R.id.editAmount)).getText().toString());
    }

    @Test
    public void photoFromTheCameraIsShownAndSavedWithTheRecord() throws IOException {
        // Licensed, so the photo buttons act directly rather than offering a licence as they do
        // for a free user.
        new PurchaseManager(context).setLicense(true);
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packageManager.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The camera feature, and an activity answering ACTION_IMAGE_CAPTURE in the default
        // category, are registered so that a camera app can be resolved.
        packageManager.addIntentFilterForActivity(camera, filter);
        // Permissions are granted up front, so no permission request comes between the clicks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        ActivityAddRecords activity = openFromDrawer(4);
        View expense = page(activity, FragmentAddExpense.class);

        // The gallery is asked for an image
        Screens.click(expense.findViewById(R.id.imageGallery));
        // Reading the gallery request consumes it, so the next started-for-result intent is the
        // camera's.
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        Screens.click(expense.findViewById(R.id.imageCamera));

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.getAction());
        // EXTRA_OUTPUT is where the camera app is asked to write the photo.
        Uri output = sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // The camera app writes the photo where it was asked to
        File file = new File(new FileManager(context).getFolderTemporary(), output.getLastPathSegment());
        // The photo is an 8 × 8 JPEG written into FileManager's temporary folder under the output
        // URI's last path segment.
        try (OutputStream stream = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // RESULT_OK comes with no data intent, as the photo is already at the output location.
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        AppRunner.idle();

        ImageView photo = expense.findViewById(R.id.imageView01);
        // The photo row becomes visible, and the first image view holds a bitmap.
        assertEquals(View.VISIBLE, expense.findViewById(R.id.layoutPhotos).getVisibility());
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);

        ((EditText) expense.findViewById(R.id.editAmount)).setText("9");
        choose(expense.findViewById(R.id.spinnerCategory), "Food");
        expense.findViewById(R.id.buttonSave).performClick();
        Cursor cursor = records("1");
        assertTrue(cursor.moveToFirst());
        // The saved record's picture column holds the photo's file name, the output URI's last
        // segment.
        assertEquals(output.getLastPathSegment(), database.getString(cursor, "picture"));
    }
}
