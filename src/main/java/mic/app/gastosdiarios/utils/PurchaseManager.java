/*
 * Keeps the licence and purchase state of the app as entries in the shared preferences returned by
 * Functions. Getters read them with defaults: false for flags and "" for strings. Setters write
 * through apply, which updates the in-memory values at once and saves them to disk later, so a
 * read right after a set sees the new value.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseManager {

    /**
     * These strings are the preference keys. Renaming one makes earlier saved values unreachable.
     */
    private static final String KEY_LICENSE = "daily_expenses_license";
    private static final String KEY_IN_APP_LICENSE = "in_app_license";
    private static final String KEY_APK_LICENSE = "apk_license";
    private static final String KEY_BUY_LICENSE_ONCE = "buy_license_once";
    private static final String KEY_ORDER_ID = "order_id";
    private static final String KEY_STORE = "store";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_SAVED_ON_SERVER = "saved_on_server";

    private final SharedPreferences preferences;

    public PurchaseManager(Context context) {
        preferences = new Functions(context).getSharedPreferences();
    }

    public String getOrderId() {
        return preferences.getString(KEY_ORDER_ID, "");
    }

    public String getUserEmail() {
        return preferences.getString(KEY_USER_EMAIL, "");
    }

    /**
     * False until setLicense(true) has been called.
     */
    public boolean isLicensed() {
        return preferences.getBoolean(KEY_LICENSE, false);
    }

    public void setApkLicense(boolean value) {
        preferences.edit().putBoolean(KEY_APK_LICENSE, value).apply();
    }

    public void setBuyLicenseOnce(boolean value) {
        preferences.edit().putBoolean(KEY_BUY_LICENSE_ONCE, value).apply();
    }

    public void setInAppLicense(boolean value) {
        preferences.edit().putBoolean(KEY_IN_APP_LICENSE, value).apply();
    }

    public void setLicense(boolean value) {
        preferences.edit().putBoolean(KEY_LICENSE, value).apply();
    }

    public void setOrderId(String orderId) {
        // A null order id is saved as "", so getOrderId cannot tell a cleared id from one that was
        // never set. setUserEmail works the same way.
        preferences.edit().putString(KEY_ORDER_ID, orderId == null ? "" : orderId).apply();
    }

    public void setSavedOnServer(boolean value) {
        preferences.edit().putBoolean(KEY_SAVED_ON_SERVER, value).apply();
    }

    public void setStore(String store) {
        preferences.edit().putString(KEY_STORE, store).apply();
    }

    public void setUserEmail(String email) {
        preferences.edit().putString(KEY_USER_EMAIL, email == null ? "" : email).apply();
    }
}
