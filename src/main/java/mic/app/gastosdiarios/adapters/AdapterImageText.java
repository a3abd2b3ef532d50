/*
 * Shows rows of an icon with a text. The text comes from the item itself or, when that is null,
 * from the string resource id the item carries. The icon can be tinted with the row text colour,
 * and a checked item gets a tick drawn to the right of its text, larger on tablets.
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

public class AdapterImageText extends ArrayAdapter<ModelImageText> {

    private static final int LAYOUT_RESOURCE = R.layout.row_image_text;
    private final Context context;
    /**
     * Set once per adapter; when true, every row's icon is recoloured to the theme's row text
     * colour.
     */
    private final boolean changeDrawableColor;
    private final boolean isTablet;

    public AdapterImageText(Context context, boolean isTablet, List<ModelImageText> listData, boolean changeDrawableColor) {
        super(context, LAYOUT_RESOURCE, listData);
        this.context = context;
        this.changeDrawableColor = changeDrawableColor;
        this.isTablet = isTablet;
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        View view = v;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }
        Theme theme = new Theme(context, view);
        theme.setRowRelativeLayout(R.id.relativeLayout);
        ImageView imageView = view.findViewById(R.id.imageSimple);
        TextView textView = theme.setRowText(R.id.textSimple);
        ModelImageText item = getItem(position);
        if (item != null) {
            String text = item.getText();
            // A null text falls back to the string resource id returned by getString, resolved
            // against the context.
            text = (text == null) ? context.getString(item.getString()) : text;
            textView.setText(text);
            int resource = item.getResource();
            imageView.setImageResource(resource);
            if (changeDrawableColor) {
                theme.changeDrawableColor(imageView, theme.getRowTextColor());
            }
            final boolean isChecked = item.isChecked();
            if (isChecked) {
                // isTablet only picks the size of the tick drawable.
                final int drawableRight = (isTablet) ? R.drawable.ok_medium : R.drawable.small_ok;
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
            } else {
                // Clearing the drawables matters because rows are recycled; without it, an
                // unchecked item could keep the tick of a row drawn before it.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        return view;
    }
}
