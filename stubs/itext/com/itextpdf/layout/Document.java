// Stand-in for iText 7's layout Document: adds elements to the PdfDocument's OpenPDF document,
// laid out at once, so the page count is known after each add.
package com.itextpdf.layout;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.Table;

import java.util.HashMap;

public class Document extends ElementPropertyContainer<Document> {
    private final PdfDocument pdfDocument;
    private float[] margins = {36, 36, 36, 36};

    public Document(PdfDocument pdfDocument) {
        this.pdfDocument = pdfDocument;
    }

    public void setMargins(float top, float right, float bottom, float left) {
        margins = new float[]{top, right, bottom, left};
    }

    public Document add(Table table) {
        pdfDocument.openPdfDocument(margins).add(table.toPdf(inherit(new HashMap<>())));
        return this;
    }

    public void close() {
        pdfDocument.close();
    }
}
