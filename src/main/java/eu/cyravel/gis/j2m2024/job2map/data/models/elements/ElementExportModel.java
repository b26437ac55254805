/*
 * ViewModel behind a layer-export dialog, holding the table configuration it was built with.
 * loadData builds the format and geometry choice lists on the application's thread handler and
 * then posts loadingFinished, so the list getters return null until that signal. exportFeatures
 * stores an export record in the download database, tied to a pending notification, and enqueues a
 * unique network-bound WorkManager job before posting exportQueuingFinished. isFileExisting and
 * getFirstFileName help the dialog pick and check an output name, and the nested factory injects
 * the table configuration when the ViewModel is created.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.opencsv.CSVWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JFeatureExportRequest;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.ExportLayerWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JGmlHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ElementExportModel extends JViewModel {

    /**
     * Posted once the option lists and geometry flags are set, so observers can read
     * getFormatList, getGeometryList, hasGeometry and isPoint after it fires.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>();
    /**
     * Signals only that the export was recorded and queued, not that any file has been written.
     */
    public MutableLiveData<JResult> exportQueuingFinished = new MutableLiveData<>();

    private final JTableConfig tableConfig;
    /**
     * Both lists stay null until loadData's runnable has run, and each later call to loadData
     * replaces them.
     */
    private List<JSpinnerItem<ExportLayerWorker.ExportType>> formatList;
    private List<JSpinnerItem<ExportLayerWorker.GeometryExport>> geometryList;

    /**
     * Set only inside loadData and never reset to false, so they keep their default until loading
     * finds a geometry column.
     */
    private boolean hasGeometry = false;
    private boolean isPoint = false;


    public ElementExportModel(JTableConfig tableConfig){
        this.tableConfig = tableConfig;
    }
    /**
     * The geometry list always starts with the no-geometry choice. WKT is added when the layer's
     * geometry column name is non-empty, and XY is added only when the geometry type is exactly
     * "Point". For example, a point layer yields three entries, a polygon layer two, and a table
     * without a geometry column one.
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                formatList = new ArrayList<>();
                formatList.add(new JSpinnerItem<>("CSV (.csv)", ExportLayerWorker.ExportType.CSV));
                formatList.add(new JSpinnerItem<>("GeoJSON (.json)", ExportLayerWorker.ExportType.GEOJSON));
                formatList.add(new JSpinnerItem<>("GML (.xml)", ExportLayerWorker.ExportType.GML));

                geometryList = new ArrayList<>();
                geometryList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.NO_GEOMETRY), ExportLayerWorker.GeometryExport.NO_GEOMETRY));

                if (!tableConfig.getjMapLayer().getGeometryColumn().isEmpty()){
                    hasGeometry = true;
                    geometryList.add(new JSpinnerItem<>("WKT", ExportLayerWorker.GeometryExport.WKT));
                    if (tableConfig.getjMapLayer().getGeometryType().equals("Point")) {
                        isPoint = true;
                        geometryList.add(new JSpinnerItem<>("XY", ExportLayerWorker.GeometryExport.XY));
                    }
                }

                // postValue is used because this runs off the main thread.
                loadingFinished.postValue(JResult.getSuccessObject(null));

            }
        });
    }

    /**
     * When exportCurrentSelection is true, the elements currently held by the table configuration
     * are serialised into a JSON array string and the query's matched count is stored with them.
     * Otherwise currentPage and matchedFeature stay null in the stored record. The work runs on a
     * thread started through startThread.
     */
    public void exportFeatures(boolean exportCurrentSelection, String fileName, String delimeter , ExportLayerWorker.ExportType exportFormat, ExportLayerWorker.GeometryExport geometryFormat) {

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {

                String featureType = getJTableConfig().getjMapLayer().getObject().toString();
                String currentPage = null;
                String matchedFeature = null;

                if (exportCurrentSelection) {

                    JStyle flashStyle = JMapSettings.getInstance().getFlashStyle();

                    List<JVectorElement> vectorElementList = getJTableConfig().getVectorElementList();

                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < vectorElementList.size(); i++) {
                        // The third argument is true for every layer type except "DB".
                        jsonArray.put(GeometryHelper.getWfsJSONObjectForExport(vectorElementList.get(i), flashStyle, !"DB".equals(tableConfig.getjMapLayer().getLayerType())));
                    }
                    currentPage = jsonArray.toString();
                    matchedFeature = tableConfig.getFeatureQueryCount().toString();

                }

                // The returned uuid is passed into the database record, linking the export row to
                // the notification shown for this layer's legend name.
                String uuid = JNotificationHelper.getInstance().pushPendingLayerExportNotification(getJTableConfig().getjMapLayer().getLegendName());

                DownloadDbHelper.getInstance().insertExport(80, uuid,  fileName, featureType, tableConfig.getCurrentQuery(), delimeter, currentPage, matchedFeature, exportFormat, geometryFormat);

                // The request carries no input data, and the connected-network constraint keeps
                // the job from running until a connection exists.
                OneTimeWorkRequest uploadWorkRequest =
                        new OneTimeWorkRequest.Builder(ExportLayerWorker.class)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build())
                                .build();

                // With the unique name "LAYEREXPORT" and the KEEP policy, this request is
                // discarded while an earlier job under that name is still unfinished. The record
                // inserted above is stored either way.
                WorkManager.getInstance(JApplication.instance)
                        .beginUniqueWork("LAYEREXPORT", ExistingWorkPolicy.KEEP, uploadWorkRequest )
                        .enqueue();

                exportQueuingFinished.postValue(JResult.getSuccessObject(null));

            }
        }));
    }

    /**
     * Writes the elements currently loaded in the table configuration to the request's own writer
     * in the request's format. Non-DB layers copy total, matched and time stamp from the table
     * configuration, with "returned" also set to the matched count; DB layers set "returned" to
     * -1. GeoJSON and CSV return success wrapping the request, and any exception becomes an error
     * result.
     */
    private JResult exportCurrentPage(JFeatureExportRequest forJExportRequest) {

        try {
            if (!tableConfig.getjMapLayer().getLayerType().equals("DB")) {
                forJExportRequest.setTotal(tableConfig.getTotal());
                forJExportRequest.setMatched(tableConfig.getMatched());
                forJExportRequest.setReturned(tableConfig.getMatched());
                forJExportRequest.setTimeStamp(tableConfig.getTimeStamp());
            } else {
                forJExportRequest.setReturned(-1L);
            }
            if (forJExportRequest.getExportType() == JFeatureExportRequest.ExportType.GEOJSON) {
                JStyle flashStyle = JMapSettings.getInstance().getFlashStyle();

                FileWriter writer = forJExportRequest.getFileWriter();

                forJExportRequest.startJSONWrite(writer);

                List<JVectorElement> vectorElementList = getJTableConfig().getVectorElementList();

                // The delimiter is empty for the first feature and a comma afterwards, so three
                // features are written with "", "," and ",", giving a comma only between features.
                String delim = "";
                for (JVectorElement jVectorElement : vectorElementList) {
                    forJExportRequest.addJSON(writer, jVectorElement, flashStyle, delim);
                    delim = ",";
                }

                forJExportRequest.endJSONWrite(writer, forJExportRequest);

                // The writer is flushed and closed here rather than by the request.
                writer.flush();
                writer.close();
                return JResult.getSuccessObject(forJExportRequest);

            } else if (forJExportRequest.getExportType() == JFeatureExportRequest.ExportType.CSV) {

                // Attribute headers are kept separately from the geometry-extended headers. The
                // header row uses geomHeaders, and each data row is built from both lists.
                List<String> headers = forJExportRequest.getHeaders(tableConfig.getjMapLayer());

                List<String> geomHeaders = forJExportRequest.getGeomHeaders(headers, tableConfig.getjMapLayer());

                CSVWriter csvWriter = forJExportRequest.getWriter();
                forJExportRequest.insertLine(csvWriter, geomHeaders);

                List<JVectorElement> vectorElementList = getJTableConfig().getVectorElementList();

                for (JVectorElement jVectorElement : vectorElementList) {
                    forJExportRequest.insertLine(csvWriter, jVectorElement.getVectorElement(), headers, geomHeaders);
                }

                csvWriter.close();

                return JResult.getSuccessObject(forJExportRequest);
            } else if (forJExportRequest.getExportType() == JFeatureExportRequest.ExportType.GML) {
                JGmlHelper gmlHelper = new JGmlHelper(getJTableConfig().getjMapLayer());
                gmlHelper.startFeatureCollection(forJExportRequest.getFileName());
                for (JVectorElement jVectorElement : getJTableConfig().getVectorElementList()) {
                    gmlHelper.appendFeaturesToTempFile(jVectorElement);
                }
                gmlHelper.createFinalDocument(String.valueOf(forJExportRequest.getTotal()), forJExportRequest.getTimeStamp());
            }

        } catch (Exception e){
            return JResult.getError(e);
        }

        return  JResult.getError("Not implemented YET");
    }

    /**
     * Maps each format to the extension shown in its choice label (.csv, .json, .xml) inside the
     * external export directory. Any other enum value reports false.
     */
    public boolean isFileExisting(String fileName, ExportLayerWorker.ExportType exportFormat){
        File externalFile;

       switch (exportFormat){

            case CSV:
                externalFile = new File(JApplication.instance.getExternalExportDirectory(), fileName + ".csv");
                return externalFile.exists();
            case GEOJSON:
                externalFile = new File(JApplication.instance.getExternalExportDirectory(), fileName + ".json");
                return externalFile.exists();
            case GML:
                externalFile = new File(JApplication.instance.getExternalExportDirectory(), fileName + ".xml");
                return externalFile.exists();
            default:
                return false;
        }
    }

    public JTableConfig getJTableConfig() { return tableConfig; }

    /**
     * Splits the layer name on ":" and returns it whole when there is no colon, otherwise the
     * second part. For example, "ws:roads" gives "roads" and "a:b:c" gives "b".
     */
    public String getFirstFileName(){
        String[] fileName = tableConfig.getjMapLayer().getLayerName().split(":");
        return fileName.length == 1 ? fileName[0] : fileName[1];
    }

    public List<JSpinnerItem<ExportLayerWorker.ExportType>> getFormatList() { return formatList; }

    public List<JSpinnerItem<ExportLayerWorker.GeometryExport>> getGeometryList() { return geometryList; }

    public boolean hasGeometry() { return hasGeometry; }

    public boolean isPoint() { return isPoint; }

    /**
     * A custom factory is needed because the ViewModel's only constructor takes the table
     * configuration, which the factory holds and passes in.
     */
    public static class ElemetExportFactory extends ViewModelProvider.NewInstanceFactory {
        private final JTableConfig tableConfig;

        public ElemetExportFactory(JTableConfig tableConfig) {
            this.tableConfig = tableConfig;
        }

        @Override
        @SuppressWarnings("unchecked")
        public  <T extends ViewModel> T create(Class<T> modelClass){
            // isAssignableFrom accepts ElementExportModel itself or any supertype, so
            // ViewModel.class passes while an unrelated model class throws.
            if (!modelClass.isAssignableFrom(ElementExportModel.class)){
                throw new IllegalArgumentException("wrong model class");
            }
            return (T) new ElementExportModel(tableConfig);
        }

    }
}
