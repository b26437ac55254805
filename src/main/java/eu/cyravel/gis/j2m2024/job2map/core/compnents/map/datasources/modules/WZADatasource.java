/*
 * Loads features for the map from a local SpatiaLite database, running one query per visible style
 * and limiting results to the current view. initDatabase opens the writable database from
 * WZaehlerDbHelper, and readMetaData builds the column list from the layer's display fields.
 * loadElements then combines the reading filter from JK5Settings, each style's own filter and a
 * SpatialIndex lookup on the view bounds. Geometry comes back as hex EWKB, which JWkbReader turns
 * into vector elements carrying the row's attributes, the style id and the rowid. refreshFilter
 * re-reads the settings filter and must be called after those settings change.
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
import org.json.JSONObject;

public class WZADatasource extends JAbstractVectorDatasource implements IDatabase, IK5Zaehlertausch {
    private final String tableName;
    private final String geometryColumn;
    private String columns;
    /**
     * Built once per instance from the workspace project name and the current user's email;
     * refreshFilter reads from this same object.
     */
    private final JK5Settings settings = new JK5Settings(
        JWorkspace.getInstance().getProjectName(),
        CurrentUser.getInstance().getEmail()
    );
    /**
     * Pasted verbatim into every WHERE clause and always followed by AND, so it must be a complete
     * SQL condition.
     */
    private String waFilter = settings.getFilterStringAblesung();

    public WZADatasource(JMapLayer jMapLayer) {
        super(jMapLayer);
        tableName = jMapLayer.getLayerName();
        geometryColumn = jMapLayer.getGeometryColumn();
    }

    /**
     * No-op: rows are narrowed only by waFilter, the style filters and the view bounds.
     */
    @Override
    public void setCreationFilter(String creationFilter) {
    }

    @Override
    protected void initDatabase() {
        db = WZaehlerDbHelper.getInstance().getWritableDatabase();
    }

    /**
     * Builds the column list appended to the SELECT and must run before loadElements. For display
     * fields a and b with geometry column geom it yields "a","b",ST_ASTEXT(geom) AS geom. A JSON
     * error leaves columns as it was.
     */
    @Override
    protected void readMetaData() {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray array = jMapLayer.getDisplayFieldArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject ob = array.getJSONObject(i);
                sb.append("\"" + ob.get("name") + "\",");
            }
            String geometryColumn = jMapLayer.getGeometryColumn();
            sb.append("ST_ASTEXT(" + geometryColumn + ") AS " + geometryColumn);
            columns = sb.toString();
        } catch (Exception ignored) {}
    }

    public void refreshFilter() {
        waFilter = settings.getFilterStringAblesung();
    }

    @Override
    public VectorData loadElements(CullState cullState) {
        MapBounds bounds = cullState.getProjectionEnvelope(getProjection()).getBounds();
        VectorElementVector vectors = new VectorElementVector();
        // Walks the styles from last to first, so elements of the last style are added first; a
        // row matching several styles is returned once per style, each copy tagged with that
        // style.
        ListIterator<JStyle> it = styleList.listIterator(styleList.size());
        while (it.hasPrevious()) {
            JStyle style = it.previous();
            if (!style.isVisible()) {
                continue;
            }
            StringBuilder customFilter = new StringBuilder();
            String filter = style.getFilter();
            if (!filter.isEmpty()) {
                customFilter.append("(" + filter + ")");
            }
            // A style filter such as status = 1 becomes "(status = 1) AND ", while an empty one
            // adds nothing, leaving waFilter AND followed directly by the ROWID test.
            String ca = customFilter.toString().isEmpty() ? "" : (customFilter.toString() + " AND ");
            // Candidate rows come from SpatiaLite's SpatialIndex table, searched with a BuildMBR
            // frame in SRID 3857 built from the view bounds, so only rows whose index box meets
            // the view are read.
            String sql =
                "SELECT " +
                tableName + ".rowid, " +
                "AsEWKB(" + geometryColumn + ") AS geometry_column , " +
                "uuid, " +
                columns +
                " FROM " + tableName + " " +
                "WHERE " +
                    waFilter + " " +
                    "AND " +
                    ca + " " +
                    tableName + ".ROWID " +
                "IN (SELECT ROWID FROM SpatialIndex WHERE f_table_name = '" + tableName + "' " +
                    "AND f_geometry_column = '" + geometryColumn + "' " +
                    "AND search_frame = BuildMBR(" + bounds.getMin().getX() + "," + bounds.getMin().getY() +
                    "," + bounds.getMax().getX() + "," + bounds.getMax().getY() + ", 3857))";
            // A failure in the query or in decoding drops the remaining rows of this style only;
            // the loop still loads the other styles.
            try {
                Cursor cu = db.rawQuery(sql, null);
                while (cu.moveToNext()) {
                    long ID = cu.getLong(0);
                    String hexString = cu.getString(1);
                    StringVariantMap attributes = new StringVariantMap();
                    // Column 0 is the rowid and column 1 the EWKB hex, so attributes start at 2:
                    // uuid, the display fields and the WKT geometry. SQL NULL is stored as an
                    // empty string.
                    for (int i = 2; i < cu.getColumnCount(); i++) {
                        if (cu.getString(i) != null){
                            attributes.set(cu.getColumnName(i), new Variant(cu.getString(i)));
                        }else {
                            attributes.set(cu.getColumnName(i), new Variant(""));
                        }
                    }
                    // Set after the column loop, so it overrides any column of the same name and
                    // ties each element to the style that selected it.
                    attributes.set(JStyle.STYLE_KEY, new Variant(style.getStyleUuid()));
                    byte[] result = JWkbReader.hexStringToByteArray(hexString);
                    ByteArrayInputStream bais = new ByteArrayInputStream(result);
                    VectorElement[] vec = JWkbReader.readWkb(bais, style, attributes, false, null);
                    for (VectorElement element : vec) {
                        // Every element decoded from one row gets that row's rowid as its id.
                        element.setId(ID);
                        vectors.add(element);
                    }
                }
                cu.close();
            }catch (Exception ignored) {}
        }
        return new VectorData(vectors);
    }
}
