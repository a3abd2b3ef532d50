/*
 * Runs one server or email operation, chosen by the "server_action" intent extra, behind a small
 * connection screen, and finishes itself when the operation ends or the user closes it. On its
 * first resume it either starts Google sign-in or, for a password email, posts straight to the
 * server. After sign-in, the email address is looked up with searchUser, or registered with
 * createUser if not found, and execute then branches to listing backups or uploading one.
 * Uploading is two chained requests (createBackup, then sendTables); listing leads to dialogs that
 * restore one backup or delete all of them. Every request is a POST queued on AppController's
 * Volley queue, and most outcomes end in showMessageFinal.
 */
package mic.app.gastosdiarios.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import mic.app.gastosdiarios.AppController;
import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterFileBackup;
import mic.app.gastosdiarios.files.AppChooser;
import mic.app.gastosdiarios.files.FileManager;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Functions;
import mic.app.gastosdiarios.utils.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi extends Activity {

    /**
     * Action codes read from the "server_action" extra in onCreate; when the extra is absent the
     * default 0 selects UPLOAD_FILE.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    public static final int SEND_EMAIL_PASSWORD = 4;
    public static final int SEND_EMAIL_FILE = 5;
    /**
     * Request code passed to startActivityForResult in signInGoogle and matched in
     * onActivityResult to pick out the sign-in result.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 1001;
    /**
     * Fallback base address used when the "server_url" preference is unset; getUrlServer and
     * requestSendMailFile append a script name to it, so it must end with a slash.
     */
    public static final String SERVER_URL = "https://api.backend.example/api-db/"; // pref "server_url"
    public static final String BACKUP_ACCOUNTS = "backup_accounts";
    public static final String BACKUP_AUTOMATICS = "backup_automatics";
    public static final String BACKUP_BUDGETS = "backup_budgets";
    public static final String BACKUP_CARDVIEWS = "backup_cardviews";
    public static final String BACKUP_CATEGORIES = "backup_categories";
    public static final String BACKUP_CURRENCIES = "backup_currencies";
    public static final String BACKUP_EXTRAS = "backup_extras";
    public static final String BACKUP_MOVEMENTS = "backup_movements";
    public static final String BACKUP_PREFERENCES = "backup_preferences";
    /**
     * Public JSON key names; within this class only KEY_ID_USER, KEY_ID_BACKUP, KEY_CREATED_IN,
     * KEY_DATE_CREATION and KEY_AUTOMATIC are read or written.
     */
    public static final String KEY_AUTOMATIC = "automatic";
    public static final String KEY_BALANCE_FINAL = "final_balance";
    public static final String KEY_CODE = "operation_code";
    public static final String KEY_CREATED_IN = "created_in";
    public static final String KEY_DATE = "date_record";
    public static final String KEY_DATE_CREATION = "date_creation";
    public static final String KEY_DATE_FINAL = "final_date";
    public static final String KEY_DATE_INITIAL = "initial_date";
    public static final String KEY_DATE_NEXT = "next_date";
    public static final String KEY_EACH = "each_number";
    public static final String KEY_ICON = "icon_name";
    public static final String KEY_ID_ACCOUNT = "id_account";
    public static final String KEY_ID_BACKUP = "id_backup";
    public static final String KEY_ID_CATEGORY = "id_category";
    public static final String KEY_ID_EXTRA = "id_extra";
    public static final String KEY_ID_OPERATION = "id_operation";
    public static final String KEY_ID_USER = "id_user";
    public static final String KEY_NAME = "name";
    public static final String KEY_NAME2 = "key_name";
    public static final String KEY_NEGATIVE = "negative_limit";
    public static final String KEY_POSITIVE = "positive_limit";
    public static final String KEY_REPEAT = "repeat_number";
    public static final String KEY_SHOW = "show_card";
    public static final String KEY_TIME = "time_record";
    //calls
    private static final String FUNC_CREATE_BACKUP = "create_backup";
    private static final String FUNC_CREATE_USER = "create_user";
    private static final String FUNC_SEARCH_USER = "search_user";
    private static final String FUNC_GET_ALL_TABLES = "get_all_tables";
    private static final String FUNC_SAVE_ALL_TABLES = "save_all_tables";
    private static final String FUNC_GET_BACKUPS_FROM_USER = "get_backups_from_user";
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    private static final String FUNC_DELETE_BACKUPS = "delete_backups";
    //tags
    private static final String TAG = "SERVER_RESPONSE";
    private Context context;
    private Functions functions;
    private SharedPreferences preferences;
    private CustomDialog customDialog;
    /**
     * Holds the progress dialog created by showDialogProgress; restore hands it to
     * RestoreBackupFromJson, so it must be set before that call.
     */
    private Dialog dlgProgress;
    /**
     * These three views first point into the activity layout, but showDialogProgress rebinds them
     * to the views of its dialog, after which showMessageFinal writes into the dialog instead.
     */
    private ProgressBar progressAction;
    private TextView textEmail;
    private TextView textMessage;
    private Button buttonClose;
    /**
     * Set from the signed-in Google account in onActivityResult and shown again in the backup list
     * dialog; stays null for the password-email action.
     */
    private String email;
    private int action;
    /**
     * onResume also runs when the sign-in screen returns, so this flag keeps the operation from
     * starting a second time and looping back into sign-in.
     */
    private boolean isFirstOpen = true;
    /**
     * Backups from the latest getBackups response; processList replaces its contents, the list
     * dialog indexes into it by position, and deleteBackups sends every id it holds.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);
        context = this;
        customDialog = new CustomDialog(this);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();
        // A missing extra yields 0, which execute treats as a manual upload.
        action = getIntent().getIntExtra("server_action", 0);
        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        buttonClose = findViewById(R.id.buttonClose);
        // The close button stays hidden while a request is running; showMessageFinal reveals it
        // once a result or error is shown.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(v -> onBackPressed());

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);

        // Both email actions get the email artwork and message; every other action gets the server
        // artwork, with separate text for uploads and for listing.
        if (action == SEND_EMAIL_FILE || action == SEND_EMAIL_PASSWORD) {
            imageLogo.setImageResource(R.drawable.email_big);
            textTitle.setText(R.string.email);
            textMessage.setText(R.string.message_email_sending);
        } else {
            imageLogo.setImageResource(R.drawable.server);
            textTitle.setText(R.string.server);
            if (action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP) {
                textMessage.setText(R.string.message_dropbox_01);
            } else {
                textMessage.setText(R.string.message_progress_07);
            }
        }
        // Cleared here and filled with the account address only after sign-in succeeds.
        textEmail.setText("");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            // Listing and both upload actions need an email address, so they start with Google
            // sign-in; the server user is resolved afterwards in onActivityResult.
            if (action == UPLOAD_FILE || action == GET_FILE_LIST || action == UPLOAD_AUTOMATIC_BACKUP) {
                signInGoogle();
            } else if (action == SEND_EMAIL_PASSWORD) {
                requestSendMailPassword();
            } else if (action == SEND_EMAIL_FILE) {
                // Sending a file also needs the signed-in address, but onActivityResult sends it
                // directly without the user lookup.
                signInGoogle();
            }
            isFirstOpen = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the sign-in result is handled; other request codes fall through after the
        // superclass call.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
                try {
                    // getResult throws ApiException when sign-in failed, and that case is handled
                    // only by logging in the catch below.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // Throws NullPointerException if the task yields no account, before the
                    // address is used.
                    Objects.requireNonNull(account);
                    email = account.getEmail();
                    textEmail.setText(email);
                    // SEND_EMAIL_FILE uses the address as is; every other action first resolves a
                    // server user id through searchUser.
                    if (action == SEND_EMAIL_FILE) {
                        requestSendMailFile(email);
                    } else {
                        searchUser(email);
                    }
                    logMessage("Signed in successfully: " + email);
                } catch (ApiException e) {
                    captureException("signInGoogleResult failed code:", e);
                }
            } else {
                // Any non-OK result, including the user backing out of the account picker, ends
                // with the authentication error message.
                showMessageFinal(context.getString(R.string.message_authentication_error));
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) onBackPressed();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Single exit path, shared by the close button, the back key, automatic uploads and the
        // backup dialogs; the fade replaces the default finish transition.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void signInGoogle() {
        logMessage("signInGoogle()");
        // Only the email scope is requested, since the address is the one account detail this
        // class uses.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleSignInClient signInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = signInClient.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    private void searchUser(String email) {
        String url = getUrlServer(FUNC_SEARCH_USER);
        if (!url.isEmpty()) {
            // The body is the nested user object built by getUserObject, keyed by email rather
            // than by a server id.
            logMessage("searchUser(): " + getUserObject(email));
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email),
                    response -> {
                        logMessage("searchUser(): " + response.toString());
                        // success=true means the address is already registered, and the returned
                        // id_user drives execute; a missing or false flag is taken as unknown user
                        // and triggers createUser.
                        if (isSuccess(response)) {
                            execute(email, getString(KEY_ID_USER, response));
                        } else {
                            createUser(email);
                        }
                    },
                    error -> {
                        String message = "searchUser(): " + error.getMessage();
                        VolleyLog.d(TAG, message);
                        // Connection failures are detected by matching the exception text; a
                        // refused connection gets the friendly message with code 5002, and any
                        // other error shows its raw text.
                        if (message.contains("java.net.ConnectException")) {
                            showMessageFinal(context.getString(R.string.message_failed_connection) + "\n\ncode = 5002");
                        } else {
                            showMessageFinal(message);
                        }
                    });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_user");
        } else {
            showMessageFinal(context.getString(R.string.message_failed_connection) + "\n\ncode = 5001");
        }
    }

    private void createUser(String email) {
        String url = getUrlServer(FUNC_CREATE_USER);
        // Registration uses a flat body from creteUserObject rather than the nested "content" form
        // sent to search_user.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, creteUserObject(email),
                response -> {
                    logMessage("createUser(): " + response.toString());
                    if (isSuccess(response)) {
                        // A successful registration continues exactly as a found user, with the
                        // new id_user.
                        execute(email, getString(KEY_ID_USER, response));
                    } else {
                        // On refusal the server's "message" string is shown; if that key is absent
                        // getString returns "" and the message area is left blank.
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "createUser(): " + error.getMessage());
                    showMessageFinal("createUser(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_user");
    }

    private void execute(String email, String idUser) {
        // Only the list and upload actions are dispatched; the email actions never reach this
        // point because they branch off earlier.
        switch (action) {
            case GET_FILE_LIST:
                // Listing is keyed by email, while both uploads are keyed by the server's id_user.
                getBackups(email);
                break;
            case UPLOAD_FILE:
                createBackup(idUser, false);
                break;
            case UPLOAD_AUTOMATIC_BACKUP:
                createBackup(idUser, true);
                break;
        }
    }

    /**
     * Like getJSON, getString and isSuccess below, this never throws: a missing or mistyped field
     * is logged and replaced by an empty array, empty object, "" or false, so a malformed response
     * reads as an empty or failed result.
     */
    private JSONArray getContent(JSONObject jsonObject) {
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("content");
        } catch (JSONException e) {
            captureException("getContent(): ", e);
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    private JSONObject getJSON(int id, JSONArray jsonArray) {
        JSONObject jsonObject;
        try {
            jsonObject = jsonArray.getJSONObject(id);
        } catch (JSONException e) {
            captureException("getJSON(): ", e);
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    private String getString(String key, JSONObject jsonObject) {
        String string;
        try {
            string = jsonObject.getString(key);
        } catch (JSONException e) {
            captureException("getString(): ", e);
            string = "";
        }
        return string;
    }

    /**
     * Example: a response with no "success" key logs the JSONException and returns false, so
     * searchUser falls through to createUser.
     */
    private boolean isSuccess(JSONObject jsonObject) {
        boolean isSuccess = false;
        try {
            isSuccess = jsonObject.getBoolean("success");
        } catch (JSONException e) {
            captureException("isSuccess(): ", e);
        }
        return isSuccess;
    }

    private void processList(JSONObject jsonResponse) {
        JSONArray content = getContent(jsonResponse);
        // Cleared first so a repeated response replaces the old entries instead of appending to
        // them.
        listFiles.clear();
        for (int i = 0; i < content.length(); i++) {
            JSONObject jsonObject = getJSON(i, content);
            // Each entry is read by field; a missing field becomes "" instead of dropping the row,
            // so every array element yields one model.
            String idBackup = getString(KEY_ID_BACKUP, jsonObject);
            String dateBackup = getString(KEY_DATE_CREATION, jsonObject);
            String createdInBackup = getString(KEY_CREATED_IN, jsonObject);
            listFiles.add(new ModelFileBackup(idBackup, dateBackup, createdInBackup));
        }
        // The dialog is built after the list is filled because the adapter and the delete button's
        // enabled state both read listFiles.
        showDialogBackups();
    }

    private void showDialogProgress(int message) {
        // A fresh dialog reusing the activity's connection layout, shown on top of the backup list
        // while a restore or delete runs.
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        // Cancelable, so back can dismiss it while the request continues in the queue.
        dlgProgress.setCancelable(true);
        dlgProgress.show();
        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);
        imageLogo.setImageResource(R.drawable.server);
        textTitle.setText(R.string.server);
        // Rebinding these fields makes later showMessageFinal calls report into this dialog rather
        // than the activity underneath.
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = dlgProgress.findViewById(R.id.textFileName);
        textFileName.setVisibility(View.GONE);
        textMessage.setText(message);
        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        // This close button only dismisses the dialog, unlike the activity's close button, which
        // finishes the screen.
        buttonClose.setOnClickListener(v -> dlgProgress.dismiss());
    }

    private void showMessageFinal(String message) {
        logMessage(message);
        // Switches the current screen or dialog from busy to finished: shows the text, reveals the
        // close button and hides the spinner.
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    private void captureException(String message, Exception e) {
        Log.e(TAG, message + ": " + e.getMessage());
    }

    private JSONObject getUserObject(String email) {
        JSONObject json = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            // License state is sent as the string "1" or "0", not as a JSON boolean.
            content.put("license", new PurchaseManager(context).isLicensed() ? "1" : "0");
            content.put("android_v3", "1");
            content.put("version_v3", functions.getAppVersion());
            content.put("country_code", preferences.getString("user_country_code", ""));
            content.put("city", preferences.getString("user_city", ""));
            content.put("device_name", Build.DEVICE);
            content.put("device_model", Build.MODEL);
            content.put("device_os_version", Build.VERSION.RELEASE);
            // Email and version sit at the top level, while device and location details are nested
            // under "content".
            json.put("email", email);
            json.put("version", "V3");
            json.put("content", content);
        } catch (JSONException e) {
            captureException("Failed to get json user: ", e);
        }
        return json;
    }

    private JSONObject creteUserObject(String email) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
            // The password is sent empty because accounts here are identified by the Google
            // address alone.
            json.put("password", "");
            json.put("license", new PurchaseManager(context).isLicensed() ? "1" : "0");
            json.put("android_v2", "0");
            json.put("android_v3", "1");
            json.put("ios", "0");
            json.put("version_v2", "");
            json.put("version_v3", functions.getAppVersion());
            json.put("version_ios", "");
            json.put("country_code", preferences.getString("user_country_code", ""));
            json.put("city", preferences.getString("user_city", ""));
            json.put("device_name", Build.DEVICE);
            json.put("device_model", Build.MODEL);
            json.put("device_os_version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            captureException("Failed to create json user: ", e);
        }
        return json;
    }

    /**
     * Wraps JSONObject.put so callers can build bodies field by field; a failed put is logged and
     * the field is left out.
     */
    private void insert(String key, String item, JSONObject jsonObject) {
        try {
            jsonObject.put(key, item);
        } catch (JSONException e) {
            captureException("Failed to insert: " + item + " in key: " + key, e);
        }
    }

    private String getMessageError(JSONObject json) {
        // Expects "message" to be an array; ["a","b"] becomes the header line, then "a", a newline
        // and "b". If the key is missing or not an array, only the header is returned.
        StringBuilder builder = new StringBuilder("The server reports some errors:\n");
        try {
            JSONArray jsonArray = json.getJSONArray("message");
            for (int i = 0; i < jsonArray.length(); i++) {
                builder.append(jsonArray.get(i));
                if (i < jsonArray.length() - 1) {
                    builder.append("\n");
                }
            }
        } catch (JSONException e) {
            captureException("Failed to get message error: ", e);
        }
        return builder.toString();
    }

    private JSONObject getPasswordParams(String email, String password) {
        logMessage("getPasswordParams()");
        JSONObject json = new JSONObject();
        try {
            // The subject is the app name, a colon and the recovery title; the body is the
            // recovery text followed by a space and the stored password.
            String subject = context.getString(R.string.app_name) + ": " + context.getString(R.string.password_recover);
            String message = context.getString(R.string.password_text_2) + " " + password;
            json.put("email", email);
            json.put("password", password);
            json.put("subject", subject);
            json.put("message", message);
        } catch (JSONException e) {
            captureException("Failed to get json password: ", e);
        }
        // only the keys are logged, the values carry the password
        logMessage("json: " + json.names());
        return json;
    }

    private String getUrlServer(String function) {
        // Example: base "<base>/" with function "search_user" gives
        // "<base>/dbAPI.php?apicall=search_user"; a stored base without a trailing slash would run
        // into the script name.
        return preferences.getString("server_url", SERVER_URL) + "dbAPI.php" + "?apicall=" + function;
    }

    private void sendTables(String idBackup, boolean closed) {
        logMessage("sendTables()");
        JSONObject json = new JSONObject();
        // The backup id returned by createBackup is sent alongside the data so the server stores
        // the tables under that record.
        insert(KEY_ID_BACKUP, idBackup, json);
        try {
            // CreateJsonFromTables serializes the local database; if that fails, the method
            // reports the error and returns before any request is sent.
            json.put("content", new CreateJsonFromTables(context, idBackup).getJsonDatabase());
        } catch (JSONException e) {
            captureException("Failed to create json tables: ", e);
            showMessageFinal("Failed to create json tables: " + e.getMessage());
            return;
        }

        // A copy of the full request body is written to the temporary folder as jsonDatabase.txt
        // before upload.
        writeToFile("jsonDatabase.txt", json.toString().getBytes());

        String url = getUrlServer(FUNC_SAVE_ALL_TABLES);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.d(TAG, "sendTables(): " + response.toString());
                    if (isSuccess(response)) {
                        String message = context.getString(R.string.message_saved_backup);
                        // Automatic backups finish the activity silently on success; manual ones
                        // show the saved-backup message and wait for the user.
                        if (closed) {
                            onBackPressed();
                        } else {
                            showMessageFinal(message);
                        }
                    } else {
                        // Failure text comes from the server's "message" array, joined line by
                        // line by getMessageError.
                        showMessageFinal(getMessageError(response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "sendTables(): " + error.getMessage());
                    showMessageFinal("sendTables(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "sending_tables");
    }

    private void getBackups(String email) {
        String url = getUrlServer(FUNC_GET_BACKUPS_FROM_USER);
        // Uses the same user body as search_user, so the server finds backups by email.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email),
                response -> {
                    logMessage("getBackups(): " + response.toString());
                    // No success check here: a response without "content" gives an empty list and
                    // a dialog with delete-all disabled.
                    processList(response);
                },
                error -> {
                    VolleyLog.d(TAG, "getBackups(): " + error.getMessage());
                    showMessageFinal("getBackups(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_backups_from_user");
    }

    private void createBackup(String idUser, boolean closed) {
        JSONObject json = new JSONObject();
        // Backup metadata only: the owning user, the client tag "V3" and whether the backup is
        // automatic.
        insert(KEY_ID_USER, idUser, json);
        insert(KEY_CREATED_IN, "V3", json);
        insert(KEY_AUTOMATIC, closed ? "1" : "0", json);//0 is false 1 is true for server
        logMessage("params: " + json);
        String url = getUrlServer(FUNC_CREATE_BACKUP);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.d(TAG, "createBackup(): " + response.toString());
                    if (isSuccess(response)) {
                        // Second step of an upload: the server creates the record first and
                        // returns its id_backup, and only then are the tables sent under that id.
                        sendTables(getString(KEY_ID_BACKUP, response), closed);
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "createBackup(): " + error.getMessage());
                    showMessageFinal("createBackup(): " + error.getMessage());
                });
        AppController.getInstance().addToRequestQueue(jsonObjReq, "creating_backup");
    }

    private void restore(String idBackup) {
        // The progress dialog must exist before the request, because the response handler passes
        // dlgProgress to RestoreBackupFromJson.
        showDialogProgress(R.string.message_dropbox_02);
        JSONObject json = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, json);
        String url = getUrlServer(FUNC_GET_ALL_TABLES);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.i(TAG, "restore(): " + response.toString());
                    if (isSuccess(response)) {
                        // Restoring runs off the UI thread with the progress dialog attached, and
                        // a copy of the response is written to jsonResponse.txt.
                        new RestoreBackupFromJson(context, response, dlgProgress).executeOnBackground();
                        writeToFile("jsonResponse.txt", response.toString().getBytes());
                    } else {
                        showMessageFinal(getString("message", response));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "restore(): " + error.getMessage());
                    showMessageFinal("restore(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "getting_backup_by_id");
    }

    private void showDialogBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups, true);
        TextView titleDialog = customDialog.setTitleDialog(R.id.titleDialog);
        // These local views shadow the fields of the same names; this.listFiles is the data and
        // listFiles here is the ListView.
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);
        ListView listFiles = customDialog.setListViewDialog(R.id.listBackups, 1);
        Button buttonDeleteAll = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);
        // With no backups there is nothing to delete, so the delete-all button is disabled.
        if (this.listFiles.isEmpty()) buttonDeleteAll.setEnabled(false);

        textEmail.setText(email);
        titleDialog.setText(R.string.server);
        listFiles.setAdapter(new AdapterFileBackup(context, this.listFiles, 1));
        // The clicked position indexes this.listFiles directly, which relies on the adapter
        // showing entries in list order.
        listFiles.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> showDialogRestoreBackup(this.listFiles.get(position).getIdBackup()));
        buttonDeleteAll.setOnClickListener(v -> showDialogDeleteBackups());
        buttonClose.setOnClickListener(v -> {
            dialog.dismiss();
            onBackPressed();
        });
        // Any dismissal of the list, not only the close button, also finishes the activity, so
        // leaving the list always leaves the screen.
        dialog.setOnDismissListener(dialogInterface -> {
            dialog.dismiss();
            onBackPressed();
        });
    }

    private void showDialogDeleteBackups() {
        Dialog dialogConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        buttonOk.setOnClickListener(v -> {
            // Deletes every listed backup, not a single one; the confirmation closes right after
            // the request is queued.
            deleteBackups();
            dialogConfirm.dismiss();
        });
        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
    }

    private void deleteBackups() {
        showDialogProgress(R.string.message_deleting_backups);
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Every id from the last listing is collected into one array under "content", removing
            // them all in a single request.
            for (ModelFileBackup backup : listFiles) {
                jsonArray.put(backup.getIdBackup());
            }
            json.put("content", jsonArray);
        } catch (JSONException e) {
            captureException("Failed to create json list: ", e);
            showMessageFinal("Failed to create json list: " + e.getMessage());
            return;
        }
        String url = getUrlServer(FUNC_DELETE_BACKUPS);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, json,
                response -> {
                    Log.i(TAG, "deleteBackups(): " + response.toString());
                    // The response is not checked for success; any reply triggers the toast and
                    // closes the screen.
                    functions.toast(R.string.message_deleted_backups);
                    onBackPressed();
                },
                error -> {
                    VolleyLog.d(TAG, "deleteBackups(): " + error.getMessage());
                    showMessageFinal("deleteBackups(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "deleting_backup_by_id");
    }

    private void showDialogRestoreBackup(String idBackup) {
        Dialog dialogConfirm = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);
        buttonOk.setOnClickListener(v -> {
            // The confirmation is dismissed before restore opens its progress dialog, so the two
            // don't stack.
            dialogConfirm.dismiss();
            restore(idBackup);
        });
        buttonCancel.setOnClickListener(v -> dialogConfirm.dismiss());
    }

    private void requestSendMailPassword() {
        logMessage("requestSendMailPassword()");
        // The password and the recovery address both come from stored preferences, not from the
        // signed-in account.
        String emailPassword = preferences.getString("password", "");
        String emailRecover = preferences.getString("password_email", "");
        // Without a recovery address there is no recipient, so the method stops before building a
        // request.
        if (emailRecover.isEmpty()) {
            showMessageFinal("requestSendMailPassword(): " + context.getString(R.string.message_email_empty));
            return;
        }
        String url = getUrlServer(FUNC_FORGOT_PASSWORD);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getPasswordParams(emailRecover, emailPassword),
                response -> {
                    logMessage("requestSendMailPassword(): " + response.toString());
                    if (isSuccess(response)) {
                        // The success message ends with the recovery address so the user knows
                        // where to look.
                        showMessageFinal(context.getString(R.string.password_message) + emailRecover);
                    } else {
                        showMessageFinal(context.getString(R.string.message_error_try_again));
                    }
                },
                error -> {
                    VolleyLog.d(TAG, "requestSendMailPassword(): " + error.getMessage());
                    showMessageFinal("requestSendMailPassword(): " + error.getMessage());
                });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "sending_email_to_recover_password");
    }

    private void requestSendMailFile(String email) {
        logMessage("requestSendMailFile()");
        // The file to send arrives as the "server_file_path" extra; a missing extra or a missing
        // file both end with the same attention message.
        String filePath = getIntent().getStringExtra("server_file_path");
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.exists()) {
                showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13) + "\n" + filePath);
            } else {
                logMessage("file exist: " + filePath);
                VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST,
                        preferences.getString("server_url", SERVER_URL) + "requestMail.php",
                        response -> {
                            try {
                                // The raw response bytes are parsed as JSON to read the "success"
                                // flag.
                                JSONObject json = new JSONObject(new String(response.data));
                                if (isSuccess(json)) {
                                    showMessageFinal(context.getString(R.string.message_email_sent));
                                    findViewById(R.id.textMessage2).setVisibility(View.VISIBLE);
                                } else {
                                    // If the server refuses, the file is handed to AppChooser by
                                    // name and the screen closes instead of showing an error.
                                    new AppChooser(context).open(file.getName());
                                    finish();
                                }
                            } catch (JSONException e) {
                                captureException("requestSendMailFile(): ", e);
                                showMessageFinal("requestSendMailFile(): " + e.getMessage());
                            }
                        },
                        error -> {
                            VolleyLog.d(TAG, "requestSendMailFile(): " + error.getMessage());
                            showMessageFinal("requestSendMailFile(): " + error.getMessage());
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("email", email);
                        params.put("subject", file.getName());
                        params.put("icon_name", "daily_expenses_3");
                        params.put("message", context.getString(R.string.message_email_body));
                        params.put("footer", context.getString(R.string.message_email_footer));
                        params.put("support_email", context.getString(R.string.support_email));
                        params.put("app_name", context.getString(R.string.app_name));
                        params.put("language", context.getString(R.string.language));
                        return params;
                    }

                    @Override
                    protected Map<String, DataPart> getByteData() {
                        Map<String, DataPart> params = new HashMap<>();
                        params.put("file", new DataPart(file.getName(), getFileBytes(file), "text/plain"));
                        return params;
                    }
                };
                AppController.getInstance().addToRequestQueue(volleyMultipartRequest, "sending_file_to_server");
            }
        } else {
            showMessageFinal("requestSendMailFile(): " + context.getString(R.string.message_attention_13));
        }
    }

    private byte[] getFileBytes(File file) {
        // The buffer is sized from file.length() cast to int, and a single read call fills it.
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
            // A copy of the bytes being mailed is written to body.txt in the temporary folder.
            writeToFile("body.txt", bytes);
        } catch (IOException e) {
            captureException("getBody()", e);
        }
        return bytes;
    }

    private void writeToFile(String fileName, byte[] bytes) {
        logMessage("writeToFile()");
        try {
            // Writes into the FileManager temporary folder, replacing any earlier file of the same
            // name; an IOException is only logged, so callers carry on either way.
            File folder = new FileManager(context).getFolderTemporary();
            File file = new File(folder, fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.close();
        } catch (IOException e) {
            captureException("File write failed: ", e);
        }
    }

}
