// Stand-in for the Carto Mobile SDK's PersistentCacheTileDataSource: passes tile requests to its source
// (the cache file path is kept; nothing is stored).
package com.carto.datasources;

import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;

public class PersistentCacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private final String databasePath;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
        this.databasePath = databasePath;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    @Override
    public TileData loadTile(MapTile mapTile) {
        return dataSource.loadTile(mapTile);
    }
}
