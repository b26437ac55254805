/*
 * Streams the features of one map layer into a CSV file in the app's external export directory.
 * startFeatureCollection must run first: it opens the writer, fixes the column layout and writes
 * the header row. appendFeaturesToFile then writes one row per element, and createFinalDocument
 * flushes and closes the file. The header and the rows share the same state: headerList fixes
 * where each field value goes in a row, and fieldLength fixes the row width, geometry cells
 * included.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import com.carto.core.MapPos;
import com.carto.core.StringVariantMap;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;
import com.carto.geometry.WKTGeometryWriter;
import com.opencsv.CSVWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class JCsvHelper {
    private final JMapLayer jMapLayer;
    private CSVWriter writer;
    /**
     * Field names from ExportLayerWorker.getFullFieldHeaderList; rows are filled by position in
     * this list, and names that follow are made unique against it.
     */
    private List<String> headerList;
    /**
     * Number of columns in the header row, and so the length of every data row.
     */
    private int fieldLength;
    private List<String> headerListForFile;
    private String fileName;
    private ExportLayerWorker.GeometryExport geometryExport;
    public JCsvHelper(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }
    /**
     * Sets up the export. The file name gets ".csv" appended, and an existing file with that name
     * is overwritten by the FileWriter. Geometry columns are added only when the layer has a
     * geometry column.
     */
    public void startFeatureCollection(String fileName, char separator, ExportLayerWorker.GeometryExport geometryExport) throws Exception {
        this.fileName = fileName + ".csv";
        this.geometryExport = geometryExport;
        File newFile = new File(JApplication.instance.getExternalExportDirectory(), this.fileName);
        FileWriter fileWriter = new FileWriter(newFile);
        // '"' quotes a cell that holds the separator, a quote or a line break, and is also the
        // escape character. Every row ends with a bare newline.
        writer = new CSVWriter(fileWriter, separator, '"', '"', "\n");
        headerList = ExportLayerWorker.getFullFieldHeaderList(jMapLayer.getFieldList(), true);
        headerListForFile = new ArrayList<>();
        for (JField field : jMapLayer.getFieldList()) {
            if (!field.isVisible()) continue;
            String fName = field.getFieldName();
            // Fields of data type 8 are written under their alias, with spaces turned into
            // underscores, made unique against headerList.
            if (field.getDataType() == 8) {
                fName = ExportLayerWorker.getUniqueFieldName(field.getFieldAlias().replace(" ", "_"), headerList);
            }
            headerListForFile.add(fName);
        }
        if (!jMapLayer.getGeometryColumn().isEmpty()) {
            if (geometryExport == ExportLayerWorker.GeometryExport.WKT) {
                headerListForFile.add(ExportLayerWorker.getUniqueFieldName(jMapLayer.getGeometryColumn() + "_wkt", headerList));
            } else if (geometryExport == ExportLayerWorker.GeometryExport.GML) {
                headerListForFile.add(ExportLayerWorker.getUniqueFieldName(jMapLayer.getGeometryColumn() + "_gml", headerList));
            } else if (geometryExport == ExportLayerWorker.GeometryExport.XY) {
                headerListForFile.add(ExportLayerWorker.getUniqueFieldName(jMapLayer.getGeometryColumn() + "_x", headerList));
                headerListForFile.add(ExportLayerWorker.getUniqueFieldName(jMapLayer.getGeometryColumn() + "_y", headerList));
            }
        }
        fieldLength = headerListForFile.size();
        // false means a cell is quoted only when its content needs it, not always.
        writer.writeNext(headerListForFile.toArray(new String[fieldLength]), false);
    }

    /**
     * Builds one row. Each headerList name that has a key in the element's metadata fills the cell
     * at its position; missing keys leave a null cell. After the loop, index points at the first
     * geometry column.
     */
    public void appendFeaturesToFile(JVectorElement jElement) {
        StringVariantMap metaData = jElement.getMetaData();

        String[] data = new String[fieldLength];
        int index = 0;
        for (String fieldName : headerList) {
            if (metaData.has_key(fieldName)) {
                data[index] = metaData.get(fieldName).getString();
            }
            index++;
        }
        if (!jMapLayer.getGeometryColumn().isEmpty()) {
            Geometry geometry = jElement.getVectorElement().getGeometry();
            // A null geometry or a JPseudoPoint leaves the geometry cell or cells empty.
            if (geometry != null && !(jElement.getVectorElement() instanceof JPseudoPoint)) {
                if (geometryExport == ExportLayerWorker.GeometryExport.WKT) {
                    data[index] = GeometryHelper.getWktString(jElement.getVectorElement(), jMapLayer.getGeometryType());
                } else if (geometryExport == ExportLayerWorker.GeometryExport.GML) {
                    data[index] = GeometryHelper.getGMLGeometry(new WKTGeometryWriter().writeGeometry(geometry));
                } else if (geometryExport == ExportLayerWorker.GeometryExport.XY) {
                    MapPos mapPos = ((PointGeometry) geometry).getPos();
                    data[index] = String.valueOf(mapPos.getX());
                    // The y value goes in the next cell, the last one of the row.
                    ++index;
                    data[index] = String.valueOf(mapPos.getY());
                }
            }
        }
        writer.writeNext(data, false);
    }

    /**
     * Must be called once after the last row, or buffered rows may never reach the file.
     */
    public void createFinalDocument() throws Exception {
        writer.flush();
        writer.close();
    }
}
