/*
 * Lets the user link or unlink the app's Dropbox access and choose which remote folder name is
 * used. Whether the app is linked depends only on whether the "ACCESS_KEY" entry exists in the
 * app's shared preferences. The button either removes that entry or opens the login screen.
 * onResume redraws the status text and button label, so a token saved by the login screen shows as
 * soon as the user returns. Three radio buttons each map a folder constant to a display name and
 * store that name under "dropbox_folder_name" when checked.
 */
package mic.app.gastosdiarios.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.dropbox.ActivityDropboxLogin;
import mic.app.gastosdiarios.dropbox.DropboxV2;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityDropboxSettings extends AppCompatActivity {

    /**
     * Preference key for the saved token. isLinked and unlink both depend on this exact key.
     */
    private static final String ACCESS_TOKEN = "ACCESS_KEY";

    private SharedPreferences preferences;
    private TextView textStatus;
    private Button buttonLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dropbox_settings);

        preferences = new Functions(this).getSharedPreferences();

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        theme.setLayoutMain(R.id.layoutMain);

        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        TextView textTitle = toolbar.findViewById(R.id.textTitle);
        textTitle.setText(R.string.settings_dropbox);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        textStatus = theme.setTextView(R.id.textStatus);
        theme.setTextView(R.id.textFolder);

        buttonLink = theme.setButton(R.id.buttonLink);
        // The label and the action both follow isLinked, so one button both links and unlinks.
        // updateStatus keeps the label matching the current state.
        buttonLink.setOnClickListener(v -> {
            if (isLinked()) {
                unlink();
            } else {
                startActivity(new Intent(this, ActivityDropboxLogin.class));
            }
        });

        // FOLDER_V3 has no case in getFolderName, so it gets the default app name. That name is
        // also the default stored selection, so on a fresh install the V3 radio starts checked.
        setRadioFolder(theme, R.id.radioFolderV3, DropboxV2.FOLDER_V3);
        setRadioFolder(theme, R.id.radioFolderV2, DropboxV2.FOLDER_V2);
        setRadioFolder(theme, R.id.radioFolderIos, DropboxV2.FOLDER_IOS);

    }

    @Override
    protected void onResume() {

        super.onResume();

        updateStatus();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        overridePendingTransition(R.anim.right_in, R.anim.right_out);

    }

    /**
     * Maps a folder constant to the name stored in preferences. Any value other than FOLDER_V2 or
     * FOLDER_IOS, FOLDER_V3 included, returns the app name.
     */
    private String getFolderName(int folder) {
        switch (folder) {
            case DropboxV2.FOLDER_V2:
                return getString(R.string.app_folder_old);
            case DropboxV2.FOLDER_IOS:
                return getString(R.string.dropbox_folder_ios);
            default:
                return getString(R.string.app_name);
        }
    }

    private boolean isLinked() {
        return preferences.getString(ACCESS_TOKEN, null) != null;
    }

    private void setRadioFolder(Theme theme, int radio, int folder) {
        theme.setRadioButtonDialog(radio);
        RadioButton radioButton = findViewById(radio);
        String folderName = getFolderName(folder);
        String selected = preferences.getString("dropbox_folder_name", getString(R.string.app_name));
        // The checked state is set before the listener is attached, so restoring the saved choice
        // does not write it back. Only a later check by the user stores a new name, and unchecking
        // never clears it.
        radioButton.setChecked(folderName.equals(selected));
        radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                preferences.edit().putString("dropbox_folder_name", folderName).apply();
            }
        });
    }

    private void unlink() {
        // isLinked tests only for the token, so removing it unlinks. The "dropbox" int is reset to
        // 0 in the same edit. The screen is then redrawn directly, because no onResume follows.
        preferences.edit().remove(ACCESS_TOKEN).putInt("dropbox", 0).apply();
        updateStatus();
    }

    private void updateStatus() {
        if (isLinked()) {
            textStatus.setText(R.string.dropbox_enabled);
            buttonLink.setText(R.string.dropbox_unlink);
        } else {
            textStatus.setText(R.string.dropbox_disabled);
            buttonLink.setText(R.string.dropbox_link);
        }
    }

}
