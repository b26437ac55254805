// Stand-in for the Carto Mobile SDK's GeometryCollectionStyleBuilder.
package com.carto.styles;

public class GeometryCollectionStyleBuilder extends StyleBuilder {
    PointStyle pointStyle;
    LineStyle lineStyle;
    PolygonStyle polygonStyle;

    public void setPointStyle(PointStyle pointStyle) {
        this.pointStyle = pointStyle;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public void setPolygonStyle(PolygonStyle polygonStyle) {
        this.polygonStyle = polygonStyle;
    }

    public GeometryCollectionStyle buildStyle() {
        return new GeometryCollectionStyle(this);
    }
}
