/*
 * Lists, downloads, renames, shares and deletes stylesets on a server for one map layer, each on
 * its own background thread with the result posted to a LiveData. init sets the layer and must
 * come first. loadData reads the current user, fills the project picklist and then lists the
 * current project's stylesets; the other network calls rely on the user it stores. fetchStyleset
 * is the core path: it downloads a styleset, chooses its uuid, keeps only styles whose filters the
 * layer's data source accepts, and installs the result on the layer.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class StylesetImportModel extends JViewModel {
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    /**
     * loadingFinished signals that the project picklist is ready. This one carries the raw listing
     * result and starts as null.
     */
    public MutableLiveData<JResult> loadListFinished = new MutableLiveData<>(null);
    public MutableLiveData<JResult> downloadFinished = new MutableLiveData<>();
    /**
     * Shared by renameStyleset and share, so an observer cannot tell which of the two produced a
     * result.
     */
    public MutableLiveData<JResult> sharingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> deleteFinished = new MutableLiveData<>();
    private JMapLayer jMapLayer;
    private JUser jUser;
    private List<JSpinnerItem<JProject>> projectList;

    /**
     * Must be called before loadData, because the listing and download paths read the layer's
     * geometry type, layer type and data source.
     */
    public void init(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                jUser = JWorkspace.getInstance().getJUser();
                projectList = new ArrayList<>();
                for(JProject jProject : jUser.getProjectList()) {
                    projectList.add(new JSpinnerItem<>(jProject.getName(), jProject));
                }
                // The picklist is posted before the listing starts, so loadListFinished arrives
                // after loadingFinished.
                loadingFinished.postValue(true);
                loadStylesets(jUser.getCurrentProjectName());
            }
        }));
    }

    /**
     * Can be called again with another project name to list that project's stylesets. It uses the
     * user stored by loadData, so loadData must have run first.
     */
    public void loadStylesets(String project) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The layer's geometry type and layer type are passed along with the credentials
                // and project. The resulting JResult is posted unchanged, error or not.
                loadListFinished.postValue(JNetworkHelper.getStylesetList(jUser.getEmail(), jUser.getPassword(), project, jMapLayer.getGeometryType(), jMapLayer.getLayerType()));
            }
        }));
    }

    public void fetchStyleset(JStylesetContainer stylesetContainer, String project) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The download is keyed by the s_uuid of the container's online listing object. A
                // failed download is posted as is and nothing else changes.
                JResult jResult = JNetworkHelper.downloadStyleset(JSONHelper.getString(stylesetContainer.getOnlineObject(), "s_uuid"), project);
                if(jResult.isError()) {
                    downloadFinished.postValue(jResult);
                } else {
                    JSONObject onlineStylesetObject = JSONHelper.getJSONObjectFromString(jResult.getResultString());
                    JSONObject jMapLayerStylesetObject = jMapLayer.getStyleset();
                    String onlineStylesetUuid = JSONHelper.getString(onlineStylesetObject, "vs_styleset_uuid");
                    // a styleset from another project or with another uuid than the layer's gets a new uuid
                    if(project.equals(jUser.getCurrentProjectName())==false) {
                        onlineStylesetUuid = UUID.randomUUID().toString();
                    } else {
                        String currentStylesetUuid = JSONHelper.getString(jMapLayerStylesetObject, "vs_styleset_uuid");
                        if(currentStylesetUuid.equals(onlineStylesetUuid)==false) {
                            onlineStylesetUuid = UUID.randomUUID().toString();
                        }
                    }

                    String layerType = jMapLayer.getLayerType();
                    boolean isModuleLayer = jMapLayer.isModuleLayer();
                    boolean isJ2MLayer = jMapLayer.isJ2MLayer();
                    String moduleNameFromLayerUuid = jMapLayer.getUuid();

                    JSONHelper.setString(onlineStylesetObject, "vs_styleset_uuid", onlineStylesetUuid);
                    JSONArray validStyleArray = new JSONArray();

                    JSONArray onlineStyleArray = JSONHelper.getJSONArray(onlineStylesetObject, "styles");
                    ExternalDbHelper externalDbHelper = null;
                    // An external database helper is opened only for non-module DB layers. Its
                    // file is named by the layer's url inside the external database directory.
                    if(layerType.equals("DB")&&(isModuleLayer==false)) {
                        File dbFile = new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl());
                        externalDbHelper = ExternalDbHelper.getInstance(dbFile.getAbsolutePath());
                    }
                    JStyle jElseStyle = null;
                    // Each style falls into one of three cases. A style with an empty filter is
                    // kept unchecked, even if it is an else style. A non-empty else style is held
                    // back. Any other style is kept only if the layer's data source accepts its
                    // filter.
                    for(int i=0; i<onlineStyleArray.length(); i++) {
                        JSONObject currentStyleObject = JSONHelper.getObjectFromArray(onlineStyleArray, i);
                        JStyle jStyle = new JStyle(currentStyleObject);
                        if(jStyle.getFilter().isEmpty()) {
                            validStyleArray.put(currentStyleObject);
                        } else {
                            if(jStyle.isElseStyle()) {
                                // Only the last filtered else style survives the loop. It is
                                // checked after the others, so it ends up at the end of the array.
                                jElseStyle = jStyle;
                            } else {
                                // Among module layers, only one module uuid has a validator;
                                // filtered styles of other module layers are dropped.
                                if(isModuleLayer) {
                                    if(moduleNameFromLayerUuid.equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                                        JResult queryResult = WZaehlerDbHelper.getInstance().validateFilterQuery(jMapLayer, jStyle.getFilter());
                                        if(queryResult.isError()==false) {
                                            validStyleArray.put(currentStyleObject);
                                        }
                                    }
                                } else {
                                    // A J2M layer is checked through J2MDbHelper even if its type
                                    // is DB. Other layers are checked against the external
                                    // database or the WFS service, and filtered styles of any
                                    // other layer type are dropped.
                                    if(isJ2MLayer) {
                                        JResult queryResult = J2MDbHelper.getInstance().validateFilterQuery(jMapLayer, jStyle.getFilter());
                                        if(queryResult.isError()==false) {
                                            validStyleArray.put(currentStyleObject);
                                        }
                                    } else if(layerType.equals("DB")) {
                                        JResult queryResult = externalDbHelper.validateFilterQuery(jMapLayer, jStyle.getFilter());
                                        if(queryResult.isError()==false) {
                                            validStyleArray.put(currentStyleObject);
                                        }
                                    } else if(layerType.equals("WFS")) {
                                        JResult queryResult = JWfsParser.testQuery(jMapLayer, jStyle.getFilter());
                                        if(queryResult.isError()==false) {
                                            validStyleArray.put(currentStyleObject);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Repeats the same data-source check for the held-back else style. A rejected
                    // else style is dropped, and the other kept styles remain.
                    if(jElseStyle!=null) {
                        if(isModuleLayer) {
                            if(moduleNameFromLayerUuid.equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
                                JResult queryResult = WZaehlerDbHelper.getInstance().validateFilterQuery(jMapLayer, jElseStyle.getFilter());
                                if(queryResult.isError()==false) {
                                    validStyleArray.put(jElseStyle.getObject());
                                }
                            }
                        } else {
                            if(isJ2MLayer) {
                                JResult queryResult = J2MDbHelper.getInstance().validateFilterQuery(jMapLayer, jElseStyle.getFilter());
                                if(queryResult.isError()==false) {
                                    validStyleArray.put(jElseStyle.getObject());
                                }
                            } else if(layerType.equals("DB")) {
                                JResult queryResult = externalDbHelper.validateFilterQuery(jMapLayer, jElseStyle.getFilter());
                                if(queryResult.isError()==false) {
                                    validStyleArray.put(jElseStyle.getObject());
                                }
                            } else if(layerType.equals("WFS")) {
                                JResult queryResult = JWfsParser.testQuery(jMapLayer, jElseStyle.getFilter());
                                if(queryResult.isError()==false) {
                                    validStyleArray.put(jElseStyle.getObject());
                                }
                            }
                        }

                    }
                    // An empty result is posted as error code -1 and leaves the layer's styleset
                    // untouched. Otherwise the filtered array replaces the downloaded styles, and
                    // the object, carrying the chosen uuid, becomes the layer's styleset.
                    if(validStyleArray.length()==0) {
                        downloadFinished.postValue(JResult.getError(-1));
                    } else {
                        JSONHelper.setJSONArray(onlineStylesetObject, "styles", validStyleArray);
                        jMapLayer.setStyleset(onlineStylesetObject);
                        downloadFinished.postValue(JResult.getSuccessObject(null));
                    }
                }
            }
        }));
    }

    /**
     * The server rename runs first. Only on success are the new name and description copied into
     * the container's online object, so the local copy matches without a new listing.
     */
    public void renameStyleset(JStylesetContainer stylesetContainer, String stylesetUuid, String project, String newStylesetName, String newDescription) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                JResult jResult = JNetworkHelper.renameStyleset(stylesetUuid, project, newStylesetName, newDescription);
                if(jResult.isError()==false) {
                    JSONHelper.setString(stylesetContainer.getOnlineObject(), "s_name", newStylesetName);
                    JSONHelper.setString(stylesetContainer.getOnlineObject(), "s_description", newDescription);
                }
                // Posted whether the rename succeeded or not.
                sharingFinished.postValue(jResult);
            }
        }));
    }

    public void share(JStylesetContainer stylesetContainer) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The sharing result is posted unchanged to the same LiveData used for renames.
                sharingFinished.postValue(JNetworkHelper.shareStyleset(stylesetContainer));
            }
        }));
    }

    public void deleteStyleset(String stylesetUuid, String projectName) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The delete result is posted unchanged; no local object is updated here.
                deleteFinished.postValue(JNetworkHelper.deleteStyleset(stylesetUuid, projectName));
            }
        }));
    }

    public List<JSpinnerItem<JProject>> getProjectList() {
        return projectList;
    }

    public String getGeometryType() {
        return jMapLayer.getGeometryType();
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }
}
