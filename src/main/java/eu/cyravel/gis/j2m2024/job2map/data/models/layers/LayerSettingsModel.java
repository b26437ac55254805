package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a working copy of a map layer for the settings screen. Edits go to the copy and reach the
 * original layer only through save. Each load method fills only the fields its layer type uses, so
 * the getters for the other fields return null.
 */
public class LayerSettingsModel extends JViewModel {

    //reference to the original JMapLayer
    private final JMapLayer originalMapLayer;

    //JMapLayer copy given back to the ui - use this one to modify....
    private JMapLayer jMapLayer;

    //the jStyle of the jLayer - this one is actually shown!
    private JStyle jStyle;

    //for StyleSet
    private JSONObject stylesetObject;

    //for Wms and Mapsforge Layers
    private List<JSpinnerItem<String>> styleList;

    //for Vector, Wms and WmsT Layers
    private List<JSpinnerItem<String>> authPicklist;

    //for Vector and Wms Layers
    private List<JSpinnerItem<JQuery>> layerFilterList;

    //for Vector and Wms Vector Layers
    private String displayString;

    //for Vector and Wms Vector Layers
    private List<JSpinnerItem<JField>> imageFieldList;

    //value true if settings are loaded and ui can be initialized
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);

    //value to verify if styleset exists in the library
    public MutableLiveData<JResult> stylesetExisting = new MutableLiveData<>();

    //value to determine if uploading of styleset finished and in case of error
    public MutableLiveData<JResult> stylesetUploadFinished = new MutableLiveData<>();

    /**
     * ViewModel with access to the original JMapLayer - this one must be affected!
     * @param jMapLayer the original layer
     */
    public LayerSettingsModel(JMapLayer jMapLayer) {
        this.originalMapLayer = jMapLayer;
    }

    /**
     * Create new copy of JMapLayer for the ui to used. when finished,
     * loadingFinished has true assigned.
     */
    public void loadLocationLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Builds jMapLayer from the cloned JSON, so the UI edits this instance and
                // originalMapLayer stays as it was until save. If the user leaves without saving,
                // this copy is simply dropped.
                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                initElseStyle();
                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }


    /**
     * Create new copy of JMapLayer for the ui to used. when finished,
     * loadingFinished has true assigned.
     */
    public void loadJ2MLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                // J2M layers show the first style of the set, without looking for a vs_elsestyle
                // entry. getjStyle(true) can switch to the else style later.
                stylesetObject = jMapLayer.getStyleset();
                JSONArray jsonArray = JSONHelper.getJSONArray(stylesetObject, "styles");
                jStyle = new JStyle(JSONHelper.getObjectFromArray(jsonArray, 0));
                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }


    /**
     * Create new copy of JMapLayer for the ui to used. when finished,
     * loadingFinished has true assigned.
     */
    public void loadVectorLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                authPicklist = JAuthManager.getInstance().getAuthPicklist();
                layerFilterList = jMapLayer.getLayerFilter().getFilterList();

                // The styleset, display string and image fields apply only when a geometry column
                // is set. Without one, jStyle, stylesetObject, displayString and imageFieldList
                // stay null.
                if (!jMapLayer.getGeometryColumn().isEmpty()) {
                    displayString = jMapLayer.getDisplayString();
                    createImageFieldList();

                    initElseStyle();
                }

                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }


    /**
     * Selects the style flagged vs_elsestyle, or the first style when no style is flagged. It
     * re-reads the layer's current styleset on every call and replaces jStyle, so a JStyle held
     * from earlier no longer matches what is shown.
     */
    private void initElseStyle() {

        stylesetObject = jMapLayer.getStyleset();
        JSONArray jsonArray = JSONHelper.getJSONArray(stylesetObject, "styles");

        jStyle = new JStyle(JSONHelper.getObjectFromArray(jsonArray, 0));

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = JSONHelper.getObjectFromArray(jsonArray, i);
            boolean isElseStyle = JSONHelper.getBoolean(jsonObject, "vs_elsestyle", false);

            if (isElseStyle) {
                jStyle = new JStyle(jsonObject);
                break;
            }
        }
    }

    /**
     * With false, this returns the style as last set. With true, it first re-reads the else style
     * from jMapLayer. Requires that a load method has finished.
     */
    public JStyle getjStyle(boolean elseStyle) {

        if (elseStyle) {
            initElseStyle();
        }

        return jStyle;
    }

    public String getStylesetName() {
        return JSONHelper.getString(stylesetObject, "vs_styleset_name");
    }


    /**
     * Create new copy of JMapLayer for the ui to be used. when finished,
     * loadingFinished has true assigned.
     */
    public void loadWmsLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                styleList = jMapLayer.getWmsStyleList();
                authPicklist = JAuthManager.getInstance().getAuthPicklist();
                layerFilterList = jMapLayer.getLayerFilter().getFilterList();


                // Base layers and non-vector WMS layers get no display string and no image field
                // list.
                if (!jMapLayer.isBaseLayer() && jMapLayer.isVector()) {
                    displayString = jMapLayer.getDisplayString();
                    createImageFieldList();
                }

                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }

    /**
     * Create new copy of JMapLayer for the ui to be used. When finished,
     * loadingFinished has true assigned.
     */
    public void loadWmtsLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                authPicklist = JAuthManager.getInstance().getAuthPicklist();

                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }



    /**
     * Create new copy of JMapLayer for the ui to be used. When finished,
     * loadingFinished has true assigned.
     */
    public void loadMfLayerSettings() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                jMapLayer = new JMapLayer(JSONHelper.getJSONObjectClone(originalMapLayer.getObject()));
                // The two resource arrays are paired by index. names needs at least as many
                // entries as files, or names.get(i) throws.
                List<String> files = Arrays.asList(JApplication.instance.getResources().getStringArray(R.array.maforge_styles_files));
                List<String> names = Arrays.asList(JApplication.instance.getResources().getStringArray(R.array.maforge_styles));

                styleList = new ArrayList<>();

                for (int i = 0; i < files.size(); i++)
                    styleList.add(new JSpinnerItem<>(names.get(i), files.get(i)));

                loadingFinished.postValue(true);
            }
        });

        startThread(thread);
    }

    public JMapLayer getMapLayer() {
        return jMapLayer;
    }

    public List<JSpinnerItem<String>> getWmsStyleList() {
        return styleList;
    }

    public List<JSpinnerItem<String>> getAuthPicklist() {
        return authPicklist;
    }

    public List<JSpinnerItem<JQuery>> getLayerFilterList() {
        return layerFilterList;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Rebuilds the list from getFreshFieldList on each call, so fields changed after loading are
     * picked up. Only fields with data type 1 are listed.
     */
    private void createImageFieldList() {

        imageFieldList = new ArrayList<>();

        for (JField jField : jMapLayer.getFreshFieldList()) {
            //data type 1 marks image fields
            if (jField.getDataType() == 1)
                imageFieldList.add(new JSpinnerItem<>(jField.getFieldAlias(), jField));
        }
    }

    public List<JSpinnerItem<JField>> getImageFieldList() {
        return imageFieldList;
    }

    /**
     * posts whether the styleset which is assigned to the layer settings is already existing in the stylesets library
     * @param stylesetContainer container holding the styleset to check
     */
    public void checkStylesetExistsInLibrary(JStylesetContainer stylesetContainer) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stylesetExisting.postValue(JNetworkHelper.isStylesetExisting(stylesetContainer));
            }
        });

        startThread(thread);
    }


    /**
     * Uses jMapLayer, so call this only after loadingFinished has turned true.
     */
    public void refreshFieldList() {
        createImageFieldList();
    }


    public void save(LayerListModel layerModel) {

        // Hands the copy's object to the original layer, so all edits take effect there at once.
        // updateRelations then runs on the layer list. Requires a finished load; before that,
        // jMapLayer is null.
        originalMapLayer.setObject(jMapLayer.getObject());
        layerModel.updateRelations();
    }

    //SAVE STYLESET ================================================================================

    /**
     * start thread which creates the JSON for stylesets, adds some attributes
     * for internal usage on the server and uploads it.
     *
     * @param stylesetContainer container holding the styleset and its new metadata
     */
    public void uploadStyleset(JStylesetContainer stylesetContainer) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // This local variable shadows the field: the container's styleset is uploaded,
                    // not the one this model loaded.
                    JSONObject stylesetObject = stylesetContainer.getStylesetObject();

                    JSONObject stylesetPost = new JSONObject();

                    //additional attributes needed or helpful for stylesets on the server
                    JSONHelper.setString(stylesetPost, "s_uuid", stylesetContainer.getNewUuid());
                    JSONHelper.setString(stylesetPost, "s_layer_name", stylesetContainer.getjMapLayer().getLayerName());
                    JSONHelper.setString(stylesetPost, "s_name", stylesetContainer.getNewName());
                    JSONHelper.setString(stylesetPost, "s_description", stylesetContainer.getNewDescription());
                    JSONHelper.setString(stylesetPost, "s_layer_url", stylesetContainer.getjMapLayer().getUrl());
                    JSONHelper.setString(stylesetPost, "s_layer_type", stylesetContainer.getjMapLayer().getLayerType());

                    JSONHelper.setString(stylesetPost, "s_type", "styleset");
                    JSONHelper.setString(stylesetPost, "s_geom_type", stylesetContainer.getjMapLayer().getGeometryType());
                    // Both the else style and the full styleset are sent as indented strings
                    // inside the post object, not as nested JSON.
                    JSONHelper.setString(stylesetPost, "s_else_style", getElseStyle(stylesetObject).toString(3));
                    JSONHelper.setString(stylesetPost, "s_json", stylesetObject.toString(3));
                    JSONHelper.setBoolean(stylesetPost, "shared", stylesetContainer.share());

                    JSONHelper.setString(stylesetPost, "s_project", JWorkspace.getInstance().getJUser().getCurrentProjectName());

                    stylesetUploadFinished.postValue(JNetworkHelper.getInstance().uploadStyleset(stylesetPost));

                } catch (Exception e) {
                    // Any exception while building or sending the post becomes an error result, so
                    // observers always receive a value.
                    stylesetUploadFinished.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        });

        startThread(thread);
    }

    /**
     * Returns the style flagged vs_elsestyle, otherwise the first style. jsonObject is reset to
     * null after each miss so the fallback runs when nothing matched. Example: for styles [A,
     * B(else), C] it returns B; for [A, B] it returns A.
     */
    private JSONObject getElseStyle(JSONObject stylesetObject) {

        JSONObject jsonObject = null;
        JSONArray styleset = JSONHelper.getJSONArray(stylesetObject, "styles");

        for (int i = 0; i < styleset.length(); i++) {
            jsonObject = JSONHelper.getObjectFromArray(styleset, i);
            boolean isElseStyle = JSONHelper.getBoolean(jsonObject, "vs_elsestyle", false);

            if (isElseStyle)
                break;
            else
                jsonObject = null;
        }

        if (jsonObject == null)
            jsonObject = JSONHelper.getObjectFromArray(styleset, 0);

        return jsonObject;
    }
}
