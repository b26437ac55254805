/*
 * Keeps per-project, per-user settings for three meter work lists (Tausch, Check and Ablesung) in
 * one Android SharedPreferences file, and reads the k5 module description held by the workspace's
 * current project. Every setter writes its value with commit, and every getter falls back to a
 * fixed default, so a fresh file gives an unfiltered list sorted ascending by "zaehler_nr". The
 * picklist builders merge the tours from the module JSON with the selections saved by the
 * setEnabled methods, and those methods also switch the matching sub-filter flags. The
 * getFilterString methods then combine the master flag, the sub-filter flags and the saved
 * selections into an SQL WHERE fragment. The preference handle is static, so the most recently
 * constructed instance decides which file every instance reads and writes.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JK5Topic;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All keys below live side by side in one preferences file, so each key string must differ from
 * every other one, or two settings would overwrite each other.
 */
public class JK5Settings implements IK5Zaehlertausch {
    /**
     * Prefix of the preference file name; the constructor appends the project and user suffix, so
     * changing this prefix makes previously stored settings unreachable.
     */
    private static final String PREF_NAME = "eu.cyravel.gis.j2m2021.job2map.core.JK5Settings.";
    /**
     * Holds the raw config JSON exactly as passed to setConfig; hasModule only tests whether this
     * key is present.
     */
    private static String TAG_JSON_ARRAY = "k5_json_array_full";
    private static String TAG_LAST_TOPIC = "k5_last_topic";
    private static String TAG_LAST_YEAR = "k5_last_year_of_list";
    private static String TAG_LAST_STATUS = "k5_last_status_of_list";
    /**
     * Besides its own getter and setter, this flag counts as the third Ablesung sub-filter in
     * finalizeSettingsAblesung and getFilterStringAblesung.
     */
    private static String TAG_HIDE_FUNK_ZAEHLER = "k5_use_hide_funk_zaehler";

    /**
     * Master switches per list: when one is false, the matching getFilterString ignores all tour,
     * size and status settings for that list.
     */
    private static String TAG_USE_FILTER_TAUSCH = "k5_use_filter_tausch";
    private static String TAG_USE_FILTER_CHECK = "k5_use_filter_check";
    private static String TAG_USE_FILTER_ABLESUNG = "k5_use_filter_ablesung";

    private static String TAG_USE_MAPEXTENT_TAUSCH = "k5_use_map_extent_tausch";
    private static String TAG_USE_MAPEXTENT_CHECK = "k5_use_map_extent_check";
    private static String TAG_USE_MAPEXTENT_ABLESUNG = "k5_use_map_extent_ablesung";

    /**
     * Sub-filter flags; the setEnabled methods set them to true only when at least one entry is
     * selected and the caller passes enabled.
     */
    private static String TAG_USE_TOURS_TAUSCH = "k5_use_tours_tausch";
    private static String TAG_USE_TOURS_CHECK = "k5_use_tours_check";
    private static String TAG_USE_TOURS_ABLESUNG = "k5_use_tours_ablesung";

    private static String TAG_USE_SIZE_TAUSCH = "k5_use_sizes_tausch";
    private static String TAG_USE_SIZE_CHECK = "k5_use_sizes_check";
    private static String TAG_USE_SIZE_ABLESUNG = "k5_use_sizes_ablesung";

    private static String TAG_USE_STATUS_TAUSCH = "k5_use_status_tausch";
    private static String TAG_USE_STATUS_CHECK = "k5_use_status_check";
    private static String TAG_USE_STATUS_ABLESUNG = "k5_use_status_ablesung";

    /**
     * Each of these keys stores a JSON array of the selected values, written as strings, for one
     * list.
     */
    private static String TAG_ENABLED_SIZES_TASUCH = "k5_enabled_sizes_tausch";
    private static String TAG_ENABLED_SIZES_CHECK = "k5_enabled_sizes_check";
    private static String TAG_ENABLED_SIZES_ABLESUNG = "k5_enabled_sizes_ablesung";

    private static String TAG_ENABLED_TOURS_TAUSCH = "k5_enabled_tours_tausch";
    private static String TAG_ENABLED_TOURS_CHECK = "k5_enabled_tours_check";
    private static String TAG_ENABLED_TOURS_ABLESUNG = "k5_enabled_tours_ablesung";

    /**
     * Sort keys per list; their getters default to field "zaehler_nr", order "ASC" and time-on-top
     * true.
     */
    private String TAG_TAUSCH_SORT_FIELD = "k5_tausch_sort_field";
    private String TAG_TAUSCH_SORT_ORDER = "k5_tausch_sort_order";
    private String TAG_TAUSCH_TIME_ON_TOP = "k5_tausch_time_on_top";

    private String TAG_CHECK_SORT_FIELD = "k5_check_sort_field";
    private String TAG_ABLESUNG_SORT_FIELD = "k5_ablesung_sort_field";

    private String TAG_ABLESUNG_TIME_ON_TOP = "k5_ablesung_time_on_top";
    private String TAG_CHECK_TIME_ON_TOP = "k5_check_time_on_top";

    private String TAG_CHECK_SORT_ORDER = "k5_check_sort_order";
    private String TAG_ABLESUNG_SORT_ORDER = "k5_ablesung_sort_order";
    /**
     * Selected status per list; the value 1 selects saved rows in the filter strings, and any
     * other value selects unsaved rows.
     */
    private static String TAG_SELECTED_STATUS_TAUSCH = "k5_selected_status_tausch";
    private static String TAG_SELECTED_STATUS_CHECK = "k5_selected_status_check";

    /**
     * Defaults to false, so radio meters stay in the Ablesung list until this is switched on.
     */
    public boolean hideAblesungFunkZaehler() {
        return sharedPreferences.getBoolean(TAG_HIDE_FUNK_ZAEHLER, false);
    }

    /**
     * Turning this on also keeps finalizeSettingsAblesung from clearing the Ablesung master flag.
     */
    public void hideAblesungFunkZaehler(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_HIDE_FUNK_ZAEHLER, use).commit();
    }

    /**
     * Assigned by every constructor call and read by every instance method, so an instance must
     * exist before any of these methods runs.
     */
    private static SharedPreferences sharedPreferences;

    // Builds a per project and user suffix for the preference file name
    private static String getNameForProAndUser(String currentProject, String userName) {
        currentProject = currentProject + "___" + userName.replace(".", "").replace("@", "___");
        return  currentProject;
    }

    public JK5Settings(String currentProject, String userName) {
        // The file name is the prefix plus the project and user suffix, so each project and user
        // pair gets its own settings.
        sharedPreferences = JApplication.instance.getSharedPreferences(PREF_NAME+getNameForProAndUser(currentProject, userName), Context.MODE_PRIVATE);
    }

    /**
     * The JSON is stored only when JSONHelper parses it into a non-empty array; input that gives
     * an empty array, such as "[]", removes any stored config, so hasModule then reports false.
     */
    public void setConfig(String json) {
        if(JSONHelper.getJSONArrayFromString(json).length() > 0)
            sharedPreferences.edit().putString(TAG_JSON_ARRAY, json).commit();
        else
            removeConfig();
    }

    public void removeConfig(){
        sharedPreferences.edit().remove(TAG_JSON_ARRAY).commit();
    }

    /**
     * Because setConfig never stores an empty array, true means the last stored config had at
     * least one entry.
     */
    public boolean hasModule(){
    	return sharedPreferences.contains(TAG_JSON_ARRAY);
    }

    /**
     * Returns an empty array when nothing is stored, so the callers' loops run zero times and
     * report no matching role.
     */
    private JSONArray getConfig(){
        if(hasModule())
            return JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_JSON_ARRAY, "[]"));
        else
            return new JSONArray();
    }

    /**
     * Looks first for a workspace layer with the same uuid; only when none matches does it build a
     * new layer from the role entry in the k5 module's layer JSON, and that new layer is not added
     * to the workspace here.
     */
    public JMapLayer getMapLayer(String role, String uuid) {
        for (JMapLayer layer : JWorkspace.getInstance().getMapLayerList()) {
            if (layer.getUuid().equals(uuid))
                return layer;
        }
        // Requires the current project to have a "k5" module with at least one element;
        // getTauschExpandObject, getTourMap and the tour picklists read the same first element.
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        return new JMapLayer(JSONHelper.getJSONObject(value, role));
    }

    /**
     * Returns true only when the config has an entry with this role and no workspace layer already
     * uses the uuid. Example: role "kanal_admin" present, uuid unused gives true; role absent
     * gives false whatever the layers are.
     */
    public boolean cadAddLayer(String role, String uuid) {
        JSONArray moduleData = getConfig();
        for (int i = 0; i< moduleData.length(); i++){
            JSONObject value = JSONHelper.getObjectFromArray(moduleData, i);
            // Only the first entry with a matching role is examined, since both outcomes return
            // from inside the loop.
            if(JSONHelper.getString(value, "role").equals(role)) {
                for (JMapLayer layer : JWorkspace.getInstance().getMapLayerList()) {
                    if (layer.getUuid().equals(uuid))
                        return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any config entry has role "wasser_admin"; an empty or missing config gives
     * false.
     */
    public boolean hasWaterModule(){
        JSONArray module = getConfig();
        for(int i = 0; i < module.length(); i++){
            JSONObject obj = JSONHelper.getObjectFromArray(module, i);
            if(JSONHelper.getString(obj, "role").equals("wasser_admin"))
                return true;
        }
        return false;
    }

    /**
     * Example: items 7 (selected), 9 (not selected) and 12 (selected) are stored as ["7","12"];
     * the tour flag becomes true only if enabled is true and at least one item was selected, so
     * unchecking everything switches the tour filter off.
     */
    public void setEnabledToursTausch(List<JCheckedSpinnerItem<Integer>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<Integer> l: itemList) {
            if(l.isSelected()) {
                // Stored as strings so they can be compared directly with the string keys of the
                // "touren" object in the picklist builders.
                arr.put(String.valueOf(l.getContent()));
            }
        }
        // The list is written before the flag, and the filter string reads both, so the two stay
        // consistent after each call.
        sharedPreferences.edit().putString(TAG_ENABLED_TOURS_TAUSCH, arr.toString()).commit();

        useTourFilterTausch(arr.length() != 0 && enabled);
    }

    /**
     * Same scheme as for Tausch, writing the Check tour key and Check tour flag.
     */
    public void setEnabledToursCheck(List<JCheckedSpinnerItem<Integer>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<Integer> l: itemList) {
            if(l.isSelected()) {
                arr.put(String.valueOf(l.getContent()));
            }
        }
        sharedPreferences.edit().putString(TAG_ENABLED_TOURS_CHECK, arr.toString()).commit();

        useTourFilterCheck(arr.length() != 0 && enabled);
    }

    /**
     * Same scheme as for Tausch, writing the Ablesung tour key and Ablesung tour flag.
     */
    public void setEnabledToursAblesung(List<JCheckedSpinnerItem<Integer>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<Integer> l: itemList) {
            if(l.isSelected()) {
                arr.put(String.valueOf(l.getContent()));
            }
        }
        sharedPreferences.edit().putString(TAG_ENABLED_TOURS_ABLESUNG, arr.toString()).commit();

        useTourFilterAblesung(arr.length() != 0 && enabled);
    }

    /**
     * Sizes are stored exactly as given; as with tours, the size flag is true only for a non-empty
     * selection with enabled set.
     */
    public void setEnabledSizesTausch(List<JCheckedSpinnerItem<String>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<String> l: itemList) {
            if(l.isSelected()) {
                arr.put(l.getContent());
            }
        }
        sharedPreferences.edit().putString(TAG_ENABLED_SIZES_TASUCH, arr.toString()).commit();

        useSizeFilterTausch(arr.length() != 0 && enabled);
    }

    /**
     * Same scheme as the Tausch sizes, using the Ablesung key and flag.
     */
    public void setEnabledSizesAblesung(List<JCheckedSpinnerItem<String>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<String> l: itemList) {
            if(l.isSelected()) {
                arr.put(l.getContent());
            }
        }
        sharedPreferences.edit().putString(TAG_ENABLED_SIZES_ABLESUNG, arr.toString()).commit();

        useSizeFilterAblesung(arr.length() != 0 && enabled);
    }

    /**
     * Same scheme as the Tausch sizes, using the Check key and flag.
     */
    public void setEnabledSizesCheck(List<JCheckedSpinnerItem<String>> itemList, boolean enabled) {
        JSONArray arr = new JSONArray();
        for (JCheckedSpinnerItem<String> l: itemList) {
            if(l.isSelected()) {
                arr.put(l.getContent());
            }
        }
        sharedPreferences.edit().putString(TAG_ENABLED_SIZES_CHECK, arr.toString()).commit();

        useSizeFilterCheck(arr.length() != 0 && enabled);
    }

    /**
     * Clears the master flag only when the tour, size and status sub-filters are all off; this
     * method never turns the flag on.
     */
    public void finalizeSettingsTausch(){
        if(!useTourFilterTausch() && !useSizeFilterTausch() && !useStatusFilterTausch())
            useFilterTausch(false);
    }

    public void finalizeSettingsCheck(){
        if(!useTourFilterCheck() && !useSizeFilterCheck() && !useStatusFilterCheck())
            useFilterCheck(false);
    }

    /**
     * For Ablesung the third sub-filter checked is the radio-meter hide setting, since this list
     * has no status filter.
     */
    public void finalizeSettingsAblesung(){
        if(!useTourFilterAblesung() && !useSizeFilterAblesung() && !hideAblesungFunkZaehler())
            useFilterAblesung(false);
    }

    /**
     * Returns -1 when no year has been saved.
     */
    public int getLastYearForList(){
    	return sharedPreferences.getInt(TAG_LAST_YEAR, -1);
    }

    public void setLastYearForList(int year){
    	sharedPreferences.edit().putInt(TAG_LAST_YEAR, year).commit();
    }

    /**
     * Returns 0 when no status has been saved.
     */
    public int getLastStatus() {
        return sharedPreferences.getInt(TAG_LAST_STATUS, 0);
    }

    public void setLastStatus(int status){
        sharedPreferences.edit().putInt(TAG_LAST_STATUS, status).commit();
    }

    /**
     * Reads the saved JSON array back as strings; any entry that getString rejects is printed and
     * skipped, so the result can be shorter than the stored array.
     */
    private List<String> getEnabledToursTausch() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_TOURS_TAUSCH, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    private List<String> getEnabledToursAblesung() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_TOURS_ABLESUNG, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    private List<String> getEnabledToursCheck() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_TOURS_CHECK, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    /**
     * Public, unlike the tour readers, and read the same way as the tour lists.
     */
    public List<String> getEnabledSizesTausch() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_SIZES_TASUCH, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    public List<String> getEnabledSizesCheck() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_SIZES_CHECK, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    public List<String> getEnabledSizesAblesung() {
        List<String> boundFieldList = new ArrayList<>();
        JSONArray names = JSONHelper.getJSONArrayFromString(sharedPreferences.getString(TAG_ENABLED_SIZES_ABLESUNG, ""));
        for(int i = 0; i < names.length(); i++){
            try {
                boundFieldList.add(names.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return boundFieldList;
    }

    /**
     * Returns the "tausch_expand" object from the layer JSON of the k5 module's first element.
     */
    public JSONObject getTauschExpandObject(){
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        return JSONHelper.getJSONObject(value, "tausch_expand");
    }

    /**
     * Defaults to 1, which getFilterStringTausch turns into "wz_saved = 1".
     */
    public int getSelectedStatusTausch() {
        return sharedPreferences.getInt(TAG_SELECTED_STATUS_TAUSCH, 1);
    }

    public void setSelectedStatusTausch(int val) {
        sharedPreferences.edit().putInt(TAG_SELECTED_STATUS_TAUSCH, val).commit();
    }

    public int getSelectedStatusCheck() {
        return sharedPreferences.getInt(TAG_SELECTED_STATUS_CHECK, 1);
    }

    public void setSelectedStatusCheck(int val) {
        sharedPreferences.edit().putInt(TAG_SELECTED_STATUS_CHECK, val).commit();
    }

    /**
     * Maps each key of the "touren" object to its tour name; being a HashMap, the result keeps no
     * order.
     */
    public HashMap<String, String> getTourMap(){
        HashMap<String, String> tours = new HashMap<>();
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        JSONObject tourss = JSONHelper.getJSONObject(value, "touren");
        Iterator<String> x = tourss.keys();
        while (x.hasNext()){
            String key = x.next();
            tours.put(key, JSONHelper.getString(tourss, key));
        }
        return tours;
    }

    /**
     * Builds one item per tour key: label is the tour name, content is the key as an int, checked
     * when the saved list holds that key. Example: touren {"7":"Nord"} with saved ["7"] gives a
     * checked item "Nord" with content 7.
     */
    public List<JCheckedSpinnerItem<Integer>> getTourPicklistTausch(){
        List<String> enabledTours = getEnabledToursTausch();
        List<JCheckedSpinnerItem<Integer>> rolePickList = new ArrayList<>();
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        JSONObject tourss = JSONHelper.getJSONObject(value, "touren");
        Iterator<String> x = tourss.keys();
        while (x.hasNext()) {
            String key = x.next();
            String tourName = JSONHelper.getString(tourss, key);
            // Each key must be a decimal integer, otherwise Integer.parseInt throws
            // NumberFormatException; the checked state compares the raw key string with the saved
            // strings.
            rolePickList.add(new JCheckedSpinnerItem<>(tourName, Integer.parseInt(key), enabledTours.contains(key)));
        }
        return rolePickList;
    }

    /**
     * Same as getTourPicklistTausch, but the checked state comes from the Ablesung tour selection.
     */
    public List<JCheckedSpinnerItem<Integer>> getTourPicklistAblesung(){
        List<String> enabledTours = getEnabledToursAblesung();
        List<JCheckedSpinnerItem<Integer>> rolePickList = new ArrayList<>();
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        JSONObject tourss = JSONHelper.getJSONObject(value, "touren");
        Iterator<String> x = tourss.keys();
        while (x.hasNext()) {
            String key = x.next();
            String tourName = JSONHelper.getString(tourss, key);
            rolePickList.add(new JCheckedSpinnerItem<>(tourName, Integer.parseInt(key), enabledTours.contains(key)));
        }
        return rolePickList;
    }

    /**
     * Same as getTourPicklistTausch, but the checked state comes from the Check tour selection.
     */
    public List<JCheckedSpinnerItem<Integer>> getTourPicklistCheck(){
        List<String> enabledTours = getEnabledToursCheck();
        List<JCheckedSpinnerItem<Integer>> rolePickList = new ArrayList<>();
        String moduleData = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer();
        JSONObject value = JSONHelper.getJSONObjectFromString(moduleData);
        JSONObject tourss = JSONHelper.getJSONObject(value, "touren");
        Iterator<String> x = tourss.keys();
        while (x.hasNext()) {
            String key = x.next();
            String tourName = JSONHelper.getString(tourss, key);
            rolePickList.add(new JCheckedSpinnerItem<>(tourName, Integer.parseInt(key), enabledTours.contains(key)));
        }
        return rolePickList;
    }

    /**
     * The sort settings are stored as plain strings; nothing here checks that the field name or
     * order is valid.
     */
    public String getTauschSortField() { return sharedPreferences.getString(TAG_TAUSCH_SORT_FIELD, "zaehler_nr"); }
    public void setTauschSortField(String val) { sharedPreferences.edit().putString(TAG_TAUSCH_SORT_FIELD, val).commit(); }

    public String getTauschSortOrder() { return sharedPreferences.getString(TAG_TAUSCH_SORT_ORDER, "ASC"); }
    public void setTauschSortOrder(String val) { sharedPreferences.edit().putString(TAG_TAUSCH_SORT_ORDER, val).commit(); }

    public boolean getTauschTimeOnTop() { return sharedPreferences.getBoolean(TAG_TAUSCH_TIME_ON_TOP, true); }
    public void setTauschTimeOnTop(boolean val) { sharedPreferences.edit().putBoolean(TAG_TAUSCH_TIME_ON_TOP, val).commit(); }

    /**
     * Any stored value other than "ASC" flips to "ASC", so an unexpected value becomes "ASC" on
     * the first toggle.
     */
    public void toggleTauschSortOrder() {
    	if(getTauschSortOrder().equals("ASC")) {
            setTauschSortOrder("DESC");
        }else {
            setTauschSortOrder("ASC");
        }
    }

    public String getCheckSortField() { return sharedPreferences.getString(TAG_CHECK_SORT_FIELD, "zaehler_nr"); }
    public String getAblesungSortField() { return sharedPreferences.getString(TAG_ABLESUNG_SORT_FIELD, "zaehler_nr"); }

    public boolean getAblesungTimeOnTop() { return sharedPreferences.getBoolean(TAG_ABLESUNG_TIME_ON_TOP, true); }
    public void setAblesungTimeOnTop(boolean val) { sharedPreferences.edit().putBoolean(TAG_ABLESUNG_TIME_ON_TOP, val).commit(); }
    public boolean getCheckTimeOnTop() { return sharedPreferences.getBoolean(TAG_CHECK_TIME_ON_TOP, true); }
    public void setCheckTimeOnTop(boolean val) { sharedPreferences.edit().putBoolean(TAG_CHECK_TIME_ON_TOP, val).commit(); }


    public void setCheckSortField(String val) { sharedPreferences.edit().putString(TAG_CHECK_SORT_FIELD, val).commit(); }
    public void setAblesungSortField(String val) { sharedPreferences.edit().putString(TAG_ABLESUNG_SORT_FIELD, val).commit(); }

    public String getCheckSortOrder() { return sharedPreferences.getString(TAG_CHECK_SORT_ORDER, "ASC"); }
    public void setCheckSortOrder(String val) { sharedPreferences.edit().putString(TAG_CHECK_SORT_ORDER, val).commit(); }
    public String getAblesungSortOrder() { return sharedPreferences.getString(TAG_ABLESUNG_SORT_ORDER, "ASC"); }
    public void setAblesungSortOrder(String val) { sharedPreferences.edit().putString(TAG_ABLESUNG_SORT_ORDER, val).commit(); }

    /**
     * Same toggle rule as for Tausch, applied to the Ablesung sort order.
     */
    public void toggleAblesungSortOrder() {
        if(getAblesungSortOrder().equals("ASC")) {
            setAblesungSortOrder("DESC");
        }else {
            setAblesungSortOrder("ASC");
        }
    }

    /**
     * Same toggle rule as for Tausch, applied to the Check sort order.
     */
    public void toggleCheckSortOrder() {
        if(getCheckSortOrder().equals("ASC")) {
            setCheckSortOrder("DESC");
        }else {
            setCheckSortOrder("ASC");
        }
    }

    /**
     * The map-extent flags default to false and are not used in the filter strings built here.
     */
    public void useMapExtentTausch(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_MAPEXTENT_TAUSCH, use).commit();
    }

    public boolean useMapExtentTausch() {
        return sharedPreferences.getBoolean(TAG_USE_MAPEXTENT_TAUSCH, false);
    }

    public void useMapExtentCheck(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_MAPEXTENT_CHECK, use).commit();
    }

    public boolean useMapExtentCheck() {
        return sharedPreferences.getBoolean(TAG_USE_MAPEXTENT_CHECK, false);
    }

    public void useMapExtentAblesung(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_MAPEXTENT_ABLESUNG, use).commit();
    }

    public boolean useMapExtentAblesung() {
        return sharedPreferences.getBoolean(TAG_USE_MAPEXTENT_ABLESUNG, false);
    }

    /**
     * Master flag for Tausch; finalizeSettingsTausch may clear it, and getFilterStringTausch reads
     * it first.
     */
    public void useFilterTausch(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_FILTER_TAUSCH, use).commit();
    }

    public boolean useFilterTausch() {
        return sharedPreferences.getBoolean(TAG_USE_FILTER_TAUSCH, false);
    }

    public void useFilterAblesung(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_FILTER_ABLESUNG, use).commit();
    }

    public boolean useFilterAblesung() {
        return sharedPreferences.getBoolean(TAG_USE_FILTER_ABLESUNG, false);
    }

    public void useFilterCheck(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_FILTER_CHECK, use).commit();
    }

    public boolean useFilterCheck() {
        return sharedPreferences.getBoolean(TAG_USE_FILTER_CHECK, false);
    }

    public void useTourFilterTausch(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_TOURS_TAUSCH, use).commit();
    }

    public boolean useTourFilterTausch() {
        return sharedPreferences.getBoolean(TAG_USE_TOURS_TAUSCH, false);
    }

    public void useTourFilterCheck(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_TOURS_CHECK, use).commit();
    }

    public boolean useTourFilterCheck() {
        return sharedPreferences.getBoolean(TAG_USE_TOURS_CHECK, false);
    }

    public void useTourFilterAblesung(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_TOURS_ABLESUNG, use).commit();
    }

    public boolean useTourFilterAblesung() {
        return sharedPreferences.getBoolean(TAG_USE_TOURS_ABLESUNG, false);
    }

    public void useSizeFilterTausch(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_SIZE_TAUSCH, use).commit();
    }

    public boolean useSizeFilterTausch() {
        return sharedPreferences.getBoolean(TAG_USE_SIZE_TAUSCH, false);
    }

    public void useSizeFilterCheck(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_SIZE_CHECK, use).commit();
    }

    public boolean useSizeFilterCheck() {
        return sharedPreferences.getBoolean(TAG_USE_SIZE_CHECK, false);
    }

    public void useSizeFilterAblesung(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_SIZE_ABLESUNG, use).commit();
    }

    public boolean useSizeFilterAblesung() {
        return sharedPreferences.getBoolean(TAG_USE_SIZE_ABLESUNG, false);
    }

    public void useStatusFilterTausch(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_STATUS_TAUSCH, use).commit();
    }

    public boolean useStatusFilterTausch() {
        return sharedPreferences.getBoolean(TAG_USE_STATUS_TAUSCH, false);
    }

    public void useStatusFilterCheck(boolean use) {
        sharedPreferences.edit().putBoolean(TAG_USE_STATUS_CHECK, use).commit();
    }

    public boolean useStatusFilterCheck() {
        return sharedPreferences.getBoolean(TAG_USE_STATUS_CHECK, false);
    }

    /**
     * Collects config entries by role, so a later entry with the same role replaces an earlier
     * one.
     */
    public List<JSpinnerItem<JK5Topic>> getTopicPicklist() {
        HashMap<String, JSONObject> topics = new HashMap<>();
        List<JSpinnerItem<JK5Topic>> topicList = new ArrayList<>();

        JSONArray module = getConfig();
        for(int i = 0; i < module.length(); i++){
            JSONObject obj = JSONHelper.getObjectFromArray(module, i);
            topics.put(JSONHelper.getString(obj, "role"), obj);
        }

        // The output order is fixed as Friedhof, Kanal, Wasser, whatever the config order; roles
        // other than these three are left out. Example: roles ["wasser_admin","friedhof"] give
        // Friedhof, then Wasser.
        if(topics.containsKey("friedhof")){
            topicList.add(new JSpinnerItem<JK5Topic>("Friedhof", new JK5Topic("Friedhof", topics.get("friedhof"))));
        }
        if(topics.containsKey("kanal_admin")){
            topicList.add(new JSpinnerItem<JK5Topic>("Kanal", new JK5Topic("Kanal", topics.get("kanal_admin"))));
        }
        if(topics.containsKey("wasser_admin")){
            topicList.add(new JSpinnerItem<JK5Topic>("Wasser", new JK5Topic("Wasser", topics.get("wasser_admin"))));
        }

        return topicList;
    }

    /**
     * Returns "" when no topic has been saved.
     */
    public String getLastTopic(){
        return sharedPreferences.getString(TAG_LAST_TOPIC, "");
    }

    public void setLastTopic(String role) {
        sharedPreferences.edit().putString(TAG_LAST_TOPIC, role).commit();
    }

    /**
     * Every fragment starts with "obsolet IS NULL". Example: master on, tours ["7","12"], status
     * on with value 1 gives "obsolet IS NULL  AND tour IN('7','12') AND wz_saved = 1".
     */
    public String getFilterStringTausch() {
        StringBuilder filter = new StringBuilder();
        filter.append("obsolet IS NULL ");

        // With the master flag off, the saved tour, size and status settings have no effect on the
        // fragment.
        if(useFilterTausch()){
            if(useTourFilterTausch()){
                String tours = getCommaSeparatedString(getEnabledToursTausch(), true);
                // No clause is added when nothing usable is selected, so a set tour flag with an
                // empty list does not narrow the result.
                if(!tours.isEmpty()){
                    filter.append(" AND tour IN("+tours+")");
                }
            }
            if(useSizeFilterTausch()){
                String size = getCommaSeparatedString(getEnabledSizesTausch(), true);
                if(!size.isEmpty()){
                    filter.append(" AND durchfluss IN("+size+")");
                }
            }
            if(useStatusFilterTausch()){
                // Only the value 1 selects saved rows; every other value, including 0 and 2,
                // selects "wz_saved = 0".
                if(getSelectedStatusTausch() == 1)
                    filter.append(" AND wz_saved = 1");
                else
                    filter.append(" AND wz_saved = 0");
            }
        }

        return filter.toString();
    }

    /**
     * Built like the Tausch fragment, except that the radio-meter hide setting replaces the status
     * filter.
     */
    public String getFilterStringAblesung() {
        StringBuilder filter = new StringBuilder();
        filter.append("obsolet IS NULL ");

        if(useFilterAblesung()){
            if(useTourFilterAblesung()){
                String tours = getCommaSeparatedString(getEnabledToursAblesung(), true);
                if(!tours.isEmpty()){
                    filter.append(" AND tour IN("+tours+")");
                }
            }
            if(useSizeFilterAblesung()){
                String size = getCommaSeparatedString(getEnabledSizesAblesung(), true);
                if(!size.isEmpty()){
                    filter.append(" AND durchfluss IN("+size+")");
                }
            }
            if(hideAblesungFunkZaehler()){
                // Rows where funkablesung is NULL are kept, since they are not radio meters.
                filter.append(" AND (funkablesung IS NULL OR funkablesung <> 1)");
            }
        }

        return filter.toString();
    }

    /**
     * Built like the Tausch fragment, but the status condition tests c_saved instead of wz_saved.
     */
    public String getFilterStringCheck() {
        StringBuilder filter = new StringBuilder();
        filter.append("obsolet IS NULL ");

        if(useFilterCheck()){
            if(useTourFilterCheck()){
                String tours = getCommaSeparatedString(getEnabledToursCheck(), true);
                if(!tours.isEmpty()){
                    filter.append(" AND tour IN("+tours+")");
                }
            }
            if(useSizeFilterCheck()){
                String size = getCommaSeparatedString(getEnabledSizesCheck(), true);
                if(!size.isEmpty()){
                    filter.append(" AND durchfluss IN("+size+")");
                }
            }
            if(useStatusFilterCheck()){
                // As for Tausch, only the value 1 selects saved rows; any other value selects
                // "c_saved = 0".
                if(getSelectedStatusCheck() == 1)
                    filter.append(" AND c_saved = 1");
                else
                    filter.append(" AND c_saved = 0");
            }
        }

        return filter.toString();
    }

    // Joins the non-empty entries with commas, optionally as quoted SQL literals
    protected static String getCommaSeparatedString(List<String> tours, boolean sqlEscape) {
        // Example: ["3", "", "O'Neil"] with sqlEscape true gives "'3','O''Neil'"; an empty list or
        // a list of only empty strings gives "".
        StringBuilder t = new StringBuilder();
        String sep = "";

        for(String tour : tours){
            // Skipping empty entries means no empty literal is ever emitted and no extra comma
            // appears.
            if(tour.isEmpty())
                continue;
            if(sqlEscape){
                // Each single quote is doubled, which is how SQL writes a quote inside a string
                // literal, and the value is then wrapped in quotes.
                tour = "'"+tour.replace("'", "''")+"'";
            }
            t.append(sep+tour);
            // The separator becomes a comma only after the first entry is appended, so the result
            // has no leading comma.
            sep = ",";
        }
        return t.toString();
    }

}
