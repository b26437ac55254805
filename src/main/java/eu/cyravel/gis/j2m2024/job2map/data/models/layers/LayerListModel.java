/*
 * View model that loads, checks, edits and saves the map-layer and base-layer settings of the
 * workspace, reporting each finished step through LiveData fields. loadMapLayers reads layers,
 * groups and relations from JWorkspace on the application's thread handler, marks layers with
 * errors and hides job layers when job mode is off. Most other methods read fullLayerList (or
 * relationList), so loadMapLayers or loadBaseLayers has to run first. Edits change the shared
 * JMapLayer objects in place. saveMapLayers or saveBaseLayers then serialises the lists back with
 * fresh order ids and persists the workspace. Network work such as refresh, library lookup and
 * upload runs on threads passed to startThread.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LayerListModel extends JViewModel {

    /**
     * Posted by checkLayerExistsInLibrary with the result of the library lookup.
     */
    public MutableLiveData<JResult> layerExisting = new MutableLiveData<>();
    /**
     * Posted by uploadLayer with the network result, or with an error result that carries the
     * exception message.
     */
    public MutableLiveData<JResult> layerUploadFinished = new MutableLiveData<>();
    /**
     * Set to true once loading finishes and again each time addLayers appends a layer.
     */
    public MutableLiveData<Boolean> layerLoaded = new MutableLiveData<>(false);
    /**
     * Set to true after saveMapLayers or saveBaseLayers has written and saved the workspace.
     */
    public MutableLiveData<Boolean> layersSaved = new MutableLiveData<>(false);
    /**
     * Posted by refreshLayer for WMS and WFS layers, whether the refresh succeeded or failed.
     */
    public MutableLiveData<JResult> layersRefreshed = new MutableLiveData<>(null);
    public MutableLiveData<JResult> prepareDownload = new MutableLiveData<>(null);
    /**
     * Set by loadBaseLayers; addLayers copies it onto each new layer so that additions match the
     * list being edited.
     */
    private boolean isBaselayer = false;
    /**
     * originalLayerToEdit holds the passed layer, while layerToEdit wraps the object that
     * getJSONObjectClone returns for that layer's JSON.
     */
    private JMapLayer layerToEdit, originalLayerToEdit;
    /**
     * Working list of layers; fullLayerList is a separate ArrayList holding the same JMapLayer
     * objects, so removing an entry from one list leaves the other unchanged.
     */
    private List<JMapLayer> layerList;
    private List<JMapLayer> fullLayerList;
    /**
     * Group lists follow the same pattern as the layer lists: one working list plus a separate
     * full copy.
     */
    private List<JLayerTreeElement> fullLayerGroupList;
    private List<JLayerTreeElement> layerGroupList;
    /**
     * Relations whose parent and child layer objects are resolved by uuid against fullLayerList;
     * an unknown uuid resolves to null.
     */
    private List<JRelation> relationList;

    /**
     * Job layers (types starting with "JP", plus "TSK") that were hidden because job mode is off;
     * saveMapLayers writes them back so they stay in the workspace.
     */
    private List<JMapLayer> removedJ2MLayers;

    public LayerListModel() {
    }

    /**
     * Syncs the partner job layer: a JPT layer updates the first JPO layer and a JPO layer updates
     * the first JPT layer. For each own style, the first partner style with the same vs_filter
     * receives the own colour. The partner's styles array is then replaced by these matches only,
     * in own-style order. Example: own filters A,B and partner filters B,C leave the partner with
     * just B, carrying own B's colour. The styleset name is copied over too. Any other layer type,
     * or a missing partner, changes nothing.
     */
    public void copyJobStyleset(JMapLayer mapLayer) {
        JMapLayer otherLayer = null;

        if (mapLayer.getLayerType().equals("JPT")) {
            otherLayer = getFirstMapLayerByType("JPO");
        } else if (mapLayer.getLayerType().equals("JPO")) {
            otherLayer = getFirstMapLayerByType("JPT");
        }

        if (otherLayer != null) {
            JSONObject otherStyleSet = otherLayer.getStyleset();
            JSONArray otherStyles = JSONHelper.getJSONArray(otherStyleSet, "styles");
            JSONArray newStyles = new JSONArray();
            JSONArray ownStyles = JSONHelper.getJSONArray(mapLayer.getStyleset(), "styles");
            JSONObject ownStyle, otherStyle;

            for (int iOwn = 0; iOwn < ownStyles.length(); iOwn++) {
                ownStyle = JSONHelper.getObjectFromArray(ownStyles, iOwn);
                String ownFilter = JSONHelper.getString(ownStyle, "vs_filter");

                for (int iOther = 0; iOther < otherStyles.length(); iOther++) {
                    otherStyle = JSONHelper.getObjectFromArray(otherStyles, iOther);
                    String otherFilter = JSONHelper.getString(otherStyle, "vs_filter");
                    if (otherFilter.equals(ownFilter)) {
                        JStyle ownJStyle = new JStyle(ownStyle);
                        JStyle otherJStyle = new JStyle(otherStyle);
                        otherJStyle.setColor(ownJStyle.getColor());
                        newStyles.put(otherJStyle.getObject());
                        break;
                    }
                }
            }

            JSONHelper.setString(otherStyleSet, "vs_styleset_name", JSONHelper.getString(mapLayer.getStyleset(), "vs_styleset_name"));
            JSONHelper.setJSONArray(otherStyleSet, "styles", newStyles);
        }
    }

    /**
     * Re-resolves every relation's layers by uuid, for use after fullLayerList has changed; does
     * nothing before relations are loaded.
     */
    public void updateRelations() {
        if (relationList != null) {
            for (JRelation relation : relationList) {
                relation.setChildLayer(getMapLayerByUuid(relation.getChildLayerUuid()));
                relation.setParentLayer(getMapLayerByUuid(relation.getParentLayerUuid()));
            }
        }
    }

    public void loadMapLayers() {
        // The permission is checked on the caller's thread before the work is posted; only DB
        // layers use it.
        boolean hasReadPermission = JApplication.instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                File databaseFile;

                boolean useJob2Map = JWorkspace.getInstance().useJob2Map();

                removedJ2MLayers = new ArrayList<>();
                layerList =JWorkspace.getInstance().getMapLayerListForSettings();

                // An explicit iterator is used so that job layers can be removed from layerList
                // while it is being traversed.
                for (Iterator<JMapLayer> iter = layerList.iterator(); iter.hasNext(); ) {
                    JMapLayer layer = iter.next();

                    if (layer.getLayerType().startsWith("JP") ||
                            layer.getLayerType().equals("TSK")) {
                        if (!useJob2Map) {
                            removedJ2MLayers.add(layer);
                            iter.remove();
                        }
                    } else if (layer.getLayerType().equals("DB") && !layer.isModuleLayer()) {
                        if (!hasReadPermission) {
                            layer.markAsError(JLayerError.PERMISSION);
                        } else {
                            databaseFile = new File(JApplication.instance.getExternalDbDirectory(), layer.getUrl());
                            if (!databaseFile.exists()) {
                                layer.markAsError(JLayerError.FILE);
                                // Skips the table check, because the database file cannot be
                                // opened when it does not exist.
                                continue;
                            }
                            if (!ExternalDbHelper.getInstance(databaseFile.getAbsolutePath()).isTableExisting(layer.getLayerName())) {
                                layer.markAsError(JLayerError.TABLE);
                            }
                        }
                    } else {
                        // Layers with auth mode "c" need an auth config that JAuthManager knows;
                        // otherwise they are marked AUTHCFG.
                        if (layer.getAuthMode().equals("c") &&
                                !JAuthManager.getInstance().isCfgExisting(layer.getAuthCfg())) {
                            layer.markAsError(JLayerError.AUTHCFG);
                        }
                    }
                }
                // The full copies are taken after filtering, so hidden job layers appear in
                // neither fullLayerList nor relation lookups.
                fullLayerList = new ArrayList<>(layerList);
                layerGroupList =JWorkspace.getInstance().getLayerGroupListForSettings();
                fullLayerGroupList = new ArrayList<>(layerGroupList);
                relationList = JWorkspace.getInstance().getRelationListForSettings();

                for (JRelation relation : relationList) {
                    relation.setChildLayer(getMapLayerByUuid(relation.getChildLayerUuid()));
                    relation.setParentLayer(getMapLayerByUuid(relation.getParentLayerUuid()));
                }

                // postValue is required because this runs off the main thread.
                layerLoaded.postValue(true);
            }
        });
    }

    /**
     * Counts layers that can take part in a relation: vector, non-module WMS layers, plus every
     * WFS and DB layer. It returns true as soon as two are found. Example: one WFS layer and one
     * raster WMS layer count as 1, so the result is false.
     */
    public boolean canOpenRelations() {
        int relationAbleLayerCounter = 0;

        for (JMapLayer layer : fullLayerList) {
            switch (layer.getLayerType()) {
                case "WMS":
                    if (layer.isVector() && !layer.isModuleLayer()) relationAbleLayerCounter++;
                    break;
                case "WFS":
                case "DB":
                    relationAbleLayerCounter++;
                    break;
            }

            if (relationAbleLayerCounter > 1) {
                return true;
            }
        }
        return false;
    }

    public List<JRelation> getRelationList() {
        return relationList;
    }

    /**
     * Uses the same eligibility rule as canOpenRelations, labelling each spinner entry with the
     * layer's legend name.
     */
    public List<JSpinnerItem<JMapLayer>> getRelationLayerSpinnerList() {
        List<JSpinnerItem<JMapLayer>> returnlist = new ArrayList<>();

        for (JMapLayer layer : fullLayerList) {
            switch (layer.getLayerType()) {
                case "WMS":
                    if (layer.isVector() && !layer.isModuleLayer()) {
                        returnlist.add(new JSpinnerItem(layer.getLegendName(), layer));
                    }
                    break;
                case "WFS":
                case "DB":
                    returnlist.add(new JSpinnerItem(layer.getLegendName(), layer));
                    break;
            }
        }
        return returnlist;
    }

    /**
     * Runs synchronously without validation and leaves groups, relations and removedJ2MLayers
     * untouched; only saveBaseLayers follows this path.
     */
    public void loadBaseLayers() {
        layerList = JWorkspace.getInstance().getBaseLayerListForSettings();
        fullLayerList = new ArrayList<>(layerList);
        isBaselayer = true;
        layerLoaded.postValue(true);
    }

    /**
     * Linear search in list order; returns the first match or null.
     */
    private JMapLayer getFirstMapLayerByType(String type) {
        for (JMapLayer layer : fullLayerList) {
            if (layer.getLayerType().equals(type)) {
                return layer;
            }
        }

        return null;
    }

    /**
     * Returns the first layer with an equal uuid, or null; used to resolve relation ends.
     */
    private JMapLayer getMapLayerByUuid(String uuid) {
        for (JMapLayer layer : fullLayerList) {
            if (layer.getUuid().equals(uuid)) {
                return layer;
            }
        }
        return null;
    }

    /**
     * The getters return the model's own lists, so callers that change them change what the save
     * methods write.
     */
    public List<JMapLayer> getLayerList() {
        return layerList;
    }

    public List<JLayerTreeElement> getLayerGroupList() {
        return layerGroupList;
    }

    public List<JLayerTreeElement> getFullLayerGroupList() {
        return fullLayerGroupList;
    }

    public List<JMapLayer> getFullLayerList() {
        return fullLayerList;
    }

    /**
     * Clears the group of every layer that belonged to a removed group, leaving those layers
     * ungrouped; the groups themselves stay in fullLayerGroupList.
     */
    public void applyRemovedLayerGroups(List<JLayerTreeElement> removedGroupList) {
        String uuid;

        for (JLayerTreeElement layerGroup : removedGroupList) {
            uuid = layerGroup.getUuid();
            for (JMapLayer layer : fullLayerList) {
                if (layer.getLayerGroup().equals(uuid)) {
                    layer.setLayerGroup("");
                }
            }
        }
    }

    /**
     * Needs loadMapLayers first, because relationList and removedJ2MLayers are read here. Each
     * relation's child field is made editable before it is serialised. Order ids start at 1000 and
     * follow list position, with hidden job layers numbered after the visible ones. Example: three
     * visible layers and one hidden layer get 1000, 1001, 1002, 1003. Groups are written next,
     * then the workspace is saved and re-initialised before layersSaved is posted.
     */
    public void saveMapLayers() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                int priority = 1000;
                JSONArray array = new JSONArray();

                JSONArray relations = new JSONArray();
                JSONObject object;
                for (JRelation relation : relationList) {
                    relation.getChildField().setEditable(true);
                    object = relation.getObject();
                    relations.put(object);
                }
                JWorkspace.getInstance().setRelations(relations);

                for (JMapLayer layer : fullLayerList) {
                    object = layer.getObject();
                    JSONHelper.setInteger(object, "l_order_id", priority);
                    array.put(object);
                    priority++;
                }
                for (JMapLayer layer : removedJ2MLayers) {
                    object = layer.getObject();
                    JSONHelper.setInteger(object, "l_order_id", priority);
                    array.put(object);
                    priority++;
                }
                JWorkspace.getInstance().setMapLayers(array);

                array = new JSONArray();
                for (JLayerTreeElement groupLayer : fullLayerGroupList) {
                    array.put(groupLayer.getObject());
                }
                JWorkspace.getInstance().setLayerGroups(array);
                UserDbHelper.getInstance().saveWorkspace();
                JWorkspace.getInstance().reInit();
                layersSaved.postValue(true);
            }
        });
    }

    /**
     * Uses the same numbering from 1000 as saveMapLayers and forces l_baselayer to true on every
     * entry; no reInit is called on this path.
     */
    public void saveBaseLayers() {
        JApplication.instance.getThreadHandler().post(() -> {
            int priority = 1000;
            JSONArray array = new JSONArray();
            JSONObject object;
            for (JMapLayer layer : fullLayerList) {
                object = layer.getObject();
                JSONHelper.setInteger(object, "l_order_id", priority);
                JSONHelper.setBoolean(object, "l_baselayer", true);
                array.put(object);
                priority++;
            }
            JWorkspace.getInstance().setBaseLayers(array);
            UserDbHelper.getInstance().saveWorkspace();
            layersSaved.postValue(true);
        });
    }

    public void removeDependencyLayers(JMapLayer mapLayer) {
        //update all dependency-lists
        for (JMapLayer layer : getFullLayerList()) {
            JSONArray dependUuid = layer.getDependendLayers();

            // Walks backwards so that removing index i does not shift the entries still to be
            // checked.
            for (int i = dependUuid.length() - 1; i >= 0; i--) {
                if (mapLayer.getUuid().equals(JSONHelper.getString(dependUuid, i)))
                    dependUuid.remove(i);
            }
        }
    }

    /**
     * Drops every relation in which the layer is either parent or child, compared with equals
     * against the resolved layer objects.
     */
    public void removeRelations(JMapLayer layer) {
        for (Iterator<JRelation> iterator = relationList.iterator(); iterator.hasNext(); ) {
            JRelation relation = iterator.next();
            if (layer.equals(relation.getParentLayer())) {
                iterator.remove();
            } else {
                if (layer.equals(relation.getChildLayer())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Each JSON object becomes a new layer added to both lists. postValue runs once per layer, but
     * LiveData may deliver only the last pending value to observers.
     */
    public void addLayers(List<JSONObject> layers) {
        for (JSONObject oLayer : layers) {
            JMapLayer layer = new JMapLayer(oLayer);
            layer.setBaseLayer(isBaselayer);
            layerList.add(layer);
            fullLayerList.add(layer);
            layerLoaded.postValue(true);
        }
    }

    /**
     * Keeps the passed layer as the original and builds a separate JMapLayer from the cloned JSON
     * for editing.
     */
    public void setLayerToEdit(JMapLayer layer) {
        originalLayerToEdit = layer;
        layerToEdit = new JMapLayer(JSONHelper.getJSONObjectClone(layer.getObject()));

    }

    /**
     * Lists every loaded group, labelled with its legend name.
     */
    public List<JSpinnerItem<JLayerTreeElement>> getGroupPicklist() {
        List<JSpinnerItem<JLayerTreeElement>> picklist = new ArrayList<>();

        for (JLayerTreeElement layerGroup : fullLayerGroupList) {
            picklist.add(new JSpinnerItem<>(layerGroup.getLegendName(), layerGroup));
        }

        return picklist;
    }

    /**
     * For each layer in fullLayerList with the same url and layer name, doLayerRefresh is called
     * on the argument mapLayer. The first error stops the loop and is returned. Success is
     * returned when there are no errors, including when no layer matches.
     */
    public JResult refreshLayersForDownload(JMapLayer mapLayer) {
        String url = mapLayer.getUrl();
        String name = mapLayer.getLayerName();
        for (JMapLayer layer : fullLayerList) {
            if (layer.getUrl().equals(url) && layer.getLayerName().equals(name)) {
                JResult result = doLayerRefresh(mapLayer);
                if (result.isError()) {
                    //TODO: Was ist bei fehler???
                    return result;
                }
            }
        }
        return JResult.getSuccessObject(true);
    }

    /**
     * Only WMS and WFS layers reach a parser; DB and every other type fall through to the "Not
     * implemented yet" error.
     */
    private JResult doLayerRefresh(JMapLayer mapLayer) {
        if (mapLayer.getLayerType().equals("WMS")) {
            return JWmsParser.refreshLayer(mapLayer);
        } else if (mapLayer.getLayerType().equals("WFS")) {
            return JWfsParser.refreshLayer(mapLayer);
        } else if (mapLayer.getLayerType().equals("DB")) {
            //Nothing for local files
        }
        return JResult.getError("Not implemented yet");
    }

    /**
     * On success, the parsed JOgcLayer is applied to the layer and its relations through
     * JOgcHelper. The result is posted even on error. DB and other types post nothing, so
     * observers get no callback for them.
     */
    public void refreshLayer(JMapLayer jMapLayer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = null;
                if (jMapLayer.getLayerType().equals("WMS")) {
                    result = JWmsParser.refreshLayer(jMapLayer);
                    if (!result.isError()) {
                        JOgcHelper.refreshLayer(jMapLayer, (JOgcLayer) result.getResultObject(),relationList);
                    }
                    layersRefreshed.postValue(result);
                } else if (jMapLayer.getLayerType().equals("WFS")) {
                    result = JWfsParser.refreshLayer(jMapLayer);
                    if (!result.isError()) {
                        JOgcHelper.refreshLayer(jMapLayer, (JOgcLayer) result.getResultObject(),relationList);
                    }
                    layersRefreshed.postValue(result);
                } else if (jMapLayer.getLayerType().equals("DB")) {
                    //Nothing for local files
                }
            }
        }));
    }

    /**
     * Compares by identity, so only the exact object passed in is excluded; module layers are
     * ignored.
     */
    public boolean hasOtherWmsLayers(JMapLayer mapLayer) {
        for (JMapLayer layer : fullLayerList) {
            if (mapLayer != layer && !layer.isModuleLayer() &&
                    layer.getLayerType().equals("WMS")) {
                return true;
            }
        }
        return false;
    }

    public void checkLayerExistsInLibrary(JMapLayer jMapLayer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The lookup is a network call, so it runs on its own thread; the layer is wrapped
                // in a container for JNetworkHelper.
                layerExisting.postValue(JNetworkHelper.isLayerExistingLayer(new JMapLayerContainer(jMapLayer)));
            }
        }));
    }

    public void uploadLayer(JMapLayerContainer mapLayerContainer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // Builds the upload request: uuid, name, description and sharing come from the
                // container, and the other fields come from the layer and the current user's
                // project.
                try {
                    JMapLayer jMapLayer = mapLayerContainer.getMapLayer();
                    JSONObject layerObject = new JSONObject();
                    JSONHelper.setString(layerObject, "uuid", mapLayerContainer.getNewUuid());
                    JSONHelper.setString(layerObject, "layer_name", jMapLayer.getLayerName());
                    JSONHelper.setString(layerObject, "c_name", mapLayerContainer.getNewName());
                    JSONHelper.setString(layerObject, "c_description", mapLayerContainer.getNewDescription());
                    JSONHelper.setString(layerObject, "layer_url", jMapLayer.getUrl());
                    JSONHelper.setString(layerObject, "layer_type", jMapLayer.getLayerType());
                    JSONHelper.setString(layerObject, "geometry_type", jMapLayer.getGeometryType());
                    // The whole layer JSON is sent as a string indented by three spaces; a
                    // JSONException from toString reaches the catch below.
                    JSONHelper.setString(layerObject, "c_json", jMapLayer.getObject().toString(3));
                    JSONHelper.setBoolean(layerObject, "shared", mapLayerContainer.share());
                    JSONHelper.setBoolean(layerObject, "vector", jMapLayer.isVector());
                    JSONHelper.setBoolean(layerObject, "baselayer", jMapLayer.isBaseLayer());
                    JSONHelper.setString(layerObject, "project", JWorkspace.getInstance().getJUser().getCurrentProjectName());

                    layerUploadFinished.postValue(JNetworkHelper.getInstance().uploadLayer(layerObject));
                } catch (Exception e) {
                    // Any failure while building or sending is turned into an error result, so
                    // observers always receive a value.
                    layerUploadFinished.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        }));
    }
}
