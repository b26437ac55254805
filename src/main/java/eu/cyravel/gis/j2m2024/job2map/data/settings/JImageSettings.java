/*
 * Holds the image-list settings as one JSON object and turns them into SQLite WHERE and ORDER BY
 * fragments. A single shared instance is made by `createInstance` and fetched with `getInstance`;
 * getters and setters read and write keys of that object through the `JSONHelper` helpers. The
 * filter builders share one pattern: the project and a sync-status test, then a job or task scope,
 * then, only while the master image filter is on, category, level, creator, creation-date and
 * period conditions. The job and task scope comes either from arguments or from the fields set by
 * `setJobTask`. A short list of recently viewed image uuids drives `getStartImageOrderClause`.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JImageSettings extends JSONHelper implements IImage, JComponentSettings {
    /**
     * Stays null until `createInstance` runs, and each `createInstance` call replaces it with a
     * new object.
     */
    private static JImageSettings instance = null;
    /**
     * The JSON passed to `createInstance`, kept by reference, so every setter writes straight into
     * the caller's object.
     */
    private JSONObject object;
    /**
     * Read by `getFilterString` and both job/task count builders; when both are set, the task uuid
     * wins over the job uuid.
     */
    private String jobUuid;
    private String taskUuid;

    //tags for the project
    private static final String TAG_IMAGE_FILTER_ENABLED = "imagefilterEnabled";

    private static final String TAG_SORT_ORDER = "imagesortorder";
    private static final String TAG_SORT_FIELD = "imagesortfield";
    private static final String TAG_LIST_SIZE = "imagelistsize";
    private static final String TAG_JOB_IMAGES_ONLY = "jobimagesonly";
    private static final String TAG_USE_GLOBAL_JOB = "useglobaljob";

    private static final String TAG_ENABLED_PERIOD = "enabledperiod";
    private static final String TAG_USE_PERIOD_FILTER = "userperiodfilter";

    private static final String TAG_ENABLED_CATEGORIES = "enabledcategories";
    private static final String TAG_USE_CATEGORY_FILTER = "userecategoryfilter";

    private static final String TAG_ENABLED_PICKLIST_CATEGORIES = "enabledpicklistcategories";
    private static final String TAG_USE_CATEGORY_PICKLIST_FILTER = "userecategorypicklistfilter";

    private static final String TAG_LAST_IMAGES = "lastviewdimages";

    private static final String TAG_ENABLED_LEVELS = "enabledlevels";
    private static final String TAG_USE_LEVEL_FILTER = "uselevelfilter";

    private static final String TAG_ENABLED_CREATORS = "enabledcreators";
    private static final String TAG_USE_CREATOR_FILTER = "usecreatorfilter";

    private static final String TAG_FROM_CREATION_DATE = "fromcreationdate";
    private static final String TAG_TO_CREATION_DATE = "tocreationdate";
    private static final String TAG_USE_CREATION_DATE_FILTER = "usecreationfilter";
    private static final String TAG_USE_MAP_EXTENT = "imagemapextent";

    private static final String TAG_USE_GALLERY = "useimage_gallery";

    private static final String TAG_DISABLE_JOBFILTER = "disablejobfilter";
    private static final String TAG_INCLUDE_CLOSED_JOBS = "includeclosedjobs";

	/*
	 * constructor
	 */
    private JImageSettings() {
    }

    public static synchronized JImageSettings createInstance(JSONObject settings) {
        instance = new JImageSettings();
        instance.init(settings);

        return instance;
    }

    public static synchronized JImageSettings getInstance() {
        return instance;
    }

	private void init(JSONObject settings) {
		object = settings;
	}

    public boolean useImageFilter() {
        return getBoolean(object, TAG_IMAGE_FILTER_ENABLED, false);
    }

    public void useImageFilter(boolean enabled) {
        setBoolean(object, TAG_IMAGE_FILTER_ENABLED, enabled);
    }

    public String getImageSortOrder() {
        return getString(object, TAG_SORT_ORDER, "DESC"); // default desc
    }

    public void setImageSortOrder(String order) {
        setString(object, TAG_SORT_ORDER, order);
    }

    public String getImageSortField() {
        return getString(object, TAG_SORT_FIELD, "image_created_date"); // default date sort
    }

    public void setImageSortField(String field) {
        setString(object, TAG_SORT_FIELD, field);
    }

    public boolean disableJobFilter() {
        return getBoolean(object, TAG_DISABLE_JOBFILTER, false);
    }

    public void disableJobFilter(boolean disable) {
        setBoolean(object, TAG_DISABLE_JOBFILTER, disable);
    }

    public boolean includeClosedJobs() {
        return getBoolean(object, TAG_INCLUDE_CLOSED_JOBS, true);
    }

    public void includeClosedJobs(boolean include) {
        setBoolean(object, TAG_INCLUDE_CLOSED_JOBS, include);
    }

    /**
     * Any stored value other than "ASC", including the "DESC" fallback, becomes "ASC", and "ASC"
     * becomes "DESC".
     */
    public void toggleSortOrder() {
        if (getImageSortOrder().equals("ASC"))
            setImageSortOrder("DESC");
        else
            setImageSortOrder("ASC");
    }


    public int getJobImageFilter() {
        return getInteger(object, TAG_JOB_IMAGES_ONLY, 0);
    }

    public void setJobImageFilter(int showJob) {
        setInteger(object, TAG_JOB_IMAGES_ONLY, showJob);
    }

    public boolean includeGlobalJob() {
        return getBoolean(object, TAG_USE_GLOBAL_JOB, true);
    }

    public void includeGlobalJob(boolean include) {
        setBoolean(object, TAG_USE_GLOBAL_JOB, include);
    }

    public boolean usePeriodFilter() {
        return getBoolean(object, TAG_USE_PERIOD_FILTER, false);
    }

    public void usePeriodFilter(boolean enabled) {
        setBoolean(object, TAG_USE_PERIOD_FILTER, enabled);
    }

    /**
     * The stored number is handed to `JDataTypeHelper.getFilterPeriodDateString` when the period
     * condition is built.
     */
    public int getPeriodFilter() {
        return getInteger(object, TAG_ENABLED_PERIOD, 1);
    }

    public void setPeriodFilter(int period) {
        setInteger(object, TAG_ENABLED_PERIOD, period);
    }

    public boolean useCategoryFilter() {
        return getBoolean(object, TAG_USE_CATEGORY_FILTER, false);
    }

    public void useCategoryFilter(boolean enabled) {
        setBoolean(object, TAG_USE_CATEGORY_FILTER, enabled);
    }

    /**
     * Copies the stored array into a new list; an element for which `getString` throws is logged
     * and skipped, so the loop still reaches the rest.
     */
    public List<String> getEnabledCategories() {
        List<String> enabledList = new ArrayList<>();
        JSONArray ar = getJSONArray(object, TAG_ENABLED_CATEGORIES);

        for (int i = 0; i < ar.length(); i++) {
            try {
                enabledList.add(ar.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return enabledList;
    }

    /**
     * Stores the given array object itself, replacing any earlier list; a `JSONException` from
     * `put` is only logged.
     */
    public void setEnabledCategories(JSONArray array) {
        try {
            object.put(TAG_ENABLED_CATEGORIES, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useImageGallery() {
        return getBoolean(object, TAG_USE_GALLERY, false);
    }

    public void useImageGallery(boolean enabled) {
        setBoolean(object, TAG_USE_GALLERY, enabled);
    }

    public boolean usePicklistCategoryFilter() {
        return getBoolean(object, TAG_USE_CATEGORY_PICKLIST_FILTER, false);
    }

    public void usePicklistCategoryFilter(boolean enabled) {
        setBoolean(object, TAG_USE_CATEGORY_PICKLIST_FILTER, enabled);
    }

    public List<String> getEnabledPicklistCategories() {
        List<String> enabledList = new ArrayList<>();
        JSONArray ar = getJSONArray(object, TAG_ENABLED_PICKLIST_CATEGORIES);

        for (int i = 0; i < ar.length(); i++) {
            try {
                enabledList.add(ar.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return enabledList;
    }

    public void setEnabledPicklistCategories(JSONArray array) {
        try {
            object.put(TAG_ENABLED_PICKLIST_CATEGORIES, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and stores an empty array when the key is absent, so even reads such as
     * `getStartImageOrderClause` add the key to the settings object.
     */
    private JSONArray getLastViewedImageArray() {
        if (!object.has(TAG_LAST_IMAGES)) {
            setJSONArray(object, TAG_LAST_IMAGES, new JSONArray());
        }

        return getJSONArray(object, TAG_LAST_IMAGES);
    }

    /**
     * Moves the uuid to the front, drops its older copy and keeps at most five entries. For
     * example, adding c to [a,b,c,d,e] gives [c,a,b,d,e], and adding f to it gives [f,c,a,b,d].
     */
    public void addLastViewedImage(String uuid) {
        JSONArray array = getLastViewedImageArray();

        JSONArray imageArray = new JSONArray();
        imageArray.put(uuid);

        for (int i = 0; i < array.length(); i++) {
            String val = getString(array, i);

            if (!val.equals(uuid))
                imageArray.put(val);

            // Checked after each append, so the five entries count the new uuid, and older entries
            // past that are dropped.
            if (imageArray.length() == 5)
                break;
        }

        setJSONArray(object, TAG_LAST_IMAGES, imageArray);
    }

    /**
     * With viewed uuids x and y this returns "CASE WHEN image_uuid IN ('x','y') THEN 0 ELSE 1 END
     * ASC, " followed by the two date keys. With none it returns only the date keys.
     */
    public String getStartImageOrderClause() {
        StringBuilder builder = new StringBuilder();
        JSONArray viewedArray = getLastViewedImageArray();

        if (viewedArray.length() > 0) {
            builder.append("CASE WHEN image_uuid IN (");

            String delimeter = "";
            for (int i = 0; i < viewedArray.length(); i++) {

                builder.append(delimeter);
                builder.append(sqlLiteral(getString(viewedArray, i)));
                delimeter = ",";
            }

            // The CASE yields 0 for recently viewed images and 1 for others, so ascending order
            // puts them first; the update and creation dates then order rows within each group.
            builder.append(") THEN 0 ELSE 1 END ASC, ");
        }

        builder.append("datetime(image_updated_date) DESC, datetime(image_created_date) DESC");

        return builder.toString();
    }

    public boolean useLevelFilter() {
        return getBoolean(object, TAG_USE_LEVEL_FILTER, false);
    }

    public void useLevelFilter(boolean enabled) {
        setBoolean(object, TAG_USE_LEVEL_FILTER, enabled);
    }

    public List<String> getEnabledLevels() {
        List<String> enabledList = new ArrayList<>();

        JSONArray ar = getJSONArray(object, TAG_ENABLED_LEVELS);

        for (int i = 0; i < ar.length(); i++) {
            try {
                enabledList.add(ar.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return enabledList;
    }

    public void setEnabledLevels(JSONArray array) {
        try {
            object.put(TAG_ENABLED_LEVELS, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useCreatorFilter() {
        return getBoolean(object, TAG_USE_CREATOR_FILTER, false);
    }

    public void useCreatorFilter(boolean enabled) {
        setBoolean(object, TAG_USE_CREATOR_FILTER, enabled);
    }

    public List<String> getEnabledCreators() {
        List<String> enabledList = new ArrayList<>();
        JSONArray ar = getJSONArray(object, TAG_ENABLED_CREATORS);

        for (int i = 0; i < ar.length(); i++) {
            try {
                enabledList.add(ar.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return enabledList;
    }

    public void setEnabledCreators(JSONArray array) {
        try {
            object.put(TAG_ENABLED_CREATORS, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean useCreationDateFilter() {
        return getBoolean(object, TAG_USE_CREATION_DATE_FILTER, false);
    }

    public void useCreationDateFilter(boolean enabled) {
        setBoolean(object, TAG_USE_CREATION_DATE_FILTER, enabled);
    }

    public String getFromCreationDate() {
        return getString(object, TAG_FROM_CREATION_DATE, "");
    }

    public void setFromCreationDate( String date) {
        setString(object, TAG_FROM_CREATION_DATE, date);
    }

    public String getToCreationDate() {
        return getString(object, TAG_TO_CREATION_DATE, "");
    }

    public void setToCreationDate( String date) {
        setString(object, TAG_TO_CREATION_DATE, date);
    }

    public boolean useMapExtent() {
        return getBoolean(object, TAG_USE_MAP_EXTENT, false);
    }

    public void useMapExtent(boolean enabled) {
        setBoolean(object, TAG_USE_MAP_EXTENT, enabled);
    }

    /**
     * Switches the master image filter off when none of the category, level, creator,
     * creation-date and period flags is on. The picklist-category and map-extent flags do not keep
     * it on.
     */
    public void finalizeSettings() {
        //check if any filter has been set
        if (!useCategoryFilter() && !useLevelFilter() && !useCreatorFilter()
                && !useCreationDateFilter() && !usePeriodFilter())
            useImageFilter(false);
    }

    /**
     * Scopes only by project, sync status and the given task or job; with both null and job mode
     * on, no job condition is added at all.
     */
    public String getListUnfilteredFilterString(String jobUuid, String taskUuid) {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        if (JWorkspace.getInstance().useJob2Map()) {
            if (taskUuid != null) {
                builder.append(" AND image_task_uuid = " + sqlLiteral(taskUuid));
            }
            else if (jobUuid != null) {
                builder.append(" AND image_job_uuid = " + sqlLiteral(jobUuid));
            }
        }

        return builder.toString();
    }


    /**
     * Same clause as `getFilterString`, but the job and task come from the arguments, not from the
     * fields. Here the period bound is strict (>).
     */
    public String getListFilterString(String jobUuid, String taskUuid) {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        if (JWorkspace.getInstance().useJob2Map()) {
            if (taskUuid != null) {
                builder.append(" AND image_task_uuid = " + sqlLiteral(taskUuid));
            }
            else if (jobUuid != null) {
                builder.append(" AND image_job_uuid = " + sqlLiteral(jobUuid));
            } else {

                // With no task or job given, rows must match the job filter of `JJobSettings` or
                // belong to 'global_job'.
                builder.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR image_job_uuid = 'global_job')");

                // Applied after the OR group, so switching this off removes 'global_job' rows even
                // though the group above admits them.
                if (!includeGlobalJob()) {
                    builder.append(" AND image_job_uuid <> 'global_job'");
                }
            }
        }

        // The scope conditions above always apply; the attribute conditions below are added only
        // while the master flag is on.
        if (!useImageFilter())
            return builder.toString();

        // categories
        if (useCategoryFilter()) {
            JSONArray categories = getJSONArray(object, TAG_ENABLED_CATEGORIES);
            String catString = sqlLiteralList(categories);

            // An empty enabled list adds no condition rather than an empty IN() that would match
            // nothing.
            if (!catString.isEmpty())
                builder.append(" AND image_category IN(" + catString + ")");
        }

        //levels
        if (useLevelFilter()) {
            JSONArray cats = getJSONArray(object, TAG_ENABLED_LEVELS);
            String catString1 = sqlLiteralList(cats);

            if (!catString1.isEmpty())
                builder.append(" AND image_level IN(" + catString1 + ")");
        }

        //creator
        if (useCreatorFilter()) {
            JSONArray cati2 = getJSONArray(object, TAG_ENABLED_CREATORS);
            String catString2 = sqlLiteralList(cati2);

            if (!catString2.isEmpty())
                builder.append(" AND image_created_by IN(" + catString2 + ")");
        }

        // creation date
        if (useCreationDateFilter()) {
            // Both bounds are inclusive; from and to strings pass through `getFilterDateString`
            // with true and false respectively before being compared via SQLite `datetime()`.
            builder.append(" AND datetime(image_created_date) >= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getFromCreationDate(), true)) + ")");
            builder.append(" AND datetime(image_created_date) <= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getToCreationDate(), false)) + ")");
        }

        //period filter
        if (usePeriodFilter()) {
            // Keeps images created strictly after the date derived from the stored period number.
            builder.append(" AND datetime(image_created_date) > datetime(" + sqlLiteral(JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter())) + ")");
        }

        return builder.toString();
    }

    /**
     * Counts every image of the project apart from sync status 2, ignoring job, task and all
     * filter flags.
     */
    public String getFullCountFilter() {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        return builder.toString();
    }


    /**
     * Builds the same clause as `getFilterString`, using the `jobUuid` and `taskUuid` fields.
     */
    public String getFullJobTaskCountString() {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        if (JWorkspace.getInstance().useJob2Map()) {
            if (taskUuid != null) {
                builder.append(" AND image_task_uuid = " + sqlLiteral(taskUuid));
            }
            else if (jobUuid != null) {
                builder.append(" AND image_job_uuid = " + sqlLiteral(jobUuid));
            } else {

                builder.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR image_job_uuid = 'global_job')");

                if (!includeGlobalJob()) {
                    builder.append(" AND image_job_uuid <> 'global_job'");
                }
            }
        }

        if (!useImageFilter())
            return builder.toString();

        // categories
        if (useCategoryFilter()) {
            JSONArray categories = getJSONArray(object, TAG_ENABLED_CATEGORIES);
            String catString = sqlLiteralList(categories);

            if (!catString.isEmpty())
                builder.append(" AND image_category IN(" + catString + ")");
        }

        //levels
        if (useLevelFilter()) {
            JSONArray levels = getJSONArray(object, TAG_ENABLED_LEVELS);
            String levelString = sqlLiteralList(levels);

            if (!levelString.isEmpty())
                builder.append(" AND image_level IN(" + levelString + ")");
        }

        //creator
        if (useCreatorFilter()) {
            JSONArray cati2 = getJSONArray(object, TAG_ENABLED_CREATORS);
            String catString2 = sqlLiteralList(cati2);

            if (!catString2.isEmpty())
                builder.append(" AND image_created_by IN(" + catString2 + ")");
        }

        // creation date
        if (useCreationDateFilter()) {
            builder.append(" AND datetime(image_created_date) >= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getFromCreationDate(), true)) + ")");
            builder.append(" AND datetime(image_created_date) <= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getToCreationDate(), false)) + ")");
        }

        //period filter
        if (usePeriodFilter()) {
            // Unlike `getListFilterString`, the period bound here includes the boundary date (>=).
            builder.append(" AND datetime(image_created_date) >= datetime(" + sqlLiteral(JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter())) + ")");
        }

        return builder.toString();
    }

    /**
     * Applies only the project, sync-status and job/task scope from the fields, never the
     * attribute filters.
     */
    public String getFullFilteredJobTaskCountString() {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        if (JWorkspace.getInstance().useJob2Map()) {
            if (taskUuid != null) {
                builder.append(" AND image_task_uuid = " + sqlLiteral(taskUuid));
            }
            else if (jobUuid != null) {
                builder.append(" AND image_job_uuid = " + sqlLiteral(jobUuid));
            } else {

                builder.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR image_job_uuid = 'global_job')");

                if (!includeGlobalJob()) {
                    builder.append(" AND image_job_uuid <> 'global_job'");
                }
            }
        }

        return builder.toString();
    }


    /**
     * With project "p", job "j", no task, job mode on and the master filter off, this yields
     * "image_project = 'p' AND image_sync_status <> 2 AND image_job_uuid = 'j'".
     */
    @Override
    public String getFilterString() {
        String project = JWorkspace.getInstance().getProjectName();
        StringBuilder builder = new StringBuilder();

        builder.append("image_project = " + sqlLiteral(project));
        builder.append(" AND image_sync_status <> 2");

        if (JWorkspace.getInstance().useJob2Map()) {
            if (taskUuid != null) {
                builder.append(" AND image_task_uuid = " + sqlLiteral(taskUuid));
            }
            else if (jobUuid != null) {
                builder.append(" AND image_job_uuid = " + sqlLiteral(jobUuid));
            } else {

                builder.append(" AND ((" + JJobSettings.getInstance().getFilterString() + ") OR image_job_uuid = 'global_job')");

                if (!includeGlobalJob()) {
                    builder.append(" AND image_job_uuid <> 'global_job'");
                }
            }
        }

        if (!useImageFilter())
            return builder.toString();

        // categories
        if (useCategoryFilter()) {
            JSONArray categories = getJSONArray(object, TAG_ENABLED_CATEGORIES);
            String catString = sqlLiteralList(categories);

            if (!catString.isEmpty())
                builder.append(" AND image_category IN(" + catString + ")");
        }

        //levels
        if (useLevelFilter()) {
            JSONArray cats = getJSONArray(object, TAG_ENABLED_LEVELS);
            String catString1 = sqlLiteralList(cats);

            if (!catString1.isEmpty())
                builder.append(" AND image_level IN(" + catString1 + ")");
        }

        //creator
        if (useCreatorFilter()) {
            JSONArray cati2 = getJSONArray(object, TAG_ENABLED_CREATORS);
            String catString2 = sqlLiteralList(cati2);

            if (!catString2.isEmpty())
                builder.append(" AND image_created_by IN(" + catString2 + ")");
        }

        // creation date
        if (useCreationDateFilter()) {
            builder.append(" AND datetime(image_created_date) >= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getFromCreationDate(), true)) + ")");
            builder.append(" AND datetime(image_created_date) <= datetime(" + sqlLiteral(JDataTypeHelper.getFilterDateString(getToCreationDate(), false)) + ")");
        }

        //period filter
        if (usePeriodFilter()) {
            builder.append(" AND datetime(image_created_date) >= datetime(" + sqlLiteral(JDataTypeHelper.getFilterPeriodDateString(getPeriodFilter())) + ")");
        }

        return builder.toString();
    }

    /**
     * Wraps the value in single quotes and doubles inner quotes, so it's becomes 'it''s'. A null
     * value becomes the text 'null' through `String.valueOf`.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Joins quoted elements with commas, for example ["A","B"] gives "'A','B'"; an empty array
     * gives an empty string.
     */
    private String sqlLiteralList(JSONArray array) {
        StringBuilder list = new StringBuilder();

        for (int i = 0; i < array.length(); i++) {
            if (list.length() > 0)
                list.append(",");
            list.append(sqlLiteral(getString(array, i)));
        }

        return list.toString();
    }

    /**
     * True only when the master flag is on and at least one of the period, category, level,
     * creator or creation-date flags is on.
     */
    public boolean isFiltered() {
        if (!useImageFilter())
            return false;

        if (usePeriodFilter())
            return true;

        if (useCategoryFilter())
            return true;

        if (useLevelFilter())
            return true;

        if (useCreatorFilter())
            return true;

        if (useCreationDateFilter())
            return true;

        return false;
    }

    /**
     * Until this runs both fields are null, so the builders that read them fall back to the job
     * filter from `JJobSettings`.
     */
    @Override
    public void setJobTask(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }
}
