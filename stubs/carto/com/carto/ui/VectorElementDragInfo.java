// Stand-in for the Carto Mobile SDK's VectorElementDragInfo: a point drag on a selected element.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.vectorelements.VectorElement;

public class VectorElementDragInfo {
    private final VectorElement vectorElement;
    private final ScreenPos screenPos;
    private final MapPos mapPos;

    VectorElementDragInfo(VectorElement vectorElement, ScreenPos screenPos, MapPos mapPos) {
        this.vectorElement = vectorElement;
        this.screenPos = screenPos;
        this.mapPos = mapPos;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    public ScreenPos getScreenPos() {
        return screenPos;
    }

    public MapPos getMapPos() {
        return mapPos;
    }
}
