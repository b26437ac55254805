/*
 * Streams a GeoJSON FeatureCollection for one map layer into a ".json" file in the external export
 * directory. startFeatureCollection writes the opening object and the start of the "features"
 * array. Each appendFeaturesToFile call adds one feature object built by GeometryHelper.
 * createFinalDocument closes the array, adds count and time members plus a fixed CRS, and closes
 * the file. The three calls must come in that order on the single shared FileWriter.
 */
package eu.cyravel.gis.j2m2024.job2map.data.ogc;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.FeatureQueryCount;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;

import java.io.File;
import java.io.FileWriter;

public class JGeoJSONHelper {
    public static String COLON = ":";
    public static String COMMA = ",";
    private FileWriter writer;
    private String fileName;
    private final JMapLayer jMapLayer;
    public JGeoJSONHelper(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }
    public void startFeatureCollection(String fileName) throws Exception {
        this.fileName = fileName + ".json";
        File newFile = new File(JApplication.instance.getExternalExportDirectory(), this.fileName);
        writer = new FileWriter(newFile);
        String sb = "{" +
                dq("type") + COLON + dq("FeatureCollection") + COMMA;
        writer.write(sb);
        sb = dq("features") + COLON + "[";
        writer.write(sb);
    }


    /**
     * Nothing else places commas between features, so the caller passes the separator in prefix,
     * for example an empty string for the first feature and "," for each later one.
     */
    public void appendFeaturesToFile(JVectorElement jVectorElement, JStyle style, String prefix) throws Exception {
        String geoJsonObject = GeometryHelper.getWfsJSONObjectForExport(jVectorElement, style, true);
        prefix = prefix + geoJsonObject;
        writer.write(prefix);
    }

    /**
     * The totals come from featureQueryCount; the time stamp is written as a JSON string, and the
     * three counts as bare values.
     */
    public void createFinalDocument(FeatureQueryCount featureQueryCount) throws Exception {
        writer.write("]" + COMMA);
        writer.write(dq("totalFeatures") + COLON + featureQueryCount.getTotal() + COMMA);
        writer.write(dq("numberMatched") + COLON + featureQueryCount.getMatched() + COMMA);
        writer.write(dq("numberReturned") + COLON + featureQueryCount.getReturned() + COMMA);
        writer.write(dq("timeStamp") + COLON + dq(featureQueryCount.getTime()) + COMMA);

        // The CRS member always names EPSG:3857, whatever the layer's own reference system.
        String sb = "\"crs\":{" +
                "\"type\": \"name\"," +
                "\"properties\": {" +
                "\"name\": \"urn:ogc:def:crs:EPSG::3857\"" +
                "}" +
                "}";
        writer.write(sb);
        writer.write("}");
        writer.flush();
        writer.close();
    }

    /**
     * Wraps the text in double quotes only; the text itself is not escaped.
     */
    private String dq(String string) {
        return '\"' + string + '\"';
    }
}
