// Stand-in for the Carto Mobile SDK's MarkerStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder extends BillboardStyleBuilder {
    float size = 20;
    float clickSize = -1;
    Bitmap bitmap;
    float anchorPointX;
    float anchorPointY = -1;

    public void setSize(float size) {
        this.size = size;
    }

    public void setClickSize(float clickSize) {
        this.clickSize = clickSize;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setAnchorPoint(float x, float y) {
        this.anchorPointX = x;
        this.anchorPointY = y;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(this);
    }
}
