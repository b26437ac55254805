// Stand-in for the Carto Mobile SDK's PointStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyle extends Style {
    private final float size;
    private final float clickSize;
    private final Bitmap bitmap;

    PointStyle(PointStyleBuilder b) {
        super(b);
        size = b.size;
        clickSize = b.clickSize;
        bitmap = b.bitmap;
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
}
