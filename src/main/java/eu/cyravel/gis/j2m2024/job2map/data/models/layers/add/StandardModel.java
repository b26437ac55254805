/*
 * Offers the base layers of the user's current project for adding to the map. loadLayers first
 * tries to refresh the stored layer list from the server, then posts the base layers read from the
 * user database. save posts the JSON of the selected layers through layersToAdd.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StandardModel extends JViewModel {

    public MutableLiveData<JResult> ogcLayers = new MutableLiveData<>();
    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();

    public StandardModel()
    {
    }

    public void loadLayers()
    {
        // Runs on the application's thread handler, so both the network fetch and the database
        // read happen there rather than on the caller's thread.
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Its boolean result is ignored, so the list read next is posted even when the
                // server could not be reached.
                fetchLayers();
                // Always wrapped as a success result, whatever the fetch above returned.
                ogcLayers.postValue(JResult.getSuccessObject(UserDbHelper.getInstance().getBaseLayerList()));
            }
        });
    }

    public void save() {
        // An empty list is posted when no successful layer list exists, so observers of
        // layersToAdd always get an answer.
        if (this.ogcLayers.getValue() != null && !this.ogcLayers.getValue().isError()) {
            startThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    List<JSONObject> items = new ArrayList<>();

                    for (JOgcLayer jl : (List<JOgcLayer>) ogcLayers.getValue().getResultObject()) {
                        if (jl.isSelected()) {
                            items.add(jl.getJsonObject());
                        }
                    }

                    layersToAdd.postValue(items);
                }
            }));
        }
        else {
            this.layersToAdd.postValue(new ArrayList<JSONObject>());
        }
    }

    /**
     * Uses the workspace user's credentials and current project. On success the raw response
     * string is handed to the user database along with the same credentials; on failure nothing is
     * stored.
     */
    private boolean fetchLayers()
    {
        JUser jUser = JWorkspace.getInstance().getJUser();

        JResult jr = JNetworkHelper.getLayers(jUser.getEmail(), jUser.getPassword(), jUser.getCurrentProjectName());

        if (!jr.isError()) {
            UserDbHelper.getInstance().insertLayers(jUser.getEmail(), jUser.getPassword(), jr.getResultString());
            return true;
        }

        return false;
    }

}
