/*
 * Runs the app's Dropbox backup flows under Robolectric against a local DropboxServer that accepts
 * TOKEN for one account. setUp stores the preferences a linked account has (host, "ACCESS_KEY",
 * "dropbox" = 1), so most tests start already linked; one test removes them to walk through the
 * login. chooseDropbox notes how many dialogs were shown before tapping the Dropbox row, so it can
 * pick out the progress dialog that tap opens. waitForEnd polls that dialog until its progress bar
 * is gone, and searchOnDropbox goes on to the backups DialogFragment. The tests check the bytes
 * stored on the server, restore, pruning, unlinking, the first sign-in, the folder choice and the
 * error messages.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertArrayEquals;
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
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;

import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.stubs.DropboxServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {

    /**
     * Row of the settings list that opens ActivityDropboxSettings.
     */
    private static final int SETTINGS_DROPBOX = 12;
    /**
     * Row of Dropbox in the backup-place lists.
     */
    private static final int OPTION_DROPBOX = 3;
    /**
     * The only token the server accepts; one test swaps in another value to get a refusal.
     */
    private static final String TOKEN = "token-of-the-linked-account";
    /**
     * Path of the app folder where uploads land unless settings choose the other folder.
     */
    private static final String FOLDER = "/Daily Expenses/";

    private Context context;
    private SharedPreferences preferences;
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = new Functions(context).getSharedPreferences();
        new PurchaseManager(context).setLicense(true);
        server = new DropboxServer(TOKEN, "user@example.com");
        server.start();
        // the account as ActivityDropboxLogin leaves it after the sign-in
        preferences.edit().putBoolean("first_open", false).putString("dropbox_host", server.getUrl())
                .putString("ACCESS_KEY", TOKEN).putInt("dropbox", 1).commit();
    }

    @After
    public void tearDown() {
        // AuthActivity.result is static, so the faked sign-in answer must be cleared or it would
        // reach later tests.
        AuthActivity.result = null;
        server.stop();
    }

    // ---- helpers ----

    /** Taps Create or Search on the database screen, then Dropbox, and returns Dropbox's progress dialog. */
    private static Dialog chooseDropbox(Activity activity, int button) {
        Screens.click(activity.findViewById(button));
        // The count taken before the tap makes get(shown) the first dialog the tap opens, even if
        // more dialogs follow.
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), OPTION_DROPBOX);
        Dialog progress = ShadowDialog.getShownDialogs().get(shown);
        assertNotNull(progress.findViewById(R.id.progressAction));
        return progress;
    }

    /** Waits until the job of Dropbox's progress dialog has ended and returns its message. */
    private static String waitForEnd(Dialog progress) {
        // A GONE progress bar marks the end of the job; only then does textMessage hold the final
        // text.
        AppRunner.waitFor(250, 20, () -> progress.findViewById(R.id.progressAction).getVisibility() == View.GONE);
        return ((TextView) progress.findViewById(R.id.textMessage)).getText().toString();
    }

    /** Search -> Dropbox: waits for the DialogBackups (origin Dropbox) and returns its list. */
    private static ListView searchOnDropbox(Activity activity) {
        chooseDropbox(activity, R.id.buttonSearch);
        FragmentActivity fragmentActivity = (FragmentActivity) activity;
        // The backups dialog is added with an empty tag; polling waits for the listing to finish
        // and add it.
        AppRunner.waitFor(250, 20, () -> fragmentActivity.getSupportFragmentManager().findFragmentByTag("") instanceof DialogFragment);
        Dialog backups = ((DialogFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        // The title tells a Dropbox listing apart from one from another place.
        assertEquals(activity.getString(R.string.dropbox),
                ((TextView) backups.findViewById(R.id.titleDialog)).getText().toString());
        return backups.findViewById(R.id.listBackups);
    }

    private String uploadedMessage() {
        // Success messages are the text, a blank line, and then the file name.
        return context.getString(R.string.message_file_uploaded) + "\n\ndatabase.sqlite";
    }

    // ---- jobs ----

    @Test
    public void backupUploadedToDropboxIsListedDownloadedAndRestored() throws Exception {
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Screens.writeCashMovementNow(context, "Fuel", "30", "-", "car");
        Activity activity = Screens.openDatabaseScreen();

        Dialog upload = chooseDropbox(activity, R.id.buttonCreate);
        assertEquals(uploadedMessage(), waitForEnd(upload));
        // The uploaded file must match the local database byte for byte.
        byte[] database = Files.readAllBytes(context.getDatabasePath("database").toPath());
        assertArrayEquals(database, server.getFile(FOLDER + "database.sqlite"));
        assertEquals(context.getString(R.string.dropbox), preferences.getString("last_backup_place", ""));

        new Database(context).resetTable("table_movements");
        // Exists only locally after the reset, so the restore must remove it.
        Screens.writeCashMovementNow(context, "Gift", "99", "-", "later");

        ListView list = searchOnDropbox(activity);
        int row = Screens.backupRowOf(list, "database.sqlite");
        assertTrue(row >= 0);
        // Counting first makes get(shown) below the download dialog opened by the row tap.
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.clickRow(list, row);

        // downloaded, then the restore is confirmed
        Dialog download = ShadowDialog.getShownDialogs().get(shown);
        AppRunner.waitFor(250, 20, () -> ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.message_question_04),
                ((TextView) confirm.findViewById(R.id.textBody)).getText().toString());
        // The download dialog reports the downloaded file while the confirmation waits; after OK,
        // the same dialog shows the restore result.
        assertEquals(context.getString(R.string.message_file_downloaded) + "\n\ndatabase.sqlite",
                ((TextView) download.findViewById(R.id.textMessage)).getText().toString());
        Screens.click(confirm.findViewById(R.id.buttonOk));

        assertEquals(context.getString(R.string.message_information_02),
                ((TextView) download.findViewById(R.id.textMessage)).getText().toString());
        // Two rows are "lunch" and "car" from the uploaded copy.
        assertEquals(2, Screens.countRows(context, "table_movements"));
        assertEquals(0, new Database(context).getCount("table_movements WHERE detail='later'", "rows"));
    }

    @Test
    public void anAutomaticBackupBeyondTheNewestEightIsDeletedFromDropbox() {
        for (int day = 1; day <= 9; day++) {
            // Nine dated one-byte files on the server; uploading "database.sqlite" brings the
            // folder to ten.
            server.putFile(FOLDER + "database-2024-01-0" + day + ".sqlite", new byte[]{(byte) day});
        }
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Activity activity = Screens.openDatabaseScreen();

        // the upload lists the folder and deletes the oldest automatic backup
        assertEquals(uploadedMessage(), waitForEnd(chooseDropbox(activity, R.id.buttonCreate)));
        // The upload itself removes day 01, the oldest of nine dated files, when only the newest
        // eight are kept.
        assertNull(server.getFile(FOLDER + "database-2024-01-01.sqlite"));
        assertNotNull(server.getFile(FOLDER + "database-2024-01-02.sqlite"));

        ListView list = searchOnDropbox(activity);
        assertEquals(9, list.getAdapter().getCount());
        assertEquals(-1, Screens.backupRowOf(list, "database-2024-01-01.sqlite"));
        // Order seen in the list: newest dated file at row 0, the manual backup last at row 8 of
        // nine.
        assertEquals(0, Screens.backupRowOf(list, "database-2024-01-09.sqlite"));
        assertEquals(8, Screens.backupRowOf(list, "database.sqlite"));
    }

    @Test
    public void unlinkingClearsTheTokenAndTheDatabaseScreenThenRefusesDropbox() {
        Activity settings = Screens.openSettingsRow(SETTINGS_DROPBOX);
        assertTrue(settings instanceof ActivityDropboxSettings);
        TextView button = settings.findViewById(R.id.buttonLink);
        assertEquals(context.getString(R.string.dropbox_unlink), button.getText().toString());

        // Unlinking clears the stored token and flag, and the screen switches to the link state.
        button.performClick();
        AppRunner.idle();

        assertNull(preferences.getString("ACCESS_KEY", null));
        assertEquals(0, preferences.getInt("dropbox", -1));
        assertEquals(context.getString(R.string.dropbox_link), button.getText().toString());
        assertEquals(context.getString(R.string.dropbox_disabled),
                ((TextView) settings.findViewById(R.id.textStatus)).getText().toString());

        Activity activity = Screens.openDatabaseScreen();
        Screens.click(activity.findViewById(R.id.spinnerSendTo));
        // Choosing Dropbox for automatic backups after unlinking must be refused.
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listView), OPTION_DROPBOX);

        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.dropbox),
                ((TextView) refused.findViewById(R.id.titleDialog)).getText().toString());
        assertEquals(context.getString(R.string.manual_backup_required_01),
                ((TextView) refused.findViewById(R.id.textLine1)).getText().toString());
        // The refusal leaves "backup_send_to" at 0 and the spinner on Device.
        assertEquals(0, preferences.getInt("backup_send_to", 0));
        assertEquals(context.getString(R.string.device),
                ((TextView) activity.findViewById(R.id.spinnerSendTo)).getText().toString());
    }

    // ---- rules and error paths ----

    @Test
    public void withoutALinkedAccountTheBackupSignsInFirstAndThenUploads() {
        preferences.edit().remove("ACCESS_KEY").putInt("dropbox", 0).commit();
        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        // Kept as a controller so it can be paused and resumed after the login.
        ActivityController<ActivityDatabase> database = Robolectric.buildActivity(ActivityDatabase.class).setup();

        Screens.click(database.get().findViewById(R.id.buttonCreate));
        Screens.clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.listBackups), OPTION_DROPBOX);
        // With no linked account, the tap opens the login screen instead of starting an upload.
        Intent intent = shadowOf(database.get()).getNextStartedActivity();
        assertEquals(ActivityDropboxLogin.class.getName(), intent.getComponent().getClassName());

        // the login screen opens Dropbox's sign-in, which answers with the token
        ActivityController<ActivityDropboxLogin> login = Robolectric.buildActivity(ActivityDropboxLogin.class, intent).setup();
        assertEquals(AuthActivity.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        // Fakes the Dropbox sign-in answer; the token that gets stored is the one in
        // EXTRA_ACCESS_SECRET.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, TOKEN).putExtra(AuthActivity.EXTRA_UID, "12345");
        // Pausing and resuming lets the login screen read AuthActivity.result on resume, store the
        // token and finish.
        login.pause().resume();

        assertTrue(login.get().isFinishing());
        assertEquals(TOKEN, preferences.getString("ACCESS_KEY", null));
        assertEquals(1, preferences.getInt("dropbox", 0));

        // Resuming the database screen carries on the backup that was waiting for the login;
        // afterwards "dropbox_continue" is false.
        database.pause().resume();
        AppRunner.waitFor(250, 20, () -> server.getFile(FOLDER + "database.sqlite") != null);
        assertFalse(preferences.getBoolean("dropbox_continue", true));
    }

    @Test
    public void theFolderChosenInSettingsIsTheOneUsedOnDropbox() {
        Activity settings = Screens.openSettingsRow(SETTINGS_DROPBOX);
        // The V2 radio button stores app_folder_old as "dropbox_folder_name".
        settings.findViewById(R.id.radioFolderV2).performClick();
        assertEquals(context.getString(R.string.app_folder_old), preferences.getString("dropbox_folder_name", ""));

        Screens.writeCashMovementNow(context, "Food", "10", "-", "lunch");
        Activity activity = Screens.openDatabaseScreen();
        assertEquals(uploadedMessage(), waitForEnd(chooseDropbox(activity, R.id.buttonCreate)));

        // The upload lands under the chosen folder and nothing is written to the default one.
        assertNotNull(server.getFile("/" + context.getString(R.string.app_folder_old) + "/database.sqlite"));
        assertNull(server.getFile(FOLDER + "database.sqlite"));
    }

    @Test
    public void searchingAnEmptyDropboxSaysNothingWasFoundAndListsNothing() {
        Activity activity = Screens.openDatabaseScreen();

        String message = waitForEnd(chooseDropbox(activity, R.id.buttonSearch));

        // An empty account gives the try-again text plus message_dropbox_05, and no backups dialog
        // is added.
        assertEquals(context.getString(R.string.message_error_try_again) + "\n\n"
                + context.getString(R.string.message_dropbox_05), message);
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(""));
    }

    @Test
    public void aTokenDropboxNoLongerAcceptsAsksToConnectAgainFromSettings() {
        // A file exists, so the failure can only come from the rejected token.
        server.putFile(FOLDER + "database.sqlite", new byte[]{1});
        preferences.edit().putString("ACCESS_KEY", "expired-token").commit();
        Activity activity = Screens.openDatabaseScreen();

        String message = waitForEnd(chooseDropbox(activity, R.id.buttonSearch));

        // The message names the settings path (Settings-Dropbox) where the account can be linked
        // again.
        assertEquals(context.getString(R.string.message_dropbox_03) + "\n\n" + context.getString(R.string.title_settings)
                + "-" + context.getString(R.string.dropbox), message);
        assertNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(""));
    }
}
