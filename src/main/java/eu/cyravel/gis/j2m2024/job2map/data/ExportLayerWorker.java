/*
 * Drains a queue of layer exports kept by DownloadDbHelper as a foreground WorkManager job,
 * writing each layer to a CSV, GeoJSON or GML file. doExport reads the queue row and picks a
 * source: explicitly selected elements are written here by exportCurrentFeatures, layers of type
 * "DB" are exported by ExternalDbHelper, and all other layers by JWfsParser. On success the row is
 * deleted and a broadcast reports the layer's legend name, the file name with its extension and
 * the number of features written. The static helpers convert the export enums to and from the
 * strings stored in the queue and build field header lists and unique field names.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.FeatureQueryCount;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JCsvHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JGeoJSONHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JGmlHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Returns success to WorkManager in all cases; failures reach the user only through the error
 * notification.
 */
public class ExportLayerWorker extends Worker implements IDatabase {
    public final static String IK_LAYER = "LAYER";
    public final static String IK_FILENAME = "FILENAME";
    /**
     * Extra key for the number of exported features, taken from the FeatureQueryCount result.
     */
    public final static String IK_SIZE = "SIZE";
    public final static String BC_LAYER_EXPORTED = "eu.cyravel.gis.j2m2021.job2map.data.LAYEREXPORT";


    public enum ExportType {
        CSV, GEOJSON, GML;
    }

    private PendingIntent pendingIntent;

    private static final int BUFFER_SIZE = 4096;
    boolean continiueDownload = true;

    /**
     * Keeps the names of visible fields only; fields of data type 8 are dropped unless
     * convertGeometryToXY is set, e.g. visible fields id(4) and geom(8) give [id] by default and
     * [id, geom] with the flag set.
     */
    public static List<String> getFullFieldHeaderList(List<JField> fullFieldList, boolean convertGeometryToXY) {
        //Internal field names
        List<String> fnames = new ArrayList<>();
        for (JField jField : fullFieldList) {
            if (jField.isVisible()) {
                if (jField.getDataType() != 8 || convertGeometryToXY) {
                    fnames.add(jField.getFieldName());
                }
            }
        }

        return fnames;
    }

    /**
     * Suffixes accumulate rather than count up: "id" in [id, id_1] becomes "id_1", which is also
     * taken, then "id_1_2", which is returned.
     */
    public static String getUniqueFieldName(String name, List<String> names){

        int increment = 1;
        while (names.contains(name)){
            name = name + "_" + increment;
            increment++;
        }

        return name;
    }
    /**
     * GEOJSON maps to "json"; a null type throws a NullPointerException from the switch.
     */
    public static String getString(ExportType type){
        switch (type) {
            case CSV:
                return "csv";
            case GML:
                return "gml";
            case GEOJSON:
                return "json";
        }
        return "json";
    }

    /**
     * Inverse of getString(ExportType); any unknown string falls back to GEOJSON, and null throws
     * a NullPointerException.
     */
    public static ExportType getExportType(String stype){
        switch (stype) {
            case "csv":
                return ExportType.CSV;
            case "gml":
                return ExportType.GML;
            case "json":
                return ExportType.GEOJSON;
        }
        return ExportType.GEOJSON;
    }

    public enum GeometryExport {
        NO_GEOMETRY, WKT, XY, GML;
    }
    /**
     * GML and WKT both give "wkt", so a GML setting is read back by getGeometryExport as WKT.
     */
    public static String  getString(GeometryExport geomExport){
        switch (geomExport) {
            case NO_GEOMETRY:
                return "no_geometry";
            case XY:
                return "xy";
        }
        return "wkt";
    }

    /**
     * Any string other than "wkt" or "xy", including "no_geometry", gives NO_GEOMETRY.
     */
    public static GeometryExport getGeometryExport(String sGeomExport){
        switch (sGeomExport) {
            case "wkt":
                return GeometryExport.WKT;
            case "xy":
                return GeometryExport.XY;
        }
        return GeometryExport.NO_GEOMETRY;
    }

    public ExportLayerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        //get layer or stop service

        HashMap<String, String> exportLayer = DownloadDbHelper.getInstance().getLayerToExport();
        if (exportLayer == null) {
            continiueDownload = false;
        } else {

            pendingIntent = WorkManager.getInstance(JApplication.instance).createCancelPendingIntent(getId());

            setForegroundAsync(JNotificationHelper.getInstance().createLayerExportStartNotification(pendingIntent));

            JResult result = startDownload();
            if (result.isError()) {
                JNotificationHelper.getInstance().publishLayerExportErrorMessage(result);
            }
            // Runs after both outcomes, so exports still queued behind a failed one are dropped.
            cleanUp();
        }

        return Result.success();
    }


    /**
     * Termination relies on doExport deleting its queue row on success, so each pass fetches a
     * different row until the queue is empty or an error occurs.
     */
    private JResult startDownload() {
        JResult downloadResult;
        do {
            HashMap<String, String> dlLayer = DownloadDbHelper.getInstance().getLayerToExport();
            if (dlLayer == null) {
                return JResult.getSuccessObject(null);
            } else {
                downloadResult = doExport(dlLayer);
            }
        } while (!downloadResult.isError());
        return downloadResult;
    }

    /**
     * Reads the export settings from one queue row, runs the export for the chosen source and
     * returns the helper's result, whose object must be a FeatureQueryCount for the broadcast
     * below.
     */
    private JResult doExport(HashMap<String, String> export) {
        try {
            JMapLayer mapLayer = new JMapLayer(JSONHelper.getJSONObjectFromString(export.get("export_layer")));

            String uuid = export.get("export_not_uuid");
            JNotificationHelper.getInstance().removeLayerExportNotification(uuid);

            setForegroundAsync(JNotificationHelper.getInstance().createLayerExportNotification(mapLayer, pendingIntent));

            String sElements = export.get("export_elements");

            ExportType exportType = getExportType(export.get("export_type"));
            String filename = export.get("export_filename");

            // Only CSV reads a geometry format and delimiter from the row; the other formats keep
            // no geometry and ";".
            GeometryExport geomExport = GeometryExport.NO_GEOMETRY;
            String delimiter = ";";
            // file name with extension, only reported in the broadcast
            String fullFilename = filename;
            switch (exportType){
                case CSV:
                    geomExport = getGeometryExport(export.get("export_geom_format"));
                    delimiter = export.get("export_delimiter");
                    fullFilename = filename + ".csv";
                    break;
                case GEOJSON:
                    fullFilename = filename + ".json";
                    break;
                case GML:
                    fullFilename = filename + ".xml";
                    break;
            }

            String query = export.get("export_query");
            // Placeholder error, replaced in each of the three branches below.
            JResult r = JResult.getError("NOt implemanted yet");

            // A stored selection takes priority over the layer type: only those elements are
            // written, with the row's metadata seeding the FeatureQueryCount.
            if(sElements != null) {

                List<JVectorElement> selectedFeatures = JOgcHelper.getVectorElementsFromArrayString(sElements, mapLayer, JMapSettings.getInstance().getFlashStyle());
                r = exportCurrentFeatures(new FeatureQueryCount(export.get("export_metadata")), selectedFeatures, filename, mapLayer, exportType, geomExport, delimiter);

            }else if(mapLayer.getLayerType().equals("DB")){

                File databaseDir = JApplication.instance.getExternalDbDirectory();
                // For database layers the layer URL is the database file name inside the external
                // database directory.
                File databaseFile = new File(databaseDir, mapLayer.getUrl());
                ExternalDbHelper dbHelper = ExternalDbHelper.getInstance(databaseFile.getAbsolutePath());

                r = dbHelper.exportAllFeatures(mapLayer, filename, query, delimiter, exportType, geomExport);

            }else{

                r = JWfsParser.exportAllFeatures(mapLayer, filename, query, delimiter, exportType, geomExport);

            }

            // The queue row is deleted only on success, which also lets startDownload move on.
            if(! r.isError()) {
                DownloadDbHelper.getInstance().deleteLayerExport(export.get("export_uuid"));

                Intent intent = new Intent();
                intent.setAction(BC_LAYER_EXPORTED);
                intent.putExtra(IK_LAYER, mapLayer.getLegendName());
                intent.putExtra(IK_FILENAME, fullFilename);
                // The cast requires each branch to return a FeatureQueryCount as its result
                // object.
                intent.putExtra(IK_SIZE, ((FeatureQueryCount)r.getResultObject()).getReturned());
                JApplication.instance.sendBroadcast(intent);
            }

            return r;

        }catch (Exception e){
            e.printStackTrace();
            // Any exception, including a failed cast or a malformed row, becomes an error result
            // and stops the queue.
            return JResult.getError(e);
        }
    }

    public interface OnProgressUpdate{
        void onUpdate(long featureCount);
    }

    /**
     * Writes already converted elements without touching the network or a database, sets the
     * returned count to the number of elements and hands the count back as the result.
     */
    private JResult exportCurrentFeatures(FeatureQueryCount count, List<JVectorElement> selectedFeatures, String filename, JMapLayer mapLayer, ExportType exportType, GeometryExport geometryExport, String delimiter ) throws Exception {
        JStyle flashStyle = JMapSettings.getInstance().getFlashStyle();

        if (exportType == ExportType.GEOJSON) {
            JGeoJSONHelper gjh = new JGeoJSONHelper(mapLayer);
            gjh.startFeatureCollection(filename);
            // The separator is empty before the first feature and a comma after it, so the
            // features are joined without a leading comma.
            String sep = "";
            //all elements are already converted and ready to use
            for (JVectorElement vectorElement : selectedFeatures) {
                gjh.appendFeaturesToFile(vectorElement, flashStyle, sep);
                sep = ",";
            }

            count.setReturned(selectedFeatures.size());
            gjh.createFinalDocument(count);
            return JResult.getSuccessObject(count);
        }else if(exportType == ExportType.GML){
            JGmlHelper gjh = new JGmlHelper(mapLayer);
            gjh.startFeatureCollection(filename);
            //all elements are already converted and ready to use
            for (JVectorElement vectorElement : selectedFeatures) {
                gjh.appendFeaturesToTempFile(vectorElement);
            }

            count.setReturned(selectedFeatures.size());
            // GML takes the element count as a string together with the time stored in the count.
            gjh.createFinalDocument(String.valueOf(selectedFeatures.size()), count.getTime());

            return JResult.getSuccessObject(count);
        }else if (exportType == ExportType.CSV){
            JCsvHelper csvHelper = new JCsvHelper(mapLayer);
            // Only the first character of the delimiter is used, e.g. ";," separates by ';'; an
            // empty delimiter throws, and doExport turns that into an error result.
            char separator = delimiter.toCharArray()[0];
            csvHelper.startFeatureCollection(filename,(separator), geometryExport);
            //all elements are already converted and ready to use
            for (JVectorElement vectorElement : selectedFeatures) {
                csvHelper.appendFeaturesToFile(vectorElement);
            }

            count.setReturned(selectedFeatures.size());
            csvHelper.createFinalDocument();

            return JResult.getSuccessObject(count);

        }
        // Reached only for a type other than the three handled, i.e. null, since getExportType
        // always returns one of them.
        return JResult.getError(-1);
    }

    /**
     * Clears every remaining export row, whether or not the run succeeded.
     */
    private void cleanUp() {
        DownloadDbHelper.getInstance().deleteAllFromLayerExport();
    }

}
