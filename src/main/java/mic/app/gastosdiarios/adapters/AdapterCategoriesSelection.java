/*
 * Lists ModelCategories entries as themed rows with a category icon, the name and a selection
 * mark. getView reuses the recycled view if given, reapplies the theme, and reads the item at the
 * position. Selected categories show a check drawable, larger on tablets; others show an empty
 * drawable.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCategoriesSelection extends ArrayAdapter<ModelCategories> {

    private static final int LAYOUT_RESOURCE = R.layout.row_item_category;
    private final Context context;
    /**
     * When true, selected rows get the larger check drawable.
     */
    private final boolean isTablet;

    public AdapterCategoriesSelection(Context context, boolean isTablet, List<ModelCategories> listCategories) {
        super(context, LAYOUT_RESOURCE, listCategories);
        this.context = context;
        this.isTablet = isTablet;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        //calling for custom rows Views
        if (convertView == null) {
            // Inflation happens only when the list passes no view to reuse.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Throws NullPointerException here if the inflater service is missing.
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        final Theme theme = new Theme(context, convertView);
        // Styled on every call, so recycled rows take the current theme.
        theme.setRowRelativeLayout(R.id.relativeLayout);

        // Match everything and add to each variable
        final ImageView imageCategory = convertView.findViewById(R.id.imageCategory);
        final TextView textCategory = theme.setRowText(R.id.textCategory);
        final ImageView imageSelected = convertView.findViewById(R.id.imageSelected);

        // Get the item at this position
        ModelCategories modelCategories = getItem(position);

        // set the values
        if (modelCategories != null) {
            // Runs only for a non-null item; otherwise the row keeps its previous content.
            textCategory.setText(modelCategories.getCategory());
            imageCategory.setImageResource(modelCategories.getResource());
            // Both branches set the mark, so a recycled row does not keep a check from another
            // category.
            if (modelCategories.isSelected()) {
                imageSelected.setImageResource(isTablet ?
                        R.drawable.ok_medium : R.drawable.small_ok);
            } else {
                imageSelected.setImageResource(R.drawable.small_empty);
            }
        }

        // return view
        return convertView;
    }

}
