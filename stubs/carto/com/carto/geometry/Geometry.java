// Stand-in for the Carto Mobile SDK's Geometry: base of all geometries.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Geometry {
    public abstract MapBounds getBounds();

    public MapPos getCenterPos() {
        return getBounds().getCenter();
    }

    static MapBounds bounds(Iterable<MapPos> poses) {
        MapBounds bounds = new MapBounds();
        for (MapPos pos : poses) {
            bounds.expandToContain(pos);
        }
        return bounds;
    }

    @Override
    public String toString() {
        return new WKTGeometryWriter().writeGeometry(this);
    }
}
