// Stand-in for the Carto Mobile SDK's CullState: the view area for which data is loaded.
package com.carto.renderers.components;

import com.carto.core.MapBounds;
import com.carto.core.MapEnvelope;
import com.carto.core.MapPos;
import com.carto.projections.Projection;

public class CullState {
    private final MapBounds bounds;
    private final Projection projection;

    // bounds in the given (base) projection
    public CullState(MapBounds bounds, Projection projection) {
        this.bounds = bounds;
        this.projection = projection;
    }

    public MapEnvelope getEnvelope() {
        return new MapEnvelope(bounds);
    }

    public MapEnvelope getProjectionEnvelope(Projection target) {
        if (target.equals(projection)) {
            return new MapEnvelope(bounds);
        }
        MapBounds result = new MapBounds();
        MapPos min = bounds.getMin();
        MapPos max = bounds.getMax();
        for (MapPos p : new MapPos[]{min, max, new MapPos(min.getX(), max.getY()), new MapPos(max.getX(), min.getY())}) {
            result.expandToContain(target.fromWgs84(projection.toWgs84(p)));
        }
        return new MapEnvelope(result);
    }
}
