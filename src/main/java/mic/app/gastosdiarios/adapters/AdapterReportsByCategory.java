/*
 * Builds one report row per category total: a category icon, a title, the formatted amount with an
 * income or expense sign icon, and a ViewMeasurer bar fed with the row's amount and the report
 * total. A row view handed back by the list is reused, so getView removes the bar it held before
 * adding a new one. Icons come from Database.getCategoryIcon, except for transfer rows, which get
 * the transfer icon.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.graphics.ViewMeasurer;
import mic.app.gastosdiarios.models.ModelReportCategory;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterReportsByCategory extends ArrayAdapter<ModelReportCategory> {

    private final Context context;

    private final Database database;
    private final Currency currency;

    /**
     * When true, rows use the "small" sign drawables; otherwise they use the "xsmall" ones.
     */
    private final boolean isTablet;

    private static final int LAYOUT_RESOURCE = R.layout.row_report_category;

    public AdapterReportsByCategory(Context context, Database database,
                                    Currency currency, boolean isTablet,
                                    List<ModelReportCategory> list) {
        super(context, LAYOUT_RESOURCE, list);

        this.context = context;
        this.currency = currency;
        this.database = database;
        this.isTablet = isTablet;
    }

    @Override
    @NonNull
    public View getView(int position, View rowView, @NonNull ViewGroup parent) {
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = Objects.requireNonNull(inflater).inflate(LAYOUT_RESOURCE, null);
        }

        Theme theme = new Theme(this.context, rowView);
        theme.setRowLayout(R.id.layoutRow);

        int categoryDrawable;
        int signDrawable;

        ImageView imageCategory = rowView.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);

        FrameLayout frameLayout = theme.setRowFrameLayout(R.id.frameLayout);

        // A fresh measurer is created on every call and swapped into the frame layout in place of
        // any earlier one.
        ViewMeasurer viewMeasurer = new ViewMeasurer(context, null);

        ModelReportCategory item = getItem(position);

        if (item != null) {
            String account = item.getAccount();
            String category = item.getCategory();
            String sign = item.getSign();
            double amount = item.getAmount();
            double totalAmount = item.getTotal();

            // False is passed as the transfer flag, because a transfer row has its icon replaced
            // just below whatever this returns.
            categoryDrawable = database.getCategoryIcon(category, sign, account, false);

            if (item.isTransfer()) {
                categoryDrawable = R.drawable.cat_transfer;
            }

            // Only "+" counts as income; any other sign, including an empty one, gets the expense
            // icon. The sign must not be null, since equals is called on it.
            if (isTablet) {
                if (sign.equals("+")) {
                    signDrawable = R.drawable.sign_small_income;
                } else {
                    signDrawable = R.drawable.sign_small_expense;
                }
            } else {
                if (sign.equals("+")) {
                    signDrawable = R.drawable.sign_xsmall_income;
                } else {
                    signDrawable = R.drawable.sign_xsmall_expense;
                }
            }

            imageCategory.setImageResource(categoryDrawable);
            textAmount.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    signDrawable, 0);

            textCategory.setText(item.getTitle());
            textAmount.setText(currency.format(amount));

            viewMeasurer.setMeasurer(amount, totalAmount);

            // Walks the children backwards so that removeViewAt does not shift the indexes still
            // to be visited. Only ViewMeasurer children are removed, so other views in the frame
            // stay. For example, with children [label, bar], i=1 removes the bar and i=0 keeps the
            // label, and the reused row ends with exactly one bar.
            for (int i = frameLayout.getChildCount() - 1; i >= 0; i--) {
                if (frameLayout.getChildAt(i) instanceof ViewMeasurer) {
                    frameLayout.removeViewAt(i);
                }
            }
            frameLayout.addView(viewMeasurer);
        }

        return rowView;
    }
}
