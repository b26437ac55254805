// Stand-in for the Carto Mobile SDK's Layer: visibility, opacity and visible zoom range of a map layer.
package com.carto.layers;

import com.carto.components.Layers;
import com.carto.core.MapRange;

public abstract class Layer {
    private boolean visible = true;
    private float opacity = 1;
    private MapRange visibleZoomRange = new MapRange(0, Float.POSITIVE_INFINITY);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        Layers.changed(this);
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange range) {
        this.visibleZoomRange = range;
        Layers.changed(this);
    }
}
