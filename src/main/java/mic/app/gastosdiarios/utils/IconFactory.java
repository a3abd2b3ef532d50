/*
 * Turns the icon names stored with accounts and categories into drawable resource ids, looking
 * each drawable up by name at run time, and builds the icon lists used by pickers and by the
 * icon-pack store. Free icons come from fixed name tables. Category and pack icons are numbered in
 * sequence and found by probing names until one is missing. Whether a pack is bought is a boolean
 * in shared preferences keyed by the pack id, so the store list and the purchased sections both
 * read that same flag.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.models.Section;

public class IconFactory {

    /**
     * Prefixes are added only when looking up drawables; ModelIcon and the stored names keep the
     * bare name without them.
     */
    private static final String PREFIX_ACCOUNT = "acc_";
    private static final String PREFIX_CATEGORY = "cat_";

    // Free account icons: drawable "acc_" + name
    private static final String[] ACCOUNT_ICONS = {"cash", "cash_01", "cards", "credicard_blue",
            "credicard_green", "credicard_red", "piggy_bank", "bank", "wallet"};

    // Free category icons: drawables "cat_" + group + "_01", "_02"... up to the first missing number
    private static final String[] CATEGORY_GROUPS = {"activity", "building", "clothes", "drinks",
            "food", "humans", "money", "pet", "symbol", "vehicles"};

    // Icon packs sold in ActivityStore: Play SKU, title, image, icon drawables group (stored by full name)
    private static final String[] PACK_IDS = {"pack_icon_transports"};
    /**
     * PACK_TITLES, PACK_IMAGES and PACK_GROUPS are indexed in step with PACK_IDS, so all four need
     * the same length and order.
     */
    private static final int[] PACK_TITLES = {R.string.pack_icon_transports};
    private static final int[] PACK_IMAGES = {R.drawable.pack_icon_transports};
    private static final String[] PACK_GROUPS = {"pack_transports"};

    private final Context context;
    private final SharedPreferences preferences;

    public IconFactory(Context context) {
        this.context = context;
        this.preferences = new Functions(context).getSharedPreferences();
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and every caller treats 0 as "not
     * found".
     */
    private int getDrawable(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Tries the prefixed name first and then the bare name, so names stored in full, such as pack
     * icons, still resolve. For example, getCategoryResource("food_01") looks for "cat_food_01",
     * then "food_01", then returns category_empty.
     */
    private int getResource(String prefix, String iconName, int defaultResource) {
        int resource = getDrawable(prefix + iconName);
        if (resource == 0) resource = getDrawable(iconName);
        return resource == 0 ? defaultResource : resource;
    }

    private void addGroup(List<ModelIcon> list, String prefix, String group) {
        // Probes numbers 1 to 99, zero-padded below 10 (index 3 gives "_03", index 12 gives
        // "_12"). It stops at the first missing drawable, so a gap in the numbering hides every
        // later icon of the group.
        for (int index = 1; index < 100; index++) {
            String name = group + (index < 10 ? "_0" : "_") + index;
            int resource = getDrawable(prefix + name);
            if (resource == 0) break;
            list.add(new ModelIcon(name, resource));
        }
    }

    public int getAccountResource(String iconName) {
        return getResource(PREFIX_ACCOUNT, iconName, R.drawable.acc_cash_01);
    }

    public int getCategoryResource(String iconName) {
        return getResource(PREFIX_CATEGORY, iconName, R.drawable.category_empty);
    }

    /**
     * Keeps the order of ACCOUNT_ICONS and skips any name whose drawable is missing.
     */
    public List<ModelIcon> getListAccountModel() {
        List<ModelIcon> list = new ArrayList<>();
        for (String name : ACCOUNT_ICONS) {
            int resource = getDrawable(PREFIX_ACCOUNT + name);
            if (resource != 0) list.add(new ModelIcon(name, resource));
        }
        return list;
    }

    public List<ModelIcon> getListCategoryModel() {
        List<ModelIcon> list = new ArrayList<>();
        for (String group : CATEGORY_GROUPS) {
            addGroup(list, PREFIX_CATEGORY, group);
        }
        return list;
    }

    /**
     * Adds one entry per pack, whether bought or not. The bought flag defaults to false when the
     * preference was never written.
     */
    public List<ModelIconStore> getListIconPack() {
        List<ModelIconStore> list = new ArrayList<>();
        for (int index = 0; index < PACK_IDS.length; index++) {
            String id = PACK_IDS[index];
            list.add(new ModelIconStore(id, PACK_IMAGES[index], preferences.getBoolean(id, false)));
        }
        return list;
    }

    /**
     * Only bought packs become sections. Their icons are probed with an empty prefix because pack
     * drawables are named in full.
     */
    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> sections = new ArrayList<>();
        for (int index = 0; index < PACK_IDS.length; index++) {
            if (preferences.getBoolean(PACK_IDS[index], false)) {
                List<ModelIcon> icons = new ArrayList<>();
                addGroup(icons, "", PACK_GROUPS[index]);
                sections.add(new Section(context.getString(PACK_TITLES[index]), icons));
            }
        }
        return sections;
    }
}
