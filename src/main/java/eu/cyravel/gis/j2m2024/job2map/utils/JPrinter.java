/*
 * Builds a one-feature A4 PDF report with iText: an optional map snapshot, a header with the
 * feature id, layer legend name, user name, email, timestamp and scale, then attributes, optional
 * photos and related-feature rows, with a "Page N of M" footer. The constructor saves the snapshot
 * as a JPEG in the print cache and frees the bitmap. printFeature then picks one of three layout
 * methods. Each layout calls createDocument first, which sets the shared pdfDocument, doc, table
 * and footer fields, and then fills that single two-column table. Finally it adds the table to the
 * document, writes the total page count into the footer and closes the file, returning a JResult
 * instead of throwing.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.graphics.Bitmap;
import android.icu.text.SimpleDateFormat;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import com.carto.core.StringVariantMap;
import com.itextpdf.io.font.otf.Glyph;
import com.itextpdf.io.font.otf.GlyphLine;
import com.itextpdf.io.image.ImageData;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.Color;
import com.itextpdf.kernel.colors.ColorConstants;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.events.Event;
import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.action.PdfAction;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Canvas;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.Style;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Link;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.element.Text;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.splitting.DefaultSplitCharacters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

public class JPrinter {
    /**
     * Map snapshot; null selects the layout without an image. After the constructor recycles it,
     * only its width and height are read, by printFeature.
     */
    private Bitmap bitmap;
    /**
     * Preformatted scale text, printed after "Scale ~ ".
     */
    private String scale;
    private String title;
    private JVectorElement jVectorElement;
    /**
     * pdfDocument, doc and table stay null until createDocument runs, so every layout method must
     * call it before adding rows.
     */
    private PdfDocument pdfDocument;
    private Document doc;
    private Table table;
    private File file;
    private PdfFooterHandler footer;
    /**
     * Also passed on to JWfsParser, so it controls photos in related-feature rows as well as in
     * the main feature.
     */
    private boolean printImages;
    /**
     * May be null, in which case addRelations adds nothing.
     */
    private List<JRelation> relationList;

    public JPrinter(JVectorElement jVectorElement,
                    Bitmap bitmap,
                    String mapTitle,
                    String scale,
                    boolean printImages,
                    List<JRelation> relationList,
                    File file)
    {
        this.jVectorElement = jVectorElement;
        this.bitmap = bitmap;
        this.scale = scale;
        this.title = mapTitle;
        this.file = file;
        this.printImages = printImages;
        this.relationList = relationList;

        // The JPEG is written here, at construction time, so it exists before a layout method
        // reads it back from disk.
        if (this.bitmap != null)
        {
            getJPG();
        }
    }

    /**
     * Compresses the bitmap at JPEG quality 90 into memory and writes it as temp.jpg in the print
     * cache. The file name is fixed, so each JPrinter overwrites the same file. Exceptions are
     * swallowed, and the bitmap is recycled whether or not the write succeeded, so its pixels must
     * not be used afterwards.
     */
    private void getJPG() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] image = stream.toByteArray();
            File file = new File(JApplication.instance.getPrintCacheDirectory(), "temp.jpg");
            // createNewFile just returns false if temp.jpg already exists; the FileOutputStream
            // below truncates it either way.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(image);
            fos.close();
        } catch (Exception e) {
        }
        bitmap.recycle();
    }

    /**
     * Layout choice: no bitmap leads to the text-only layout, a wider-than-tall bitmap to
     * landscape, and anything else to portrait. For example, 800x600 is landscape, while both
     * 600x600 and 600x900 are portrait.
     */
    public JResult printFeature()
    {
        if (bitmap==null) {
            return this.createDocumentNoGeom();
        } else if (bitmap.getWidth()>bitmap.getHeight()) {
            return this.createDocumentLandscape();
        } else {
            return this.createDocumentPortrait();
        }
    }

    /**
     * Resolves an Android colour resource to its ARGB int and builds an iText DeviceRgb from the
     * 0–255 red, green and blue parts; alpha is dropped.
     */
    public static Color getColor(int id)
    {
        int color = ContextCompat.getColor(JApplication.instance, id);
        return new DeviceRgb(android.graphics.Color.red(color), android.graphics.Color.green(color),
                android.graphics.Color.blue(color));
    }

    /**
     * Lets iText break a line after _ . / + - ? @ = as well as at its default split points, so
     * long URL-like or email-like strings can wrap inside a narrow cell.
     */
    private static class CustomSplitCharacters extends DefaultSplitCharacters {
        @Override
        public boolean isSplitCharacter(GlyphLine text, int glyphPos) {
            // Glyphs without a valid Unicode value are never split points, and the default rule is
            // not consulted for them.
            if (!text.get(glyphPos).hasValidUnicode()) return false;
            boolean baseRes = super.isSplitCharacter(text, glyphPos);
            Glyph glyph = text.get(glyphPos);
            boolean res =
                    glyph.getUnicode()=='_' ||
                            glyph.getUnicode()=='.' ||
                            glyph.getUnicode()=='/' ||
                            glyph.getUnicode()=='+' ||
                            glyph.getUnicode()=='-' ||
                            glyph.getUnicode()=='?' ||
                            glyph.getUnicode()=='@' ||
                            glyph.getUnicode()=='='||
                            baseRes;
            return res;
        }
    }

    /**
     * Must run first in every layout method. The PdfWriter opens the target file, which is where
     * FileNotFoundException comes from. The footer handler is registered before any page is added,
     * so END_PAGE reaches it for each page.
     */
    public void createDocument()
            throws FileNotFoundException
    {
        // Creating a PdfWriter
        PdfWriter writer = new PdfWriter(this.file);

        // Creating a PdfDocument
        pdfDocument = new PdfDocument(writer);
        pdfDocument.setDefaultPageSize(PageSize.A4);

        footer = new PdfFooterHandler();
        pdfDocument.addEventHandler(PdfDocumentEvent.END_PAGE, footer);

        pdfDocument.addNewPage();

        // Creating a Document
        doc = new Document(pdfDocument);

        // Setting margins for the document
        doc.setMargins(36, 36, 36, 35);

        float smallFirstColumnWidth = 262;
        float smallSecondColumnWidth = 262;

        float[] smallPointColumnWidths = {smallFirstColumnWidth, smallSecondColumnWidth};

        // A fixed layout at 100% width keeps both columns at their declared equal widths instead
        // of sizing them to their content.
        table =
                new Table(smallPointColumnWidths)
                        .setWidth(UnitValue.createPercentValue(100)).setFixedLayout();

        // The title must not be null. An empty title simply leaves out the spanning title row.
        if (!this.title.isEmpty()) {

            Paragraph paragraph = new Paragraph(this.title)
                    .setFontColor(getColor(R.color.colorPrimary))
                    .setTextAlignment(TextAlignment.CENTER)
                    .setFontSize(18).setBold();
            // Spans both columns, so it fills a whole row on its own.
            table.addCell(new Cell(0, 2).add(paragraph));

        }
    }

    public JResult createDocumentNoGeom()
    {
        try
        {
            this.createDocument();

            // The current workspace user's email is both printed and used as the key for the
            // full-name lookup below.
            String email = JWorkspace.getInstance().getjUser().getEmail();

            Text shortKeyText = new Text(jVectorElement.getId())
                    .setFontColor(getColor(R.color.colorPrimary))
                    .setFontSize(15)
                    .setBold();

            Text layerText = new Text("\n"+jVectorElement.getJMapLayer().getLegendName())
                    .setFontColor(getColor(R.color.colorAccent))
                    .setFontSize(13)
                    .setBold();

            String fullName = J2MDbHelper.getInstance().getFullName(email);

            Text nameText = new Text(fullName)
                    .setFontSize(10);

            Text emailText = new Text("\n("+email+")")
                    .setFontSize(10).setFontColor(ColorConstants.GRAY);

            Text dateText = new Text("\n" + new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(new Date()))
                    .setFontSize(10);

            Text scaleText = new Text("\nScale ~ " + scale)
                    .setFontSize(10);

            Paragraph idLayerParagraph = new Paragraph(shortKeyText)
                    .add(layerText);

            // The id/layer cell and the user-info cell fill the two columns of one row, so the
            // attribute title that follows starts on a fresh row.
            table.addCell((new Cell()).add(idLayerParagraph).setTextAlignment(TextAlignment.CENTER));

            Paragraph auxParagraph = new Paragraph(nameText)
                    .add(emailText).add(dateText).add(scaleText);

            table.addCell((new Cell()).add(auxParagraph).setTextAlignment(TextAlignment.CENTER));

            this.addAttributes(table, jVectorElement);

            if (this.printImages) {
                this.addImages(table, jVectorElement);
            }

            //relations
            this.addRelations();

            // The table is added only once every row exists, so all pages are laid out here, and
            // END_PAGE fires for each of them.
            doc.add(table);

            // This must follow doc.add, when the page count is final, and precede close, so the
            // shared placeholder is filled before it is written out.
            footer.writeTotal(pdfDocument);

            doc.close();

            return JResult.getSuccessObject(file);

        }catch (Exception e)
        {
            // Any failure, including an unopenable file, comes back as a JResult error instead of
            // an exception.
            return JResult.getError(e);
        }
    }

    public JResult createDocumentLandscape()
    {
        try
        {
            this.createDocument();

            String email = JWorkspace.getInstance().getjUser().getEmail();

            Text shortKeyText = new Text(jVectorElement.getId())
                    .setFontColor(getColor(R.color.colorPrimary))
                    .setFontSize(15)
                    .setBold();

            Text layerText = new Text("\n"+jVectorElement.getJMapLayer().getLegendName())
                    .setFontColor(getColor(R.color.colorAccent))
                    .setFontSize(13)
                    .setBold();

            String fullName = J2MDbHelper.getInstance().getFullName(email);

            Text nameText = new Text(fullName)
                    .setFontSize(10);

            Text emailText = new Text("\n("+email+")")
                    .setFontSize(10).setFontColor(ColorConstants.GRAY);

            Text dateText = new Text("\n" + new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(new Date()))
                    .setFontSize(10);

            Text scaleText = new Text("\nScale ~ " + scale)
                    .setFontSize(10);

            Paragraph idLayerParagraph = new Paragraph(shortKeyText)
                    .add(layerText);

            table.addCell((new Cell()).add(idLayerParagraph).setTextAlignment(TextAlignment.CENTER));

            Paragraph auxParagraph = new Paragraph(nameText)
                    .add(emailText).add(dateText).add(scaleText);

            table.addCell((new Cell()).add(auxParagraph).setTextAlignment(TextAlignment.CENTER));

            // Reads back the JPEG the constructor wrote into the print cache.
            ImageData imageData = ImageDataFactory.create(new File(JApplication.instance.getPrintCacheDirectory(), "temp.jpg").getAbsolutePath());
            Image image = new Image(imageData);

            // The image spans the full usable width, with its height kept proportional. For a
            // 1600x900 snapshot, imgHeight = 900 × 523.5 / 1600 ≈ 294.5.
            float scaleRatio = 523.5f;
            float imgHeight = (image.getImageHeight() * scaleRatio)/image.getImageWidth();
            // Spans both columns, placing the map as a full-width row under the header row.
            Cell imageCell = new Cell(0, 2).setHorizontalAlignment(HorizontalAlignment.CENTER).setPadding(0).setMargin(0).add(image.scaleToFit(523.5f, imgHeight));
            table.addCell(imageCell);

            this.addAttributes(table, jVectorElement);

            if (this.printImages) {
                this.addImages(table, jVectorElement);
            }

            //relations
            this.addRelations();

            doc.add(table);

            footer.writeTotal(pdfDocument);

            doc.close();

            return JResult.getSuccessObject(file);
        }catch (Exception e)
        {
            return JResult.getError(e);
        }
    }

    public JResult createDocumentPortrait()
    {
        try
        {
            this.createDocument();

            // Reads the snapshot from print/temp.jpg under the app cache directory.
            ImageData imageData = ImageDataFactory.create(new File(JApplication.instance.getCacheDir().getAbsolutePath(), "/print/temp.jpg").getAbsolutePath());
            Image image = new Image(imageData);

            // The second scaleToFit call below replaces this 262x770 box. getImageWidth and
            // getImageHeight return the image's own pixel size, so for 600x900, imgHeight = 900 ×
            // 262 / 600 = 393.
            image.scaleToFit(262f, 770f);
            float scaleRatio = 262f;
            float imgHeight = (image.getImageHeight() * scaleRatio)/image.getImageWidth();
            Cell imageCell = new Cell().setHorizontalAlignment(HorizontalAlignment.CENTER).setPadding(0).setMargin(0).add(image.scaleToFit(scaleRatio, imgHeight));

            // In portrait the map takes the left column, and the single text cell added below
            // fills the right column of the same row.
            table.addCell(imageCell);

            Text shortKeyText = new Text(jVectorElement.getId())
                    .setFontColor(getColor(R.color.colorPrimary))
                    .setFontSize(15)
                    .setBold();

            Text layerText = new Text("\n"+jVectorElement.getJMapLayer().getLegendName())
                    .setFontColor(getColor(R.color.colorAccent))
                    .setFontSize(13)
                    .setBold();

            String email = JWorkspace.getInstance().getjUser().getEmail();

            String fullName = J2MDbHelper.getInstance().getFullName(email);

            // A leading newline is needed here because the name continues the same paragraph after
            // the layer text, unlike the other layouts, where it starts its own cell.
            Text nameText = new Text("\n"+ fullName)
                    .setFontSize(10);

            Text emailText = new Text("\n("+email+")")
                    .setFontSize(10).setFontColor(ColorConstants.GRAY);

            Text dateText = new Text("\n" + new SimpleDateFormat("dd MMMM yyyy HH:mm:ss").format(new Date()))
                    .setFontSize(10);

            Text scaleText = new Text("\nScale ~ " + scale)
                    .setFontSize(10);

            Paragraph layerParagraph = new Paragraph(shortKeyText)
                    .add(layerText)
                    .add(nameText)
                    .add(emailText)
                    .add(dateText)
                    .add(scaleText);
            table.addCell(new Cell().add(layerParagraph).setTextAlignment(TextAlignment.CENTER));

            this.addAttributes(table, jVectorElement);

            if (this.printImages) {
                this.addImages(table, jVectorElement);
            }

            //relations
            this.addRelations();

            doc.add(table);

            footer.writeTotal(pdfDocument);

            doc.close();

            return JResult.getSuccessObject(file);

        }catch (Exception e)
        {
            return JResult.getError(e);
        }
    }

    /**
     * Adds a title row and then one photo per cell, so photos pair up two per row. Each entry's
     * second value is a file name under files/images; a local copy there is used, and otherwise
     * the first value is downloaded. A failed photo becomes an "ERROR" cell that still takes its
     * slot, so the pairing holds.
     */
    public static void addImages(Table table, JVectorElement jVectorElement)
    {
        Pair<String, String> attrPair = JWorkspace.getInstance().getOpenJobTaskUuids();
        // Takes both ids from the workspace and asks the database helper for this element's (url,
        // key) pairs.
        List<Pair<String, String>> imageUrls = J2MDbHelper.getInstance().getImagesToPrint(attrPair.first, attrPair.second, jVectorElement);

        if (imageUrls.size() > 0 )
        {
            Text titleText = new Text(JApplication.instance.getString(R.string.d_t_images))
                    .setFontColor(getColor(R.color.colorPrimary))
                    .setFontSize(13)
                    .setBold();
            table.addCell(new Cell(0, 2).add(new Paragraph(titleText).setTextAlignment(TextAlignment.CENTER)).setPaddingTop(10));

            for (Pair<String, String> url: imageUrls) {
                Image image = null;
                String key = url.second;

                JResult jResult;
                // Prefer the locally stored copy, otherwise download it
                File tempFile = new File(JApplication.instance.getFilesDir().getAbsolutePath()+"/images/"+key);
                if (tempFile.exists()) {
                    try {
                        ImageData imageData = ImageDataFactory.create(tempFile.getAbsolutePath());
                        image = new Image(imageData);

                        jResult = JResult.getSuccessObject(image);
                    } catch (Exception e) {
                        jResult = JResult.getError(-1);
                    }
                } else {
                    jResult = JNetworkHelper.downloadImage(url.first);
                }

                if (jResult.isError()) {
                    table.addCell(new Cell().add(new Paragraph("ERROR")));
                    continue;
                }

                try {

                    // A result object that isn't an Image throws ClassCastException here, which
                    // the catch turns into an "ERROR" cell.
                    image = (Image) jResult.getResultObject();

                    Cell imageCell = new Cell()
                            .setHorizontalAlignment(HorizontalAlignment.CENTER)
                            .setPadding(0)
                            .add(image.scaleToFit(261.5f, 261.5f));
                    table.addCell(imageCell);

                }catch (Exception e)
                {
                    table.addCell(new Cell().add(new Paragraph("ERROR")));
                    continue;
                }

            }

            // With an odd count, such as 3 photos, one empty cell completes the last row, so later
            // rows begin in the left column.
            if (imageUrls.size() > 0 && imageUrls.size() % 2 != 0) {
                table.addCell(new Cell());
            }
        }
    }

    /**
     * Adds a spanning "attributes" title, then one cell per printed field, two per row, with
     * alternating row shading.
     */
    public static void addAttributes(Table table, JVectorElement jVectorElement) {
        Text titleText = new Text(JApplication.instance.getString(R.string.attributes))
                .setFontColor(getColor(R.color.colorPrimary))
                .setFontSize(13)
                .setBold();

        table.addCell(new Cell(0, 2).add(new Paragraph(titleText).setTextAlignment(TextAlignment.CENTER)).setPaddingTop(10));

        int numberOfAttrCells = 0;
        // Starting at 2 makes the first row count as even, so it is shaded. Cells 1 and 2 are
        // shaded, the counter moves to 3 after cell 2, cells 3 and 4 are plain, and so on.
        int numberOfRows = 2;

        StringVariantMap map = jVectorElement.getMetaData();

        Style styleSmallBlue = new Style().setFontSize(10).setPadding(2).setBold().setFontColor(getColor(R.color.colorPrimary));
        Style styleFieldValue = new Style().setFontSize(11).setPaddingLeft(6);
        Style styleFieldLink = new Style().setFontSize(11).setPaddingLeft(6).setFontColor(ColorConstants.BLUE);
        Color colorAlternateRows = getColor(R.color.colorPrimaryLight);

        // The layer's "null_values" print setting, false by default, decides whether fields whose
        // value is the "null" placeholder are printed.
        boolean printEmptyAttributes = JSONHelper.getBoolean(jVectorElement.getJMapLayer().getPrintSettings(), "null_values", false);

        for (JField tempAttr : jVectorElement.getFieldList()) {

            // Hidden fields, and the placeholder fields skipped below, never reach the counter, so
            // they don't shift the pairing or the shading.
            if (!tempAttr.isVisible()) continue;

            Text attributeNameText = new Text(tempAttr.getFieldAlias() + ":")
                    .addStyle(styleSmallBlue);

            String aux = getValue(tempAttr, map);

            if ((!printEmptyAttributes) && (aux.equalsIgnoreCase("null"))) continue;

            Text attributeValueText = new Text("\n" + aux)
                    .addStyle(styleFieldValue);

            int type = tempAttr.getInputType();
            Paragraph paragraph = new Paragraph(attributeNameText);
            // The "null" placeholder is always printed as plain text, even for link or image field
            // types.
            if (aux.equals("null")) {
                paragraph.add(attributeValueText);
            } else if (type == 10 || type == 12) {
                paragraph.add(new Link(aux, PdfAction.createURI(aux)).addStyle(styleFieldLink));
            } else if (type == 9) {
                // For type 9 the value is handed to the downloader together with the field. A
                // download error, or a result that isn't an Image, falls back to printing the
                // text.
                JResult jResult = JNetworkHelper.downloadImage(tempAttr, aux);
                Image image = null;

                if (jResult.isError()) {
                    paragraph.add(attributeValueText);
                } else {
                    try {
                        image = (Image) jResult.getResultObject();
                        image.scaleToFit(262f, 262f);
                        image.setHorizontalAlignment(HorizontalAlignment.RIGHT);
                        paragraph.add(image);
                    } catch (Exception e) {
                        paragraph.add(attributeValueText);
                    }
                }

            } else {
                paragraph.add(attributeValueText);
            }

            numberOfAttrCells++;

            Cell attributeCell = new Cell()
                    .setPadding(0)
                    .add(paragraph);

            if (numberOfRows % 2 == 0) {
                attributeCell.setBackgroundColor(colorAlternateRows);
            }

            table.addCell(attributeCell);

            // The row counter advances after every second cell, so both cells of a row share the
            // same shading.
            if (numberOfAttrCells % 2 == 0) {
                numberOfRows++;
            }
        }

        // An odd number of printed fields leaves a half row; the filler cell takes that row's
        // shading so the band stays even.
        if (numberOfAttrCells % 2 != 0) {
            // Add an empty attribute cell to complete the row
            if (numberOfRows % 2 == 0) {
                table.addCell(new Cell().setBackgroundColor(colorAlternateRows));
            } else {
                table.addCell(new Cell());
            }
        }
    }


    /**
     * Returns the "null" placeholder when the metadata map lacks the field's key or the field's
     * display string is empty. The map is only checked for the key; the printed text comes from
     * the field.
     */
    private static String getValue(JField fieldtoPrint, StringVariantMap map) {
        String aux = "";
        if (map.has_key(fieldtoPrint.getFieldName())) {
            aux = fieldtoPrint.getDisplayString();
            if (aux.isEmpty()) {
                aux = "null";
            }
        } else {
            aux = "null";
        }
        return aux;
    }

    /**
     * For each relation flagged for printing, builds a table config for this element and lets
     * JWfsParser append that relation's rows into the shared table. It therefore needs
     * createDocument to have set table.
     */
    public void addRelations()
    {
        if (this.relationList == null) return;

        for (JRelation relation: this.relationList) {

            if (!relation.doPrint()) continue;

            JTableConfig jTableConfig = new JTableConfig(jVectorElement, relation, null, false);

            JWfsParser.getFeaturesForPrint(jTableConfig, table, this.printImages);
        }
    }

    private float calculateImageCellScaleRatio(Image image)
    {
        float w = image.getImageWidth();
        float h = image.getImageHeight();

        if (!(w > 0 && h > 0)) return 1;

        float wRatio = 263 / w;
        float hRatio = 263 / h;

        float ratio = (hRatio < wRatio) ? hRatio : wRatio;
        if (ratio > 1)
            ratio = 1;

        return ratio;
    }



    /**
     * On each page end it draws a right-aligned "Page N of" ending at (300, 25) and places one
     * shared placeholder just after it. Every page refers to that same placeholder, so writeTotal
     * fills in the total for all pages at once.
     */
    public static class PdfFooterHandler implements IEventHandler {
        protected float side = 20;
        protected float x = 300;
        protected float y = 25;
        protected float space = 4.5f;
        protected float descent = 3;
        /**
         * A 20x20-point form object left blank until writeTotal draws the page count into it.
         */
        protected PdfFormXObject placeholder;
        private Table table;

        public PdfFooterHandler() {
            placeholder =
                    new PdfFormXObject(new Rectangle(0, 0, side, side));
        }

        @Override
        public void handleEvent(Event event) {
            PdfDocumentEvent docEvent = (PdfDocumentEvent) event;
            PdfDocument pdfDoc = docEvent.getDocument();
            PdfPage page = docEvent.getPage();
            // Gives the 1-based position of the page that just ended.
            int pageNumber = pdfDoc.getPageNumber(page);
            Rectangle pageSize = page.getPageSize();
            PdfCanvas pdfCanvas = new PdfCanvas(page);
            // The layout Canvas is closed before the XObject is added through the lower-level
            // PdfCanvas on the same page.
            Canvas canvas = new Canvas(page, pageSize);

            canvas.setFontSize(10f);
            canvas.showTextAligned(new Paragraph().add("Page ").add(String.valueOf(pageNumber)).add(" of"), x, y, TextAlignment.RIGHT);
            canvas.close();

            // The total page count is filled into the placeholder later by writeTotal
            pdfCanvas.addXObject(placeholder, x + space, y - descent);
            pdfCanvas.release();
        }

        public void writeTotal(PdfDocument pdf) {

            Canvas canvas = new Canvas(placeholder, pdf);
            canvas.setFontSize(10f);
            // Drawing at y = descent inside the placeholder puts the number's baseline at 22 + 3 =
            // 25 on the page, level with "Page N of".
            canvas.showTextAligned(String.valueOf(pdf.getNumberOfPages()), 0, descent, TextAlignment.LEFT);
            canvas.close();
        }
    }
}
