/*
 * Reads, draws and edits the features of a layer stored in a SpatiaLite table, as a vector
 * datasource for the Carto map SDK. initDatabase opens the database file through a shared helper.
 * readMetaData works out the geometry expression and the column lists, and every query below is
 * built from those fields, so both must run first. loadElements runs one spatial-index query per
 * visible style over the current view. getMetaData fetches one row with all fields, and
 * saveFeature sends edits to an insert or an update. Geometry is read as EWKB hex and written as
 * WKT in EPSG:3857, converted to the layer's EPSG when that differs.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import android.database.Cursor;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.datasources.components.VectorData;
import com.carto.renderers.components.CullState;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWkbReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spatialite.database.SQLiteDatabase;

public class JSpatialiteDatasource extends JAbstractVectorDatasource {
    /**
     * Rowid that loadElements skips, set by setCreationFilter; -1 turns the filter off unless a
     * row really has rowid -1.
     */
    private long excludedFid = -1;
    private String geometryColumn;
    /**
     * SQL expression that yields the geometry in EPSG:3857, either the bare column or an
     * ST_TRANSFORM wrapper.
     */
    private String geometryQueryString;
    /**
     * With postTransform, wraps the view's search frame so it is converted from 3857 to the
     * layer's EPSG; both are empty for 3857 layers.
     */
    private String preTransform;
    private String postTransform;
    /**
     * Quoted display and image columns used by loadElements, while fullColumns lists every field
     * and is used by getMetaData.
     */
    private String columns;
    private String fullColumns;
    private SQLiteDatabase db;
    private String tableName;
    private File dbFile;
    private ExternalDbHelper externalDbHelper;


    public JSpatialiteDatasource(JMapLayer jMapLayer) {
        super(jMapLayer);
    }

    @Override
    protected void initDatabase() {
        // The layer URL is treated as a file name under the external database directory.
        dbFile = new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl());
        externalDbHelper = ExternalDbHelper.getInstance(dbFile.getAbsolutePath());
        db = externalDbHelper.getDb();
    }

    @Override
    protected void readMetaData() {
        tableName = jMapLayer.getLayerName();
        geometryColumn = jMapLayer.getGeometryColumn();
        geometryQueryString = geometryColumn;
        int epsg = jMapLayer.getEpsg();
        // Example: a layer in EPSG 4326 gets "ST_TRANSFORM(geom, 3857)" for reading and a search
        // frame of ST_TRANSFORM( BuildMBR(...,3857), 4326).
        if (epsg != 3857) {
            geometryQueryString = "ST_TRANSFORM(" + geometryColumn + ", 3857)";
            preTransform = "ST_TRANSFORM(";
            postTransform = ", " + epsg + ")";
        } else {
            postTransform = "";
            preTransform = "";
        }
        try {
            StringBuilder colBuilder = new StringBuilder();
            JSONArray displayFields = jMapLayer.getDisplayFieldArray();
            for (int i = 0; i < displayFields.length(); i++) {
                JSONObject field = displayFields.getJSONObject(i);
                colBuilder.append("\"" + field.get("name") + "\",");
            }
            String imageField = jMapLayer.getImageField();
            if (!imageField.isEmpty()) {
                colBuilder.append("\"" + imageField + "\",");
            }
            // Drops the trailing comma, so display fields a and b with image field img give
            // "a","b","img" with each name in double quotes.
            if (colBuilder.length() > 0) colBuilder.setLength(colBuilder.length() - 1);
            columns = colBuilder.toString();

            StringBuilder colBuilderFull = new StringBuilder();
            for (JField jField : jMapLayer.getFieldList()) {
                // Type 8 fields are computed from their vfQuery expression, and concatenating ''
                // turns the result into text; type 9 columns are read as EWKT text under their
                // unquoted name.
                if (jField.getDataType() == 8) {
                    colBuilderFull.append(jField.getVfQuery() + "||'' AS " + jField.getQuotedFieldName() + ",");
                } else if (jField.getDataType() == 9) {
                    colBuilderFull.append("AsEWKT(").append(jField.getQuotedFieldName()).append(")").append(" AS ").append(jField.getFieldName()).append(",");
                } else {
                    colBuilderFull.append(jField.getQuotedFieldName() + ",");
                }
            }
            colBuilderFull.setLength(colBuilderFull.length() - 1);
            fullColumns = colBuilderFull.toString();
            // When no display or image fields are configured, the map query falls back to every
            // field.
            if (columns.isEmpty()) columns = fullColumns;
        } catch (Exception e) {
            // On any failure while building the lists, columns takes whatever fullColumns holds at
            // that moment.
            columns = fullColumns;
        }

    }

    @Override
    public void setCreationFilter(String fid) {
        try {
            // A null fid clears the filter; a non-numeric fid is ignored and the previous value is
            // kept.
            if (fid == null) {
                excludedFid = -1;
            } else {
                excludedFid = Long.parseLong(fid);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public VectorData loadElements(CullState cullState) {
        // These bounds are placed in BuildMBR below with SRID 3857.
        MapBounds currentMapBounds = cullState.getProjectionEnvelope(getProjection()).getBounds();

        VectorElementVector vev = new VectorElementVector();
        try {
            // Styles are walked from last to first, and each visible style runs its own query, so
            // a row matching several style filters yields one element per matching style.
            ListIterator<JStyle> styleIterator = styleList.listIterator(styleList.size());
            while(styleIterator.hasPrevious()){
                JStyle jStyle = styleIterator.previous();

                if (!jStyle.isVisible()) {
                    continue;
                }

                StringBuilder filterBuilder = new StringBuilder();
                String filter = jStyle.getFilter();
                if (!filter.isEmpty()) {
                    filterBuilder.append("(" + filter + ")");
                }
                if (jMapLayer.getEcqlFilter().useFilter()) {
                    if (filterBuilder.length() > 0) {
                        filterBuilder.append(" AND ");
                    }
                    filterBuilder.append("(" + jMapLayer.getEcqlFilter().getCurrentQuery() + ")");
                }
                // Example: style filter "type=1" and an active layer filter "x>2" give "(type=1)
                // AND (x>2) AND " before the rowid test.
                String whereAddition = filterBuilder.toString().isEmpty() ? "" : filterBuilder.toString() + " AND ";

                // Candidate rowids come from SpatiaLite's SpatialIndex virtual table for the view
                // frame, and each style returns at most 500 rows.
                String selectQuery = "SELECT rowid, AsEWKB(" + geometryQueryString + "), " + columns +
                        " FROM " + tableName +
                        " WHERE " + whereAddition +
                        " ROWID IN" +
                        " (SELECT ROWID FROM SpatialIndex WHERE" +
                        " f_table_name = '" + tableName + "'" +
                        " AND f_geometry_column = '" + geometryColumn +
                        "' AND search_frame = " + preTransform + " BuildMBR(" +
                        currentMapBounds.getMin().getX() + "," + currentMapBounds.getMin().getY() + "," +
                        currentMapBounds.getMax().getX() + "," + currentMapBounds.getMax().getY() +
                        ", 3857)" +
                        postTransform +
                        ")" +
                        " LIMIT 500";
                Cursor cursor = db.rawQuery(selectQuery, null);

                while (cursor.moveToNext()) {
                    long cfid = cursor.getLong(0);
                    // Leaves out the feature chosen in setCreationFilter.
                    if (cfid == excludedFid) {
                        continue;
                    }

                    // Column 1 holds the EWKB geometry as a hex string, which hexStringToByteArray
                    // decodes below.
                    String wkp = getString(cursor, 1);

                    StringVariantMap attMap = new StringVariantMap();
                    // Columns from index 2 onward are attributes, and getString turns SQL NULL
                    // into an empty string.
                    for (int i = 2; i < cursor.getColumnCount(); i++) {
                        attMap.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
                    }
                    // Tags every element with the uuid of the style whose query produced it.
                    attMap.set(JStyle.STYLE_KEY, new Variant(jStyle.getStyleUuid()));

                    ByteArrayInputStream bais = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkp));
                    VectorElement[] tmp = JWkbReader.readWkb(bais, jStyle, attMap, false, null);
                    for (VectorElement vectorElement : tmp) {
                        // Every part decoded from one row gets that row's rowid as its id.
                        vectorElement.setId(cfid);
                        vev.add(vectorElement);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        // Any exception ends loading early, and the elements gathered before it are still
        // returned.
        return new VectorData(vev);
    }

    public JResult getMetaData(JVectorElement vectorElement, JStyle jStyle) {
        try {
            boolean readGeom = !jMapLayer.getGeometryColumn().isEmpty();

            String selectQuery = "SELECT rowid, ";
            // Without a geometry column, a '' placeholder keeps the attributes starting at index
            // 2, just as in loadElements.
            selectQuery += !geometryColumn.isEmpty() ? " AsEWKB(" + geometryQueryString + ")," : " '' as placeholdergeom, ";
            selectQuery += fullColumns +
                    " FROM " + tableName +
                    " WHERE rowid = " + vectorElement.getId() +
                    " LIMIT 1";
            Cursor cursor = db.rawQuery(selectQuery, null);
            JVectorElement jVectorElement = null;
            if (cursor.moveToNext()) {
                long cfid = cursor.getLong(0);
                String wkp = cursor.getString(1);
                // A NULL geometry switches to the JPseudoPoint branch below, which carries only
                // the attributes.
                if (wkp == null) readGeom = false;


                StringVariantMap attMap = new StringVariantMap();
                for (int i = 2; i < cursor.getColumnCount(); i++) {
                    attMap.set(cursor.getColumnName(i), new Variant(getString(cursor, i)));
                }
                if (readGeom) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(wkp));
                    VectorElement[] tmp = JWkbReader.readWkb(bais, jStyle, attMap, false, null);
                    if (tmp.length > 0) {
                        tmp[0].setId(cfid);
                    }
                    jVectorElement = new JVectorElement(tmp[0], jMapLayer);
                } else {
                    // The pseudo point uses the style's point style and the row's rowid.
                    JPseudoPoint jp = new JPseudoPoint(jStyle.getPointStyle());
                    jp.setMetaData(attMap);
                    jp.setId(cfid);
                    jVectorElement = new JVectorElement(jp, jMapLayer);
                }
            }

            cursor.close();
            // When no row has that rowid, success is returned with a null element.
            return JResult.getSuccessObject(jVectorElement);

        } catch (Exception e) {
            e.printStackTrace();
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    public JResult deleteFeature(String fid) {
        // The fid is bound as a parameter; when no row is deleted, for example for an unknown
        // rowid, an error result is returned.
        int affectedRows = db.delete(tableName, "ROWID = ?", new String[]{fid});
        if (affectedRows == 0) return JResult.getError("ERROR on delete feature");
        else return JResult.getSuccessObject(null);
    }

    public JResult saveFeature(JEditElement jEditElement) {
        // The element's isNew flag chooses between INSERT and UPDATE.
        if (jEditElement.isNew()) {
            return insertVectorElement(jEditElement);
        } else {
            return updateVectorElement(jEditElement);
        }
    }

    private JResult insertVectorElement(JEditElement jEditElement) {
        try {
            JMapLayer jMapLayer = jEditElement.getMapLayer();
            StringVariantMap map = jEditElement.getMap();
            // Builds the column list and the ? placeholders side by side; a missing key, an empty
            // value or "null" in any case is stored as SQL NULL.
            StringBuilder cols = new StringBuilder("INSERT INTO ").append(jMapLayer.getLayerName()).append("(");
            StringBuilder vals = new StringBuilder(" VALUES(");
            List<Object> bindArgs = new ArrayList<>();
            String divider = " ";
            for (JField jField : jMapLayer.getFieldList()) {
                // Computed type 8 fields exist only as query expressions and are never written.
                if(jField.getDataType() == 8) continue;
                String key = jField.getFieldName();
                String value;
                if (map.has_key(key)) {
                    value = map.get(key).getString();
                } else {
                    value = null;
                }
                cols.append(divider);
                vals.append(divider);
                cols.append(UserDbHelper.doubleQuote(key));
                vals.append("?");
                bindArgs.add(value == null || value.isEmpty() || value.equalsIgnoreCase("null") ? null : value);
                divider = ", ";
            }

            // The geometry is bound as WKT in 3857; for EPSG 4326 the value becomes
            // "ST_TRANSFORM(GeomFromText(?,3857), 4326)".
            if (!geometryColumn.isEmpty() && map.has_key(geometryColumn)) {
                int epsg = this.jMapLayer.getEpsg();
                cols.append(divider);
                vals.append(divider);
                cols.append(UserDbHelper.doubleQuote(geometryColumn));
                if (epsg == 3857) {
                    vals.append("GeomFromText(?,3857)");
                } else {
                    vals.append("ST_TRANSFORM(").append("GeomFromText(?,3857)");
                    vals.append(", ").append(epsg).append(")");
                }
                bindArgs.add(map.get(jMapLayer.getGeometryColumn()).getString());
            }
            cols.append(")");
            vals.append(")");
            // bindArgs was filled in the same order as the placeholders, so each value lines up
            // with its column.
            db.execSQL(cols.toString() + vals.toString(), bindArgs.toArray());
            return JResult.getSuccessObject(null);

        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    private JResult updateVectorElement(JEditElement jEditElement) {
        try {
            // Only fields present in the map and listed as changed are set; unlike insert, a
            // missing key is skipped rather than written as NULL.
            List<String> cf = jEditElement.getChangedFields();
            JMapLayer jMapLayer = jEditElement.getMapLayer();
            StringVariantMap map = jEditElement.getMap();
            StringBuilder updateClause = new StringBuilder();
            List<Object> bindArgs = new ArrayList<>();
            String divider = "";
            updateClause.append("UPDATE ").append(jMapLayer.getLayerName()).append(" SET ");
            for (JField jField : jMapLayer.getFieldList()) {
                if(jField.getDataType() == 8) continue;
                String key = jField.getFieldName();
                if (!map.has_key(key)) continue;
                if (!cf.contains(key)) continue;
                String value = map.get(key).getString();
                updateClause.append(divider);
                updateClause.append(UserDbHelper.doubleQuote(key)).append(" = ?");
                bindArgs.add(value.isEmpty() || value.equalsIgnoreCase("null") ? null : value);
                divider = ", ";
            }

            // Read from the edited element's layer, this local hides the field of the same name.
            String geometryColumn = jMapLayer.getGeometryColumn();
            // If the geometry changed but the map has no geometry value, the column is set to
            // null.
            if (!geometryColumn.isEmpty() && jEditElement.hasGeometryChanged()) {
                updateClause.append(divider);
                if (map.has_key(geometryColumn)) {
                    int epsg = jMapLayer.getEpsg();
                    if (epsg == 3857) {
                        updateClause.append(UserDbHelper.doubleQuote(geometryColumn) + " = GeomFromText(?,3857)");
                    } else {
                        updateClause.append(UserDbHelper.doubleQuote(geometryColumn) + " = ST_TRANSFORM(GeomFromText(?,3857),").append(epsg).append(")");
                    }
                    bindArgs.add(map.get(jMapLayer.getGeometryColumn()).getString());
                } else {
                    updateClause.append(UserDbHelper.doubleQuote(geometryColumn));
                    updateClause.append(" = null");
                }
            }
            // The rowid is concatenated into the statement rather than bound.
            updateClause.append(" WHERE ROWID = " + jEditElement.getId());
            db.execSQL(updateClause.toString(), bindArgs.toArray());
            return JResult.getSuccessObject(null);
        } catch (Exception e) {
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    /**
     * Returns "" for SQL NULL, so attribute Variants always hold a string.
     */
    public static String getString(Cursor cursor, int index) {
        if (cursor.getString(index) != null) {
            return cursor.getString(index);
        } else {
            return "";
        }
    }
}
