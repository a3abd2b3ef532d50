/*
 * Lists frequent records from a cursor. Each row shows a title, an income or expense sign icon, an
 * enabled badge, the category, the amount formatted by Currency, a period line and a date line.
 * The period line joins an entry of the frequent_list resource array, picked by the period column,
 * with a repetition label picked by the repeat column from a list built once in the constructor.
 * The date line depends on whether the record is enabled and whether it has run its set number of
 * times.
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

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.utils.Currency;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class AdapterFrequentRecords extends CursorAdapter {

    private static final int LAYOUT_RESOURCE = R.layout.row_frequent_records;
    private final Context context;
    private final Database database;
    private final Currency currency;
    private final Functions functions;
    /**
     * Indexed by the repeat column. Index 0 is forever, index 1 is "1 time" and indexes 2 to 50
     * give "n times", so the index equals the count and repeat must stay between 0 and 50.
     */
    private final List<String> listRepetitions;

    public AdapterFrequentRecords(Context context, Cursor cursor, Database database, Functions functions) {
        super(context, cursor, true);
        this.context = context;
        this.database = database;
        this.functions = functions;
        // Created once here and reused for every row to format amounts.
        currency = new Currency(context);
        listRepetitions = getRepetitions();
    }

    private String getFrequent(int position) {
        // The resource array is read again on every call, once for each bound row; the period
        // column is its index.
        List<String> list = functions.getListFromResource(R.array.frequent_list);
        return list.get(position);
    }

    private List<String> getRepetitions() {
        List<String> list = new ArrayList<>();
        // Lowercased because it follows a comma in the period line.
        list.add(context.getString(R.string.forever).toLowerCase());
        list.add(1 + " " + context.getString(R.string.time));
        for (int i = 2; i <= 50; i++) {
            list.add(i + " " + context.getString(R.string.times));
        }
        return list;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);
        TextView textTitle = theme.setRowTextDiscrete(R.id.textTitle);
        ImageView imageSign = view.findViewById(R.id.imageSign);
        TextView textEnabled = theme.setRowText(R.id.textEnabled);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAmount = theme.setRowText(R.id.textAmount);
        TextView textPeriod = theme.setRowText(R.id.textPeriod);
        TextView textDate = theme.setRowTextDiscrete(R.id.textStartDate);
        TextView textDescription = theme.setRowTextDiscrete(R.id.textDescription);
        String title = database.getString(cursor, "title");
        double amount = database.getDouble(cursor, "amount");
        boolean enabled = database.getBoolean(cursor, "enabled");
        String category = database.getString(cursor, "category");
        int period = database.getInteger(cursor, "period");
        int repeat = database.getInteger(cursor, "repeat");
        // The counter column holds how many times the record has run; the date line below compares
        // it with repeat.
        int finished = database.getInteger(cursor, "counter");
        String description = database.getString(cursor, "detail");
        String sign = database.getString(cursor, "sign");
        String startDate = database.getString(cursor, "initial_date");
        String nextDate = database.getString(cursor, "next_date");
        String textFrequent = getFrequent(period) + ", " + listRepetitions.get(repeat);
        String startRecord = context.getString(R.string.add_start) + " " + functions.getDateToDisplay(startDate);
        String nextRecord = context.getString(R.string.add_next).toLowerCase() + " " + functions.getDateToDisplay(nextDate);
        String end = context.getString(R.string.finished).toLowerCase() + "!";
        // With repeat 0 (forever) the line always shows the start and next dates. With repeat 3, a
        // counter of 3 or more gives "<start>, finished!", while a counter of 2 gives the start
        // and next dates.
        String date = (repeat > 0) ? (finished >= repeat) ? startRecord + ", " + end : startRecord + ", " + nextRecord : startRecord + ", " + nextRecord;
        if (enabled) {
            textEnabled.setText(R.string.dropbox_enabled);
            textEnabled.setTextColor(theme.getColor(R.color.white));
            textEnabled.setBackgroundResource(R.drawable.button_filled_green);
        } else {
            // A disabled record drops the next-date part and shows only its start, whatever the
            // counter.
            date = context.getString(R.string.add_start) + " " + functions.getDateToDisplay(startDate);
            textEnabled.setText(R.string.dropbox_disabled);
            textEnabled.setTextColor(theme.getColor(R.color.grey_800));
            textEnabled.setBackgroundResource(R.drawable.button_border_grey);
        }
        // Any sign other than "+" is drawn as an expense.
        imageSign.setImageResource(sign.equals("+") ? R.drawable.sign_round_income : R.drawable.sign_round_expense);
        textTitle.setText(title);
        textCategory.setText(category);
        textPeriod.setText(textFrequent);
        textAmount.setText(currency.format(amount));
        textDate.setText(date);
        textDescription.setText(description);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(LAYOUT_RESOURCE, null);
    }
}
