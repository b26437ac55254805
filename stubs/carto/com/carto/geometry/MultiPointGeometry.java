// Stand-in for the Carto Mobile SDK's MultiPointGeometry.
package com.carto.geometry;

public class MultiPointGeometry extends MultiGeometry {
    public MultiPointGeometry(PointGeometryVector geometries) {
        super(geometries);
    }

    @Override
    public PointGeometry getGeometry(int index) {
        return (PointGeometry) super.getGeometry(index);
    }
}
