/*
 * Holds the point-list settings as a JSONObject and turns them into SQL WHERE-clause text for
 * point queries. createInstance wraps a given object in a new shared instance that getInstance
 * then hands out, and every getter and setter reads or writes one key of that object through the
 * JSONHelper helpers. The two filter-string builders first scope rows by project, sync status and
 * job or task, then add the optional category, creator, creation-date and period conditions, but
 * only while the point filter switch is on. finalizeSettings turns that switch off when none of
 * those four sub-filters is enabled.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IPoint;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPointSettings extends JSONHelper implements IPoint, JComponentSettings {

    /**
     * Keys under which each setting is stored in the wrapped JSONObject; changing a value here
     * orphans settings already saved under the old key.
     */
    private static final String TAG_LIST_SIZE = "pointlistsize";
    private static final String TAG_POINT_FILTER_ENABLED = "pointfilterEnabled";


    //SORT TAGS
    private static final String TAG_SORT_ORDER = "pointsortorder";
    private static final String TAG_SORT_FIELD = "pointsortfield";

    //MAP TAGS
    private static final String TAG_USE_MAP_EXTENT = "pointextent";
    private static final String TAG_USE_GLOBAL_JOB = "useglobaljob";

    //FILTER TAGS
    private static final String TAG_USE_PERIOD_FILTER = "userperiodfilter";
    private static final String TAG_ENABLED_PERIOD = "enabledperiod";

    private static final String TAG_USE_CATEGORY_FILTER = "userecategoryfilter";
    private static final String TAG_ENABLED_CATEGORIES = "enabledcategories";

    private static final String TAG_USE_CREATOR_FILTER = "usecreatorfilter";
    private static final String TAG_ENABLED_CREATORS = "enabledcreators";

    private static final String TAG_USE_CREATION_DATE_FILTER = "usecreationfilter";
    private static final String TAG_FROM_CREATION_DATE = "fromcreationdate";
    private static final String TAG_TO_CREATION_DATE = "tocreationdate";

    private static final String TAG_USE_CATEGORY_PICKLIST_FILTER = "userecategorypicklistfilter";
    private static final String TAG_ENABLED_PICKLIST_CATEGORIES = "enabledpicklistcategories";

    /**
     * Shared instance; getInstance returns null until createInstance has run once.
     */
    private static JPointSettings instance;
    /**
     * Settings store given to createInstance; all reads and writes go to this same object.
     */
    private JSONObject object;

    /**
     * Scope used by getFilterString; both stay null until setJobTask is called.
     */
    private String jobUuid;
    private String taskUuid;

    /**
     * Private so that createInstance is the only way to build an instance.
     */
    private JPointSettings(){

    }

    /**
     * Each call replaces the shared instance, so callers still holding an older instance keep
     * working on the old JSONObject.
     */
    public static synchronized JPointSettings createInstance(JSONObject obj) {
        instance = new JPointSettings();
        instance.init(obj);
        return instance;
    }

    public static synchronized JPointSettings getInstance(){
        return instance;
    }

    private void init(JSONObject obj){
        object = obj;
    }

    public boolean usePointFilter(){

        // Master switch for the category, creator, creation-date and period conditions; defaults
        // to false when the key is absent.
        return getBoolean(object, TAG_POINT_FILTER_ENABLED, false);
    }

    public void usePointFilter(boolean aPointFilterEnabled){

        setBoolean(object, TAG_POINT_FILTER_ENABLED, aPointFilterEnabled);
    }

    public String getPointSortOrder(){

        // Defaults to "DESC" when no order has been stored.
        return getString(object, TAG_SORT_ORDER, "DESC");
    }

    public void setPointSortOrder(String aSortOrder){

        setString(object, TAG_SORT_ORDER, aSortOrder);
    }

    public String getPointSortField(){

        // Defaults to sorting on point_created_date.
        return getString(object, TAG_SORT_FIELD, "point_created_date");
    }

    public void setPointSortField(String aSortField){

        setString(object, TAG_SORT_FIELD, aSortField);

    }

    public void toggleSortOrder(){

        // Any stored value other than exactly "ASC", including the "DESC" default, flips to "ASC";
        // only "ASC" flips to "DESC".
        if(getPointSortOrder().equals("ASC")){

            setPointSortOrder("DESC");
        }
        else{

            setPointSortOrder("ASC");
        }
    }

    public boolean includeGlobalJob(){

        // Defaults to true, so global-job points are kept unless this is set to false.
        return getBoolean(object, TAG_USE_GLOBAL_JOB, true);
    }

    public void includeGlobalJob(boolean anIncludeJob){

        setBoolean(object, TAG_USE_GLOBAL_JOB, anIncludeJob);
    }

    public boolean usePeriodFilter(){

        return getBoolean(object, TAG_USE_PERIOD_FILTER, false);
    }

    public void usePeriodFilter(boolean aPeriodFilterEnabled){

        setBoolean(object, TAG_USE_PERIOD_FILTER, aPeriodFilterEnabled);
    }

    public int getPeriodFilter(){

        // Number of days handed to getFilterPeriodDateString; defaults to 1.
        return getInteger(object,TAG_ENABLED_PERIOD, 1);
    }

    public void setPeriodFilter(int aDays){

        setInteger(object, TAG_ENABLED_PERIOD, aDays);
    }


    public boolean useCategoryFilter(){

        return getBoolean(object, TAG_USE_CATEGORY_FILTER, false);
    }

    public void useCategoryFilter(boolean aCategoryFilterEnabled){

        setBoolean(object, TAG_USE_CATEGORY_FILTER, aCategoryFilterEnabled);
    }

    public List<String> getEnabledCategories(){

        // Copies the stored array into a plain list; an element for which getString throws
        // JSONException is printed and skipped, so the list can be shorter than the array.
        List<String> categories = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, TAG_ENABLED_CATEGORIES);
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                categories.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }

    public void setEnabledCategories(JSONArray aNewEnabledCategories){

        try {
            // JSONObject.put replaces any previous array under this key in the shared object; it
            // does not merge with it.
            object.put(TAG_ENABLED_CATEGORIES, aNewEnabledCategories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public boolean useCreatorFilter(){

        return getBoolean(object, TAG_USE_CREATOR_FILTER, false);
    }

    public void useCreatorFilter(boolean aCreatorFilterEnabled){

        setBoolean(object, TAG_USE_CREATOR_FILTER, aCreatorFilterEnabled);
    }

    public List<String> getEnabledCreators(){

        List<String> creators = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, TAG_ENABLED_CREATORS);
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                creators.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return creators;
    }


    public void setEnabledCreators(JSONArray aNewEnabledCreators){

        try {
            object.put(TAG_ENABLED_CREATORS, aNewEnabledCreators);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useCreationDateFilter(){

        return getBoolean(object, TAG_USE_CREATION_DATE_FILTER, false);
    }

    public void useCreationDateFilter(boolean aCreationDateFilterEnabled){

        setBoolean(object, TAG_USE_CREATION_DATE_FILTER, aCreationDateFilterEnabled);
    }

    public String getFromCreationDate(){

        // Empty string when no start date is stored; the value is passed as is to
        // JDataTypeHelper.getFilterDateString.
        return getString(object, TAG_FROM_CREATION_DATE, "");
    }

    public void setFromCreationDate(String aFromCreationDate){

        setString(object, TAG_FROM_CREATION_DATE, aFromCreationDate);
    }

    public String getToCreationDate(){
        return getString(object, TAG_TO_CREATION_DATE, "");
    }

    public void setToCreationDate(String aToCreationDate){
        setString(object, TAG_TO_CREATION_DATE, aToCreationDate);
    }

    public boolean usePicklistCategoryFilter(){

        return getBoolean(object, TAG_USE_CATEGORY_PICKLIST_FILTER, false);
    }

    public void usePicklistCategoryFilter(boolean aCategoryFilterEnabled){

        setBoolean(object, TAG_USE_CATEGORY_PICKLIST_FILTER, aCategoryFilterEnabled);
    }

    public List<String> getEnabledPicklistCategories(){

        List<String> categories = new ArrayList<>();
        JSONArray jsonArray = getJSONArray(object, TAG_ENABLED_PICKLIST_CATEGORIES);
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                categories.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return categories;
    }


    public void setEnabledPicklistCategories(JSONArray aNewEnabledPicklistCategories){

        try {
            object.put(TAG_ENABLED_PICKLIST_CATEGORIES, aNewEnabledPicklistCategories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void finalizeSettings(){

        // Only these four flags are checked; if all are false, the master switch is cleared so
        // that isFiltered and the filter builders treat the list as unfiltered.
        boolean hasFilter =     useCategoryFilter()
                            ||  useCreatorFilter()
                            ||  useCreationDateFilter()
                            ||  usePeriodFilter();

        if(!hasFilter){

           usePointFilter(false);
        }
    }

    // Doubles single quotes so a value cannot break out of an SQL string literal
    private static String escapeSql(String aValue){

        return aValue == null ? null : aValue.replace("'", "''");
    }

    /**
     * Same clause as getFilterString, but the job and task come from the arguments, and the
     * jobUuid and taskUuid fields are neither read nor changed.
     */
    public String getListFilterString(String aJobUuid, String aTaskUuid){

        // Every clause starts with the project scope, with quotes doubled, and excludes rows whose
        // point_sync_status is 2.
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder sb = new StringBuilder();
        sb.append("point_project = '" + escapeSql(project) + "'");
        sb.append(" AND point_sync_status <> 2");

        if(JWorkspace.getInstance().useJob2Map()){
            // A task UUID outranks a job UUID; for example, job "j1" with no task and project
            // "North" gives "point_project = 'North' AND point_sync_status <> 2 AND point_job_uuid
            // = 'j1'".
            if(aTaskUuid != null){
                sb.append(" AND point_task_uuid = '" + escapeSql(aTaskUuid) + "'");
            }
            else if(aJobUuid != null){
                sb.append(" AND point_job_uuid = '" + escapeSql(aJobUuid) + "'");
            }
            else{
                // With no task or job given, points match the job filter from JJobSettings or
                // belong to 'global_job'; the "((" opened here is closed after the global_job
                // term.
                sb.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ")");
                sb.append(" OR point_job_uuid = 'global_job')");

                // Appended after the OR group, so it removes the global-job rows that the group
                // just let in.
                if(!includeGlobalJob()){
                    sb.append(" AND point_job_uuid <> 'global_job'");
                }
            }
        }

        // With the master switch off, the sub-filter flags are ignored and only the scope clause
        // is returned.
        if(!usePointFilter()){

            return sb.toString();
        }

        if(useCategoryFilter()){
            String catFilter = getCommaSeparatedString(
                    getJSONArray(object, TAG_ENABLED_CATEGORIES),
                    true);
            // An empty joined list adds no IN clause, so enabling the category filter with no
            // categories leaves categories unfiltered.
            if(!catFilter.isEmpty()){
                sb.append(" AND point_category IN("+catFilter+")");
            }
        }
        if(useCreatorFilter()){
            String creatorFilter = getCommaSeparatedString(
                    getJSONArray(object, TAG_ENABLED_CREATORS),
                    true);
            if(!creatorFilter.isEmpty()){
                sb.append(" AND point_created_by IN("+creatorFilter+")");
            }
        }
        if(useCreationDateFilter()){
            // Both bounds are always added together; the boolean tells getFilterDateString whether
            // it is building the start bound (true) or the end bound (false).
            sb.append(" AND datetime(point_created_date)" +
                    " >= datetime('"+JDataTypeHelper.getFilterDateString(getFromCreationDate(), true)+"')");

            sb.append(" AND datetime(point_created_date)" +
                    " <= datetime('"+JDataTypeHelper.getFilterDateString(getToCreationDate(), false)+"')");
        }

        if(usePeriodFilter()){

            // Adds a lower bound on the creation date computed from the day count; it can be
            // combined with the explicit date range, and both then apply.
            sb.append(" AND datetime(point_created_date)" +
                    " >= datetime('"+JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter())+"')");
        }

        return sb.toString();
    }

    @Override
    public String getFilterString(){

        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder sb = new StringBuilder();
        sb.append("point_project = '" + escapeSql(project) + "'");
        sb.append(" AND point_sync_status <> 2");

        if(JWorkspace.getInstance().useJob2Map()){
            if(taskUuid != null){
                sb.append(" AND point_task_uuid = '" + escapeSql(taskUuid) + "'");
            }
            else if(jobUuid != null){
                sb.append(" AND point_job_uuid = '" + escapeSql(jobUuid) + "'");
            }
            else{
                // Relies on JJobSettings.getInstance() already having been created; its filter
                // text is inserted unescaped inside the parentheses.
                sb.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ")");
                sb.append(" OR point_job_uuid = 'global_job')");

                if(!includeGlobalJob()){
                    sb.append(" AND point_job_uuid <> 'global_job'");
                }
            }
        }

        // Same early return as in getListFilterString: sub-filters count only while
        // usePointFilter() is true.
        if(!usePointFilter()){

            return sb.toString();
        }

        if(useCategoryFilter()){
            String catFilter = getCommaSeparatedString(
                    getJSONArray(object, TAG_ENABLED_CATEGORIES),
                    true);
            if(!catFilter.isEmpty()){
                sb.append(" AND point_category IN("+catFilter+")");
            }
        }
        if(useCreatorFilter()){
            String creatorFilter = getCommaSeparatedString(
                    getJSONArray(object, TAG_ENABLED_CREATORS),
                    true);
            if(!creatorFilter.isEmpty()){
                sb.append(" AND point_created_by IN("+creatorFilter+")");
            }
        }
        if(useCreationDateFilter()){
            sb.append(" AND datetime(point_created_date)" +
                    " >= datetime('"+JDataTypeHelper.getFilterDateString(getFromCreationDate(), true)+"')");

            sb.append(" AND datetime(point_created_date)" +
                    " <= datetime('"+JDataTypeHelper.getFilterDateString(getToCreationDate(), false)+"')");
        }

        if(usePeriodFilter()){

            sb.append(" AND datetime(point_created_date)" +
                    " >= datetime('"+JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter())+"')");
        }

        return sb.toString();
    }

    /**
     * Reads only the flags: it returns true when the master switch and at least one of the
     * category, creator, period or creation-date flags are on, even if the enabled list for that
     * filter is empty.
     */
    public boolean isFiltered(){

        if(!usePointFilter()){

            return false;
        }

        if(useCategoryFilter()){
            return true;
        }

        if(useCreatorFilter()){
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

    public boolean useMapExtent(){

        // Defaults to false when no extent setting is stored.
        return getBoolean(object, TAG_USE_MAP_EXTENT, false);
    }

    public void useMapExtent(boolean aExtentEnabled){

        setBoolean(object, TAG_USE_MAP_EXTENT, aExtentEnabled);
    }


    @Override
    public void setJobTask(String aJobUuid, String aTaskUuid) {

        jobUuid = aJobUuid;
        taskUuid = aTaskUuid;
    }
}
