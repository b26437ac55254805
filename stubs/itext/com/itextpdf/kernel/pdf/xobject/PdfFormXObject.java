// Stand-in for iText 7's PdfFormXObject: an OpenPDF template, made when first drawn or placed.
// Its content is written when the document closes, so it may be filled after it was placed.
package com.itextpdf.kernel.pdf.xobject;

import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfTemplate;

public class PdfFormXObject {
    private final Rectangle bBox;
    private PdfTemplate template;

    public PdfFormXObject(Rectangle bBox) {
        this.bBox = bBox;
    }

    public PdfTemplate getTemplate(com.lowagie.text.pdf.PdfWriter writer) {
        if (template == null) {
            template = writer.getDirectContent().createTemplate(bBox.getWidth(), bBox.getHeight());
        }
        return template;
    }
}
