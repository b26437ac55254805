// Stand-in for the Carto Mobile SDK's StyleBuilder: base of style builders (colour).
package com.carto.styles;

import com.carto.graphics.Color;

public abstract class StyleBuilder {
    Color color = new Color(0xffffffff);

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }
}
