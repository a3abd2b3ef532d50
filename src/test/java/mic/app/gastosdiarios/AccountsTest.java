/*
 * Robolectric tests that drive the account, transfer and currency-format screens through view
 * clicks, then check both what the screens show and the rows in the database. setUp starts a local
 * exchange-rate stub with a table based on the dollar and points the app's rate preference at it.
 * It also sets the licence, creates the currencies with USD chosen plus the default accounts, and
 * reports the device online so rate requests are actually sent. Work that finishes later is
 * awaited with AppRunner.advanceClockUntil. The stub is stopped after each test.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.holders.HolderBalanceRemainings;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.stubs.ExchangeRateServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/** Accounts (PRO), their currencies and exchange rates, and the currency format. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Positions of entries in the drawer list, passed to performItemClick.
     */
    private static final int HOME = 1;
    private static final int ACCOUNTS = 11;
    private static final int SETTINGS = 14;

    private Context context;
    private Database database;
    private Functions functions;
    private SharedPreferences preferences;
    private ExchangeRateServer server;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        // the service's table: value of 1 USD in each currency
        Map<String, Double> rates = new LinkedHashMap<>();
        rates.put("USD", 1.0);
        rates.put("EUR", 0.5);
        rates.put("MXN", 20.0);
        server = new ExchangeRateServer(rates);
        server.start();
        // Marks the app as already opened and sends its rate requests to the stub.
        preferences.edit().putBoolean("first_open", false).putString("exchange_rate_url", server.getUrl()).apply();
        new PurchaseManager(context).setLicense(true);
        // what the welcome page does: the currencies, with the dollar chosen
        database = new Database(context);
        database.createCurrencies();
        database.setISOCode("USD");
        database.createAccounts(false);
        // the device is online
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Adds the Internet capability to the active network's shadow, which is what
        // NetworkState.isOnline checks from Android M on.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the app, opens the Accounts entry of the drawer and waits until the accounts list is
     * visible.
     */
    private ListView openAccounts() throws Exception {
        main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);
        ((ListView) main.findViewById(R.id.listDrawer)).performItemClick(null, ACCOUNTS, ACCOUNTS);
        AppRunner.advanceClockUntil(100, 20, () -> main.findViewById(R.id.listAccounts) != null
                && main.findViewById(R.id.listAccounts).getVisibility() == View.VISIBLE);
        return main.findViewById(R.id.listAccounts);
    }

    /**
     * getChildAt returns only a laid-out row, so the position must be on screen, though
     * performItemClick also accepts a null view.
     */
    private static void pick(Dialog dialog, int position) {
        ListView listView = dialog.findViewById(R.id.listView);
        listView.performItemClick(listView.getChildAt(position), position, listView.getItemIdAtPosition(position));
    }

    /**
     * Searches the adapter's items instead of the row views, so a currency far down the list is
     * still found. The test fails when the code is absent.
     */
    private static void pickCurrency(Dialog dialog, String isoCode) {
        ListView listView = dialog.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (((ModelCurrency) listView.getAdapter().getItem(i)).getIsoCode().equals(isoCode)) {
                listView.performItemClick(null, i, i);
                return;
            }
        }
        fail(isoCode + " is not in the list");
    }

    /** Clicks the account's row and then the action at {@code action} (0 edit, 1 delete...). */
    private static void accountAction(ListView list, String account, int action) {
        View row = Screens.scrollToRow(list, "account", account);
        assertNotNull(account + " is not listed", row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        pick(ShadowDialog.getLatestDialog(), action);
    }

    /**
     * The add button opens the new-account dialog only with the licence. Without it a different
     * dialog appears, as the last licence test shows.
     */
    private Dialog newAccountDialog(String name) {
        ActivityMain.actionButtonAdd.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAccountName)).setText(name);
        return dialog;
    }

    private void writeMovement(String account, String amount, String sign) {
        // Writes a "Salary" movement straight to the database at the current date and time,
        // without going through the screens.
        Screens.writeMovement(database, account, "Salary", amount, sign, "", functions.getDate(), functions.getTime(), true);
    }

    private void writeAccount(String name, String isoCode, double rate) {
        // Inserts an account straight into the database with the given name, currency code and
        // rate; its other fields stay fixed.
        database.writeAccount(0, name, "", 0, "+", isoCode, rate, "bank", 0, 0, 0, 0, 5000, true, true, false);
    }

    @Test
    public void newAccountInAnotherCurrencyTakesTheServiceRateAndCountsInTheTotalAtThatRate() throws Exception {
        ListView list = openAccounts();

        Dialog dialog = newAccountDialog("Travel");
        dialog.findViewById(R.id.spinnerCurrency).performClick();
        pickCurrency(ShadowDialog.getLatestDialog(), "EUR");
        assertEquals("EUR", ((TextView) dialog.findViewById(R.id.spinnerCurrency)).getText().toString());
        dialog.findViewById(R.id.buttonSave).performClick();

        // 1 EUR = 2 USD in the service's table
        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Travel") != null);
        assertNotNull(Screens.scrollToRow(list, "account", "Travel"));
        assertEquals(2.0, database.getRateFromAccount("Travel"), 1e-9);
        assertEquals("EUR", database.getISOCodeFromAccount("Travel"));
        assertFalse(dialog.isShowing());
        TextView isoCode = Screens.scrollToRow(list, "account", "Travel").findViewById(R.id.textIsoCode);
        assertEquals("EUR", isoCode.getText().toString());

        // 10 EUR earned in it show as 20 USD on Home once all accounts are chosen
        writeMovement("Travel", "10", "+");
        writeMovement(context.getString(R.string.cash), "5", "+");
        Screens.openDrawerSection(main, HOME);
        main.findViewById(R.id.cardCurrentAccount).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView choices = (ListView) popup.getContentView();
        // The last choice of the account popup is used as "all accounts".
        int all = choices.getAdapter().getCount() - 1;
        choices.performItemClick(null, all, all);

        RecyclerView cards = main.findViewById(R.id.recyclerView);
        // A one-element array lets the waiting lambda store the TextView it finds.
        TextView[] income = new TextView[1];
        AppRunner.advanceClockUntil(100, 20, () -> {
            for (int i = 0; i < cards.getChildCount(); i++) {
                RecyclerView.ViewHolder holder = cards.getChildViewHolder(cards.getChildAt(i));
                if (holder instanceof HolderBalanceRemainings) {
                    income[0] = ((HolderBalanceRemainings) holder).textIncome;
                }
            }
            // 10 EUR at rate 2 is 20, plus 5 in cash, gives 25.00.
            return income[0] != null && income[0].getText().toString().equals("25.00");
        });
        assertEquals("25.00", income[0].getText().toString());
    }

    @Test
    public void accountLeftOutOfTheTotalAndRenamedKeepsItsRecords() throws Exception {
        writeAccount("Savings", "USD", 1);
        writeMovement("Savings", "50", "+");
        ListView list = openAccounts();
        TextView total = main.findViewById(R.id.textTotal1);
        assertEquals("50.00", total.getText().toString().replace("USD", "").trim());

        // Action 0 is edit; the dialog opens filled with the current name.
        accountAction(list, "Savings", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editAccountName);
        assertEquals("Savings", name.getText().toString());
        name.setText("Bank");
        ((android.widget.Switch) dialog.findViewById(R.id.switchIncludeTotal)).setChecked(false);
        dialog.findViewById(R.id.buttonSave).performClick();

        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Bank") != null);
        assertNotNull(Screens.scrollToRow(list, "account", "Bank"));
        // The movement follows the account's new name, the old name is gone, and no Bank row still
        // counts in the total, so the total drops from 50.00 to 0.00.
        assertEquals(1, Screens.countRowsWhere(database, "table_movements", "account='Bank'"));
        assertEquals(0, Screens.countRowsWhere(database, "table_accounts", "account='Savings'"));
        assertEquals(0, Screens.countRowsWhere(database, "table_accounts", "account='Bank' AND include_total=1"));
        assertEquals("0.00", total.getText().toString().replace("USD", "").trim());
        TextView row = Screens.scrollToRow(list, "account", "Bank").findViewById(R.id.textAccount);
        assertTrue((row.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    @Test
    public void accountMovedToACurrencyTheServiceDoesNotKnowTakesItsRecordsAlongAndKeepsItsRate() throws Exception {
        writeAccount("Travel", "EUR", 2);
        writeMovement("Travel", "30", "-");
        writeMovement("Travel", "80", "+");
        ListView list = openAccounts();

        accountAction(list, "Travel", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editAccountName)).setText("Tbilisi");
        dialog.findViewById(R.id.spinnerCurrency).performClick();
        pickCurrency(ShadowDialog.getLatestDialog(), "GEL");
        dialog.findViewById(R.id.buttonSave).performClick();

        // the service answers GEL with an error; the save ends with its toast once the answer is in
        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Tbilisi") != null
                && context.getString(R.string.message_toast_01).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(context.getString(R.string.message_toast_01), ShadowToast.getTextOfLatestToast());
        assertEquals("GEL", database.getISOCodeFromAccount("Tbilisi"));
        // Both movements, the expense of 30 and the income of 80, now carry GEL and none are left
        // in EUR.
        assertEquals(2, Screens.countRowsWhere(database, "table_movements", "account='Tbilisi' AND iso_code='GEL'"));
        assertEquals(0, Screens.countRowsWhere(database, "table_movements", "iso_code='EUR'"));
        assertEquals(2.0, database.getRateFromAccount("Tbilisi"), 1e-9);
    }

    @Test
    public void deletingAnAccountRemovesItsRecordsOnlyWhenTheUserTicksIt() throws Exception {
        writeAccount("Kept", "USD", 1);
        writeAccount("Gone", "USD", 1);
        writeMovement("Kept", "7", "-");
        writeMovement("Gone", "8", "-");
        writeMovement("Gone", "9", "+");
        database.writeCategory(0, "Gone", "Books", "empty_image", "-", false);
        ListView list = openAccounts();

        accountAction(list, "Kept", 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checkDelete).getVisibility());
        dialog.findViewById(R.id.buttonOk).performClick();
        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Kept") == null);
        assertEquals(0, Screens.countRowsWhere(database, "table_accounts", "account='Kept'"));
        // Kept's movement outlives the deleted account.
        assertEquals(1, Screens.countRowsWhere(database, "table_movements", "account='Kept'"));

        accountAction(list, "Gone", 1);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.checkDelete).performClick();
        dialog.findViewById(R.id.buttonOk).performClick();
        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Gone") == null);
        assertEquals(0, Screens.countRowsWhere(database, "table_accounts", "account='Gone'"));
        assertEquals(0, Screens.countRowsWhere(database, "table_movements", "account='Gone'"));
        assertEquals(0, Screens.countRowsWhere(database, "table_categories", "account='Gone'"));
    }

    @Test
    public void updatingRatesKeepsTheOldRateOfACurrencyTheServiceDoesNotKnow() throws Exception {
        writeAccount("Euros", "EUR", 1.5);
        writeAccount("Pesos", "MXN", 0.1);
        writeAccount("Lari", "GEL", 0.4);
        openAccounts();

        ActivityMain.actionButtonMenu.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 1, 1);

        AppRunner.advanceClockUntil(100, 20, () -> database.getRateFromAccount("Euros") == 2.0 && database.getRateFromAccount("Pesos") == 0.05);
        assertEquals(2.0, database.getRateFromAccount("Euros"), 1e-9);
        assertEquals(0.05, database.getRateFromAccount("Pesos"), 1e-9);
        // A condition that is never true runs the clock through the whole wait, so a late answer
        // for GEL would have landed before the check.
        AppRunner.advanceClockUntil(100, 20, () -> false);
        assertEquals(0.4, database.getRateFromAccount("Lari"), 1e-9);
    }

    @Test
    public void transferToAnAccountInAnotherCurrencyIsConvertedAtTheServiceRate() throws Exception {
        writeAccount("Travel", "EUR", 2);
        openAccounts();

        ActivityMain.actionButtonMenu.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        Dialog transfer = ShadowDialog.getLatestDialog();
        ((EditText) transfer.findViewById(R.id.editAmount)).setText("10");
        transfer.findViewById(R.id.spinnerSource).performClick();
        pickAccount(ShadowDialog.getLatestDialog(), context.getString(R.string.cash));
        transfer.findViewById(R.id.spinnerTarget).performClick();
        pickAccount(ShadowDialog.getLatestDialog(), "Travel");
        transfer.findViewById(R.id.buttonSave).performClick();

        Dialog converter = ShadowDialog.getLatestDialog();
        EditText target = converter.findViewById(R.id.editTargetAmount);
        AppRunner.advanceClockUntil(100, 20, () -> target.getText().length() > 0);
        assertEquals(5.0, functions.strToDouble(target.getText().toString()), 1e-9);
        Screens.click(converter.findViewById(R.id.buttonOk));

        // The source row keeps the amount as typed, "10", while the converted target is saved with
        // two decimals, "5.00".
        assertEquals(1, Screens.countRowsWhere(database, "table_movements", "account='Cash' AND sign='-' AND amount='10'"));
        assertEquals(1, Screens.countRowsWhere(database, "table_movements", "account='Travel' AND sign='+' AND amount='5.00'"));
    }

    /**
     * Same search as pickCurrency, over the account items of the dialog's list.
     */
    private static void pickAccount(Dialog dialog, String account) {
        ListView listView = dialog.findViewById(R.id.listView);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (((mic.app.gastosdiarios.models.ModelAccounts) item).getAccount().equals(account)) {
                listView.performItemClick(null, i, i);
                return;
            }
        }
        fail(account + " is not in the list");
    }

    @Test
    public void aNameInUseOrWithAQuoteIsRefused() throws Exception {
        writeAccount("Bank", "USD", 1);
        openAccounts();

        Dialog dialog = newAccountDialog("Bank");
        dialog.findViewById(R.id.buttonSave).performClick();
        AppRunner.advanceClockUntil(100, 20, () -> Screens.attentionMessage().equals(context.getString(R.string.message_exist_account)));
        assertEquals(context.getString(R.string.message_exist_account), Screens.attentionMessage());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.editAccountName)).setText("Mom's");
        dialog.findViewById(R.id.buttonSave).performClick();
        AppRunner.advanceClockUntil(100, 20, () -> Screens.attentionMessage().equals(context.getString(R.string.message_attention_27)));
        assertEquals(context.getString(R.string.message_attention_27), Screens.attentionMessage());
        assertEquals(1, Screens.countRowsWhere(database, "table_accounts", "account='Bank'"));
        // Only the first Bank row exists and no name starting with Mom was written.
        assertEquals(0, Screens.countRowsWhere(database, "table_accounts", "account LIKE 'Mom%'"));
    }

    @Test
    public void withoutTheLicenceAccountsCannotBeAddedOrOpened() throws Exception {
        new PurchaseManager(context).setLicense(false);
        ListView list = openAccounts();

        ActivityMain.actionButtonAdd.performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull(first.findViewById(R.id.textBenefits));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.textBenefits));
        assertEquals(1, Screens.countRowsWhere(database, "table_accounts", ""));
    }

    /**
     * The settings item at adapter position 2 opens ActivityCurrencyFormat as the next activity.
     */
    private Activity openCurrencyFormat() throws Exception {
        main = AppRunner.start();
        Screens.openDrawerSection(main, SETTINGS);
        RecyclerView settings = main.findViewById(R.id.recyclerView);
        settings.findViewHolderForAdapterPosition(2).itemView.performClick();
        Activity activity = AppRunner.next(main);
        assertTrue(activity instanceof ActivityCurrencyFormat);
        return activity;
    }

    /**
     * Leaves the screen and takes its window away: the smooth scroll of its currency list to the chosen
     * currency never ends under Robolectric, so the looper must not run it while the window is attached.
     */
    private static void close(Activity activity) {
        activity.finish();
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
        AppRunner.idle();
    }

    @Test
    public void theChosenCurrencyFormatChangesHowAmountsAreShown() throws Exception {
        writeAccount("Savings", "USD", 1);
        writeMovement("Savings", "1234.6", "+");
        Activity format = openCurrencyFormat();

        format.findViewById(R.id.textFormat2).performClick();
        format.findViewById(R.id.textRight).performClick();
        ((android.widget.Switch) format.findViewById(R.id.switchIsoCode)).setChecked(true);
        format.findViewById(R.id.spinnerDecimals).performClick();
        // Choice 2 of the decimals list gives three decimals, as the sample's ",000" shows.
        pick(ShadowDialog.getLatestDialog(), 2);
        assertEquals("6.785,000 USD", ((TextView) format.findViewById(R.id.textSample)).getText().toString());
        close(format);

        ((ListView) main.findViewById(R.id.listDrawer)).performItemClick(null, ACCOUNTS, ACCOUNTS);
        AppRunner.advanceClockUntil(100, 20, () -> main.findViewById(R.id.listAccounts) != null);
        ListView list = main.findViewById(R.id.listAccounts);
        AppRunner.advanceClockUntil(100, 20, () -> Screens.scrollToRow(list, "account", "Savings") != null);
        TextView balance = Screens.scrollToRow(list, "account", "Savings").findViewById(R.id.textBalance);
        assertEquals("1.234,600 USD", balance.getText().toString());
    }

    @Test
    public void aNewCurrencyAppliedBecomesTheCurrencyOfTheAppAndItsAccounts() throws Exception {
        Activity format = openCurrencyFormat();
        ListView currencies = format.findViewById(R.id.listCurrencies);
        int before = currencies.getAdapter().getCount();

        format.findViewById(R.id.actionButtonAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editISOCode)).setText("EUR");
        ((EditText) dialog.findViewById(R.id.editSymbol)).setText("E");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_exist_iso_code), Screens.attentionMessage());

        ((EditText) dialog.findViewById(R.id.editISOCode)).setText("XAF");
        ((EditText) dialog.findViewById(R.id.editSymbol)).setText("FCFA");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(before + 1, currencies.getAdapter().getCount());

        int row = -1;
        for (int i = 0; i < currencies.getAdapter().getCount(); i++) {
            // Each adapter item is a cursor positioned on its row, so iso_code is read from it
            // directly.
            if (database.getString((Cursor) currencies.getAdapter().getItem(i), "iso_code").equals("XAF")) row = i;
        }
        // the row is far down the list: a row view of it stands in as the anchor of the actions
        View rowView = currencies.getAdapter().getView(row, null, currencies);
        currencies.performItemClick(rowView, row, currencies.getItemIdAtPosition(row));
        pick(ShadowDialog.getLatestDialog(), 2);
        assertEquals("XAF", database.getISOCode());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals("XAF", database.getISOCodeFromAccount(context.getString(R.string.cash)));
        close(format);
    }
}
