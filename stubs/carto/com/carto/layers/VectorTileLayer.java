// Stand-in for the Carto Mobile SDK's VectorTileLayer: keeps its tile decoder (tiles are not decoded).
package com.carto.layers;

import com.carto.datasources.TileDataSource;
import com.carto.vectortiles.MBVectorTileDecoder;

public class VectorTileLayer extends TileLayer {
    private final MBVectorTileDecoder decoder;

    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public MBVectorTileDecoder getTileDecoder() {
        return decoder;
    }
}
