/*
 * Drives a cascading selection for the project module stored under "dkm_aut". loadData builds the
 * region list from the module's elements, and each load method then fetches the next level over
 * the network on a worker thread and fills one list field. Results come back through two LiveData
 * fields: loadingFinished once regions exist, and loadingObjectsFinished with either the failed
 * JResult or a success string naming the level just filled. The getLast/setLast pairs read and
 * write the remembered choice in the settings JSON, so a level's list must be loaded before its
 * getLast call.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JModuleSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DkmAutModel extends JViewModel {

    /**
     * Posted as true from the worker thread only after settingsObject, moduleElement and
     * regionList are all assigned, so observers can safely call getRegionList, getLastRegion or
     * getLayersToAdd after seeing true.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    /**
     * Shared by all four network loads; the success string tells the observer which list is ready,
     * e.g. "Gkz" after munList is filled. On error the failed result is posted as is and the list
     * keeps its earlier contents, or stays null if it was never loaded.
     */
    public MutableLiveData<JResult> loadingObjectsFinished = new MutableLiveData<>();

    /**
     * Mutated in place by every setLast method and read by every getLast method, so a selection
     * stored here is what the matching getLast looks for after its list is reloaded.
     */
    private JSONObject settingsObject;
    private JModuleElement moduleElement;
    private List<JSpinnerItem<JModuleElement>> regionList;
    private List<JSpinnerItem<JSONObject>> stateList;
    private List<JSpinnerItem<JSONObject>> munList;
    private List<JSpinnerItem<JSONObject>> kgList;
    private List<JSpinnerItem<JSONObject>> gstList;

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                settingsObject = JModuleSettings.getInstance().getModuleDkmAut();
                // Assumes the current project has a "dkm_aut" module; its element list becomes the
                // region choices, one spinner item per element, labelled with the element name.
                moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("dkm_aut");
                regionList = new ArrayList<>();
                for (JModuleElement data : moduleElement.getElementList()) {
                    regionList.add(new JSpinnerItem<>(data.getName(), data));
                }
                loadingFinished.postValue(true);
            }
        }));
    }

    /**
     * Builds one layer per module element from its stored layer JSON and keeps only those whose
     * uuid matches no layer already on the map; with two elements, one of them already shown, the
     * result holds one layer. Needs loadData to have finished, since it reads the moduleElement
     * field.
     */
    public List<JMapLayer> getLayersToAdd(MapModel mapModel) {
        // layers to add for dkm-aut
        List<JMapLayer> layersToAdd = new ArrayList<>();
        // The loop variable shadows the field, but the element list in the header is still read
        // from the field, because the loop variable is not yet in scope there.
        for (JModuleElement moduleElement : moduleElement.getElementList()) {
            // prepare layer object
            JMapLayer newLayer = new JMapLayer(JSONHelper.getJSONObjectFromString(moduleElement.getLayer()));
            boolean alreadyOnMap = false;
            // No early break, so every map layer is checked; one uuid match is enough to skip the
            // new layer.
            for (JMapLayer layer : mapModel.getMapLayerList()) {
                if (layer.getUuid().equals(newLayer.getUuid())) {
                    alreadyOnMap = true;
                }
            }
            // add layer
            if (!alreadyOnMap) {
                layersToAdd.add(newLayer);
            }
        }
        return layersToAdd;
    }

    //<editor-fold desc="getting properties">

    private void getStates(JModuleElement region) {
        // The top level is queried as "Region" with -1 in place of a parent number; deeper levels
        // pass the number chosen one level up.
        JResult result = JNetworkHelper.getDkmAut(region.getUrl(), "Region", -1, region.getSchema());
        if (result.isError()) {
            loadingObjectsFinished.postValue(result);
        } else {
            JSONArray resultArray =  JSONHelper.getJSONArrayFromString(result.getResultString());
            stateList = new ArrayList<>();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject stateObject = JSONHelper.getObjectFromArray(resultArray, i);
                stateList.add(new JSpinnerItem<>(JSONHelper.getString(stateObject, "bez"), stateObject));
            }
            // "Blkz" is both the success marker and the level name getMunicipalities sends, so the
            // observer can start the next query from the chosen state's number.
            loadingObjectsFinished.postValue(JResult.getSuccessString("Blkz"));
        }
    }

    private void getMunicipalities(JModuleElement region, int blz) {
        // Each level query pairs the previous level's name with the selected number: Region, then
        // Blkz, Gkz and finally Kg_nr.
        JResult result = JNetworkHelper.getDkmAut(region.getUrl(), "Blkz", blz, region.getSchema());
        if (result.isError()) {
            loadingObjectsFinished.postValue(result);
        } else {
            JSONArray resultArray =  JSONHelper.getJSONArrayFromString(result.getResultString());
            munList = new ArrayList<>();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject munObject = JSONHelper.getObjectFromArray(resultArray, i);
                munList.add(new JSpinnerItem<>(JSONHelper.getString(munObject, "gemeinde"), munObject));
            }
            loadingObjectsFinished.postValue(JResult.getSuccessString("Gkz"));
        }
    }

    private void getKgs(JModuleElement region, int gkz) {
        JResult result = JNetworkHelper.getDkmAut(region.getUrl(), "Gkz", gkz, region.getSchema());
        if (result.isError()) {
            loadingObjectsFinished.postValue(result);
        } else {
            JSONArray resultArray =  JSONHelper.getJSONArrayFromString(result.getResultString());
            kgList = new ArrayList<>();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject kgObject = JSONHelper.getObjectFromArray(resultArray, i);
                kgList.add(new JSpinnerItem<>(JSONHelper.getString(kgObject, "kg_name"), kgObject));
            }
            // The posted marker is "Kg", while getGst queries with "Kg_nr"; observers must match
            // against "Kg".
            loadingObjectsFinished.postValue(JResult.getSuccessString("Kg"));
        }
    }

    private void getGst(JModuleElement region, int kgnr) {
        JResult result = JNetworkHelper.getDkmAut(region.getUrl(), "Kg_nr", kgnr, region.getSchema());
        if (result.isError()) {
            loadingObjectsFinished.postValue(result);
        } else {
            JSONArray resultArray =  JSONHelper.getJSONArrayFromString(result.getResultString());
            gstList = new ArrayList<>();
            for (int i = 0; i < resultArray.length(); i++) {
                JSONObject gstObject = JSONHelper.getObjectFromArray(resultArray, i);
                gstList.add(new JSpinnerItem<>(JSONHelper.getString(gstObject, "gst_nr"), gstObject));
            }
            loadingObjectsFinished.postValue(JResult.getSuccessString("Gst"));
        }
    }

    /**
     * Each public load method only wraps its private fetch in a thread handed to startThread, so
     * the list fields are written off the main thread and should be read after
     * loadingObjectsFinished reports them.
     */
    public void loadStates(JModuleElement region) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getStates(region);
            }
        }));
    }

    public void loadMunicipalites(JModuleElement region, int blz) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getMunicipalities(region, blz);
            }
        }));
    }

    public void loadKgs(JModuleElement region, int gkz) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getKgs(region, gkz);
            }
        }));
    }

    public void loadGst(JModuleElement region, int kgnr) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getGst(region, kgnr);
            }
        }));
    }

    //</editor-fold>

    //<editor-fold desc="getter methods">

    public List<JSpinnerItem<JModuleElement>> getRegionList() {
        return regionList;
    }

    public List<JSpinnerItem<JSONObject>> getStateList() {
        return stateList;
    }

    public List<JSpinnerItem<JSONObject>> getMunList() {
        return munList;
    }

    public List<JSpinnerItem<JSONObject>> getKgList() {
        return kgList;
    }

    public List<JSpinnerItem<JSONObject>> getGstList() {
        return gstList;
    }

    //</editor-fold>

    //<editor-fold desc="setting properties">

    public JSpinnerItem<JModuleElement> getLastRegion() {
        // Matches the stored value against each element's schema, not its display name, and falls
        // back to the first region when none matches; an empty list makes get(0) throw.
        String regionName = JSONHelper.getString(settingsObject, "region");
        for (JSpinnerItem<JModuleElement> element : regionList) {
            if (element.getContent().getSchema().equals(regionName)) {
                return element;
            }
        }
        return regionList.get(0);
    }

    public void setLastRegion(JSpinnerItem<JModuleElement> selectedItem) {
        // Stores the schema, which is the key getLastRegion compares with.
        JSONHelper.setString(settingsObject, "region", selectedItem.getContent().getSchema());
    }

    public JSpinnerItem<JSONObject> getLastState() {
        // -1 stands in when no state is stored; an entry without "blkz" also reads as -1, so with
        // neither set that entry is returned before the first-item fallback.
        int blkz = JSONHelper.getInteger(settingsObject, "blkz", -1);
        for (JSpinnerItem<JSONObject> element : stateList) {
            if (JSONHelper.getInteger(element.getContent(), "blkz", -1) == blkz) {
                return element;
            }
        }
        return stateList.get(0);
    }

    public void setLastState(JSpinnerItem<JSONObject> selectedItem) {
        // Only the numeric key is kept, not the label, so the match in getLastState survives a
        // reload with the same numbers.
        JSONHelper.setInteger(settingsObject, "blkz", JSONHelper.getInteger(selectedItem.getContent(), "blkz", -1));
    }

    public JSpinnerItem<JSONObject> getLastMun() {
        // Same lookup as getLastState, keyed on "gkz" with -1 as the default and the first
        // municipality as the fallback.
        int gkz = JSONHelper.getInteger(settingsObject, "gkz", -1);
        for (JSpinnerItem<JSONObject> element : munList) {
            if (JSONHelper.getInteger(element.getContent(), "gkz", -1) == gkz) {
                return element;
            }
        }
        return munList.get(0);
    }

    public void setLastMun(JSpinnerItem<JSONObject> selectedItem) {
        JSONHelper.setInteger(settingsObject, "gkz", JSONHelper.getInteger(selectedItem.getContent(), "gkz", -1));
    }

    public JSpinnerItem<JSONObject> getLastKg() {
        // Same lookup keyed on "kg_nr", the number the getKgs results carry for each entry.
        int kgnr = JSONHelper.getInteger(settingsObject, "kg_nr", -1);
        for (JSpinnerItem<JSONObject> element : kgList) {
            if (JSONHelper.getInteger(element.getContent(), "kg_nr", -1) == kgnr) {
                return element;
            }
        }
        return kgList.get(0);
    }

    public void setLastKg(JSpinnerItem<JSONObject> selectedItem) {
        JSONHelper.setInteger(settingsObject, "kg_nr", JSONHelper.getInteger(selectedItem.getContent(), "kg_nr", -1));
    }

    public JSpinnerItem<JSONObject> getLastGst() {
        // Unlike the numeric levels, the parcel key is compared as a string, with equals called on
        // the entry's value rather than the stored one.
        String gst = JSONHelper.getString(settingsObject, "gst_nr");
        for (JSpinnerItem<JSONObject> element : gstList) {
            if (JSONHelper.getString(element.getContent(), "gst_nr").equals(gst)) {
                return element;
            }
        }
        return gstList.get(0);
    }

    public void setLastGst(JSpinnerItem<JSONObject> selectedItem) {
        // Copies the entry's "gst_nr" string straight into the settings, the value getLastGst
        // later compares with.
        JSONHelper.setString(settingsObject, "gst_nr", JSONHelper.getString(selectedItem.getContent(), "gst_nr"));
    }

    //</editor-fold>

}
