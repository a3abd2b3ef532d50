/*
 * Talks to a license server: insert, refund and search each POST a small JSON body built from the
 * user's email to a PHP endpoint, and each request goes on the app-wide request queue. The
 * endpoint's base address comes from the "license_url" preference. Insert and search can show a
 * progress dialog while the request runs, and the response or error callback dismisses it. Results
 * reach the caller through OnFinishedListener as a success flag; search also writes the license
 * state into PurchaseManager before calling back. Small helpers absorb JSON parse failures and
 * return false, an empty string or an empty object instead of throwing.
 */
package mic.app.gastosdiarios.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLicense {

    private final static String TAG = "REQUEST_LICENSE";
    /**
     * Default base address, used when the "license_url" preference is not set. getUrl appends the
     * script name and apicall query straight after it, so the base must end with a slash.
     */
    private final static String URL = "https://app-server.example/licenses/"; // pref "license_url"

    private final Context context;
    /**
     * When false, no progress dialog is created and dismissDialogProgress does nothing, so the
     * requests run silently.
     */
    private final boolean show;
    /**
     * Created anew on each showDialogProgress call; stays null while show is false.
     */
    private Dialog dlgProgress;

    public interface OnFinishedListener {
        void finish(boolean success);
    }

    public RequestLicense(Context context, boolean show) {
        this.context = context;
        this.show = show;
    }

    private String getUrl(String function) {
        // A new Functions is built on each call to read the preference. With no preference set,
        // getUrl("search_license") yields the default base followed by
        // "dbFunctions.php?apicall=search_license".
        return new Functions(context).getSharedPreferences().getString("license_url", URL) + "dbFunctions.php?apicall=" + function;
    }

    private void dismissDialogProgress() {
        // The null check covers a dismiss from a callback when no dialog was ever created.
        if (show && dlgProgress != null)
            dlgProgress.dismiss();
    }

    private boolean found(JSONObject json) {
        boolean found;
        try {
            // A missing or non-boolean "found" key counts as not found, so a malformed response
            // reads as no license.
            found = json.getBoolean("found");
        } catch (JSONException e) {
            found = false;
            Log.e(TAG, "found(): ", e);
        }
        return found;
    }

    private JSONObject getInsertParams(String email, String store, String orderId) {
        JSONObject params = new JSONObject();
        Log.i(TAG, "getParams()");
        try {
            params.put("email", email);
            // The protocol version is fixed at "3" here and in getSearchParams, and apk_license is
            // always sent as "0" on insert.
            params.put("version", "3");
            params.put("store", store);
            params.put("order_id", orderId);
            params.put("apk_license", "0");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }
        Log.i(TAG, "json: " + params);
        return params;
    }

    private JSONObject getRecord(JSONObject jsonServer) {
        JSONObject record;
        try {
            // An absent "record" yields an empty object, so the getString calls that follow fall
            // back to empty strings.
            record = jsonServer.getJSONObject("record");
        } catch (JSONException e) {
            record = new JSONObject();
            Log.e(TAG, "getRecord(): ", e);
        }
        return record;
    }

    private JSONObject getSearchParams(String email) {
        JSONObject params = new JSONObject();
        Log.i(TAG, "getParams()");
        try {
            params.put("email", email);
            params.put("version", "3");
        } catch (JSONException e) {
            Log.e(TAG, "Failed to get params: " + e.getMessage());
        }
        Log.i(TAG, "json: " + params);
        return params;
    }

    private String getString(String key, JSONObject jsonRecord) {
        String str;
        try {
            str = jsonRecord.getString(key);
        } catch (JSONException e) {
            // A missing key comes back as "". updateLicense stores that as the order id and treats
            // it as an apk flag other than "1".
            str = "";
            Log.e(TAG, "getString(): ", e);
        }
        return str;
    }

    private boolean isSuccess(JSONObject jsonServer) {
        boolean success;
        try {
            // Any response without a boolean "success" is reported as a failure.
            success = jsonServer.getBoolean("success");
        } catch (JSONException e) {
            success = false;
            Log.e(TAG, "isSuccess(): ", e);
        }
        return success;
    }

    private void showDialogProgress(String email) {
        if (show) {
            dlgProgress = new Dialog(context);
            dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlgProgress.setContentView(R.layout.dialog_connection);
            // The dialog is cancelable, so the user can close it with back; the close button is
            // wired to dismiss it but hidden below.
            dlgProgress.setCancelable(true);
            dlgProgress.show();

            ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
            TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
            imageLogo.setImageResource(R.drawable.server);
            textTitle.setText(R.string.server);

            TextView textEmail = dlgProgress.findViewById(R.id.textEmail);
            TextView textMessage = dlgProgress.findViewById(R.id.textMessage);
            TextView textFileName = dlgProgress.findViewById(R.id.textFileName);

            textEmail.setText(email);
            // The dialog_connection layout's file-name field and close button are hidden, so only
            // the logo, title, email and progress message show.
            textFileName.setVisibility(View.GONE);
            textMessage.setText(R.string.message_progress_07);
            Button buttonClose = dlgProgress.findViewById(R.id.buttonClose);
            buttonClose.setVisibility(View.GONE);
            buttonClose.setOnClickListener(view -> dlgProgress.dismiss());
        }
    }

    private void updateLicense(JSONObject jsonServer) {
        String orderId;
        String apkLicense;

        // With no record found, the order id is cleared and the apk flag becomes "0", which
        // selects the in-app branch below.
        if (found(jsonServer)) {
            JSONObject record = getRecord(jsonServer);
            orderId = getString("order_id", record);
            apkLicense = getString("apk_license", record);
        } else {
            orderId = "";
            apkLicense = "0";
        }

        PurchaseManager pManager = new PurchaseManager(context);
        pManager.setOrderId(orderId);
        // found is parsed again from the response. The overall license flag mirrors whether the
        // server found a record.
        pManager.setLicense(found(jsonServer));

        // Exactly one license kind is set true: "1" means APK license, and any other value means
        // in-app, including "" from a missing field or "0" when nothing was found.
        if (apkLicense.equals("1")) {
            pManager.setApkLicense(true);
            pManager.setInAppLicense(false);
        } else {
            pManager.setApkLicense(false);
            pManager.setInAppLicense(true);
        }
    }

    public void insert(String email, String store, String orderId, OnFinishedListener onFinishedListener) {
        Log.i(TAG, "insert()");

        showDialogProgress(email);
        JSONObject jsonSend = getInsertParams(email, store, orderId);

        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(Request.Method.POST, getUrl("insert_license"), jsonSend,

                response -> {
                    Log.i(TAG, "" + response.toString());
                    // The listener receives the server's success flag before the dialog is
                    // dismissed.
                    onFinishedListener.finish(isSuccess(response));
                    dismissDialogProgress();
                },

                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());
                    dismissDialogProgress();
                });

        // The call returns at once; results arrive later in the response or error callback above.
        AppController.getInstance().addToRequestQueue(jsonRequest, "insert_license");
    }

    public void refund(String email, RequestLicense.OnFinishedListener onFinishedListener) {
        Log.i(TAG, "refund()");

        // Refund reuses the search body (email and version) and never shows a progress dialog,
        // whatever show is set to.
        JSONObject jsonSend = getSearchParams(email);

        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(Request.Method.POST, getUrl("refund_license"), jsonSend,

                response -> {
                    Log.i(TAG, "" + response.toString());
                    onFinishedListener.finish(isSuccess(response));
                },

                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());
                });

        AppController.getInstance().addToRequestQueue(jsonRequest, "insert_license");
    }

    public void search(String email, OnFinishedListener onFinishedListener) {
        Log.i(TAG, "search()");

        showDialogProgress(email);
        JSONObject jsonSend = getSearchParams(email);

        JsonObjectRequest jsonRequest =
                new JsonObjectRequest(Request.Method.POST, getUrl("search_license"), jsonSend,

                response -> {
                    Log.i(TAG, "" + response.toString());

                    // Only a successful call updates PurchaseManager. The listener then reports
                    // whether a license was found, so a successful call with no record still
                    // yields false.
                    if (isSuccess(response)) {
                        updateLicense(response);
                        onFinishedListener.finish(found(response));
                    } else {
                        onFinishedListener.finish(false);
                        // The server's "message" field is logged; an absent message logs an empty
                        // string.
                        Log.e(TAG, getString("message", response));
                    }

                    dismissDialogProgress();
                },

                error -> {
                    VolleyLog.d(TAG, "" + error.getMessage());
                    Log.e(TAG, "" + error.getMessage());
                    dismissDialogProgress();
                });

        AppController.getInstance().addToRequestQueue(jsonRequest, "search_license");
    }

}
