/*
 * Shows a month grid for picking a date. Two sets of fields drive it: selectedDay, selectedMonth
 * and selectedYear hold the date that will be sent, while month and year hold the page being
 * browsed, changed by the arrow buttons. CalendarAdapter maps each of the 49 grid positions (7
 * weekday headers plus 42 day cells) to a day number on the fly, using month, year and the
 * week-start preference. Both the grid click handler and OK end in sendDate.
 */
package mic.app.gastosdiarios.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Month grid to choose a date. Tapping a day, or OK, sends the date as "dd/MM/yyyy" and
 * dismisses the dialog.
 */
public class DialogCalendar extends DialogFragment {

    /**
     * One header row plus six rows of seven cells fits any month: a 31-day month that starts in
     * the last column spans six rows.
     */
    private static final int HEADERS = 7;
    private static final int CELLS = 42;

    private OnDateSetListener listener;
    private Functions functions;
    private Theme theme;
    /**
     * The selected date, with a 1-based month; it only changes on a day tap, so pressing OK after
     * browsing other months still sends it.
     */
    private int selectedDay, selectedMonth, selectedYear;
    /**
     * The displayed page, also with a 1-based month; the arrows change it without touching the
     * selection.
     */
    private int month, year;
    private boolean isMondayFirst;
    private List<String> daysOfWeek;
    private TextView textMonth;
    private CalendarAdapter adapter;

    public interface OnDateSetListener {
        void onDateSet(String date);
    }

    public static DialogCalendar newInstance(Context context, String initialDate, OnDateSetListener listener) {
        DialogCalendar dialog = new DialogCalendar();
        dialog.listener = listener;
        dialog.functions = new Functions(context);
        dialog.setDate(initialDate);
        return dialog;
    }

    private void setDate(String date) {
        // Any value that isn't ten characters long, like "dd/MM/yyyy", falls back to
        // functions.getDate().
        if (date == null || date.length() != 10) {
            date = functions.getDate();
        }
        selectedDay = functions.getDayInteger(date);
        selectedMonth = functions.getMonthInteger(date);
        selectedYear = functions.getYearInteger(date);
        month = selectedMonth;
        year = selectedYear;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // As in newInstance, Functions is rebuilt here for a recreated instance, whose listener
        // then stays null, which sendDate checks.
        if (functions == null) {
            functions = new Functions(context);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_calendar, null);

        theme = new Theme(context, view);
        theme.setDialogLinearLayout(R.id.layoutDialog);
        // Read each time the dialog is created, so a changed preference takes effect the next time
        // it opens; any value other than "monday" means Sunday first.
        isMondayFirst = functions.getSharedPreferences().getString("week_start_day", "sunday").equals("monday");
        daysOfWeek = functions.getListFromResource(R.array.week_days);

        textMonth = theme.setTitleDialog(R.id.textMonth);

        Button buttonPrevious = theme.setButton(R.id.buttonPrevious);
        buttonPrevious.setText("<");
        buttonPrevious.setOnClickListener(v -> changeMonth(-1));
        Button buttonNext = theme.setButton(R.id.buttonNext);
        buttonNext.setText(">");
        buttonNext.setOnClickListener(v -> changeMonth(1));

        GridView gridView = view.findViewById(R.id.gridCalendar);
        gridView.setNumColumns(7);
        adapter = new CalendarAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            int day = adapter.getDay(position);
            // Headers and blank cells return 0 and are ignored here, in addition to being disabled
            // by isEnabled.
            if (day > 0) {
                selectedDay = day;
                selectedMonth = month;
                selectedYear = year;
                sendDate();
            }
        });

        theme.setButton(R.id.buttonCancel).setOnClickListener(v -> dismiss());
        theme.setButton(R.id.buttonOk).setOnClickListener(v -> sendDate());

        updateMonth();

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void sendDate() {
        String date = functions.doubleDigit(selectedDay) + "/" + functions.doubleDigit(selectedMonth)
                + "/" + selectedYear;
        if (listener != null) {
            listener.onDateSet(date);
        }
        dismiss();
    }

    private void changeMonth(int value) {
        month += value;
        // Wraps across years: January minus one gives December of the previous year, and December
        // plus one gives January of the next.
        if (month < 1) {
            month = 12;
            year--;
        } else if (month > 12) {
            month = 1;
            year++;
        }
        updateMonth();
    }

    private void updateMonth() {
        String date = "01/" + functions.doubleDigit(month) + "/" + year;
        textMonth.setText(functions.getMonthName(date) + " " + year);
        adapter.notifyDataSetChanged();
    }

    private String shortDay(String day) {
        return day.length() > 3 ? day.substring(0, 3) : day;
    }

    private class CalendarAdapter extends BaseAdapter {

        /**
         * @return day of the month shown in the cell, or 0 for headers and empty cells
         */
        int getDay(int position) {
            if (position < HEADERS) return 0;
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month - 1, 1);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 1 gives the
            // Sunday-first column; subtracting 2 gives the Monday-first column, where Sunday
            // becomes -1 and wraps to column 6.
            int firstColumn = calendar.get(Calendar.DAY_OF_WEEK) - (isMondayFirst ? 2 : 1);
            if (firstColumn < 0) firstColumn += 7;
            // Example: a month starting on a Wednesday, with Sunday first, has firstColumn 3, so
            // position 10 (7 headers plus 3) is day 1; cells past the month's length give 0.
            int day = position - HEADERS - firstColumn + 1;
            return day >= 1 && day <= functions.getMaxDayOfMonth(month, year) ? day : 0;
        }

        @Override
        public int getCount() {
            return HEADERS + CELLS;
        }

        @Override
        public Object getItem(int position) {
            return getDay(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled positions can't be tapped, so headers and blank cells never reach the click
            // listener.
            return getDay(position) > 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, theme.getDP(40)));
            }
            // Reset because a recycled view may still be bold from a header or from the selected
            // day.
            textView.setTypeface(Typeface.DEFAULT);

            if (position < HEADERS) {
                // With Monday first, column 0 reads index 1 and column 6 reads index 0, so the
                // week_days array is read with index 0 in the Sunday column.
                int index = isMondayFirst ? (position + 1) % 7 : position;
                textView.setText(shortDay(daysOfWeek.get(index)));
                textView.setTextColor(theme.getTextColor());
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setBackgroundResource(0);
                return textView;
            }

            int day = getDay(position);
            if (day == 0) {
                textView.setText("");
                textView.setBackgroundResource(0);
                return textView;
            }

            textView.setText(String.valueOf(day));
            // Sunday's column is 0 with Sunday first and 6 with Monday first, matching the header
            // mapping above.
            boolean isSunday = (position - HEADERS) % 7 == (isMondayFirst ? 6 : 0);
            // The selected day is highlighted only on the page for its own month and year, and
            // this takes precedence over Sunday styling.
            if (day == selectedDay && month == selectedMonth && year == selectedYear) {
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(Typeface.DEFAULT_BOLD);
                textView.setBackgroundResource(theme.getCalendarFocusedDay());
            } else if (isSunday) {
                textView.setTextColor(theme.getCellSundayTextColor());
                textView.setBackgroundResource(theme.getCellSundayResource());
            } else {
                textView.setTextColor(theme.getTextColor());
                textView.setBackgroundResource(theme.getCellNormalResource());
            }
            return textView;
        }
    }

}
