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
import mic.app.gastosdiarios.models.ModelCategoryIcon;
import mic.app.gastosdiarios.utils.Theme;

/**
 * List of categories with a trailing check on the chosen ones.
 */
public class AdapterChosenCategories extends ArrayAdapter<ModelCategoryIcon> {
    // declare vars
    private final Context context;

    private static final int LAYOUT_RESOURCE = R.layout.row_checked_categories;

    // constructor
    public AdapterChosenCategories(Context context, List<ModelCategoryIcon> listCategory) {
        super(context, LAYOUT_RESOURCE, listCategory);
        this.context = context;
    }

    // getView method is called for each item of ListView
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // inflate the layout for each item of listView
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        Theme theme = new Theme(context, convertView);
        theme.setRowLayout(R.id.layoutRow);

        // Match everything and add to each variable
        ImageView imageCategory = convertView.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);

        // Get single Category name and set it to its TextView
        ModelCategoryIcon category = getItem(position);

        if (category != null) {
            textCategory.setText(category.getCategory());

            // mark chosen categories with a check
            if (category.isChecked()) {
                // The check is drawn at the end side of the text.
                textCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.small_ok, 0);
            } else {
                // Drawables are cleared for unchecked items, because a recycled row may still show
                // a previous check.
                textCategory.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            imageCategory.setImageResource(category.getImageResource());
        }

        // Return the view of every item of ListView
        return convertView;
    }

}
