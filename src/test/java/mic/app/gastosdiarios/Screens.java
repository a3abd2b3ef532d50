package mic.app.gastosdiarios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Functions;

/** What the tests do on the app's screens and in its database, as a user or the app itself would. */
public final class Screens {

    /**
     * DRAWER_SETTINGS is an adapter position in the drawer list, and SETTINGS_DATABASE is an
     * adapter position in Settings' RecyclerView. If either list's rows change order, these values
     * must change with them.
     */
    public static final int DRAWER_SETTINGS = 14;
    public static final int SETTINGS_DATABASE = 10;

    private Screens() {
    }

    // ---- screens ----

    /** Taps a row of the main screen's drawer and lets the section open. */
    public static void openDrawerSection(Activity main, int position) {
        ListView drawer = main.findViewById(R.id.listDrawer);
        // No row view is passed, and the position doubles as the id, so the drawer's listener gets
        // only the position.
        drawer.performItemClick(null, position, position);
        AppRunner.idle();
    }

    /** Starts the app, opens Settings from the drawer, taps one of its rows and returns the activity it opened. */
    public static Activity openSettingsRow(int row) {
        Activity main = AppRunner.start();
        openDrawerSection(main, DRAWER_SETTINGS);
        RecyclerView settings = main.findViewById(R.id.recyclerView);
        // RecyclerView binds view holders only for children it has laid out, and
        // findViewHolderForAdapterPosition returns null for any row outside that area. The fixed
        // 480 by 4000 px pass gives enough height for the row at SETTINGS_DATABASE to be bound
        // before it is clicked.
        settings.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 480, 4000);
        settings.findViewHolderForAdapterPosition(row).itemView.performClick();
        return AppRunner.next(main);
    }

    /** Starts the app and opens the database screen from Settings. */
    public static Activity openDatabaseScreen() {
        Activity activity = openSettingsRow(SETTINGS_DATABASE);
        assertTrue(activity instanceof ActivityDatabase);
        return activity;
    }

    // ---- views ----

    public static void click(View view) {
        view.performClick();
        AppRunner.idle();
    }

    public static void clickRow(ListView listView, int position) {
        // The row view is built fresh from the adapter rather than taken from the screen, so
        // listeners that read the clicked view still get one.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        AppRunner.idle();
    }

    /** The position of the backup named {@code text} in a list of backups, or -1. */
    public static int backupRowOf(ListView listView, String text) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            TextView row = listView.getAdapter().getView(i, null, listView).findViewById(R.id.textBackup);
            if (row.getText().toString().equals(text)) {
                return i;
            }
        }
        // The comparison is exact, and -1 means no row's textBackup equals text.
        return -1;
    }

    /**
     * Scrolls a list of database rows to the row whose {@code column} holds {@code value} and returns its view,
     * or null when no row holds it.
     */
    public static View scrollToRow(ListView list, String column, String value) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items must be Cursors, otherwise the cast throws.
            Cursor cursor = (Cursor) list.getAdapter().getItem(i);
            // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name.
            // The match is exact and case-sensitive.
            if (cursor.getString(cursor.getColumnIndexOrThrow(column)).equals(value)) {
                list.setSelection(i);
                // setSelection takes effect on the next layout. Idling the main looper lets that
                // layout run, so getFirstVisiblePosition reflects the new scroll. For example, row
                // 12 with first visible row 9 is child 3.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    public static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String titleOf(Activity activity) {
        return textOf(activity, R.id.textTitle);
    }

    /** The message of the latest dialog when it is a shown attention dialog, else "". */
    public static String attentionMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.textLine1);
        // A dialog without textLine1, or one already dismissed, yields "" so callers can assert
        // that no attention message is showing.
        return text == null || !dialog.isShowing() ? "" : text.getText().toString();
    }

    /** The first view under {@code view} of that type showing {@code text} (any text when null), or null. */
    public static <T extends View> T findView(View view, Class<T> type, String text) {
        // When text is non-null, matching views are cast to TextView, so type must then be a
        // TextView subclass. The search checks the view itself before its children and returns the
        // first match in child order.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- records ----

    /** Writes a movement with a date index of its own for that date and time, as the add-records screen does. */
    public static void writeMovement(Database database, String account, String category, String amount, String sign,
                                     String detail, String date, String time, boolean confirmed) {
        // The date index comes from getUniqueDateIdx for that date and time, not from one the
        // caller builds.
        database.writeMovement(0, account, category, amount, sign, detail, date, time,
                database.getUniqueDateIdx(date, time), "", "", confirmed, false);
    }

    /** Writes an unconfirmed movement of the Cash account dated now. */
    public static void writeCashMovementNow(Context context, String category, String amount, String sign, String detail) {
        Database database = new Database(context);
        Functions functions = new Functions(context);
        writeMovement(database, context.getString(R.string.cash), category, amount, sign, detail,
                functions.getDate(), functions.getTime(), false);
    }

    /** The number of rows of a table, as the database reports it. */
    public static int countRows(Context context, String table) {
        // The string "rows" is passed to getCount unchanged.
        return new Database(context).getCount(table, "rows");
    }

    public static int countRowsWhere(Database database, String table, String where) {
        Cursor cursor = database.getCursorWhere(table, "*", where, "");
        // The count is read before the cursor is closed, and a query with no matches gives 0.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
