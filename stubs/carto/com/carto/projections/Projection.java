// Stand-in for the Carto Mobile SDK's Projection: converts between a projection and WGS84 (x = longitude, y = latitude).
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public abstract class Projection {
    public abstract MapBounds getBounds();

    public abstract MapPos fromWgs84(MapPos wgs84);

    public abstract MapPos toWgs84(MapPos pos);

    public abstract String getName();

    public MapPos fromLatLong(double lat, double lng) {
        return fromWgs84(new MapPos(lng, lat));
    }

    // x of the result is the latitude, y the longitude
    public MapPos toLatLong(double x, double y) {
        MapPos wgs84 = toWgs84(new MapPos(x, y));
        return new MapPos(wgs84.getY(), wgs84.getX());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Projection && ((Projection) o).getName().equals(getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
