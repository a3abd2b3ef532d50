/*
 * Form that moves an amount from one account to another and stores it as two movements sharing one
 * idx: the source gets a "-" sign and the target gets a "+". onCreateView wires the pickers, date,
 * time, calculator and save button. saveTransfer validates the inputs in a fixed order and then
 * saves directly when both accounts share an ISO code. Otherwise it opens a converter dialog that
 * fetches a rate, lets the user adjust the target amount, and saves through a listener. The chosen
 * accounts, date and time live in fields, so they survive view recreation. isSaving blocks repeat
 * saves until the post-save animation resets the form.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.RequestExchangeRate;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentTransfer extends Fragment {

    private static final String TAG = "FRAGMENT_TRANSFER";
    /**
     * Serves both as each roll animation's length in milliseconds and as the delay before the form
     * is reset, so the reset lands just as the roll-out finishes.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    /**
     * Length in milliseconds of the shake played on a field that failed validation.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;

    /**
     * Index values for getAccount and showDialogAccounts; any index other than SOURCE_ACCOUNT is
     * treated as the target.
     */
    private static final int SOURCE_ACCOUNT = 0;
    private static final int TARGET_ACCOUNT = 1;

    private Theme theme;
    private Functions functions;
    private Database database;
    private CustomDialog customDialog;
    private Activity activity;
    private Context context;
    private SharedPreferences preferences;
    private SetAnalytics analytics;

    private CardView cardView;
    private RelativeLayout layoutAmount, layoutSource, layoutTarget;

    private EditText editAmount, editDetail;

    /**
     * Drawable resource ids of the chosen accounts, kept so the pickers can be redrawn when the
     * view is recreated.
     */
    private int sourceIcon, targetIcon;
    /**
     * Time of the transfer; amPm is recomputed from hour whenever the time picker returns.
     */
    private int hour, minute, amPm;

    private ImageView imageSource, imageTarget;
    private TextView textDate, textTime;
    private TextView spinnerSource, spinnerTarget;
    /**
     * sourceAccount and targetAccount stay null until an account is picked, and onCreateView uses
     * that to choose between restoring and resetting; currentDate holds the stored date form,
     * while textDate shows the display form.
     */
    private String sourceAccount, targetAccount, currentDate;

    /**
     * Set by save and cleared only by resetViews after the save animation, so any further save
     * request in that window is ignored.
     */
    private boolean isSaving = false;
    /**
     * Makes date and time come from the clock only on the first view creation; later recreations
     * keep what the user chose.
     */
    private boolean isFirstOpen = true;

    /**
     * Returns the picker's current text, which is either the placeholder string or an account
     * name.
     */
    private String getAccount(int index) {
        String account;

        if (index == SOURCE_ACCOUNT) {
            account = spinnerSource.getText().toString();
        } else {
            account = spinnerTarget.getText().toString();
        }

        return account;
    }

    /**
     * Puts the placeholder text back; saveTransfer detects an unselected account by comparing the
     * picker text against this same placeholder string.
     */
    private void resetSourceAccount() {
        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());
    }

    private void resetTargetAccount() {
        imageTarget.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    /**
     * Clears the form and releases the isSaving guard; it runs in the delayed step of
     * startAnimationSave.
     */
    private void resetViews() {
        resetSourceAccount();
        resetTargetAccount();

        editAmount.setText("");
        editDetail.setText("");

        isSaving = false;
    }

    /**
     * Both movements use the same date, time and idx from getUniqueDateIdx. The source is written
     * with valueAdd and sign "-", the target with valueLess and sign "+". The two values are equal
     * for same-currency transfers and may differ after conversion.
     */
    private void save(String source, String target, String valueAdd, String valueLess,
                      String detail) {

        Log.i(TAG, "saving transfer...");
        isSaving = true;

        analytics.setTracker("new_record", "transfer");

        String dateToSave = currentDate;
        String timeToSave = functions.getTimeApp(textTime.getText().toString());

        String idx = database.getUniqueDateIdx(dateToSave, timeToSave);

        // Save negative account
        database.writeMovement(0, source, context.getString(R.string.transfer), valueAdd, "-",
                detail, dateToSave, timeToSave, idx, "", "", true, true);

        // Save positive account
        database.writeMovement(0, target, context.getString(R.string.transfer), valueLess, "+",
                detail, dateToSave, timeToSave, idx, "", "", true, true);

        functions.toast(R.string.message_toast_01);
        startAnimationSave();
    }

    /**
     * Validates the form, then either saves or, when the two accounts have different ISO codes,
     * opens the converter first. The checks run in order and only the first failure is signalled.
     */
    private void saveTransfer() {
        boolean isAllFilled = true;
        boolean isCurrencyDifferent = false;

        // Also covers calls arriving from the host activity through setSaveTransfer.
        if (isSaving) return;

        String safeSource = context.getString(R.string.spinner_source);
        String safeTarget = context.getString(R.string.spinner_target);

        String source = spinnerSource.getText().toString();
        String target = spinnerTarget.getText().toString();

        String isoSource = database.getISOCodeFromAccount(source);
        String isoTarget = database.getISOCodeFromAccount(target);

        String account = editAmount.getText().toString();
        String detail = editDetail.getText().toString();

        // Example: detail "rent", source "Cash" and target "Bank" give "rent (" + transfer label +
        // " " + label 05 + " Cash -> " + label 06 + " Bank)"; an empty detail drops the leading
        // text and space.
        if (!detail.isEmpty()) detail += " ";
        detail += "(" + context.getString(R.string.transfer) + " " +
                context.getString(R.string.account_text_05) + " " + source + " -> " +
                context.getString(R.string.account_text_06) + " " + target + ")";

        // Only the exact text "0" is rejected here, so "0.5" passes, while any minus sign rejects
        // the amount; numeric validity is checked last, after the account checks.
        if (account.equals("") || account.equals("0") || account.contains("-")) {
            isAllFilled = false;
            // Start animation edit amount
            startAnimationAmount();
        } else if (source.equals(safeSource)) {
            isAllFilled = false;
            // Start animation source
            startAnimationSource();
        } else if (target.equals(safeTarget)) {
            isAllFilled = false;
            // Start animation target
            startAnimationTarget();
        } else if (source.equals(target)) {
            isAllFilled = false;
            //Start animation same account
            startAnimationSameAccount();
        } else if (functions.isNotValidDouble(account)) {
            isAllFilled = false;
            // Show dialog invalid value
            String text = context.getString(R.string.message_attention_46);
            customDialog.showDialog(R.string.message_attention_01, text, R.layout.dialog_attention);
        }

        // Computed whatever the checks above found, but acted on only when all of them passed;
        // both pickers must hold real accounts for the ISO comparison to count.
        if (!source.equals(safeSource) && !target.equals(safeTarget) && !isoSource.equals(isoTarget))
            isCurrencyDifferent = true;

        if (isAllFilled && isCurrencyDifferent) {
            showDialogCurrencyConverter(source, target, account, detail);
        } else if (isAllFilled) {
            // Same currency: the one formatted amount is used for both sides, so source and target
            // move by equal values.
            String valueAdd = functions.getFormattedValue(account);
            String valueLess = valueAdd;

            save(source, target, valueAdd, valueLess, detail);
        }
    }

    private void setSourceAccount(String account, int icon) {
        sourceAccount = account;
        sourceIcon = icon;

        imageSource.setImageResource(sourceIcon);
        spinnerSource.setText(sourceAccount);
        spinnerSource.setTextColor(theme.getEditTextColor());
    }

    private void setTargetAccount(String account, int icon) {
        targetAccount = account;
        targetIcon = icon;

        imageTarget.setImageResource(targetIcon);
        spinnerTarget.setText(targetAccount);
        spinnerTarget.setTextColor(theme.getEditTextColor());
    }

    /**
     * Lists accounts from the database, passing the picker's current text to the query; tapping a
     * row writes that account's name and icon to the picker for index and closes the dialog.
     */
    private void showDialogAccounts(final int index) {
        final Dialog dialog;

        final String account = getAccount(index);
        final List<ModelAccounts> accountsList = database.getListRowAccounts(account);

        dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView dialogListView = customDialog.setListViewDialog(R.id.listView);

        AdapterAccountsSelection adapterAccounts =
                new AdapterAccountsSelection(context, functions.isTablet(), accountsList);
        dialogListView.setAdapter(adapterAccounts);
        dialogListView.setOnItemClickListener((adapterView, view, position, l) -> {
            ModelAccounts listContent = accountsList.get(position);

            if (index == SOURCE_ACCOUNT) {
                setSourceAccount(listContent.getAccount(), listContent.getResource());
            } else {
                setTargetAccount(listContent.getAccount(), listContent.getResource());
            }

            dialog.dismiss();
        });
    }

    /**
     * Opens the calculator seeded with the current amount; an empty result leaves the amount
     * unchanged.
     */
    private void showDialogCalculator() {
        String value = editAmount.getText().toString();

        FragmentManager manager = getParentFragmentManager();
        DialogCalculator.newInstance(context, value, account -> {
            if (!account.isEmpty()) editAmount.setText(account);
        }).show(manager, "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * Opens the calendar at currentDate; an empty result keeps the old date, otherwise both the
     * stored and the displayed date change.
     */
    private void showDialogCalendar() {
        FragmentManager manager = getParentFragmentManager();
        DialogCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(functions.getDateToDisplay(date));
            }
        }).show(manager, "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Shows both ISO codes and the source amount, fills or accepts a typed target amount, and
     * saves through the OK listener. When offline, only a notice is shown and the fetch is still
     * attempted.
     */
    private void showDialogCurrencyConverter(final String source, final String target,
                                             final String amount, final String description) {
        String sourceISO = database.getISOCodeFromAccount(source);
        String targetISO = database.getISOCodeFromAccount(target);

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_converter, true);
        TextView dialogInfo = customDialog.setTextDialog(R.id.textInfo);
        TextView sourceISOText = dialog.findViewById(R.id.textSourceIsoCode);
        TextView targetISOText = dialog.findViewById(R.id.textTargetIsoCode);
        final ImageView loading = dialog.findViewById(R.id.imageLoading);
        TextView sourceAmountText = dialog.findViewById(R.id.textSourceAmount);
        final EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);

        NetworkState networkState = new NetworkState(context);
        if (!networkState.isOnline()) dialogInfo.setText(R.string.message_attention_40);

        sourceISOText.setText(sourceISO);
        targetISOText.setText(targetISO);
        sourceAmountText.setText(amount);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Enable or disable save button depending on current target amount value
        String currentTargetAmount = editTargetAmount.getText().toString();
        // OK starts disabled while the target field is empty; the watcher from
        // functions.getWatcher is bound to that same field and button.
        if (currentTargetAmount.isEmpty()) buttonOk.setEnabled(false);
        TextWatcher textWatcher = functions.getWatcher(editTargetAmount, buttonOk);
        editTargetAmount.addTextChangedListener(textWatcher);

        View.OnClickListener rateClickListener = new CurrencyRateClickListener(
                this, loading, sourceISO, targetISO, amount, editTargetAmount);
        // Tapping the loading icon requests the rate again with the same codes and amount.
        loading.setOnClickListener(rateClickListener);

        View.OnClickListener okListener = new ConvertedTransferClickListener(
                this, dialog, editTargetAmount, source, target, amount, description);
        buttonOk.setOnClickListener(okListener);

        buttonClose.setOnClickListener(v -> dialog.dismiss());

        // Fires the rate listener once so the target field fills as soon as the dialog opens; this
        // must come after the listener is attached.
        loading.performClick();
    }

    /**
     * Spins the loading icon and requests the isoSource to isoTarget rate. On reply it stops the
     * spin and writes amount times rate, rounded by functions.roundDouble, into result. Example:
     * amount "100" with rate "0.85" gives 85.0 before rounding.
     */
    private void fetchExchangeRate(ImageView loading, String isoSource, String isoTarget,
                                   String amount, EditText result, View v) {
        loading.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));

        new RequestExchangeRate(isoSource, isoTarget,
                (status, data) -> {
                    loading.clearAnimation();

                    double rate = functions.strToDouble(data);
                    double currentValue = functions.strToDouble(amount);
                    double resultValue = currentValue * rate;

                    String strResult = functions.roundDouble(resultValue);
                    result.setText(strResult);
                });
    }

    /**
     * Closes the dialog, then saves with the original amount text for the source and the target
     * field's current text for the target; the user may have edited that text after the fetch.
     */
    private void saveConvertedTransfer(final Dialog dialog, final EditText result,
                                       final String source, final String target,
                                       final String sourceValue, final String description,
                                       final View v) {
        dialog.dismiss();

        String targetValue = result.getText().toString();
        save(source, target, sourceValue, targetValue, description);
    }

    /**
     * Static entry used by CurrencyRateClickListener to reach the private fetch.
     */
    public static void refreshExchangeRate(FragmentTransfer fragment, ImageView loading,
                                           String isoSource, String isoTarget, String amount,
                                           EditText result, View v) {
        fragment.fetchExchangeRate(loading, isoSource, isoTarget, amount, result, v);
    }

    /**
     * Static entry that forwards its arguments unchanged to the private saveConvertedTransfer.
     */
    public static void confirmConvertedTransfer(FragmentTransfer fragment, Dialog dialog,
                                                EditText result, String source, String target,
                                                String sourceValue, String description, View v) {
        fragment.saveConvertedTransfer(dialog, result, source, target, sourceValue, description, v);
    }

    /**
     * Opens the picker at the stored time; on selection, hour and minute are stored and amPm is
     * derived from the 24-hour hour before the display is refreshed.
     */
    private void showDialogTime() {
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance((
                RadialPickerLayout view, int hourOfDay, int minuteOfDay, int secondOfDay) -> {

            hour = hourOfDay;
            minute = minuteOfDay;
            amPm = functions.getAmPm(hour);

            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));
        }, hour, minute, functions.is24HoursMode(), amPm);

        timePickerDialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAmount);
        functions.toast(R.string.message_attention_01);
    }

    private void startAnimationSameAccount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutSource);
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutTarget);
        functions.toast(R.string.message_attention_18);
    }

    /**
     * Rolls the card out, then after SAVE_ANIMATION_DELAY rolls it back in and clears the form; on
     * KitKat and older, zoom effects replace the rolls.
     */
    private void startAnimationSave() {
        Techniques techniqueOut = Techniques.RollOut;
        Techniques techniqueIn = Techniques.RollIn;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            techniqueOut = Techniques.ZoomOut;
            techniqueIn = Techniques.ZoomIn;
        }

        YoYo.with(techniqueOut).duration(SAVE_ANIMATION_DELAY).playOn(cardView);

        Techniques finalTechniqueIn = techniqueIn;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            YoYo.with(finalTechniqueIn).duration(SAVE_ANIMATION_DELAY).playOn(cardView);
            resetViews();
        }, SAVE_ANIMATION_DELAY);
    }

    private void startAnimationSource() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutSource);
        functions.toast(R.string.message_attention_16);
    }

    private void startAnimationTarget() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutTarget);
        functions.toast(R.string.message_attention_17);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Store context and activity
        this.context = context;
        // The host must be an Activity, and onCreateView further requires it to be
        // ActivityAddRecords; any other host fails with ClassCastException.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);

        // The helpers are rebuilt on every view creation from the context stored in onAttach.
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        theme = new Theme(context, view);
        preferences = functions.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView);
        layoutAmount = view.findViewById(R.id.layoutAmount);
        layoutSource = view.findViewById(R.id.layoutSource);
        layoutTarget = view.findViewById(R.id.layoutTarget);

        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        imageSource = view.findViewById(R.id.imageSource);
        imageTarget = view.findViewById(R.id.imageTarget);

        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);

        spinnerSource = theme.setSpinner(R.id.spinnerSource);
        spinnerTarget = theme.setSpinner(R.id.spinnerTarget);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);

        if (isFirstOpen) {
            isFirstOpen = false;
            currentDate = functions.getDate();
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        // Restore source account
        if (sourceAccount != null) setSourceAccount(sourceAccount, sourceIcon);
        else resetSourceAccount();

        // Restore target account
        if (targetAccount != null) setTargetAccount(targetAccount, targetIcon);
        else resetTargetAccount();

        // Both are drawn from fields, so a recreated view shows the date and time chosen earlier
        // rather than the clock.
        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        // Set on click listeners
        FragmentTransfer fragment = this;
        imageCalculator.setOnClickListener(v -> showDialogCalculator());
        spinnerSource.setOnClickListener(v -> showDialogAccounts(SOURCE_ACCOUNT));
        spinnerTarget.setOnClickListener(v -> showDialogAccounts(TARGET_ACCOUNT));
        textDate.setOnClickListener(v -> showDialogCalendar());
        textTime.setOnClickListener(v -> showDialogTime());

        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(v -> saveTransfer());

        // Let ActivityAddRecords trigger saving the transfer
        ((ActivityAddRecords) activity).setSaveTransfer(fragment::saveTransfer);

        // Hide button save when disabled in preferences
        if (preferences.getInt("button_save", 1) == 0)
            buttonSave.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created here rather than in onCreateView; save calls it, so it relies on onResume having
        // run before any save.
        analytics = new SetAnalytics(context);

        // Focus on amount edittext if is in current pager index
        int index = preferences.getInt("pager_index", 0);
        // Focus is requested only when the stored pager_index equals 2.
        if (index == 2) editAmount.requestFocus();
    }

}
