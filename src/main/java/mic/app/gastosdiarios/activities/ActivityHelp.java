/*
 * Help screen: sets up a themed toolbar whose navigation icon goes back, then places a
 * FragmentHelp in frameContainer. Back from the key, the toolbar or the system ends with a
 * right-slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.fragments.FragmentHelp;
import mic.app.gastosdiarios.utils.Theme;

public class ActivityHelp extends AppCompatActivity {

	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		View view = findViewById(android.R.id.content);
		Theme theme = new Theme(this, view);
		Toolbar toolbar = theme.setToolbar(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle(R.string.title_help);
		toolbar.setNavigationIcon(theme.getNavigationDrawable());
		toolbar.setNavigationOnClickListener(view1 -> onBackPressed());
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		// replace swaps out any fragment already in the container, and commitAllowingStateLoss
		// commits without throwing if state has already been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.frameContainer,
                       new FragmentHelp()).commitAllowingStateLoss();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Routes back to onBackPressed for the transition, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}

		return false;
	}

}
