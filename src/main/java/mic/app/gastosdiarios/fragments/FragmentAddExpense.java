/*
 * Runs the screen for entering one expense: amount, detail, account, category, date, time and
 * optional photos, then writes it to the database as a movement marked with "-". onAttach keeps
 * the host activity, onCreateView builds the helpers, fills the form and wires each control to a
 * dialog, and onResume reads any category chosen in the category editor and creates the analytics
 * tracker that saveMovement needs. The form fields hold the state between the dialogs and
 * saveMovement, which checks them, writes the record, animates the card and clears the form. While
 * the "tour_add_expense" preference is set, a guided tour runs through tooltips and tap targets,
 * and its last steps hand control back to the host through OnToolTipListener.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.github.florent37.viewtooltip.ViewTooltip;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCategoriesSelection;
import mic.app.gastosdiarios.dialogs.DialogCalculator;
import mic.app.gastosdiarios.dialogs.DialogCalendar;
import mic.app.gastosdiarios.dialogs.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.CapturePhotos;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCategories;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

/**
 * The host activity must implement OnToolTipListener and must be an ActivityAddRecords, since
 * onAttach and onCreateView cast it to both types.
 */
public class FragmentAddExpense extends Fragment {

    /**
     * Used both as the length of each save animation and as the delay before the form is reset, so
     * the reset runs as the out-animation ends.
     */
    private static final int SAVE_ANIMATION_DELAY = 180;
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    /**
     * Passed with TOOLTIP_EXIT to OnToolTipListener.show so the host knows which closing tour step
     * to display.
     */
    public static final int TOOLTIP_REMEMBER = 2;

    private EditText editAmount, editDetail;
    private Functions functions;
    private ImageView imageAccount, imageCategory;
    private RelativeLayout layoutAccount, layoutAmount, layoutCategory;
    private TextView spinnerAccount, spinnerCategory, textDate, textTime;

    public static final int TOOLTIP_EXIT = 1;

    private Context context;

    private Database database;
    private static final String TAG = "FRAGMENT_ADD_EXPENSE";
    private Activity activity;
    private SetAnalytics analytics;
    private OnToolTipListener toolTipListener;
    private Button buttonSave;
    private String account;
    /**
     * Blocks a second save from starting until resetViews clears it about SAVE_ANIMATION_DELAY ms
     * later, so quick repeated taps write only one record.
     */
    private boolean isSaving = false;
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    private Theme theme;
    /**
     * Copied from the "tour_add_expense" preference in onCreateView and set false by either
     * closing tour step, which stops the tour for the rest of this instance.
     */
    private boolean isOnTour = false;
    private boolean isShownCategory = false;
    /**
     * Fields outlive a recreated view, so this flag lets the date and time the user picked survive
     * when onCreateView runs again on the same instance.
     */
    private boolean isFirstOpen = true;
    private CapturePhotos capture;
    private CardView cardView;
    /**
     * Date in the app's storage form; it is turned into display text only when written to
     * textDate.
     */
    private String currentDate;
    /**
     * The last chosen time, kept so the time picker opens on it; amPm is taken from the hour
     * through functions.getAmPm.
     */
    private int hour, minute, amPm;

    public FragmentAddExpense() {
    }

    /**
     * Returns the account the form starts with. When the stored selection is the "all" entry,
     * which is not one real account, it uses the first listed account instead, or the cash string
     * when there are no accounts.
     */
    private String getSelectedAccount() {
        String account = database.getFirstSelectedAccount();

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
     * Puts the category row back to its placeholder icon and text. saveMovement treats that
     * placeholder text as "no category chosen".
     */
    private void resetSpinnerCategory() {
        imageCategory.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageCategory, theme.getTextColor());

        spinnerCategory.setText(R.string.spinner_category);
        spinnerCategory.setTextColor(theme.getTextColor());
    }

    /**
     * Clears the form after a save but keeps the account, date and time, so several expenses can
     * be entered in a row. Clearing isSaving here is what allows the next save.
     */
    private void resetViews() {
        // Reestablecer las views
        editAmount.setText("");
        editDetail.setText("");
        resetSpinnerCategory();
        spinnerAccount.setText(account);

        capture.clearPhotos();

        isSaving = false;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, shaking that row or showing
     * a dialog. Example: an empty amount shakes only the amount row even when no category is
     * chosen either. On success it writes the record, shows a toast, animates the card and may ask
     * for a rating. analytics is created in onResume, so a save must not come before the first
     * onResume.
     */
    private void saveMovement() {
        if (!isSaving) {

            boolean isValid = true;

            String amount = editAmount.getText().toString();
            String category = spinnerCategory.getText().toString();
            String categoryEmpty = context.getString(R.string.spinner_category);

            // Rejects an empty amount, the text "0", and any text with a minus sign, so only
            // positive amounts get through; other unparsable text is caught by the later
            // isNotValidDouble check.
            if (amount.equals("") || amount.equals("0") || amount.contains("-")) {
                // Animación
                startAnimationAmount();

                isValid = false;
            } else if (category.equals(categoryEmpty)) {
                // Animación
                startAnimationCategory();

                isValid = false;
            } else if (account.equals("")) {
                // Animación
                startAnimationAccount();

                isValid = false;
            } else if (functions.isNotValidDouble(amount)) {
                // Enviar mensaje
                String message = context.getString(R.string.message_attention_46);
                customDialog.showDialog(R.string.message_attention_01, message, R.layout.dialog_attention);

                isValid = false;
            }


            if (isValid) {
                // Set before the write so a second call while this one is still animating returns
                // at once.
                isSaving = true;

                String time = textTime.getText().toString();

                // Turns the displayed time back into the app's stored form before it is used for
                // the index and the record.
                time = functions.getTimeApp(time);

                // Índice en base a la fecha y hora
                String dateIdx = database.getUniqueDateIdx(currentDate, time);

                // Runs before writeMovement so the photo names read from capture in the same
                // statement refer to the photos saved here.
                capture.saveTempPhotos();

                // Grabar el valor en la base de datos
                database.writeMovement(0, spinnerAccount.getText().toString(),
                        spinnerCategory.getText().toString(),
                        functions.getFormattedValue(amount), "-",
                        editDetail.getText().toString(), currentDate,
                        time, dateIdx, capture.getPhotoNames(), "", true, false);

                // Poner en foco el campo para agregar el monto
                editAmount.requestFocus();

                functions.toast(R.string.message_toast_01);

                // Iniciar la animación con delay
                startAnimationSave();

                // Runs after every successful save because it also raises the save counter that
                // decides when the rating dialog appears.
                showDialogSuggestionRateApp();

                // Reportar a Analytics
                analytics.setTracker("new_record", "expense");

            }

        }
    }

    /**
     * Implemented by the host activity, which displays the final tour steps; type is TOOLTIP_EXIT
     * or TOOLTIP_REMEMBER.
     */
    public interface OnToolTipListener {
        void show(TapTargetView.Listener listener, int type);
    }

    /**
     * Shows an account and clears the category, because categories are listed per account and an
     * earlier choice may not belong to the new one.
     */
    private void setAccount(String account, int resource) {
        imageAccount.setImageResource(resource);
        spinnerAccount.setText(account);

        resetSpinnerCategory();
    }

    /**
     * Lists the accounts, passing the current account to the lookup. Choosing a row updates both
     * the account field, which saveMovement checks, and the account text, which it writes.
     */
    private void showDialogAccounts() {

        final List<ModelAccounts> listAccounts = database.getListRowAccounts(account);
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, functions.isTablet(), listAccounts);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ModelAccounts model = listAccounts.get(i);

            account = model.getAccount();

            setAccount(model.getAccount(), model.getResource());

            dialog.dismiss();
        });
    }

    /**
     * Opens the calculator with the current amount text and writes back only a non-empty result,
     * so closing with no result keeps the amount.
     */
    private void showDialogCalculator() {
        String value = editAmount.getText().toString();

        DialogCalculator dialog = DialogCalculator.newInstance(context, value, result -> {
            if (!result.isEmpty()) editAmount.setText(result);
        });
        dialog.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALCULATOR");
    }

    /**
     * An empty date from the calendar is ignored, so currentDate always keeps a usable value.
     */
    private void showDialogCalendar() {
        DialogCalendar dialog = DialogCalendar.newInstance(context, currentDate, date -> {
            if (!date.isEmpty()) {
                currentDate = date;
                textDate.setText(functions.getDateToDisplay(currentDate));
            }
        });
        dialog.show(getParentFragmentManager(), "DIALOG_FRAGMENT_CALENDAR");
    }

    /**
     * Lists expense categories for the current account, with the same "-" marker used when saving.
     * With no categories at all it opens the dialog to create them instead of an empty list.
     */
    private void showDialogCategories() {
        String categoryName = spinnerCategory.getText().toString();

        final List<ModelCategories> listCategories = database.getListRowCategories(categoryName, "-", account, false);

        if (!listCategories.isEmpty()) {

            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
            ListView listView = customDialog.setListViewDialog(R.id.listView);

            AdapterCategoriesSelection adapter = new AdapterCategoriesSelection(context, functions.isTablet(), listCategories);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((adapterView, view, i, l) -> {
                ModelCategories model = listCategories.get(i);

                imageCategory.setImageResource(model.getResource());
                spinnerCategory.setText(model.getCategory());
                // The edit-text color tells a real choice apart from the placeholder, which
                // resetSpinnerCategory shows in the plain text color.
                spinnerCategory.setTextColor(theme.getEditTextColor());

                // Iniciar el TAP del botón guardar
                startToolTipSave();

                dialog.dismiss();
            });

        } else {
            // Mostrar el dialogo para crear categorias
            customDialog.showDialogCreateCategories(account);
        }
    }

    /**
     * Final tour dialog. It stores "tour_show_drawer" for the next tour step, and each of its
     * buttons ends this screen's tour through one of the two closing steps.
     */
    private void showDialogCongratulations() {
        if (isOnTour) {
            // Escribir en las preferencias el siguiente paso del tour
            preferences.edit().putBoolean("tour_show_drawer", true).apply();

            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_congratulations, true);

            // Got it
            TextView textGotIt = dialog.findViewById(R.id.textGotIt);
            textGotIt.setOnClickListener(v -> {
                startToolExit();
                dialog.dismiss();
            });

            // Remember later
            TextView textRepeat = dialog.findViewById(R.id.textRepeat);
            textRepeat.setOnClickListener(v -> {
                startToolRememberExit();
                dialog.dismiss();
            });
        }
    }

    /**
     * Asks for a rating once the save counter reaches the goal. Example with the defaults: the
     * counter reads 1 on the first save and 20 on the twentieth, when the dialog appears. Cancel
     * raises the goal to 40. OK or the checkbox turns off "ask_rate" for good.
     */
    private void showDialogSuggestionRateApp() {
        // Mostrar dialogo para recomendar la App
        boolean showRate = preferences.getBoolean("ask_rate", true);
        int askRate = preferences.getInt("saved_expenses", 1);
        final int goalAsk = preferences.getInt("goal_to_ask", 20);

        if (askRate >= goalAsk && showRate) {
            // Show message suggestion
            final Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);
            View img = dialog.findViewById(R.id.imageHeart);
            YoYo.with(Techniques.Tada).duration(1000).playOn(img);

            customDialog.setTextDialog(R.id.text1);
            customDialog.setTextDialog(R.id.text2);

            Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
            Button buttonExit = customDialog.setButtonDialog(R.id.buttonCancel);

            CheckBox checkBox = customDialog.setCheckBoxDialog(R.id.checkDontShow);
            checkBox.setVisibility(View.VISIBLE);

            // Acción del boton ok
            buttonOk.setOnClickListener(view -> {
                preferences.edit().putBoolean("ask_rate", false).apply();

                try {
                    // Tries the store app first and falls back to the web store page when no
                    // activity can handle the market URI.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + functions.getPackageApp())));
                } catch (ActivityNotFoundException e1) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" +
                            functions.getPackageApp())));
                }

                dialog.dismiss();
            });

            // Acción del boton cancelar
            buttonExit.setOnClickListener(view -> {
                preferences.edit().putInt("goal_to_ask", goalAsk + 20).apply();
                dialog.dismiss();
            });

            // Acción del checkbox
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> preferences.edit().putBoolean("ask_rate", !isChecked).apply());
        }

        // Incrementar el contador de gastos ingresados
        preferences.edit().putInt("saved_expenses", askRate + 1).apply();
    }

    /**
     * Saves the chosen hour and minute in the fields and works out amPm from the hour, so
     * reopening the picker starts at the last choice. It is shown on the activity's framework
     * fragment manager, unlike the calculator and calendar.
     */
    private void showDialogTime() {
        TimePickerDialog dialog = TimePickerDialog.newInstance(
                (view, hour, minute, second) -> {

                    this.hour = hour;
                    this.minute = minute;
                    amPm = functions.getAmPm(hour);

                    textTime.setText(functions.getTimeToDisplay(functions.getTime(this.hour, this.minute, amPm)));
                }, hour, minute, functions.is24HoursMode(), amPm);

        dialog.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    /**
     * The three preferences are set before the activity starts, to configure the categories screen
     * for this flow. The category chosen there comes back through the "new_category" preference,
     * which updateCategoryNew reads in onResume.
     */
    private void startActivityEditCategories() {
        // Preferencias para la actividad de categorías
        preferences.edit().putBoolean("hide_tab_layout", true).apply();
        preferences.edit().putInt("fragment_categories_list", 1).apply();
        preferences.edit().putBoolean("activity_add_records", true).apply();

        // Iniciar la actividad editar categorías
        Intent intent = new Intent(activity, ActivityEditCategories.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    // Iniciar las animaciones
    private void startAnimationAccount() {
        // Each invalid-field animation shakes the row for SHAKE_ANIMATION_DELAY ms and shows a
        // toast naming the problem.
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAccount);
        functions.toast(R.string.message_attention_24);
    }

    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutAmount);
        functions.toast(R.string.message_attention_01);
    }

    private void startAnimationCategory() {
        YoYo.with(Techniques.Shake)
                .duration(SHAKE_ANIMATION_DELAY)
                .playOn(layoutCategory);
        functions.toast(R.string.message_attention_11);
    }

    // Iniciar la animación de guardado
    private void startAnimationSave() {

        // La animación Out depende de la versión Android
        Techniques animOut = Techniques.RollOut;
        Techniques animIn = Techniques.RollIn;

        // On SDK 19 and below a zoom pair is used instead of the roll pair.
        if (Build.VERSION.SDK_INT <= 19) {
            animOut = Techniques.ZoomOut;
            animIn = Techniques.ZoomIn;
        }

        // Animación
        YoYo.with(animOut)
                .duration(SAVE_ANIMATION_DELAY)
                .playOn(cardView);

        // The lambda below can only capture an effectively final variable, and animIn may be
        // reassigned above.
        final Techniques finalAnimIn = animIn;

        // Tiempo de espera
        new Handler(Looper.getMainLooper()).postDelayed(() -> {

            // Reestablecer las views y restaurar la animación
            YoYo.with(finalAnimIn)
                    .duration(SAVE_ANIMATION_DELAY)
                    .playOn(cardView);

            resetViews();
        }, SAVE_ANIMATION_DELAY);

    }

    /**
     * Closing tour step for "Got it": it ends the tour and asks the host to show the exit target,
     * and tapping that target sends a back press to the activity.
     */
    private void startToolExit() {
        if (isOnTour) {

            isOnTour = false;

            // Reestablecer las preferencias
            preferences.edit().putBoolean("tour_add_expense", false).apply();

            // Listener para el TapTarget
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    activity.onBackPressed();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            toolTipListener.show(listener, TOOLTIP_EXIT);
        }
    }

    /**
     * Same as startToolExit but for "remember later": the target shown is TOOLTIP_REMEMBER and
     * tapping it only closes the target.
     */
    private void startToolRememberExit() {
        if (isOnTour) {

            isOnTour = false;

            // Reestablecer las preferencias
            preferences.edit().putBoolean("tour_add_expense", false).apply();

            // Listener para el TapTarget
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);

                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            toolTipListener.show(listener, TOOLTIP_REMEMBER);
        }
    }

    /**
     * Shows the category hint at most once per instance, guarded by isShownCategory, since the
     * amount watcher can call it on every keystroke.
     */
    private void startToolTipAddCategory() {
        if (isOnTour && !isShownCategory) {

            String title = context.getString(R.string.tutor_add_expenses_title_03);
            String message = context.getString(R.string.tutor_add_expenses_text_03);

            // ViewTooltip
            ViewTooltip.on(spinnerCategory)
                    .text(title + ": " + message)
                    .textSize(TypedValue.COMPLEX_UNIT_DIP, 25)
                    .textColor(getResources().getColor(R.color.tourTextColor))
                    .color(getResources().getColor(R.color.tourBackground))
                    .position(ViewTooltip.Position.BOTTOM)
                    .autoHide(true, 3000)
                    .clickToHide(true)
                    .show();

            isShownCategory = true;
        }
    }

    /**
     * First tour hint, pointing at the amount field; onCreateView calls it only when the tour is
     * on.
     */
    private void startToolTipAddExpense() {
        String title = context.getString(R.string.tutor_add_expenses_title_02);
        String message = context.getString(R.string.tutor_add_expenses_text_02);

        // ViewTooltip
        ViewTooltip.on(editAmount)
                .text(title + ": " + message)
                .textSize(TypedValue.COMPLEX_UNIT_DIP, 25)
                .textColor(getResources().getColor(R.color.tourTextColor))
                .color(getResources().getColor(R.color.tourBackground))
                .position(ViewTooltip.Position.BOTTOM)
                .autoHide(true, 3000)
                .clickToHide(true)
                .show();
    }

    /**
     * Puts a tap target on the save button that cannot be cancelled, so the user has to tap it.
     * The tap runs saveMovement and then shows the congratulations dialog.
     */
    private void startToolTipSave() {
        if (isOnTour) {
            // Listener para el TapTarget
            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    // Grabar el movimiento
                    saveMovement();

                    // Mostrar la felicitación
                    showDialogCongratulations();
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                }
            };

            String title = context.getString(R.string.tutor_add_expenses_title_04);
            String message = context.getString(R.string.tutor_add_expenses_text_04);

            TapTargetView.showFor(activity,
                    TapTarget.forView(buttonSave, title, message)
                            .outerCircleColor(R.color.tourBackground)
                            .targetCircleColor(R.color.tourCircle)
                            .textColor(R.color.tourTextColor)
                            .cancelable(false)
                            .drawShadow(true)
                            .tintTarget(false),
                    listener);
        }
    }

    /**
     * Reads the category passed back through preferences. "delete_category" resets the field,
     * another non-empty name is shown with the stored icon, and empty changes nothing. Both keys
     * are then cleared, so each value is used only on the first onResume after it is written.
     */
    private void updateCategoryNew() {
        String category = preferences.getString("new_category", "");
        Log.i(TAG, "updateCategoryNew() - " + category);

        if (!category.isEmpty()) {

            if (category.equals("delete_category")) {
                // Restaurar el spinner
                resetSpinnerCategory();

            } else {
                updateIcon();

                spinnerCategory.setText(category);
                spinnerCategory.setTextColor(theme.getEditTextColor());
            }
        }

        // Restaurar las preferencias
        preferences.edit().putInt("icon_category", R.drawable.category_empty).apply();
        preferences.edit().putString("new_category", "").apply();
    }

    /**
     * Reads the stored icon id. When the key is missing, or setting the image throws
     * Resources.NotFoundException, it falls back to cat_symbol_10.
     */
    private void updateIcon() {
        try {
            // Obtener el icono de las preferencias
            int icon = preferences.getInt("icon_category", R.drawable.cat_symbol_10);
            imageCategory.setImageResource(icon);

        } catch (Resources.NotFoundException e) {
            imageCategory.setImageResource(R.drawable.cat_symbol_10);
            Log.i(TAG, "error: " + e.getMessage());
        }
    }

    /**
     * Keeps the context and activity for later use. If the host does not implement
     * OnToolTipListener, the ClassCastException is thrown again with the activity's description as
     * its message.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (Activity) context;
        this.context = context;

        try {
            toolTipListener = (OnToolTipListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the helpers before anything else, because the account lookup and every later
        // view setup depend on them.
        View rootView = inflater.inflate(R.layout.fragment_add_records, container, false);

        capture = new CapturePhotos(context, this);
        database = new Database(context);
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        theme = new Theme(context, rootView);

        // The account must be known before setAccount below shows it, and before preferences are
        // read.
        account = getSelectedAccount();

        // Shared preferences
        preferences = functions.getSharedPreferences();

        theme.setLayoutMain(R.id.layoutMain);

        // CardView de los campos de texto
        cardView = theme.setCardView(R.id.cardView1);
        theme.setCardView(R.id.cardView2);

        layoutAmount = rootView.findViewById(R.id.layoutAmount);
        layoutAccount = rootView.findViewById(R.id.layoutAccount);
        layoutCategory = rootView.findViewById(R.id.layoutCategory);

        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        ImageView imageMoney = rootView.findViewById(R.id.imageAmount);
        imageMoney.setImageResource(R.drawable.cristal_add_expense);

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

        // Configurar las views para fotos
        capture.setPhotoViews(rootView);

        // Establecer la cuenta seleccionada
        int iconAccount = database.getAccountIcon(account);
        setAccount(account, iconAccount);

        // The date and time are set to the current moment only on the first view creation of this
        // instance.
        if (isFirstOpen) {
            isFirstOpen = false;

            currentDate = functions.getDate();
            hour = functions.getHour();
            minute = functions.getMinute();
            amPm = functions.getAmPm();
        }

        textDate.setText(functions.getDateToDisplay(currentDate));
        textTime.setText(functions.getTimeToDisplay(functions.getTime(hour, minute, amPm)));

        // Mostrar el tour
        isOnTour = preferences.getBoolean("tour_add_expense", false);
        Log.i("APP_TOUR", "isOnTour: " + isOnTour);

        if (isOnTour) {

            // Iniciar el tip de categoría cuando se introduce un valor
            editAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String amount = editAmount.getText().toString();

                    if (!amount.equals("0") && !amount.isEmpty()) {
                        startToolTipAddCategory();
                    }
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            startToolTipAddExpense();
        }

        // Mostrar Calculator
        imageCalculator.setOnClickListener(view -> showDialogCalculator());

        // Iniciar el dialogo de las categorias
        spinnerCategory.setOnClickListener(view -> showDialogCategories());

        // Iniciar el dialogo de las cuentas
        spinnerAccount.setOnClickListener(view -> showDialogAccounts());

        textDate.setOnClickListener(view -> showDialogCalendar());
        textTime.setOnClickListener(view -> showDialogTime());

        // Establecer el click de la camara
        theme.setImageView(R.id.imageCamera).setOnClickListener(view -> capture.takePhotoFromCamera());

        // Establecer el click de la galería
        theme.setImageView(R.id.imageGallery).setOnClickListener(view -> capture.takePhotoFromGallery());

        // Ocultar el icono de categoría de ingresos
        theme.setImageView(R.id.imageIncomeCategory).setVisibility(View.GONE);

        // Iniciar editar categorías
        theme.setImageView(R.id.imageExpenseCategory).setOnClickListener(view -> startActivityEditCategories());

        // Configurar el botón guardar
        buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(view -> saveMovement());

        ((ActivityAddRecords) activity).setSaveExpense(this::saveMovement);

        // Mostrar / ocultar el boton guardar
        if (preferences.getInt("button_save", 1) == 0) {
            buttonSave.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume so a category made in the categories activity shows when the user
        // comes back.
        updateCategoryNew();

        // Crear una instancia del objeto Analytics
        analytics = new SetAnalytics(context);

        // Poner el cursor en el campo monto
        if (preferences.getInt("pager_index", 0) == 1) {
            editAmount.requestFocus();
        }

    }

}
