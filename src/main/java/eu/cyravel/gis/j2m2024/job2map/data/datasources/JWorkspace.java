/*
 * Holds the current workspace as a single shared instance that wraps one workspace JSON object and
 * reads and edits it in place. createInstance stores the instance and then runs init, which fills
 * in missing settings sections, builds the settings and icon-helper singletons from them, and
 * reads the job2map flag. The layer getters turn the "maplayers", "baselayers", "relations" and
 * "layer_groups" arrays into JMapLayer, JRelation and JLayerTreeElement objects, filtered for the
 * live map or unfiltered for settings screens, and the matching setters write whole arrays back.
 * Open job and task uuids are held in fields and pushed into five settings singletons whenever
 * they change.
 */
package eu.cyravel.gis.j2m2024.job2map.data.datasources;

import android.util.Pair;

import com.carto.ui.MapView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JRelation;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JModuleSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.StyleIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JWorkspace extends JSONHelper {
    /**
     * Set only by createInstance and read through synchronized accessors, so each caller sees the
     * latest workspace.
     */
    private static volatile JWorkspace instance = null;
    /**
     * Copied from CurrentUser during init and not refreshed until init runs again.
     */
    private boolean isSuperUser = false;

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public MapView getMapView() {
        return mapView;
    }

    /**
     * Set from outside through setMapView; nothing in this class reads it.
     */
    private MapView mapView;
    private JUser jUser;
    /**
     * Mirrors the "usej2m" key: init reads it, and the setter useJob2Map(boolean) writes both the
     * field and the key.
     */
    private boolean useJob2Map;
    private String objectId;
    public boolean isPrintEnabled() {
        return printEnabled;
    }

    /**
     * True when the current project's modules map has a "print" key when init runs.
     */
    private boolean printEnabled = false;
    /**
     * Multimedia job uuid from setMultimediaJobTask; getJobUuid uses it only when no job is open.
     */
    private String jobUuid;
    private String taskUuid;
    /**
     * Relation held for other screens; only its getter and setter use it.
     */
    private Pair<String, String> relation;

    /**
     * Order of precedence in getJobTaskStatus: an open task outranks an open job.
     */
    public enum JobTaskStatus {
        NONE,
        OPEN_TASK,
        OPEN_JOB
    }

    public boolean isJobOpen() {
        return openJobUuid != null;
    }

    public boolean isTaskOpen() {
        return openTaskUuid != null;
    }

    /**
     * A null job clears both keys, because a task is never remembered without its job; a job with
     * a null task clears only "lasttaskuuid".
     */
    public void setLastJobTask(String jobUuid, String taskUuid) {
        if (jobUuid == null) {
            setNull(object, "lastjobuuid");
            setNull(object, "lasttaskuuid");
        } else {
            setString(object, "lastjobuuid", jobUuid);
            if (taskUuid != null) {
                setString(object, "lasttaskuuid", taskUuid);
            } else {
                setNull(object, "lasttaskuuid");
            }
        }
    }

    public String getLastOpenJobUuid() {
        return getString(object, "lastjobuuid");
    }

    public String getLastOpenTaskUuid() {
        return getString(object, "lasttaskuuid");
    }

    /**
     * Returns (null, null) whenever job2map is off, even if uuids are still held; with a task open
     * the job uuid is returned with it.
     */
    public Pair<String, String> getOpenJobTaskUuids() {
        if (useJob2Map) {
            if (isTaskOpen()) return new Pair<>(openJobUuid, openTaskUuid);
            if (isJobOpen()) return new Pair<>(openJobUuid, null);
        }
        return new Pair<>(null, null);
    }

    /**
     * A non-null openTaskUuid is what isTaskOpen and getJobTaskStatus test, independent of
     * openJobUuid.
     */
    private String openJobUuid;
    private String openTaskUuid;

    /**
     * The workspace JSON itself; every getter and setter reads or edits this object in place.
     */
    private JSONObject object;
    /**
     * The field is assigned before init runs; this order is required because init reads
     * getInstance() to check the print module.
     */
    public static synchronized JWorkspace createInstance(JUser jUser, JSONObject workspaceObject) {
        instance = new JWorkspace();
        instance.init(jUser, workspaceObject);

        return instance;
    }

    public static synchronized JWorkspace getInstance() {
        return instance;
    }

    /**
     * Runs init again on the same JSON, so settings singletons, icon helpers and lpcPrintLayers
     * are rebuilt and earlier print layers are dropped.
     */
    public void reInit() {
        init(jUser, object);
    }

    public boolean isSuperUser() {
        return isSuperUser;
    }

    /**
     * Returns null, not an empty list, for a config that has no layers yet.
     */
    public List<JSONObject> getLpcPrintConfig(String cfg) {
        return lpcPrintLayers.getOrDefault(cfg, null);
    }

    /**
     * Creates the list for a config on first use, so later layers for the same config are appended
     * in order.
     */
    public void addLpcPrintLayer(String cfg, JSONObject layer) {
        if (!lpcPrintLayers.containsKey(cfg)) {
            lpcPrintLayers.put(cfg, new ArrayList<>());
        }
        lpcPrintLayers.get(cfg).add(layer);
    }

    /**
     * Print layers per config name; held only in memory and reset by each init.
     */
    private HashMap<String, List<JSONObject>> lpcPrintLayers;
    /**
     * Order matters here: the settings singletons must exist before setJobTaskInSettings calls
     * their getInstance, and the icon helpers need the IMAGE, VIDEO and POINT layers (and
     * JOB_POINT and TASK with job2map) in "maplayers".
     */
    private void init(JUser jUser, JSONObject workspaceObject) {
        this.object = workspaceObject;
        this.jUser = jUser;

        // A project without job2map forces "usej2m" to false before it is read, so the default of
        // true below applies only to job2map projects with no stored value.
        if (!jUser.getCurrentProject().isJob2Map()) {
            setBoolean(object, "usej2m", false);
        }

        isSuperUser = CurrentUser.getInstance().isSuperUser();
        useJob2Map = getBoolean(workspaceObject, "usej2m", true);
        printEnabled = getInstance().getJUser().getCurrentProject().getModules().containsKey("print");
        
        // Each settings section is added as an empty object when missing, so every settings
        // singleton gets an object it can edit inside the workspace JSON.
        if (!workspaceObject.has("mapsettings")) setJSONObject(workspaceObject, "mapsettings", new JSONObject());
        JMapSettings.createInstance(getJSONObject(workspaceObject, "mapsettings"));
        
        if (!workspaceObject.has("imagesettings")) setJSONObject(workspaceObject,"imagesettings", new JSONObject());
        JImageSettings.createInstance(getJSONObject(workspaceObject, "imagesettings"));

        if (!workspaceObject.has("videosettings")) setJSONObject(workspaceObject,"videosettings", new JSONObject());
        JVideoSettings.createInstance(getJSONObject(workspaceObject, "videosettings"));
        
        if (!workspaceObject.has("pointsettings")) setJSONObject(workspaceObject,"pointsettings", new JSONObject());
        JPointSettings.createInstance(getJSONObject(workspaceObject, "pointsettings"));
        
        if (!workspaceObject.has("jobsettings")) setJSONObject(workspaceObject,"jobsettings", new JSONObject());
        JJobSettings.createInstance(getJSONObject(workspaceObject, "jobsettings"));
        
        if (!workspaceObject.has("tasksettings")) setJSONObject(workspaceObject,"tasksettings", new JSONObject());
        JTaskSettings.createInstance(getJSONObject(workspaceObject, "tasksettings"));

        // Module settings are ensured here but their singleton is created after the job and task
        // push, which does not touch it.
        if (!workspaceObject.has("modulesettings")) setJSONObject(workspaceObject,"modulesettings", new JSONObject());

        // Pushes the currently held open uuids; on a first init both are null, which clears job
        // and task in the settings.
        if (useJob2Map) {
            setJobTaskInSettings();
        }

        JModuleSettings.createInstance(getJSONObject(workspaceObject, "modulesettings"));
        lpcPrintLayers = new HashMap<>();

        StyleIconHelper.createInstance();
        ImageIconHelper.createInstance(getImageLayer().getVectorStyleList());
        VideoIconHelper.createInstance(getVideoLayer().getVectorStyleList());
        PointIconHelper.createInstance(getPointLayer().getVectorStyleList());

        // Job and task icon helpers are only created with job2map on, so their getInstance may not
        // return a current helper otherwise.
        if (useJob2Map) {
            JobIconHelper.createInstance(getJobPointLayer().getVectorStyleList());
            TaskIconHelper.createInstance(getTaskLayer().getVectorStyleList());
        }
    }

    public Pair<String, String> getCurrentRelation() {
        return relation;
    }

    public void setCurrentRelation(Pair<String, String> relation) {
        this.relation = relation;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
    /**
     * Stores a fallback pair separate from the open job and task; it does not change
     * getJobTaskStatus.
     */
    public void setMultimediaJobTask(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }

    /**
     * When fromOpen is false the arguments are not stored and only the currently open uuids are
     * pushed to the settings again.
     */
    public void setJobTask(String jobUuid, String taskUuid, boolean fromOpen) {
        if (fromOpen) {
            this.openJobUuid = jobUuid;
            this.openTaskUuid = taskUuid;
        }
        setJobTaskInSettings();
    }

    /**
     * Sends the same pair to image, job, task, video and point settings so all five filter by one
     * job and task.
     */
    private void setJobTaskInSettings() {
        JImageSettings.getInstance().setJobTask(openJobUuid, openTaskUuid);
        JJobSettings.getInstance().setJobTask(openJobUuid, openTaskUuid);
        JTaskSettings.getInstance().setJobTask(openJobUuid, openTaskUuid);
        JVideoSettings.getInstance().setJobTask(openJobUuid, openTaskUuid);
        JPointSettings.getInstance().setJobTask(openJobUuid, openTaskUuid);
    }

    public JobTaskStatus getJobTaskStatus() {
        if (openTaskUuid != null) return JobTaskStatus.OPEN_TASK;
        if (openJobUuid != null) return JobTaskStatus.OPEN_JOB;
        return JobTaskStatus.NONE;
    }

    /**
     * An open job wins over the multimedia uuid; for example with openJobUuid "A" and jobUuid "B"
     * this returns "A", and "B" only after the open job is cleared.
     */
    public String getJobUuid() {
        return openJobUuid != null ? openJobUuid : jobUuid;
    }

    public String getTaskUuid() {
        return openTaskUuid != null ? openTaskUuid : taskUuid;
    }

    public String getProjectName() {
        return jUser.getCurrentProjectName();
    }

    public JUser getjUser() {
        return jUser;
    }

    public boolean useJob2Map() {
        return useJob2Map;
    }

    /**
     * Writes the JSON key as well as the field, so the choice survives reInit.
     */
    public void useJob2Map(boolean job2Map) {
        this.useJob2Map = job2Map;
        setBoolean(object, "usej2m", job2Map);
    }

    public JSONObject getObject() {
        return object;
    }

    public JUser getJUser() {
        return jUser;
    }

    /**
     * Reads the live "relations" array and links a relation both ways only when both parent and
     * child uuids resolve in mapLayers; otherwise the relation is skipped without error.
     */
    public void initRelations(List<JMapLayer> mapLayers) {
        JSONArray relations = getJSONArray(object, "relations");
        for (int i = 0; i < relations.length(); i++) {
            JRelation relation = new JRelation(getObjectFromArray(relations, i));
            JMapLayer parentLayer = getMapLayerByUuid(relation.getParentLayerUuid(), mapLayers);
            JMapLayer childLayer = getMapLayerByUuid(relation.getChildLayerUuid(), mapLayers);
            if (parentLayer != null && childLayer != null) {
                relation.setParentLayer(parentLayer);
                parentLayer.addChildRelation(relation);
                relation.setChildLayer(childLayer);
                childLayer.addParentRelation(relation);
            }
        }
    }

    /**
     * Linear search returning the first layer whose uuid matches, or null when none match or
     * layerUuid is null.
     */
    public static JMapLayer getMapLayerByUuid(String layerUuid, List<JMapLayer> mapLayerList) {
        for (JMapLayer jMapLayer : mapLayerList) {
            if (jMapLayer.getUuid().equals(layerUuid)) {
                return jMapLayer;
            }
        }
        return null;
    }

    /**
     * Inactive layers are skipped; "MF" layers need writable external storage and an existing file
     * at l_url, and other layers with auth mode "c" need a stored auth config.
     */
    public List<JMapLayer> getBaseLayerList() {
        Locale.getDefault().toLanguageTag();
        Locale.getDefault().getLanguage();
        JAuthManager authManager = JAuthManager.getInstance();
        List<JMapLayer> baseLayers = new ArrayList<>();
        boolean canStore = JApplication.instance.canWriteExternalStorage();
        JSONArray baseLayerArray = getJSONArray(object, "baselayers");
        for (int i = 0; i < baseLayerArray.length(); i++) {
            JSONObject layerObject = getObjectFromArray(baseLayerArray, i);
            if (getBoolean(layerObject, "l_active", true) ) {
                // Example: an active "MF" layer whose file is missing is skipped even when storage
                // is writable, while a "c" layer with an existing config is kept.
                if (getString(layerObject, "l_ds_type").equals("MF") ? !canStore || !new File(getString(layerObject, "l_url")).exists() : (getString(layerObject, "l_auth_mode").equals("c") && !authManager.isCfgExisting(getString(layerObject, "l_auth_cfg")))) continue;
                baseLayers.add(new JMapLayer(layerObject));
            }
        }
        // A default-constructed JMapLayer is appended after the filtered layers, so the list is
        // never empty: with no usable base layers it holds one element.
        baseLayers.add(new JMapLayer());
        return baseLayers;
    }

    /**
     * Appends the layer's own object to the live "maplayers" array, so later edits through that
     * object also change the workspace.
     */
    public void addModuleLayer(JMapLayer layer) {
        JSONArray layerArray = getJSONArray(object, "maplayers");
        layerArray.put(layer.getObject());
    }

    /**
     * Removes only the first layer with a matching l_uuid; the loop index is kept after break so
     * remove hits that entry, and nothing happens when no layer matches.
     */
    public void removeModuleLayer(String uuid) {
        JSONArray layerArray = getJSONArray(object, "maplayers");
        int i = 0;
        boolean removed = false;
        for (; i < layerArray.length(); i++) {
            JSONObject layerObject = getObjectFromArray(layerArray, i);
            if (getString(layerObject, "l_uuid").equals(uuid)) {
                removed = true;
                break;
            }
        }
        if (removed) {
            layerArray.remove(i);
        }
    }

    /**
     * Checks the filtered live list, so a layer that is inactive or filtered out by storage, auth
     * or job2map counts as not existing, even though getLayerFromWorkspace would still find it.
     */
    public boolean isLayerExisting(String uuid) {
        for (JMapLayer layer : getMapLayerList()) {
            if (layer.getUuid().equals(uuid)) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Searches the raw array, inactive layers included, and returns the stored object itself or
     * null.
     */
    public JSONObject getLayerFromWorkspace(String uuid) {
        JSONArray layerArray = getJSONArray(object, "maplayers");
        for (int i = 0; i < layerArray.length(); i++) {
            JSONObject layerObject = getObjectFromArray(layerArray, i);
            if (getString(layerObject, "l_uuid").equals(uuid)) {
                return layerObject;
            }
        }
        return null;
    }

    /**
     * Builds the layers for the live map; a layer must pass the database, storage, job2map and
     * auth checks below in that order, and the first failed check drops it.
     */
    public List<JMapLayer> getMapLayerList() {
        JAuthManager authManager = JAuthManager.getInstance();
        List<JMapLayer> mapLayers = new ArrayList<>();
        boolean canStore = JApplication.instance.canWriteExternalStorage();
        JSONArray mapLayerArray = getJSONArray(object, "maplayers");
        for (int i = 0; i < mapLayerArray.length(); i++) {
            JSONObject layerObject = getObjectFromArray(mapLayerArray, i);
            if (getBoolean(layerObject, "l_active", true)) {
                boolean isModuleLayer = getBoolean(layerObject, "l_module", false);
                // A non-module "DB" layer needs writable storage, its database file in the
                // external db directory and a table named by l_name.
                if ((getString(layerObject, "l_ds_type").equals("DB")) && !isModuleLayer) {
                    if (!canStore) continue;
                    File dbFile = new File(JApplication.instance.getExternalDbDirectory(), getString(layerObject, "l_url"));
                    if (!dbFile.exists() || !ExternalDbHelper.getInstance(dbFile.getAbsolutePath()).isTableExisting(getString(layerObject, "l_name")))
                        continue;
                }

                // Layers with l_ex_store (true when absent) are dropped without writable storage
                // unless they are module layers; for example a non-module layer with no l_ex_store
                // key is dropped when canStore is false.
                if (!(isModuleLayer || canStore) && getBoolean(layerObject, "l_ex_store", true)) continue;

                String type = getString(layerObject, "l_ds_type");
                // Types starting with "JP" or "TSK" appear only with job2map on; auth mode "c"
                // needs a stored config, as in getBaseLayerList.
                if ((useJob2Map || !(type.startsWith("JP") || type.startsWith("TSK")))
                        && (!getString(layerObject, "l_auth_mode").equals("c") || authManager.isCfgExisting(getString(layerObject, "l_auth_cfg")))
                        && getBoolean(layerObject, "l_active", true))
                    mapLayers.add(new JMapLayer(layerObject));
            }
        }
        return mapLayers;
    }

    /**
     * Reads the live "layer_groups" array; getLayerGroupListForSettings reads through
     * getJSONArrayClone instead.
     */
    public List<JLayerTreeElement> getLayerGroupList() {
        List<JLayerTreeElement> layerGroups = new ArrayList<>();
        JSONArray layerArray = getJSONArray(object, "layer_groups");
        for (int i = 0; i < layerArray.length(); i++) {
            layerGroups.add(new JLayerTreeElement(getObjectFromArray(layerArray, i)));
        }
        return layerGroups;
    }

    /**
     * Returns the first layer with l_uuid "IMAGE" or null; a JSONException on any entry ends the
     * search and also yields null.
     */
    public JMapLayer getImageLayer() {
        try {
            JSONArray layerArray = getJSONArray(object, "maplayers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                if (layerObject.getString("l_uuid").equals("IMAGE")) {
                    return new JMapLayer(layerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as getImageLayer for l_uuid "JOB_POINT"; init uses its styles for job icons when
     * job2map is on.
     */
    public JMapLayer getJobPointLayer() {
        try {
            JSONArray layerArray = getJSONArray(object, "maplayers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                if (layerObject.getString("l_uuid").equals("JOB_POINT")) {
                    return new JMapLayer(layerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup for l_uuid "TASK", whose styles feed the task icon helper in init.
     */
    public JMapLayer getTaskLayer() {
        try {
            JSONArray layerArray = getJSONArray(object, "maplayers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                if (layerObject.getString("l_uuid").equals("TASK")) {
                    return new JMapLayer(layerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup for l_uuid "VIDEO", used by init for the video icon helper.
     */
    public JMapLayer getVideoLayer() {
        try {
            JSONArray layerArray = getJSONArray(object, "maplayers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                if (layerObject.getString("l_uuid").equals("VIDEO")) {
                    return new JMapLayer(layerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup for l_uuid "POINT", used by init for the point icon helper.
     */
    public JMapLayer getPointLayer() {
        try {
            JSONArray layerArray = getJSONArray(object, "maplayers");
            for (int i = 0; i < layerArray.length(); i++) {
                JSONObject layerObject = layerArray.getJSONObject(i);
                if (layerObject.getString("l_uuid").equals("POINT")) {
                    return new JMapLayer(layerObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Read through getJSONArrayClone for settings screens, and results are stored back with
     * setRelations; it does no layer linking, unlike initRelations.
     */
    public List<JRelation> getRelationListForSettings() {
        List<JRelation> relations = new ArrayList<>();
        JSONArray relationArray = getJSONArrayClone(object, "relations");
        for (int i = 0; i < relationArray.length(); i++) {
            relations.add(new JRelation(getObjectFromArray(relationArray, i)));
        }
        return relations;
    }

    /**
     * Replaces the whole "relations" array; initRelations must run again for layers to pick up the
     * change.
     */
    public void setRelations(JSONArray relationArray) {
        setJSONArray(object, "relations", relationArray);
    }

    /**
     * Keyed by uuid, so when two inactive vector layers share a uuid the later one in the array
     * wins.
     */
    public HashMap<String, JMapLayer> getNoneActiveVectorLayerMap() {
        HashMap<String, JMapLayer> layerList = new HashMap<>();
        JSONArray layerArray = getJSONArrayClone(object, "maplayers");
        for (int i = 0; i < layerArray.length(); i++) {
            JMapLayer layer = new JMapLayer(getObjectFromArray(layerArray, i));
            if (!layer.isActive() && layer.isVector()) {
                layerList.put(layer.getUuid(), layer);
            }
        }
        return layerList;
    }

    /**
     * Keeps every layer whose l_active is false; a missing key counts as active, so it is
     * excluded.
     */
    public List<JMapLayer> getNoneActiveLayerList() {
        List<JMapLayer> layerList = new ArrayList<>();
        JSONArray layerArray = getJSONArrayClone(object, "maplayers");
        for (int i = 0; i < layerArray.length(); i++) {
            JSONObject layerObject = getObjectFromArray(layerArray, i);
            if (!getBoolean(layerObject, "l_active", true))
                layerList.add(new JMapLayer(layerObject));
        }
        return layerList;
    }

    /**
     * Unfiltered: every stored layer is returned, including inactive, job2map and auth-restricted
     * ones, for editing in settings.
     */
    public List<JMapLayer> getMapLayerListForSettings() {
        List<JMapLayer> mapLayers = new ArrayList<>();
        JSONArray mapLayerArray = getJSONArrayClone(object, "maplayers");
        for (int i = 0; i < mapLayerArray.length(); i++) {
            mapLayers.add(new JMapLayer(getObjectFromArray(mapLayerArray, i)));
        }
        return mapLayers;
    }

    /**
     * Replaces the whole "maplayers" array; the layer getters read the new array on their next
     * call.
     */
    public void setMapLayers(JSONArray mapLayers) {
        setJSONArray(object, "maplayers", mapLayers);
    }

    /**
     * Unlike getBaseLayerList this applies no filter and appends no default layer.
     */
    public List<JMapLayer> getBaseLayerListForSettings() {
        List<JMapLayer> baseLayers = new ArrayList<>();
        JSONArray baseLayerArray = getJSONArrayClone(object, "baselayers");
        for (int i = 0; i < baseLayerArray.length(); i++) {
            baseLayers.add(new JMapLayer(getObjectFromArray(baseLayerArray, i)));
        }
        return baseLayers;
    }

    public void setBaseLayers(JSONArray baseLayers) {
        setJSONArray(object, "baselayers", baseLayers);
    }

    /**
     * Creates an empty "bookmarks" array on first access, so callers always get an array they can
     * edit in place.
     */
    public JSONArray getBookmarkArray() {
        if (!object.has("bookmarks")) setJSONArray(object, "bookmarks", new JSONArray());
        return getJSONArray(object, "bookmarks");
    }

    public void setBookmarkArray(JSONArray bookmarks) {
        setJSONArray(object, "bookmarks", bookmarks);
    }

    /**
     * Collects auth configs from layer auth modes "c" and "j" and from fields that use auth; the
     * set removes duplicates, and only layers passing getMapLayerList filters are counted.
     */
    public Set<String> getLayerUsedCfgs() {
        Set<String> usedCfgs = new HashSet<>();
        for (JMapLayer jMapLayer : getMapLayerList()) {
            if (jMapLayer.getAuthMode().equals("c") || jMapLayer.getAuthMode().equals("j")) usedCfgs.add(jMapLayer.getAuthCfg());
            for (JField jField : jMapLayer.getFieldList()) {
                if (jField.useAuth()) usedCfgs.add(jField.getAuthCfg());
            }
        }
        return usedCfgs;
    }

    /**
     * Settings version of getLayerGroupList, read through getJSONArrayClone and saved back with
     * setLayerGroups.
     */
    public List<JLayerTreeElement> getLayerGroupListForSettings() {
        List<JLayerTreeElement> layerGroups = new ArrayList<>();
        JSONArray layerArray = getJSONArrayClone(object, "layer_groups");
        for (int i = 0; i < layerArray.length(); i++) {
            layerGroups.add(new JLayerTreeElement(getObjectFromArray(layerArray, i)));
        }
        return layerGroups;
    }

    /**
     * Replaces the whole "layer_groups" array that getLayerGroupList reads.
     */
    public void setLayerGroups(JSONArray layerGroups) {
        setJSONArray(object, "layer_groups", layerGroups);
    }
}
