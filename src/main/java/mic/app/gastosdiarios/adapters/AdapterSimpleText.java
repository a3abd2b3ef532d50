/*
 * Renders each ModelSimpleText in a list as a single themed text row, with a check drawable on the
 * right for selected items. The ArrayAdapter holds the list. getView reuses a recycled row when
 * one is passed, otherwise inflates the row layout, then restyles it and fills text and icon from
 * the item.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterSimpleText extends ArrayAdapter<ModelSimpleText> {

    private final Context context;

    private static final int LAYOUT_RESOURCE = R.layout.row_simple_text;

    public AdapterSimpleText(Context context, List<ModelSimpleText> list) {
        super(context, LAYOUT_RESOURCE, list);

        this.context = context;
    }

    @Override
    @NonNull
    public View getView(int position, View rowView, @NonNull ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; requireNonNull throws if the inflater service is not
            // available.
            rowView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        }

        ModelSimpleText item = getItem(position);

        Theme theme = new Theme(this.context, rowView);
        theme.setRowLayout(R.id.layoutRow);

        TextView textView = theme.setTitleDialog(R.id.textSimple);
        textView.setText(item.getText());

        if (item.isSelected()) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.small_ok, 0);
        } else {
            // Clearing the drawable is needed because a recycled row may still carry the check
            // from a selected item.
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    0, 0);
        }

        return rowView;
    }
}
