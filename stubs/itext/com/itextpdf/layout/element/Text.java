// Stand-in for iText 7's Text: a run of text, rendered as an OpenPDF Chunk.
package com.itextpdf.layout.element;

import com.itextpdf.layout.ElementPropertyContainer;
import com.lowagie.text.Chunk;

import java.util.Map;

public class Text extends ElementPropertyContainer<Text> {
    protected final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public Chunk toPdf(Map<String, Object> parent) {
        return new Chunk(text, font(inherit(parent)));
    }
}
