// Stand-in for iText 7's PdfCanvas: draws on the current page's OpenPDF content.
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.lowagie.text.pdf.PdfWriter;

public class PdfCanvas {
    private final PdfWriter writer;

    public PdfCanvas(PdfPage page) {
        this.writer = page.getDocument().openPdfWriter();
    }

    public PdfCanvas addXObject(PdfFormXObject xObject, float x, float y) {
        writer.getDirectContent().addTemplate(xObject.getTemplate(writer), x, y);
        return this;
    }

    public void release() {
    }
}
