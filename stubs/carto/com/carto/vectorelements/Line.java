// Stand-in for the Carto Mobile SDK's Line vector element.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

public class Line extends VectorElement {
    private LineGeometry geometry;
    private LineStyle style;

    public Line(MapPosVector poses, LineStyle style) {
        this(new LineGeometry(poses), style);
    }

    public Line(LineGeometry geometry, LineStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public LineGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(LineGeometry geometry) {
        this.geometry = geometry;
    }

    public MapPosVector getPoses() {
        return geometry.getPoses();
    }

    public void setPoses(MapPosVector poses) {
        geometry = new LineGeometry(poses);
    }

    public LineStyle getStyle() {
        return style;
    }

    public void setStyle(LineStyle style) {
        this.style = style;
    }
}
