// Stand-in for the Carto Mobile SDK's RendererCaptureListener: receives a captured map image.
package com.carto.renderers;

import com.carto.graphics.Bitmap;

public abstract class RendererCaptureListener {
    public void onMapRendered(Bitmap bitmap) {
    }
}
