/*
 * Drives a cascading Austrian address picker: state, then municipality, street and house number,
 * each level fetched from the module's address service using the key of the level above. loadData
 * must run first, because it sets the settings object, module element, service URL and state list
 * that every later call reads. Each load method runs on its own thread, replaces its list and
 * posts on loadingObjectsFinished either the network error or a tag naming the list just filled.
 * The getLast and setLast pairs read and write the last choice of each level in the module's
 * settings object.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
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

public class AdrAutModel extends JViewModel {

    private JModuleElement moduleElement;
    private List<JSpinnerItem<Integer>> stateList;
    private List<JSpinnerItem<JSONObject>> munList;
    private List<JSpinnerItem<JSONObject>> streetList;
    private List<JSpinnerItem<JSONObject>> numberList;

    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    /**
     * Shared by all three network levels; a success value's string tells which list was replaced
     * ("Gkz" after municipalities, "Skz" after streets, "Hnr" after house numbers), so observers
     * must check it.
     */
    public MutableLiveData<JResult> loadingObjectsFinished = new MutableLiveData<>();

    private String url;

    private JSONObject settingsObject;

    /**
     * Builds a layer from the JSON string in the module's first element and returns it only when
     * no layer with the same UUID is already in the map model; a match gives null, so a non-null
     * result is a layer not yet on the map.
     */
    public JMapLayer isModuleLayerExisting(final MapModel mapModel) {
        String uuidLayer = moduleElement.getElementList().get(0).getLayer();
        final JMapLayer jMapLayer = new JMapLayer(JSONHelper.getJSONObjectFromString(uuidLayer));

        for (JMapLayer mapLayer : mapModel.getMapLayerList()) {
            if (mapLayer.getUuid().equals(jMapLayer.getUuid())) {
                return null;
            }
        }

        return jMapLayer;
    }

    public void loadData() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                settingsObject = JModuleSettings.getInstance().getModuleAdrAut();
                // The module's first element supplies both the service URL here and the layer used
                // by isModuleLayerExisting.
                moduleElement = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("adr_aut");

                url = moduleElement.getElementList().get(0).getUrl();

                stateList = new ArrayList<>();

                String[] states = JApplication.instance.getResources().getStringArray(R.array.laender_aut);

                // Values start at 1 in array order, so the first entry gets 1 and the third gets
                // 3; getLastState matches the stored "blkz" against these numbers.
                int i = 1;
                for (String item : states) {
                    stateList.add(new JSpinnerItem<Integer>(item, i++));
                }

                loadingFinished.postValue(true);
            }
        }));
    }

    /**
     * Queries the service by street key; each result object is kept whole as the spinner content,
     * labelled by its "haus_nr", so its "adr_cd" stays available to setLastHnr.
     */
    private void getNumbers(int skz) {
        JResult addresses = JNetworkHelper.getAddresses(url, "skz", skz);

        if (addresses.isError()) {
            loadingObjectsFinished.postValue(addresses);
        } else {
            JSONArray munArray = JSONHelper.getJSONArrayFromString(addresses.getResultString());

            numberList = new ArrayList<>();

            for (int i = 0; i < munArray.length(); i++) {
                JSONObject object = JSONHelper.getObjectFromArray(munArray, i);
                String hnr = JSONHelper.getString(object, "haus_nr");
                numberList.add(new JSpinnerItem<JSONObject>(hnr, object));
            }
            loadingObjectsFinished.postValue(JResult.getSuccessString("Hnr"));
        }
    }

    /**
     * Runs the query off the caller's thread; the result arrives only through
     * loadingObjectsFinished.
     */
    public void loadNumbers(final int skz) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getNumbers(skz);
            }
        }));
    }

    /**
     * Queries with "Gkz" capitalised, while the getLast methods read the stored objects with
     * lowercase "gkz" and "skz".
     */
    private void getStreets(int gkz) {
        JResult addresses = JNetworkHelper.getAddresses(url, "Gkz", gkz);

        if (addresses.isError()) {
            loadingObjectsFinished.postValue(addresses);
        } else {
            JSONArray munArray = JSONHelper.getJSONArrayFromString(addresses.getResultString());

            streetList = new ArrayList<>();

            for (int i = 0; i < munArray.length(); i++) {
                JSONObject object = JSONHelper.getObjectFromArray(munArray, i);
                String gemeinde = JSONHelper.getString(object, "strasse");
                streetList.add(new JSpinnerItem<JSONObject>(gemeinde, object));
            }
            loadingObjectsFinished.postValue(JResult.getSuccessString("Skz"));
        }
    }

    public void loadStreets(final int gkz) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getStreets(gkz);
            }
        }));
    }

    /**
     * First network level of the cascade, keyed by the state number taken from stateList.
     */
    private void getMunicipalities(int blkz) {
        JResult addresses = JNetworkHelper.getAddresses(url, "Blkz", blkz);

        if (addresses.isError()) {
            loadingObjectsFinished.postValue(addresses);
        } else {
            JSONArray munArray = JSONHelper.getJSONArrayFromString(addresses.getResultString());

            munList = new ArrayList<>();

            for (int i = 0; i < munArray.length(); i++) {
                JSONObject object = JSONHelper.getObjectFromArray(munArray, i);
                String gemeinde = JSONHelper.getString(object, "gemeinde");
                munList.add(new JSpinnerItem<JSONObject>(gemeinde, object));
            }
            loadingObjectsFinished.postValue(JResult.getSuccessString("Gkz"));
        }
    }

    public void loadMunicipalites(final int blz) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                getMunicipalities(blz);
            }
        }));
    }

    public List<JSpinnerItem<Integer>> getStateList() {
        return stateList;
    }

    public List<JSpinnerItem<JSONObject>> getMunList() {
        return munList;
    }

    public List<JSpinnerItem<JSONObject>> getStreetList() {
        return streetList;
    }

    public List<JSpinnerItem<JSONObject>> getHnrList() {
        return numberList;
    }

    /**
     * Reads the stored "blkz", using -1 when it is absent, and returns the matching state; with no
     * match, such as when nothing was saved, the first state is returned. Example: a stored 3
     * returns the third entry of the state array.
     */
    public JSpinnerItem<Integer> getLastState() {
        int blz = JSONHelper.getInteger(settingsObject, "blkz", -1);
        for (JSpinnerItem<Integer> item : stateList) {
            if (item.getContent() == blz) { return item; }
        }

        return stateList.get(0);
    }

    public void setLastState(JSpinnerItem<Integer> item) {
        JSONHelper.setInteger(settingsObject, "blkz", item.getContent());
    }

    /**
     * Matches the stored "gkz" against each object's own "gkz" and otherwise falls back to the
     * first municipality; munList is only set after a successful municipality load.
     */
    public JSpinnerItem<JSONObject> getLastMun() {
        int gkz = JSONHelper.getInteger(settingsObject, "gkz", -1);
        for (JSpinnerItem<JSONObject> item : munList) {
            if (JSONHelper.getInteger(item.getContent(), "gkz", -1) == gkz) { return item; }
        }

        return munList.get(0);
    }

    /**
     * Writes the chosen object's "gkz", or -1 if it has none, into the settings object in place.
     */
    public void setLastMun(JSpinnerItem<JSONObject> item) {
        JSONHelper.setInteger(settingsObject, "gkz", JSONHelper.getInteger(item.getContent(), "gkz", -1));
    }

    public JSpinnerItem<JSONObject> getLastStreet() {
        int skz = JSONHelper.getInteger(settingsObject, "skz", -1);
        for (JSpinnerItem<JSONObject> item : streetList) {
            if (JSONHelper.getInteger(item.getContent(), "skz", -1) == skz) { return item; }
        }

        return streetList.get(0);
    }

    public void setLastStreet(JSpinnerItem<JSONObject> item) {
        JSONHelper.setInteger(settingsObject, "skz", JSONHelper.getInteger(item.getContent(), "skz", -1));
    }

    /**
     * House numbers match on the "adr_cd" string rather than a number; unlike the other levels, an
     * empty list gives null instead of a first element.
     */
    public JSpinnerItem<JSONObject> getLastHnr() {
        String adrCd = JSONHelper.getString(settingsObject, "adr_cd");
        for (JSpinnerItem<JSONObject> item : numberList) {
            if (JSONHelper.getString(item.getContent(), "adr_cd").equals(adrCd)) { return item; }
        }

        return numberList.isEmpty() ? null : numberList.get(0);
    }

    public void setLastHnr(JSpinnerItem<JSONObject> item) {
        JSONHelper.setString(settingsObject, "adr_cd", JSONHelper.getString(item.getContent(), "adr_cd"));
    }


}
