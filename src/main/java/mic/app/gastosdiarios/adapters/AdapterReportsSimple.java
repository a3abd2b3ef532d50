/*
 * Builds the rows of a report list, where each item becomes either an ad banner or a themed row
 * with concept, signed amount and optional detail. getView inflates a new layout for every item
 * and ignores the recycled view. Amounts use a private per-row currency when the item carries an
 * ISO code, and otherwise the report currency passed in by the caller, which this adapter never
 * changes.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.Gravity;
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
import mic.app.gastosdiarios.models.ModelReportSimple;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterReportsSimple extends ArrayAdapter<ModelReportSimple> {

    private final Context context;
    private final Currency currency;
    /**
     * Takes each item's own ISO code so the shared report currency keeps its code for other users.
     */
    private final Currency rowCurrency;

    private final LayoutInflater inflater;

    /**
     * Horizontal gravity for the concept text, combined with Gravity.BOTTOM when each row is
     * bound.
     */
    private final int gravity;

    private static final int LAYOUT_RESOURCE = R.layout.row_report_simple;

    /**
     * Constructor class, just store the context of the application and the
     * resources of the items of the list view.
     * @param context Context of the application.
     */
    public AdapterReportsSimple(Context context, Currency currency, List<ModelReportSimple> list,
                                int gravity) {
        super(context, LAYOUT_RESOURCE, list);

        this.context = context;
        this.currency = currency;
        this.rowCurrency = new Currency(context);
        this.gravity = gravity;

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Updates the drawable corresponding to the text view.
     */
    private void updateDrawable(TextView textView, int drawable) {
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                drawable, 0);
    }

    @Override
    @NonNull
    public View getView(int position, View rowView, @NonNull ViewGroup parent) {
        ModelReportSimple item = getItem(position);

        if (item != null) {
            if (item.isAd()) {
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.row_ad, null);

                FrameLayout frameLayout = rowView.findViewById(R.id.layoutBanner);

                ViewGroup adView = item.getAdView();

                // Drops any banner already in the frame so only this item's ad is shown.
                if (frameLayout.getChildCount() > 0) {
                    frameLayout.removeAllViews();
                }

                // A view can have only one parent, and addView throws if the ad is still attached
                // to the row built for it earlier, so it is detached first.
                if (adView.getParent() != null) {
                    ((ViewGroup)adView.getParent()).removeView(adView);
                }

                frameLayout.addView(item.getAdView());
            } else {
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.row_report_simple, null);

                Theme theme = new Theme(context, rowView);
                theme.setRowLayout(R.id.layoutRow);

                TextView textConcept = theme.setRowText(R.id.textConcept);
                TextView textAmount = theme.setRowText(R.id.textAmount);
                TextView textDetail = theme.setRowTextDiscrete(R.id.textDetail);

                // Any sign other than "+" gets the expense icon.
                if (item.getSign().equals("+")) {
                    updateDrawable(textAmount, R.drawable.sign_small_income);
                } else {
                    updateDrawable(textAmount, R.drawable.sign_small_expense);
                }

                // rows that add up a period have no currency of their own: they keep the report's
                if (item.getIsoCode() != null) rowCurrency.setIsoCode(item.getIsoCode());

                // For example, Gravity.START gives text aligned to the start and the bottom.
                int margin = gravity | Gravity.BOTTOM;

                textConcept.setText(item.getConcept());
                textConcept.setGravity(margin);
                // rowCurrency may still hold the previous row's code, but it is only used when
                // this item sets its own code just above.
                textAmount.setText((item.getIsoCode() != null ? rowCurrency : currency).format(item.getAmount()));
                textDetail.setText(item.getDetail());
                // An empty detail hides the line entirely with GONE, so it takes no space in the
                // row.
                textDetail.setVisibility(item.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
            }
        }

        return rowView;
    }
}
