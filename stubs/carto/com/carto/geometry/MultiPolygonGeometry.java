// Stand-in for the Carto Mobile SDK's MultiPolygonGeometry.
package com.carto.geometry;

public class MultiPolygonGeometry extends MultiGeometry {
    public MultiPolygonGeometry(PolygonGeometryVector geometries) {
        super(geometries);
    }

    @Override
    public PolygonGeometry getGeometry(int index) {
        return (PolygonGeometry) super.getGeometry(index);
    }
}
