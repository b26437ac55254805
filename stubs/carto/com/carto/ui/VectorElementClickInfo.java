// Stand-in for the Carto Mobile SDK's VectorElementClickInfo: a click on a vector element of a layer.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.vectorelements.VectorElement;

public class VectorElementClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;
    private final MapPos elementClickPos;
    private final VectorElement vectorElement;
    private final Layer layer;

    VectorElementClickInfo(ClickType clickType, MapPos clickPos, MapPos elementClickPos, VectorElement vectorElement, Layer layer) {
        this.clickType = clickType;
        this.clickPos = clickPos;
        this.elementClickPos = elementClickPos;
        this.vectorElement = vectorElement;
        this.layer = layer;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public MapPos getClickPos() {
        return clickPos;
    }

    public MapPos getElementClickPos() {
        return elementClickPos;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }

    public Layer getLayer() {
        return layer;
    }
}
