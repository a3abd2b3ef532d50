/*
 * Builds a form for recording one income movement and writes it to the database with a "+" sign.
 * onCreateView creates the helpers, picks a starting account, captures the date and time once per
 * fragment instance, and wires each field to its picker dialog. It also hands saveMovement to the
 * host ActivityAddRecords, so the activity can start a save as well as the on-screen button.
 * onResume applies a category that ActivityEditCategories left in shared preferences. A save sets
 * isSaving, and the form stays locked until the delayed animation callback calls resetViews.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.CapturePhotos;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentAddIncome extends Fragment {

    private static final String TAG = "FRAGMENT_ADD_INCOME";
    /**
     * Milliseconds used twice: as the length of the roll-out animation and as the delay before the
     * roll-in and the form reset. The card therefore leaves and comes back in about 360 ms.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    /**
     * Length in milliseconds of the shake played on a field that fails validation.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;

    private SharedPreferences preferences;
    private Functions functions;
    private Database database;
    private CapturePhotos capture;
    private CustomDialog customDialog;
    private SetAnalytics analytics;
    private Activity activity;
    private Theme theme;
    private Context context;

    private RelativeLayout layoutAmount;
    private RelativeLayout layoutAccount;
    private RelativeLayout layoutCategory;
    private CardView cardView;
    private EditText editAmount;
    private EditText editDetail;
    private ImageView imageAccount;
    private ImageView imageCategory;
    private TextView spinnerAccount;
    private TextView spinnerCategory;
    private TextView textDate;
    private TextView textTime;

    private String account;
    private String currentDate;
    /**
     * Set true once a valid movement is written and cleared only in resetViews, about 180 ms
     * later. Taps from the button or from the activity's save trigger during that window are
     * ignored, so a double tap writes only one record.
     */
    private boolean isSaving = false;
    /**
     * onCreateView can run again on the same instance when the view is recreated. This flag keeps
     * a date and time the user already picked instead of resetting them to now.
     */
    private boolean isFirstOpen = true;

    private int hour;
    private int minute;
    /**
     * Holds the value from functions.getAmPm. It is passed with hour and minute to both getTime
     * and the time picker.
     */
    private int amPm;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is assumed to be an Activity; onCreateView later casts it further to
        // ActivityAddRecords.
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_records, container, false);
        capture = new CapturePhotos(context, this);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        theme = new Theme(context, rootView);
        // Needs database, created just above. The result is used by setAccount below and as the
        // account for category lookups.
        account = getSelectedAccount();
        preferences = functions.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView1);
        theme.setCardView(R.id.cardView2);
        layoutAmount = rootView.findViewById(R.id.layoutAmount);
        layoutAccount = rootView.findViewById(R.id.layoutAccount);
        layoutCategory = rootView.findViewById(R.id.layoutCategory);
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        ImageView imageAmount = rootView.findViewById(R.id.imageAmount);
        imageCategory = rootView.findViewById(R.id.imageCategory);
        imageAccount = rootView.findViewById(R.id.imageAccount);
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);
        spinnerCategory = theme.setSpinner(R.id.spinnerCategory);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);
        theme.setLayoutLine(R.id.layoutLine1);
        theme.setLayoutLine(R.id.layoutLine2);

        capture.setPhotoViews(rootView);
        imageAmount.setImageResource(R.drawable.cristal_add_income);
        // setAccount also puts the category spinner back to its hint, so a fresh view always
        // starts with no category chosen.
        setAccount(account, database.getAccountIcon(account));

        // Only the first creation reads the current date and time; later recreations redisplay the
        // stored values.
        if (isFirstOpen) {
            isFirstOpen = false;
            currentDate = functions.getDate();
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        imageCalculator.setOnClickListener(view -> showDialogCalculator());

        spinnerCategory.setOnClickListener(view -> showDialogCategories());

        spinnerAccount.setOnClickListener(view -> showDialogAccounts());

        textDate.setOnClickListener(view -> showDialogCalendar());

        textTime.setOnClickListener(view -> showDialogTime());

        theme.setImageView(R.id.imageCamera).setOnClickListener(view -> capture.takePhotoFromCamera());

        theme.setImageView(R.id.imageGallery).setOnClickListener(view -> capture.takePhotoFromGallery());

        // Only the income-category shortcut is shown on this form; the expense one is hidden.
        theme.setImageView(R.id.imageExpenseCategory).setVisibility(View.GONE);

        ImageView imageIncomeCategory = theme.setImageView(R.id.imageIncomeCategory);
        imageIncomeCategory.setOnClickListener(view -> startActivityEditCategories());

        // Besides this button, saveMovement is also registered with ActivityAddRecords on the next
        // statement, so both paths go through the same isSaving guard.
        Button saveButton = theme.setButtonSave(R.id.buttonSave);
        saveButton.setOnClickListener(view -> saveMovement());

        ((ActivityAddRecords) activity).setSaveIncome(this::saveMovement);

        // A stored "button_save" of 0 hides the button with INVISIBLE, which keeps its layout
        // space. Saving still works through the activity's trigger.
        if (preferences.getInt("button_save", 1) == 0) {
            saveButton.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, which includes coming back from ActivityEditCategories. That is
        // how a category created or deleted there reaches this form.
        updateCategoryNew();
        // saveMovement uses this tracker when it records a new income.
        analytics = new SetAnalytics(context);

        // The amount field gets focus only when the stored "pager_index" is 0.
        if (preferences.getInt("pager_index", 0) == 0) {
            editAmount.requestFocus();
        }
    }

    /**
     * Returns the database's first selected account, unless that value is the localized "all"
     * label. In that case it returns the first entry of getListAccounts, or the localized cash
     * label when that list is empty.
     */
    private String getSelectedAccount() {

        String account = database.getFirstSelectedAccount();

        // "All accounts" is not a valid target, fall back to the first account or cash
        if (account.equals(context.getString(R.string.all))) {

            List<String> listAccounts = database.getListAccounts();

            if (!listAccounts.isEmpty()) {
                account = listAccounts.get(0);
            } else {
                account = context.getString(R.string.cash);
            }
        }

        return account;
    }

    /**
     * Restores the exact hint text R.string.spinner_category. saveMovement treats that text as "no
     * category chosen", so any other reset text would let an empty category pass validation.
     */
    private void resetSpinnerCategory() {

        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());
        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    private void showDialogTime() {

        // The picker's seconds are ignored. amPm is recomputed from the 24-hour hourOfDay, for
        // example 15 gives the afternoon value.
        TimePickerDialog.OnTimeSetListener listener = (view, hourOfDay, minute, second) -> {

            hour = hourOfDay;
            this.minute = minute;
            amPm = functions.getAmPm(hour);

            textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, this.minute, amPm)));
        };

        // This picker is shown through the platform fragment manager of the activity, while the
        // calculator and calendar use getParentFragmentManager.
        TimePickerDialog.newInstance(listener, hour, minute,
                functions.is24HoursMode(), amPm)
                .show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    private void showDialogCalculator() {

        String amount = editAmount.getText().toString();

        // An empty result leaves the amount unchanged, so closing the calculator without a value
        // does not clear the field.
        DialogCalculator.OnTextChangeListener listener = newAmount -> {
            if (!newAmount.isEmpty()) {
                editAmount.setText(newAmount);
            }
        };

        DialogCalculator.newInstance(context, amount, listener)
                .show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    private void showDialogAccounts() {

        // The current account is passed in when building the rows that the selection adapter
        // shows.
        List<ModelAccounts> listRowAccounts = database.getListRowAccounts(account);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview,true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterAccountsSelection(context, functions.isTablet(),
                listRowAccounts));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts dataAccounts = listRowAccounts.get(position);
            // Updates the account field before setAccount. setAccount resets the category, since
            // the category list is queried per account.
            account = dataAccounts.getAccount();
            setAccount(dataAccounts.getAccount(), dataAccounts.getResource());
            dialog.dismiss();
        });
    }

    private void showDialogCategories() {

        String category = spinnerCategory.getText().toString();
        // Uses the same "+" sign that saveMovement writes, so the query is for the sign of income
        // movements.
        String sign = "+";

        List<ModelCategories> listRowCategories = database.getListRowCategories(category,
                sign, account, false);

        // When the query returns no rows, no empty picker is shown; the user is offered to create
        // categories for the current account.
        if (!listRowCategories.isEmpty()) {

            Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);
            listView.setAdapter(new AdapterCategoriesSelection(context, functions.isTablet(),
                    listRowCategories));

            listView.setOnItemClickListener((parent, view, position, id) -> {
                ModelCategories dataCategories = listRowCategories.get(position);
                imageCategory.setImageResource(dataCategories.getResource());
                spinnerCategory.setText(dataCategories.getCategory());
                spinnerCategory.setTextColor(theme.getEditTextColor());
                dialog.dismiss();
            });

        } else {
            customDialog.showDialogCreateCategories(account);
        }
    }

    private void showDialogCalendar() {

        DialogCalendar.OnDateSetListener listener = date -> {

            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(functions.getDateToDisplay(date));
            }
        };

        DialogCalendar.newInstance(context, currentDate, listener)
                .show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    private void startActivityEditCategories() {

        // These flags are stored for ActivityEditCategories. Its choice comes back through
        // "new_category" and "icon_category", which updateCategoryNew reads on resume.
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", 0).apply();
        preferences.edit().putBoolean("activity_add_records", true).apply();

        Intent intent = new Intent(activity, ActivityEditCategories.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    private void setAccount(String account, int resource) {

        imageAccount.setImageResource(resource);
        spinnerAccount.setText(account);
        resetSpinnerCategory();
    }

    private void updateCategoryNew() {

        // An empty value means there is nothing to apply. "delete_category" resets the spinner,
        // and any other value is taken as the name of the new category.
        String categoryNew = preferences.getString("new_category", "");

        if (!categoryNew.isEmpty()) {

            // "delete_category" marks that the selected category was removed
            if (categoryNew.equals("delete_category")) {
                resetSpinnerCategory();
            } else {
                updateIcon();
                spinnerCategory.setText(categoryNew);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }

        // Both keys are cleared after every resume, so a returned category is applied only once
        // and does not overwrite a later manual choice.
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        preferences.edit().putString("new_category", "").apply();
    }

    private void updateIcon() {

        try {
            // cat_symbol_10 is used when no icon is stored. If the stored id cannot be resolved as
            // a resource, the catch shows the same fallback icon.
            int resource = preferences.getInt("icon_category", R.drawable.cat_symbol_10);
            imageCategory.setImageResource(resource);
        } catch (Resources.NotFoundException e) {
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    private void startAnimationSave() {

        Techniques animationOut = Techniques.RollOut;
        Techniques animationIn = Techniques.RollIn;

        // Older API levels use zoom instead of roll animations
        if (Build.VERSION.SDK_INT <= 19) {
            animationOut = Techniques.ZoomOut;
            animationIn = Techniques.ZoomIn;
        }

        YoYo.with(animationOut).duration(SAVE_ANIMATION_DELAY).playOn(cardView);
        final Techniques finalAnimationIn = animationIn;

        // Posted to the main looper so resetViews runs on the UI thread. It runs after the
        // roll-out ends, and that is where isSaving is cleared.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            YoYo.with(finalAnimationIn).duration(SAVE_ANIMATION_DELAY).playOn(cardView);
            resetViews();
        }, SAVE_ANIMATION_DELAY);
    }

    private void startAnimationAmount() {

        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).
                playOn(layoutAmount);

        functions.toast(R.string.message_attention_01);
    }

    private void startAnimationAccount() {

        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).
                playOn(layoutAccount);

        functions.toast(R.string.message_attention_24);
    }

    private void startAnimationCategory() {

        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).
                playOn(layoutCategory);

        functions.toast(R.string.message_attention_11);
    }

    private void saveMovement() {

        if (!isSaving) {

            String amount = editAmount.getText().toString();
            String category = spinnerCategory.getText().toString();
            String categoryHint = context.getString(R.string.spinner_category);

            boolean validate = false;

            // Checks run in a fixed order: amount, category, account, then numeric format, and
            // only the first failure gets feedback. For example, "-5" fails here, while "abc" with
            // a category chosen reaches the isNotValidDouble dialog.
            if (amount.equals("") || amount.equals("0") || amount.contains("-")) {
                startAnimationAmount();
            } else if (category.equals(categoryHint)) {
                startAnimationCategory();
            } else if (account.equals("")) {
                startAnimationAccount();
            } else if (functions.isNotValidDouble(amount)) {

                String message = context.getString(R.string.message_attention_46);
                customDialog.showDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
            } else {
                validate = true;
            }

            if (validate) {

                isSaving = true;
                // The time is taken from the displayed text, converted by getTimeApp, rather than
                // from the hour and minute fields.
                String time = functions.getTimeApp(textTime.getText().toString());
                // The index is derived from the chosen date and time and is stored with the
                // movement.
                String uniqueDateIdx = database.getUniqueDateIdx(currentDate, time);

                // Temporary photos are saved before getPhotoNames is read for the record.
                capture.saveTempPhotos();

                // Account and category are read from the spinner texts. The amount goes through
                // getFormattedValue, and the sign is "+".
                database.writeMovement(0, spinnerAccount.getText().toString(),
                        spinnerCategory.getText().toString(), functions.getFormattedValue(amount),
                        "+", editDetail.getText().toString(), currentDate, time,
                        uniqueDateIdx, capture.getPhotoNames(), "",
                        true, false);

                editAmount.requestFocus();
                functions.toast(R.string.message_toast_01);
                startAnimationSave();
                analytics.setTracker("new_record", "income");
            }
        }
    }

    /**
     * Runs from the delayed save callback. The account is kept between saves, while the amount,
     * detail, category and photos are cleared.
     */
    private void resetViews() {

        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        spinnerAccount.setText(account);
        capture.clearPhotos();
        // This is the only place isSaving returns to false, so it unlocks saveMovement.
        isSaving = false;
    }
}
