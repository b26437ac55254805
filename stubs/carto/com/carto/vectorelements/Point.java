// Stand-in for the Carto Mobile SDK's Point vector element.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.PointGeometry;
import com.carto.styles.PointStyle;

public class Point extends VectorElement {
    private PointGeometry geometry;
    private PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        this(new PointGeometry(pos), style);
    }

    public Point(PointGeometry geometry, PointStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public PointGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(PointGeometry geometry) {
        this.geometry = geometry;
    }

    public MapPos getPos() {
        return geometry.getPos();
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }

    public PointStyle getStyle() {
        return style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
