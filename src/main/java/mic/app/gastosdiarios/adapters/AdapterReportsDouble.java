/*
 * Builds the rows of a two-column report in which each entry is either an ad banner or a title
 * with its income, expense and their difference. Every call inflates a new row from the layout
 * matching the entry kind, so the passed-in view is never reused. An ad row moves the item's ad
 * view into the banner frame. A report row is styled through Theme and filled from the item,
 * formatting each amount with the shared Currency.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelReportDouble;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterReportsDouble extends ArrayAdapter<ModelReportDouble> {

    private final Context context;
    private final Currency currency;

    /**
     * Obtained once in the constructor from the context's layout inflater service and used by
     * every getView call.
     */
    private final LayoutInflater inflater;

    private static final int LAYOUT_RESOURCE = R.layout.row_report_double;

    /**
     * Constructor class, just store the context of the application and the
     * resources of the items of the list view.
     * @param context Context of the application.
     */
    public AdapterReportsDouble(Context context, Currency currency, List<ModelReportDouble> list) {
        super(context, LAYOUT_RESOURCE, list);

        this.context = context;
        this.currency = currency;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Updates the image corresponding to the TextView.
     * @param textView Text view that will be updated.
     * @param drawable Drawable that will be placed in the text view.
     */
    private void updateDrawable(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }

    @Override
    @NonNull
    public View getView(int position, View rowView, @NonNull ViewGroup parent) {
        TextView textTitle, textConcept1, textConcept2, textConcept3;
        TextView textAmount1, textAmount2, textAmount3;

        ModelReportDouble item = getItem(position);

        // A null item skips both branches, and the view passed in is returned as given.
        if (item != null) {
            if (item.isAd()) {
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);

                FrameLayout frameLayout = rowView.findViewById(R.id.layoutBanner);

                ViewGroup adView = item.getAdView();

                // The freshly inflated banner frame is emptied before the ad view is added, so it
                // holds only the ad.
                if (frameLayout.getChildCount() > 0) {
                    frameLayout.removeAllViews();
                }

                // A view can have only one parent, and adding one that already has a parent throws
                // IllegalStateException. The ad view is therefore detached from whatever row held
                // it before.
                if (adView.getParent() != null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }

                frameLayout.addView(adView);

                Log.i("ITEM_BANNER", "position: " + position);
            } else {
                double income, expense, total;

                rowView = Objects.requireNonNull(inflater).inflate(
                        R.layout.row_report_double, null);

                Theme theme = new Theme(context, rowView);
                theme.setRowLayout(R.id.layoutRow);

                textTitle = theme.setRowText(R.id.textTitle);
                textConcept1 = theme.setRowText(R.id.textConcept1);
                textConcept2 = theme.setRowText(R.id.textConcept2);
                textConcept3 = theme.setRowText(R.id.textConcept3);

                textAmount1 = theme.setRowText(R.id.textAmount1);
                textAmount2 = theme.setRowText(R.id.textAmount2);
                textAmount3 = theme.setRowText(R.id.textAmount3);

                income = item.getIncome();
                expense = item.getExpense();
                // The third amount is the net figure. For example, income 500 and expense 320 give
                // 180, and an expense above the income gives a negative total.
                total = income - expense;

                // Only the income and expense lines get sign icons. The net line has none, and its
                // concept text is left empty below.
                updateDrawable(textAmount1, R.drawable.sign_small_income);
                updateDrawable(textAmount2, R.drawable.sign_small_expense);

                textTitle.setText(item.getTitle());
                textConcept1.setText(R.string.add_income);
                textConcept2.setText(R.string.add_expense);
                textConcept3.setText("");

                textAmount1.setText(currency.format(income));
                textAmount2.setText(currency.format(expense));
                textAmount3.setText(currency.format(total));
            }
        }

        return rowView;
    }

}
