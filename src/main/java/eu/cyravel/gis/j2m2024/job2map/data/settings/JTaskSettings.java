/*
 * Stores the task-list settings in one JSON object and turns them into SQL WHERE-clause text for
 * task queries. createInstance builds the shared instance around the given JSONObject. It keeps a
 * reference to that object, not a copy, so every setter writes straight into the caller's object.
 * Getters read through JSONHelper with a fallback default. The filter builders always begin with a
 * project condition and a sync-status condition, then narrow by task, by job, or by the job
 * settings filter. The per-field filters are added only when the master task filter flag is on.
 * getInstance returns null until createInstance has run.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ITask;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ITask is satisfied by getFilterString and setJobTask, which work together: setJobTask fixes the
 * task or job that getFilterString narrows to.
 */
public class JTaskSettings extends JSONHelper implements ITask, JComponentSettings {

    /**
     * JSON keys under which each setting is stored. Values saved under a key would no longer be
     * read if the key string changed, and the getter would fall back to its default.
     */
    private static final String TAG_USE_MAP_EXTENT = "taskmapextent";

    private static final String TAG_TASK_FILTER_ENABLED = "taskfilterEnabled";

    private static final String TAG_USE_PERIOD_FILTER = "userperiodfilter";
    private static final String TAG_ENABLED_PERIOD = "enabledperiod";

    private static final String TAG_USE_TYPE_FILTER = "usetypefilter";
    private static final String TAG_ENABLED_TYPES = "enabledtypes";

    private static final String TAG_USE_TYPE_PICKLST_FILTER = "usetypepicklistfilter";
    private static final String TAG_ENABLED_PICKLIST_TYPE = "enabledpicklisttypes";

    private static final String TAG_USE_PRIORITY_FILTER = "usepriorityfilter";
    private static final String TAG_USE_CLOSED_PRIORITY = "useclosedpriority";
    private static final String TAG_USE_LOW_PRIORITY = "uselowpriority";
    private static final String TAG_USE_NORMAL_PRIORITY = "usenormalpriority";
    private static final String TAG_USE_HIGH_PRIORITY = "usehighpriority";
    private static final String TAG_USE_DANGER_PRIORITY = "usedangerpriority";

    private static final String TAG_USE_CREATOR_FILTER = "usecreatorfilter";
    private static final String TAG_ENABLED_CREATORS = "enabledcreators";

    private static final String TAG_USE_RESPONSIBLLITY_FILTER = "useresponsibilityfilter";
    private static final String TAG_ENABLED_RESPONSIBILITIES = "enabledresponsibilities";

    private static final String TAG_USE_CREATION_DATE_FILTER = "usecreationfilter";
    private static final String TAG_FROM_CREATION_DATE = "fromcreationdate";
    private static final String TAG_TO_CREATION_DATE = "tocreationdate";

    private static final String TAG_LIST_SIZE = "tasklistsize";
    private static final String TAG_TASK_CRITICAL_DAYS = "taskcriticaldays";

    private static final String TAG_SORT_FIELD = "tasksortfield";
    private static final String TAG_SORT_ORDER = "taskortorder";
    private static final String TAG_LAST_TASKS = "lastviewtasks";

    /**
     * Shared instance, null until createInstance is called. Each createInstance call replaces it.
     */
    private static JTaskSettings instance = null;

    /**
     * The settings JSON handed to createInstance. Every getter and setter reads and writes this
     * object directly.
     */
    private JSONObject object;
    /**
     * Set only through setJobTask and read only by getFilterString. When both are null,
     * getFilterString falls back to the job settings filter.
     */
    private String jobUuid = null;
    private String taskUuid = null;
    /**
     * Synchronized together with getInstance, so a caller never sees an instance before init has
     * attached its JSON object.
     */
    public static synchronized JTaskSettings createInstance(JSONObject object) {
        instance = new JTaskSettings();
        instance.init(object);

        return instance;
    }

    /**
     * Returns whatever the last createInstance produced, or null if it has never been called.
     */
    public static synchronized JTaskSettings getInstance() {
        return instance;
    }

    private void init(JSONObject object) {
        this.object = object;
    }

    // Doubles single quotes so values can be embedded in SQL string literals
    private static String escapeSql(String value) {
        // Example: "O'Neil" becomes "O''Neil", which keeps the quote inside the surrounding '...'
        // literal. A null input stays null.
        return value == null ? null : value.replace("'", "''");
    }

    public String getTaskSortOrder() {
        // Falls back to "DESC" when no sort order is stored.
        return getString(object, TAG_SORT_ORDER, "DESC");
    }

    public void setTaskSortOrder(String sortOrder) {
        setString(object, TAG_SORT_ORDER, sortOrder);
    }

    public String getTaskSortField() {
        return getString(object, TAG_SORT_FIELD, "task_created_date");
    }

    public void setTaskSortField(String sortField) {
        setString(object, TAG_SORT_FIELD, sortField);
    }

    /**
     * Number of days, default 5, read from the stored settings. No setter exists here, so the
     * value can only come from the JSON itself.
     */
    public int getCriticalDays() {
        return getInteger(object, TAG_TASK_CRITICAL_DAYS, 5);
    }

    /**
     * The check is a case-sensitive equals on "ASC", so any other stored value, including "asc",
     * flips to "ASC". From the default "DESC" the first call yields "ASC".
     */
    public void toggleSortOrder() {
        if (getTaskSortOrder().equals("ASC")) {
            setTaskSortOrder("DESC");
        } else {
            setTaskSortOrder("ASC");
        }
    }

    /**
     * Master switch. When it is false, getFilterString and getListFilterString return right after
     * the job/task part, and getPicklistFilterString skips every field filter.
     */
    public boolean useTaskFilter() {
        return getBoolean(object, TAG_TASK_FILTER_ENABLED, false);
    }

    public void useTaskFilter(boolean value) {
        setBoolean(object, TAG_TASK_FILTER_ENABLED, value);
    }

    public boolean usePeriodFilter() {
        return getBoolean(object, TAG_USE_PERIOD_FILTER, false);
    }

    public void usePeriodFilter(boolean value) {
        setBoolean(object, TAG_USE_PERIOD_FILTER, value);
    }

    /**
     * The period in months, default 1. It is passed to JDataTypeHelper.getFilterPeriodDateString
     * to get the earliest creation date allowed.
     */
    public int getPeriodFilter() {
        return getInteger(object, TAG_ENABLED_PERIOD, 1);
    }

    public void setPeriodFilter(int months) {
        setInteger(object, TAG_ENABLED_PERIOD, months);
    }

    public boolean useTypeFilter() {
        return getBoolean(object, TAG_USE_TYPE_FILTER, false);
    }

    public void useTypeFilter(boolean value) {
        setBoolean(object, TAG_USE_TYPE_FILTER, value);
    }

    /**
     * Copies the stored array into a new list, so changing the list does not touch the settings.
     * An entry for which getString throws JSONException is skipped after its stack trace is
     * printed.
     */
    public List<String> getEnabledTypes() {
        List<String> data = new ArrayList<>();

        JSONArray typesArray = getJSONArray(object, TAG_ENABLED_TYPES);
        for (int i = 0; i < typesArray.length(); i++) {
            try {
                data.add(typesArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Puts the given array under the key, replacing any earlier list. A failing put is only
     * printed, never rethrown.
     */
    public void setEnabledTypes(JSONArray types) {
        try {
            object.put(TAG_ENABLED_TYPES, types);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean usePriorityFilter() {
        return getBoolean(object, TAG_USE_PRIORITY_FILTER, false);
    }

    public void usePriorityFilter(boolean value) {
        setBoolean(object, TAG_USE_PRIORITY_FILTER, value);
    }

    public boolean useClosedPriority() {
        return getBoolean(object, TAG_USE_CLOSED_PRIORITY, false);
    }

    public void useClosedPriority(boolean value) {
        setBoolean(object, TAG_USE_CLOSED_PRIORITY, value);
    }

    public boolean useLowPriority() {
        return getBoolean(object, TAG_USE_LOW_PRIORITY, false);
    }

    public void useLowPriority(boolean value) {
        setBoolean(object, TAG_USE_LOW_PRIORITY, value);
    }

    public boolean useNormalPriority() {
        return getBoolean(object, TAG_USE_NORMAL_PRIORITY, false);
    }

    public void useNormalPriority(boolean value) {
        setBoolean(object, TAG_USE_NORMAL_PRIORITY, value);
    }

    public boolean useHighPriority() {
        return getBoolean(object, TAG_USE_HIGH_PRIORITY, false);
    }

    public void useHighPriority(boolean value) {
        setBoolean(object, TAG_USE_HIGH_PRIORITY, value);
    }

    public boolean useDangerPriority() {
        return getBoolean(object, TAG_USE_DANGER_PRIORITY, false);
    }

    public void useDangerPriority(boolean value) {
        setBoolean(object, TAG_USE_DANGER_PRIORITY, value);
    }

    public boolean useCreatorFilter() {
        return getBoolean(object, TAG_USE_CREATOR_FILTER, false);
    }

    public void useCreatorFilter(boolean value) {
        setBoolean(object, TAG_USE_CREATOR_FILTER, value);
    }

    /**
     * Same copy-and-skip approach as getEnabledTypes, applied to the creator list.
     */
    public List<String> getEnabledCreators() {
        List<String> data = new ArrayList<>();

        JSONArray creatorsArray = getJSONArray(object, TAG_ENABLED_CREATORS);
        for (int i = 0; i < creatorsArray.length(); i++) {
            try {
                data.add(creatorsArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public void setEnabledCreators(JSONArray types) {
        try {
            object.put(TAG_ENABLED_CREATORS, types);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useResponsibilityFilter() {
        return getBoolean(object, TAG_USE_RESPONSIBLLITY_FILTER, false);
    }

    public void useResponsibilityFilter(boolean value) {
        setBoolean(object, TAG_USE_RESPONSIBLLITY_FILTER, value);
    }

    /**
     * Same copy-and-skip approach as getEnabledTypes, applied to the responsibility list.
     */
    public List<String> getEnabledResponsibilities() {
        List<String> data = new ArrayList<>();

        JSONArray responsibilitiesArray = getJSONArray(object, TAG_ENABLED_RESPONSIBILITIES);
        for (int i = 0; i < responsibilitiesArray.length(); i++) {
            try {
                data.add(responsibilitiesArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public void setEnabledResponsibilities(JSONArray types) {
        try {
            object.put(TAG_ENABLED_RESPONSIBILITIES, types);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean useCreationDateFilter() {
        return getBoolean(object, TAG_USE_CREATION_DATE_FILTER, false);
    }

    public void useCreationDateFilter(boolean value) {
        setBoolean(object, TAG_USE_CREATION_DATE_FILTER, value);
    }

    /**
     * An empty string means no date is stored. The value goes to
     * JDataTypeHelper.getFilterDateString with true for the lower bound.
     */
    public String getFromCreationDate() {
        return getString(object, TAG_FROM_CREATION_DATE, "");
    }

    public void setFromCreationDate(String date) {
        setString(object, TAG_FROM_CREATION_DATE, date);
    }

    /**
     * An empty string means no date is stored. The value goes to
     * JDataTypeHelper.getFilterDateString with false for the upper bound.
     */
    public String getToCreationDate() {
        return getString(object, TAG_TO_CREATION_DATE, "");
    }

    public void setToCreationDate(String date) {
        setString(object, TAG_TO_CREATION_DATE, date);
    }

    public boolean useTypePicklistFilter() {
        return getBoolean(object, TAG_USE_TYPE_PICKLST_FILTER, false);
    }

    public void useTypePicklistFilter(boolean value) {
        setBoolean(object, TAG_USE_TYPE_PICKLST_FILTER, value);
    }

    /**
     * Same copy-and-skip approach as getEnabledTypes, applied to the picklist type list.
     */
    public List<String> getEnabledPicklistTypes() {
        List<String> data = new ArrayList<>();

        JSONArray typesArray = getJSONArray(object, TAG_ENABLED_PICKLIST_TYPE);
        for (int i = 0; i < typesArray.length(); i++) {
            try {
                data.add(typesArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    public void setEnabledPicklistTypes(JSONArray types) {
        try {
            object.put(TAG_ENABLED_PICKLIST_TYPE, types);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and stores an empty array the first time, so addLastViewedTasks can always iterate
     * without checking for a missing key.
     */
    private JSONArray getLastViewedTaskArray(){
        if(!object.has(TAG_LAST_TASKS)){
            setJSONArray(object, TAG_LAST_TASKS, new JSONArray());
        }
        return getJSONArray(object, TAG_LAST_TASKS);
    }

    /**
     * Keeps a most-recent-first list of at most five distinct ids. The new id goes first, and
     * older ids follow in their old order, minus any copy of the new one. Example: adding "c" to
     * [a,b,c,d,e] gives [c,a,b,d,e], and adding "f" gives [f,a,b,c,d].
     */
    public void addLastViewedTasks(String lastviewedtask) {
        JSONArray array = getLastViewedTaskArray();
        JSONArray newArray = new JSONArray();

        newArray.put(lastviewedtask);

        for (int i = 0; i < array.length(); i++) {
            String jobGuid = getString(array, i);
            if (!jobGuid.equals(lastviewedtask)) {
                newArray.put(jobGuid);
            }
            // The length check runs after every entry, including skipped duplicates, so the list
            // stops growing exactly at five.
            if (newArray.length() == 5) {
                break;
            }
        }
        // Replaces the stored array with the rebuilt one instead of editing the old array in
        // place.
        setJSONArray(object, TAG_LAST_TASKS, newArray);
    }

    public boolean useMapExtent() {
        return getBoolean(object, TAG_USE_MAP_EXTENT, false);
    }

    public void useMapExtent(boolean value) {
        setBoolean(object, TAG_USE_MAP_EXTENT, value);
    }

    /**
     * Switches the master task filter off when none of the six sub-filter flags is on. The
     * picklist type flag and the map extent flag are not part of this check. The priority flag
     * counts here even when no priority level is selected.
     */
    public void finalizeSettings(){
        if(!useTypeFilter() && !useResponsibilityFilter() && !useCreatorFilter() && !useCreationDateFilter() && !usePriorityFilter() && !usePeriodFilter()){
            useTaskFilter(false);
        }
    }

    /**
     * Works like getFilterString, but the job and task come from the parameters, which shadow the
     * fields set by setJobTask. Note the order of parameters: jobUuid first, then taskUuid.
     */
    public String getListFilterString(String jobUuid, String taskUuid){
        String projectName = JWorkspace.getInstance().getProjectName();
        StringBuilder result = new StringBuilder();

        result.append("task_project = '" + escapeSql(projectName) + "'");

        // IFNULL maps a missing sync status to 1, so those rows stay in the result. Only rows
        // whose status is exactly 2 are excluded.
        result.append(" AND IFNULL(task_sync_status,1) <> 2");

        // A task id takes precedence over a job id. When both are given, only the task condition
        // is added.
        if(taskUuid != null){
            result.append(" AND task_uuid = '" +escapeSql(taskUuid)+"'");
        } else if(jobUuid != null){
            result.append(" AND task_job_uuid = '" +escapeSql(jobUuid)+"'");
        } else{
            // The job settings filter is wrapped in parentheses so that any OR inside it stays
            // grouped under the preceding AND.
            result.append(" AND (" + JJobSettings.getInstance().getFilterString() + ")");
        }

        if(!useTaskFilter()){
            return result.toString();
        }

        // The separator is emitted only before the second and later selected levels. Example:
        // closed and high selected gives " AND task_priority IN(0,3)".
        String separator = "";
        if(usePriorityFilter()){
            result.append(" AND task_priority IN(");
            separator = "";
            if(useClosedPriority()){
                result.append("0");
                separator = ",";
            }

            if(useLowPriority()){
                result.append(separator + "1");
                separator = ",";
            }

            if(useNormalPriority()){
                result.append(separator + "2");
                separator = ",";
            }

            if(useHighPriority()){
                result.append(separator + "3");
                separator = ",";
            }

            // Danger is the last level checked, so the separator is not updated after it.
            if(useDangerPriority()){
                result.append(separator + "4");
            }

            result.append(")");
        }

        if(useTypeFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_TYPES);
            // An empty joined string skips the clause entirely. An enabled filter with no stored
            // entries therefore does not restrict the result.
            String strTypes = getCommaSeparatedString(typesArray, true);
            if(!strTypes.isEmpty()) {
                result.append(" AND task_type IN(" + strTypes + ")");
            }
        }

        if(useCreatorFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_CREATORS);
            String strCreators = getCommaSeparatedString(typesArray, true);
            if(!strCreators.isEmpty()) {
                result.append(" AND task_created_by IN(" + strCreators + ")");
            }
        }

        if(useResponsibilityFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_RESPONSIBILITIES);
            String strResponsibilities = getCommaSeparatedString(typesArray, true);
            if(!strResponsibilities.isEmpty()) {
                result.append(" AND task_responsibility IN(" + strResponsibilities + ")");
            }
        }

        if(useCreationDateFilter()){
            // Both date bounds are inclusive. Each side is wrapped in datetime() so the column and
            // the bound are compared in the same text format.
            result.append(" AND datetime(task_created_date) >= datetime('" + JDataTypeHelper.getFilterDateString(getFromCreationDate(), true) + "')");
            result.append(" AND datetime(task_created_date) <= datetime('" + JDataTypeHelper.getFilterDateString(getToCreationDate(), false) + "')");
        }

        if(usePeriodFilter()){
            // Adds only a lower bound; the period filter has no end date.
            result.append(" AND datetime(task_created_date) >= datetime('" + JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter()) + "')");
        }

        return result.toString();
    }

    @Override
    public String getFilterString(){
        String projectName = JWorkspace.getInstance().getProjectName();
        StringBuilder result = new StringBuilder();

        result.append("task_project = '" + escapeSql(projectName) + "'");

        result.append(" AND IFNULL(task_sync_status,1) <> 2");

        if(taskUuid != null){
            result.append(" AND task_uuid = '" +escapeSql(taskUuid)+"'");
        } else if(jobUuid != null){
            result.append(" AND task_job_uuid = '" +escapeSql(jobUuid)+"'");
        } else{
            result.append(" AND (" + JJobSettings.getInstance().getFilterString() + ")");
        }

        if(!useTaskFilter()){
            return result.toString();
        }

        String separator = "";
        if(usePriorityFilter()){
            result.append(" AND task_priority IN(");
            separator = "";
            if(useClosedPriority()){
                result.append("0");
                separator = ",";
            }

            if(useLowPriority()){
                result.append(separator + "1");
                separator = ",";
            }

            if(useNormalPriority()){
                result.append(separator + "2");
                separator = ",";
            }

            if(useHighPriority()){
                result.append(separator + "3");
                separator = ",";
            }

            if(useDangerPriority()){
                result.append(separator + "4");
            }

            result.append(")");
        }

        if(useTypeFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_TYPES);
            String strTypes = getCommaSeparatedString(typesArray, true);
            if(!strTypes.isEmpty()) {
                result.append(" AND task_type IN(" + strTypes + ")");
            }
        }

        if(useCreatorFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_CREATORS);
            String strCreators = getCommaSeparatedString(typesArray, true);
            if(!strCreators.isEmpty()) {
                result.append(" AND task_created_by IN(" + strCreators + ")");
            }
        }

        if(useResponsibilityFilter()){
            JSONArray typesArray = getJSONArray(object, TAG_ENABLED_RESPONSIBILITIES);
            String strResponsibilities = getCommaSeparatedString(typesArray, true);
            if(!strResponsibilities.isEmpty()) {
                result.append(" AND task_responsibility IN(" + strResponsibilities + ")");
            }
        }

        if(useCreationDateFilter()){
            result.append(" AND datetime(task_created_date) >= datetime('" + JDataTypeHelper.getFilterDateString(getFromCreationDate(), true) + "')");
            result.append(" AND datetime(task_created_date) <= datetime('" + JDataTypeHelper.getFilterDateString(getToCreationDate(), false) + "')");
        }

        if(usePeriodFilter()){
            result.append(" AND datetime(task_created_date) >= datetime('" + JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter()) + "')");
        }

        return result.toString();
    }
    /**
     * The parameter order is taskUuid first, then jobUuid, the reverse of getListFilterString. The
     * job condition is always appended here, whether or not a task is given.
     */
    public String getPicklistFilterString(String taskUuid, String jobUuid){
        String projectName = JWorkspace.getInstance().getProjectName();
        StringBuilder result = new StringBuilder();

        result.append("task_project = '" + escapeSql(projectName) + "'");
        result.append(" AND IFNULL(task_sync_status,1) <> 2");

        result.append(" AND task_job_uuid = '" +escapeSql(jobUuid)+"'");

        if(useTaskFilter()) {

            String separator = "";
            if (usePriorityFilter()) {
                result.append(" AND task_priority IN(");
                separator = "";
                if (useClosedPriority()) {
                    result.append("0");
                    separator = ",";
                }

                if (useLowPriority()) {
                    result.append(separator + "1");
                    separator = ",";
                }

                if (useNormalPriority()) {
                    result.append(separator + "2");
                    separator = ",";
                }

                if (useHighPriority()) {
                    result.append(separator + "3");
                    separator = ",";
                }

                if (useDangerPriority()) {
                    result.append(separator + "4");
                }

                result.append(")");
            }

            if (useTypeFilter()) {
                JSONArray typesArray = getJSONArray(object, TAG_ENABLED_TYPES);
                String strTypes = getCommaSeparatedString(typesArray, true);
                if (!strTypes.isEmpty()) {
                    result.append(" AND task_type IN(" + strTypes + ")");
                }
            }

            if (useCreatorFilter()) {
                JSONArray typesArray = getJSONArray(object, TAG_ENABLED_CREATORS);
                String strCreators = getCommaSeparatedString(typesArray, true);
                if (!strCreators.isEmpty()) {
                    result.append(" AND task_created_by IN(" + strCreators + ")");
                }
            }

            if (useResponsibilityFilter()) {
                JSONArray typesArray = getJSONArray(object, TAG_ENABLED_RESPONSIBILITIES);
                String strResponsibilities = getCommaSeparatedString(typesArray, true);
                if (!strResponsibilities.isEmpty()) {
                    result.append(" AND task_responsibility IN(" + strResponsibilities + ")");
                }
            }

            if (useCreationDateFilter()) {
                result.append(" AND datetime(task_created_date) >= datetime('" + JDataTypeHelper.getFilterDateString(getFromCreationDate(), true) + "')");
                result.append(" AND datetime(task_created_date) <= datetime('" + JDataTypeHelper.getFilterDateString(getToCreationDate(), false) + "')");
            }

            if (usePeriodFilter()) {
                // Unlike the other builders, this compares with date() rather than datetime().
                // Only the day is compared, so any time on the starting day passes.
                result.append(" AND date(task_created_date) >= date('" + JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter()) + "')");
            }
        }

        // With a task id, the result is ORed with a condition matching that task in that job. The
        // task then appears even if the filters would exclude it. Example: (task_job_uuid = 'J'
        // AND task_uuid = 'T' ) OR ( task_project = ... ). The task branch carries no project or
        // sync-status condition.
        if(taskUuid != null){
            StringBuilder res = new StringBuilder();
            res.append("(task_job_uuid = '" + escapeSql(jobUuid) + "' AND task_uuid = '" + escapeSql(taskUuid) + "' )");
            res.append(" OR ( "+result.toString()+")");
            return res.toString();
        }


        return result.toString();
    }

    /**
     * True only when the master flag is on and at least one sub-filter applies. Unlike
     * finalizeSettings, the priority filter counts only if at least one level is selected. The
     * type, creator, responsibility, period and creation-date flags count on their own, even with
     * empty lists or blank dates. The picklist type flag and the map extent flag are not
     * considered.
     */
    public boolean isFiltered(){
        if(!useTaskFilter()){
            return false;
        }
        
        if(usePriorityFilter()){
            if(useHighPriority()){
                return true;
            }

            if(useDangerPriority()){
                return true;
            }

            if(useNormalPriority()){
                return true;
            }

            if(useLowPriority()){
                return true;
            }

            if(useClosedPriority()){
                return true;
            }
        }

        if(useTypeFilter()){
            return true;
        }

        if(useCreatorFilter()){
            return true;
        }

        if(useResponsibilityFilter()){
            return true;
        }

        if(usePeriodFilter()){
            return true;
        }

        if(useCreationDateFilter()){
            return true;
        }

        return false;
    }

    @Override
    public void setJobTask(String jobUuid, String taskUuid){
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }
}
