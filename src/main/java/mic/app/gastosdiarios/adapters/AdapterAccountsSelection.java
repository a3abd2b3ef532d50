/*
 * Lists ModelAccounts entries as themed rows with an account icon, the account name and a
 * selection mark. getView reuses the recycled view when one is given, reapplies the theme, and
 * fills the views from the item at the position. Selected items show a check drawable, larger on
 * tablets; other items show an empty drawable.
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
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterAccountsSelection extends ArrayAdapter<ModelAccounts> {

    private static final int LAYOUT_RESOURCE = R.layout.row_item_account;
    private final Context context;
    /**
     * When true, selected rows get the larger check drawable.
     */
    private final boolean isTablet;

    public AdapterAccountsSelection(Context context, boolean isTablet, List<ModelAccounts> listAccounts) {
        super(context, LAYOUT_RESOURCE, listAccounts);
        this.context = context;
        this.isTablet = isTablet;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // calling for custom rows Views
        if (convertView == null) {
            // A new row is inflated only when no recycled view is passed in; otherwise the
            // existing view is refilled.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Throws NullPointerException right here if the inflater service is unavailable,
            // rather than failing later at inflate.
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        final Theme theme = new Theme(context, convertView);
        // The theme is applied on every call, not only at inflation, so recycled rows are restyled
        // too.
        theme.setRowRelativeLayout(R.id.relativeLayout);

        // Match everything and add to each variable
        final ImageView imageAccount = convertView.findViewById(R.id.imageAccount);
        final TextView textAccount = theme.setRowText(R.id.textAccount);
        final ImageView imageSelected = convertView.findViewById(R.id.imageSelected);

        // Get the item at this position
        ModelAccounts account = getItem(position);

        // set the values
        if (account != null) {
            // This runs only for a non-null item; a null item leaves the row with whatever it
            // already held.
            textAccount.setText(account.getAccount());
            imageAccount.setImageResource(account.getResource());
            // Both branches set the mark, so a recycled row never keeps the check of an account
            // shown earlier.
            if (account.isSelected()) {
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
