/*
 * Backs the WMS part of adding layers with the same flow as the WFS model: server datasources are
 * synced into the local database and offered as a WMS picklist, and a chosen source's capabilities
 * are downloaded into sorted layer lists. save then turns fullList into JSON objects for
 * layersToAdd. How save builds that list depends on whether the layers are meant as base layers.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.add;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.OgcLayerSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SDatasource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WmsModel extends JViewModel {

    public MutableLiveData<List<JSpinnerItem<HashMap<String, String>>>> datasources = new MutableLiveData<>();
    public MutableLiveData<JResult> ogcLayers = new MutableLiveData<>();
    public MutableLiveData<Boolean> onSortDone = new MutableLiveData<>(false);

    public void loadDataSources() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                fetchDatasources();
                datasources.postValue(UserDbHelper.getInstance().getDatasourcePicklist("WMS"));
            }
        });
    }

    private HashMap<String, String> loadedDatasource;

    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();

    public void resetList() {
        layerList.clear();
        fullList.clear();
    }

    public void save(boolean isBaseLayer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // For overlay layers the whole fullList goes to JWmsParser.addWfsCapabilities; for
                // base layers only the JSON of layers whose selection flag is set is collected, in
                // fullList order, so with nothing selected an empty list is posted.
                if (!isBaseLayer)
                    layersToAdd.postValue(JWmsParser.addWfsCapabilities(fullList));
                else {
                    List<JSONObject> selectedLayers = new ArrayList<>();

                    for (JOgcLayer layer : fullList) {
                        if (layer.isSelected()) {
                            selectedLayers.add(layer.getJsonObject());
                        }
                    }

                    layersToAdd.postValue(selectedLayers);
                }
            }
        }));
    }

    /**
     * A 204 error response counts as success; any other error returns false without touching local
     * data.
     */
    private boolean fetchDatasources() {
        JUser user = JWorkspace.getInstance().getJUser();
        UserDbHelper userDbHelper = UserDbHelper.getInstance();
        JResult result = JNetworkHelper.getInstance().getDatasources(user.getEmail(), user.getPassword(), user.getCurrentProjectName());

        if (result.isError())
            return result.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;

        String sResult = result.getResultString();

        if (!sResult.isEmpty()) {
            //Build a parameter string for the removal of deleted datasources:
            StringBuilder datasourceList = new StringBuilder();
            List<SDatasource> datasources = SDatasource.createDatasourceList(sResult);

            for (SDatasource datasource : datasources) {
                userDbHelper.addDatasource(user.getEmail(), user.getCurrentProjectName(), datasource);
                datasourceList.append(UserDbHelper.singleQuote(datasource.getUuid())).append(",");
            }
            // Checked after the loop, so an empty parsed list stores nothing and returns before
            // the trimming below, which would otherwise call setLength(-1); the removal step is
            // then skipped and local entries stay.
            if (datasources.isEmpty())
                return true;
            // For two ids the builder ends in a comma; cutting one character leaves them joined by
            // a single comma.
            datasourceList.setLength(datasourceList.length() - 1);

            //Delete the datasources which are obviously have been deleted on the server:
            userDbHelper.removeDatsources(user.getEmail(), user.getCurrentProjectName(), datasourceList.toString());
        }

        return true;
    }

    /**
     * Runs on the caller's thread; both lists are sorted with the same comparator so they keep one
     * order, and postValue then signals observers through onSortDone.
     */
    public void doSort() {
        Comparator<JOgcLayer> sortedBy = OgcLayerSortBottomDialog.getComparator("WMS");
        layerList.sort(sortedBy);
        fullList.sort(sortedBy);
        onSortDone.postValue(true);
    }

    public void loadCapabilities(HashMap<String, String> datasource) {
        loadedDatasource = datasource;

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JWmsParser.downloadCapabilities(datasource);

                if (result != null && !result.isError()) {
                    layerList = (List<JOgcLayer>) result.getResultObject();
                    layerList.sort(OgcLayerSortBottomDialog.getComparator("WMS"));
                    fullList = new ArrayList<>(layerList);
                }
                // Posted whether or not the download worked, so observers always hear back, even
                // with a null result.
                ogcLayers.postValue(result);
            }
        }));
    }


    private List<JOgcLayer> layerList = new ArrayList<>();
    private List<JOgcLayer> fullList = new ArrayList<>();

    /**
     * Returns the live list, not a copy; after loadCapabilities replaces the field, a reference
     * taken earlier still points at the old list.
     */
    public List<JOgcLayer> getLayerList() {
        return layerList;
    }

    public List<JOgcLayer> getFullList() {
        return fullList;
    }
}
