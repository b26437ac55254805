// Stand-in for the Carto Mobile SDK's MarkerStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyle extends BillboardStyle {
    private final float size;
    private final float clickSize;
    private final Bitmap bitmap;
    private final float anchorPointX;
    private final float anchorPointY;

    MarkerStyle(MarkerStyleBuilder b) {
        super(b);
        size = b.size;
        clickSize = b.clickSize;
        bitmap = b.bitmap;
        anchorPointX = b.anchorPointX;
        anchorPointY = b.anchorPointY;
    }

    public float getSize() {
        return size;
    }

    public float getClickSize() {
        return clickSize;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getAnchorPointX() {
        return anchorPointX;
    }

    public float getAnchorPointY() {
        return anchorPointY;
    }
}
