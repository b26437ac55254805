// Stand-in for the Carto Mobile SDK's TileData: the encoded data of one tile.
package com.carto.datasources.components;

import com.carto.core.BinaryData;

public class TileData {
    private final BinaryData data;

    public TileData(BinaryData data) {
        this.data = data;
    }

    public BinaryData getData() {
        return data;
    }
}
