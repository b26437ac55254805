// Stand-in for the Carto Mobile SDK's MapEnvelope: the area a view covers, given by its bounds.
package com.carto.core;

public class MapEnvelope {
    private final MapBounds bounds;

    public MapEnvelope(MapBounds bounds) {
        this.bounds = bounds;
    }

    public MapBounds getBounds() {
        return bounds;
    }
}
