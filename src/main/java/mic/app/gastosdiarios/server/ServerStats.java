/*
 * Reports usage events to a remote stats endpoint: insertStat, click and cancel each post the same
 * device and locale JSON to a different server function. Each call builds the URL from the stored
 * server address and fills a fresh JSON object from the app version, the language string, the
 * stored country and city and the device build fields. It then queues a Volley POST on the
 * application's shared queue. Responses and errors are only logged, so callers get no result back
 * and a failed request goes unnoticed by them.
 */
package mic.app.gastosdiarios.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.Functions;

public class ServerStats {

    //calls
    private static final String FUNC_INSERT_STAT = "insert_stat_ios";
    /**
     * Server function names go into the apicall query parameter and also label the log lines of
     * each request.
     */
    private static final String FUNC_CLICK = "click_stat_ios";
    private static final String FUNC_CANCEL = "cancel_stat_ios";
    //tags
    private static final String TAG = "SERVER_STATS";

    private final Context context;
    private final Functions functions;
    private final SharedPreferences preferences;

    public ServerStats(Context context) {
        this.context = context;
        this.functions = new Functions(context);
        // Read once here; the stored country, city and server address are looked up again on each
        // request, so later changes to them are picked up.
        this.preferences = functions.getSharedPreferences();
    }

    public void insertStat() {
        send(FUNC_INSERT_STAT);
    }

    public void click() {
        send(FUNC_CLICK);
    }

    public void cancel() {
        send(FUNC_CANCEL);
    }

    /**
     * Builds the URL and body on every call, so each request carries current preference values;
     * the function name is also passed to the queue with the request.
     */
    private void send(String function) {
        String url = getUrlServer(function);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getStatObject(),
                response -> Log.i(TAG, function + "(): " + response.toString()),
                error -> VolleyLog.d(TAG, function + "(): " + error.getMessage()));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, function);
    }

    /**
     * A JSONException stops filling at the failing key, so the object returned may hold only the
     * keys put before it; it is never null.
     */
    private JSONObject getStatObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", "V3");
            json.put("version_v3", functions.getAppVersion());
            json.put("language", context.getString(R.string.language));
            // Missing country or city preferences are sent as empty strings rather than omitted.
            json.put("country_code", preferences.getString("user_country_code", ""));
            json.put("city", preferences.getString("user_city", ""));
            json.put("device_name", Build.DEVICE);
            json.put("device_model", Build.MODEL);
            json.put("device_os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get json stat: " + e.getMessage());
        }
        return json;
    }

    // Same server address (pref "server_url") as ServerApi.getUrlServer(), which keeps it private.
    private String getUrlServer(String function) {
        // Plain concatenation: the stored base must already end with a path separator, since none
        // is added. For click() the result is that base followed by
        // "dbAPI.php?apicall=click_stat_ios".
        return preferences.getString("server_url", ServerApi.SERVER_URL) + "dbAPI.php" + "?apicall=" + function;
    }

}
