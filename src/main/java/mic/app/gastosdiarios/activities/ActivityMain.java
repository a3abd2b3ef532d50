/*
 * Main screen of the app. A navigation drawer's list positions double as section ids, and
 * showSection swaps a fragment into the content area for the chosen section. The toolbar's action
 * buttons change with the section. The toolbar views, the floating button and its menu are kept in
 * public static fields so fragments can reach them, and setViews and setFloatingButton reassign
 * them. onCreate builds the drawer list, starts the banner, builds the floating button, runs
 * database checks and the scheduler, then opens Home. Fragments call back through the implemented
 * listeners to switch sections, toggle the search or filter bar, change the theme and rebuild the
 * floating button.
 */
package mic.app.gastosdiarios.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterDrawer;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.floatingbutton.FloatingActionButton;
import mic.app.gastosdiarios.floatingbutton.FloatingActionMenu;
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
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Scheduler;
import mic.app.gastosdiarios.utils.Theme;
import mic.app.gastosdiarios.widgets.WidgetHandler;

public class ActivityMain extends AppCompatActivity implements AdapterCardViews.OnChangeFragmentListener,
        FragmentMovementList.OnUpdateToolbarListener, FragmentSettings.OnChangeThemeListener,
        FragmentSettings.OnFloatingButtonListener {

    // Positions of the drawer items (2, 7 and 8 are also used by AdapterCardViews)
    private static final int HOME = 1;
    private static final int MOVEMENT_LIST = 2;
    private static final int ADD_INCOME = 3;
    private static final int ADD_EXPENSE = 4;
    private static final int TRANSFER = 5;
    private static final int BUDGETS = 6;
    private static final int REPORT_BY_DATE = 7;
    private static final int REPORT_BY_CATEGORY = 8;
    private static final int TRENDS = 9;
    private static final int AGENDA = 10;
    private static final int ACCOUNTS = 11;
    private static final int FREQUENT_RECORDS = 12;
    /**
     * Position 13 is the separator line, which has no constant, so Settings sits at 14.
     */
    private static final int SETTINGS = 14;
    /**
     * A value of the "floating_button" preference, not a drawer position. It selects the
     * three-button menu.
     */
    private static final int FLOATING_BUTTON_MENU = 2;

    /**
     * Static so fragments can use these without a reference to the activity. They are reassigned
     * whenever setViews or setFloatingButton runs.
     */
    public static Toolbar toolbar;
    public static ImageButton actionButtonAdd;
    public static ImageButton actionButtonMenu;
    public static ImageButton actionButtonAccount;
    public static ImageButton actionButtonSearch;
    public static ImageButton actionButtonShare;
    public static ImageButton actionButtonDate;
    public static ImageButton actionButtonConfig;
    public static TextView spinnerCategories;
    public static ImageButton imageCancelFilter;
    public static ImageButton imageCancelSearch;
    public static EditText editSearch;
    public static FloatingActionButton floatingActionButton;
    public static FloatingActionMenu actionMenu;
    public static FloatingActionButton buttonAddIncome;
    public static FloatingActionButton buttonAddExpense;
    public static FloatingActionButton buttonTransfer;
    public static IconFactory iconFactory;

    private BannerManager bannerManager;
    private Functions functions;
    private SharedPreferences preferences;
    private Theme theme;

    private DrawerLayout drawerLayout;
    private FrameLayout layoutContent;
    private LinearLayout layoutFilter;
    private ImageButton actionButtonDrawer;
    private TextView textTitle;
    private TextView textAppName;
    private TextView textAppVersion;
    private ListView listDrawer;
    private AdapterDrawer adapterDrawer;
    private final ArrayList<ModelDrawer> listItems = new ArrayList<>();

    /**
     * Index into listItems of the checked section. It starts at 0, the header, so the first
     * showSection unchecks the header before checking Home.
     */
    private int currentPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        functions = new Functions(this);
        preferences = functions.getSharedPreferences();
        iconFactory = new IconFactory(this);

        theme = new Theme(this, findViewById(android.R.id.content));

        drawerLayout = findViewById(R.id.drawerLayout);
        layoutContent = findViewById(R.id.layoutContent);
        layoutFilter = findViewById(R.id.layoutFilter);

        // Must run before anything below touches actionButtonDrawer, textAppName, textAppVersion
        // or listDrawer, which setViews assigns.
        setViews();

        actionButtonDrawer.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        String type = new PurchaseManager(this).isLicensed() ? getString(R.string.professional) : getString(R.string.free);
        textAppName.setText(R.string.app_name);
        textAppVersion.setText(functions.getAppVersion() + " - " + type);

        // The order of these adds fixes each item's position, and it must match the section
        // constants above. The header and "line" entries take positions 0 and 13.
        listItems.add(new ModelDrawer("header"));
        listItems.add(new ModelDrawer(R.drawable.drawer_home, R.string.title_home, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_movement_list, R.string.title_movement_list, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_add_income, R.string.title_add_income, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_add_expense, R.string.title_add_expense, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_transfer, R.string.title_transfer, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_budgets, R.string.title_budgets, true));
        listItems.add(new ModelDrawer(R.drawable.drawer_report_by_date, R.string.title_report_by_date, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_report_by_category, R.string.title_report_by_category, false));
        listItems.add(new ModelDrawer(R.drawable.drawer_trends, R.string.title_trends, true));
        listItems.add(new ModelDrawer(R.drawable.drawer_agenda, R.string.title_agenda, true));
        listItems.add(new ModelDrawer(R.drawable.drawer_accounts, R.string.title_accounts, true));
        listItems.add(new ModelDrawer(R.drawable.drawer_frequent_records, R.string.title_frequent_records, false));
        listItems.add(new ModelDrawer("line"));
        listItems.add(new ModelDrawer(R.drawable.drawer_settings, R.string.title_settings, false));

        adapterDrawer = new AdapterDrawer(this, listItems);
        listDrawer.setAdapter(adapterDrawer);
        listDrawer.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            // The tapped position is passed directly as the section id. showSection ignores the
            // header, the separator and any position without a fragment.
            showSection(position);
        });

        // The banner manager must exist before setFloatingButton, which hands it the new button.
        bannerManager = new BannerManager(this);
        bannerManager.initializeAdMob();
        bannerManager.setBanner(R.string.id_banner_main);

        // Creates actionMenu and floatingActionButton. updateFloatingButton, called inside
        // showSection(HOME) below, needs both to be non-null.
        setFloatingButton();

        // These database checks run on every creation of the activity, including recreation after
        // rotation, and always before Home is shown.
        Database database = new Database(this);
        database.verifyColumns();
        database.verifyBudgets();
        database.verifyDeleteOldTables();
        database.updateEmptyCurrencyAccounts(database.getISOCode());

        new Scheduler(this).execute();

        showSection(HOME);

        // Every tenth start shows the iOS app promotion until the user turns it off there
        if (savedInstanceState == null) {
            // The count is saved before the test, so it keeps rising even after the promotion is
            // turned off. For example, a stored 19 becomes 20, and 20 % 10 == 0 opens the
            // promotion unless it was cancelled.
            int starts = preferences.getInt("ios_ad_starts", 0) + 1;
            preferences.edit().putInt("ios_ad_starts", starts).apply();
            if (starts % 10 == 0 && !preferences.getBoolean("cancel_ios_ad", false)) {
                startActivity(new Intent(this, ActivityAdIOS.class));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();
        // Called on every resume, but the tour only appears when its preference flag is set.
        showTourDrawer();
        new SetAnalytics(this);
    }

    @Override
    public void onPause() {
        bannerManager.setPause();
        // Home-screen widgets are refreshed each time the activity pauses, but only when at least
        // one widget is active.
        WidgetHandler widgetHandler = new WidgetHandler(this, this);
        if (widgetHandler.isActiveAnyWidget()) {
            widgetHandler.getValues();
            widgetHandler.update();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        bannerManager.setDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Each back press undoes one layer, in this order: the open floating menu, search mode,
        // filter mode, the open drawer, then any section other than Home. Only on Home, with
        // everything closed, does the default back handling run.
        if (actionMenu.isOpen()) {
            actionMenu.close(true);
        } else if (FragmentMovementList.isSearchModeEnable()) {
            // Clicks the cancel button in code, so the same listener runs as for a user tap.
            imageCancelSearch.performClick();
        } else if (FragmentMovementList.isFilterModeEnable()) {
            imageCancelFilter.performClick();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (currentPosition != HOME) {
            showSection(HOME);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void changeFragment(int idFragment) {
        showSection(idFragment);
    }

    @Override
    public void setToolbarEnabled(boolean flag, String option) {
        // With "search", the title is swapped for the search field, and passing 0 to
        // setActionButtons hides every action button. Turning search off restores the buttons of
        // currentPosition. Any other option only shows or hides the filter bar.
        if (option.equals("search")) {
            textTitle.setVisibility(flag ? View.GONE : View.VISIBLE);
            editSearch.setVisibility(flag ? View.VISIBLE : View.GONE);
            imageCancelSearch.setVisibility(flag ? View.VISIBLE : View.GONE);
            setActionButtons(flag ? 0 : currentPosition);
            if (flag) {
                // The filter bar is hidden when search opens, so the two never show together.
                layoutFilter.setVisibility(View.GONE);
                editSearch.requestFocus();
            }
        } else {
            layoutFilter.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void updateTheme(String styleTheme) {
        // After the new theme is applied, the views are fetched and styled again, the drawer list
        // is redrawn and the floating button is rebuilt.
        theme.setNewTheme(styleTheme);
        setViews();
        adapterDrawer.notifyDataSetChanged();
        setFloatingButton();
    }

    @Override
    public void setFloatingButton() {
        // actionMenu is null only on the first call, from onCreate. Later calls detach the old
        // button and menu before new ones are created.
        if (actionMenu != null) {
            actionMenu.detach();
            floatingActionButton.detach();
        }

        // The button is in the layout, so it stays under the drawer
        floatingActionButton = new FloatingActionButton(this);
        layoutContent.addView(floatingActionButton);
        floatingActionButton.setImageResource(R.drawable.floating_plus);

        // The preference defaults to 1. Only the value 2 builds the income, expense and transfer
        // buttons; any other value builds a menu with the main button alone.
        if (preferences.getInt("floating_button", 1) == FLOATING_BUTTON_MENU) {
            buttonAddIncome = new FloatingActionButton(this, R.drawable.drawer_add_income, R.string.income);
            buttonAddExpense = new FloatingActionButton(this, R.drawable.drawer_add_expense, R.string.expense);
            buttonTransfer = new FloatingActionButton(this, R.drawable.drawer_transfer, R.string.title_transfer);
            actionMenu = new FloatingActionMenu(floatingActionButton, buttonAddIncome, buttonAddExpense, buttonTransfer);
        } else {
            actionMenu = new FloatingActionMenu(floatingActionButton);
        }

        bannerManager.setFloatingActionButton(floatingActionButton);
        // Sets the new button's visibility for the current section right away, without waiting for
        // the next showSection.
        updateFloatingButton();
    }

    /**
     * Returns a new fragment for each section that has one, and null for the header (0), the add
     * and transfer positions (3 to 5), the separator (13) and any unknown value. showSection
     * returns early on null.
     */
    private Fragment getFragment(int position) {
        switch (position) {
            case HOME:
                return new FragmentHome();
            case MOVEMENT_LIST:
                return new FragmentMovementList();
            case BUDGETS:
                return new FragmentBudgets();
            case REPORT_BY_DATE:
                return new FragmentReportByDate();
            case REPORT_BY_CATEGORY:
                return new FragmentReportByCategory();
            case TRENDS:
                return new FragmentTrends();
            case AGENDA:
                return new FragmentAgenda();
            case ACCOUNTS:
                return new FragmentAccounts();
            case FREQUENT_RECORDS:
                return new FragmentFrequentRecords();
            case SETTINGS:
                return new FragmentSettings();
            default:
                return null;
        }
    }

    private void setViews() {
        theme.setLayoutMain(R.id.layoutMain);

        toolbar = theme.setToolbar(R.id.toolbar);
        textTitle = toolbar.findViewById(R.id.textTitle);

        actionButtonDrawer = theme.setActionButton(R.id.actionButtonDrawer);
        actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);
        actionButtonMenu = theme.setActionButton(R.id.actionButtonMenu);
        actionButtonAccount = theme.setActionButton(R.id.actionButtonAccount);
        actionButtonSearch = theme.setActionButton(R.id.actionButtonSearch);
        actionButtonShare = theme.setActionButton(R.id.actionButtonShare);
        actionButtonDate = theme.setActionButton(R.id.actionButtonDate);
        actionButtonConfig = theme.setActionButton(R.id.actionButtonConfig);
        imageCancelFilter = theme.setActionButton(R.id.imageCancelFilter);
        imageCancelSearch = theme.setActionButton(R.id.imageCancelSearch);
        spinnerCategories = theme.setSpinner(R.id.spinnerCategories);
        editSearch = theme.setEditText(R.id.editSearch);
        // layoutFilter was found once in onCreate and is not reassigned here; it only receives the
        // toolbar background again.
        layoutFilter.setBackgroundResource(theme.getToolbarBackgroundResource());

        findViewById(R.id.layoutDrawer).setBackgroundResource(theme.getDrawerBackgroundResource());
        textAppName = theme.setTitleDrawer(R.id.textAppName);
        textAppVersion = theme.setTitleDrawer(R.id.textAppVersion);
        listDrawer = theme.setListDrawer(R.id.listDrawer);
    }

    private void showSection(int position) {
        // The add positions open the entry screen instead of a fragment. Subtracting ADD_INCOME
        // gives the page to show: income 3 gives 0, expense 4 gives 1 and transfer 5 gives 2.
        // currentPosition and the checked item stay unchanged.
        if (position == ADD_INCOME || position == ADD_EXPENSE || position == TRANSFER) {
            preferences.edit().putInt("pager_index", position - ADD_INCOME).apply();
            startActivity(new Intent(this, ActivityAddRecords.class));
            overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
            return;
        }

        Fragment fragment = getFragment(position);
        if (fragment == null) {
            return;
        }

        // Unchecking the previous item first keeps exactly one drawer item checked.
        listItems.get(currentPosition).setChecked(false);
        listItems.get(position).setChecked(true);
        adapterDrawer.notifyDataSetChanged();
        currentPosition = position;
        // The title comes from the drawer item, so the toolbar shows the same label as the list.
        textTitle.setText(listItems.get(position).getItem());

        // Switching sections always ends search and filter mode. setToolbarEnabled(false,
        // "search") also sets the action buttons for the new section, which is why currentPosition
        // is assigned before this call.
        FragmentMovementList.setSearchModeEnable(false);
        FragmentMovementList.setFilterModeEnable(false);
        setToolbarEnabled(false, "search");
        setToolbarEnabled(false, "filter");
        updateFloatingButton();

        // commitAllowingStateLoss lets the swap happen even after the activity state has been
        // saved, where commit would throw.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, fragment).commitAllowingStateLoss();
    }

    // Shows only the buttons the current fragment uses (none for position 0)
    private void setActionButtons(int position) {
        setVisible(actionButtonDate, position == HOME);
        setVisible(actionButtonConfig, position == HOME);
        setVisible(actionButtonAccount, position == MOVEMENT_LIST || position == REPORT_BY_DATE
                || position == REPORT_BY_CATEGORY || position == TRENDS || position == AGENDA);
        setVisible(actionButtonSearch, position == MOVEMENT_LIST);
        setVisible(actionButtonShare, position == MOVEMENT_LIST);
        setVisible(actionButtonMenu, position == MOVEMENT_LIST || position == ACCOUNTS);
        setVisible(actionButtonAdd, position == BUDGETS || position == ACCOUNTS || position == FREQUENT_RECORDS);
    }

    private void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Only Home, the movement list and the agenda set the actions of the floating button
    private void updateFloatingButton() {
        boolean show = functions.isEnabledFloatingButton()
                && (currentPosition == HOME || currentPosition == MOVEMENT_LIST || currentPosition == AGENDA);
        // The menu is closed without animation before the button may be hidden, so switching
        // sections never leaves it expanded.
        actionMenu.close(false);
        setVisible(floatingActionButton, show);
    }

    private void showTourDrawer() {
        // The flag is cleared before the tour is shown, so each time it is set the tour appears
        // only once, whether or not the user finishes it. Tapping the target also opens the
        // drawer.
        if (preferences.getBoolean("tour_show_drawer", false)) {
            preferences.edit().putBoolean("tour_show_drawer", false).apply();

            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            };
            String title = getString(R.string.tutor_drawer_title);
            String description = getString(R.string.tutor_drawer_text);
            TapTargetView.showFor(this,
                    TapTarget.forView(actionButtonDrawer, title, description).outerCircleColor(R.color.tourBackground)
                            .targetCircleColor(R.color.tourCircle)
                            .textColor(R.color.tourTextColor)
                            .cancelable(true)
                            .drawShadow(true)
                            .tintTarget(false), listener);
        }
    }

}
