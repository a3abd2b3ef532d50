/*
 * Wraps a platform TimePicker, centred at its natural size, and exposes the time as plain hour and
 * minute integers.
 */
package mic.app.gastosdiarios.dialogs.datetime.time;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TimePicker;

/**
 * Clock face of {@link TimePickerDialog}.
 */
public class RadialPickerLayout extends FrameLayout {

    private final TimePicker timePicker;

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        timePicker = new TimePicker(context);
        addView(timePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    @SuppressWarnings("deprecation")
    public void setTime(int hourOfDay, int minute, boolean is24HourMode) {
        // The 12- or 24-hour mode is set before the values; hourOfDay is 0-23 in both modes.
        timePicker.setIs24HourView(is24HourMode);
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }

    /**
     * @return hour of day, 0-23
     */
    @SuppressWarnings("deprecation")
    public int getHours() {
        // getCurrentHour and getCurrentMinute return Integer, which is unboxed here; the
        // non-deprecated getHour and getMinute exist only from API 23.
        return timePicker.getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    public int getMinutes() {
        return timePicker.getCurrentMinute();
    }

}
