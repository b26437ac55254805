/*
 * Holds state for editing one meter check. The constructor, run on the application's thread
 * handler, builds JK5Settings for the current project and user, loads the check picklist, and
 * reads the aufgaben topics and group-expansion flags from the layer JSON of the first element of
 * the "k5" module. It then resolves the record named by uuid and posts elementLoaded; getters such
 * as getMap, getSettings and getAufgabenPicklist depend on that signal. reloadZaehler,
 * addMeterToCheck, loadImageList and save each work on the same thread and report through their
 * own LiveData. Image capture follows the createImageFile, then setImageFile or
 * deleteImageTempFile sequence over imageViewId and imageTempFile, and save reads the accepted
 * files back by view id.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckEditModel extends ViewModel implements IK5Zaehlertausch {
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<StringVariantMap> saveFinished = new MutableLiveData<>(null);
    public MutableLiveData<Boolean> elementReloaded = new MutableLiveData<>(false);
    public MutableLiveData<JSpinnerItem<StringVariantMap>> meterReady = new MutableLiveData<>(null);
    public MutableLiveData<Boolean> imageListLoaded = new MutableLiveData<>(false);

    /**
     * Set by save before its background work starts, so an observer of saveFinished can tell
     * whether the check was finished or only stored.
     */
    public boolean finish = false;

    private JK5Settings settings;
    private List<JSpinnerItem<StringVariantMap>> picklistZaehlerCheck = new ArrayList<>();
    /**
     * Only stored and returned for the view; nothing in this class reads it.
     */
    private JSpinnerItem<StringVariantMap> lastSelectedItem;
    private List<JSpinnerItem<Integer>> aufgabenPicklist;
    /**
     * Maps topic id to text; it is filled alongside aufgabenPicklist so that getAufgabenText can
     * look up a text by id.
     */
    private HashMap<Integer, String> aufgabenMap = new HashMap<>();
    private JSONObject expandGroupObject;
    private String uuid;
    /**
     * The check record being edited; it is null when uuid is null or no record could be found.
     */
    private StringVariantMap map;
    private List<StringVariantMap> imageList;
    private int imageViewId = -1;
    private HashMap<Integer, File> imageFiles = new HashMap<>();
    private File imageTempFile;

    /**
     * Lets ViewModelProvider create the model with a uuid argument, since NewInstanceFactory
     * itself only calls a no-argument constructor; requesting any other class raises
     * IllegalArgumentException.
     */
    public static class WZCEditFactory extends ViewModelProvider.NewInstanceFactory {

        private final String uuid;
        public WZCEditFactory(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass.isAssignableFrom(CheckEditModel.class)) {
                // This unchecked cast holds because isAssignableFrom has just confirmed that the
                // requested type accepts a CheckEditModel.
                return (T) new CheckEditModel(uuid);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }


    public CheckEditModel(String uuid) {
        this.uuid = uuid;

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                // Settings must exist first because they are passed into getCheckZaehler.
                picklistZaehlerCheck = WZaehlerDbHelper.getInstance().getCheckZaehler(picklistZaehlerCheck, settings);

                // Always uses the first element of the "k5" module; its layer string is parsed
                // twice, once for each JSON key read.
                JModuleElement element = JWorkspace.getInstance().getJUser()
                        .getCurrentProject().getModules().get("k5").getElementList().get(0);
                JSONArray aufgabenArr = JSONHelper.getJSONArray(JSONHelper.getJSONObjectFromString(element.getLayer()), "zaehler_check_topics");
                expandGroupObject = JSONHelper.getJSONObject(JSONHelper.getJSONObjectFromString(element.getLayer()), "check_expand");

                aufgabenPicklist = new ArrayList<>();
                // Each topic object gives an integer "aufgabe" id (-1 when missing) and a "text".
                // With duplicate ids, both entries appear in the picklist, but aufgabenMap keeps
                // the text of the last one.
                for(int i=0; i<aufgabenArr.length(); i++){
                    JSONObject obj = JSONHelper.getObjectFromArray(aufgabenArr, i);
                    int id = JSONHelper.getInteger(obj, "aufgabe", -1);
                    String text = JSONHelper.getString(obj, "text");
                    aufgabenPicklist.add(new JSpinnerItem<>(text, id));
                    aufgabenMap.put(id, text);
                }

                if(uuid!=null){
                    //zaehler_nr
                    if(uuid.startsWith("___znr___") ){
                        String zNr = uuid.replace("___znr___", "");
                        map = WZaehlerDbHelper.getInstance().getCheckInfo(zNr);
                        // If the record is not stored locally, it is fetched from the server. On
                        // success, the map is added to the picklist under its own zaehler_nr and
                        // marked CREATION="t"; on a network error, map stays null.
                        if(map==null) {
                            JResult result = JNetworkHelper.getZaehlercheckSingle(zNr);
                            if (!result.isError()) {
                                map = StringVariantMapHelper.getMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()));
                                picklistZaehlerCheck.add(new JSpinnerItem<>(StringVariantMapHelper.getString(map, "zaehler_nr", "-1"), map));
                                StringVariantMapHelper.setString(map, "CREATION", "t");
                            }
                        }
                    }else{
                        map = WZaehlerDbHelper.getInstance().getCheckInfo(uuid);
                    }
                }

                // Posted whether or not a record was found, so observers must check getMap for
                // null.
                elementLoaded.postValue(true);
            }
        });
    }

    public boolean expandGroup(String key) {
        // Returns false for any key not present in the check_expand object.
        return JSONHelper.getBoolean(expandGroupObject, key, false);
    }

    public void reloadZaehler() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The list is emptied and passed to getCheckZaehler, and the list it returns
                // replaces the field.
                picklistZaehlerCheck.clear();
                picklistZaehlerCheck = WZaehlerDbHelper.getInstance().getCheckZaehler(picklistZaehlerCheck, settings);

                elementReloaded.postValue(true);
            }
        });
    }

    public void addMeterToCheck(String zNr, boolean refresh) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Finds the first picklist entry whose zaehler_nr equals zNr exactly, comparing
                // against "0" when an entry lacks the key.
                boolean found = false;
                JSpinnerItem<StringVariantMap> item = null;
                for(JSpinnerItem<StringVariantMap> i : picklistZaehlerCheck){
                    if(StringVariantMapHelper.getString(i.getContent(), "zaehler_nr", "0").equals(zNr)){
                        item = i;
                        found = true;
                        break;
                    }
                }

                // With refresh set, the server copy is requested. On success, an existing entry is
                // updated in place, with NOINFO removed and the JSON merged into its map;
                // otherwise a new item is built from the response and labelled by its zaehler_nr,
                // or "-1" if that is absent. On a network error, the local state is used
                // unchanged.
                if(refresh){
                    JResult result = JNetworkHelper.getZaehlercheckSingle(zNr);
                    if (!result.isError()) {
                        if(found) {
                            if(item.getContent().has_key("NOINFO")) item.getContent().del("NOINFO");
                            StringVariantMapHelper.setMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()), item.getContent());
                        }else {
                            StringVariantMap map = StringVariantMapHelper.getMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()));
                            item = new JSpinnerItem<>(StringVariantMapHelper.getString(map, "zaehler_nr", "-1"), map);
                        }
                    }
                }

                // Reached only when the meter is not in the picklist and no server copy was
                // obtained; the result is a placeholder with the number and NOINFO="t".
                if(item==null){
                    StringVariantMap map = new StringVariantMap();
                    map.set("zaehler_nr", new Variant(zNr));
                    map.set("NOINFO", new Variant("t"));
                    item = new JSpinnerItem<>(zNr, map);
                }

                // NEW="t" marks any item not taken from the picklist, including one just fetched
                // from the server; such items are published but not added to picklistZaehlerCheck.
                // Example: refresh=false with an unknown "123" yields {zaehler_nr:"123",
                // NOINFO:"t", NEW:"t"}.
                if(!found){
                    item.getContent().set("NEW", new Variant("t"));
                }

                meterReady.postValue(item);
            }
        });
    }

    /**
     * Liefert die zuletzt über loadImageList geladenen Bilder
     */
    public List<StringVariantMap> getImageList() {
        return imageList;
    }

    public void save(StringVariantMap map, boolean finish) {
        this.finish = finish;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Accepted photos for the two image views are recorded by file name only, in
                // bild_ablesung and bild_situation; a view with no stored file, or one whose file
                // no longer exists, leaves its key untouched.
                File file = getImageFile(R.id.wz_bild_old);
                if(file!=null && file.exists()) StringVariantMapHelper.setString(map, "bild_ablesung", file.getName());
                file = getImageFile(R.id.wz_bild_overview);
                if(file!=null && file.exists()) StringVariantMapHelper.setString(map, "bild_situation", file.getName());

                // insertCheck receives the finish flag, and only a finished check starts the
                // WZTWorker data sync; saveFinished then receives the same map that was stored.
                WZaehlerDbHelper.getInstance().insertCheck(map, finish);
                if(finish) WZTWorker.startDataSync();
                saveFinished.postValue(map);
            }
        });
    }


    //GETTER
    public JK5Settings getSettings() {
        return settings;
    }

    public List<JSpinnerItem<Integer>> getAufgabenPicklist() {
        return aufgabenPicklist;
    }

    public StringVariantMap getMap() {
        return map;
    }

    public String getUuid() {
        // Once a record is loaded, its "uuid" value wins, or "" if the key is missing. Before
        // that, or when no record was found, the constructor argument is returned, which may still
        // carry the "___znr___" marker.
        if(map!=null){
            return StringVariantMapHelper.getString(map, "uuid", "");
        }
        return uuid;
    }

    public void loadImageList(StringVariantMap map) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Reset first so a previous list never survives; a list is loaded only for maps
                // without NOINFO that carry a v_id other than -1, so placeholders always end with
                // null.
                imageList=null;
                if(!map.has_key("NOINFO")){
                    int vId = StringVariantMapHelper.getInt(map , "v_id", -1);
                    if(vId != -1){
                        imageList = WZaehlerDbHelper.getInstance().getImageList(vId);
                    }
                }

                // Posted true in every case, so observers must handle a null image list.
                imageListLoaded.postValue(true);
            }
        });
    }

    public JSpinnerItem<StringVariantMap> getLastSelectedItem() {
        return lastSelectedItem;
    }

    public void setLastSelectedItem(JSpinnerItem<StringVariantMap> lastSelectedItem) {
        this.lastSelectedItem = lastSelectedItem;
    }

    public List<JSpinnerItem<StringVariantMap>> getPicklistZaehlerCheck() {
        return picklistZaehlerCheck;
    }

    public String getAufgabenText(int abgabe_int) {
        // Returns null for an id that is not among the loaded topics, or before the constructor's
        // load has finished.
        return aufgabenMap.get(abgabe_int);
    }


    /**
     * Löscht das temporäre File aus dem Kamera Intent, wenn dieser beendet wurde ohne die Bildaufnahme zu bestätigen
     */
    public void deleteImageTempFile(){
        // Removing the temp file and the pending id keeps a later setImageFile from filing a photo
        // that was never confirmed.
        if(imageTempFile != null && imageTempFile.exists()){
            try{
                imageTempFile.delete();
            }catch(Exception e){

            }
        }
        imageTempFile = null;
        imageViewId = -1;
    }

    /**
     * Setzt das temporäre File als das aktuelle für die über die viewId im Model gespeicherte View
     */
    public int setImageFile(){
        //Wenn ein altes File existiert, löschen
        if(imageFiles.containsKey(imageViewId)){
            // The view's previous photo is deleted from disk before the new temp file takes its
            // place, so each view id keeps at most one file.
            File f = imageFiles.get(imageViewId);
            if(f.exists()){
                try{
                    f.delete();
                }catch(Exception e){

                }
            }
            imageFiles.remove(imageViewId);
        }

        //neues hinterlegen
        if(imageTempFile != null && imageTempFile.exists()) imageFiles.put(imageViewId, imageTempFile);
        // Pending state is cleared in all cases; the returned id names the view to refresh, or -1
        // when no createImageFile preceded this call.
        imageTempFile = null;
        int id = imageViewId;
        imageViewId = -1;
        return id;
    }

    public File createImageFile(int viewId) {
        // Sets the pending view id that setImageFile will use as the key; call this before
        // launching the camera.
        this.imageViewId = viewId;

        String prefix = "img_wzt_";

        // createTempFile adds a random part between this timestamped prefix and ".jpg", so two
        // captures in the same millisecond still get different files in the app's images folder.
        String timeStamp2 = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String timeStamp = timeStamp2;
        String name = prefix + timeStamp;
        String dirPath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";

        //Pfad zum Bildordner
        File storageDir = new File(dirPath);

        //Bildordner anlegen, falls noch keiner existiert
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Cleared before the attempt so that an IOException returns null rather than an older temp
        // file.
        imageTempFile = null;

        try {
            imageTempFile = File.createTempFile(
                    name,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageTempFile;
    }

    /**
     * Löscht ein bereits vorhandenes Bild
     */
    public void deleteImageFile(int id) {
        // Unlike setImageFile, this removes a stored photo without replacing it; unknown ids are
        // ignored.
        if(imageFiles.containsKey(id)){
            File f = imageFiles.get(id);
            if(f.exists()){
                try{
                    f.delete();
                }catch(Exception e){

                }
            }
            imageFiles.remove(id);
        }
    }

    /**
     * Liefert das mit der View ID im Model gespeicherte File
     */
    public File getImageFile(int id) {
        // Returns null when no photo was accepted for the view; save uses this to decide which
        // keys to fill.
        if(imageFiles.containsKey(id)){
            return imageFiles.get(id);
        }
        return null;
    }

    /**
     * Liefert den Namen eines Files zu einem View
     */
    public String getFileName(int id) {
        if(imageFiles.containsKey(id)){
            return imageFiles.get(id).getName();
        }
        return null;
    }
}
