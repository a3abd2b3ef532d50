/*
 * Maps one theme name, held in the public color field, to the colors, color resource ids and
 * drawables used across the app's screens, and applies them to views found by id. The constructor
 * reads the name from the store_values preferences under color_app, rewrites older names to the
 * current light_ or dark_ forms and saves the result back. Each getter compares the name against
 * the current names with exact equals and falls back to its own default when none matches. The set
 * methods look a view up in the root view given at construction, apply one or more getters and
 * return the view. A theme change goes through setNewTheme or update, after which the set methods
 * have to run again for views to show the new colors.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import mic.app.gastosdiarios.R;

public class Theme {

    /**
     * Source of resources, preferences and drawables for every lookup; getColor and getDP catch a
     * NullPointerException raised while using it and return fallback values instead of failing.
     */
    private final Context context;
    /**
     * Root that every set method taking only an id searches with findViewById; only the
     * setSelector overloads taking a Dialog or a View search elsewhere. setNewTheme and update
     * also invalidate it.
     */
    private final View view;
    /**
     * SRC_IN keeps the drawable's alpha and replaces its color, so a tinted shape keeps its
     * outline; setColorFilter uses it on devices below API 29.
     */
    private static final PorterDuff.Mode MODE_IN = PorterDuff.Mode.SRC_IN;
    /**
     * SRC_ATOP paints the filter color only over the drawable's existing pixels, keeping its
     * alpha; changeDrawableColor and setActionButton recolor icons with it.
     */
    private static final PorterDuff.Mode MODE_ATOP = PorterDuff.Mode.SRC_ATOP;

    /**
     * Stays null when the lookup in the constructor throws; setNewTheme and update read or write
     * through it, so they need that lookup to have succeeded.
     */
    private SharedPreferences preferences;
    /**
     * Current theme name. light_black is both the initial value and the fallback when color_app is
     * absent; because the field is public, a caller can overwrite it directly, which changes every
     * later getter result without touching the stored preference.
     */
    public String color = "light_black";

    /**
     * Loads the stored theme name and migrates older names; it styles nothing, so callers invoke
     * the set methods afterwards.
     */
    public Theme(Context context, View view) {
        this.view = view;
        this.context = context;
        // Tracks whether a legacy name was found, so the preference is rewritten only when the
        // stored value changed.
        boolean setNewPreference = false;

        try {

            // MODE_PRIVATE keeps the file private to the app; setNewTheme and update use the same
            // store_values file and color_app key, so all three must stay in step if either is
            // renamed.
            preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
            color = preferences.getString("color_app", "light_black");

        } catch (NullPointerException e) {

            // On this path color keeps its light_black default and preferences stays null.
            Log.e("THEME", "error: " + e.getMessage());

        }

        // Migration table: plain color names and gradient_ names become light_ themes, solid_
        // names become dark_ themes. No output name is also an input, so at most one block fires.
        // Example: a stored solid_blue becomes dark_blue and is saved back; a name in none of
        // these lists stays as it is and every getter then returns its default.
        if (color.equals("black")) {
            color = "light_black";
            setNewPreference = true;
        }
        if (color.equals("blue")) {
            color = "light_blue";
            setNewPreference = true;
        }
        if (color.equals("green")) {
            color = "light_green";
            setNewPreference = true;
        }
        if (color.equals("pink")) {
            color = "light_pink";
            setNewPreference = true;
        }
        if (color.equals("purple")) {
            color = "light_purple";
            setNewPreference = true;
        }
        if (color.equals("red")) {
            color = "light_red";
            setNewPreference = true;
        }
        if (color.equals("white")) {
            color = "light_white";
            setNewPreference = true;
        }
        if (color.equals("yellow")) {
            color = "light_yellow";
            setNewPreference = true;
        }
        // gradient_ variants collapse onto the same light_ theme as the plain names, e.g. both
        // gradient_pink and pink end as light_pink.
        if (color.equals("gradient_black")) {
            color = "light_black";
            setNewPreference = true;
        }
        if (color.equals("gradient_blue")) {
            color = "light_blue";
            setNewPreference = true;
        }
        if (color.equals("gradient_green")) {
            color = "light_green";
            setNewPreference = true;
        }
        if (color.equals("gradient_pink")) {
            color = "light_pink";
            setNewPreference = true;
        }
        if (color.equals("gradient_purple")) {
            color = "light_purple";
            setNewPreference = true;
        }
        if (color.equals("gradient_red")) {
            color = "light_red";
            setNewPreference = true;
        }
        if (color.equals("gradient_white")) {
            color = "light_white";
            setNewPreference = true;
        }
        if (color.equals("gradient_yellow")) {
            color = "light_yellow";
            setNewPreference = true;
        }
        // solid_ names are the only inputs that lead to dark_ themes.
        if (color.equals("solid_black")) {
            color = "dark_black";
            setNewPreference = true;
        }
        if (color.equals("solid_blue")) {
            color = "dark_blue";
            setNewPreference = true;
        }
        if (color.equals("solid_green")) {
            color = "dark_green";
            setNewPreference = true;
        }
        if (color.equals("solid_pink")) {
            color = "dark_pink";
            setNewPreference = true;
        }
        if (color.equals("solid_purple")) {
            color = "dark_purple";
            setNewPreference = true;
        }
        if (color.equals("solid_red")) {
            color = "dark_red";
            setNewPreference = true;
        }
        if (color.equals("solid_white")) {
            color = "dark_white";
            setNewPreference = true;
        }
        if (color.equals("solid_yellow")) {
            color = "dark_yellow";
            setNewPreference = true;
        }

        // apply() queues the write and returns without waiting for disk; the migrated name is
        // already in color, so this instance uses it at once and the next construction reads it
        // from the store.
        if (setNewPreference) {
            preferences.edit().putString("color_app", color).apply();
        }


    }

    /**
     * Calculator result and delete icon color: grey_900 for every light_ theme, grey_300 for every
     * dark_ theme, grey_50 for any other name.
     */
    private int getCalculatorTextColor() {

        // Every check is an exact equals and the names are mutually exclusive, so at most one line
        // assigns; the order of lines does not matter and the first assignment is only the
        // fallback. The getters below follow the same pattern.
        int color = R.color.grey_50;
        if (this.color.equals("light_black")) color = R.color.grey_900;
        if (this.color.equals("light_blue")) color = R.color.grey_900;
        if (this.color.equals("light_green")) color = R.color.grey_900;
        if (this.color.equals("light_pink")) color = R.color.grey_900;
        if (this.color.equals("light_purple")) color = R.color.grey_900;
        if (this.color.equals("light_red")) color = R.color.grey_900;
        if (this.color.equals("light_white")) color = R.color.grey_900;
        if (this.color.equals("light_yellow")) color = R.color.grey_900;
        if (this.color.equals("dark_black")) color = R.color.grey_300;
        if (this.color.equals("dark_blue")) color = R.color.grey_300;
        if (this.color.equals("dark_green")) color = R.color.grey_300;
        if (this.color.equals("dark_pink")) color = R.color.grey_300;
        if (this.color.equals("dark_purple")) color = R.color.grey_300;
        if (this.color.equals("dark_red")) color = R.color.grey_300;
        if (this.color.equals("dark_white")) color = R.color.grey_300;
        if (this.color.equals("dark_yellow")) color = R.color.grey_300;
        return getColor(color);
    }

    /**
     * Loads the drawable through ContextCompat, which chooses the right loading call for the
     * running API level; used by getDialogBackgroundDrawable and getNavigationDrawable.
     */
    private Drawable getDrawable(int resource) {

        return ContextCompat.getDrawable(context   , resource);

    }

    /**
     * Color that changeDrawableTint multiplies into drawables: 900 shades of the hue for light
     * themes, 500 shades for dark ones, white for light_black, light_white and dark_black,
     * grey_500 for dark_white and grey_100 for any other name.
     */
    private int getDrawableColor() {

        int color = R.color.grey_100;
        if (this.color.equals("light_black")) color = R.color.white;
        if (this.color.equals("light_blue")) color = R.color.blue_900;
        if (this.color.equals("light_green")) color = R.color.green_900;
        if (this.color.equals("light_pink")) color = R.color.pink_900;
        if (this.color.equals("light_purple")) color = R.color.purple_900;
        if (this.color.equals("light_red")) color = R.color.red_900;
        if (this.color.equals("light_white")) color = R.color.white;
        if (this.color.equals("light_yellow")) color = R.color.yellow_900;
        if (this.color.equals("dark_black")) color = R.color.white;
        if (this.color.equals("dark_blue")) color = R.color.blue_500;
        if (this.color.equals("dark_green")) color = R.color.green_500;
        if (this.color.equals("dark_pink")) color = R.color.pink_500;
        if (this.color.equals("dark_purple")) color = R.color.purple_500;
        if (this.color.equals("dark_red")) color = R.color.red_500;
        if (this.color.equals("dark_white")) color = R.color.grey_500;
        if (this.color.equals("dark_yellow")) color = R.color.yellow_500;
        return getColor(color);

    }

    /**
     * Color screened onto the drawer image by setImageDrawer. Both black themes use blue_900,
     * light_white uses blue_500 and dark_white grey_500; the other themes use the 900 shade of
     * their own hue, and an unknown name gives white.
     */
    private int getDrawerImageColor() {

        int color = R.color.white;
        if (this.color.equals("light_black")) color = R.color.blue_900;
        if (this.color.equals("light_blue")) color = R.color.blue_900;
        if (this.color.equals("light_green")) color = R.color.green_900;
        if (this.color.equals("light_pink")) color = R.color.pink_900;
        if (this.color.equals("light_purple")) color = R.color.purple_900;
        if (this.color.equals("light_red")) color = R.color.red_900;
        if (this.color.equals("light_white")) color = R.color.blue_500;
        if (this.color.equals("light_yellow")) color = R.color.yellow_900;
        if (this.color.equals("dark_black")) color = R.color.blue_900;
        if (this.color.equals("dark_blue")) color = R.color.blue_900;
        if (this.color.equals("dark_green")) color = R.color.green_900;
        if (this.color.equals("dark_pink")) color = R.color.pink_900;
        if (this.color.equals("dark_purple")) color = R.color.purple_900;
        if (this.color.equals("dark_red")) color = R.color.red_900;
        if (this.color.equals("dark_white")) color = R.color.grey_500;
        if (this.color.equals("dark_yellow")) color = R.color.yellow_900;
        return getColor(color);

    }

    /**
     * Picks a progress bar drawable from a band name and the theme name passed in, which shadows
     * the field. Any theme name containing dark selects the dark set; a band other than green,
     * yellow, orange or red keeps progressbar_dark_blue even for light themes. Example: band
     * orange with light_pink gives progressbar_light_orange.
     */
    private int getProgressBarResource(String value, String color) {

        int resource = R.drawable.progressbar_dark_blue;
        if (color.contains("dark")) {

            if (value.equals("green")) resource = R.drawable.progressbar_dark_green;
            if (value.equals("yellow")) resource = R.drawable.progressbar_dark_yellow;
            if (value.equals("orange")) resource = R.drawable.progressbar_dark_orange;
            if (value.equals("red")) resource = R.drawable.progressbar_dark_red;

        } else {

            if (value.equals("green")) resource = R.drawable.progressbar_light_green;
            if (value.equals("yellow")) resource = R.drawable.progressbar_light_yellow;
            if (value.equals("orange")) resource = R.drawable.progressbar_light_orange;
            if (value.equals("red")) resource = R.drawable.progressbar_light_red;

        }

        return resource;

    }

    /**
     * The numberpicker_input id belongs to the platform layout, so it is resolved from the system
     * Resources in the android package rather than from the app's R class; the text field found
     * inside the picker gets the given color.
     */
    private void setNumberPickerTextColor(View view, int color, Resources system) {

        TextView itemView = view.findViewById(system.getIdentifier("numberpicker_input", "id", "android"));
        itemView.setTextColor(color);

    }

    /**
     * The filter goes onto the view's current drawable, which is then put back into the view; the
     * view has to hold an image, since getDrawable returns null when none is set.
     */
    public void changeDrawableColor(ImageView view, int color) {

        Drawable drawable = view.getDrawable();
        drawable.setColorFilter(new PorterDuffColorFilter(color, MODE_ATOP));
        view.setImageDrawable(drawable);

    }

    /**
     * MULTIPLY scales each channel of the drawable by the theme drawable color, so white areas
     * take on that color and black areas stay black. The drawable passed in is changed and
     * returned.
     */
    public Drawable changeDrawableTint(Drawable drawable) {

        drawable.setColorFilter(new PorterDuffColorFilter(getDrawableColor(), PorterDuff.Mode.MULTIPLY));
        return drawable;

    }

    /**
     * Returns a color resource id, not a color. The accent is a contrasting hue rather than the
     * theme's own: light_blue gets red_500 and light_green orange_500, while dark themes use a 900
     * shade, so dark_green gets yellow_900. Any other name gives blue_100.
     */
    public int getAccentBackgroundResource() {

        int resource = R.color.blue_100;
        if (color.equals("light_black")) resource = R.color.blue_500;
        if (color.equals("light_blue")) resource = R.color.red_500;
        if (color.equals("light_green")) resource = R.color.orange_500;
        if (color.equals("light_pink")) resource = R.color.purple_500;
        if (color.equals("light_purple")) resource = R.color.pink_500;
        if (color.equals("light_red")) resource = R.color.blue_500;
        if (color.equals("light_white")) resource = R.color.blue_500;
        if (color.equals("light_yellow")) resource = R.color.red_500;
        if (color.equals("dark_black")) resource = R.color.blue_900;
        if (color.equals("dark_blue")) resource = R.color.red_900;
        if (color.equals("dark_green")) resource = R.color.yellow_900;
        if (color.equals("dark_pink")) resource = R.color.purple_900;
        if (color.equals("dark_purple")) resource = R.color.pink_900;
        if (color.equals("dark_red")) resource = R.color.blue_900;
        if (color.equals("dark_white")) resource = R.color.blue_900;
        if (color.equals("dark_yellow")) resource = R.color.red_900;
        return resource;

    }

    /**
     * Resolves the accent id straight through Resources, without the NullPointerException fallback
     * of getColor; setTabLayout uses it for the tab indicator.
     */
    public int getAccentColor() {

        return context.getResources().getColor(getAccentBackgroundResource());

    }

    /**
     * Accent for text and for tinting input backgrounds. Both versions of a hue share the same 500
     * shade here, e.g. both pink themes give red_500 and both green themes yellow_500; any other
     * name gives white.
     */
    public int getAccentTextColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.blue_500;
        if (color.equals("light_blue")) resource = R.color.red_500;
        if (color.equals("light_green")) resource = R.color.yellow_500;
        if (color.equals("light_pink")) resource = R.color.red_500;
        if (color.equals("light_purple")) resource = R.color.red_500;
        if (color.equals("light_red")) resource = R.color.blue_500;
        if (color.equals("light_white")) resource = R.color.blue_500;
        if (color.equals("light_yellow")) resource = R.color.red_500;
        if (color.equals("dark_black")) resource = R.color.blue_500;
        if (color.equals("dark_blue")) resource = R.color.red_500;
        if (color.equals("dark_green")) resource = R.color.yellow_500;
        if (color.equals("dark_pink")) resource = R.color.red_500;
        if (color.equals("dark_purple")) resource = R.color.red_500;
        if (color.equals("dark_red")) resource = R.color.blue_500;
        if (color.equals("dark_white")) resource = R.color.blue_500;
        if (color.equals("dark_yellow")) resource = R.color.red_500;
        return getColor(resource);

    }

    /**
     * Resolved ARGB form of getBackgroundResource for code that needs a color value rather than an
     * id; like getAccentColor it has no fallback.
     */
    public int getBackgroundColor() {

        return context.getResources().getColor(getBackgroundResource());

    }

    /**
     * Screen background id: pale 200 shades for light themes, with white for light_black and
     * light_blue_200 for light_white, and grey_900 for every dark theme; any other name gives
     * grey_100.
     */
    public int getBackgroundResource() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.white;
        if (color.equals("light_blue")) resource = R.color.blue_200;
        if (color.equals("light_green")) resource = R.color.green_200;
        if (color.equals("light_pink")) resource = R.color.pink_200;
        if (color.equals("light_purple")) resource = R.color.purple_200;
        if (color.equals("light_red")) resource = R.color.red_200;
        if (color.equals("light_white")) resource = R.color.light_blue_200;
        if (color.equals("light_yellow")) resource = R.color.yellow_200;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.grey_900;
        if (color.equals("dark_green")) resource = R.color.grey_900;
        if (color.equals("dark_pink")) resource = R.color.grey_900;
        if (color.equals("dark_purple")) resource = R.color.grey_900;
        if (color.equals("dark_red")) resource = R.color.grey_900;
        if (color.equals("dark_white")) resource = R.color.grey_900;
        if (color.equals("dark_yellow")) resource = R.color.grey_900;
        return resource;

    }

    /**
     * Outlined button drawable in the accent hue, the same for the light and dark version of each
     * theme; light_green pairs with yellow here, whereas getAccentBackgroundResource gives it
     * orange. Any other name gives button_border_black.
     */
    public int getButtonBorderResource() {

        int resource = R.drawable.button_border_black;
        if (color.equals("light_black")) resource = R.drawable.button_border_blue;
        if (color.equals("light_blue")) resource = R.drawable.button_border_red;
        if (color.equals("light_green")) resource = R.drawable.button_border_yellow;
        if (color.equals("light_pink")) resource = R.drawable.button_border_purple;
        if (color.equals("light_purple")) resource = R.drawable.button_border_pink;
        if (color.equals("light_red")) resource = R.drawable.button_border_blue;
        if (color.equals("light_white")) resource = R.drawable.button_border_blue;
        if (color.equals("light_yellow")) resource = R.drawable.button_border_red;
        if (color.equals("dark_black")) resource = R.drawable.button_border_blue;
        if (color.equals("dark_blue")) resource = R.drawable.button_border_red;
        if (color.equals("dark_green")) resource = R.drawable.button_border_yellow;
        if (color.equals("dark_pink")) resource = R.drawable.button_border_purple;
        if (color.equals("dark_purple")) resource = R.drawable.button_border_pink;
        if (color.equals("dark_red")) resource = R.drawable.button_border_blue;
        if (color.equals("dark_white")) resource = R.drawable.button_border_blue;
        if (color.equals("dark_yellow")) resource = R.drawable.button_border_red;
        return resource;

    }

    /**
     * Filled counterpart of getButtonBorderResource with the same hue per theme; setButtonSave
     * uses it for the filled save button. Any other name gives the outlined button_border_black.
     */
    public int getButtonFilledResource() {

        int resource = R.drawable.button_border_black;
        if (color.equals("light_black")) resource = R.drawable.button_filled_blue;
        if (color.equals("light_blue")) resource = R.drawable.button_filled_red;
        if (color.equals("light_green")) resource = R.drawable.button_filled_yellow;
        if (color.equals("light_pink")) resource = R.drawable.button_filled_purple;
        if (color.equals("light_purple")) resource = R.drawable.button_filled_pink;
        if (color.equals("light_red")) resource = R.drawable.button_filled_blue;
        if (color.equals("light_white")) resource = R.drawable.button_filled_blue;
        if (color.equals("light_yellow")) resource = R.drawable.button_filled_red;
        if (color.equals("dark_black")) resource = R.drawable.button_filled_blue;
        if (color.equals("dark_blue")) resource = R.drawable.button_filled_red;
        if (color.equals("dark_green")) resource = R.drawable.button_filled_yellow;
        if (color.equals("dark_pink")) resource = R.drawable.button_filled_purple;
        if (color.equals("dark_purple")) resource = R.drawable.button_filled_pink;
        if (color.equals("dark_red")) resource = R.drawable.button_filled_blue;
        if (color.equals("dark_white")) resource = R.drawable.button_filled_blue;
        if (color.equals("dark_yellow")) resource = R.drawable.button_filled_red;
        return resource;

    }

    /**
     * Mostly follows the theme's own hue, e.g. light_green gives border_green and dark_purple
     * filled_purple, except light_black and light_blue, which take blue and red. Light themes get
     * outlined drawables and dark themes filled ones, with both white themes mapped to grey.
     * setButton and setImageButton use it.
     */
    public int getButtonResource() {

        int resource = R.drawable.button_border_black;
        if (color.equals("light_black")) resource = R.drawable.button_border_blue;
        if (color.equals("light_blue")) resource = R.drawable.button_border_red;
        if (color.equals("light_green")) resource = R.drawable.button_border_green;
        if (color.equals("light_pink")) resource = R.drawable.button_border_pink;
        if (color.equals("light_purple")) resource = R.drawable.button_border_purple;
        if (color.equals("light_red")) resource = R.drawable.button_border_red;
        if (color.equals("light_white")) resource = R.drawable.button_border_grey;
        if (color.equals("light_yellow")) resource = R.drawable.button_border_yellow;
        if (color.equals("dark_black")) resource = R.drawable.button_filled_black;
        if (color.equals("dark_blue")) resource = R.drawable.button_filled_blue;
        if (color.equals("dark_green")) resource = R.drawable.button_filled_green;
        if (color.equals("dark_pink")) resource = R.drawable.button_filled_pink;
        if (color.equals("dark_purple")) resource = R.drawable.button_filled_purple;
        if (color.equals("dark_red")) resource = R.drawable.button_filled_red;
        if (color.equals("dark_white")) resource = R.drawable.button_filled_grey;
        if (color.equals("dark_yellow")) resource = R.drawable.button_filled_yellow;
        return resource;

    }

    /**
     * Returns a color resource id, not a resolved color: the 300 shade of the hue for light themes
     * and the 600 shade for dark ones, with both black and both white themes using grey.
     */
    public int getButtonResourceColor() {

        int resource = R.drawable.button_light_black;
        if (color.equals("light_black")) resource = R.color.grey_300;
        if (color.equals("light_blue")) resource = R.color.blue_300;
        if (color.equals("light_green")) resource = R.color.green_300;
        if (color.equals("light_pink")) resource = R.color.pink_300;
        if (color.equals("light_purple")) resource = R.color.purple_300;
        if (color.equals("light_red")) resource = R.color.red_300;
        if (color.equals("light_white")) resource = R.color.grey_300;
        if (color.equals("light_yellow")) resource = R.color.yellow_300;
        if (color.equals("dark_black")) resource = R.color.grey_600;
        if (color.equals("dark_blue")) resource = R.color.blue_600;
        if (color.equals("dark_green")) resource = R.color.green_600;
        if (color.equals("dark_pink")) resource = R.color.pink_600;
        if (color.equals("dark_purple")) resource = R.color.purple_600;
        if (color.equals("dark_red")) resource = R.color.red_600;
        if (color.equals("dark_white")) resource = R.color.grey_600;
        if (color.equals("dark_yellow")) resource = R.color.yellow_600;
        return resource;

    }

    /**
     * Button label color matched to getButtonResource: 900 shades on light themes and 300 shades
     * on dark ones; light_black pairs blue_900 text with its blue border, and light_blue pairs
     * red_900 with its red border. dark_white gets white.
     */
    public int getButtonTextColor() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.blue_900;
        if (color.equals("light_blue")) resource = R.color.red_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.grey_600;
        if (color.equals("light_yellow")) resource = R.color.yellow_900;
        if (color.equals("dark_black")) resource = R.color.grey_300;
        if (color.equals("dark_blue")) resource = R.color.blue_300;
        if (color.equals("dark_green")) resource = R.color.green_300;
        if (color.equals("dark_pink")) resource = R.color.pink_300;
        if (color.equals("dark_purple")) resource = R.color.purple_300;
        if (color.equals("dark_red")) resource = R.color.red_300;
        if (color.equals("dark_white")) resource = R.color.white;
        if (color.equals("dark_yellow")) resource = R.color.yellow_300;
        return getColor(resource);

    }

    /**
     * Oval drawable for the selected calendar day in the accent hue; light themes use the
     * oval_light_ set and dark themes the oval_dark_ set, except dark_white, which uses
     * oval_light_blue. Any other name gives cell_focused_black.
     */
    public int getCalendarFocusedDay(){

        int resource = R.drawable.cell_focused_black;
        if(color.equals("light_black")) resource = R.drawable.oval_light_blue;
        if(color.equals("light_blue")) resource = R.drawable.oval_light_red;
        if(color.equals("light_green")) resource = R.drawable.oval_light_yellow;
        if(color.equals("light_pink")) resource = R.drawable.oval_light_red;
        if(color.equals("light_purple")) resource = R.drawable.oval_light_red;
        if(color.equals("light_red")) resource = R.drawable.oval_light_blue;
        if(color.equals("light_white")) resource = R.drawable.oval_light_blue;
        if(color.equals("light_yellow")) resource = R.drawable.oval_light_red;
        if(color.equals("dark_black")) resource = R.drawable.oval_dark_blue;
        if(color.equals("dark_blue")) resource = R.drawable.oval_dark_red;
        if(color.equals("dark_green")) resource = R.drawable.oval_dark_yellow;
        if(color.equals("dark_pink")) resource = R.drawable.oval_dark_red;
        if(color.equals("dark_purple")) resource = R.drawable.oval_dark_red;
        if(color.equals("dark_red")) resource = R.drawable.oval_dark_blue;
        if(color.equals("dark_white")) resource = R.drawable.oval_light_blue;
        if(color.equals("dark_yellow")) resource = R.drawable.oval_dark_red;

        return resource;

    }

    /**
     * Tinted card color: 50 shades for light themes, 400 or 500 shades for dark ones and
     * blue_grey_500 for dark_white. setCardView applies getCardviewBackgroundColor2 instead.
     */
    public int getCardviewBackgroundColor() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.white;
        if (color.equals("light_blue")) resource = R.color.blue_50;
        if (color.equals("light_green")) resource = R.color.green_50;
        if (color.equals("light_pink")) resource = R.color.pink_50;
        if (color.equals("light_purple")) resource = R.color.purple_50;
        if (color.equals("light_red")) resource = R.color.red_50;
        if (color.equals("light_white")) resource = R.color.white;
        if (color.equals("light_yellow")) resource = R.color.yellow_50;
        if (color.equals("dark_black")) resource = R.color.grey_500;
        if (color.equals("dark_blue")) resource = R.color.blue_500;
        if (color.equals("dark_green")) resource = R.color.green_500;
        if (color.equals("dark_pink")) resource = R.color.pink_400;
        if (color.equals("dark_purple")) resource = R.color.purple_400;
        if (color.equals("dark_red")) resource = R.color.red_400;
        if (color.equals("dark_white")) resource = R.color.blue_grey_500;
        if (color.equals("dark_yellow")) resource = R.color.yellow_500;
        return getColor(resource);

    }

    /**
     * Same light values as getCardviewBackgroundColor, but every dark theme shares grey_800, so
     * dark-theme cards stay neutral and one step lighter than the grey_900 dark background.
     */
    public int getCardviewBackgroundColor2() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.white;
        if (color.equals("light_blue")) resource = R.color.blue_50;
        if (color.equals("light_green")) resource = R.color.green_50;
        if (color.equals("light_pink")) resource = R.color.pink_50;
        if (color.equals("light_purple")) resource = R.color.purple_50;
        if (color.equals("light_red")) resource = R.color.red_50;
        if (color.equals("light_white")) resource = R.color.white;
        if (color.equals("light_yellow")) resource = R.color.yellow_50;
        if (color.equals("dark_black")) resource = R.color.grey_800;
        if (color.equals("dark_blue")) resource = R.color.grey_800;
        if (color.equals("dark_green")) resource = R.color.grey_800;
        if (color.equals("dark_pink")) resource = R.color.grey_800;
        if (color.equals("dark_purple")) resource = R.color.grey_800;
        if (color.equals("dark_red")) resource = R.color.grey_800;
        if (color.equals("dark_white")) resource = R.color.grey_800;
        if (color.equals("dark_yellow")) resource = R.color.grey_800;
        return getColor(resource);

    }

    /**
     * Dark grey body text for every listed theme; only dark_green, dark_pink and dark_purple step
     * down to grey_900. White appears only for a name outside the list.
     */
    public int getCardviewTextColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_800;
        if (color.equals("light_blue")) resource = R.color.grey_800;
        if (color.equals("light_green")) resource = R.color.grey_800;
        if (color.equals("light_pink")) resource = R.color.grey_800;
        if (color.equals("light_purple")) resource = R.color.grey_800;
        if (color.equals("light_red")) resource = R.color.grey_800;
        if (color.equals("light_white")) resource = R.color.grey_800;
        if (color.equals("light_yellow")) resource = R.color.grey_800;
        if (color.equals("dark_black")) resource = R.color.grey_800;
        if (color.equals("dark_blue")) resource = R.color.grey_800;
        if (color.equals("dark_green")) resource = R.color.grey_900;
        if (color.equals("dark_pink")) resource = R.color.grey_900;
        if (color.equals("dark_purple")) resource = R.color.grey_900;
        if (color.equals("dark_red")) resource = R.color.grey_800;
        if (color.equals("dark_white")) resource = R.color.grey_800;
        if (color.equals("dark_yellow")) resource = R.color.grey_800;
        return getColor(resource);

    }

    /**
     * Light themes title cards in the 900 shade of their hue, with grey_900 for light_black and
     * grey_600 for light_white; every dark theme uses grey_900, and any other name gives white.
     */
    public int getCardviewTitleColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_900;
        if (color.equals("light_blue")) resource = R.color.blue_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.grey_600;
        if (color.equals("light_yellow")) resource = R.color.yellow_900;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.grey_900;
        if (color.equals("dark_green")) resource = R.color.grey_900;
        if (color.equals("dark_pink")) resource = R.color.grey_900;
        if (color.equals("dark_purple")) resource = R.color.grey_900;
        if (color.equals("dark_red")) resource = R.color.grey_900;
        if (color.equals("dark_white")) resource = R.color.grey_900;
        if (color.equals("dark_yellow")) resource = R.color.grey_900;
        return getColor(resource);

    }

    /**
     * Only light themes are listed, each with its gradient cell; every dark theme, like any other
     * name, falls through to cell_dark_black.
     */
    public int getCellBalanceResource() {

        int resource = R.drawable.cell_dark_black;
        if (color.equals("light_black")) resource = R.drawable.cell_gradient_light_black;
        if (color.equals("light_blue")) resource = R.drawable.cell_gradient_light_blue;
        if (color.equals("light_green")) resource = R.drawable.cell_gradient_light_green;
        if (color.equals("light_pink")) resource = R.drawable.cell_gradient_light_pink;
        if (color.equals("light_purple")) resource = R.drawable.cell_gradient_light_purple;
        if (color.equals("light_red")) resource = R.drawable.cell_gradient_light_red;
        if (color.equals("light_white")) resource = R.drawable.cell_gradient_light_white;
        if (color.equals("light_yellow")) resource = R.drawable.cell_gradient_light_yellow;
        return resource;

    }

    /**
     * Light themes get a cell_focused_ drawable of their own hue; all eight dark themes share
     * cell_focused. Any other name leaves 0, and setBackgroundResource(0) removes a view's
     * background.
     */
    public int getCellFocusedResource() {

        int resource = 0;
        if (color.equals("light_black")) resource = R.drawable.cell_focused_black;
        if (color.equals("light_blue")) resource = R.drawable.cell_focused_blue;
        if (color.equals("light_green")) resource = R.drawable.cell_focused_green;
        if (color.equals("light_pink")) resource = R.drawable.cell_focused_pink;
        if (color.equals("light_purple")) resource = R.drawable.cell_focused_purple;
        if (color.equals("light_red")) resource = R.drawable.cell_focused_red;
        if (color.equals("light_white")) resource = R.drawable.cell_focused_white;
        if (color.equals("light_yellow")) resource = R.drawable.cell_focused_yellow;
        if (color.equals("dark_black")) resource = R.drawable.cell_focused;
        if (color.equals("dark_blue")) resource = R.drawable.cell_focused;
        if (color.equals("dark_green")) resource = R.drawable.cell_focused;
        if (color.equals("dark_pink")) resource = R.drawable.cell_focused;
        if (color.equals("dark_purple")) resource = R.drawable.cell_focused;
        if (color.equals("dark_red")) resource = R.drawable.cell_focused;
        if (color.equals("dark_white")) resource = R.drawable.cell_focused;
        if (color.equals("dark_yellow")) resource = R.drawable.cell_focused;
        return resource;

    }

    /**
     * Regular cell drawable, also the background of calculator digit keys. light_black uses
     * cell_light_white and dark_black cell_dark_grey; any other name gives cell_light_black.
     */
    public int getCellNormalResource() {

        int resource = R.drawable.cell_light_black;
        if (color.equals("light_black")) resource = R.drawable.cell_light_white;
        if (color.equals("light_blue")) resource = R.drawable.cell_light_blue;
        if (color.equals("light_green")) resource = R.drawable.cell_light_green;
        if (color.equals("light_pink")) resource = R.drawable.cell_light_pink;
        if (color.equals("light_purple")) resource = R.drawable.cell_light_purple;
        if (color.equals("light_red")) resource = R.drawable.cell_light_red;
        if (color.equals("light_white")) resource = R.drawable.cell_light_white;
        if (color.equals("light_yellow")) resource = R.drawable.cell_light_yellow;
        if (color.equals("dark_black")) resource = R.drawable.cell_dark_grey;
        if (color.equals("dark_blue")) resource = R.drawable.cell_dark_blue;
        if (color.equals("dark_green")) resource = R.drawable.cell_dark_green;
        if (color.equals("dark_pink")) resource = R.drawable.cell_dark_purple;
        if (color.equals("dark_purple")) resource = R.drawable.cell_dark_pink;
        if (color.equals("dark_red")) resource = R.drawable.cell_dark_red;
        if (color.equals("dark_white")) resource = R.drawable.cell_dark_white;
        if (color.equals("dark_yellow")) resource = R.drawable.cell_dark_yellow;
        return resource;

    }

    /**
     * Emphasized cell for Sundays and calculator operators: a dark cell of the theme hue for most
     * light themes, cell_light_blue for light_black and light_white, and cell_dark_black for every
     * dark theme. Any other name gives 0, which removes the background when applied.
     */
    public int getCellSundayResource() {

        int resource = 0;
        if (color.equals("light_black")) resource = R.drawable.cell_light_blue;
        if (color.equals("light_blue")) resource = R.drawable.cell_dark_blue;
        if (color.equals("light_green")) resource = R.drawable.cell_dark_green;
        if (color.equals("light_pink")) resource = R.drawable.cell_dark_pink;
        if (color.equals("light_purple")) resource = R.drawable.cell_dark_purple;
        if (color.equals("light_red")) resource = R.drawable.cell_dark_red;
        if (color.equals("light_white")) resource = R.drawable.cell_light_blue;
        if (color.equals("light_yellow")) resource = R.drawable.cell_dark_yellow;
        if (color.equals("dark_black")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_blue")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_green")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_pink")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_purple")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_red")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_white")) resource = R.drawable.cell_dark_black;
        if (color.equals("dark_yellow")) resource = R.drawable.cell_dark_black;
        return resource;

    }

    /**
     * Text paired with getCellSundayResource: grey_900 on light themes and grey_100 on dark ones,
     * except dark_white at grey_500; any other name gives grey_50.
     */
    public int getCellSundayTextColor() {

        int resource = R.color.grey_50;
        if (color.equals("light_black")) resource = R.color.grey_900;
        if (color.equals("light_blue")) resource = R.color.grey_900;
        if (color.equals("light_green")) resource = R.color.grey_900;
        if (color.equals("light_pink")) resource = R.color.grey_900;
        if (color.equals("light_purple")) resource = R.color.grey_900;
        if (color.equals("light_red")) resource = R.color.grey_900;
        if (color.equals("light_white")) resource = R.color.grey_900;
        if (color.equals("light_yellow")) resource = R.color.grey_900;
        if (color.equals("dark_black")) resource = R.color.grey_100;
        if (color.equals("dark_blue")) resource = R.color.grey_100;
        if (color.equals("dark_green")) resource = R.color.grey_100;
        if (color.equals("dark_pink")) resource = R.color.grey_100;
        if (color.equals("dark_purple")) resource = R.color.grey_100;
        if (color.equals("dark_red")) resource = R.color.grey_100;
        if (color.equals("dark_white")) resource = R.color.grey_500;
        if (color.equals("dark_yellow")) resource = R.color.grey_100;
        return getColor(resource);

    }

    /**
     * Resolves a color resource id to an ARGB int; the parameter shadows the theme name field. On
     * a NullPointerException it returns -1, which as ARGB is 0xFFFFFFFF, opaque white. Other
     * exceptions, such as Resources.NotFoundException for an id that does not exist, propagate.
     */
    public int getColor(int color) {

        try {

            return context.getResources().getColor(color);

        } catch (NullPointerException e) {

            return -1;

        }

    }

    /**
     * Expense amounts use red_900 on light themes and the lighter red_400 when the name starts
     * with dark, so they stay readable on the grey_900 background.
     */
    public int getColorExpense() {

        int color = context.getResources().getColor(R.color.red_900);
        if (this.color.startsWith("dark")) color = context.getResources().getColor(R.color.red_400);
        return color;

    }

    /**
     * Income counterpart of getColorExpense: green_900 on light themes, green_400 when the name
     * starts with dark.
     */
    public int getColorIncome() {

        int color = context.getResources().getColor(R.color.green_900);
        if (this.color.startsWith("dark")) color = context.getResources().getColor(R.color.green_400);
        return color;

    }

    /**
     * Converts dp to pixels by multiplying by display density and truncating toward zero: 5 dp at
     * density 2.75 gives 13.75, returned as 13. If reading the density throws a
     * NullPointerException, 10 is returned whatever the input.
     */
    public int getDP(int value) {

        float density;
        try {
            density = context.getResources().getDisplayMetrics().density;
        } catch (NullPointerException e) {
            return 10;
        }
        int px = (int) (value * density);
        return px;

    }

    /**
     * Dialog background for the three setDialog*Layout methods; each theme has its own dialog_
     * drawable except dark_white, which reuses dialog_dark_black.
     */
    public Drawable getDialogBackgroundDrawable() {

        int resource = 0;
        if (color.equals("light_black")) resource = R.drawable.dialog_light_black;
        if (color.equals("light_blue")) resource = R.drawable.dialog_light_blue;
        if (color.equals("light_green")) resource = R.drawable.dialog_light_green;
        if (color.equals("light_pink")) resource = R.drawable.dialog_light_pink;
        if (color.equals("light_purple")) resource = R.drawable.dialog_light_purple;
        if (color.equals("light_red")) resource = R.drawable.dialog_light_red;
        if (color.equals("light_white")) resource = R.drawable.dialog_light_white;
        if (color.equals("light_yellow")) resource = R.drawable.dialog_light_yellow;
        if (color.equals("dark_black")) resource = R.drawable.dialog_dark_black;
        if (color.equals("dark_blue")) resource = R.drawable.dialog_dark_blue;
        if (color.equals("dark_green")) resource = R.drawable.dialog_dark_green;
        if (color.equals("dark_pink")) resource = R.drawable.dialog_dark_pink;
        if (color.equals("dark_purple")) resource = R.drawable.dialog_dark_purple;
        if (color.equals("dark_red")) resource = R.drawable.dialog_dark_red;
        if (color.equals("dark_white")) resource = R.drawable.dialog_dark_black;
        if (color.equals("dark_yellow")) resource = R.drawable.dialog_dark_yellow;
        return getDrawable(resource);

    }

    /**
     * Drawer background id: 200 shades for light themes, with white for light_black and grey_200
     * for light_white, 900 shades for dark themes and grey_500 for dark_white; any other name
     * gives grey_700.
     */
    public int getDrawerBackgroundResource() {

        int resource = R.color.grey_700;
        if (color.equals("light_black")) resource = R.color.white;
        if (color.equals("light_blue")) resource = R.color.blue_200;
        if (color.equals("light_green")) resource = R.color.green_200;
        if (color.equals("light_pink")) resource = R.color.pink_200;
        if (color.equals("light_purple")) resource = R.color.purple_200;
        if (color.equals("light_red")) resource = R.color.red_200;
        if (color.equals("light_white")) resource = R.color.grey_200;
        if (color.equals("light_yellow")) resource = R.color.yellow_200;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.blue_900;
        if (color.equals("dark_green")) resource = R.color.green_900;
        if (color.equals("dark_pink")) resource = R.color.pink_900;
        if (color.equals("dark_purple")) resource = R.color.purple_900;
        if (color.equals("dark_red")) resource = R.color.red_900;
        if (color.equals("dark_white")) resource = R.color.grey_500;
        if (color.equals("dark_yellow")) resource = R.color.yellow_900;
        return resource;

    }

    /**
     * Drawer divider one step from the drawer background: 300 shades for most light themes, 500
     * for light_white and light_yellow, and 700 for dark themes; any other name gives grey_900.
     */
    public int getDrawerDividerColor() {

        int resource = R.color.grey_900;
        if (color.equals("light_black")) resource = R.color.grey_300;
        if (color.equals("light_blue")) resource = R.color.blue_300;
        if (color.equals("light_green")) resource = R.color.green_300;
        if (color.equals("light_pink")) resource = R.color.pink_300;
        if (color.equals("light_purple")) resource = R.color.purple_300;
        if (color.equals("light_red")) resource = R.color.red_300;
        if (color.equals("light_white")) resource = R.color.grey_500;
        if (color.equals("light_yellow")) resource = R.color.yellow_500;
        if (color.equals("dark_black")) resource = R.color.grey_700;
        if (color.equals("dark_blue")) resource = R.color.blue_700;
        if (color.equals("dark_green")) resource = R.color.green_700;
        if (color.equals("dark_pink")) resource = R.color.pink_700;
        if (color.equals("dark_purple")) resource = R.color.purple_700;
        if (color.equals("dark_red")) resource = R.color.red_700;
        if (color.equals("dark_white")) resource = R.color.grey_700;
        if (color.equals("dark_yellow")) resource = R.color.yellow_700;
        return getColor(resource);

    }

    /**
     * Returns a color resource id for the selected drawer row, following the accent pairing of
     * getAccentBackgroundResource, at 300 for light themes and 900 for dark ones, e.g. light_green
     * gives orange_300.
     */
    public int getDrawerSelectedItem() {

        int resource = R.color.blue_500;
        if (color.equals("light_black")) resource = R.color.blue_300;
        if (color.equals("light_blue")) resource = R.color.red_300;
        if (color.equals("light_green")) resource = R.color.orange_300;
        if (color.equals("light_pink")) resource = R.color.purple_300;
        if (color.equals("light_purple")) resource = R.color.pink_300;
        if (color.equals("light_red")) resource = R.color.blue_300;
        if (color.equals("light_white")) resource = R.color.blue_300;
        if (color.equals("light_yellow")) resource = R.color.red_300;
        if (color.equals("dark_black")) resource = R.color.blue_900;
        if (color.equals("dark_blue")) resource = R.color.red_900;
        if (color.equals("dark_green")) resource = R.color.yellow_900;
        if (color.equals("dark_pink")) resource = R.color.purple_900;
        if (color.equals("dark_purple")) resource = R.color.pink_900;
        if (color.equals("dark_red")) resource = R.color.blue_900;
        if (color.equals("dark_white")) resource = R.color.blue_900;
        if (color.equals("dark_yellow")) resource = R.color.red_900;
        return resource;

    }

    /**
     * grey_800 for every light theme, the pale 100 shade of the hue for dark themes, and grey_900
     * for dark_white, whose drawer background is grey_500.
     */
    public int getDrawerTextColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_800;
        if (color.equals("light_blue")) resource = R.color.grey_800;
        if (color.equals("light_green")) resource = R.color.grey_800;
        if (color.equals("light_pink")) resource = R.color.grey_800;
        if (color.equals("light_purple")) resource = R.color.grey_800;
        if (color.equals("light_red")) resource = R.color.grey_800;
        if (color.equals("light_white")) resource = R.color.grey_800;
        if (color.equals("light_yellow")) resource = R.color.grey_800;
        if (color.equals("dark_black")) resource = R.color.grey_100;
        if (color.equals("dark_blue")) resource = R.color.blue_100;
        if (color.equals("dark_green")) resource = R.color.green_100;
        if (color.equals("dark_pink")) resource = R.color.pink_100;
        if (color.equals("dark_purple")) resource = R.color.purple_100;
        if (color.equals("dark_red")) resource = R.color.red_100;
        if (color.equals("dark_white")) resource = R.color.grey_900;
        if (color.equals("dark_yellow")) resource = R.color.yellow_100;
        return getColor(resource);

    }

    /**
     * Input text color: grey_900 for light themes, the 600 shade of the hue for dark themes,
     * grey_300 for dark_black and white for dark_white. setTabLayout also uses it for the selected
     * tab's text.
     */
    public int getEditTextColor() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.grey_900;
        if (color.equals("light_blue")) resource = R.color.grey_900;
        if (color.equals("light_green")) resource = R.color.grey_900;
        if (color.equals("light_pink")) resource = R.color.grey_900;
        if (color.equals("light_purple")) resource = R.color.grey_900;
        if (color.equals("light_red")) resource = R.color.grey_900;
        if (color.equals("light_white")) resource = R.color.grey_900;
        if (color.equals("light_yellow")) resource = R.color.grey_900;
        if (color.equals("dark_black")) resource = R.color.grey_300;
        if (color.equals("dark_blue")) resource = R.color.blue_600;
        if (color.equals("dark_green")) resource = R.color.green_600;
        if (color.equals("dark_pink")) resource = R.color.pink_600;
        if (color.equals("dark_purple")) resource = R.color.purple_600;
        if (color.equals("dark_red")) resource = R.color.red_600;
        if (color.equals("dark_white")) resource = R.color.white;
        if (color.equals("dark_yellow")) resource = R.color.yellow_600;
        return getColor(resource);

    }

    /**
     * Returns a drawable resource id, not a Drawable; the hue follows the same accent pairing as
     * getButtonBorderResource and is identical for the light and dark version of each theme.
     */
    public int getFloatingButtonBackgroundDrawable() {

        int resource = R.drawable.floating_button_grey;
        if (color.equals("light_black")) resource = R.drawable.floating_button_blue;
        if (color.equals("light_blue")) resource = R.drawable.floating_button_red;
        if (color.equals("light_green")) resource = R.drawable.floating_button_yellow;
        if (color.equals("light_pink")) resource = R.drawable.floating_button_purple;
        if (color.equals("light_purple")) resource = R.drawable.floating_button_pink;
        if (color.equals("light_red")) resource = R.drawable.floating_button_blue;
        if (color.equals("light_white")) resource = R.drawable.floating_button_blue;
        if (color.equals("light_yellow")) resource = R.drawable.floating_button_red;
        if (color.equals("dark_black")) resource = R.drawable.floating_button_blue;
        if (color.equals("dark_blue")) resource = R.drawable.floating_button_red;
        if (color.equals("dark_green")) resource = R.drawable.floating_button_yellow;
        if (color.equals("dark_pink")) resource = R.drawable.floating_button_purple;
        if (color.equals("dark_purple")) resource = R.drawable.floating_button_pink;
        if (color.equals("dark_red")) resource = R.drawable.floating_button_blue;
        if (color.equals("dark_white")) resource = R.drawable.floating_button_blue;
        if (color.equals("dark_yellow")) resource = R.drawable.floating_button_red;
        return resource;

    }

    /**
     * Section header background id: 100 shades for light themes, with light_black sharing blue_100
     * with light_blue, 800 shades for dark themes and grey_300 for dark_white.
     */
    public int getHeaderBackgroundResource() {

        int resource = R.color.blue_200;
        if (color.equals("light_black")) resource = R.color.blue_100;
        if (color.equals("light_blue")) resource = R.color.blue_100;
        if (color.equals("light_green")) resource = R.color.green_100;
        if (color.equals("light_pink")) resource = R.color.pink_100;
        if (color.equals("light_purple")) resource = R.color.purple_100;
        if (color.equals("light_red")) resource = R.color.red_100;
        if (color.equals("light_white")) resource = R.color.light_blue_100;
        if (color.equals("light_yellow")) resource = R.color.yellow_100;
        if (color.equals("dark_black")) resource = R.color.grey_800;
        if (color.equals("dark_blue")) resource = R.color.blue_800;
        if (color.equals("dark_green")) resource = R.color.green_800;
        if (color.equals("dark_pink")) resource = R.color.pink_800;
        if (color.equals("dark_purple")) resource = R.color.purple_800;
        if (color.equals("dark_red")) resource = R.color.red_800;
        if (color.equals("dark_white")) resource = R.color.grey_300;
        if (color.equals("dark_yellow")) resource = R.color.yellow_800;
        return resource;

    }

    /**
     * 600 shades on light headers, grey_900 for light_white; on dark headers mostly black, with
     * white for dark_black and yellow_900 for dark_yellow.
     */
    public int getHeaderTextColor() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.grey_600;
        if (color.equals("light_blue")) resource = R.color.blue_600;
        if (color.equals("light_green")) resource = R.color.green_600;
        if (color.equals("light_pink")) resource = R.color.pink_600;
        if (color.equals("light_purple")) resource = R.color.purple_600;
        if (color.equals("light_red")) resource = R.color.red_600;
        if (color.equals("light_white")) resource = R.color.grey_900;
        if (color.equals("light_yellow")) resource = R.color.yellow_600;
        if (color.equals("dark_black")) resource = R.color.white;
        if (color.equals("dark_blue")) resource = R.color.black;
        if (color.equals("dark_green")) resource = R.color.black;
        if (color.equals("dark_pink")) resource = R.color.black;
        if (color.equals("dark_purple")) resource = R.color.black;
        if (color.equals("dark_red")) resource = R.color.black;
        if (color.equals("dark_white")) resource = R.color.black;
        if (color.equals("dark_yellow")) resource = R.color.yellow_900;
        return getColor(resource);

    }

    /**
     * Only light themes are listed; every dark theme, like any other name, gets white.
     * setImageButton paints the icon with it using SRC_ATOP.
     */
    public int getImageButtonColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.blue_900;
        if (color.equals("light_blue")) resource = R.color.red_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.grey_600;
        if (color.equals("light_yellow")) resource = R.color.yellow_900;
        return getColor(resource);

    }

    /**
     * Background id shared by list, grid, expandable list and recycler views: 200 shades for light
     * themes and grey_900 for every dark theme.
     */
    public int getListviewBackgroundResource() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_200;
        if (color.equals("light_blue")) resource = R.color.blue_200;
        if (color.equals("light_green")) resource = R.color.green_200;
        if (color.equals("light_pink")) resource = R.color.pink_200;
        if (color.equals("light_purple")) resource = R.color.purple_200;
        if (color.equals("light_red")) resource = R.color.red_200;
        if (color.equals("light_white")) resource = R.color.grey_200;
        if (color.equals("light_yellow")) resource = R.color.yellow_200;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.grey_900;
        if (color.equals("dark_green")) resource = R.color.grey_900;
        if (color.equals("dark_pink")) resource = R.color.grey_900;
        if (color.equals("dark_purple")) resource = R.color.grey_900;
        if (color.equals("dark_red")) resource = R.color.grey_900;
        if (color.equals("dark_white")) resource = R.color.grey_900;
        if (color.equals("dark_yellow")) resource = R.color.grey_900;
        return resource;

    }

    /**
     * Light themes use the 200 shade of their hue or grey_200; dark themes use the 600 shade of
     * their hue against the grey_900 list background.
     */
    public int getListviewDividerColor() {

        int resource = R.color.grey_900;
        if (color.equals("light_black")) resource = R.color.grey_200;
        if (color.equals("light_blue")) resource = R.color.blue_200;
        if (color.equals("light_green")) resource = R.color.green_200;
        if (color.equals("light_pink")) resource = R.color.pink_200;
        if (color.equals("light_purple")) resource = R.color.purple_200;
        if (color.equals("light_red")) resource = R.color.red_200;
        if (color.equals("light_white")) resource = R.color.grey_200;
        if (color.equals("light_yellow")) resource = R.color.yellow_200;
        if (color.equals("dark_black")) resource = R.color.grey_600;
        if (color.equals("dark_blue")) resource = R.color.blue_600;
        if (color.equals("dark_green")) resource = R.color.green_600;
        if (color.equals("dark_pink")) resource = R.color.pink_600;
        if (color.equals("dark_purple")) resource = R.color.purple_600;
        if (color.equals("dark_red")) resource = R.color.red_600;
        if (color.equals("dark_white")) resource = R.color.grey_600;
        if (color.equals("dark_yellow")) resource = R.color.yellow_600;
        return getColor(resource);

    }

    /**
     * DrawableCompat.wrap lets the tint apply on every API level the library supports; the
     * white_left arrow is then tinted with the toolbar text color, giving an arrow that follows
     * the theme hue.
     */
    public Drawable getNavigationDrawable() {

        Drawable drawable = DrawableCompat.wrap(getDrawable(R.drawable.white_left));
        DrawableCompat.setTint(drawable, getToolbarTextColor());
        return drawable;

    }

    /**
     * Chooses between two fixed assets only: black_left for the two white themes, white_left for
     * every other name.
     */
    public int getNavigationIcon() {

        int resource = R.drawable.white_left;
        if (color.equals("light_white")) resource = R.drawable.black_left;
        if (color.equals("dark_white")) resource = R.drawable.black_left;
        return resource;

    }

    /**
     * List row drawable: light_black and light_white share row_light_white, dark_black uses
     * row_dark_grey; names with no entry here fall back to row_light_black.
     */
    public int getRowBackgroundResource() {

        int resource = R.drawable.row_light_black;
        if (color.equals("light_black")) resource = R.drawable.row_light_white;
        if (color.equals("light_blue")) resource = R.drawable.row_light_blue;
        if (color.equals("light_green")) resource = R.drawable.row_light_green;
        if (color.equals("light_pink")) resource = R.drawable.row_light_pink;
        if (color.equals("light_red")) resource = R.drawable.row_light_red;
        if (color.equals("light_white")) resource = R.drawable.row_light_white;
        if (color.equals("light_yellow")) resource = R.drawable.row_light_yellow;
        if (color.equals("dark_black")) resource = R.drawable.row_dark_grey;
        if (color.equals("dark_blue")) resource = R.drawable.row_dark_blue;
        if (color.equals("dark_green")) resource = R.drawable.row_dark_green;
        if (color.equals("dark_pink")) resource = R.drawable.row_dark_pink;
        if (color.equals("dark_purple")) resource = R.drawable.row_dark_purple;
        if (color.equals("dark_red")) resource = R.drawable.row_dark_red;
        if (color.equals("dark_white")) resource = R.drawable.row_dark_white;
        if (color.equals("dark_yellow")) resource = R.drawable.row_dark_yellow;
        return resource;

    }

    /**
     * 900 shade of the hue for most themes; light_white uses grey_700, and dark_pink, dark_purple,
     * dark_red and dark_white use grey_900. Also the digit color of calculator keys.
     */
    public int getRowTextColor() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.grey_900;
        if (color.equals("light_blue")) resource = R.color.blue_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.grey_700;
        if (color.equals("light_yellow")) resource = R.color.yellow_900;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.blue_900;
        if (color.equals("dark_green")) resource = R.color.green_900;
        if (color.equals("dark_pink")) resource = R.color.grey_900;
        if (color.equals("dark_purple")) resource = R.color.grey_900;
        if (color.equals("dark_red")) resource = R.color.grey_900;
        if (color.equals("dark_white")) resource = R.color.grey_900;
        if (color.equals("dark_yellow")) resource = R.color.yellow_900;
        return getColor(resource);

    }

    /**
     * Secondary row text: grey_800 for any name containing dark, grey_600 for every other name.
     */
    public int getRowTextDiscreteColor() {

        int resource = R.color.grey_600;
        if (this.color.contains("dark")) resource = R.color.grey_800;
        return getColor(resource);

    }

    /**
     * Black for any name containing light, white for every other name.
     */
    public int getTabNavigationColor() {

        int resource = R.color.white;
        if (this.color.contains("light")) resource = R.color.black;
        return getColor(resource);

    }

    /**
     * Returns a color resource id, not a resolved color: grey_900 for light themes, grey_300 for
     * dark ones and grey_50 otherwise; it needs getColor before use as a color value.
     */
    public int getTabSelectedColor() {

        int resource = R.color.grey_50;
        if (this.color.equals("light_black")) resource = R.color.grey_900;
        if (this.color.equals("light_blue")) resource = R.color.grey_900;
        if (this.color.equals("light_green")) resource = R.color.grey_900;
        if (this.color.equals("light_pink")) resource = R.color.grey_900;
        if (this.color.equals("light_purple")) resource = R.color.grey_900;
        if (this.color.equals("light_red")) resource = R.color.grey_900;
        if (this.color.equals("light_white")) resource = R.color.grey_900;
        if (this.color.equals("light_yellow")) resource = R.color.grey_900;
        if (this.color.equals("dark_black")) resource = R.color.grey_300;
        if (this.color.equals("dark_blue")) resource = R.color.grey_300;
        if (this.color.equals("dark_green")) resource = R.color.grey_300;
        if (this.color.equals("dark_pink")) resource = R.color.grey_300;
        if (this.color.equals("dark_purple")) resource = R.color.grey_300;
        if (this.color.equals("dark_red")) resource = R.color.grey_300;
        if (this.color.equals("dark_white")) resource = R.color.grey_300;
        if (this.color.equals("dark_yellow")) resource = R.color.grey_300;
        return resource;

    }

    /**
     * Main body text color, reused for hints, check boxes, switches, radio buttons, icons and line
     * dividers: 700 shades on light themes with grey_600 for light_black, 300 shades on dark
     * themes, grey_600 for dark_black and dark_white, and white for any other name.
     */
    public int getTextColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_600;
        if (color.equals("light_blue")) resource = R.color.blue_700;
        if (color.equals("light_green")) resource = R.color.green_700;
        if (color.equals("light_pink")) resource = R.color.pink_700;
        if (color.equals("light_purple")) resource = R.color.purple_700;
        if (color.equals("light_red")) resource = R.color.red_700;
        if (color.equals("light_white")) resource = R.color.grey_700;
        if (color.equals("light_yellow")) resource = R.color.yellow_700;
        if (color.equals("dark_black")) resource = R.color.grey_600;
        if (color.equals("dark_blue")) resource = R.color.blue_300;
        if (color.equals("dark_green")) resource = R.color.green_300;
        if (color.equals("dark_pink")) resource = R.color.pink_300;
        if (color.equals("dark_purple")) resource = R.color.purple_300;
        if (color.equals("dark_red")) resource = R.color.red_300;
        if (color.equals("dark_white")) resource = R.color.grey_600;
        if (color.equals("dark_yellow")) resource = R.color.yellow_300;
        return getColor(resource);

    }

    /**
     * Title bar id: 500 shades for light themes, with blue_800 for light_black and light_blue_300
     * for light_white, and 900 shades for dark themes, blue_grey_900 for dark_white.
     */
    public int getTitleBackgroundResource() {

        int resource = R.color.grey_100;
        if (color.equals("light_black")) resource = R.color.blue_800;
        if (color.equals("light_blue")) resource = R.color.blue_500;
        if (color.equals("light_green")) resource = R.color.green_500;
        if (color.equals("light_pink")) resource = R.color.pink_500;
        if (color.equals("light_purple")) resource = R.color.purple_500;
        if (color.equals("light_red")) resource = R.color.red_500;
        if (color.equals("light_white")) resource = R.color.light_blue_300;
        if (color.equals("light_yellow")) resource = R.color.yellow_500;
        if (color.equals("dark_black")) resource = R.color.grey_900;
        if (color.equals("dark_blue")) resource = R.color.blue_900;
        if (color.equals("dark_green")) resource = R.color.green_900;
        if (color.equals("dark_pink")) resource = R.color.pink_900;
        if (color.equals("dark_purple")) resource = R.color.purple_900;
        if (color.equals("dark_red")) resource = R.color.red_900;
        if (color.equals("dark_white")) resource = R.color.blue_grey_900;
        if (color.equals("dark_yellow")) resource = R.color.yellow_900;
        return resource;

    }

    /**
     * Applied by setTitleDialog: the 900 shade of the hue for most themes, black for light_black,
     * grey_900 for light_white, white for dark_black and dark_white, and green_100 for any other
     * name.
     */
    public int getTitleTextColor() {

        int resource = R.color.green_100;
        if (color.equals("light_black")) resource = R.color.black;
        if (color.equals("light_blue")) resource = R.color.blue_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.grey_900;
        if (color.equals("light_yellow")) resource = R.color.yellow_900;
        if (color.equals("dark_black")) resource = R.color.white;
        if (color.equals("dark_blue")) resource = R.color.blue_900;
        if (color.equals("dark_green")) resource = R.color.green_900;
        if (color.equals("dark_pink")) resource = R.color.pink_900;
        if (color.equals("dark_purple")) resource = R.color.purple_900;
        if (color.equals("dark_red")) resource = R.color.red_900;
        if (color.equals("dark_white")) resource = R.color.white;
        if (color.equals("dark_yellow")) resource = R.color.yellow_900;
        return getColor(resource);

    }

    /**
     * Only light themes are listed, so every dark theme, like any other name, gets grey_900;
     * light_black gives a white toolbar.
     */
    public int getToolbarBackgroundResource() {

        int resource = R.color.grey_900;
        if (color.equals("light_black")) resource = R.color.white;
        if (color.equals("light_blue")) resource = R.color.blue_200;
        if (color.equals("light_green")) resource = R.color.green_200;
        if (color.equals("light_pink")) resource = R.color.pink_200;
        if (color.equals("light_purple")) resource = R.color.purple_200;
        if (color.equals("light_red")) resource = R.color.red_200;
        if (color.equals("light_white")) resource = R.color.light_blue_200;
        if (color.equals("light_yellow")) resource = R.color.yellow_200;
        return resource;

    }

    /**
     * Resolved toolbar color, read straight through Resources like getAccentColor.
     */
    public int getToolbarColor() {

        return context.getResources().getColor(getToolbarBackgroundResource());

    }

    /**
     * 600 shades, the same for both versions of a hue; the yellow themes use orange_600 and the
     * white themes blue_600. setActionButton paints icons with it using SRC_ATOP.
     */
    public int getToolbarIconColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_600;
        if (color.equals("light_blue")) resource = R.color.blue_600;
        if (color.equals("light_green")) resource = R.color.green_600;
        if (color.equals("light_pink")) resource = R.color.pink_600;
        if (color.equals("light_purple")) resource = R.color.purple_600;
        if (color.equals("light_red")) resource = R.color.red_600;
        if (color.equals("light_white")) resource = R.color.blue_600;
        if (color.equals("light_yellow")) resource = R.color.orange_600;
        if (color.equals("dark_black")) resource = R.color.grey_600;
        if (color.equals("dark_blue")) resource = R.color.blue_600;
        if (color.equals("dark_green")) resource = R.color.green_600;
        if (color.equals("dark_pink")) resource = R.color.pink_600;
        if (color.equals("dark_purple")) resource = R.color.purple_600;
        if (color.equals("dark_red")) resource = R.color.red_600;
        if (color.equals("dark_white")) resource = R.color.blue_600;
        if (color.equals("dark_yellow")) resource = R.color.orange_600;
        return getColor(resource);

    }

    /**
     * Toolbar title and back-arrow tint: 900 shades on light themes, 300 shades on dark ones; the
     * yellow themes use orange and the white themes blue.
     */
    public int getToolbarTextColor() {

        int resource = R.color.white;
        if (color.equals("light_black")) resource = R.color.grey_900;
        if (color.equals("light_blue")) resource = R.color.blue_900;
        if (color.equals("light_green")) resource = R.color.green_900;
        if (color.equals("light_pink")) resource = R.color.pink_900;
        if (color.equals("light_purple")) resource = R.color.purple_900;
        if (color.equals("light_red")) resource = R.color.red_900;
        if (color.equals("light_white")) resource = R.color.blue_900;
        if (color.equals("light_yellow")) resource = R.color.orange_900;
        if (color.equals("dark_black")) resource = R.color.grey_300;
        if (color.equals("dark_blue")) resource = R.color.blue_300;
        if (color.equals("dark_green")) resource = R.color.green_300;
        if (color.equals("dark_pink")) resource = R.color.pink_300;
        if (color.equals("dark_purple")) resource = R.color.purple_300;
        if (color.equals("dark_red")) resource = R.color.red_300;
        if (color.equals("dark_white")) resource = R.color.blue_300;
        if (color.equals("dark_yellow")) resource = R.color.orange_300;
        return getColor(resource);

    }

    /**
     * Pressed-state background for each hue, identical for the light and dark versions; any other
     * name gives background_touch.
     */
    public int getTouchBackgroundResource() {

        int resource = R.drawable.background_touch;
        if (color.equals("light_black")) resource = R.drawable.background_touch_black;
        if (color.equals("light_blue")) resource = R.drawable.background_touch_blue;
        if (color.equals("light_green")) resource = R.drawable.background_touch_green;
        if (color.equals("light_pink")) resource = R.drawable.background_touch_pink;
        if (color.equals("light_purple")) resource = R.drawable.background_touch_purple;
        if (color.equals("light_red")) resource = R.drawable.background_touch_red;
        if (color.equals("light_white")) resource = R.drawable.background_touch_white;
        if (color.equals("light_yellow")) resource = R.drawable.background_touch_yellow;
        if (color.equals("dark_black")) resource = R.drawable.background_touch_black;
        if (color.equals("dark_blue")) resource = R.drawable.background_touch_blue;
        if (color.equals("dark_green")) resource = R.drawable.background_touch_green;
        if (color.equals("dark_pink")) resource = R.drawable.background_touch_pink;
        if (color.equals("dark_purple")) resource = R.drawable.background_touch_purple;
        if (color.equals("dark_red")) resource = R.drawable.background_touch_red;
        if (color.equals("dark_white")) resource = R.drawable.background_touch_white;
        if (color.equals("dark_yellow")) resource = R.drawable.background_touch_yellow;
        return resource;

    }

    /**
     * True for any name containing dark, including all eight dark_ names the migration produces.
     */
    public boolean isDark() {

        return color.contains("dark");

    }

    /**
     * The button must exist and hold an image; its icon is painted in the toolbar icon color with
     * SRC_ATOP, and the same button is returned.
     */
    public ImageButton setActionButton(int action) {

        ImageButton button = view.findViewById(action);
        Drawable drawable = button.getDrawable();
        drawable.setColorFilter(new PorterDuffColorFilter(getToolbarIconColor(), MODE_ATOP));
        button.setImageDrawable(drawable);
        return button;

    }

    /**
     * A background drawable that defines its own padding replaces the view's padding when set, so
     * the 5 dp padding on each side is applied after the background.
     */
    public Button setButton(int button) {

        Button button1 = view.findViewById(button);
        button1.setTextColor(getButtonTextColor());
        button1.setBackgroundResource(getButtonResource());
        button1.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));
        return button1;

    }

    /**
     * White label on the filled accent drawable whatever the theme; padding again follows the
     * background for the same reason as in setButton.
     */
    public Button setButtonSave(int button) {

        Button button1 = view.findViewById(button);
        button1.setTextColor(getColor(R.color.white));
        button1.setBackgroundResource(getButtonFilledResource());
        button1.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));
        return button1;

    }

    /**
     * Digit keys share the regular cell drawable and the row text color, so they match the
     * calendar's normal cells.
     */
    public Button setCalculatorButtonNumber(int button) {

        Button button1 = view.findViewById(button);
        button1.setTextColor(getRowTextColor());
        button1.setBackgroundResource(getCellNormalResource());
        return button1;

    }

    /**
     * Operator keys share the Sunday cell look; for a name with no Sunday cell the resource is 0
     * and the key ends up with no background.
     */
    public Button setCalculatorButtonOperator(int button) {

        Button button1 = view.findViewById(button);
        button1.setTextColor(getCellSundayTextColor());
        button1.setBackgroundResource(getCellSundayResource());
        return button1;

    }

    /**
     * Uses the same color as setCalculatorTextResult, so the delete icon matches the result text;
     * the image view must hold a drawable.
     */
    public ImageView setCalculatorImageDelete(int image) {

        ImageView imageView = view.findViewById(image);
        changeDrawableColor(imageView, getCalculatorTextColor());
        return imageView;

    }

    /**
     * The result text takes grey_900 on light themes and grey_300 on dark ones.
     */
    public TextView setCalculatorTextResult(int result) {

        TextView textView = view.findViewById(result);
        textView.setTextColor(getCalculatorTextColor());
        return textView;

    }

    /**
     * Uses the neutral getCardviewBackgroundColor2, so dark-theme cards are grey_800 rather than
     * tinted with the hue.
     */
    public CardView setCardView(int cardView) {

        CardView cardView1 = view.findViewById(cardView);
        cardView1.setCardBackgroundColor(getCardviewBackgroundColor2());
        return cardView1;

    }

    /**
     * Only the pressed-state background changes; the close icon keeps its own colors.
     */
    public ImageButton setCardviewCloseButton(int close) {

        ImageButton imageButton = view.findViewById(close);
        imageButton.setBackgroundResource(getTouchBackgroundResource());
        return imageButton;

    }

    /**
     * The card icon is painted in body text color with SRC_ATOP; the view must hold an image.
     */
    public ImageView setCardviewImageView(int cardImageView) {

        ImageView imageView = view.findViewById(cardImageView);
        changeDrawableColor(imageView, getTextColor());
        return imageView;

    }

    /**
     * Sets both text color and cell background, so a cell reused for another day is fully
     * restyled.
     */
    public TextView setCellNormal(int text) {

        TextView textView = view.findViewById(text);
        textView.setTextColor(getTextColor());
        textView.setBackgroundResource(getCellNormalResource());
        return textView;

    }

    /**
     * Text and background come from the Sunday pair, keeping contrast between them on light and
     * dark themes.
     */
    public TextView setCellSunday(int text) {

        TextView textView = view.findViewById(text);
        textView.setTextColor(getCellSundayTextColor());
        textView.setBackgroundResource(getCellSundayResource());
        return textView;

    }

    /**
     * Only the label color changes; the box drawable keeps its default tint.
     */
    public CheckBox setCheckBox(int box) {

        CheckBox checkBox = view.findViewById(box);
        checkBox.setTextColor(getTextColor());
        return checkBox;

    }

    /**
     * Tints with source-in so the drawable keeps its shape and only its color changes. From API 29
     * (Q) the BlendMode filter is used; older devices take the PorterDuff overload with MODE_IN,
     * which gives the same result.
     */
    public void setColorFilter(@NonNull Drawable drawable, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.SRC_IN));
        else
            drawable.setColorFilter(color, MODE_IN);

    }

    /**
     * Returns null when the id is not in the root view, so code shared by layouts without this
     * container can call it; callers must check the result before use.
     */
    public ConstraintLayout setConstraintLayoutMain(int layout) {

        ConstraintLayout layout1 = null;
        if (view.findViewById(layout) != null) {
            layout1 = view.findViewById(layout);
            layout1.setBackgroundResource(getBackgroundResource());
        }

        return layout1;

    }

    /**
     * mutate() gives this picker its own copy of the drawable's state, so the accent filter does
     * not spread to other views loaded from the same resource. The picker must have a background
     * drawable.
     */
    public DatePicker setDatePicker(int date) {

        DatePicker datePicker = view.findViewById(date);
        int color = getAccentTextColor();
        setColorFilter(datePicker.getBackground().mutate(), color);

        return datePicker;

    }

    /**
     * No-op when the id is absent; when present, the view must be a ConstraintLayout, or the cast
     * throws ClassCastException.
     */
    public void setDialogConstraintLayout(int layout) {
        if (view.findViewById(layout) == null) return;
        ((ConstraintLayout) view.findViewById(layout)).setBackground(getDialogBackgroundDrawable());
    }

    /**
     * Same as setDialogConstraintLayout, but the view must be a LinearLayout.
     */
    public void setDialogLinearLayout(int layout) {
        if (view.findViewById(layout) == null) return;
        ((LinearLayout) view.findViewById(layout)).setBackground(getDialogBackgroundDrawable());
    }

    /**
     * Same as setDialogConstraintLayout, but the view must be a RelativeLayout.
     */
    public void setDialogRelativeLayout(int layout) {
        if (view.findViewById(layout) == null) return;
        ((RelativeLayout) view.findViewById(layout)).setBackground(getDialogBackgroundDrawable());
    }

    /**
     * Typed text uses getEditTextColor and hints the softer getTextColor; the background is
     * mutated before the accent tint so other fields sharing the drawable are not recolored.
     */
    public EditText setEditText(int text) {

        EditText text1 = view.findViewById(text);
        text1.setTextColor(getEditTextColor());
        text1.setHintTextColor(getTextColor());
        setColorFilter(text1.getBackground().mutate(), getAccentTextColor());
        return text1;

    }

    /**
     * setDivider resets the divider height from the drawable's intrinsic height, which a
     * ColorDrawable does not have, so the 1 dp height is set after it.
     */
    public ExpandableListView setExpandableListView(int view) {

        ExpandableListView list = this.view.findViewById(view);
        list.setBackgroundResource(getListviewBackgroundResource());
        list.setDivider(new ColorDrawable(getListviewDividerColor()));
        list.setDividerHeight(getDP(1));
        return list;

    }

    /**
     * Only the background changes; grid items are styled by their own layouts.
     */
    public GridView setGridView(int grid) {

        GridView gridView = view.findViewById(grid);
        gridView.setBackgroundResource(getListviewBackgroundResource());
        return gridView;

    }

    /**
     * Sets text and background together, so header colors always come from the same theme row.
     */
    public TextView setHeaderText(int view) {

        TextView text = this.view.findViewById(view);
        text.setTextColor(getHeaderTextColor());
        text.setBackgroundResource(getHeaderBackgroundResource());
        return text;

    }

    /**
     * Lookup only: no theme color is applied to this image.
     */
    public ImageView setIconDrawer(int icon) {

        return this.view.findViewById(icon);

    }

    /**
     * The icon is painted with getImageButtonColor, then background and 5 dp padding are applied
     * as in setButton; the button must hold an image.
     */
    public ImageButton setImageButton(int button) {

        ImageButton imageButton = view.findViewById(button);
        int color = getImageButtonColor();
        changeDrawableColor(imageButton, color);
        imageButton.setBackgroundResource(getButtonResource());
        imageButton.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));
        return imageButton;

    }

    /**
     * Gives the image button the Sunday cell background so it lines up with the calendar's
     * emphasized cells.
     */
    public ImageButton setImageButtonCell(int button) {

        ImageButton imageButton = view.findViewById(button);
        imageButton.setBackgroundResource(getCellSundayResource());
        return imageButton;

    }

    /**
     * Returns null when the id is absent; otherwise only the pressed-state background changes.
     */
    public ImageButton setImageButtonToolbar(int button) {

        ImageButton imageButton = null;
        if (view.findViewById(button) != null) {
            imageButton = view.findViewById(button);
            imageButton.setBackgroundResource(getTouchBackgroundResource());
        }

        return imageButton;

    }

    /**
     * SCREEN only lightens: each channel becomes 1 − (1 − image)(1 − filter), so with a white
     * filter every pixel turns white and with blue_900 the image takes a blue cast. The view must
     * hold an image.
     */
    public ImageView setImageDrawer(int imageView) {

        ImageView imageView1 = view.findViewById(imageView);

        Drawable drawable = imageView1.getDrawable();
        drawable.setColorFilter(new PorterDuffColorFilter(getDrawerImageColor(), PorterDuff.Mode.SCREEN));
        imageView1.setImageDrawable(drawable);

        return imageView1;

    }

    /**
     * flag true picks the second badge pair instead of the first. Dark themes show the black
     * artwork with no background, since 0 removes it; light themes show the white artwork inside
     * the blue border.
     */
    public ImageButton setImageStore(int image, boolean flag) {

        ImageButton button = view.findViewById(image);

        int resource;
        if (isDark()) {

            resource = R.drawable.google_play_black;
            if (flag) resource = R.drawable.app_gallery_black;
            button.setBackgroundResource(0);

        } else {

            resource = R.drawable.google_play_white;
            if (flag) resource = R.drawable.app_gallery_white;
            button.setBackgroundResource(R.drawable.button_border_blue);

        }

        button.setImageResource(resource);
        return button;

    }

    /**
     * Paints the icon in body text color with SRC_ATOP; the view must hold an image.
     */
    public ImageView setImageView(int image) {

        ImageView imageView = view.findViewById(image);
        changeDrawableColor(imageView, getTextColor());
        return imageView;

    }

    /**
     * Works as a divider line: the layout's background becomes the body text color.
     */
    public void setLayoutLine(int linearLayout) {

        LinearLayout layout = this.view.findViewById(linearLayout);
        layout.setBackgroundColor(getTextColor());

    }

    /**
     * Returns null when the id is absent, like setConstraintLayoutMain.
     */
    public LinearLayout setLayoutMain(int layout) {

        LinearLayout layout1 = null;
        if (view.findViewById(layout) != null) {
            layout1 = view.findViewById(layout);
            layout1.setBackgroundResource(getBackgroundResource());
        }

        return layout1;

    }

    /**
     * The drawer list shows no divider: null drawable and zero height.
     */
    public ListView setListDrawer(int listDrawer) {

        ListView listView = view.findViewById(listDrawer);
        listView.setBackgroundResource(getDrawerBackgroundResource());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        return listView;

    }

    /**
     * Styled the same way as the single-argument setListView.
     */
    public ListView setListSettings(int list) {

        ListView listView = view.findViewById(list);
        listView.setBackgroundResource(getListviewBackgroundResource());
        listView.setDivider(new ColorDrawable(getListviewDividerColor()));
        listView.setDividerHeight(getDP(1));
        return listView;

    }

    /**
     * 1 dp divider in the list divider color; the height follows setDivider for the reason given
     * at setExpandableListView.
     */
    public ListView setListView(int listView) {

        ListView listView1 = view.findViewById(listView);
        listView1.setBackgroundResource(getListviewBackgroundResource());
        listView1.setDivider(new ColorDrawable(getListviewDividerColor()));
        listView1.setDividerHeight(getDP(1));
        return listView1;

    }

    /**
     * divider is in dp: 2 at density 3.0 gives a 6 px line.
     */
    public ListView setListView(int listView, int divider) {

        ListView listView1 = view.findViewById(listView);
        listView1.setBackgroundResource(getListviewBackgroundResource());
        listView1.setDivider(new ColorDrawable(getListviewDividerColor()));
        listView1.setDividerHeight(getDP(divider));
        return listView1;

    }

    /**
     * Saves the name first and then updates the field, so later Theme instances read the new
     * value. The argument is stored as given, with no migration; invalidate only requests a
     * redraw, so views styled earlier keep their colors until the set methods run again.
     */
    public void setNewTheme(String color) {

        preferences.edit().putString("color_app", color).apply();
        this.color = color;
        view.invalidate();

    }

    /**
     * Colors a budget text and bar by how much of the budget is spent, then sets the bar's range.
     */
    public void setProgressBudget(TextView text, ProgressBar bar, double value, double budget) {

        // Casts truncate toward zero, because ProgressBar works in ints: 12.7 spent of 50.9 shows
        // as 12 of 50.
        int progress = (int) value;
        int max = (int) budget;

        // percent chooses the color band; for example 85 spent of 100 gives 85.0, which falls in
        // the yellow band.
        double percent = value / budget * 100.0;

        String barColor = "green";
        int textColor = R.color.green_700;

        // Bands are tested in order: under 70 stays green, 70 to 90 inclusive is yellow, so
        // exactly 90 is yellow, above 90 while still under budget is orange, and reaching or
        // passing the budget is red whatever the percent. Example: 95 of 100 gives orange, 100 of
        // 100 red.
        if (value < budget) {

            if (percent >= 70.0 && percent <= 90.0) {

                barColor = "yellow";
                textColor = R.color.yellow_700;

            } else if (percent >= 90.0 && percent <= 100.0) {

                barColor = "orange";
                textColor = R.color.orange_700;

            }

        } else {

            barColor = "red";
            textColor = R.color.red_700;

        }

        // The bar drawable follows the light or dark set, while the text uses the same 700 shade
        // on both.
        int barResource = getProgressBarResource(barColor, color);
        text.setTextColor(context.getResources().getColor(textColor));

        Drawable drawable = ContextCompat.getDrawable(context, barResource);
        // A drawable fresh from resources has empty bounds, so the old drawable's bounds are read
        // before the swap and copied onto the new one, which then starts at the same size.
        Rect rect = bar.getProgressDrawable().getBounds();

        bar.setProgressDrawable(drawable);
        bar.getProgressDrawable().setBounds(rect);

        // Max goes first because ProgressBar clamps progress to the current max; with an old max
        // of 100, setting progress 150 first would store 100.
        bar.setMax(max);
        bar.setProgress(progress);

    }

    /**
     * Swaps the progress drawable for the given resource, keeping the old drawable's bounds as in
     * setProgressBudget.
     */
    public ProgressBar setProgressDrawable(int bar, int resource) {

        ProgressBar progressBar = view.findViewById(bar);

        Drawable drawable = ContextCompat.getDrawable(context, resource);
        Rect rect = progressBar.getProgressDrawable().getBounds();

        progressBar.setProgressDrawable(drawable);
        progressBar.getProgressDrawable().setBounds(rect);

        return progressBar;

    }

    /**
     * Only the label color changes; the button drawable keeps its default tint.
     */
    public void setRadioButtonDialog(int radio) {

        RadioButton button = view.findViewById(radio);
        button.setTextColor(getTextColor());

    }

    /**
     * Installs a new vertical LinearLayoutManager on each call, replacing any manager already set,
     * then applies the list background.
     */
    public RecyclerView setRecyclerView(int recyclerView) {

        RecyclerView view1 = this.view.findViewById(recyclerView);
        view1.setLayoutManager(new LinearLayoutManager(context));
        view1.setBackgroundResource(getListviewBackgroundResource());
        return view1;

    }

    /**
     * No-op when the id is absent; nothing is returned.
     */
    public void setRelativeLayoutMain(int relativeLayout) {

        RelativeLayout layout;
        if (view.findViewById(relativeLayout) != null) {
            layout = view.findViewById(relativeLayout);
            layout.setBackgroundResource(getBackgroundResource());
        }

    }

    /**
     * Returns null when the id is absent; otherwise the frame gets the row drawable.
     */
    public FrameLayout setRowFrameLayout(int layout) {

        FrameLayout layout1 = null;
        if (view.findViewById(layout) != null) {
            layout1 = view.findViewById(layout);
            layout1.setBackgroundResource(getRowBackgroundResource());
        }
        return layout1;

    }

    /**
     * Lookup only: no theme color is applied to this image.
     */
    public ImageView setRowImage(int image) {

        return view.findViewById(image);

    }

    /**
     * The layout must exist; it gets the row drawable.
     */
    public LinearLayout setRowLayout(int layout) {

        LinearLayout layout1 = view.findViewById(layout);
        layout1.setBackgroundResource(getRowBackgroundResource());
        return layout1;

    }

    /**
     * The view must exist and be a RelativeLayout, or the cast fails.
     */
    public void setRowRelativeLayout(int relativeLayout) {

        ((RelativeLayout) view.findViewById(relativeLayout)).setBackgroundResource(getRowBackgroundResource());

    }

    /**
     * Only the label color changes; thumb and track keep their defaults.
     */
    public Switch setRowSwitch(int switch_) {

        Switch switch1 = view.findViewById(switch_);
        switch1.setTextColor(getRowTextColor());
        return switch1;

    }

    /**
     * Primary row text in the row text color.
     */
    public TextView setRowText(int text) {

        TextView textView = this.view.findViewById(text);
        textView.setTextColor(getRowTextColor());
        return textView;

    }

    /**
     * Secondary row text in the discrete grey.
     */
    public TextView setRowTextDiscrete(int text) {

        TextView textView = this.view.findViewById(text);
        textView.setTextColor(getRowTextDiscreteColor());
        return textView;

    }

    /**
     * No-op when the id is absent; otherwise the scroll view gets the screen background.
     */
    public void setScrollMain(int scrollView) {

        ScrollView scrollView1;
        if (view.findViewById(scrollView) != null) {
            scrollView1 = view.findViewById(scrollView);
            scrollView1.setBackgroundResource(getBackgroundResource());
        }

    }

    /**
     * Passing 0 to setBackgroundResource removes the background. The three overloads differ only
     * in where the lookup happens: the stored root, a Dialog, or any given view.
     */
    public TextView setSelector(int selector) {

        TextView textView = this.view.findViewById(selector);
        textView.setBackgroundResource(0);
        return textView;

    }

    /**
     * Searches the dialog's own views, for layouts not under the stored root.
     */
    public TextView setSelector(Dialog dialog, int selector) {

        TextView textView = dialog.findViewById(selector);
        textView.setBackgroundResource(0);
        return textView;

    }

    /**
     * Searches the given view, which shadows the stored root.
     */
    public TextView setSelector(View view, int selector) {

        TextView textView = view.findViewById(selector);
        textView.setBackgroundResource(0);
        return textView;

    }

    /**
     * The id may point at any TextView; it gets the input text color and an accent-tinted, mutated
     * background as in setEditText, but no hint color.
     */
    public TextView setSpinner(int editText) {

        TextView textView = view.findViewById(editText);
        textView.setTextColor(getEditTextColor());
        int color = getAccentTextColor();
        setColorFilter(textView.getBackground().mutate(), color);
        return textView;

    }

    /**
     * Only the label color changes; thumb and track keep their defaults.
     */
    public Switch setSwitch(int switch_) {

        Switch switch1 = view.findViewById(switch_);
        switch1.setTextColor(getTextColor());
        return switch1;

    }

    /**
     * Lookup only: returns null when the id is absent and applies no theme color.
     */
    public Switch setSwitchTitleDialog(int switch_) {

        Switch switch1 = null;
        if (view.findViewById(switch_) != null) switch1 = view.findViewById(switch_);
        return switch1;

    }

    /**
     * setTabTextColors takes the normal color first and the selected one second, so unselected
     * tabs use body text color and the selected tab the edit text color; the indicator uses the
     * resolved accent.
     */
    public TabLayout setTabLayout(int tabLayout) {

        TabLayout layout = view.findViewById(tabLayout);

        int color = getTextColor();
        int color2 = getEditTextColor();

        layout.setTabTextColors(color, color2);
        layout.setBackgroundResource(getBackgroundResource());
        layout.setSelectedTabIndicatorColor(getAccentColor());

        return layout;

    }

    /**
     * Text in the accent text color, the same one used to tint inputs.
     */
    public TextView setTextAccent(int text) {

        TextView textView = this.view.findViewById(text);
        textView.setTextColor(getAccentTextColor());
        return textView;

    }

    /**
     * Dialog text in body text color.
     */
    public TextView setTextDialog(int text) {

        TextView textView = this.view.findViewById(text);
        textView.setTextColor(getTextColor());
        return textView;

    }

    /**
     * Drawer text in the drawer text color, which contrasts with the drawer background.
     */
    public TextView setTextDrawer(int text) {

        TextView textView = this.view.findViewById(text);
        textView.setTextColor(getDrawerTextColor());
        return textView;

    }

    /**
     * Plain text in body text color.
     */
    public TextView setTextView(int textView) {

        TextView textView1 = this.view.findViewById(textView);
        textView1.setTextColor(getTextColor());
        return textView1;

    }

    /**
     * Reaches the platform's internal hour, minute and amPm pickers by their android ids and
     * recolors their text fields: black on light themes, white on any name containing dark. A
     * picker whose id is not found is skipped by the null checks.
     */
    public TimePicker setTimePicker(int time) {

        TimePicker timePicker = this.view.findViewById(time);

        // Resources.getSystem() resolves framework ids, which the app's own resources do not
        // carry.
        Resources system = Resources.getSystem();
        int color = Color.BLACK;
        if (this.color.contains("dark")) color = Color.WHITE;

        int hourNumberPicker = system.getIdentifier("hour", "id", "android");
        int minutesNumberPicker = system.getIdentifier("minute", "id", "android");
        int amPmNumberPicker = system.getIdentifier("amPm", "id", "android");

        View hourNumberView = timePicker.findViewById(hourNumberPicker);
        View minutesNumberView = timePicker.findViewById(minutesNumberPicker);
        View amPmNumberView = timePicker.findViewById(amPmNumberPicker);

        if (hourNumberView != null)
            setNumberPickerTextColor(hourNumberView, color, system);

        if (minutesNumberView != null)
            setNumberPickerTextColor(minutesNumberView, color, system);

        if (amPmNumberView != null)
            setNumberPickerTextColor(amPmNumberView, color, system);

        return timePicker;

    }

    /**
     * Returns null when the id is absent; otherwise only the text color changes.
     */
    public TextView setTitleDialog(int textView) {

        TextView textView1 = null;
        if (this.view.findViewById(textView) != null) {
            textView1 = this.view.findViewById(textView);
            textView1.setTextColor(getTitleTextColor());
        }

        return textView1;

    }

    /**
     * Text and background both come from the drawer getters, so the title matches the drawer list.
     */
    public TextView setTitleDrawer(int title) {

        TextView textView = view.findViewById(title);
        textView.setTextColor(getDrawerTextColor());
        textView.setBackgroundResource(getDrawerBackgroundResource());
        return textView;

    }

    /**
     * The toolbar must contain a TextView with id textTitle; it gets the toolbar text color while
     * the toolbar gets the toolbar background.
     */
    public Toolbar setToolbar(int toolbar) {

        Toolbar toolbar1 = view.findViewById(toolbar);

        toolbar1.setBackgroundResource(getToolbarBackgroundResource());
        TextView textView = toolbar1.findViewById(R.id.textTitle);
        textView.setTextColor(getToolbarTextColor());

        return toolbar1;

    }

    /**
     * Body text color with the background removed, since 0 clears it.
     */
    public TextView setTotalText(int text) {

        TextView textView = view.findViewById(text);
        textView.setTextColor(getTextColor());
        textView.setBackgroundResource(0);
        return textView;

    }

    /**
     * Rereads the stored name, e.g. after another Theme instance called setNewTheme; the
     * constructor's migration is not rerun, and as in setNewTheme only a redraw is requested.
     */
    public void update() {

        color = preferences.getString("color_app", "light_black");
        view.invalidate();

    }

    /**
     * Applies changeDrawableTint to the view's current drawable and sets it back; the view must
     * hold an image.
     */
    public void updateDrawableTint(ImageView imageView) {

        imageView.setImageDrawable(changeDrawableTint(imageView.getDrawable()));

    }

}
