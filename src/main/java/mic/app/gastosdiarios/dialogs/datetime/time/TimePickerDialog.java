/*
 * Shows a radial time picker in a title-less dialog and reports the picked time once. newInstance
 * stores the listener and start time in fields, folding a 12-hour value with its am/pm into a 0-23
 * hour. onCreateDialog then inflates the layout, themes it, loads that time into the picker and
 * wires the buttons. OK reads the hour and minute back from the picker, passes them to the
 * listener with a second of 0, and closes; Cancel only closes.
 */
package mic.app.gastosdiarios.dialogs.datetime.time;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Time picker shown with the platform fragment manager. On OK it sends the hour of day (0-23)
 * and the minute, then dismisses itself.
 */
@SuppressWarnings("deprecation")
public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener callback;
    private int hourOfDay, minute;
    private boolean is24HourMode;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second);
    }

    /**
     * @param hour 0-23 or 1-12, with the amPm (0 = am, 1 = pm) it falls in
     */
    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hour, int minute,
                                               boolean is24HourMode, int amPm) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.callback = callback;
        // Folds any hour into 0-11 and adds 12 for pm: 3 with pm gives 15, 12 with am gives 0, 12
        // with pm gives 12. A 24-hour value still needs the matching amPm, since 15 with am
        // becomes 3.
        dialog.hourOfDay = (hour % 12) + (amPm == 1 ? 12 : 0);
        dialog.minute = minute;
        dialog.is24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_time_picker, null);

        Theme theme = new Theme(activity, view);
        theme.setDialogLinearLayout(R.id.layoutDialog);

        RadialPickerLayout radialPicker = view.findViewById(R.id.radialPicker);
        radialPicker.setTime(hourOfDay, minute, is24HourMode);

        theme.setButton(R.id.buttonCancel).setOnClickListener(v -> dismiss());
        theme.setButton(R.id.buttonOk).setOnClickListener(v -> {
            if (callback != null) {
                // The listener is optional; without one OK just closes the dialog.
                callback.onTimeSet(radialPicker, radialPicker.getHours(), radialPicker.getMinutes(), 0);
            }
            dismiss();
        });

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout drawn.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

}
