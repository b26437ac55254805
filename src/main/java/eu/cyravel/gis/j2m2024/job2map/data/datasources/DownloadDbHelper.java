/*
 * Keeps three SQLite job queues in their own database file: map downloads, layer downloads and
 * layer exports. Callers enqueue jobs with the insert methods, which give each row a random UUID,
 * status 0 and the current user's email. Workers take the oldest status-0 row of a table through
 * the get...To... methods as a map from column name to string value. Rows are deleted one at a
 * time by UUID or a whole table at once; clearing a table first dismisses the notifications whose
 * tags are stored in it. A single helper instance holds one writable connection, opened with
 * write-ahead logging, shared by all these calls.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;

import java.util.HashMap;
import java.util.UUID;

public class DownloadDbHelper extends SQLiteOpenHelper implements IDatabase {
    private static DownloadDbHelper instance;

    /**
     * Built lazily on first call; synchronized so that concurrent first calls still create only
     * one helper.
     */
    public static synchronized DownloadDbHelper getInstance() {
        if (instance == null) {
            instance = new DownloadDbHelper();
        }

        return instance;
    }
    private SQLiteDatabase db;

    private DownloadDbHelper() {
        // Schema version 1 at a path supplied by the application; onCreate builds the tables the
        // first time the file is opened.
        super(JApplication.instance, JApplication.instance.getDownloadDbPath(), null, 1);

        setWriteAheadLoggingEnabled(true);
        // Opened in the constructor, so a new database file gets its tables as soon as the
        // singleton is created.
        db = getWritableDatabase();
    }

    /**
     * Replaces the shared connection with a fresh writable one when it has been closed.
     */
    private synchronized void checkDb() {
        if (!db.isOpen()) {
            db = getWritableDatabase();
        }
    }

    /**
     * Transactions run on the shared connection. Each openTransaction must be ended by exactly one
     * commitTransaction or cancelTransaction; cancel ends it without marking success, so SQLite
     * rolls the changes back.
     */
    public synchronized void openTransaction() {
        db.beginTransaction();
    }

    public synchronized void commitTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public synchronized void cancelTransaction() {
        db.endTransaction();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
    }

    /**
     * Copies every column of the cursor's current row as a string keyed by column name; SQL NULL
     * columns map to null.
     */
    private HashMap<String, String> getHashMap(Cursor c) {
        HashMap<String, String> map = new HashMap<>();
        for(int i = 0; i < c.getColumnCount(); i++) {
            map.put(c.getColumnName(i), c.getString(i));
        }
        return map;
    }

    public HashMap<String, String> getMapToDownload() {
        HashMap<String, String> map;
        Cursor c;

        // Oldest pending map job: status '0', ordered by dl_map_time ascending, limit 1; null when
        // nothing is pending. The status is bound as the text '0' while inserts store integer 0,
        // and the column's TEXT affinity stores that as '0', so the two match.
        c = db.query("j2m_dl_map", getArray("dl_map_uuid", "dl_map_not_id", "dl_map_not_uuid", "dl_map_url", "dl_map_name", "dl_map_status", "dl_map_email"),
                "dl_map_status = ?", getArray("0"), null, null, "dl_map_time ASC", "1");
        if (c.moveToNext()) {
            map = getHashMap(c);
        } else {
            map = null;
        }
        c.close();
        return map;
    }

    public void removeAllMapNotifyTags() {
        // Remove all notifications that are in the map downloads table.
        JNotificationHelper notificationHelper = JNotificationHelper.getInstance();
        // Reads every stored notification tag, whatever the row's status, and dismisses each one.
        Cursor c = db.query("j2m_dl_map", getArray("dl_map_not_uuid"),
                null, null, null, null, null);
        while(c.moveToNext()) {
            notificationHelper.removeLayerNotification(c.getString(0));
        }
        c.close();
    }

    public void removeAllLayerNotifyTags() {
        // Remove all notifications that are in the layer downloads table.
        JNotificationHelper notificationHelper = JNotificationHelper.getInstance();
        Cursor c = db.query("j2m_dl_layer", getArray("dl_not_uuid"),
                null, null, null, null, null);
        while(c.moveToNext()) {
            notificationHelper.removeMapNotification(c.getString(0));
        }
        c.close();
    }

    public void removeAllLayerExportNotifyTags() {
        // Remove all notifications that are in the export table.
        JNotificationHelper notificationHelper = JNotificationHelper.getInstance();
        Cursor c = db.query("j2m_export", getArray("export_not_uuid"),
                null, null, null, null, null);
        while(c.moveToNext()) {
            notificationHelper.removeLayerExportNotification(c.getString(0));
        }
        c.close();
    }


    public HashMap<String, String> getLayerToExport() {
        HashMap<String, String> map;
        Cursor c;

        // Same oldest-pending-first selection as for map downloads, ordered by export_time.
        c = db.query("j2m_export", getArray("export_delimiter", "export_filename", "export_metadata", "export_query", "export_uuid", "export_not_id", "export_not_uuid",
                        "export_layer", "export_elements", "export_geom_format", "export_type", "export_status", "export_email"),
                "export_status = ?", getArray("0"), null, null, "export_time ASC", "1");

        if (c.moveToNext()) {
            map = getHashMap(c);
        } else {
            map = null;
        }
        c.close();
        return map;
    }

    public HashMap<String, String> getLayerToDownload() {
        HashMap<String, String> map;
        Cursor c;

        c = db.query("j2m_dl_layer", getArray("dl_uuid", "dl_not_id", "dl_not_uuid", "dl_layer_url", "dl_layer_name", "dl_filter", "dl_maplayer", "dl_database", "dl_status", "dl_email"),
                "dl_status = ?", getArray("0"), null, null, "dl_time ASC", "1");
        if (c.moveToNext()) {
            map = getHashMap(c);
        } else {
            map = null;
        }
        c.close();
        return map;
    }


    public void deleteAllFromMapDownload() {
        // Notifications are dismissed before the rows are deleted, because their tags are read
        // from those rows.
        removeAllMapNotifyTags();
        db.delete("j2m_dl_map", null, null);
    }

    public void deleteAllFromLayerDownload() {
        removeAllLayerNotifyTags();
        db.delete("j2m_dl_layer", null, null);
    }

    public void deleteAllFromLayerExport() {
        removeAllLayerExportNotifyTags();
        db.delete("j2m_export", null, null);
    }

    public void deleteMapDownload(String uuid) {
        // Removing a single job leaves its notification untouched.
        db.delete("j2m_dl_map", "dl_map_uuid = ?", getArray(uuid));
    }

    public void deleteLayerDownload(String uuid) {
        db.delete("j2m_dl_layer", "dl_uuid = ?", getArray(uuid));
    }

    public void deleteLayerExport(String uuid) {
        db.delete("j2m_export", "export_uuid = ?", getArray(uuid));
    }

    public boolean isMapDownloadExisting(String url) {
        // Existence check by URL alone, whatever the row's status; limit 1 keeps at most one row
        // in the cursor.
        Cursor c = db.query("j2m_dl_map", getArray("dl_map_url"), "dl_map_url = ?", getArray(url), null, null, null, "1");
        return isExisting(c);
    }

    /**
     * A layer job counts as already queued only when URL, layer name and database all match.
     */
    public boolean isLayerDownloadExisting(String url, String layer, String database) {
        Cursor c = db.query("j2m_dl_layer", getArray("dl_layer_name"),
                "dl_layer_url = ? AND dl_layer_name = ? AND dl_database = ?",
                getArray(url, layer, database), null, null, null, "1");
        return isExisting(c);
    }

    public void insertMapDownload(int notificationId, String notificationUuid, String url, String name) {
        ContentValues cv = new ContentValues();

        // dl_map_time is left unset here and takes the strftime default at insert time, which sets
        // the queue order.
        cv.put("dl_map_uuid", UUID.randomUUID().toString());
        cv.put("dl_map_not_id", notificationId);
        cv.put("dl_map_not_uuid", notificationUuid);
        cv.put("dl_map_url", url);
        cv.put("dl_map_name", name);
        cv.put("dl_map_status", 0);
        cv.put("dl_map_email", CurrentUser.getInstance().getEmail());

        db.insert("j2m_dl_map", null, cv);
    }

    public void insertExport(int notificationId, String notificationUuid, String filename, String layerName, String query, String delimiter, String elements, String mapName, ExportLayerWorker.ExportType type, ExportLayerWorker.GeometryExport geomExport) {
        ContentValues cv = new ContentValues();

        cv.put("export_uuid", UUID.randomUUID().toString());
        cv.put("export_not_id", notificationId);
        cv.put("export_not_uuid", notificationUuid);
        cv.put("export_layer", layerName);
        cv.put("export_query", query);
        cv.put("export_filename", filename);
        cv.put("export_delimiter", delimiter);
        // Metadata (the map name) and the element list are stored only together, when elements are
        // given; otherwise both columns stay NULL.
        if (elements != null) {
            cv.put("export_metadata", mapName);
            cv.put("export_elements", elements);
        }
        cv.put("export_type", ExportLayerWorker.getString(type));
        // The geometry format is recorded only for CSV exports.
        if (type == ExportLayerWorker.ExportType.CSV)
            cv.put("export_geom_format", ExportLayerWorker.getString(geomExport));
        cv.put("export_status", 0);
        cv.put("export_email", CurrentUser.getInstance().getEmail());

        db.insert("j2m_export", null, cv);
    }

    public void insertLayerDownload(int notificationId, String notificationUuid, String database, JMapLayer layer, String filter) {
        ContentValues cv = new ContentValues();

        cv.put("dl_uuid", UUID.randomUUID().toString());
        cv.put("dl_not_id", notificationId);
        cv.put("dl_not_uuid", notificationUuid);
        cv.put("dl_layer_url", layer.getUrl());
        cv.put("dl_layer_name", layer.getLayerName());
        cv.put("dl_database", database);
        cv.put("dl_maplayer", layer.getObject().toString());
        // dl_filter stays NULL when no filter is given.
        if (filter != null)
            cv.put("dl_filter", filter);
        cv.put("dl_status", 0);
        cv.put("dl_email", CurrentUser.getInstance().getEmail());

        db.insert("j2m_dl_layer", null, cv);
    }

    private boolean isExisting(Cursor c) {
        // Closes the cursor on both branches, so the caller must not use it afterwards.
        if (c.getCount() <= 0) {
            c.close();
            return false;
        } else {
            c.close();
            return true;
        }
    }

    private void dropTables(SQLiteDatabase db) {
        // IF EXISTS keeps each drop from failing when that table is missing.
        db.execSQL("DROP TABLE IF EXISTS j2m_dl_layer");
        db.execSQL("DROP TABLE IF EXISTS j2m_dl_map");
        db.execSQL("DROP TABLE IF EXISTS j2m_export");
    }

    /**
     * Names, types and key column go to UserDbHelper.createTableString as parallel arrays, so each
     * type entry must sit at the same index as its column name. The time columns have only a
     * default expression, filled with local time as text when a row is inserted.
     */
    private void createTables(SQLiteDatabase db) {
        //Layer Download
        db.execSQL(UserDbHelper.createTableString(
                "j2m_dl_layer",
                getArray("dl_uuid", "dl_not_uuid", "dl_not_id", "dl_layer_url", "dl_maplayer", "dl_layer_name", "dl_filter", "dl_database", "dl_status", "dl_time", "dl_email"),
                getArray(" TEXT ", " TEXT ", " INTEGER ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))", " TEXT "),
                getArray("dl_uuid")
                )
        );
        //Map Download
        db.execSQL(UserDbHelper.createTableString(
                "j2m_dl_map",
                getArray("dl_map_uuid", "dl_map_not_uuid", "dl_map_not_id", "dl_map_url", "dl_map_name", "dl_map_status", "dl_map_time", "dl_map_email"),
                getArray(" TEXT ", " TEXT ", " INTEGER ", " TEXT ", " TEXT ", " TEXT ", " DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))", " TEXT "),
                getArray("dl_map_uuid")
                )
        );

        //Layer export
        db.execSQL(UserDbHelper.createTableString(
                "j2m_export",
                getArray("export_delimiter", "export_filename", "export_metadata", "export_query", "export_uuid", "export_not_uuid",
                        "export_not_id", "export_layer", "export_elements", "export_type", "export_geom_format",
                        "export_time", "export_email", "export_status"),
                getArray(" TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " INTEGER ", " TEXT ", " TEXT ", " TEXT ", " TEXT ", " DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))", " TEXT ", " TEXT "),
                getArray("export_uuid")
                )
        );
    }

    /**
     * Builds ' UPDATE t SET a = 1,b = 2 WHERE ...;' with values spliced in as given, so text
     * values must already carry quotes, for example via singleQuote. The last comma is cut off
     * before the where clause, whose text from createWhereClauseString already starts with ' WHERE
     * '. cols must not be empty, or the cut removes the last character of ' SET '.
     */
    private String createUpdateString(String table, String[] cols, String[] values, String whereClause) {
        StringBuilder sb = new StringBuilder(" UPDATE ").append(table).append(" SET ");

        for (int i = 0; i < cols.length; i++) {
            sb.append(cols[i] + " = " + values[i]).append(",");
        }

        sb.setLength(sb.length() - 1);
        sb.append(" ").append(whereClause).append(";");
        return sb.toString();
    }

    /**
     * Joins the pairs with ' AND ': cols {a, b} and values {1, 2} give ' WHERE a = 1 AND b = 2'.
     * Empty arrays leave a bare ' WHERE '.
     */
    private String createWhereClauseString(String[] cols, String[] values) {
        StringBuilder sb = new StringBuilder(" WHERE ");
        String op = "";
        for (int i = 0; i < cols.length; i++) {
            sb.append(op).append(cols[i] + " = " + values[i]);
            op = " AND ";
        }
        return sb.toString();
    }

    /**
     * Example: table t, cols {a, b} and values {1, 'x'} give 'INSERT INTO t(a,b) VALUES (1,'x');'.
     */
    private String createInsertString(String table, String[] cols, String[] values) {
        String s = "INSERT INTO " + table + commaSeparate(true, cols) + " VALUES " + commaSeparate(true, values) + ";";
        return s;
    }

    public static String getString(Cursor c, String col) {
        // The column must be part of the cursor's result set, since the value is found by looking
        // its name up there.
        return c.getString(c.getColumnIndex(col));
    }

    public static String singleQuote(String s) {
        return "'" + s + "'";
    }

    public static String doubleQuote(String s) {
        return "\"" + s + "\"";
    }

    /**
     * With pren true the list is wrapped in parentheses: a, b, c give '(a,b,c)'. The trailing
     * comma is dropped by shortening the builder by one, so at least one element is required; with
     * none, setLength receives -1 and throws.
     */
    private String commaSeparate(boolean pren, String... columns) {
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            sb.append(col).append(",");
        }
        sb.setLength(sb.length()-1);
        if (pren)
            return "(" + sb.toString() + ")";
        else
            return sb.toString();
    }

    /**
     * Varargs helper that turns its arguments into an array for column lists, selection arguments
     * and key lists.
     */
    private static String[] getArray(String... args) {
        return args;
    }
}
