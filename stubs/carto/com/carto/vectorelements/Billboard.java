// Stand-in for the Carto Mobile SDK's Billboard: base of markers and texts (anchored at a geometry, rotatable).
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;

public abstract class Billboard extends VectorElement {
    private Geometry geometry;
    private float rotation;

    Billboard(Geometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
