/*
 * Shows a list of currencies, one row per ModelCurrency, with its ISO code, its symbol and a
 * radio-button icon that is on for the selected currency. Rows come back through the convertView
 * passed to getView, and Theme restyles each row every time it is bound.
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
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCurrencies extends ArrayAdapter<ModelCurrency> {

    private static final int LAYOUT_RESOURCE = R.layout.row_currency;
    private final Context context;

    public AdapterCurrencies(Context context, List<ModelCurrency> listData) {
        super(context, LAYOUT_RESOURCE, listData);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View v, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is; a fresh row is inflated from the row layout only when
        // convertView is null.
        View view = v;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            view = inflater.inflate(LAYOUT_RESOURCE, null);
        }
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textName = theme.setRowText(R.id.textIsoCode);
        TextView textSymbol = theme.setRowText(R.id.textSymbol);
        ImageView imageStatus = view.findViewById(R.id.imageSelected);
        ModelCurrency item = getItem(position);
        if (item != null) {
            textName.setText(item.getIsoCode());
            textSymbol.setText(item.getSymbol());
            // Both branches set an image, so a recycled row never keeps the radio state of the
            // currency it showed before. The icon is then tinted with the row text colour so it
            // matches the theme.
            imageStatus.setImageResource(item.isSelected() ? R.drawable.radio_on : R.drawable.radio_off);
            theme.changeDrawableColor(imageStatus, theme.getRowTextColor());
        }
        return view;
    }
}
