// Stand-in for the Carto Mobile SDK's PointStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {
    float size = 20;
    float clickSize = -1;
    Bitmap bitmap;

    public void setSize(float size) {
        this.size = size;
    }

    public void setClickSize(float clickSize) {
        this.clickSize = clickSize;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public PointStyle buildStyle() {
        return new PointStyle(this);
    }
}
