/*
 * Keeps one open connection per external Spatialite database file and runs every read and write
 * the app makes against it. getInstance caches one helper per path, and its constructor opens the
 * file writable at once; all later calls share that single connection and its transaction state.
 * getLayerList and addFieldsAndStyle turn the file's tables into layer descriptions: names,
 * geometry, fields, default display and sort fields, and a default style. Those layers drive the
 * query paths: table paging, single search hits, distinct values and counts. They also drive the
 * exporters, which decode each row into map elements and hand them to the CSV, GeoJSON or GML
 * writers. Editing methods build INSERT, UPDATE and DELETE statements by ROWID, and the
 * createTable overloads add tables with registered geometry columns and spatial indexes.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.database.Cursor;
import android.graphics.Color;
import android.util.Pair;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.vectorelements.VectorElement;
import com.google.gson.JsonArray;

import edu.emory.mathcs.backport.java.util.Collections;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.FeatureQueryCount;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JAbstractVectorDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JSpatialiteDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSortField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JCsvHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JGeoJSONHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JGmlHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWkbReader;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spatialite.database.SQLiteDatabase;
import org.spatialite.database.SQLiteOpenHelper;

/**
 * Each instance wraps exactly one database file. The connection is opened in the constructor and
 * never closed here, so the same SQLiteDatabase object serves every caller that holds this helper.
 */
public class ExternalDbHelper extends SQLiteOpenHelper {

    /**
     * Cache of helpers keyed by the exact path string passed to getInstance. Two spellings of the
     * same file, such as a relative and an absolute path, produce two separate helpers and two
     * connections.
     */
    private static final HashMap<String, ExternalDbHelper> helpers = new HashMap<>();

    /**
     * Returns the cached helper for this path, creating and opening it on first request. The
     * method itself is static synchronized, so every lookup and creation is serialized on the
     * class lock.
     */
    public static synchronized ExternalDbHelper getInstance(String path) {
        // The first request for a path lands here; later requests skip straight to the lookup
        // below.
        if (helpers.get(path) == null) {
            synchronized (ExternalDbHelper.class) {
                if (helpers.get(path) == null) {
                    // Construction opens the database immediately. A file that cannot be opened
                    // therefore fails here, and nothing is put into the map.
                    helpers.put(path, new ExternalDbHelper(new File(path)));
                }
            }
        }

        return helpers.get(path);
    }

    /**
     * Kept so getLayerList can record the file's name as each layer's "l_url".
     */
    private final File file;
    /**
     * The single writable connection that every query and transaction in this helper uses.
     */
    private final SQLiteDatabase db;

    /**
     * Private so that all access goes through getInstance and its per-path cache.
     */
    private ExternalDbHelper(File file) {
        // Uses the application context, no cursor factory and schema version 1. On a file whose
        // user version is still 0, opening it runs onCreate, which sets up the Spatialite metadata
        // tables.
        super(JApplication.instance, file.getAbsolutePath(), null, 1);
        this.file = file;
        // Set before the connection is opened so that it opens in write-ahead logging mode, which
        // lets readers run while a write transaction is open.
        setWriteAheadLoggingEnabled(true);
        // Opening in the constructor means the first getInstance call for a path pays the cost of
        // opening the file and of any onCreate.
        db = this.getWritableDatabase();
    }

    /**
     * Starts a non-exclusive transaction on the shared connection. Callers must close it with
     * commitTransaction or cancelTransaction on the same thread.
     */
    public void openTransaction() {
        synchronized (this) {
            synchronized (this) {
                db.beginTransactionNonExclusive();
            }
        }
    }

    /**
     * Marks the current transaction successful before ending it, so the changes made since
     * openTransaction are committed.
     */
    public void commitTransaction() {
        synchronized (this) {
            synchronized (this) {
                // Without this flag, endTransaction would roll the transaction back instead of
                // committing it.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }

    /**
     * Ends the current transaction without marking it successful, so its changes are rolled back.
     */
    public void cancelTransaction() {
        synchronized (this) {
            synchronized (this) {
                // Any exception from endTransaction is swallowed, for example when no transaction
                // is open, so the caller never receives it.
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the Spatialite metadata tables, geometry_columns and spatial_ref_sys among them.
        // The later geometry queries depend on these tables.
        Cursor c = db.rawQuery("SELECT InitSpatialMetaData()", null);
        // Stepping the cursor is what makes the SELECT actually run; closing it without a step
        // would leave the function unexecuted.
        c.moveToNext();
        c.close();
    }

    /**
     * Left empty because the schema version never moves past 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Gives other threads waiting on the connection a chance to run during a long transaction, and
     * resumes the transaction afterwards.
     */
    public synchronized void yield() {
        db.yieldIfContendedSafely();
    }


    /**
     * Exposes the shared connection so callers can run their own statements or build cursors for
     * getFeaturesForExport.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Builds a JOgcLayer for every table found in two passes. Spatial tables are read first from
     * geometry_columns, with their geometry column, type, srid and index flag. Every other user
     * table is then added as a layer without geometry. It returns an error result when there are
     * no layers or when any query fails.
     */
    public JResult getLayerList() {
        List<String> tablesFromGeometryColumns = new ArrayList<>();
        List<JOgcLayer> layerList = new ArrayList<>();

        try {
            // Reads geometry_columns columns by position: 0 table, 1 geometry column, 2 type code,
            // 3 srid, 4 spatial index flag.
            Cursor c = db.rawQuery("SELECT f_table_name, f_geometry_column, geometry_type, srid, " +
                    "spatial_index_enabled from geometry_columns", null, null);
            while (c.moveToNext()) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("l_name", c.getString(0));
                    obj.put("l_url", file.getName());
                    obj.put("l_geom_column", c.getString(1));
                    // The numeric type code is turned into a name by getGeometryType, so an
                    // unknown code ends up as "Point".
                    obj.put("l_geom_type", getGeometryType(c.getInt(2)));
                    // Only an index flag of exactly 1 counts as indexed. addFieldsAndStyle later
                    // reads this key to decide whether to build a spatial index.
                    obj.put("indexed", c.getInt(4) == 1);
                    obj.put("srid", c.getInt(3));
                    // A row whose JSON cannot be built is logged and skipped, and scanning
                    // continues with the next row.
                    layerList.add(new JOgcLayer(obj, null));
                    // Remembers the table name so that the second pass does not list it again as a
                    // plain table.
                    tablesFromGeometryColumns.add(c.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            c.close();

            //get the remaining tables that are not registered in geometry_columns.
            c = db.rawQuery("SELECT tbl_name FROM sqlite_master WHERE type ='table' AND sql " +
                    "NOT LIKE 'CREATE VIRTUAL %' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'sql_%' AND " +
                    "name NOT LIKE 'android_%' AND name NOT LIKE 'spatial_%' AND name NOT LIKE 'spatialite_%' AND " +
                    "name NOT LIKE 'viewsss_%' AND name NOT LIKE 'virts_%' AND name NOT LIKE 'geometry_%' AND " +
                    "name NOT LIKE 'idx_%' AND name NOT LIKE 'views_%'", null, null);
            // The name filters leave out the internal SQLite, Android and Spatialite tables, so
            // only user tables remain here.
            while (c.moveToNext()) {
                // A table already listed from geometry_columns is skipped. The rest get only a
                // name and the file name, with no geometry keys.
                if (!tablesFromGeometryColumns.contains(c.getString(0))) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("l_name", c.getString(0));
                        obj.put("l_url", file.getName());
                        layerList.add(new JOgcLayer(obj, null));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            c.close();

            // An empty database is reported as an error rather than as an empty success list.
            if (layerList.size() == 0) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_layers_available));
            }

            return JResult.getSuccessObject(layerList);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }

    }

    public boolean addFieldsAndStyle(JOgcLayer jOgcLayer) {
        try {
            // A fresh UUID is made on every call, so adding the same table twice yields two
            // different layer identities.
            jOgcLayer.getJsonObject().put("l_uuid", UUID.randomUUID().toString());
            jOgcLayer.getJsonObject().put("l_legend_name", jOgcLayer.getLayerName());
            jOgcLayer.getJsonObject().put("l_ds_type", "DB");
            jOgcLayer.getJsonObject().put("l_vecotr", true);
            jOgcLayer.getJsonObject().put("l_query", true);
            jOgcLayer.getJsonObject().put("l_delete", true);
            jOgcLayer.getJsonObject().put("l_deactive", true);
            jOgcLayer.getJsonObject().put("l_active", true);
            jOgcLayer.getJsonObject().put("l_visible", true);

            // Field order ids start at 1000 and go up by one for each attribute column, so the
            // third attribute column gets 1002.
            int counter = 1000;
            JSONArray array = new JSONArray();
            Cursor c = db.rawQuery("PRAGMA table_info(" + jOgcLayer.getLayerName() + ")", null, null);
            // Makes sure only the first attribute column is used as the default display and sort
            // field.
            boolean firstField = true;
            String geomField = jOgcLayer.getGeometryColumn();

            while (c.moveToNext()) {
                String fieldName = c.getString(1);
                // The declared type is uppercased before matching. A type with a length, such as
                // "VARCHAR(20)", matches no case and becomes code 1.
                String type = c.getString(2).toUpperCase();
                int dataTypeFromDbField = getDataTypeFromDbField(type);

                // A column whose declared type is a geometry name (code 9) is not made into a
                // field; it only marks the layer's geometry as nullable.
                if (dataTypeFromDbField == 9) {
                    jOgcLayer.getJsonObject().put("l_geom_notnull", false);
                } else if (!fieldName.equals(jOgcLayer.getGeometryColumn())) {
                    JSONObject oField = new JSONObject();
                    // Only the first attribute column in table order reaches this block, because
                    // firstField is cleared at its end.
                    if (firstField) {
                        JSONObject oFdisplay = new JSONObject();
                        oFdisplay.put("name", fieldName);
                        oFdisplay.put("orderid", 1);
                        JSONArray dispArray = new JSONArray();
                        dispArray.put(oFdisplay);
                        jOgcLayer.getJsonObject().put("l_display_fields", dispArray);
                        JSONObject oFsort = new JSONObject();
                        oFsort.put("name", fieldName);
                        oFsort.put("order", "A");

                        // Codes 4, 5 and 6 come from DATE, TIME and DATETIME in
                        // getDataTypeFromDbField, so the sort is marked as a date sort.
                        // exportAllFeatures and getFeaturesForTable then wrap it in datetime().
                        if (dataTypeFromDbField == 4 || dataTypeFromDbField == 5 || dataTypeFromDbField == 6) {
                            oFsort.put("date", true);
                        } else {
                            oFsort.put("date", false);
                        }

                        oFdisplay.put("orderid", 1);
                        JSONArray sortArray = new JSONArray();
                        sortArray.put(oFsort);
                        jOgcLayer.getJsonObject().put("l_sort_fields", sortArray);
                        firstField = false;
                    }

                    // Each field gets its own random UUID, and getDistinctValues and
                    // JDistinctValueContainer use that UUID to identify it.
                    oField.put("vf_c_uuid", UUID.randomUUID().toString());
                    oField.put("vf_c_name", fieldName);
                    oField.put("vf_c_alias", fieldName);
                    oField.put("vf_c_data_type", dataTypeFromDbField);
                    // The post-increment hands out 1000, 1001, 1002 and so on, in the same order
                    // as the table's columns.
                    oField.put("vf_order_id", counter++);
                    oField.put("vf_c_not_null", JDataTypeHelper.getBoolFromInt(c.getInt(3)));
                    // table_info reports 0 for a non-key column and the 1-based key position
                    // otherwise. The converted flag makes primary key columns read-only (vf_edit
                    // false).
                    boolean pk = JDataTypeHelper.getBoolFromInt(c.getInt(5));
                    oField.put("vf_edit", !pk);
                    oField.put("vf_pk", pk);
                    oField.put("vf_pk", JDataTypeHelper.getBoolFromInt(c.getInt(5)));

                    // Date, time and datetime fields (codes 4, 5, 6) get vf_cit 3; every other
                    // type gets 1.
                    if (dataTypeFromDbField == 4 || dataTypeFromDbField == 5 || dataTypeFromDbField == 6) {
                        oField.put("vf_cit", 3);
                    } else {
                        oField.put("vf_cit", 1);
                    }

                    // The default pattern covers DATETIME and the other types. DATE keeps only the
                    // date part and TIME only the time part.
                    String format = "yyyy-MM-dd HH:mm:ss";
                    if (dataTypeFromDbField == 4) {
                        format = "yyyy-MM-dd";
                    } else if (dataTypeFromDbField == 5) {
                        format = "HH:mm:ss";
                    }
                    oField.put("vf_dateformat", format);
                    oField.put("vf_checked_v", "1");
                    oField.put("vf_unchecked_v", "0");
                    // Every field starts with an empty picklist, built from a Gson JsonArray
                    // placed inside the org.json object.
                    oField.put("vf_picklist", new JsonArray());
                    array.put(oField);
                }
            }
            c.close();

            // Replaces the "fields" key in full, so calling this twice does not append duplicate
            // fields.
            jOgcLayer.getJsonObject().put("fields", array);

            // Only layers from geometry_columns have a geometry column and the "indexed" key.
            // Plain tables skip this block, because getBoolean would throw on the missing key.
            if (!jOgcLayer.getGeometryColumn().isEmpty()) {
                //create spatial index if not exists
                if (!jOgcLayer.getJsonObject().getBoolean("indexed")) {
                    // Building the index here lets the SpatialIndex lookups in getFeaturesForTable
                    // work on tables that had no index.
                    createSpatialIndex(jOgcLayer.getLayerName(), jOgcLayer.getGeometryColumn());
                }
                // Removes the temporary flag that getLayerList added, so it is not kept in the
                // stored layer JSON.
                jOgcLayer.getJsonObject().remove("indexed");
            }
            //add default style
            JSONObject oStyleSet = new JSONObject();
            // The default style set gets a new UUID, and its one style is named "Default".
            oStyleSet.put("vs_styleset_uuid", UUID.randomUUID().toString());
            oStyleSet.put("vs_styleset_name", "Default");
            JSONArray styleArray = new JSONArray();
            // Each call chooses its own opaque random colour, e.g. argb(255, 12, 200, 87), so
            // layers added one after another are told apart on the map.
            Random r = new Random();
            // Builds the default style for the layer's geometry type through WorkspaceHelper with
            // the random colour. The remaining arguments are passed through as fixed values.
            styleArray.put(WorkspaceHelper.getStyle("Default",
                    jOgcLayer.getGeometryType(), null,
                    Color.argb(255, r.nextInt(256), r.nextInt(256), r.nextInt(256)), null, 1000, true, false));
            oStyleSet.put("styles", styleArray);
            jOgcLayer.getJsonObject().put("styleset", oStyleSet);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Calls the Spatialite function to build an R-tree index on the given table and geometry
     * column.
     */
    private void createSpatialIndex(String layername, String geometryname) {
        // The names are bound as parameters because the spatial function takes them as string
        // arguments.
        Cursor c = db.rawQuery("SELECT CreateSpatialIndex(?, ?)", new String[]{layername, geometryname});
        c.moveToNext();
        c.close();
    }

    /**
     * Checks a user filter by running it as a WHERE clause with LIMIT 1 against the layer. If
     * SQLite accepts it, the success result carries the cleaned-up query; otherwise it carries the
     * error message.
     */
    public JResult validateFilterQuery(JMapLayer jMapLayer, String qry) {
        // String.replace treats its first argument as plain text, not as a regular expression.
        qry = qry.replace("\\s+", " ");
        // Removes a double quote together with a space on either side first, then every remaining
        // double quote, so the query text reaches SQLite without double-quoted identifiers.
        qry = qry.replace("\" ", "").replace(" \"", "");
        qry = qry.replace("\"", "");

        try {
            // Preparing and running the query is the test; the result rows are never read.
            Cursor c = db.rawQuery("SELECT * FROM " + jMapLayer.getLayerName() + " WHERE " + qry + " LIMIT 1", null);
            c.close();
            return JResult.getSuccessString(qry);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Turns a geometry_columns type code into the geometry name the layer JSON uses. Codes 2 to 6
     * map to LineString up to MultiPolygon, and every other code, such as 1 or 1003, gives
     * "Point".
     */
    public static String getGeometryType(int typeId) {

        switch (typeId) {
            case 2:
                return "LineString";
            case 3:
                return "Polygon";
            case 4:
                return "MultiPoint";
            case 5:
                return "MultiLineString";
            case 6:
                return "MultiPolygon";
            default:
                return "Point";
        }
    }

    /**
     * Maps a declared SQLite column type to the app's numeric data type code. The match is exact
     * on the uppercased name, so "INTEGER" gives 2 while "INTEGER(11)" and "VARCHAR(255)" fall
     * through to 1.
     */
    public int getDataTypeFromDbField(String dbfield) {
        // Uppercasing again here lets callers other than addFieldsAndStyle pass the type in any
        // case.
        switch (dbfield.toUpperCase()) {
            case "BOOLEAN":
                return 7;
            case "TINYINT":
            case "UNSIGNED BIG INT":
            case "SMALLINT":
            case "MEDIUMINT":
            case "INTEGER":
            case "BIGINT":
            case "INT2":
            case "INT8":
            case "INT":
                return 2;
            case "FLOAT":
            case "DOUBLE":
            case "DOUBLE PRECISION":
            case "NUMERIC":
            case "DECIMAL":
            case "REAL":
                return 3;
            case "DATETIME":
                return 6;
            case "DATE":
                return 4;
            case "TIME":
                return 5;
            case "POINT":
            case "LINESTRING":
            case "POLYGON":
            case "MULTIPOINT":
            case "MULTILINESTRING":
            case "MULTIPOLYGON":
            case "GEOMETRYCOLLECTION":
                return 9;
            default:
                return 1;
        }
    }

    /**
     * Returns each distinct value of a field with how often it occurs, sorted. With a group field
     * the values are counted per pair of field value and group value. When a field value appears
     * under more than one group, the result is a conflict that also carries those duplicates. A
     * table with no rows gives an error, and so does any exception.
     */
    public JResult getDistinctValues(JMapLayer jMapLayer, JField jField, JField grpField) {
        try {

            // The group field's UUID becomes an empty string when no grouping is requested.
            JDistinctValueContainer jDistinctValueContainer = new JDistinctValueContainer(jMapLayer.getUuid(), jField.getUuid(), grpField != null ? grpField.getUuid() : "");
            List<JDistinctValue> uValues = new ArrayList<>();
            List<String> dValues = new ArrayList<>();
            List<String> dDuplicate = new ArrayList<>();
            HashMap<String, List<JDistinctValue>> dupValues = new HashMap<>();

            // Holds the field, or the field and the group field, so the same text serves as both
            // the SELECT list and the GROUP BY list.
            String fields = jField.getQuotedFieldName();
            if (grpField != null) {
                fields += ", " + grpField.getQuotedFieldName();
            }

            // Result columns: 0 is the row count of the field in the group, 1 the field value, and
            // 2 the group value when grouping. count() of a column skips NULLs, so a NULL value's
            // group reports 0.
            Cursor c = db.rawQuery("SELECT count(" + jField.getQuotedFieldName() + "), " + fields + " FROM " + jMapLayer.getLayerName() + " GROUP BY " + fields, null);
            // Row by row, each value or value/group pair becomes one JDistinctValue.
            while (c.moveToNext()) {
                String value = c.getString(1);
                if (grpField == null) {
                    uValues.add(new JDistinctValue(value, c.getInt(0)));
                } else {
                    uValues.add(new JDistinctValue(value, c.getString(2), c.getInt(0)));
                    // With grouping, a value seen before under another group goes into dDuplicate.
                    // Rows (A,x), (A,y) and (B,x) give dValues [A, B] and dDuplicate [A].
                    if (dValues.contains(value)) {
                        dDuplicate.add(value);
                    } else {
                        dValues.add(value);
                    }
                }
            }
            c.close();

            // An empty grouped result means the table has no rows.
            if (uValues.size() == 0) {
                return JResult.getError(JApplication.instance.getString(R.string.t_no_distinct_values_found));
            }

            // Numeric codes 2 and 3 are sorted by their parsed numeric value, so "9" comes before
            // "10". Other types sort as text, where "10" comes before "9".
            if (jField.getDataType() == 3 || jField.getDataType() == 2) {
                // Empty values sort first. A value that fails to parse is ordered below the other
                // value, so unparsable text drifts towards the front.
                Collections.sort(uValues, (Comparator<JDistinctValue>) (lhs, rhs) -> {
                    // Both values empty count as equal.
                    if (lhs.getValue().isEmpty() && rhs.getValue().isEmpty()) {
                        return 0;
                    } else if (lhs.getValue().isEmpty() && !rhs.getValue().isEmpty()) {
                        return -1;
                    } else if (!lhs.getValue().isEmpty() && rhs.getValue().isEmpty()) {
                        return 1;
                    } else {
                        // Each side is parsed separately, so a parse failure returns at once
                        // without parsing the other side.
                        double dLhs;
                        double dRhs;
                        try {
                            dLhs = Double.parseDouble(lhs.getValue());
                        } catch (Exception e) {
                            return -1;
                        }

                        try {
                            dRhs = Double.parseDouble(rhs.getValue());
                        } catch (Exception e) {
                            return 1;
                        }
                        return Double.compare(dLhs, dRhs);
                    }
                });
            } else {
                // Plain string order, which is case-sensitive and puts upper-case letters before
                // lower-case ones.
                Collections.sort(uValues, (Comparator<JDistinctValue>) (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()));
            }

            // Non-empty only when grouping found a value under more than one group. The duplicate
            // path then returns a conflict rather than a plain success.
            if (dDuplicate.size() != 0) {
                List<JDistinctValue> diff = new ArrayList<>();
                // Walks the sorted list, so each value's entries in dupValues and in diff keep the
                // sorted order. From the example above, A maps to [A/x, A/y] and diff is [A/x,
                // A/y].
                for (JDistinctValue jValue : uValues) {
                    String value = jValue.getValue();
                    if (dDuplicate.contains(value)) {
                        if (!dupValues.containsKey(value)) {
                            dupValues.put(value, new ArrayList<>());
                        }
                        dupValues.get(value).add(jValue);
                        diff.add(jValue);
                    }
                }

                // Both branches sort diff by its text value, so numeric fields are ordered as
                // strings here.
                if (jField.getDataType() == 3 || jField.getDataType() == 2) {
                    Collections.sort(diff, (Comparator<JDistinctValue>) (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue())
                    );
                } else {
                    Collections.sort(diff, (Comparator<JDistinctValue>) (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()));
                }
                // The conflict container gets the full list plus the duplicates grouped by value
                // and as a flat list.
                jDistinctValueContainer.setValues(uValues, dupValues, diff, jField, grpField);
                // A conflict result tells the caller that at least one value sits under more than
                // one group.
                return JResult.getConflictObject(jDistinctValueContainer);
            }
            // The simple form is used when there is no grouping or when no value repeats across
            // groups.
            jDistinctValueContainer.setValues(uValues, jField, grpField);
            return JResult.getSuccessObject(jDistinctValueContainer);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Sends an export to the CSV, GeoJSON or GML writer. The cursor must have rowid in column 0,
     * the geometry or a placeholder in column 1, and attributes from column 2. An unknown export
     * type gives error code -1, and any exception becomes an error result.
     */
    public static JResult getFeaturesForExport(Cursor c, JMapLayer oLayer, String outPutFilePath,
                                               String delimiter, ExportLayerWorker.ExportType exportType,
                                               ExportLayerWorker.GeometryExport gType, JStyle jFeatureStyle) {

        try {
            // The delimiter only matters for CSV; the GeoJSON and GML writers do not receive it.
            if (exportType == ExportLayerWorker.ExportType.CSV) {
                return getCSVFeaturesForExport(c, oLayer, outPutFilePath, delimiter, gType, jFeatureStyle);
            } else if (exportType == ExportLayerWorker.ExportType.GEOJSON) {
                return getGeoJSONFeaturesForExport(c, oLayer, outPutFilePath, jFeatureStyle);
            } else if (exportType == ExportLayerWorker.ExportType.GML) {
                return getGeoGmlFeaturesForExport(c, oLayer, outPutFilePath, jFeatureStyle);
            }
            // Reached only for an export type that none of the three branches handles.
            return JResult.getError(-1);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Streams every cursor row into a GML feature collection. The helper first writes features to
     * a temporary file, and createFinalDocument then builds the output with the feature count. The
     * cursor is consumed and closed here.
     */
    private static JResult getGeoGmlFeaturesForExport(Cursor c, JMapLayer oLayer, String outPutFilePath, JStyle jFeatureStyle) throws Exception {
        JGmlHelper helper = new JGmlHelper(oLayer);
        helper.startFeatureCollection(outPutFilePath);
        // Counts every row read, including rows that produce no element, so the reported total
        // equals the number of cursor rows.
        long inserted = 0L;

        // Each pass turns one row into at most one JVectorElement and appends it.
        while (c.moveToNext()) {

            inserted++;

            JVectorElement resultElement = null;
            // Column 0 is the rowid, which becomes the element id so features can be traced back
            // to their table row.
            long id = c.getLong(0);
            StringVariantMap meta = new StringVariantMap();

            // A layer with a geometry column has the geometry in column 1, so attributes start at
            // column 2. Without one, column 1 holds the attributes from the start.
            if (!oLayer.getGeometryColumn().isEmpty()) {
                // Every value is read through getString, so NULLs arrive as empty strings and all
                // attributes are stored as text variants.
                for (int column = 2; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }

                // Column 1 holds the AsEWKB result. It is read as text and then decoded from hex
                // into bytes for the reader.
                String wkb = getString(c, 1);
                // An empty geometry (NULL in the table) falls back to a pseudo point below, so the
                // row still carries its attributes.
                if (!wkb.isEmpty()) {
                    ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkb));
                    VectorElement[] elements =
                            JWkbReader.readWkb(is, jFeatureStyle, meta, false, null);
                    // When the reader returns several elements, each one is given the row id, but
                    // only the last survives in resultElement and is written. An empty array
                    // leaves resultElement null.
                    for (VectorElement vectorElement : elements) {
                        vectorElement.setId(id);
                        resultElement = new JVectorElement(vectorElement, oLayer);
                    }
                } else {
                    // The pseudo point takes the style's point style and only carries the id and
                    // attributes.
                    JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                    jPseudoPoint.setId(id);
                    jPseudoPoint.setMetaData(meta);
                    resultElement = new JVectorElement(jPseudoPoint, oLayer);
                }
            } else {
                // Layers without geometry have the placeholder in column 1, so all columns after
                // it are attributes.
                for (int column = 1; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }
                JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                jPseudoPoint.setId(id);
                jPseudoPoint.setMetaData(meta);
                resultElement = new JVectorElement(jPseudoPoint, oLayer);
            }

            // Rows whose geometry decoded into no elements are skipped here, although they were
            // already counted.
            if (resultElement != null) {
                helper.appendFeaturesToTempFile(resultElement);
            }
        }
        c.close();

        // The count object also supplies the timestamp written into the final document.
        FeatureQueryCount fCount = new FeatureQueryCount(inserted);
        // The GML helper gets the returned count as text plus the time; the GeoJSON helper below
        // receives the whole count object.
        helper.createFinalDocument(String.valueOf(fCount.getReturned()), fCount.getTime());
        return JResult.getSuccessObject(fCount);
    }

    /**
     * Same row decoding as the GML export, but each element is appended straight to the GeoJSON
     * output with the style, and the collection is closed with the count. The cursor is consumed
     * and closed here.
     */
    private static JResult getGeoJSONFeaturesForExport(Cursor c, JMapLayer jLayer, String outPutFilePath, JStyle jFeatureStyle) throws Exception {
        JGeoJSONHelper helper = new JGeoJSONHelper(jLayer);
        helper.startFeatureCollection(outPutFilePath);
        long inserted = 0L;

        while (c.moveToNext()) {

            inserted++;

            JVectorElement resultElement = null;
            long id = c.getLong(0);
            StringVariantMap meta = new StringVariantMap();

            // Same column layout rule: geometry in column 1 and attributes from 2, or attributes
            // from 1 when the layer has no geometry column.
            if (!jLayer.getGeometryColumn().isEmpty()) {
                for (int column = 2; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }

                String wkb = getString(c, 1);

                if (!wkb.isEmpty()) {
                    ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkb));
                    VectorElement[] elements =
                            JWkbReader.readWkb(is, jFeatureStyle, meta, false, null);
                    for (VectorElement vectorElement : elements) {
                        vectorElement.setId(id);
                        resultElement = new JVectorElement(vectorElement, jLayer);
                    }
                } else {
                    JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                    jPseudoPoint.setId(id);
                    jPseudoPoint.setMetaData(meta);
                    resultElement = new JVectorElement(jPseudoPoint, jLayer);
                }
            } else {
                for (int column = 1; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }
                JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                jPseudoPoint.setId(id);
                jPseudoPoint.setMetaData(meta);
                resultElement = new JVectorElement(jPseudoPoint, jLayer);
            }

            if (resultElement != null) {
                // The empty string is passed as the last argument on every feature.
                helper.appendFeaturesToFile(resultElement, jFeatureStyle, "");
            }
        }
        c.close();

        // inserted counts cursor rows, not appended features.
        FeatureQueryCount fCount = new FeatureQueryCount(inserted);
        helper.createFinalDocument(fCount);
        return JResult.getSuccessObject(fCount);
    }

    /**
     * Same row decoding as the other exports, written as CSV. Only the first character of the
     * delimiter is used, so "; " behaves like ";", and an empty delimiter throws before any file
     * is started.
     */
    private static JResult getCSVFeaturesForExport(Cursor c, JMapLayer jLayer, String outPutFilePath, String delimiter, ExportLayerWorker.GeometryExport gType, JStyle jFeatureStyle) throws Exception {
        JCsvHelper helper = new JCsvHelper(jLayer);
        // The geometry export mode is passed to the CSV writer, which decides how the geometry is
        // written.
        helper.startFeatureCollection(outPutFilePath, delimiter.toCharArray()[0], gType);
        long inserted = 0L;

        while (c.moveToNext()) {
            // Counted before decoding, so rows with undecodable geometry still add to the total.
            inserted++;

            JVectorElement resultElement = null;
            long id = c.getLong(0);
            StringVariantMap meta = new StringVariantMap();

            if (!jLayer.getGeometryColumn().isEmpty()) {
                for (int column = 2; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }

                String wkb = getString(c, 1);

                if (!wkb.isEmpty()) {
                    ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkb));
                    VectorElement[] elements =
                            JWkbReader.readWkb(is, jFeatureStyle, meta, false, null);
                    for (VectorElement vectorElement : elements) {
                        vectorElement.setId(id);
                        resultElement = new JVectorElement(vectorElement, jLayer);
                    }
                } else {
                    JPseudoPoint jPseudoPoint =
                            new JPseudoPoint(jFeatureStyle.getPointStyle());
                    jPseudoPoint.setId(id);
                    jPseudoPoint.setMetaData(meta);
                    resultElement = new JVectorElement(jPseudoPoint, jLayer);
                }
            } else {
                for (int column = 1; column < c.getColumnCount(); column++) {
                    meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                }

                JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                jPseudoPoint.setId(id);
                jPseudoPoint.setMetaData(meta);
                resultElement = new JVectorElement(jPseudoPoint, jLayer);
            }

            if (resultElement != null) {
                // Unlike the GeoJSON path, the CSV writer takes only the element.
                helper.appendFeaturesToFile(resultElement);
            }
        }
        c.close();
        // Must run after the cursor is drained so the writer can finish the file.
        helper.createFinalDocument();

        // The count object is built only after the file is finished.
        return JResult.getSuccessObject(new FeatureQueryCount(inserted));
    }

    /**
     * Builds one query for all matching rows of a layer, in the same column layout the exporters
     * expect, and passes the open cursor to getFeaturesForExport. Geometry is converted to 3857 in
     * the query, and rows follow the layer's sort field. filter is a raw SQL condition, and null
     * means no WHERE clause.
     */
    public JResult exportAllFeatures(JMapLayer oLayer, String outPutFilePath, String filter,
                                     String delimiter, ExportLayerWorker.ExportType exportType,
                                     ExportLayerWorker.GeometryExport gType) {
        try {
            // The layer's stored SRID decides whether a coordinate transformation is needed.
            int epsg = oLayer.getEpsg();

            String geomColumn = oLayer.getGeometryColumn();
            String transAfter = "";
            String transBefore = "";

            // When the layer has a geometry type and is not in 3857, the geometry is wrapped in a
            // transform. For srid 4326 and column "geom", the select becomes
            // AsEWKB(ST_TRANSFORM(geom, 3857)).
            if (!oLayer.getGeometryType().isEmpty() && epsg != 3857) {
                transBefore = "ST_TRANSFORM(";
                transAfter = ", " + epsg + ")";
                geomColumn = transBefore + oLayer.getGeometryColumn() + ", 3857)";
            }

            StringBuilder qry = new StringBuilder();
            // rowid is always column 0, which the export decoders read as the feature id.
            qry.append("SELECT rowid,");

            // The placeholder keeps attributes at a fixed position, but the decoders only use
            // column 1 as geometry when the layer has a geometry column.
            if (!geomColumn.isEmpty()) {
                qry.append("AsEWKB(").append(geomColumn).append(")");
            } else {
                qry.append("'' as placeholdergeom");
            }

            // Fields are appended in the layer's field order, which becomes the column order of
            // the exported attributes.
            for (JField f : oLayer.getFieldList()) {
                // Code 8 fields are not table columns; their getVfQuery expression is selected and
                // concatenated with an empty string so the result is text, named after the field.
                if (f.getDataType() != 8) {
                    // Extra geometry-typed fields are exported as EWKT text under their plain name
                    // rather than as binary.
                    if (f.getDataType() == 9) {
                        qry.append(", AsEWKT(").append(f.getQuotedFieldName()).append(")").append(" AS ").append(f.getFieldName());
                    } else {
                        qry.append(", " + f.getQuotedFieldName());
                    }
                } else {
                    // The expression's alias is the quoted field name, so the attribute keeps the
                    // field's name in the output.
                    qry.append(", " + f.getVfQuery() + "||'' AS " + f.getQuotedFieldName());
                }
            }

            // The layer name is appended without quoting, so it must be a valid bare SQL
            // identifier.
            qry.append(" FROM " + oLayer.getLayerName());
            // A null filter exports the whole table; any non-null text is used as the WHERE
            // condition unchanged.
            if (filter != null) {
                qry.append(" WHERE " + filter);
            }

            // The sort field must be set on the layer, because its name is always written into
            // ORDER BY.
            JSortField jSortField = oLayer.getSortField();
            qry.append(" ORDER BY");
            // Date sorts go through datetime() so stored date strings order by time; other sorts
            // use the quoted column directly.
            if (jSortField.isDate()) {
                qry.append(" datetime(\"" + jSortField.getSortField() + "\")");
            } else {
                qry.append(" \"" + jSortField.getSortField() + "\"");
            }
            // Any sort order starting with "A" is ascending; anything else, including an empty
            // string, is descending.
            qry.append(jSortField.getSortOrder().startsWith("A") ? " ASC" : " DESC");
            // The flash style from the map settings is used to build the decoded elements.
            JStyle jFeatureStyle = JMapSettings.getInstance().getFlashStyle();
            // The cursor is handed on without being closed; the chosen export writer closes it
            // after reading.
            Cursor c = db.rawQuery(qry.toString(), null);
            // Exceptions from the writers are caught inside getFeaturesForExport, so this try only
            // covers building the query.
            return getFeaturesForExport(c, oLayer, outPutFilePath, delimiter, exportType, gType, jFeatureStyle);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Loads one page of features for the attribute table. The columns are the same as in
     * exportAllFeatures. The filter is either the table search query alone, or the map extent and
     * the layer, table and relation filters joined with AND; a field filter is added in both
     * cases. The page is 1-based, and one row past the page size is fetched. The row count is
     * stored on the table config and the decoded elements are returned.
     */
    public JResult getFeaturesForTable(JTableConfig jTableConfig, int page) {
        try {
            JMapLayer jLayer = jTableConfig.getjMapLayer();
            int epsg = jLayer.getEpsg();

            String geomColumn = jLayer.getGeometryColumn();
            String transAfter = "";
            String transBefore = "";

            // transBefore and transAfter are kept for the map-extent filter below, which needs the
            // reverse transformation from 3857 into the layer's SRID.
            if (!jLayer.getGeometryType().isEmpty() && epsg != 3857) {
                transBefore = "ST_TRANSFORM(";
                transAfter = ", " + epsg + ")";
                geomColumn = transBefore + jLayer.getGeometryColumn() + ", 3857)";
            }

            List<JVectorElement> jVectorElementList = new ArrayList<>();

            StringBuilder qry = new StringBuilder();
            qry.append("SELECT rowid,");
            if (!geomColumn.isEmpty()) {
                qry.append("AsEWKB(").append(geomColumn).append(")");
            } else {
                qry.append("'' as placeholdergeom");
            }

            for (JField f : jLayer.getFieldList()) {
                if (f.getDataType() != 8) {
                    if (f.getDataType() == 9) {
                        qry.append(", AsEWKT(").append(f.getQuotedFieldName()).append(")").append(" AS ").append(f.getFieldName());
                    } else {
                        qry.append(", " + f.getQuotedFieldName());
                    }
                } else {
                    qry.append(", " + f.getVfQuery() + "||'' AS " + f.getQuotedFieldName());
                }
            }

            qry.append(" FROM " + jLayer.getLayerName());

            // The WHERE clause is built apart from the SELECT so each condition can be joined with
            // AND only when one is already there.
            StringBuilder whereClause = new StringBuilder();
            // An active search replaces the extent, ECQL, table and relation filters completely;
            // only the field filter below still applies.
            if (jTableConfig.isSearch()) {
                whereClause.append(jTableConfig.getSearchQuery());
            } else {
                // The extent filter needs both the setting and a geometry column, because it looks
                // the layer up in the SpatialIndex virtual table.
                if (JMapSettings.getInstance().useMapExtent()
                        && !jLayer.getGeometryColumn().isEmpty()) {
                    MapPos g_max = jTableConfig.getMapBounds().getMax();
                    MapPos g_min = jTableConfig.getMapBounds().getMin();

                    // Matches rows by ROWID against the R-tree lookup, which needs the spatial
                    // index that addFieldsAndStyle or createTable builds.
                    whereClause.append(" ROWID IN (SELECT ROWID FROM SpatialIndex WHERE");
                    whereClause.append(" f_table_name = '" + jLayer.getLayerName() + "' AND f_geometry_column = '" + jLayer.getGeometryColumn());
                    // The map bounds are in 3857. For a layer in 4326 the frame becomes
                    // ST_TRANSFORM( BuildMBR(minx,miny,maxx,maxy, 3857), 4326), so it is compared
                    // in the layer's own SRID.
                    whereClause.append("' AND search_frame = " + transBefore + " BuildMBR(");
                    whereClause.append(g_min.getX() + "," + g_min.getY() + ",");
                    whereClause.append(g_max.getX() + "," + g_max.getY() + ", 3857)");
                    whereClause.append(transAfter + ")");
                }

                // Each active filter is wrapped in parentheses, so an OR inside one filter cannot
                // spill over into the AND chain.
                if (jLayer.getEcqlFilter().useFilter()) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }

                    String ecqlQry = jLayer.getEcqlFilter().getCurrentQuery();
                    whereClause.append("(" + ecqlQry + ")");
                }

                if (jLayer.getTableFilter().useFilter()) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    String tableQry = jLayer.getTableFilter().getCurrentQuery();
                    whereClause.append("(" + tableQry + ")");
                }

                if (jTableConfig.useRelationFilter()) {
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    String tableQry = jTableConfig.getRelationQuery();
                    whereClause.append("(" + tableQry + ")");
                }
            }

            // The field filter sits outside the search branch, so it narrows both search results
            // and the filtered list.
            if (jTableConfig.hasFieldFilter()) {
                if (whereClause.length() > 0) {
                    whereClause.append(" AND ");
                }
                String fQry = jTableConfig.getFieldFilter();
                whereClause.append("(" + fQry + ")");
            }

            // An empty builder means no filter at all, and then no WHERE keyword is added.
            if (whereClause.length() > 0) {
                qry.append(" WHERE " + whereClause.toString());
            }

            JSortField jSortField = jLayer.getSortField();
            qry.append(" ORDER BY");
            if (jSortField.isDate()) {
                qry.append(" datetime(\"" + jSortField.getSortField() + "\")");
            } else {
                qry.append(" \"" + jSortField.getSortField() + "\"");
            }
            qry.append(jSortField.getSortOrder().startsWith("A") ? " ASC" : " DESC");

            // Page size from the map settings; it also sets the offset of each page.
            int limit = JMapSettings.getInstance().getElementListSize();
            // Fetching one extra row shows whether another page exists. With a page size of 50, a
            // full page with more behind it returns 51 rows.
            qry.append(" LIMIT " + (limit + 1));
            // The offset is computed from the 1-based page: page 3 with size 50 skips 100 rows,
            // and page 1 skips none.
            qry.append(" OFFSET " + (page - 1) * limit);
            JStyle jFeatureStyle = JMapSettings.getInstance().getFlashStyle();
            Cursor c = db.rawQuery(qry.toString(), null);
            long counter = 0;
            // Row decoding matches the exporters, except that every element from a multi-element
            // geometry is added to the list, not just the last.
            while (c.moveToNext()) {
                counter++;
                long id = c.getLong(0);
                StringVariantMap meta = new StringVariantMap();

                // Attributes start at column 2 when column 1 is the geometry, and at column 1
                // otherwise.
                if (!jLayer.getGeometryColumn().isEmpty()) {
                    for (int column = 2; column < c.getColumnCount(); column++) {
                        meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                    }

                    String wkb = getString(c, 1);
                    if (!wkb.isEmpty()) {
                        ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkb));
                        VectorElement[] elements = JWkbReader.readWkb(is, jFeatureStyle, meta, false, null);
                        // Every element the reader returns gets the same row id, so one row can
                        // yield several list entries.
                        for (VectorElement vectorElement : elements) {
                            vectorElement.setId(id);
                            jVectorElementList.add(new JVectorElement(vectorElement, jLayer));
                        }
                    } else {
                        JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                        jPseudoPoint.setId(id);
                        jPseudoPoint.setMetaData(meta);
                        jVectorElementList.add(new JVectorElement(jPseudoPoint, jLayer));
                    }
                } else {
                    for (int column = 1; column < c.getColumnCount(); column++) {
                        meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                    }
                    JPseudoPoint jPseudoPoint = new JPseudoPoint(jFeatureStyle.getPointStyle());
                    jPseudoPoint.setId(id);
                    jPseudoPoint.setMetaData(meta);
                    jVectorElementList.add(new JVectorElement(jPseudoPoint, jLayer));
                }
            }
            c.close();
            // The counter counts cursor rows, including the extra look-ahead row, not list
            // elements.
            jTableConfig.setFeatureQueryCount(new FeatureQueryCount(counter));
            return JResult.getSuccessObject(jVectorElementList);
        } catch (Exception e) {
            return JResult.getError(e);
        }
    }

    /**
     * Returns the number of rows in the layer's table, narrowed by an optional raw SQL condition;
     * null counts the whole table.
     */
    public JResult getFeatureCount(JMapLayer jLayer, String filter) {
        try {
            String qry = "SELECT count(*) FROM " + jLayer.getLayerName();
            if (filter != null) {
                qry += " WHERE " + filter;
            }

            Cursor c = db.rawQuery(qry, null);
            long count = 0;
            // count(*) returns exactly one row, so the loop just keeps its single value.
            while (c.moveToNext()) {
                count = c.getLong(0);
            }
            c.close();
            return JResult.getSuccessObject(count);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the first row that matches the given WHERE condition as one element with its
     * attributes. It returns an error when nothing matches or the query fails.
     */
    public JResult getSingleFeatureFromSearch(JMapLayer jMapLayer, String errr) {

        try {
            String transBefore = "";
            StringBuilder qry = new StringBuilder();

            // The select list depends on whether the layer has geometry. Geometry puts AsEWKB in
            // column 1 and attributes from 2; without it, attributes start at column 1.
            qry.append("SELECT rowid");

            // Unlike the table and export queries, here the presence of a geometry column, not of
            // a geometry type, decides the transform.
            if (!jMapLayer.getGeometryColumn().isEmpty()) {
                String geomColumn = jMapLayer.getGeometryColumn();
                String selectFunction = geomColumn;
                // Any SRID other than 3857 is converted in the query, so the decoded element is
                // already in map coordinates.
                if (jMapLayer.getEpsg() != 3857) {
                    transBefore = "ST_TRANSFORM(";
                    geomColumn = transBefore + jMapLayer.getGeometryColumn() + ", 3857)";
                    selectFunction = geomColumn;
                }

                // No placeholder column is added when there is no geometry, which is why attribute
                // reading below starts at column 1 in that case.
                qry.append(", AsEWKB(").append(selectFunction).append(")");
            }

            // Code 8 fields are read through their getVfQuery expression as text; geometry-typed
            // fields are selected as they are, not as EWKT.
            for (JField f : jMapLayer.getFieldList()) {
                if (f.getDataType() != 8) {
                    qry.append(", " + f.getQuotedFieldName());
                } else {
                    qry.append(", " + f.getVfQuery() + "||'' AS " + f.getQuotedFieldName());
                }
            }
            // The condition text is inserted as is, and LIMIT 1 caps the result at one feature.
            qry.append(" FROM " + jMapLayer.getLayerName())
                    .append(" WHERE " + errr)
                    .append(" LIMIT 1");

            // The loop returns on its first row, so at most one row is ever read.
            Cursor c = db.rawQuery(qry.toString(), null);
            while (c.moveToNext()) {
                long id = c.getLong(0);
                StringVariantMap meta = new StringVariantMap();

                if (!jMapLayer.getGeometryColumn().isEmpty()) {
                    //add fieldvalues
                    for (int column = 2; column < c.getColumnCount(); column++) {
                        meta.set(c.getColumnName(column), new Variant(getString(c, column)));
                    }

                    String wkb = getString(c, 1);
                    // A NULL geometry gives a pseudo point with the flash point style, so the
                    // row's attributes can still be shown.
                    if (wkb.isEmpty()) {
                        JStyle featureStyle = JMapSettings.getInstance().getFlashStyle();
                        JPseudoPoint jPseudoPoint = new JPseudoPoint(featureStyle.getPointStyle());
                        jPseudoPoint.setId(id);
                        jPseudoPoint.setMetaData(meta);
                        return JResult.getSuccessObject(new JVectorElement(jPseudoPoint, jMapLayer));
                    } else {
                        ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkb));
                        VectorElement[] elements = JWkbReader.readWkb(is,
                                JMapSettings.getInstance().getFlashStyle(), meta, false, null);
                        // Only the first decoded element is kept and gets the row id, even when
                        // the geometry decodes into several parts.
                        if (elements.length > 0) {
                            elements[0].setId(id);
                        }
                        return JResult.getSuccessObject(new JVectorElement(elements[0], jMapLayer));
                    }
                } else {
                    // Without a geometry column, attributes are read with c.getString directly, so
                    // NULL values are not replaced by empty strings here.
                    for (int column = 1; column < c.getColumnCount(); column++) {
                        meta.set(c.getColumnName(column), new Variant(c.getString(column)));
                    }
                    JPseudoPoint jPseudoPoint = new JPseudoPoint(JMapSettings.getInstance().getFlashStyle().getPointStyle());
                    jPseudoPoint.setId(id);
                    jPseudoPoint.setMetaData(meta);
                    return JResult.getSuccessObject(new JVectorElement(jPseudoPoint, jMapLayer));
                }
            }
            c.close();
            return JResult.getError(JApplication.instance.getString(R.string.t_no_features_found));
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Reads a column as text and returns an empty string instead of null. The decoding code relies
     * on this to test geometry and attributes with isEmpty.
     */
    public static String getString(Cursor c, int column) {
        return c.getString(column) != null ? c.getString(column) : "";
    }

    /**
     * Deletes the element's row by ROWID from its layer's table. When no row matches the id, it
     * returns an error result.
     */
    public JResult deleteFeature(JVectorElement jVectorElement) {
        // The element id is the rowid read from column 0 by the query methods, so only elements
        // loaded through them point at the right row.
        int deletedRows = db.delete(jVectorElement.getJMapLayer().getLayerName(), "ROWID = " + jVectorElement.getId(), null);

        // Zero deleted rows means the id no longer exists in the table.
        if (deletedRows == 0) {
            return JResult.getError("ERROR on delete feature");
        } else {
            return JResult.getSuccessObject(null);
        }
    }

    /**
     * New elements are inserted and existing ones updated by ROWID.
     */
    public JResult saveFeature(JEditElement jEditElement) {
        if (jEditElement.isNew()) {
            return insertVectorElement(jEditElement);
        } else {
            return updateVectorElement(jEditElement);
        }
    }

    /**
     * Doubles single quotes so a value can sit inside a SQL string literal: it's becomes it''s.
     */
    private String escape(String str) {
        return str.replace("'", "''");
    }

    /**
     * Builds one INSERT from the element's attribute map. It writes only non-code-8 fields that
     * are visible, present in the map and non-empty, each formatted by singleQuoteValue for its
     * data type. Geometry is not written, and unlisted columns keep their defaults.
     */
    private JResult insertVectorElement(JEditElement jEditElement) {
        try {
            JMapLayer jMapLayer = jEditElement.getMapLayer();
            StringVariantMap meta = jEditElement.getMap();
            StringBuilder fields = new StringBuilder("INSERT INTO " + jMapLayer.getLayerName() + "(");
            StringBuilder values = new StringBuilder(" VALUES(");
            String separator = " ";

            // The field list decides both which columns appear and in what order.
            for (JField field : jMapLayer.getFieldList()) {
                if (field.getDataType() != 8) {
                    // Invisible fields and fields missing from the map are left out, so their
                    // columns take the table default.
                    if (field.isVisible() && meta.has_key(field.getFieldName())) {
                        // A null string variant is treated as empty, and so is skipped by the
                        // check below.
                        String value = meta.get(field.getFieldName()).getString() != null ? meta.get(field.getFieldName()).getString() : "";
                        // Empty values are not inserted at all, so the column gets its default
                        // (for example NULL), not an empty string.
                        if (!value.isEmpty()) {
                            fields.append(separator);
                            values.append(separator);
                            // The separator turns into a comma after the first written column, so
                            // the lists read " a, b" with no leading comma.
                            separator = ", ";
                            fields.append(field.getFieldName());
                            values.append(JAbstractVectorDatasource.singleQuoteValue(escape(value), field.getDataType()));
                        }
                    }
                }
            }
            fields.append(")");
            values.append(")");
            fields.append(values);
            // Runs the statement directly; a constraint failure, such as a NOT NULL column left
            // out, becomes an error result.
            db.execSQL(fields.toString());
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Builds one UPDATE for the element's row. It sets every editable, visible, non-code-8 field
     * present in the map, matched by ROWID, and formats each value with singleQuoteValue for its
     * data type.
     */
    private JResult updateVectorElement(JEditElement jEditElement) {
        try {
            JMapLayer jMapLayer = jEditElement.getMapLayer();
            StringVariantMap meta = jEditElement.getMap();

            StringBuilder fields = new StringBuilder();
            String separator = " ";
            fields.append("UPDATE " + jMapLayer.getLayerName() + " SET ");
            for (JField field : jMapLayer.getFieldList()) {
                // Unlike insert, empty values are written here too, so clearing a field in the
                // editor does reach the table.
                if (field.getDataType() != 8 && field.isEditable() && field.isVisible() && meta.has_key(field.getFieldName())) {
                    fields.append(separator);
                    separator = ", ";
                    // Column names are double-quoted and values pass through escape before being
                    // formatted for their data type.
                    fields.append("\"" + field.getFieldName() + "\" = " + JAbstractVectorDatasource.singleQuoteValue(escape(meta.get(field.getFieldName()).getString()), field.getDataType()));
                }
            }

            // The element id is the table rowid from the query methods; an id that matches no row
            // updates nothing and still returns success.
            fields.append(" WHERE ROWID = " + jEditElement.getId());

            db.execSQL(fields.toString());
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Lists the coordinate systems in spatial_ref_sys with an SRID above 1000, ordered by SRID, as
     * spinner items labelled with their reference name. The default item is 3857 when present, and
     * otherwise the first row, so the query must return at least one row.
     */
    public Pair<JSpinnerItem<String>, List<JSpinnerItem<String>>> getSRSList() {
        List<JSpinnerItem<String>> jItems = new ArrayList<>();
        JSpinnerItem<String> defaultItem = null;
        // Passes "srid, ref_sys_name" as one column entry; it is placed into the SELECT list as
        // written, giving two columns.
        Cursor c = db.query("spatial_ref_sys", new String[]{"srid, ref_sys_name"}, "srid > 1000", null, null, null, "SRID ASC");
        while (c.moveToNext()) {
            String key = getString(c, 0);
            JSpinnerItem<String> item = new JSpinnerItem<>(getString(c, 1), key);
            // The SRID is compared as text, so only the exact string "3857" is chosen as the
            // default.
            if (key.equals("3857")) {
                defaultItem = item;
            }
            jItems.add(item);
        }

        // Falls back to the lowest SRID above 1000 when 3857 is not in the table.
        if (defaultItem == null) {
            defaultItem = jItems.get(0);
        }

        return new Pair<>(defaultItem, jItems);
    }

    /**
     * Reports whether a table of this name is registered in geometry_columns or exists in
     * sqlite_master. Any error is logged and read as not existing.
     */
    public boolean isTableExisting(String table) {
        try {
            // Checks the Spatialite registration first, so a geometry table is found even before
            // the sqlite_master check runs.
            Cursor c = db.rawQuery("SELECT count(f_table_name) as count from geometry_columns " +
                    "where f_table_name = ?", new String[]{table}, null);

            while (c.moveToNext()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    return true;
                }
            }
            c.close();

            // The second check catches plain tables that have no geometry registration.
            c = db.rawQuery("SELECT count(name) as count FROM sqlite_master WHERE type='table' " +
                    "AND name = ? ", new String[]{table});

            while (c.moveToNext()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    return true;
                }
            }
            c.close();

        } catch (Exception e) {
            // On error the method falls through and returns false, which createTable takes as
            // "nothing to drop".
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Makes a table name from a layer name by replacing colons and spaces with underscores and
     * lowercasing it: "Topp:Road Lines" becomes "topp_road_lines". Spaces are replaced before
     * trim, so leading and trailing spaces end up as underscores.
     */
    public static String getValidLayerName(String layerName) {
        // This same normalisation is used in insertFeatureFromWfs and in createTable(JMapLayer),
        // so rows go into the table that was created.
        return layerName.replace(":", "_").replace(" ", "_").trim().toLowerCase();
    }

    /**
     * Inserts one feature from a WFS source into the table made by createTable(JMapLayer). The
     * geometry comes first, as WKT in 3857, followed by every visible, non-empty attribute in the
     * map. Names are double-quoted and values are escaped and formatted for their data type.
     */
    public JResult insertFeatureFromWfs(JMapLayer jMapLayer, StringVariantMap meta, String geom) {
        try {
            // The name is normalised with getValidLayerName, matching the table that
            // createTable(JMapLayer) built for this layer.
            StringBuilder fields = new StringBuilder("INSERT INTO " + getValidLayerName(jMapLayer.getLayerName()) + "(");
            StringBuilder values = new StringBuilder(" VALUES(");
            String separator = " ";

            // When present, the geometry is always the first column, so the separator is already a
            // comma when the attributes start.
            if (!jMapLayer.getGeometryColumn().isEmpty()) {
                fields.append(UserDbHelper.doubleQuote(jMapLayer.getGeometryColumn()));
                // The WKT is escaped and parsed with SRID 3857, the SRID createTable(JMapLayer)
                // gives the geometry column.
                values.append("GeomFromText('");
                values.append(escape(geom));
                values.append("',3857)");
                separator = ", ";
            }

            for (JField field : jMapLayer.getFieldList()) {
                // Unlike insertVectorElement, fields of code 8 are not skipped here.
                if (field.isVisible() && meta.has_key(field.getFieldName())) {
                    String value = meta.get(field.getFieldName()).getString() != null ? meta.get(field.getFieldName()).getString() : "";
                    if (!value.isEmpty()) {
                        fields.append(separator);
                        values.append(separator);
                        fields.append(UserDbHelper.doubleQuote(field.getFieldName()));
                        // JSpatialiteDatasource formats the value for its data type after quotes
                        // are escaped.
                        values.append(JSpatialiteDatasource.singleQuoteValue(escape(value), field.getDataType()));
                        separator = ", ";
                    }
                }
            }
            fields.append(")");
            values.append(")");
            fields.append(values);
            db.execSQL(fields.toString());
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds a table for a layer under its normalised name. Any existing table is dropped first,
     * outside the transaction. Then, inside one transaction, it creates the table with an
     * autoincrement _id and the layer's fields, and adds a 3857 XY geometry column and its spatial
     * index when the layer has geometry. A failure rolls back the transaction and returns the
     * error.
     */
    public JResult createTable(JMapLayer jMapLayer) {
        boolean transactionStarted = false;
        try {
            String tName = getValidLayerName(jMapLayer.getLayerName());

            // An existing table is dropped through DropGeoTable, so its geometry_columns entry and
            // spatial index go with it.
            if (isTableExisting(tName)) {
                // Stepping the cursor makes the DropGeoTable function run.
                Cursor c = db.rawQuery("SELECT DropGeoTable(?)", new String[]{tName});
                c.moveToNext();
                c.close();
            }

            // Also removes a plain table that DropGeoTable did not handle; IF EXISTS makes this a
            // no-op when it is already gone.
            Cursor c = db.rawQuery("DROP TABLE IF EXISTS " + tName, null);
            c.moveToNext();
            c.close();

            // The drops happen before this line and are not undone if creation fails later, so a
            // failure leaves the old table deleted.
            db.beginTransactionNonExclusive();
            transactionStarted = true;
            // _id is an autoincrement key, so the table always has a key even when the layer has
            // no fields.
            StringBuilder q = new StringBuilder("CREATE TABLE " + tName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ");
            for (JField field : jMapLayer.getFieldList()) {
                q.append(",");
                q.append("\"" + field.getFieldName() + "\" ");
                // Column types come from the layer's data type codes through JField; no NOT NULL
                // constraints are added here.
                q.append(JField.getSqlDatatypeFromWfs(field.getDataType()));
            }
            q.append(")");

            db.execSQL(q.toString());

            if (!jMapLayer.getGeometryColumn().isEmpty()) {
                String qry;
                // The last AddGeometryColumn argument is the not-null flag: 1 when the layer
                // requires geometry, 0 otherwise.
                if (jMapLayer.geometryNotNull()) {
                    qry = "SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 1);";
                } else {
                    qry = "SELECT AddGeometryColumn(?, ?, 3857, ?, 'XY', 0);";
                }
                // The geometry column is added by Spatialite rather than in CREATE TABLE, so that
                // it is registered in geometry_columns with SRID 3857.
                c = db.rawQuery(qry, new String[]{tName, jMapLayer.getGeometryColumn(), jMapLayer.getGeometryType()});
                c.moveToNext();
                c.close();

                // The index is needed for the SpatialIndex extent lookup in getFeaturesForTable.
                c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{tName, jMapLayer.getGeometryColumn()});
                c.moveToNext();
                c.close();
            }

            // The flag is cleared before endTransaction, so an exception from ending does not lead
            // the catch block to end the transaction a second time.
            db.setTransactionSuccessful();
            transactionStarted = false;
            db.endTransaction();
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            // Only a transaction this method started is ended here, which rolls back everything
            // done since beginTransactionNonExclusive.
            if (transactionStarted) {
                db.endTransaction();
            }
            return JResult.getError(e);
        }
    }

    /**
     * Creates a new table from field definitions and refuses to replace an existing one. Each JSON
     * object supplies vf_c_name, vf_c_data_type and vf_c_not_null. Unless the type is
     * "NoGeometry", a geometry column named "geom" is added in the given EPSG with a spatial
     * index, all in one transaction.
     */
    public JResult createTable(String tName, String gType, String epsg,
                               List<JSONObject> layerFields, boolean geometryCanBeNull) {
        boolean transactionStarted = false;
        try {
            // Both existence checks run before the transaction starts, so a name clash returns an
            // error without touching the database.
            Cursor c = db.rawQuery("SELECT count(f_table_name) as count from geometry_columns " +
                    "where f_table_name = ?", new String[]{tName}, null);

            while (c.moveToNext()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    return JResult.getError(JApplication.instance.getString(R.string.t_table_existing, tName));
                }
            }
            c.close();

            // This check also catches plain tables with the same name, not just registered
            // geometry tables.
            c = db.rawQuery("SELECT count(name) FROM sqlite_master WHERE type='table' AND name = ?", new String[]{tName});

            while (c.moveToNext()) {
                if (c.getInt(0) == 1) {
                    c.close();
                    return JResult.getError(JApplication.instance.getString(R.string.t_table_existing, tName));
                }
            }
            c.close();

            // From here on, a failure rolls back both the table and any geometry column that was
            // already added.
            db.beginTransactionNonExclusive();
            transactionStarted = true;
            StringBuilder q = new StringBuilder("CREATE TABLE " + tName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT ");
            for (JSONObject object : layerFields) {
                q.append(",");
                // Field names are written without quotes, so each must be a valid bare SQL
                // identifier.
                q.append(object.getString("vf_c_name") + " ");
                q.append(JField.getSqlDatatypeFromWfs(object.getInt("vf_c_data_type")));
                // vf_c_not_null is required on every field object; getBoolean throws when it is
                // missing and the creation is rolled back.
                if (object.getBoolean("vf_c_not_null")) {
                    q.append(" NOT NULL ");
                }
            }
            q.append(")");

            db.execSQL(q.toString());

            // "NoGeometry" is the one value that skips the geometry column; any other text is
            // passed to AddGeometryColumn as the geometry type.
            if (!gType.equals("NoGeometry")) {
                String qry;
                // The not-null flag is the inverse of geometryCanBeNull: 0 allows NULL geometry,
                // and 1 requires it.
                if (geometryCanBeNull) {
                    qry = "SELECT AddGeometryColumn(?, ?, " + epsg + ", ?, 'XY', 0);";
                } else {
                    qry = "SELECT AddGeometryColumn(?, ?, " + epsg + ", ?, 'XY', 1);";
                }

                // The geometry column name is fixed to "geom" for tables created this way.
                c = db.rawQuery(qry, new String[]{tName, "geom", gType});
                c.moveToNext();
                c.close();

                c = db.rawQuery("SELECT CreateSpatialIndex(?, ?);", new String[]{tName, "geom"});
                c.moveToNext();
                c.close();
            }

            db.setTransactionSuccessful();
            transactionStarted = false;
            db.endTransaction();
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            // Rolls back only when the transaction was opened and not yet ended by the success
            // path.
            if (transactionStarted) {
                db.endTransaction();
            }
            return JResult.getError(e.getLocalizedMessage());
        }
    }
}
