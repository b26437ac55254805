/*
 * Uses a SpatiaLite database as a calculation engine rather than for storage: it reprojects WKT
 * into SRID 3857, measures line lengths, builds styled CARTO points and polygons from coordinates,
 * and evaluates layer virtual fields as SQL expressions. Virtual fields are computed by placing
 * one element's attribute values and geometry into a one-row WITH clause and selecting each
 * field's expression from it. testVirtualField runs the same kind of query over sample values to
 * check an expression. A single instance from getInstance opens the handle once, and onCreate sets
 * up the spatial metadata when the file is first created.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.database.Cursor;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.geometry.WKTGeometryWriter;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import org.spatialite.database.SQLiteDatabase;
import org.spatialite.database.SQLiteOpenHelper;

import java.math.BigDecimal;

/**
 * SpatiaLite database used for geometry transformations, length measurements and the evaluation of virtual fields
 */
public class VirtualDbHelper extends SQLiteOpenHelper {

    /**
     * Opened once in the constructor and shared by every query; all work here is SELECT
     * statements, so a readable handle suffices.
     */
    private final SQLiteDatabase db;

    private static VirtualDbHelper sInstance;

    public static synchronized VirtualDbHelper getInstance() {
        if (sInstance == null) {
            sInstance = new VirtualDbHelper();
        }
        return sInstance;
    }

    private VirtualDbHelper() {
        // Version 1 database file in the app's files directory; creating the file triggers
        // onCreate.
        super(JApplication.instance.getApplicationContext(), JApplication.instance.getFilesDir() + "/virtual_db.sqlite", null, 1);
        this.db = this.getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // InitSpatialMetaData sets up SpatiaLite's spatial reference tables, which the transform
        // functions below need to resolve SRIDs; the cursor is stepped once so the statement
        // actually runs.
        Cursor c = db.rawQuery("SELECT InitSpatialMetaData()",null);
        c.moveToNext();
        c.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public String getTransformedWkt(String wkt, int srid){
        // Binds the WKT and its source SRID, then reprojects to 3857; returns null when the query
        // yields no row.
        Cursor cursor = db.rawQuery("SELECT AsText(ST_TRANSFORM(GeomFromText(?,?), 3857))", new Object[]{wkt, srid});
        String wktString = null;
        while (cursor.moveToNext()) {
            wktString = cursor.getString(0);
        }
        cursor.close();
        return wktString;
    }

    public double getLineLength(Line line){
        // The WKT is read as SRID 4326, and the flag 1 asks SpatiaLite for an ellipsoidal length
        // in metres; 0 is returned if no row comes back.
        Cursor cursor = db.rawQuery("SELECT ST_LENGTH(GeomFromText(?,4326), 1)", new String[]{GeometryHelper.getWktString(line,"LineString")});
        double length = 0;
        while (cursor.moveToNext()) {
            length = cursor.getDouble(0);
        }
        cursor.close();
        return length;
    }

    public double getLineLength(MapPos startPos, MapPos endPos){
        // The two positions are taken as 3857 coordinates, joined into a two-point line and
        // reprojected to 4326 before measuring, so the result is a distance on the ellipsoid
        // rather than in projected units.
        Cursor cursor = db.rawQuery("SELECT ST_LENGTH(ST_TRANSFORM(GeomFromText(?,3857), 4326), 1)", new String[]{GeometryHelper.getWktLineString(startPos, endPos)});
        double length = 0;
        while (cursor.moveToNext()) {
            length = cursor.getDouble(0);
        }
        cursor.close();
        return length;
    }

    public Point getElementFromXY(float x, float y, int srid, JStyle style){
        // Coordinates and SRID are written into the SQL text as numbers; the WKT result is parsed
        // and cast to PointGeometry, and null is returned when no row comes back.
        Cursor cursor = db.rawQuery("SELECT ST_AsText(Transform(MakePoint("+x+","+y+","+srid+"), 3857))", null);
        Point point = null;
        while (cursor.moveToNext()) {
            PointGeometry pointGeometry = (PointGeometry) GeometryHelper.getGeometryFromWkt(cursor.getString(0));
            point = new Point(pointGeometry, style.getPointStyle());
        }
        cursor.close();
        return point;
    }

    public Polygon getElementFromPolygonWkt(final String wkt, final int srid, final JStyle style){
        // Works like the point case, but takes WKT in the given SRID, casts the result to
        // PolygonGeometry and applies the style's polygon style.
        Cursor cursor = db.rawQuery("SELECT ST_AsText(Transform(GeomFromText(?,?), 3857))", new Object[]{wkt, srid});
        Polygon polygon = null;
        while (cursor.moveToNext()) {
            PolygonGeometry polygonGeometry = (PolygonGeometry) GeometryHelper.getGeometryFromWkt(cursor.getString(0));
            polygon = new Polygon(polygonGeometry, style.getPolygonStyle());
        }
        cursor.close();
        return polygon;
    }

    /**
     * Computes each virtual field of the element and writes the results into its metadata.
     * Example: field name with value A and virtual field len with expression length(name) give
     * WITH x AS ( SELECT 'A' AS "name") SELECT length(name) ||'' AS "len" FROM x, and len becomes
     * "1".
     */
    public void addWfsVirtualFieldValues(JVectorElement jVectorElement){
        int size = jVectorElement.getVirtualFields().size();
        // Without virtual fields there is nothing to compute, so no query runs.
        if(size == 0) return;
        String geometryColumn = jVectorElement.getGeometryColumn();
        StringVariantMap metaData = jVectorElement.getMetaData();
        StringBuilder resultValue = new StringBuilder("SELECT ");
        StringBuilder orig = new StringBuilder("WITH x AS ( SELECT ");
        String comma = "";
        String and = "";
        // Data type 8 marks a virtual field; all other fields feed the source row
        for(JField field : jVectorElement.getFieldList()) {
            int dataType = field.getDataType();
            String fieldName = field.getFieldName();
            if(dataType != 8){
                orig.append(and);
                if(metaData.has_key(fieldName)){
                    // Values are quoted by quoteValue according to field type; a field missing
                    // from the metadata becomes SQL null, so every non-virtual column still exists
                    // in x.
                    orig.append(quoteValue(metaData.get(fieldName).getString(), dataType));
                }else{
                    orig.append("null");
                }
                orig.append(" AS " + doubleQuoteFieldname(fieldName));
                and = ", ";
                continue;
            }
            resultValue.append(comma);
            // Appending ||'' turns each result into text, so numeric results come back as strings.
            resultValue.append(field.getVfQuery() + " ||'' AS " + doubleQuoteFieldname(fieldName));
            comma = ", ";
        }
        if(geometryColumn != null) {
            Geometry geom = jVectorElement.getVectorElement().getGeometry();
            if (geom != null) {
                WKTGeometryWriter writer = new WKTGeometryWriter();
                orig.append(and);
                // The element's geometry is written as WKT in 3857 under the geometry column name,
                // so expressions can refer to it by that name.
                orig.append(" GeomFromText('");
                orig.append(writer.writeGeometry(geom));
                orig.append("',3857) AS " + doubleQuoteFieldname(jVectorElement.getGeometryColumn()));
            }
        }
        resultValue.append(" FROM x");
        orig.append(")");
        Cursor cursor = db.rawQuery(orig.toString() + " " + resultValue.toString(), null);
        while (cursor.moveToNext()) {
            for(JField field : jVectorElement.getVirtualFields()){
                String fieldName = field.getFieldName();
                // Each virtual field is read back by its alias; the WITH clause has one row, so
                // this loop body runs once.
                metaData.set(fieldName, new Variant(J2MDbHelper.getString(cursor, cursor.getColumnIndex(fieldName))));
            }
        }
        cursor.close();
        // The map holding the new virtual values is written back to the element.
        jVectorElement.replaceMetaData(metaData);
    }

    /**
     * Checks an expression by running it over a one-row sample of the layer's fields; returns
     * success with the cleaned expression, or an error with SQLite's message when the query is
     * rejected.
     */
    public JResult testVirtualField(JMapLayer jMapLayer, String virtualQuery){

        StringBuilder query = new StringBuilder("WITH x as (SELECT ");
        String comma = "";
        // Build a sample row with a dummy value for each non-virtual field
        for(JField field : jMapLayer.getFieldList()){
            int dataType = field.getDataType();
            if(dataType != 8){
                query.append(comma);
                // Type 3 gets 1.5, types 2 and 7 get 1, and every other non-virtual type gets
                // 'abc', so each field name exists in x with a sample value.
                switch (dataType){
                    case 3 : {
                        query.append("1.5 ");
                        break;
                    }
                    case 2 : {
                        query.append( "1 ");
                        break;
                    }
                    case 7: {
                        query.append( "1 ");
                        break;
                    }
                    default: {
                        query.append("'abc' ");
                        break;
                    }
                }
                query.append(" AS " + doubleQuoteFieldname(field.getFieldName()));
                comma = ", ";
            }
        }
        // A sample geometry of the layer's type is added under the geometry column; any type other
        // than the five named ones falls back to a multipolygon.
        if(!jMapLayer.getGeometryColumn().isEmpty()){
            String geometryType = jMapLayer.getGeometryType();
            if(geometryType.equalsIgnoreCase("Point")){
             query.append(    ", GeomFromText('POINT (30 10)', 3857)");
            }else if(geometryType.equalsIgnoreCase("MultiPoint")){
                query.append(   ", GeomFromText('MULTIPOINT ((10 40), (40 30), (20 20), (30 10))', 3857)");
            }else if(geometryType.equalsIgnoreCase("LineString")) {
                query.append(   ", GeomFromText('LINESTRING (30 10, 10 30, 40 40)', 3857)");
            }else if(geometryType.equalsIgnoreCase("MultiLineString")){
                query.append(   ", GeomFromText('MULTILINESTRING ((10 10, 20 20, 10 40),(40 40, 30 30, 40 20, 30 10))', 3857)");
            }else if(geometryType.equalsIgnoreCase("Polygon")){
                query.append(   ", GeomFromText('POLYGON ((30 10, 40 40, 20 40, 10 20, 30 10))', 3857)");
            }else{
                query.append(   ", GeomFromText('MULTIPOLYGON (((40 40, 20 45, 45 30, 40 40)),((20 35, 10 30, 10 10, 30 5, 45 20, 20 35),(30 20, 20 15, 20 25, 30 20)))', 3857)");
            }
            query.append(" AS " + doubleQuoteFieldname(jMapLayer.getGeometryColumn()));
        }
        virtualQuery = virtualQuery.replace("\\s+", " ");
        // These steps strip double quotes from the expression, e.g. "name" || 'x' becomes name ||
        // 'x', and the stripped text is what is tested and returned.
        virtualQuery = virtualQuery.replace("\" ", " ");
        virtualQuery = virtualQuery.replace(" \"", " ");
        virtualQuery = virtualQuery.replace("\"", "");
        Cursor cursor = null;
        query.append(") SELECT " + virtualQuery + " from x");
        // Any exception thrown while running the query becomes an error result instead of
        // propagating.
        try {
            cursor = db.rawQuery(query.toString(), null);
            cursor.close();
            return JResult.getSuccessString(virtualQuery);
        }catch (Exception e){
            return JResult.getError(e.getLocalizedMessage());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    public static String quoteValue(String value, int dataType){
        // Empty text becomes SQL null, and a literal null in any letter case is kept unquoted.
        if(value.isEmpty()) return "null";
        if(value.equalsIgnoreCase("null")) return value;
        // Types 3 and 2 stay unquoted only when BigDecimal can parse the value; everything else is
        // quoted with inner quotes doubled, e.g. 12.5 for type 3 stays 12.5, 12a for type 3
        // becomes '12a', and O'Neil becomes 'O''Neil'.
        return ((dataType != 3 && dataType != 2) || !isNumber(value) ? "'" + value.replace("'", "''") + "'" : value);
    }

    private static boolean isNumber(String value){
        try {
            // BigDecimal accepts forms such as -3, 0.5 and 1E3 but rejects surrounding spaces, so
            // " 7" gets quoted.
            new BigDecimal(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String doubleQuoteFieldname(String string){
        // Doubles each inner double quote so the name stays one identifier, e.g. a"b becomes
        // "a""b".
        return "\"" + string.replace("\"", "\"\"") + "\"";
    }

}
