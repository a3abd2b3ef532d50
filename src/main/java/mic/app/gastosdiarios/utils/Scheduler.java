/*
 * Generates movement records from enabled rows of table_automatics, catching up on every day since
 * the date stored in the "last_schedule_date" preference. For each day, runAll loads each
 * operation into the shared field and int members and checks meetConditions. When it passes,
 * runAll writes a movement through writeRecord and advances next_date by the operation's period,
 * then saves the new date and counter. Dates travel as dd/MM/yyyy strings and are compared as
 * yyyyMMdd integers from strDateToInt. runOne replays a single operation from its initial date up
 * to today, while getFinalDate and getMatches walk the same schedule without writing anything.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import java.util.Calendar;

import mic.app.gastosdiarios.files.Database;

public class Scheduler {

    private final static String TAG = "SCHEDULE_RECORDS";
    /**
     * A stored repeat of 0 means the operation has no repetition limit.
     */
    private final static int REPEAT_FOREVER = 0;

    /**
     * Period codes as stored in the "period" column. getNextDate maps each to its date step, and
     * an unknown code leaves the date unchanged.
     */
    private final static int PERIOD_DAILY = 0;
    private final static int PERIOD_WEEKLY = 1;
    private final static int PERIOD_FORTNIGHTLY = 2;
    private final static int PERIOD_MONTHLY = 3;
    private final static int PERIOD_BIMONTHLY = 4;
    private final static int PERIOD_QUARTERLY = 5;
    private final static int PERIOD_BIANNUAL = 6;
    private final static int PERIOD_ANNUALLY = 7;

    private final SharedPreferences preferences;
    private final Functions functions;
    private final Database database;

    /**
     * Movements generated so far for the current operation: loaded from the "counter" column or
     * reset by runOne, incremented in writeRecord and saved by updateOperation.
     */
    private int fieldCounter;

    // Automatics fields
    private int fieldId;
    /**
     * Per-operation state, overwritten by readOperation for every row and only meaningful while
     * that row is being processed.
     */
    private String fieldCode;
    private String fieldNextDate;
    private int fieldPeriod;
    private int fieldRepeat;
    private int fieldEach;
    private boolean fieldForever;
    /**
     * intInitial and intNextDate hold the initial and next dates as yyyyMMdd integers, so they can
     * be compared directly.
     */
    private int intInitial;
    private int intNextDate;
    /**
     * Today's yyyyMMdd value, fixed when the Scheduler is built, so a long-lived instance keeps
     * the date of its creation.
     */
    private final int intToday;

    public Scheduler(Context context) {
        this.database = new Database(context);
        this.functions = new Functions(context);
        this.preferences = functions.getSharedPreferences();
        this.intToday = strDateToInt(functions.getDate());
    }

    private String addDays(Calendar calendar, int maxDays) {
        calendar.add(Calendar.DATE, maxDays);
        return calendarToString(calendar);
    }

    private String addMonth(Calendar calendar, int day, int months) {
        // day is the wanted day of month. A date not yet on that day is first moved onto it; a
        // date already on it moves by the full months step.
        int calendarDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (day != calendarDay) {
            if (day > calendarDay) {
                // At the end of a short month the wanted day was clamped earlier, so it restarts
                // from day 1, steps the months and clamps again: 28 Feb with day 31 and months 1
                // gives 31 Mar.
                if (calendarDay == calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.add(Calendar.MONTH, months);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                } else {
                    // The wanted day still lies ahead in this month, so it only moves there
                    // without adding months: 10 Mar with day 15 gives 15 Mar.
                    calendar.add(Calendar.DATE, day - calendarDay);
                }
            } else {
                // The wanted day has passed, so it steps the months and sets that day, clamped to
                // the month's length: 10 Mar with day 5 and months 1 gives 5 Apr.
                calendar.add(Calendar.MONTH, months);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
            }
        } else {
            // Calendar.add clamps the day itself, so 31 Jan plus one month gives the last day of
            // February.
            calendar.add(Calendar.MONTH, months);
        }
        return calendarToString(calendar);
    }

    private String addWeek(Calendar calendar, int day) {
        // day uses Calendar.DAY_OF_WEEK values. Both days are converted to Monday-first numbers so
        // the gap is measured inside a Monday-to-Sunday week.
        int calendarDay = calendar.get(Calendar.DAY_OF_WEEK);
        if (day != calendarDay) {
            int firstDay = getDayFromCalendar(calendarDay);
            int secondDay = getDayFromCalendar(day);
            if (secondDay < firstDay) {
                // Target weekday falls in the following week
                calendar.add(Calendar.DATE, 7 - firstDay + secondDay);
            } else {
                // Wednesday (3) to Friday (5) moves forward 2 days. From Friday to Wednesday the
                // branch above moves 7 - 5 + 3 = 5 days.
                calendar.add(Calendar.DATE, secondDay - firstDay);
            }
        } else {
            // Already on the wanted weekday, so it advances a full week.
            calendar.add(Calendar.DATE, 7);
        }
        return calendarToString(calendar);
    }

    private String addYear(Calendar calendar) {
        calendar.add(Calendar.YEAR, 1);
        return calendarToString(calendar);
    }

    private int calendarToInt(Calendar calendar) {
        return strDateToInt(calendarToString(calendar));
    }

    /**
     * Formats as dd/MM/yyyy, the layout the parsers read back by fixed positions 0-2, 3-5 and
     * 6-10.
     */
    private String calendarToString(Calendar calendar) {
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        String sDay = functions.doubleDigit(day);
        String sMonth = functions.doubleDigit(month);
        String sYear = String.valueOf(year);

        return sDay + "/" + sMonth + "/" + sYear;
    }

    /**
     * True when a movement with this operation code already exists on that date. writeRecord
     * checks it so a date never gets a second movement from the same operation.
     */
    private boolean exist(String code, String date) {
        String where = "code" + "='" + code + "' AND "
                + "date" + "='" + date + "'";
        Cursor cursor = database.getCursorWhere("table_movements", "*", where, "");
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    // Maps Calendar.DAY_OF_WEEK to 1 (Monday) .. 7 (Sunday)
    private int getDayFromCalendar(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
            case Calendar.SUNDAY:
                return 7;
        }
        // Values outside Calendar's weekday constants map to 0.
        return 0;
    }

    private String getNextDate(String nextDate, int period, int periodAlt) {
        Calendar calendar = Calendar.getInstance();
        // An empty nextDate starts from the current date.
        if (!nextDate.isEmpty()) {
            int day = functions.strToInt(nextDate.substring(0, 2));
            int month = functions.strToInt(nextDate.substring(3, 5)) - 1;
            int year = functions.strToInt(nextDate.substring(6, 10));
            calendar.set(year, month, day);
        }
        switch (period) {
            case PERIOD_DAILY:
                return addDays(calendar, 1);
            case PERIOD_WEEKLY:
                return addWeek(calendar, periodAlt);
            case PERIOD_FORTNIGHTLY:
                // Fortnightly is a fixed 15-day step, not two weeks.
                return addDays(calendar, 15);
            case PERIOD_MONTHLY:
                return addMonth(calendar, periodAlt, 1);
            case PERIOD_BIMONTHLY:
                return addMonth(calendar, periodAlt, 2);
            case PERIOD_QUARTERLY:
                return addMonth(calendar, periodAlt, 3);
            case PERIOD_BIANNUAL:
                return addMonth(calendar, periodAlt, 6);
            case PERIOD_ANNUALLY:
                return addYear(calendar);
        }
        // An unknown period returns the input unchanged, so getFinalDate and getMatches only move
        // forward for one of the codes above.
        return nextDate;
    }

    private boolean meetConditions(int intCurrentDate) {
        // An operation fires on a given day only once that day has reached both its initial date
        // and its stored next date, and only while the repeat limit allows.
        if (intCurrentDate >= intInitial && intCurrentDate >= intNextDate) {
            printLog(intCurrentDate, intNextDate);
            if (fieldForever) {
                Log.i(TAG, "Operation will repeat forever");
                return true;
            } else if (fieldCounter < fieldRepeat) {
                Log.i(TAG, "The operation counter is below the maximum number of repetitions");
                return true;
            } else {
                Log.i(TAG, "The counter of the operation has exceeded the maximum number of repetitions");
            }
        }
        return false;
    }

    private void printLog(int intCurrentDate, int intNextDate) {
        String sign = "<";
        if (intCurrentDate == intNextDate) {
            sign = "==";
        } else if (intCurrentDate > intNextDate) {
            sign = ">";
        }
        Log.i(TAG, "intCurrentDate: " + intCurrentDate + " " + sign + " intNextDate: " + intNextDate);
    }

    private void readOperation(Cursor cursor) {
        fieldId = database.getInteger(cursor, "_id");
        fieldCode = database.getString(cursor, "code");
        fieldNextDate = database.getString(cursor, "next_date");
        fieldPeriod = database.getInteger(cursor, "period");
        fieldRepeat = database.getInteger(cursor, "repeat");
        fieldEach = database.getInteger(cursor, "each");

        // forever comes from the repeat column, so repeat 0 turns off the counter check.
        fieldForever = fieldRepeat == REPEAT_FOREVER;
        intInitial = strDateToInt(database.getString(cursor, "initial_date"));
        intNextDate = strDateToInt(fieldNextDate);
    }

    private void runAll(Calendar calendar) {
        Log.i(TAG, "runAll() - " + calendarToString(calendar));
        // Enabled rows are processed in _id order, and each one overwrites the shared field
        // members.
        Cursor cursor = database.getCursorWhere("table_automatics", "*", "enabled=" + "'1'", "_id");
        if (cursor.moveToFirst()) {
            do {
                readOperation(cursor);

                // The counter is read here rather than in readOperation because runOne starts it
                // from zero.
                fieldCounter = database.getInteger(cursor, "counter");

                int intCurrentDate = calendarToInt(calendar);
                if (meetConditions(intCurrentDate)) {
                    // The movement is dated with the stored next date, not the day being replayed,
                    // so an operation behind schedule still gets its overdue date. Its date then
                    // advances one period per replayed day.
                    writeRecord(cursor, fieldNextDate);
                    fieldNextDate = getNextDate(fieldNextDate, fieldPeriod, fieldEach);
                    // The advanced date is saved even when writeRecord skipped an existing
                    // movement; in that case the counter is saved unchanged.
                    database.updateOperation(fieldId, fieldNextDate, fieldCounter);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Parses dd/MM/yyyy and returns year * 10000 + month * 100 + day, so day 5 of month 3 becomes
     * Y0305 for year Y. Passing through Calendar normalizes out-of-range parts, and an empty
     * string yields today.
     */
    private int strDateToInt(String stringDate) {
        Calendar cal = Calendar.getInstance();
        if (!stringDate.isEmpty()) {
            int day = functions.strToInt(stringDate.substring(0, 2));
            int month = functions.strToInt(stringDate.substring(3, 5)) - 1;
            int year = functions.strToInt(stringDate.substring(6, 10));
            cal.set(year, month, day);
        }

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        String strDate = year + functions.doubleDigit(month) + functions.doubleDigit(day);
        return functions.strToInt(strDate);
    }

    /**
     * Uses the same fixed-position parse as strDateToInt but with no empty check, so the string
     * must hold at least ten characters.
     */
    private Calendar stringToCalendar(String StrNextDate) {
        int DayNextDate = functions.strToInt(StrNextDate.substring(0, 2));
        int MonthNextDate = functions.strToInt(StrNextDate.substring(3, 5)) - 1;
        int YearNextDate = functions.strToInt(StrNextDate.substring(6, 10));

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, YearNextDate);
        calendar.set(Calendar.MONTH, MonthNextDate);
        calendar.set(Calendar.DAY_OF_MONTH, DayNextDate);

        return calendar;
    }

    private void writeRecord(Cursor cursor, String nextDate) {
        // When a movement with this code already exists on nextDate, nothing is written and the
        // counter is not incremented.
        if (!exist(fieldCode, nextDate)) {
            String account = database.getString(cursor, "account");
            String category = database.getString(cursor, "category");
            String sAmount = String.valueOf(database.getDouble(cursor, "amount"));
            String sign = database.getString(cursor, "sign");
            String detail = database.getString(cursor, "detail");

            fieldCounter++;
            if (!fieldForever) {
                if (!detail.isEmpty()) detail = detail + " ";
                // Limited operations get an "[n/total]" suffix, so the third of five writes
                // appends [3/5].
                detail = detail + "[" + fieldCounter + "/" + fieldRepeat + "]";
            }

            database.writeMovementFromScheduler(0, account, category, sAmount, sign, detail, nextDate, functions.getTime(), fieldCode);

            Log.i(TAG, "writeRecord() => "
                    + category + " " + sign + sAmount
                    + ", nextDate: " + nextDate
                    + ", counter: " + fieldCounter);
        }
    }

    public void execute() {
        // With no stored date the default is today, so a first run replays nothing and only
        // records today.
        String last_schedule_date = preferences.getString("last_schedule_date", functions.getDate());
        Log.i(TAG, "Scheduler().execute() => last :" + last_schedule_date);

        int intLast = strDateToInt(last_schedule_date);
        Calendar calendar = stringToCalendar(last_schedule_date);

        // Replays each day from the last run date through today: if the last run was two days ago,
        // runAll runs for that day, yesterday and today.
        if (intLast < intToday) {
            do {
                runAll(calendar);
                calendar.add(Calendar.DATE, 1);
            } while (calendarToInt(calendar) <= intToday);

        } else {
            Log.i(TAG, "App had already executed this function today, it's not necessary to update!");
        }

        // Stored even when nothing ran, so the next call compares against today.
        preferences.edit().putString("last_schedule_date", functions.getDate()).apply();
    }

    /**
     * Returns the first schedule date after today, stepping one period at a time; a date already
     * after today is returned as it is.
     */
    public String getFinalDate(String date, int period, int periodAlt) {
        if (strDateToInt(date) <= intToday) {
            do {
                date = getNextDate(date, period, periodAlt);
            } while (strDateToInt(date) <= intToday);
        }
        return date;
    }

    /**
     * Counts schedule dates from date through today, capped at repeat when repeat is positive. A
     * daily schedule starting two days ago with repeat 0 counts 3.
     */
    public int getMatches(String date, int period, int periodAlt, int repeat) {
        int count = 0;
        if (strDateToInt(date) <= intToday) {
            do {
                count++;
                date = getNextDate(date, period, periodAlt);
                if (repeat > 0 && count >= repeat) break;
            } while (strDateToInt(date) <= intToday);
        }
        return count;
    }

    public void runOne(String code) {
        Log.i(TAG, "runOne()");
        String where = "enabled" + "=" + "'1' AND code" + "='" + code + "'";
        Cursor cursor = database.getCursorWhere("table_automatics", "*", where, "_id");
        if (cursor.moveToFirst()) {
            readOperation(cursor);

            // Replay starts from the initial date with the counter at zero. exist() skips dates
            // that already have a movement, and those dates do not add to the counter.
            String nextDate = database.getString(cursor, "initial_date");
            fieldCounter = 0;

            if (intInitial <= intToday) {
                do {
                    writeRecord(cursor, nextDate);

                    nextDate = getNextDate(nextDate, fieldPeriod, fieldEach);
                    intNextDate = strDateToInt(nextDate);

                    // Stops once the limit is written; nextDate has already moved one period past
                    // the last write.
                    if (!fieldForever && fieldCounter >= fieldRepeat) {
                        Log.i(TAG, "The maximum number of repetitions was reached.");
                        break;
                    }
                } while (intNextDate <= intToday);
            }

            // Saves the first date not yet written, plus the counter. When the initial date is
            // still in the future, that initial date itself is saved as the next date.
            database.updateOperation(fieldId, nextDate, fieldCounter);
        }
        cursor.close();
    }
}
