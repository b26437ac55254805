/*
 * Stores a field-work project's jobs, tasks, images, videos and measured points, plus users and
 * per-project sync dates, in one SpatiaLite database that the process opens once. Reads turn each
 * result row into a StringVariantMap of string values keyed by column name or alias, then hand
 * that map to the matching component constructor; joined user names and child counts travel along
 * as extra keys. Every data row carries a sync-status column: the export queries select rows with
 * '1', '3' or '2', remove* methods write '2' instead of deleting, and move* methods write '3' on
 * rows that are not new. List queries start from a WHERE clause supplied by a settings singleton,
 * append optional quick-text and map-extent clauses with AND, and page with one extra row.
 * createTables builds the whole schema, with geometry columns, spatial indexes and count views,
 * when the file is first created.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IJob;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IPoint;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ITask;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IUser;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IVideo;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spatialite.database.SQLiteDatabase;
import org.spatialite.database.SQLiteOpenHelper;

/**
 * Implements all the data interfaces in one class, so jobs, tasks, media, points and users are
 * read and written through the same connection and can share one transaction.
 */
public class J2MDbHelper extends SQLiteOpenHelper implements IDatabase, IJob, IImage, IVideo, IPoint, ITask,IUser {

    /**
     * Created lazily by getInstance and never reassigned afterwards, so every caller gets the same
     * helper and the same open connection.
     */
    private static J2MDbHelper sInstance;
    /**
     * Opened writable once in the constructor and used by every method, so queries and
     * transactions from all callers go through this one handle.
     */
    private final SQLiteDatabase db;

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private J2MDbHelper() {
        // The file path comes from JApplication; version 2 is compared with the version stored in
        // the file to decide whether onCreate or onUpgrade runs, and the null factory selects the
        // default cursor.
        super(JApplication.instance, JApplication.instance.getJ2MDbPath(), null, 2);
        // Write-ahead logging has to be switched on before getWritableDatabase opens the file,
        // because the mode applies when the connection is opened; with it, reads do not wait for a
        // writer to finish.
        setWriteAheadLoggingEnabled(true);
        // Opening here runs onCreate on a new file, so the full schema exists before any other
        // method of the helper can be called.
        this.db = getWritableDatabase();

    }

    /**
     * Synchronized so that two threads arriving at the first call cannot both see null and each
     * build a helper with its own connection.
     */
    public static synchronized J2MDbHelper getInstance() {
        if (sInstance == null) {
            sInstance = new J2MDbHelper();
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the database handed in rather than this.db, because onCreate runs inside the
        // getWritableDatabase call in the constructor, before the field has been assigned.
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
    }


    /**
     * Starts a transaction on the shared connection; each call must be matched by
     * commitTransaction or cancelTransaction, otherwise the connection stays inside the
     * transaction and later writes are held in it.
     */
    public void openTransaction() {
        synchronized (this) {
            synchronized (this) {
                this.db.beginTransaction();
            }
        }
    }

    public void commitTransaction() {
        synchronized (this) {
            synchronized (this) {
                // Marking the transaction successful before ending it is what makes endTransaction
                // commit; ending without the mark rolls back instead.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public void cancelTransaction() {
        synchronized (this) {
            synchronized (this) {
                // Ends without marking success, so everything written since openTransaction is
                // rolled back.
                this.db.endTransaction();
            }
        }
    }

    public synchronized void yield() {
        // Inside a long transaction this commits the work so far and reopens a transaction only
        // when another thread is waiting for the database; work committed at that point can no
        // longer be undone by cancelTransaction.
        db.yieldIfContendedSafely();
    }


    /**
     * Turns SQL NULL into an empty string; every row-to-map loop in this class reads columns
     * through it, so components receive "" and never null for missing values.
     */
    public static String getString(Cursor cursor, int position) {
        String value = "";
        if (cursor.getString(position) != null) {
            value = cursor.getString(position);
        }
        return value;
    }

    /**
     * Tests a user-written filter against a layer's table by running it with LIMIT 1; success
     * returns the cleaned filter text inside the result, failure returns the database error
     * message.
     */
    public JResult validateFilterQuery(JMapLayer jMapLayer, String customFilter) {
        customFilter = customFilter.replace("\\s+", " ");
        // Removes double quotes: first a quote followed by a space, then a space followed by a
        // quote, then any quote that is left, each dropping the space next to it where there is
        // one.
        customFilter = customFilter.replace("\" ", "");
        customFilter = customFilter.replace(" \"", "");
        customFilter = customFilter.replace("\"", "");

        Cursor c;
        try {
            // rawQuery prepares the statement, so a syntax error or an unknown column throws here
            // and lands in the catch; the cursor is closed at once because only whether the
            // statement compiles matters.
            c = this.db.rawQuery("SELECT * FROM " + jMapLayer.getLayerName() + " WHERE " + customFilter + " LIMIT 1", null);
            c.close();
            return JResult.getSuccessString(customFilter);
        } catch (Exception e) {
            // Any exception, including one caused by the layer name, is turned into an error
            // result and never leaves the method.
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Asks for the single column with LIMIT 1 and reports true as soon as one row matches; the
     * value is bound as a string parameter, so the comparison follows SQLite's type affinity for
     * that column.
     */
    public boolean isExisting(String table, String column, String value) {
        boolean isExisting = false;
        Cursor c = this.db.query(table, getArray(column), column + " = ?",
                getArray(value), null, null, null, "1");
        if (c.getCount() > 0) {
            isExisting = true;
        }
        c.close();
        return isExisting;
    }

    /**
     * Public insert that passes ContentValues to the framework, which binds the values as
     * parameters, unlike the private insert below that writes values into the SQL text.
     */
    public void insert(String table, ContentValues values) {
        this.db.insert(table, null, values);
    }

    /**
     * Converts every Variant to its string form first, so the upsert works on plain text; the key
     * is then read from the converted map, and when keyColumn is not among the keys it is null.
     */
    public void replace(String table, StringVariantMap jValues, List<String> geomAttr, String keyColumn) {
        HashMap<String, String> values = new HashMap<>();
        // StringVariantMap is walked by index through get_key(i), since the keys are reached by
        // position and each value is then fetched by its key.
        for (int i = 0; i < jValues.size(); i++) {
            String key = jValues.get_key(i);
            values.put(key, jValues.get(key).getString());
        }
        String key = values.get(keyColumn);
        // The existence check and the write are two separate statements; the row is updated in
        // place when the key is found and inserted otherwise.
        if (isExisting(table, keyColumn, key)) {
            this.update(table, values, geomAttr, keyColumn, key);
        } else {
            this.insert(table, values, geomAttr);
        }
    }


    /**
     * Same upsert for callers that already hold plain strings: update when a row with this key
     * exists, insert otherwise.
     */
    public void replace(String table, HashMap<String, String> values, List<String> geomAttr, String keyColumn) {
        String key = values.get(keyColumn);
        if (isExisting(table, keyColumn, key)) {
            this.update(table, values, geomAttr, keyColumn, key);
        } else {
            this.insert(table, values, geomAttr);
        }

    }

    /**
     * Doubles each single quote so the text can sit inside a '...' literal, e.g. it's becomes
     * it''s, which SQLite reads back as it's.
     */
    private String escape(String s) {
        return s.replace("'", "''");
    }


    /**
     * Builds the UPDATE as SQL text: a null value sets the column to NULL, a column listed in
     * geomAttr is wrapped in GeomFromText with SRID 3857, anything else becomes a quoted, escaped
     * literal. For values {name=A, pt=POINT(1 2)}, geomAttr [pt] and key uuid=u1 it yields UPDATE
     * t SET name = 'A',pt = GeomFromText('POINT(1 2)',3857) WHERE uuid = 'u1', with column order
     * following the HashMap. The SRID matches the geometry columns created in createTables, whose
     * SpatiaLite triggers check it.
     */
    private void update(String table, HashMap<String, String> values, List<String> geomAttr, String keyColumn, String key) {
        StringBuilder string = new StringBuilder(" UPDATE ").append(table).append(" SET ");

        for (Map.Entry<String, String> e : values.entrySet()) {
            String skey = e.getKey();
            String value = e.getValue();
            if (value == null)
                string.append(skey).append(" = null,");
            else if (geomAttr.contains(skey))
                string.append(skey).append(" = ").append("GeomFromText('" + e.getValue() + "',3857)").append(",");
            else
                string.append(skey).append(" = ").append("'" + escape(value) + "'").append(",");
        }

        // Drops the comma after the last assignment; callers must pass at least one entry, since
        // with an empty map this cuts the space after SET instead.
        string.setLength(string.length() - 1);
        // The key column is usually also in values, in which case it is rewritten with the same
        // value it is matched on.
        string.append("  WHERE ").append(keyColumn).append(" = ").append("'" + escape(key) + "'");
        this.db.execSQL(string.toString());
    }

    /**
     * Builds the INSERT as SQL text; unlike update, entries whose value is null are left out
     * altogether, so those columns get their default or NULL.
     */
    private void insert(String table, HashMap<String, String> values, List<String> geomAttr) {
        StringBuilder string = new StringBuilder("INSERT INTO " + table + "(");
        StringBuilder string2 = new StringBuilder(" VALUES (");

        for (Map.Entry<String, String> e : values.entrySet()) {

            String skey = e.getKey();
            String value = e.getValue();
            if (value != null) {
                if (geomAttr.contains(skey)) {
                    string.append(skey).append(",");
                    string2.append("GeomFromText('" + e.getValue() + "',3857)").append(",");
                } else {
                    string.append(skey).append(",");
                    string2.append("'" + escape(value) + "'").append(",");
                }
            }
        }

        // Removes the trailing comma from both lists; at least one non-null value is required,
        // otherwise these calls cut the opening parentheses instead.
        string.setLength(string.length() - 1);
        string2.setLength(string2.length() - 1);

        string.append(")");
        string2.append(")");

        // Column names and values are appended in the same loop pass, so the nth column always
        // pairs with the nth value, e.g. INSERT INTO t(a,b) VALUES ('1','2').
        this.db.execSQL(string.toString() + string2.toString());
    }

    public void deleteProjectUsers(String projectUuid) {
        // The allusers view is computed from users, so it drops these rows at once too.
        this.db.delete("users", "user_project = ?", getArray(projectUuid));
    }

    /**
     * Builds a greeting from the users table; with no matching email the bare greeting word is
     * returned, otherwise the word plus the first name of the first matching row.
     */
    public String getFirstName(String email) {
        String firstname = "Hallo";
        Cursor cursor = this.db.query("users", getArray("user_firstname"), "user_email = ?", getArray(email), null, null, null, "1");
        if (cursor.moveToNext()) {
            firstname = "Hallo " + cursor.getString(0);
        }
        cursor.close();
        return firstname;
    }

    /**
     * Looks up the first and last name in the allusers view across all projects and falls back to
     * the email itself when no row matches.
     */
    public String getFullName(String email) {
        String name = email;
        Cursor cursor = this.db.query("allusers", new String[]{"user_firstname", "user_lastname"}, "user_email = ?", new String[]{email}, null, null, null, "1");
        if (cursor.moveToNext()) {
            name = cursor.getString(0) + " " + cursor.getString(1);
        }
        cursor.close();
        return name;
    }

    /**
     * Lists the enabled users of the workspace user's current project as spinner items labelled
     * first plus last name with the email as value, ordered by first then last name, and makes
     * sure the given email is in the list.
     */
    public List<JSpinnerItem<String>> getUserList(String email) {
        List<JSpinnerItem<String>> list = new ArrayList<>();
        boolean inList = false;
        Cursor cursor = this.db.rawQuery("SELECT user_email,user_firstname || ' ' || user_lastname FROM users WHERE user_project = ? AND user_enabled = 1 ORDER BY user_firstname, user_lastname",
                new String[]{JWorkspace.getInstance().getJUser().getCurrentProjectName()});
        while (cursor.moveToNext()) {
            String userEmail = cursor.getString(0);
            // Tracks whether the given email is already among the enabled users of the project, so
            // it is not added twice.
            if (email.equals(userEmail)){
                inList = true;
            }
            list.add(new JSpinnerItem<>(cursor.getString(1), userEmail));
        }
        cursor.close();

        // A missing email is searched in allusers across all projects: when found it is appended
        // at the end with its full name, when not found it is put first with the email as both
        // label and value.
        if (!inList){
            Cursor cursor1 = this.db.rawQuery("SELECT user_email,user_firstname || ' ' || user_lastname FROM allusers WHERE user_email = ? LIMIT 1",
                    new String[]{email});
            if (cursor1.moveToNext()) {
                list.add(new JSpinnerItem<>(cursor1.getString(1), email));
            }else
                list.add(0,new JSpinnerItem<>(email, email));
            cursor1.close();
        }


        return list;
    }

    public String getLastSyncDate(String project) {

        // Fallback returned when the project has no row, so the method never returns null.
        String date = "1950-02-02 12:00:00.001+00:00";
        Cursor cursor = this.db.query("syncdates", new String[]{"sync_date"}, "sync_project = ?", new String[]{project}, null, null, null, "1");
        if (cursor.moveToNext()) {
            date = cursor.getString(0);
        }
        cursor.close();
        return date;
    }

    public void setLastSyncDate(String project, String date) {
        ContentValues values = new ContentValues();
        values.put("sync_project", project);
        values.put("sync_date", date);
        // replace issues INSERT OR REPLACE and sync_project is the table's primary key, so each
        // project keeps exactly one row holding the latest date.
        this.db.replace("syncdates", null, values);
    }


    /**
     * A null job uuid counts as valid without a query. With a task uuid the task must exist in
     * that job with a status other than '2'; without one the job itself must exist with a status
     * other than '2'. Example: task T stored under job K checked with job J returns false.
     */
    public boolean isJobTaskValid(String jobUuid, String taskUuid) {
        if (jobUuid == null) return true;

        if (taskUuid != null) {
            Cursor cursor = db.query("tasks", getArray("task_uuid"), "task_uuid = ? AND task_job_uuid = ? AND task_sync_status <> '2'", getArray(taskUuid, jobUuid), null, null, null, "1");
            boolean result = cursor.moveToNext();
            cursor.close();
            return result;
        } else {


            Cursor cursor = db.query("jobs", getArray("job_uuid"), "job_uuid = ? AND job_sync_status <>  '2' ", getArray(jobUuid), null, null, null, "1");
            boolean result = cursor.moveToNext();
            cursor.close();
            return result;
        }

    }


    /**
     * Rereads a component by uuid from the table that matches its runtime type; returns null when
     * the row is gone or has status '2', and for any other type such as JJob.
     */
    public JComponent getFreshComponent(JComponent jComponent) {

        if (jComponent instanceof JImage) {
            return getImage(((JImage) jComponent).getUuid());
        } else if (jComponent instanceof JVideo) {
            return getVideo(((JVideo) jComponent).getUuid());
        } else if (jComponent instanceof JPoint) {
            return getPoint(((JPoint) jComponent).getUuid());
        } else if (jComponent instanceof JTask) {
            return getTask(((JTask) jComponent).getUuid());
        }
        return null;
    }

    /**
     * Builds a coloured subtitle for the workspace's current task and job: the task part first,
     * then the job part, each label in the accent colour and each name in white; returns null when
     * neither name is found.
     */
    public CharSequence getJobTaskSubtitle() {
        String currentJob = getCurrentJobName();
        String currentTask = getCurrentTaskName();

        JSpanBuilder builder = new JSpanBuilder();
        ResourceHelper helper = ResourceHelper.getInstance();

        boolean hasText = false;
        if (currentTask != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.Task) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            builder.appendWithSpace(currentTask, new ForegroundColorSpan(Color.WHITE));
        }
        if (currentJob != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.n_job) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            // The job name is the last piece, so it uses append without the space that
            // appendWithSpace adds after the task name.
            builder.append(currentJob, new ForegroundColorSpan(Color.WHITE));
        }
        // Null rather than an empty text, so the caller can tell that there is nothing to show.
        if (!hasText) return null;
        return builder.build();
    }

    /**
     * Same layout as getJobTaskSubtitle but for the given uuids and with names in colorPrimary; a
     * null or unknown uuid makes its name null and that part is left out.
     */
    public CharSequence getBlueJobTaskSubtitle(String jobUuid, String taskUuid) {
        String currentJob = getJobName(jobUuid);
        String currentTask = getTaskName(taskUuid);

        JSpanBuilder builder = new JSpanBuilder();
        ResourceHelper helper = ResourceHelper.getInstance();

        boolean hasText = false;
        if (currentTask != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.Task) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            builder.appendWithSpace(currentTask, new ForegroundColorSpan(helper.colorPrimary));
        }
        if (currentJob != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.n_job) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            builder.append(currentJob, new ForegroundColorSpan(helper.colorPrimary));
        }
        if (!hasText) return null;
        return builder.build();
    }

    /**
     * Same as getBlueJobTaskSubtitle with names in white, built for the given job and task uuids
     * rather than the workspace's current ones.
     */
    public CharSequence getJobTaskSubtitle(String jobUuid, String taskUuid) {
        String currentJob = getJobName(jobUuid);
        String currentTask = getTaskName(taskUuid);

        JSpanBuilder builder = new JSpanBuilder();
        ResourceHelper helper = ResourceHelper.getInstance();

        boolean hasText = false;
        if (currentTask != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.Task) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            builder.appendWithSpace(currentTask, new ForegroundColorSpan(Color.WHITE));

        }
        if (currentJob != null) {
            hasText = true;
            builder.appendWithSpace(JApplication.instance.getString(R.string.n_job) + ":",
                    new ForegroundColorSpan(helper.colorAccent));
            builder.append(currentJob, new ForegroundColorSpan(Color.WHITE));
        }
        if (!hasText) return null;
        return builder.build();
    }


    /**
     * Attaches the job record, and the task record where one is set, to a container according to
     * its layer type; layer types other than the four listed leave the container unchanged.
     */
    public void addJobTask(JComponentContainer c) {
        switch (c.getLayerType()) {
            case "IMG":
                JImage image = (JImage) c.getjComponent();
                String imageJobUuid = image.getJobUuid();
                // "global_job" is the uuid that getGlobalJob and removeJobFromComponents use in
                // place of a real job, so no job lookup is made for it.
                if (!imageJobUuid.equals("global_job")) {
                    c.setJob(getJob(imageJobUuid));
                    String taskUuid = image.getTaskUuid();
                    // The task uuid must not be null; an empty string stands for no task, the same
                    // value getNoTaskItem and removeTaskFromComponents use.
                    if (!taskUuid.isEmpty())
                        c.setTask(getTask(taskUuid));
                }
                break;
            case "VID":
                JVideo video = (JVideo) c.getjComponent();
                String videoJobUuid = video.getJobUuid();
                if (!videoJobUuid.equals("global_job")) {
                    c.setJob(getJob(videoJobUuid));
                    String taskUuid = video.getTaskUuid();
                    if (!taskUuid.isEmpty())
                        c.setTask(getTask(taskUuid));
                }

                break;
            case "PT":
                JPoint point = (JPoint) c.getjComponent();
                String pointJobUuid = point.getJobUuid();
                if (!pointJobUuid.equals("global_job")) {
                    c.setJob(getJob(pointJobUuid));
                    String taskUuid = point.getTaskUuid();
                    if (!taskUuid.isEmpty())
                        c.setTask(getTask(taskUuid));
                }
                break;
            case "TSK":
                JTask task = (JTask) c.getjComponent();
                String taskJobUuid = task.getJobUuid();
                // A task always gets its job looked up; getJob returns null for a removed or
                // missing job, and that null is passed to setJob.
                c.setJob(getJob(taskJobUuid));
                break;

        }


    }

    /**
     * Reads one job that is not at status '2', with creator, responsible and closer names from
     * allusers and the number of tasks, videos, images and points from the count views; each
     * column becomes a string Variant under its name or alias.
     */
    public JJob getJob(String jobUuid) {
        JJob job = null;

        // Each CASE falls back to the raw column when no user matches, e.g. job_created_by a@x
        // with no users row gives c_full_name a@x; IFNULL turns the NULL from a missing count-view
        // row into 0, and ST_ASTEXT turns geometry blobs into WKT text that getString can read.
        Cursor cursor = db.rawQuery(" SELECT job_uuid,job_object_id,job_name,job_number,job_topic,job_responsibility," +
                "job_priority,job_created_by,job_created_date,job_sync_status,job_description,job_project,job_info,job_closed_date,job_closed_by," +
                "IFNULL(_job_task_count,0) AS _job_task_count," +
                "IFNULL(_job_video_count,0) AS _job_video_count," +
                "IFNULL(_job_image_count,0) AS _job_image_count," +
                "IFNULL(_job_point_count,0) AS _job_point_count," +
                "ST_ASTEXT(job_point) AS job_point, " +
                "ST_ASTEXT(job_polygon) AS job_polygon, " +
                "CASE WHEN pu.user_lastname IS NULL THEN job_closed_by ELSE pu.user_firstname || ' ' || pu.user_lastname END as p_full_name, " +
                "CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, " +
                "CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name " +
                "FROM jobs " +

                " LEFT JOIN allusers cu " +
                " ON job_created_by = cu.user_email" +

                " LEFT JOIN allusers ru " +
                " ON job_responsibility = ru.user_email" +

                " LEFT JOIN allusers pu " +
                " ON job_closed_by = pu.user_email" +

                " LEFT JOIN job_task_count_view jt " +
                " ON job_uuid = jt.task_job_uuid" +

                " LEFT JOIN job_image_count_view ji " +
                " ON job_uuid = ji.image_job_uuid" +

                " LEFT JOIN job_video_count_view jv " +
                " ON job_uuid = jv.video_job_uuid" +

                " LEFT JOIN job_point_count_view jp " +
                " ON job_uuid = jp.point_job_uuid" +

                " WHERE job_sync_status <> '2' " +
                " AND job_uuid = ? " +
                " LIMIT 1", getArray(jobUuid));

        // Every column, aliases included, is stored under the name the cursor reports, so JJob
        // finds the counts under _job_task_count and the like.
        if (cursor.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                jattributes.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
            }
            job = new JJob(jattributes);
        }
        cursor.close();
        return job;
    }

    /**
     * Collects the project's jobs with status '1' for the server, with the fields needed to create
     * them and their geometries as WKT text.
     */
    public JSONArray getJobsToInsert(String project) {
        Cursor c = this.db.rawQuery(" SELECT job_uuid,job_object_id,job_name,job_number,"
                + "job_topic,job_responsibility,job_priority,job_created_by,job_created_date,job_description,job_info,"
                + "ST_ASTEXT(job_point) AS job_point, "
                + "ST_ASTEXT(job_polygon) AS job_polygon "
                + "FROM jobs"
                + " WHERE job_project = ? AND job_sync_status = ?", getArray(project, "1"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    /**
     * Collects jobs with status '3' for the server; instead of the creation fields it sends
     * job_updated_by.
     */
    public JSONArray getJobsToUpdate(String project) {
        Cursor c = this.db.rawQuery(" SELECT job_uuid,job_object_id,job_name,job_number,job_topic,job_responsibility,"
                + "job_priority,job_updated_by,job_description,job_info,"
                + "ST_ASTEXT(job_point) AS job_point, "
                + "ST_ASTEXT(job_polygon) AS job_polygon "
                + "FROM jobs WHERE job_project = ? AND job_sync_status = ?", getArray(project, "3"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    /**
     * Collects jobs with status '2' for the server, sending only their uuid and job_updated_by.
     */
    public JSONArray getJobsToDelete(String project) {
        Cursor c = this.db.rawQuery("SELECT job_uuid,job_updated_by FROM jobs WHERE job_project = ? AND job_sync_status = ?", new String[]{project, "2"});
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    public void deleteJob(String jobUuid) {
        // Removes the row itself, without touching its sync status, its tasks or its media.
        this.db.delete("jobs", "job_uuid = ?", getArray(jobUuid));
    }

    /**
     * Deletes the row and, when asked, detaches its tasks and components, both inside one
     * transaction so they commit together.
     */
    public void deleteJob(String jobUuid, boolean cleanJobTask) {
        openTransaction();

        deleteJob(jobUuid);
        if (cleanJobTask)
            removeJobFromComponents(jobUuid);

        commitTransaction();
    }

    /**
     * Marks the job with status '2', which hides it from getJob and puts it into getJobsToDelete,
     * and detaches its components in the same transaction.
     */
    public void removeJob(String jobUuid) {
        openTransaction();

        ContentValues values = new ContentValues();
        values.put("job_sync_status", "2");
        this.db.update("jobs", values, "job_uuid = ?", new String[]{jobUuid});

        removeJobFromComponents(jobUuid);
        commitTransaction();
    }

    /**
     * Used after a job is deleted or marked removed. Its tasks are deleted outright; images,
     * videos and points of the job move to global_job with their task cleared. Rows at status '1'
     * keep that status and also get global_job as original job; every other row except status '2'
     * gets '3' and keeps its original job, so the update exports see a job differing from the
     * original and send global_job. Example: a point at '3' in job J with original J ends in
     * global_job, original J, status '3'. Rows at '2' are left alone.
     */
    private void removeJobFromComponents(String jobUuid) {
        //delete job tasks
        this.db.delete("tasks", "task_job_uuid = ?", getArray(jobUuid));

        // images of the job go to the global job, unsynced ones keep their new state
        this.db.execSQL(" UPDATE images SET image_task_uuid = ?," +
                        "image_orig_job_uuid =  CASE WHEN image_sync_status = '1' THEN 'global_job' ELSE image_orig_job_uuid END, " +
                        "image_job_uuid = ?," +
                        "image_sync_status =  CASE WHEN image_sync_status = '1' THEN '1' ELSE '3' END " +
                        " WHERE image_sync_status <> '2' AND image_job_uuid = ?", getArray("", "global_job", jobUuid));

        // Same rule for videos; the three bound values fill the task uuid, the new job uuid and
        // the job being removed, in the order of the three placeholders.
        this.db.execSQL(" UPDATE videos SET video_task_uuid = ?," +
                        "video_orig_job_uuid =  CASE WHEN video_sync_status = '1' THEN 'global_job' ELSE video_orig_job_uuid END, " +
                        "video_job_uuid = ?," +
                        "video_sync_status =  CASE WHEN video_sync_status = '1' THEN '1' ELSE '3' END " +
                        " WHERE video_sync_status <> '2' AND video_job_uuid = ?", getArray("", "global_job", jobUuid));

        // Same rule for points, with the same three bound values.
        this.db.execSQL(" UPDATE points SET point_task_uuid = ?," +
                        "point_orig_job_uuid =  CASE WHEN point_sync_status = '1' THEN 'global_job' ELSE point_orig_job_uuid END, " +
                        "point_job_uuid = ?," +
                        "point_sync_status =  CASE WHEN point_sync_status = '1' THEN '1' ELSE '3' END " +
                        " WHERE point_sync_status <> '2' AND point_job_uuid = ?", getArray("", "global_job", jobUuid));
    }


    /**
     * Returns an AND clause that keeps only jobs whose rowid the SpatiaLite SpatialIndex virtual
     * table finds for job_point inside the rectangle of the map bounds; null bounds add no clause.
     */
    private String generateJobExtentFilter(MapBounds mapExtent) {
        if (mapExtent == null)
            return "";
        StringBuilder result = new StringBuilder(" AND jobs.ROWID IN " +
                "(SELECT ROWID FROM SpatialIndex " +
                "WHERE f_table_name ='jobs' AND " +
                "f_geometry_column = 'job_point' AND " +
                "search_frame = BuildMBR(");

        // Coordinates are added with StringBuilder.append(double), which prints Double.toString
        // form with a dot as decimal separator whatever the device locale is.
        result.append(mapExtent.getMin().getX()).append(",").append(mapExtent.getMin().getY()).append(",")
                .append(mapExtent.getMax().getX()).append(",").append(mapExtent.getMax().getY()).append(", 3587)) ");

        return result.toString();
    }

    /**
     * Returns nothing for an empty search text; otherwise an AND clause testing whether the
     * lowered text occurs anywhere in the job's text fields and the creator's and responsible
     * person's names.
     */
    private String generateJobQuickFilter(String quickFilter) {
        if (quickFilter.isEmpty()) return "";
        // Each field goes through IFNULL so one NULL does not make the whole concatenation NULL.
        // SQLite's lower only folds ASCII, so capital umlauts are replaced by hand: MÜLLER becomes
        // mÜller, then müller, which matches the Java-lowered search text müller. The search text
        // is escaped and wrapped in %...%, and a % or _ typed by the user keeps its LIKE meaning.
        StringBuilder filter = new StringBuilder(" AND " +
                    "replace(replace(replace(lower(" +
                                    getIfNullEmpty("job_topic") + "||' '||" +
                                    getIfNullEmpty("job_name") + "||' '||" +
                                    getIfNullEmpty("job_responsibility") + "||' '||" +
                                    getIfNullEmpty("job_created_by") + "||' '||" +
                                    getIfNullEmpty("job_info") + "||' '||" +
                                    getIfNullEmpty("job_description") + "||' '||" +
                                    getIfNullEmpty("job_object_id") + "||' '||" +
                                    getIfNullEmpty("ru.user_firstname") + "||' '||" +
                                    getIfNullEmpty("ru.user_lastname") + "||' '||" +
                                    getIfNullEmpty("cu.user_firstname") + "||' '||" +
                                    getIfNullEmpty("cu.user_lastname") + ")," +
                            "'Ü','ü'),'Ä','ä'),'Ö','ö')" +
                            " LIKE '%" + escape(quickFilter.toLowerCase()) + "%'");

        return filter.toString();
    }

    /**
     * Reads one page of jobs filtered by the job settings, the quick text and the map bounds,
     * sorted by the configured field and direction.
     */
    public List<JJob> getJobList(int page, String quickFilter, MapBounds mapExtent) {
        JJobSettings settings = JJobSettings.getInstance();
        int limit = JMapSettings.getInstance().getComponentListSize();


        // A created date is sorted through datetime so the text dates order in time; every other
        // field is sorted through LOWER so upper and lower case sort together.
        String order = settings.getJobSortField();
        if (order.equals("job_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        // The WHERE starts with the settings filter, so that filter must be a complete condition
        // since the quick and extent clauses follow with AND. Paging is 1-based and reads one row
        // more than the page size: with size 20 and page 3 it asks LIMIT 21 OFFSET 40, and the
        // 21st row tells the caller another page exists. job_uuid as second sort key keeps pages
        // stable when sort values repeat. c_name and r_name put the last name first, the full_name
        // columns the first name first.
        String query = "SELECT job_uuid,job_object_id,job_name,job_topic"
                + ",job_responsibility,job_priority,job_project,job_created_by,job_created_date"
                + ",job_sync_status,job_description,"

                + "ST_ASTEXT(job_point) as job_point, "
                + "ST_ASTEXT(job_polygon) as job_polygon," +

                " CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, " +
                " CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_lastname || ' ' || ru.user_firstname END as r_name, " +

                " CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, " +
                " CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name " +

                " FROM jobs " +

                " LEFT JOIN allusers cu " +
                " ON job_created_by = cu.user_email" +

                " LEFT JOIN allusers ru " +
                " ON job_responsibility = ru.user_email" +

                " WHERE " + settings.getFilterString() +
                generateJobQuickFilter(quickFilter) +
                generateJobExtentFilter(mapExtent) +
                " ORDER BY " + order + " " + settings.getJobSortOrder() + " , "
                + "job_uuid ASC LIMIT "
                + (limit + 1) + " OFFSET " + ((page - 1) * limit);

        // All values are already written into the SQL text, so there are no bound arguments.
        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JJob> list = new ArrayList<>();
        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JJob(jattributes));
        }
        c.close();
        return list;
    }


    /**
     * Lists every job that matches the picklist filter for the given text, without paging, in the
     * same order as getJobList, with each job's uuid as spinner key.
     */
    public List<JSpinnerItem<JJob>> getJobSpinnerList(String filter, boolean showNoJob) {

        JMapSettings.getInstance().getComponentListSize();
        JJobSettings settings = JJobSettings.getInstance();

        String order = settings.getJobSortField();
        if (order.equals("job_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT job_uuid,job_object_id,job_name,job_topic"
                + ",job_responsibility,job_priority,job_project,job_created_by,job_created_date"
                + ",job_sync_status,job_description," +
                "ST_ASTEXT(job_point) as job_point, " +
                "ST_ASTEXT(job_polygon) as job_polygon, " +

                " CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, " +
                " CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_lastname || ' ' || ru.user_firstname END as r_name, " +

                " CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, " +
                " CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name " +

                " FROM jobs " +

                " LEFT JOIN allusers cu " +
                " ON job_created_by = cu.user_email" +

                " LEFT JOIN allusers ru " +
                " ON job_responsibility = ru.user_email" +

                " WHERE " + settings.getPicklistFilterString(filter) +
                " ORDER BY " + order + " " + settings.getJobSortOrder() + " , "
                + "job_uuid ASC";

        Cursor c = this.db.rawQuery(query, new String[]{});
        List<JSpinnerItem<JJob>> list = new ArrayList<>();
        // When asked, a synthetic no-job entry with key global_job and a label from resources goes
        // first; it comes from getGlobalJob and has no row in the database.
        if (showNoJob)
            list.add(new JSpinnerItem<>("global_job", getGlobalJob(JApplication.instance.getString(R.string.sp_i_no_job))));
        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            JJob job  = new JJob(jattributes);
            list.add(new JSpinnerItem<>(job.getUuid(),job));
        }
        c.close();
        return list;
    }

    /**
     * Fills the four child counts of a job from the count views. Those views only hold rows for
     * jobs with at least one child not at status '2', so when no row is found the setter is not
     * called and the job keeps whatever count it had.
     */
    public void getCountForJob(JJob job) {
        String jobUuid = job.getUuid();

        Cursor c = this.db.query("job_task_count_view",
                getArray("_job_task_count"), "task_job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext()) {
            job.setNumberOfTasks(c.getInt(0));
        }
        c.close();

        c = this.db.query("job_image_count_view",
                getArray("_job_image_count"), "image_job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext()) {
            job.setNumberOfImages(c.getInt(0));
        }
        c.close();

        c = this.db.query("job_video_count_view",
                getArray("_job_video_count"), "video_job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext()) {
            job.setNumberOfVideos(c.getInt(0));
        }
        c.close();

        c = this.db.query("job_point_count_view",
                getArray("_job_point_count"), "point_job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext()) {
            job.setNumberOfPoints(c.getInt(0));
        }
        c.close();
    }


    /**
     * Returns the name of the workspace's current job, or null when there is no current job or no
     * row; the lookup does not filter on sync status, so a job at '2' still gives its name.
     */
    public String getCurrentJobName() {
        String jobUuid = JWorkspace.getInstance().getJobUuid();
        if (jobUuid == null) return null;

        String jobName = null;
        Cursor c = this.db.query("jobs",
                getArray("job_name"), "job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext())
            jobName = getString(c, 0);

        c.close();
        return jobName;
    }

    /**
     * Same lookup as getCurrentJobName for a given uuid; null in, null out.
     */
    public String getJobName(String jobUuid) {
        if (jobUuid == null) return null;

        String jobName = null;
        Cursor c = this.db.query("jobs",
                getArray("job_name"), "job_uuid = ?", getArray(jobUuid), null, null, null, "1");
        if (c.moveToNext())
            jobName = getString(c, 0);

        c.close();
        return jobName;
    }

    /**
     * Lists the distinct job topics of the workspace project in ascending order; with the topic
     * picklist filter on, topics not enabled are kept in the list but marked not to show.
     */
    public List<JSpinnerItem<String>> getJobTopicPicklist() {
        boolean useJobTypePicklist = JJobSettings.getInstance().useTopicPicklistFilter();
        List<String> enabledJobTypes = JJobSettings.getInstance().getEnabledPicklistTopics();
        Cursor c = this.db.rawQuery("SELECT DISTINCT job_topic FROM jobs"
                        + " WHERE job_project = ?" + " ORDER BY job_topic ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});
        List<JSpinnerItem<String>> list = new ArrayList<>();
        while (c.moveToNext()) {
            String type = c.getString(0);
            JSpinnerItem<String> item = new JSpinnerItem<>(type, type);
            // Hidden instead of dropped, so the list still holds every distinct topic.
            if (useJobTypePicklist && !enabledJobTypes.contains(type))
                item.canShowItem(false);

            list.add(item);
        }
        return list;
    }


    /**
     * Builds a job that exists only in memory, with uuid global_job, the given name and priority
     * 0, used as the no-job entry in pickers.
     */
    public static JJob getGlobalJob(String text) {
        StringVariantMap jattributes = new StringVariantMap();
        jattributes.set("job_uuid", new Variant("global_job"));
        jattributes.set("job_name", new Variant(text));
        jattributes.set("job_priority", new Variant("0"));
        return new JJob(jattributes);
    }

    /**
     * Lists the project's distinct job topics, each checked when it is in the enabled picklist
     * topics setting.
     */
    public List<JCheckedSpinnerItem<String>> getEnabledJobTopics() {
        List<String> enabledJobTopics = JJobSettings.getInstance().getEnabledPicklistTopics();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT job_topic FROM jobs"
                        + " WHERE job_project = ?" + " ORDER BY job_topic ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            if (enabledJobTopics.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, false));
        }
        c.close();
        return list;
    }

    /**
     * Same list as getEnabledJobTopics, but the checked state comes from getEnabledTopics, a
     * separate setting from the picklist one.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctJobTopics() {
        List<String> enabledJobTopics = JJobSettings.getInstance().getEnabledTopics();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT job_topic FROM jobs"
                        + " WHERE job_project = ?" + " ORDER BY job_topic ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            if (enabledJobTopics.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, false));
        }
        return list;
    }

    /**
     * Lists each distinct responsible email of the project's jobs with a display name and a
     * checked state taken from the enabled responsibilities setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctJobResponsibility() {
        List<String> enabledJobResponsibility = JJobSettings.getInstance().getEnabledResponsibilities();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        // The join uses users, not allusers, and requires the same project, so names come from the
        // project's own user rows; an unmatched email is its own label. SQLite sorts NULLs first
        // in ascending order, so unmatched emails come before the named users.
        Cursor c = this.db.rawQuery("SELECT DISTINCT job_responsibility, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN job_responsibility ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name FROM jobs"
                        + " LEFT JOIN users cu ON job_responsibility = cu.user_email and job_project = cu.user_project"
                        + " WHERE job_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (enabledJobResponsibility.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }

    /**
     * Same as getDistinctJobResponsibility for job creators, checked against the enabled creators
     * setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctJobCreators() {
        List<String> jobCreators = JJobSettings.getInstance().getEnabledCreators();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT job_created_by, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name FROM jobs"
                        + " LEFT JOIN users cu ON job_created_by = cu.user_email and job_project = cu.user_project"
                        + " WHERE job_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (jobCreators.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }


    ///////////task



    public JTask getTask(String taskUuid) {
        // Reads one task not at status '2' together with fields of its job, three user names and
        // its image, video and point counts; when the job row is missing the job fields come back
        // as empty strings.
        JTask task = null;
        Cursor cursor = this.db.rawQuery(" SELECT task_uuid,task_priority,task_name,task_type,task_created_by," +
                "task_created_date,task_closed_date,task_closed_by,task_job_uuid,task_info,task_description," +
                "task_object_id,task_sync_status,task_project,task_progres,task_due_date,task_responsibility,task_orig_job_uuid," +
                "job_responsibility,job_sync_status,job_created_by,job_priority,job_topic,job_name," +
                "IFNULL(_task_video_count,0) AS _task_video_count," +
                "IFNULL(_task_image_count,0) AS _task_image_count," +
                "IFNULL(_task_point_count,0) AS _task_point_count," +
                "ST_ASTEXT(task_point) AS task_point, " +
                "ST_ASTEXT(job_point) AS job_point, " +
                "ST_ASTEXT(job_polygon) AS job_polygon, " +

                "CASE WHEN pu.user_lastname IS NULL THEN task_closed_by ELSE pu.user_firstname || ' ' || pu.user_lastname END as p_full_name, " +
                "CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, " +
                "CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name " +

                "FROM tasks " +
                " LEFT JOIN jobs " +
                "ON task_job_uuid = job_uuid " +

                " LEFT JOIN allusers cu " +
                " ON task_created_by = cu.user_email" +

                " LEFT JOIN allusers ru " +
                " ON task_responsibility = ru.user_email" +

                " LEFT JOIN allusers pu " +
                " ON task_closed_by = pu.user_email" +

                " LEFT JOIN task_image_count_view ji " +
                " ON task_uuid = ji.image_task_uuid" +

                " LEFT JOIN task_video_count_view jv " +
                " ON task_uuid = jv.video_task_uuid" +

                " LEFT JOIN task_point_count_view jp " +
                " ON task_uuid = jp.point_task_uuid" +

                " WHERE task_sync_status <> '2' AND task_uuid = ?" +
                " LIMIT 1", new String[]{taskUuid});
        if (cursor.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                jattributes.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
            }
            task = new JTask(jattributes);
        }
        cursor.close();
        return task;
    }

    /**
     * Collects the project's tasks with status '1' for the server, including both the current and
     * the original job uuid and the point as WKT.
     */
    public JSONArray getTasksToInsert(String project) {
        Cursor c = this.db.rawQuery(" SELECT task_uuid,task_job_uuid,task_orig_job_uuid,task_object_id,task_type,task_name,"
                        + "task_created_date,task_description,task_info,task_created_by,task_responsibility,"
                        + "task_priority,task_due_date,task_progres,"
                        + "ST_ASTEXT(task_point) AS task_point "

                        + "FROM tasks "
                        + "WHERE task_project = ? AND task_sync_status = ?"
                , getArray(project, "1"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    /**
     * Collects tasks with status '3'. task_job_uuid is sent only when it differs from
     * task_orig_job_uuid and is null otherwise; when either value is NULL the comparison is NULL
     * and the result is null too.
     */
    public JSONArray getTasksToUpdate(String project) {
        Cursor c = this.db.rawQuery("SELECT task_uuid,task_object_id,task_type,task_name,"
                        + "task_description,task_info,task_updated_by,task_responsibility,task_priority,"
                        + "task_due_date,task_progres,"

                        + " CASE WHEN task_job_uuid <> task_orig_job_uuid"
                        + " THEN task_job_uuid ELSE null end AS task_job_uuid, "

                        + "ST_ASTEXT(task_point) AS task_point "

                        + "FROM tasks "
                        + "WHERE task_project = ? "
                        + "AND task_sync_status = ?",
                getArray(project, "3"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    /**
     * Collects tasks with status '2', sending only their uuid and updater.
     */
    public JSONArray getTasksToDelete(String project) {
        Cursor c = this.db.rawQuery("SELECT task_uuid,task_updated_by FROM tasks WHERE task_project = ? AND task_sync_status = ?", getArray(project, "2"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;


    }

    public void deleteTask(String taskUuid) {
        // Removes the task row itself, without touching its components or its sync status.
        this.db.delete("tasks", "task_uuid = ?", getArray(taskUuid));
    }

    /**
     * Deletes the task and, when asked, clears the task reference on its components; unlike
     * deleteJob with a flag it opens no transaction of its own.
     */
    public void deleteTask(String taskUuid, boolean cleanTaskComponent) {
        this.db.delete("tasks", "task_uuid = ?", getArray(taskUuid));
        if (cleanTaskComponent)
            removeTaskFromComponents(taskUuid);
    }

    /**
     * Marks the task with status '2' so reads skip it and getTasksToDelete collects it, then
     * clears its components' task references; no transaction is opened here.
     */
    public void removeTask(String taskUuid) {
        ContentValues values = new ContentValues();
        values.put("task_sync_status", "2");
        this.db.update("tasks", values, "task_uuid = ?", new String[]{taskUuid});

        removeTaskFromComponents(taskUuid);

    }

    /**
     * Sets the task and the original task uuid to an empty string on every image, video and point
     * pointing at the task, whatever its sync status, and leaves the sync status unchanged.
     * Afterwards the update exports compare '' with '' and send the fixed marker string for the
     * task.
     */
    private void removeTaskFromComponents(String taskUuid) {
        ContentValues values = new ContentValues();
        values.put("image_task_uuid", "");
        values.put("image_orig_task_uuid", "");

        this.db.update("images", values, "image_task_uuid = ?", getArray(taskUuid));

        values = new ContentValues();
        values.put("video_task_uuid", "");
        values.put("video_orig_task_uuid", "");
        this.db.update("videos", values, "video_task_uuid = ?", getArray(taskUuid));


        values = new ContentValues();
        values.put("point_task_uuid", "");
        values.put("point_orig_task_uuid", "");
        this.db.update("points", values, "point_task_uuid = ?", getArray(taskUuid));
    }


    /**
     * Moves a task to another job inside one transaction, taking along every image, video and
     * point attached to the task.
     */
    public void moveTask(JTask task, String targetJobUuid) {
        openTransaction();
        ContentValues values = new ContentValues();
        values.put("task_job_uuid", targetJobUuid);
        // Tasks for which isNew is true keep their status; any other task gets '3', so
        // getTasksToUpdate sends the new job because it now differs from the original.
        if (!task.isNew()) {
            values.put("task_sync_status", "3");
        }
        this.db.update("tasks", values, "task_uuid = ?", getArray(task.getUuid()));

        // Components only get the new job uuid; their sync status and original job are left as
        // they are.
        values = new ContentValues();
        values.put("image_job_uuid", targetJobUuid);
        this.db.update("images", values, "image_task_uuid = ?", getArray(task.getUuid()));

        values = new ContentValues();
        values.put("video_job_uuid", targetJobUuid);
        this.db.update("videos", values, "video_task_uuid = ?", getArray(task.getUuid()));

        values = new ContentValues();
        values.put("point_job_uuid", targetJobUuid);
        this.db.update("points", values, "point_task_uuid = ?", getArray(task.getUuid()));

        commitTransaction();
    }


    /**
     * Returns an AND clause that keeps only tasks whose rowid SpatialIndex finds for task_point
     * inside the map bounds; null bounds add no clause.
     */
    private String generateTaskExtentFilter(MapBounds mapExtent) {
        if (mapExtent == null)
            return "";
        StringBuilder result = new StringBuilder(" AND tasks.ROWID IN " +
                "(SELECT ROWID FROM SpatialIndex " +
                "WHERE f_table_name ='tasks' AND " +
                "f_geometry_column = 'task_point' AND " +
                "search_frame = BuildMBR(");

        result.append(mapExtent.getMin().getX()).append(",").append(mapExtent.getMin().getY()).append(",")
                .append(mapExtent.getMax().getX()).append(",").append(mapExtent.getMax().getY()).append(", 3587)) ");

        return result.toString();
    }

    /**
     * Same text search as generateJobQuickFilter over task fields, the joined job's name and
     * topic, and the creator's and responsible person's names, with the same NULL guard and umlaut
     * folding.
     */
    private String generateTaskQuickFilter(String quickFilter) {
        if (quickFilter.isEmpty()) return "";
        StringBuilder filter = new StringBuilder(" AND " +
                "replace(replace(replace(lower(" +
                getIfNullEmpty("task_type") + "||' '||" +
                getIfNullEmpty("task_name") + "||' '||" +
                getIfNullEmpty("task_responsibility") + "||' '||" +
                getIfNullEmpty("task_created_by") + "||' '||" +
                getIfNullEmpty("task_description") + "||' '||" +
                getIfNullEmpty("task_object_id") + "||' '||" +
                getIfNullEmpty("job_name") + "||' '||" +
                getIfNullEmpty("job_topic") + "||' '||" +
                getIfNullEmpty("ru.user_firstname") + "||' '||" +
                getIfNullEmpty("ru.user_lastname") + "||' '||" +
                getIfNullEmpty("cu.user_firstname") + "||' '||" +
                getIfNullEmpty("cu.user_lastname") + ")," +
                "'Ü','ü'),'Ä','ä'),'Ö','ö')" +
                " LIKE '%" + escape(quickFilter.toLowerCase()) + "%'");

        return filter.toString();
    }


    /**
     * Reads one page of tasks filtered by the task settings for the given job and owner, the quick
     * text and the map bounds; paging works as in getJobList.
     */
    public List<JTask> getTaskList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail) {
        JTaskSettings settings = JTaskSettings.getInstance();
        int limit = JMapSettings.getInstance().getComponentListSize();

        String order = settings.getTaskSortField();
        if (order.equals("task_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        // jobs is aliased j but its columns are named without the alias; the task_ and job_
        // prefixes keep every column name unique across the joined tables.
        String query = "SELECT task_uuid,task_type,task_name,task_priority"
                + ",task_progres,task_created_by,task_created_date,"
                + "task_responsibility,task_due_date,task_job_uuid,task_description,"
                + "task_object_id,task_sync_status,task_project,"
                + "job_responsibility,job_created_by,job_name, "

                + " ST_ASTEXT(task_point) as task_point, "

                + " CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "
                + " CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_lastname || ' ' || ru.user_firstname END as r_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, "
                + " CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name "

                + "FROM tasks "
                + " LEFT JOIN jobs j"
                + " ON task_job_uuid = job_uuid "

                + " LEFT JOIN allusers cu "
                + " ON task_created_by = cu.user_email"

                + " LEFT JOIN allusers ru "
                + " ON task_responsibility = ru.user_email"

                + " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) +
                generateTaskQuickFilter(quickFilter) +
                generateTaskExtentFilter(mapExtent) +
                " ORDER BY " + order + " " + settings.getTaskSortOrder() + " , "
                + "task_uuid ASC LIMIT "
                + (limit + 1) + " OFFSET " + ((page - 1) * limit);

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JTask> list = new ArrayList<>();
        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JTask(jattributes));
        }
        c.close();

        return list;
    }


    /**
     * The first entry is always the no-task item with key ""; for global_job that is the whole
     * list. jobUuid must not be null.
     */
    public List<JSpinnerItem<JTask>> getTaskSpinnerList(String filter, String jobUuid) {
        List<JSpinnerItem<JTask>> list = new ArrayList<>();
        list.add(new JSpinnerItem<>("",getNoTaskItem(JApplication.instance.getString(R.string.sp_i_no_task) )));

        if (jobUuid.equals("global_job"))
            return list;

        JTaskSettings settings = JTaskSettings.getInstance();
        String order = settings.getTaskSortField();
        if (order.equals("task_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT task_uuid,task_type,task_name,task_priority"
                + ",task_progres,task_created_by,task_created_date,"
                + "task_responsibility,task_due_date,task_job_uuid,task_description,"
                + "task_object_id,task_sync_status,task_project,"
                + "job_responsibility,job_created_by,job_name, "

                + " ST_ASTEXT(task_point) as task_point, "

                + " CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "
                + " CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_lastname || ' ' || ru.user_firstname END as r_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, "
                + " CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name "

                + "FROM tasks "
                + " LEFT JOIN jobs j"
                + " ON task_job_uuid = job_uuid "

                + " LEFT JOIN allusers cu "
                + " ON task_created_by = cu.user_email"

                + " LEFT JOIN allusers ru "
                + " ON task_responsibility = ru.user_email"


                + " WHERE " + settings.getPicklistFilterString(filter, jobUuid) +

                " ORDER BY " + order + " " + settings.getTaskSortOrder() + " , "
                + "task_uuid ASC";

        Cursor c = this.db.rawQuery(query, new String[]{});
        while (c.moveToNext()) {

            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            JTask task = new JTask(jattributes);
            list.add(new JSpinnerItem<>(task.getUuid(), task));

        }
        c.close();

        return list;
    }

    /**
     * Fills the image, video and point counts of a task from the count views; when a view has no
     * row for the task the setter is not called and the previous count stays.
     */
    public void getCountForTask(JTask task) {
        String taskUuid = task.getUuid();
        Cursor c = this.db.query("task_image_count_view",
                getArray("_task_image_count"), "image_task_uuid = ?", getArray(taskUuid), null, null, null, "1");
        if (c.moveToNext()) {
            task.setNumberOfImages(c.getInt(0));
        }
        c.close();

        c = this.db.query("task_video_count_view",
                getArray("_task_video_count"), "video_task_uuid = ?", getArray(taskUuid), null, null, null, "1");
        if (c.moveToNext()) {
            task.setNumberOfVideos(c.getInt(0));
        }
        c.close();

        c = this.db.query("task_point_count_view",
                getArray("_task_point_count"), "point_task_uuid = ?", getArray(taskUuid), null, null, null, "1");
        if (c.moveToNext()) {
            task.setNumberOfPoints(c.getInt(0));
        }
        c.close();
    }

    public void getImageCount() {
        JImageSettings settings = JImageSettings.getInstance();
        Cursor c = this.db.rawQuery("SELECT  count(image_uuid) FROM images WHERE " + settings.getFullCountFilter(), null);
        int count = 0;
        if (c.moveToNext())
            count = c.getInt(0);

        c = this.db.rawQuery("SELECT  count(image_uuid) FROM images"
                + " LEFT JOIN jobs ON job_uuid=image_job_uuid"
                + " LEFT JOIN tasks ON task_uuid=image_task_uuid"
                + " WHERE " + settings.getFullJobTaskCountString(), null);
        count = 0;
        if (c.moveToNext())
            count = c.getInt(0);

        c = this.db.rawQuery("SELECT  count(image_uuid) FROM images"
                + " LEFT JOIN jobs ON job_uuid=image_job_uuid"
                + " LEFT JOIN tasks ON task_uuid=image_task_uuid"
                + " WHERE " + settings.getFullFilteredJobTaskCountString(), null);
        count = 0;
        if (c.moveToNext())
            count = c.getInt(0);
    }


    /**
     * Returns the name of the workspace's current task, or null when there is none or no row
     * matches; sync status is not checked.
     */
    public String getCurrentTaskName() {
        String taskUuid = JWorkspace.getInstance().getTaskUuid();

        if (taskUuid == null)
            return null;

        String taskName = null;
        Cursor c = this.db.query("tasks",
                getArray("task_name"), "task_uuid = ?", getArray(taskUuid), null, null, null, "1");
        if (c.moveToNext())
            taskName = getString(c, 0);

        c.close();
        return taskName;

    }


    /**
     * Same lookup as getCurrentTaskName for a given uuid; null in, null out.
     */
    public String getTaskName(String taskUuid) {
        if (taskUuid == null)
            return null;

        String taskName = null;
        Cursor c = this.db.query("tasks",
                getArray("task_name"), "task_uuid = ?", getArray(taskUuid), null, null, null, "1");
        if (c.moveToNext())
            taskName = getString(c, 0);

        c.close();
        return taskName;
    }


    /**
     * Lists the distinct task types of the project; with the type picklist filter on, types not
     * enabled are kept but marked not to show.
     */
    public List<JSpinnerItem<String>> getTaskTypePicklist() {
        boolean useTypePicklistFilter = JTaskSettings.getInstance().useTypePicklistFilter();
        List<String> enabledTypes = JTaskSettings.getInstance().getEnabledPicklistTypes();
        Cursor c = this.db.rawQuery("SELECT DISTINCT task_type FROM tasks"
                        + " WHERE task_project = ?" + " ORDER BY task_type ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});
        List<JSpinnerItem<String>> list = new ArrayList<>();
        while (c.moveToNext()) {
            String level = c.getString(0);
            JSpinnerItem<String> item = new JSpinnerItem<>(level, level);
            if (useTypePicklistFilter && !enabledTypes.contains(level))
                item.canShowItem(false);

            list.add(item);
        }
        return list;
    }

    /**
     * Builds a task that exists only in memory, with an empty uuid, the given name and priority 0,
     * matching the empty string used elsewhere for no task.
     */
    public static JTask getNoTaskItem(String name) {
        StringVariantMap jattributes = new StringVariantMap();
        jattributes.set("task_uuid", new Variant(""));
        jattributes.set("task_name", new Variant(name));
        jattributes.set("task_priority", new Variant("0"));
        return new JTask(jattributes);
    }


    /**
     * Lists the project's distinct task types, each checked when it is in the enabled picklist
     * types setting.
     */
    public List<JCheckedSpinnerItem<String>> getEnabledTaskTypes() {

        List<String> enabledTaskTypes = JTaskSettings.getInstance().getEnabledPicklistTypes();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT task_type FROM tasks"
                        + " WHERE task_project = ?" + " ORDER BY task_type ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String taskType = c.getString(0);
            if (enabledTaskTypes.contains(taskType))
                list.add(new JCheckedSpinnerItem<>(taskType, taskType, true));
            else
                list.add(new JCheckedSpinnerItem<>(taskType, taskType, false));
        }
        c.close();
        return list;
    }

    /**
     * Same list as getEnabledTaskTypes, checked against getEnabledTypes instead of the picklist
     * setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctTaskTypes() {
        List<String> enabledTaskTypes = JTaskSettings.getInstance().getEnabledTypes();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT task_type FROM tasks"
                        + " WHERE task_project = ?" + " ORDER BY task_type ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            if (enabledTaskTypes.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(jobLevel, jobLevel, false));
        }
        return list;
    }

    /**
     * Lists each distinct responsible email of the project's tasks with a display name from the
     * project's users, checked against the enabled responsibilities setting; unmatched emails are
     * their own label and sort first.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctTaskResponsibility() {
        List<String> enabledJobResponsibility = JTaskSettings.getInstance().getEnabledResponsibilities();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT task_responsibility, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN task_responsibility ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name" +
                        " FROM tasks"
                        + " LEFT JOIN users cu ON task_responsibility = cu.user_email and task_project = cu.user_project"
                        + " WHERE task_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (enabledJobResponsibility.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }

    /**
     * Same as getDistinctTaskResponsibility for task creators, checked against the enabled
     * creators setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctTaskCreators() {
        List<String> jobCreators = JTaskSettings.getInstance().getEnabledCreators();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT task_created_by, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name" +
                        " FROM tasks"
                        + " LEFT JOIN users cu ON task_created_by = cu.user_email and task_project = cu.user_project"
                        + " WHERE task_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (jobCreators.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }

    ///////////image

    public JImage getImage(String imageUuid) {
        // useJob2Map decides whether the image is read together with its job and task fields and
        // geometries or only with its own fields and creator name; the map handed to JImage
        // therefore lacks the job_ and task_ keys when it is off.
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();
        String query = (useJob2Map ?

                "SELECT image_uuid,image_rotation,image_category,image_filename,image_orig_filename,"
                        + "image_link,image_level,image_created_by,image_created_date,"
                        + "image_job_uuid,image_orig_job_uuid,image_task_uuid,image_orig_task_uuid,"
                        + "image_info,image_object_id,image_sync_status,image_project, "
                        + "ST_ASTEXT(image_point) AS image_point, "

                        + "CASE WHEN cu.user_lastname IS NULL THEN  image_created_by " +
                        "ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, "

                        + "ST_ASTEXT(task_point) AS task_point, "

                        + "ST_ASTEXT(job_point) AS job_point, "
                        + "ST_ASTEXT(job_polygon) AS job_polygon, "

                        + "job_responsibility,job_sync_status,job_created_by,job_priority,job_topic,"

                        + "task_priority,task_name,task_type,job_name"
                : "SELECT image_uuid,image_rotation,image_category,image_filename,image_orig_filename,"
                        + "image_link,image_level,image_created_by,image_created_date,"
                        + "image_job_uuid,image_orig_job_uuid,image_task_uuid,image_orig_task_uuid,"
                        + "image_info,image_object_id,image_sync_status,image_project, "
                        + "ST_ASTEXT(image_point) AS image_point, "
                        + "CASE WHEN cu.user_lastname IS NULL THEN  image_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");

        query += " FROM images " +

                " LEFT JOIN allusers cu " +
                " ON image_created_by = cu.user_email";


        // The job and task joins are added only in that mode, because only that column list refers
        // to their columns.
        if (useJob2Map)
            query += " LEFT JOIN jobs j ON image_job_uuid = job_uuid " +
                    " LEFT JOIN tasks t ON image_task_uuid = task_uuid ";


        // Images at status '2' are not found, so a removed image reads as null.
        query += " WHERE image_uuid = ?" + " AND image_sync_status <> '2' LIMIT 1";

        JImage image = null;
        Cursor cursor = this.db.rawQuery(query, new String[]{imageUuid});

        if (cursor.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                jattributes.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
            }
            image = new JImage(jattributes);
        }
        cursor.close();
        return image;
    }

    /**
     * Collects images with status '3' and sends only what changed. A job differing from the
     * original is sent, otherwise null, also when either is NULL. The task is compared with the
     * original read through IFNULL: task T2 against a NULL original gives T2, equal values give
     * the fixed marker string. The file name is sent only when it differs from the original.
     * Rotation and sync status are always sent.
     */
    public JSONArray getImagesToUpdate(String project) {
        String query = "SELECT image_uuid,image_object_id,image_category,image_info,image_updated_by,image_level,"
                + "image_rotation,image_sync_status,"

                + " CASE WHEN image_job_uuid <> image_orig_job_uuid"
                + " THEN image_job_uuid ELSE null end AS image_job_uuid,"

                + " CASE WHEN image_task_uuid <> " + getIfNullEmpty("image_orig_task_uuid")
                + " THEN image_task_uuid ELSE  'nix'  end AS image_task_uuid,"

                + " CASE WHEN image_filename <> image_orig_filename"
                + " THEN image_filename ELSE null end AS image_filename,"

                + "ST_ASTEXT(image_point) AS image_point "

                + "FROM images "
                + "WHERE image_project = ? "
                + "AND image_sync_status = ?";
        Cursor c = this.db.rawQuery(query, getArray(project, "3"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    public JSONArray getImagesToDelete(String project) {
        // Collects images with status '2', sending only their uuid and updater.
        Cursor c = this.db.rawQuery("SELECT image_uuid,image_updated_by FROM images WHERE image_project = ? AND image_sync_status = ?", getArray(project, "2"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }


    /**
     * Returns one image of the project with status '1' ready for upload, or null when there is
     * none, so the caller fetches again after each upload.
     */
    public JSONObject getImageToUpload(String project) {
        JSONObject jsonObject = null;
        // An image qualifies when it is in global_job, or when its job, if the row exists, and its
        // task, if the row exists, are both at a status other than '1'. Example: an image in job J
        // with J at '1' is skipped until J's status changes; a missing job or task row counts as
        // true.
        Cursor c = this.db.rawQuery(" SELECT  " +
                "image_uuid, " +
                "image_job_uuid, " +
                "image_task_uuid, " +
                "image_created_by, " +
                "image_filename, " +
                "image_category, " +
                "image_info, " +
                "image_object_id, " +
                "image_created_date, " +
                "image_level, " +
                "image_mimetype, " +
                "image_rotation, " +
                " ST_AsText(image_point) as image_point" +

                " FROM images"

                + " LEFT JOIN jobs on "
                + "job_uuid = images.image_job_uuid"

                + " LEFT JOIN tasks on "
                + "task_uuid = images.image_task_uuid"

                + " WHERE image_sync_status = 1" +
                " and image_project = ? " +
                " AND (image_job_uuid = 'global_job' OR (" +
                "case when job_uuid  is not null " +
                "THEN job_sync_status <> 1 ELSE 1 END " +
                "AND " +
                "case when task_uuid  is not null  " +
                "THEN task_sync_status <> 1 ELSE 1 END)) LIMIT 1", new String[]{project});
        // Every column goes into the JSON object as a string, with NULL turned into "" by
        // getString.
        if (c.moveToNext()) {
            jsonObject = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                try {
                    jsonObject.put(c.getColumnName(i), getString(c, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        return jsonObject;
    }

    /**
     * Writes the status, job, task and link the caller supplies after an upload, overwriting all
     * four for the image.
     */
    public void updateImageSyncStatus(String uuid, String jobUuid, String taskUuid, String newUrl, int status) {
        ContentValues values = new ContentValues();
        values.put("image_sync_status", status);
        values.put("image_job_uuid", jobUuid);
        values.put("image_task_uuid", taskUuid);
        values.put("image_link", newUrl);
        this.db.update("images", values, "image_uuid = ?", new String[]{uuid});
    }

    public void deleteImage(String imageUuid) {
        // Removes the image row itself, without changing its sync status.
        this.db.delete("images", "image_uuid = ?", getArray(imageUuid));
    }

    /**
     * Marks the image with status '2' so reads skip it and getImagesToDelete collects it.
     */
    public void removeImage(String uuid) {
        ContentValues values = new ContentValues();
        values.put("image_sync_status", "2");
        this.db.update("images", values, "image_uuid = ?", new String[]{uuid});
    }

    /**
     * Sets the new job and task; an image for which isNew is true keeps its status, any other gets
     * '3' so getImagesToUpdate sends the changed job and task.
     */
    public void moveImage(JImage image, String targetJobUuid, String targetTaskUuid){
        ContentValues values = new ContentValues();
        values.put("image_job_uuid", targetJobUuid);
        values.put("image_task_uuid", targetTaskUuid);
        if (!image.isNew()){
            values.put("image_sync_status", "3");
        }
        this.db.update("images", values, "image_uuid = ?", getArray(image.getUuid()));
    }

    /**
     * Returns an AND clause that keeps only images whose rowid SpatialIndex finds for image_point
     * inside the map bounds; null bounds add no clause.
     */
    private String generateImageExtentFilter(MapBounds mapExtent) {
        if (mapExtent == null)
            return "";
        StringBuilder result = new StringBuilder(" AND images.ROWID IN " +
                "(SELECT ROWID FROM SpatialIndex " +
                "WHERE f_table_name ='images' AND " +
                "f_geometry_column = 'image_point' AND " +
                "search_frame = BuildMBR(");

        result.append(mapExtent.getMin().getX()).append(",").append(mapExtent.getMin().getY()).append(",")
                .append(mapExtent.getMax().getX()).append(",").append(mapExtent.getMax().getY()).append(", 3587)) ");

        return result.toString();
    }

    /**
     * Same text search as generateJobQuickFilter over image fields and the creator's names, with
     * the same NULL guard and umlaut folding.
     */
    private String generateImageQuickFilter(String quickFilter, boolean useJob2Map) {
        if (quickFilter.isEmpty()) return "";
        StringBuilder filter = new StringBuilder(" AND " +
                "replace(replace(replace(lower(" +
                getIfNullEmpty("image_category") + "||' '||" +
                getIfNullEmpty("image_filename") + "||' '||" +
                getIfNullEmpty("image_info") + "||' '||" +
                getIfNullEmpty("image_object_id") + "||' '||" +
                getIfNullEmpty("image_created_by") + "||' '||" +
                getIfNullEmpty("image_filename") + "||' '||"
        );
        // Job and task fields are searched only in job-to-map mode, because only then are those
        // tables joined into the query.
        if (useJob2Map)
            filter.append(
                    getIfNullEmpty("job_name") + "||' '||" +
                            getIfNullEmpty("job_topic") + "||' '||" +
                            getIfNullEmpty("task_name") + "||' '||" +
                            getIfNullEmpty("task_type") + "||' '||");

        filter.append(
                getIfNullEmpty("cu.user_firstname") + "||' '||" +
                        getIfNullEmpty("cu.user_lastname") + ")," +
                        "'Ü','ü'),'Ä','ä'),'Ö','ö' )" +
                        " LIKE '%" + escape(quickFilter.toLowerCase()) + "%'");

        return filter.toString();
    }


    /**
     * A null object id adds no clause; otherwise an AND clause on image_object_id equal to the
     * escaped id.
     */
    private String generateImageObjectQuery(String objectId){

        if (objectId != null){
            StringBuilder filter = new StringBuilder(" AND ");
            filter.append("image_object_id").append(" = '").append(escape(objectId)).append("'");
            return filter.toString();
        }
        return "";
    }

    /**
     * Builds the object id from the element as layer name, a space and the element id, e.g. layer
     * trees with id 42 gives image_object_id = 'trees 42'; a null element adds no clause.
     */
    private String generateImageObjectQuery(JVectorElement element){

        if (element != null){

            StringBuilder filter = new StringBuilder(" AND ");
            filter.append("image_object_id").append(" = '").append(escape(element.getJMapLayer().getLayerName())).append(" ").append(escape(String.valueOf(element.getId()))).append("'");
            return filter.toString();
        }
        return "";
    }


    /**
     * Counts images matching the list filter for the job and owner and the given object id string,
     * joining jobs and tasks only in job-to-map mode.
     */
    public int getImageCountForObjectString(String jobUuid, String ownerEmail, String objectId) {

        JImageSettings settings = JImageSettings.getInstance();
        String query;

        if (JWorkspace.getInstance().useJob2Map())
            query = "SELECT count(image_uuid) FROM images"
                    + " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                    + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";
        else
            query = "SELECT count(image_uuid) FROM images";

        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) + generateImageObjectQuery(objectId);

        Cursor cursor = this.db.rawQuery(query, new String[]{});
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }


    /**
     * Reports whether any image belongs to the element, using the unfiltered list condition from
     * the settings and stopping after one row.
     */
    public boolean hasObjectImages(String jobUuid, String ownerEmail, JVectorElement element){
        JImageSettings settings = JImageSettings.getInstance();
        String query;

        if (JWorkspace.getInstance().useJob2Map())
            query = "SELECT image_uuid FROM images"
                    + " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                    + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";
        else
            query = "SELECT image_uuid FROM images";

        query += " WHERE " + settings.getListUnfilteredFilterString(jobUuid,ownerEmail) + generateImageObjectQuery(element) + " LIMIT 1";

        Cursor cursor = this.db.rawQuery(query,new String[]{});
        boolean hasImages = false;
        if ( cursor.moveToNext()) {
            hasImages = true;

        }
        cursor.close();
        return hasImages;
    }


    /**
     * Counts images matching the list filter for the job and owner that belong to the given
     * element.
     */
    public int getImageCountForElement(String jobUuid, String ownerEmail, JVectorElement jVectorElement) {
        JImageSettings settings = JImageSettings.getInstance();
        String query;

        if (JWorkspace.getInstance().useJob2Map())
            query = "SELECT count(image_uuid) FROM images"
                    + " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                    + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";
        else
            query = "SELECT count(image_uuid) FROM images";

        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) + generateImageObjectQuery(jVectorElement);

        Cursor cursor = this.db.rawQuery(query, new String[]{});
        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;

    }

    /**
     * Returns the link and file name of every image matching the list filter and the element, in
     * no set order.
     */
    public List<Pair<String, String>> getImagesToPrint(String jobUuid, String ownerEmail, JVectorElement element) {

        List<Pair<String, String>> list = new ArrayList<>();

        JImageSettings settings = JImageSettings.getInstance();
        String query;

        if (JWorkspace.getInstance().useJob2Map())
            query = "SELECT  image_link ,image_filename  FROM images"
                    + " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                    + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";
        else
            query = "SELECT  image_link ,image_filename  FROM images";

        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) + generateImageObjectQuery(element);

       Cursor cursor = this.db.rawQuery(query, new String[]{});

        while (cursor.moveToNext()) {
                list.add(new Pair<String, String>(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return list;

    }

    public List<JImage> getImageList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail) {
        // The null is cast to String so the call selects the object-id-string overload; a bare
        // null would match the JVectorElement overload too and not compile.
        return getImageList(page,quickFilter,mapExtent,jobUuid,ownerEmail,(String)null);

    }

    /**
     * Reads every image with the given object id under the general list filter, without job,
     * owner, quick text, extent or paging.
     */
    public List<JImage> getImageList(String filter) {

        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

        JImageSettings settings = JImageSettings.getInstance();

        int limit = JMapSettings.getInstance().getComponentListSize();

        // Sort expression built as in getJobList: datetime for the created date, LOWER for every
        // other field.
        String order = settings.getImageSortField();
        if (order.equals("image_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT image_uuid,image_category,image_link,image_filename,image_level,"
                + "image_created_by,image_created_date"
                + ",image_job_uuid,image_rotation,image_task_uuid"
                + ",image_info,image_object_id,image_sync_status,image_project,"
                + "ST_ASTEXT(image_point) as image_point, "


                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE  cu.user_firstname || ' ' || cu.user_lastname END as c_full_name";

        if (useJob2Map) {
            query += ", job_responsibility,job_created_by,job_name, "
                    + "task_type,task_name";
        }
        query += " FROM images "

                + " LEFT JOIN allusers cu "
                + " ON image_created_by = cu.user_email";

        if (useJob2Map)
             query+= " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";

        // Job and owner are passed as null to the settings filter; the object id clause follows
        // with AND.
        query += " WHERE " + settings.getListFilterString(null,null) +
                generateImageObjectQuery(filter) +
                " ORDER BY " + order + " " + settings.getImageSortOrder() + " , "
                + "image_uuid ASC";

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JImage> list = new ArrayList<>();

        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JImage(jattributes));
        }

        c.close();
        return list;
    }

    /**
     * Reads one page of images filtered by settings for the job and owner, the quick text, the map
     * bounds and an optional object id string; paging works as in getJobList.
     */
    public List<JImage> getImageList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail, String string) {

        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

        JImageSettings settings = JImageSettings.getInstance();

        int limit = JMapSettings.getInstance().getComponentListSize();

        String order = settings.getImageSortField();
        if (order.equals("image_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT image_uuid,image_category,image_link,image_filename,image_level,"
                + "image_created_by,image_created_date"
                + ",image_job_uuid,image_rotation,image_task_uuid"
                + ",image_info,image_object_id,image_sync_status,image_project,"
                + "ST_ASTEXT(image_point) as image_point, "


                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE  cu.user_firstname || ' ' || cu.user_lastname END as c_full_name";

        if (useJob2Map) {
            query += ", job_responsibility,job_created_by,job_name, "
                    + "task_type,task_name";
        }
        query += " FROM images "

                + " LEFT JOIN allusers cu "
                + " ON image_created_by = cu.user_email";

        if (useJob2Map)
             query+= " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";

        // Clauses follow the settings condition with AND; image_uuid as second sort key keeps
        // pages stable, and the extra row above the page size tells the caller that another page
        // exists.
        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) +
                generateImageQuickFilter(quickFilter, useJob2Map) +
                generateImageExtentFilter(mapExtent) +
                generateImageObjectQuery(string) +
                " ORDER BY " + order + " " + settings.getImageSortOrder() + " , "
                + "image_uuid ASC LIMIT "
                + (limit + 1) + " OFFSET " + ((page - 1) * limit);

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JImage> list = new ArrayList<>();

        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JImage(jattributes));
        }

        c.close();
        return list;
    }

    /**
     * Same page query as the object-id-string overload, with the object id built from the vector
     * element.
     */
    public List<JImage> getImageList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail, JVectorElement element) {
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

        JImageSettings settings = JImageSettings.getInstance();

        int limit = JMapSettings.getInstance().getComponentListSize();

        String order = settings.getImageSortField();
        if (order.equals("image_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT image_uuid,image_category,image_link,image_filename,image_level,"
                + "image_created_by,image_created_date"
                + ",image_job_uuid,image_rotation,image_task_uuid"
                + ",image_info,image_object_id,image_sync_status,image_project,"
                + "ST_ASTEXT(image_point) as image_point, "


                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE  cu.user_firstname || ' ' || cu.user_lastname END as c_full_name";

        if (useJob2Map) {
            query += ", job_responsibility,job_created_by,job_name, "
                    + "task_type,task_name";
        }
        query += " FROM images "

                + " LEFT JOIN allusers cu "
                + " ON image_created_by = cu.user_email";

        if (useJob2Map)
             query+= " LEFT JOIN jobs j ON image_job_uuid = job_uuid "
                + " LEFT JOIN tasks t ON image_task_uuid = task_uuid";

        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) +
                generateImageQuickFilter(quickFilter, useJob2Map) +
                generateImageExtentFilter(mapExtent) +
                generateImageObjectQuery(element) +
                " ORDER BY " + order + " " + settings.getImageSortOrder() + " , "
                + "image_uuid ASC LIMIT "
                + (limit + 1) + " OFFSET " + ((page - 1) * limit);

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JImage> list = new ArrayList<>();

        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JImage(jattributes));
        }

        c.close();
        return list;
    }


    /**
     * Lists the distinct image categories of the project; with the category picklist filter on,
     * categories not enabled are kept but marked not to show.
     */
    public List<JSpinnerItem<String>> getImageCategoryPicklist() {
        boolean useCategoryPicklist = JImageSettings.getInstance().usePicklistCategoryFilter();
        List<String> enabledCategories = JImageSettings.getInstance().getEnabledPicklistCategories();
        Cursor c = this.db.rawQuery("SELECT DISTINCT image_category FROM images"
                        + " WHERE image_project = ?" + " ORDER BY image_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});
        List<JSpinnerItem<String>> list = new ArrayList<>();
        while (c.moveToNext()) {
            String category = c.getString(0);
            JSpinnerItem<String> item = new JSpinnerItem<>(category, category);
            if (useCategoryPicklist && !enabledCategories.contains(category))
                item.canShowItem(false);

            list.add(item);
        }
        return list;
    }


    /**
     * Lists the project's distinct image categories, each checked when it is in the enabled
     * picklist categories setting.
     */
    public List<JCheckedSpinnerItem<String>> getEnabledImageCategories() {
        List<String> enabledCategories = JImageSettings.getInstance().getEnabledPicklistCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT image_category FROM images"
                        + " WHERE image_project = ?" + " ORDER BY image_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        c.close();
        return list;
    }

    /**
     * Same list as getEnabledImageCategories, checked against getEnabledCategories instead of the
     * picklist setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctImageCategories() {
        List<String> enabledCategories = JImageSettings.getInstance().getEnabledCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT image_category FROM images"
                        + " WHERE image_project = ?" + " ORDER BY image_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        return list;
    }

    /**
     * Lists the project's distinct image levels in descending order, each checked when it is in
     * the enabled levels setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctImageLevels() {
        List<String> enabledLevels = JImageSettings.getInstance().getEnabledLevels();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT image_level FROM images"
                        + " WHERE image_project = ?" + " ORDER BY image_level DESC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String level = c.getString(0);
            if (enabledLevels.contains(level))
                list.add(new JCheckedSpinnerItem<>(level, level, true));
            else
                list.add(new JCheckedSpinnerItem<>(level, level, false));
        }
        c.close();
        return list;
    }

    /**
     * Lists each distinct creator email of the project's images with a display name from the
     * project's users, checked against the enabled creators setting; unmatched emails are their
     * own label and sort first.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctImageCreators() {
        List<String> jobCreators = JImageSettings.getInstance().getEnabledCreators();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT image_created_by, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name" +
                        " FROM images"
                        + " LEFT JOIN users cu ON image_created_by = cu.user_email and image_project = cu.user_project"
                        + " WHERE image_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (jobCreators.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }


    /**
     * Lists the project's categories that do not occur in the relationships text in single quotes,
     * e.g. with 'Roof','Wall' the category Roof is left out; the test is a substring search and
     * each item has a null value.
     */
    public List<JSpinnerItem<String>> getDistinctImageCategories(String relationships) {
        List<JSpinnerItem<String>> list = new ArrayList<>();
        Cursor c = this.db.rawQuery("SELECT DISTINCT image_category FROM images"
                        + " WHERE image_project = ?" + " ORDER BY image_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});

        while (c.moveToNext()) {
            String category = c.getString(0);
            if (!relationships.contains("'"+category+"'")) {
                list.add(new JSpinnerItem(category, null));
            }
        }
        return list;
    }


    //////////////////////// video
    public JVideo getVideo(String videoUuid) {
        // Same two-mode read as getImage, for one video not at status '2'; unlike getImage the
        // job-to-map mode adds no job or task geometries.
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();
        String query = (useJob2Map ?

                "SELECT video_uuid,video_category,video_filename,video_orig_filename,video_link,video_level,"
                        + "video_created_by,video_created_date,video_job_uuid,video_orig_job_uuid,"
                        + "video_task_uuid,video_orig_task_uuid,video_info,video_object_id,video_sync_status,video_project,"
                        + "ST_ASTEXT(video_point) AS video_point, "
                        + "CASE WHEN cu.user_lastname IS NULL THEN  video_created_by " +
                        "ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, "

                        + "job_responsibility,job_sync_status,job_created_by,job_priority,job_topic,"

                        + "task_priority,task_name,task_type,job_name"
                : "SELECT video_uuid,video_category,video_filename,video_orig_filename,video_link,video_level,"
                        + "video_created_by,video_created_date,video_job_uuid,video_orig_job_uuid,"
                        + "video_task_uuid,video_orig_task_uuid,video_info,video_object_id,video_sync_status,video_project,"
                        + "ST_ASTEXT(video_point) AS video_point, "
                        + "CASE WHEN cu.user_lastname IS NULL THEN  video_created_by " +
                        "ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");

        query += " FROM videos " +

                " LEFT JOIN allusers cu " +
                " ON video_created_by = cu.user_email";

        if (useJob2Map)

            query += " LEFT JOIN jobs j ON video_job_uuid = job_uuid " +
                    " LEFT JOIN tasks t ON video_task_uuid = task_uuid";

        query += " WHERE video_uuid = ?" + " AND video_sync_status <> '2' LIMIT 1";

        JVideo video = null;
        Cursor cursor = this.db.rawQuery(query, new String[]{videoUuid});

        if (cursor.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                jattributes.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
            }
            video = new JVideo(jattributes);
        }
        cursor.close();
        return video;
    }

    /**
     * Collects videos with status '3' and sends only changed job, task and file name, by the same
     * CASE rules as getImagesToUpdate; there is no rotation column for videos.
     */
    public JSONArray getVideosToUpdate(String project) {
        String query = "SELECT video_uuid,video_object_id,video_category,video_info,video_updated_by,video_level,"

                + " CASE WHEN video_job_uuid <> video_orig_job_uuid"
                + " THEN video_job_uuid ELSE null end AS video_job_uuid,"

                + " CASE WHEN video_task_uuid <> " + getIfNullEmpty("video_orig_task_uuid")
                + " THEN video_task_uuid ELSE  'nix'  end AS video_task_uuid,"

                + " CASE WHEN video_filename <> video_orig_filename"
                + " THEN video_filename ELSE null end AS video_filename,"

                + "ST_ASTEXT(video_point) AS video_point "

                + "FROM videos "
                + "WHERE video_project = ? "
                + "AND video_sync_status = ?";
        Cursor c = this.db.rawQuery(query, getArray(project, "3"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    public JSONArray getVideosToDelete(String project) {
        // Collects videos with status '2', sending only their uuid and updater.
        Cursor c = this.db.rawQuery("SELECT video_uuid,video_updated_by FROM videos WHERE video_project = ? AND video_sync_status = ?", getArray(project, "2"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }


    /**
     * Returns one video ready for upload by the same rule as getImageToUpload: status '1', in
     * global_job or with existing job and task rows not at '1'; null when none qualifies.
     */
    public JSONObject getVideoToUpload(String project) {
        JSONObject jsonObject = null;
        Cursor c = this.db.rawQuery(" SELECT  " +
                "video_uuid, " +
                "video_job_uuid, " +
                "video_task_uuid, " +
                "video_filename, " +
                "video_mimetype, " +
                "video_category, " +
                "video_created_by, " +
                "video_created_date, " +
                "video_info, " +
                "video_object_id, " +
                "video_mimetype, " +
                "video_level, " +
                " ST_ASTEXT(video_point) as video_point" +

                " FROM videos"

                + " LEFT JOIN jobs on "
                + "job_uuid = videos.video_job_uuid"

                + " LEFT JOIN tasks on "
                + "task_uuid = videos.video_task_uuid"

                + " WHERE video_sync_status = 1" +
                " and video_project = ? " +
                " AND (video_job_uuid = 'global_job' OR (" +
                "case when job_uuid  is not null " +
                "THEN job_sync_status <> 1 ELSE 1 END " +
                "AND " +
                "case when task_uuid  is not null  " +
                "THEN task_sync_status <> 1 ELSE 1 END)) LIMIT 1", new String[]{project});
        // Every column goes into the JSON object as a string, with NULL turned into "".
        if (c.moveToNext()) {
            jsonObject = new JSONObject();
            for (int i = 0; i < c.getColumnCount(); i++) {
                try {
                    jsonObject.put(c.getColumnName(i), getString(c, i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        c.close();
        return jsonObject;
    }

    /**
     * Writes the status, job, task and link the caller supplies after an upload.
     */
    public void updateVideoSyncStatus(String uuid, String jobUuid, String taskUuid, String newUrl, int status) {
        ContentValues values = new ContentValues();
        values.put("video_sync_status", status);
        values.put("video_job_uuid", jobUuid);
        values.put("video_task_uuid", taskUuid);
        values.put("video_link", newUrl);
        this.db.update("videos", values, "video_uuid = ?", new String[]{uuid});
    }

    public void deleteVideo(String videoUuid) {
        // Removes the video row itself, without changing its sync status.
        this.db.delete("videos", "video_uuid = ?", getArray(videoUuid));
    }

    /**
     * Marks the video with status '2' so reads skip it and getVideosToDelete collects it.
     */
    public void removeVideo(String uuid) {
        ContentValues values = new ContentValues();
        values.put("video_sync_status", "2");
        this.db.update("videos", values, "video_uuid = ?", new String[]{uuid});
    }


    /**
     * Sets the new job and task; a video for which isNew is true keeps its status, any other gets
     * '3'.
     */
    public void moveVideo(JVideo video, String targetJobUuid, String targetTaskUuid){
        ContentValues values = new ContentValues();
        values.put("video_job_uuid", targetJobUuid);
        values.put("video_task_uuid", targetTaskUuid);

        if (!video.isNew()){
            values.put("video_sync_status", "3");
        }
        this.db.update("videos", values, "video_uuid = ?", getArray(video.getUuid()));
    }

    /**
     * Same text search as generateImageQuickFilter over video fields, with job and task fields
     * only in job-to-map mode.
     */
    private String generateVideoQuickFilter(String quickFilter, boolean useJob2Map) {
        if (quickFilter.isEmpty()) return "";
        StringBuilder filter = new StringBuilder(" AND " +
                "replace(replace(replace(lower(" +
                getIfNullEmpty("video_category") + "||' '||" +
                getIfNullEmpty("video_filename") + "||' '||" +
                getIfNullEmpty("video_info") + "||' '||" +
                getIfNullEmpty("video_object_id") + "||' '||" +
                getIfNullEmpty("video_created_by") + "||' '||" +
                getIfNullEmpty("video_filename") + "||' '||"
        );
        if (useJob2Map)
            filter.append(
                    getIfNullEmpty("job_name") + "||' '||" +
                            getIfNullEmpty("job_topic") + "||' '||" +
                            getIfNullEmpty("task_name") + "||' '||" +
                            getIfNullEmpty("task_type") + "||' '||");

        filter.append(
                getIfNullEmpty("cu.user_firstname") + "||' '||" +
                        getIfNullEmpty("cu.user_lastname") + ")," +
                        "'Ü','ü'),'Ä','ä'),'Ö','ö' )" +
                        " LIKE '%" + escape(quickFilter.toLowerCase()) + "%'");

        return filter.toString();
    }

    /**
     * Returns an AND clause that keeps only videos whose rowid SpatialIndex finds for video_point
     * inside the map bounds; null bounds add no clause.
     */
    private String generateVideoExtentFilter(MapBounds mapExtent) {
        if (mapExtent == null)
            return "";
        StringBuilder result = (new StringBuilder(" AND videos.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name ='"))
                .append("videos")
                .append("' AND f_geometry_column = '")
                .append("video_point")
                .append("' AND search_frame = BuildMBR(");
        result.append(mapExtent.getMin().getX()).append(",").append(mapExtent.getMin().getY()).append(",")
                .append(mapExtent.getMax().getX()).append(",").append(mapExtent.getMax().getY()).append(", 3587)) ");

        return result.toString();
    }

    /**
     * Reads one page of videos filtered by settings for the job and owner, the quick text and the
     * map bounds; paging and sorting work as in getJobList.
     */
    public List<JVideo> getVideoList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail) {
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();
        JVideoSettings settings = JVideoSettings.getInstance();
        int limit = JMapSettings.getInstance().getComponentListSize();
        String order = settings.getVideoSortField();
        if (order.equals("video_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT video_uuid,video_category,video_link,video_filename,video_level,"
                + "video_created_by,video_created_date"
                + ",video_job_uuid,video_task_uuid"
                + ",video_info,video_object_id,video_sync_status,video_project,"
                + "ST_ASTEXT(video_point) as video_point, "


                + " CASE WHEN cu.user_lastname IS NULL THEN video_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN video_created_by ELSE  cu.user_firstname || ' ' || cu.user_lastname END as c_full_name";

        if (useJob2Map)
            query += ", job_responsibility,job_created_by,job_name, "
                    + "task_type,task_name";

        query += " FROM videos "
                + " LEFT JOIN allusers cu "
                + " ON video_created_by = cu.user_email";


        if (useJob2Map)
            query += " LEFT JOIN jobs j ON video_job_uuid = job_uuid " +
                    " LEFT JOIN tasks t ON video_task_uuid = task_uuid";

        query += " WHERE " + settings.getListFilterString(jobUuid, ownerEmail) +
                generateVideoQuickFilter(quickFilter, useJob2Map) +
                generateVideoExtentFilter(mapExtent) +
                " ORDER BY " + order + " " + settings.getVideoSortOrder() + " , "
                + "video_uuid ASC LIMIT "
                + (limit + 1) + " OFFSET " + ((page - 1) * limit);

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JVideo> list = new ArrayList<>();

        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JVideo(jattributes));
        }

        c.close();
        return list;
    }

    /**
     * Lists the distinct video categories of the project; with the category picklist filter on,
     * categories not enabled are kept but marked not to show.
     */
    public List<JSpinnerItem<String>> getVideoCategoryPicklist() {
        boolean useCategoryPicklist = JVideoSettings.getInstance().usePicklistCategoryFilter();
        List<String> enabledCategories = JVideoSettings.getInstance().getEnabledPicklistCategories();
        Cursor c = this.db.rawQuery("SELECT DISTINCT video_category FROM videos"
                        + " WHERE video_project = ?" + " ORDER BY video_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});
        List<JSpinnerItem<String>> list = new ArrayList<>();
        while (c.moveToNext()) {
            String category = c.getString(0);
            JSpinnerItem<String> item = new JSpinnerItem<>(category, category);
            if (useCategoryPicklist && !enabledCategories.contains(category))
                item.canShowItem(false);

            list.add(item);
        }
        return list;
    }

    /**
     * Lists the project's distinct video categories, each checked when it is in the enabled
     * picklist categories setting.
     */
    public List<JCheckedSpinnerItem<String>> getEnabledVideoCategories() {
        List<String> enabledCategories = JVideoSettings.getInstance().getEnabledPicklistCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT video_category FROM videos"
                        + " WHERE video_project = ?" + " ORDER BY video_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        c.close();
        return list;
    }

    /**
     * Same list as getEnabledVideoCategories, checked against getEnabledCategories.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctVideoCategories() {
        List<String> enabledCategories = JVideoSettings.getInstance().getEnabledCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT video_category FROM videos"
                        + " WHERE video_project = ?" + " ORDER BY video_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        return list;
    }

    /**
     * Lists the project's distinct video levels in descending order, each checked when it is in
     * the enabled levels setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctVideoLevels() {
        List<String> enabledLevels = JVideoSettings.getInstance().getEnabledLevels();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT video_level FROM videos"
                        + " WHERE video_project = ?" + " ORDER BY video_level DESC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String level = c.getString(0);
            if (enabledLevels.contains(level))
                list.add(new JCheckedSpinnerItem<>(level, level, true));
            else
                list.add(new JCheckedSpinnerItem<>(level, level, false));
        }
        c.close();
        return list;
    }

    /**
     * Lists each distinct creator email of the project's videos with a display name from the
     * project's users, checked against the enabled creators setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctVideoCreators() {
        List<String> jobCreators = JVideoSettings.getInstance().getEnabledCreators();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT video_created_by, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN video_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name" +
                        " FROM videos"
                        + " LEFT JOIN users cu ON video_created_by = cu.user_email and video_project = cu.user_project"
                        + " WHERE video_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (jobCreators.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }

    /**
     * Lists the project's video categories not found in quotes in the relationships text, by the
     * same substring test as the image version.
     */
    public List<JSpinnerItem<String>> getDistinctVideoCategories(String relationships) {
        List<JSpinnerItem<String>> list = new ArrayList<>();
        Cursor c = this.db.rawQuery("SELECT DISTINCT video_category FROM videos"
                        + " WHERE video_project = ?" + " ORDER BY video_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});

        while (c.moveToNext()) {
            String category = c.getString(0);
            if (!relationships.contains("'"+category+"'")) {
                list.add(new JSpinnerItem(category, null));
            }
        }
        return list;
    }

    //////////////////////////points

    public JPoint getPoint(String pointUuid) {
        // Same two-mode read as getVideo, for one point not at status '2', with its three info
        // texts, three values and date.
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();
        String query = (useJob2Map ?
                "SELECT point_uuid,point_category,point_link,point_created_by,"
                        + "point_created_date,point_job_uuid,point_task_uuid,"
                        + "point_orig_job_uuid,point_orig_task_uuid,"
                        + "point_info1,point_info2,point_info3,"
                        + "point_value1,point_value2,point_value3,point_date,"
                        + "point_object_id,point_sync_status,point_project, "
                        + "ST_ASTEXT(point_point) AS point_point, "
                        + "CASE WHEN cu.user_lastname IS NULL THEN  point_created_by " +
                        "ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name, "

                        + "job_responsibility,job_sync_status,job_created_by,job_priority,job_topic,"

                        + "task_priority,task_name,task_type,job_name"
                : "SELECT point_uuid,point_category,point_link,point_created_by,"
                        + "point_created_date,point_job_uuid,point_task_uuid,"
                        + "point_orig_job_uuid,point_orig_task_uuid,"
                        + "point_info1,point_info2,point_info3,"
                        + "point_value1,point_value2,point_value3,point_date,"
                        + "point_object_id,point_sync_status,point_project, "
                        + "ST_ASTEXT(point_point) AS point_point, "
                        + "CASE WHEN cu.user_lastname IS NULL THEN  point_created_by " +
                        "ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");

        query += " FROM points " +

                " LEFT JOIN allusers cu " +
                " ON point_created_by = cu.user_email";

        if (useJob2Map)

            query += " LEFT JOIN jobs j ON point_job_uuid = job_uuid " +
                    " LEFT JOIN tasks t ON point_task_uuid = task_uuid";

        query += " WHERE point_uuid = ?" + " AND point_sync_status <> '2' LIMIT 1";

        JPoint point = null;
        Cursor cursor = this.db.rawQuery(query, new String[]{pointUuid});

        if (cursor.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                jattributes.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
            }
            point = new JPoint(jattributes);
        }
        cursor.close();
        return point;
    }

    /**
     * Points, unlike images and videos, are exported with status '1' as plain data rows holding
     * every creation field and the point as WKT.
     */
    public JSONArray getPointsToInsert(String project) {
        Cursor c = this.db.rawQuery(" SELECT point_uuid,point_job_uuid,point_task_uuid,point_object_id,point_category,"
                        + "point_info1,point_info2,point_info3," +
                        "point_value1,point_value2,point_value3,point_date,point_created_by,point_created_date,"

                        + "ST_ASTEXT(point_point) AS point_point "

                        + "FROM points "
                        + "WHERE point_project = ? AND point_sync_status = ?"
                , getArray(project, "1"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    /**
     * Collects points with status '3'; the job is sent only when it differs from the original, the
     * task is compared through IFNULL and gives the fixed marker string when unchanged, and all
     * value fields are always sent.
     */
    public JSONArray getPointsToUpdate(String project) {
        String query = "SELECT point_uuid,point_object_id,point_category,"
                + "point_info1,point_info2,point_info3,"
                + "point_value1,point_value2,point_value3,point_date,"
                + "point_updated_by,"

                + " CASE WHEN point_job_uuid <> point_orig_job_uuid"
                + " THEN point_job_uuid ELSE null end AS point_job_uuid,"

                + " CASE WHEN point_task_uuid <> " + getIfNullEmpty("point_orig_task_uuid")
                + " THEN point_task_uuid ELSE 'nix'  end AS point_task_uuid,"

                + "ST_ASTEXT(point_point) AS point_point "

                + "FROM points "
                + "WHERE point_project = ? "
                + "AND point_sync_status = ?";
        Cursor c = this.db.rawQuery(query, getArray(project, "3"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    public JSONArray getPointsToDelete(String project) {
        // Collects points with status '2', sending only their uuid and updater.
        Cursor c = this.db.rawQuery("SELECT point_uuid,point_updated_by FROM points WHERE point_project = ? AND point_sync_status = ?", getArray(project, "2"));
        JSONArray jsonArray = JSONHelper.getJSONArray(c);
        c.close();
        return jsonArray;
    }

    public void deletePoint(String pointUuid) {
        // Removes the point row itself, without changing its sync status.
        this.db.delete("points", "point_uuid = ?", getArray(pointUuid));
    }

    /**
     * Marks the point with status '2' so reads skip it and getPointsToDelete collects it.
     */
    public void removePoint(String uuid) {
        ContentValues values = new ContentValues();
        values.put("point_sync_status", "2");
        this.db.update("points", values, "point_uuid = ?", new String[]{uuid});
    }

    /**
     * Sets the new job and task; a point for which isNew is true keeps its status, any other gets
     * '3'.
     */
    public void movePoint(JPoint point, String targetJobUuid, String targetTaskUuid){
        ContentValues values = new ContentValues();
        values.put("point_job_uuid", targetJobUuid);
        values.put("point_task_uuid", targetTaskUuid);
        if (!point.isNew()){
            values.put("point_sync_status", "3");
        }
        this.db.update("points", values, "point_uuid = ?", getArray(point.getUuid()));
    }

    /**
     * Text search over category, object id and creator, plus job and task fields in job-to-map
     * mode, with the same NULL guard and umlaut folding as the other quick filters.
     */
    private String generatePointQuickFilter(String quickFilter, boolean useJob2Map) {
        if (quickFilter.isEmpty()) return "";
        StringBuilder filter = new StringBuilder(" AND " +
                "replace(replace(replace(lower(" +
                getIfNullEmpty("point_category") + "||' '||" +

                getIfNullEmpty("point_object_id") + "||' '||" +
                getIfNullEmpty("point_created_by") + "||' '||"
        );
        if (useJob2Map)
            filter.append(
                    getIfNullEmpty("job_name") + "||' '||" +
                            getIfNullEmpty("job_topic") + "||' '||" +
                            getIfNullEmpty("task_name") + "||' '||" +
                            getIfNullEmpty("task_type") + "||' '||");

        filter.append(
                getIfNullEmpty("cu.user_firstname") + "||' '||" +
                        getIfNullEmpty("cu.user_lastname") + ")," +
                        "'Ü','ü'),'Ä','ä'),'Ö','ö' )" +
                        " LIKE '%" + escape(quickFilter.toLowerCase()) + "%'");

        return filter.toString();
    }

    /**
     * Returns an AND clause that keeps only points whose rowid SpatialIndex finds for point_point
     * inside the map bounds; null bounds add no clause.
     */
    private String generatePointExtentFilter(MapBounds mapExtent) {
        if (mapExtent == null)
            return "";
        StringBuilder result = (new StringBuilder(" AND points.ROWID IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name ='"))
                .append("points")
                .append("' AND f_geometry_column = '")
                .append("point_point")
                .append("' AND search_frame = BuildMBR(");
        result.append(mapExtent.getMin().getX()).append(",").append(mapExtent.getMin().getY()).append(",")
                .append(mapExtent.getMax().getX()).append(",").append(mapExtent.getMax().getY()).append(", 3587)) ");
        return result.toString();
    }

    /**
     * Reads one page of points filtered by settings for the job and owner, the quick text and the
     * map bounds; paging and sorting work as in getJobList.
     */
    public List<JPoint> getPointList(int page, String quickFilter, MapBounds mapExtent, String jobUuid, String ownerEmail) {
        boolean useJob2Map = JWorkspace.getInstance().useJob2Map();
        JPointSettings settings = JPointSettings.getInstance();
        int limit = JMapSettings.getInstance().getComponentListSize();
        String order = settings.getPointSortField();
        if (order.equals("point_created_date"))
            order = "datetime(" + order + ")";
        else
            order = "LOWER(" + order + ")";

        String query = "SELECT point_uuid,point_category,point_created_by"
                + ",point_created_date"
                + ",point_job_uuid,point_task_uuid"
                + ",point_object_id,point_sync_status,point_project,"
                + "ST_ASTEXT(point_point) as point_point, "


                + " CASE WHEN cu.user_lastname IS NULL THEN point_created_by ELSE cu.user_lastname || ' ' || cu.user_firstname END as c_name, "

                + " CASE WHEN cu.user_lastname IS NULL THEN point_created_by ELSE  cu.user_firstname || ' ' || cu.user_lastname END as c_full_name";

        if (useJob2Map) {
            query += ", job_responsibility,job_created_by,job_name, "
                    + "task_type,task_name";
        }
        query += " FROM points "

                + " LEFT JOIN allusers cu "
                + " ON point_created_by = cu.user_email";

        if (useJob2Map)
            query+= " LEFT JOIN jobs j ON point_job_uuid = job_uuid "
                + " LEFT JOIN tasks t ON point_task_uuid = task_uuid";

        query += " WHERE " + settings.getListFilterString(jobUuid,ownerEmail) +
                generatePointQuickFilter(quickFilter, useJob2Map) +
                generatePointExtentFilter(mapExtent) +
                " ORDER BY " + order + " " + settings.getPointSortOrder() + " , "
                + "point_uuid ASC LIMIT "
                + (limit+1) + " OFFSET " + ((page-1)*limit);

        Cursor c = this.db.rawQuery(query, new String[]{});

        List<JPoint> list = new ArrayList<>();

        while (c.moveToNext()) {
            StringVariantMap jattributes = new StringVariantMap();
            for (int i = 0; i < c.getColumnCount(); i++) {
                jattributes.set(c.getColumnName(i), new Variant(getString(c, i)));
            }
            list.add(new JPoint(jattributes));
        }

        c.close();
        return list;
    }

    /**
     * Lists the distinct point categories of the project; with the category picklist filter on,
     * categories not enabled are kept but marked not to show.
     */
    public List<JSpinnerItem<String>> getPointCategoryPicklist() {
        boolean useCategoryPicklist = JPointSettings.getInstance().usePicklistCategoryFilter();
        List<String> enabledCategories = JPointSettings.getInstance().getEnabledPicklistCategories();
        Cursor c = this.db.rawQuery("SELECT DISTINCT point_category FROM points"
                        + " WHERE point_project = ?" + " ORDER BY point_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});
        List<JSpinnerItem<String>> list = new ArrayList<>();
        while (c.moveToNext()) {
            String category = c.getString(0);
            JSpinnerItem<String> item = new JSpinnerItem<>(category, category);
            if (useCategoryPicklist && !enabledCategories.contains(category))
                item.canShowItem(false);

            list.add(item);
        }
        return list;
    }

    /**
     * Lists the project's distinct point categories, each checked when it is in the enabled
     * picklist categories setting.
     */
    public List<JCheckedSpinnerItem<String>> getEnabledPointCategories() {
        List<String> enabledCategories = JPointSettings.getInstance().getEnabledPicklistCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT point_category FROM points"
                        + " WHERE point_project = ?" + " ORDER BY point_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        c.close();
        return list;
    }

    /**
     * Same list as getEnabledPointCategories, checked against getEnabledCategories.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctPointCategories() {
        List<String> enabledCategories = JPointSettings.getInstance().getEnabledCategories();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT point_category FROM points"
                        + " WHERE point_project = ?" + " ORDER BY point_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String category = c.getString(0);
            if (enabledCategories.contains(category))
                list.add(new JCheckedSpinnerItem<>(category, category, true));
            else
                list.add(new JCheckedSpinnerItem<>(category, category, false));
        }
        return list;
    }

    /**
     * Lists each distinct creator email of the project's points with a display name from the
     * project's users, checked against the enabled creators setting.
     */
    public List<JCheckedSpinnerItem<String>> getDistinctPointCreators() {
        List<String> jobCreators = JPointSettings.getInstance().getEnabledCreators();
        List<JCheckedSpinnerItem<String>> list = new ArrayList<>();

        Cursor c = this.db.rawQuery("SELECT DISTINCT point_created_by, " +
                        " CASE WHEN cu.user_lastname IS NULL THEN point_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name" +
                        " FROM points"
                        + " LEFT JOIN users cu ON point_created_by = cu.user_email and point_project = cu.user_project"
                        + " WHERE point_project = ?" + " ORDER BY cu.user_lastname ASC, user_firstname ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});


        while (c.moveToNext()) {
            String jobLevel = c.getString(0);
            String name = c.getString(1);
            if (jobCreators.contains(jobLevel))
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, true));
            else
                list.add(new JCheckedSpinnerItem<>(name, jobLevel, false));
        }
        c.close();
        return list;
    }

    /**
     * Lists the project's point categories not found in quotes in the relationships text, by the
     * same substring test as the image version.
     */
    public List<JSpinnerItem<String>> getDistinctPointCategories(String relationships) {
        List<JSpinnerItem<String>> list = new ArrayList<>();
        Cursor c = this.db.rawQuery("SELECT DISTINCT point_category FROM points"
                        + " WHERE point_project = ?" + " ORDER BY point_category ASC",
                new String[]{JWorkspace.getInstance().getProjectName()});

        while (c.moveToNext()) {
            String category = c.getString(0);
            if (!relationships.contains("'"+category+"'")) {
                list.add(new JSpinnerItem(category, null));
            }
        }
        return list;
    }

    /**
     * Builds the schema on the database passed in: spatial metadata, users and sync dates, the
     * five data tables with geometry columns and spatial indexes, the count views and the lookup
     * indexes.
     */
    public void createTables(SQLiteDatabase db) {


        // InitSpatialMetaData creates the SpatiaLite metadata tables that AddGeometryColumn and
        // CreateSpatialIndex write to, so it must run first; a SELECT through rawQuery only
        // executes when the cursor is stepped, hence moveToNext.
        Cursor c = db.rawQuery("SELECT InitSpatialMetaData()", null);
        c.moveToNext();
        c.close();

        //user
        db.execSQL(UserDbHelper.createTableString("users", new String[]{"user_email", "user_firstname", "user_lastname", "user_enabled", "user_project","user_organization"},
                new String[]{" TEXT ", " TEXT ", " TEXT ", " INTEGER ", " TEXT "," TEXT "},
                new String[]{"user_email", "user_project"}));

         // DISTINCT over email and both names, so a user with the same names in several projects
         // gives one row, while different names give several rows for one email, of which the
         // LIMIT 1 lookups take the first.
         db.execSQL("CREATE VIEW allusers as SELECT DISTINCT user_email, user_firstname, user_lastname"+
                " FROM users");

        db.execSQL("CREATE INDEX users_idx ON users(user_email)");

        //syncDate
        db.execSQL("CREATE TABLE syncdates ( sync_project character varying NOT NULL, sync_date character varying NOT NULL, PRIMARY KEY(sync_project))");
        // sync_project is the primary key, which lets setLastSyncDate replace a project's row
        // instead of adding one.
        db.execSQL("CREATE INDEX syncdates_idx ON syncdates(sync_project)");

        //job
        db.execSQL("CREATE TABLE IF NOT EXISTS jobs (job_uuid TEXT ,"
                + "job_number TEXT ,"
                + "job_object_id TEXT ,"
                + "job_name TEXT ,"
                + "job_description TEXT ,"
                + "job_info TEXT ,"
                + "job_created_by TEXT ,"
                + "job_created_date TEXT ,"
                + "job_closed_by TEXT ,"
                + "job_closed_date TEXT ,"
                + "job_responsibility TEXT ,"
                + "job_topic TEXT ,"
                + "job_updated_by TEXT ,"
                + "job_updated_date TEXT ,"
                + "job_priority INTEGER ,"
                + "job_project TEXT  NOT NULL ,"
                + "job_sync_status INTEGER  NOT NULL , PRIMARY KEY  (job_uuid));");

        // The last AddGeometryColumn argument is the not-null flag: job_point is created NOT NULL,
        // while job_polygon and every other geometry column use 0. CreateSpatialIndex builds the
        // index that the SpatialIndex virtual table in the extent filters reads.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 1);", new String[]{"jobs", "job_point", "POINT"});
        c.moveToNext();
        c.close();


        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"jobs", "job_point"});
        c.moveToNext();
        c.close();



        // A nullable polygon column for the job with its own spatial index; the extent filters
        // search only job_point.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);",
                new String[]{"jobs", "job_polygon", "POLYGON"});
        c.moveToNext();
        c.close();

        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"jobs", "job_polygon"});
        c.moveToNext();
        c.close();

        db.execSQL("CREATE INDEX jobs_idx ON jobs(job_uuid)");


        ////task
        db.execSQL("CREATE TABLE IF NOT EXISTS tasks (task_uuid TEXT ,"
                + "task_job_uuid TEXT ,"
                + "task_orig_job_uuid TEXT ,"
                + "task_object_id TEXT ,"
                + "task_name TEXT ,"
                + "task_description TEXT ,"
                + "task_info TEXT ,"
                + "task_created_by TEXT ,"
                + "task_created_date TEXT ,"
                + "task_closed_by TEXT ,"
                + "task_closed_date TEXT ,"
                + "task_responsibility TEXT ,"
                + "task_type TEXT ,"
                + "task_due_date TEXT ,"
                + "task_progres INTEGER ,"
                + "task_updated_by TEXT ,"
                + "task_updated_date TEXT ,"
                + "task_priority INTEGER ,"
                + "task_project TEXT  NOT NULL ,"
                + "task_sync_status INTEGER  NOT NULL , PRIMARY KEY  (task_uuid));");

        // Task point with SRID 3857 and nullable, indexed for generateTaskExtentFilter.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);",
                new String[]{"tasks", "task_point", "POINT"});
        c.moveToNext();
        c.close();


        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"tasks", "task_point"});
        c.moveToNext();
        c.close();

        db.execSQL("CREATE INDEX tasks_idx ON tasks(task_uuid)");


        //image
        db.execSQL("CREATE TABLE images (image_link TEXT  NOT NULL ,"
                + "image_uuid TEXT  NOT NULL ,"
                + "image_job_uuid TEXT ," //job
                + "image_task_uuid TEXT ," //task
                + "image_orig_job_uuid TEXT ," //orig_job
                + "image_orig_task_uuid TEXT ," //orig_task

                + "image_object_id TEXT ,"
                + "image_category TEXT  NOT NULL ,"
                + "image_created_by TEXT  NOT NULL ,"
                + "image_created_date TEXT  NOT NULL ,"
                + "image_updated_by TEXT ,"
                + "image_updated_date TEXT ,"
                + "image_info TEXT ,"
                + "image_filename TEXT  NOT NULL ,"
                + "image_orig_filename TEXT ,"
                + "image_mimetype TEXT ,"
                + "image_rotation NUMERIC  NOT NULL ,"
                + "image_level TEXT  NOT NULL ,"
                + "image_project TEXT  NOT NULL ,"
                + "image_sync_status INTEGER  NOT NULL , PRIMARY KEY  (image_uuid));");


        // Image point with SRID 3857 and nullable, indexed for generateImageExtentFilter.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);",
                new String[]{"images", "image_point", "POINT"});
        c.moveToNext();
        c.close();

        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"images", "image_point"});
        c.moveToNext();
        c.close();

        db.execSQL("CREATE INDEX images_idx ON images(image_uuid)");


        //video
        db.execSQL("CREATE TABLE videos (video_link TEXT  NOT NULL ,"
                + "video_uuid TEXT  NOT NULL ,"
                + "video_job_uuid TEXT ," //job
                + "video_task_uuid TEXT ," //task
                + "video_orig_job_uuid TEXT ," //orig_job
                + "video_orig_task_uuid TEXT ," //orig_task

                + "video_object_id TEXT ,"
                + "video_category TEXT  NOT NULL ,"
                + "video_created_by TEXT  NOT NULL ,"
                + "video_created_date TEXT  NOT NULL ,"
                + "video_updated_by TEXT ,"
                + "video_updated_date TEXT ,"
                + "video_info TEXT ,"
                + "video_filename TEXT  NOT NULL ,"
                + "video_orig_filename TEXT ,"
                + "video_mimetype TEXT ,"
                + "video_level TEXT  NOT NULL ,"
                + "video_project TEXT  NOT NULL ,"
                + "video_sync_status INTEGER  NOT NULL , PRIMARY KEY  (video_uuid));");


        // Video point with SRID 3857 and nullable, indexed for generateVideoExtentFilter.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);",
                new String[]{"videos", "video_point", "POINT"});
        c.moveToNext();
        c.close();

        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"videos", "video_point"});
        c.moveToNext();
        c.close();

        db.execSQL("CREATE INDEX videos_idx ON videos(video_uuid)");

        //point
        db.execSQL("CREATE TABLE points (point_link TEXT ,"
                + "point_uuid TEXT  NOT NULL ,"
                + "point_job_uuid TEXT  NOT NULL ,"
                + "point_task_uuid TEXT ," //task
                + "point_orig_job_uuid TEXT ," //orig_job
                + "point_orig_task_uuid TEXT ," //orig_task

                + "point_object_id TEXT ,"
                + "point_category TEXT  NOT NULL ,"
                + "point_created_by TEXT  NOT NULL ,"
                + "point_created_date TEXT  NOT NULL ,"
                + "point_updated_by TEXT ,"
                + "point_updated_date TEXT ,"
                + "point_info1 TEXT ,"
                + "point_info2 TEXT ,"
                + "point_info3 TEXT ,"
                + "point_value1 NUMERIC ,"
                + "point_value2 NUMERIC ,"
                + "point_value3 NUMERIC ,"
                + "point_date TEXT ,"
                + "point_project TEXT  NOT NULL ,"
                + "point_sync_status INTEGER  NOT NULL , PRIMARY KEY  (point_uuid));");


        // Point geometry with SRID 3857 and nullable, indexed for generatePointExtentFilter.
        c = db.rawQuery("SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);",
                new String[]{"points", "point_point", "POINT"});
        c.moveToNext();
        c.close();

        c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{"points", "point_point"});
        c.moveToNext();
        c.close();

        db.execSQL("CREATE INDEX points_idx ON points(point_uuid)");

        //views
        db.execSQL("CREATE VIEW job_task_count_view AS SELECT task_job_uuid,count(task_uuid) AS _job_task_count" +
                " FROM tasks WHERE task_sync_status<> 2 group by task_job_uuid");

        // The count views each group one child table by parent uuid and skip rows at status '2'; a
        // parent without children has no row, which is why the readers wrap the counts in IFNULL
        // or skip the setter.
        db.execSQL("CREATE VIEW job_image_count_view AS SELECT image_job_uuid,count(image_uuid) AS _job_image_count"
                + " FROM images WHERE image_sync_status<> 2 group by image_job_uuid");

        db.execSQL("CREATE VIEW job_video_count_view AS SELECT video_job_uuid,count(video_uuid) AS _job_video_count"
                + " FROM videos WHERE video_sync_status<> 2 group by video_job_uuid");

        db.execSQL("CREATE VIEW job_point_count_view AS SELECT point_job_uuid,count(point_uuid) AS _job_point_count"
                + " FROM points WHERE point_sync_status<> 2 group by point_job_uuid");

        db.execSQL("CREATE VIEW task_image_count_view AS SELECT image_task_uuid,count(image_uuid) AS _task_image_count"
                + " FROM images WHERE image_sync_status<> 2 group by image_task_uuid");

        db.execSQL("CREATE VIEW task_video_count_view AS SELECT video_task_uuid,count(video_uuid) AS _task_video_count"
                + " FROM videos WHERE video_sync_status<> 2 group by video_task_uuid");

        db.execSQL("CREATE VIEW task_point_count_view AS SELECT point_task_uuid,count(point_uuid) AS _task_point_count"
                + " FROM points WHERE point_sync_status<> 2 group by point_task_uuid");




        ////index
        db.execSQL("CREATE INDEX jobs_project_idx ON jobs(job_project)");
        // Indexes on project, job uuid and task uuid match the columns that the list, picklist,
        // export and cleanup queries filter on.
        db.execSQL("CREATE INDEX tasks_project_idx ON tasks(task_project)");
        db.execSQL("CREATE INDEX images_project_idx ON images(image_project)");
        db.execSQL("CREATE INDEX videos_project_idx ON videos(video_project)");
        db.execSQL("CREATE INDEX points_project_idx ON points(point_project)");

        db.execSQL("CREATE INDEX tasks_jobs_idx ON tasks(task_job_uuid)");
        db.execSQL("CREATE INDEX images_jobs_idx ON images(image_job_uuid)");
        db.execSQL("CREATE INDEX videos_jobs_idx ON videos(video_job_uuid)");
        db.execSQL("CREATE INDEX points_jobs_idx ON points(point_job_uuid)");

        db.execSQL("CREATE INDEX images_tasks_idx ON images(image_task_uuid)");
        db.execSQL("CREATE INDEX videos_tasks_idx ON videos(video_task_uuid)");
        db.execSQL("CREATE INDEX points_tasks_idx ON points(point_task_uuid)");
    }


    /**
     * Wraps a column in IFNULL(...,'') because in SQLite NULL || ' ' is NULL, which would turn the
     * whole search text NULL and make LIKE match nothing.
     */
    private static String getIfNullEmpty(String dataSetColumn) {
        return "ifnull(" + dataSetColumn + ",'')";
    }

    /**
     * Varargs helper that returns its arguments as an array, for columns and bound values in query
     * and delete calls.
     */
    private static String[] getArray(String... args) {
        return args;
    }
}
