// Stand-in for Google Sign-In's sign-in screen (not served here): the user types an e-mail address.
// OK records it as the last signed-in account and returns it with RESULT_OK; Cancel or back
// returns RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {
    static final String EMAIL = "email";

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("stand_in_google_sign_in", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        TextView textLabel = new TextView(this);
        textLabel.setText("E-mail address");

        EditText editEmail = new EditText(this);
        editEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editEmail.setSingleLine(true);
        editEmail.setText(getPreferences(this).getString(EMAIL, ""));

        Button buttonCancel = new Button(this);
        buttonCancel.setText(android.R.string.cancel);
        buttonCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        Button buttonOk = new Button(this);
        buttonOk.setText(android.R.string.ok);
        buttonOk.setOnClickListener(v -> {
            // Any address that matches the e-mail pattern is taken as signed in, with no password
            // and no check that a Google account exists, unlike Google Sign-In, which only returns
            // an account the user has authenticated.
            String email = editEmail.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                editEmail.setError("Enter an e-mail address");
                return;
            }
            getPreferences(this).edit().putString(EMAIL, email).apply();
            setResult(RESULT_OK, new Intent().putExtra(EMAIL, email));
            finish();
        });

        LinearLayout layoutButtons = new LinearLayout(this);
        layoutButtons.addView(buttonCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layoutButtons.addView(buttonOk, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(textLabel);
        layout.addView(editEmail);
        layout.addView(layoutButtons);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }
}
