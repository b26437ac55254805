// Stand-in for iText 7's Color: colour components from 0 to 1.
package com.itextpdf.kernel.colors;

public class Color {
    protected final float[] colorValue;

    protected Color(float[] colorValue) {
        this.colorValue = colorValue;
    }

    public float[] getColorValue() {
        return colorValue;
    }
}
