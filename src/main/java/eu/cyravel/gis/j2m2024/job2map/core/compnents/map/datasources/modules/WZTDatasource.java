/*
 * Loads map features for one layer from the SpatiaLite database opened through WZaehlerDbHelper
 * and turns them into vector elements for the part of the map currently in view. initDatabase
 * supplies the connection and readMetaData builds the column list. loadElements then runs one
 * query per visible style. Each query combines the filter from JK5Settings, the style's own filter
 * and a spatial index lookup on the view bounds. Each row's geometry is decoded with JWkbReader,
 * and the row's columns are attached as metadata. The settings filter is read once when the object
 * is built and again only when refreshFilter is called.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.modules;

import android.database.Cursor;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;
import com.carto.core.Variant;
import com.carto.datasources.components.VectorData;
import com.carto.renderers.components.CullState;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JAbstractVectorDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWkbReader;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;

import java.io.ByteArrayInputStream;
import java.util.ListIterator;

import org.json.JSONArray;

public class WZTDatasource extends JAbstractVectorDatasource implements IDatabase, IK5Zaehlertausch {
    private String columns;
    private final String tableName;
    private final String geometryColumn;
    /**
     * Settings are bound to the workspace project and the current user's email as they are at
     * construction time, so a later change of user or project is not seen by this instance.
     */
    private final JK5Settings settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
    /**
     * This initializer depends on settings being declared above it, because Java runs field
     * initializers in declaration order.
     */
    private String wzFilter = settings.getFilterStringTausch();

    public WZTDatasource(JMapLayer jMapLayer) {
        super(jMapLayer);
        this.tableName = jMapLayer.getLayerName();
        this.geometryColumn = jMapLayer.getGeometryColumn();

    }

    /**
     * Fills the inherited db field that loadElements queries, using the writable database from the
     * shared helper.
     */
    @Override
    protected void initDatabase() {
        db = WZaehlerDbHelper.getInstance().getWritableDatabase();
    }

    /**
     * Builds the select list as each display field name in double quotes followed by a comma, then
     * the geometry as WKT under its own column name. For fields a and b and geometry column geom
     * the result is "a","b",ST_ASTEXT(geom) AS geom. If reading the display fields throws, columns
     * keeps its previous value, which is null on the first call.
     */
    @Override
    protected void readMetaData() {
        StringBuilder columns = new StringBuilder();
        try {
            JSONArray displayFieldArray = jMapLayer.getDisplayFieldArray();
            for (int index = 0; index < displayFieldArray.length(); index++) {
                columns.append("\"" + displayFieldArray.getJSONObject(index).get("name") + "\",");
            }

            String geometryColumn = jMapLayer.getGeometryColumn();

            columns.append("ST_ASTEXT(" + geometryColumn + ") AS " + geometryColumn);

            this.columns = columns.toString();

        } catch (Exception e) {

        }
    }

    /**
     * Call this after the counter-exchange filter in the settings changes; otherwise loadElements
     * keeps using the value cached at construction.
     */
    public void refreshFilter() {
        this.wzFilter = settings.getFilterStringTausch();
    }

    /**
     * Returns the elements from every visible style together. A row that matches the filters of
     * two styles is therefore added twice, once carrying each style's uuid.
     */
    @Override
    public VectorData loadElements(CullState cullState) {
        MapBounds mapBounds = cullState.getProjectionEnvelope(getProjection()).getBounds();

        VectorElementVector vectorElementVector = new VectorElementVector();
        // walk the styles from last to first
        ListIterator<JStyle> styleListIt = styleList.listIterator(styleList.size());
        while (styleListIt.hasPrevious()) {
            JStyle jStyle = styleListIt.previous();
            if (jStyle.isVisible()) {
                StringBuilder queryBuilder = new StringBuilder();

                String styleSql = jStyle.getFilter();
                if (!styleSql.isEmpty()) {
                    queryBuilder.append("(" + styleSql + ")");
                }

                // The style filter is joined with AND only when there is one, so a style without a
                // filter adds nothing to the WHERE clause.
                String start = (!queryBuilder.toString().isEmpty()) ? queryBuilder.toString() + " AND " : "";

                // Column order matters: rowid is column 0, the hex EWKB geometry is column 1, and
                // uuid plus the display columns follow from column 2. The row-reading loop depends
                // on this order. Rows are limited to those whose spatial index entry intersects
                // the view rectangle, given in EPSG:3857.
                String query = "SELECT " + tableName + ".rowid, AsEWKB(" + geometryColumn + ") AS geometry_column , uuid, " + columns +
                        " FROM " + tableName +
                        " WHERE " + wzFilter +
                        " AND " + start +
                        " " + tableName + ".ROWID IN " +
                        "(SELECT ROWID FROM SpatialIndex WHERE " +
                        "f_table_name = '" + tableName + "' AND " +
                        "f_geometry_column = '" + geometryColumn + "' AND " +
                        "search_frame = BuildMBR(" + mapBounds.getMin().getX() + "," + mapBounds.getMin().getY() + "," +
                        mapBounds.getMax().getX() + "," + mapBounds.getMax().getY() + ", 3857))";

                // Any failure in the query or in decoding is caught here, so that style
                // contributes nothing and the remaining styles are still loaded.
                try {
                    Cursor cursor = db.rawQuery(query.toString(), null);

                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        // AsEWKB returns the geometry as a hex string, which is turned into bytes
                        // before it is parsed.
                        String obj = cursor.getString(1);

                        StringVariantMap metaData = new StringVariantMap();
                        // Every column from uuid onward becomes metadata, including the WKT
                        // geometry column. Null values are stored as empty strings, so each key is
                        // always present.
                        for (int i = 2; i < cursor.getColumnCount(); i++) {
                            if (cursor.getString(i) != null) {

                                metaData.set(cursor.getColumnName(i), new Variant(cursor.getString(i)));
                            } else {
                                metaData.set(cursor.getColumnName(i), new Variant(""));
                            }
                        }

                        // The style key is set after the columns, so it overwrites any column that
                        // has the same name.
                        metaData.set(JStyle.STYLE_KEY, new Variant(jStyle.getStyleUuid()));

                        ByteArrayInputStream is = new ByteArrayInputStream(JWkbReader.hexStringToByteArray(obj));
                        for (VectorElement vectorElement : JWkbReader.readWkb(is, jStyle, metaData, false, null)) {
                            // All parts produced from one row share that row's rowid as their id.
                            vectorElement.setId(id);

                            vectorElementVector.add(vectorElement);
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return new VectorData(vectorElementVector);
    }

    /**
     * Ignored here; the selected rows depend only on the settings filter and the style filters.
     */
    @Override
    public void setCreationFilter(String filter) {
    }
}
