/*
 * Screen that hosts FragmentCurrencyFormat in its frame container, below a themed toolbar with a
 * back arrow and an add button. The add button has no action of its own and forwards each press to
 * the OnAddCurrencyListener passed to setAddListener. The toolbar arrow and the back key both lead
 * to onBackPressed, which plays a slide-out transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentCurrencyFormat;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityCurrencyFormat extends AppCompatActivity {

    /**
     * Callback that receives each press of the add button.
     */
    public interface OnAddCurrencyListener {
        void add();
    }

    /**
     * Stays null until setAddListener is called; the add button's handler calls it without
     * checking.
     */
    public ActivityCurrencyFormat.OnAddCurrencyListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_currency_format);

        Theme theme = new Theme(this, findViewById(android.R.id.content));

        theme.setLayoutMain(R.id.layoutMain);

        Toolbar toolbar = theme.setToolbar(R.id.toolbar);

        setSupportActionBar(toolbar);

        toolbar.setTitle(R.string.dialog_currency_format);
        toolbar.setNavigationIcon(theme.getNavigationDrawable());
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayShowCustomEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        ImageButton actionButtonAdd = theme.setActionButton(R.id.actionButtonAdd);

        // The field is read on each click, so a listener set after onCreate still takes effect.
        actionButtonAdd.setOnClickListener(view -> listener.add());

        // replace clears the container first. commitAllowingStateLoss commits even after state has
        // been saved, and accepts that this transaction may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer, new FragmentCurrencyFormat()).commitAllowingStateLoss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Sends the back key through onBackPressed so the transition also plays for it.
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

    public void setAddListener(ActivityCurrencyFormat.OnAddCurrencyListener listener) {
        this.listener = listener;
    }

}
