/*
 * Builds the settings screen: a list whose row clicks are dispatched by position to handlers that
 * launch another activity, open a web page, or build a dialog through CustomDialog and Theme. Most
 * dialogs read their current values from the shared preferences when they open and write each
 * change back immediately. The notification and password dialogs instead keep edits in fields
 * until Save is pressed. The host activity must implement both listener interfaces declared at the
 * end, which carry theme and floating-button changes back to it, and several features depend on
 * PurchaseManager.isLicensed() or on a tablet-landscape layout.
 */
package mic.app.gastosdiarios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.yariksoffice.lingver.Lingver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityCurrencyFormat;
import mic.app.gastosdiarios.activities.ActivityDatabase;
import mic.app.gastosdiarios.activities.ActivityDevelopment;
import mic.app.gastosdiarios.activities.ActivityDropboxSettings;
import mic.app.gastosdiarios.activities.ActivityEditCategories;
import mic.app.gastosdiarios.activities.ActivityHelp;
import mic.app.gastosdiarios.activities.ActivityLicensePurchase;
import mic.app.gastosdiarios.adapters.AdapterContribution;
import mic.app.gastosdiarios.adapters.AdapterLanguages;
import mic.app.gastosdiarios.adapters.AdapterSettings;
import mic.app.gastosdiarios.adapters.recyclerview.ItemClickSupport;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelContribution;
import mic.app.gastosdiarios.models.ModelLanguage;
import mic.app.gastosdiarios.utils.AlarmNotification;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;
import mic.app.gastosdiarios.utils.Theme;

/**
 * Fragment whose host must implement OnChangeThemeListener and OnFloatingButtonListener; onAttach
 * enforces this before any view is created.
 */
public class FragmentSettings extends Fragment {

    /**
     * Row positions in the settings list, as passed to select by the item-click listener. The four
     * HEADER values are section titles that select ignores. These numbers must match the row order
     * AdapterSettings produces, so moving a row there means renumbering here.
     */
    private static final int HEADER_BASIC_SETTINGS = 0;
    private static final int HEADER_SYSTEM = 9;
    private static final int HEADER_APPEARANCE = 5;
    private static final int HEADER_OTHERS = 14;
    private static final int OPTION_CATEGORIES = 1;
    private static final int OPTION_CURRENCIES = 2;
    private static final int OPTION_DATE_TIME = 3;
    private static final int OPTION_TRANSFERS = 4;
    private static final int OPTION_THEMES = 6;
    private static final int OPTION_FLOATING_BUTTON = 7;
    private static final int OPTION_LANGUAGES = 8;
    private static final int OPTION_DATABASE = 10;
    private static final int OPTION_PASSWORD = 11;
    private static final int OPTION_DROPBOX = 12;
    private static final int OPTION_NOTIFICATIONS = 13;
    private static final int OPTION_DEVELOPMENT = 15;
    private static final int OPTION_ABOUT_PRO = 16;
    private static final int OPTION_RATE_APP = 17;
    private static final int OPTION_ABOUT = 18;
    private static final int OPTION_HELP = 19;
    private static final int OPTION_PRIVACY_POLICY = 20;
    private static final int OPTION_TERMS_OF_USE = 21;
    /**
     * Int values stored under "button_save". showDialogFloatingButton maps each one to a radio
     * button and back, and reads BUTTON_SAVE_DOWN (1) when nothing is stored yet.
     */
    private static final int BUTTON_SAVE_TOP = 0;
    private static final int BUTTON_SAVE_DOWN = 1;
    private static final int BUTTON_SAVE_BOTH = 2;
    /**
     * Int values stored under "floating_button". Each selects both a preview drawable and a radio
     * button, and FLOATING_BUTTON_SIMPLE (1) is the value read when the key is absent.
     */
    private static final int FLOATING_BUTTON_HIDE = 0;
    private static final int FLOATING_BUTTON_SIMPLE = 1;
    private static final int FLOATING_BUTTON_MENU = 2;

    /**
     * activity and context refer to the same object captured in onAttach. activity is used for
     * transitions, for findViewById on the host's own layout and for the listener casts.
     */
    private Activity activity;
    private Context context;
    /**
     * Helpers created in onCreateView from the context. Every handler below uses them, so none of
     * the handlers can run correctly before the view has been created.
     */
    private PurchaseManager purchaseManager;
    private Functions functions;
    private CustomDialog customDialog;
    /**
     * Created in onResume, not in onCreateView, so setTheme, which calls analytics.setTracker,
     * relies on the fragment having been resumed at least once.
     */
    private SetAnalytics analytics;
    private Theme theme;
    private RecyclerView recyclerView;
    /**
     * Both refer to the host activity and are assigned in onAttach. Theme choices and the
     * floating-button setting reach the rest of the app through them.
     */
    private OnChangeThemeListener listenerTheme;
    private OnFloatingButtonListener listenerFloatingButton;
    private SharedPreferences preferences;
    /**
     * Text of the entry last picked in showDialogStrings. sendSuggestionTranslation compares the
     * edited text against it. The value persists across dialogs and starts as the empty string.
     */
    private String originalString = "";
    private AdapterSettings adapter;
    /**
     * Kept as fields rather than locals because getTheme, called from showDialogChangeColors,
     * reads them to mark the current theme. All sixteen are looked up again each time the colours
     * dialog opens.
     */
    private ImageButton buttonLightBlack;
    private ImageButton buttonLightBlue;
    private ImageButton buttonLightGreen;
    private ImageButton buttonLightPink;
    private ImageButton buttonLightPurple;
    private ImageButton buttonLightRed;
    private ImageButton buttonLightWhite;
    private ImageButton buttonLightYellow;
    private ImageButton buttonDarkBlack;
    private ImageButton buttonDarkBlue;
    private ImageButton buttonDarkGreen;
    private ImageButton buttonDarkPink;
    private ImageButton buttonDarkPurple;
    private ImageButton buttonDarkRed;
    private ImageButton buttonDarkWhite;
    private ImageButton buttonDarkYellow;
    /**
     * Working copies of the password dialog state. They are loaded from preferences when the
     * dialog opens, changed by updateSelector and the biometric switch, and written back only by
     * savePassword.
     */
    private boolean isPasswordEnabled, isPasswordBiometric;
    /**
     * Working copies for the notification dialog. The arrow buttons change them in place and only
     * saveNotification persists them, so closing without Save stores nothing.
     */
    private boolean isNotificationEnabled;
    private int notificationHours;
    private int notificationMinutes;

    /**
     * Captures the context and casts it to both listener interfaces. If either cast fails, a new
     * ClassCastException carrying only the activity's toString text is thrown, so attaching to any
     * other activity fails at once instead of later on a null listener.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
        try {
            listenerTheme = (OnChangeThemeListener) activity;
            listenerFloatingButton = (OnFloatingButtonListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    /**
     * Inflates the layout, creates the helpers and wires the list. Order matters: functions must
     * exist before preferences is read through it, and theme is built on the inflated root so its
     * setters style views of this fragment's layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        functions = new Functions(context);
        customDialog = new CustomDialog(context);
        purchaseManager = new PurchaseManager(context);
        theme = new Theme(context, v);
        preferences = functions.getSharedPreferences();
        theme.setLayoutMain(R.id.layoutMain);
        adapter = new AdapterSettings(context);
        recyclerView = theme.setRecyclerView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);
        // Each tap is reduced to its adapter position and handed to select, which matches it
        // against the option constants.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView, position, v1) -> select(position));
        return v;
    }

    /**
     * A new SetAnalytics is built on every resume, replacing the previous instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics = new SetAnalytics(context);
    }

    /**
     * Dispatches a tapped row position. Header rows hit an empty break, and positions matching no
     * constant do nothing because the switch has no default. For example, tapping position 12
     * opens optionDropboxSettings only when the license check passes, and shows the
     * license-required dialog otherwise.
     */
    private void select(int option) {

        switch (option) {
            case HEADER_BASIC_SETTINGS:
            case HEADER_APPEARANCE:
            case HEADER_OTHERS:
            case HEADER_SYSTEM:
                break;

            case OPTION_CATEGORIES:
                optionEditCategories();
                break;

            case OPTION_CURRENCIES:
                optionCurrencyFormat();
                break;

            case OPTION_DATE_TIME:
                showDialogDateFormat();
                break;

            case OPTION_TRANSFERS:
                showDialogTransfers();
                break;

            case OPTION_THEMES:
                showDialogChangeColors();
                break;

            case OPTION_FLOATING_BUTTON:
                showDialogFloatingButton();
                break;

            case OPTION_LANGUAGES:
                showDialogChangeLanguage();
                break;

            case OPTION_NOTIFICATIONS:
                showDialogNotifications();
                break;

            case OPTION_DATABASE:
                optionDatabase();
                break;

            case OPTION_PASSWORD:
                showDialogPassword();
                break;

            case OPTION_RATE_APP:
                showDialogRateApp();
                break;

            // This entry is the only one that select itself blocks for unlicensed users. The
            // others either run normally or restrict their own content.
            case OPTION_DROPBOX:
                if (purchaseManager.isLicensed()) {
                    optionDropboxSettings();
                } else {
                    customDialog.showDialogLicenseRequired();
                }
                break;

            // On a tablet in landscape, the development and help screens open as dialogs over the
            // settings list instead of replacing it with a separate activity.
            case OPTION_DEVELOPMENT:
                if (functions.isTabletLandscape()) {
                    showDialogDevelopment();
                } else {
                    startActivityDevelopment();
                }
                break;

            case OPTION_ABOUT_PRO:
                optionAboutPRO();
                break;

            case OPTION_ABOUT:
                customDialog.showDialogAbout();
                break;

            case OPTION_HELP:
                if (functions.isTabletLandscape()) {
                    showDialogHelp();
                } else {
                    startActivityHelp();
                }
                break;

            // Both legal pages open in whatever external app handles the address, through
            // openLink.
            case OPTION_PRIVACY_POLICY:
                openLink("https://encodemx.com/noticeofprivacy/");
                break;

            case OPTION_TERMS_OF_USE:
                openLink("https://encodemx.com/termsandconditions/");
                break;

        }

    }

    /**
     * Inicia la activity para mostrar el menú Actividades de desarrollo
     */
    private void startActivityDevelopment() {
        // overridePendingTransition is called right after startActivity so that the slide
        // animation applies to this launch. The same pattern is used by every activity launch in
        // this class.
        Intent intent = new Intent(context, ActivityDevelopment.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Inicia la activity para mostrar el menú Ayuda
     */
    private void startActivityHelp() {
        Intent intent = new Intent(context, ActivityHelp.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Inicia la activity como un diálogo para mostrar el menú Actividades de desarrollo
     */
    private void showDialogDevelopment() {
        // Builds the non-cancelable tablet dialog shell and inflates the development layout into
        // its frameContainer. It then styles that content with a new Theme constructed on the
        // inflated view, because the theme field was constructed on the fragment's own root. The
        // list shows getListContributions, and the suggestions button asks through
        // showDialogReadFAQ before offering the mail form.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup container = dialog.findViewById(R.id.frameContainer);
        View v = activity.getLayoutInflater().inflate((R.layout.fragment_development), container);

        Theme theme = new Theme(context, v);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);

        Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        Button buttonTranslations = theme.setButton(R.id.buttonTranslations);

        title.setText(R.string.title_contact);
        theme.setDialogLinearLayout(R.id.layoutMain);

        ListView listView = theme.setListView(R.id.listContributions);
        listView.setAdapter(new AdapterContribution(context, getListContributions()));

        buttonFAQ.setOnClickListener(v1 -> functions.openFAQ());
        buttonSuggestions.setOnClickListener(v12 ->
                showDialogReadFAQ());
        buttonTranslations.setOnClickListener(v13 -> showDialogTranslations());
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v14 -> dialog.dismiss());
    }

    /**
     * Inicia la activity como un diálogo para mostrar el menú Ayuda
     */
    private void showDialogHelp() {
        // Uses the same dialog shell as the development dialog, but with the help layout. The
        // styling calls cover every image, title and body view of the twelve help sections.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_for_tablet, false);
        TextView title = customDialog.setTitleDialog(R.id.titleDialog);
        ViewGroup container = dialog.findViewById(R.id.frameContainer);
        View v = activity.getLayoutInflater().inflate((R.layout.fragment_help), container);
        Button button = customDialog.setButtonDialog(R.id.buttonOk);

        Theme theme = new Theme(context, v);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setImageView(R.id.image_add_income);
        theme.setImageView(R.id.image_add_expense);
        theme.setImageView(R.id.image_transfer);
        theme.setImageView(R.id.image_movement_list);
        theme.setImageView(R.id.image_budgets);
        theme.setImageView(R.id.image_report_by_date);
        theme.setImageView(R.id.image_report_by_category);
        theme.setImageView(R.id.image_trends);
        theme.setImageView(R.id.image_agenda);
        theme.setImageView(R.id.image_accounts);
        theme.setImageView(R.id.image_frequent_records);
        theme.setImageView(R.id.image_settings);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_transfer);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_trends);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        theme.setTextView(R.id.text_transfer);
        theme.setTextView(R.id.text_movement_list);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_trends);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);

        // For unlicensed users, the budgets, trends, agenda and accounts sections are set to GONE,
        // so they take no space instead of leaving gaps.
        if (!purchaseManager.isLicensed()) {
            LinearLayout l1 = v.findViewById(R.id.layoutBudgets);
            LinearLayout l2 = v.findViewById(R.id.layoutTrends);
            LinearLayout l3 = v.findViewById(R.id.layoutAgenda);
            LinearLayout l4 = v.findViewById(R.id.layoutAccounts);
            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
            l3.setVisibility(View.GONE);
            l4.setVisibility(View.GONE);
        }

        title.setText(R.string.title_help);
        button.setOnClickListener(v15 -> dialog.dismiss());
    }

    /**
     * Inicia la activity para comprar la licencia PRO
     */
    private void optionAboutPRO() {
        // Opens the purchase screen with a bottom-in and fade-out animation, unlike the sideways
        // slide used for the other screens.
        Intent intent = new Intent(context, ActivityLicensePurchase.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
    }

    /**
     * Abre el sitio web en un navegador
     */
    private void openLink(String link) {
        // Sends ACTION_VIEW with the parsed URI. If no app on the device handles it, startActivity
        // throws ActivityNotFoundException and a long toast appears instead of a crash.
        try {
            Intent uriUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(uriUrl);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inicia Google Play para valorar la aplicación.
     */
    private void openGooglePlay() {
        // Tries the market scheme first, which opens only in an app registered for it. When no
        // such app exists, it retries with an http store address built from the same package
        // string.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://"
                    + functions.getPackageApp())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps"
                    + "/" + functions.getPackageApp())));
        }
    }

    /**
     * Muestra en diálogo para elegir el formato de opciones como fecha, hora y primer día de la
     * semana.
     */
    @SuppressLint("NonConstantResourceId")
    private void showDialogDateFormat() {

        // These defaults apply when a key was never written, so a fresh install shows dd/mm/yyyy,
        // 12-hour time and Sunday as selected. A stored value that matches none of the compared
        // strings leaves that group with nothing checked.
        String currentDateFormat = preferences.getString("date_format", "dd/mm/yyyy");
        String currentTimeFormat = preferences.getString("time_format", "12:00 pm");
        String currentWeekStartDay = preferences.getString("week_start_day", "sunday");

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_date_format, true);
        customDialog.setTitleDialog(R.id.titleDialog2);
        customDialog.setTitleDialog(R.id.titleDialog3);
        customDialog.setRadioButtonDialog(R.id.radioDate1);
        customDialog.setRadioButtonDialog(R.id.radioDate2);
        customDialog.setRadioButtonDialog(R.id.radioDate3);
        customDialog.setRadioButtonDialog(R.id.radioTime1);
        customDialog.setRadioButtonDialog(R.id.radioTime2);
        customDialog.setRadioButtonDialog(R.id.radioWeek1);
        customDialog.setRadioButtonDialog(R.id.radioWeek2);
        RadioGroup radioGroup1 = dialog.findViewById(R.id.radioDate);
        RadioGroup radioGroup2= dialog.findViewById(R.id.radioTime);
        RadioGroup radioGroup3 = dialog.findViewById(R.id.radioWeek);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // The stored choices are checked before any listener is attached, so preselecting them
        // does not write them back to preferences.
        if (currentDateFormat.equals("dd/mm/yyyy")) {
            radioGroup1.check(R.id.radioDate1);
        }
        if (currentDateFormat.equals("mm/dd/yyyy")) {
            radioGroup1.check(R.id.radioDate2);
        }
        if (currentDateFormat.equals("yyyy/mm/dd")) {
            radioGroup1.check(R.id.radioDate3);
        }

        if (currentTimeFormat.equals("12:00 pm")) {
            radioGroup2.check(R.id.radioTime1);
        }
        if (currentTimeFormat.equals("24:00 hrs")) {
            radioGroup2.check(R.id.radioTime2);
        }

        if (currentWeekStartDay.equals("sunday")) {
            radioGroup3.check(R.id.radioWeek1);
        }
        if (currentWeekStartDay.equals("monday")) {
            radioGroup3.check(R.id.radioWeek2);
        }

        // The dialog has no Save button. Each listener writes its key as soon as the selection
        // changes, and Close only dismisses. For example, choosing the second date option stores
        // "mm/dd/yyyy" at once.
        radioGroup1.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioDate1:
                    preferences.edit().putString("date_format", "dd/mm/yyyy").apply();
                    break;
                case R.id.radioDate2:
                    preferences.edit().putString("date_format", "mm/dd/yyyy").apply();
                    break;
                case R.id.radioDate3:
                    preferences.edit().putString("date_format", "yyyy/mm/dd").apply();
                    break;
            }
        });

        radioGroup2.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioTime1:
                    preferences.edit().putString("time_format", "12:00 pm").apply();
                    break;
                case R.id.radioTime2:
                    preferences.edit().putString("time_format", "24:00 hrs").apply();
                    break;
            }
        });

        radioGroup3.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioWeek1:
                    preferences.edit().putString("week_start_day", "sunday").apply();
                    break;
                case R.id.radioWeek2:
                    preferences.edit().putString("week_start_day", "monday").apply();
                    break;
            }
        });

        buttonClose.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Inicia la Actividad para administrar la base de datos.
     */
    private void optionDatabase() {
        Intent intent = new Intent(context, ActivityDatabase.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Inicia el Activity para mostrar las configuraciones de la cuenta de Dropbox
     */
    private void optionDropboxSettings() {
        // Reached only from select after isLicensed() has returned true.
        Intent intent = new Intent(activity, ActivityDropboxSettings.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Muestra un diálogo con una lista de códigos y nombres de idiomas
     */
    private void showDialogChangeLanguage() {
        // The list is built once and shared by the adapter and the click handler. A position
        // therefore indexes the same order the user sees: the default entry first, then the sorted
        // names. A tap applies the language and closes the dialog.
        Dialog dialog;
        ListView listView;
        List<ModelLanguage> list = getLanguages();
        dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterLanguages(context, list));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            changeLanguage(list.get(position));
            dialog.dismiss();
        });
    }

    /**
     * Cambia el lenguaje del usuario de la aplicación.
     *
     * @param language almacena objeto ModelLanguage con la información del código del idioma
     *                 seleccionado.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void changeLanguage(ModelLanguage language) {
        // Stores the chosen code first. Lingver then either follows the system locale, for the
        // default entry, or switches to that code. The default entry is recognised by its string
        // key, not its code, because its code is the empty string.
        preferences.edit().putString("application_language", language.getCode()).apply();
        if (language.getKey() == R.string.language_default) {
            Lingver.getInstance().setFollowSystemLocale(context);
        } else {
            Lingver.getInstance().setLocale(context, language.getCode());
        }
        // Text that is already drawn keeps the old language. The list is therefore rebound, and
        // the three header TextViews in the host activity are reset from resources. For an
        // unlicensed user, the version line becomes getAppVersion() followed by " - " and the free
        // label in the new language.
        adapter.notifyDataSetChanged();
        TextView title = activity.findViewById(R.id.textTitle);
        TextView appName = activity.findViewById(R.id.textAppName);
        TextView appVersion = activity.findViewById(R.id.textAppVersion);
        String type = purchaseManager.isLicensed() ? context.getString(R.string.professional) :
                context.getString(R.string.free);
        String version = functions.getAppVersion() + " - " + type;
        title.setText(R.string.title_settings);
        appName.setText(R.string.app_name);
        appVersion.setText(version);
    }

    /**
     * Inicia la Actividad para editar las categorías.
     */
    private void optionEditCategories() {
        // Both preference flags are set to false before the category editor starts, each written
        // with its own apply call.
        preferences.edit().putBoolean("hide_tab_layout", false).apply();
        preferences.edit().putBoolean("activity_add_records", false).apply();
        Intent intent = new Intent(activity, ActivityEditCategories.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Inicia la Actividad para mostrar los formatos de divisa.
     */
    private void optionCurrencyFormat() {
        Intent intent = new Intent(activity, ActivityCurrencyFormat.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Muestra un diálogo para calificar la aplicación en Google Play
     */
    private void showDialogRateApp() {
        // Plays a 1000 ms Tada animation on the heart image. OK opens the store and then dismisses
        // the dialog, while Cancel only dismisses it.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_rate_app, true);
        YoYo.with(Techniques.Tada).duration(1000).playOn(dialog.findViewById(R.id.imageHeart));
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);

        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(v -> {
            openGooglePlay();
            dialog.dismiss();
        });
        customDialog.setButtonDialog(R.id.buttonCancel).setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Muestra un diálogo para personalizar el tema de colores.
     */
    private void showDialogChangeColors() {

        // The steps run in a fixed order: look up the swatches, let getTheme mark the current one,
        // attach listeners, then lock the paid ones. Locking must come after setOnClickListener,
        // because setting a listener makes a view clickable again. Each swatch applies its theme
        // and closes the dialog.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_change_colors, true);
        customDialog.setTextDialog(R.id.textLight);
        customDialog.setTextDialog(R.id.textDark);
        buttonLightBlack = dialog.findViewById(R.id.buttonLightBlack);
        buttonLightBlue = dialog.findViewById(R.id.buttonLightBlue);
        buttonLightGreen = dialog.findViewById(R.id.buttonLightGreen);
        buttonLightPink = dialog.findViewById(R.id.buttonLightPink);
        buttonLightPurple = dialog.findViewById(R.id.buttonLightPurple);
        buttonLightRed = dialog.findViewById(R.id.buttonLightRed);
        buttonLightWhite = dialog.findViewById(R.id.buttonLightWhite);
        buttonLightYellow = dialog.findViewById(R.id.buttonLightYellow);
        buttonDarkBlack = dialog.findViewById(R.id.buttonDarkBlack);
        buttonDarkBlue = dialog.findViewById(R.id.buttonDarkBlue);
        buttonDarkGreen = dialog.findViewById(R.id.buttonDarkGreen);
        buttonDarkPink = dialog.findViewById(R.id.buttonDarkPink);
        buttonDarkPurple = dialog.findViewById(R.id.buttonDarkPurple);
        buttonDarkRed = dialog.findViewById(R.id.buttonDarkRed);
        buttonDarkWhite = dialog.findViewById(R.id.buttonDarkWhite);
        buttonDarkYellow = dialog.findViewById(R.id.buttonDarkYellow);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        buttonClose.setOnClickListener(v -> dialog.dismiss());
        getTheme();

        buttonLightBlack.setOnClickListener(v -> { setTheme("light_black"); dialog.dismiss(); });
        buttonLightBlue.setOnClickListener(v -> { setTheme("light_blue"); dialog.dismiss(); });
        buttonLightGreen.setOnClickListener(v -> { setTheme("light_green"); dialog.dismiss(); });
        buttonLightPink.setOnClickListener(v -> { setTheme("light_pink"); dialog.dismiss(); });
        buttonLightPurple.setOnClickListener(v -> { setTheme("light_purple"); dialog.dismiss(); });
        buttonLightRed.setOnClickListener(v -> { setTheme("light_red"); dialog.dismiss(); });
        buttonLightWhite.setOnClickListener(v -> { setTheme("light_white"); dialog.dismiss(); });
        buttonLightYellow.setOnClickListener(v -> { setTheme("light_yellow"); dialog.dismiss(); });
        buttonDarkBlack.setOnClickListener(v -> { setTheme("dark_black"); dialog.dismiss(); });
        buttonDarkBlue.setOnClickListener(v -> { setTheme("dark_blue"); dialog.dismiss(); });
        buttonDarkGreen.setOnClickListener(v -> { setTheme("dark_green"); dialog.dismiss(); });
        buttonDarkPink.setOnClickListener(v -> { setTheme("dark_pink"); dialog.dismiss(); });
        buttonDarkPurple.setOnClickListener(v -> { setTheme("dark_purple"); dialog.dismiss(); });
        buttonDarkRed.setOnClickListener(v -> { setTheme("dark_red"); dialog.dismiss(); });
        buttonDarkWhite.setOnClickListener(v -> { setTheme("dark_white"); dialog.dismiss(); });
        buttonDarkYellow.setOnClickListener(v -> { setTheme("dark_yellow"); dialog.dismiss(); });

        // Unlicensed users keep three usable swatches: light_black, dark_black and dark_white. The
        // other thirteen show a padlock. Because the padlock replaces the image after getTheme
        // ran, a locked current theme shows the padlock rather than the check mark.
        if (!purchaseManager.isLicensed()) {
            disableButton(buttonLightBlue);
            disableButton(buttonLightGreen);
            disableButton(buttonLightPink);
            disableButton(buttonLightPurple);
            disableButton(buttonLightRed);
            disableButton(buttonLightWhite);
            disableButton(buttonLightYellow);
            disableButton(buttonDarkBlue);
            disableButton(buttonDarkGreen);
            disableButton(buttonDarkPink);
            disableButton(buttonDarkPurple);
            disableButton(buttonDarkRed);
            disableButton(buttonDarkYellow);
        }

        // The staggered durations of 500, 750 and 1000 ms, combined with different zoom
        // directions, make the swatches appear in waves rather than all at once.
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonLightBlack);
        YoYo.with(Techniques.ZoomInLeft).duration(750).playOn(buttonLightPurple);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonLightPink);
        YoYo.with(Techniques.ZoomInRight).duration(500).playOn(buttonLightYellow);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonLightBlue);
        YoYo.with(Techniques.ZoomIn).duration(1000).playOn(buttonLightWhite);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonLightGreen);
        YoYo.with(Techniques.ZoomInDown).duration(750).playOn(buttonLightRed);
        YoYo.with(Techniques.ZoomInLeft).duration(1000).playOn(buttonDarkBlack);
        YoYo.with(Techniques.ZoomInLeft).duration(500).playOn(buttonDarkPurple);
        YoYo.with(Techniques.ZoomInRight).duration(750).playOn(buttonDarkPink);
        YoYo.with(Techniques.ZoomInRight).duration(1000).playOn(buttonDarkYellow);
        YoYo.with(Techniques.ZoomIn).duration(500).playOn(buttonDarkBlue);
        YoYo.with(Techniques.ZoomIn).duration(750).playOn(buttonDarkWhite);
        YoYo.with(Techniques.ZoomInDown).duration(1000).playOn(buttonDarkGreen);
        YoYo.with(Techniques.ZoomInDown).duration(500).playOn(buttonDarkRed);

    }

    /**
     * Finds style theme in use in the application and select it as the current color theme
     */
    private void getTheme() {
        // Reads "color_app", with light_black when the key is absent, and puts the check drawable
        // on the matching swatch. The tint is black for light_pink, light_white, light_yellow,
        // dark_white and dark_yellow, and white for the other eleven. A stored name not in this
        // list marks no swatch.
        String styleTheme = preferences.getString("color_app", "light_black");
        if (styleTheme.equals("light_black")) {
            updateImageButton(buttonLightBlack, Color.WHITE);
        }
        if (styleTheme.equals("light_blue")) {
            updateImageButton(buttonLightBlue, Color.WHITE);
        }
        if (styleTheme.equals("light_green")) {
            updateImageButton(buttonLightGreen, Color.WHITE);
        }
        if (styleTheme.equals("light_pink")) {
            updateImageButton(buttonLightPink, Color.BLACK);
        }
        if (styleTheme.equals("light_purple")) {
            updateImageButton(buttonLightPurple, Color.WHITE);
        }
        if (styleTheme.equals("light_red")) {
            updateImageButton(buttonLightRed, Color.WHITE);
        }
        if (styleTheme.equals("light_white")) {
            updateImageButton(buttonLightWhite, Color.BLACK);
        }
        if (styleTheme.equals("light_yellow")) {
            updateImageButton(buttonLightYellow, Color.BLACK);
        }
        if (styleTheme.equals("dark_black")) {
            updateImageButton(buttonDarkBlack, Color.WHITE);
        }
        if (styleTheme.equals("dark_blue")) {
            updateImageButton(buttonDarkBlue, Color.WHITE);
        }
        if (styleTheme.equals("dark_green")) {
            updateImageButton(buttonDarkGreen, Color.WHITE);
        }
        if (styleTheme.equals("dark_pink")) {
            updateImageButton(buttonDarkPink, Color.WHITE);
        }
        if (styleTheme.equals("dark_purple")) {
            updateImageButton(buttonDarkPurple, Color.WHITE);
        }
        if (styleTheme.equals("dark_red")) {
            updateImageButton(buttonDarkRed, Color.WHITE);
        }
        if (styleTheme.equals("dark_white")) {
            updateImageButton(buttonDarkWhite, Color.BLACK);
        }
        if (styleTheme.equals("dark_yellow")) {
            updateImageButton(buttonDarkYellow, Color.BLACK);
        }
    }

    /**
     * Set the default background image for view and selected theme's color
     *
     * @param imageButton ImageButton: The button to which it is to be applied
     * @param image_color Int: Color of the image to draw
     */
    private void updateImageButton(ImageButton imageButton, int image_color) {
        // SRC_ATOP colours only the drawable's non-transparent pixels, so the check shape takes
        // image_color while its transparent areas stay clear over the swatch background.
        imageButton.setImageResource(R.drawable.ok);
        imageButton.setColorFilter(image_color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Disable the button when the theme is not available in the free version
     *
     * @param button The button to disable
     */
    private void disableButton(ImageButton button) {
        // Replaces the swatch image with a padlock and makes the button unclickable, so its theme
        // listener never fires.
        button.setImageResource(R.drawable.simple_padlock);
        button.setClickable(false);
    }

    /**
     * Load the theme for the application and updates the layout and widgets to a new color theme
     *
     * @param styleTheme name of the color theme to be applied
     */
    private void setTheme(String styleTheme) {
        // Notifies the host first, then re-styles this fragment's main layout and list with the
        // new theme, so the settings screen matches without being recreated. It also sets
        // "set_analytic_color" to true and reports theme.color to analytics under "application",
        // which requires onResume to have created analytics.
        listenerTheme.updateTheme(styleTheme);
        theme.setNewTheme(styleTheme);
        theme.setLayoutMain(R.id.layoutMain);
        recyclerView = theme.setRecyclerView(R.id.recyclerView);
        preferences.edit().putBoolean("set_analytic_color", true).apply();
        analytics.setTracker(theme.color, "application");
    }

    /**
     * Muestra un diálogo para activar las notificaciones y elegir su hora.
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void showDialogNotifications() {
        // Loads the state into fields. When no value is stored, notifications are enabled and the
        // time is 20:30. The colour of the hour and minute digits shows the on/off state: the
        // edit-text colour when enabled and the plain text colour when disabled.
        isNotificationEnabled = preferences.getBoolean("notifications_enabled", true);
        notificationHours = preferences.getInt("notification_hours", 20);
        notificationMinutes = preferences.getInt("notification_minutes", 30);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_notifications, true);
        LinearLayout layoutHoras = dialog.findViewById(R.id.layoutHours);
        LinearLayout layoutMinutes = dialog.findViewById(R.id.layoutMinutes);
        layoutHoras.setBackgroundResource(theme.getRowBackgroundResource());
        layoutMinutes.setBackgroundResource(theme.getRowBackgroundResource());
        Switch aSwitch = customDialog.setSwitchTitleDialog(R.id.switchOnOff);
        ImageView imageHoursUp = customDialog.setImageDialog(R.id.imageHoursUp);
        ImageView imageHoursDown = customDialog.setImageDialog(R.id.imageHoursDown);
        ImageView imageMinutesUp = customDialog.setImageDialog(R.id.imageMinutesUp);
        ImageView imageMinutesDown = customDialog.setImageDialog(R.id.imageMinutesDown);
        customDialog.setTextDialog(R.id.textPoints);
        customDialog.setTextDialog(R.id.textHrs);
        TextView textHours = customDialog.setTextDialog(R.id.textHours);
        TextView textMinutes = customDialog.setTextDialog(R.id.textMinutes);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        int editTextColor = theme.getEditTextColor();
        int textColor = theme.getTextColor();

        if (isNotificationEnabled) {
            textHours.setTextColor(editTextColor);
            textMinutes.setTextColor(editTextColor);
        } else {
            textHours.setTextColor(textColor);
            textMinutes.setTextColor(textColor);
        }

        aSwitch.setChecked(isNotificationEnabled);
        textHours.setText(functions.doubleDigit(notificationHours));
        textMinutes.setText(functions.doubleDigit(notificationMinutes));
        // Delegates to the static onNotificationToggled and passes this fragment, so the toggle
        // updates isNotificationEnabled as well as the digit colours.
        aSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onNotificationToggled(this, textHours, editTextColor, textMinutes, textColor, buttonView, isChecked));

        // The arrows wrap around instead of stopping at the limits. Up from 23 gives 0 and down
        // from 0 gives 23. Minutes wrap the same way between 59 and 0. Each change redraws its
        // digits through doubleDigit.
        imageHoursUp.setOnClickListener(v -> {
            notificationHours = notificationHours >= 23 ? 0 : notificationHours + 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        imageHoursDown.setOnClickListener(v -> {
            notificationHours = notificationHours <= 0 ? 23 : notificationHours - 1;
            textHours.setText(functions.doubleDigit(notificationHours));
        });

        imageMinutesUp.setOnClickListener(v -> {
            notificationMinutes = notificationMinutes >= 59 ? 0 : notificationMinutes + 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        imageMinutesDown.setOnClickListener(v -> {
            notificationMinutes = notificationMinutes <= 0 ? 59 : notificationMinutes - 1;
            textMinutes.setText(functions.doubleDigit(notificationMinutes));
        });

        // Save persists the working values and dismisses the dialog. Close discards the changes,
        // because only the fields were modified.
        buttonSave.setOnClickListener(v -> {
            saveNotification();
            dialog.dismiss();
        });
        buttonClose.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Stores whether notifications are enabled and colors the hour and minute texts accordingly.
     *
     * @param checked true if notifications are enabled and false if not
     */
    public static void onNotificationToggled(FragmentSettings fragment, TextView textHours, int textColorSelected, TextView textMinutes, int textColor, CompoundButton buttonView, boolean checked) {
        fragment.isNotificationEnabled = checked;
        if (checked) {
            textHours.setTextColor(textColorSelected);
            textMinutes.setTextColor(textColorSelected);
        } else {
            textHours.setTextColor(textColor);
            textMinutes.setTextColor(textColor);
        }
    }

    /**
     * Schedules or cancels the notification alarm and saves its settings.
     */
    private void saveNotification() {
        // When enabled, schedules the alarm at the chosen time. When disabled, writes
        // "notifications_enabled" false and cancels the alarm. In both cases save records hour,
        // minute and flag. For example, enabled at 06:05 calls set(6, 5) and then save(6, 5,
        // true).
        AlarmNotification alarmNotification = new AlarmNotification(context, true);
        if (isNotificationEnabled) {
            alarmNotification.set(notificationHours, notificationMinutes);
        } else {
           preferences.edit().putBoolean("notifications_enabled", false).apply();
            alarmNotification.cancel();
        }
        alarmNotification.save(notificationHours, notificationMinutes, isNotificationEnabled);
    }

    /**
     * Muestra un diálogo para elegir dónde se toman en cuenta las transferencias.
     */
    @SuppressLint({"NonConstantResourceId", "UseSwitchCompatOrMaterialCode"})
    private void showDialogTransfers() {
        // Four switches each load a key that defaults to true and write it back on every toggle.
        // The fifth switch in the layout is hidden. Close only dismisses, since the changes are
        // already stored.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_transfers_config, true);
        customDialog.setTextDialog(R.id.textInfo);
        Switch switch1 = customDialog.setSwitchDialog(R.id.switchTransfer01);
        Switch switch2 = customDialog.setSwitchDialog(R.id.switchTransfer02);
        Switch switch3 = customDialog.setSwitchDialog(R.id.switchTransfer03);
        Switch switch4 = customDialog.setSwitchDialog(R.id.switchTransfer04);
        Switch switch5 = customDialog.setSwitchDialog(R.id.switchTransfer05);
        switch5.setVisibility(View.GONE);

        switch1.setChecked(preferences.getBoolean("transfers_reports_by_date", true));
        switch2.setChecked(preferences.getBoolean("transfers_reports_by_category", true));
        switch3.setChecked(preferences.getBoolean("transfers_summaries", true));
        switch4.setChecked(preferences.getBoolean("transfers_budgets", true));

        switch1.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("transfers_reports_by_date", isChecked).apply());
        switch2.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("transfers_reports_by_category", isChecked).apply());
        switch3.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("transfers_summaries", isChecked).apply());
        switch4.setOnCheckedChangeListener((buttonView, isChecked) ->
                preferences.edit().putBoolean("transfers_budgets", isChecked).apply());

        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Show a dialog to set the floating button and the position of the save button
     */
    @SuppressLint("NonConstantResourceId")
    private void showDialogFloatingButton() {
        // Loads both int preferences, each defaulting to 1, and preselects the matching radio
        // buttons and preview image before the listeners are attached. A stored value outside 0 to
        // 2 leaves that group unchecked.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_floating_button, true);
        theme.setTitleDialog(R.id.titleDialog1);
        theme.setTitleDialog(R.id.titleDialog2);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton1);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton2);
        customDialog.setRadioButtonDialog(R.id.radioFloatingButton3);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave1);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave2);
        customDialog.setRadioButtonDialog(R.id.radioButtonSave3);
        ImageView imageFloatingButton = dialog.findViewById(R.id.imageFloatingButton);
        RadioGroup radioGroup1 = dialog.findViewById(R.id.radioFloatingButton);
        RadioGroup radioGroup2 = dialog.findViewById(R.id.radioButtonSave);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        int saveButtonOption = preferences.getInt("floating_button", 1);

        switch (saveButtonOption) {
            case FLOATING_BUTTON_HIDE:
                imageFloatingButton.setImageResource(R.drawable.floating_button_01);
                radioGroup1.check(R.id.radioFloatingButton1);
                break;
            case FLOATING_BUTTON_SIMPLE:
                imageFloatingButton.setImageResource(R.drawable.floating_button_02);
                radioGroup1.check(R.id.radioFloatingButton2);
                break;
            case FLOATING_BUTTON_MENU:
                imageFloatingButton.setImageResource(R.drawable.floating_button_03);
                radioGroup1.check(R.id.radioFloatingButton3);
                break;
        }

        int buttonSaveOptionChecked = preferences.getInt("button_save", 1);

        switch (buttonSaveOptionChecked) {
            case BUTTON_SAVE_TOP:
                radioGroup2.check(R.id.radioButtonSave1);
                break;
            case BUTTON_SAVE_DOWN:
                radioGroup2.check(R.id.radioButtonSave2);
                break;
            case BUTTON_SAVE_BOTH:
                radioGroup2.check(R.id.radioButtonSave3);
                break;
        }

        // Each choice swaps the preview drawable and stores its constant immediately. The host
        // applies the new layout only when Close calls setFloatingButton.
        radioGroup1.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioFloatingButton1:
                    imageFloatingButton.setImageResource(R.drawable.floating_button_01);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_HIDE).apply();
                    break;

                case R.id.radioFloatingButton2:
                    imageFloatingButton.setImageResource(R.drawable.floating_button_02);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_SIMPLE).apply();
                    break;

                case R.id.radioFloatingButton3:
                    imageFloatingButton.setImageResource(R.drawable.floating_button_03);
                    preferences.edit().putInt("floating_button", FLOATING_BUTTON_MENU).apply();
                    break;
            }
        });

        radioGroup2.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.radioButtonSave1:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_TOP).apply();
                    break;
                case R.id.radioButtonSave2:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_DOWN).apply();
                    break;
                case R.id.radioButtonSave3:
                    preferences.edit().putInt("button_save", BUTTON_SAVE_BOTH).apply();
                    break;
            }
        });


        buttonClose.setOnClickListener(v -> {
            listenerFloatingButton.setFloatingButton();
            dialog.dismiss();
        });

    }

    /**
     * Show a dialog asking whether to send a suggestion or to read the FAQ
     */
    private void showDialogReadFAQ() {
        // A yes/no prompt. OK closes it and opens the suggestion form, while Cancel closes it and
        // opens the FAQ. Each dialog is dismissed before the next screen opens.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textView = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textView.setText(R.string.message_question_14);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogSuggestions();
        });

        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            functions.openFAQ();
        });

    }

    /**
     * Show a dialog to give provide the feedback
     */
    private void showDialogSuggestions() {
        // The subject row is hidden and the recipient is fixed to the support address and not
        // editable. Send starts disabled, and after that its enabled state follows the watcher
        // from functions.getWatcher on the body text.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        customDialog.setTextDialog(R.id.textTitle);
        customDialog.setTextDialog(R.id.textSendTo);
        View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        layoutSubject.setVisibility(View.GONE);
        EditText editTextTo = customDialog.setEditDialog(R.id.editSendTo);
        editTextTo.setText(R.string.support_email);
        editTextTo.setEnabled(false);
        EditText editText = dialog.findViewById(R.id.editBody);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        buttonSave.setEnabled(false);
        editText.setTextColor(theme.getTextColor());
        editText.addTextChangedListener(functions.getWatcher(editText, buttonSave));

        buttonSave.setOnClickListener(v -> sendSuggestion(editText, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Show a dialog to give provide the translation
     */
    private void showDialogTranslations() {
        // The spinner is a plain TextView that opens showDialogStrings when tapped. That dialog
        // fills the edit box, which the user then changes into the proposed translation.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        TextView spinner = customDialog.setSpinnerDialog(R.id.spinnerString);
        EditText editText = customDialog.setEditDialog(R.id.editString);
        Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        spinner.setOnClickListener(v ->
                showDialogStrings(editText));
        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editText, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Show a dialog with a list of string for translation suggestion option
     */
    private void showDialogStrings(EditText editText) {
        // Picking an entry stores it in originalString and copies it into the edit box. The user
        // therefore edits starting from the original text, and sendSuggestionTranslation can
        // detect when nothing was changed.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        List<String> list = functions.getListStrings();

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, list));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            originalString = list.get(i);
            editText.setText(originalString);
            dialog.dismiss();
        });

    }

    /**
     * Validates a string to generate the Intent
     *
     * @param string String to validate
     * @param dialog Dialog with options to Send or Cancel
     */
    private void sendSuggestionTranslation(EditText string, Dialog dialog) {
        // Rejects empty text with message_attention_36, and text equal to originalString with
        // message_attention_15. In both cases the dialog stays open. Otherwise it builds the mail
        // body: the language label, a newline, the original in quotes, a newline, an arrow, a
        // newline, and the edited text in quotes. For example, 'Save' followed by 'Guardar'.
        if (string.getText().toString().isEmpty()) {
            customDialog.showDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else {
            if (originalString.equals(string.getText().toString())) {
                customDialog.showDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
            } else {
                String body = context.getString(R.string.language) + "\n"
                                + "'" + originalString + "' "
                                + "\n->\n"
                                + "'" + string.getText().toString() + "'";
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        functions.getAppNameAndVersion() + " translation suggestion");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                // The message/rfc822 type limits the chooser to apps that handle mail. The dialog
                // is dismissed only after the chooser has been started.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
                dialog.dismiss();
            }
        }
    }

    /**
     * Creates an intent to open the default email client and send an email
     *
     * @param editText String added with additional information for support
     * @param dialog   Dialog with options to Send or Cancel
     */
    private void sendSuggestion(EditText editText, Dialog dialog) {
        // Appends a line break, a space and another line break, followed by the device details, to
        // the user's text. The subject is just the app name and version, unlike the translation
        // mail, which adds a fixed suffix.
        String body = editText.getText().toString();
        String string = "\n \n" + functions.getDeviceInfo();
        body += string;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
        dialog.dismiss();
    }

    /**
     * @return a list of languages added to the system according to the values of the strings.xml
     * file
     */
    private List<ModelLanguage> getLanguages() {
        // The default entry, whose code is empty, is always first. The thirteen named languages
        // are sorted by display name, ignoring case, so their order follows the current language.
        // Entries whose code equals the stored "application_language" are then marked. All codes
        // differ, so at most one entry is marked, and a fresh install with no stored value marks
        // the default entry.
        List<ModelLanguage> list = new ArrayList<>(), aList = new ArrayList<>();
        addLanguage(list, "", R.string.language_default);
        addLanguage(aList, "ca", R.string.language_catalan);
        addLanguage(aList, "de", R.string.language_german);
        addLanguage(aList, "en", R.string.language_english);
        addLanguage(aList, "es", R.string.language_spanish);
        addLanguage(aList, "fr", R.string.language_french);
        addLanguage(aList, "in", R.string.language_indonesian);
        addLanguage(aList, "it", R.string.language_italian);
        addLanguage(aList, "ko", R.string.language_korean);
        addLanguage(aList, "pt", R.string.language_portuguese);
        addLanguage(aList, "ro", R.string.language_romanian);
        addLanguage(aList, "ru", R.string.language_russian);
        addLanguage(aList, "uk", R.string.language_ukrainian);
        addLanguage(aList, "zh", R.string.language_chinese);
        Collections.sort(aList, (o1, o2) -> o1.getValue().compareToIgnoreCase(o2.getValue()));
        list.addAll(aList);

        String code = preferences.getString("application_language", "");
        Log.i("LANGUAGE_CODE", "code: " + code);
        for (ModelLanguage language : list) {
            String s = language.getCode();
            if (code.equals(s)) {
                language.setSelected(true);
            }
        }

        return list;
    }

    /**
     * @param list List to store the languages and the code and name of each language
     * @param code String with the code of the language. Example: "ca"
     * @param key  Int to get the string values
     */
    private void addLanguage(List<ModelLanguage> list, String code, int key) {
        // Resolves the display name now, in the current locale, and stores it with the code and
        // resource key. changeLanguage later compares the key, and getLanguages sorts by the name.
        String value = context.getString(key);
        list.add(new ModelLanguage(code, key, value));
    }

    /**
     * Crea la lista de colaboradores y traducciones
     *
     * @return lista con la información
     */
    private List<ModelContribution> getListContributions() {
        // Nine entries: the collaborators text first, followed by eight translation credits, in a
        // fixed order.
        List<ModelContribution> list = new ArrayList<>();
        list.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_01)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
        return list;
    }


    /**
     * Muestra un diálogo para activar o desactivar la contraseña.
     */
    @SuppressLint({"NonConstantResourceId", "UseSwitchCompatOrMaterialCode"})
    private void showDialogPassword() {
        // Loads the stored state and pre-fills both password boxes with the current password, so
        // saving without edits passes the match check. updateSelector then applies the stored
        // enabled state to the widgets. The biometric switch is hidden below API level 23.
        isPasswordEnabled = preferences.getBoolean("password_enabled", false);
        isPasswordBiometric = preferences.getBoolean("password_biometric", false);
        String currentPassword = preferences.getString("password", "");
        String passwordEmail = preferences.getString("password_email", "");
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_password, true);
        customDialog.setTextDialog(R.id.text1);
        customDialog.setTextDialog(R.id.text2);
        customDialog.setTextDialog(R.id.text3);
        customDialog.setTextDialog(R.id.text4);
        LinearLayout layoutSelector = dialog.findViewById(R.id.layoutSelector);
        layoutSelector.setBackgroundResource(theme.getButtonBorderResource());
        TextView textEnabled = theme.setSelector(dialog, R.id.textEnabled);
        TextView textDisabled = theme.setSelector(dialog, R.id.textDisabled);
        EditText editPassword1 = customDialog.setEditDialog(R.id.editPassword1);
        EditText editPassword2 = customDialog.setEditDialog(R.id.editPassword2);
        EditText editEmail = customDialog.setEditDialog(R.id.editEmail);
        Switch switchBiometric = customDialog.setSwitchDialog(R.id.switchBiometric);
        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        editPassword1.setText(currentPassword);
        editPassword2.setText(currentPassword);
        editEmail.setText(passwordEmail);
        switchBiometric.setChecked(isPasswordBiometric);
        updateSelector(isPasswordEnabled, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            switchBiometric.setVisibility(View.GONE);
        }

        // The selector taps only change fields and widgets. Nothing is stored until Save is
        // pressed.
        textEnabled.setOnClickListener(v -> updateSelector(true, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric));
        textDisabled.setOnClickListener(v -> updateSelector(false, textEnabled, textDisabled, editPassword1, editPassword2, editEmail, switchBiometric));
        // The switch first records the new state. authenticateWithBiometric may then reset it to
        // off if the device cannot use biometrics or the password boxes are empty.
        switchBiometric.setOnCheckedChangeListener((buttonView, isChecked) -> {
            isPasswordBiometric = isChecked;
            authenticateWithBiometric(switchBiometric, editPassword1, editPassword2);
        });
        buttonSave.setOnClickListener(v -> savePassword(dialog, editPassword1, editPassword2, editEmail));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());
    }

    /**
     * Save the option selected (enabled or disabled) of the password entry to the application.
     *
     * @param dialog        Dialog to dismiss
     * @param editPassword1 Password to enter
     * @param editPassword2 Password to confirm
     * @param editEmail     Email to send message with password reminder
     */
    private void savePassword(Dialog dialog, EditText editPassword1, EditText editPassword2, EditText editEmail) {
        // When enabled, an empty password or one containing a space shows message_attention_08,
        // and a mismatch shows message_attention_09, leaving the dialog open. Matching input
        // stores all four keys in one editor and confirms with the biometric or plain message. For
        // example, "abc 1" has a space at index 3 and is rejected. When disabled, all four keys
        // are cleared.
        String password = editPassword1.getText().toString();
        int index = password.indexOf(" ");
        if (isPasswordEnabled) {
            if (password.equals("")) {
                customDialog.showDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
            } else if (index > -1) {
                customDialog.showDialog(R.string.message_attention_08, "", R.layout.dialog_attention);
            } else if (password.equals(editPassword2.getText().toString())) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("password_enabled", true);
                editor.putBoolean("password_biometric", isPasswordBiometric);
                editor.putString("password", password);
                editor.putString("password_email", editEmail.getText().toString());
                editor.apply();
                int key = isPasswordBiometric ? R.string.biometric_message_02 : R.string.message_information_03;
                customDialog.showDialog(key, "", R.layout.dialog_information);
                dialog.dismiss();
            } else {
                customDialog.showDialog(R.string.message_attention_09, "", R.layout.dialog_attention);
            }
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("password_enabled", false);
            editor.putBoolean("password_biometric", false);
            editor.putString("password", "");
            editor.putString("password_email", "");
            editor.apply();
            dialog.dismiss();
        }
    }

    /**
     * Permite cambiar al siguiente elemento del Selector desplegado en el diálogo.
     *
     * @param isEnabled    true cambiar la opción a "Activado" o false para "Desactivado"
     * @param textEnabled  TextView correspondiente a la opción "Activado"
     * @param textDisabled TextView correspondiente a la opción "Desactivado"
     * @param editText1    Edittext con la contraseña
     * @param editText2    Edittext para confirmar la contraseña
     * @param editEmail    EditText para correo al cuál se enviará la contraseña
     * @param switchCompat Switch para activar o desactivar reconocimiento biométrico
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void updateSelector(boolean isEnabled, TextView textEnabled, TextView textDisabled, EditText editText1, EditText editText2, EditText editEmail, Switch switchCompat) {
        // Switches the selector between its two states and enables or disables the inputs. Turning
        // it off also empties both password boxes and unchecks the biometric switch. If that
        // switch was on, unchecking it fires its listener with false, which only sets it to false
        // again.
        editText1.setEnabled(isEnabled);
        editText2.setEnabled(isEnabled);
        editEmail.setEnabled(isEnabled);
        int background = theme.getButtonFilledResource();
        int white = context.getResources().getColor(R.color.white);
        int color = theme.getTextColor();
        isPasswordEnabled = isEnabled;
        if (isPasswordEnabled) {
            textEnabled.setBackgroundResource(background);
            textEnabled.setTextColor(white);
            textDisabled.setBackgroundResource(0);
            textDisabled.setTextColor(color);
            editText1.requestFocus();
        } else {
            textEnabled.setBackgroundResource(0);
            textEnabled.setTextColor(color);
            textDisabled.setBackgroundResource(background);
            textDisabled.setTextColor(white);
            editText1.setText("");
            editText2.setText("");
            switchCompat.setChecked(false);
            isPasswordBiometric = false;
        }
    }

    /**
     * Allows authentication to open the program based on the biometrics available on the device
     *
     * @param switchBiometric switch of the biometric option
     * @param editPassword1       text with the password
     * @param editPassword2       text to confirm the password
     */
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void authenticateWithBiometric(Switch switchBiometric, EditText editPassword1, EditText editPassword2) {
        // Validates only when the switch is turned on. Both password boxes must be non-empty,
        // otherwise message biometric_message_01 is shown and the option is cleared.
        // BIOMETRIC_WEAK availability is then checked, and each listed error shows its own toast
        // and clears the option. The final setChecked keeps the switch in line with the field, and
        // unchecking it here fires the listener once more with false.
        if (isPasswordBiometric) {
            if (!editPassword1.getText().toString().isEmpty() && !editPassword2.getText().toString().isEmpty()) {
                BiometricManager biometricManager = BiometricManager.from(context);
                switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        isPasswordBiometric = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                        functions.toast(R.string.biometric_error_01);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                        functions.toast(R.string.biometric_error_03);
                        isPasswordBiometric = false;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        functions.toast(R.string.biometric_error_02);
                        isPasswordBiometric = false;
                        break;
                }
            } else {
                functions.toast(R.string.biometric_message_01);
                isPasswordBiometric = false;
            }
        }
        switchBiometric.setChecked(isPasswordBiometric);
    }

    /**
     * Implemented by the host activity and called from the floating-button dialog's Close button,
     * so the host can apply the stored "floating_button" and "button_save" values.
     */
    public interface OnFloatingButtonListener {
        void setFloatingButton();
    }

    /**
     * Implemented by the host activity. setTheme calls it with the chosen theme name before
     * re-styling this fragment.
     */
    public interface OnChangeThemeListener {
        void updateTheme(String styleTheme);
    }

}
