// Stand-in for the Carto Mobile SDK's MultiGeometry: a collection of geometries.
package com.carto.geometry;

import com.carto.core.MapBounds;

import java.util.ArrayList;
import java.util.List;

public class MultiGeometry extends Geometry {
    final List<Geometry> geometries = new ArrayList<>();

    public MultiGeometry(GeometryVector geometries) {
        this.geometries.addAll(geometries);
    }

    MultiGeometry(List<? extends Geometry> geometries) {
        this.geometries.addAll(geometries);
    }

    public int getGeometryCount() {
        return geometries.size();
    }

    public Geometry getGeometry(int index) {
        return geometries.get(index);
    }

    @Override
    public MapBounds getBounds() {
        MapBounds bounds = new MapBounds();
        for (Geometry geometry : geometries) {
            bounds.expandToContain(geometry.getBounds());
        }
        return bounds;
    }
}
