// Stand-in for the Carto Mobile SDK's TileLayer: a layer drawn from the tiles of a TileDataSource.
package com.carto.layers;

import com.carto.components.Layers;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapTile;
import com.carto.datasources.TileDataSource;

public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;
    private boolean preloading = true;

    protected TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public boolean isPreloading() {
        return preloading;
    }

    public void setPreloading(boolean preloading) {
        this.preloading = preloading;
    }

    public void clearTileCaches(boolean all) {
        Layers.changed(this);
    }

    // north-west corner of the tile in the data source's projection
    public MapPos calculateMapTileOrigin(MapTile mapTile) {
        MapBounds b = dataSource.getProjection().getBounds();
        double w = (b.getMax().getX() - b.getMin().getX()) / (1 << mapTile.getZoom());
        double h = (b.getMax().getY() - b.getMin().getY()) / (1 << mapTile.getZoom());
        return new MapPos(b.getMin().getX() + mapTile.getX() * w, b.getMax().getY() - mapTile.getY() * h);
    }
}
