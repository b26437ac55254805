// Stand-in for the Carto Mobile SDK's TileDataSource: supplies map tiles (x, y from the north-west, zoom) in EPSG:3857.
package com.carto.datasources;

import com.carto.components.Layers;
import com.carto.core.MapBounds;
import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

public abstract class TileDataSource {
    private final int minZoom;
    private final int maxZoom;
    private final Projection projection = new EPSG3857();

    protected TileDataSource() {
        this(0, 24);
    }

    protected TileDataSource(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public Projection getProjection() {
        return projection;
    }

    public MapBounds getDataExtent() {
        return projection.getBounds();
    }

    public TileData loadTile(MapTile mapTile) {
        return null;
    }

    /**
     * This stub ignores removeTiles. In the Carto SDK it decides whether old tiles are dropped
     * before new ones load.
     */
    public void notifyTilesChanged(boolean removeTiles) {
        Layers.changed(this);
    }
}
