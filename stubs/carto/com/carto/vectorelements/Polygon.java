// Stand-in for the Carto Mobile SDK's Polygon vector element.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyle;

public class Polygon extends VectorElement {
    private PolygonGeometry geometry;
    private PolygonStyle style;

    public Polygon(MapPosVector poses, PolygonStyle style) {
        this(new PolygonGeometry(poses), style);
    }

    public Polygon(MapPosVector poses, MapPosVectorVector holes, PolygonStyle style) {
        this(new PolygonGeometry(poses, holes), style);
    }

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public PolygonGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(PolygonGeometry geometry) {
        this.geometry = geometry;
    }

    public MapPosVector getPoses() {
        return geometry.getPoses();
    }

    public void setPoses(MapPosVector poses) {
        geometry = new PolygonGeometry(poses, geometry.getHoles());
    }

    public MapPosVectorVector getHoles() {
        return geometry.getHoles();
    }

    public void setHoles(MapPosVectorVector holes) {
        geometry = new PolygonGeometry(geometry.getPoses(), holes);
    }

    public PolygonStyle getStyle() {
        return style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }
}
