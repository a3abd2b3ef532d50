package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void addMovement(Database database, String account, String amount, String sign) {
        database.writeMovement(0, account, "Food", amount, sign, "", "05/03/2024", "10:00 am",
                "20240305100000", "", "", true, false);
    }

    @Test
    public void freshInstallGetsTablesAndDefaultData() {
        AppRunner.start();
        Database database = new Database(context);
        for (String table : new String[]{Database.TABLE_ACCOUNTS, Database.TABLE_AUTOMATICS, Database.TABLE_BUDGETS,
                Database.TABLE_CARDVIEWS, Database.TABLE_CATEGORIES, Database.TABLE_CURRENCIES,
                Database.TABLE_MOVEMENTS, Database.TABLE_PREFERENCES, Database.TABLE_RECORDS}) {
            assertTrue(table, database.isTableExists(table));
        }
        String cash = context.getString(R.string.cash);
        assertEquals(cash, database.getFirstSelectedAccount());
        assertEquals(database.getListCategories("-").size(), database.getCategories(cash, "-").size());
        assertEquals(database.getListCategories("+").size(), database.getCategories(cash, "+").size());
        assertEquals(9, database.getCount(Database.TABLE_CARDVIEWS, "rows"));
        assertTrue(database.existISOCode("USD"));
    }

    @Test
    public void incomeAndExpenseMoveTheAccountBalance() {
        Database database = new Database(context);
        database.writeAccount(0, "Wallet", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        addMovement(database, "Wallet", "100", "+");
        addMovement(database, "Wallet", "30.5", "-");
        String where = "account='Wallet'";
        assertEquals(69.5, database.getSum("+", where) - database.getSum("-", where), 0.001);
        assertEquals(30.5, database.getSumMultiCurrency("-", "", ""), 0.001);
    }

    @Test
    public void otherCurrencyCountsAtItsRateOnlyWhenSeveralAccountsAreSummed() {
        Database database = new Database(context);
        database.setISOCode("USD");
        database.writeAccount(0, "Wallet", "", 0, "+", "USD", 1, "cash", 0, 0, 0, 0, 0, true, true, true);
        database.writeAccount(0, "Euros", "", 0, "+", "EUR", 2, "cash", 0, 0, 0, 0, 0, true, true, true);
        addMovement(database, "Wallet", "10", "-");
        addMovement(database, "Euros", "10", "-");
        SharedPreferences preferences = new Functions(context).getSharedPreferences();
        preferences.edit().putInt("account_selection", 3).commit();
        assertEquals(30, database.getSumMultiCurrency("-", "", ""), 0.001);
        preferences.edit().putInt("account_selection", 1).commit();
        assertEquals(20, database.getSumMultiCurrency("-", "", ""), 0.001);
    }

    @Test
    public void categoryAndAccountAreCreatedAndReadBack() {
        Database database = new Database(context);
        database.writeAccount(0, "Bank", "1234", 50, "+", "EUR", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeCategory(0, "Bank", "Pets", "pet_01", "-", false);
        assertTrue(database.getListAccounts().contains("Bank"));
        assertEquals("EUR", database.getISOCodeFromAccount("Bank"));
        assertTrue(database.existCategory("Pets", "Bank", "-"));
        assertFalse(database.existCategory("Pets", "Bank", "+"));
        assertTrue(database.getCategories("Bank", "-").contains("Pets"));
    }

    @Test
    public void storedIconNamesMapBackToTheirDrawables() {
        IconFactory iconFactory = new IconFactory(context);
        for (ModelIcon icon : iconFactory.getListCategoryModel()) {
            assertEquals(icon.getName(), icon.getResource(), iconFactory.getCategoryResource(icon.getName()));
        }
        for (ModelIcon icon : iconFactory.getListAccountModel()) {
            assertEquals(icon.getName(), icon.getResource(), iconFactory.getAccountResource(icon.getName()));
        }
        assertEquals(R.drawable.category_empty, iconFactory.getCategoryResource("empty_image"));
        assertEquals(R.drawable.cat_symbol_10, iconFactory.getCategoryResource("symbol_10"));
    }

    @Test
    public void messageDialogHidesAnEmptyDetailAndClosesOnOk() {
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        CustomDialog customDialog = new CustomDialog(activity);
        customDialog.showDialog(R.string.app_name, "", R.layout.dialog_attention);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.textLine2).getVisibility());
        customDialog.showDialog(R.string.app_name, "detail", R.layout.dialog_information);
        dialog = ShadowDialog.getLatestDialog();
        TextView detail = dialog.findViewById(R.id.textLine2);
        assertEquals("detail", detail.getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertFalse(dialog.isShowing());
    }
}
