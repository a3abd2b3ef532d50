/*
 * Each construction sends one GET request through the app's shared Volley queue and reports the
 * outcome once through OnFinished. On success the rate for toIso is passed as text made by
 * String.valueOf. On a network error, or an answer without "rates" or without toIso, it passes
 * false and "0".
 */
package mic.app.gastosdiarios.utils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios.AppController;

import org.json.JSONException;

/**
 * Asks the exchange-rate service how much 1 fromIso is worth in toIso.
 * The service's base address is the pref "exchange_rate_url"; the request is base + fromIso
 * and the answer is {"result":"success","base_code":"USD","rates":{"EUR":0.92,...}}.
 */
public class RequestExchangeRate {

    private final static String TAG = "REQUEST_EXCHANGE_RATE";
    public final static String DEFAULT_URL = "https://open.er-api.com/v6/latest/";

    public interface OnFinished {
        void onFinish(boolean success, String rate);
    }

    public RequestExchangeRate(String fromIso, String toIso, OnFinished finished) {
        Log.i(TAG, "RequestExchangeRate(): " + fromIso + " -> " + toIso);

        // Any stored address, such as the tests' local stub, replaces DEFAULT_URL. The code of the
        // base currency is appended with no separator.
        String URL = new Functions(AppController.getInstance()).getSharedPreferences()
                .getString("exchange_rate_url", DEFAULT_URL) + fromIso;

        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(Request.Method.GET, URL, null,

                response -> {
                    Log.i(TAG, "response: " + response.toString());

                    try {
                        // getJSONObject and getDouble throw JSONException when the key is absent.
                        // For example, rates {"EUR":0.5} with toIso "EUR" give "0.5", while a
                        // missing "GEL" ends in the catch.
                        double rate = response.getJSONObject("rates").getDouble(toIso);
                        Log.i(TAG, "rate: " + rate);
                        finished.onFinish(true, String.valueOf(rate));

                    } catch (JSONException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                        // Failure still passes "0", so a caller can parse the string in every
                        // case.
                        finished.onFinish(false, "0");
                    }
                },

                error -> {
                    VolleyLog.d(TAG, "error: " + error.getMessage());
                    finished.onFinish(false, "0");
                });

        // Queued under TAG; the answer arrives later through the listeners above.
        AppController.getInstance().addToRequestQueue(jsonRequest, TAG);
    }

}
