/*
 * Hosts three swipeable pages (add income, add expense and transfer) under a matching icon tab
 * bar, with one shared save button whose action follows the visible page. The save actions arrive
 * from outside through setSaveIncome, setSaveExpense and setSaveTransfer. updateTitle binds the
 * button to the action for the current position. Swipes select the matching tab. Tab selection
 * moves the pager, recolours the icons, sets the title and stores the position as "pager_index",
 * so the next visit reopens that page. The activity also drives a banner through its lifecycle and
 * shows tutorial targets for FragmentAddExpense.
 */
package mic.app.gastosdiarios.activities;

import android.content.SharedPreferences;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.ads.BannerManager;
import mic.app.gastosdiarios.fragments.FragmentAddExpense;
import mic.app.gastosdiarios.fragments.FragmentAddIncome;
import mic.app.gastosdiarios.fragments.FragmentTransfer;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityAddRecords extends AppCompatActivity implements FragmentAddExpense.OnToolTipListener {

    /**
     * Page and tab positions; they must match the order in which onCreate adds the tabs and the
     * cases in AdapterViewPager.createFragment.
     */
    public static final int FRAGMENT_ADD_INCOME = 0;
    public static final int FRAGMENT_ADD_EXPENSE = 1;
    public static final int FRAGMENT_TRANSFER = 2;

    /**
     * MODE_IN is used for the selected and unselected tints; MODE_ATOP is used only for the
     * initial tint in getTabIcon.
     */
    private static final PorterDuff.Mode MODE_IN = PorterDuff.Mode.SRC_IN;
    private static final PorterDuff.Mode MODE_ATOP = PorterDuff.Mode.SRC_ATOP;

    private BannerManager bannerManager;
    private Theme theme;
    private SharedPreferences preferences;

    private TextView textTitle;
    private ImageButton actionButtonSave;
    private ImageButton actionButtonClose;

    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    /**
     * Each listener is read only when the save button is clicked on its page, so it must be
     * registered before then.
     */
    public OnSaveListener saveIncome;
    public OnSaveListener saveExpense;
    public OnSaveListener saveTransfer;

    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);

        setContentView(R.layout.activity_add_records);

        Functions functions = new Functions(this);

        preferences = functions.getSharedPreferences();

        bannerManager = new BannerManager(this);
        bannerManager.setBanner(R.string.id_banner_add_records);

        theme = new Theme(this, findViewById(android.R.id.content));

        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        textTitle = findViewById(R.id.textTitle);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
            actionbar.setHomeButtonEnabled(false);
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
        }

        theme.setLayoutMain(R.id.layoutMain);

        actionButtonSave = theme.setActionButton(R.id.actionButtonSave);
        actionButtonClose = theme.setActionButton(R.id.actionButtonClose);

        actionButtonClose.setOnClickListener(view -> onBackPressed());

        // A stored "button_save" of 1, which is also the default, hides the save button with
        // INVISIBLE, so it keeps its place in the layout.
        if (preferences.getInt("button_save", 1) == 1) {
            actionButtonSave.setVisibility(View.INVISIBLE);
        }

        tabLayout = theme.setTabLayout(R.id.tabLayout);

        // Tabs are added in position order: income 0, expense 1, transfer 2. The first tab added
        // becomes selected before any listener is attached.
        tabLayout.addTab(getTabIcon(R.drawable.drawer_add_income));
        tabLayout.addTab(getTabIcon(R.drawable.drawer_add_expense));
        tabLayout.addTab(getTabIcon(R.drawable.drawer_transfer));

        viewPager = findViewById(R.id.viewPager);
        viewPager.setBackgroundResource(theme.getBackgroundResource());
        viewPager.setAdapter(new ActivityAddRecords.AdapterViewPager(this));

        // Mirrors swipes onto the tab bar; the resulting onTabSelected then does the same title
        // and save-button update as a tap.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                tabLayout.selectTab(tabLayout.getTabAt(position));
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tinting comes first; updateTitle then moves the pager, saves the position and
                // rebinds the save button.
                setTab(tab, true);
                updateTitle(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTab(tab, false);
            }

        });

        preferences = functions.getSharedPreferences();

        int tabPosition;
        // Opens the expense page by default. A stored index of 3 or more also falls back to it, so
        // a value of 5 opens page 1. A negative value gives no tab, and the block below is
        // skipped.
        int index = preferences.getInt("pager_index", FRAGMENT_ADD_EXPENSE);

        if (index >= 3) {
            tabPosition = FRAGMENT_ADD_EXPENSE;
        } else {
            tabPosition = index;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);

        // setTab and updateTitle are also called directly. Position 0 is already selected from
        // addTab, so select() only reaches onTabReselected, which does nothing. For positions 1
        // and 2 the listener has run already, and these calls repeat the same work.
        if (tab != null) {
            tab.select();
            setTab(tab, true);
            updateTitle(tab.getPosition());
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.setResume();
        new SetAnalytics(this);
    }

    @Override
    public void onPause() {
        bannerManager.setPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        bannerManager.setDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.bottom_out);
    }

    private Drawable putDrawable(int position, boolean select) {

        Drawable drawable;

        switch (position) {
            case FRAGMENT_ADD_INCOME:
                drawable = ContextCompat.getDrawable(this, R.drawable.drawer_add_income);
                break;
            case FRAGMENT_ADD_EXPENSE:
                drawable = ContextCompat.getDrawable(this, R.drawable.drawer_add_expense);
                break;
            default:
                drawable = ContextCompat.getDrawable(this, R.drawable.drawer_transfer);
                break;
        }

        PorterDuffColorFilter filter;

        if (select) {
            filter = new PorterDuffColorFilter(theme.getAccentColor(), MODE_IN);
        } else {
            filter = new PorterDuffColorFilter(theme.getTextColor(), MODE_IN);
        }

        if (drawable != null) {

            if (Build.VERSION.SDK_INT >= 29) {
                if (select) {
                    drawable.setColorFilter(new BlendModeColorFilter(theme.getAccentColor(), BlendMode.SRC_IN));
                } else {
                    drawable.setColorFilter(new BlendModeColorFilter(theme.getTextColor(), BlendMode.SRC_IN));
                }
            } else {
                drawable.setColorFilter(filter);
            }

        }

        return drawable;

    }

    /**
     * Builds a tab whose icon starts tinted in the text colour; setTab replaces this filter
     * whenever the tab's selection changes.
     */
    private TabLayout.Tab getTabIcon(int icon) {
        Drawable drawable = ContextCompat.getDrawable(this, icon);
        drawable.setColorFilter(new PorterDuffColorFilter(theme.getTextColor(), MODE_ATOP));
        return tabLayout.newTab().setIcon(drawable);
    }

    /**
     * Recolours the tab's own icon in place: accent colour when selected, text colour otherwise.
     * API 29 and above use a BlendModeColorFilter; older versions use the PorterDuff filter built
     * here.
     */
    private void setTab(TabLayout.Tab tab, boolean select) {
        Drawable icon = tab.getIcon();
        PorterDuffColorFilter filter;
        if (select) {
            filter = new PorterDuffColorFilter(theme.getAccentColor(), MODE_IN);
        } else {
            filter = new PorterDuffColorFilter(theme.getTextColor(), MODE_IN);
        }
        if (icon != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (select) {
                    icon.setColorFilter(new BlendModeColorFilter(theme.getAccentColor(), BlendMode.SRC_IN));
                } else {
                    icon.setColorFilter(new BlendModeColorFilter(theme.getTextColor(), BlendMode.SRC_IN));
                }
            } else {
                icon.setColorFilter(filter);
            }
        }
    }

    /**
     * Tutorial callback anchored on the close button. Step 1 shows a target that can't be
     * dismissed by tapping outside it, and step 2 a cancelable one. Any other step shows an empty
     * title and text and is not cancelable.
     */
    @Override
    public void show(TapTargetView.Listener listener, int step) {

        String textTitle = "";
        String textDescription = "";
        boolean isCancelable = false;

        switch (step) {
            case 1:
                textTitle = getString(R.string.tutor_add_expenses_title_05);
                textDescription = getString(R.string.tutor_add_expenses_text_05);
                break;
            case 2:
                textTitle = getString(R.string.tutor_add_expenses_title_06);
                textDescription = getString(R.string.tutor_add_expenses_text_06);
                isCancelable = true;
                break;
        }

        TapTargetView.showFor(this,
                TapTarget.forView(actionButtonClose, textTitle, textDescription).outerCircleColor(R.color.tourBackground)
                        .targetCircleColor(R.color.tourCircle)
                        .textColor(R.color.tourTextColor)
                        .cancelable(isCancelable)
                        .drawShadow(true)
                        .tintTarget(false), listener);

    }

    /**
     * Shared handler for a page change. It moves the pager, stores the position for the next
     * visit, sets the title and rebinds the save button. A position outside 0 to 2 still moves the
     * pager and is stored, but the title and button keep their previous state.
     */
    private void updateTitle(int position) {

        viewPager.setCurrentItem(position);

        preferences.edit().putInt("pager_index", position).apply();

        switch (position) {
            case FRAGMENT_ADD_INCOME:
                textTitle.setText(R.string.title_add_income);
                // The lambda reads the field at click time, so a listener registered after this
                // call is still used.
                actionButtonSave.setOnClickListener(view -> saveIncome.save());
                break;
            case FRAGMENT_ADD_EXPENSE:
                textTitle.setText(R.string.title_add_expense);
                actionButtonSave.setOnClickListener(view -> saveExpense.save());
                break;
            case FRAGMENT_TRANSFER:
                textTitle.setText(R.string.title_transfer);
                actionButtonSave.setOnClickListener(view -> saveTransfer.save());
                break;
        }

    }

    /**
     * Supplies the pager's pages. getItemCount is the size of listFragments, which holds three
     * instances. createFragment builds a new fragment on each call, and any position other than 0
     * or 1 gives a transfer page.
     */
    static class AdapterViewPager extends FragmentStateAdapter {

        private final ArrayList<Fragment> listFragments = new ArrayList<>();

        private AdapterViewPager(@NonNull FragmentActivity fragmentActivity) {

            super(fragmentActivity);

            listFragments.add(new FragmentAddIncome());
            listFragments.add(new FragmentAddExpense());
            listFragments.add(new FragmentTransfer());

        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case FRAGMENT_ADD_INCOME:
                    return new FragmentAddIncome();
                case FRAGMENT_ADD_EXPENSE:
                    return new FragmentAddExpense();
                default:
                    return new FragmentTransfer();
            }
        }

        @Override
        public int getItemCount() {
            return listFragments.size();
        }

    }

    /**
     * Registers the income page's save action, replacing any earlier one; the two setters below do
     * the same for expense and transfer.
     */
    public void setSaveIncome(OnSaveListener listener) {
        this.saveIncome = listener;
    }

    public void setSaveExpense(OnSaveListener listener) {
        this.saveExpense = listener;
    }

    public void setSaveTransfer(OnSaveListener listener) {
        this.saveTransfer = listener;
    }

}
