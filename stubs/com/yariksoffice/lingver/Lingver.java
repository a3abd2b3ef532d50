// Stand-in for Lingver (not served here): sets the app's language at once, keeps it in its own
// preferences file, and applies it again to every activity that is created afterwards.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {
    private static final String LANGUAGE = "language";
    private static Lingver instance;
    private final Application application;
    private final SharedPreferences preferences;
    private final Locale systemLocale;

    private Lingver(Application application) {
        this.application = application;
        preferences = application.getSharedPreferences("stand_in_lingver", Context.MODE_PRIVATE);
        systemLocale = Resources.getSystem().getConfiguration().locale;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                apply(application.getResources(), getLocale());
                apply(activity.getResources(), getLocale());
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Lingver init(Application application) {
        instance = new Lingver(application);
        instance.setLocale(application, instance.getLocale());
        return instance;
    }

    /**
     * The code given here is saved and applied at once, replacing any language chosen before; in
     * Lingver the code is only a default, used while no language has been saved.
     */
    public static Lingver init(Application application, String code) {
        instance = new Lingver(application);
        instance.setLocale(application, code);
        return instance;
    }

    /**
     * Gives null before either init runs, unlike Lingver, which throws IllegalStateException.
     */
    public static Lingver getInstance() {
        return instance;
    }

    public void setLocale(Context context, String code) {
        preferences.edit().putString(LANGUAGE, code).apply();
        setLocale(context, new Locale(code));
    }

    public void setFollowSystemLocale(Context context) {
        preferences.edit().remove(LANGUAGE).apply();
        setLocale(context, systemLocale);
    }

    private void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        apply(application.getResources(), locale);
        apply(context.getResources(), locale);
    }

    private Locale getLocale() {
        String code = preferences.getString(LANGUAGE, "");
        return code.isEmpty() ? systemLocale : new Locale(code);
    }

    private static void apply(Resources resources, Locale locale) {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
