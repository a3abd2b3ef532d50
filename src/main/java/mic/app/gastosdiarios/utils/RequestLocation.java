/*
 * Looks up the device's city, country and country code from its public IP with a single GET
 * request, choosing the service and its JSON key names by Android version. The work starts in the
 * constructor, which queues the request at once. OnFinished is called from either the response
 * handler or the error handler, with false and empty strings on failure.
 */
package mic.app.gastosdiarios.utils;

import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLocation {

    private final static String TAG = "REQUEST_LOCATION";

    private String key_city = "city";
    private String key_country = "country";
    private String key_code = "countryCode";

    public interface OnFinished {
        void onFinish(boolean success, String city, String country, String code);
    }

    public RequestLocation(OnFinished finished) {
        Log.i(TAG, "RequestLocation()");

        String URL = "http://ip-api.com/json";
        // Android P and later use an HTTPS service whose keys are snake_case. Older versions keep
        // the plain HTTP service and the camelCase keys set in the field initializers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            key_city = "city";
            key_country = "country_name";
            key_code = "country_code";

            URL = "https://freegeoip.app/json/";
        }

        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(Request.Method.GET, URL, null,

                response -> {
                    Log.i(TAG, "response: " + response.toString());

                    try {
                        // A missing key throws JSONException and is reported as a failure, never
                        // as a partial result.
                        JSONObject jsonObject = new JSONObject(response.toString());
                        String city = jsonObject.getString(key_city);
                        String country = jsonObject.getString(key_country);
                        String code = jsonObject.getString(key_code);

                        Log.i(TAG, "city: " + city + ", country: " + country + ", code: " + code);
                        finished.onFinish(true, city, country, code);

                    } catch (JSONException e) {
                        Log.e(TAG, "error: " + e.getMessage());
                        finished.onFinish(false, "", "", "");
                    }
                },

                error -> {
                    VolleyLog.d(TAG, "error: " + error.getMessage());
                    finished.onFinish(false, "", "", "");
                });

        AppController.getInstance().addToRequestQueue(jsonRequest, TAG);
    }

}
