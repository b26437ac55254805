// Stand-in for the Carto Mobile SDK's TextStyle.
package com.carto.styles;

import com.carto.graphics.Color;

public class TextStyle extends BillboardStyle {
    private final float fontSize;
    private final Color strokeColor;
    private final float strokeWidth;
    private final String textField;
    private final boolean flippable;

    TextStyle(TextStyleBuilder b) {
        super(b);
        fontSize = b.fontSize;
        strokeColor = b.strokeColor;
        strokeWidth = b.strokeWidth;
        textField = b.textField;
        flippable = b.flippable;
    }

    public float getFontSize() {
        return fontSize;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public String getTextField() {
        return textField;
    }

    public boolean isFlippable() {
        return flippable;
    }
}
