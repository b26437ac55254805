/*
 * Exports the features of one map layer as a GML FeatureCollection XML file. Feature elements are
 * first streamed into a "temp_" file in the cache directory, because the header carries the
 * feature count and time stamp, which are only passed in at the end. createFinalDocument writes
 * the XML header, copies the temp file and the closing tags into the export directory, and then
 * deletes the temp file. Layers whose type is not "DB" get a layer namespace prefix on feature and
 * property tags, "wfs:" on the FeatureCollection, and a schema location that points at a
 * DescribeFeatureType request.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import android.net.Uri;

import com.carto.core.StringVariantMap;
import com.carto.geometry.WKTGeometryWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.List;

public class JGmlHelper {
    private String fileName;
    private final JMapLayer jMapLayer;
    private FileWriter tempWriter;
    /**
     * Prefix for the FeatureCollection tag; "wfs:" for non-DB layers, empty otherwise.
     */
    private String wfsTag = "";
    /**
     * Prefix for feature and property tags, such as "ns:" when the layer tag is "ns"; empty for DB
     * layers.
     */
    private String defaultTag = "";
    private String layerDef;
    boolean isWfs = false;
    private final WKTGeometryWriter wktWriter = new WKTGeometryWriter();


    /**
     * Non-DB layers switch on all namespace handling. DB layers keep empty prefixes and no layer
     * namespace.
     */
    public JGmlHelper(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
        if (!jMapLayer.getLayerType().equals("DB")) {
            layerDef = jMapLayer.getWfsLayerTag();
            defaultTag = layerDef + ":";
            wfsTag = "wfs:";
            isWfs = true;
        }
    }

    public void startFeatureCollection(String fileName) throws Exception {
        this.fileName = fileName + ".xml";
        File tempFile = new File(JApplication.instance.getCacheDir(), "temp_" + this.fileName);
        tempWriter = new FileWriter(tempFile);
    }

    /**
     * The value is written inside double quotes without passing through escapeText.
     */
    private void appendAttribute(FileWriter writer, String attKey, String attValue) throws Exception {
        writer.write(" " + attKey + "=\"" + attValue + "\"");
    }

    private String escapeText(String txt) {
        // "&" has to be replaced first. Otherwise the "&" of the entities added later would be
        // escaped again, so "<" would end up as "&amp;lt;".
        return txt.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Writes one feature: an opening element with gml:id set to the element's fid, then the
     * geometry (if the layer has a geometry column), one element per visible field, and the
     * closing element.
     */
    public void appendFeaturesToTempFile(JVectorElement jVectorElement) throws Exception {
        tempWriter.write("<" + defaultTag + jMapLayer.getWfsLayerName());
        appendAttribute(tempWriter, "gml:id", jVectorElement.getFid());
        tempWriter.write(">");

        if (!jMapLayer.getGeometryColumn().isEmpty()) {
            // Missing geometry or a JPseudoPoint gives an empty self-closing geometry element.
            if (jVectorElement.getVectorElement().getGeometry() == null || jVectorElement.getVectorElement() instanceof JPseudoPoint) {
                addElement(tempWriter, defaultTag, jMapLayer.getGeometryColumn(), null);
            } else {
                openTag(tempWriter, defaultTag, jMapLayer.getGeometryColumn());
                String wktString = GeometryHelper.getWktString(jVectorElement.getVectorElement(), jMapLayer.getGeometryType());
                // Removing the whitespace also takes out the space between tag name and attribute:
                // "<gml:Point srsName=..." turns into "<gml:PointsrsName=...", and the next line
                // puts the space back.
                String geometry = GeometryHelper.getGMLGeometry(wktString).replaceAll("[\\n\\t ]", "");
                geometry = geometry.replace("srsName=", " srsName=");
                tempWriter.write(geometry);
                closeTag(tempWriter, defaultTag, jMapLayer.getGeometryColumn());
            }
        }

        StringVariantMap metaData = jVectorElement.getMetaData();
        // Needed to rename data type 8 fields to a unique form of their alias, the same way the
        // CSV export does.
        List<String> fullFieldList = ExportLayerWorker.getFullFieldHeaderList(jMapLayer.getFieldList(), true);
        for (JField field : jMapLayer.getFieldList()) {
            if (!field.isVisible()) continue;
            String fName = field.getFieldName();
            if (field.getDataType() == 8) {
                fName = ExportLayerWorker.getUniqueFieldName(field.getFieldAlias().replace(" ", "_"), fullFieldList);
            }
            // The value is looked up under the real field name but written under fName; a missing
            // key gives a self-closing element.
            if (metaData.has_key(field.getFieldName())) {
                addElement(tempWriter, defaultTag, fName, metaData.get(field.getFieldName()).getString());
            } else {
                addElement(tempWriter, defaultTag, fName, null);
            }
        }

        closeTag(tempWriter, defaultTag, jMapLayer.getWfsLayerName());
    }

    private void openTag(FileWriter writer, String schemaTag, String tag) throws Exception {
        writer.write("<" + schemaTag + tag + ">");
    }

    private void closeTag(FileWriter writer, String schemaTag, String tag) throws Exception {
        writer.write("</" + schemaTag + tag + ">");
    }

    /**
     * featureQueryCount and stamp go straight into the numberOfFeatures and timeStamp attributes.
     * The temp writer is closed first, so all of its content is on disk before the copy.
     */
    public void createFinalDocument(String featureQueryCount, String stamp) throws Exception {
        tempWriter.flush();
        tempWriter.close();

        StringBuilder sbStart = new StringBuilder();

        sbStart.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sbStart.append("<").append(wfsTag).append("FeatureCollection ");
        sbStart.append("xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:wfs=\"http://www.opengis.net/wfs\" " +
                "xmlns:gml=\"http://www.opengis.net/gml\" ");
        if (isWfs) {
            sbStart.append("xmlns:" + layerDef + "=\"" + jMapLayer.getTargetNameSpace() + "\" ");
        }
        sbStart.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        sbStart.append("numberOfFeatures=\"" + featureQueryCount + "\" timeStamp=\"" + stamp + "\" ");

        if (isWfs) {
            String service = "WFS";
            String request = "DescribeFeatureType";
            String schemaSpaceRequest = "http://www.opengis.net/wfs " + jMapLayer.getSchemaLocation() + " " + jMapLayer.getTargetNameSpace();
            String url = jMapLayer.getUrl()+"?";
            Uri wfsRequest = Uri.parse(url).buildUpon()
                    .appendQueryParameter("service", service)
                    .appendQueryParameter("version", jMapLayer.getWfsVersion())
                    .appendQueryParameter("request", request)
                    .appendQueryParameter("typeName", jMapLayer.getLayerName())
                    .build();
            // The query string sits inside an XML attribute, so each "&" between parameters
            // becomes "&amp;".
            schemaSpaceRequest += " " + wfsRequest.toString().replace("&", "&amp;");
            sbStart.append("xsi:schemaLocation=\"" + schemaSpaceRequest + "\">");
        } else {
            sbStart.append(">");
        }

        sbStart.append("<gml:featureMembers>");
        StringBuilder sbEnd = new StringBuilder();
        sbEnd.append("</gml:featureMembers></").append(wfsTag).append("FeatureCollection>");

        FileOutputStream fos = new FileOutputStream(new File(JApplication.instance.getExternalExportDirectory(), fileName));
        fos.write(sbStart.toString().getBytes());

        InputStream fis = new FileInputStream(new File(JApplication.instance.getCacheDir(), "temp_" + fileName));
        // Copies the temp features between header and footer in 8192-byte chunks, without loading
        // the whole file into memory.
        byte buffer[] = new byte[8192];
        int read_size = -1;
        while ((read_size = fis.read(buffer)) != -1) {
            fos.write(buffer, 0, read_size);
        }
        fis.close();
        fos.write(sbEnd.toString().getBytes());
        fos.close();

        // Deleting the temp file is best effort; a failure here does not fail the export.
        try {
            File file = new File(JApplication.instance.getCacheDir(), "temp_" + fileName);
            file.delete();
        } catch (Exception e) {

        }
    }


    /**
     * Null and empty values both give a self-closing tag such as "<ns:name/>". Other values are
     * escaped and wrapped in an opening and a closing tag.
     */
    public void addElement(FileWriter writer, String schemaTag, String tag, String elementValue) throws Exception {
        if (elementValue == null || elementValue.isEmpty()) {
            writer.write("<" + schemaTag + tag + "/>"); // self closing tag
        } else {
            writer.write("<" + schemaTag + tag + ">");
            writer.write(escapeText(elementValue));
            writer.write("</" + schemaTag + tag + ">");
        }
    }
}
