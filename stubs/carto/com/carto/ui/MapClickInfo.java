// Stand-in for the Carto Mobile SDK's MapClickInfo: type and map position (base projection) of a click.
package com.carto.ui;

import com.carto.core.MapPos;

public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;

    MapClickInfo(ClickType clickType, MapPos clickPos) {
        this.clickType = clickType;
        this.clickPos = clickPos;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public MapPos getClickPos() {
        return clickPos;
    }
}
