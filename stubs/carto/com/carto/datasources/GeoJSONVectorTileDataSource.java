// Stand-in for the Carto Mobile SDK's GeoJSONVectorTileDataSource: keeps named layers and their GeoJSON (no tiles are built).
package com.carto.datasources;

import com.carto.core.Variant;

import java.util.ArrayList;
import java.util.List;

public class GeoJSONVectorTileDataSource extends TileDataSource {
    private final List<String> layerNames = new ArrayList<>();
    private final List<Variant> layerGeoJSON = new ArrayList<>();

    public GeoJSONVectorTileDataSource(int minZoom, int maxZoom) {
        super(minZoom, maxZoom);
    }

    public int createLayer(String name) {
        layerNames.add(name);
        layerGeoJSON.add(new Variant());
        return layerNames.size() - 1;
    }

    public void setLayerGeoJSON(int layerIndex, Variant geoJSON) {
        layerGeoJSON.set(layerIndex, geoJSON);
        notifyTilesChanged(false);
    }
}
