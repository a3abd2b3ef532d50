/*
 * Cursor-backed version of the currency list. newView inflates an empty row, and bindView fills it
 * from the iso_code, symbol and selected columns of the current cursor row, read through Database.
 * Passing true to the CursorAdapter constructor turns on automatic requery when the cursor's
 * content changes.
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
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCurrenciesCursor extends CursorAdapter {

    private static final int LAYOUT_RESOURCE = R.layout.row_currency;
    private final Database database;

    public AdapterCurrenciesCursor(Context context, Cursor cursor, Database database) {
        super(context, cursor, true);
        this.database = database;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textName = theme.setRowText(R.id.textIsoCode);
        TextView textSymbol = theme.setRowText(R.id.textSymbol);
        ImageView imageStatus = view.findViewById(R.id.imageSelected);
        // Columns are looked up by name through Database, so the query behind the cursor must
        // return iso_code, symbol and selected.
        String isoCode = database.getString(cursor, "iso_code");
        String symbol = database.getString(cursor, "symbol");
        boolean selected = database.getBoolean(cursor, "selected");
        textName.setText(isoCode);
        textSymbol.setText(symbol);
        imageStatus.setImageResource(selected ? R.drawable.radio_on : R.drawable.radio_off);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without a parent; bindView is what puts data and theme styling on
        // it.
        return LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE, null);
    }
}
