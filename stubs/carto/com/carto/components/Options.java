// Stand-in for the Carto Mobile SDK's Options: map view settings (base projection EPSG:3857).
package com.carto.components;

import com.carto.core.MapRange;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

public class Options {
    private final Projection baseProjection = new EPSG3857();
    private boolean rotatable = true;
    private MapRange tiltRange = new MapRange(30, 90);
    private MapRange zoomRange = new MapRange(0, 24);
    private int tileThreadPoolSize = 1;

    public Projection getBaseProjection() {
        return baseProjection;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public MapRange getTiltRange() {
        return tiltRange;
    }

    public void setTiltRange(MapRange tiltRange) {
        this.tiltRange = tiltRange;
    }

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public int getTileThreadPoolSize() {
        return tileThreadPoolSize;
    }

    public void setTileThreadPoolSize(int size) {
        this.tileThreadPoolSize = Math.max(1, size);
    }
}
