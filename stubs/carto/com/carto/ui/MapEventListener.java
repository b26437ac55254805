// Stand-in for the Carto Mobile SDK's MapEventListener: told about map moves and clicks.
package com.carto.ui;

public abstract class MapEventListener {
    public void onMapMoved() {
    }

    public void onMapIdle() {
    }

    public void onMapStable() {
    }

    public void onMapClicked(MapClickInfo mapClickInfo) {
    }

    public void delete() {
    }
}
