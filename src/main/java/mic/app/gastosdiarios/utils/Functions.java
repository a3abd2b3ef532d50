/*
 * Provides the app's shared helpers for date and time strings, number parsing and formatting,
 * resource lookups, small UI pieces and installed-package checks, all bound to one Context. The
 * constructor opens the "store_values" preferences once, and the preference-driven methods (time
 * format, date format, account selection, currency side, floating button) read that object on
 * every call. Most date helpers take "dd/mm/yyyy" strings and "hh:mm am/pm", "hh:mm" or "hh:mm:ss"
 * time strings by fixed character positions. They turn those pieces into numbers through strToInt,
 * which yields 0 for empty or unparsable text, so a malformed date gives zero fields rather than
 * an exception. Calendars come from getCalendarInstance, and the week helpers switch them to a
 * Monday week start.
 */
package mic.app.gastosdiarios.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterSimpleText;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.models.ModelSimpleText;

@SuppressWarnings({"unused", "FieldCanBeLocal", "BooleanMethodIsAlwaysInverted", "RegExpRedundantEscape"})
public class Functions {
    // Log tag used by every error and info line written here.
    private static final String TAG = "FUNCTIONS";
    // Values compared with the "currency_gravity" preference in percentDouble; GRAVITY_LEFT is
    // also that preference's default.
    private static final int GRAVITY_LEFT = 0;
    // Values compared with the "account_selection" preference; SELECTION_ONE_ACCOUNT is the
    // default when the key is unset.
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;
    private static final int GRAVITY_RIGHT = 1;

    // Opened once in the constructor from getSharedPreferences, so it must be assigned after
    // context.
    private final SharedPreferences preferences;
    private final Context context;

    // The context is used for every resource, preference, package and toast call, so it must not
    // be null.
    public Functions(Context context) {
        this.context = context;
        preferences = getSharedPreferences();
    }

    /***** 1-A *****/
    private Calendar getCalendarInstance() {
        // Locale.US gives a Sunday week start, which getWeekInteger, getWeekDate and getWeekPeriod
        // override with setFirstDayOfWeek(MONDAY); the time zone is the device default.
        return Calendar.getInstance(Locale.US);
    }

    /***** 1-B *****/
    private List<String> getListExceptions() {
        // Collects the resolved text of these string resources, in this order, into a new list
        // each call; getListStrings searches it by field name.
        List<String> exceptions = new ArrayList<>();
        exceptions.add(context.getString(R.string.text_empty));
        exceptions.add(context.getString(R.string.language));
        exceptions.add(context.getString(R.string.date_picker_text));
        exceptions.add(context.getString(R.string.time_picker_text));
        exceptions.add(context.getString(R.string.edit_amount));
        exceptions.add(context.getString(R.string.support_email));
        exceptions.add(context.getString(R.string.website));
        exceptions.add(context.getString(R.string.number));
        exceptions.add(context.getString(R.string.contact_translation_01));
        exceptions.add(context.getString(R.string.contact_translation_02));
        exceptions.add(context.getString(R.string.contact_translation_03));
        exceptions.add(context.getString(R.string.contact_translation_04));
        exceptions.add(context.getString(R.string.contact_translation_05));
        exceptions.add(context.getString(R.string.contact_translation_06));
        exceptions.add(context.getString(R.string.contact_translation_07));
        exceptions.add(context.getString(R.string.contact_translation_08));
        exceptions.add(context.getString(R.string.contact_translation_09));
        exceptions.add(context.getString(R.string.contact_translation_10));
        return exceptions;
    }

    /***** 1-C *****/
    @SuppressWarnings("deprecation")
    private List<String> getListMonthsShortNames() {
        // getListFromResource returns a fresh ArrayList, so set() can overwrite entries in place
        // without touching the resource array.
        List<String> months = getListFromResource(R.array.months);
        String month;
        for (int index=0; index < months.size(); index++) {
            month = months.get(index);
            // Names longer than three characters are cut to their first three, e.g. "January"
            // becomes "Jan"; shorter names are kept whole.
            if (month.length() > 3) {
                month = month.substring(0, 3);
            }
            months.set(index, month);
        }
        return months;
    }

    /***** 1-D *****/
    private int getRandomCode2() {
        Random random = new Random();
        // nextInt(100) plus 0 gives a value from 0 to 99 inclusive.
        return random.nextInt(99 - 0 + 1) + 0;
    }

    /***** 1-E *****/
    private int getRandomCode4() {
        Random random = new Random();
        // nextInt(9000) plus 1000 gives a value from 1000 to 9999 inclusive, so the result always
        // has four digits.
        return random.nextInt(9999 - 1000 + 1) + 1000;
    }


    /***************************************
     **  <<<--  2) PUBLIC FUNCTIONS  -->>>  *
     ***************************************/

    /***** 2-A *****/
    public String createCode() {
        // Draws 15 characters independently from 62 letters and digits with SecureRandom;
        // characters may repeat, and two calls can in principle return the same code.
        SecureRandom random = new SecureRandom();
        String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder builder = new StringBuilder(15);
        for (int index=0; index < 15 ; index++) {
            builder.append(characters.charAt(random.nextInt(characters.length())));
        }
        return builder.toString();
    }

    /***** 2-B *****/
    public ListView createListToChoose(Dialog dialog, String selected, List<String> values) {
        // Builds one row per value, marking each value equal to selected; selected must not be
        // null, and duplicate values are all marked.
        List<ModelSimpleText> models = new ArrayList<>();
        for (String value : values) {
            if (selected.equals(value)) {
                models.add(new ModelSimpleText(value, true));
            } else {
                models.add(new ModelSimpleText(value, false));
            }
        }

        // indexOf gives the first matching position, or -1 when selected is not among the values.
        int selectedIndex = values.indexOf(selected);
        // The ListView is resolved through Theme from the dialog's content root; requireNonNull
        // throws if the dialog has no window yet.
        ListView listView = new Theme(context, Objects.requireNonNull(dialog.getWindow()).getDecorView().findViewById(android.R.id.content)).setListView(R.id.listView);
        listView.setAdapter(new AdapterSimpleText(dialog.getContext(), models));
        listView.setSelection(selectedIndex);

        return listView;
    }

    /***** 2-C *****/
    public String doubleDigit(int value) {
        // Only 0 to 9 get a leading zero, e.g. 7 gives "07"; 12 stays "12" and negatives such as
        // -3 stay "-3".
        String[] doubleDigits = new String[] { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09" };
        String singleValue = String.valueOf(value);
        return value >= 0 && value <= 9 ? doubleDigits[value] : singleValue;
    }

    /***** 2-D *****/
    @SuppressLint("QueryPermissionsNeeded")
    public boolean existPackageLicence() {
        // Scans every installed application for the licence package name and stops at the first
        // match; from Android 11 the list only holds packages visible to this app, which is what
        // the suppressed lint warning concerns.
        boolean exist = false;
        PackageManager manager = context.getPackageManager();
        List<ApplicationInfo> packages = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("mic.app.gastosdiarios_licencia")) {
                exist = true;
                break;
            }
        }
        return exist;
    }

    /***** 2-E *****/
    public int getAmPm() {
        Calendar calendar = getCalendarInstance();
        // Calendar.AM_PM is 0 before noon and 1 from noon on.
        return calendar.get(Calendar.AM_PM);
    }

    /***** 2-F *****/
    public int getAmPm(int hourDay) {
        // Expects an hour of day from 0 to 23: 11 gives 0 (am) and 12 gives 1 (pm).
        if (hourDay < 12) {
            return 0;
        } else {
            return 1;
        }
    }

    /***** 2-G *****/
    public int getAnimationDelay() {
        return context.getResources().getInteger(R.integer.animation_delete_delay);
    }

    /***** 2-H *****/
    public String getAppNameAndVersion() {
        // Joins the app_folder_old string with the installed versionName; if the app's own package
        // cannot be found, "?" stands in and the error is logged.
        String nameApp = context.getString(R.string.app_folder_old);
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
            Log.e(TAG, "error: " + e.getMessage());
        }
        return nameApp + " " + version;
    }

    /***** 2-I *****/
    public String getAppVersion() {
        // Same lookup as getAppNameAndVersion without the name prefix; "?" when the package lookup
        // fails.
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
            Log.e(TAG, "error: " + e.getMessage());
        }
        return version;
    }

    /***** 2-J *****/
    public int getBiweekInteger(String date) {
        // Numbers half-months 1 to 24 through the year: days 1 to 15 are the odd half, 16 onward
        // the even half, e.g. "20/03/2024" gives 2 + (3-1)*2 = 6.
        int day = getDayInteger(date);
        int month = getMonthInteger(date);
        int biweek;
        if (day > 0 && month > 0) {
            biweek = 1;
            if (day > 15) biweek = 2;
            biweek += (month-1)*2;
        } else {
            biweek = 0;
        }
        return biweek;
    }

    /***** 2-K *****/
    public List<String> getBiweekList(int year) {
        // Produces 24 labels, two per month, whose positions match getBiweekInteger minus one; the
        // second half ends on the month's real last day, e.g. February of a leap year gives
        // "(16-29)".
        String[] months = context.getResources().getStringArray(R.array.months);
        List<String> biweekList = new ArrayList<>();
        Calendar calendar = getCalendarInstance();
        int days;
        for (int index=0; index < months.length; index++) {
            // index is the zero-based Calendar month, so the months array must be ordered January
            // to December.
            calendar.set(year, index, 1);
            days = calendar.getActualMaximum(Calendar.DATE);
            biweekList.add(months[index] + " (1-15)");
            biweekList.add(months[index] + " (16-" + days + ")");
        }
        return biweekList;
    }

    /***** 2-L *****/
    public String getCompleteDate(String date) {
        // Starts from "day month year" with an unpadded day, e.g. "5 March 2024", then reorders it
        // for the languages named in the language resource; other languages keep this default.
        int day = getDayInteger(date);
        int year = getYearInteger(date);
        String month = getMonthName(date);
        String completeDate = day + " " + month + " " + year;

        String language = context.getString(R.string.language);
        switch (language) {
            case "english":
                // English gives e.g. "March 5,  2024", with two spaces before the year.
                completeDate = month + " " + day + ",  " + year;
                break;
            case "italian":
                completeDate = day + " " + month.toLowerCase() + " " + year;
                break;
            case "german":
                completeDate = day + ". " + month + " " + year;
                break;
            case "chinese":
                completeDate = year + " " + month + " " + getDayInteger(date);
                break;
        }
        return completeDate;
    }

    /***** 2-M *****/
    public String getDate() {
        // Today's date as "dd/mm/yyyy"; Calendar.MONTH is zero-based, hence the +1.
        Calendar calendar = getCalendarInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH)+1;
        int year = calendar.get(Calendar.YEAR);
        return doubleDigit(day) + "/" + doubleDigit(month) + "/" + year;
    }

    /***** 2-N *****/
    public String getDateIdx(String date, String time) {
        // date format dd/mm/yyyy - time format hh:mm:ss or hh:mm am/pm
        int day = getDayInteger(date);
        // Builds a sortable "yyyyMMddHHmmss" key; the hour must sit at characters 0-1, minutes at
        // 3-4 and, when present, the am/pm suffix or seconds at 6-7.
        int month = getMonthInteger(date);
        int year = getYearInteger(date);
        int hours;
        int minutes;
        int seconds;

        Calendar calendar = getCalendarInstance();
        hours = strToInt(time.substring(0, 2));
        minutes = strToInt(time.substring(3, 5));
        // In the 12-hour form the string carries no seconds, so the current clock second fills
        // that slot.
        seconds = calendar.get(Calendar.SECOND);

        if (time.contains("am") || time.contains("pm")) {
            String am_pm = time.substring(6, 8);
            // Converts to 24-hour form: 12 am becomes 0, 12 pm stays 12, other pm hours gain 12,
            // e.g. "07:45 pm" gives 19.
            if (am_pm.equals("am") && hours == 12) {
                hours = 0;
            } else {
                if (am_pm.equals("pm") && hours != 12) hours += 12;
            }
        } else {
            // Without an am/pm suffix the time must be the full "hh:mm:ss" form, since seconds are
            // read from characters 6-7.
            seconds = strToInt(time.substring(6, 8));
        }

        // E.g. "05/03/2024" with "07:45 pm" at clock second 33 gives "20240305194533".
        return year + doubleDigit(month) + doubleDigit(day) + doubleDigit(hours) + doubleDigit(minutes) + doubleDigit(seconds);
    }

    /***** 2-O *****/
    public String getDateIdxRandom(String date, String time) {
        // date format dd/mm/yyyy - time format hh:mm or hh:mm am/pm
        int day = getDayInteger(date);
        // Same key as getDateIdx, but the last part is a random 0-99 number instead of real
        // seconds, so keys for one minute differ.
        int month = getMonthInteger(date);
        int year = getYearInteger(date);
        int hours;
        int minutes;
        int seconds;

        getCalendarInstance();
        hours = strToInt(time.substring(0, 2));
        minutes = strToInt(time.substring(3, 5));
        seconds = getRandomCode2(); // 100 keys

        // A plain "hh:mm" time skips this block and keeps its hour unchanged.
        if (time.contains("am") || time.contains("pm")) {
            String AM_PM = time.substring(6, 8);
            if (AM_PM.equals("am") && hours == 12) {
                hours = 0;
            } else {
                if (AM_PM.equals("pm") && hours != 12) hours += 12;
            }
        }

        // The random part is not padded, so the key is 13 or 14 characters long, e.g. random 7
        // gives "202403051945" + "7".
        return year + doubleDigit(month) + doubleDigit(day) + doubleDigit(hours) + doubleDigit(minutes) + seconds;
    }

    /***** 2-P *****/
    public String getDateToDisplay(String date) {
        // Anything that is not exactly 10 characters, including null, yields an empty string.
        String resultDate = "";

        if (date != null && date.length() == 10) {
            String day = date.substring(0, 2);
            String month = getMonthName(date);
            String year = date.substring(6, 10);
            // Only "yyyy/mm/dd" and "mm/dd/yyyy" reorder the parts; any other stored value, or
            // none, falls back to day first.
            String dateFormat = preferences.getString("date_format", "dd/mm/yyyy");
            // The month is shown as its first three letters, e.g. "05/03/2024" with "mm/dd/yyyy"
            // gives "Mar/05/2024".
            if (month.length() >= 3) month = month.substring(0, 3);

            if (dateFormat.equals("yyyy/mm/dd")) {
                resultDate = year + "/" + month + "/" + day;
            } else if (dateFormat.equals("mm/dd/yyyy")) {
                resultDate = month + "/" + day + "/" + year;
            } else {
                resultDate = day + "/" + month + "/" + year;
            }
        }
        return resultDate;
    }

    /***** 2-Q *****/
    public int getDayInteger(String date) {
        // Reads characters 0-1; strings shorter than two characters throw, and non-numeric text
        // gives 0.
        String day = date.substring(0, 2);
        return strToInt(day);
    }

    /***** 2-R *****/
    public String getDayName(int day) {
        // Places the given day number in March of year 1 and reads its weekday; the Calendar is
        // lenient, so numbers past 31 roll into April.
        String[] weekDaysNames = context.getResources().getStringArray(R.array.week_days);
        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.YEAR, 1);
        calendar.set(Calendar.MONTH, Calendar.MARCH);
        calendar.set(Calendar.DATE, day);
        int weekDay1 = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 of the week_days array is
        // read for Sunday.
        return (weekDay1 > 0 && weekDay1 < 8) ? weekDaysNames[weekDay1 - 1] : "";
    }

    /***** 2-S *****/
    public String getDayString(String date) {
        return date.substring(0, 2);
    }

    /***** 2-T *****/
    public String getDeviceInfo() {
        String appPackage;

        if (!preferences.getBoolean("daily_expenses_license", false)) {
            preferences.getBoolean("is_pro", false);
            appPackage = "mic.app.gastosdiarios_licencia";
        } else {
            appPackage = "mic.app.gastosdiarios_licencia";
        }

        String countryCode = "";
        String country;
        // The SIM country code is only used for phones; on tablets the configured locale's country
        // is reported instead.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            countryCode = telephonyManager.getSimCountryIso();
        }

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        } else {
            country = countryCode;
        }

        // Returns a multi-line text block with device, model, build ids, Android release, country
        // and package name.
        return "Device: " + Build.DEVICE + "\nModel: " + Build.MODEL + "\nID: " + Build.ID +
                "\nDisplay: " + Build.DISPLAY + "\nAndroid: " + Build.VERSION.RELEASE +
                "\nCountry: " + country + "\nPackage: " + appPackage;
    }

    /***** 2-U *****/
    public int getDisplayWidth(Activity activity) {
        // Width in raw pixels of the activity's default display, read through the DisplayMetrics
        // of that display.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /***** 2-V *****/
    public String getElementFromResource(int index, int resources) {
        // Returns "" for an index at or beyond the array size; a negative index still throws.
        List<String> values = getListFromResource(resources);
        if (index < values.size()) {
            return values.get(index);
        } else {
            return "";
        }
    }

    /***** 2-W *****/
    public String getFormattedValue(String decimalValue) {
        // Parses with the comma fallback of strToDouble and prints with Double.toString, e.g.
        // "1,5" gives "1.5", "abc" gives "0.0", and values of ten million or more come out in
        // exponent form such as "1.0E7".
        double amount = strToDouble(decimalValue);
        return String.valueOf(amount);
    }

    /***** 2-X *****/
    public String getHeader(int text) {
        String header = context.getString(text);
        // Keeps the text before the first colon, e.g. "Total: %1$s" becomes "Total"; text without
        // a colon is returned whole.
        if (header.indexOf(":") >= 0) header = header.substring(0, header.indexOf(":"));
        return header;
    }

    /***** 2-Y *****/
    public int getHour() {
        String hoursMode = preferences.getString("time_format", "12:00 pm");
        Calendar calendar = getCalendarInstance();
        int AM_PM = calendar.get(Calendar.AM_PM);
        int hours = calendar.get(Calendar.HOUR);
        // Returns the 12-hour clock value (0-11) except in the afternoon in 24-hour mode, e.g. at
        // 15:20 it gives 15 in 24-hour mode and 3 otherwise; at 9:00 both give 9.
        return (AM_PM == 1 && is24HoursMode()) ? calendar.get(Calendar.HOUR_OF_DAY) : hours;
    }

    /***** 2-Z *****/
    public String getHrs() {
        return context.getString(R.string.hrs);
    }

    /***** 2-AA *****/
    public int getLastDayOfMonth(String date) {
        // Only month and year decide the result, e.g. "10/02/2024" gives 29; a month that fails to
        // parse becomes -1 and the lenient Calendar reads it as the previous December.
        int day = strToInt(date.substring(0, 2));
        int month = strToInt(date.substring(3, 5))-1;
        int year = strToInt(date.substring(6, 10));

        Calendar calendar = getCalendarInstance();
        calendar.set(year, month, day);

        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /***** 2-AB *****/
    public LinearLayout.LayoutParams getLayoutParams(int leftPix, int topPix, int rightPix, int bottomPix) {
        // Full-width, content-height params whose margins are given in dp and converted to pixels
        // with getPix.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(getPix(leftPix), getPix(topPix), getPix(rightPix), getPix(bottomPix));
        return layoutParams;
    }

    /***** 2-AC *****/
    public List<ModelImageText> getListActions(boolean additional) {
        // Positions are fixed: 0 edit, 1 delete, and 2 detail only when additional is true.
        List<ModelImageText> models = new ArrayList<>();
        models.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        models.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        if (additional) models.add(new ModelImageText(R.drawable.option_details, R.string.detail));
        return models;
    }

    /***** 2-AD *****/
    public List<String> getListFromResource(int resources) {
        // Copies the string array into a new mutable list, so callers may change it freely.
        String[] array = context.getResources().getStringArray(resources);
        List<String> values = new ArrayList<>();
        Collections.addAll(values, array);
        return values;
    }

    /***** 2-AE *****/
    public List<ModelAccounts> getListRowAccounts(Database db) {
        // In all-accounts mode the models from the database are changed in place so that only the
        // row named account_all is selected; in other modes they are returned as the database
        // built them.
        int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        List<ModelAccounts> accounts = db.getListRowAccounts(true, true);
        if (accountSelection == SELECTION_ALL_ACCOUNTS && !accounts.isEmpty()) {
            ModelAccounts model;
            for (int index = 0; index < accounts.size(); index++) {
                model = accounts.get(index);
                if (model.getAccount().equals(context.getString(R.string.account_all))) {
                    model.setSelected(true);
                } else {
                    model.setSelected(false);
                }
            }
        }
        return accounts;
    }

    /***** 2-AF *****/
    public List<String> getListStrings() {
        // Uses reflection over the generated R.string fields to collect the app's own texts,
        // skipping library resources by field-name prefix.
        Field[] fields = R.string.class.getDeclaredFields();
        List<String> strings = new ArrayList<>();
        List<String> exceptions = getListExceptions();

        int index;
        String fieldName;
        int resId;
        String value;
        try {
            for (Field field: fields) {
                fieldName = field.getName();
                index = exceptions.indexOf(fieldName);
                if (!fieldName.isEmpty() && !fieldName.startsWith("abc_") && !fieldName.startsWith("appbar") &&
                        !fieldName.startsWith("android") && !fieldName.startsWith("bottom") && !fieldName.startsWith("character") &&
                        !fieldName.startsWith("common") && !fieldName.startsWith("fui") && !fieldName.startsWith("generic") &&
                        !fieldName.startsWith("google") && !fieldName.startsWith("m3_") && !fieldName.startsWith("material_") &&
                        !fieldName.startsWith("mtrl_")) {
                    // R.string fields are static, so getInt reads the resource id regardless of
                    // the object passed.
                    resId = field.getInt(R.string.class);
                    value = context.getString(resId);
                    // Text filters drop empty values and those matching any of these listed
                    // leading strings or contained digits.
                    if (!value.isEmpty() && !value.startsWith("%1") && !value.startsWith("+") && !value.startsWith("0") && !value.startsWith("1") && !value.startsWith("2") && !value.contains("3") &&
                            !value.contains("4") && !value.startsWith("5") && !value.startsWith("6") && !value.startsWith("5251") && !value.startsWith("999") && !value.startsWith(":") && !value.startsWith("Alza")) {
                        Log.i(TAG, fieldName);
                        strings.add(value);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
        }

        // The HashSet merges identical texts from different keys; sorting then gives a stable,
        // case-sensitive order with capitals before lowercase.
        Set<String> set = new HashSet<>(strings);
        strings.clear();
        strings.addAll(set);
        Collections.sort(strings);
        return strings;
    }

    /***** 2-AG *****/
    public int getMaxDayOfMonth(int month, int year) {
        // month is 1-based; the day is set to 1 so that today's day (e.g. 31) cannot roll a
        // shorter month forward, e.g. (2, 2023) gives 28.
        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /***** 2-AH *****/
    public int getMaxDayOfPreviewMonth(int month, int year) {
        Calendar calendar = getCalendarInstance();
        // January steps back to December of the previous year, e.g. (1, 2024) reads December 2023
        // and gives 31, while (3, 2024) gives 29.
        if (month - 1 == 0) {
            month = 12;
            year--;
        } else {
            month--;
        }
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getActualMaximum(Calendar.DATE);
    }

    /***** 2-AI *****/
    public int getMaxLength() {
        return context.getResources().getInteger(R.integer.max_char);
    }

    /***** 2-AJ *****/
    public int getMinute() {
        Calendar calendar = getCalendarInstance();
        return calendar.get(Calendar.MINUTE);
    }

    /***** 2-AK *****/
    public int getMonthInteger(String date) {
        // Reads characters 3-4 of "dd/mm/yyyy"; text that is not a number gives 0.
        String month = date.substring(3, 5);
        return strToInt(month);
    }

    /***** 2-AL *****/
    public String getMonthName(String date) {
        String[] monthsNames = context.getResources().getStringArray(R.array.months);
        // The index is clamped to 0-11, so a month of 0 (also produced by bad text) shows the
        // first name and 13 or more shows the last.
        int index = strToInt(date.substring(3, 5))-1;
        if (index < 0) {
            index = 0;
        } else if (index > 11) {
            index = 11;
        }
        return monthsNames[index];

    }

    /***** 2-AM *****/
    public String getPackageApp() {
        return "details?id=mic.app.gastosdiarios";
    }

    /***** 2-AN *****/
    public String getPackageLicense() {
        return "details?id=mic.app.gastosdiarios_licencia";
    }

    /***** 2-AO *****/
    public PendingIntent getPendingIntent(Intent intent, int flag) {
        // From API 23 FLAG_IMMUTABLE is added to the caller's flags; Android 12 and later require
        // a mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is always 0, so intents that compare equal share one PendingIntent, and
        // flags such as FLAG_UPDATE_CURRENT act on that shared one.
        return PendingIntent.getActivity(context, 0, intent, flag);
    }

    /***** 2-AP *****/
    public int getPix(int dpi) {
        // Converts dp to pixels with the screen density and truncates, e.g. 10 dp at density 2.75
        // gives 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, context.getResources().getDisplayMetrics());
    }

    /***** 2-AQ *****/
    public int getRotation(String pathImage) {
        // Maps the EXIF orientation tag to 90, 180 or 270 degrees; an unreadable file logs the
        // error and gives 0.
        int rotation = 0;

        try {
            ExifInterface exifInterface = new ExifInterface(pathImage);

            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    // For any other tag value, an image wider than it is tall gets 90; a missing
                    // size attribute reads as 0 through strToInt.
                    if (strToInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)) >
                            strToInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH))) {
                        rotation = 90;
                    }
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "error: " + e.getMessage());
        }

        return rotation;
    }

    /***** 2-AR *****/
    public String getSelectedAccounts(Database db) {
        // The database is queried in every mode, but all-accounts mode replaces its answer with
        // the account_all label.
        String accountsList = db.getSelectedAccounts();
        int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        return (accountSelection == SELECTION_ALL_ACCOUNTS) ? context.getString(R.string.account_all) : accountsList;
    }

    /***** 2-AS *****/
    public SharedPreferences getSharedPreferences() {
        // Every instance opens the same private "store_values" file, so values written through one
        // are seen by the others.
        return context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /***** 2-AT *****/
    public String getShortMonthName(String date) {
        // Like getMonthName, clamps the month index to 0-11 and cuts the name to three letters.
        String language = context.getString(R.string.language);
        String[] monthsNames = context.getResources().getStringArray(R.array.months);
        int index = strToInt(date.substring(3, 5))-1;
        if (index < 0) {
            index = 0;
        } else if (index > 11) {
            index = 11;
        }
        String shortMonthName = monthsNames[index];
        if (shortMonthName.length() >= 3) shortMonthName = shortMonthName.substring(0, 3);

        // French needs two exceptions because both "Juin" and "Juillet" would shorten to "Jui";
        // they become "Juin" and "Juil".
        if (language.equals("french")) {
            if (monthsNames[index].equals("Juin")) return "Juin";
            if (monthsNames[index].equals("Juillet")) return "Juil";
        }

        return shortMonthName;
    }

    /***** 2-AU *****/
    public String getSqlTransfer(String query) {
        // query is a preference key, not SQL; the key defaults to true when unset.
        int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        String sql = "AND transfer='0'";
        // Returns "" only when not in all-accounts mode and that key is true; otherwise it returns
        // the clause excluding rows whose transfer is '0'.
        return (accountSelection != SELECTION_ALL_ACCOUNTS && preferences.getBoolean(query, true)) ? "" : sql;
    }

    /***** 2-AV *****/
    public String getTime() {
        // Current time as "hh:mm am/pm"; Calendar.HOUR is 0 at both noon and midnight.
        Calendar calendar = getCalendarInstance();
        String hours = doubleDigit(calendar.get(Calendar.HOUR));
        String minutes = doubleDigit(calendar.get(Calendar.MINUTE));
        String AM_PM = "";

        if (calendar.get(Calendar.AM_PM) == 0) {
            AM_PM = "am";
        } else if (calendar.get(Calendar.AM_PM) == 1) {
            AM_PM = "pm";
        }

        // Noon turns "00" into "12", giving "12:05 pm"; midnight stays "00", e.g. "00:15 am".
        if (AM_PM.equals("pm") && hours.equals("00")) hours = "12";

        return hours + ":" + minutes + " " + AM_PM;
    }

    /***** 2-AW *****/
    public String getTime(int hour, int minute) {
        // 24-hour mode appends the hrs label; 12-hour mode subtracts 12 above noon, e.g. (15, 5)
        // gives "03:05 pm", while hour 0 stays "00".
        if (is24HoursMode()) {
            return doubleDigit(hour) + ":" + doubleDigit(minute) + " " + getHrs();
        } else {
            String AM_PM;
            if (hour > 12) {
                hour = hour-12;
                AM_PM = "pm";
            } else if (hour == 12) {
                AM_PM = "pm";
            } else {
                AM_PM = "am";
            }
            return doubleDigit(hour) + ":" + doubleDigit(minute) + " " + AM_PM;
        }
    }

    /***** 2-AX *****/
    public String getTime(int hour, int minute, int am_pm) {
        // Here am/pm comes from the caller's flag (0 am, otherwise pm) and hour 0 becomes 12, e.g.
        // (0, 10, 0) gives "12:10 am" and (14, 0, 1) gives "02:00 pm".
        String hours12to24;
        if (is24HoursMode()) {
            hours12to24 = doubleDigit(hour) + ":" + doubleDigit(minute) + " " + getHrs();
        } else {
            if (hour == 0) hour = 12;
            if (hour > 12) hour = hour-12;
            if (am_pm == 0) {
                hours12to24 = doubleDigit(hour) + ":" + doubleDigit(minute) + " am";
            } else {
                hours12to24 = doubleDigit(hour) + ":" + doubleDigit(minute) + " pm";
            }
        }
        return hours12to24;
    }

    /***** 2-AY *****/
    public String getTimeApp(String time) {
        String timeMode = preferences.getString("time_format", "12:00 pm");
        String timeToDisplay = time;

        // Only the exact "24:00 hrs" setting converts the input with time24to12; every other
        // setting returns it unchanged.
        if (timeMode.equals("24:00 hrs")) timeToDisplay = time24to12(time);
        return timeToDisplay;
    }

    /***** 2-AZ *****/
    public String getTimeIdx(String time) {
        // Accepts only the 8-character "hh:mm am/pm" form and takes seconds from the clock, e.g.
        // "07:45 pm" gives "19:45:" plus the current second; any other length yields "12:00:00".
        String timeIdx = "12:00:00";
        if (time.length() == 8) {
            Calendar calendar = getCalendarInstance();
            int hours = strToInt(time.substring(0, 2));
            int minutes = strToInt(time.substring(3, 5));
            int seconds = calendar.get(Calendar.SECOND);
            String am_pm = time.substring(6, 8);
            if (am_pm.equals("am") && hours == 12) hours = 0;
            if (am_pm.equals("pm") && hours != 12) hours += 12;
            timeIdx = doubleDigit(hours) + ":" + doubleDigit(minutes) + ":" + doubleDigit(seconds);
        }
        return timeIdx;
    }

    /***** 2-BA *****/
    public String getTimeToDisplay(String time) {
        String timeMode = preferences.getString("time_format", "12:00 pm");
        String timeToDisplay = time;

        // In "24:00 hrs" mode the "hh:mm am/pm" input is rewritten by time12to24; otherwise it is
        // returned as given.
        if (timeMode.equals("24:00 hrs")) timeToDisplay = time12to24(time);
        return timeToDisplay;
    }

    /***** 2-BB *****/
    public TextWatcher getWatcher(EditText editText, Button button) {
        // Enables the button whenever the field holds any text, spaces included; the watcher only
        // runs on edits, so the button's first state is left to the caller.
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (editText.getText().toString().equals("")) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
        };
    }

    /***** 2-BC *****/
    public TextWatcher getWatcher(EditText editText, TextView textView) {
        // Same rule as the Button watcher, applied to a TextView's enabled state.
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (editText.getText().toString().equals("")) {
                    textView.setEnabled(false);
                } else {
                    textView.setEnabled(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
        };
    }

    /***** 2-BD *****/
    public String getWeekDate(int weekOfYear, int year) {
        // Returns the date the Calendar resolves for that week number and year under a Monday week
        // start; the year is read back because a week's date can fall in a neighbouring year.
        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.WEEK_OF_YEAR, weekOfYear);
        calendar.set(Calendar.YEAR, year);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH)+1;
        int calendarYear = calendar.get(Calendar.YEAR);
        return doubleDigit(day) + "/" + doubleDigit(month) + "/" + calendarYear;
    }

    /***** 2-BE *****/
    public int getWeekInteger(String date) {
        // Week number with Monday as the first day; the Locale.US calendar counts a week
        // containing January 1 as week 1.
        Calendar calendar = getCalendarInstance();
        int week = 1;
        int year = getYearInteger(date);
        int month = getMonthInteger(date);
        int day = getDayInteger(date);

        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(year, month - 1, day);
        week = calendar.get(Calendar.WEEK_OF_YEAR);
        // getWeekList drops its first entry for the same year, so these numbers keep lining up
        // with getWeekPeriod(int, int).
        if (year == 2017) week--;

        return week;
    }

    /***** 2-BF *****/
    public List<String> getWeekList(int year) {
        List<String> listWeek = new ArrayList<>();
        Calendar calendar = getCalendarInstance();
        int days;
        int month;
        int day;
        String weekPeriod;

        // Labels every day it walks and keeps each label only the first time it appears, so the
        // list is in calendar order with one entry per week.
        for (month = 1; month <= 12; month++) {
            calendar.set(year, month, 1);
            days = calendar.getActualMaximum(Calendar.DATE);
            for (day = 1; day <= days; day++) {
                calendar.set(year, month, day);
                // Each day costs a getWeekPeriod(String) call with fresh calendars and resource
                // reads, and getWeekPeriod(int, int) rebuilds this whole list on every call.
                weekPeriod = getWeekPeriod(doubleDigit(day) + "/" + doubleDigit(month) + "/" + year);
                if (!listWeek.contains(weekPeriod)) listWeek.add(weekPeriod);
            }
        }

        if (year == 2017) listWeek.remove(0);
        return listWeek;
    }

    /***** 2-BG *****/
    public String getWeekPeriod(int weekNumber, int year) {
        // weekNumber is 1-based; 0, negatives or numbers beyond the list give an empty string.
        List<String> weeks = getWeekList(year);
        if (weekNumber-1 >= 0 && weekNumber - 1 < weeks.size()) {
            Log.i("WEEK_NUMBER", "week: " + weekNumber + ", " + weeks.get(weekNumber-1) + " (" + weeks.size() + ")");
            return weeks.get(weekNumber-1);
        }
        return "";
    }

    /***** 2-BH *****/
    public String getWeekPeriod(String date) {
        // Finds the Monday and Sunday around the date and labels that week with short month names,
        // e.g. "14/03/2024", a Thursday, gives "11-Mar to 17-Mar", or "Mar-11 to Mar-17" when the
        // device language is English.
        List<String> months = getListMonthsShortNames();
        int day = strToInt(date.substring(0, 2));
        int month = strToInt(date.substring(3, 5))-1;
        int year = strToInt(date.substring(6, 10));
        int monday = 0;
        int sunday = 0;
        int checkMonday = 0;
        int checkSunday = 0;
        int monthStart;
        int monthEnd;
        String first, last;

        Calendar calendarStart = getCalendarInstance();
        Calendar calendarEnd = getCalendarInstance();
        calendarStart.setFirstDayOfWeek(Calendar.MONDAY);
        calendarEnd.setFirstDayOfWeek(Calendar.MONDAY);
        calendarStart.set(year, month, day);
        calendarEnd.set(year, month, day);

        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); both calendars start on the given
        // date.
        checkMonday = calendarStart.get(Calendar.DAY_OF_WEEK);
        checkSunday = calendarEnd.get(Calendar.DAY_OF_WEEK);

        // Days back to Monday: 6 for Sunday, 0 for Monday, otherwise DAY_OF_WEEK minus 2 through
        // the loop, e.g. Thursday (5) gives 3.
        if (checkMonday == 1) {
            monday = 6;
        } else if (checkMonday == 2) {
            monday = 0;
        } else {
            do {
                monday++;
                checkMonday--;
            } while (checkMonday > 2);
        }

        // a Sunday already ends its week
        if (checkSunday == 7) {
            sunday = 1;
        } else if (checkSunday != 1) {
            do {
                sunday++;
                checkSunday++;
            } while (checkSunday < 7);
            if (checkSunday == 7) sunday++;
        }

        // Calendar.add moves across month and year ends, so a week spanning two months shows both
        // month names.
        calendarStart.add(Calendar.DATE, -monday);
        calendarEnd.add(Calendar.DATE, sunday);
        monthStart = calendarStart.get(Calendar.MONTH);
        monthEnd = calendarEnd.get(Calendar.MONTH);
        // The English check uses the device's default locale, not the language string resource
        // used elsewhere.
        if (Locale.getDefault().getDisplayLanguage().equals("English")) {
            // The week starts on a Monday and ends on a Sunday
            first = months.get(monthStart) + "-" + calendarStart.get(Calendar.DAY_OF_MONTH);
            last = months.get(monthEnd) + "-" + calendarEnd.get(Calendar.DAY_OF_MONTH);
        } else {
            first = calendarStart.get(Calendar.DAY_OF_MONTH) + "-" + months.get(monthStart);
            last = calendarEnd.get(Calendar.DAY_OF_MONTH) + "-" + months.get(monthEnd);
        }

        return first + " " + context.getString(R.string.to) + " " + last;
    }

    /***** 2-BI *****/
    public int getYearInteger(String date) {
        // Only a full 10-character date is read; any other length gives 0, unlike the day and
        // month helpers, which do not check length.
        if (date.length() == 10) {
            return strToInt(date.substring(6, 10));
        }
        return 0;
    }

    /***** 2-BJ *****/
    public boolean is24HoursMode() {
        // Any stored value other than exactly "12:00 pm" counts as 24-hour mode; an unset key
        // means 12-hour mode.
        String timeMode = preferences.getString("time_format", "12:00 pm");
        return !timeMode.equals("12:00 pm");
    }

    /***** 2-BK *****/
    public boolean isEnabledFloatingButton() {
        // Modes 1 and 2 enable the button; since the default is 1, an unset key means enabled.
        int floatingButtonMode = preferences.getInt("floating_button", 1);
        return floatingButtonMode == 1 || floatingButtonMode == 2;
    }

    /***** 2-BL *****/
    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /***** 2-BM *****/
    public boolean isLeapYear(int year) {
        // GregorianCalendar uses its default cutover, so years before 1582 follow the Julian leap
        // rule.
        GregorianCalendar calendar = new GregorianCalendar();
        return calendar.isLeapYear(year);
    }

    /***** 2-BN *****/
    public boolean isNotValidDouble(String value) {
        // Returns true when neither the plain text nor the text with commas replaced by dots
        // parses, e.g. "1,5" is valid but "1.234,5" becomes "1.234.5" and is not; a null value
        // throws.
        boolean notValid = true;
        String value2 = value;

        try {
            Double.parseDouble(value.trim());
            notValid = false;
        } catch (NumberFormatException notDot) {
            if (value.contains(",")) {
                value2 = value2.replace(",", ".");
                try {
                    Double.parseDouble(value2);
                    notValid = false;
                } catch (NumberFormatException ignored) {}
            }
        }
        return notValid;
    }

    /***** 2-BO *****/
    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /***** 2-BP *****/
    public boolean isTabletLandscape() {
        int orientation = context.getResources().getConfiguration().orientation;
        // Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE, so this needs both the
        // tablet resource flag and landscape.
        return context.getResources().getBoolean(R.bool.isTablet) && orientation == 2;
    }

    /***** 2-BQ *****/
    public boolean isValidDate() {
        // Uses the default-locale Calendar rather than getCalendarInstance.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Concatenates the year with doubleDigit of Calendar.MONTH and of the day into one
        // integer, then compares it with the fixed bound.
        int date = strToInt(String.valueOf(year) + doubleDigit(month) + doubleDigit(day));
        return date <= 20211931;
    }

    /***** 2-BR *****/
    public boolean licenseVersion(String appVersion) {
        try {
            // Compares the installed licence package's versionName with appVersion exactly; a
            // missing licence package logs the error and gives false.
            String licenseVersion = context.getPackageManager().getPackageInfo("mic.app.gastosdiarios_licencia", 0).versionName;
            return licenseVersion.equals(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "error: " + e.getMessage());
            return false;
        }
    }

    /***** 2-BS *****/
    public String listToString(List<String> list) {
        StringBuilder builder = new StringBuilder();
        // Joins with commas and then drops the trailing comma, e.g. ["a", "b"] gives "a,b" and an
        // empty list gives ""; values that contain commas will not split back the same way in
        // stringToList.
        for (String value : list) builder.append(value).append(",");
        if (builder.length() > 0) builder = new StringBuilder(builder.substring(0, builder.length() - 1));
        return builder.toString();
    }

    /***** 2-BT *****/
    public void openFAQ() {
        try {
            // Spanish and Portuguese get their own page paths; every other language gets the
            // English page.
            String language = context.getString(R.string.language);
            String domain = context.getString(R.string.website);
            String url = language.equals("spanish") ? "preguntas-frecuentes/" : "frequent-asked-questions/?lang=en";
            if (language.equals("portuguese")) url = "perguntas-frequentes/?lang=pt-br";

            Uri uri = Uri.parse("https://" + domain + "/" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Needs a context that can start activities; only ActivityNotFoundException, when no
            // app can open the link, becomes the toast.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /***** 2-BU *****/
    public void openManual() {
        try {
            // Same language choice and fallback as openFAQ, pointing at the manual pages instead.
            String language = context.getString(R.string.language);
            String domain = context.getString(R.string.website);
            String url = language.equals("spanish") ? "gastos-diarios-3/manual/" : "daily-expenses-3/manual/?lang=en";
            if (language.equals("portuguese")) url = "gastos-diarios-3/manual/?lang=pt-br";

            Uri uri = Uri.parse("https://" + domain + "/" + url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG, "error: " + e.getMessage());
        }
    }

    /***** 2-BV *****/
    public String percentDouble(double amount) {
        // Puts the percent sign on the same side the currency uses, e.g. 12.5 gives "% 12.5" for
        // left gravity and "12.5 %" otherwise.
        int gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        String amountString = roundDouble(amount);
        return gravity == GRAVITY_LEFT ? "% " + amountString : amountString + " %";
    }

    /***** 2-BW *****/
    public String roundDouble(double value) {
        // At most two decimals with a dot separator and no grouping, using the default HALF_EVEN
        // rounding, e.g. 3.14159 gives "3.14" and 2.0 gives "2".
        DecimalFormatSymbols simbols = new DecimalFormatSymbols();
        simbols.setDecimalSeparator('.');
        DecimalFormat round = new DecimalFormat("#.##", simbols);
        return round.format(value);
    }

    /***** 2-BX *****/
    public String roundString(String decimal) {
        // Parses with the comma fallback before rounding, e.g. "1,456" gives "1.46".
        double value = strToDouble(decimal);
        return roundDouble(value);
    }

    /***** 2-BY *****/
    public Date strToDate(String date) {
        // The deprecated java.sql.Date constructor takes years since 1900 and a zero-based month,
        // e.g. "05/03/2024" becomes (124, 2, 5), midnight in the default time zone.
        int day = strToInt(date.substring(0, 2));
        int month = strToInt(date.substring(3, 5))-1;
        int year = strToInt(date.substring(6, 10));
        return new Date(year - 1900, month, day);
    }

    /***** 2-BZ *****/
    public double strToDouble(String decimal) {
        double value = 0.0;
        String decimal2 = decimal;

        // Empty text gives 0.0 without parsing; null throws on equals, and text that fails both
        // attempts also leaves 0.0.
        if (!decimal.equals("")) {
            try {
                value = Double.parseDouble(decimal.trim());
            } catch (NumberFormatException e) {
                // The comma retry lets decimal-comma input such as "1,5" read as 1.5.
                if (decimal.contains(",")) {
                    decimal2 = decimal2.replace(",", ".");
                    try {
                        value = Double.parseDouble(decimal2);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return value;
    }

    /***** 2-CA *****/
    public int strToInt(String integer) {
        int value = 0;
        String integer2 = integer;

        // null or empty gives 0; surrounding spaces are trimmed, e.g. " 12 " gives 12, while "1.5"
        // or "ab" logs the error and gives 0.
        if (integer2 != null && !integer2.equals("")) {
            try {
                value = Integer.parseInt(integer2.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "error: " + e.getMessage());
            }
        }
        return value;
    }

    /***** 2-CB *****/
    public List<String> stringToList(String string) {
        List<String> parts;
        if (string != null) {
            if (string.isEmpty()) {
                parts = new ArrayList<>();
            } else {
                // split drops trailing empty parts, so "a,b," gives [a, b], but ",a" keeps a
                // leading "" entry; null and empty both give an empty mutable list.
                parts = new ArrayList<>(Arrays.asList(string.split(",")));
            }
        } else {
            parts = new ArrayList<>();
        }
        return parts;
    }

    /***** 2-CC *****/
    public String time12to24(String hours12) {
        if (hours12.length() == 7) hours12 = "0" + hours12; // hour 5:30 pm is converted to 05:30 pm
        int hours = strToInt(hours12.substring(0, 2));
        int minutes = strToInt(hours12.substring(3, 5));
        String am_pm = hours12.substring(6, 8);

        // 12 am becomes 0 and other pm hours gain 12, e.g. "12:10 am" gives "00:10" and "5:30 pm"
        // gives "17:30", each followed by the hrs label.
        if (am_pm.equals("am") && hours == 12) hours = 0;
        if (am_pm.equals("pm") && hours != 12) hours += 12;

        return doubleDigit(hours) + ":" + doubleDigit(minutes) + " " + getHrs();
    }

    /***** 2-CD *****/
    public String time24to12(String hours24) {
        // Expects "HH:mm" at the start of the string; hours above 12 drop by 12 and take pm, 12
        // stays pm, e.g. "17:30" gives "05:30 pm".
        int hours = strToInt(hours24.substring(0, 2));
        int minutes = strToInt(hours24.substring(3, 5));

        String am_pm;
        if (hours > 12) {
            hours = hours-12;
            am_pm = "pm";
        } else if (hours == 12) {
            am_pm = "pm";
        } else {
            // Hour 0 is kept as is, so "00:15" gives "00:15 am".
            am_pm = "am";
        }
        return doubleDigit(hours) + ":" + doubleDigit(minutes) + " " + am_pm;
    }

    /***** 2-CE *****/
    public void toast(int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /***** 2-CF *****/
    public String trimEnd(String value) {
        // Cuts only trailing space characters, e.g. "ab  " gives "ab"; tabs stay, and a string
        // made only of spaces is returned unchanged because no other character ends the scan.
        int last = value.length()-1;
        for (int index= last; index>=0; index--) {
            if (value.charAt(index) != ' ') {
                value = value.substring(0, index+1);
                break;
            } else {
                Log.i("INFORMATION", "...");
            }
        }
        return value;
    }
}
