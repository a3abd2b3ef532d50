// Stand-in for Firebase Crashlytics (not served here): records nothing.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Ignored here; Crashlytics keeps this setting across launches.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
