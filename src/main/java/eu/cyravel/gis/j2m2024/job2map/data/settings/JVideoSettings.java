/*
 * Holds the video list settings as a process-wide singleton backed by one JSONObject, reading and
 * writing each setting under a fixed key through the inherited JSONHelper accessors, each with its
 * own default. createInstance must run before getInstance returns anything but null, and each call
 * replaces the previous instance. The flags and value lists feed getFilterString and
 * getListFilterString, which build SQL WHERE fragments from the workspace project, the job or task
 * scope and the enabled sub-filters. getStartVideoOrderClause builds an ORDER BY fragment from the
 * five-entry recently viewed list kept by addLastViewedVideo.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IVideo;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every getter reads the live video object rather than a cached value, so a setter call is
 * reflected in the next filter or order string that is built.
 */
public class JVideoSettings extends JSONHelper implements IVideo, JComponentSettings {
    /**
     * These strings are the keys inside the video JSONObject; changing one leaves settings already
     * stored under the old key behind in the object.
     */
    private static final String TAG_VIDEO_FILTER_ENABLED = "videofilterEnabled";
    private static final String TAG_SORT_ORDER = "videosortorder";
    private static final String TAG_SORT_FIELD = "videosortfield";
    private static final String TAG_JOB_IMAGES_ONLY = "jobimagesonly";
    private static final String TAG_USE_GLOBAL_JOB = "useglobaljob";
    private static final String TAG_GLOBAL_JOB_MODE = "globaljobmode";
    private static final String TAG_ENABLED_CATEGORIES = "enabledcategories";
    private static final String TAG_ENABLED_LEVELS = "enabledlevels";
    private static final String TAG_ENABLED_CREATORS = "enabledcreators";
    private static final String TAG_USE_CATEGORY_FILTER = "userecategoryfilter";
    private static final String TAG_USE_CATEGORY_PICKLIST_FILTER = "userecategorypicklistfilter";
    private static final String TAG_USE_PERIOD_FILTER = "userperiodfilter";
    private static final String TAG_ENABLED_PERIOD = "enabledperiod";
    private static final String TAG_ENABLED_PICKLIST_CATEGORIES = "enabledpicklistcategories";
    private static final String TAG_USE_LEVEL_FILTER = "uselevelfilter";
    private static final String TAG_USE_CREATOR_FILTER = "usecreatorfilter";
    private static final String TAG_USE_CREATION_DATE_FILTER = "usecreationfilter";
    private static final String TAG_FROM_CREATION_DATE = "fromcreationdate";
    private static final String TAG_TO_CREATION_DATE = "tocreationdate";
    private static final String TAG_USE_MAP_EXTENT = "videomapextent";
    private static final String TAG_LAST_VIDEOS = "lastviewdvideos";
    private static final String TAG_LIST_SIZE = "videolistsize";
    private static final String TAG_DISABLE_JOBFILTER = "disablejobfilter";
    private static final String TAG_INCLUDE_CLOSED_JOBS = "includeclosedjobs";
    
    /**
     * Stays null until createInstance runs, so getInstance callers depend on that call happening
     * first.
     */
    private static JVideoSettings instance = null;
    /**
     * Holds the caller's JSONObject itself, because the assignment in init copies the reference,
     * so every setter here changes the object the caller passed in.
     */
    private JSONObject video = null;
    /**
     * jobUuid and taskUuid start as null and are only set through setJobTask; getFilterString
     * reads them, while getListFilterString takes its own parameters instead.
     */
    private String jobUuid;
    private String taskUuid;

    private JVideoSettings() {
    }

    /**
     * Each call builds a fresh instance and replaces the shared one, so references obtained
     * earlier from getInstance keep pointing at the old settings object.
     */
    public static synchronized JVideoSettings createInstance(JSONObject video) {
        instance = new JVideoSettings();
        instance.init(video);
        return instance;
    }

    public static synchronized JVideoSettings getInstance() {
        return instance;
    }

    private void init(JSONObject video) {
        this.video = video;
    }

    // Doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public boolean useVideoFilter() {
        return getBoolean(video, TAG_VIDEO_FILTER_ENABLED, false);
    }

    public void useVideoFilter(boolean value) {
        setBoolean(video, TAG_VIDEO_FILTER_ENABLED, value);
    }

    /**
     * Only an exact "ASC" switches to "DESC"; any other stored value, including the default "DESC"
     * or a lowercase "asc", becomes "ASC".
     */
    public void toggleSortOrder() {
        if (getVideoSortOrder().equals("ASC")) {
            setVideoSortOrder("DESC");
        } else {
            setVideoSortOrder("ASC");
        }
    }

    /**
     * With no stored value the order is "DESC", and the default sort field below is
     * video_created_date.
     */
    public String getVideoSortOrder() {
        return getString(video, TAG_SORT_ORDER, "DESC");
    }

    public void setVideoSortOrder(String sortOrder) {
        setString(video, TAG_SORT_ORDER, sortOrder);
    }

    public String getVideoSortField() {
        return getString(video, TAG_SORT_FIELD, "video_created_date");
    }

    public void setVideoSortField(String sortField) {
        setString(video, TAG_SORT_FIELD, sortField);
    }

    public boolean disableJobFilter() {
        return getBoolean(video, TAG_DISABLE_JOBFILTER, false);
    }

    public void disableJobFilter(boolean value) {
        setBoolean(video, TAG_DISABLE_JOBFILTER, value);
    }

    public boolean includeClosedJobs() {
        return getBoolean(video, TAG_INCLUDE_CLOSED_JOBS, true);
    }

    public void includeClosedJobs(boolean value) {
        setBoolean(video, TAG_INCLUDE_CLOSED_JOBS, value);
    }

    public int getJobImageFilter() {
        return getInteger(video, TAG_JOB_IMAGES_ONLY, 0);
    }

    public void setJobImageFilter(int value) {
        setInteger(video, TAG_JOB_IMAGES_ONLY, value);
    }

    public boolean includeGlobalJob() {
        return getBoolean(video, TAG_USE_GLOBAL_JOB, true);
    }

    public void includeGlobalJob(boolean value) {
        setBoolean(video, TAG_USE_GLOBAL_JOB, value);
    }

    public int getGlobalJobFilterMode() {
        return getInteger(video, TAG_GLOBAL_JOB_MODE, 0);
    }

    public void setGlobalJobFilterMode(int value) {
        setInteger(video, TAG_GLOBAL_JOB_MODE, value);
    }

    public boolean useCategoryFilter() {
        return getBoolean(video, TAG_USE_CATEGORY_FILTER, false);
    }

    public void useCategoryFilter(boolean value) {
        setBoolean(video, TAG_USE_CATEGORY_FILTER, value);
    }

    /**
     * Copies the stored array into a new list on each call, so changing the returned list does not
     * change the settings.
     */
    public List<String> getEnabledCategories() {
        List<String> list = new ArrayList<>();
        JSONArray categories = getJSONArray(video, TAG_ENABLED_CATEGORIES);
        for (int i = 0; i < categories.length(); i++) {
            try {
                // An element that getString rejects with a JSONException is printed and skipped,
                // so the list can be shorter than the stored array.
                list.add(categories.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Stores the given array object itself under the key; a JSONException is printed and
     * swallowed, so the caller gets no error signal.
     */
    public void setEnabledCategories(JSONArray jsonArray) {
        try {
            video.put(TAG_ENABLED_CATEGORIES, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean usePeriodFilter() {
        return getBoolean(video, TAG_USE_PERIOD_FILTER, false);
    }

    public void usePeriodFilter(boolean value) {
        setBoolean(video, TAG_USE_PERIOD_FILTER, value);
    }

    /**
     * The value is a number of days, read by getListFilterString and getFilterString through
     * getFilterPeriodDateString; with no stored value it is 1.
     */
    public int getPeriodFilter() {
        return getInteger(video, TAG_ENABLED_PERIOD, 1);
    }

    public void setPeriodFilter(int days) {
        setInteger(video, TAG_ENABLED_PERIOD, days);
    }

    public boolean useLevelFilter() {
        return getBoolean(video, TAG_USE_LEVEL_FILTER, false);
    }

    public void useLevelFilter(boolean value) {
        setBoolean(video, TAG_USE_LEVEL_FILTER, value);
    }

    public List<String> getEnabledLevels() {
        List<String> list = new ArrayList<>();
        JSONArray levels = getJSONArray(video, TAG_ENABLED_LEVELS);
        for (int i = 0; i < levels.length(); i++) {
            try {
                list.add(levels.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledLevels(JSONArray jsonArray) {
        try {
            video.put(TAG_ENABLED_LEVELS, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean usePicklistCategoryFilter() {
        return getBoolean(video, TAG_USE_CATEGORY_PICKLIST_FILTER, false);
    }

    public void usePicklistCategoryFilter(boolean value) {
        setBoolean(video, TAG_USE_CATEGORY_PICKLIST_FILTER, value);
    }

    public List<String> getEnabledPicklistCategories() {
        List<String> list = new ArrayList<>();
        JSONArray categories = getJSONArray(video, TAG_ENABLED_PICKLIST_CATEGORIES);
        for (int i = 0; i < categories.length(); i++) {
            try {
                list.add(categories.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledPicklistCategories(JSONArray jsonArray) {
        try {
            video.put(TAG_ENABLED_PICKLIST_CATEGORIES, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useCreatorFilter() {
        return getBoolean(video, TAG_USE_CREATOR_FILTER, false);
    }

    public void useCreatorFilter(boolean value) {
        setBoolean(video, TAG_USE_CREATOR_FILTER, value);
    }

    public List<String> getEnabledCreators() {
        List<String> list = new ArrayList<>();
        JSONArray creators = getJSONArray(video, TAG_ENABLED_CREATORS);
        for (int i = 0; i < creators.length(); i++) {
            try {
                list.add(creators.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledCreators(JSONArray jsonArray) {
        try {
            video.put(TAG_ENABLED_CREATORS, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useCreationDateFilter() {
        return getBoolean(video, TAG_USE_CREATION_DATE_FILTER, false);
    }

    public void useCreationDateFilter(boolean value) {
        setBoolean(video, TAG_USE_CREATION_DATE_FILTER, value);
    }

    public String getFromCreationDate() {
        return getString(video, TAG_FROM_CREATION_DATE, "");
    }

    public void setFromCreationDate(String date) {
        setString(video, TAG_FROM_CREATION_DATE, date);
    }

    public String getToCreationDate() {
        return getString(video, TAG_TO_CREATION_DATE, "");
    }

    public void setToCreationDate(String date) {
        setString(video, TAG_TO_CREATION_DATE, date);
    }

    /**
     * Creates and stores an empty array when the key is missing, so callers never get an absent
     * array, and the key is written into video as a side effect.
     */
    private JSONArray getLastViewedVideoArray() {
        if (!video.has(TAG_LAST_VIDEOS)) {
            setJSONArray(video, TAG_LAST_VIDEOS, new JSONArray());
        }
        return getJSONArray(video, TAG_LAST_VIDEOS);
    }

    /**
     * Rebuilds the list with the new id first and at most four earlier ids after it, dropping any
     * earlier copy of the same id so it moves to the front.
     */
    public void addLastViewedVideo(String videoUuid) {
        JSONArray currentArray = getLastViewedVideoArray();
        // A new array is built instead of editing in place, so the ordering and duplicate removal
        // can be done in one forward pass.
        JSONArray newArray = new JSONArray();

        // Neues Element vorne einfügen
        newArray.put(videoUuid);

        // Bestehende Elemente durchgehen, nur die relevanten übernehmen
        for (int i = 0; i < currentArray.length(); i++) {
            // Example: adding F to [A,B,C,D,E] gives [F], then [F,A], [F,A,B], [F,A,B,C],
            // [F,A,B,C,D], and the loop stops before reaching E.
            String existingUuid = getString(currentArray, i);
            // Skipping the matching id lets a revisited video keep five distinct entries: adding C
            // to [A,B,C,D,E] yields [C,A,B,D,E].
            if (!existingUuid.equals(videoUuid)) {
                newArray.put(existingUuid);
            }
            // Stoppe, wenn bereits 5 vorhanden sind
            if (newArray.length() == 5) {
                // The length is checked after each put, so the loop stops as soon as the new array
                // holds five ids, including the one just added.
                break;
            }
        }
        // The key is overwritten with the new array, which replaces the old one in the video
        // object.
        setJSONArray(video, TAG_LAST_VIDEOS, newArray);
    }

    /**
     * Example: with last viewed [A,B] the result is CASE WHEN video_uuid IN ('A','B') THEN 0 ELSE
     * 1 END ASC, datetime(video_updated_date) DESC, datetime(video_created_date) DESC; with an
     * empty list only the two date terms remain.
     */
    public String getStartVideoOrderClause(){
        StringBuilder sb = new StringBuilder();
        JSONArray currentArray = getLastViewedVideoArray();
        // The CASE term is left out for an empty list because IN () with no values would not be
        // valid SQL.
        if (currentArray.length() > 0) {
            sb.append("CASE WHEN video_uuid IN (");
            String separator = "";
            for (int i = 0; i < currentArray.length(); i++) {
                sb.append(separator);
                // Each id is quoted and has its quotes doubled by escapeSql so it forms a single
                // string literal.
                sb.append("'" + escapeSql(getString(currentArray, i)) + "'");
                separator = ",";
            }
            // Zuletzt angesehene Videos zuerst
            sb.append(") THEN 0 ELSE 1 END ASC, ");
        }
        // Danach nach dem letzten Änderungsdatum sortieren
        sb.append("datetime(video_updated_date) DESC");
        // Creation date breaks ties between videos with the same update time.
        sb.append(", datetime(video_created_date) DESC");
        return sb.toString();
    }

    public boolean useMapExtent() {
        return getBoolean(video, TAG_USE_MAP_EXTENT, false);
    }

    public void useMapExtent(boolean value) {
        setBoolean(video, TAG_USE_MAP_EXTENT, value);
    }

    /**
     * Produces the same clauses as getFilterString but takes the job and task from its arguments
     * instead of the fields set by setJobTask. Its date conditions use datetime(), so the time of
     * day is kept in the comparison, whereas getFilterString compares whole days with date().
     */
    public String getListFilterString(String jobUuid, String taskUuid) {
        String projectName = JWorkspace.getInstance().getProjectName();
        StringBuilder sb = new StringBuilder();
        // The project name comes from the JWorkspace singleton, so the workspace must already be
        // set up when this runs.
        sb.append("video_project = '" + escapeSql(projectName) + "'");
        sb.append(" AND video_sync_status <> 2");  // we using filter function for trash
        // Check for Job Abhängig filter
        if (JWorkspace.getInstance().useJob2Map()) {
            // Special case, job related map in progress
            if (taskUuid != null) {
                // The task scope takes precedence: when a task id is given, the job id is ignored.
                sb.append(" AND video_task_uuid = '" + escapeSql(taskUuid) + "'");
            } else {
                if (jobUuid != null) {
                    sb.append(" AND video_job_uuid = '" + escapeSql(jobUuid) + "'");
                } else {
                    // With neither id, the job settings' own filter fragment is wrapped in
                    // parentheses and ORed with the global job rows; when includeGlobalJob is
                    // false, a further AND then removes those global rows again.
                    sb.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR video_job_uuid = 'global_job')");
                    if (!includeGlobalJob()) {
                        sb.append(" AND video_job_uuid <> 'global_job'");
                    }
                }
            }
        }
        // When the main video filter switch is off, every sub-filter below is ignored, even if its
        // own flag is set.
        if (!useVideoFilter()) {
            return sb.toString();
        }
        // Check for Kategorien
        if (useCategoryFilter()) {
            // An empty selection adds no IN clause, so an enabled category filter with nothing
            // chosen does not restrict the result.
            String selCats = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_CATEGORIES), true);
            if (!selCats.isEmpty()) {
                sb.append(" AND video_category IN(" + selCats + ")");
            }
        }
        // Check for Level
        if (useLevelFilter()) {
            String selLevels = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_LEVELS), true);
            if (!selLevels.isEmpty()) {
                sb.append(" AND video_level IN(" + selLevels + ")");
            }
        }
        // Check for Erstellter
        if (useCreatorFilter()) {
            String selCreators = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_CREATORS), true);
            if (!selCreators.isEmpty()) {
                sb.append(" AND video_created_by IN(" + selCreators + ")");
            }
        }
        // Check for creation date
        if (useCreationDateFilter()) {
            // The second argument to getFilterDateString differs between the lower bound (true)
            // and the upper bound (false), and each result is compared inclusively.
            String fromDate = JDataTypeHelper.getFilterDateString(getFromCreationDate(), true);
            String toDate = JDataTypeHelper.getFilterDateString(getToCreationDate(), false);
            sb.append(" AND datetime(video_created_date) >= datetime('" + fromDate + "')");
            sb.append(" AND datetime(video_created_date) <= datetime('" + toDate + "')");
        }
        // Check für Erstellungsdatum vor x Tagen
        if (usePeriodFilter()) {
            // The period filter only sets a lower bound on the creation date, computed from the
            // stored day count; it can be combined with the explicit date range above.
            String fromDate = JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter());
            sb.append(" AND datetime(video_created_date) >= datetime('" + fromDate + "')");
        }
        return sb.toString();
    }

    /**
     * Scopes by the jobUuid and taskUuid fields, so setJobTask must run first for a job or task
     * scope to apply; if both are still null, the clause falls back to the job settings' filter.
     */
    @Override
    public String getFilterString() {
        String projectName = JWorkspace.getInstance().getProjectName();
        StringBuilder sb = new StringBuilder();
        sb.append("video_project = '" + escapeSql(projectName) + "'");
        sb.append(" AND video_sync_status <> 2");  // we using filter function for trash
        // Check for Job Abhängig filter
        if (JWorkspace.getInstance().useJob2Map()) {
            // Special case, job related map in progress
            if (taskUuid != null) {
                sb.append(" AND video_task_uuid = '" + escapeSql(taskUuid) + "'");
            } else {
                if (jobUuid != null) {
                    sb.append(" AND video_job_uuid = '" + escapeSql(jobUuid) + "'");
                } else {
                    sb.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR video_job_uuid = 'global_job')");
                    if (!includeGlobalJob()) {
                        sb.append(" AND video_job_uuid <> 'global_job'");
                    }
                }
            }
        }
        if (!useVideoFilter()) {
            return sb.toString();
        }
        // Check for Kategorien
        if (useCategoryFilter()) {
            String selCats = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_CATEGORIES), true);
            if (!selCats.isEmpty()) {
                sb.append(" AND video_category IN(" + selCats + ")");
            }
        }
        // Check for Level
        if (useLevelFilter()) {
            String selLevels = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_LEVELS), true);
            if (!selLevels.isEmpty()) {
                sb.append(" AND video_level IN(" + selLevels + ")");
            }
        }
        // Check for Erstellter
        if (useCreatorFilter()) {
            String selCreators = getCommaSeparatedString(getJSONArray(video, TAG_ENABLED_CREATORS), true);
            if (!selCreators.isEmpty()) {
                sb.append(" AND video_created_by IN(" + selCreators + ")");
            }
        }
        // Check for creation date
        if (useCreationDateFilter()) {
            String fromDate = JDataTypeHelper.getFilterDateString(getFromCreationDate(), true);
            String toDate = JDataTypeHelper.getFilterDateString(getToCreationDate(), false);
            // date() compares calendar days only, so a video created at any time on the to-date
            // day still meets the upper bound.
            sb.append(" AND date(video_created_date) >= date('" + fromDate + "')");
            sb.append(" AND date(video_created_date) <= date('" + toDate + "')");
        }
        // Check für Erstellungsdatum vor x Tagen
        if (usePeriodFilter()) {
            String fromDate = JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter());
            sb.append(" AND date(video_created_date) >= date('" + fromDate + "')");
        }
        return sb.toString();
    }

    /**
     * Reports true when the master switch and at least one sub-filter flag are on; it checks only
     * the flags, so a category filter with an empty selection still counts as filtered even though
     * no IN clause is produced.
     */
    public boolean isFiltered() {

        if (!useVideoFilter()) {
            return false;
        }
        if (useCategoryFilter()) {
            return true;
        }
        // Check for Level
        if (useLevelFilter()) {
            return true;
        }
        // Check for Erstellter
        if (useCreatorFilter()) {
            return true;
        }
        // Check for Period
        if (usePeriodFilter()) {
            return true;
        }
        // Check for creation date
        return (useCreationDateFilter());
    }

    /**
     * Turns the main switch off when no sub-filter flag is set, so isFiltered then reports false.
     * It never turns the switch on.
     */
    public void finalizeSettings() {
        // Videofilter abschalten, wenn kein Einzelfilter aktiv ist
        if (!useCategoryFilter() && !useLevelFilter() && !useCreatorFilter() && !useCreationDateFilter() && !usePeriodFilter()) {
            useVideoFilter(false);
        }
    }

    /**
     * Either id can be null; getFilterString uses the task id first, then the job id, and uses the
     * job settings' filter when both are null.
     */
    @Override
    public void setJobTask(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }
}
