// Stand-in for the Carto Mobile SDK's RasterTileLayer.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

public class RasterTileLayer extends TileLayer {
    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }
}
