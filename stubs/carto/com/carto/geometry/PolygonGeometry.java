// Stand-in for the Carto Mobile SDK's PolygonGeometry: an outer ring with optional holes.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;

public class PolygonGeometry extends Geometry {
    private final MapPosVector poses = new MapPosVector();
    private final MapPosVectorVector holes = new MapPosVectorVector();

    public PolygonGeometry(MapPosVector poses) {
        this(poses, new MapPosVectorVector());
    }

    // the first ring is the outer one, the others are holes
    public PolygonGeometry(MapPosVectorVector rings) {
        this(rings.isEmpty() ? new MapPosVector() : rings.get(0), new MapPosVectorVector());
        for (int i = 1; i < rings.size(); i++) {
            MapPosVector copy = new MapPosVector();
            copy.addAll(rings.get(i));
            holes.add(copy);
        }
    }

    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
        this.poses.addAll(poses);
        for (MapPosVector hole : holes) {
            MapPosVector copy = new MapPosVector();
            copy.addAll(hole);
            this.holes.add(copy);
        }
    }

    public MapPosVector getPoses() {
        MapPosVector copy = new MapPosVector();
        copy.addAll(poses);
        return copy;
    }

    public MapPosVectorVector getHoles() {
        MapPosVectorVector copy = new MapPosVectorVector();
        for (MapPosVector hole : holes) {
            MapPosVector c = new MapPosVector();
            c.addAll(hole);
            copy.add(c);
        }
        return copy;
    }

    @Override
    public MapBounds getBounds() {
        return bounds(poses);
    }
}
