// Stand-in for iText 7's Paragraph: texts and images, rendered as an OpenPDF Paragraph.
package com.itextpdf.layout.element;

import com.itextpdf.layout.ElementPropertyContainer;
import com.lowagie.text.Chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Paragraph extends ElementPropertyContainer<Paragraph> {
    private final List<ElementPropertyContainer<?>> children = new ArrayList<>();

    public Paragraph() {
    }

    public Paragraph(String text) {
        add(text);
    }

    public Paragraph(Text text) {
        add(text);
    }

    public Paragraph add(String text) {
        return add(new Text(text));
    }

    public Paragraph add(Text text) {
        children.add(text);
        return this;
    }

    /** An image goes on its own line below the text before it. */
    public Paragraph add(Image image) {
        children.add(image);
        return this;
    }

    public com.lowagie.text.Paragraph toPdf(Map<String, Object> parent) {
        Map<String, Object> p = inherit(parent);
        com.lowagie.text.Paragraph paragraph = new com.lowagie.text.Paragraph();
        paragraph.setFont(font(p));
        // Line spacing is 1.2 times the font size, while iText's Paragraph defaults to 1.35.
        paragraph.setLeading(0, 1.2f);
        paragraph.setAlignment(align(p.get("textAlignment")));
        for (ElementPropertyContainer<?> child : children) {
            if (child instanceof Text) {
                paragraph.add(((Text) child).toPdf(p));
            } else {
                paragraph.add(Chunk.NEWLINE);
                paragraph.add(new Chunk(((Image) child).toPdf(null), 0, 0, true));
            }
        }
        return paragraph;
    }
}
