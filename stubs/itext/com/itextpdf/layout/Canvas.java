// Stand-in for iText 7's layout Canvas: places text on the current page or in a form XObject.
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.property.TextAlignment;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.HashMap;

public class Canvas extends ElementPropertyContainer<Canvas> {
    private final PdfContentByte content;

    /**
     * The rootArea argument is ignored, whereas iText lays content out within it.
     */
    public Canvas(PdfPage page, Rectangle rootArea) {
        content = page.getDocument().openPdfWriter().getDirectContent();
    }

    public Canvas(PdfFormXObject formXObject, PdfDocument pdfDocument) {
        content = formXObject.getTemplate(pdfDocument.openPdfWriter());
    }

    public Canvas showTextAligned(Paragraph paragraph, float x, float y, TextAlignment alignment) {
        ColumnText.showTextAligned(content, align(alignment), paragraph.toPdf(inherit(new HashMap<>())), x, y, 0);
        return this;
    }

    public Canvas showTextAligned(String text, float x, float y, TextAlignment alignment) {
        return showTextAligned(new Paragraph(text), x, y, alignment);
    }

    public void close() {
    }
}
