/*
 * Replaces PdfDocument's native writing with OpenPDF, so a PDF can be produced and read back in
 * tests. startPage sizes each page's recorded canvas to the page. finishPage copies the text drawn
 * on that canvas into two parallel lists. writeTo replays those texts page by page into an OpenPDF
 * document. Only pages finished before writeTo is called appear in the output, in the order they
 * were finished.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Android writes a PdfDocument with its native Skia PDF backend, which Robolectric does not have (the pages' canvases
 * only record what is drawn on them). This writes the text the app drew on each page, where it drew it, into a real
 * PDF with OpenPDF.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /**
     * The PdfDocument this shadow stands behind; the reflector calls its own startPage and
     * finishPage on it.
     */
    @RealObject private PdfDocument real;
    /**
     * Parallel with texts: index p holds the size of the p-th finished page, and both lists grow
     * together in finishPage.
     */
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private final List<List<ShadowCanvas.TextHistoryEvent>> texts = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // a canvas handle of Robolectric's own, which the page's canvas releases when the page is finished
        return new android.graphics.Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Calls PdfDocument's own startPage through the Direct_ interface, which does not pass
        // through this shadow and so does not recurse into it.
        PdfDocument.Page page = reflector(Direct_.class, real).startPage(info);
        ShadowLegacyCanvas canvas = Shadow.extract(page.getCanvas());
        // Lets code that asks the page's canvas for its width or height get the page size.
        canvas.setWidth(info.getPageWidth());
        canvas.setHeight(info.getPageHeight());
        return page;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        List<ShadowCanvas.TextHistoryEvent> list = new ArrayList<>();
        // The text events are copied before the real finishPage runs, because that call releases
        // the page's canvas.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) list.add(canvas.getDrawnTextEvent(i));
        infos.add(page.getInfo());
        texts.add(list);
        reflector(Direct_.class, real).finishPage(page);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws Exception {
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, out);
        // Keeps doc.close() from closing the caller's stream; the caller owns it.
        writer.setCloseStream(false);
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        for (int p = 0; p < infos.size(); p++) {
            float h = infos.get(p).getPageHeight();
            // setPageSize takes effect on the next open or newPage, so it must come before them.
            doc.setPageSize(new Rectangle(infos.get(p).getPageWidth(), h));
            if (p == 0) doc.open();
            else doc.newPage();
            PdfContentByte cb = writer.getDirectContent();
            for (ShadowCanvas.TextHistoryEvent t : texts.get(p)) {
                Paint.Align align = t.paint == null ? Paint.Align.LEFT : t.paint.getTextAlign();
                int a = align == Paint.Align.CENTER ? PdfContentByte.ALIGN_CENTER : align == Paint.Align.RIGHT ? PdfContentByte.ALIGN_RIGHT : PdfContentByte.ALIGN_LEFT;
                cb.beginText();
                // Falls back to 12 points when there is no paint or its text size is zero or
                // negative.
                cb.setFontAndSize(font, t.paint == null || t.paint.getTextSize() <= 0 ? 12 : t.paint.getTextSize());
                // PDF measures y up from the bottom, while the canvas measures it down from the
                // top. On an 842-high page, text drawn at y 100 lands at 742.
                cb.showTextAligned(a, t.text, t.x, h - t.y, 0);
                cb.endText();
            }
        }
        // With no finished pages the loop never opens the document, so it is opened here before
        // close.
        if (infos.isEmpty()) {
            doc.open();
            doc.newPage();
        }
        doc.close();
    }

    /**
     * Declares PdfDocument methods that the reflector invokes directly on the real object,
     * skipping this shadow's overrides.
     */
    @ForType(PdfDocument.class)
    interface Direct_ {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);

        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
