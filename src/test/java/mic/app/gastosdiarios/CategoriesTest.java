/*
 * Exercises the category editor reached from the settings list of the main screen, and the icon
 * store opened from it. setUp fills the currencies with USD before the app starts and keeps the
 * default cash account's name; openCategories starts the app, lays out the settings list so its
 * rows get view holders, taps the categories option and opens the activity that tap started.
 * Helpers open the add dialog, pick an action from a row's action dialog by index, and read
 * table_categories back as "category/icon" text, so each test checks the screen and the database
 * together.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityStore;
import mic.app.gastosdiarios.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.Functions;

/** Categories (Settings -> Categories) and the icon store. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    /**
     * Drawer section index handed to Screens.openDrawerSection.
     */
    private static final int SETTINGS = 14;
    /**
     * Adapter position of the categories option in the settings list.
     */
    private static final int OPTION_CATEGORIES = 1;
    /**
     * Positions in the action dialog a category row opens.
     */
    private static final int ACTION_EDIT = 0;
    private static final int ACTION_DELETE = 1;
    private static final int ACTION_CHANGE_ICON = 3;

    private Context context;
    private Database database;
    private Functions functions;
    private String cash;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        // apply updates the in-memory preferences at once, so the app sees the flag when it
        // starts.
        functions.getSharedPreferences().edit().putBoolean("first_open", false).apply();
        database = new Database(context);
        // Currencies and the USD code are stored before any test starts the app.
        database.createCurrencies();
        database.setISOCode("USD");
        // Name of the default account, the one a fresh start creates.
        cash = context.getString(R.string.cash);
    }

    /**
     * Nothing lays the views out here; without measure and layout a RecyclerView binds no rows and
     * findViewHolderForAdapterPosition returns null.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private Activity openCategories() {
        Activity main = AppRunner.start();
        Screens.openDrawerSection(main, SETTINGS);
        RecyclerView settings = main.findViewById(R.id.recyclerView);
        layout(settings);
        // Needs the layout above, or the holder is null.
        settings.findViewHolderForAdapterPosition(OPTION_CATEGORIES).itemView.performClick();
        // Opens the activity the tap started.
        Activity activity = AppRunner.next(main);
        assertTrue(activity instanceof ActivityEditCategories);
        return activity;
    }

    private static void categoryAction(ListView list, String category, int action) {
        // Found by content, not by index, so the position is read back from the row view.
        View row = Screens.scrollToRow(list, "category", category);
        assertNotNull(category + " is not listed", row);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The row click opens the action dialog; the action index is then clicked there.
        actions.performItemClick(null, action, action);
    }

    private Dialog newCategoryDialog(Activity activity, String name) {
        activity.findViewById(R.id.actionButtonAdd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editCategory)).setText(name);
        return dialog;
    }

    private String category(String where) {
        // where is raw SQL; the empty order leaves rows unsorted.
        Cursor cursor = database.getCursorWhere("table_categories", "category, icon", where, "");
        // "" when nothing matches, otherwise "name/icon", e.g. "Books/empty_image".
        String result = cursor.moveToFirst() ? cursor.getString(0) + "/" + cursor.getString(1) : "";
        cursor.close();
        return result;
    }

    @Test
    public void aCategoryIsAddedRenamedGivenAnIconAndDeleted() throws Exception {
        Activity activity = openCategories();
        ListView list = activity.findViewById(R.id.listView);

        Dialog dialog = newCategoryDialog(activity, "Books");
        dialog.findViewById(R.id.buttonSave).performClick();
        // Up to 50 tries of 100 ms clock and 20 ms pause; the asserts below decide the outcome.
        AppRunner.advanceClockUntil(50, 20, () -> Screens.scrollToRow(list, "category", "Books") != null);
        assertFalse(dialog.isShowing());
        // A new category gets the empty_image icon and is stored as an expense of the cash
        // account.
        assertEquals("Books/empty_image", category("account='" + cash + "' AND sign='-' AND category='Books'"));

        String date = functions.getDate();
        // A movement in Books before the rename, so the rename can be checked on table_movements
        // too.
        Screens.writeMovement(database, cash, "Books", "12", "-", "", date, "10:00:00", true);
        categoryAction(list, "Books", ACTION_EDIT);
        dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editCategory);
        assertEquals("Books", name.getText().toString());
        name.setText("Bookshop");
        dialog.findViewById(R.id.buttonSave).performClick();
        AppRunner.advanceClockUntil(50, 20, () -> Screens.scrollToRow(list, "category", "Bookshop") != null);
        assertEquals(0, Screens.countRowsWhere(database, "table_categories", "category='Books'"));
        // Renaming moves the movement to the new name and leaves no row with the old one.
        assertEquals(1, Screens.countRowsWhere(database, "table_movements", "category='Bookshop'"));

        categoryAction(list, "Bookshop", ACTION_CHANGE_ICON);
        RecyclerView gallery = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        layout(gallery);
        // Position 0 is the section header, so 1 is the first icon.
        String icon = ((AdapterGallerySectioned) gallery.getAdapter()).getItem(1).getName();
        // The icon is stored on the click itself; the check below does not wait.
        gallery.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Bookshop/" + icon, category("category='Bookshop'"));
        // The chosen icon must differ from the default one.
        assertNotEquals("empty_image", icon);

        categoryAction(list, "Bookshop", ACTION_DELETE);
        // Confirms the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        AppRunner.advanceClockUntil(50, 20, () -> Screens.scrollToRow(list, "category", "Bookshop") == null);
        assertNull(Screens.scrollToRow(list, "category", "Bookshop"));
        assertEquals(0, Screens.countRowsWhere(database, "table_categories", "category='Bookshop'"));
    }

    @Test
    public void aNameInUseStartingWithABlankOrWithAQuoteIsRefused() throws Exception {
        Activity activity = openCategories();
        // The third default expense category; it has exactly one expense row, so saving it again
        // must hit the duplicate check.
        String food = context.getResources().getStringArray(R.array.categories_expense)[2];
        assertEquals(1, Screens.countRowsWhere(database, "table_categories", "category='" + food + "' AND sign='-'"));
        // Total rows, compared at the end to show none of the three names was stored.
        int before = Screens.countRowsWhere(database, "table_categories", "");

        Dialog dialog = newCategoryDialog(activity, food);
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_exist_category), Screens.attentionMessage());

        ((EditText) dialog.findViewById(R.id.editCategory)).setText(" Gifts");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_attention_03), Screens.attentionMessage());

        ((EditText) dialog.findViewById(R.id.editCategory)).setText("Kid's");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(context.getString(R.string.message_attention_19), Screens.attentionMessage());

        // Every refusal leaves the dialog open.
        assertTrue(dialog.isShowing());
        assertEquals(before, Screens.countRowsWhere(database, "table_categories", ""));
    }

    @Test
    public void aCategoryForAllAccountsIsAddedToEachAccount() throws Exception {
        Activity activity = openCategories();
        database.writeAccount(0, "Bank", "", 0, "+", "USD", 1, "bank", 0, 0, 0, 0, 5000, true, true, false);

        Dialog dialog = newCategoryDialog(activity, "Gifts");
        dialog.findViewById(R.id.spinnerAccount).performClick();
        ListView accounts = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // The "all accounts" entry is the last one in the account chooser.
        int all = accounts.getAdapter().getCount() - 1;
        assertEquals(context.getString(R.string.account_all), ((ModelAccounts) accounts.getAdapter().getItem(all)).getAccount());
        accounts.performItemClick(null, all, all);
        dialog.findViewById(R.id.buttonSave).performClick();

        // One row is written for each account, cash and the Bank account added above.
        assertEquals(1, Screens.countRowsWhere(database, "table_categories", "category='Gifts' AND account='" + cash + "' AND sign='-'"));
        assertEquals(1, Screens.countRowsWhere(database, "table_categories", "category='Gifts' AND account='Bank' AND sign='-'"));
    }

    @Test
    public void theIconStoreSellsPacksButNothingIsBoughtWithoutThePlayStore() throws Exception {
        Activity categories = openCategories();
        categories.findViewById(R.id.buttonIconStore).performClick();
        Activity store = AppRunner.next(categories);
        assertTrue(store instanceof ActivityStore);

        RecyclerView packs = store.findViewById(R.id.recyclerView);
        layout(packs);
        // The store offers exactly one pack.
        assertEquals(1, packs.getAdapter().getItemCount());
        packs.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The dialog opened by the tap must close on its own before the checks.
        AppRunner.advanceClockUntil(50, 20, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The pack's preference stays false, so nothing counts as bought.
        assertFalse(functions.getSharedPreferences().getBoolean("pack_icon_transports", false));

        // the gallery still offers only the free icons
        ListView list = categories.findViewById(R.id.listView);
        // The list adapter's items are cursors; the first row's category names the row to act on.
        Cursor firstRow = (Cursor) list.getAdapter().getItem(0);
        categoryAction(list, firstRow.getString(firstRow.getColumnIndexOrThrow("category")), ACTION_CHANGE_ICON);
        RecyclerView gallery = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        layout(gallery);
        AdapterGallerySectioned adapter = (AdapterGallerySectioned) gallery.getAdapter();
        // Position 0 is the header of the free section.
        TextView header = gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textHeader);
        assertEquals(context.getString(R.string.pack_free), header.getText().toString());
        // Starts at 1 to skip the header; no icon name may start with "pack_".
        for (int i = 1; i < adapter.getItemCount(); i++) {
            assertFalse(adapter.getItem(i).getName().startsWith("pack_"));
        }
    }
}
