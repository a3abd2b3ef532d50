/*
 * Entry screen that can first ask for the app password or a biometric check, then chooses the next
 * screen. An old "movimientos" table sends the user to the table update screen. Otherwise empty
 * tables are seeded, and two completion flags decide whether the week update, the date index
 * update or the main screen comes next. Those flags are stored as "true" strings in the database
 * preferences table, not in SharedPreferences. Every route goes through open, which finishes this
 * activity.
 */
package mic.app.gastosdiarios.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.server.ServerApi;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivitySplash extends AppCompatActivity {

    private static final int NEW_RECORD = 0;
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    private static final String KEY_WEEK = "week_is_updated";
    private static final String KEY_DATE_IDX = "date_idx_is_updated";

    private Database database;
    private Functions functions;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new Database(this);
        functions = new Functions(this);
        preferences = functions.getSharedPreferences();

        // With no password set, no layout is loaded here and the user goes straight on.
        if (preferences.getBoolean("password_enabled", false)) {
            showPassword();
        } else {
            startNextActivity();
        }
    }

    // Asks for the password (or the fingerprint) before opening the application
    private void showPassword() {
        setContentView(R.layout.activity_password);
        Theme theme = new Theme(this, findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.textAppName);
        theme.setTextView(R.id.textMessage);
        EditText editPassword = theme.setEditText(R.id.editPassword);
        Button buttonOk = theme.setButton(R.id.buttonOk);
        TextView textForgot = theme.setTextAccent(R.id.textForgot);

        buttonOk.setOnClickListener(v -> {
            // The typed text must equal the stored "password" preference, read with an empty
            // default. A wrong entry shakes the field for SHAKE_ANIMATION_DELAY milliseconds,
            // shows a toast and leaves the screen open for another try.
            if (editPassword.getText().toString().equals(preferences.getString("password", ""))) {
                startNextActivity();
            } else {
                YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(editPassword);
                functions.toast(R.string.password_wrong);
            }
        });
        textForgot.setOnClickListener(v -> {
            // The forgotten-password link opens ServerApi with the SEND_EMAIL_PASSWORD action and
            // leaves this screen in place underneath.
            Intent intent = new Intent(this, ServerApi.class);
            intent.putExtra("server_action", ServerApi.SEND_EMAIL_PASSWORD);
            startActivity(intent);
        });

        int authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK;
        // The prompt appears only when biometric login is enabled and the device supports at least
        // weak biometrics. Only success is handled, so cancelling, the negative button or an error
        // leaves the password form in place.
        if (preferences.getBoolean("password_biometric", false)
                && BiometricManager.from(this).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS) {
            BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                            startNextActivity();
                        }
                    });
            biometricPrompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.app_name))
                    .setNegativeButtonText(getString(R.string.dialog_password))
                    .setAllowedAuthenticators(authenticators)
                    .build());
        }
    }

    private void startNextActivity() {
        // This check comes before seeding default data, so an old-format database goes to the
        // update screen unchanged.
        if (database.isTableExists("movimientos")) {
            open(ActivityUpdateTables.class);
            return;
        }
        createDefaultData();
        if (database.isTableEmpty(Database.TABLE_MOVEMENTS)) {
            // Without movements there are no weeks or date indexes to repair
            setDone(KEY_WEEK);
            setDone(KEY_DATE_IDX);
        }
        // "first_open" defaults to true, so a fresh install goes to the welcome screen whatever
        // the flags say. The welcome screen takes priority over the week update, which takes
        // priority over the date index update.
        if (preferences.getBoolean("first_open", true)) {
            open(ActivityWelcome.class);
        } else if (!"true".equals(getPreference(KEY_WEEK))) {
            open(ActivityUpdateTables.class);
        } else if (!"true".equals(getPreference(KEY_DATE_IDX))) {
            // Nothing else writes this key as done
            setDone(KEY_DATE_IDX);
            open(ActivityUpdateDateIdx.class);
        } else {
            open(ActivityMain.class);
        }
    }

    /**
     * Each table is filled only when empty, so this runs on every start without adding duplicate
     * data. The categories receive the cash string.
     */
    private void createDefaultData() {
        if (database.isTableEmpty(Database.TABLE_CURRENCIES)) {
            database.createCurrencies();
        }
        if (database.isTableEmpty(Database.TABLE_ACCOUNTS)) {
            database.createAccounts(false);
        }
        if (database.isTableEmpty(Database.TABLE_CATEGORIES)) {
            database.createCategories(getString(R.string.cash));
        }
        if (database.isTableEmpty(Database.TABLE_CARDVIEWS)) {
            database.createCardviews();
        }
    }

    /**
     * Inserts a row when the key has none and updates the existing row otherwise, so repeated
     * calls update rather than insert again.
     */
    private void setDone(String key) {
        if (getPreference(key) == null) {
            database.writePreference(NEW_RECORD, key, "true");
        } else {
            database.update(Database.TABLE_PREFERENCES, Database.FIELD_VALUE, "true", "key='" + key + "'");
        }
    }

    private String getPreference(String key) {
        // Reads the value column of the first matching row, or returns null when there is none.
        // The cursor is closed before returning in both cases.
        Cursor cursor = database.getCursor("SELECT * FROM table_preferences WHERE key = '" + key + "'");
        String value = cursor.moveToFirst() ? database.getString(cursor, "value") : null;
        cursor.close();
        return value;
    }

    private void open(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        // Every target screen receives the "start_activity_main" extra. finish removes the splash,
        // so the back key does not return to it.
        intent.putExtra("start_activity_main", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

}
