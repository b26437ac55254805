// Stand-in for the Carto Mobile SDK's Text vector element.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.styles.TextStyle;

public class Text extends Billboard {
    private TextStyle style;
    private String text;

    public Text(MapPos pos, TextStyle style, String text) {
        this(new PointGeometry(pos), style, text);
    }

    public Text(Geometry geometry, TextStyle style, String text) {
        super(geometry);
        this.style = style;
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public TextStyle getStyle() {
        return style;
    }

    public void setStyle(TextStyle style) {
        this.style = style;
    }
}
