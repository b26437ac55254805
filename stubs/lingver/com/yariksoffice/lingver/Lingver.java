// Stand-in for the Lingver library: keeps the app language in a PreferenceLocaleStore and applies
// it as the default locale and to the configuration of the application, the given context and each
// activity created afterwards.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.yariksoffice.lingver.store.PreferenceLocaleStore;

import java.util.Locale;

public class Lingver {
    private static Lingver instance;
    private final Application application;
    private final PreferenceLocaleStore store;

    private Lingver(Application application, PreferenceLocaleStore store) {
        this.application = application;
        this.store = store;
    }

    public static Lingver init(Application application, PreferenceLocaleStore store) {
        Lingver lingver = new Lingver(application, store);
        instance = lingver;
        lingver.apply(application, lingver.getLocale());
        // Only activity creation is hooked here, so a later configuration change leaves the
        // application resources with whatever locale the system sets; Lingver itself also
        // registers component callbacks that re-apply its locale when the configuration changes.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                update(activity, lingver.getLocale());
            }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { }
        });
        return lingver;
    }

    public static Lingver getInstance() {
        if (instance == null) throw new IllegalStateException("Lingver should be initialized first");
        return instance;
    }

    public void setLocale(Context context, String language) {
        store.setFollowSystemLocale(false);
        store.persistLocale(new Locale(language));
        apply(context, getLocale());
    }

    public void setFollowSystemLocale(Context context) {
        store.setFollowSystemLocale(true);
        apply(context, getLocale());
    }

    /** The system locale while following it, otherwise the stored one. */
    public Locale getLocale() {
        return store.isFollowingSystemLocale()
                ? Resources.getSystem().getConfiguration().getLocales().get(0) : store.getLocale();
    }

    private void apply(Context context, Locale locale) {
        Locale.setDefault(locale);
        update(context, locale);
        update(application, locale);
    }

    @SuppressWarnings("deprecation")
    private static void update(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
