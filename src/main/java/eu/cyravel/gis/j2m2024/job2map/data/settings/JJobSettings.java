/*
 * Holds the job-list filter and sort preferences in one shared JSON object and turns them into SQL
 * fragments for querying jobs. createInstance must run before getInstance returns anything but
 * null, and each call replaces the singleton and its backing object. Every getter and setter reads
 * or writes a key of that object through the inherited JSONHelper accessors, supplying a default
 * when the key is absent. getFilterString and getPicklistFilterString combine the project,
 * sync-status, closed-job and sub-filter flags into a WHERE condition. getStartJobOrderClause and
 * addLastViewedJob share a most-recently-viewed list that drives the ordering.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IJob;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data Class for Job filter settings
 */
public class JJobSettings extends JSONHelper implements IJob, JComponentSettings {

    /**
     * Backing settings object; every accessor reads and writes through this single reference.
     */
    private JSONObject object;
    private String project;

    private static final String TAG_JOB_FILTER_ENABLED = "jobfilterEnabled";
    private static final String TAG_SORT_ORDER = "jobsortorder";
    private static final String TAG_SORT_FIELD = "jobsortfield";
    private static final String TAG_ICLUDE_CLOSED_JOBS = "includeclosedjobs";
    private static final String TAG_USE_PERIOD_FILTER = "userperiodfilter";
    private static final String TAG_LIST_SIZE = "joblistsize";
    private static final String TAG_LAST_JOBS = "lastviewdjobs";
    private static final String TAG_USE_MAP_EXTENT = "jobmapextent";

    private static final String TAG_ENABLED_PERIOD = "enabledperiod";
    private static final String TAG_USE_TOPIC_FILTER = "usetopicfilter";
    private static final String TAG_ENABLED_TOPICS = "enabledtopics";

    private static final String TAG_USE_RESPONSIBLLITY_FILTER = "useresponsibilityfilter";
    private static final String TAG_ENABLED_RESPONSIBILITIES = "enabledresponsibilities";

    private static final String TAG_USE_CREATOR_FILTER = "usecreatorfilter";
    private static final String TAG_ENABLED_CREATORS = "enabledcreators";

    private static final String TAG_USE_CREATION_DATE_FILTER = "usecreationfilter";
    private static final String TAG_FROM_CREATION_DATE = "fromcreationdate";
    private static final String TAG_TO_CREATION_DATE = "tocreationdate";

    // used to apply advanced picklist filter
    private static final String TAG_USE_TOPIC_PICKLST_FILTER = "usetopicpicklistfilter";
    private static final String TAG_ENABLED_PICKLIST_TOPICS = "enabledpicklisttopics";

    /**
     * When non-null, getFilterString ignores every other filter and matches only this job within
     * the current project.
     */
    private String jobUuid;
    /**
     * Volatile singleton reference; it stays null until createInstance runs, so getInstance
     * callers must handle null before that.
     */
    private static volatile JJobSettings instance = null;

    private JJobSettings() {

    }

    /**
     * Builds a fresh instance on every call, discarding any previous instance and its jobUuid,
     * then binds it to the given settings object.
     */
    public static synchronized JJobSettings createInstance(final JSONObject settings) {
        instance = new JJobSettings();
        instance.init(settings);
        return instance;
    }

    public static synchronized JJobSettings getInstance() {
        return instance;
    }

    /**
     * Initialize the general data object
     *
     * @param object JSONObject
     */
    private void init(final JSONObject object) {
        this.object = object;
    }

    /**
     * Escapes single quotes for use inside an SQL string literal
     */
    private static String escapeSql(final String value) {
        // Doubles each single quote so a value can sit inside a quoted SQL literal, e.g. O'Brien
        // becomes O''Brien; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Is jobs sorted ascending or descending
     */
    public String getJobSortOrder() {
        // Defaults to "DESC" when no order has been stored.
        return getString(this.object, TAG_SORT_ORDER, "DESC");
    }

    public void setJobSortOrder(final String sortOrder) {
        setString(this.object, TAG_SORT_ORDER, sortOrder);
    }

    /**
     * Field to use for sorting
     */
    public String getJobSortField() {
        return getString(this.object, TAG_SORT_FIELD, "job_created_date");
    }

    public void setJobSortField(final String sortField) {
        setString(this.object, TAG_SORT_FIELD, sortField);
    }

    /**
     * Only an exact "ASC" flips to "DESC"; any other stored value, including the default, becomes
     * "ASC".
     */
    public void toggleSortOrder() {
        if (getJobSortOrder().equals("ASC")) {
            setJobSortOrder("DESC");
        } else {
            setJobSortOrder("ASC");
        }
    }

    /**
     * Should the job list be filtered
     */
    public boolean useJobFilter() {
        // Master switch: when false, the topic, responsibility, creator, date and period flags are
        // ignored by both filter-string builders and by isFiltered.
        return getBoolean(this.object, TAG_JOB_FILTER_ENABLED, false);
    }

    public void useJobFilter(final boolean jobFilter) {
        setBoolean(this.object, TAG_JOB_FILTER_ENABLED, jobFilter);
    }

    /**
     * Should the job list include closed jobs or cancelled
     */
    public boolean includeClosedJobs() {
        // Defaults to true, so closed jobs are shown unless the setting has been turned off
        // explicitly.
        return getBoolean(this.object, TAG_ICLUDE_CLOSED_JOBS, true);
    }

    public void includeClosedJobs(final boolean includeClosed) {
        setBoolean(this.object, TAG_ICLUDE_CLOSED_JOBS, includeClosed);
    }

    // -- P E R I O D --

    /**
     * Whether to include jobs for a given period
     */
    public boolean usePeriodFilter() {
        return getBoolean(this.object, TAG_USE_PERIOD_FILTER, false);
    }

    public void usePeriodFilter(final boolean usePeriod) {
        setBoolean(this.object, TAG_USE_PERIOD_FILTER, usePeriod);
    }

    public int getPeriodFilter() {
        // Period value passed to JDataTypeHelper.getFilterPeriodDateString; defaults to 1 when
        // unset.
        return getInteger(this.object, TAG_ENABLED_PERIOD, 1);
    }

    public void setPeriodFilter(final int period) {
        setInteger(this.object, TAG_ENABLED_PERIOD, period);
    }

    //----------------------------------------

    // -- J O B    T O P I C S --

    public List<String> getEnabledTopics() {
        List<String> list = new ArrayList<>();
        // Each array entry becomes one list item; an entry whose read throws JSONException is
        // skipped after its stack trace is printed.
        JSONArray array = getJSONArray(this.object, TAG_ENABLED_TOPICS);
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledTopics(final JSONArray array) {
        try {
            // Replaces the whole stored array under this key instead of merging with the previous
            // selection.
            this.object.put(TAG_ENABLED_TOPICS, array );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether or not to include job topics in filter
     * Only included jobs for selected topics
     */
    public boolean useTopicFilter() {
        return getBoolean(this.object, TAG_USE_TOPIC_FILTER, false);
    }

    public void useTopicFilter(final boolean useTopic) {
        setBoolean(this.object, TAG_USE_TOPIC_FILTER, useTopic);
    }

    // -------------------------------------


    // -- J O B    R E S P O N S I B I L I T I E S --

    public List<String> getEnabledResponsibilities() {
        List<String> list = new ArrayList<>();
        // Same copy loop as getEnabledTopics, applied to the responsibility array.
        JSONArray array = getJSONArray(this.object, TAG_ENABLED_RESPONSIBILITIES);
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledResponsibilities(final JSONArray array) {
        try {
            this.object.put(TAG_ENABLED_RESPONSIBILITIES, array );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether or not to include job responsibilities in filter
     * Only included jobs for selected responsibilities
     */
    public boolean useResponsibilityFilter() {
        return getBoolean(this.object, TAG_USE_RESPONSIBLLITY_FILTER, false);
    }

    public void useResponsibilityFilter(final boolean useResponsibility) {
        setBoolean(this.object, TAG_USE_RESPONSIBLLITY_FILTER, useResponsibility);
    }
    // -------------------------------------


    // -- J O B    C R E A T O R S --

    public List<String> getEnabledCreators() {
        List<String> list = new ArrayList<>();
        // Same copy loop as getEnabledTopics, applied to the creator array.
        JSONArray array = getJSONArray(this.object, TAG_ENABLED_CREATORS);
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public void setEnabledCreators(final JSONArray array) {
        try {
            this.object.put(TAG_ENABLED_CREATORS, array );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Whether or not to include job creators in filter
     * Only included jobs for selected creators
     */
    public boolean useCreatorFilter() {
        return getBoolean(this.object, TAG_USE_CREATOR_FILTER, false);
    }

    public void useCreatorFilter(final boolean useCreator) {
        setBoolean(this.object, TAG_USE_CREATOR_FILTER, useCreator);
    }
    // -------------------------------------


    // -- J O B    C R E A T I O N    D A T E --

    /**
     * Whether to use job creation date in filter
     */
    public boolean useCreationDateFilter() {
        return getBoolean(this.object, TAG_USE_CREATION_DATE_FILTER, false);
    }

    public void useCreationDateFilter(final boolean useCreationDate) {
        setBoolean(this.object, TAG_USE_CREATION_DATE_FILTER, useCreationDate);
    }

    public String getFromCreationDate() {
        // Empty string when no date is stored; the value is passed as is to
        // JDataTypeHelper.getFilterDateString.
        return getString(this.object, TAG_FROM_CREATION_DATE, "");
    }

    public void setFromCreationDate(final String value) {
        setString(this.object, TAG_FROM_CREATION_DATE, value);
    }

    public String getToCreationDate() {
        return getString(this.object, TAG_TO_CREATION_DATE, "");
    }

    public void setToCreationDate(final String value) {
        setString(this.object, TAG_TO_CREATION_DATE, value);
    }

    // -------------------------------------

    //---------------------------------------------------
    //-- P I C K L I S T   F I L T E R     S E T T I N G

    // used to apply advanced picklist filter
    public boolean useTopicPicklistFilter() {
        return getBoolean(this.object, TAG_USE_TOPIC_PICKLST_FILTER, false);
    }

    public void useTopicPicklistFilter(final boolean usePicklistTopic) {
        setBoolean(this.object, TAG_USE_TOPIC_PICKLST_FILTER, usePicklistTopic);
    }

    public List<String> getEnabledPicklistTopics() {
        List<String> list = new ArrayList<>();
        // Same copy loop as getEnabledTopics; these entries are not read by either filter-string
        // builder shown here.
        JSONArray array = getJSONArray(this.object, TAG_ENABLED_PICKLIST_TOPICS);
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    //---------------------------------------------------


    // --

    public boolean useMapExtent() {
        return getBoolean(this.object, TAG_USE_MAP_EXTENT, false);
    }

    public void useMapExtent(final boolean useMapExtent ) {
        setBoolean(this.object, TAG_USE_MAP_EXTENT, useMapExtent);
    }

    // --


    public void setEnabledPicklistTopics(final JSONArray array) {
        try {
            this.object.put(TAG_ENABLED_PICKLIST_TOPICS, array );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the master job filter off when none of the topic, responsibility, creator,
     * creation-date or period flags is set, so a filter with nothing selected does not stay marked
     * active.
     */
    public void finalizeSettings() {
        if (!useTopicFilter() && !useResponsibilityFilter() && !useCreatorFilter() &&
                !useCreationDateFilter() && !usePeriodFilter()) {
            useJobFilter(false);
        }
    }

    /**
     * True only when the master flag is on and at least one of the five sub-filter flags is also
     * on; the map-extent and picklist-topic flags are not considered.
     */
    public boolean isFiltered() {
        if (!useJobFilter()) {
            return false;
        } else {
            return useTopicFilter() || useResponsibilityFilter() ||
                    useCreatorFilter() || useCreationDateFilter() || usePeriodFilter();
        }
    }

    /**
     * Builds the same WHERE condition as getFilterString but ignores the jobUuid restriction; a
     * non-null picklistJobUuid is ORed in so that job is always matched even if the filters would
     * exclude it.
     */
    public String getPicklistFilterString(final String picklistJobUuid) {

        StringBuilder builder = new StringBuilder();

        // Every condition is scoped to the current workspace project, read fresh from JWorkspace
        // on each call.
        builder.append("job_project = '" + escapeSql(JWorkspace.getInstance().getProjectName()) + "'" );
        // do not show jobs marked for deletion
        builder.append( " AND IFNULL(job_sync_status,1) <> 2");


        // job cancelled
        if ( !includeClosedJobs()) {
            // Excludes jobs whose priority is 0; a NULL priority counts as 1, so such rows are
            // kept.
            builder.append (" AND IFNULL(job_priority,1) <> 0");
        }

        // With the master flag off only the project, deletion and closed-job conditions remain.
        if (!useJobFilter()) {
            // nothing more to add
        }else {
            if (useTopicFilter()) {
                String topics = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_TOPICS), true);
                // An enabled topic filter with an empty selection adds nothing, so it leaves the
                // result unrestricted rather than matching no rows.
                if (!topics.isEmpty()) {
                    builder.append(" AND job_topic IN(" + topics + ")");
                }
            }

            if (useResponsibilityFilter()) {
                String responsibilities = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_RESPONSIBILITIES), true);
                if (!responsibilities.isEmpty()) {
                    builder.append(" AND job_responsibility IN(" + responsibilities + ")");
                }
            }

            if (useCreatorFilter()) {
                String creators = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_CREATORS), true);
                if (!creators.isEmpty()) {
                    builder.append(" AND job_created_by IN(" + creators + ")");
                }
            }

            // Both bounds are appended whenever the flag is set and compare inclusively; the
            // helper's second argument is true for the lower bound and false for the upper one.
            if (useCreationDateFilter()) {
                builder.append(" AND datetime(job_created_date) >= datetime('"
                        + JDataTypeHelper.getFilterDateString(getFromCreationDate(), true) + "')");
                builder.append(" AND datetime(job_created_date) <= datetime('"
                        + JDataTypeHelper.getFilterDateString(getToCreationDate(), false) + "')");
            }

            // Adds only a lower bound on creation date; it can combine with the creation-date
            // range, and then both lower bounds must hold.
            if (usePeriodFilter()) {
                builder.append(" AND datetime(job_created_date) >= datetime('"
                        + JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter()) + "')");
            }
        }

        if ( picklistJobUuid == null ) {
            return builder.toString();
        } else {
            StringBuilder temp = new StringBuilder();
            // The existing conditions are wrapped in parentheses because they are joined by AND;
            // without them the OR would bind only to the first condition. Example: uuid 'x' gives
            // job_uuid = 'x' OR ( job_project = ... AND ... ).
            temp.append("job_uuid = '" + escapeSql(picklistJobUuid) + "' OR ( " + builder.toString() + ")");
            return temp.toString();
        }
    }

    @Override
    public String getFilterString() {
        StringBuilder builder = new StringBuilder();

        // Project scope and the deletion exclusion are added before the jobUuid check, so even the
        // single-job case stays inside the current project and skips deleted rows.
        builder.append("job_project = '" + escapeSql(JWorkspace.getInstance().getProjectName()) + "'" );
        // do not show jobs marked for deletion
        builder.append( " AND IFNULL(job_sync_status,1) <> 2");

        if ( jobUuid != null ) {
            // Returns early, so closed-job and all sub-filter settings are ignored while a job
            // uuid is set.
            builder.append(" AND job_uuid = '" + escapeSql(jobUuid) + "'");
            return builder.toString();
        } else {
            // job cancelled
            if ( !includeClosedJobs()) {
                builder.append (" AND IFNULL(job_priority,1) <> 0");
            }

            // Early return keeps the sub-filters out when the master flag is off, even if their
            // individual flags are on.
            if (!useJobFilter()) {
                return builder.toString();
            }

            if (useTopicFilter()) {
                String topics = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_TOPICS), true);
                if (!topics.isEmpty()) {
                    builder.append(" AND job_topic IN(" + topics + ")");
                }
            }

            if (useResponsibilityFilter()) {
                String responsibilities = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_RESPONSIBILITIES), true);
                if (!responsibilities.isEmpty()) {
                    builder.append(" AND job_responsibility IN(" + responsibilities + ")");
                }
            }

            if (useCreatorFilter()) {
                String creators = getCommaSeparatedString(getJSONArray(this.object, TAG_ENABLED_CREATORS), true);
                if (!creators.isEmpty()) {
                    builder.append(" AND job_created_by IN(" + creators + ")");
                }
            }

            if (useCreationDateFilter()) {
                builder.append(" AND datetime(job_created_date) >= datetime('"
                        + JDataTypeHelper.getFilterDateString(getFromCreationDate(), true) + "')");
                builder.append(" AND datetime(job_created_date) <= datetime('"
                        + JDataTypeHelper.getFilterDateString(getToCreationDate(), false) + "')");
            }

            if (usePeriodFilter()) {
                builder.append(" AND datetime(job_created_date) >= datetime('"
                        + JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter()) + "')");
            }

            return builder.toString();
        }
    }

    /**
     * While a job uuid is set, the filter string is restricted
     * to that single job; null clears it.
     */
    @Override
    public void setJobTask( final String jobUuid, final String worktask) {
        // The worktask argument is ignored; only the job uuid is stored.
        this.jobUuid = jobUuid;
    }





    /**
     * Lazily stores an empty array under the key the first time, so callers always get an array
     * and later writes go under the same key.
     */
    private JSONArray getLastViewedJobArray() {
        if (!this.object.has(TAG_LAST_JOBS)) {
            setJSONArray(this.object, TAG_LAST_JOBS, new JSONArray() );
        }
        return getJSONArray(this.object, TAG_LAST_JOBS);
    }

    /**
     * Handle the last viewed jobs
     * Add a job to the last viewed jobs list
     * keep only the last 5 jobs viewed
     */
    public void addLastViewedJob(final String jobUuid) {

        // Builds a new array with the given uuid first, followed by the previous entries minus any
        // duplicate of it, capped at 5. Example: [a,b,c,d,e] plus c gives [c,a,b,d,e]; [a,b,c,d,e]
        // plus f stops the copy after d, giving [f,a,b,c,d].
        JSONArray jobArray = getLastViewedJobArray();

        JSONArray jobs = new JSONArray();
        jobs.put(jobUuid);

        for (int i = 0; i < jobArray.length(); i++) {

            String uuid = getString(jobArray, i);
            if ( !uuid.equals(jobUuid) ) {
                jobs.put(uuid);
            }

            // Checked after each append, so the loop stops as soon as five uuids are held,
            // counting the new one.
            if ( jobs.length() == 5 ) break;
        }
        // Replaces the stored list rather than editing it in place.
        setJSONArray(this.object, TAG_LAST_JOBS, jobs );
    }

    /**
     * Returns an ORDER BY expression: last-viewed jobs for which the user is responsible sort as
     * 0, other last-viewed jobs as 1, all remaining jobs as 2, each group then newest-updated and
     * newest-created first.
     */
    public String getStartJobOrderClause( final JUser user) {

        // Last viewed jobs first (those the user is responsible for before the others),
        // then by update and creation date
        StringBuilder builder = new StringBuilder();
        JSONArray jobArray = getLastViewedJobArray();
        // With no last-viewed jobs the CASE is omitted and only the date ordering is returned.
        if ( jobArray.length() > 0 ) {

            // fill uuid list
            StringBuilder uuids = new StringBuilder();
            uuids.append("job_uuid IN (");
            String prefix = "";
            // The prefix starts empty and becomes a comma after the first uuid, giving 'a','b'
            // with no leading or trailing comma.
            for (int i = 0; i < jobArray.length(); i++) {
                uuids.append(prefix);
                uuids.append("'" + escapeSql(getString(jobArray,i)) + "'");
                prefix = ",";
            }
            uuids.append(")");

            builder.append("CASE WHEN (");
            builder.append(uuids.toString());
            // Responsibility is matched against the user's email, so the user argument must be
            // non-null whenever the last-viewed list is not empty.
            builder.append(" AND job_responsibility = '" + escapeSql(user.getEmail()) + "'");
            builder.append(") THEN 0 WHEN ");
            builder.append(uuids.toString());
            builder.append(" THEN 1 ELSE 2 END ASC, ");
        }
        // Always appended, as the only ordering when the list is empty or as the tie-breaker
        // within each CASE group.
        builder.append("datetime(job_updated_date) DESC, datetime(job_created_date) DESC");
        return builder.toString();
    }
}
