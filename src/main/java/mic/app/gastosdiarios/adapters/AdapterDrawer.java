/*
 * Feeds the navigation drawer list, drawing each ModelDrawer entry as a header image, a divider
 * line or an item with an icon and text. getView picks the look from the entry's flags. Items
 * marked PRO are hidden unless PurchaseManager reported a licence when the adapter was built.
 * Colours and backgrounds come from Theme, and the checked item gets the selected background.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelDrawer;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterDrawer extends BaseAdapter {

    private static final int LAYOUT_RESOURCE = R.layout.row_drawer;
    private final Context context;
    private final ArrayList<ModelDrawer> list;
    /**
     * Read once in the constructor, so a licence obtained later shows PRO items only after a new
     * adapter is created.
     */
    private final boolean isLicensed;

    public AdapterDrawer(Context context, ArrayList<ModelDrawer> list) {
        this.context = context;
        this.list = list;
        PurchaseManager purchaseManager = new PurchaseManager(context);
        isLicensed = purchaseManager.isLicensed();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since entries carry no id of their own.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }
        Theme theme = new Theme(context, view);
        ModelDrawer item = list.get(position);
        View line = view.findViewById(R.id.viewLine);
        RelativeLayout layoutItem = view.findViewById(R.id.layoutItem);
        // The three flags are tested one after another, not as else branches. Each branch sets the
        // visibility of both the line and the item layout, which resets whatever a recycled row
        // showed before.
        if (item.isHeaderImage()) {
            line.setVisibility(View.GONE);
            layoutItem.setVisibility(View.GONE);
        }
        if (item.isLine()) {
            line.setVisibility(View.VISIBLE);
            layoutItem.setVisibility(View.GONE);
            line.setBackgroundColor(theme.getDrawerDividerColor());
            view.setBackgroundResource(theme.getDrawerBackgroundResource());
        }
        if (item.isItem()) {
            // An unlicensed PRO entry keeps its row, but with the item layout gone it shows no
            // item content.
            if (!isLicensed && item.isPRO()) {
                layoutItem.setVisibility(View.GONE);
            } else {
                layoutItem.setVisibility(View.VISIBLE);
            }
            line.setVisibility(View.GONE);
            ImageView imageItem = theme.setIconDrawer(R.id.imageItem);
            TextView textItem = theme.setTextDrawer(R.id.textItem);
            textItem.setText(item.getItem());
            imageItem.setImageResource(item.getResource());
            // Both branches set a background, so a recycled row never keeps the highlight of a
            // previously checked item.
            if (item.isChecked()) {
                view.setBackgroundResource(theme.getDrawerSelectedItem());
            } else {
                view.setBackgroundResource(theme.getDrawerBackgroundResource());
            }
            theme.changeDrawableColor(imageItem, theme.getDrawerTextColor());
        }
        return view;
    }
}
