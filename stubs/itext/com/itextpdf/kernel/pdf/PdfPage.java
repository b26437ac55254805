// Stand-in for iText 7's PdfPage: a page of a PdfDocument, valid while its page event runs.
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;

public class PdfPage {
    final PdfDocument document;
    final int number;

    PdfPage(PdfDocument document, int number) {
        this.document = document;
        this.number = number;
    }

    public Rectangle getPageSize() {
        return document.pageSize;
    }

    public PdfDocument getDocument() {
        return document;
    }
}
