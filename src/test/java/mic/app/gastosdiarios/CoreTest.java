/*
 * Checks what a first start leaves in the database: each listed table exists, cash is the first
 * selected account and holds every expense and income category, the card views table has 9 rows
 * and the USD code exists.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios.files.Database;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallGetsTablesAndDefaultData() {
        // No preference is written beforehand, so the start runs on a database with nothing in it.
        AppRunner.start();
        Database database = new Database(context);
        for (String table : new String[]{Database.TABLE_ACCOUNTS, Database.TABLE_AUTOMATICS, Database.TABLE_BUDGETS,
                Database.TABLE_CARDVIEWS, Database.TABLE_CATEGORIES, Database.TABLE_CURRENCIES,
                Database.TABLE_MOVEMENTS, Database.TABLE_PREFERENCES, Database.TABLE_RECORDS}) {
            assertTrue(table, database.isTableExists(table));
        }
        String cash = context.getString(R.string.cash);
        assertEquals(cash, database.getFirstSelectedAccount());
        // Cash must hold as many categories of each sign as getListCategories returns.
        assertEquals(database.getListCategories("-").size(), database.getCategories(cash, "-").size());
        assertEquals(database.getListCategories("+").size(), database.getCategories(cash, "+").size());
        assertEquals(9, database.getCount(Database.TABLE_CARDVIEWS, "rows"));
        assertTrue(database.existISOCode("USD"));
    }
}
