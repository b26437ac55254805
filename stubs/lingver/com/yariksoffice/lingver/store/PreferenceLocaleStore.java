// Stand-in for Lingver's PreferenceLocaleStore: the chosen locale and the follow-system flag in
// SharedPreferences, with the given default locale until one is chosen.
package com.yariksoffice.lingver.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class PreferenceLocaleStore {
    private final SharedPreferences prefs;
    private final Locale defaultLocale;

    public PreferenceLocaleStore(Context context, Locale defaultLocale) {
        this.prefs = context.getSharedPreferences("lingver_preference", Context.MODE_PRIVATE);
        this.defaultLocale = defaultLocale;
    }

    public Locale getLocale() {
        String tag = prefs.getString("language_key", null);
        return tag == null ? defaultLocale : Locale.forLanguageTag(tag);
    }

    public void persistLocale(Locale locale) {
        prefs.edit().putString("language_key", locale.toLanguageTag()).apply();
    }

    public boolean isFollowingSystemLocale() {
        return prefs.getBoolean("follow_system_locale_key", false);
    }

    public void setFollowSystemLocale(boolean follow) {
        prefs.edit().putBoolean("follow_system_locale_key", follow).apply();
    }
}
