/*
 * Backs a screen that imports map layers stored on the server for the signed-in user and can
 * rename, share or delete them. loadData reads the user from the workspace, builds the project
 * spinner list, and then loads the current project's layer list; loadLayers reuses the jUser that
 * loadData sets, so loadData must run first. save downloads each selected layer and posts their
 * JSON through layersToAdd. fetchLayerConfig downloads a remote layer's configuration and works
 * out which properties may be copied onto the layer given to init. Every operation hands its work
 * to startThread on a new Thread and reports only through its own LiveData.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.add;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerImportModel extends JViewModel {

    /**
     * Starts false and becomes true once the project list exists, which can be before the layer
     * list arrives.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    /**
     * Holds the server's layer list result; save casts its object to a list of JMapLayerContainer.
     */
    public MutableLiveData<JResult> loadListFinished = new MutableLiveData<>(null);
    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>(null);
    /**
     * Receives both rename and share results, so an observer cannot tell from the source which of
     * the two finished.
     */
    public MutableLiveData<JResult> sharingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> deleteFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> downloadFinished = new MutableLiveData<>();
    private JUser jUser;
    /**
     * The local layer that fetchLayerConfig compares against; it is set through init, which must
     * come before that call.
     */
    private JMapLayer jMapLayer;

    private List<JSpinnerItem<JProject>> projectList;

    public void init(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                jUser = JWorkspace.getInstance().getJUser();
                projectList = new ArrayList<>();

                for (JProject project : jUser.getProjectList()) {
                    projectList.add(new JSpinnerItem<>(project.getName(), project));
                }

                loadingFinished.postValue(true);
                // Chained here so the current project's layers load right after the projects are
                // listed.
                loadLayers(jUser.getCurrentProjectName());
            }
        }));
    }

    public void fetchLayerConfig (final JMapLayerContainer jMapLayerContainer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {

                // The remote config is looked up by the uuid held in the container's JSON.
                JResult jResult = JNetworkHelper.downloadLayerConfig(JSONHelper.getString(jMapLayerContainer.getObject(), "uuid"));

                // A download error is passed straight on, and no JMapLayer is built.
                if (jResult.isError()) {
                    downloadFinished.postValue(jResult);
                    return;
                }

                try {

                    JMapLayer remotemaplayer = new JMapLayer(new JSONObject(jResult.getResultString()));

                    // Every property starts as updatable and the checks below only switch entries
                    // to false, so opacity, legend and group always stay true.
                    HashMap<String, Boolean> updateables = new HashMap<>();
                    updateables.put("t_filter", true);
                    updateables.put("l_filter", true);
                    updateables.put("zoom", true);
                    updateables.put("opacity", true);
                    updateables.put("fields", true);
                    updateables.put("legend", true);
                    updateables.put("group", true);
                    updateables.put("style", true);

                    // Style can carry over only when both layers have a geometry column and the
                    // same base geometry type. The comparison lowercases both types and drops
                    // "multi", so MultiPolygon and Polygon both become polygon and keep style,
                    // while Point and LineString do not.
                    if (jMapLayer.getGeometryColumn().isEmpty()) {
                        updateables.put("style", false);
                    }
                    else if (remotemaplayer.getGeometryColumn().isEmpty()) {
                        updateables.put("style", false);
                    }
                    else if (!jMapLayer.getGeometryType().toLowerCase().replace("multi", "").equals(remotemaplayer.getGeometryType().toLowerCase().replace("multi", ""))) {
                        updateables.put("style", false);
                    }

                    // These restrictions come from the local layer type, and unlisted types add
                    // none. A DB or WFS layer loses only style, and only when the remote is WMS or
                    // WMTS; a WMTS layer loses everything except opacity, legend and group.
                    switch (jMapLayer.getLayerType()) {
                        case "DB":
                        case "WFS":
                            switch (remotemaplayer.getLayerType()) {
                                case "WMS":
                                case "WMTS":
                                    updateables.put("style", false);
                                    break;
                            }
                            break;
                        case "WMTS":
                            updateables.put("style", false);
                            updateables.put("zoom", false);
                            updateables.put("t_filter", false);
                            updateables.put("l_filter", false);
                            updateables.put("fields", false);
                            break;
                        // WMS never takes zoom. A non-vector WMS layer also drops t_filter and
                        // fields, and style survives only if the remote is WMS too.
                        case "WMS":
                            updateables.put("zoom", false);
                            if (!jMapLayer.isVector()) {
                                updateables.put("t_filter", false);
                                updateables.put("fields", false);
                            }
                            if (!remotemaplayer.getLayerType().equals("WMS")) {
                                updateables.put("style", false);
                            }
                            break;
                    }

                    // Mirrors the switch above with the roles swapped, so a rule fires when either
                    // side has the type; for example, a local DB layer with a WMTS remote drops
                    // style, zoom, both filters and fields through this second switch.
                    switch (remotemaplayer.getLayerType()) {
                        case "DB":
                        case "WFS":
                            switch (jMapLayer.getLayerType()) {
                                case "WMS":
                                case "WMTS":
                                    updateables.put("style", false);
                                    break;
                            }
                            break;
                        case "WMTS":
                            updateables.put("style", false);
                            updateables.put("zoom", false);
                            updateables.put("t_filter", false);
                            updateables.put("l_filter", false);
                            updateables.put("fields", false);
                            break;
                        case "WMS":
                            updateables.put("zoom", false);
                            if (!remotemaplayer.isVector()) {
                                updateables.put("t_filter", false);
                                updateables.put("fields", false);
                            }
                            if (!jMapLayer.getLayerType().equals("WMS")) {
                                updateables.put("style", false);
                            }
                            break;
                    }

                    // The container wraps the remote layer, not the local one, and carries the
                    // updatable map for the screen to apply.
                    JMapLayerContainer mlc = new JMapLayerContainer(remotemaplayer);
                    mlc.setUpdateables(updateables);
                    downloadFinished.postValue(JResult.getSuccessObject(mlc));
                }
                catch (JSONException e) {
                    downloadFinished.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        }));


    }

    public void save() {
        // Without a successful layer list, an empty list is posted at once so the caller is not
        // left waiting.
        if (this.loadListFinished.getValue() != null && !this.loadListFinished.getValue().isError()) {
            startThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    List<JSONObject> items = new ArrayList<>();

                    for (JMapLayerContainer jMapLayerContainer : (List<JMapLayerContainer>) loadListFinished.getValue().getResultObject()) {
                        if (jMapLayerContainer.isSelected()) {
                            // Downloads run one at a time, in list order, on this worker thread.
                            JResult jResult = JNetworkHelper.downloadMapLayer(jMapLayerContainer);
                            if (!jResult.isError()) {
                                items.add(((JMapLayerContainer)jResult.getResultObject()).getObject());
                            }
                            else {
                                // The first failed download stops the loop; layers already
                                // downloaded are still posted, and the error itself is not
                                // reported.
                                break;
                            }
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
     * Relies on the jUser set by loadData; the credentials and project name go to the server, and
     * its JResult is posted unchanged.
     */
    public void loadLayers(final String project) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                loadListFinished.postValue(
                        JNetworkHelper.getMapLayerList(jUser.getEmail(), jUser.getPassword(), project)
                );
            }
        }));
    }

    public List<JSpinnerItem<JProject>> getProjectList() {
        return projectList;
    }

    public void renameMapLayer(final JMapLayerContainer jMapLayerContainer, final String uuid, final String name, final String description) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult jResult = JNetworkHelper.renameMapLayer(uuid, name, description);
                // The local JSON is updated only after the server accepts the rename, and the
                // description is written to both description and c_description.
                if (!jResult.isError()) {
                    JSONHelper.setString(jMapLayerContainer.getObject(), "c_name", name);
                    JSONHelper.setString(jMapLayerContainer.getObject(), "description", description);
                    JSONHelper.setString(jMapLayerContainer.getObject(), "c_description", description);
                }
                sharingFinished.postValue(jResult);
            }
        }));
    }

    public void share(final JMapLayerContainer maplayer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Reports through sharingFinished, the same LiveData that renameMapLayer uses.
                sharingFinished.postValue(JNetworkHelper.shareMapLayer(maplayer));
            }
        }));
    }

    public void deleteMapLayer(final String uuid) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The server result is posted as is; the local list is not changed here.
                deleteFinished.postValue(JNetworkHelper.deleteMapLayer(uuid));
            }
        }));
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }
}
