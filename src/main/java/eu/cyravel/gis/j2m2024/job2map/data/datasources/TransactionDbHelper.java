/*
 * Keeps pending feature edits in a local SQLite table, j2m_transactions, with one row per edited
 * feature keyed by trans_uuid and scoped to a user's email and current project. A single instance
 * from getInstance opens the writable database with write-ahead logging in its constructor, and
 * every query shares that handle. insertTransaction turns an edit element's changed attributes and
 * geometry into a JSON string, updates a matching row or inserts a new one, then reloads the
 * stored row onto the vector element. The list, lookup and delete methods read and remove those
 * rows. openTransaction must be followed by commitTransaction or cancelTransaction on the same
 * handle.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Contains all functions needed to store and retrieve transactions from a local sqlite database
 */

public class TransactionDbHelper extends SQLiteOpenHelper  implements IDatabase {

    /**
     * Created lazily by getInstance, which is synchronized on the class so two threads cannot
     * build two helpers over the same file.
     */
    private static TransactionDbHelper instance = null;
    /**
     * Writable handle opened once in the constructor and shared by all queries; checkDb replaces
     * it only after it has been closed.
     */
    private SQLiteDatabase db;

    public static synchronized TransactionDbHelper getInstance() {
        if (instance == null) {
            instance = new TransactionDbHelper();
        }
        return instance;
    }

    private TransactionDbHelper() {
        // Database version 1 with a null cursor factory at the application's transaction path, so
        // SQLiteOpenHelper calls onCreate only when that file is first created.
        super(JApplication.instance, JApplication.instance.getTransactionDbPath(), null, 1);
        // Enables write-ahead logging for the handle opened on the next line, which lets reads go
        // on while a write is in progress.
        setWriteAheadLoggingEnabled(true);
        db = getWritableDatabase();
    }

    private void checkDb(){
        synchronized (this) {
            synchronized (this) {
                // Reopens only when the handle has been closed, so callers can run this before
                // each use without opening a new connection every time.
                if (!db.isOpen()) {
                    db = getWritableDatabase();
                }
            }
        }
    }

    public void openTransaction(){
        synchronized (this) {
            synchronized (this) {
                // Starts an SQLite transaction on the shared handle; writes through db stay part
                // of it until commitTransaction or cancelTransaction ends it.
                db.beginTransaction();
            }
        }
    }

    public void commitTransaction(){
        synchronized (this) {
            synchronized (this) {
                // Marking success before endTransaction is what makes the end commit; without this
                // call the same endTransaction would roll back.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    public void cancelTransaction(){
        synchronized (this) {
            synchronized (this) {
                // Ends without setTransactionSuccessful, so every write made since openTransaction
                // is rolled back.
                db.endTransaction();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only when the database file is first created, so the table and trigger are built
        // once.
        createTables(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int i, int i1) {
    }

    /**
     * Maps each column name of the cursor's current row to its value read as text; the caller
     * positions the cursor and closes it.
     */
    private HashMap<String, String> getHashMap(Cursor cursor) {
        HashMap<String, String> hashMap = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            hashMap.put(cursor.getColumnName(i), cursor.getString(i));
        }
        return hashMap;
    }

    public void deleteTransaction(JEditElement element){
        // Acts only when the element reports a loaded pending transaction; the row is found by
        // that pending map's trans_uuid, and the element's pending state is then cleared by
        // passing null.
        if(element.loadTransAction()) {
            db.delete("j2m_transactions", "trans_uuid = ?", getArray(element.getPendingTransaction().get("trans_uuid")));
            element.loadTransAction(null);
        }
    }

    public void deleteTransaction(JTransaction transaction) {
        // Deletes by the transaction's trans_uuid; a uuid with no matching row deletes nothing.
        db.delete("j2m_transactions", "trans_uuid = ?", getArray(transaction.getMapValue("trans_uuid")));
    }

    public List<HashMap<String, String>> getTransactionList(JUser user) {
        List<HashMap<String, String>> list = new ArrayList<>();
        // Returns every pending row of the user's current project as a map of the nine selected
        // columns; trans_feature_orig, trans_email and trans_project are not read. An empty result
        // gives an empty list, not null.
        Cursor cursor = db.query("j2m_transactions",
                getArray(
                        "trans_uuid",
                        "trans_feature",
                        "trans_date",
                        "trans_error",
                        "trans_fid",
                        "trans_layer",
                        "trans_layer_uuid",
                        "trans_layer_url",
                        "trans_layer_name"
                ),
                "trans_email = ? AND trans_project = ?",
                getArray(user.getEmail(), user.getCurrentProjectName()),
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            list.add(getHashMap(cursor));
        }
        cursor.close();
        return list;
    }

    private boolean isTransactionExisting(String transactionUuid) {
        // A null uuid, as for an element without a stored transaction, counts as absent without
        // running a query.
        if (transactionUuid == null) {
            return false;
        }
        // A limit of 1 is enough because only existence matters; isExisting closes the cursor.
        return isExisting(db.query("j2m_transactions",
                getArray("trans_uuid"),
                "trans_uuid = ?",
                getArray(transactionUuid),
                null,
                null,
                null,
                "1")
        );
    }

    /**
     * Finds the pending transaction of an existing feature by layer name, layer url, feature id,
     * email and project, returning null when none matches.
     */
    private String getTransactionUuid(String layerName, String layerUrl, String fid, JUser user) {
        Cursor cursor = db.query("j2m_transactions",
                getArray("trans_uuid"),
                "trans_layer_name = ? AND " +
                        "trans_layer_url = ? AND " +
                        "trans_fid = ? " + "AND " +
                        "trans_email = ? " + "AND " +
                        "trans_project = ?",
                getArray(layerName, layerUrl, fid, user.getEmail(), user.getCurrentProjectName()),
                null,
                null,
                null,
                "1"
        );
        String result = null;
        // With the limit of 1 this loop runs at most once.
        while (cursor.moveToNext()) {
            result = getString(cursor, "trans_uuid");
        }
        cursor.close();
        return result;
    }

    /**
     * Fetches uuid, feature JSON and date of the pending row for a vector element; returns null
     * when there is none, and if several rows match the last one read wins because each pass
     * replaces map.
     */
    public HashMap<String, String> getTransaction(JVectorElement element, JUser user) {
        Cursor cursor = db.query(
                "j2m_transactions",
                getArray(
                        "trans_uuid",
                        "trans_feature",
                        "trans_date"
                ),
                "trans_email = ? AND " +
                        "trans_project = ? AND " +
                        "trans_layer_name = ? AND " +
                        "trans_layer_url = ? AND " +
                        "trans_fid = ?",
                getArray(
                        user.getEmail(),
                        user.getCurrentProjectName(),
                        element.getJMapLayer().getLayerName(),
                        element.getJMapLayer().getUrl(),
                        element.getId()
                ),
                null,
                null,
                null,
                null
        );
        HashMap<String,String> map = null;
        while (cursor.moveToNext()) {
            map = new HashMap<>();
            for(int i = 0; i < cursor.getColumnCount(); i++){
                map.put(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        cursor.close();
        return map;
    }

    /**
     * Stores an edit as a pending transaction. Example: changed fields name="Oak" and note="" on a
     * layer with geometry column geom give trans_feature {"name":"Oak","note":null}; geom is added
     * only when the geometry changed, as WKT when the map has that key and as null otherwise.
     */
    public void insertTransaction(JEditElement editElement, String error, JUser user) {

        // JSON object of the Geometry and attributes
        JSONObject featureObject = new JSONObject();

        // Add the attributes
        StringVariantMap map = editElement.getMap();
        JMapLayer mapLayer = editElement.getMapLayer();
        // Only changed fields go into the JSON; the geometry column is skipped here and handled
        // below, so it is written as WKT built from the element's shapes rather than as its raw
        // map value.
        for(String field: editElement.getChangedFields()){
            String value = map.get(field).getString();
            if(!field.equals(mapLayer.getGeometryColumn())) {
                if (value != null && !value.isEmpty()) {
                    JSONHelper.setString(featureObject, field, value);
                } else {
                    JSONHelper.setNull(featureObject, field);
                }
            }
        }

        // Add the geometry, if changed
        if(editElement.hasGeometryChanged()) {
            // ToDo test if number of vertices do really have been changed
            if (map.has_key(mapLayer.getGeometryColumn())) {
                JSONHelper.setString(featureObject, mapLayer.getGeometryColumn(), GeometryHelper.getWktString(editElement.getElements(), editElement.getMapLayer().getGeometryType()));
            } else {
                JSONHelper.setNull(featureObject, mapLayer.getGeometryColumn());
            }
        }

        // ContentValues are the keys and values of the sqlite table
        ContentValues initialValues = new ContentValues();

        // These layer and feature columns are written on every path, update or insert, so an
        // update overwrites the stored trans_feature rather than merging into it.
        initialValues.put("trans_feature", featureObject.toString());
        initialValues.put("trans_error", error);
        initialValues.put("trans_layer", mapLayer.getObject().toString());
        initialValues.put("trans_layer_uuid", mapLayer.getUuid());
        initialValues.put("trans_layer_name", mapLayer.getLayerName());
        initialValues.put("trans_layer_url", mapLayer.getUrl());

        // The uuid the element already carries is tried first; if its row exists, that row is
        // updated in place.
        if (isTransactionExisting(editElement.getTransactionUuid())) {
            // Transaction was edited and was existing before
            db.update("j2m_transactions", initialValues, "trans_uuid = ?", getArray(editElement.getTransactionUuid()));
        } else {
            // New transaction was initiated
            if(editElement.isNew()) {
                // Element is new
                initialValues.put("trans_uuid", UUID.randomUUID().toString());
                initialValues.put("trans_project", user.getCurrentProjectName());
                initialValues.put("trans_email", user.getEmail());
                // A new element gets a fresh uuid but no trans_fid or original feature, so
                // getTransactionUuid and getTransaction cannot match this row by feature id later.
                db.insert("j2m_transactions", null, initialValues);
            } else {
                // Existing element: reuse a pending transaction of the same feature or create one
                String transactionUuid = getTransactionUuid(mapLayer.getLayerName(), mapLayer.getUrl(), editElement.getId(), user);
                if(transactionUuid != null){
                    db.update("j2m_transactions", initialValues, "trans_uuid = ?", getArray(transactionUuid));
                }else{
                    initialValues.put("trans_uuid", UUID.randomUUID().toString());
                    initialValues.put("trans_project", user.getCurrentProjectName());
                    initialValues.put("trans_email", user.getEmail());
                    // The original feature is written only when the feature's first row is
                    // created; later updates leave it unchanged.
                    initialValues.put("trans_feature_orig", editElement.getOriginalGeogson());
                    initialValues.put("trans_fid", editElement.getId());
                    db.insert("j2m_transactions", null, initialValues);
                }
            }
        }

        if(!editElement.isNew()) {
            // Reloads the stored row so the vector element holds the current uuid, feature JSON
            // and date; new elements are skipped because their row has no fid to match.
            editElement.getJVectorElement().loadTransAction(getTransaction(editElement.getJVectorElement(), user));
        }
    }

    /**
     * Reports whether the cursor has any row and closes it on both paths, so the caller must not
     * use the cursor afterwards.
     */
    private boolean isExisting(Cursor c) {
        if (c.getCount() <= 0) {
            c.close();
            return false;
        }
        c.close();
        return true;
    }

    public void getNumberOfTransactions(String projectName) {
    }

    private void dropTables(SQLiteDatabase database) {
        // IF EXISTS keeps the drop from failing on a database where the table was never created.
        database.execSQL("DROP TABLE IF EXISTS j2m_transactions");
    }

    // ---------------------------------------------------------------------------------------------
    // Create tables definitions
    // ---------------------------------------------------------------------------------------------

    private void createTables(SQLiteDatabase database) {
        // Column names and types are paired by position, so a column added to one array needs its
        // type at the same index in the other; all columns are TEXT, trans_date defaults to the
        // local time of insertion, and trans_uuid is passed as the third argument.
        database.execSQL(UserDbHelper.createTableString(
                "j2m_transactions",
                getArray(
                        "trans_uuid",
                        "trans_layer",
                        "trans_layer_uuid",
                        "trans_layer_name",
                        "trans_layer_url",
                        "trans_fid",
                        "trans_feature_orig",
                        "trans_feature",
                        "trans_error",
                        "trans_email",
                        "trans_project",
                        "trans_date"
                ),
                getArray(
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT ",
                        " TEXT  DEFAULT (strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime'))"
                ), getArray(
                        "trans_uuid"
                )
        ));
        // Resets trans_date of the updated row on each update, so the date follows the latest
        // edit, while the column default only covers the insert.
        database.execSQL(
                "CREATE TRIGGER update_trans_time  " +
                        "BEFORE update ON j2m_transactions " +
                        "begin " +
                        "update j2m_transactions " +
                        "set trans_date = strftime('%Y-%m-%d %H:%M:%S:%s','now', 'localtime') " +
                        "where trans_uuid = old.trans_uuid; " +
                        "end"
        );
    }

    // ---------------------------------------------------------------------------------------------
    // Helper functions
    // ---------------------------------------------------------------------------------------------

    private String createUpdateString(String tableName, String[] columns, String[] values, String whereClause ){
        // Pairs columns and values by index as name = value joined by commas; values go in as
        // given, so text must already carry its quotes. Example: table t, columns a,b, values
        // 1,'x' and where " WHERE id = 3" give " UPDATE t SET a = 1,b = 'x'  WHERE id = 3;".
        StringBuilder builder = new StringBuilder(" UPDATE ").append(tableName).append(" SET ");
        for(int i = 0; i < columns.length; i++){
            builder.append(columns[i] + " = " + values[i]).append(",");
        }
        builder.setLength(builder.length() - 1);
        builder.append(" ").append(whereClause).append(";");
        return builder.toString();
    }

    private String createWhereClauseString(String[] columns, String[] values ){
        // Joins the pairs with AND, e.g. columns a,b with values 1,2 give " WHERE a = 1 AND b =
        // 2"; the leading space lets it be appended directly to other SQL.
        StringBuilder builder = new StringBuilder(" WHERE ");
        String and = "";
        for(int i = 0; i < columns.length; i++){
            builder.append(and).append(columns[i] + " = " + values[i]);
            and = " AND ";
        }
        return builder.toString();
    }

    private String createInsertString(String tableName, String[] columns, String[] values ){
        // Example: table t, columns a,b and values 1,'x' give "INSERT INTO t(a,b) VALUES
        // (1,'x');".
        return "INSERT INTO "+ tableName + commaSeparate(true, columns) + " VALUES " + commaSeparate(true, values) + ";";
    }

    public static String getString(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static String singleQuote(String value) {
        return "'" + value + "'";
    }

    public static String doubleQuote(String value) {
        return "\"" + value + "\"";
    }

    /**
     * Joins with commas and optionally wraps in brackets, e.g. (true, a, b) gives (a,b); at least
     * one string is required, because with none setLength(-1) throws.
     */
    private String commaSeparate(boolean brackets, String... strings) {
        StringBuilder separated = new StringBuilder();
        for (String string : strings) {
            separated.append(string).append(",");
        }
        separated.setLength(separated.length() - 1);
        if (brackets) {
            return "(" + separated.toString() + ")";
        } else {
            return separated.toString();
        }
    }

    /**
     * Varargs hand back the same array, so getArray(a, b) is shorthand for new String[]{a, b}.
     */
    private static String[] getArray(String... strings) {
        return strings;
    }

}
