/*
 * Fetches one meter exchange from the server by a search string on the app's background thread
 * handler. From the JSON it derives the installer's full name, protocol links, a contact list,
 * notes and matched image entries, then posts tauschLoaded. Reset, export toggle, PDF download and
 * e-mail resend each run on the same handler and report their JResult through their own LiveData.
 * The getters and the actions that read tausch depend on fields set in load, so they should be
 * used only after tauschLoaded has fired. The e-mail picker is built lazily from the loaded
 * contacts and the stored protocol addresses.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTauschInfoModel extends JViewModel {

    /**
     * Posted at the end of load whether or not the request failed.
     */
    public MutableLiveData<JResult> tauschLoaded = new MutableLiveData<>();

    /**
     * Each of these four receives the JResult of its matching action and starts as null.
     */
    public MutableLiveData<JResult> onResendEmail = new MutableLiveData<>(null);
    public MutableLiveData<JResult> onPdfDownloadFinished = new MutableLiveData<>(null);
    public MutableLiveData<JResult> onExportStateChanged = new MutableLiveData<>(null);
    public MutableLiveData<JResult> onReset = new MutableLiveData<>(null);

    /**
     * Stays null when the request fails, because it is assigned only on success.
     */
    public JSONObject tausch;
    /**
     * Null unless the loaded exchange has a "notes" key.
     */
    private List<JSONObject> noteList;

    /**
     * Built on the first getEmailPicklist call and reused afterwards.
     */
    private List<JCheckedSpinnerItem> emailPicklist;

    private String searchString;

    /**
     * Null when the exchange has no "kontakte" or when none of the five categories yields an
     * entry.
     */
    private List<String> kontaktList;
    private String name = null;
    private boolean hasNotes = false;
    private boolean hasProtokolle = false;
    private String datenschutz = null;
    private String tauschProtokoll = null;
    /**
     * One entry per image type that has a matching element in the "bilder" array.
     */
    private List<StringVariantMap> imageMapList = new ArrayList<>();

    /**
     * Loading starts at once in the background, so every derived field is unset until tauschLoaded
     * fires.
     */
    public AllTauschInfoModel(String searchString) {
        this.searchString = searchString;
        load();
    }

    private void load(){

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                JResult tauschRes = JNetworkHelper.getInstance().getZaehlerTauschInfo(searchString);

                if(!tauschRes.isError()){
                    tausch = JSONHelper.getJSONObjectFromString(tauschRes.getResultString());

                    //name
                    if(tausch.has("t_name")){
                        // Looks up a display name for the t_name value; name stays null when the
                        // key is absent.
                        name = J2MDbHelper.getInstance().getFullName(JSONHelper.getString(tausch, "t_name"));
                    }

                    //protokolle
                    if(tausch.has("uuid")){
                        String uuid = JSONHelper.getString(tausch, "uuid");

                        // Both links are built only when the exchange has a uuid; the privacy link
                        // adds a datenschutz flag to the same query, and either one sets
                        // hasProtokolle.
                        if(tausch.has("datenschutz")){
                            hasProtokolle = true;
                            datenschutz = "https://portal.example/Verwaltung/GetTProtokolle?uuid=" +
                                    uuid + "&datenschutz=t";
                        }
                        if(tausch.has("t_protokoll")){
                            hasProtokolle = true;
                            tauschProtokoll = "https://portal.example/Verwaltung/GetTProtokolle?uuid=" + uuid;
                        }
                    }


                    //kontakte
                    if(tausch.has("kontakte")){
                        // Categories are added in a fixed order, Telefon, Mobile, Email, Fax and
                        // Sonstiges, each entry prefixed with its label, for example "Tel: "
                        // followed by the number.
                        kontaktList = new ArrayList<>();

                        JSONObject kontakteObj = JSONHelper.getJSONObject(tausch, "kontakte");
                        addKontakt(kontaktList, kontakteObj, "Telefon", "Tel");
                        addKontakt(kontaktList, kontakteObj, "Mobile", "Mobile");
                        addKontakt(kontaktList, kontakteObj, "Email", "Email");
                        addKontakt(kontaktList, kontakteObj, "Fax", "Fax");
                        addKontakt(kontaktList, kontakteObj, "Sonstiges", "Sonstiges");

                        // An empty list is turned into null, so callers test for null rather than
                        // for size.
                        if(kontaktList.size() == 0)
                            kontaktList = null;
                    }

                    //notes
                    hasNotes = tausch.has("notes");
                    // Notes keep the order of the JSON array.
                    if(hasNotes){
                        noteList = new ArrayList<>();
                        JSONArray notes = JSONHelper.getJSONArray(tausch, "notes");
                        for(int i = 0; i < notes.length(); i++){
                            noteList.add(JSONHelper.getObjectFromArray(notes, i));
                        }
                    }

                    //bilder
                    JSONArray array = JSONHelper.getJSONArray(tausch, "bilder");
                    // Image types are added in this order: old meter, new meter, document,
                    // situation.
                    addImageMap("bild_wz_alt", array);
                    addImageMap("bild_wz_neu", array);
                    addImageMap("bild_dokument", array);
                    addImageMap("bild_situation", array);
                }

                tauschLoaded.postValue(JNetworkHelper.getInstance().getZaehlerTauschInfo(searchString));
            }
        });




    }

    /**
     * Asks the server to reset this exchange and posts the result to onReset.
     */
    public void resetTausch(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onReset.postValue(JNetworkHelper.resetZaehlerTausch(searchString));
            }
        });
    }

    /**
     * Sends mode "tausch", the uuid of the loaded exchange and the new export flag; it reads
     * tausch, so it needs a finished load.
     */
    public void toggleExportState(boolean state){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JSONObject jObj = new JSONObject();
                JSONHelper.setString(jObj, "mode", "tausch");
                JSONHelper.setString(jObj, "uuid", JSONHelper.getString(tausch, "uuid"));
                JSONHelper.setBoolean(jObj, "export", state);

                onExportStateChanged.postValue(JNetworkHelper.changeZaehlerTauschExportState(jObj));
            }
        });
    }

    /**
     * Finds the first element of array whose "pfad" equals, ignoring case, the file name stored
     * under imageType, copies it and sets "typ" to imageType. For example, a bild_wz_alt of
     * "a.jpg" matches a pfad of "A.JPG". No file name means nothing is added.
     */
    private void addImageMap(String imageType, JSONArray array){

        String fileName = JSONHelper.getNullString(tausch, imageType);
        if(fileName != null){
            for(int i = 0; i < array.length(); i++){
                JSONObject obj = JSONHelper.getObjectFromArray(array, i);
                if(JSONHelper.getString(obj, "pfad").equalsIgnoreCase(fileName))
                {
                    StringVariantMap imageMap = StringVariantMapHelper.getMapFromJSON(obj);
                    imageMap.set("typ", new Variant(imageType));
                    imageMapList.add(imageMap);
                    break;
                }
            }
        }
    }

    /**
     * Downloads the protocol at link in the background and posts the result to
     * onPdfDownloadFinished.
     */
    public void downloadPdfFile(String link){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                onPdfDownloadFinished.postValue(JNetworkHelper.downloadK5Protokoll(link));
            }
        });
    }



    public List<StringVariantMap> getImageMapList() {
        return imageMapList;
    }

    public JSONObject getTausch() {
        return tausch;
    }

    /**
     * email
     */
    public void resendEmail(boolean datenschutz, boolean protokoll, String email){



        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                String uuid = JSONHelper.getString(tausch, "uuid");

                JSONObject jObj = new JSONObject();
                JSONHelper.setString(jObj, "uuid", uuid);
                if(datenschutz)
                    JSONHelper.setBoolean(jObj, "datenschutz", true);
                if(protokoll)
                    JSONHelper.setBoolean(jObj, "t_protokoll", true);

                JSONHelper.setString(jObj, "email", email);

                onResendEmail.postValue(JNetworkHelper.resendK5Protokoll(jObj));
            }
        });


    }

    public List<JCheckedSpinnerItem> getEmailPicklist() {

        if(emailPicklist == null){

            emailPicklist = new ArrayList<>();
            List<String> emailList = new ArrayList<>();

            //kontakte ermitteln und emails erstellen
            if(kontaktList != null)
            {
                for(String kontakt : kontaktList){
                    Pattern pattern = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
                    Matcher matcher = pattern.matcher(kontakt);
                    while (matcher.find()) {
                        emailPicklist.add(new JCheckedSpinnerItem(matcher.group(), "", false));
                        emailList.add(matcher.group());
                    }
                }
            }

            // Reads tausch, so this call needs a successful load.
            if(tausch.has("t_protokoll_email")){

                String[] sliced = JSONHelper.getString(tausch, "t_protokoll_email").split(";");

                for(String email : sliced){
                    if(!emailList.contains(email)){
                        emailPicklist.add(new JCheckedSpinnerItem(email, "", false));
                    }
                }
            }
        }

        return emailPicklist;
    }

    /**
     * Adds every element of the array under key as "text: value"; an element that getString throws
     * on is skipped without notice.
     */
    public void addKontakt(List<String> kontakteList, JSONObject objKontakte, String key, String text){

        if(objKontakte.has(key)){
            JSONArray array = JSONHelper.getJSONArray(objKontakte, key);
            for(int i = 0; i < array.length(); i++){
                try{
                    String val = array.getString(i);
                    kontakteList.add(text + ": " + val);
                }catch (Exception ex){}
            }
        }
    }


    public List<String> getKontaktList() {
        return kontaktList;
    }

    public String getDatenschutz() {
        return datenschutz;
    }

    public String getTauschProtokoll() {
        return tauschProtokoll;
    }

    public boolean isHasProtokolle() {
        return hasProtokolle;
    }

    public String getName() {
        return name;
    }

    public boolean hasNotes() {
        return hasNotes;
    }

    public List<JSONObject> getNoteList() {
        return noteList;
    }




    /**
     * Passes the search string to the view model, since the default factory cannot supply
     * constructor arguments.
     */
    public static class AllTauschInfoFactory extends ViewModelProvider.NewInstanceFactory {

        private final String searchString;

        public AllTauschInfoFactory(String searchString) {
            this.searchString = searchString;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

            if (modelClass.isAssignableFrom(AllTauschInfoModel.class)){
                return (T) new AllTauschInfoModel(searchString);
            }else{
                throw new IllegalArgumentException("wrong model class");
            }

        }
    }
}
