/*
 * Lists categories from a cursor, one row per category with its icon, its name and a small tick or
 * empty mark taken from the selected column. The icon name stored in the icon column is turned
 * into a drawable resource through IconFactory. When allAccounts is set, each name also shows the
 * account it belongs to.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterEditCategories extends CursorAdapter {

    private static final int LAYOUT_RESOURCE = R.layout.row_item_category;
    private final Database database;
    private final IconFactory iconFactory;
    /**
     * False by default. setAllAccounts changes only how rows look the next time they are bound, so
     * rows already on screen keep their old text until then.
     */
    private boolean allAccounts = false;

    public AdapterEditCategories(Context context, Cursor cursor, Database database, IconFactory iconFactory) {
        super(context, cursor, true);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowRelativeLayout(R.id.relativeLayout);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textItem = theme.setRowText(R.id.textCategory);
        ImageView imageSelected = view.findViewById(R.id.imageSelected);
        String itemCategory = database.getString(cursor, "category");
        String itemIcon = database.getString(cursor, "icon");
        String itemAccount = database.getString(cursor, "account");
        boolean selected = database.getBoolean(cursor, "selected");
        int icon = iconFactory.getCategoryResource(itemIcon);
        imageCategory.setImageResource(icon);
        imageSelected.setImageResource(selected ? R.drawable.small_ok : R.drawable.small_empty);
        // With allAccounts on, category Food in account Cash reads "Food - (Cash)"; with it off,
        // the row reads just "Food".
        String newItem = allAccounts ? itemCategory + " - (" + itemAccount + ")" : itemCategory;
        textItem.setText(newItem);
    }

    public void setAllAccounts(boolean allAccounts) {
        this.allAccounts = allAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE, null);
    }
}
