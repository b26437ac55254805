/*
 * Turns one JSON search result about a water, sewer or cemetery object into the data that an info
 * screen shows. The constructor parses the result on the application's background thread and fills
 * the private fields. That includes lookups in the local databases for comments, images, meter
 * swaps and meter checks. It then posts true to elementLoaded, and the getters should only be read
 * after that signal. The other public methods each post one job to the same thread and report back
 * through their own LiveData: a WFS feature query, a PDF download, a new local comment and a
 * request to send the protocols again.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules;

import android.content.ContentValues;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.github.mikephil.charting.data.Entry;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSearchResultContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ViewModel built through K5InfoFactory, because the constructor needs the topic and the raw
 * result string. The topic prefix ("wasser_", "kanal_" or "friedhof_") chooses the map layer, the
 * id key and the extra lookups that are done.
 */
public class WInfoModel extends ViewModel {

    /**
     * Becomes true only when the background parse in the constructor reaches its end without an
     * exception. If any step throws, the exception is only printed and this stays false.
     */
    public  MutableLiveData<Boolean>              elementLoaded            = new MutableLiveData<>(false);
    /**
     * Carries the outcome of getGisInfo. The container always holds a JResult, which is an error
     * unless the WFS query returned a feature.
     */
    public  MutableLiveData<JSearchResultContainer> onGisInfoLoaded        = new MutableLiveData<>(null);
    public  MutableLiveData<JResult>              onPdfDownloadFinished    = new MutableLiveData<>(null);
    public  MutableLiveData<JResult>              onResendEmail            = new MutableLiveData<>(null);
    public  MutableLiveData<Boolean>              commentInserted          = new MutableLiveData<>(false);


    /**
     * Chart points built from statistik.statistik, with the year on the x axis and the consumption
     * on the y axis. It stays null when that array is missing or empty.
     */
    public ArrayList<Entry> jahresVerbrauch;

    /**
     * Result of WZaehlerDbHelper.hasComments for the object's v_id. It keeps -1 until that lookup
     * runs, and the lookup only runs for "wasser_" topics that carry a gis block.
     */
    public int waterComments = -1;

    private String topic;
    private String result;
    private JSONObject object;
    private JSONObject gisObject         = null;
    private JSONObject kontoObject       = null;
    private JSONObject gebObject         = null;
    private JSONObject objObj            = null;

    private String     datenschutzProtokoll;
    private String     tauschProtokoll;
    private JSONObject grabObject            = null;
    private List<JSONObject> nutzungsListe      = null;
    private List<JSONObject> verstorbenenListe  = null;
    private List<StringVariantMap> imageList          = null;
    private List<String> kontaktList          = null;
    private List<JSONObject> ablesungList       = null;
    private List<JCheckedSpinnerItem> emailPicklist;

    /**
     * Number of images stored for multimediaString under the open job and task. When it is above
     * zero, tempVectorElement is also built.
     */
    private int      imageCount        = 0;

    private String zaehlerTauschUuid = null;
    private StringVariantMap zaehlerTauschMap = null;
    private String zaehlerCheckUuid  = null;
    private StringVariantMap zaehlerCheckMap  = null;
    private JVectorElement tempVectorElement = null;
    private JMapLayer mapLayer = null;
    /**
     * Key that links images to this object: the full layer name, a space, then the feature name.
     * It stays null when no map layer was chosen.
     */
    private String multimediaString = null;

    public WInfoModel(String topic, String result) {
        this.topic = topic;
        this.result = result;
        // All parsing runs off the calling thread, so right after construction every field is
        // still at its default. Results are only published through postValue.
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    //GIS
                    object = JSONHelper.getJSONObjectFromString(result);
                    if (object.has("gis")) {
                        gisObject = JSONHelper.getJSONObject(object, "gis");
                        JK5Settings settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                        String layerFeatureName = "";
                        // Each topic prefix picks its admin layer and the id field in gis that
                        // names the feature. A topic with none of these prefixes leaves mapLayer
                        // null, so the image lookup is skipped and getGisInfo later reports "No
                        // layer found".
                        if (topic.startsWith("wasser_")) {
                            mapLayer = settings.getMapLayer("wasser_admin", "MODULE_WOLFSBERG_WASSER_ADMIN");
                            // The feature name is the part of the layer name after the first
                            // colon, a dot, then the id. For a layer named "ns:layer" with v_id 12
                            // this gives "layer.12". A layer name without a colon makes index 1
                            // throw, and the catch below then stops the whole parse.
                            layerFeatureName = mapLayer.getLayerName().split(":")[1] + "." + JSONHelper.getString(gisObject, "v_id");
                            int vID = JSONHelper.getInteger(gisObject, "v_id", -1);
                            loadComments(vID);
                            loadImages(vID);
                        }
                        else if (topic.startsWith("kanal_")) {
                            mapLayer = settings.getMapLayer("kanal_admin", "MODULE_WOLFSBERG_KANAL_ADMIN");
                            layerFeatureName = mapLayer.getLayerName().split(":")[1] + "." + JSONHelper.getString(gisObject, "e_id");
                        }
                        else if (topic.startsWith("friedhof_")) {
                            mapLayer = settings.getMapLayer("friedhof", "MODULE_WOLFSBERG_FRIEDHOF");
                            layerFeatureName = mapLayer.getLayerName().split(":")[1] + "." + JSONHelper.getString(gisObject, "gis_id");
                        }
                        if (mapLayer != null) {
                            multimediaString = mapLayer.getLayerName() + " " + layerFeatureName;
                            Pair<String, String> openIds = JWorkspace.getInstance().getOpenJobTaskUuids();
                            imageCount = J2MDbHelper.getInstance().getImageCountForObjectString(openIds.first,
                                    openIds.second, multimediaString);
                            // The pseudo element is only needed when images exist. An empty
                            // wkt_geom is turned into null, just like a missing one.
                            if (imageCount > 0) {
                                String wktGeom = null;
                                if (gisObject.has("wkt_geom")) {
                                    wktGeom = JSONHelper.getString(gisObject, "wkt_geom");
                                    if (wktGeom.isEmpty())
                                        wktGeom = null;
                                }

                                tempVectorElement = JVectorElement.getPseudoElement(wktGeom, mapLayer.getLayerName(), layerFeatureName);
                            }
                        }

                    }

                    //Gebühren
                    if (object.has("gebuehr")) {
                        gebObject = JSONHelper.getJSONObject(object, "gebuehr");

                        // Meter swap and meter check records are looked up by gebuehren_id, and
                        // only for water topics. When a map is found without a "uuid" entry, the
                        // stored uuid falls back to the string "-1".
                        if (gebObject != null) {
                            //Aktuell Wasser only
                            if (topic.startsWith("wasser_")) {
                                zaehlerTauschMap = WZaehlerDbHelper.getInstance().getTauschFromGebuehr(JSONHelper.getInteger(gebObject, "gebuehren_id", -1));
                                if (zaehlerTauschMap != null) {
                                    zaehlerTauschUuid = StringVariantMapHelper.getString(zaehlerTauschMap, "uuid", "-1");

                                }

                                zaehlerCheckMap = WZaehlerDbHelper.getInstance().getCheckFromGebuehr(JSONHelper.getInteger(gebObject, "gebuehren_id", -1));
                                if (zaehlerCheckMap != null) {
                                    zaehlerCheckUuid  = StringVariantMapHelper.getString(zaehlerCheckMap, "uuid", "-1");
                                }
                            }
                        }
                    }
                    if (object.has("objekt")) {
                        objObj = JSONHelper.getJSONObject(object, "objekt");
                    }
                    //Konto
                    if (object.has("konto")) {
                        kontoObject = JSONHelper.getJSONObject(object, "konto");
                        // Each contact category holds a JSON array. Every entry becomes one line
                        // with a display label, for example "Tel: 0123". If no category gives an
                        // entry, the list is set back to null so that callers only need a null
                        // check.
                        if (kontoObject.has("kontakte")) {
                            kontaktList = new ArrayList<>();
                            JSONObject kontakte = JSONHelper.getJSONObject(kontoObject, "kontakte");
                            addKontakt(kontaktList, kontakte, "Telefon", "Tel");
                            addKontakt(kontaktList, kontakte, "Mobile", "Mobile");
                            addKontakt(kontaktList, kontakte, "Email", "Email");
                            addKontakt(kontaktList, kontakte, "Fax", "Fax");
                            addKontakt(kontaktList, kontakte, "Sonstiges", "Sonstiges");
                            if (kontaktList.size() == 0)
                                kontaktList = null;
                        }
                    }
                    if (object.has("grab")) {
                        grabObject = JSONHelper.getJSONObject(object, "grab");
                        // Holders of usage rights and deceased persons are only read when a grab
                        // block is present. Each list is sorted newest first by its integer date
                        // field, and an empty array leaves the list null.
                        if (object.has("nutzungsberechtigte")) {
                            JSONArray nutzArr = JSONHelper.getJSONArray(object, "nutzungsberechtigte");
                            nutzungsListe = new ArrayList<>();
                            for (int i = 0; i < nutzArr.length(); i++) {
                                nutzungsListe.add(JSONHelper.getObjectFromArray(nutzArr, i));
                            }
                            if (nutzungsListe.size() == 0) {
                                nutzungsListe = null;
                            } else {
                                nutzungsListe.sort(new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject o1, JSONObject o2) {
                                        // The comparator subtracts the two dates in reverse order,
                                        // so a larger nutzung_von comes first. A missing value
                                        // counts as 0 and sorts last.
                                        return JSONHelper.getInteger(o2, "nutzung_von", 0) -
                                                JSONHelper.getInteger(o1, "nutzung_von", 0);
                                    }
                                });
                            }
                        }
                        if (object.has("verstorbene")) {
                            JSONArray nutzArr = JSONHelper.getJSONArray(object, "verstorbene");
                            verstorbenenListe = new ArrayList<>();
                            for (int i = 0; i < nutzArr.length(); i++) {
                                verstorbenenListe.add(JSONHelper.getObjectFromArray(nutzArr, i));
                            }
                            if (verstorbenenListe.size() == 0) {
                                verstorbenenListe = null;
                            } else {
                                verstorbenenListe.sort(new Comparator<JSONObject>() {
                                    @Override
                                    public int compare(JSONObject o1, JSONObject o2) {
                                        return JSONHelper.getInteger(o2, "todesdatum", 0) -
                                                JSONHelper.getInteger(o1, "todesdatum", 0);
                                    }
                                });
                            }
                        }
                    }

                    // Holds one "ablese_datum_endstand" key per reading that is kept, for example
                    // "20230115_4821". It is used below so that missing_states does not add a
                    // reading that is already listed.
                    List<String> ableseDates = new ArrayList<>();

                    if (object.has("statistik")) {
                        JSONObject vObj = JSONHelper.getJSONObject(object, "statistik");
                        if (vObj.has("ablesungen")) {
                            JSONArray stats = JSONHelper.getJSONArray(vObj, "ablesungen");
                            ablesungList = new ArrayList<>();
                            for (int i = 0; i < stats.length(); i++) {
                                JSONObject stat = JSONHelper.getObjectFromArray(stats, i);
                                int ADate = JSONHelper.getInteger(stat, "ablese_datum", -1);
                                // A reading is kept when its date is not 0. That includes a
                                // missing date, which reads as -1. A reading dated 0 is kept only
                                // when it carries prev_kontonummer and that value differs from
                                // kontonummer.
                                if (ADate != 0) {
                                    ablesungList.add(stat);
                                    ableseDates.add(JSONHelper.getInteger(stat, "ablese_datum", -1) + "_" +
                                            JSONHelper.getInteger(stat, "endstand", -1));
                                } else if (stat.has("prev_kontonummer") &&
                                        JSONHelper.getInteger(stat, "prev_kontonummer", 0) !=
                                                JSONHelper.getInteger(stat, "kontonummer", 0)) {
                                    ablesungList.add(stat);
                                    ableseDates.add(JSONHelper.getInteger(stat, "ablese_datum", -1) + "_" +
                                            JSONHelper.getInteger(stat, "endstand", -1));
                                }
                            }
                        }
                        // The top-level missing_states array is only read inside the statistik
                        // block. Entries whose date and end reading match a kept reading are
                        // skipped, and the list is created here if ablesungen was absent.
                        if (object.has("missing_states")) {
                            if (ablesungList == null) {
                                ablesungList = new ArrayList<>();
                            }
                            JSONArray missings = JSONHelper.getJSONArray(object, "missing_states");
                            for (int i = 0; i < missings.length(); i++) {
                                JSONObject missing = JSONHelper.getObjectFromArray(missings, i);
                                String datstr = JSONHelper.getInteger(missing, "ablese_datum", -1) + "_" +
                                        JSONHelper.getInteger(missing, "endstand", -1);
                                if (!ableseDates.contains(datstr)) {
                                    ablesungList.add(missing);
                                }
                            }
                        }
                        if (ablesungList != null) {
                            ablesungList.sort(new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject o1, JSONObject o2) {

                                    // Sorts newest date first, and for equal dates the higher end
                                    // reading first. Integer.compare is used here, so very
                                    // different values cannot overflow the way a subtraction
                                    // could.
                                    int dateCompare = Integer.compare(JSONHelper.getInteger(o2, "ablese_datum", -1),
                                            JSONHelper.getInteger(o1, "ablese_datum", -1));
                                    if (dateCompare != 0)
                                        return dateCompare;
                                    return Integer.compare(JSONHelper.getInteger(o2, "endstand", -1),
                                            JSONHelper.getInteger(o1, "endstand", -1));
                                }
                            });
                        }
                        if (vObj.has("statistik")) {
                            jahresVerbrauch = new ArrayList<>();
                            JSONArray jsa = JSONHelper.getJSONArray(vObj, "statistik");
                            // Walks the array from its last element to its first, so the entries
                            // are added in the reverse of the order that the server sent.
                            for (int j = jsa.length() - 1; j >= 0; j--) {
                                JSONObject jso = JSONHelper.getObjectFromArray(jsa, j);
                                jahresVerbrauch.add(new Entry(JSONHelper.getInteger(jso, "jahr", 0),
                                        ((Integer) JSONHelper.getInteger(jso, "verbrauch", 0)).floatValue()));
                            }
                            if (jahresVerbrauch.size() == 0) {
                                jahresVerbrauch = null;
                            }
                        }
                        // The protocols are only read when a statistik block is also present.
                        // Their presence drives hasProtokoll.
                        if (object.has("protokolle")) {
                            JSONObject protoObj = JSONHelper.getJSONObject(object, "protokolle");
                            if (protoObj.has("datenschutz")) {
                                datenschutzProtokoll = JSONHelper.getString(protoObj, "datenschutz");
                            }
                            if (protoObj.has("t_protokoll")) {
                                tauschProtokoll = JSONHelper.getString(protoObj, "t_protokoll");
                            }
                            // Addresses in t_protokoll_email are separated by semicolons and are
                            // added as they are, without a label, skipping any string already in
                            // the list. kontaktList is created here if the konto block gave none.
                            if (protoObj.has("t_protokoll")) {
                                String t_email = JSONHelper.getString(protoObj, "t_protokoll_email", "");
                                if (!t_email.isEmpty()) {
                                    if (kontaktList == null) {
                                        kontaktList = new ArrayList<>();
                                    }
                                    String[] emails = t_email.split(";");
                                    for (String email : emails) {
                                        if (!kontaktList.contains(email))
                                            kontaktList.add(email);
                                    }
                                }
                            }
                        }
                    }

                    elementLoaded.postValue(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requires the constructor's parse to have finished, since it reads mapLayer and gisObject.
     * Every path posts exactly one container to onGisInfoLoaded.
     */
    public void getGisInfo() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The container starts as a generic error, so every early return below posts a
                // failure unless the query succeeds.
                JSearchResultContainer result = new JSearchResultContainer(mapLayer, "");
                result.setResult(JResult.getError("Error"));
                if (mapLayer == null)    {
                    result.setResult(JResult.getError("No layer found"));
                    onGisInfoLoaded.postValue(result);
                    return;
                }
                String filter = null;
                if (topic.startsWith("wasser_")) {
                    // The filter compares the quoted id column with the raw id value, for example
                    // "v_id" = 12 with v_id in double quotes. mapLayer is only set inside the gis
                    // branch, so gisObject is never null here.
                    filter = "\"v_id\" = " + JSONHelper.getString(gisObject, "v_id");
                }
                else if (topic.startsWith("kanal_")) {
                    filter = "\"e_id\" = " + JSONHelper.getString(gisObject, "e_id");
                }
                else if (topic.startsWith("friedhof_")) {
                    filter = "\"gis_id\" = " + JSONHelper.getString(gisObject, "gis_id");
                }
                else {
                    onGisInfoLoaded.postValue(result);
                    return;
                }

                JResult res = JWfsParser.getSingleFeatureFromSearch(mapLayer, filter);
                if (res.isError()) {
                    onGisInfoLoaded.postValue(result);
                    return;
                }
                // On success the feature returned by the WFS parser becomes the container's
                // element, and the count is fixed at 1.
                result.setResult(JResult.getSuccessObject(null));
                result.setjVectorElement((JVectorElement) res.getResultObject());
                result.setCount(1L);
                onGisInfoLoaded.postValue(result);
            }
        });
    }

    private void loadComments(int vID) {
        waterComments = WZaehlerDbHelper.getInstance().hasComments(vID);
    }

    private void loadImages(int vID) {
        imageList = WZaehlerDbHelper.getInstance().getImageList(vID);
    }

    public List<StringVariantMap> getImageList() {
        return imageList;
    }

    /**
     * True when either the privacy protocol or the swap protocol was present in protokolle.
     */
    public boolean hasProtokoll() {
        if (datenschutzProtokoll != null)
            return true;
        return tauschProtokoll != null;
    }

    public String getTauschProtokoll() {
        return tauschProtokoll;
    }

    public String getDatenschutzProtokoll() {
        return datenschutzProtokoll;
    }

    public JVectorElement getTempVectorElement() {
        return tempVectorElement;
    }

    public int getImageCount () {
        return imageCount;
    }

    public String getMultimediaString() {
        return multimediaString;
    }

    public JSONObject getGrabObject() {
        return grabObject;
    }

    public List<JSONObject> getNutzungsListe() {
        return nutzungsListe;
    }

    public List<JSONObject> getVerstorbenenListe() {
        return verstorbenenListe;
    }

    public List<String> getKontaktList() {
        return kontaktList;
    }

    /**
     * Appends one labelled line for each entry of the named array. Entries that cannot be read as
     * strings are skipped without notice, and a missing field adds nothing.
     */
    public void addKontakt(List<String> kontaktList, JSONObject kontaktObj, String fieldName, String fieldDisplayName) {
        if  (kontaktObj.has(fieldName)) {
            JSONArray field = JSONHelper.getJSONArray(kontaktObj, fieldName);
            for (int i = 0; i < field.length(); i++) {
                try {
                    kontaktList.add(fieldDisplayName + ": " + field.getString(i));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The link is passed on to the network helper unchanged, and its JResult is posted as it is.
     */
    public void downloadPdfFile(String link) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPdfDownloadFinished.postValue(JNetworkHelper.downloadK5Protokoll(link));
            }
        });
    }

    /**
     * Inserts a new water note for the current user into vp_notitzen. k_sync_status is set to 1
     * and bild to 0.
     */
    public void createWasserComment(String comment) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("uuid", UUID.randomUUID().toString());
                values.put("n_name", CurrentUser.getInstance().getEmail());
                values.put("info", comment);
                values.put("quelle", "Job2map");
                values.put("bild", 0);
                values.put("k_sync_status", 1);
                // The date is stored as an integer in the form yyyyMMdd, for example 20240305,
                // using the device's default time zone.
                values.put("datum", Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(new Date())));
                // The meter number, calibration year and fee id come from the fee block, with -1
                // for each missing key. The columns are left out completely when there is no fee
                // block, and v_id is left out when there is no gis block.
                if (gebObject != null) {
                    values.put("zaehler_nr", JSONHelper.getInteger(gebObject, "zaehler_nr", -1));
                    values.put("eichjahr", JSONHelper.getInteger(gebObject, "zaehler_eichjahr", -1));
                    values.put("gebuehren_id", JSONHelper.getInteger(gebObject, "gebuehren_id", -1));
                }
                if (gisObject != null) {
                    values.put("v_id", JSONHelper.getInteger(gisObject, "v_id", -1));
                }
                WZaehlerDbHelper.getInstance().getDatabase().insert("vp_notitzen", null, values);
                // Posted after the insert call without checking what the insert returned.
                commentInserted.postValue(true);
            }
        });
    }


    public List<JSONObject> getAblesungList() {
        return ablesungList;
    }

    public String getTopic() {
        return topic;
    }

    public JSONObject getObject() {
        return object;
    }

    public JSONObject getGisObject() {
        return gisObject;
    }

    public JSONObject getKontoObject() {
        return kontoObject;
    }

    public JSONObject getGebObject() {
        return gebObject;
    }

    public JSONObject getObjObj() {
        return objObj;
    }

        public String getZaehlerCheckUuid() {
        return zaehlerCheckUuid;
    }

    /**
     * True only when the meter check record has c_saved equal to "1". A missing key falls back to
     * "0".
     */
    public boolean isZaehlerCheckSaved() {
        return StringVariantMapHelper.getString(zaehlerCheckMap, "c_saved", "0").equals("1");
    }

    public String getZaehlerTauschUuid() {
        return zaehlerTauschUuid;
    }


    /**
     * Same rule as the check, but using the wz_saved entry of the meter swap record.
     */
    public boolean isZaehlerTauschSaved() {
        return StringVariantMapHelper.getString(zaehlerTauschMap, "wz_saved", "0").equals("1");
    }

    /**
     * Returns null when no fee block was parsed.
     */
    public String getZaehlerNr() {
        if (gebObject != null) {
            return JSONHelper.getString(gebObject, "zaehler_nr");
        }
        return null;
    }

    public List<JCheckedSpinnerItem> getEmailPicklist() {
        if(emailPicklist == null) {
            emailPicklist = new ArrayList<>();
            if (kontaktList != null) {
                for (String k: kontaktList) {
                    String emailRegex = "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+";

                    // Compile the regex
                    Pattern pattern = Pattern.compile(emailRegex);

                    // Create Matcher instance
                    Matcher matcher = pattern.matcher(k);

                    // Collect all email addresses
                    while (matcher.find()) {
                        emailPicklist.add(new JCheckedSpinnerItem(matcher.group(),"", false));
                    }
                }
            }
        }
        return emailPicklist;
    }

    /**
     * Posts the protokolle uuid together with the chosen recipients. Each protocol flag is only
     * added when it is true, so a false parameter leaves its key out of the request instead of
     * sending false.
     */
    public void resendEmail(boolean dParam, boolean tParam, String mails) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String uuid = JSONHelper.getString(JSONHelper.getJSONObject(object, "protokolle"), "uuid");
                JSONObject objectToPost = new JSONObject();
                JSONHelper.setString(objectToPost, "uuid", uuid);
                if (dParam) {
                    JSONHelper.setBoolean(objectToPost, "datenschutz", true);
                }
                if (tParam) {
                    JSONHelper.setBoolean(objectToPost, "t_protokoll", true);
                }
                JSONHelper.setString(objectToPost, "email", mails);
                onResendEmail.postValue(JNetworkHelper.resendK5Protokoll(objectToPost));
            }
        });
    }


    /**
     * Passes the topic and result string into the ViewModel's constructor. Any model class that
     * WInfoModel cannot be assigned to is rejected with an IllegalArgumentException.
     */
    public static class K5InfoFactory extends ViewModelProvider.NewInstanceFactory {

        private final String topic;
        private final String result;

        public K5InfoFactory(String topic, String result) {
            this.result = result;
            this.topic = topic;
        }
        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass.isAssignableFrom(WInfoModel.class)) {
                return (T) new WInfoModel(topic, result);
            }
            throw new IllegalArgumentException("wrong model class");
        }

    }

}
