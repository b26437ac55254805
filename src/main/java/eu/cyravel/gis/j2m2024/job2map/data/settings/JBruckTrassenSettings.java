/*
 * Keeps one boolean flag for each project and user pair in Android shared preferences. The
 * constructor opens a private preferences file named from a fixed prefix plus the project and
 * user. `hasModule()` reads the flag, with false as the fallback, and `hasModule(boolean)` writes
 * it synchronously with `commit()`.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import eu.cyravel.gis.j2m2024.job2map.JApplication;

public class JBruckTrassenSettings {

    private SharedPreferences sharedPreferences;

    private static final String PREF_NAME = "eu.cyravel.gis.j2m2021.job2map.core.JBruckTrassenSettings.";

    public JBruckTrassenSettings(String proj, String user) {

        this.sharedPreferences = JApplication.instance.getSharedPreferences(PREF_NAME + getNameForProAndUser(proj, user), Context.MODE_PRIVATE);
    }


    private static String getNameForProAndUser(String proj, String user) {
        String tmp =  user.replace(".", "");
        tmp = tmp.replace("@", "___");

        return proj + "___" + tmp;
    }

    public boolean hasModule() {
        return (this.sharedPreferences.getBoolean("HASMODULE", false));
    }

    public void hasModule(boolean hasModule) {
        this.sharedPreferences.edit().putBoolean("HASMODULE", hasModule).commit();
    }

}
