/*
 * Renders two PDF documents with Android's PdfDocument into the app's files directory: a two-page
 * consent declaration for digital water meters and a one-page meter exchange protocol. Both
 * generators read customer and meter values from a StringVariantMap, preferring the overwrite_
 * keys for name and address where present. Both also draw a letterhead built from the address JSON
 * stored in the current project's k5 module. Each generator deletes any older file of the same
 * name, draws A4 pages measured in points, and scales an optional signature bitmap into a fixed
 * band above the printed name and date. It returns the written file, or null when anything throws.
 * The exchange protocol also loads photos of the removed and the installed meter from the images
 * subfolder, and their bottom edge decides where the confirmation sentence is placed.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static members, so no instance state is shared between calls; every page drawing
 * method works on the Canvas it is handed.
 */
public class TauschPdfHelper implements IK5Zaehlertausch {

    /**
     * Reads the address block used by both letterhead variants, and it is called again for every
     * page drawn.
     */
    private static JSONObject getAdrObject() {
        // Takes the layer string of the first element of the current project's k5 module, parses
        // it as JSON and then picks its anschrift object. This assumes the module exists and has
        // at least one element; otherwise the exception reaches the generator's catch.
        JSONObject trch = JSONHelper.getJSONObjectFromString(JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer());
        return JSONHelper.getJSONObject(trch, "anschrift");
    }

    /**
     * Builds the two-page consent PDF: page one holds customer data, consent text and signature,
     * and page two holds ten question and answer blocks in two columns. Returns the file, or null
     * on any exception.
     */
    public static File getDatenschutzPdf(StringVariantMap tr_data, Bitmap sigBitmap) {
        try {
            File path = JApplication.instance.getFilesDir();

            int x = 0, y = 0;

            // The file is named after the new meter number (t_zaehler_nr). Deleting and recreating
            // it means a repeated call for the same meter replaces the earlier PDF, and an empty
            // number still yields a valid name.
            File file = new File(path, "datenschutzvereinbarung_" + StringVariantMapHelper.getString(tr_data, "t_zaehler_nr", "") + ".pdf");
            if (file.exists()) file.delete();
            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            // Every page below must be started and finished on this document before writeTo is
            // called.
            PdfDocument document = new PdfDocument();

            // DIN A4 in points (1/72 inch)
            final int DINa4Width = 595;
            final int DINa4Height = 842;

            // Create a new page
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(DINa4Width, DINa4Height, 1).create();
            // 595 by 842 points is A4 (210 by 297 mm at 72 points per inch); page two reuses this
            // same pageInfo.
            PdfDocument.Page page1 = document.startPage(pageInfo);
            Canvas canvas1 = page1.getCanvas();

            createHeader(canvas1);

            // TEXT FORMATS
            Paint paint = new Paint();
            paint.setARGB(255, 0, 0, 0);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(8);

            Paint paintB = new Paint();
            paintB.setARGB(255, 0, 0, 0);
            paintB.setTextAlign(Paint.Align.CENTER);
            paintB.setTextSize(16);
            paintB.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // TITEL
            canvas1.drawText("Einwilligungserklärung zur Verwendung von digitalen Wasserzählern", canvas1.getWidth() / 2, 150, paintB);

            // DATA
            Paint paintL = new Paint();
            paintL.setARGB(255, 0, 0, 0);
            paintL.setTextAlign(Paint.Align.LEFT);
            paintL.setTextSize(12);

            // paintU is copied before the underline flag is set on paintL, so bold labels stay
            // plain and only the data values are underlined.
            Paint paintU = new Paint(paintL);
            paintU.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paintL.setFlags(Paint.UNDERLINE_TEXT_FLAG);

            Rect bounds = new Rect();
            // The bold label "Kundennummer:" is measured so that every value column starts past
            // it. Adding 44 gives the 40pt left margin plus a 4pt gap; for example, a 90pt wide
            // label puts the values at x=134.
            paintU.getTextBounds("Kundennummer:", 0, "Kundennummer:".length(), bounds);
            int dataX = x + bounds.width() + 44;

            // Data rows sit at baselines 200, 224, 248 and 272, 24pt apart.
            y = 200;

            //NAME
            canvas1.drawText("Name:", x + 40, y, paintU);
            // An overwrite_name entry, even an empty one, wins over the name field, because
            // has_key only checks that the key is present.
            if (tr_data.has_key("overwrite_name")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_name", ""), dataX, y, paintL);
            else canvas1.drawText(StringVariantMapHelper.getString(tr_data, "name", ""), dataX, y, paintL);
            y += 24;

            //ADRESSE
            canvas1.drawText("Anschrift:", x + 40, y, paintU);
            if (tr_data.has_key("overwrite_adresse")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_adresse", ""), dataX, y, paintL);
            else canvas1.drawText(StringVariantMapHelper.getString(tr_data, "adresse", ""), dataX, y, paintL);
            y += 24;

            //KUNDEN-NR
            canvas1.drawText("Kundennummer:", x + 40, y, paintU);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "kontonummer", ""), dataX, y, paintL);
            y += 24;

            //ZÄHLER NR
            canvas1.drawText("Zählernummer:", x + 40, y, paintU);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "t_zaehler_nr", ""), dataX, y, paintL);

            // THE SIGNATURE PART
            y = 320;

            Paint paintS = new Paint();
            paintS.setARGB(255, 0, 0, 0);
            paintS.setTextAlign(Paint.Align.LEFT);
            paintS.setTextSize(12);

            // The consent paragraph starts at baseline 320, about 48pt below the last data row.
            // Each line is hard-wrapped by hand and advanced 16pt, with larger jumps for paragraph
            // breaks.
            canvas1.drawText("Mit meiner untenstehenden Unterschrift willige ich ein, dass die Beispieltaler Versorgungs AG", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("nachfolgende personenbezogenen Daten", x + 40, y, paintS);
            y+=20;
            // Bullets are 2pt circles at x=80; the list text is drawn 4pt lower so the dot sits
            // near the middle of the text line.
            canvas1.drawCircle(x + 80, y, 2, paintS);
            canvas1.drawText("Zählernummer", x + 90, y+4, paintS);
            y+=16;
            canvas1.drawCircle(x + 80, y, 2, paintS);
            canvas1.drawText("Zählerstand", x + 90, y+4, paintS);
            y+=16;
            canvas1.drawCircle(x + 80, y, 2, paintS);
            canvas1.drawText("Jeweiliges Datum und Uhrzeit", x + 90, y+4, paintS);
            y+=28;

            canvas1.drawText("unter Zuhilfenahme des digitalen Wasserzählers gemäß den auf der Folgeseite näher", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("beschriebenen Bedingungen verarbeitet.", x + 40, y, paintS);
            y+=58;

            canvas1.drawText("Ich erteile diese Einwilligung freiwillig und kann diese jederzeit ohne Angabe von Gründen", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("für die Zukunft widerrufen, indem ich der Beispieltaler Versorgungs AG postalisch unter", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("Musterweg 1, 1234 Beispieltal oder per E-Mail kontakt@versorgung.example meinen", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("Widerruf gegen die Verarbeitung meiner personenbezogenen Daten mitteile, wobei durch", x + 40, y, paintS);
            y+=16;
            canvas1.drawText("den Widerruf die Rechtmäßigkeit, der bis dahin erfolgten Verarbeitung nicht berührt wird.", x + 40, y, paintS);
            y+=16;

            Paint paintSbottom = new Paint();
            paintSbottom.setARGB(255, 0, 0, 0);
            paintSbottom.setTextAlign(Paint.Align.CENTER);
            paintSbottom.setTextSize(12);

            // The printed name follows the same overwrite_name rule as the data rows, centered at
            // baseline 685, directly under the signature band.
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, tr_data.has_key("overwrite_name") ? "overwrite_name" : "name", ""), canvas1.getWidth() / 2, 685, paintSbottom);
            // The place line uses today's date at generation time, formatted with the device's
            // default locale for the month name.
            canvas1.drawText("Beispieltal am " + (new SimpleDateFormat("dd. MMMM yyyy")).format(new Date()), canvas1.getWidth() / 2, 699, paintSbottom);

            // SIGNATURE
            if (sigBitmap != null) {
                // The signature is fitted into the 60pt high band from y=620 to 680 and keeps its
                // aspect ratio. For example, a 300 by 100 bitmap becomes 180pt wide and is
                // centered with a left edge of (595-180)/2 = 207.
                Rect srcRect = new Rect(0, 0, sigBitmap.getWidth(), sigBitmap.getHeight());
                int sigYMax = 680;
                int sigYMin = 620;
                int sigHeight = sigYMax - sigYMin;
                int sigWidth = (int) ((float) sigBitmap.getWidth() / sigBitmap.getHeight() * sigHeight);
                int sigMarginLeft = (DINa4Width - sigWidth) / 2;

                Rect dstRec = new Rect(sigMarginLeft, sigYMin, sigMarginLeft + sigWidth, sigYMax);
                canvas1.drawBitmap(sigBitmap, srcRect, dstRec, null);
            }

            // Finish the page
            document.finishPage(page1);


            // Another page ////////////////////////////////////////////////////////////////////////
            PdfDocument.Page page2 = document.startPage(pageInfo);
            // Page one was finished before page two is started, since PdfDocument allows only one
            // open page at a time; page two gets its own header drawn again.
            Canvas canvas2 = page2.getCanvas();

            createHeader(canvas2);

            // QUESTIONS AND ANSWERS
            List<String> q = new ArrayList<>();
            // q and a are reused for every block and cleared before each block is filled, so no
            // lines leak from one block into the next.
            List<String> a = new ArrayList<>();
            // The first column starts at x=40 and the second at x=315, both at baseline 150. Each
            // column tracks its own running baseline, new_y and new_y2.
            int qax = 40;
            int qaFirst = 150;
            int new_y = 0;

            int qax2 = 315;
            int qaFirst2 = 150;
            int new_y2 = 0;

            // Q1
            q.add("Datenschutz?");
            a.add("Wir speichern und verarbeiten personenbezogene");
            a.add("Daten nur im zulässigen und unbedingt");
            a.add("notwendigen Ausmaß auf Basis der");
            a.add("Datenschutzgrundverordnung (DSGVO) und dem");
            a.add("österreichischen Datenschutzgesetz (DSG).");
            a.add("Zusätzlich haben wir organisatorische Maßnahmen");
            a.add("ergriffen. Jedem digitalen Zähler ist ein eigener");
            a.add("Verschlüsselungscode zugeordnet. Der digitale");
            a.add("Zähler sendet nicht zuordenbare Zahlensätze. Nur");
            a.add("wir können die Zahlen einem Kunden zuordnen.");
            a.add("Somit sind Ihre Zählerstandsdaten optimal");
            a.add("geschützt.");
            // printText returns the baseline of the last answer line, and the added 20pt separates
            // one block from the next. For example, Q1 with one question and 12 answer lines ends
            // at 150+16+11*14 = 320, so Q2 starts at 340.
            new_y = printText(canvas2, qax, qaFirst, q, a) + 20;

            // Q2
            q.clear();
            a.clear();
            q.add("Welche Daten werden verarbeitet?");
            a.add("Sie haben eingewilligt, dass die Beispieltaler");
            a.add("Versorgungs AG die auf der Vorderseite");
            a.add("angeführten personenbezogenen Daten unter");
            a.add("Zuhilfenahme des digitalen Wasserzählers");
            a.add("verarbeitet. Vertrauliche Informationen wie");
            a.add("Namen oder Adresse werden nicht übermittelt.");
            new_y = printText(canvas2, qax, new_y, q, a) + 20;

            // Q3
            q.clear();
            a.clear();
            q.add("Zu welchem Zweck werden die Daten");
            q.add("verarbeitet?");
            a.add("Die Verarbeitung der Daten erfolgt nur um die");
            a.add("Ermittlung des Wasserverbrauches und die Ablesung");
            a.add("des Zählerstandes, auch über Fernauslese,");
            a.add("durchzuführen. Zudem können anlassbezogene");
            a.add("Auslesungen etwa zur Ermittlung von");
            a.add("Wasserverlusten und zu Zwecken des");
            a.add("Rohrnetzmanagements durchgeführt werden. Es");
            a.add("findet keine automatische Entscheidungsfindung");
            a.add("statt.");
            new_y = printText(canvas2, qax, new_y, q, a) + 20;

            // Q4
            q.clear();
            a.clear();
            q.add("Wie wird der digitale Wasserzähler");
            q.add("ausgelesen?");
            a.add("Die Auslesung des Wasserzählers kann entweder");
            a.add("durch das LoRaWAN-Netzwerk erfolgen oder durch");
            a.add("visuelle Ablesung am Display.");
            new_y = printText(canvas2, qax, new_y, q, a) + 20;

            // Q5
            q.clear();
            a.clear();
            q.add("Wie oft werden die Daten ausgelesen");
            q.add("und übertragen?");
            a.add("Die Daten werden in der Regel zweimal pro Tag");
            a.add("ausgelesen und übertragen. Anlassbezogen kann es");
            a.add("auch dazwischen zur Auslesung kommen, z.B. wenn");
            a.add("Leckagen vermutet werden.");
            // The last block of a column needs no following position, so its return value is not
            // used.
            printText(canvas2, qax, new_y, q, a);

            // column2
            // Q6
            q.clear();
            a.clear();
            q.add("Wie lange werden die Daten");
            q.add("gespeichert?");
            a.add("Die Beispieltaler Versorgungs AG speichert die");
            a.add("Daten grundsätzlich gemäß der gesetzlichen");
            a.add("Aufbewahrungsfristen.");
            // The second column restarts at baseline 150 independently of how far the first column
            // went down.
            new_y2 = printText(canvas2, qax2, qaFirst2, q, a) + 20;

            // Q7
            q.clear();
            a.clear();
            q.add("An wen werden die Daten");
            q.add("weitergegeben?");
            a.add("Die Beispieltaler Versorgungs AG gibt die Daten");
            a.add("an die Gemeinde Beispieltal weiter, um die");
            a.add("Gebühren zu berechnen und an den");
            a.add("Softwarehersteller IoT-Systems um die Zählerdaten");
            a.add("zu entschlüsseln und zuzuordnen.");
            new_y2 = printText(canvas2, qax2, new_y2, q, a) + 20;

            // Q8
            q.clear();
            a.clear();
            q.add("Ist die Datenübermittlung via LoRaWAN");
            q.add("Pflicht?");
            a.add("Die Datenübermittlung mittels LoRa ist nicht");
            a.add("verpflichtend. Bei einem deaktivierten Modul sind");
            a.add("die Zählerstände jährlich direkt vom Kunden an uns");
            a.add("zu übermitteln. Geschieht dies nicht, wird ein");
            a.add("Mittelwert der letzten fünf Jahre zur Berechnung");
            a.add("der Gebühren herangezogen.");
            a.add("Bei einem deaktivierten Modul entfallen");
            a.add("selbstverständlich die Möglichkeiten einer");
            a.add("Onlineauslesung oder Rohrbruchwarnung.");
            new_y2 = printText(canvas2, qax2, new_y2, q, a) + 20;

            // Q9
            q.clear();
            a.clear();
            q.add("Welche Rechte habe ich?");
            a.add("Sie haben gemäß der DSGVO und laut der");
            a.add("Datenschutzerklärung das Recht auf Auskunft,");
            a.add("Berichtigung der Daten, Löschung der Daten,");
            a.add("Einschränkung der Verarbeitung, Datenportabilität,");
            a.add("Widerspruch und Beschwerde bei der");
            a.add("Datenschutzbehörde.");
            new_y2 = printText(canvas2, qax2, new_y2, q, a) + 20;

            // Q10
            q.clear();
            a.clear();
            q.add("Wer hilft mir bei Fragen?");
            a.add("Gerne können Sie sich bei Fragen auch jederzeit");
            a.add("direkt an uns unter den oben angeführten");
            a.add("Kontaktdaten wenden.");
            printText(canvas2, qax2, new_y2, q, a);

            // Finish the page
            document.finishPage(page2);
            // Another page done ///////////////////////////////////////////////////////////////////

            // Write the document content
            document.writeTo(fOut);

            // Closing after writeTo releases the document's resources; no page may be started
            // after this.
            document.close();

            // The returned file is the one created above in the files directory, now holding both
            // pages.
            return file;
        } catch (Exception ex) {
            // Any failure, including a missing logo asset or address JSON, makes the caller
            // receive null. A file created before the failure stays on disk.
            return null;
        }
    }

    /**
     * Draws the question lines in 12pt bold, 16pt apart, and then the answer lines in 10pt, 14pt
     * apart, all starting at the given x and baseline y.
     */
    private static int printText(Canvas canvas, int x, int y, List<String> q, List<String> a) {
        Paint paintA = new Paint();
        paintA.setARGB(255, 0, 0, 0);
        paintA.setTextAlign(Paint.Align.LEFT);
        paintA.setTextSize(10);

        Paint paintQ = new Paint(paintA);
        paintQ.setTextSize(12);
        paintQ.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        int lineHeightQ = 16;
        int lineHeightA = 14;

        for (String line: q) {
            canvas.drawText(line, x, y, paintQ);
            y += lineHeightQ;
        }

        for (String line: a) {
            canvas.drawText(line, x, y, paintA);
            y += lineHeightA;
        }

        // Subtracting the last increment makes the result the baseline of the final answer line
        // rather than the next free line. With an empty answer list the result is 2pt below the
        // last question baseline.
        y -= lineHeightA;

        return y;
    }

    private static void createHeader(Canvas canvas) {
        // JSON
        JSONObject trch = getAdrObject();

        // logo
        Bitmap bitmap = getBitmapFromAsset(JApplication.instance, "stw_wolfsberg_logo.png");
        // The logo is stretched into the fixed box x 336 to 555 and y 40 to 105 whatever its
        // aspect ratio. If the asset cannot be loaded, getBitmapFromAsset returns null and
        // getWidth throws, so the calling generator returns null.
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int x = 40;
        int y = 40;
        Rect dstRect = new Rect(336, y, 555, y + 65);

        canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        // TEXT FORMATS
        Paint paint = new Paint();
        paint.setARGB(255, 0, 0, 0);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(8);

        Paint paint1 = new Paint(paint);
        paint1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // INFO
        y = 50;
        // Five address lines at x=40, baselines 50 to 90 in 10pt steps, each read from the
        // anschrift JSON.
        canvas.drawText(JSONHelper.getString(trch,"name"), x, y, paint);
        y += 10;
        canvas.drawText(JSONHelper.getString(trch,"strasse") + ", " + JSONHelper.getString(trch,"ort"), x, y, paint);
        y += 10;
        canvas.drawText(JSONHelper.getString(trch,"email"), x, y, paint);
        y += 10;
        canvas.drawText(JSONHelper.getString(trch,"telefon"), x, y, paint);
        y += 10;
        canvas.drawText(JSONHelper.getString(trch,"www"), x, y, paint);
    }

    /**
     * Builds the one-page meter exchange protocol with customer data, removed and installed meter
     * values, optional photos and signature. Returns the file, or null on any exception.
     */
    public static File getPdfPreview(StringVariantMap tr_data, Bitmap sigBitmap) {
        try {
            File path = JApplication.instance.getFilesDir();

            int x = 0, y = 0;

            // Unlike the consent PDF, this name uses the old meter number from zaehler_nr, so it
            // is keyed by the removed meter.
            File file = new File(path, "tauschprotokoll_" + StringVariantMapHelper.getString(tr_data, "zaehler_nr", "") + ".pdf");
            if (file.exists()) file.delete();
            file.createNewFile();

            FileOutputStream fOut = new FileOutputStream(file);
            PdfDocument document = new PdfDocument();

            // DIN A4 in points (1/72 inch)
            final int DINa4Width = 595;
            final int DINa4Height = 842;

            // Create a new page
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(DINa4Width, DINa4Height, 1).create();
            PdfDocument.Page page1 = document.startPage(pageInfo);
            Canvas canvas1 = page1.getCanvas();

            // Draws the logo plus the footer and the asterisk note that explains the "Objekt
            // Adresse*" label below.
            createHeaderAndFooter(canvas1);

            // TITEL
            Paint paintTitel = new Paint();
            paintTitel.setARGB(200, 254, 0, 0);
            paintTitel.setARGB(255, 0, 0, 0);
            paintTitel.setTextAlign(Paint.Align.CENTER);
            paintTitel.setTextSize(16);
            canvas1.drawText("Protokoll - Zählertausch", canvas1.getWidth() / 2, 140, paintTitel);

            // DATA
            Paint paintL = new Paint();
            paintL.setARGB(255, 0, 0, 0);
            paintL.setTextAlign(Paint.Align.LEFT);
            paintL.setTextSize(12);

            Paint paintU = new Paint(paintL);
            paintU.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            // The underline flag is set after paintU was copied, so it affects only paintL, the
            // value paint.
            paintL.setFlags(Paint.UNDERLINE_TEXT_FLAG);

            Rect bounds = new Rect();
            paintU.getTextBounds("Objekt Adresse*:", 0, "Objekt Adresse*:".length(), bounds);
            // dataX is measured on "Objekt Adresse*:", the label that is measured for this column.
            // Adding 44 gives the 40pt margin plus a 4pt gap.
            int dataX = x + bounds.width() + 44;

            y = 170;

            // datum
            String datum = StringVariantMapHelper.getString(tr_data, "t_datum", JDataTypeHelper.getCurrentDate());
            // t_datum falls back to today's date from JDataTypeHelper. The stored string is parsed
            // and reprinted as day, month name and year.
            String f_datum = (new SimpleDateFormat("dd. MMMM yyyy")).format(JDataTypeHelper.getDateFromString(datum));
            paintU.getTextBounds("Datum:", 0, "Datum:".length(), bounds);

            canvas1.drawText("Datum:", x + 40, y, paintU);
            canvas1.drawText(f_datum, dataX, y, paintL);
            y += 24;

            //KUNDEN-NR
            canvas1.drawText("Kontonummer:", x + 40, y, paintU);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "kontonummer", ""), dataX, y, paintL);
            y += 24;

            //NAME
            canvas1.drawText("Kunde:", x + 40, y, paintU);
            if (tr_data.has_key("overwrite_name")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_name", ""), dataX, y, paintL);
            else {
                canvas1.drawText(StringVariantMapHelper.getString(tr_data, "name", ""), dataX, y, paintL);
            }
            y += 24;

            //ADRESSE
            canvas1.drawText("Objekt Adresse*:", x + 40, y, paintU);
            if (tr_data.has_key("overwrite_adresse")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_adresse", ""), dataX, y, paintL);
            else canvas1.drawText(StringVariantMapHelper.getString(tr_data, "adresse", ""), dataX, y, paintL);
            // The 33pt step leaves extra room before the meter section, which starts at x=40.
            y += 33;

            // ALTE ZÄHLER
            x = 40;
            // The meter section uses a narrower value offset than the customer rows, measured on
            // the bold "Zählernummer:".
            Rect bounds2 = new Rect();
            paintU.getTextBounds("Zählernummer:", 0, "Zählernummer:".length(), bounds2);
            // Left margin 40 plus the bold width of "Zählernummer:" plus a 4pt gap. The right
            // column reuses that offset as dataX2 + meterDataX - x, which is 315 plus the label
            // width plus 4.
            int meterDataX = x + bounds2.width() + 4;
            int dataX2 = 315;

            // The left column holds three rows at y, y+24 and y+48; after the increments, y ends
            // on the Endstand row.
            canvas1.drawText("Ausbau:", x, y, paintU);
            y += 24;
            canvas1.drawText("Zählernummer:", x, y, paintU);
            if (tr_data.has_key("overwrite_zaehler_nr")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_zaehler_nr", ""), meterDataX, y, paintL);
            else canvas1.drawText(StringVariantMapHelper.getString(tr_data, "zaehler_nr", ""), meterDataX, y, paintL);
            y += 24;

            canvas1.drawText("Endstand:", x, y, paintU);
            // Only the final reading is drawn in red, and paintL is switched back to black right
            // after so later values stay black.
            paintL.setARGB(255, 255, 0, 0);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "t_endstand", "") + " m\u00B3", meterDataX, y, paintL);
            paintL.setARGB(255, 0, 0, 0);

            // NEUE ZÄHLER
            canvas1.drawText("Einbau:", dataX2, y-48, paintU);
            // The installed meter's description joins t_durchfluss with m³ and a type word. For
            // example, 2.5 with t_funk "1" gives "2.5m³ Funkzähler". Any other t_funk value,
            // including the default "0", gives "Zähler", and a missing flow value prints -1m³.
            String wasser = StringVariantMapHelper.getString(tr_data, "t_durchfluss", "-1") + "m\u00B3";
            String fun = StringVariantMapHelper.getString(tr_data, "t_funk", "0");
            // The right column at x=315 uses y-48, y-24 and y so its three rows line up with
            // Ausbau, Zählernummer and Endstand on the left.
            String zaehler = fun.equals("1") ? wasser + " Funkzähler" : wasser + " Zähler";
            canvas1.drawText(zaehler, dataX2 + meterDataX - x, y-48, paintL);
            canvas1.drawText("Zählernummer:", dataX2, y-24, paintU);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "t_zaehler_nr", ""), dataX2 + meterDataX - x, y-24, paintL);
            canvas1.drawText("Anfangsstand:", dataX2, y, paintU);
            canvas1.drawText(StringVariantMapHelper.getString(tr_data, "t_anfangsstand", "") + " m\u00B3", dataX2 + meterDataX - x, y, paintL);


            // IMAGE-ZEUGS
            int image_bottom = 0;

            // The lower bottom edge of both images positions the confirmation text. If neither
            // image is present, the sentence is placed below the last data row.
            image_bottom = Math.max(y, addImage(canvas1, StringVariantMapHelper.getString(tr_data, "bild_wz_alt", ""), true));
            // The new meter photo goes into the right slot; with both photos, the taller one
            // decides image_bottom.
            image_bottom = Math.max(image_bottom, addImage(canvas1, StringVariantMapHelper.getString(tr_data, "bild_wz_neu", ""), false));

            // SIGNATURE
            Paint paintH = new Paint();
            paintH.setARGB(255, 0, 0, 0);
            paintH.setTextAlign(Paint.Align.LEFT);
            paintH.setTextSize(12);
            // The sentence sits 37pt below image_bottom. For example, a 960 by 720 photo drawn
            // 240pt wide is 180pt high, its bottom is 332+180 = 512, and the text baseline is 549.
            canvas1.drawText("Hiermit bestätige ich die Richtigkeit der Angaben zum Wasserzählertausch.", x, image_bottom + 37, paintH);

            // This paint is a default Paint with only centered alignment, so name and date use the
            // default text size and colour.
            Paint paintSbottom = new Paint();
            paintSbottom.setTextAlign(Paint.Align.CENTER);

            // Name at baseline 685 and place and date at 699 sit under the same 620 to 680
            // signature band as in the consent PDF.
            if (tr_data.has_key("overwrite_name")) canvas1.drawText(StringVariantMapHelper.getString(tr_data, "overwrite_name", ""), canvas1.getWidth() / 2, 685, paintSbottom);
            else canvas1.drawText(StringVariantMapHelper.getString(tr_data, "name", ""), canvas1.getWidth() / 2, 685, paintSbottom);

            canvas1.drawText("Beispieltal am " + (new SimpleDateFormat("dd. MMMM yyyy")).format(new Date()), canvas1.getWidth() / 2, 699, paintSbottom);

            // The signature is scaled exactly as on the consent page: 60pt high, width from its
            // aspect ratio, centered on the 595pt page.
            if (sigBitmap != null) {
                Rect srcRect = new Rect(0, 0, sigBitmap.getWidth(), sigBitmap.getHeight());
                int sigYMax = 680;
                int sigYMin = 620;
                int sigHeight = sigYMax - sigYMin;
                int sigWidth = (int) ((float) sigBitmap.getWidth() / sigBitmap.getHeight() * sigHeight);
                int sigMarginLeft = (DINa4Width - sigWidth) / 2;

                Rect dstRec = new Rect(sigMarginLeft, sigYMin, sigMarginLeft + sigWidth, sigYMax);
                canvas1.drawBitmap(sigBitmap, srcRect, dstRec, null);
            }


            // Finish the page
            document.finishPage(page1);

            // Write the document content
            document.writeTo(fOut);
            // writeTo has already written the single finished page; closing releases the document.
            document.close();

            return file;
        } catch (Exception ex) {
            // Any exception, including a missing image or logo, yields null instead of a file.
            return null;
        }
    }

    // Draws the image 240pt wide at y=332 and returns its bottom edge, or 0 if nothing was drawn
    private static int addImage(Canvas canvas, String bild_wz_alt, boolean left) {
        // An empty file name draws nothing and returns 0, which the caller's Math.max then
        // ignores.
        if (bild_wz_alt.isEmpty()) return 0;

        // Photos are looked up by name in the images subfolder of the app's files directory; a
        // missing file also returns 0.
        String img_out = JApplication.instance.getFilesDir().getAbsolutePath() + "/images";
        img_out += "/" + bild_wz_alt;
        File imgFile = new File(img_out);
        if (imgFile.exists()) {
            int s4w = 960;
            int s4h = 720;

            // decodeFile returns null for unreadable data; the following scaling call would then
            // throw into the generator's catch.
            Bitmap btm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // Portrait photos are rotated to landscape, then fitted inside 960 by 720 with their
            // aspect ratio kept, which limits the pixels embedded in the PDF.
            Bitmap btm2 = getScaledBitmapFromBitmap(btm, s4w, s4h, true, true, true);

            Rect bi = new Rect(0, 0, btm2.getWidth(), btm2.getHeight());
            int xi = left ? 40 : 315;
            int w = 240;
            // The height follows the scaled aspect ratio. For example, 960 by 480 pixels at 240pt
            // wide gives 120pt, so the image spans y 332 to 452.
            float h = ((float)btm2.getHeight() / (float)btm2.getWidth()) * (float)w;
            Rect be = new Rect(xi, 332, xi + w, 332 + (int)h);
            canvas.drawBitmap(btm2, bi, be, null);

            // btm2 is created by this method and not used after drawing, so it is recycled here.
            btm2.recycle();

            return 332 + (int)h;
        }

        return 0;
    }

    /**
     * Draws the photo at its scaled pixel size, with no stretching, at x 40 or 315 and y 332, and
     * returns no bottom edge.
     */
    private static void addImage3(Canvas canvas, String bild_wz_alt, boolean left) {
        if (bild_wz_alt.isEmpty()) return;

        String img_out = JApplication.instance.getFilesDir().getAbsolutePath() + "/images";
        img_out += "/" + bild_wz_alt;
        File imgFile = new File(img_out);
        if (imgFile.exists()) {
            int xf = 3;
            // The target box is one third of 720 by 1280, which is 240 by 426 after integer
            // division.
            int s3w = 720 / xf;
            int s3h = 1280 / xf;

            Bitmap btm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            Bitmap btm2 = getScaledBitmapFromBitmap(btm, s3w, s3h, true, true, true);

            canvas.drawBitmap(btm2, left ? 40 : 315, 332, null);

            btm2.recycle();
        }
    }

    /**
     * Optionally rotates a portrait bitmap by 90 degrees, then scales it to w by h, shrinking one
     * side when keep_aspect is set so the result fits inside w by h. The caller owns the returned
     * bitmap and the original.
     */
    public static Bitmap getScaledBitmapFromBitmap(Bitmap btm, int w, int h, boolean keep_aspect, boolean recycle, boolean forPortrait) {
        Bitmap btm1 = btm;
        // With forPortrait set, only bitmaps taller than wide are rotated, so the result is never
        // portrait; for example, 3000 by 4000 becomes 4000 by 3000.
        if (forPortrait && btm.getHeight() > btm.getWidth()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            btm1 = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(), btm.getHeight(), matrix, true);
        }

        int width = w;
        int height = h;
        if (keep_aspect) {
            // A zero width or target height falls back to an aspect of 1, which avoids a division
            // by zero.
            float aspect_orig = (btm1.getWidth() == 0) ? 1 : (float)btm1.getWidth() / btm1.getHeight();
            float aspect_new = (height == 0) ? 1 : (float)width / height;

            // A wider target shrinks the width and a narrower target shrinks the height. For
            // example, 1000 by 500 (aspect 2) into 960 by 720 (aspect 1.33) gives height 960/2 =
            // 480, so the result is 960 by 480. Equal aspects leave w and h unchanged.
            if (aspect_new > aspect_orig) width = (int)(height * aspect_orig);
            else if (aspect_new < aspect_orig) height = (int)(width / aspect_orig);
        }
        // Filtering is enabled for smoother downscaling.
        Bitmap btm2 = Bitmap.createScaledBitmap(btm1, width, height, true);
        // only the rotated intermediate bitmap is recycled
        if (recycle) {
            if (btm != btm1) btm1.recycle();
        }
        return btm2;
    }

    /**
     * Draws the photo stretched into a box 160pt wide starting at y=324, at x 40 or 258, with no
     * empty-name check and no scaling in memory.
     */
    private static void addImage2(Canvas canvas, String bild_wz_alt, boolean left) {
        String img_out = JApplication.instance.getFilesDir().getAbsolutePath() + "/images";
        img_out += "/" + bild_wz_alt;
        File imgFile = new File(img_out);
        if (imgFile.exists()) {
            Bitmap btm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            double ratio = (btm.getHeight() / btm.getWidth());

            Rect bi = new Rect(0, 0, btm.getWidth(), btm.getHeight());

            Rect be = left ?
                new Rect(40, 324, 200, 324 + 160 + (int)Math.round(ratio)) :
                new Rect(258, 324, 418, 324 + 160 + (int)Math.round(ratio));

            canvas.drawBitmap(btm, bi, be, null);
        }
    }

    private static void createHeaderAndFooter(Canvas canvas) {
        // JSON
        JSONObject trch = getAdrObject();

        // logo
        Bitmap bitmap = getBitmapFromAsset(JApplication.instance, "stw_wolfsberg_logo.png");
        // Same logo box as createHeader. The footer is drawn in a semi-transparent 8pt paint in
        // two rows at baselines 812 and 822, with columns at x 40, 195, 335 and 475.
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        int y = 40;
        Rect dstRect = new Rect(336, y, 555, y + 65);

        canvas.drawBitmap(bitmap, srcRect, dstRect, null);

        // footer
        Paint paint = new Paint();
        // Alpha 200 makes the footer text slightly translucent; paint1 adds bold for the short
        // labels.
        paint.setARGB(200, 50, 149,  192);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(8);

        Paint paint1 = new Paint(paint);
        paint1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        canvas.drawText(JSONHelper.getString(trch,"www"), 40, 822, paint);
        canvas.drawText(JSONHelper.getString(trch,"ort"), 195, 822, paint);
        Rect bounds1 = new Rect();
        // Each bold label is measured so its value, which starts with a space, follows directly
        // after it at the same baseline.
        paint1.getTextBounds("E", 0, "E".length(), bounds1);
        canvas.drawText("E", 335, 822, paint1);
        canvas.drawText(" " + JSONHelper.getString(trch,"email"), 335 + bounds1.width(), 822, paint);
        Rect bounds2 = new Rect();
        paint1.getTextBounds("FN", 0, "FN".length(), bounds2);
        canvas.drawText("FN", 475, 822, paint1);
        canvas.drawText(" 000000 a", 475 + bounds2.width(), 822, paint);

        canvas.drawText(JSONHelper.getString(trch,"name"), 40, 812, paint1);
        canvas.drawText(JSONHelper.getString(trch,"strasse"), 195, 812, paint);
        Rect bounds3 = new Rect();
        paint1.getTextBounds("T", 0, "T".length(), bounds3);
        canvas.drawText("T", 335, 812, paint1);
        canvas.drawText(" " + JSONHelper.getString(trch,"telefon"), 335 + bounds3.width(), 812, paint);
        Rect bounds4 = new Rect();
        paint1.getTextBounds("UID", 0, "UID".length(), bounds4);
        canvas.drawText("UID", 475, 812, paint1);
        canvas.drawText(" ATU00000000", 475 + bounds4.width(), 812, paint);

        Paint paint2 = new Paint();
        paint2.setARGB(255, 0, 0, 0);
        paint2.setTextAlign(Paint.Align.LEFT);
        paint2.setTextSize(10);
        // This footnote, at baseline 792 above the footer, belongs to the asterisk in the "Objekt
        // Adresse*" label.
        canvas.drawText("* Die angegebene Objektadresse kann vom tatsächlichen Ort abweichen.", 40, 792, paint2);
    }

    /**
     * Opens the named file from the app's assets and decodes it. The result is null if opening
     * fails or if the data is not a decodable image.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream istr;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open(strName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            // An IOException from open or decode is swallowed and reported to the caller only as a
            // null bitmap.
            return null;
        }

        return bitmap;
    }
}
