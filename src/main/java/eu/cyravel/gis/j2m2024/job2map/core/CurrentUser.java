/*
 * Stores the signed-in user's credentials and per-user settings in one private SharedPreferences
 * file, reached through a lazily created singleton. Each getter reads the preferences directly and
 * returns a default when the key is absent. Each setter writes with commit(), so the value is on
 * disk when it returns. A test-user mode swaps credentials: setUserTest keeps the current ones as
 * originals and clears the active ones, and resetUserTest puts them back. The constructor reads
 * JApplication.instance, so the application must exist before first use.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import android.content.Context;
import android.content.SharedPreferences;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurrentUser {

    private static CurrentUser sInstance;

    private static final String PREF_NAME = "eu.cyravel.gis.j2m2021.job2map.core.currentuser";

    private static final String TAG_EMAIL ="email";
    private static final String TAG_PASSWORD ="password";

    private static final String TAG_SUPERUSERS = "super_users";

    private static final String TAG_LOCAL = "current_local";

    private static final String TAG_CAMARA_PACKAGE = "camara_package";

    private static final String TAG_USE_CAMARA_PACKAGE = "use_camara_package";

    private static final String TAG_FIRST_START = "first_start";

    private static final String TAG_USER_TEST = "usertest";

    private static final String TAG_ORIG_EMAIL ="orig_email";
    private static final String TAG_ORIG_PASSWORD ="orig_password";

    private static final String TAG_TEST_EMAIL ="test_email";
    private static final String TAG_TEST_PASSWORD ="test_password";

    private static final String TAG_IMAGE_CACHE_SIZE = "image_cache_size";
    private static final String TAG_VIDEO_CACHE_SIZE ="video_cache_size";


    private static final String TAG_MAX_FILE_DAYS = "keep_files";
    private static final String TAG_NOTIFY_TAUSCH = "k5_notify_tausch";
    private static final String TAG_TAUSCH_TIME = "k5_tausch_time";

    /**
     * Static and assigned by the private constructor, so it is null until getInstance has been
     * called once.
     */
    private static SharedPreferences sharedPreferences;

    private static String TAG_FULL_USER_SORT_FIELD = "full_user_sort_field";
    private static String TAG_FULL_USER_SORT_ORDER = "full_user_sort_order";


    /**
     * The instance is built on the first call; the method is synchronized, so concurrent first
     * calls still produce one instance.
     */
    public static synchronized CurrentUser getInstance() {
        if(sInstance == null) {
            synchronized (CurrentUser.class) {
                if (sInstance == null) {
                    sInstance = new CurrentUser();
                }
            }
        }
        return sInstance;
    }

    private CurrentUser() {
        sharedPreferences = JApplication.instance.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getEmail() {
        return sharedPreferences.getString(TAG_EMAIL,"");
    }

    public String getPassword() {
        return sharedPreferences.getString(TAG_PASSWORD,"");
    }

    /**
     * Defaults to 7 when nothing has been stored.
     */
    public int getDaysToKeepFiles() {
        return sharedPreferences.getInt(TAG_MAX_FILE_DAYS, 7);
    }

    public void setDaysToKeepFiles(int days) {
        sharedPreferences.edit().putInt(TAG_MAX_FILE_DAYS, days).commit();
    }

    /**
     * Falls back to JGlide.MB_250 until a size has been stored.
     */
    public long getImageCacheSize() {
        return sharedPreferences.getLong(TAG_IMAGE_CACHE_SIZE, JGlide.MB_250);
    }

    public void setImageCacheSize(long bytes) {
        sharedPreferences.edit().putLong(TAG_IMAGE_CACHE_SIZE, bytes).commit();
    }

    public long getVideoCacheSize() {
        return sharedPreferences.getLong(TAG_VIDEO_CACHE_SIZE, JGlide.MB_500);
    }

    public void setVideoCacheSize(long bytes) {
        sharedPreferences.edit().putLong(TAG_VIDEO_CACHE_SIZE, bytes).commit();
    }

    /**
     * Both values must be non-null to be stored; if either is null both keys are removed, so
     * getEmail and getPassword return "" afterwards.
     */
    public void setUser(String email, String password) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (email != null && password != null) {
            editor.putString(TAG_EMAIL, email);
            editor.putString(TAG_PASSWORD, password);
        } else {
            editor.remove(TAG_EMAIL);
            editor.remove(TAG_PASSWORD);
        }
        editor.commit();
    }

    public String getOriginalEmail() {
        return sharedPreferences.getString(TAG_ORIG_EMAIL,"");
    }

    public String getOriginalPassword() {
        return sharedPreferences.getString(TAG_ORIG_PASSWORD,"");
    }

    public String getTestEmail() {
        return sharedPreferences.getString(TAG_TEST_EMAIL,"");
    }

    public String getTestPassword() {
        return sharedPreferences.getString(TAG_TEST_PASSWORD,"");
    }

    public Boolean isUserTest() {
       return sharedPreferences.getBoolean(TAG_USER_TEST,false);
    }

    /**
     * Does nothing outside test mode. Otherwise it restores the saved original credentials as the
     * active ones and clears the flag; the test email and password keys stay stored.
     */
    public void resetUserTest() {
        if (isUserTest()) {
            setUser(getOriginalEmail(), getOriginalPassword());
            sharedPreferences.edit().putBoolean(TAG_USER_TEST, false).commit();
        }
    }

    /**
     * The originals are saved only when test mode is not yet on, because the active credentials
     * are cleared below and a second call would otherwise replace the originals with "".
     * setUser(null, null) commits through its own editor before this editor commits; the two
     * editors touch different keys, so both sets of changes persist.
     */
    public void setUserTest(String email, String password) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (!isUserTest()) { // save only for first time
            editor.putString(TAG_ORIG_EMAIL, getEmail());
            editor.putString(TAG_ORIG_PASSWORD,  getPassword());
        }
        editor.putString(TAG_TEST_EMAIL, email);
        editor.putString(TAG_TEST_PASSWORD, password);
        editor.putBoolean(TAG_USER_TEST, true);

        setUser(null,null);
        editor.commit();
    }

    public void setSuperUser(String data) {
        sharedPreferences.edit().putString(TAG_SUPERUSERS, data).commit();
    }

    /**
     * Parses the stored JSON array and returns true as soon as an element's "email" equals the
     * current getEmail(). If the second of two elements matches, the loop returns at i = 1; if
     * none match, it returns false.
     */
    public boolean isSuperUser() {

        JSONArray array = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_SUPERUSERS,""));
        String currentUser = getEmail();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = JSONHelper.getObjectFromArray(array,i);
            String email = JSONHelper.getString(object, "email");
            if (email.equals(currentUser)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True until markFirstStarted has been called once.
     */
    public boolean isFirstStart() {
        return sharedPreferences.getBoolean(TAG_FIRST_START, true);
    }

    public void markFirstStarted() {
        sharedPreferences.edit().putBoolean(TAG_FIRST_START,false).commit();
    }

    public String getLocal() {
        return sharedPreferences.getString(TAG_LOCAL,"");
    }

    /**
     * An empty string removes the key, so getLocal returns "" again; passing null throws a
     * NullPointerException at isEmpty.
     */
    public void setLocal(String current_local) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if(current_local.isEmpty()) {
            editor.remove(TAG_LOCAL);
        }else{
            editor.putString(TAG_LOCAL, current_local);
        }
        editor.commit();
    }

    public String getCamaraPackage() {
        return sharedPreferences.getString(TAG_CAMARA_PACKAGE,"");
    }

    public void setCamaraPackage(String packageName) {
        sharedPreferences.edit().putString(TAG_CAMARA_PACKAGE, packageName).commit();
    }

    public boolean useCamaraPackage() {
        return sharedPreferences.getBoolean(TAG_USE_CAMARA_PACKAGE,false);
    }

    public void useCamaraPackage(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_CAMARA_PACKAGE,use).commit();
    }

    /**
     * Depends only on a non-empty stored package name, not on the useCamaraPackage switch.
     */
    public boolean isCamaraPackageAvailable() {
        return !getCamaraPackage().isEmpty();
    }

    public String getFullUserSortField() {
        return sharedPreferences.getString(TAG_FULL_USER_SORT_FIELD, "firstname");
    }

    public void setFullUserSortField(String sortField) {
        sharedPreferences.edit().putString(TAG_FULL_USER_SORT_FIELD, sortField).commit();
    }

    public String getFullUserSortOrder() {
        return sharedPreferences.getString(TAG_FULL_USER_SORT_ORDER, "ASC");
    }

    public void setFullUserSortOrder(String sortOrder) {
        sharedPreferences.edit().putString(TAG_FULL_USER_SORT_ORDER, sortOrder).commit();
    }

    /**
     * Only the exact value "ASC" flips to "DESC"; any other stored value, for example "asc",
     * becomes "ASC".
     */
    public void toggleFullUserSortOrder() {
        if (getFullUserSortOrder().equals("ASC")) {
            setFullUserSortOrder("DESC");
        } else {
            setFullUserSortOrder("ASC");
        }
    }

    public boolean notifyTausch() {
        return sharedPreferences.getBoolean(TAG_NOTIFY_TAUSCH, false);
    }

    public void notifyTausch(boolean doNotify) {
        sharedPreferences.edit().putBoolean(TAG_NOTIFY_TAUSCH, doNotify).commit();
    }

    /**
     * Defaults to 30 when nothing has been stored.
     */
    public int tauschTime() {
        return sharedPreferences.getInt(TAG_TAUSCH_TIME, 30);
    }

    public void tauschTime(int time) {
        sharedPreferences.edit().putInt(TAG_TAUSCH_TIME, time).commit();
    }

}
