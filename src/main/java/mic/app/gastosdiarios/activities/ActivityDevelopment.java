/*
 * Themed container screen that shows FragmentDevelopment below a toolbar carrying the contact
 * title string and a navigation arrow. The arrow and the hardware back key both go through
 * onBackPressed, which ends with a slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentDevelopment;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityDevelopment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_development);

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setTitle(R.string.title_contact);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        // Runs on every onCreate, so a re-created activity replaces any restored fragment in the
        // container with a new FragmentDevelopment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentDevelopment()).commitAllowingStateLoss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key takes the same path as the toolbar arrow, so the transition plays either
        // way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }

        return false;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // Applied after super.onBackPressed, so it sets the animation for the closing screen.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);

    }

}
