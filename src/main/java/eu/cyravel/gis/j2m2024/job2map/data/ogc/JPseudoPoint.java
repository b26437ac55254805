/*
 * Point subclass placed at the fixed position (-1, -1). The CSV and GML exporters check for this
 * type and write no geometry for it.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import com.carto.core.MapPos;
import com.carto.styles.PointStyle;
import com.carto.vectorelements.Point;

public class JPseudoPoint extends Point {
    private static final MapPos pseudoMapPos = new MapPos(-1, -1);
    public JPseudoPoint(PointStyle pointStyle) {
        super(pseudoMapPos, pointStyle);
    }
}
