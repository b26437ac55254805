// Stand-in for iText 7's Link: text that opens a URI when clicked.
package com.itextpdf.layout.element;

import com.itextpdf.kernel.pdf.action.PdfAction;
import com.lowagie.text.Chunk;

import java.util.Map;

public class Link extends Text {
    private final PdfAction action;

    public Link(String text, PdfAction action) {
        super(text);
        this.action = action;
    }

    @Override
    public Chunk toPdf(Map<String, Object> parent) {
        return super.toPdf(parent).setAnchor(action.getUri());
    }
}
