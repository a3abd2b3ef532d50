/*
 * Shows backup options as themed rows, each an icon and a label taken from a ModelImageText item.
 * getView reuses a recycled view when given and reapplies the theme to the row layout. It colors
 * the label with the theme's row text color, then sets the icon and text when the item is not
 * null.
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
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterBackupOption extends ArrayAdapter<ModelImageText> {

    private static final int LAYOUT_RESOURCE = R.layout.row_backup_option;
    private final Context context;

    public AdapterBackupOption(Context context, List<ModelImageText> listBackupOption) {
        super(context, LAYOUT_RESOURCE, listBackupOption);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // calling for custom rows Views
        if (convertView == null) {
            // Inflates only when the list passes no view to reuse.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Fails fast with NullPointerException if the inflater service returns null.
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        final Theme theme = new Theme(context, convertView);
        theme.setRowRelativeLayout(R.id.relativeLayout);

        // Match everything and add to each variable
        final ImageView imageBackup = convertView.findViewById(R.id.imageBackup);
        final TextView textBackup = convertView.findViewById(R.id.textBackup);
        // The label is found directly and colored from the theme, instead of going through
        // setRowText as the other adapters do.
        textBackup.setTextColor(theme.getRowTextColor());

        // Get the item at this position
        ModelImageText modelBackup = getItem(position);

        // set the values
        if (modelBackup != null) {
            // A null item leaves the icon and label as they were in the reused or new row.
            imageBackup.setImageResource(modelBackup.getResource());
            textBackup.setText(modelBackup.getText());
        }

        // return view
        return convertView;
    }

}
