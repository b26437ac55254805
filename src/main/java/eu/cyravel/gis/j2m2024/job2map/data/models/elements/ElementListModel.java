/*
 * Collects map elements, either from a map click or from a WMS result, and sorts them. It also
 * builds a spinner list of the layers they belong to, headed by an "all layers" entry, and signals
 * completion through elementsLoaded. Both load methods reset the shared fields and then call
 * loadVectorElements, so getJVectorElementList and getJMapLayerList should be read only after
 * elementsLoaded turns true. Two query methods fetch module-specific details for one element on
 * the application's thread handler and post them to bruckTrassenResult or k5QueryResult.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.elements;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.WSearchModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ElementListModel extends JViewModel {

    /**
     * Starts false; loadVectorElements posts true once the element list and the layer spinner list
     * are both built.
     */
    public MutableLiveData<Boolean> elementsLoaded = new MutableLiveData<>(false);
    public MutableLiveData<JResult> k5QueryResult = new MutableLiveData<>();
    public MutableLiveData<JResult> bruckTrassenResult = new MutableLiveData<>();

    private List<JVectorElement> jVectorElementList;
    private List<JSpinnerItem<JMapLayer>> mapLayerList;
    /**
     * Deduplicates layers, so many clicked elements from the same layer give one spinner entry;
     * loadVectorElements copies it into mapLayers for sorting.
     */
    HashSet<JMapLayer> mapLayerSet;
    private List<JMapLayer> mapLayers;


    /**
     * For each click info, looks up the matching JMapLayer through mapModel and wraps the click
     * and layer in a JVectorElement. The whole batch is handed to startThread.
     */
    public void loadElementsFromClick(MapModel mapModel, ArrayList<VectorElementClickInfo> elements) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // All three collections are replaced on every call, so a second click does not add
                // to the layers or elements of the first.
                mapLayers = new ArrayList<>();
                mapLayerSet = new HashSet<>();
                jVectorElementList = new ArrayList<>();

                for(VectorElementClickInfo vectorElementClickInfo : elements) {
                    JMapLayer jMapLayer = mapModel.getMapLayer(vectorElementClickInfo.getLayer());
                    jVectorElementList.add(new JVectorElement(vectorElementClickInfo, jMapLayer));
                    mapLayerSet.add(jMapLayer);
                }

                loadVectorElements();
            }
        }));
    }

    /**
     * The layer set is left empty, so the spinner list ends up holding only the "all layers"
     * entry.
     */
    public void loadElementsFromWms(ArrayList<JVectorElement> elements) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                mapLayerSet = new HashSet<>();
                mapLayers = new ArrayList<>();

                // The caller's list is used as is, so the sort in loadVectorElements reorders that
                // same list.
                jVectorElementList = elements;

                loadVectorElements();
            }
        }));
    }

    private void loadVectorElements() {
        // Uses the natural ordering of JVectorElement, so the elements must be mutually
        // comparable.
        Collections.sort(jVectorElementList);

        for(JMapLayer jMapLayer : mapLayerSet) {
            mapLayers.add(jMapLayer);
        }

        // Sorting by legend name is skipped when there are zero or one layers, since nothing needs
        // ordering.
        if(mapLayers.size() > 1) {
            Collections.sort(mapLayers, (j1, j2) -> j1.getLegendName().compareTo(j2.getLegendName()));
        }

        mapLayerList = new ArrayList<>();
        // The placeholder always takes index 0. For example, layers with legend names "B" and "A"
        // give [all layers, A, B].
        mapLayerList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_all_layers), JMapLayer.getPlaceHolder()));
        for(JMapLayer jMapLayer : mapLayers) {
            mapLayerList.add(new JSpinnerItem<>(jMapLayer.getLegendName(), jMapLayer));
        }

        // postValue is the LiveData call for writes from a non-main thread; observers receive the
        // value on the main thread.
        elementsLoaded.postValue(true);
    }

    public List<JVectorElement> getJVectorElementList() {
        return jVectorElementList;
    }

    public List<JSpinnerItem<JMapLayer>> getJMapLayerList() {
        return mapLayerList;
    }


    /**
     * Chooses a path segment from the layer uuid, appends the element's "id" metadata to build the
     * request URL, and tags the result's subString with the segment name so observers can tell the
     * three kinds apart. A layer uuid outside the three handled values posts nothing.
     */
    public void queryBruckObject(VectorElement vectorElement, JMapLayer jMapLayer) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String moduleUUID = jMapLayer.getUuid();

                boolean has_bruck_trassen = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().containsKey("bruck_trassen");

                if(moduleUUID.equals("MODULE_BRUCK_QUERSCHNITTE")) {
                    String test = vectorElement.getMetaData().get("id").getString();
                    String url = "https://map-service.example/ModuleApi/querschnitt/" + test;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(url);
                    result.setSubString("querschnitt");
                    bruckTrassenResult.postValue(result);
                } else if(moduleUUID.equals("MODULE_BRUCK_TRASSEN")) {
                    String test = vectorElement.getMetaData().get("id").getString();
                    String url = "https://map-service.example/ModuleApi/trasse/" + test;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(url);
                    result.setSubString("trasse");
                    bruckTrassenResult.postValue(result);
                } else if(moduleUUID.equals("MODULE_BRUCK_KABEL")) {
                    String test = vectorElement.getMetaData().get("id").getString();
                    String url = "https://map-service.example/ModuleApi/kabel/" + test;

                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(url);
                    result.setSubString("kabel");
                    bruckTrassenResult.postValue(result);
                }
            }
        });
    }

    /**
     * Each handled module reads a different metadata key ("gis_id", "v_id" or "e_id") and sends it
     * as the single "OID" parameter. A friedhof result is passed through
     * WSearchModel.checkFriedhof, while the other two are tagged with a WSearchModel constant. Any
     * other uuid posts an error result.
     */
    public void queryK5Object(VectorElement vectorElement, JMapLayer jMapLayer) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, String>> parameters = new ArrayList<>();

                String moduleUUID = jMapLayer.getUuid();

                if(moduleUUID.equals("MODULE_WOLFSBERG_FRIEDHOF")) {
                    String oid = vectorElement.getMetaData().get("gis_id").getString();
                    parameters.add(new Pair<>("OID", oid));

                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", parameters);

                    k5QueryResult.postValue(WSearchModel.checkFriedhof(result));
                } else if(moduleUUID.equals("MODULE_WOLFSBERG_WASSER_ADMIN")) {
                    String oid = vectorElement.getMetaData().get("v_id").getString();
                    parameters.add(new Pair<>("OID", oid));

                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", parameters);

                    result.setSubString(WSearchModel.WASSER_SINGLE);
                    k5QueryResult.postValue(result);
                } else if(moduleUUID.equals("MODULE_WOLFSBERG_KANAL_ADMIN")) {
                    String oid = vectorElement.getMetaData().get("e_id").getString();
                    parameters.add(new Pair<>("OID", oid));

                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", parameters);

                    result.setSubString(WSearchModel.KANAL_SINGLE);
                    k5QueryResult.postValue(result);
                } else {
                    k5QueryResult.postValue(JResult.getError("Kein Feature gefunden"));
                }
            }
        });
    }
}
