/*
 * Formats money amounts as text using user settings stored in the "store_values"
 * SharedPreferences: decimal count, separator style, position, and whether the symbol or ISO code
 * is shown. The constructor reads the two visibility flags once and, if either is on, caches the
 * symbol and ISO code of the account marked selected in table_accounts. The format methods re-read
 * the decimals, style and position on every call and build a DecimalFormat pattern from them. They
 * pass the amount through cleanMinus so values that round to zero never show a minus sign.
 * setIsoCode and setSymbol replace the cached values, and the getters fall back to the database or
 * preferences when the cache is empty.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import mic.app.gastosdiarios.files.Database;

public class Currency {
    private final Database database;
    private final SharedPreferences sp;
    /**
     * Read only in the constructor, so changes to these preferences affect only Currency objects
     * created afterwards.
     */
    private final boolean isVisibleSymbol;
    private final boolean isVisibleIsoCode;
    /**
     * Values stored under "currency_gravity": 0 puts the symbol or ISO code before the number and
     * 1 after. Any other value places the symbol after the number but the ISO code before it.
     */
    private final static int GRAVITY_LEFT = 0;
    private final static int GRAVITY_RIGHT = 1;
    /**
     * Both start empty; while empty, getSymbol and getIsoCode fall back to preferences and the
     * database.
     */
    private String isoCode, symbol;

    public Currency(Context context) {
        this.isoCode = "";
        this.symbol = "";
        database = new Database(context);
        sp = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        isVisibleSymbol = sp.getBoolean("symbol_visible", false);
        isVisibleIsoCode = sp.getBoolean("iso_code_visible", false);

        if (isVisibleIsoCode || isVisibleSymbol) {
            // Only the first selected row is used; if no account is selected the fields stay empty
            // and the fallbacks apply.
            Cursor cursor = database.getCursorWhere("table_accounts", "*", "selected=1", "");
            if (cursor.moveToFirst()) {
                String account = database.getString(cursor, "account");

                this.symbol = database.getSymbolFromAccount(account);
                this.isoCode = database.getISOCodeFromAccount(account);

                Log.i("CURRENCY_FORMAT", this.isoCode + " " + this.symbol);
            }
            cursor.close();
        }
    }

    /**
     * Returns decimalPlaces + 1 zeros, or "00" for zero; for example, 2 gives "000". The extra
     * zero is harmless because callers then call setMaximumFractionDigits, which also lowers the
     * minimum fraction digits to the same value. So 2 yields exactly two digits and 0 yields none.
     */
    private String getDecimals(int decimalPlaces) {
        StringBuilder decimals = new StringBuilder();

        for (int i = 0; i <= decimalPlaces; i++) {
            decimals.append("0");
        }

        if (decimalPlaces == 0) {
            decimals = new StringBuilder("00");
        }

        return decimals.toString();
    }

    private String getSymbol() {
        return ((this.symbol == null || this.symbol.isEmpty()) ? sp.getString("currency_symbol", "") : this.symbol);
    }

    /**
     * Rounds with roundDouble first. If the rounded text parses to zero, the minus is stripped and
     * 0.0 is returned so the amount never shows as negative zero; for example, -0.001 with two
     * decimals becomes "-0". A nonzero value is returned unrounded, and a parse failure is logged
     * and the input returned unchanged.
     */
    public double cleanMinus(double value) {
        try {
            String val = roundDouble(value);
            double ret = Double.parseDouble(val);
            if (ret == 0) {
                String temp = val.replace("-", "");
                return Double.parseDouble(temp);
            } else {
                return value;
            }
        } catch (NumberFormatException e) {
            Log.e("ERROR", "error: " + e.getMessage());
        }
        return value;
    }

    public String format(double amount) {
        int currencyPlacesDeci = sp.getInt("decimals_number", 2);
        int currencyFormat = sp.getInt("currency_format", 0);
        int currencyGravity = sp.getInt("currency_gravity", 0);
        String symbol = getSymbol();
        String isoCode = getIsoCode();

        DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols();
        char groupingSeparator = ',';
        char decimalSeparator = '.';

        // Style 1 swaps to dot grouping and comma decimals, so 1234.5 at two decimals becomes
        // 1.234,50 instead of 1,234.50.
        if (currencyFormat == 1) {
            groupingSeparator = '.';
            decimalSeparator = ',';
        }

        String pattern = "#,##0." + getDecimals(currencyPlacesDeci);
        if (isVisibleSymbol) {
            otherSymbol.setCurrencySymbol(symbol);
            pattern = (currencyGravity == GRAVITY_LEFT) ? "\u00A4 #,##0." + getDecimals(currencyPlacesDeci) : "#,##0." + getDecimals(currencyPlacesDeci) + " \u00A4";
        }

        otherSymbol.setGroupingSeparator(groupingSeparator);
        otherSymbol.setDecimalSeparator(decimalSeparator);
        // The monetary separator must be set too, because a pattern containing the currency
        // placeholder uses it instead of the plain decimal separator.
        otherSymbol.setMonetaryDecimalSeparator(decimalSeparator);

        final DecimalFormat otherFormat = new DecimalFormat(pattern, otherSymbol);
        otherFormat.setMaximumFractionDigits(currencyPlacesDeci);

        double budgetTotal = cleanMinus(amount);
        String budget = otherFormat.format(budgetTotal);

        // The ISO code is added outside the formatted text, so with both flags on the output
        // carries both. For example, symbol "$" and code USD at gravity 0 give USD $ 1,234.50.
        if (isVisibleIsoCode) {
            if (currencyGravity == GRAVITY_RIGHT) {
                budget = otherFormat.format(budgetTotal) + " " + isoCode;
            } else {
                budget = isoCode + " " + otherFormat.format(budgetTotal);
            }
        }

        return budget;
    }

    /**
     * Same as format(double) except that the given code and symbol replace the cached ones and the
     * ISO code is always added, whatever the ISO-code flag says. The symbol still appears only
     * when the symbol flag is on.
     */
    public String format(double amount, String isoCode, String symbol) {
        int currencyPlacesDeci = sp.getInt("decimals_number", 2);
        int currencyFormat = sp.getInt("currency_format", 0);
        int currencyGravity = sp.getInt("currency_gravity", 0);

        DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols();
        char groupingSeparator = ',';
        char decimalSeparator = '.';

        if (currencyFormat == 1) {
            groupingSeparator = '.';
            decimalSeparator = ',';
        }

        String pattern = "#,##0." + getDecimals(currencyPlacesDeci);
        if (isVisibleSymbol) {
            otherSymbol.setCurrencySymbol(symbol);
            pattern = (currencyGravity == GRAVITY_LEFT) ? "\u00A4 #,##0." + getDecimals(currencyPlacesDeci) : "#,##0." + getDecimals(currencyPlacesDeci) + " \u00A4";
        }

        otherSymbol.setGroupingSeparator(groupingSeparator);
        otherSymbol.setDecimalSeparator(decimalSeparator);
        otherSymbol.setMonetaryDecimalSeparator(decimalSeparator);

        final DecimalFormat otherFormat = new DecimalFormat(pattern, otherSymbol);
        otherFormat.setMaximumFractionDigits(currencyPlacesDeci);

        double budgetTotal = cleanMinus(amount);
        String budget;

        if (currencyGravity == GRAVITY_RIGHT) {
            budget = otherFormat.format(budgetTotal) + " " + isoCode;
        } else {
            budget = isoCode + " " + otherFormat.format(budgetTotal);
        }

        return budget;
    }

    /**
     * Falls back to database.getISOCode() whenever no code has been cached or set.
     */
    public String getIsoCode() {
        return ((this.isoCode == null || this.isoCode.isEmpty()) ? database.getISOCode() : this.isoCode);
    }

    public boolean isCurrencyHidden() {
        return (!isVisibleIsoCode && !isVisibleSymbol);
    }

    /**
     * Uses '.' as the separator and no grouping, so cleanMinus can parse the result with
     * Double.parseDouble. Decimal counts 3 to 6 keep that many places; 2 and any other value,
     * including 0 and 1, round to two. Trailing zeros are dropped, so 1.50 gives "1.5".
     * DecimalFormat's default half-even rounding applies, so 0.125 gives "0.12".
     */
    public String roundDouble(double value) {
        int currencyPlacesDeci = sp.getInt("decimals_number", 2);

        String number;
        switch (currencyPlacesDeci) {
            case 6:
                number = "#.######";
                break;
            case 5:
                number = "#.#####";
                break;
            case 4:
                number = "#.####";
                break;
            case 3:
                number = "#.###";
                break;
            case 2:
            default:
                number = "#.##";
                break;
        }

        final DecimalFormatSymbols otherSymbol = new DecimalFormatSymbols();
        otherSymbol.setDecimalSeparator('.');
        final DecimalFormat otherFormat = new DecimalFormat(number, otherSymbol);
        return otherFormat.format(value);
    }

    /**
     * Also overwrites the symbol with the one the database links to this code, so call setSymbol
     * afterwards to keep a different symbol.
     */
    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
        String symbol = database.getSymbolFromIsoCode(isoCode);
        this.setSymbol(symbol);
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
