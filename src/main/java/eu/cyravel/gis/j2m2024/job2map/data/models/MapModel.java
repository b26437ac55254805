/*
 * Loads the map state for the main screen and hands results to observers through LiveData.
 * loadData runs on the application's thread handler in a fixed order: a one-time update check, the
 * greeting, the base layer list, syncing module layers into the workspace, building every map
 * layer, then the menu, and finally it posts loadingFinished. loadMapLayers turns each JMapLayer
 * into a Carto layer through createLayer and sorts it into lookup lists (layerMap, vector, WMS,
 * table and excluded lists) that the getters and the shared click listener read later; these
 * collections are null until the first load has run. Job and task activation work out the open
 * pair, refresh the filters of the component datasources and rebuild the menu to match. Queries,
 * feature counts and address lookups run off the main thread and post their results to the
 * matching LiveData.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.StringVariantMap;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.layers.EditableVectorLayer;
import com.carto.layers.Layer;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.Text;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUpdate;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.J2MDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JMapforgeDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JSpatialiteDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWfsVectorDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWmsTileDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWmtsTileDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.modules.WZADatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.modules.WZCDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.modules.WZTDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JAnimatedLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFeatureCountContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFlashLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JHighlightLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMeasureLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTransaction;
import eu.cyravel.gis.j2m2024.job2map.data.UpdateWorker;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.baseclasses.LocationLiveListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WSearchModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JBruckTrassenSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JComponentSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.JMenu;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapModel extends JViewModel {
    /**
     * Starts true and is read through isFirstStart; it is atomic so reads from any thread see the
     * current value.
     */
    private final AtomicBoolean firstStart = new AtomicBoolean(true);
    /**
     * Atomic flag guarded by synchronized accessors, so callers on the main thread and on worker
     * threads see a consistent value.
     */
    private final AtomicBoolean screenSelectMode = new AtomicBoolean(false);

    /**
     * Held only for callers through its getter and setter; no method here reads it.
     */
    private StringVariantMap currentWTZMap = null;
    /**
     * Reset to false by checkModuleLayers on each load and set to true by addModules when the k5
     * water submenu is built. It gates the refresh of the three meter layers, the k5 filter checks
     * in hasJ2MFilter and the sync restart in dismissEditMenu.
     */
    private boolean hasWaterModule = false;
    /**
     * Assigned inside the hasK5Module expression only when the project has a "k5" module, because
     * the && chain stops before the assignment otherwise; it stays null until such a project is
     * loaded.
     */
    private JK5Settings jk5Settings;

    /**
     * Receives the k5 query outcome from queryK5Object, including an error result when the layer
     * uuid matches none of the handled modules.
     */
    public MutableLiveData<JResult> k5QueryResult;
    /**
     * Receives the result of queryBruckObject; the sub string set on the result tells the observer
     * which of the three object kinds was queried.
     */
    public MutableLiveData<JResult> bruckTrassenResult;
    /**
     * Posted by fetchWmsVectorList only on success; errors go to the inherited toast message
     * instead.
     */
    public MutableLiveData<ArrayList<JVectorElement>> wmsVectorResultList;
    /**
     * Pairs the feature-info result with its layer so an observer can tell which WMS layer
     * answered.
     */
    public MutableLiveData<Pair<JMapLayer, JResult>> wmsFeatureInfoResult;
    /**
     * getFeatureCount sends the count to this LiveData when fromLegend is true, and to
     * featureCountResultTable otherwise, so the legend and the table views each observe their own
     * result.
     */
    public MutableLiveData<JFeatureCountContainer> featureCountResult;
    public MutableLiveData<JFeatureCountContainer> featureCountResultTable;
    public MutableLiveData<JResult> fetchAddressResult;
    /**
     * The three loading flags start as false in the constructor, so observers see false before the
     * first background run posts true.
     */
    public MutableLiveData<Boolean> loadingFinished;
    public MutableLiveData<Boolean> jobTaskLoadingFinished;
    public MutableLiveData<Boolean> jobTaskReloadingFinished;
    public MutableLiveData<Boolean> refreshMap;
    public MutableLiveData<VectorElement> selectedEditElement;
    public MutableLiveData<String> greetingMessage;
    /**
     * Set to the click position on a long click and cleared to null on every loadMapLayers.
     */
    public MutableLiveData<MapPos> lastClickedMapPos;
    /**
     * Gets a fresh copy of the full layer list each time addModuleLayer runs, so observers never
     * hold the live list.
     */
    public MutableLiveData<List<JMapLayer>> onModelLayerAdded;

    /**
     * Shared singleton; startGps fetches it again if it was cleared.
     */
    public LocationLiveListener locationLiveListener;

    /**
     * The four helper layers are recreated on each loadMapLayers and also created lazily by their
     * getters, so a getter never returns null.
     */
    private JFlashLayer flashLayer;
    private EditableVectorLayer editLayer;
    private JAnimatedLayer animatedLayer;
    private JMeasureLayer measureLayer;
    private JHighlightLayer highlightLayer;
    /**
     * Carto layers whose elements a single click does not collect and a double click does; filled
     * by createLayer and read by canQueryVectorLayer.
     */
    private List<Layer> excludedVectorLayerList;

    private JLayerTreeElement locationLayerTreeElement;
    private JEditElement editElement;
    /**
     * Never null: it holds (null, null) when no job is open, and a task only when it belongs to
     * the job.
     */
    private Pair<JJob, JTask> openJobTask;
    /**
     * Spanned title built by getJobTask, or null when no valid job is open.
     */
    private CharSequence jobTaskTitle;
    /**
     * Each of these references is set by createLayer for its type code. If several layers share a
     * code, the last one created is kept.
     */
    private JMapLayer locationLayer;
    private JMapLayer imageLayer;
    private JMapLayer videoLayer;
    private JMapLayer pointLayer;
    private JMapLayer jobPointLayer;
    private JMapLayer jobPolygonLayer;
    private JMapLayer taskLayer;
    private JMapLayer wzLayer;
    private JMapLayer wcLayer;
    private JMapLayer waLayer;

    /**
     * One listener for all vector layers of a load. It must exist before createLayer runs, because
     * every vector layer registers it.
     */
    private JVectorElementClickListener vectorElementClickListener;
    /**
     * Maps each created Carto layer back to its JMapLayer so that clicked layers can be resolved;
     * filled at the end of createLayer.
     */
    private HashMap<Layer, JMapLayer> layerMap;
    private List<JMapLayer> baseLayerList;
    private List<JMapLayer> mapLayerList;
    private List<JMapLayer> vectorLayerList;
    private List<JMapLayer> wmsLayerList;
    private List<JLayerTreeElement> layerTreeList;
    private List<JSpinnerItem<JMapLayer>> tableLayerList;
    /**
     * Elements gathered by the click listener for the current query; it is cleared only when a new
     * click arrives while no query is in progress.
     */
    private ArrayList<VectorElementClickInfo> clickInfoList;
    private List<JSpinnerItem<JSONObject>> workspacePicklist;

    /**
     * The temp files hold the most recent capture target; createEditElement passes them on when it
     * gets a null image or video.
     */
    private File videoTempfile;
    private File imageTempfile;

    private JSONArray bookmarkArray;

    private String localTag;
    /**
     * Saved by prepareEditMenu so that dismissEditMenu can restore the menu that was shown before
     * editing.
     */
    public  JMenu lastActiveMenu;
    public JMenu menu;
    private String localLanguage;

    private JTableConfig activeTableConfig;
    private JMapLayer lastSelectionLayer;

    /**
     * Volatile so that a write from one thread is seen by reads on another without locking.
     */
    private volatile boolean reopenDialog = true;

    /**
     * vectorElementClicked reports that a short click hit an element; queryInProcess keeps later
     * callbacks of the same click appending to clickInfoList instead of clearing it.
     * resetVectorQuery clears both.
     */
    private boolean vectorElementClicked = false;
    private boolean queryInProcess = false;
    private boolean editMode = false;
    private boolean imageEditMode = false;
    private boolean selectionMode = false;
    /**
     * Set when the one-time check finds a newer version; addStandardSettings then adds an "Update"
     * badge to the app settings entry.
     */
    private boolean update = false;
    /**
     * Cleared after the first loadData run, so reloads skip the version check.
     */
    private boolean checkUpdate = true;

    /**
     * Flag LiveData start as false and the result LiveData start empty, so observers only react to
     * later posts. openJobTask starts as an empty pair rather than null.
     */
    public MapModel() {
        k5QueryResult = new MutableLiveData<>();
        bruckTrassenResult = new MutableLiveData<>();
        wmsVectorResultList = new MutableLiveData<>();
        wmsFeatureInfoResult = new MutableLiveData<>();
        featureCountResult = new MutableLiveData<>();
        featureCountResultTable = new MutableLiveData<>();
        fetchAddressResult = new MutableLiveData<>();
        loadingFinished = new MutableLiveData<>(false);
        jobTaskLoadingFinished = new MutableLiveData<>(false);
        jobTaskReloadingFinished = new MutableLiveData<>(false);
        refreshMap = new MutableLiveData<>(false);
        selectedEditElement = new MutableLiveData<>();
        greetingMessage = new MutableLiveData<>();
        lastClickedMapPos = new MutableLiveData<>();
        onModelLayerAdded = new MutableLiveData<>();
        locationLiveListener = LocationLiveListener.getInstance();
        openJobTask = new Pair<>(null, null);
    }

    /**
     * The atomic already makes reads visible; the synchronized accessors also order them against
     * setScreenSelectMode.
     */
    public synchronized boolean isScreenSelectMode() {
        return screenSelectMode.get();
    }

    public synchronized void setScreenSelectMode(boolean screenSelectMode) {
        this.screenSelectMode.set(screenSelectMode);
    }

    public boolean isHasWaterModule() {
        return hasWaterModule;
    }

    public JK5Settings getJk5Settings() {
        return jk5Settings;
    }

    /**
     * Sets loadingFinished on the calling thread, which must be the main thread for setValue, then
     * does all loading on the thread handler and reports completion with postValue.
     */
    public void loadData() {
        loadingFinished.setValue(false);
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The check runs once per model instance. checkUpdate is cleared even with no
                // internet or an error result, so a failed check is not retried on reload.
                if (checkUpdate) {
                    if (JNetworkHelper.hasInternet()) {
                        JResult result = JNetworkHelper.getLatestVersion();
                        if (!result.isError()) {
                            // JUpdate is built from the response string and decides by itself
                            // whether a newer version exists.
                            JUpdate update = new JUpdate(result.getResultString());
                            if (update.isUpdateAvailable()) {
                                MapModel.this.update = true;
                                JNotificationHelper.getInstance().publishUpdateInfo(update.getLatestVersion());
                            }
                        }
                    }
                    checkUpdate = false;
                }

                // Posts the first name stored for the signed-in user's email, looked up in the
                // local database.
                greetingMessage.postValue(J2MDbHelper.getInstance().getFirstName(JWorkspace.getInstance().getjUser().getEmail()));
                // Base layers first. checkModuleLayers then adds or removes module layers in the
                // workspace before loadMapLayers reads the workspace's layer list. createMenu
                // comes after both, because addModules sets hasWaterModule again after
                // checkModuleLayers has reset it.
                loadBaseLayers();
                checkModuleLayers();
                loadMapLayers();
                createMenu();
                // Posted last, so observers that react to true find the layers and menu already
                // built.
                loadingFinished.postValue(true);
            }
        });
    }

    public boolean isHasUpdate() {
        return update;
    }

    public boolean isFirstStart() {
        return firstStart.get();
    }

    /**
     * Copies the content behind the Uri in 16 KB chunks into a new temp file. createImageFile()
     * also stores that file in imageTempfile, so the returned file is the one written. Any
     * exception, including a null stream from the resolver, returns null, while imageTempfile
     * still points to the new file.
     */
    public File createImageFile(Uri uri) {
        try (InputStream inputStream = JApplication.instance.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(createImageFile())) {
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            // read returns -1 at the end of the stream, and only bytesRead bytes are written each
            // time, so the last chunk is not padded; a 40 KB source is copied as 16, 16 and 8 KB.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            inputStream.close();
            return imageTempfile;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each call replaces the stored reference; the file it held before is not deleted here.
     */
    public File createImageFile() {
        imageTempfile = JFileHelper.getImageTempFile();
        return imageTempfile;
    }

    public File createVideoFile() {
        videoTempfile = JFileHelper.getVideoTempFile();
        return videoTempfile;
    }

    /**
     * Delete failures are swallowed. The reference is cleared anyway, so a later
     * createEditElement(null image) gets a null file.
     */
    public void deleteImageTempFile() {
        if (imageTempfile != null && imageTempfile.exists()) {
            try {
                imageTempfile.delete();
            } catch (Exception e) {
            }
        }
        imageTempfile = null;
    }

    public void deleteVideoTempFile() {
        if (videoTempfile != null && videoTempfile.exists()) {
            try {
                videoTempfile.delete();
            } catch (Exception e) {
            }
        }
        videoTempfile = null;
    }

    /**
     * For a new capture (image == null) the element gets the current temp file; for an existing
     * image it gets no file. It needs loadMapLayers to have set editLayer and imageLayer.
     */
    public void createEditElement(JImage image) {
        editMode = true;
        editElement = new JEditElement(image, image == null ? imageTempfile : null, editLayer, imageLayer);
    }

    /**
     * Same rule as the image overload, using the video temp file and videoLayer.
     */
    public void createEditElement(JVideo video) {
        editMode = true;
        editElement = new JEditElement(video, video == null ? videoTempfile : null,  editLayer, videoLayer);
    }

    /**
     * A job element is given both job layers, the point layer and the polygon layer.
     */
    public void createEditElement(JJob job) {
        editMode = true;
        editElement = new JEditElement(job, editLayer, jobPointLayer, jobPolygonLayer);
    }

    public void createEditElement(JTask task) {
        editMode = true;
        editElement = new JEditElement(task, editLayer, taskLayer);
    }

    public void createEditElement(JPoint  point) {
        editMode = true;
        editElement = new JEditElement(point, editLayer, pointLayer);
    }

    /**
     * Edit mode is switched on only for layers with a geometry column. Layers without one are
     * edited as records without entering map edit mode; the three-argument overload applies the
     * same check.
     */
    public void createEditElement(JVectorElement vectorElement, JMapLayer mapLayer) {
        if (!mapLayer.getGeometryColumn().isEmpty()) {
            editMode = true;
        }
        createEditElement(vectorElement, mapLayer, null);
    }

    /**
     * A null transaction is allowed; the two-argument overload passes null.
     */
    public void createEditElement(JVectorElement vectorElement, JMapLayer mapLayer, JTransaction transaction) {
        if (!mapLayer.getGeometryColumn().isEmpty()) {
            editMode = true;
        }
        editElement = new JEditElement(vectorElement, editLayer, mapLayer, transaction);
    }

    /**
     * Takes an element built by the caller and turns edit mode on unconditionally.
     */
    public void createEditElement(JEditElement editElement) {
        editMode = true;
        this.editElement = editElement;
    }

    public JEditElement getEditElement() {
        return editElement;
    }

    public Pair<JJob, JTask> getOpenJobTask() {
        return openJobTask;
    }

    public CharSequence getJobTaskTitle() {
        return jobTaskTitle;
    }

    /**
     * Returns (null, null) and clears the title when jobUuid is null or the job is missing from
     * the database. Otherwise the task is loaded only if taskUuid is given.
     */
    private Pair<JJob, JTask> getJobTask(String jobUuid, String taskUuid) {
        JJob job = null;
        JTask task;
        if (jobUuid == null) {
            jobTaskTitle = null;
            return new Pair<>(null, null);
        } else {
            job = J2MDbHelper.getInstance().getJob(jobUuid);
            if (job == null) {
                jobTaskTitle = null;
                return new Pair<>(null, null);
            }
        }

        if (taskUuid != null) {
            task = J2MDbHelper.getInstance().getTask(taskUuid);
        } else {
            task = null;
        }
        // a task that belongs to a different job is ignored
        if (task != null && job != null) {
            if (!task.getJobUuid().equals(job.getUuid())) {
                task = null;
            }
        }
        // The title lists the task first when there is one, then the job. Each label is in the
        // accent color and each name in white, giving roughly "Task: Survey Job: North" with the
        // task part left out when there is no task.
        JSpanBuilder spanBuilder = new JSpanBuilder();
        ResourceHelper resourceHelper = ResourceHelper.getInstance();
        if (task != null) {
            spanBuilder.appendWithSpace(JApplication.instance.getString(R.string.Task) + ":", new ForegroundColorSpan(resourceHelper.colorAccent));
            spanBuilder.appendWithSpace(task.getName(), new ForegroundColorSpan(Color.WHITE));
        }
        spanBuilder.appendWithSpace(JApplication.instance.getString(R.string.n_job) + ":", new ForegroundColorSpan(resourceHelper.colorAccent));
        // job cannot be null here, because both null cases returned earlier.
        spanBuilder.append(job.getName(), new ForegroundColorSpan(Color.WHITE));
        jobTaskTitle = spanBuilder.build();
        return new Pair<>(job, task);
    }

    /**
     * Re-applies the workspace's open job and task on the handler thread. The reloading flag is
     * posted in every case, even when job2map is off or no job is open, so observers are never
     * left waiting.
     */
    public void checkJobTask() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JWorkspace workspace = JWorkspace.getInstance();
                if (workspace.useJob2Map()) {
                    if (workspace.isJobOpen()) {
                        doJobTaskActivation(workspace.getJobUuid(), workspace.getTaskUuid());
                    }
                }
                jobTaskReloadingFinished.postValue(true);
            }
        });
    }

    /**
     * Resolves the uuids to a checked pair, writes the checked uuids back to the workspace,
     * refreshes the component filters and picks the menu: task menu when a task is open, job menu
     * when only a job is open, standard menu otherwise. Example: a valid job with a task of
     * another job gives task null, so the workspace stores the job with a null task and the job
     * menu is built.
     */
    private void doJobTaskActivation(String jobUui, String taskUuid) {
        openJobTask = getJobTask(jobUui, taskUuid);
        JJob job = openJobTask.first;
        JTask task = openJobTask.second;
        String jobUuid = null;
        if (job != null) {
            jobUuid = job.getUuid();
        }
        String taskUui = null;
        if (task != null) {
            taskUui = task.getUuid();
        }
        // Stores the uuids taken from the loaded objects rather than the arguments, so a uuid that
        // is unknown or belongs to another job is not kept as open.
        JWorkspace.getInstance().setJobTask(jobUuid, taskUui, true);
        // The filters must be refreshed after the workspace is updated, since the component
        // datasources show the newly opened job or task.
        MapModel.this.refreshJ2MLayers();
        if (taskUui != null) {
            MapModel.this.createTaskMenu();
        } else if (jobUuid != null) {
            MapModel.this.createJobMenu();
        } else {
            MapModel.this.createStandardMenu();
        }
        // Also recorded as the last job and task, including nulls when nothing valid was opened.
        JWorkspace.getInstance().setLastJobTask(jobUuid, taskUui);
    }

    /**
     * Runs the activation on the handler thread and posts jobTaskLoadingFinished once the pair,
     * the title, the filters and the menu are all in place.
     */
    public void activateJobTask(String jobUuid, String taskUuid) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                openJobTask = getJobTask(jobUuid, taskUuid);
                MapModel.this.doJobTaskActivation(jobUuid, taskUuid);
                jobTaskLoadingFinished.postValue(true);
            }
        });
    }

    /**
     * Chooses the endpoint path by module layer uuid and appends the element's "id" metadata
     * value. The sub string set on the result names the object kind for the observer. Any other
     * uuid posts nothing.
     */
    public void queryBruckObject(VectorElement element, JMapLayer mapLayer) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String mapLayerUuid = mapLayer.getUuid();

                HashMap<String, JModuleElement> currentProjectModules = JWorkspace.getInstance().getJUser().getCurrentProject().getModules();

                boolean bruckTrassen = currentProjectModules.containsKey("bruck_trassen");

                if (mapLayerUuid.equals("MODULE_BRUCK_QUERSCHNITTE")) {

                    // The "id" metadata value is read as a Carto variant string; an element
                    // without that key has no value to read here.
                    String querschnittId = element.getMetaData().get("id").getString();

                    String returnedString = "https://maps.example/BruckApi/querschnitt/" + querschnittId;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(returnedString);
                    result.setSubString("querschnitt");
                    bruckTrassenResult.postValue(result);

                } else if (mapLayerUuid.equals("MODULE_BRUCK_TRASSEN")) {

                    String trasseId = element.getMetaData().get("id").getString();

                    String returnedString = "https://maps.example/BruckApi/trasse/" + trasseId;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(returnedString);
                    result.setSubString("trasse");
                    bruckTrassenResult.postValue(result);

                } else if (mapLayerUuid.equals("MODULE_BRUCK_KABEL")) {

                    String kabelId = element.getMetaData().get("id").getString();

                    String returnedString = "https://maps.example/BruckApi/kabel/" + kabelId;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(returnedString);
                    result.setSubString("kabel");
                    bruckTrassenResult.postValue(result);

                }
            }
        });
    }

    /**
     * Each handled module reads the element's id from its own metadata key ("gis_id", "v_id" or
     * "e_id") and sends it as an "OID" filter to the matching k5 endpoint name. Any other layer
     * posts an error result, so an observer always gets an answer.
     */
    public void queryK5Object(VectorElement element, JMapLayer mapLayer) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, String>> filters = new ArrayList<>();
                String mapLayerUuid = mapLayer.getUuid();
                if (mapLayerUuid.equals("MODULE_WOLFSBERG_FRIEDHOF")) {
                    String id = element.getMetaData().get("gis_id").getString();
                    filters.add(new Pair<>("OID", id));
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", filters);
                    // Only this result is passed through WSearchModel.checkFriedhof before
                    // posting; the other two are tagged with a sub string instead.
                    k5QueryResult.postValue(WSearchModel.checkFriedhof(result));

                } else if (mapLayerUuid.equals("MODULE_WOLFSBERG_WASSER_ADMIN")) {
                    String id = element.getMetaData().get("v_id").getString();
                    filters.add(new Pair<>("OID", id));

                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", filters);
                    result.setSubString(WSearchModel.WASSER_SINGLE);
                    k5QueryResult.postValue(result);

                } else if (mapLayerUuid.equals("MODULE_WOLFSBERG_KANAL_ADMIN")) {
                    String id = element.getMetaData().get("e_id").getString();
                    filters.add(new Pair<>("OID", id));
                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", filters);
                    result.setSubString(WSearchModel.KANAL_SINGLE);
                    k5QueryResult.postValue(result);

                } else {
                    k5QueryResult.postValue(JResult.getError("Kein Feature gefunden"));
                }
            }
        });
    }

    public List<JMapLayer> getBaseLayerList() {
        return baseLayerList;
    }

    /**
     * Takes the workspace list as is; the base-layer getters below assume it has at least one
     * entry.
     */
    private void loadBaseLayers() {
        baseLayerList = JWorkspace.getInstance().getBaseLayerList();
    }

    /**
     * Returns null for Carto layers that createLayer never registered, such as base layers from
     * getBaseLayer or the helper layers.
     */
    public JMapLayer getMapLayer(Layer layer) {
        if (layerMap.containsKey(layer)) {
            return layerMap.get(layer);
        }
        return null;
    }

    /**
     * Linear search returning the first layer with an equal uuid, or null.
     */
    public JMapLayer getMapLayer(String uuid) {
        for (JMapLayer mapLayer : mapLayerList) {
            if (mapLayer.getUuid().equals(uuid)) {
                return mapLayer;
            }
        }
        return null;
    }

    public List<JMapLayer> getMapLayerList() {
        return mapLayerList;
    }

    public List<JMapLayer> getVectorLayerList() {
        return vectorLayerList;
    }

    public List<JMapLayer> getWmsLayerList() {
        return wmsLayerList;
    }

    /**
     * Builds a new list on each call, holding only the WMS entries flagged visible.
     */
    public List<JMapLayer> getVisibleWmsLayerList() {
        List<JMapLayer> wmsLayerList = new ArrayList<>();
        for (JMapLayer mapLayer : getWmsLayerList()) {
            if (mapLayer.isVisible()) {
                wmsLayerList.add(mapLayer);
            }
        }
        return wmsLayerList;
    }

    public JMapLayer getLastSelectionLayer() {
        return lastSelectionLayer;
    }

    public void setLastSelectionLayer(JMapLayer lastSelectionLayer) {
        this.lastSelectionLayer = lastSelectionLayer;
    }

    public List<JLayerTreeElement> getLayerTreeList() {
        return layerTreeList;
    }

    /**
     * Rebuilds every collection, the click listener and the helper layers from scratch, so a
     * second call drops all Carto layers of the previous load. The listener is created before any
     * createLayer call because each vector layer registers it.
     */
    private void loadMapLayers() {
        layerMap = new HashMap<>();
        vectorElementClickListener = new JVectorElementClickListener();
        clickInfoList = new ArrayList<>();
        // Clears any position from a long click made before the reload.
        lastClickedMapPos.postValue(null);

        excludedVectorLayerList = new ArrayList<>();
        wmsLayerList = new ArrayList<>();
        // Two fixed entries head the WMS list ahead of the queryable WMS layers that createLayer
        // appends.
        wmsLayerList.add(new JMapLayer(true));
        wmsLayerList.add(JMapLayer.getNavigationLayer());

        vectorLayerList = new ArrayList<>();
        layerTreeList = new ArrayList<>();
        tableLayerList = new ArrayList<>();

        // Clears any click query left over from the previous set of layers.
        queryInProcess = false;
        vectorElementClicked = false;

        flashLayer = new JFlashLayer();
        editLayer = new EditableVectorLayer(new LocalVectorDataSource(new EPSG3857()));
        measureLayer = new JMeasureLayer();
        highlightLayer = new JHighlightLayer();

        // The tree starts from the workspace's groups, and groupMap finds a group by uuid in
        // constant time while layers are placed.
        layerTreeList = JWorkspace.getInstance().getLayerGroupList();
        mapLayerList = JWorkspace.getInstance().getMapLayerList();
        HashMap<String, JLayerTreeElement> groupMap = new HashMap<>();
        for (JLayerTreeElement treeElement : layerTreeList) {
            String groupUuid = treeElement.getUuid();
            groupMap.put(groupUuid, treeElement);
        }
        for (JMapLayer mapLayer : mapLayerList) {
            // Every layer gets its Carto layer and list entries, even one that is not added to the
            // map.
            createLayer(mapLayer);

            // Layers not meant for the map are kept out of the tree and their visibility is not
            // touched.
            if (!mapLayer.addToMap()) {
                continue;
            }
            String groupUuid = mapLayer.getLayerGroup();
            if (groupUuid.isEmpty()) {
                JLayerTreeElement treeElement = new JLayerTreeElement(mapLayer);
                layerTreeList.add(treeElement);
                if (!mapLayer.getLayerType().equals("LOC")) {
                    this.locationLayerTreeElement = treeElement;
                    mapLayer.getMapLayer().setVisible(mapLayer.isVisible());
                }
            } else {
                // A grouped layer is hidden whenever its group is hidden, whatever its own flag
                // says; in a visible group it follows its own flag. Example: group hidden with the
                // layer flagged visible gives a hidden layer.
                if (groupMap.containsKey(groupUuid)) {
                    groupMap.get(groupUuid).addMapLayerToGroup(mapLayer);
                    if (!groupMap.get(groupUuid).isVisible()) {
                        mapLayer.getMapLayer().setVisible(false);
                    } else {
                        mapLayer.getMapLayer().setVisible(mapLayer.isVisible());
                    }
                } else {
                    // A layer whose group uuid matches no known group is shown at the top level of
                    // the tree.
                    layerTreeList.add(new JLayerTreeElement(mapLayer));
                }
            }
        }

        // Relations are set up only after all vector layers exist, so every related layer can be
        // found.
        JWorkspace.getInstance().initRelations(vectorLayerList);

        // After the reversal the last configured layer comes first. getMapLayer(uuid) and the
        // appends in addModuleLayer work on this reversed order.
        Collections.reverse(mapLayerList);

        // drop empty groups from the leading group entries of the tree
        Iterator<JLayerTreeElement> iterator = layerTreeList.iterator();
        while (iterator.hasNext()) {
            JLayerTreeElement treeElement = iterator.next();
            if (treeElement.isGroup()) {
                if (treeElement.isEmptyList()) {
                    iterator.remove();
                }
            } else {
                break;
            }
        }

        // Runs last because it matches print configs against the finished vector layer list.
        setUpModuleDependencies();
    }

    /**
     * For each project module in the "lpc_print" category, it reads the "configs" array from the
     * first element's layer JSON and registers each config with the first vector layer whose name
     * matches. Example: configs for layers "a" and "b" with only a vector layer "a" registers "a"
     * alone. It does nothing when there are no vector layers, and it expects each print module to
     * have at least one element.
     */
    public void setUpModuleDependencies() {
        if (getVectorLayerList().size() > 0) {
            HashMap<String, JModuleElement> modules = JWorkspace.getInstance().getJUser().getCurrentProject().getModules();
            // The module values are cast back to JModuleElement one by one.
            for (Object obj : modules.values()) {
                JModuleElement moduleElement = (JModuleElement)obj;
                String category = moduleElement.getCategory();
                if (category != null && category.equals("lpc_print")) {
                    List<JModuleElement> elementList = moduleElement.getElementList();
                    JModuleElement printElement = elementList.get(0);
                    JSONObject rootObject = JSONHelper.getJSONObjectFromString(printElement.getLayer());
                    JSONArray configArray = JSONHelper.getJSONArray(rootObject, "configs");
                    for (int i = 0; i < configArray.length(); i++) {
                        JSONObject configObject = JSONHelper.getObjectFromArray(configArray, i);
                        String layerName = JSONHelper.getString(configObject, "layer");
                        for (JMapLayer mapLayer : getVectorLayerList()) {
                            if (mapLayer.getLayerName().equals(layerName)) {
                                JWorkspace.getInstance().addLpcPrintLayer(mapLayer.getUuid(), configObject);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each module layer gets its Carto layer and its own top-level tree element, is appended to
     * the model list and the workspace, and is flagged visible on the model object. A copy of the
     * whole list is posted once, after the loop.
     */
    public void addModuleLayer(List<JMapLayer> jMapLayerList) {
        for (JMapLayer mapLayer : jMapLayerList) {
            createLayer(mapLayer);
            JLayerTreeElement layerTreeElement = new JLayerTreeElement(mapLayer);
            layerTreeElement.getJMapLayer().setVisible(true);
            layerTreeList.add(layerTreeElement);
            mapLayerList.add(mapLayer);
            JWorkspace.getInstance().addModuleLayer(mapLayer);
        }
        onModelLayerAdded.postValue(new ArrayList<JMapLayer>(mapLayerList));
    }

    public ArrayList<VectorElementClickInfo> getClickInfoList() {
        return clickInfoList;
    }

    public boolean isVectorElementClicked() {
        return vectorElementClicked;
    }

    /**
     * Lets the next short click start a new clickInfoList instead of appending to the last one.
     */
    public void resetVectorQuery() {
        vectorElementClicked = false;
        queryInProcess = false;
    }

    /**
     * Runs on its own thread through startThread and posts whatever the lookup returns, error
     * results included.
     */
    public void fetchAddress(MapPos mapPos) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAddressResult.postValue(JNetworkHelper.getInstance().fetchAddress(mapPos));
            }
        }));
    }

    /**
     * The dpi is passed on to the feature-info request together with the click position.
     */
    public void fetchWmsFeatureInfo(JMapLayer mapLayer, MapPos mapPos, double dpi) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JWmsParser.getFeatureInfo(mapLayer, mapPos, dpi);
                wmsFeatureInfoResult.postValue(new Pair<>(mapLayer, result));
            }
        }));
    }

    /**
     * An error is shown as a toast with the flag true; a success casts the result object to the
     * list of vector elements.
     */
    public void fetchWmsVectorList(JMapLayer mapLayer, MapPos mapPos, double dpi) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JWfsParser.searchByClickPos(mapLayer, mapPos, dpi);
                if (result.isError()) {
                    toastMessage.postValue(new Pair<>(result.getFullErrorMessage(), true));
                } else {
                    wmsVectorResultList.postValue((ArrayList<JVectorElement>) result.getResultObject());
                }
            }
        }));
    }

    /**
     * Re-reads the array from the workspace on every call, so the cached field always holds the
     * latest value.
     */
    public JSONArray getBookmarkArray() {
        bookmarkArray = JWorkspace.getInstance().getBookmarkArray();
        return bookmarkArray;
    }

    public List<JSpinnerItem<JMapLayer>> getTableLayerList() {
        return tableLayerList;
    }

    /**
     * Builds a Carto layer for a transaction, like createLayer but only for DB, WFS and WMS. It
     * does not register the layer in any list or in layerMap. Other types leave the layer's
     * current Carto layer in place.
     */
    public void createTransactionTempLayer(JMapLayer jMapLayer) {
        switch (jMapLayer.getLayerType()) {
            case "DB":
                Layer dbLayer = createDbLayer(jMapLayer);
                jMapLayer.setMapLayer(dbLayer);
                break;
            case "WFS":
                Layer wfsLayer = createWfsLayer(jMapLayer);
                jMapLayer.setMapLayer(wfsLayer);
                break;
            case "WMS":
                Layer wmsLayer = createWmsLayer(jMapLayer);
                jMapLayer.setMapLayer(wmsLayer);
                break;
        }
    }

    /**
     * Builds a hidden Carto layer for the type code, stores it on the JMapLayer and files the
     * JMapLayer into the lists for its type. Non-queryable layers go into the excluded list. The
     * final put in layerMap lets clicks resolve the layer. For an unmatched code no Carto layer is
     * made, and layerMap is keyed by whatever the JMapLayer already holds.
     */
    public void createLayer(JMapLayer jMapLayer) {
        switch (jMapLayer.getLayerType()) {
            case "PT":
                VectorLayer pointLayerT = createJ2MLayer(jMapLayer, JPointSettings.getInstance());
                jMapLayer.setMapLayer(pointLayerT);
                this.pointLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(pointLayerT);
                }
                break;
            case "JPT":
                VectorLayer jobPointLayer = createJ2MLayer(jMapLayer, JJobSettings.getInstance());
                jMapLayer.setMapLayer(jobPointLayer);
                this.jobPointLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(jobPointLayer);
                }
                break;
            case "JPO":
                VectorLayer jobPolygonLayer = createJ2MLayer(jMapLayer, JJobSettings.getInstance());
                jMapLayer.setMapLayer(jobPolygonLayer);
                this.jobPolygonLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(jobPolygonLayer);
                }
                break;
            case "TSK":
                VectorLayer taskLayer = createJ2MLayer(jMapLayer, JTaskSettings.getInstance());
                jMapLayer.setMapLayer(taskLayer);
                this.taskLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(taskLayer);
                }
                break;
            // Queryable WMS layers join the feature-info list. Vector WMS layers that are not
            // module layers also appear in the vector and table lists. WMS layers are never put on
            // the excluded list.
            case "WMS":
                Layer wmsLayer = createWmsLayer(jMapLayer);
                jMapLayer.setMapLayer(wmsLayer);
                if (jMapLayer.isQueryable()) {
                    wmsLayerList.add(jMapLayer);
                }
                if (jMapLayer.isVector()) {
                    if (!jMapLayer.isModuleLayer()) {
                        vectorLayerList.add(jMapLayer);
                        tableLayerList.add(new JSpinnerItem<>(jMapLayer.getLegendName(), jMapLayer));
                    }
                }
                break;
            case "WMTS":
                Layer wmtsLayer = createWmtsLayer(jMapLayer);
                jMapLayer.setMapLayer(wmtsLayer);
                break;
            case "WFS":
                Layer wfsLayer = createWfsLayer(jMapLayer);
                jMapLayer.setMapLayer(wfsLayer);
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(wfsLayer);
                }
                // A WFS layer without a geometry column is marked list-only, but it is still
                // offered in the vector and table lists.
                if (jMapLayer.getGeometryColumn().isEmpty()) {
                    jMapLayer.setListLayerOnly();
                }
                vectorLayerList.add(jMapLayer);
                tableLayerList.add(new JSpinnerItem<>(jMapLayer.getLegendName(), jMapLayer));
                break;
            case "IMG":
                VectorLayer imageLayer = createJ2MLayer(jMapLayer, JImageSettings.getInstance());
                jMapLayer.setMapLayer(imageLayer);
                this.imageLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(imageLayer);
                }
                break;
            case "VID":
                VectorLayer videoLayer = createJ2MLayer(jMapLayer, JVideoSettings.getInstance());
                jMapLayer.setMapLayer(videoLayer);
                this.videoLayer = jMapLayer;
                if (!jMapLayer.isQueryable()) {
                    excludedVectorLayerList.add(videoLayer);
                }
                break;
            // The location layer uses a plain local datasource holding a single marker. It is
            // always excluded, so the marker never enters single-click results, and it starts
            // hidden until showHideLocationLayer is called.
            case "LOC":
                LocalVectorDataSource locationLayerDS = new LocalVectorDataSource(new EPSG3857());
                VectorLayer locationLayer = new VectorLayer(locationLayerDS);
                locationLayer.setVisible(false);
                locationLayer.setVectorElementEventListener(vectorElementClickListener);
                jMapLayer.setMapLayer(locationLayer);
                jMapLayer.initLocationMarker(locationLayerDS);
                this.locationLayer = jMapLayer;
                excludedVectorLayerList.add(locationLayer);
                break;
            case "DB":
                // The three module uuids get their own datasources and join vectorLayerList, but
                // they are not offered in the table list and never excluded from queries.
                if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                    VectorLayer zaehlerTauschLayer = createZaehlerTauschLayer(jMapLayer);
                    jMapLayer.setMapLayer(zaehlerTauschLayer);
                    vectorLayerList.add(jMapLayer);
                    this.wzLayer = jMapLayer;

                } else if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
                    VectorLayer zaehlerCheckLayer = createZaehlerCheckLayer(jMapLayer);
                    jMapLayer.setMapLayer(zaehlerCheckLayer);
                    vectorLayerList.add(jMapLayer);
                    this.wcLayer = jMapLayer;

                } else if (jMapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
                    VectorLayer zaehlerAblesungLayer = createZaehlerAblesungLayer(jMapLayer);
                    jMapLayer.setMapLayer(zaehlerAblesungLayer);
                    vectorLayerList.add(jMapLayer);
                    this.waLayer = jMapLayer;

                } else {
                    // Any other DB layer follows the same list-only and excluded rules as a WFS
                    // layer.
                    Layer dbLayer = createDbLayer(jMapLayer);
                    jMapLayer.setMapLayer(dbLayer);
                    if (!jMapLayer.isQueryable()) {
                        excludedVectorLayerList.add(dbLayer);
                    }
                    if (jMapLayer.getGeometryColumn().isEmpty()) {
                        jMapLayer.setListLayerOnly();
                    }
                    vectorLayerList.add(jMapLayer);
                    tableLayerList.add(new JSpinnerItem<>(jMapLayer.getLegendName(), jMapLayer));
                }
                break;
        }
        layerMap.put(jMapLayer.getMapLayer(), jMapLayer);
    }

    /**
     * Returns the saved base layer, or the first one when the saved uuid is not found; the list
     * must not be empty. It does not change the saved setting.
     */
    public JMapLayer getLastBaseMapLayer() {
        String lastName = JMapSettings.getInstance().getLastBaseLayer();
        for (JMapLayer jMapLayer : baseLayerList) {
            if (jMapLayer.getUuid().equals(lastName)) {
                return jMapLayer;
            }
        }
        return baseLayerList.get(0);
    }

    /**
     * Delegates to getBaseLayer, which saves the uuid, so falling back to the first entry also
     * makes it the saved choice.
     */
    public Layer getLastBaseLayer() {
        String lastName = JMapSettings.getInstance().getLastBaseLayer();
        for (JMapLayer jMapLayer : baseLayerList) {
            if (jMapLayer.getUuid().equals(lastName)) {
                return getBaseLayer(jMapLayer);
            }
        }
        return getBaseLayer(baseLayerList.get(0));
    }

    /**
     * Saves the choice and creates a new visible layer on every call; nothing is cached. Unknown
     * types get an empty vector layer, so callers always receive a layer.
     */
    public Layer getBaseLayer(JMapLayer jMapLayer) {
        JMapSettings.getInstance().setLastBaselayer(jMapLayer.getUuid());
        Layer layer;
        switch (jMapLayer.getLayerType()) {
            case "MF":
                layer = createMfLayer(jMapLayer);
                break;
            case "WMS":
                layer = createWmsLayer(jMapLayer);
                break;
            case "WMTS":
                layer = createWmtsLayer(jMapLayer);
                break;
            default:
                layer = new VectorLayer(new LocalVectorDataSource(new EPSG3857()));
                break;
        }
        layer.setVisible(true);
        return layer;
    }

    /**
     * Same as the JMapLayer overload, with the entry chosen by list index; an out-of-range index
     * throws.
     */
    public Layer getBaseLayer(int position) {
        JMapLayer jMapLayer = baseLayerList.get(position);
        JMapSettings.getInstance().setLastBaselayer(jMapLayer.getUuid());
        Layer layer;
        switch (jMapLayer.getLayerType()) {
            case "MF":
                layer = createMfLayer(jMapLayer);
                break;
            case "WMS":
                layer = createWmsLayer(jMapLayer);
                break;
            case "WMTS":
                layer = createWmtsLayer(jMapLayer);
                break;
            default:
                layer = new VectorLayer(new LocalVectorDataSource(new EPSG3857()));
                break;
        }
        layer.setVisible(true);
        return layer;
    }

    /**
     * Shows only between the layer's min and max zoom, reports clicks to the shared listener and
     * starts hidden.
     */
    private Layer createWfsLayer(JMapLayer mapLayer) {
        JWfsVectorDatasource wfsDatasource = new JWfsVectorDatasource(mapLayer);
        VectorLayer dbLayer = new VectorLayer(wfsDatasource);
        dbLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        dbLayer.setVectorElementEventListener(vectorElementClickListener);
        dbLayer.setOpacity(mapLayer.getOpacity());
        dbLayer.setVisible(false);
        return dbLayer;
    }

    /**
     * Wraps the tile source in a persistent cache file named after the layer uuid in the app's
     * files directory, so each WMTS layer keeps its own cache across restarts. Example: uuid "abc"
     * gives the file "abc.db".
     */
    public Layer createWmtsLayer(JMapLayer mapLayer) {
        String cachePath = JApplication.instance.getFilesDir() + "/" + mapLayer.getUuid() + ".db";
        JWmtsTileDatasource wmsDatasource = new JWmtsTileDatasource(mapLayer);
        PersistentCacheTileDataSource cachedDatasource = new PersistentCacheTileDataSource(wmsDatasource, cachePath);
        RasterTileLayer wmsLayer = new RasterTileLayer(cachedDatasource);
        wmsLayer.setOpacity(mapLayer.getOpacity());
        wmsLayer.setVisible(false);
        return wmsLayer;
    }

    /**
     * Unlike WMTS there is no cache and preloading is off, so only tiles in view are requested.
     */
    private Layer createWmsLayer(JMapLayer mapLayer) {
        JWmsTileDatasource wmsDatasource = new JWmsTileDatasource(mapLayer);
        RasterTileLayer wmsLayer = new RasterTileLayer(wmsDatasource);
        wmsLayer.setOpacity(mapLayer.getOpacity());
        wmsLayer.setPreloading(false);
        wmsLayer.setVisible(false);
        return wmsLayer;
    }

    /**
     * Vector layer over the spatialite datasource, limited to the layer's zoom range and wired to
     * the shared click listener.
     */
    private Layer createDbLayer(JMapLayer mapLayer) {
        JSpatialiteDatasource spatialiteDatasource = new JSpatialiteDatasource(mapLayer);
        VectorLayer dbLayer = new VectorLayer(spatialiteDatasource);
        dbLayer.setOpacity(mapLayer.getOpacity());
        dbLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        dbLayer.setVectorElementEventListener(vectorElementClickListener);
        dbLayer.setVisible(false);
        return dbLayer;
    }

    /**
     * Raster layer over the Mapsforge datasource; it has no zoom range or click listener.
     */
    private Layer createMfLayer(JMapLayer mapLayer) {
        JMapforgeDatasource raosDatasource = new JMapforgeDatasource(mapLayer);
        RasterTileLayer rosLayer = new RasterTileLayer(raosDatasource);
        rosLayer.setOpacity(mapLayer.getOpacity());
        rosLayer.setVisible(false);
        return rosLayer;
    }

    /**
     * The settings object passed in selects which component the datasource serves;
     * refreshJ2MLayers later calls refreshFilter on this datasource.
     */
    private VectorLayer createJ2MLayer(JMapLayer mapLayer, JComponentSettings settings) {
        J2MDatasource j2MDatasource = new J2MDatasource(mapLayer, settings);
        VectorLayer j2MLayer = new VectorLayer(j2MDatasource);
        j2MLayer.setOpacity(mapLayer.getOpacity());
        j2MLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        j2MLayer.setVectorElementEventListener(vectorElementClickListener);
        j2MLayer.setVisible(false);
        return j2MLayer;
    }

    /**
     * The three meter layers share the same pattern and differ only in their datasource class.
     */
    private VectorLayer createZaehlerTauschLayer(JMapLayer mapLayer) {
        WZTDatasource wztDatasource = new WZTDatasource(mapLayer);
        VectorLayer tauschLayer = new VectorLayer(wztDatasource);
        tauschLayer.setOpacity(mapLayer.getOpacity());
        tauschLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        tauschLayer.setVectorElementEventListener(vectorElementClickListener);
        tauschLayer.setVisible(false);
        return tauschLayer;
    }

    private VectorLayer createZaehlerCheckLayer(JMapLayer mapLayer) {
        WZCDatasource wzcDatasource = new WZCDatasource(mapLayer);
        VectorLayer checkLayer = new VectorLayer(wzcDatasource);
        checkLayer.setOpacity(mapLayer.getOpacity());
        checkLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        checkLayer.setVectorElementEventListener(vectorElementClickListener);
        checkLayer.setVisible(false);
        return checkLayer;
    }

    private VectorLayer createZaehlerAblesungLayer(JMapLayer mapLayer) {
        WZADatasource wzaDatasource = new WZADatasource(mapLayer);
        VectorLayer ablesungLayer = new VectorLayer(wzaDatasource);
        ablesungLayer.setOpacity(mapLayer.getOpacity());
        ablesungLayer.setVisibleZoomRange(new MapRange(mapLayer.getMinZoom(), mapLayer.getMaxZoom()));
        ablesungLayer.setVectorElementEventListener(vectorElementClickListener);
        ablesungLayer.setVisible(false);
        return ablesungLayer;
    }

    /**
     * Runs the count on its own thread; nothing is posted from this overload.
     */
    public void getFeatureCount(final String layerType) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                doJ2MFeatureCount(layerType);
            }
        }));
    }

    /**
     * fromLegend picks the LiveData that receives the result, so the legend and the table each
     * observe only their own counts.
     */
    public void getFeatureCount(final JMapLayer mapLayer, final String queryFilter, final boolean fromLegend) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (fromLegend) {
                    featureCountResult.postValue(doFeatureCount(mapLayer, queryFilter));
                } else {
                    featureCountResultTable.postValue(doFeatureCount(mapLayer, queryFilter));
                }
            }
        }));
    }

    /**
     * Only "IMG" is handled; other codes do nothing.
     */
    public static void doJ2MFeatureCount(String layerType) {
        switch (layerType) {
            case "IMG":
                J2MDbHelper.getInstance().getImageCount();
                break;
        }
    }

    /**
     * Result is a pair of strings (total, matched). The second value is "-1" when there is no
     * filter or the total is 0, so no second query is made. A failed filtered count puts its error
     * message in the second slot while the result stays a success, and a failed total makes the
     * whole result the error. Example: total 120 with 7 matches gives ("120","7"); no filter gives
     * ("120","-1").
     */
    public static JFeatureCountContainer doFeatureCount(JMapLayer mapLayer, String queryFilter) {
        JFeatureCountContainer container = new JFeatureCountContainer(mapLayer, queryFilter);

        if (mapLayer.getLayerType().equals("DB")) {
            // DB layers count through a helper opened on the file named by the layer URL inside
            // the external database directory; other layers count through WFS.
            File file = new File(JApplication.instance.getExternalDbDirectory(), mapLayer.getUrl());
            ExternalDbHelper externalDbHelper = ExternalDbHelper.getInstance(file.getAbsolutePath());
            JResult absoluteResult = externalDbHelper.getFeatureCount(mapLayer, null);
            if (absoluteResult.isError()) {
                container.setResult(absoluteResult);
                return container;
            }
            Long absoluteResultLong = (Long)absoluteResult.getResultObject();
            if (queryFilter == null || absoluteResultLong == 0L) {
                container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), "-1")));
                return container;
            }
            JResult matchedResult = externalDbHelper.getFeatureCount(mapLayer, queryFilter);
            if (matchedResult.isError()) {
                container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), matchedResult.getFullErrorMessage())));
                return container;
            }
            Long matchedResultLong = (Long)matchedResult.getResultObject();
            container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), String.valueOf(matchedResultLong))));
            return container;

        } else {
            JResult absoluteResult = JWfsParser.getFeatureCount(mapLayer, null);
            if (absoluteResult.isError()) {
                container.setResult(absoluteResult);
                return container;
            }
            Long absoluteResultLong = (Long)absoluteResult.getResultObject();
            if (queryFilter == null || absoluteResultLong == 0L) {
                container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), "-1")));
                return container;
            }
            JResult matchedResult = JWfsParser.getFeatureCount(mapLayer, queryFilter);
            if (matchedResult.isError()) {
                container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), matchedResult.getFullErrorMessage())));
                return container;
            }
            Long matchedResultLong = (Long)matchedResult.getResultObject();
            container.setResult(JResult.getSuccessObject(new Pair<>(String.valueOf(absoluteResultLong), String.valueOf(matchedResultLong))));
            return container;
        }
    }

    // adds or removes the module layers in the workspace depending on the modules of the current project
    private void checkModuleLayers() {
        // Reset here and set again only by addModules, so a project without the k5 water module
        // ends up false.
        hasWaterModule = false;
        HashMap<String, JModuleElement> projectModules = JWorkspace.getInstance().getJUser().getCurrentProject().getModules();
        JSONObject bruckLayerTrassen = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_BRUCK_TRASSEN");
        JSONObject bruckLayerKabel = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_BRUCK_KABEL");
        JSONObject bruckLayerQuerschnitte = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_BRUCK_QUERSCHNITTE");

        // Every layer below follows the same rule: added from the module's first element when the
        // module is on and the layer is missing, removed when the module is off and the layer is
        // present, and left alone otherwise. Example: trassen on and only "kabel" missing adds
        // just the kabel layer.
        boolean trassenModule = projectModules.size() > 0 &&
                projectModules.containsKey("bruck_trassen") &&
                new JBruckTrassenSettings(JWorkspace.getInstance().getJUser().getCurrentProjectName(), CurrentUser.getInstance().getEmail()).hasModule();

        if (trassenModule && bruckLayerTrassen == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("bruck_trassen");
            // Each layer is a named sub-object ("trassen", "querschnitte", "kabel") of the JSON
            // stored on the module's first element.
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject bruckObject = JSONHelper.getJSONObjectFromString(element.getLayer());
            bruckLayerTrassen = JSONHelper.getJSONObject(bruckObject, "trassen");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(bruckLayerTrassen));
        } else if (!trassenModule && bruckLayerTrassen != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_BRUCK_TRASSEN");
        }

        if (trassenModule && bruckLayerQuerschnitte == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("bruck_trassen");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject bruckObject = JSONHelper.getJSONObjectFromString(element.getLayer());
            bruckLayerQuerschnitte = JSONHelper.getJSONObject(bruckObject, "querschnitte");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(bruckLayerQuerschnitte));
        } else if (!trassenModule && bruckLayerQuerschnitte != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_BRUCK_QUERSCHNITTE");
        }

        if (trassenModule && bruckLayerKabel == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("bruck_trassen");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject bruckObject = JSONHelper.getJSONObjectFromString(element.getLayer());
            bruckLayerKabel = JSONHelper.getJSONObject(bruckObject, "kabel");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(bruckLayerKabel));
        } else if (!trassenModule && bruckLayerKabel != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_BRUCK_KABEL");
        }


        JSONObject k5TauschLayer = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
        JSONObject k5CheckLayer = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_ZAEHLERCHECK");
        JSONObject k5AblesungLayer = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_ZAEHLERABLESUNG");
        JSONObject wasserAdminLayer = JWorkspace.getInstance().getLayerFromWorkspace("MODULE_WOLFSBERG_WASSER_ADMIN");

        // For k5 the deciding setting is the water module, not just the module, and the settings
        // object built here is kept in jk5Settings.
        boolean hasK5Module = projectModules.size() > 0 &&
                projectModules.containsKey("k5") &&
                (jk5Settings = new JK5Settings(JWorkspace.getInstance().getJUser().getCurrentProjectName(), CurrentUser.getInstance().getEmail())).hasWaterModule();

        // The four k5 layers come from sub-objects of the k5 module's first element and follow the
        // same add-or-remove rule as the other module layers.
        if (hasK5Module && k5CheckLayer == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject k5Object = JSONHelper.getJSONObjectFromString(element.getLayer());
            k5CheckLayer = JSONHelper.getJSONObject(k5Object, "zaehler_check");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(k5CheckLayer));

        } else if (!hasK5Module && k5CheckLayer != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_WOLFSBERG_ZAEHLERCHECK");
        }

        if (hasK5Module && k5TauschLayer == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject k5Object = JSONHelper.getJSONObjectFromString(element.getLayer());
            k5TauschLayer = JSONHelper.getJSONObject(k5Object, "zaehler_tausch");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(k5TauschLayer));

        } else if (!hasK5Module && k5TauschLayer != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
        }

        if (hasK5Module && k5AblesungLayer == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject k5Object = JSONHelper.getJSONObjectFromString(element.getLayer());
            k5AblesungLayer = JSONHelper.getJSONObject(k5Object, "zaehler_ablesung");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(k5AblesungLayer));

        } else if (!hasK5Module && k5AblesungLayer != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_WOLFSBERG_ZAEHLERABLESUNG");
        }

        if (hasK5Module && wasserAdminLayer == null) {
            JModuleElement moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5");
            JModuleElement element = moduleElement.getElementList().get(0);
            JSONObject moduleObject = JSONHelper.getJSONObjectFromString(element.getLayer());
            wasserAdminLayer = JSONHelper.getJSONObject(moduleObject, "wasser_admin");
            JWorkspace.getInstance().addModuleLayer(new JMapLayer(wasserAdminLayer));

        } else if (!hasK5Module && wasserAdminLayer != null) {
            JWorkspace.getInstance().removeModuleLayer("MODULE_WOLFSBERG_WASSER_ADMIN");
        }
    }

    /**
     * Adds the k5, address and cadastre entries when the project has them, and decides whether the
     * meter sync service runs. With a null menuModelMap, as from prepareEditMenu, no entries are
     * added and startSync stays false, so the sync service is removed.
     */
    private void addModules(List<MenuModel> menuModelList, HashMap<MenuModel, List<MenuModel>> menuModelMap, boolean isSubMenu) {
        HashMap<String, JModuleElement> projectModules = JWorkspace.getInstance().getJUser().getCurrentProject().getModules();
        // Returns with the sync service untouched when the project has no modules at all.
        if (projectModules.size() == 0) {
            return;
        }
        boolean startSync = false;

        boolean hasAutoMenu = projectModules.containsKey("adr_aut") || projectModules.containsKey("dkm_aut");

        // The k5 entry counts toward the automatic menu only for the full menu, not for the edit
        // menu.
        hasAutoMenu = hasAutoMenu || (projectModules.containsKey("k5") && !isSubMenu && new JK5Settings(JWorkspace.getInstance().getJUser().getCurrentProjectName(), CurrentUser.getInstance().getEmail()).hasModule());

        if (hasAutoMenu && menuModelMap != null) {
            // An empty MenuModel is added as a separator, and only when entries already come
            // before it.
            if (menuModelList.size() > 0) {
                menuModelList.add(new MenuModel());
            }

            if (projectModules.containsKey("k5")) {
                JK5Settings k5Settings = new JK5Settings(JWorkspace.getInstance().getJUser().getCurrentProjectName(), CurrentUser.getInstance().getEmail());
                if (k5Settings.hasModule()) {
                    MenuModel menuModel = new MenuModel(1, "K5", true, true);
                    menuModelList.add(menuModel);

                    List<MenuModel> subMenuModelList = new ArrayList<>();

                    subMenuModelList.add(new MenuModel(130, getString(R.string.m_kfuenf_toolbox), false, false));
                    if (k5Settings.hasWaterModule()) {
                        subMenuModelList.add(new MenuModel(132, "Zähler Tausch", false, false));
                        subMenuModelList.add(new MenuModel(133, "Zähler Überprüfung", false, false));
                        subMenuModelList.add(new MenuModel(136, "Zähler Ablesen", false, false));
                        subMenuModelList.add(new MenuModel(135, "Einstellungen", false, false));
                        // Building the water submenu is what turns on hasWaterModule and the data
                        // sync.
                        hasWaterModule = true;
                        startSync = true;
                    }
                    menuModelMap.put(menuModel, subMenuModelList);
                }
            }

            if (projectModules.containsKey("adr_aut")) {
                menuModelList.add(new MenuModel(127, getString(R.string.m_adr_aut), false, false));
            }
            if (projectModules.containsKey("dkm_aut")) {
                menuModelList.add(new MenuModel(128, getString(R.string.m_dkm_aut), false, false));
            }
        }

        if (startSync) {
            WZTWorker.startDataSync();
        } else {
            WZTWorker.removeSyncService();
        }
    }

    /**
     * Adds the common tools after a separator. Distance measuring is left out in edit mode.
     */
    private void addBookmarkSearch(List<MenuModel> menuModelList, boolean isEditMode) {
        if (menuModelList.size() > 0) {
            menuModelList.add(new MenuModel());
        }
        menuModelList.add(new MenuModel(124, getString(R.string.m_bookmarks), false, false));
        menuModelList.add(new MenuModel(125, getString(R.string.m_search), false, false));
        menuModelList.add(new MenuModel(126, getString(R.string.m_screenshot), false, false));
        if (!isEditMode) {
            menuModelList.add(new MenuModel(129, getString(R.string.m_measure_distance), false, false));
        }
        menuModelList.add(new MenuModel(131, getString(R.string.m_reload_map), false, false));
    }

    /**
     * Superusers get the state admin and user test entries; test users get only the user test
     * entry.
     */
    private void addAdminSettings(List<MenuModel> menuModelList) {
        if (JWorkspace.getInstance().isSuperUser()) {
            if (menuModelList.size() > 0) {
                menuModelList.add(new MenuModel());
            }
            menuModelList.add(new MenuModel(200, getString(R.string.m_admin_states), false, false));
            menuModelList.add(new MenuModel(201, getString(R.string.m_user_test), false, false));
        } else if (CurrentUser.getInstance().isUserTest()) {
            if (menuModelList.size() > 0) {
                menuModelList.add(new MenuModel());
            }
            menuModelList.add(new MenuModel(201, getString(R.string.m_user_test), false, false));
        }
    }

    /**
     * The app settings entry gets an "Update" badge while an update is known and the update worker
     * has not started.
     */
    private void addStandardSettings(List<MenuModel> menuModelList, HashMap<MenuModel, List<MenuModel>> menuModelMap) {
        MenuModel projectModel = new MenuModel(6, getString(R.string.m_project), true, true);
        menuModelList.add(projectModel);
        List<MenuModel> projectSubModelList = new ArrayList<>();
        projectSubModelList.add(new MenuModel(1, getString(R.string.m_layers), false, false));
        projectSubModelList.add(new MenuModel(2, getString(R.string.m_base_layers), false, false));
        projectSubModelList.add(new MenuModel(25, getString(R.string.m_transactions), false, false));
        projectSubModelList.add(new MenuModel(4, getString(R.string.m_data_sources), false, false));
        projectSubModelList.add(new MenuModel(5, getString(R.string.m_settings), false, false));
        menuModelMap.put(projectModel, projectSubModelList);

        MenuModel standardModel = new MenuModel(6, getString(R.string.m_global), true, true);
        menuModelList.add(standardModel);
        List<MenuModel> standardSubModelList = new ArrayList<>();
        standardSubModelList.add(new MenuModel(7, getString(R.string.m_authentication), false, false));
        if (isHasUpdate() && !UpdateWorker.started.get()) {
            standardSubModelList.add(new MenuModel(8, getString(R.string.m_app_settings), false, false, true, "Update"));
        } else {
            standardSubModelList.add(new MenuModel(8, getString(R.string.m_app_settings), false, false));
        }
        standardSubModelList.add(new MenuModel(9, getString(R.string.m_sign_out), false, false));
        menuModelMap.put(standardModel, standardSubModelList);
    }

    /**
     * Menu shown when no job is open. The job and task groups appear only when job2map is in use,
     * and are followed by a separator.
     */
    private void createStandardMenu() {
        List<MenuModel> menuModelList = new ArrayList<>();
        HashMap<MenuModel, List<MenuModel>> menuModelMap = new HashMap<>();

        if (JWorkspace.getInstance().useJob2Map()) {
            MenuModel jobModel = new MenuModel(1, getString(R.string.m_jobs), true, true);
            menuModelList.add(jobModel);
            List<MenuModel> jobSubModelList = new ArrayList<>();
            jobSubModelList.add(new MenuModel(12, getString(R.string.m_job_list), false, false));
            jobSubModelList.add(new MenuModel(13, getString(R.string.m_create_job), false, false));
            menuModelMap.put(jobModel, jobSubModelList);

            MenuModel taskModel = new MenuModel(4, getString(R.string.m_tasks), true, true);
            menuModelList.add(taskModel);
            List<MenuModel> taskSubModelList = new ArrayList<>();
            taskSubModelList.add(new MenuModel(16, getString(R.string.m_task_list), false, false));
            menuModelMap.put(taskModel, taskSubModelList);

            menuModelList.add(new MenuModel());
        }

        MenuModel imageModel = new MenuModel(6, getString(R.string.m_images), true, true);
        menuModelList.add(imageModel);
        List<MenuModel> imageSubModelList = new ArrayList<>();
        imageSubModelList.add(new MenuModel(18, getString(R.string.m_image_list), false, false));
        imageSubModelList.add(new MenuModel(19, getString(R.string.m_take_picture), false, false));
        menuModelMap.put(imageModel, imageSubModelList);

        MenuModel videoModel = new MenuModel(6, getString(R.string.m_videos), true, true);
        menuModelList.add(videoModel);
        List<MenuModel> videoSubModelList = new ArrayList<>();
        videoSubModelList.add(new MenuModel(20, getString(R.string.m_video_list), false, false));
        videoSubModelList.add(new MenuModel(21, getString(R.string.m_capture_video), false, false));
        menuModelMap.put(videoModel, videoSubModelList);

        MenuModel pointModel = new MenuModel(6, getString(R.string.m_points), true, true);
        menuModelList.add(pointModel);
        List<MenuModel> pointSubModelList = new ArrayList<>();
        pointSubModelList.add(new MenuModel(22, getString(R.string.m_point_list), false, false, false, "135"));
        pointSubModelList.add(new MenuModel(23, getString(R.string.m_create_point), false, false));
        menuModelMap.put(pointModel, pointSubModelList);

        menuModelList.add(new MenuModel());
        addStandardSettings(menuModelList, menuModelMap);
        addModules(menuModelList, menuModelMap, false);
        addBookmarkSearch(menuModelList, false);
        addAdminSettings(menuModelList);

        menu = new JMenu(menuModelList, menuModelMap);
    }

    /**
     * Needs both the job and the task of openJobTask to be set; the list badges show the task's
     * image, video and point counts.
     */
    private void createTaskMenu() {
        List<MenuModel> menuModelList = new ArrayList<>();
        HashMap<MenuModel, List<MenuModel>> menuModelMap = new HashMap<>();

        MenuModel selectedJobModel = new MenuModel(1, getString(R.string.m_job), getOpenJobTask().first.getName());
        menuModelList.add(selectedJobModel);
        List<MenuModel> jobSubModelList = new ArrayList<>();
        jobSubModelList.add(new MenuModel(10, getString(R.string.m_job_info), false, false));
        jobSubModelList.add(new MenuModel(11, getString(R.string.m_deactivate_job), false, false));
        menuModelMap.put(selectedJobModel, jobSubModelList);

        MenuModel selectedTaskModel = new MenuModel(1, getString(R.string.Task), getOpenJobTask().second.getName());
        menuModelList.add(selectedTaskModel);
        List<MenuModel> taskSubModelList = new ArrayList<>();
        taskSubModelList.add(new MenuModel(14, getString(R.string.m_task_info), false, false));
        taskSubModelList.add(new MenuModel(15, getString(R.string.m_deactivate_task), false, false));
        menuModelMap.put(selectedTaskModel, taskSubModelList);

        menuModelList.add(new MenuModel());

        MenuModel imageModel = new MenuModel(6, getString(R.string.m_images), true, true);
        menuModelList.add(imageModel);
        List<MenuModel> imageSubModelList = new ArrayList<>();
        imageSubModelList.add(new MenuModel(18, getString(R.string.m_image_list), false, false, true, String.valueOf(openJobTask.second.getNumberOfImages())));
        imageSubModelList.add(new MenuModel(19, getString(R.string.m_take_picture), false, false));
        menuModelMap.put(imageModel, imageSubModelList);

        MenuModel videoModel = new MenuModel(6, getString(R.string.m_videos), true, true);
        menuModelList.add(videoModel);
        List<MenuModel> videoSubModelList = new ArrayList<>();
        videoSubModelList.add(new MenuModel(20, getString(R.string.m_video_list), false, false, true, String.valueOf(openJobTask.second.getNumberOfVideos())));
        videoSubModelList.add(new MenuModel(21, getString(R.string.m_capture_video), false, false));
        menuModelMap.put(videoModel, videoSubModelList);

        MenuModel pointModel = new MenuModel(6, getString(R.string.m_points), true, true);
        menuModelList.add(pointModel);
        List<MenuModel> pointSubModelList = new ArrayList<>();
        pointSubModelList.add(new MenuModel(22, getString(R.string.m_point_list), false, false, true, String.valueOf(openJobTask.second.getNumberOfPoints())));
        pointSubModelList.add(new MenuModel(23, getString(R.string.m_create_point), false, false));
        menuModelMap.put(pointModel, pointSubModelList);

        menuModelList.add(new MenuModel());
        addStandardSettings(menuModelList, menuModelMap);
        addModules(menuModelList, menuModelMap, false);
        addBookmarkSearch(menuModelList, false);
        addAdminSettings(menuModelList);

        menu = new JMenu(menuModelList, menuModelMap);
    }

    /**
     * Needs an open job; the badges show the job's task, image, video and point counts.
     */
    private void createJobMenu() {
        List<MenuModel> menuModelList = new ArrayList<>();
        HashMap<MenuModel, List<MenuModel>> menuModelMap = new HashMap<>();

        MenuModel selectedJobModel = new MenuModel(1, getString(R.string.m_job), getOpenJobTask().first.getName());
        menuModelList.add(selectedJobModel);
        List<MenuModel> jobSubModelList = new ArrayList<>();
        jobSubModelList.add(new MenuModel(10, getString(R.string.m_job_info), false, false));
        jobSubModelList.add(new MenuModel(11, getString(R.string.m_deactivate_job), false, false));
        menuModelMap.put(selectedJobModel, jobSubModelList);

        MenuModel taskModel = new MenuModel(4, getString(R.string.m_tasks), true, true);
        menuModelList.add(taskModel);
        List<MenuModel> taskSubModelList = new ArrayList<>();
        taskSubModelList.add(new MenuModel(16, getString(R.string.m_task_list), false, false, true, String.valueOf(openJobTask.first.getNumberOfTasks())));
        taskSubModelList.add(new MenuModel(17, getString(R.string.m_create_task), false, false));
        menuModelMap.put(taskModel, taskSubModelList);

        menuModelList.add(new MenuModel());

        MenuModel imageModel = new MenuModel(6, getString(R.string.m_images), true, true);
        menuModelList.add(imageModel);
        List<MenuModel> imageSubModelList = new ArrayList<>();
        imageSubModelList.add(new MenuModel(18, getString(R.string.m_image_list), false, false, true, String.valueOf(openJobTask.first.getNumberOfImages())));
        imageSubModelList.add(new MenuModel(19, getString(R.string.m_take_picture), false, false));
        menuModelMap.put(imageModel, imageSubModelList);

        MenuModel videoModel = new MenuModel(6, getString(R.string.m_videos), true, true);
        menuModelList.add(videoModel);
        List<MenuModel> videoSubModelList = new ArrayList<>();
        videoSubModelList.add(new MenuModel(20, getString(R.string.m_video_list), false, false, true, String.valueOf(openJobTask.first.getNumberOfVideos())));
        videoSubModelList.add(new MenuModel(21, getString(R.string.m_capture_video), false, false));
        menuModelMap.put(videoModel, videoSubModelList);

        MenuModel pointModel = new MenuModel(6, getString(R.string.m_points), true, true);
        menuModelList.add(pointModel);
        List<MenuModel> pointSubModelList = new ArrayList<>();
        pointSubModelList.add(new MenuModel(22, getString(R.string.m_point_list), false, false, true, String.valueOf(openJobTask.first.getNumberOfPoints())));
        pointSubModelList.add(new MenuModel(23, getString(R.string.m_create_point), false, false));
        menuModelMap.put(pointModel, pointSubModelList);

        menuModelList.add(new MenuModel());
        addStandardSettings(menuModelList, menuModelMap);
        addModules(menuModelList, menuModelMap, false);
        addBookmarkSearch(menuModelList, false);
        addAdminSettings(menuModelList);

        menu = new JMenu(menuModelList, menuModelMap);
    }

    /**
     * Picks the menu from the workspace status; every status other than an open job or task gets
     * the standard menu.
     */
    public void createMenu() {
        JWorkspace.JobTaskStatus jobTaskStatus = JWorkspace.getInstance().getJobTaskStatus();
        switch (jobTaskStatus) {
            case OPEN_JOB:
                createJobMenu();
                break;
            case OPEN_TASK:
                createTaskMenu();
                break;
            default:
                createStandardMenu();
                break;
        }
    }

    /**
     * Keeps the current menu for dismissEditMenu and shows a reduced one. Passing null to
     * addModules also stops the meter sync while editing.
     */
    public void prepareEditMenu() {
        lastActiveMenu = menu;
        ArrayList<MenuModel> menuModelList = new ArrayList<>();
        addModules(menuModelList, null, true);
        addBookmarkSearch(menuModelList, true);
        menu = new JMenu(menuModelList, new HashMap<>());
    }

    /**
     * Restores the saved menu and restarts the meter sync that prepareEditMenu stopped, if the
     * water module is active.
     */
    public void dismissEditMenu() {
        menu = lastActiveMenu;
        if (hasWaterModule) {
            WZTWorker.startDataSync();
        }
    }

    /**
     * Starting fetches the listener again if it was cleared; stopping is skipped when there is
     * none.
     */
    public void startGps(boolean start) {
        if (start) {
            if (locationLiveListener == null) {
                locationLiveListener = LocationLiveListener.getInstance();
            }
            locationLiveListener.startService();
        } else {
            if (locationLiveListener != null) {
                locationLiveListener.stopService();
            }
        }
    }

    /**
     * Returns null when no location layer was created or the listener has no fix yet.
     */
    public Location getLastLocation() {
        if (locationLayer == null || !locationLiveListener.hasLocation()) {
            return null;
        }
        return locationLiveListener.getLastLocation().getLocation();
    }

    /**
     * Ignored when the workspace has no location layer.
     */
    public void setLocation(MapPos mapPos) {
        if (locationLayer != null) {
            locationLayer.setLocationMarkerPosition(mapPos);
        }
    }

    public void showHideLocationLayer(boolean visible) {
        if (locationLayer != null) {
            locationLayer.getMapLayer().setVisible(visible);
        }
    }

    public JMapLayer getLocationLayer() {
        return locationLayer;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isImageEditMode() {
        return imageEditMode;
    }

    public void setImageEditMode(boolean imageEditMode) {
        this.imageEditMode = imageEditMode;
    }

    public boolean isReopenDialog() {
        return reopenDialog;
    }

    public void setReopenDialog(boolean reopenDialog) {
        this.reopenDialog = reopenDialog;
    }

    /**
     * These getters recreate a helper layer on demand, so callers get one even before
     * loadMapLayers has run.
     */
    public EditableVectorLayer getEditLayer() {
        if (editLayer == null) {
            editLayer = new EditableVectorLayer(new LocalVectorDataSource(new EPSG3857()));
        }
        return editLayer;
    }

    public JMeasureLayer getMeasureLayer() {
        if (measureLayer == null) {
            measureLayer = new JMeasureLayer();
        }
        return measureLayer;
    }

    public JHighlightLayer getHighlightLayer() {
        if (highlightLayer == null) {
            highlightLayer = new JHighlightLayer();
        }
        return highlightLayer;
    }

    public JFlashLayer getFlashLayer() {
        if (flashLayer == null) {
            flashLayer = new JFlashLayer();
        }
        return flashLayer;
    }

    /**
     * Calls refreshFilter on each component datasource that exists. The casts rely on createLayer
     * having built these layers over J2MDatasource or the meter datasources. The meter layers are
     * refreshed only while the water module is active.
     */
    public void refreshJ2MLayers() {
        if (imageLayer != null) {
            ((J2MDatasource)((VectorLayer)imageLayer.getMapLayer()).getDataSource()).refreshFilter();
        }
        if (videoLayer != null) {
            ((J2MDatasource)((VectorLayer)videoLayer.getMapLayer()).getDataSource()).refreshFilter();
        }
        if (pointLayer != null) {
            ((J2MDatasource)((VectorLayer)pointLayer.getMapLayer()).getDataSource()).refreshFilter();
        }
        if (jobPointLayer != null) {
            ((J2MDatasource)((VectorLayer)jobPointLayer.getMapLayer()).getDataSource()).refreshFilter();
        }
        if (jobPolygonLayer != null) {
            ((J2MDatasource)((VectorLayer)jobPolygonLayer.getMapLayer()).getDataSource()).refreshFilter();
        }
        if (taskLayer != null) {
            ((J2MDatasource)((VectorLayer)taskLayer.getMapLayer()).getDataSource()).refreshFilter();
        }

        if (hasWaterModule) {
            if (wzLayer != null) {
                ((WZTDatasource)((VectorLayer)wzLayer.getMapLayer()).getDataSource()).refreshFilter();
            }
            if (wcLayer != null) {
                ((WZCDatasource)((VectorLayer)wcLayer.getMapLayer()).getDataSource()).refreshFilter();
            }
            if (waLayer != null) {
                ((WZADatasource)((VectorLayer)waLayer.getMapLayer()).getDataSource()).refreshFilter();
            }
        }
    }

    public StringVariantMap getCurrentWTZMap() {
        return currentWTZMap;
    }

    public void setCurrentWTZMap(StringVariantMap currentWTZMap) {
        this.currentWTZMap = currentWTZMap;
    }

    /**
     * True for any layer not on the excluded list, including layers that createLayer never
     * registered.
     */
    public boolean canQueryVectorLayer(Layer layer) {
        if (excludedVectorLayerList.contains(layer)) {
            return false;
        }
        return true;
    }

    /**
     * True as soon as any component filter is active. Job and task filters count only while no
     * job, or no task, is open. The k5 filters count only with the water module and loaded
     * settings.
     */
    public boolean hasJ2MFilter() {
        if (JImageSettings.getInstance().isFiltered()) {
            return true;
        }
        if (videoLayer != null && JVideoSettings.getInstance().isFiltered()) {
            return true;
        }
        if (pointLayer != null && JPointSettings.getInstance().isFiltered()) {
            return true;
        }
        if (hasWaterModule) {
            if (jk5Settings != null && jk5Settings.useFilterTausch()) {
                return true;
            }
            if (jk5Settings != null && jk5Settings.useFilterCheck()) {
                return true;
            }
            if (jk5Settings != null && jk5Settings.useFilterAblesung()) {
                return true;
            }
        }
        if (JWorkspace.getInstance().useJob2Map()) {
            if (!JWorkspace.getInstance().isJobOpen() && JJobSettings.getInstance().isFiltered()) {
                return true;
            }
            if (!JWorkspace.getInstance().isTaskOpen() && JTaskSettings.getInstance().isFiltered()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the pair to empty rather than null, matching the constructor's rule.
     */
    public void clearOpenJobTask() {
        openJobTask = new Pair<>(null, null);
        jobTaskTitle = null;
    }

    private void setUpLpcPrint() {
    }

    /**
     * Collects clicked elements for the current query. Short clicks gather elements of queryable
     * layers, double clicks gather elements of excluded layers, and long clicks only record the
     * position.
     */
    private class JVectorElementClickListener extends VectorElementEventListener {
        @Override
        public boolean onVectorElementClicked(VectorElementClickInfo info) {
            // A long click publishes its position and returns true, marking the event as handled.
            if (info.getClickType() == ClickType.CLICK_TYPE_LONG) {
                vectorElementClicked = false;
                lastClickedMapPos.postValue(info.getClickPos());
                return true;
            } else {
                vectorElementClicked = true;
                // The first callback of a new click clears the old results; later callbacks append
                // until resetVectorQuery clears queryInProcess.
                if (!queryInProcess) {
                    clickInfoList.clear();
                    queryInProcess = true;
                }
            }

            // Text elements are skipped, but they still set vectorElementClicked.
            if (info.getVectorElement() instanceof Text) {
                return false;
            }

            // a double click collects elements of the excluded layers, a single click those of the queryable ones
            if (info.getClickType() == ClickType.CLICK_TYPE_DOUBLE) {
                if (!canQueryVectorLayer(info.getLayer())) {
                    clickInfoList.add(info);
                }
            } else if (info.getClickType() == ClickType.CLICK_TYPE_DUAL) {
                return false;
            } else {
                if (canQueryVectorLayer(info.getLayer())) {
                    clickInfoList.add(info);
                }
            }
            // Returning false leaves the click unhandled, so elements on other layers under the
            // same point are also reported and collected.
            return false;
        }
    }
}
