/*
 * Starts Dropbox OAuth sign-in as soon as the activity is created, and on the next resume (when
 * the user comes back from the sign-in flow) reads the token the SDK returns. It saves the token
 * and the linked flags in the app's shared preferences, where DropboxV2 reads them. It then shows
 * a result message and closes itself after a successful link unless "dropbox_show_message" is set.
 * A static reference to the running instance lets DropboxV2.close finish this screen from outside.
 */
package mic.app.gastosdiarios.dropbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.Theme;

@SuppressLint("StaticFieldLeak")
public class ActivityDropboxLogin extends AppCompatActivity {
    private static final String TAG = "DROPBOX_V2";
    private static final String ACCESS_TOKEN = "ACCESS_KEY";
    private SharedPreferences preferences;
    private TextView textMessage;
    /**
     * Last created instance, handed out by getInstance so DropboxV2.close can finish this screen.
     */
    private static Activity activityLogin;
    private boolean isFirstOpen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropbox_login);
        Log.i(TAG, "Request Dropbox permission.");

        activityLogin = this;
        preferences = new Functions(this).getSharedPreferences();
        Theme theme = new Theme(this, getWindow().getDecorView().findViewById(android.R.id.content));
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTitleDialog(R.id.textTitle);
        textMessage = theme.setTextView(R.id.textMessage);

        theme.setButton(R.id.buttonClose).setOnClickListener(view -> finish());

        // Hands control to the Dropbox sign-in flow; this activity is resumed when the user
        // returns from it.
        Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume happens before the OAuth flow returns.
        if(isFirstOpen) {
            isFirstOpen = false;
        } else {
            getAccessToken();
        }
    }

    /**
     * A null token is treated as "not linked": the flags are reset and an error message is shown
     * instead of closing.
     */
    private void getAccessToken() {
        String accessToken = Auth.getOAuth2Token();
        // Stored even when null; SharedPreferences treats a null string as a removal, so
        // DropboxV2.isLogged then reports false.
        preferences.edit().putString(ACCESS_TOKEN, accessToken).apply();
        Log.i(TAG, "getAccessToken(): " + (accessToken != null));

        if (accessToken != null) {
            preferences.edit().putInt("dropbox", 1).apply();
            preferences.edit().putBoolean("dropbox_continue", true).apply();
            textMessage.setText(R.string.message_drive_01);

            // DropboxV2.startActivityLogin stores this flag as false, so sign-ins started from
            // there close the screen right after linking.
            if(!preferences.getBoolean("dropbox_show_message", false)) {
                finish();
            }
        } else {
            preferences.edit().putInt("dropbox", 0).apply();
            preferences.edit().putBoolean("dropbox_continue", false).apply();
            textMessage.setText(R.string.message_dropbox_03);
        }
    }

    public static Activity getInstance() {
        return activityLogin;
    }
}
