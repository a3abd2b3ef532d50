/*
 * Shows a promotion screen with a store button, a back arrow and a checkbox, and reports to
 * ServerStats along the way. insertStat is called on each creation, and click is called just
 * before the store link is opened. Each change of the checkbox is saved at once as
 * "cancel_ios_ad". onBackPressed reads that flag and calls server.cancel when it is set. If no
 * installed app can open the link, a toast is shown instead.
 */
package mic.app.gastosdiarios.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.server.ServerStats;
import mic.app.gastosdiarios.utils.Functions;

public class ActivityAdIOS extends AppCompatActivity {

    private static final String TAG = "IOS_ADD_ACTIVITY";

    private SharedPreferences preferences;

    private ServerStats server;

    @Override
    protected void onCreate(Bundle bundleInstance) {

        super.onCreate(bundleInstance);

        setContentView(R.layout.activity_ad_ios);

        Functions functions = new Functions(this);

        preferences = functions.getSharedPreferences();

        server = new ServerStats(this);

        ImageView imageBack = findViewById(R.id.imageBack);
        Button buttonAppStore = findViewById(R.id.buttonAppStore);
        CheckBox checkCancelAd = findViewById(R.id.checkCancelAd);

        // Runs on every onCreate, so a re-created activity calls it again.
        server.insertStat();

        buttonAppStore.setOnClickListener(view -> openLink());

        imageBack.setOnClickListener(view -> onBackPressed());
        // Saved on each toggle rather than on exit; only the value present when onBackPressed runs
        // decides whether cancel is called.
        checkCancelAd.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean("cancel_ios_ad", isChecked).apply());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sends the hardware back key through onBackPressed, so the flag check and the exit
        // animation also run for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();

        }

        return false;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The SetAnalytics instance is created for its constructor's work and is not kept.
        new SetAnalytics(this);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Defaults to false, so cancel is only called after the user has ticked the checkbox.
        if (preferences.getBoolean("cancel_ios_ad", false)) {
            server.cancel();
        }

        overridePendingTransition(R.anim.right_in, R.anim.right_out);

    }

    private void openLink() {

        try {

            // Called before the intent starts, so it still runs when no app can handle the link.
            server.click();

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.apple.com/us/app/daily-expenses-finance/id1414523287"));
            startActivity(intent);

        } catch (ActivityNotFoundException e) {

            // ActivityNotFoundException means no installed app handles ACTION_VIEW for this URI;
            // the user sees a message and the error is logged.
            Toast.makeText(this, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.e(TAG,  "error: " + e.getMessage());

        }

    }

}
