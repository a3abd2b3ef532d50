/*
 * Shows contribution rows, each an icon, a header and a name from a ModelContribution. getView
 * reuses or inflates the row and sets the theme's normal cell background. It picks a green tint
 * that is lighter under a dark theme and applies it to the icon and header. The name gets the
 * theme's row text color, then the three views are filled from the item.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterContribution extends ArrayAdapter<ModelContribution> {

    // declare vars
    private final Context context;

    private static final int LAYOUT_RESOURCE = R.layout.row_contribution;

    // constructor
    public AdapterContribution(@NonNull Context context, List<ModelContribution> listContribution) {
        super(context, LAYOUT_RESOURCE, listContribution);
        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // inflate the layout for each item of listView
        if (convertView == null) {
            // Inflates only when the list passes no view to reuse.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        Theme theme = new Theme(context, convertView);

        LinearLayout layoutRow = convertView.findViewById(R.id.layoutRow);
        // The background is set on every call, so recycled rows follow the current theme.
        layoutRow.setBackgroundResource(theme.getCellNormalResource());

        // Dark green is the default; a dark theme swaps it for the lighter green_500.
        int color = context.getResources().getColor(R.color.green_900);

        if (theme.isDark()) {
            color = context.getResources().getColor(R.color.green_500);
        }

        ImageView imageView = convertView.findViewById(R.id.imageView);
        TextView textHeader = convertView.findViewById(R.id.textHeader);
        TextView textRow = convertView.findViewById(R.id.textRow);

        // The icon and header share the same green, so both change together when the theme is
        // dark.
        theme.changeDrawableColor(imageView, color);
        textHeader.setTextColor(color);
        // The name uses the regular row text color, unlike the green header.
        textRow.setTextColor(theme.getRowTextColor());

        // Get the contribution at this position
        ModelContribution modelContribution = getItem(position);

        // set the icon and texts of the contribution
        if (modelContribution != null) {
            // For a null item, the views keep the content of the reused or new row.
            imageView.setImageResource(modelContribution.getImageView());
            textHeader.setText(modelContribution.getContribution());
            textRow.setText(modelContribution.getName());
        }

        // Return the view of every item of ListView
        return convertView;
    }

}
