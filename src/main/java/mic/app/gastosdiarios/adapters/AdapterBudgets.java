/*
 * Binds each budget row of a cursor: account, category with icon, amount spent, the budget with
 * its period name, a progress bar and the percent of the budget reached. bindView reads the
 * columns through Database and derives the percentage from amount and budget. It lets Theme drive
 * the progress bar and amount text, and formats money with a Currency set to the row account's ISO
 * code and symbol. Period names come from a string array resource with its second entry removed,
 * indexed by the period column.
 */
package mic.app.gastosdiarios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterBudgets extends CursorAdapter {

    private final Currency currency;
    private final Database database;
    private final Functions functions;
    private final List<String> listPeriods;

    private static final int LAYOUT_RESOURCE = R.layout.row_budget;

    public AdapterBudgets(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor, true);
        // Own formatter, built from the context rather than passed in, and reconfigured for each
        // row's account.
        currency = new Currency(context);
        this.database = database;
        this.functions = functions;
        listPeriods = functions.getListFromResource(R.array.reports_03);
        // After index 1 is removed, the stored period maps onto the shortened list, e.g. period 1
        // reads what was entry 2 of the resource. The period must stay below the new list size, or
        // get throws IndexOutOfBoundsException.
        listPeriods.remove(1);
    }

    // Bind an existing row view to the data of the cursor's current row.
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // set theme
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        // link the row's views
        final TextView textAccount = theme.setRowTextDiscrete(R.id.textAccount);
        final TextView textAmount = theme.setRowText(R.id.textAmount);
        final ImageView imageCategory = view.findViewById(R.id.imageCategory);
        final TextView textCategory = theme.setRowText(R.id.textCategory);
        final TextView textBudget = theme.setRowTextDiscrete(R.id.textBudget);
        final TextView textPeriod = theme.setRowTextDiscrete(R.id.textPeriod);
        final ProgressBar progressBudget = view.findViewById(R.id.progressBudget);

        // get column values of the current row
        String account = database.getString(cursor, "account");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");
        double budget = database.getDouble(cursor, "budget");
        double amount = database.getDouble(cursor, "amount");

        // set values for the row's own variables
        int categoryIcon = database.getCategoryIcon(category, "-", account, false);
        int imageResource;
        // A category equal to the localized "all" string uses the cat_all drawable; any other
        // category uses the icon from Database. The category must not be null.
        if (category.equals(context.getString(R.string.category_all))) {
            imageResource = R.drawable.cat_all;
        } else {
            imageResource = categoryIcon;
        }

        // Example: amount 150 and budget 200 give 75.0. Because this is floating-point division, a
        // budget of 0 gives Infinity, or NaN when the amount is also 0.
        double dAchievement = (amount / budget) * 100d;

        // Theme receives the raw amount and budget, not the percentage computed above.
        theme.setProgressBudget(textAmount, progressBudget, amount, budget);

        // display values on Views
        currency.setIsoCode(database.getISOCodeFromAccount(account));
        // The ISO code and symbol are both set before any format call below, so every amount in
        // the row uses this account's currency.
        currency.setSymbol(database.getSymbolFromAccount(account));
        // Built as the category, " >> ", the rounded percentage and " %".
        String categoryPercent = category + " >> " + functions.roundDouble(dAchievement) + " %";
        // The period name follows the formatted budget and a space, with its first letter
        // lowercased.
        String budgetBalance = currency.format(budget) + " " + lowercase(listPeriods.get(period));

        textAccount.setText(account);
        textAmount.setText(currency.format(amount));
        textCategory.setText(categoryPercent);
        textBudget.setText(budgetBalance);
        // The period already appears in the budget text, so the separate period view is hidden.
        textPeriod.setVisibility(View.GONE);
        imageCategory.setImageResource(imageResource);

    }

    // Inflate a new row view
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE, null);
    }

    // lowercases only the first letter of the string
    private static String lowercase(String word) {
        // Example: "Monthly" becomes "monthly" and "ABC" becomes "aBC". Null and empty input come
        // back unchanged. toLowerCase() without an argument uses the default locale.
        if (word != null && word.length() > 0) {
            return word.substring(0, 1).toLowerCase() + word.substring(1);
        } else {
            return word;
        }
    }

}
