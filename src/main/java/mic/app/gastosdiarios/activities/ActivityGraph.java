/*
 * Full-screen chart screen: hides the title bar, briefly shows a half-transparent zoom and drag
 * hint as a toast, then uses a ViewGraphics as the whole content view. Leaving goes through
 * onBackPressed with a right-slide transition.
 */
package mic.app.gastosdiarios.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.graphics.ViewGraphics;

public class ActivityGraph extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.right_in, R.anim.right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before the content view is set, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.zoom_drag_pinch);
		// 127 out of 255 makes the hint about half transparent.
		imageView.setImageAlpha(127);

		Toast toast = new Toast(this);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(imageView);
		toast.show();

		setContentView(new ViewGraphics(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back goes through onBackPressed for the transition, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
		}

		return false;
	}

}
