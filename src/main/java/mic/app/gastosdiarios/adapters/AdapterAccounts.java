/*
 * Binds each account row of a cursor to a themed row view showing the name, ISO code, icon,
 * formatted balance, a sign icon and a ViewMeasurer drawn inside a frame. bindView reads every
 * value through the Database helpers, negates both limits when value_type is false, and picks the
 * income or expense variant from the sign column. A single Currency object serves all rows and
 * receives the row's ISO code before the balance is formatted. Because row views are recycled,
 * bindView removes any earlier measurer and sets or clears the strike-through on every call.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ViewMeasurer;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.IconFactory;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterAccounts extends CursorAdapter {

    private static final int LAYOUT_RESOURCE = R.layout.row_accounts;
    /**
     * Shared formatter whose ISO code is overwritten on each bind, so its state always belongs to
     * the row bound last.
     */
    private final Currency currency;
    private final Database database;
    private final IconFactory iconFactory;

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency,
                           IconFactory iconFactory) {
        // The third argument is autoRequery, so the adapter requeries its cursor when the
        // underlying data reports a change.
        super(context, cursor, true);
        this.currency = currency;
        this.database = database;
        this.iconFactory = iconFactory;
    }

    // Bind an existing row view to the data of the cursor's current row.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // set theme
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        // link the row's views
        final ImageView imageAccount = view.findViewById(R.id.imageAccount);
        final TextView textAccount = theme.setRowText(R.id.textAccount);
        final TextView textIsoCode = theme.setRowText(R.id.textIsoCode);
        final TextView textDetails = theme.setRowText(R.id.textDetails);
        final TextView textBalance = theme.setRowText(R.id.textBalance);
        final FrameLayout linearLayout = view.findViewById(R.id.frameLayout);
        // A new measurer is built on every bind. It replaces any measurer left in the frame by an
        // earlier bind of this recycled view.
        ViewMeasurer viewMeasurer = new ViewMeasurer(context, null);

        // get column values of the current row
        double dBalance = database.getDouble(cursor, "balance");
        String sAccount = database.getString(cursor, "account");
        String sISOCode = database.getString(cursor, "iso_code");
        String sImage = database.getString(cursor, "icon");
        String sSign = database.getString(cursor, "sign");

        // set images resources
        int iImage;
        int iSign;

        iImage = iconFactory.getAccountResource(sImage);

        double dBalanceValue = database.getDouble(cursor, "balance");
        double dmaxPos = database.getDouble(cursor, "positive_max");
        double dmaxNeg = database.getDouble(cursor, "negative_max");
        boolean isPositive = database.getBoolean(cursor, "value_type");
        boolean isCompound  = database.getBoolean(cursor, "include_total");

        // When value_type is false, both limits flip sign. For example, positive_max 500 and
        // negative_max 200 reach the measurer as -500 and -200.
        if (!isPositive) {
            dmaxPos *= -1d;
            dmaxNeg *= -1d;
        }

        // A "+" sign selects the income icon and passes 1 as the last measurer argument. Any other
        // value, including "-", selects the expense icon and passes 0. The sign column must not be
        // null here.
        if (sSign.equals("+")) {
            viewMeasurer.setMeasurer(sISOCode, dBalanceValue, dmaxNeg, dmaxPos, 1);
            iSign = R.drawable.sign_small_income;
        } else {
            iSign = R.drawable.sign_small_expense;
            viewMeasurer.setMeasurer(sISOCode, dBalanceValue, dmaxNeg, dmaxPos, 0);
        }

        // update the adapter's own views
        currency.setIsoCode(sISOCode);

        // The ISO code was set on the shared currency just above. That is what makes
        // currency.format use this row's code rather than the previous row's.
        textAccount.setText(sAccount);
        textIsoCode.setText(sISOCode);
        imageAccount.setImageResource(iImage);
        textBalance.setText(currency.format(dBalance));
        textAccount.setCompoundDrawablesWithIntrinsicBounds(iSign, 0, 0, 0);
        textDetails.setVisibility(View.GONE);
        // Walks the children from last to first, so removing one by index does not shift children
        // still to be visited. Only ViewMeasurer children are removed; other frame content stays.
        for (int i = linearLayout.getChildCount() - 1; i >= 0; i--) {
            if (linearLayout.getChildAt(i) instanceof ViewMeasurer) {
                linearLayout.removeViewAt(i);
            }
        }
        linearLayout.addView(viewMeasurer);

        // strike through accounts not included in the total
        if (!isCompound) {
            // The flag is either set or cleared on every bind, because a recycled view may still
            // carry the strike-through from an account bound earlier.
            textAccount.setPaintFlags(textAccount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textBalance.setPaintFlags(textAccount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            textAccount.setPaintFlags(textAccount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            textBalance.setPaintFlags(textAccount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }

    }

    // Inflate a new row view
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE, null);
    }
}
