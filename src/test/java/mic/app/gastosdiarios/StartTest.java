/*
 * Covers the app's start path under Robolectric: the welcome pages on a first open, the splash
 * screen's routing through the password lock and the database repair screens, the cards drawn on
 * Home, drawer navigation and the floating button menu. setUp leaves first_open alone, so a test
 * that keeps the default goes through ActivityWelcome and one that writes false goes on to the
 * splash logic. Tests seed preferences and database rows before building ActivitySplash, then read
 * where it went with nextStarted, which idles the looper before taking the started intent. Home
 * results are read as view types by waitForCards and as visible text by collectTexts.
 */
package mic.app.gastosdiarios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.activities.ActivitySplash;
import mic.app.gastosdiarios.activities.ActivityUpdateDateIdx;
import mic.app.gastosdiarios.activities.ActivityUpdateTables;
import mic.app.gastosdiarios.activities.ActivityWelcome;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.fragments.FragmentAccounts;
import mic.app.gastosdiarios.fragments.FragmentAgenda;
import mic.app.gastosdiarios.fragments.FragmentBudgets;
import mic.app.gastosdiarios.fragments.FragmentFrequentRecords;
import mic.app.gastosdiarios.fragments.FragmentHome;
import mic.app.gastosdiarios.fragments.FragmentMovementList;
import mic.app.gastosdiarios.fragments.FragmentReportByCategory;
import mic.app.gastosdiarios.fragments.FragmentReportByDate;
import mic.app.gastosdiarios.fragments.FragmentSettings;
import mic.app.gastosdiarios.fragments.FragmentTrends;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // Visible default cards in their order: buttons 02, previous balance, summary by category, last ten records, empty
    private static final List<Integer> DEFAULT_CARDS = Arrays.asList(7, 2, 4, 3, 99);

    /**
     * Application context for resources and database helpers.
     */
    private Context context;
    /**
     * App preferences, used to seed flags and read what the screens stored.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Functions(context).getSharedPreferences();
    }

    @Test
    public void firstStartWalksTheWelcomePagesToHomeWithTheDefaultCards() {
        // A fresh install starts on the welcome pages.
        Activity activity = AppRunner.start();
        assertTrue(activity instanceof ActivityWelcome);

        // AppRunner.walkWelcome pages through them and returns the activity reached at the end.
        activity = AppRunner.walkWelcome(activity);

        assertTrue(activity instanceof ActivityMain);
        // Completing the welcome clears first_open, which later starts rely on.
        assertFalse(preferences.getBoolean("first_open", true));
        assertTrue(currentFragment(activity) instanceof FragmentHome);
        // Default Home shows five cards in the order of DEFAULT_CARDS.
        assertEquals(DEFAULT_CARDS, waitForCards(activity));
        // Seeded data: the cash account with its categories, shown as the current account
        String cash = context.getString(R.string.cash);
        Database database = new Database(context);
        // The welcome seeds categories and shows the cash account, named by the cash string
        // resource, as the current account.
        assertFalse(database.isTableEmpty(Database.TABLE_CATEGORIES));
        assertEquals(cash, ((TextView) activity.findViewById(R.id.textCurrentAccount)).getText().toString());
        assertEquals(context.getString(R.string.title_home), Screens.titleOf(activity));
    }

    @Test
    public void secondStartGoesStraightToTheMainScreen() {
        // Completes the welcome so first_open is false before a second splash is built.
        AppRunner.walkWelcome(AppRunner.start());

        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        assertEquals(ActivityMain.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void passwordLockOpensTheMainScreenOnlyWithTheRightPassword() {
        // Lock enabled with a four-digit password; first_open is false so the splash reaches the
        // lock rather than the welcome.
        preferences.edit().putBoolean("first_open", false).putBoolean("password_enabled", true)
                .putString("password", "1234").putString("password_email", "me@example.com").apply();
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        EditText editPassword = splash.findViewById(R.id.editPassword);

        // A wrong password starts nothing and shows the password_wrong toast, leaving the splash
        // open for another try.
        editPassword.setText("4321");
        splash.findViewById(R.id.buttonOk).performClick();
        assertNull(nextStarted(splash));
        assertEquals(context.getString(R.string.password_wrong), ShadowToast.getTextOfLatestToast());

        editPassword.setText("1234");
        splash.findViewById(R.id.buttonOk).performClick();
        assertEquals(ActivityMain.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void repairsRunOnceForADatabaseWithMovementsAndLegacyDatabasesAreMigratedFirst() {
        // One movement in the database makes the splash route to the repair screens.
        preferences.edit().putBoolean("first_open", false).apply();
        Database database = new Database(context);
        database.writeMovement(0, context.getString(R.string.cash), "Food", "10", "-", "", "01/02/2026",
                "10:00", "20260201100000", "", "USD", true, false);

        // First stop is ActivityUpdateTables, until week_is_updated is stored as true in the
        // database's own preference table.
        assertEquals(ActivityUpdateTables.class.getName(), splashTarget());
        database.writePreference(0, "week_is_updated", "true");
        // Next comes ActivityUpdateDateIdx; the following splash goes to ActivityMain without that
        // screen having run, so the date-index repair is routed to once.
        assertEquals(ActivityUpdateDateIdx.class.getName(), splashTarget());
        assertEquals(ActivityMain.class.getName(), splashTarget());

        // A table named movimientos sends the splash back to ActivityUpdateTables, even with the
        // week flag already set.
        database.getWritableDatabase().execSQL("CREATE TABLE movimientos (_id INTEGER PRIMARY KEY)");
        assertEquals(ActivityUpdateTables.class.getName(), splashTarget());
    }

    @Test
    public void homeRendersEveryCardType() {
        preferences.edit().putBoolean("first_open", false).apply();
        // Main is reached later through AppRunner.next on this splash, after the card and movement
        // rows below are written.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        Database database = new Database(context);
        // An empty condition updates every card row, turning on all card types.
        database.update(Database.TABLE_CARDVIEWS, "show", "1", "");
        Functions functions = new Functions(context);
        // One expense of 25 and one income of 100, both dated today so they fall in the current
        // month.
        database.writeMovement(0, context.getString(R.string.cash), "Food", "25", "-", "lunch", functions.getDate(),
                "12:00", functions.getDateIdx(functions.getDate(), "12:00:00"), "", "USD", true, false);
        database.writeMovement(0, context.getString(R.string.cash), "Salary", "100", "+", "", functions.getDate(),
                "08:00", functions.getDateIdx(functions.getDate(), "08:00:00"), "", "USD", true, false);

        Activity main = AppRunner.next(splash);
        List<Integer> cards = waitForCards(main);
        // With every card on, Home lists ten view types in this order, ending with 99 as in
        // DEFAULT_CARDS.
        assertEquals(Arrays.asList(0, 1, 6, 7, 8, 2, 4, 3, 5, 99), cards);

        RecyclerView recyclerView = main.findViewById(R.id.recyclerView);
        List<List<String>> texts = new ArrayList<>();
        for (int position = 0; position < cards.size(); position++) {
            // Scrolling to each position and idling binds its holder, which an off-screen position
            // would not have.
            recyclerView.scrollToPosition(position);
            AppRunner.idle();
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            assertNotNull("card " + cards.get(position), holder);
            List<String> cardTexts = new ArrayList<>();
            collectTexts(holder.itemView, cardTexts);
            texts.add(cardTexts);
        }
        String spent = "25.00";
        // Monthly balance card: income 100.00, spent 25.00 and their difference 75.00.
        assertTrue(texts.get(1).toString(), texts.get(1).containsAll(Arrays.asList(
                context.getString(R.string.card_balance_monthly), "100.00", spent, "75.00")));
        assertTrue(texts.get(5).toString(), texts.get(5).contains(context.getString(R.string.card_balance_previous_monthly)));
        // the summary by category lists the expenses of the period only
        assertTrue(texts.get(6).toString(), texts.get(6).containsAll(Arrays.asList("Food", spent)));
        // Salary is income, so the category summary leaves it out.
        assertFalse(texts.get(6).toString(), texts.get(6).contains("Salary"));
        // The last-records card lists both movements along with the expense's note.
        assertTrue(texts.get(7).toString(), texts.get(7).containsAll(Arrays.asList("Food", "lunch", "Salary")));
    }

    @Test
    public void drawerOpensEverySection() {
        // A license is set so the pro sections open.
        preferences.edit().putBoolean("first_open", false).apply();
        new PurchaseManager(context).setLicense(true);
        Activity main = AppRunner.start();
        ListView listDrawer = main.findViewById(R.id.listDrawer);
        // Indexed by drawer position; null entries are positions not checked as fragments, and 3
        // to 5 are checked as record screens instead.
        Class<?>[] sections = {null, FragmentHome.class, FragmentMovementList.class, null, null, null,
                FragmentBudgets.class, FragmentReportByDate.class, FragmentReportByCategory.class, FragmentTrends.class,
                FragmentAgenda.class, FragmentAccounts.class, FragmentFrequentRecords.class, null, FragmentSettings.class};

        for (int position = 1; position < sections.length; position++) {
            listDrawer.performItemClick(null, position, position);
            // Gives the delayed work after each drawer click time to run before checking.
            settle();
            if (position >= 3 && position <= 5) {
                // Positions 3, 4 and 5 start ActivityAddRecords with pager_index 0, 1 and 2.
                assertEquals(ActivityAddRecords.class.getName(), nextStarted(main).getComponent().getClassName());
                assertEquals(position - 3, preferences.getInt("pager_index", -1));
            } else if (sections[position] != null) {
                assertEquals(sections[position], currentFragment(main).getClass());
                // Position 10 is the agenda, skipped for the title check.
                if (position != 10) {
                    // the agenda puts its own toolbar in place
                    assertEquals(context.getString(((ModelDrawer) listDrawer.getAdapter().getItem(position)).getItem()), Screens.titleOf(main));
                }
            }
        }
    }

    @Test
    public void floatingButtonMenuOpensAndStartsTheChosenRecord() {
        // Mode 2 shows the button as a menu of record actions.
        preferences.edit().putBoolean("first_open", false).putInt("floating_button", 2).apply();
        Activity main = AppRunner.start();
        assertEquals(View.VISIBLE, ActivityMain.floatingActionButton.getVisibility());

        // Tapping the button opens the menu and shows the transfer action.
        ActivityMain.floatingActionButton.performClick();
        assertTrue(ActivityMain.actionMenu.isOpen());
        assertEquals(View.VISIBLE, ActivityMain.buttonTransfer.getVisibility());

        // Choosing transfer closes the menu and starts ActivityAddRecords on page index 2.
        ActivityMain.buttonTransfer.performClick();
        assertFalse(ActivityMain.actionMenu.isOpen());
        assertEquals(ActivityAddRecords.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(2, preferences.getInt("pager_index", -1));

        // Hidden (0) on a section that sets no listener
        preferences.edit().putInt("floating_button", 0).apply();
        ((ActivityMain) main).setFloatingButton();
        // After storing 0, a direct setFloatingButton call hides the button.
        assertEquals(View.GONE, ActivityMain.floatingActionButton.getVisibility());
    }

    /**
     * Builds a new splash on each call, so each call sees the data written so far, and returns the
     * class name of the screen it starts.
     */
    private String splashTarget() {
        return nextStarted(Robolectric.buildActivity(ActivitySplash.class).setup().get()).getComponent().getClassName();
    }

    /**
     * Idles the main looper first so starts posted by the activity are recorded; returns null when
     * none was started.
     */
    private static Intent nextStarted(Activity activity) {
        AppRunner.idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The fragment currently placed in frameContainer.
     */
    private static Fragment currentFragment(Activity activity) {
        return ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.frameContainer);
    }

    /**
     * Waits until Home's adapter has items, idles once more, then returns the view type of every
     * position in order.
     */
    private static List<Integer> waitForCards(Activity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        AppRunner.waitFor(200, 50, () -> recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0);
        AppRunner.idle();
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            cards.add(recyclerView.getAdapter().getItemViewType(i));
        }
        return cards;
    }

    /**
     * Depth-first walk adding the text of each TextView, subclasses such as buttons included, in
     * child order.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Advances the main looper by 1.5 seconds so delayed work after a drawer click, such as
     * fragment changes, has run.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

}
