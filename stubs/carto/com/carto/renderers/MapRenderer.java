// Stand-in for the Carto Mobile SDK's MapRenderer: captures the map view as a bitmap.
package com.carto.renderers;

public abstract class MapRenderer {
    protected MapRenderer() {
    }

    public abstract void captureRendering(RendererCaptureListener listener, boolean waitWhileUpdating);
}
