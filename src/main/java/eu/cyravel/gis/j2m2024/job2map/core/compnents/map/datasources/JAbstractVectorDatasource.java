/*
 * Base for SpatiaLite-backed vector data sources fixed to EPSG:3857, with helpers for building SQL
 * text.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;

import java.util.List;

import org.spatialite.database.SQLiteDatabase;

public abstract class JAbstractVectorDatasource extends LocalVectorDataSource {

    private static final Projection projection = new EPSG3857();
    protected SQLiteDatabase db;
    public JMapLayer jMapLayer;
    protected List<JStyle> styleList;

    protected abstract void initDatabase();
    protected abstract void readMetaData();
    public abstract void setCreationFilter(String guuid );

    public JAbstractVectorDatasource(JMapLayer jMapLayer) {
        super(projection);

        if (jMapLayer != null) {
            this.jMapLayer = jMapLayer;
            styleList = jMapLayer.createVectorStyleList();
        }

        // These hooks run inside this constructor, before any subclass initializer or constructor
        // body. Implementations can rely only on jMapLayer and styleList, both of which stay null
        // for a null layer.
        initDatabase();
        readMetaData();

    }

    /**
     * Joins the params with commas; first=true keeps the trailing comma and false drops it, so
     * ("a","b") gives "a,b," or "a,b". With false, at least one param is needed.
     */
    public static String getCommaSeparatedString(boolean first, String... params) {
        StringBuilder sb = new StringBuilder();
        for (String part : params) {
            sb.append(part).append(",");
        }
        if (!first) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Empty text becomes the literal null, "null" in any casing is returned unchanged, and other
     * text is wrapped in single quotes; type is not read.
     */
    public static String singleQuoteValue(String text, int type) {
        if (text.isEmpty()) {
            return "null";
        }
        else if (text.equalsIgnoreCase("null")) {
            return text;
        }
        else {
            return "'" + text + "'";
        }
    }
}
