/*
 * Renders one row per ModelCalendar day with the day number, income, expense and balance. getView
 * reuses or inflates the row and applies the theme. It gives the row whose date equals the current
 * date from Functions the theme's Sunday cell colors and background. Each text is written through
 * setText, which also sets dp-based padding. Income and expense appear only when positive, while
 * the balance is always formatted.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelCalendar;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterCalendar extends ArrayAdapter<ModelCalendar> {

    private final Context context;
    private final Currency currency;
    private final Functions functions;

    private static final int LAYOUT_RESOURCE = R.layout.row_balance;

    public AdapterCalendar(Context context, Functions functions, Currency currency,
                           List<ModelCalendar> listBalance) {
        super(context, LAYOUT_RESOURCE, listBalance);
        this.context = context;
        this.currency = currency;
        this.functions = functions;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // calling for custom rows Views
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Objects.requireNonNull(inflater);
            convertView = inflater.inflate(LAYOUT_RESOURCE, null);
        }

        // set theme
        final Theme theme = new Theme(context, convertView);
        // setRowLayout returns the row layout, so its background can be changed for the current
        // day below.
        LinearLayout layoutRow = theme.setRowLayout(R.id.layoutRow);

        // Match everything and add to each variable
        final TextView textDay = theme.setRowText(R.id.textDay);
        final TextView textIncome = theme.setRowText(R.id.textIncome);
        final TextView textExpense = theme.setRowText(R.id.textExpense);
        final TextView textBalance = theme.setRowText(R.id.textBalance);

        // Get the item at this position
        ModelCalendar modelCalendar = getItem(position);

        // set the values
        if (modelCalendar != null) {
            // Compares the date from Functions with the item's date; only the matching row gets
            // the highlight colors and background.
            if (functions.getDate().equals(modelCalendar.getDate())) {
                textDay.setTextColor(theme.getCellSundayTextColor());
                textIncome.setTextColor(theme.getCellSundayTextColor());
                textExpense.setTextColor(theme.getCellSundayTextColor());
                textBalance.setTextColor(theme.getCellSundayTextColor());
                layoutRow.setBackgroundResource(theme.getCellSundayResource());
            }
            setText(textDay, String.valueOf(modelCalendar.getDay()));
            // Income and expense pass through format, so zero or negative amounts show as empty
            // text. The balance is formatted directly, so it shows even when 0 or negative.
            setText(textIncome, format(modelCalendar.getDayIncome()));
            setText(textExpense, format(modelCalendar.getDayExpense()));
            setText(textBalance, currency.format(modelCalendar.getDayBalance()));
        }

        // return view
        return convertView;
    }

    private String format(double value) {
        // Example: 12.5 is formatted by currency, while 0 or -3 return an empty string.
        if (value > 0d) {
            return currency.format(value);
        } else {
            return "";
        }
    }

    private int getDP(int value) {
        // Converts dp to pixels by density, adding 0.5 so the int cast rounds. For example, 5 dp
        // at density 1.5 gives 7.5 + 0.5 = 8 px.
        return (int) ((value * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    private void setText(TextView view, String text) {
        view.setText(text);
        // Padding is 2 dp left and right and 5 dp top and bottom, reapplied on each bind.
        view.setPadding(getDP(2), getDP(5), getDP(2), getDP(5));
    }

}
