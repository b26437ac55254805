// Stand-in for the Carto Mobile SDK's MultiLineGeometry.
package com.carto.geometry;

public class MultiLineGeometry extends MultiGeometry {
    public MultiLineGeometry(LineGeometryVector geometries) {
        super(geometries);
    }

    @Override
    public LineGeometry getGeometry(int index) {
        return (LineGeometry) super.getGeometry(index);
    }
}
