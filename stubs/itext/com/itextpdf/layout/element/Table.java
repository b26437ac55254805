// Stand-in for iText 7's Table: cells filled row by row, rendered as an OpenPDF PdfPTable whose
// last row is completed with empty cells.
package com.itextpdf.layout.element;

import com.itextpdf.layout.ElementPropertyContainer;
import com.itextpdf.layout.property.UnitValue;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Table extends ElementPropertyContainer<Table> {
    private final float[] columnWidths;
    private final List<Cell> cells = new ArrayList<>();
    private UnitValue width;

    public Table(float[] pointColumnWidths) {
        this.columnWidths = pointColumnWidths;
    }

    public Table setWidth(UnitValue width) {
        this.width = width;
        return this;
    }

    /**
     * Has no effect here; columns always keep their given widths, whereas iText's auto layout may
     * resize them.
     */
    public Table setFixedLayout() {
        return this;
    }

    public Table addCell(Cell cell) {
        cells.add(cell);
        return this;
    }

    public PdfPTable toPdf(Map<String, Object> parent) {
        PdfPTable table = new PdfPTable(columnWidths);
        if (width != null && width.isPercentValue()) {
            table.setWidthPercentage(width.getValue());
        } else {
            float total = 0;
            for (float w : columnWidths) total += w;
            table.setTotalWidth(width != null ? width.getValue() : total);
            table.setLockedWidth(true);
        }
        Map<String, Object> p = inherit(parent);
        for (Cell cell : cells) {
            table.addCell(cell.toPdf(p));
        }
        table.completeRow();
        return table;
    }
}
