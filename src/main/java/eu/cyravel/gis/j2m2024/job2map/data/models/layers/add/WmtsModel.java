/*
 * Backs the WMTS part of adding layers: datasources are synced from the server into the local
 * database and offered as a WMTS picklist, a chosen source's capabilities are downloaded into
 * sorted layer lists, and save posts the JSON of the selected layers. Unlike the WFS and WMS
 * models, sorting also runs on a thread from startThread.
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
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmtsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.OgcLayerSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SDatasource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WmtsModel extends JViewModel {

    public MutableLiveData<List<JSpinnerItem<HashMap<String, String>>>> datasources = new MutableLiveData<>();
    public MutableLiveData<JResult> ogcLayers = new MutableLiveData<>();
    public MutableLiveData<Boolean> onSortDone = new MutableLiveData<>(false);

    public void loadDataSources() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                fetchDatasources();
                datasources.postValue(UserDbHelper.getInstance().getDatasourcePicklist("WMTS"));
            }
        });
    }

    private HashMap<String, String> loadedDatasource;

    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();

    public void save() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Only layers with their selection flag set are kept, in fullList order; with none
                // selected an empty list is still posted, so observers always get a value.
                List<JSONObject> selectedLayers = new ArrayList<>();

                for (JOgcLayer layer : fullList) {
                    if (layer.isSelected()) {
                        selectedLayers.add(layer.getJsonObject());
                    }
                }

                layersToAdd.postValue(selectedLayers);
            }
        }));
    }

    private boolean fetchDatasources() {
        JUser user = JWorkspace.getInstance().getJUser();
        UserDbHelper userDbHelper = UserDbHelper.getInstance();
        JResult result = JNetworkHelper.getInstance().getDatasources(user.getEmail(), user.getPassword(), user.getCurrentProjectName());

        // A 204 error response returns true; any other error returns false without touching local
        // data.
        if (result.isError())
            return result.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT;

        String sResult = result.getResultString();

        if (!sResult.isEmpty()) {
            //Build a parameter string for the removal of deleted datasources:
            StringBuilder datasourceList = new StringBuilder();
            List<SDatasource> datasources = SDatasource.createDatasourceList(sResult);
            // Checked before the loop, so the trimming below always has at least one id and comma
            // to cut; an empty parsed list returns early and no local datasource is removed.
            if (datasources.isEmpty())
                return true;

            for (SDatasource datasource : datasources) {
                userDbHelper.addDatasource(user.getEmail(), user.getCurrentProjectName(), datasource);
                datasourceList.append(UserDbHelper.singleQuote(datasource.getUuid())).append(",");
            }
            // Removes the last trailing comma, leaving the quoted ids separated by single commas.
            datasourceList.setLength(datasourceList.length() - 1);

            //Delete the datasources which are obviously have been deleted on the server:
            userDbHelper.removeDatsources(user.getEmail(), user.getCurrentProjectName(), datasourceList.toString());
        }

        return true;
    }

    /**
     * Clears both lists in place, so lists already fetched through the getters become empty too.
     */
    public void resetList() {
        layerList.clear();
        fullList.clear();
    }

    public void doSort() {
        // Sorting runs on its own thread; onSortDone starts false and is set true through
        // postValue once both lists share the new order.
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                Comparator<JOgcLayer> sortedBy = OgcLayerSortBottomDialog.getComparator("WMTS");
                layerList.sort(sortedBy);
                fullList.sort(sortedBy);
                onSortDone.postValue(true);
            }
        }));
    }

    public void loadCapabilities(HashMap<String, String> datasource) {
        loadedDatasource = datasource;

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JWmtsParser.downloadCapabilities(datasource);

                if (result != null && !result.isError()) {
                    layerList = (List<JOgcLayer>) result.getResultObject();
                    layerList.sort(OgcLayerSortBottomDialog.getComparator("WMTS"));
                    // fullList is a separate copy over the same layer objects, so removing items
                    // from layerList keeps every loaded layer in fullList for save.
                    fullList = new ArrayList<>(layerList);
                }
                // Posted even for a null or failed result, in which case the old lists stay
                // unchanged.
                ogcLayers.postValue(result);
            }
        }));
    }


    private List<JOgcLayer> layerList = new ArrayList<>();
    private List<JOgcLayer> fullList = new ArrayList<>();

    public List<JOgcLayer> getLayerList() {
        return layerList;
    }

    public List<JOgcLayer> getFullList() {
        return fullList;
    }
}
