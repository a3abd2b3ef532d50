/*
 * Robolectric tests of what a user without a licence is offered and what a licensed user gets;
 * PurchaseManager.setLicense(true) marks the licensed case. Each test first writes its preferences
 * and licence flag, then starts ActivityMain or a purchase screen. It drives the screen through
 * the helpers: drawerRow and openSection for the drawer, settingsOption for the settings list,
 * signIn for the Google sign-in screen and reportOfTwelveRecords for a filled report. Two tests
 * point the license_url preference at a local LicenseServer and stop it once the search has
 * answered. Assertions read views, the latest dialog or started intent, and purchaseManager.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import mic.app.gastosdiarios.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.activities.ActivityLicenseRegister;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.stubs.LicenseServer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    // Drawer positions (ActivityMain) and settings options (FragmentSettings)
    private static final int BUDGETS = 6;
    private static final int REPORT_BY_DATE = 7;
    private static final int TRENDS = 9;
    private static final int AGENDA = 10;
    private static final int ACCOUNTS = 11;
    private static final int SETTINGS = 14;
    /**
     * OPTION_DROPBOX and OPTION_ABOUT_PRO are adapter positions in the settings RecyclerView,
     * passed to settingsOption. The other constants are drawer rows, passed to drawerRow or
     * openSection.
     */
    private static final int OPTION_DROPBOX = 12;
    private static final int OPTION_ABOUT_PRO = 16;

    private Context context;
    /**
     * Built on the application context in setUp. Tests that need a licence call setLicense on it
     * before start(), and most tests check isLicensed at the end.
     */
    private PurchaseManager purchaseManager;
    /**
     * Set by start(). Tests that build ActivityLicensePurchase directly never call start(), so it
     * stays null there.
     */
    private ActivityMain main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        purchaseManager = new PurchaseManager(context);
        // Written before any activity is built, so every activity a test starts later already
        // finds first_open false.
        new Functions(context).getSharedPreferences().edit().putBoolean("first_open", false).apply();
    }

    private void start() {
        main = (ActivityMain) AppRunner.start();
    }

    private View drawerRow(int position) {
        ListView drawer = main.findViewById(R.id.listDrawer);
        // Asks the adapter for a new row with no view to reuse, so the row shows how the adapter
        // binds that position without any layout pass over the drawer.
        return drawer.getAdapter().getView(position, null, drawer);
    }

    private Fragment openSection(int position) {
        Screens.openDrawerSection(main, position);
        // Returns whatever fragment fills frameContainer after the drawer click;
        // licensedUserOpensProSections checks its type.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    private Dialog settingsOption(int position) {
        openSection(SETTINGS);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // A RecyclerView makes view holders only during a layout pass, so the list is measured 480
        // pixels wide and at most 10000 tall, then laid out. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // Clearing the recorded dialogs makes the return value the dialog this click opened. It is
        // null when the option starts an activity instead, which licensedUserOpensProSections
        // relies on.
        ShadowDialog.reset();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRunner.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The user signs in on the Google sign-in screen that {@code from} opened, and comes back to it. */
    private void signIn(Activity from, String email) {
        // Lets posted work run, so the sign-in request has been started before it is read.
        AppRunner.idle();
        // Reading the request removes it from the queue of activities that were started for a
        // result.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), request.intent.getComponent().getClassName());
        // The sign-in screen is built from the very intent that was sent, so it sees the same
        // extras.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, request.intent).setup().get();
        View root = signIn.findViewById(android.R.id.content);
        // The email goes into the first EditText under the content view; the button is found by
        // the platform's OK label.
        Screens.findView(root, EditText.class, null).setText(email);
        Screens.findView(root, Button.class, signIn.getString(android.R.string.ok)).performClick();
        // Hands the sign-in screen's result code and intent back to from, as the system would on
        // return; this triggers from's onActivityResult.
        shadowOf(from).receiveResult(request.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Runs whatever onActivityResult posted before the caller asserts.
        AppRunner.idle();
    }

    /** Report by date of one day with twelve expenses (FragmentReportByDate: period by day, expenses). */
    private ListView reportOfTwelveRecords() throws InterruptedException {
        Functions functions = new Functions(context);
        // The report preferences are stored before start(), so the section opens already set to
        // one day of expenses.
        functions.getSharedPreferences().edit().putInt("report_date_period", 0).putInt("report_date_type", 2)
                .putString("report_date_date", "10/01/2023").apply();
        start();
        Database database = new Database(main);
        // Twelve expenses of amounts 1 to 12, all at the same day and time, in the cash account.
        for (int i = 1; i <= 12; i++) {
            database.writeMovement(0, main.getString(R.string.cash), "Food", String.valueOf(i), "-", "", "10/01/2023",
                    "10:00", functions.getDateIdx("10/01/2023", "10:00:00"), "", "", true, false);
        }
        openSection(REPORT_BY_DATE);
        ListView list = main.findViewById(R.id.listReports);
        // The list fills later than the section opens, so this waits until all twelve records are
        // in. For a free user the count then reaches thirteen, counting the ad row.
        AppRunner.waitFor(100, 50, () -> list.getAdapter() != null && list.getAdapter().getCount() >= 12);
        return list;
    }

    private static boolean showsNotBought(Activity purchase) {
        // All three must hold: the purchased message hidden, and the bottom card and buy button
        // shown.
        return purchase.findViewById(R.id.textMessagePurchased).getVisibility() == View.GONE
                && purchase.findViewById(R.id.cardViewBottom).getVisibility() == View.VISIBLE
                && purchase.findViewById(R.id.buttonPurchase).getVisibility() == View.VISIBLE;
    }

    @Test
    public void freeUserGetsLicenceDialogAndPurchaseScreenSaysNotBought() {
        start();
        // For a free user the four pro rows hide their layoutItem; licensedUserOpensProSections
        // sees the accounts row VISIBLE instead.
        for (int position : new int[]{BUDGETS, TRENDS, AGENDA, ACCOUNTS}) {
            assertEquals(View.GONE, drawerRow(position).findViewById(R.id.layoutItem).getVisibility());
        }

        // A pro option gives a free user a licence dialog in place of its screen, and starts no
        // activity.
        Dialog dialog = settingsOption(OPTION_DROPBOX);
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView textBenefits = dialog.findViewById(R.id.textBenefits);
        assertTrue(textBenefits.getText().length() > 0);
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Tapping the benefits text both closes the dialog and starts ActivityLicensePurchase.
        textBenefits.performClick();
        assertFalse(dialog.isShowing());
        Activity purchase = AppRunner.next(main);
        assertTrue(purchase instanceof ActivityLicensePurchase);
        // No Play Store here: billing answers that nothing is bought
        assertTrue(showsNotBought(purchase));
        assertFalse(purchaseManager.isLicensed());
    }

    @Test
    public void licensedUserOpensProSections() {
        // The flag is stored before start(), so ActivityMain is built with the licence already
        // set.
        purchaseManager.setLicense(true);
        start();
        assertTrue(openSection(BUDGETS) instanceof FragmentBudgets);
        assertTrue(openSection(TRENDS) instanceof FragmentTrends);
        assertTrue(openSection(AGENDA) instanceof FragmentAgenda);
        assertTrue(openSection(ACCOUNTS) instanceof FragmentAccounts);
        assertEquals(View.VISIBLE, drawerRow(ACCOUNTS).findViewById(R.id.layoutItem).getVisibility());

        // With a licence, OPTION_DROPBOX opens no dialog and starts ActivityDropboxSettings
        // directly.
        assertNull(settingsOption(OPTION_DROPBOX));
        assertEquals(ActivityDropboxSettings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // OPTION_ABOUT_PRO opens the purchase screen. For a licensed user it shows the purchased
        // message and hides the buy button.
        settingsOption(OPTION_ABOUT_PRO);
        Activity purchase = AppRunner.next(main);
        assertEquals(View.VISIBLE, purchase.findViewById(R.id.textMessagePurchased).getVisibility());
        assertEquals(View.GONE, purchase.findViewById(R.id.buttonPurchase).getVisibility());
    }

    @Test
    public void freeUserReportHoldsEmptyAdRowAfterTenRows() throws InterruptedException {
        ListView list = reportOfTwelveRecords();
        // Twelve records plus one ad row make 13. Position 10 is the eleventh row, so the ad
        // follows the first ten records at positions 0 to 9.
        assertEquals(13, list.getAdapter().getCount());
        ModelReportSimple item = (ModelReportSimple) list.getAdapter().getItem(10);
        assertTrue(item.isAd());
    }

    @Test
    public void licensedUserSeesNoAds() throws InterruptedException {
        purchaseManager.setLicense(true);
        ListView list = reportOfTwelveRecords();
        // Licensed: exactly the twelve records; the banner is hidden and no ad view was added to
        // it.
        assertEquals(12, list.getAdapter().getCount());
        ViewGroup layoutBanner = main.findViewById(R.id.layoutBanner);
        assertEquals(View.GONE, layoutBanner.getVisibility());
        assertEquals(0, layoutBanner.getChildCount());
    }

    @Test
    public void purchaseWithoutPlayStoreGrantsNothing() {
        // Built directly, without ActivityMain, so main stays null in this test.
        Activity purchase = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        // Buying first asks for a sign-in, and signIn answers that request with an email.
        purchase.findViewById(R.id.buttonPurchase).performClick();
        signIn(purchase, "user@example.com");

        // The email is stored even though billing reports no purchase. The licence stays off and
        // the screen stays open.
        assertEquals("user@example.com", purchaseManager.getUserEmail());
        assertFalse(purchaseManager.isLicensed());
        assertTrue(showsNotBought(purchase));
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void restoreWithTheLicenceServerRefusingGrantsNothing() throws Exception {
        LicenseServer server = new LicenseServer();
        server.start();
        // license_url points at the local server before the purchase screen is built; the server
        // stays up until the search has finished.
        new Functions(context).getSharedPreferences().edit().putString("license_url", server.getUrl()).apply();
        Activity purchase = Robolectric.buildActivity(ActivityLicensePurchase.class).setup().get();
        purchase.findViewById(R.id.buttonGoogle).performClick();
        // Reset after the click, so the latest dialog after signIn is the progress dialog the
        // restore opens, recognised by its textEmail view.
        ShadowDialog.reset();
        signIn(purchase, "user@example.com");

        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.textEmail));
        // Waits for the search to close the progress dialog.
        AppRunner.waitFor(100, 50, () -> !progress.isShowing());
        server.stop();
        // The result dialog may open after a delay, so the clock is advanced until some dialog
        // other than progress is the latest.
        AppRunner.advanceClockUntil(20, 0, () -> ShadowDialog.getLatestDialog() != progress);
        TextView line1 = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        // The expected text is the not-found message, a newline, then the email used to sign in.
        assertEquals(context.getString(R.string.message_not_found_email) + "\nuser@example.com", line1.getText().toString());
        assertFalse(purchaseManager.isLicensed());
        assertTrue(showsNotBought(purchase));
    }

    @Test
    public void registerFromHomeBannerOnlySearchesTheLicence() throws Exception {
        LicenseServer server = new LicenseServer();
        server.start();
        new Functions(context).getSharedPreferences().edit().putString("license_url", server.getUrl()).apply();
        PackageInfo oldLicence = new PackageInfo();
        oldLicence.packageName = "mic.app.gastosdiarios_licencia";
        oldLicence.versionName = "1.6.20";
        oldLicence.applicationInfo = new ApplicationInfo();
        oldLicence.applicationInfo.packageName = oldLicence.packageName;
        // A package under oldLicence's name and version is installed in the shadow PackageManager
        // before start(); with it, home shows layoutMyBanner as VISIBLE.
        shadowOf(context.getPackageManager()).installPackage(oldLicence);
        start();

        View banner = main.findViewById(R.id.layoutMyBanner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        // The banner leads to ActivityLicenseRegister rather than to the purchase screen.
        Activity register = AppRunner.next(main);
        assertTrue(register instanceof ActivityLicenseRegister);

        register.findViewById(R.id.buttonGoogle).performClick();
        ShadowDialog.reset();
        signIn(register, "old@example.com");
        // Signing in fills the register screen's textEmail and starts the search on the local
        // server.
        assertEquals("old@example.com", ((TextView) register.findViewById(R.id.textEmail)).getText().toString());

        Dialog progress = ShadowDialog.getLatestDialog();
        // Once the progress dialog closes, the latest dialog is already the not-found message, so
        // no clock advance is needed here, unlike the restore test.
        AppRunner.waitFor(100, 50, () -> !progress.isShowing());
        server.stop();
        TextView line1 = ShadowDialog.getLatestDialog().findViewById(R.id.textLine1);
        assertEquals(context.getString(R.string.message_not_found_email) + "\nold@example.com", line1.getText().toString());
        assertFalse(purchaseManager.isLicensed());
    }

    @Test
    public void freeUserPhotoOffersLicenceWithoutVideo() {
        start();
        ListView drawer = main.findViewById(R.id.listDrawer);
        // Drawer row 4 opens the add-records screen; the click passes only a position and id, with
        // no row view.
        drawer.performItemClick(null, 4, 4);
        FragmentActivity addRecords = (FragmentActivity) AppRunner.next(main);
        ShadowDialog.reset();
        // For a free user the gallery image opens a licence dialog whose watch-video option starts
        // disabled.
        addRecords.findViewById(R.id.imageGallery).performClick();
        Dialog licence = ShadowDialog.getLatestDialog();
        TextView textWatchVideo = licence.findViewById(R.id.textWatchVideo);
        assertFalse(textWatchVideo.isEnabled());

        AppRunner.idle();
        // No rewarded video loads: the video option stays off and the user is told no video was seen
        assertFalse(textWatchVideo.isEnabled());
        // A new dialog has replaced licence as the latest one, and addRecords started no activity,
        // neither picker nor purchase.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info != licence && info.isShowing());
        assertEquals(context.getString(R.string.rewarded_not_seen_2),
                ((TextView) info.findViewById(R.id.textLine1)).getText().toString());
        assertFalse(purchaseManager.isLicensed());
        assertNull(shadowOf(addRecords).peekNextStartedActivity());
    }
}
