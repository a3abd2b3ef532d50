/*
 * Runs the app's Google Drive backup flows end to end under Robolectric against a local
 * DriveServer, which setUp starts fresh for each test and points the "drive_root_url" preference
 * at. Every DriveV3 activity these tests open is answered through signIn, which plays the
 * SignInActivity that DriveV3 starts and hands its result back. driveFromScreen chains the button
 * tap, the Drive row, that sign-in and a timed idle, and backupsList then waits for the listing
 * dialog. The tests cover upload and restore, pruning of dated automatic backups, a cancelled
 * sign-in, replacement of a manual backup, an empty listing, renaming of the old app folder and
 * the daily automatic backup.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.DriveV3;
import mic.app.gastosdiarios.stubs.DriveServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    /**
     * Row position of Drive in both choice lists used here: the Create/Search dialog's listBackups
     * and the spinnerSendTo dialog's listView.
     */
    private static final int OPTION_DRIVE = 2;
    /**
     * Typed into the sign-in screen; backupsList and the upload test expect the same address shown
     * back in textEmail.
     */
    private static final String EMAIL = "user@example.com";

    private Context context;
    private Functions functions;
    private DriveServer server;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        functions = new Functions(context);
        server = new DriveServer();
        server.start();
        // Written with commit() so the values are stored before any activity reads them;
        // "drive_root_url" sends the app's Drive calls to the local stub.
        functions.getSharedPreferences().edit().putBoolean("first_open", false)
                .putString("drive_root_url", server.getUrl()).commit();
        new PurchaseManager(context).setLicense(true);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when a test fails, so each test's server is stopped before the next
        // one starts its own.
        server.stop();
    }

    // ---- helpers ----

    /** Answers the sign-in screen DriveV3 opened: types the e-mail and taps OK, or taps Cancel (email null). */
    private void signIn(Activity drive, String email) {
        // Takes DriveV3's pending for-result request; the next assertion checks that the plain
        // started-activity queue holds the same intent and also takes it off that queue.
        Intent request = shadowOf(drive).getNextStartedActivityForResult().intent;
        assertEquals(request, shadowOf(drive).getNextStartedActivity());
        assertEquals(SignInActivity.class.getName(), request.getComponent().getClassName());
        // The sign-in screen is built from DriveV3's own intent, so it sees whatever extras
        // DriveV3 put there; setup() brings it to the resumed state.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        View root = signIn.findViewById(android.R.id.content);
        if (email == null) {
            Screens.click(Screens.findView(root, Button.class, context.getString(android.R.string.cancel)));
        } else {
            Screens.findView(root, EditText.class, null).setText(email);
            Screens.click(Screens.findView(root, Button.class, context.getString(android.R.string.ok)));
        }
        // Delivers the sign-in's result code and data to DriveV3 as the answer to this request,
        // which is what lets DriveV3 go on or fail.
        shadowOf(drive).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        AppRunner.idle();
    }

    /** Taps Create backup / Search backup, then Drive, signs in and returns the DriveV3 session. */
    private Activity driveFromScreen(Activity screen, int button) {
        // button is R.id.buttonCreate or R.id.buttonSearch; the dialog it opens lists the backup
        // places.
        Screens.click(screen.findViewById(button));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), OPTION_DRIVE);
        Activity drive = AppRunner.next(screen);
        assertTrue(drive instanceof DriveV3);
        signIn(drive, EMAIL);
        // The returned DriveV3 may still be working, so callers wait on its textMessage or on the
        // listing dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the screen's buttons come back
        return drive;
    }

    /** Uploads a local file to the app folder on Drive, as the export to Drive does. */
    private void uploadFile(String name, String content) throws IOException {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content.getBytes());
        }
        // Builds the intent by hand: "file_drive" is the remote name and "file_path" the local
        // file, with UPLOAD_FILE as the action.
        Intent intent = new Intent(context, DriveV3.class).putExtra("drive_action", DriveV3.UPLOAD_FILE)
                .putExtra("file_drive", name).putExtra("file_path", file.getAbsolutePath());
        Activity drive = Robolectric.buildActivity(DriveV3.class, intent).setup().get();
        signIn(drive, EMAIL);
        // Waiting for the uploaded message makes sure each file is on the server before the next
        // upload starts.
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_file_uploaded).equals(Screens.textOf(drive, R.id.textMessage)));
    }

    /** Waits for the Drive backups dialog of a listing and returns its list. */
    private static ListView backupsList() {
        // textEmail tells the Drive listing dialog apart from the screen's choice dialog, which
        // also has a listBackups list.
        AppRunner.waitFor(500, 20, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textEmail) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The e-mail shown in the dialog must be the one typed in signIn.
        assertEquals(EMAIL, ((TextView) dialog.findViewById(R.id.textEmail)).getText().toString());
        return dialog.findViewById(R.id.listBackups);
    }

    // ---- jobs ----

    @Test
    public void backupUploadedToDriveIsListedDownloadedAndRestored() {
        Activity screen = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Screens.writeCashMovementNow(context, "Salary", "500", "+", "june");

        Activity upload = driveFromScreen(screen, R.id.buttonCreate);
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_file_uploaded).equals(Screens.textOf(upload, R.id.textMessage)));
        assertEquals("database.sqlite", Screens.textOf(upload, R.id.textFileName));
        assertEquals(EMAIL, Screens.textOf(upload, R.id.textEmail));
        Screens.click(upload.findViewById(R.id.buttonClose));
        assertTrue(upload.isFinishing());

        // The table is changed after the upload so the restore is visible: the "car" row exists
        // only locally and must be gone afterwards.
        new Database(context).resetTable("table_movements");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");

        driveFromScreen(screen, R.id.buttonSearch);
        ListView list = backupsList();
        // Only the manual backup "database.sqlite" is on Drive.
        assertEquals(1, list.getAdapter().getCount());
        Screens.clickRow(list, Screens.backupRowOf(list, "database.sqlite"));
        // The confirmation dialog is the first later dialog that has a textBody.
        AppRunner.waitFor(500, 20, () -> ShadowDialog.getLatestDialog().findViewById(R.id.textBody) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.message_question_04),
                ((TextView) confirm.findViewById(R.id.textBody)).getText().toString());
        Screens.click(confirm.findViewById(R.id.buttonOk));

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.message_information_02), message.getText().toString());
        // Two rows are the "lunch" and "june" movements that were in the uploaded copy.
        assertEquals(2, Screens.countRows(context, "table_movements"));
        assertEquals(0, new Database(context).getCount("table_movements WHERE detail='car'", "rows"));
    }

    @Test
    public void automaticBackupsBeyondTheNewestEightAreDeletedFromDrive() throws IOException {
        // Ten files in total: one manual "database.sqlite" and nine dated ones for days 01 to 09.
        uploadFile("database.sqlite", "user");
        for (int day = 1; day <= 9; day++) {
            uploadFile("database-2024-01-0" + day + ".sqlite", "day " + day);
        }
        Activity screen = Screens.openDatabaseScreen();

        driveFromScreen(screen, R.id.buttonSearch);
        // The first listing still shows all ten; the deletion of day 01 is only seen in the
        // "DRIVE_API_REST" log.
        assertEquals(10, backupsList().getAdapter().getCount());
        AppRunner.waitFor(500, 20, () -> ShadowLog.getLogsForTag("DRIVE_API_REST").stream()
                .anyMatch(log -> log.msg.equals("database-2024-01-01.sqlite file was deleted!")));
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose));

        driveFromScreen(screen, R.id.buttonSearch);
        ListView list = backupsList();
        // Nine remain: the eight newest dated files (days 02 to 09) plus the manual backup, which
        // the pruning does not count or delete.
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(-1, Screens.backupRowOf(list, "database-2024-01-01.sqlite"));
        assertTrue(Screens.backupRowOf(list, "database-2024-01-02.sqlite") >= 0);
        assertTrue(Screens.backupRowOf(list, "database.sqlite") >= 0);
    }

    @Test
    public void cancelledSignInEndsTheSessionWithAnAuthenticationError() {
        Activity screen = Screens.openDatabaseScreen();
        // Opened step by step rather than through driveFromScreen, which would sign in with EMAIL.
        Screens.click(screen.findViewById(R.id.buttonCreate));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), OPTION_DRIVE);
        Activity drive = AppRunner.next(screen);

        // A null e-mail taps Cancel.
        signIn(drive, null);

        assertEquals(context.getString(R.string.message_authentication_error), Screens.textOf(drive, R.id.textMessage));
        assertEquals(View.VISIBLE, drive.findViewById(R.id.buttonClose).getVisibility());
        // After the failure the progress is hidden and only Close is offered; no account is left
        // cached in GoogleSignIn.
        assertEquals(View.GONE, drive.findViewById(R.id.progressAction).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(context));
        Screens.click(drive.findViewById(R.id.buttonClose));
        assertTrue(drive.isFinishing());
    }

    // ---- rules and error paths ----

    @Test
    public void aSecondBackupToDriveReplacesTheFirst() {
        Activity screen = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Activity first = driveFromScreen(screen, R.id.buttonCreate);
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_file_uploaded).equals(Screens.textOf(first, R.id.textMessage)));
        // Added between the two uploads, so only the second backup contains the "car" row.
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");
        Activity second = driveFromScreen(screen, R.id.buttonCreate);
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_file_uploaded).equals(Screens.textOf(second, R.id.textMessage)));
        new Database(context).resetTable("table_movements");

        driveFromScreen(screen, R.id.buttonSearch);
        ListView list = backupsList();
        // A single entry shows that the second upload replaced the file of the same name rather
        // than adding another.
        assertEquals(1, list.getAdapter().getCount());
        Screens.clickRow(list, 0);
        AppRunner.waitFor(500, 20, () -> ShadowDialog.getLatestDialog().findViewById(R.id.textBody) != null);
        Screens.click(ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk));

        // Two rows ("lunch" and "car") prove that the restored copy is the second one.
        assertEquals(2, Screens.countRows(context, "table_movements"));
    }

    @Test
    public void listingBeforeAnyBackupCreatesTheAppFolderAndSaysThereAreNoBackups() {
        Activity screen = Screens.openDatabaseScreen();
        Activity drive = driveFromScreen(screen, R.id.buttonSearch);
        // With nothing on Drive, the first search ends on message_drive_10 with Close shown
        // instead of a list.
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_drive_10).equals(Screens.textOf(drive, R.id.textMessage)));
        assertEquals(View.VISIBLE, drive.findViewById(R.id.buttonClose).getVisibility());

        driveFromScreen(screen, R.id.buttonSearch);
        // The second search gets past that message to a listing dialog with zero rows.
        assertEquals(0, backupsList().getAdapter().getCount());
    }

    @Test
    public void theOldAppFolderIsRenamedAndKeepsTheBackups() throws IOException {
        // A separate client, using a fixed bearer header, seeds and inspects the stub directly,
        // bypassing the app.
        Drive drive = new Drive.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(server.getUrl()).setApplicationName("test").build();
        // Seeds a folder with the old app folder name before the app touches Drive.
        drive.files().create(new com.google.api.services.drive.model.File()
                .setName(context.getString(R.string.app_folder_old))
                .setMimeType("application/vnd.google-apps.folder")).execute();
        Activity screen = Screens.openDatabaseScreen();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");

        Activity upload = driveFromScreen(screen, R.id.buttonCreate);
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_file_uploaded).equals(Screens.textOf(upload, R.id.textMessage)));

        driveFromScreen(screen, R.id.buttonSearch);
        assertTrue(Screens.backupRowOf(backupsList(), "database.sqlite") >= 0);
        List<com.google.api.services.drive.model.File> folders = drive.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder'").execute().getFiles();
        // After the upload only one folder exists, named app_name, so the old folder was renamed
        // rather than a second one created.
        assertEquals(1, folders.size());
        assertEquals(context.getString(R.string.app_name), folders.get(0).getName());
    }

    @Test
    public void driveForAutomaticBackupsNeedsASignInAndThenTakesTheDailyBackup() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network Wi-Fi transport before the database screen opens.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        Activity screen = Screens.openDatabaseScreen();

        Screens.click(screen.findViewById(R.id.spinnerSendTo));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), OPTION_DRIVE);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.drive), ((TextView) refused.findViewById(R.id.titleDialog)).getText().toString());
        // Choosing Drive before any sign-in opens a dialog titled Drive and leaves
        // "backup_send_to" at 0.
        assertEquals(0, functions.getSharedPreferences().getInt("backup_send_to", 0));

        // This search exists only to sign in; it ends on the empty-folder message.
        Activity drive = driveFromScreen(screen, R.id.buttonSearch); // signs in
        AppRunner.waitFor(500, 20, () -> context.getString(R.string.message_drive_10).equals(Screens.textOf(drive, R.id.textMessage)));
        Screens.click(screen.findViewById(R.id.spinnerSendTo));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), OPTION_DRIVE);
        // Once signed in, the same choice is accepted and the spinner shows Drive.
        assertEquals(context.getString(R.string.drive), Screens.textOf(screen, R.id.spinnerSendTo));

        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        // A new movement and a fresh database screen make the app start DriveV3 by itself, which
        // is the automatic backup; it needs its own sign-in.
        Activity reopened = Screens.openDatabaseScreen();
        Activity automatic = AppRunner.next(reopened);
        assertTrue(automatic instanceof DriveV3);
        signIn(automatic, EMAIL);
        AppRunner.waitFor(500, 20, automatic::isFinishing);
        // "last_backup_place" records where the automatic backup went.
        assertEquals(context.getString(R.string.drive), functions.getSharedPreferences().getString("last_backup_place", ""));

        driveFromScreen(reopened, R.id.buttonSearch);
        String date = functions.getDate(); // dd/mm/yyyy
        // The date comes as dd/mm/yyyy, and substring(6), (3,5) and (0,2) give the year, month and
        // day, so the expected name is database-yyyy-mm-dd.sqlite.
        String name = "database-" + date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + ".sqlite";
        assertTrue(Screens.backupRowOf(backupsList(), name) >= 0);
    }
}
