/*
 * Interface for factories that build CARTO vector elements from map positions plus a metadata map.
 * Single points, lines and polygons (an outer ring and a vector of hole rings) come from raw
 * positions. The multi-geometry methods group elements that are already built into a
 * GeometryCollection, and createMultigeometry returns them as an array.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.core.StringVariantMap;
import com.carto.vectorelements.GeometryCollection;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.Point;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;

import java.util.List;

public interface IGeomFactory {
    Point createPoint(MapPos pos, StringVariantMap metaData);

    Line createLine(MapPosVector pos, StringVariantMap metaData);

    Polygon createPolygon(MapPosVector outerRing, MapPosVectorVector holes, StringVariantMap metaData);

    GeometryCollection createMultiPoint(List<VectorElement> points, StringVariantMap metaData);

    GeometryCollection createMultiLine(List<VectorElement> pointLines, StringVariantMap metaData);

    GeometryCollection createMultiPolygon(List<VectorElement> polygons, StringVariantMap metaData);

    VectorElement[] createMultigeometry(List<VectorElement> elements);

    Marker createMarker(MapPos pos, String style, StringVariantMap metaData);
}
