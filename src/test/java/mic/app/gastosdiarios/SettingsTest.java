/*
 * Drives the Settings screen of the main activity under Robolectric and checks what each option
 * changes: stored preferences, visible views, scheduled alarms, started intents, database rows and
 * server requests. setUp sets first_open to false before starting the app, so every test begins on
 * ActivityMain instead of the welcome pages, and keeps that activity in main for the helpers.
 * option opens Settings from the drawer when the list is not already showing it, taps a row by
 * adapter position and returns the dialog that tap raised. optionActivity and chooseLanguage build
 * on option. Rows are found by fixed positions, so the constants must move with any reordering of
 * drawer entries or Settings rows.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios.adapters.AdapterSettings;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelLanguage;
import mic.app.gastosdiarios.stubs.BackupServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * Runs on a tall 400dp by 2000dp display configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class SettingsTest {

    // Drawer and settings positions (ActivityMain, FragmentSettings)
    private static final int DRAWER_HOME = 1;
    /**
     * Adapter positions in the drawer and in the Settings list; a shifted value taps a
     * neighbouring row instead of the intended one.
     */
    private static final int DRAWER_SETTINGS = 14;
    private static final int OPTION_DATE_TIME = 3;
    private static final int OPTION_THEMES = 6;
    private static final int OPTION_FLOATING_BUTTON = 7;
    private static final int OPTION_LANGUAGES = 8;
    private static final int OPTION_PASSWORD = 11;
    private static final int OPTION_NOTIFICATIONS = 13;
    private static final int OPTION_DEVELOPMENT = 15;
    private static final int OPTION_HELP = 19;
    private static final int OPTION_PRIVACY_POLICY = 20;

    /**
     * Application context, used for resources, system services and new helper objects.
     */
    private Context context;
    /**
     * The preferences store the app itself reads, obtained through Functions, so tests can seed
     * flags and check what the options wrote.
     */
    private SharedPreferences preferences;
    /**
     * Activity the helpers act on; the promotion test replaces it after restarting the app.
     */
    private Activity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Functions(context).getSharedPreferences();
        // Must be written before AppRunner.start; with the default value the start lands on
        // ActivityWelcome, as StartTest shows.
        preferences.edit().putBoolean("first_open", false).apply();
        main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);
    }

    /**
     * Gives the list an exact 480 pixel width and up to 20000 pixels of height, then lays it out,
     * so rows far down the list get view holders bound; findViewHolderForAdapterPosition returns
     * null for a position with no bound row, and callers then fail on that null.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Reads whatever adapter recyclerView currently holds, so Settings must already be on screen.
     */
    private String settingsRowTitle(int position) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        return ((TextView) holder(list, position).itemView.findViewById(R.id.textTitle)).getText().toString();
    }

    /** Taps a row of Settings (opened from the drawer when needed) and returns the dialog it opened. */
    private Dialog option(int position) {
        // The main screen reuses one recyclerView across sections; an AdapterSettings in it means
        // Settings is showing, so the drawer is used only otherwise.
        if (!(((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter() instanceof AdapterSettings)) {
            Screens.openDrawerSection(main, DRAWER_SETTINGS);
        }
        // Clearing the record first makes the return value null when the tap starts an activity or
        // shows nothing, instead of a dialog left over from an earlier step.
        ShadowDialog.reset();
        holder(main.findViewById(R.id.recyclerView), position).itemView.performClick();
        // Lets the click's queued main-thread work run before the dialog is read.
        AppRunner.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * For rows that launch a screen: returns what AppRunner.next gives for the main activity,
     * which the tests treat as the newly started screen.
     */
    private Activity optionActivity(int position) {
        option(position);
        return AppRunner.next(main);
    }

    /**
     * Opens the language dialog and clicks the entry whose ModelLanguage code equals the argument;
     * the empty code is the entry that returns to the system language, as
     * defaultLanguageFollowsTheSystemAgain checks.
     */
    private void chooseLanguage(String code) {
        ListView list = option(OPTION_LANGUAGES).findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ModelLanguage) list.getAdapter().getItem(i)).getCode().equals(code)) {
                list.performItemClick(null, i, i);
                AppRunner.idle();
                return;
            }
        }
        // Reached when no entry matches, failing the test with the code that was asked for.
        throw new AssertionError("no language " + code);
    }

    // ---- jobs

    @Test
    public void languageChangesTheAppTexts() {
        chooseLanguage("es");

        // The choice is stored, and texts already on screen (toolbar title, header app name, the
        // row at position 1) are redrawn in Spanish without restarting the app.
        assertEquals("es", preferences.getString("application_language", ""));
        assertEquals("Configuración", Screens.titleOf(main));
        assertEquals("Gastos Diarios", ((TextView) main.findViewById(R.id.textAppName)).getText().toString());
        assertEquals("Categorías", settingsRowTitle(1));
        // screens opened afterwards come up in the new language too
        assertEquals("Ayuda", Screens.titleOf(optionActivity(OPTION_HELP)));
    }

    /**
     * Picking a colour closes the theme dialog, stores its key and repaints the toolbar at once.
     */
    @Test
    public void themeColourRecoloursTheMainScreen() {
        View toolbar = main.findViewById(R.id.toolbar);
        // Read first so the last assertion proves the colour changed, not merely that the default
        // already matched grey_900.
        int before = ((ColorDrawable) toolbar.getBackground()).getColor();

        Dialog dialog = option(OPTION_THEMES);
        Screens.click(dialog.findViewById(R.id.buttonDarkBlack));

        assertFalse(dialog.isShowing());
        assertEquals("dark_black", preferences.getString("color_app", ""));
        assertEquals(context.getColor(R.color.grey_900), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertNotEquals(before, ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void floatingButtonTurnedOffIsHidden() {
        // The button is visible by default.
        assertEquals(View.VISIBLE, ActivityMain.floatingActionButton.getVisibility());

        // Choosing the first radio button stores 0 in floating_button, which hides the button.
        Dialog dialog = option(OPTION_FLOATING_BUTTON);
        ((RadioGroup) dialog.findViewById(R.id.radioFloatingButton)).check(R.id.radioFloatingButton1);
        dialog.findViewById(R.id.buttonClose).performClick();
        // Visibility is checked after switching back to Home.
        Screens.openDrawerSection(main, DRAWER_HOME);

        assertEquals(0, preferences.getInt("floating_button", 1));
        assertEquals(View.GONE, ActivityMain.floatingActionButton.getVisibility());
    }

    /**
     * Turning one card off in the Home card configuration dialog must remove exactly one card from
     * the Home list.
     */
    @Test
    public void hiddenHomeCardLeavesHome() {
        RecyclerView cards = main.findViewById(R.id.recyclerView);
        // Home cards load after start, so the count is read only once some are present.
        AppRunner.waitFor(250, 20, () -> cards.getAdapter().getItemCount() > 0);
        int before = cards.getAdapter().getItemCount();

        // Cleared so the wait below sees the configuration dialog and not an earlier one.
        ShadowDialog.reset();
        ActivityMain.actionButtonConfig.performClick();
        AppRunner.waitFor(250, 20, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView config = dialog.findViewById(R.id.recyclerView);
        Switch first = null;
        // Scans configuration rows from the top for the first switch that is on, skipping rows
        // without switchTitle or with it off; the loop has no upper bound, so at least one card
        // must be enabled, which the default cards provide.
        for (int i = 0; first == null; i++) {
            Switch s = holder(config, i).itemView.findViewById(R.id.switchTitle);
            if (s != null && s.isChecked()) {
                first = s;
            }
        }
        first.setChecked(false);
        dialog.findViewById(R.id.buttonClose).performClick();

        // The count must fall by exactly one, not to any smaller size.
        AppRunner.waitFor(250, 20, () -> cards.getAdapter().getItemCount() == before - 1);
    }

    @Test
    public void dateAndTimeFormatsChangeHowDatesAreShown() {
        // The third date option gives a year-first date, the second time option a 24-hour clock
        // and the second week option a Monday week start; results are read back through Functions,
        // which uses the stored formats.
        Dialog dialog = option(OPTION_DATE_TIME);
        ((RadioGroup) dialog.findViewById(R.id.radioDate)).check(R.id.radioDate3);
        ((RadioGroup) dialog.findViewById(R.id.radioTime)).check(R.id.radioTime2);
        ((RadioGroup) dialog.findViewById(R.id.radioWeek)).check(R.id.radioWeek2);
        dialog.findViewById(R.id.buttonClose).performClick();

        Functions functions = new Functions(context);
        // Only the year prefix is checked, leaving the order of day and month after it open.
        assertTrue(functions.getDateToDisplay("25/12/2023").startsWith("2023/"));
        // Worked example: "08:30 pm" in the 24-hour format becomes "20:30 hrs".
        assertEquals("20:30 hrs", functions.getTimeToDisplay("08:30 pm"));
        assertEquals("monday", preferences.getString("week_start_day", ""));
    }

    @Test
    public void reminderIsTurnedOff() {
        // Saving the notification dialog with its default values schedules a reminder, giving the
        // second half an alarm to remove.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        option(OPTION_NOTIFICATIONS).findViewById(R.id.buttonSave).performClick();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        // Switching off and saving stores false and leaves no pending alarm.
        Dialog dialog = option(OPTION_NOTIFICATIONS);
        ((Switch) dialog.findViewById(R.id.switchOnOff)).setChecked(false);
        dialog.findViewById(R.id.buttonSave).performClick();

        assertFalse(preferences.getBoolean("notifications_enabled", true));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void linkOpensTheBrowser() {
        // The privacy policy row opens no dialog; it starts a view intent for the policy page.
        option(OPTION_PRIVACY_POLICY);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://encodemx.com/noticeofprivacy/", intent.getDataString());
    }

    @Test
    public void helpRepairsTheWeekNumbers() {
        // Seeds a movement stored with week '0' so the repair has a value to change.
        Database database = new Database(context);
        database.getWritableDatabase().execSQL("INSERT INTO table_movements (date, date_idx, week) VALUES ('15/03/2023', '2023031512000000', '0')");
        Activity help = optionActivity(OPTION_HELP);
        assertTrue(help instanceof ActivityHelp);

        TextView textReportByDate = help.findViewById(R.id.text_report_by_date);
        // Three taps on the report-by-date text bring up the confirmation dialog for the week
        // repair.
        for (int i = 0; i < 3; i++) {
            textReportByDate.performClick();
        }
        // Confirming makes Help start ActivityUpdateWeeks.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Intent intent = shadowOf(help).getNextStartedActivity();
        assertEquals(ActivityUpdateWeeks.class.getName(), intent.getComponent().getClassName());

        // Robolectric records the start without creating the activity, so it is built from the
        // recorded intent and run until it finishes on its own.
        Activity update = Robolectric.buildActivity(ActivityUpdateWeeks.class, intent).setup().get();
        AppRunner.waitFor(250, 20, update::isFinishing);
        // The repair ends without opening another screen.
        assertNull(shadowOf(update).getNextStartedActivity());
        Cursor cursor = database.getCursor("SELECT week FROM table_movements WHERE date = '15/03/2023'");
        cursor.moveToFirst();
        // The stored week now equals what Functions.getWeekInteger computes for the same date,
        // compared as text because the cursor reads it as a string.
        assertEquals(String.valueOf(new Functions(context).getWeekInteger("15/03/2023")), cursor.getString(0));
        cursor.close();
    }

    @Test
    public void developmentScreenOffersSuggestionsAndTranslations() {
        Activity development = optionActivity(OPTION_DEVELOPMENT);
        assertTrue(development instanceof ActivityDevelopment);
        // The contributions list holds more than one entry.
        assertTrue(((ListView) development.findViewById(R.id.listContributions)).getAdapter().getCount() > 1);

        // Suggestions first shows a dialog; its OK button opens the mail dialog, whose body
        // becomes the start of the email text.
        development.findViewById(R.id.buttonSuggestions).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        Dialog mail = ShadowDialog.getLatestDialog();
        ((EditText) mail.findViewById(R.id.editBody)).setText("More charts");
        mail.findViewById(R.id.buttonSend).performClick();

        // Sending starts a chooser; the email intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(development).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("More charts"));
    }

    @Test
    public void iosPromotionCountsOnTheServerAndCanBeTurnedOff() throws Exception {
        BackupServer server = new BackupServer();
        server.start();
        preferences.edit().putString("server_url", server.getUrl()).apply();
        List<String> sent = new ArrayList<>();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Added before the restarts so requests sent from those starts are recorded by URL once
        // finished.
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                sent.add(request.getUrl());
            }
        });
        // Start counter seeded to 8: the next start is the ninth and stays on the main screen, the
        // one after is the tenth and shows ActivityAdIOS.
        preferences.edit().putInt("ios_ad_starts", 8).apply();
        main = AppRunner.start();
        assertTrue(main instanceof ActivityMain);   // ninth start: no promotion

        Activity ad = AppRunner.start();
        assertTrue(ad instanceof ActivityAdIOS);    // tenth start
        // The App Store button opens the store page through a browser intent.
        ad.findViewById(R.id.buttonAppStore).performClick();
        assertTrue(shadowOf(ad).getNextStartedActivity().getDataString().startsWith("https://apps.apple.com/"));
        // Ticking the cancel box and pressing back closes the promotion.
        ad.findViewById(R.id.checkCancelAd).performClick();
        ad.findViewById(R.id.imageBack).performClick();
        assertTrue(ad.isFinishing());

        // the three counts reach the app's server
        AppRunner.waitFor(250, 20, () -> sent.size() == 3);
        // Stopped once three requests have finished; two of the URLs are checked by name, the
        // third is not.
        server.stop();
        assertTrue(sent.contains(server.getUrl() + "dbAPI.php?apicall=insert_stat_ios"));
        assertTrue(sent.contains(server.getUrl() + "dbAPI.php?apicall=cancel_stat_ios"));

        // Counter set so the next start is the twentieth; landing on ActivityMain shows the
        // promotion stays away after being cancelled.
        preferences.edit().putInt("ios_ad_starts", 19).apply();
        assertTrue(AppRunner.start() instanceof ActivityMain);
    }

    // ---- rules the options rest on

    @Test
    public void defaultLanguageFollowsTheSystemAgain() {
        // Choosing the empty code after Spanish stores "" (the "x" default tells an empty value
        // apart from a missing one) and texts follow the system language again, English in this
        // test setup.
        chooseLanguage("es");
        chooseLanguage("");

        assertEquals("", preferences.getString("application_language", "x"));
        assertEquals("Settings", Screens.titleOf(main));
        assertEquals("Categories", settingsRowTitle(1));
    }

    @Test
    public void proColoursAreLockedWithoutLicense() {
        // Without a license, pro colours such as light blue and dark yellow are not clickable
        // while light black is.
        Dialog dialog = option(OPTION_THEMES);
        assertFalse(dialog.findViewById(R.id.buttonLightBlue).isClickable());
        assertFalse(dialog.findViewById(R.id.buttonDarkYellow).isClickable());
        assertTrue(dialog.findViewById(R.id.buttonLightBlack).isClickable());
        // Dismissed so the next option call gets a new dialog built after the license change.
        dialog.dismiss();

        // License granted through PurchaseManager; the reopened dialog unlocks the pro colour.
        new PurchaseManager(context).setLicense(true);
        dialog = option(OPTION_THEMES);
        assertTrue(dialog.findViewById(R.id.buttonLightBlue).isClickable());
    }

    @Test
    public void passwordIsSavedOnlyWhenTheTwoMatch() {
        // Turns the password on, then saves with two entries that differ.
        Dialog dialog = option(OPTION_PASSWORD);
        dialog.findViewById(R.id.textEnabled).performClick();
        ((EditText) dialog.findViewById(R.id.editPassword1)).setText("1234");
        ((EditText) dialog.findViewById(R.id.editPassword2)).setText("1243");
        dialog.findViewById(R.id.buttonSave).performClick();

        // A mismatch stores nothing, keeps the password dialog open and shows an attention dialog
        // with message_attention_09 over it.
        assertFalse(preferences.getBoolean("password_enabled", false));
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.message_attention_09),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());

        ((EditText) dialog.findViewById(R.id.editPassword2)).setText("1234");
        // With both entries equal, the enabled flag and the password are saved.
        dialog.findViewById(R.id.buttonSave).performClick();
        assertTrue(preferences.getBoolean("password_enabled", false));
        assertEquals("1234", preferences.getString("password", ""));
    }

    @Test
    public void linkWithoutBrowserShowsAMessage() {
        // With activity checking on, starting an intent that no activity resolves fails, and the
        // app answers with a toast showing message_attention_35.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        option(OPTION_PRIVACY_POLICY);
        assertEquals(context.getString(R.string.message_attention_35), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpHidesProSectionsWithoutLicense() {
        // Without a license, Help hides the budgets and accounts sections.
        Activity help = optionActivity(OPTION_HELP);
        assertEquals(View.GONE, help.findViewById(R.id.layoutBudgets).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.layoutAccounts).getVisibility());

        // After the license is set, a newly opened Help shows the budgets section.
        new PurchaseManager(context).setLicense(true);
        help = optionActivity(OPTION_HELP);
        assertEquals(View.VISIBLE, help.findViewById(R.id.layoutBudgets).getVisibility());
    }

    @Test
    public void unchangedTranslationIsNotSent() {
        // Opens the translations dialog and picks the first string without editing its text.
        Activity development = optionActivity(OPTION_DEVELOPMENT);
        development.findViewById(R.id.buttonTranslations).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.spinnerString).performClick();
        // The spinner opens its own list dialog; dialog still refers to the translation dialog,
        // which holds the send button.
        ListView strings = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        strings.performItemClick(null, 0, 0);
        // Sending an unchanged text starts no email intent and shows message_attention_15 instead.
        dialog.findViewById(R.id.buttonSend).performClick();

        assertNull(shadowOf(development).getNextStartedActivity());
        assertEquals(context.getString(R.string.message_attention_15),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textLine1)).getText().toString());
    }
}
