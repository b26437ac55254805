// Stand-in for the Carto Mobile SDK's PolygonStyle: fill colour and outline style.
package com.carto.styles;

public class PolygonStyle extends Style {
    private final LineStyle lineStyle;

    PolygonStyle(PolygonStyleBuilder b) {
        super(b);
        lineStyle = b.lineStyle;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
