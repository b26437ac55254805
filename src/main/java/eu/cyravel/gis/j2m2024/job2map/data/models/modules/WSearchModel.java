/*
 * Drives searches over three K5 topics (kanal_admin, wasser_admin and friedhof). loadData prepares
 * settings, the topic picklist, per-topic search-type picklists, layer definitions and an optional
 * zaehler list, then flags loadingFinished. searchData turns a chosen search type and one or two
 * input values into query parameters for getK5Data. It posts the response on searchResult, tagged
 * with a sub string that tells one record from many. The check methods turn a single-hit list into
 * a detail fetch, while updateData and updateWzData post to their own LiveData. Requests run on
 * queued or newly started threads, and results arrive through postValue.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JK5Topic;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WSearchModel extends JViewModel {

    /**
     * Search type codes passed to searchData; each value selects one branch there and is stored as
     * the value of a picklist item built in loadData, with prefixes K, W and F matching the kanal,
     * wasser and friedhof picklists.
     */
    public static int K_KONTO_NR = 1;
    public static int K_NAME = 2;
    public static int K_GIS_ID = 3;
    public static int W_KONTO_NR = 4;
    public static int W_NAME = 5;
    public static int W_GIS_ID = 6;
    public static int F_KONTO_NR = 7;
    public static int F_NAME = 8;
    public static int F_GIS_ID = 9;
    public static int F_GRAB_ID = 10;
    public static int F_VERSTORBENER = 11;
    public static int K_GEB_ID = 12;
    public static int W_GEB_ID = 13;
    public static int F_GEB_ID = 14;

    /**
     * Tags set as a JResult sub string so observers of searchResult can tell a list of hits
     * (_MULTI) from a single record (_SINGLE).
     */
    public static String KANAL_MULTI = "kanal_multi";
    public static String KANAL_SINGLE = "kanal_single";
    public static String WASSER_MULTI = "wasser_multi";
    public static String WASSER_SINGLE = "wasser_single";
    public static String FRIEDHOF_MULTI = "friedhof_multi";
    public static String FRIEDHOF_SINGLE = "friedhof_single";

    /**
     * Posted true as the last step of loadData; the getters for settings, topics, layers and
     * picklists depend on it.
     */
    public MutableLiveData<Boolean> loadingFinished;
    public MutableLiveData<JResult> updateResult;
    public MutableLiveData<JResult> searchResult;
    public MutableLiveData<JResult> wzUpdateResult;

    private JK5Settings settings;
    private List<JSpinnerItem<JK5Topic>> topicList;
    private JSONObject layerObject;
    /**
     * Topics whose layer may still be added; filled by loadData and shrunk by removeLayerToAdd.
     */
    private List<String> layerTopicsToAdd;

    /**
     * Maps a topic name to its search-type picklist; keys are kanal_admin, wasser_admin and
     * friedhof.
     */
    private HashMap<String, List<JSpinnerItem<Integer>>> searchMap;
    /**
     * Stays null unless loadData finds that the settings report a water module.
     */
    private List<JSpinnerItem<StringVariantMap>> zaehlerListe = null;

    public List<JSpinnerItem<StringVariantMap>> getZaehlerListe() {
        return zaehlerListe;
    }


    /**
     * Creates the LiveData holders with initial values, so observers see false or null until the
     * first post; the data itself is loaded only by loadData.
     */
    public WSearchModel() {
        loadingFinished = new MutableLiveData<>(false);
        updateResult = new MutableLiveData<>(null);
        searchResult = new MutableLiveData<>(null);
        wzUpdateResult = new MutableLiveData<>(null);
        layerTopicsToAdd = new ArrayList<>();
    }


    /**
     * The topic is passed unchanged to updateK5Data; each call posts one result on updateResult,
     * though LiveData may merge values posted in quick succession into the last one.
     */
    public void updateData(String topic) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                updateResult.postValue(JNetworkHelper.updateK5Data(topic));
            }
        });
    }


    /**
     * Runs on the thread handler and builds query parameters from searchType. Konto searches use
     * key PV, and name searches use NNV plus VNV when a second value is given. Gebuehren searches
     * use ABGV, GIS id searches OID, grab searches GOID, and the verstorbener search VNNV plus
     * VVNV. searchValue2 is read only by the two-field searches and must then be non-null. An
     * unlisted searchType posts nothing.
     */
    public void searchData(int searchType, String searchValue1, String searchValue2) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                List<Pair<String, String>> queryParams = new ArrayList<>();

                // kanal gis
                if (searchType == K_KONTO_NR) {
                    queryParams.add(new Pair<>("PV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams);
                    // Konto and name searches may match several accounts, so the raw result goes
                    // through checkKanal, which either keeps the list or fetches the single hit's
                    // details.
                    searchResult.postValue(checkKanal(result));

                } else if (searchType == K_NAME) {
                    queryParams.add(new Pair<>("NNV", searchValue1));
                    if (!searchValue2.isEmpty()) {
                        queryParams.add(new Pair<>("VNV", searchValue2));
                    }
                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams);
                    searchResult.postValue(checkKanal(result));

                } else if (searchType == K_GIS_ID) {
                    queryParams.add(new Pair<>("OID", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams);
                    // A lookup by GIS id is taken as a single record and tagged without checking
                    // how many rows came back.
                    result.setSubString(KANAL_SINGLE);
                    searchResult.postValue(result);

                } else if (searchType == K_GEB_ID) {
                    queryParams.add(new Pair<>("ABGV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("kanal_admin", queryParams);
                    result.setSubString(KANAL_SINGLE);
                    searchResult.postValue(result);
                }

                // wasser gis
                else if (searchType == W_KONTO_NR) {
                    queryParams.add(new Pair<>("PV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams);
                    searchResult.postValue(checkWasser(result));

                } else if (searchType == W_NAME) {
                    queryParams.add(new Pair<>("NNV", searchValue1));
                    if (!searchValue2.isEmpty()) {
                        queryParams.add(new Pair<>("VNV", searchValue2));
                    }
                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams);
                    searchResult.postValue(checkWasser(result));

                } else if (searchType == W_GIS_ID) {
                    queryParams.add(new Pair<>("OID", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams);
                    result.setSubString(WASSER_SINGLE);
                    searchResult.postValue(result);

                } else if (searchType == W_GEB_ID) {
                    queryParams.add(new Pair<>("ABGV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("wasser_admin", queryParams);
                    result.setSubString(WASSER_SINGLE);
                    searchResult.postValue(result);
                }

                // friedhof gis
                else if (searchType == F_KONTO_NR) {
                    queryParams.add(new Pair<>("PV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    searchResult.postValue(checkFriedhof(result));

                } else if (searchType == F_NAME) {
                    queryParams.add(new Pair<>("NNV", searchValue1));
                    if (!searchValue2.isEmpty()) {
                        queryParams.add(new Pair<>("VNV", searchValue2));
                    }
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    searchResult.postValue(checkFriedhof(result));

                } else if (searchType == F_GEB_ID) {
                    queryParams.add(new Pair<>("ABGV", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    result.setSubString(FRIEDHOF_SINGLE);
                    searchResult.postValue(result);

                } else if (searchType == F_GIS_ID) {
                    queryParams.add(new Pair<>("OID", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    // Unlike the kanal and wasser GIS id searches, this one goes through
                    // checkFriedhof, so a result with several rows is tagged FRIEDHOF_MULTI.
                    searchResult.postValue(checkFriedhof(result));

                } else if (searchType == F_GRAB_ID) {
                    queryParams.add(new Pair<>("GOID", searchValue1));
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    result.setSubString(FRIEDHOF_SINGLE);
                    searchResult.postValue(result);

                } else if (searchType == F_VERSTORBENER) {
                    // Uses its own key pair, VNNV and VVNV, instead of the NNV and VNV used by the
                    // name search.
                    queryParams.add(new Pair<>("VNNV", searchValue1));
                    if (!searchValue2.isEmpty()) {
                        queryParams.add(new Pair<>("VVNV", searchValue2));
                    }
                    JResult result = JNetworkHelper.getInstance().getK5Data("friedhof", queryParams);
                    searchResult.postValue(checkFriedhof(result));
                }
            }
        });
    }


    /**
     * Checks if friedhof returned one result or more and handles multiple result behaviour.
     * Gets data directly if input string contains gebuehren_id or grab_id from single result.
     *
     * @param result JResult returned from search
     * @return K5List JResult or String and Sub String with correct type or old result if error occurred
     */
    public static JResult checkFriedhof(JResult result) {
        // Error results pass through untouched, with no sub string set here.
        if (result.isError()) {
            return result;
        }

        JSONArray array = JSONHelper.getJSONArrayFromString(result.getResultString());
        // Exactly one row leads to a second request for its details; zero rows and two or more
        // rows both keep the original result, tagged FRIEDHOF_MULTI. Example: a search returning 3
        // rows is tagged multi, while one returning 1 row with grab_id 42 is refetched with
        // GOID=42.
        if (array.length() == 1) {
            JSONObject obj = JSONHelper.getObjectFromArray(array, 0);
            List<Pair<String, String>> query = new ArrayList<>();

            if (obj.has("gebuehren_id")) {
                int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                query.add(new Pair<>("ABGV", String.valueOf(gId)));
                // The refetched result replaces the original, so an error from this second call is
                // returned as it is, with the single tag set on it.
                result = JNetworkHelper.getInstance().getK5Data("friedhof", query);
                result.setSubString(FRIEDHOF_SINGLE);

            } else if (obj.has("grab_id")) {
                int gId = JSONHelper.getInteger(obj, "grab_id", -1);
                query.add(new Pair<>("GOID", String.valueOf(gId)));
                result = JNetworkHelper.getInstance().getK5Data("friedhof", query);
                result.setSubString(FRIEDHOF_SINGLE);

            } else {
                // A single row with neither key is wrapped as a success result of the row's own
                // JSON text instead of making a second request.
                result = JResult.getSuccessString(obj.toString());
                result.setSubString(FRIEDHOF_SINGLE);
            }

        } else {
            result.setSubString(FRIEDHOF_MULTI);
        }
        return result;
    }


    /**
     * Checks if wasser returned one result or more and handles multiple result behaviour.
     * Gets data directly if input string contains gebuehren_id from single result.
     *
     * @param result JResult returned from search
     * @return K5List JResult or String and Sub String with correct type or old result if error occurred
     */
    public JResult checkWasser(JResult result) {
        // Unlike checkFriedhof this is an instance method, though it reads no instance state; it
        // makes its request synchronously, so it is called from the worker task as searchData
        // does.
        if (result.isError()) {
            return result;
        }

        JSONArray array = JSONHelper.getJSONArrayFromString(result.getResultString());
        if (array.length() == 1) {
            JSONObject obj = JSONHelper.getObjectFromArray(array, 0);
            List<Pair<String, String>> query = new ArrayList<>();

            if (obj.has("gebuehren_id")) {
                int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                query.add(new Pair<>("ABGV", String.valueOf(gId)));
                result = JNetworkHelper.getInstance().getK5Data("wasser_admin", query);
                result.setSubString(WASSER_SINGLE);

            } else {
                // Without gebuehren_id, the record's nested gis object supplies the v_id sent as
                // OID; -1 is the fallback passed to getInteger.
                JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                int wId = JSONHelper.getInteger(gis, "v_id", -1);
                query.add(new Pair<>("OID", String.valueOf(wId)));
                result = JNetworkHelper.getInstance().getK5Data("wasser_admin", query);
                result.setSubString(WASSER_SINGLE);
            }

        } else {
            result.setSubString(WASSER_MULTI);
        }
        return result;
    }


    /**
     * Checks if kanal returned one result or more and handles multiple result behaviour.
     * Gets data directly if input string contains gebuehren_id from single result.
     *
     * @param result JResult returned from search
     * @return K5List JResult or String and Sub String with correct type or old result if error occurred
     */
    public JResult checkKanal(JResult result) {
        if (result.isError()) {
            return result;
        }

        JSONArray array = JSONHelper.getJSONArrayFromString(result.getResultString());
        // Same rule as checkWasser, except that the key read from the gis object is e_id; e.g. one
        // row with gebuehren_id 7 is refetched with ABGV=7, while two rows stay as they are under
        // KANAL_MULTI.
        if (array.length() == 1) {
            JSONObject obj = JSONHelper.getObjectFromArray(array, 0);
            List<Pair<String, String>> query = new ArrayList<>();

            if (obj.has("gebuehren_id")) {
                int gId = JSONHelper.getInteger(obj, "gebuehren_id", -1);
                query.add(new Pair<>("ABGV", String.valueOf(gId)));
                result = JNetworkHelper.getInstance().getK5Data("kanal_admin", query);
                result.setSubString(KANAL_SINGLE);

            } else {
                JSONObject gis = JSONHelper.getJSONObject(obj, "gis");
                int kId = JSONHelper.getInteger(gis, "e_id", -1);
                query.add(new Pair<>("OID", String.valueOf(kId)));
                result = JNetworkHelper.getInstance().getK5Data("kanal_admin", query);
                result.setSubString(KANAL_SINGLE);
            }

        } else {
            result.setSubString(KANAL_MULTI);
        }
        return result;
    }


    public void updateWzData() {
        // Runs on its own newly started thread, not on the application's thread handler used by
        // the other requests; the result is posted on wzUpdateResult.
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JNetworkHelper.updateK5WZData();
                wzUpdateResult.postValue(result);
            }
        });
        searchThread.start();
    }


    /**
     * Must finish before the getters below are used: it sets settings, topicList, zaehlerListe,
     * layerObject, layerTopicsToAdd and searchMap, then posts loadingFinished true.
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(),
                        CurrentUser.getInstance().getEmail());
                topicList = settings.getTopicPicklist();
                if (settings.hasWaterModule()) {
                    zaehlerListe = WZaehlerDbHelper.getInstance().getFreieZaehler();
                }

                // Requires the current project to have a k5 module with at least one element; the
                // layer JSON is taken from the first one.
                JModuleElement element = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5")
                        .getElementList().get(0);
                layerObject = JSONHelper.getJSONObjectFromString(element.getLayer());

                // Each topic whose cadAddLayer check passes is appended; the list is only ever
                // appended to here, so a repeat call to loadData adds repeat entries.
                if (settings.cadAddLayer("wasser_admin", "MODULE_WOLFSBERG_WASSER_ADMIN")) {
                    layerTopicsToAdd.add("wasser_admin");
                }
                if (settings.cadAddLayer("kanal_admin", "MODULE_WOLFSBERG_KANAL_ADMIN")) {
                    layerTopicsToAdd.add("kanal_admin");
                }
                if (settings.cadAddLayer("friedhof", "MODULE_WOLFSBERG_FRIEDHOF")) {
                    layerTopicsToAdd.add("friedhof");
                }

                // Each item pairs a label with the search type code that searchData branches on;
                // list order is kept as built.
                searchMap = new HashMap<>();

                List<JSpinnerItem<Integer>> kSearchList = new ArrayList<>();
                kSearchList.add(new JSpinnerItem<>("Konto/Steuernummer", K_KONTO_NR));
                kSearchList.add(new JSpinnerItem<>("Name", K_NAME));
                kSearchList.add(new JSpinnerItem<>("Gebührennummer", K_GEB_ID));
                kSearchList.add(new JSpinnerItem<>("Gis Id", K_GIS_ID));
                searchMap.put("kanal_admin", kSearchList);

                List<JSpinnerItem<Integer>> wSearchList = new ArrayList<>();
                wSearchList.add(new JSpinnerItem<>("Konto/Steuernummer", W_KONTO_NR));
                wSearchList.add(new JSpinnerItem<>("Name", W_NAME));
                wSearchList.add(new JSpinnerItem<>("Gebührennummer", W_GEB_ID));
                wSearchList.add(new JSpinnerItem<>("Gis Id", W_GIS_ID));
                searchMap.put("wasser_admin", wSearchList);

                List<JSpinnerItem<Integer>> fSearchList = new ArrayList<>();
                fSearchList.add(new JSpinnerItem<>("Konto/Steuernummer", F_KONTO_NR));
                fSearchList.add(new JSpinnerItem<>("Name", F_NAME));
                fSearchList.add(new JSpinnerItem<>("Verstorbener", F_VERSTORBENER));
                fSearchList.add(new JSpinnerItem<>("Gebührennummer", F_GEB_ID));
                fSearchList.add(new JSpinnerItem<>("Gis Id", F_GIS_ID));
                fSearchList.add(new JSpinnerItem<>("Grab Id", F_GRAB_ID));
                searchMap.put("friedhof", fSearchList);

                loadingFinished.postValue(true);
            }
        });
    }


    /**
     * Builds a layer from the entry under topic in layerObject, which is set only by loadData.
     */
    public JMapLayer getMapLayer(String topic) {
        return new JMapLayer(JSONHelper.getJSONObject(layerObject, topic));
    }


    /**
     * True for a topic loadData added and not yet removed; removeLayerToAdd drops one occurrence
     * per call.
     */
    public boolean canAddLayer(String topic) {
        return layerTopicsToAdd.contains(topic);
    }


    public void removeLayerToAdd(String topic) {
        layerTopicsToAdd.remove(topic);
    }


    public List<JSpinnerItem<JK5Topic>> getTopicList() {
        return topicList;
    }


    public JK5Settings getSettings() {
        return settings;
    }


    /**
     * Returns null for a topic other than kanal_admin, wasser_admin or friedhof; searchMap exists
     * only after loadData has run.
     */
    public List<JSpinnerItem<Integer>> getSearchPicklist(String topic) {
        return searchMap.get(topic);
    }
}
