/*
 * Loads the features of one local SpatiaLite table as map vector elements for the part of the map
 * in view. The superclass constructor runs readMetaData once. That call picks the columns, the
 * user, task and job joins, and the rotation and exclusion fields from the layer type.
 * loadElements then runs one query per visible style. Each query combines the shared filter, the
 * style filter and a spatial-index lookup on the view bounds, and turns each row's geometry and
 * attributes into elements. The shared filter can be re-read from settings or replaced, and
 * setCreationFilter can leave out one record by its uuid.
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

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWkbReader;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JComponentSettings;

import java.io.ByteArrayInputStream;
import java.util.ListIterator;

public class J2MDatasource extends JAbstractVectorDatasource implements IDatabase {

    private final String jobUUid = null;
    private String creationUuid;
    /**
     * Column compared against creationUuid to leave out one record; it is set per layer type in
     * readMetaData.
     */
    private String creationFilterField;
    /**
     * Set only for IMG layers; when it is non-null, loadElements asks the WKB reader to show an
     * angle taken from this attribute.
     */
    private String rotationField;
    private final String tableName;
    private final String geometryColumn;
    /**
     * columnString, joinString, rotationField and creationFilterField are filled by readMetaData
     * during the superclass constructor. An initializer on any of these fields would overwrite
     * those values once the subclass initializers run.
     */
    private String columnString;
    private String joinString;
    private final JComponentSettings settings;
    /**
     * SQL condition placed first in every WHERE clause and always followed by AND, so it must be a
     * complete boolean expression; it starts as the settings' filter string.
     */
    private String j2mFilter;
    private boolean useJob2Map;

    /**
     * initDatabase and readMetaData have already run inside super() before these assignments, so
     * tableName, geometryColumn and settings are not yet set while those two methods execute.
     */
    public J2MDatasource(JMapLayer jMapLayer, JComponentSettings settings) {
        super(jMapLayer);
        this.tableName = jMapLayer.getLayerName();
        this.geometryColumn = jMapLayer.getGeometryColumn();
        this.settings = settings;
        this.j2mFilter = settings.getFilterString();
    }

    @Override
    protected void initDatabase() {
        // Uses the shared writable database of the J2MDbHelper singleton; this runs from the
        // superclass constructor, before readMetaData.
        this.db = J2MDbHelper.getInstance().getWritableDatabase();
    }

    @Override
    protected void readMetaData() {
        // Read once here, so a later change of the workspace's job mode only affects newly created
        // data sources.
        this.useJob2Map = JWorkspace.getInstance().useJob2Map();
        StringBuilder columns = new StringBuilder();
        StringBuilder joins = new StringBuilder();
        // Each case builds a column list ending in a comma, then the geometry as WKT, then a
        // display name. When no allusers row with a last name matches the creator, c_full_name
        // falls back to the stored creator value; otherwise it is the first name, a space and the
        // last name. Any type not listed leaves both strings empty.
        switch (jMapLayer.getLayerType()) {
            case "IMG" :
                columns.append(getCommaSeparatedString(true,"image_uuid","image_category","image_link","image_filename","image_rotation","image_level","image_created_by","image_created_date","image_job_uuid","image_task_uuid","image_info","image_object_id","image_sync_status","image_project"));
                columns.append(" ST_ASTEXT(image_point) AS image_point")
                        .append(",CASE WHEN cu.user_lastname IS NULL THEN image_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");
                joins.append(" LEFT JOIN allusers cu ON image_created_by = cu.user_email");
                // In job mode the rows also get task and job columns through left joins on their
                // task and job uuids. The comma is added here because the false form of
                // getCommaSeparatedString drops its trailing comma.
                if (useJob2Map) {
                    columns.append(",").append(getCommaSeparatedString(false,"job_responsibility","job_created_by","task_type","task_name","image_task_uuid","job_name"));
                    joins.append(" LEFT JOIN tasks t ON image_task_uuid = task_uuid LEFT JOIN jobs j ON image_job_uuid = job_uuid");
                }
                rotationField = "image_rotation";
                creationFilterField = "image_uuid";
                break;
            case "PT" :
                columns.append(getCommaSeparatedString(true,"point_uuid","point_category","point_created_by","point_created_date","point_object_id","point_job_uuid"));
                columns.append(" ST_ASTEXT(point_point) AS point_point")
                        .append(",CASE WHEN cu.user_lastname IS NULL THEN point_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");
                joins.append(" LEFT JOIN allusers cu ON point_created_by = cu.user_email");
                if (useJob2Map) {
                    columns.append(",").append(getCommaSeparatedString(false,"job_responsibility","job_created_by","task_type","task_name","point_task_uuid","job_name"));
                    joins.append(" LEFT JOIN tasks t ON point_task_uuid = task_uuid LEFT JOIN jobs j ON point_job_uuid = job_uuid");
                }
                creationFilterField = "point_uuid";
                break;
            case "VID" :
                columns.append(getCommaSeparatedString(true,"video_uuid","video_category","video_filename","video_link","video_level","video_created_by","video_created_date","video_info","video_object_id","video_sync_status","video_job_uuid","video_project"));
                columns.append(" ST_ASTEXT(video_point) AS video_point")
                        .append(",CASE WHEN cu.user_lastname IS NULL THEN video_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");
                joins.append(" LEFT JOIN allusers cu ON video_created_by = cu.user_email");
                if (useJob2Map) {
                    columns.append(",").append(getCommaSeparatedString(false,"job_responsibility","job_created_by","task_type","task_name","video_task_uuid","job_name"));
                    joins.append(" LEFT JOIN tasks t ON video_task_uuid = task_uuid LEFT JOIN jobs j ON video_job_uuid = job_uuid");
                }
                creationFilterField = "video_uuid";
                break;
            case "TSK" :
                // Task rows always join jobs, so job columns are selected whatever the job mode. A
                // second allusers join, ru, supplies the responsible user's name as r_full_name.
                columns.append(getCommaSeparatedString(true,"task_uuid","task_type","task_name","task_priority","task_progres","task_created_by","task_created_date","task_responsibility","task_due_date","task_job_uuid","task_description","task_object_id","task_sync_status","task_project","job_responsibility","job_uuid","job_created_by","job_created_date","job_topic","job_name"));
                columns.append(" ST_ASTEXT(task_point) AS task_point")
                        .append(", CASE WHEN ru.user_lastname IS NULL THEN task_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name")
                        .append(", CASE WHEN cu.user_lastname IS NULL THEN task_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");
                joins.append(" LEFT JOIN allusers cu ON task_created_by = cu.user_email LEFT JOIN allusers ru ON task_responsibility = ru.user_email LEFT JOIN jobs j ON task_job_uuid = job_uuid");
                creationFilterField = "task_uuid";
                break;
            // JPT and JPO share one column set and select both the job point and the job polygon
            // as WKT.
            case "JPT" :
            case "JPO" :
                columns.append(getCommaSeparatedString(true,"job_uuid","job_object_id","job_name","job_topic","job_responsibility","job_priority","job_project","job_created_by","job_created_date","job_sync_status","job_description"));
                columns.append(" ST_ASTEXT(job_point) AS job_point")
                        .append(", ST_ASTEXT(job_polygon) AS job_polygon")
                        .append(", CASE WHEN ru.user_lastname IS NULL THEN job_responsibility ELSE ru.user_firstname || ' ' || ru.user_lastname END as r_full_name")
                        .append(", CASE WHEN cu.user_lastname IS NULL THEN job_created_by ELSE cu.user_firstname || ' ' || cu.user_lastname END as c_full_name");
                joins.append(" LEFT JOIN allusers cu ON job_created_by = cu.user_email LEFT JOIN allusers ru ON job_responsibility = ru.user_email");
                creationFilterField = "job_uuid";
                break;
        }
        columnString = columns.toString();
        joinString = joins.toString();
    }

    public void refreshFilter() {
        // Re-reads the settings filter, replacing any value set through setJ2MFilter.
        j2mFilter = settings.getFilterString();
    }

    public void setJ2MFilter(String filter) {
        this.j2mFilter = filter;
    }

    @Override
    public void setCreationFilter(String filter) {
        // A non-null uuid is excluded from every later load; null turns the exclusion off.
        this.creationUuid = filter;
    }

    @Override
    public VectorData loadElements(CullState state) {
        // View envelope in the source's EPSG:3857 projection. Its corners feed BuildMBR below: for
        // example, min (1000, 2000) and max (3000, 4000) give
        // BuildMBR(1000.0,2000.0,3000.0,4000.0, 3857).
        MapBounds bounds = state.getProjectionEnvelope(getProjection()).getBounds();
        VectorElementVector elements = new VectorElementVector();
        // Styles are walked from last to first, so elements of the last style in the list are
        // added to the result first.
        ListIterator<JStyle> iterator = styleList.listIterator(styleList.size());
        while (iterator.hasPrevious()) {
            JStyle vectorStyle = iterator.previous();
            if (vectorStyle.isVisible()) {
                String styleFilter = vectorStyle.getFilter();
                String filter = (!styleFilter.isEmpty()) ? styleFilter + " AND " : "";
                String jobClause = (jobUUid != null) ? " job_uuid = '" + jobUUid + "' AND " : "";
                // Column 0 is the rowid and column 1 the EWKB geometry, and the reading loop below
                // relies on that order. Rows are limited to rowids that the SpatialIndex table
                // returns for the view rectangle.
                String sql =
                        "SELECT " + tableName + ".rowid, AsEWKB(" + geometryColumn + ") AS geometry_column ," + columnString + " FROM " + tableName + " " + joinString +
                                "  WHERE " + j2mFilter + " AND " + filter + jobClause + " " +
                                tableName + ".ROWID IN " +
                                "(SELECT ROWID FROM SpatialIndex WHERE f_table_name = '" + tableName + "' AND f_geometry_column = '" + geometryColumn + "' AND " +
                                "search_frame = BuildMBR(" + bounds.getMin().getX() + "," + bounds.getMin().getY() + "," + bounds.getMax().getX() + "," + bounds.getMax().getY() + ", 3857)";
                String[] args = null;
                // The exclusion is appended before the closing parenthesis, so it sits inside the
                // spatial-index subquery, and its value is bound as a parameter.
                if (creationUuid != null) {
                    sql += " AND " + creationFilterField  + " <> ?";
                    args = new String[]{creationUuid};
                }
                // The limit applies per style, so one load can return up to 500 rows for each
                // visible style.
                sql += ") LIMIT 500";

                try {
                    Cursor cursor = db.rawQuery(sql, args);
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        String geomString = cursor.getString(1);
                        StringVariantMap attributes = new StringVariantMap();
                        // Every column after the first two becomes a string attribute under its
                        // column name; NULL values are stored as empty strings so each key is
                        // always present.
                        for (int i = 2; i < cursor.getColumnCount(); i++) {
                            if (cursor.getString(i) != null) {
                                attributes.set(cursor.getColumnName(i), new Variant(cursor.getString(i)));
                            } else {
                                attributes.set(cursor.getColumnName(i), new Variant(""));
                            }
                        }

                        boolean showAngle = rotationField != null;
                        // The geometry arrives as a hex string and is converted to bytes before
                        // WKB parsing. One row may yield several elements, and each gets that
                        // row's rowid as its id.
                        ByteArrayInputStream stream = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(geomString));
                        for (VectorElement vectorElement : JWkbReader.readWkb(stream, vectorStyle, attributes, showAngle, rotationField)) {
                            vectorElement.setId(id);
                            elements.add(vectorElement);
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    // a failing query or unreadable geometry skips the rest of this style
                }
            }
        }
        // Elements from all visible styles are returned together in one VectorData.
        return new VectorData(elements);
    }
}
