// Stand-in for the Carto Mobile SDK's TextStyleBuilder.
package com.carto.styles;

import com.carto.graphics.Color;

public class TextStyleBuilder extends BillboardStyleBuilder {
    float fontSize = 12;
    Color strokeColor = new Color(0xff000000);
    float strokeWidth;
    String textField = "";
    boolean flippable = true;

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public void setFlippable(boolean flippable) {
        this.flippable = flippable;
    }

    public TextStyle buildStyle() {
        return new TextStyle(this);
    }
}
