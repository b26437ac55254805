// Stand-in for the Carto Mobile SDK's Style: base of element styles (colour).
package com.carto.styles;

import com.carto.graphics.Color;

public abstract class Style {
    private final Color color;

    Style(StyleBuilder builder) {
        this.color = builder.color;
    }

    public Color getColor() {
        return color;
    }
}
