// Stand-in for the Carto Mobile SDK's EPSG4326: WGS84 longitude/latitude in degrees.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

public class EPSG4326 extends Projection {
    @Override
    public MapBounds getBounds() {
        return new MapBounds(new MapPos(-180, -90), new MapPos(180, 90));
    }

    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        return new MapPos(wgs84.getX(), wgs84.getY(), wgs84.getZ());
    }

    @Override
    public MapPos toWgs84(MapPos pos) {
        return new MapPos(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public String getName() {
        return "EPSG:4326";
    }
}
