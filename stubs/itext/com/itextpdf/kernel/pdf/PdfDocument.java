// Stand-in for iText 7's PdfDocument: backed by an OpenPDF document and writer, opened when the
// first content arrives. END_PAGE handlers run from OpenPDF's onEndPage, the last one on close().
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;
import com.lowagie.text.pdf.PdfPageEventHelper;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    private final PdfWriter writer;
    PageSize pageSize = PageSize.A4;
    private final List<IEventHandler> endPageHandlers = new ArrayList<>();
    private com.lowagie.text.Document document;
    private com.lowagie.text.pdf.PdfWriter pdfWriter;
    private int pagesBeforeOpen;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
    }

    public void setDefaultPageSize(PageSize pageSize) {
        this.pageSize = pageSize;
    }

    public void addEventHandler(String type, IEventHandler handler) {
        // Handlers for any other event type are dropped, while iText keeps them for their type.
        if (PdfDocumentEvent.END_PAGE.equals(type)) {
            endPageHandlers.add(handler);
        }
    }

    public PdfPage addNewPage() {
        // Before the OpenPDF document opens, no page is made and only a counter rises, unlike
        // iText, where each call adds a page.
        if (document == null) {
            return new PdfPage(this, ++pagesBeforeOpen);
        }
        document.newPage();
        return new PdfPage(this, getNumberOfPages());
    }

    public int getPageNumber(PdfPage page) {
        return page.number;
    }

    public int getNumberOfPages() {
        return document == null ? pagesBeforeOpen : pdfWriter.getPageNumber();
    }

    /** The OpenPDF document, opened with the given margins (top, right, bottom, left) on first use. */
    public com.lowagie.text.Document openPdfDocument(float[] margins) {
        if (document == null) {
            document = new com.lowagie.text.Document(new com.lowagie.text.Rectangle(pageSize.getWidth(), pageSize.getHeight()),
                    margins[3], margins[1], margins[0], margins[2]);
            pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.out);
            pdfWriter.setPageEvent(new PdfPageEventHelper() {
                @Override
                public void onEndPage(com.lowagie.text.pdf.PdfWriter w, com.lowagie.text.Document d) {
                    PdfPage page = new PdfPage(PdfDocument.this, w.getPageNumber());
                    for (IEventHandler handler : endPageHandlers) {
                        handler.handleEvent(new PdfDocumentEvent(PdfDocumentEvent.END_PAGE, PdfDocument.this, page));
                    }
                }
            });
            document.open();
        }
        return document;
    }

    public com.lowagie.text.pdf.PdfWriter openPdfWriter() {
        openPdfDocument(new float[]{36, 36, 36, 36});
        return pdfWriter;
    }

    public void close() {
        openPdfWriter().setPageEmpty(false);
        document.close();
    }
}
