/*
 * Shows the last intro page, whose animated start button finishes onboarding. A tap swaps the
 * button for a rotating wait image and saves the onboarding flags at once. One second later it
 * calls AlarmNotification.set with 20 and 30, then opens ActivityMain and finishes the hosting
 * activity. The button animation is started in onResume and stopped in onPause.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.utils.AlarmNotification;

public class FragmentIntro03 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";

    private Activity activity;
    private Context context;
    private Animation animationWait;
    private AnimationDrawable animationPush;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host is an Activity. Any other host context throws
        // ClassCastException here.
        activity = (Activity)context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(R.layout.fragment_intro_03, container, false);

        // Loaded in onCreateView, and onResume runs after it, so the start call there never sees a
        // null drawable.
        animationPush = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animation_start_button);
        animationWait = AnimationUtils.loadAnimation(context, R.anim.rotate);

        ImageView imageButton = view.findViewById(R.id.imageButton);
        imageButton.setImageDrawable(animationPush);

        imageButton.setOnClickListener(v -> {

            // Replacing the animated drawable with a static image, then rotating the view, gives
            // the waiting look while the delayed step runs.
            imageButton.setImageResource(R.drawable.wait_button);
            imageButton.startAnimation(animationWait);

            // Flags are saved before the delay, so they persist even if opening the main activity
            // fails later.
            savePreferences();

            Handler handler = new Handler(Looper.getMainLooper());
            // The task is posted on the main looper after 1000 ms, which leaves time for the wait
            // animation to play.
            handler.postDelayed(() -> {
                AlarmNotification alarmNotification = new AlarmNotification(context, false);
                alarmNotification.set(20, 30);
                try {
                    startActivityMain();
                } catch (IllegalStateException exception) {
                    Log.e(TAG, "error: " + exception.getMessage());
                }

            }, 1000);

        });

        return view;
    }

    private void savePreferences() {
        // Two separate edits, each applied on its own: first_open becomes false and
        // tour_add_expense becomes true.
        SharedPreferences sharedPreferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("first_open", false).apply();
        sharedPreferences.edit().putBoolean("tour_add_expense", true).apply();
    }

    private void startActivityMain() {
        Intent intent = new Intent(activity, ActivityMain.class);
        // CLEAR_TOP together with finish() takes the intro activity out of the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        animationPush.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        animationPush.stop();
    }

}
