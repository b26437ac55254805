// Stand-in for the Carto Mobile SDK's GeometryCollectionStyle: styles for the parts of a collection.
package com.carto.styles;

public class GeometryCollectionStyle extends Style {
    private final PointStyle pointStyle;
    private final LineStyle lineStyle;
    private final PolygonStyle polygonStyle;

    GeometryCollectionStyle(GeometryCollectionStyleBuilder b) {
        super(b);
        pointStyle = b.pointStyle;
        lineStyle = b.lineStyle;
        polygonStyle = b.polygonStyle;
    }

    public PointStyle getPointStyle() {
        return pointStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public PolygonStyle getPolygonStyle() {
        return polygonStyle;
    }
}
