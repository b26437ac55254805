// Stand-in for iText 7's ElementPropertyContainer: the style properties of layout elements. Font
// size, bold, colour and text alignment pass down to children; the rest belong to the element.
package com.itextpdf.layout;

import com.itextpdf.kernel.colors.Color;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.Element;
import com.lowagie.text.Font;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public abstract class ElementPropertyContainer<T extends ElementPropertyContainer<T>> {
    /**
     * Only these four pass to children; iText also inherits others, such as the font.
     */
    private static final List<String> INHERITED = List.of("fontSize", "bold", "fontColor", "textAlignment");
    protected final Map<String, Object> props = new HashMap<>();

    protected T set(String key, Object value) {
        props.put(key, value);
        return (T) this;
    }

    public T setFontSize(float fontSize) {
        return set("fontSize", fontSize);
    }

    public T setBold() {
        return set("bold", true);
    }

    public T setFontColor(Color color) {
        return set("fontColor", color);
    }

    public T setTextAlignment(TextAlignment alignment) {
        return set("textAlignment", alignment);
    }

    public T setHorizontalAlignment(HorizontalAlignment alignment) {
        return set("horizontalAlignment", alignment);
    }

    public T setBackgroundColor(Color color) {
        return set("backgroundColor", color);
    }

    public T setPadding(float padding) {
        set("paddingTop", padding).set("paddingRight", padding).set("paddingBottom", padding);
        return set("paddingLeft", padding);
    }

    public T setPaddingTop(float padding) {
        return set("paddingTop", padding);
    }

    public T setPaddingLeft(float padding) {
        return set("paddingLeft", padding);
    }

    public T setMargin(float margin) {
        return set("margin", margin);
    }

    /** The style's properties apply where the element has not set its own. */
    public T addStyle(Style style) {
        // Copies the style's values now, so later changes to the Style are not seen, whereas iText
        // keeps the Style and reads it when rendering.
        style.props.forEach(props::putIfAbsent);
        return (T) this;
    }

    /** The properties children inherit: the parent's, overridden by this element's own. */
    protected Map<String, Object> inherit(Map<String, Object> parent) {
        Map<String, Object> result = new HashMap<>(parent);
        for (String key : INHERITED) {
            if (props.containsKey(key)) result.put(key, props.get(key));
        }
        return result;
    }

    protected float number(String key, float fallback) {
        Object value = props.get(key);
        return value == null ? fallback : (Float) value;
    }

    protected static java.awt.Color awt(Object color) {
        float[] v = ((Color) color).getColorValue();
        return new java.awt.Color(v[0], v[1], v[2]);
    }

    protected static Font font(Map<String, Object> p) {
        Object size = p.get("fontSize");
        Object color = p.get("fontColor");
        return new Font(Font.HELVETICA, size == null ? 12 : (Float) size,
                Boolean.TRUE.equals(p.get("bold")) ? Font.BOLD : Font.NORMAL,
                color == null ? java.awt.Color.BLACK : awt(color));
    }

    protected static int align(Object alignment) {
        String name = alignment == null ? "LEFT" : alignment.toString();
        switch (name) {
            case "CENTER": return Element.ALIGN_CENTER;
            case "RIGHT": return Element.ALIGN_RIGHT;
            case "JUSTIFIED": return Element.ALIGN_JUSTIFIED;
            default: return Element.ALIGN_LEFT;
        }
    }
}
