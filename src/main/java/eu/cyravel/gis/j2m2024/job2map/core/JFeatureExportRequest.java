/*
 * Carries the settings and counters for exporting a layer's features into the app's external
 * export directory, and writes the file as CSV, GeoJSON or WFS-style GML. The constructor picks
 * the format and extension: the four-argument one always gives CSV and ".csv", the three-argument
 * one gives ".json" for GEOJSON and ".xml" otherwise. A caller opens a writer with getWriter,
 * getFileWriter or getXmlWriter, writes the opening, adds each feature, then closes with the
 * matching end method. The timestamp and counters must be set before the header or footer that
 * prints them is written.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.WKTGeometryWriter;
import com.carto.vectorelements.VectorElement;
import com.opencsv.CSVWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class JFeatureExportRequest {

    /**
     * Written as the XML timeStamp attribute when withCount is set, and as the quoted "timeStamp"
     * entry of the GeoJSON footer.
     */
    private String timeStamp;
    /**
     * total, matched and returned go into the GeoJSON footer. total also goes into the XML
     * numberOfFeatures attribute.
     */
    private long total;
    private long matched;
    private long returned;
    /**
     * Only stored and read back through setCount and getCount; nothing in this class writes it
     * out.
     */
    private long count;
    private ExportType exportType;
    private GeometryExport geometryExport;
    /**
     * Holds the full name including the extension chosen by the constructor.
     */
    private final String fileName;
    private final boolean currentPage;
    /**
     * Only getWriter uses this. The three-argument constructor leaves the default ';'.
     */
    private char delimiter = ';';
    /**
     * Set by getXmlWriter. endXmlWrite closes it and sets it back to null.
     */
    private FileOutputStream xmlOutputStream;
    /**
     * Separators used when building GeoJSON text by hand.
     */
    public static String COLON = ":";
    public static String COMMA = ",";

    public enum ExportType{
        CSV,GEOJSON,GML
    }

    public enum GeometryExport{
        NO_GEOMETRY,WKT,XY,GML
    }

    /**
     * Appends ".csv" to the name, so "roads" becomes "roads.csv".
     */
    public JFeatureExportRequest(String fileName, boolean currentPage, GeometryExport geometryExport,char delimiter){
        timeStamp = "";
        total = 0;
        matched = 0;
        returned = 0;
        count = 0;
        this.exportType = ExportType.CSV;
        this.fileName = fileName+".csv";
        this.currentPage = currentPage;
        this.geometryExport = geometryExport;
        this.delimiter = delimiter;
    }

    /**
     * geometryExport stays null here, so getGeomHeaders adds no geometry columns and insertLine
     * writes no geometry cells. Any type other than GEOJSON gets ".xml".
     */
    public JFeatureExportRequest(String fileName, boolean currentPage, ExportType exportType){
        this.timeStamp = "";
        this.total = 0;
        this.matched = 0;
        this.returned = 0;
        this.count = 0;
        this.currentPage = currentPage;
        this.exportType = exportType;
        if(exportType==ExportType.GEOJSON)
            this.fileName = fileName+".json";
        else
            this.fileName = fileName+".xml";

    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getMatched() {
        return matched;
    }

    public void setMatched(long matched) {
        this.matched = matched;
    }

    public long getReturned() {
        return returned;
    }

    public void setReturned(long returned) {
        this.returned = returned;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Creates or truncates the file. The stream is kept because closing an XMLStreamWriter does
     * not close its underlying stream, so endXmlWrite has to close it separately.
     */
    public XMLStreamWriter getXmlWriter() throws Exception{
        File file = new File(JApplication.instance.getExternalExportDirectory(),
                fileName);
        xmlOutputStream = new FileOutputStream(file);
        return XMLOutputFactory.newInstance()
                .createXMLStreamWriter(xmlOutputStream);
    }

    /**
     * Leaves FeatureCollection and featureMembers open. endXmlWrite closes both after the features
     * have been added.
     */
    public void startXmlWrite(XMLStreamWriter streamWriter, JMapLayer mapLayer, boolean withCount) throws Exception{

            streamWriter.writeStartDocument("UTF-8", "1.0");
            // setPrefix only binds the prefixes so that the namespaced start elements come out as
            // "wfs:" and "gml:". The xmlns attributes below write the actual declarations.
            streamWriter.setPrefix("wfs", "http://www.opengis.net/wfs");
            streamWriter.setPrefix("gml", "http://www.opengis.net/gml");
            streamWriter.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            streamWriter.writeStartElement("http://www.opengis.net/wfs", "FeatureCollection");
            streamWriter.writeAttribute("xmlns:xs", "http://www.w3.org/2001/XMLSchema");
            streamWriter.writeAttribute("xmlns:wfs", "http://www.opengis.net/wfs");
            streamWriter.writeAttribute("xmlns:gml", "http://www.opengis.net/gml");
            streamWriter.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            if(withCount){
                streamWriter.writeAttribute("numberOfFeatures", String.valueOf(total));
                streamWriter.writeAttribute("timeStamp", timeStamp);
            }
            streamWriter.writeStartElement("http://www.opengis.net/gml", "featureMembers");

    }

    /**
     * Closes featureMembers and then FeatureCollection. Write errors are printed, not rethrown,
     * and the finally block closes the file stream in every case.
     */
    public void endXmlWrite(XMLStreamWriter streamWriter, boolean withCount) throws Exception{
        try{
            streamWriter.writeEndElement();
            streamWriter.writeEndElement();
            streamWriter.writeEndDocument();
            streamWriter.close();
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(xmlOutputStream != null){
                try{
                    xmlOutputStream.close();
                }catch (IOException e){
                    e.printStackTrace();
                }
                xmlOutputStream = null;
            }
        }
    }

    /**
     * Writes one feature element with a gml_id attribute and a child named after the layer's
     * geometry column that holds GML text. openElements counts the elements still open, so after a
     * failure the catch closes exactly those and the document stays balanced for the next feature.
     * For example, if building the GML fails right after the feature element opens, openElements
     * is 1 and one end tag is written.
     */
    public void addXmlElement(XMLStreamWriter streamWriter, JVectorElement jVectorElement, JMapLayer mapLayer, String name) throws Exception{

        int openElements = 0;
        try{
            streamWriter.writeStartElement(name);
            openElements++;
            streamWriter.writeAttribute("gml_id",jVectorElement.getId());
            String geomString = GeometryHelper.getGMLGeometry(new WKTGeometryWriter()
                    .writeGeometry(jVectorElement.getVectorElement().getGeometry()));
            streamWriter.writeStartElement(mapLayer.getGeometryColumn());
            openElements++;
            // writeCharacters escapes markup, so the GML is stored as escaped text inside the
            // element, not as child elements.
            streamWriter.writeCharacters(geomString);
            streamWriter.writeEndElement();
            openElements--;
            streamWriter.writeEndElement();
            openElements--;
        }catch (Exception e){
            e.printStackTrace();
            for (; openElements > 0; openElements--) {
                streamWriter.writeEndElement();
            }
        }
    }

    /**
     * Used for GeoJSON output; creates or truncates the export file.
     */
    public FileWriter getFileWriter() throws IOException{
        return new FileWriter(new File(JApplication.instance.getExternalExportDirectory(),
                fileName));
    }

    public ExportType getExportType() {
        return exportType;
    }

    /**
     * Only values that hold the delimiter, a quote or a line break are quoted; lines end with "\n".
     */
    public CSVWriter getWriter() throws IOException{
        // Passing the quote character as the escape character doubles any quotes inside a value,
        // so a"b is written as "a""b".
        FileWriter fileWriter = new FileWriter(new File(JApplication.instance.getExternalExportDirectory(),
                fileName));
        return new CSVWriter(fileWriter, delimiter,CSVWriter.DEFAULT_QUOTE_CHARACTER,
                CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n");
    }

    public void insertLine(CSVWriter writer, List<String> values){
        writer.writeNext(values.toArray(new String[values.size()]), false);
    }

    /**
     * The row array is sized by commonFields, which holds the attribute headers plus any geometry
     * headers. classicFields fills the first cells in order, and i then points at the first
     * geometry cell. Example: classicFields [a, b] with XY export gives commonFields of size 4; a
     * and b go to cells 0 and 1, x to cell 2 and y to cell 3.
     */
    public void insertLine(CSVWriter writer, VectorElement element,List<String> classicFields, List<String> commonFields){
        StringVariantMap map =   element.getMetaData();
        String[] lineElements = new String[commonFields.size()];
        int i = 0;
        for (String key : classicFields) {
            // A key missing from the metadata leaves its cell null, but the index still advances,
            // so later values keep their columns.
            if(map.has_key(key)){
                lineElements[i] = map.get(key).getString();
            }
            i++;
        }
        // Null geometries and JPseudoPoint elements leave the geometry cells null.
        if(element.getGeometry() != null && !(element instanceof JPseudoPoint)){
            if(geometryExport==GeometryExport.WKT){
                lineElements[i] = new WKTGeometryWriter()
                        .writeGeometry(element.getGeometry());
            }else if(geometryExport==GeometryExport.GML){
                String geomString = GeometryHelper.getGMLGeometry(new WKTGeometryWriter()
                        .writeGeometry(element.getGeometry()));
                lineElements[i] = geomString;
            }else if(geometryExport==GeometryExport.XY){
                // The XY export needs point geometries, because of this cast.
                PointGeometry pointGeometry  = (PointGeometry) element.getGeometry();
                MapPos pos = pointGeometry.getPos();
                lineElements[i] = String.valueOf(pos.getX());
                i++;
                lineElements[i] = String.valueOf(pos.getY());
            }
        }
        writer.writeNext(lineElements, false);
    }

    public long getCount() {
        return count;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean currentPage() {
        return currentPage;
    }

    public GeometryExport getGeometryExport() {
        return geometryExport;
    }

    /**
     * Keeps only visible fields, in the order of the layer's field list.
     */
    public List<String> getHeaders(JMapLayer mapLayer){
        List<String> headerList = new ArrayList<>();
        for (JField field : mapLayer.getFieldList()) {
            if(field.isVisible()){
                headerList.add(field.getFieldName());
            }
        }
        return headerList;
    }

    /**
     * Copies the headers and appends the geometry column names. Each name is made unique only
     * against headerList, so with geometry column "geom" and an existing "geom_wkt" header the new
     * column becomes "geom_wkt_0".
     */
    public List<String> getGeomHeaders(List<String> headerList, JMapLayer mapLayer){
        List<String> geomList = new ArrayList<>(headerList);
        if(geometryExport == GeometryExport.WKT){
            String fileName = getUniqueFieldName(mapLayer.getGeometryColumn()+"_wkt",headerList);
            geomList.add(fileName);
        }else if(geometryExport == GeometryExport.GML){
            String fileName = getUniqueFieldName(mapLayer.getGeometryColumn()+"_gml",headerList);
            geomList.add(fileName);
        }else if(geometryExport == GeometryExport.XY){
            String fileNameX = getUniqueFieldName(mapLayer.getGeometryColumn()+"_x",headerList);
            geomList.add(fileNameX);
            String fileNameY = getUniqueFieldName(mapLayer.getGeometryColumn()+"_y",headerList);
            geomList.add(fileNameY);
        }
        return geomList;
    }

    /**
     * Suffixes pile up, not replace: for "g" with a list holding "g" and "g_0", the loop gives
     * "g_0", which is taken, and then "g_0_1", which is returned.
     */
    public static String getUniqueFieldName(String fieldName, List<String> fieldList ){

        int currentCount = 0;
        while (fieldList.contains(fieldName)){
            fieldName += "_"+currentCount;
            currentCount++;
        }
        return fieldName;
    }

    /**
     * Writes the opening of a GeoJSON feature collection:
     * {"type":"FeatureCollection","features":[
     *
     * @param fileWriter the writer of the export file
     * @throws IOException if writing fails
     */
    public void startJSONWrite(FileWriter fileWriter)throws IOException{
        fileWriter.write("{"+dq("type")+COLON+dq("FeatureCollection")+COMMA);
        fileWriter.write(dq("features")+COLON+"[");
    }

    /**
     * Closes the features array and writes the counters and timestamp of the request passed in,
     * not those of this instance. The CRS is fixed to EPSG:3857. Any write error inside is caught
     * and dropped, so this method does not throw.
     */
    public void endJSONWrite(FileWriter fileWriter, JFeatureExportRequest finalJFeatureExportRequest)throws IOException{

        try {
            fileWriter.write("]" + COMMA);
            fileWriter.write(dq("totalFeatures") + COLON + finalJFeatureExportRequest.getTotal() + COMMA);
            fileWriter.write(dq("numberMatched") + COLON + finalJFeatureExportRequest.getMatched() + COMMA);
            fileWriter.write(dq("numberReturned") + COLON + finalJFeatureExportRequest.getReturned() + COMMA);
            fileWriter.write(dq("timeStamp") + COLON + dq(finalJFeatureExportRequest.getTimeStamp()) + COMMA);
            fileWriter.write("\"crs\":{\"type\": \"name\",\"properties\": {\"name\": \"urn:ogc:def:crs:EPSG::3857\"}}");
            fileWriter.write("}");
        }catch (Exception e){

        }

    }

    /**
     * The delimiter is written before the feature, so the caller decides where the commas between
     * array entries go.
     */
    public void addJSON(FileWriter fileWriter,JVectorElement jVectorElement, JStyle style, String delimiter)throws IOException{
        fileWriter.write(delimiter+GeometryHelper.getWfsJSONObject(jVectorElement,style));

    }

    /**
     * Adds quotes without escaping the content. A null argument gives the quoted text null.
     */
    public String dq(String s){
        return "\""+s+"\"";
    }

}
