// Stand-in for the Carto Mobile SDK's GeometryCollection vector element (multi geometries).
package com.carto.vectorelements;

import com.carto.geometry.MultiGeometry;
import com.carto.styles.GeometryCollectionStyle;

public class GeometryCollection extends VectorElement {
    private MultiGeometry geometry;
    private GeometryCollectionStyle style;

    public GeometryCollection(MultiGeometry geometry, GeometryCollectionStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public MultiGeometry getGeometry() {
        return geometry;
    }

    public void setGeometry(MultiGeometry geometry) {
        this.geometry = geometry;
    }

    public GeometryCollectionStyle getStyle() {
        return style;
    }

    public void setStyle(GeometryCollectionStyle style) {
        this.style = style;
    }
}
