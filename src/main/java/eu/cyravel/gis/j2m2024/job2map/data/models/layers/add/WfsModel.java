/*
 * Backs the WFS part of adding layers: it syncs the user's datasources from the server into the
 * local database, offers the stored WFS ones as a picklist, downloads a chosen source's
 * capabilities into a sorted layer list, and hands that list to JWfsParser on save. Work runs off
 * the UI thread, so results reach observers through postValue. loadCapabilities replaces layerList
 * and fullList, doSort and resetList change them in place, and save reads fullList as it stands.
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
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.OgcLayerSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SDatasource;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WfsModel extends JViewModel {

    public MutableLiveData<List<JSpinnerItem<HashMap<String, String>>>> datasources = new MutableLiveData<>();
    /**
     * Receives every capabilities result, including a null or error one, so observers must check
     * it before reading the layer lists.
     */
    public MutableLiveData<JResult> ogcLayers = new MutableLiveData<>();
    public MutableLiveData<Boolean> onSortDone = new MutableLiveData<>(false);

    public void loadDataSources() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The server sync runs first so the picklist read next already holds fresh
                // entries; its return value is not used, and the locally stored picklist is posted
                // even when the fetch fails.
                fetchDatasources();
                datasources.postValue(UserDbHelper.getInstance().getDatasourcePicklist("WFS"));
            }
        });
    }


    public void resetList() {
        layerList.clear();
        fullList.clear();
    }

    public void save() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                layersToAdd.postValue(JWfsParser.addWfsCapabilities(fullList));
            }
        }));
    }

    private HashMap<String, String> loadedDatasource;

    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();

    /**
     * Returns false for any error response except HTTP 204, which counts as success with nothing
     * to sync; a non-empty body is parsed, every entry is stored for the current user and project,
     * and the local set is then pruned against the server's ids.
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
                // Each id is passed through UserDbHelper.singleQuote and followed by a comma, so
                // two datasources leave two quoted ids and a trailing comma.
                datasourceList.append(UserDbHelper.singleQuote(datasource.getUuid())).append(",");
            }
            // Skips an empty parsed list, where setLength(-1) would throw; in that case no local
            // datasource is removed.
            if (datasourceList.length() > 0) {
                datasourceList.setLength(datasourceList.length() - 1);

                //Delete the datasources which are obviously have been deleted on the server:
                userDbHelper.removeDatsources(user.getEmail(), user.getCurrentProjectName(), datasourceList.toString());
            }
        }

        return true;
    }

    public void doSort() {
        Comparator<JOgcLayer> sortedBy = OgcLayerSortBottomDialog.getComparator("WFS");
        layerList.sort(sortedBy);
        fullList.sort(sortedBy);
        onSortDone.postValue(true);
    }

    public void loadCapabilities(HashMap<String, String> datasource) {
        loadedDatasource = datasource;

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JWfsParser.downloadCapabilities(datasource);

                if (result != null && !result.isError()) {
                    layerList = (List<JOgcLayer>) result.getResultObject();
                    layerList.sort(OgcLayerSortBottomDialog.getComparator("WFS"));
                    // A separate ArrayList over the same layer objects: removing items from
                    // layerList leaves fullList whole, while a layer's selection flag shows in
                    // both.
                    fullList = new ArrayList<>(layerList);
                }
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
