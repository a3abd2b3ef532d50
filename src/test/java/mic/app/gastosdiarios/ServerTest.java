/*
 * Robolectric tests of the app's backup-server features, driven through real screens against a
 * local BackupServer started for each test. setUp starts the server, then writes its URL into the
 * "server_url" preference before any activity opens, so every screen the test starts talks to it.
 * Most tests follow one path: Screens opens the database screen, openServer taps a button and a
 * dialog option to start ServerApi, and signIn answers the sign-in activity and feeds its result
 * back. The tests then check ServerApi's final message, a later dialog, the database rows through
 * rows, or the mails and backups the server kept.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.stubs.BackupServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * The Robolectric runner lets the tests start activities, tap views and read dialogs, toasts and
 * activity results inside the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * Positions in the backup dialog's option list. OPTION_SERVER is also passed to chooseMenu as
     * the send-to menu's row.
     */
    private static final int OPTION_SERVER = 1;
    private static final int OPTION_EMAIL = 4;
    /**
     * Address typed into the sign-in screen. listBackups checks the backup list dialog shows this
     * same address.
     */
    private static final String EMAIL = "ana@example.com";

    private Context context;
    private Functions functions;
    private BackupServer server;

    @Before
    public void setUp() throws Exception {
        // Shared preferences edited here are the ones the app's screens read later in the test.
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        server = new BackupServer();
        // The server must be started before getUrl is read just below.
        server.start();
        // commit() writes synchronously, so the URL and "first_open" flag are stored before the
        // first activity starts.
        functions.getSharedPreferences().edit()
                .putBoolean("first_open", false)
                .putString("server_url", server.getUrl())
                .commit();
        new PurchaseManager(context).setLicense(true);
    }

    @After
    public void tearDown() {
        // withTheServerStoppedTheBackupEndsOnTheConnectionError stops the server itself and starts
        // it again, so this stop always has a running server.
        server.stop();
    }

    // ---- helpers ----

    /** Taps a button of the database screen, then an option of the backup dialog, and opens ServerApi. */
    private static Activity openServer(Activity database, int button, int option) {
        // The tapped button opens a dialog whose listBackups view holds the options. The row view
        // comes from the adapter because the dialog list has no laid-out children to click.
        Screens.click(database.findViewById(button));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.listBackups);
        options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
        // ServerApi is the activity the database screen starts once the option is picked. The test
        // fails here if anything else was started.
        Activity serverApi = AppRunner.next(database);
        assertTrue(serverApi instanceof ServerApi);
        return serverApi;
    }

    /** Answers the stand-in's sign-in screen that ServerApi opened with an e-mail and hands its result back. */
    private static void signIn(Activity serverApi, String email) {
        // Must run right after ServerApi starts, since the sign-in activity is the next one
        // ServerApi launched.
        Activity signIn = AppRunner.next(serverApi);
        // The sign-in layout is found by child position: child 1 is the address field and child 2
        // a button row whose child 1 is OK.
        ViewGroup layout = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(1)).setText(email);
        ((ViewGroup) layout.getChildAt(2)).getChildAt(1).performClick(); // OK
        // Robolectric does not route results between activities on its own. This call hands the
        // sign-in's result code and intent to ServerApi's result handler.
        shadowOf(serverApi).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(),
                shadowOf(signIn).getResultIntent());
        // Lets ServerApi run the work it starts after receiving the result.
        AppRunner.idle();
    }

    /** The final message of ServerApi, once its Close button shows. */
    private static String finalMessage(Activity serverApi) {
        // The Close button becoming visible marks the end of ServerApi's work. The message is read
        // only then, so a progress text is never returned.
        AppRunner.waitFor(500, 20, () -> serverApi.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        return Screens.textOf(serverApi, R.id.textMessage);
    }

    private static Dialog waitForDialog(int id) {
        // All three checks are needed. A dialog left showing from an earlier step stays the latest
        // until a new one appears, and only the expected view id tells them apart.
        AppRunner.waitFor(500, 20, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private void uploadBackup(Activity database) {
        // Create plus the server option uploads a backup. The saved-backup message proves the
        // upload finished before the test goes on.
        Activity serverApi = openServer(database, R.id.buttonCreate, OPTION_SERVER);
        signIn(serverApi, EMAIL);
        assertEquals(context.getString(R.string.message_saved_backup), finalMessage(serverApi));
    }

    /** Opens the list of backups on the server and returns its dialog. */
    private Dialog listBackups(Activity database) {
        // Search plus the server option lists the signed-in user's backups. Waiting on
        // buttonDeleteAll picks the list dialog over any other.
        Activity serverApi = openServer(database, R.id.buttonSearch, OPTION_SERVER);
        signIn(serverApi, EMAIL);
        Dialog dialog = waitForDialog(R.id.buttonDeleteAll);
        assertEquals(EMAIL, ((TextView) dialog.findViewById(R.id.textEmail)).getText().toString());
        return dialog;
    }

    /** Opens one of the database screen's menus and picks a row. */
    private static void chooseMenu(Activity database, int spinner, int position) {
        // Each menu opens as a dialog with a listView. The row is picked through Screens.clickRow.
        Screens.click(database.findViewById(spinner));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), position);
    }

    private static String row(ListView list, int position) {
        // Reads the backup label of one list row from a view built fresh by the adapter.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textBackup)).getText().toString();
    }

    /**
     * Joins a row's columns with "|" and ends it with "\n". For example a row of "Savings" and
     * "blue box" gives "Savings|blue box\n". A query with no rows gives "", which lets a test
     * check that tables were emptied.
     */
    private String rows(String sql) {
        StringBuilder builder = new StringBuilder();
        Cursor cursor = new Database(context).getCursor(sql);
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                builder.append(cursor.getString(i)).append(i < cursor.getColumnCount() - 1 ? "|" : "\n");
            }
        }
        cursor.close();
        return builder.toString();
    }

    // ---- jobs ----

    @Test
    public void backupOnTheServerRestoredIntoAnEmptiedDatabaseBringsTheDataBack() {
        Activity screen = Screens.openDatabaseScreen();
        Database database = new Database(context);
        database.updateCurrencyAccounts("EUR"); // as the welcome page sets the currency
        database.setISOCode("EUR");
        database.writeAccount(0, "Savings", "blue box", 250, "+", "EUR", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeCategory(0, "Savings", "Gifts", "gift", "-", false);
        String cash = context.getString(R.string.cash);
        database.writeMovement(0, cash, "Food", "10.5", "-", "lunch", "03/02/2024", "01:30 pm", "20240203133000", "", "", false, false);
        database.writeMovement(0, "Savings", "Gifts", "40", "-", "ring box", "04/02/2024", "09:15 am", "20240204091500", "", "", false, false);
        // The queries leave out row ids and sort their rows, so a snapshot taken before the upload
        // can equal one taken after the restore.
        String accountsSql = "SELECT account, detail, initial_balance, sign, iso_code, icon FROM table_accounts ORDER BY account";
        String categoriesSql = "SELECT account, category, icon, sign FROM table_categories ORDER BY account, category, sign";
        String movementsSql = "SELECT account, category, amount, sign, detail, date, time FROM table_movements ORDER BY detail";
        // Snapshots are taken before the upload, so they hold exactly what the backup should bring
        // back.
        String accounts = rows(accountsSql);
        String categories = rows(categoriesSql);
        String movements = rows(movementsSql);

        uploadBackup(screen);

        // The "" check proves all three tables were emptied, so equal snapshots after the restore
        // can only come from the backup.
        database.reset(false);
        assertEquals("", rows(accountsSql) + rows(categoriesSql) + rows(movementsSql));

        ListView list = listBackups(screen).findViewById(R.id.listBackups);
        // Only the single upload above exists on the server.
        assertEquals(1, list.getAdapter().getCount());
        // Tapping a backup asks for confirmation in a new dialog, answered with its OK button.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRunner.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick(); // restore? yes

        Dialog done = waitForDialog(R.id.textLine1);
        // The second line is passed as the assertion message, so a failed restore reports the
        // app's own explanation.
        String problem = ((TextView) done.findViewById(R.id.textLine2)).getText().toString();
        assertEquals(problem, context.getString(R.string.message_information_02),
                ((TextView) done.findViewById(R.id.textLine1)).getText().toString());
        assertEquals(accounts, rows(accountsSql));
        assertEquals(categories, rows(categoriesSql));
        assertEquals(movements, rows(movementsSql));
    }

    /** Calls the backup server as any of its clients would and returns its answer. */
    private JSONObject call(String function, JSONObject params) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST. The body is the JSON parameters and
        // apicall names the server function.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "dbAPI.php?apicall=" + function).openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The reply is parsed as JSON. Callers read its "content" array or "success" flag.
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aBackupWithAMovementMissingAFieldStillRestoresThePreferencesAfterIt() throws Exception {
        Activity screen = Screens.openDatabaseScreen();
        Database database = new Database(context);
        database.writeAccount(0, "Savings", "blue box", 250, "+", "USD", 1, "bank", 0, 0, 0, 0, 0, true, true, false);
        database.writeMovement(0, "Savings", "Salary", "40", "+", "pay", "04/02/2024", "09:15 am", "20240204091500", "", "", false, false);
        database.writePreference(0, "budget_reduce_period", "false");
        String accountsSql = "SELECT account, detail, initial_balance FROM table_accounts ORDER BY account";
        String preferencesSql = "SELECT key, value FROM table_preferences ORDER BY key";
        String accounts = rows(accountsSql);
        String preferences = rows(preferencesSql);
        // Checks the preference row was written, so the final comparison really covers it.
        assertTrue(preferences, preferences.contains("budget_reduce_period|false"));
        uploadBackup(screen);

        // the backup's movement comes without its picture field, as another client may have saved it
        String idBackup = call("get_backups_from_user", new JSONObject().put("email", EMAIL))
                .getJSONArray("content").getJSONObject(0).getString("id_backup");
        JSONArray tables = call("get_all_tables", new JSONObject().put("id_backup", idBackup)).getJSONArray("content");
        for (int i = 0; i < tables.length(); i++) {
            // Drops the "picture" field from the first movement record only. All other tables go
            // back unchanged.
            if (tables.getJSONObject(i).getString("table").equals("backup_movements")) {
                tables.getJSONObject(i).getJSONArray("records").getJSONObject(0).remove("picture");
            }
        }
        // Stores the edited tables back under the same backup id, so the restore below reads the
        // changed movement.
        assertTrue(call("save_all_tables", new JSONObject().put("id_backup", idBackup).put("content", tables)).getBoolean("success"));

        database.reset(false);
        ListView list = listBackups(screen).findViewById(R.id.listBackups);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppRunner.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick(); // restore? yes

        Dialog done = waitForDialog(R.id.textLine1);
        // The restore ends on this attention message, not the information message of the full
        // restore, yet the account and preference rows are still restored as they were.
        assertEquals(context.getString(R.string.message_attention_04),
                ((TextView) done.findViewById(R.id.textLine1)).getText().toString());
        assertEquals(accounts, rows(accountsSql));
        assertEquals(preferences, rows(preferencesSql));
    }

    @Test
    public void theListShowsEachBackupAndDeleteAllEmptiesIt() {
        Activity screen = Screens.openDatabaseScreen();
        uploadBackup(screen);
        uploadBackup(screen);

        Dialog dialog = listBackups(screen);
        ListView list = dialog.findViewById(R.id.listBackups);
        // Each upload adds its own backup, so two uploads give two rows.
        assertEquals(2, list.getAdapter().getCount());
        String first = row(list, 0);
        // Each row is labelled with a date and time followed by "-> V3".
        assertTrue(first, first.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} -> V3"));

        // Delete-all asks for confirmation. Its end is seen only through the toast it shows, hence
        // the wait.
        Screens.click(dialog.findViewById(R.id.buttonDeleteAll));
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_deleted_backups).equals(ShadowToast.getTextOfLatestToast()));

        ListView after = listBackups(screen).findViewById(R.id.listBackups);
        assertEquals(0, after.getAdapter().getCount());
        // With no backups left, the delete-all button of the new list dialog is disabled.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.buttonDeleteAll).isEnabled());
    }

    @Test
    public void emailingTheDatabaseDeliversItsBytesToTheServer() throws Exception {
        Activity screen = Screens.openDatabaseScreen();
        // The e-mail option also starts ServerApi and needs the same sign-in.
        Activity serverApi = openServer(screen, R.id.buttonCreate, OPTION_EMAIL);
        signIn(serverApi, EMAIL);

        assertEquals(context.getString(R.string.message_email_sent), finalMessage(serverApi));
        assertEquals(View.VISIBLE, serverApi.findViewById(R.id.textMessage2).getVisibility());
        List<BackupServer.Mail> mails = server.getMails();
        assertEquals(1, mails.size());
        assertEquals(EMAIL, mails.get(0).email);
        // ServerApi receives the path of the file it sends in its "server_file_path" extra. The
        // mail must carry that file's name and exact bytes.
        File sent = new File(serverApi.getIntent().getStringExtra("server_file_path"));
        assertEquals(sent.getName(), mails.get(0).fileName);
        assertArrayEquals(Files.readAllBytes(sent.toPath()), mails.get(0).file);
    }

    @Test
    public void forgotPasswordOnTheLockMailsThePasswordToItsAddress() {
        // Turning on the password with a recovery address makes the started app open on the lock
        // screen, where textForgot is shown.
        functions.getSharedPreferences().edit().putBoolean("password_enabled", true)
                .putString("password", "4321").putString("password_email", "lock@example.com").commit();
        Activity lock = AppRunner.start();
        lock.findViewById(R.id.textForgot).performClick();
        Activity serverApi = AppRunner.next(lock);

        // The final message is the password text followed by the recovery address.
        assertEquals(context.getString(R.string.password_message) + "lock@example.com", finalMessage(serverApi));
        BackupServer.Mail mail = server.getMails().get(0);
        assertEquals("lock@example.com", mail.email);
        // The mailed message ends with a space and the stored password. No file is attached.
        assertTrue(mail.message, mail.message.endsWith(" 4321"));
        assertNull(mail.file);
    }

    // ---- rules and error paths ----

    @Test
    public void withTheServerStoppedTheBackupEndsOnTheConnectionError() throws Exception {
        Activity screen = Screens.openDatabaseScreen();
        // Stopping the server after the database screen is open makes only the upload's connection
        // fail.
        server.stop();
        Activity serverApi = openServer(screen, R.id.buttonCreate, OPTION_SERVER);
        signIn(serverApi, EMAIL);

        // The failure message is followed by two line breaks and the code.
        assertEquals(context.getString(R.string.message_failed_connection) + "\n\ncode = 5002", finalMessage(serverApi));
        // Close finishes ServerApi.
        serverApi.findViewById(R.id.buttonClose).performClick();
        assertTrue(serverApi.isFinishing());
        server.start(); // for tearDown
    }

    @Test
    public void theDailyAutomaticBackupGoesToTheServerOnlyOnceSignedIn() {
        Activity screen = Screens.openDatabaseScreen();
        // Choosing the server as the automatic target before any sign-in is refused. It shows the
        // manual-backup notice and leaves "backup_send_to" at 0.
        chooseMenu(screen, R.id.spinnerSendTo, OPTION_SERVER);
        assertEquals(context.getString(R.string.manual_backup_required_01),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
        assertEquals(0, functions.getSharedPreferences().getInt("backup_send_to", 0));

        uploadBackup(screen); // signs in; the stand-in keeps the account
        chooseMenu(screen, R.id.spinnerSendTo, OPTION_SERVER);
        chooseMenu(screen, R.id.spinnerConnection, 1); // Wi-Fi or mobile data
        String cash = context.getString(R.string.cash);
        // A movement dated now puts new data in the database before the screen is reopened.
        new Database(context).writeMovement(0, cash, "Food", "10", "-", "lunch", functions.getDate(), functions.getTime(),
                "20240203133000", "", "", false, false);

        // setup() runs the full start of a new database screen, which starts ServerApi for the
        // automatic upload.
        Activity reopened = Robolectric.buildActivity(ActivityDatabase.class).setup().get();
        Activity serverApi = AppRunner.next(reopened);
        // The action extra shows this ServerApi run is the automatic upload, not a manual one.
        assertEquals(ServerApi.UPLOAD_AUTOMATIC_BACKUP, serverApi.getIntent().getIntExtra("server_action", -1));
        signIn(serverApi, EMAIL);
        // The automatic run finishes ServerApi by itself, with no Close tap.
        AppRunner.waitFor(500, 20, serverApi::isFinishing);

        ListView list = listBackups(screen).findViewById(R.id.listBackups);
        // The manual upload plus the automatic one give two backups.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void cancelledSignInOrNoRecoveryAddressSendNothing() {
        Activity screen = Screens.openDatabaseScreen();
        Activity serverApi = openServer(screen, R.id.buttonCreate, OPTION_SERVER);
        Activity signIn = AppRunner.next(serverApi);
        // Backing out of sign-in hands ServerApi a null result intent, which it reports as an
        // authentication error.
        signIn.onBackPressed();
        shadowOf(serverApi).receiveResult(signIn.getIntent(), shadowOf(signIn).getResultCode(), null);
        assertEquals(context.getString(R.string.message_authentication_error), finalMessage(serverApi));

        // The same forgot-password path with an empty recovery address.
        functions.getSharedPreferences().edit().putBoolean("password_enabled", true)
                .putString("password", "4321").putString("password_email", "").commit();
        Activity lock = AppRunner.start();
        lock.findViewById(R.id.textForgot).performClick();
        Activity forgot = AppRunner.next(lock);
        // It ends on the empty-address message and mails nothing.
        assertTrue(finalMessage(forgot).endsWith(context.getString(R.string.message_email_empty)));
        assertTrue(server.getMails().isEmpty());
    }
}
