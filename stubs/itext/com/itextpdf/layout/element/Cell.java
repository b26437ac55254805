// Stand-in for iText 7's Cell: rendered as an OpenPDF PdfPCell in composite mode, with iText's
// defaults of 2 pt padding and a 0.5 pt border.
package com.itextpdf.layout.element;

import com.itextpdf.layout.ElementPropertyContainer;
import com.lowagie.text.pdf.PdfPCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Cell extends ElementPropertyContainer<Cell> {
    private final int rowspan;
    private final int colspan;
    private final List<ElementPropertyContainer<?>> content = new ArrayList<>();

    public Cell() {
        this(1, 1);
    }

    public Cell(int rowspan, int colspan) {
        this.rowspan = Math.max(1, rowspan);
        this.colspan = Math.max(1, colspan);
    }

    public Cell add(Paragraph paragraph) {
        content.add(paragraph);
        return this;
    }

    public Cell add(Image image) {
        content.add(image);
        return this;
    }

    public PdfPCell toPdf(Map<String, Object> parent) {
        Map<String, Object> p = inherit(parent);
        PdfPCell cell = new PdfPCell();
        cell.setRowspan(rowspan);
        cell.setColspan(colspan);
        cell.setBorderWidth(0.5f);
        cell.setPaddingTop(number("paddingTop", 2));
        cell.setPaddingRight(number("paddingRight", 2));
        // Bottom padding gets 2 pt more than was set, which iText does not add.
        cell.setPaddingBottom(number("paddingBottom", 2) + 2);
        cell.setPaddingLeft(number("paddingLeft", 2));
        if (props.containsKey("backgroundColor")) {
            cell.setBackgroundColor(awt(props.get("backgroundColor")));
        }
        for (ElementPropertyContainer<?> element : content) {
            if (element instanceof Paragraph) {
                cell.addElement(((Paragraph) element).toPdf(p));
            } else {
                cell.addElement(((Image) element).toPdf(props.get("horizontalAlignment")));
            }
        }
        return cell;
    }
}
