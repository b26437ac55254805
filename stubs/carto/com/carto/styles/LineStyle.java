// Stand-in for the Carto Mobile SDK's LineStyle.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class LineStyle extends Style {
    private final float width;
    private final float clickWidth;
    private final Bitmap bitmap;
    private final float stretchFactor;
    private final LineJoinType lineJoinType;
    private final LineEndType lineEndType;

    LineStyle(LineStyleBuilder b) {
        super(b);
        width = b.width;
        clickWidth = b.clickWidth;
        bitmap = b.bitmap;
        stretchFactor = b.stretchFactor;
        lineJoinType = b.lineJoinType;
        lineEndType = b.lineEndType;
    }

    public float getWidth() {
        return width;
    }

    public float getClickWidth() {
        return clickWidth;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getStretchFactor() {
        return stretchFactor;
    }

    public LineJoinType getLineJoinType() {
        return lineJoinType;
    }

    public LineEndType getLineEndType() {
        return lineEndType;
    }
}
