/*
 * Adds to the currency database the ISO codes listed here that it does not hold yet, at
 * construction. Each code is checked before it is written, so running this more than once adds
 * nothing twice.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;

import java.util.Locale;

import mic.app.gastosdiarios.files.Database;

public class AddNewCurrencies {

    // Currencies added after Database.createCurrencies(): ISO code and symbol
    private static final String[][] CURRENCIES = {
            {"GEL", "\u20be"},
            {"GHS", "GH\u20b5"},
            {"ISK", "kr"},
            {"JOD", "\u062f.\u0627"},
            {"QAR", "\u0631.\u0642"},
            {"VES", "Bs.S"}
    };

    public AddNewCurrencies(Context context) {
        Database database = new Database(context);
        for (String[] currency : CURRENCIES) {
            String isoCode = currency[0];
            if (!database.existISOCode(isoCode)) {
                // The flag name is built from the lowercased code, for example "GEL" gives
                // "flag_gel"; Locale.US keeps the lowercasing independent of the device language.
                database.writeCurrency(0, isoCode, currency[1], "flag_" + isoCode.toLowerCase(Locale.US));
            }
        }
    }
}
