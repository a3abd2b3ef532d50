/*
 * Lets the user set how money amounts are displayed and manage the list of currencies. The display
 * settings are separator style, symbol side, decimal count, and whether the symbol and ISO code
 * show. They are loaded from shared preferences into fields, changed by click and switch
 * listeners, and written back by each updateSample call. A database cursor shared as a field backs
 * the currency list. A row tap positions that cursor and records its id in pointer, so the edit,
 * delete and apply actions all read the tapped row. Add requests come from the hosting activity's
 * listener.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.adapters.AdapterCurrenciesCursor;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;
import mic.app.gastosdiarios.utils.AddNewCurrencies;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("UseSwitchCompatOrMaterialCode")
public class FragmentCurrencyFormat extends Fragment {

    /**
     * These values are list positions in the action popup built by showListActions, so they must
     * follow the order in which its entries are added.
     */
    private static final int CURRENCY_EDIT = 0;
    private static final int CURRENCY_DELETE = 1;
    private static final int CURRENCY_APPLY = 2;

    /**
     * Stored under "currency_gravity"; updateSample compares against the literal 1 for the
     * right-hand layout, so these values must stay 0 and 1.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    private boolean isVisibleSymbol, isVisibleIsoCode;
    /**
     * pointer holds the row id of the last tapped currency. It is used by the edit duplicate
     * check, writeCurrency and delete.
     */
    private int gravity, pointer, format, decimals;
    private Activity activity;
    private Context context;

    private AdapterCurrenciesCursor adapter;
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    /**
     * The one cursor behind the list. Item clicks move it to the tapped row, and the edit, delete
     * and apply paths read from it at that position.
     */
    private Cursor cursor;
    private Theme theme;
    private Database database;
    private Functions functions;

    private TextView textFormat1, textFormat2, textSample,
            textLeft, textRight, spinnerDecimals;

    private String isoCode, symbol;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the fragment is always attached to an Activity; the activity field is
        // only used to build the action popup's adapter.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_currency_format, container, false);

        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        preferences = functions.getSharedPreferences();
        database = new Database(context);

        theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);

        // Defaults apply on first run: symbol and ISO code hidden, left gravity, first format, 2
        // decimals.
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);

        gravity = preferences.getInt("currency_gravity", 0);
        format = preferences.getInt("currency_format", 0);
        decimals = preferences.getInt("decimals_number", 2);

        new AddNewCurrencies(context);
        isoCode = database.getISOCode();
        symbol = database.getSymbol();

        // With no currency selected in the database, USD becomes the selected one. The "$" symbol
        // is only kept in the field for the sample; only the ISO code is written.
        if (isoCode.isEmpty()) {
            isoCode = "USD";
            symbol = "$";

            database.unSelectAllCurrencies();
            database.setISOCode(isoCode);
        }

        textSample = theme.setTextView(R.id.textSample);
        textSample.setTextColor(theme.getAccentColor());
        // Must come after textSample is assigned, because updateSample writes to it. It also saves
        // the loaded or default settings right away through savePreferences.
        updateSample();

        LinearLayout layoutFormat = view.findViewById(R.id.layoutFormat);
        layoutFormat.setBackgroundResource(theme.getButtonBorderResource());
        textFormat1 = theme.setSelector(view, R.id.textFormat1);
        textFormat2 = theme.setSelector(view, R.id.textFormat2);

        LinearLayout layoutDirection = view.findViewById(R.id.layoutDirection);
        layoutDirection.setBackgroundResource(theme.getButtonBorderResource());

        textLeft = theme.setSelector(view, R.id.textLeft);
        textRight = theme.setSelector(view, R.id.textRight);
        List<String> gravities = functions.getListFromResource(R.array.gravities);
        textLeft.setText(gravities.get(0));
        textRight.setText(gravities.get(1));
        // Runs only after all four selector views are assigned, since it styles each of them.
        updateSelectors();

        theme.setTextView(R.id.textDecimals);
        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimals.setText(String.valueOf(decimals));

        Switch switchSymbol = theme.setSwitch(R.id.switchSymbol);
        Switch switchIsoCode = theme.setSwitch(R.id.switchIsoCode);
        switchSymbol.setChecked(isVisibleSymbol);
        switchIsoCode.setChecked(isVisibleIsoCode);

        textFormat1.setOnClickListener(v -> {
            format = 0;
            updateSelectors();
            updateSample();
        });

        textFormat2.setOnClickListener(v -> {
            format = 1;
            updateSelectors();
            updateSample();
        });

        textLeft.setOnClickListener(v -> {
            gravity = GRAVITY_LEFT;
            updateSelectors();
            updateSample();
        });

        textRight.setOnClickListener(v -> {
            gravity = GRAVITY_RIGHT;
            updateSelectors();
            updateSample();
        });

        // The decimals "spinner" is a TextView that opens a popup list rather than a real spinner.
        spinnerDecimals.setOnClickListener(this::showListDecimals);

        switchSymbol.setOnCheckedChangeListener((v, isChecked) -> {
            isVisibleSymbol = isChecked;
            updateSample();
        });

        switchIsoCode.setOnCheckedChangeListener((v, isChecked) -> {
            isVisibleIsoCode = isChecked;
            updateSample();
        });

        ListView listCurrencies = theme.setListView(R.id.listCurrencies);
        cursor = getCursor();
        adapter = new AdapterCurrenciesCursor(context, cursor, database);
        listCurrencies.setAdapter(adapter);
        // Called after the adapter is set so the delayed scroll has rows to move to.
        scrollListCurrencies(listCurrencies);

        listCurrencies.setOnItemClickListener((parent, v, position, id) -> {
            // The adapter's row id is taken as the currency's _id, and delete builds its where
            // clause from it.
            pointer = (int) id;
            // Moves the shared cursor to the tapped row so the action chosen next reads that
            // currency's columns.
            cursor.moveToPosition(position);
            showListActions(v);
        });

        ActivityCurrencyFormat activityCurrencyFormat = (ActivityCurrencyFormat) requireActivity();
        // The activity's add action always opens the dialog in add mode, which ignores pointer and
        // the cursor position.
        activityCurrencyFormat.setAddListener(() -> showDialogEdit(true));

        return view;
    }

    /**
     * The chosen option gets the filled drawable with white text and the other has its background
     * cleared and the theme text colour. Any format other than 0 counts as the second option, and
     * any gravity other than left counts as right.
     */
    private void updateSelectors() {
        int drawable = theme.getButtonFilledResource();
        int white = context.getResources().getColor(R.color.white);
        int textColor = theme.getTextColor();

        if (format == 0) {
            textFormat1.setBackgroundResource(drawable);
            textFormat1.setTextColor(white);
            textFormat2.setBackgroundResource(0);
            textFormat2.setTextColor(textColor);
        } else {
            textFormat1.setBackgroundResource(0);
            textFormat1.setTextColor(textColor);
            textFormat2.setBackgroundResource(drawable);
            textFormat2.setTextColor(white);
        }

        if (gravity == GRAVITY_LEFT) {
            textLeft.setBackgroundResource(drawable);
            textLeft.setTextColor(white);
            textRight.setBackgroundResource(0);
            textRight.setTextColor(textColor);
        } else {
            textLeft.setBackgroundResource(0);
            textLeft.setTextColor(textColor);
            textRight.setBackgroundResource(drawable);
            textRight.setTextColor(white);
        }
    }

    private void updateAdapter() {
        // The field is replaced, not just the adapter's cursor, so later reads by the edit, delete
        // and apply paths see the fresh query.
        cursor = getCursor();
        adapter.changeCursor(cursor);
    }

    private void scrollListCurrencies(ListView listView) {
        Handler handler = new Handler(Looper.getMainLooper());
        // The 200 ms delay lets the list lay out before scrolling. The loop walks every row and
        // scrolls to each selected one, so with several selected the last one wins. It leaves the
        // shared cursor past its last row, which is fine because item clicks reposition it.
        handler.postDelayed(() -> {
            if (cursor.moveToFirst()) {
                do {
                    boolean selected = database.getBoolean(cursor, "selected");
                    if (selected) {
                        listView.smoothScrollToPosition(cursor.getPosition());
                    }
                } while (cursor.moveToNext());
            }
        }, 200);
    }

    private void showListActions(View anchorView) {
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        list.add(new ModelImageText(R.drawable.option_change_icon, R.string.select_currency));

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(activity, functions.isTablet(), list, true));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Position maps straight to the action constants. The popup is dismissed after any
            // choice, including one that opens another dialog.
            switch (position) {
                case CURRENCY_EDIT:
                    showDialogEdit(false);
                    break;
                case CURRENCY_DELETE:
                    showDialogDelete(anchorView);
                    break;
                case CURRENCY_APPLY:
                    applyCurrency();
                    break;
            }
            dialog.dismiss();
        });

        customDialog.setPositionChange(dialog, anchorView);
    }

    private void showListDecimals(View anchorView) {
        Dialog dialog = customDialog.buildPopupDialog(R.layout.dialog_listview);

        List<ModelSimpleText> list = new ArrayList<>();
        // The popup offers 0 and 2 through 6 and skips 1; the flag marks the current value as
        // checked.
        list.add(new ModelSimpleText("0", decimals == 0));
        list.add(new ModelSimpleText("2", decimals == 2));
        list.add(new ModelSimpleText("3", decimals == 3));
        list.add(new ModelSimpleText("4", decimals == 4));
        list.add(new ModelSimpleText("5", decimals == 5));
        list.add(new ModelSimpleText("6", decimals == 6));

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(context, list));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions are offset from the values after the first entry, for example position 1
            // yields 2 decimals and position 5 yields 6. Any other position leaves decimals
            // unchanged.
            switch (position) {
                case 0: decimals = 0; break;
                case 1: decimals = 2; break;
                case 2: decimals = 3; break;
                case 3: decimals = 4; break;
                case 4: decimals = 5; break;
                case 5: decimals = 6; break;
            }

            spinnerDecimals.setText(String.valueOf(decimals));
            updateSample();
            dialog.dismiss();
        });

        customDialog.setPositionChange(dialog, anchorView);
    }

    private void showDialogEdit(boolean isAdd) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_currency, true);

        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        title.setText(isAdd ? R.string.currency_new : R.string.currency_edit);

        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);

        EditText editISOCode = customDialog.setEditDialog(R.id.editISOCode);
        // AllCaps upper-cases typed ISO codes, so "usd" is saved as "USD".
        editISOCode.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        EditText editSymbol = customDialog.setEditDialog(R.id.editSymbol);

        Button buttonOK = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // In edit mode the fields are filled from the row the shared cursor was moved to when the
        // item was tapped.
        if (isAdd) {
            editISOCode.setText("");
            editSymbol.setText("");
        } else {
            editISOCode.setText(database.getString(cursor, "iso_code"));
            editSymbol.setText(database.getString(cursor, "symbol"));
        }

        /* Listeners */

        buttonOK.setOnClickListener(v -> saveCurrency(isAdd, editISOCode, editSymbol, dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void showDialogDelete(View view) {
        // The selected currency cannot be deleted, so only an attention message is shown; other
        // rows need confirmation.
        if (database.getBoolean(cursor, "selected")) {
            customDialog.showDialog(R.string.message_attention_45, "", R.layout.dialog_attention);
        } else {
            Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

            /* Elementos de la vista */

            TextView textAttention = customDialog.setTextDialog(R.id.textBody);

            Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

            textAttention.setText(R.string.message_question_01);

            /* Listeners */

            buttonOK.setOnClickListener(v -> {
                dialog.dismiss();
                delete(view);
            });

            buttonCancel.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Asks whether existing accounts should switch to the newly applied currency. Cancelling keeps
     * the currency applied and only leaves the accounts unchanged.
     */
    private void showDialogUpdateAccounts(String isoCode) {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textAttention = customDialog.setTextDialog(R.id.textBody);

        Button buttonOK = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textAttention.setText(R.string.message_question_17);

        buttonOK.setOnClickListener(v -> updateCurrencyAccounts(isoCode, dialog));

        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    private void updateCurrencyAccounts(String isoCode, Dialog dialog) {
        database.updateCurrencyAccounts(isoCode);

        Toast.makeText(context, R.string.message_toast_01, Toast.LENGTH_LONG).show();

        dialog.dismiss();
    }

    /* Guarda un currency nuevo o editado */
    private void saveCurrency(boolean isAdd, EditText editISOCode, EditText editSymbol, Dialog dialog) {
        // Both inputs are trimmed, so a value made only of spaces counts as empty below.
        String isoCode = editISOCode.getText().toString().trim();
        String symbol = editSymbol.getText().toString().trim();

        // In edit mode the duplicate check excludes the row's own id so keeping the same code is
        // allowed. Every failed check returns with the dialog still open for correction.
        if (isAdd) {
            if (database.existISOCode(isoCode)) {
                customDialog.showDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existISOCode(isoCode, pointer)) {
                customDialog.showDialog(R.string.message_exist_iso_code, "", R.layout.dialog_attention);
                return;
            }
        }

        // The empty check runs after the duplicate check, so an empty code is first looked up as
        // an existing code.
        if (isoCode.isEmpty()) {
            customDialog.showDialog(R.string.message_attention_43, "", R.layout.dialog_attention);
            return;
        }

        if (symbol.isEmpty()) {
            customDialog.showDialog(R.string.message_attention_44, "", R.layout.dialog_attention);
            return;
        }

        // Adding passes 0 in place of a row id, while editing passes the tapped row's id.
        int pointerCurrency = isAdd ? 0 : pointer;
        database.writeCurrency(pointerCurrency, isoCode, symbol, "");
        updateAdapter();

        dialog.dismiss();
    }

    /* Elimina el currency seleccionado */
    private void delete(View view) {
        // The where clause is built by concatenating pointer, which is an int here.
        database.delete("table_currencies", "_id='" + pointer + "'");
        functions.toast(R.string.message_toast_02);

        // Aplica animacion al eliminar
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete);
        view.startAnimation(animation);

        // Retrasa el cambio del adapter
        Handler handler = new Handler(Looper.getMainLooper());
        // The list refresh waits for the delete animation so the row is not removed mid-animation.
        handler.postDelayed(this::updateAdapter, functions.getAnimationDelay());
    }

    /* Aplica el currency al resto de la aplicacion */
    private void applyCurrency() {
        // The fields are updated from the tapped row first, because updateSample reads symbol and
        // isoCode.
        isoCode = database.getString(cursor, "iso_code");
        symbol = database.getString(cursor, "symbol");

        // Clears every selection before marking the new ISO code, so only one currency ends up
        // selected.
        database.unSelectAllCurrencies();
        database.setISOCode(isoCode);

        showDialogUpdateAccounts(isoCode);

        // The list and sample refresh immediately; they do not wait for the answer to the accounts
        // dialog.
        updateAdapter();
        updateSample();
    }

    /**
     * Builds a DecimalFormat from the current fields, formats the fixed value 6785.00, shows the
     * result and saves the settings. Example with format 0, decimals 2, symbol visible, left
     * gravity and symbol "$": the pattern is "¤ #,##0.000" and the output is "$ 6,785.00".
     */
    private void updateSample() {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        char comma = 44, point = 46;
        char group, decimal;
        // Format 1 swaps the grouping and decimal characters, so the same value prints as
        // 6.785,00.
        if (format == 1) {
            group = point;
            decimal = comma;
        } else {
            group = comma;
            decimal = point;
        }

        String pattern = "#,##0." + getDecimals(decimals);
        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(symbol);
            // Gravity 1 puts the currency placeholder after the number with a space; any other
            // value puts it before.
            pattern = gravity == 1 ? "#,##0." + getDecimals(decimals) + " \u00A4" : "\u00A4 #,##0." + getDecimals(decimals);
        }

        symbols.setGroupingSeparator(group);
        symbols.setDecimalSeparator(decimal);
        // The monetary separator is also set because patterns containing the currency sign use it
        // instead of the plain decimal separator.
        symbols.setMonetaryDecimalSeparator(decimal);

        DecimalFormat currencyFormat = new DecimalFormat(pattern, symbols);
        // getDecimals returns one more zero than requested. Lowering the maximum here also lowers
        // the minimum fraction digits, so 2 decimals prints exactly two digits and 0 decimals
        // prints "6,785".
        currencyFormat.setMaximumFractionDigits(Math.max(decimals, 0));

        String value = currencyFormat.format(06785.00);
        String sample = value;
        // With the ISO code shown, it goes on the same side as the symbol. For example "USD $
        // 6,785.00" results when the symbol is shown too and gravity is left.
        if (isVisibleIsoCode) sample = gravity == 1 ? currencyFormat.format(06785.00) + " " + isoCode : isoCode + " " + currencyFormat.format(06785.00);
        textSample.setText(sample);

        // Every sample refresh persists all five settings, so each toggle or selection is saved
        // immediately with no separate save step.
        savePreferences();
    }

    private String getDecimals(int decimals) {
        StringBuilder builder = new StringBuilder();
        // The loop runs decimals + 1 times, for example 3 zeros for 2 decimals.
        for (int i = 0; i <= decimals; i++) {
            builder.append("0");
        }

        // Zero decimals gets "00" instead of a single zero; setMaximumFractionDigits(0) then
        // removes the fraction anyway.
        if (decimals == 0) builder = new StringBuilder("00");

        return builder.toString();
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("decimals_number", decimals);
        editor.putBoolean("symbol_visible", isVisibleSymbol);
        editor.putBoolean("iso_code_visible", isVisibleIsoCode);
        editor.putInt("currency_gravity", gravity);
        editor.putInt("currency_format", format);
        // apply writes asynchronously, which is enough here because updateSample calls this often.
        editor.apply();
    }

    private Cursor getCursor() {
        // Selects all columns of every currency row, sorted by ISO code.
        return database.getCursorOrder("table_currencies", "*", "iso_code");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the current cursor field is closed here.
        if (cursor != null) cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new analytics helper is constructed on every resume.
        new SetAnalytics(context);
    }
}
