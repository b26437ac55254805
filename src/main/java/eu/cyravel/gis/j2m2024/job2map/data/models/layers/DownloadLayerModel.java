/*
 * Prepares the download of one map layer's features into a local SQLite database, running each
 * step on a background thread and reporting it through LiveData. loadData counts the layer's
 * features and lists the database files in the external database directory, recording for each
 * whether it already holds a table for the layer. createDatabase adds a new file to that record.
 * prepareDownload checks connectivity and the download queue, refreshes the layer and counts the
 * features matching a filter. On success it leaves featureCount and currentFilter for the caller.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadLayerModel extends JViewModel {
    public MutableLiveData<JResult> dataLoaded;
    public MutableLiveData<JResult> downloadPrepared;
    public MutableLiveData<JSpinnerItem<File>> newDatabase;
    /**
     * Maps each database item to whether it already contains the layer's table. Filled by loadData
     * and createDatabase and read by isTableExisting.
     */
    public HashMap<JSpinnerItem<File>, Boolean> existingMap;
    private final JMapLayer jMapLayer;
    private List<JSpinnerItem<File>> databases;
    /**
     * Overwritten by both loadData (whole layer) and prepareDownload (filtered), so it holds
     * whichever count finished last.
     */
    private long featureCount;
    private String currentFilter;

    public DownloadLayerModel(JMapLayer mapLayer) {
        dataLoaded = new MutableLiveData<>();
        downloadPrepared = new MutableLiveData<>();
        newDatabase = new MutableLiveData<>();
        existingMap = new HashMap<>();
        this.jMapLayer = mapLayer;
    }

    /**
     * Stops at the first failing check and posts its result; only when every check passes is a
     * success with a null object posted. The order matters: the feature count is taken after the
     * layer has been refreshed through layerListModel.
     */
    public void prepareDownload(LayerListModel layerListModel, String dbName, String whereClause) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check if internet is available
                if (!JNetworkHelper.hasInternet()) {
                    downloadPrepared.postValue(JResult.getNoInternet());
                    return;
                }

                // check if this layer download is already queued
                if (DownloadDbHelper.getInstance().isLayerDownloadExisting(jMapLayer.getUrl(), jMapLayer.getLayerName(), dbName)) {
                    downloadPrepared.postValue(JResult.getError(JApplication.instance.getString(R.string.t_layer_download_in_que)));
                    return;
                }

                // refresh layer
                JResult result = layerListModel.refreshLayersForDownload(jMapLayer);

                if (result.isError()) {
                    downloadPrepared.postValue(result);
                    return;
                }
                // check if there is anything to download
                result = JWfsParser.getFeatureCount(jMapLayer, whereClause);

                if (result.isError()) {
                    downloadPrepared.postValue(result);
                    return;
                }
                // Stored before the zero check, so a filter matching nothing still leaves
                // featureCount at 0.
                featureCount = (Long) result.getResultObject();

                if (featureCount == 0) {
                    downloadPrepared.postValue(JResult.getError(JApplication.instance.getString(R.string.t_no_features_to_download)));
                    return;
                }

                // Set only on success, so after a failed preparation getCurrentFilter still
                // returns the previous filter.
                currentFilter = whereClause;

                downloadPrepared.postValue(JResult.getSuccessObject(null));
            }
        });

        startThread(t);
    }

    public void loadData() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check if internet is available
                if (!JNetworkHelper.hasInternet()) {
                    dataLoaded.postValue(JResult.getError(getString(R.string.t_no_internet)));
                    return;
                }
                // A null filter counts all features of the layer.
                JResult result = JWfsParser.getFeatureCount(jMapLayer, null);
                if (!result.isError()) {
                    featureCount = (Long) result.getResultObject();
                    databases = new ArrayList<>();
                    JFileHelper.getSqliteFilePicklist(databases, JApplication.instance.getExternalDbDirectory());
                    String tableName = jMapLayer.getLayerName();
                    for (JSpinnerItem<File> item : databases) {
                        // Each database file is opened through ExternalDbHelper. It is then
                        // checked for a table under the name that getValidLayerName derives from
                        // the layer name, not under the raw layer name.
                        String dbName = item.getContent().getAbsolutePath();
                        ExternalDbHelper helper = ExternalDbHelper.getInstance(dbName);
                        // check if table already exists
                        existingMap.put(item, helper.isTableExisting(ExternalDbHelper.getValidLayerName(tableName)));
                    }
                    dataLoaded.postValue(new JResult());
                } else {
                    dataLoaded.postValue(result);
                }
            }
        });
        startThread(t);
    }

    public void createDatabase(File f) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // opening the helper creates the database file
                ExternalDbHelper.getInstance(f.getAbsolutePath());
                JSpinnerItem<File> item = new JSpinnerItem<File>(f.getName(), f);
                // A newly created database cannot hold the layer's table yet. The item is not
                // appended to databases; observers of newDatabase receive it instead.
                existingMap.put(item, false);
                newDatabase.postValue(item);
            }
        });
        startThread(t);
    }

    public String getCurrentFilter() {
        return currentFilter;
    }

    public long getFeatureCount() {
        return featureCount;
    }

    /**
     * Expects an item registered by loadData or createDatabase.
     */
    public boolean isTableExisting(JSpinnerItem item) {
        return existingMap.get(item);
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public List<JSpinnerItem<File>> getDatabases() {
        return databases;
    }
}
