// Stand-in for the Carto Mobile SDK's LineStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class LineStyleBuilder extends StyleBuilder {
    float width = 12;
    float clickWidth = -1;
    Bitmap bitmap;
    float stretchFactor = 1;
    LineJoinType lineJoinType = LineJoinType.LINE_JOIN_TYPE_MITER;
    LineEndType lineEndType = LineEndType.LINE_END_TYPE_ROUND;

    public void setWidth(float width) {
        this.width = width;
    }

    public void setClickWidth(float clickWidth) {
        this.clickWidth = clickWidth;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    public void setLineJoinType(LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
    }

    public void setLineEndType(LineEndType lineEndType) {
        this.lineEndType = lineEndType;
    }

    public LineStyle buildStyle() {
        return new LineStyle(this);
    }
}
