/*
 * Loads one record by uuid from WZaehlerDbHelper for display and writes notes, comments and
 * appointment changes back to it. Each database job is posted to the application's thread handler
 * and signals completion by posting true to one of the MutableLiveData flags. The constructor
 * starts the load, and map, notitzenList, notePickList and imageList stay null until elementLoaded
 * has been posted. Some may stay null after that, for example when no record exists or it lacks
 * v_id. createComment, saveNotitz and saveTermin read and change the shared map, so they assume
 * the load has finished. getTerminSting turns the stored t_termin stamp into display text, both at
 * load time and after saveTermin.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAlarmManager;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TauschInfoModel extends ViewModel {

    /**
     * ViewModelProvider's plain NewInstanceFactory can only call a no-argument constructor, so
     * this factory carries the uuid into the model.
     */
    public static class WZTInfoFactory extends ViewModelProvider.NewInstanceFactory{
        private final String uuid;

        public WZTInfoFactory(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // The unchecked cast below is only sound because classes that TauschInfoModel cannot
            // be assigned to are rejected here.
            if(!modelClass.isAssignableFrom(TauschInfoModel.class))
                throw new IllegalArgumentException("wrong model class");
            return (T) new TauschInfoModel(uuid);
        }
    }

    /**
     * Besides the loaded columns, the map holds ORIG_TERMIN, the raw appointment stamp, while
     * t_termin is replaced by its readable form.
     */
    private StringVariantMap map;
    private final String uuid;
    public MutableLiveData<Boolean> notitzAdded;
    public MutableLiveData<Boolean> terminChanged;
    public MutableLiveData<Boolean> elementLoaded;
    public MutableLiveData<Boolean> commentInserted;
    /**
     * Notes stored for this uuid; creteNoitzenListe adds a META entry to each one.
     */
    private List<StringVariantMap> notitzenList;
    /**
     * Ids of pick-list entries whose configuration has check set; selecting one of them in
     * saveNotitz triggers setRetryTausch.
     */
    private List<Integer> retyList;
    private List<JCheckedSpinnerItem<Integer>> notePickList;
    /**
     * Stays -1 until the record has a v_id and hasComments has been run for it.
     */
    public int waterComments;

    private List<StringVariantMap> imageList;

    public TauschInfoModel(String uuid){
        super();
        map = null;
        notitzenList = null;
        notitzAdded = new MutableLiveData<>(false);
        terminChanged = new MutableLiveData<>(false);
        elementLoaded = new MutableLiveData<>(false);
        commentInserted = new MutableLiveData<>(false);
        retyList = new ArrayList<>();
        waterComments = -1;
        this.uuid = uuid;
        imageList = null;
        JApplication.instance.getThreadHandler().post(
            new Runnable() {
                @Override
                public void run() {
                    // This runs on the handler thread, and the fields set here are read by the UI
                    // only after elementLoaded fires.
                    map = WZaehlerDbHelper.getInstance().getTauschInfo(uuid);
                    if(map != null){
                        // The raw stamp is copied before t_termin is overwritten with display
                        // text, so the original stays available; a missing stamp becomes "0".
                        StringVariantMapHelper.setString(map,"ORIG_TERMIN", StringVariantMapHelper.getString(map,"t_termin", "0"));
                        String termin = getTerminSting(map);
                        if(termin != null)
                            StringVariantMapHelper.setString(map, "t_termin", termin);
                        creteNoitzenListe();
                        // The pick-list options come from the layer JSON of the first element in
                        // the project's "k5" module, which must contain a "zaehler_notes" array.
                        JModuleElement j5Element = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0);
                        JSONArray notitzArray = JSONHelper.getJSONArray(JSONHelper.getJSONObjectFromString(j5Element.getLayer()), "zaehler_notes");
                        notePickList = new ArrayList<>();
                        for (int i = 0; i <notitzArray.length(); i++) {
                            JSONObject obj = JSONHelper.getObjectFromArray(notitzArray,i);
                            // Each entry becomes an unselected item that shows its text and
                            // carries its id, with -1 when the id is missing.
                            notePickList.add(new JCheckedSpinnerItem<Integer>( JSONHelper.getString(obj,"text"), JSONHelper.getInteger(obj, "id", -1),false));
                            if(JSONHelper.getBoolean(obj,"check",false))
                                retyList.add(JSONHelper.getInteger(obj, "id", -1));
                        }
                        // Comments and images are loaded only when v_id is present; otherwise
                        // waterComments stays -1 and imageList stays null.
                        int nr = StringVariantMapHelper.getInt(map,"v_id", -1);
                        if(nr != -1) {
                            loadComments(nr);
                            loadImages(nr);
                        }
                    }
                    // This is posted even when no record was found, so observers must check
                    // getInfoMap for null.
                    elementLoaded.postValue(true);

                }
             }


        );
    }

    /**
     * Inserts one row into vp_notitzen, filled from the current user, the comment text and key
     * columns of the loaded map.
     */
    public void createComment(String comment){
        JApplication.instance.getThreadHandler().post(
            new Runnable() {
                @Override
                public void run() {
                    ContentValues vals = new ContentValues();
                    vals.put("uuid", UUID.randomUUID().toString());
                    vals.put("n_name", CurrentUser.getInstance().getEmail());
                    vals.put("info", comment);
                    vals.put("quelle", "Job2map");
                    vals.put("bild", 0);
                    vals.put("k_sync_status", 1);
                    // The current day is formatted as yyyyMMdd and stored as an integer rather
                    // than as text.
                    vals.put("datum", Integer.valueOf(new SimpleDateFormat("yyyyMMdd").format(new Date())));
                    // Keys that are missing from the map are stored as -1.
                    vals.put("zaehler_nr", StringVariantMapHelper.getInt(map,"zaehler_nr", -1));
                    vals.put("eichjahr", StringVariantMapHelper.getInt(map,"eichjahr", -1));
                    vals.put("gebuehren_id", StringVariantMapHelper.getInt(map,"gebuehren_id", -1));
                    int gisId = getGisId();
                    // The v_id column is left out entirely when the record has no v_id.
                    if(gisId != -1)
                        vals.put("v_id",gisId);
                    WZaehlerDbHelper.getInstance().getDatabase().insert("vp_notitzen", null, vals);
                    // Only the flag is posted; waterComments is not recomputed after the insert.
                    commentInserted.postValue(true);
                }
            }
        );
    }

    public int getGisId(){
        return StringVariantMapHelper.getInt(map,"v_id", -1);
    }

    private void loadComments(int nr){
        waterComments = WZaehlerDbHelper.getInstance().hasComments(nr);
    }
    private void loadImages(int nr){
        imageList =  WZaehlerDbHelper.getInstance().getImageList(nr);
    }

    public List<StringVariantMap> getImageList(){
        return imageList;
    }
    private void exportDb() {
        try {
            File target = new File(JApplication.instance.getZaehlertasuchDbPath());
            File exportTarget = new File(JApplication.instance.getExternalDbDirectory(), "wz_neu.sqlite");
            if (exportTarget.exists())
                exportTarget.delete();
            JFileHelper.copy(target, exportTarget, false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds notitzenList from the database and sets each note's META to "local date - full
     * name". It is called at load time and after saveNotitz writes rows.
     */
    private void creteNoitzenListe(){
        notitzenList = WZaehlerDbHelper.getInstance().getNotitzenList(uuid);
        String dateString;

        for (StringVariantMap note :
                notitzenList) {
            dateString = JDataTypeHelper.getLocalDateStringFromJ2M(StringVariantMapHelper.getString(note, "notitz_datum",""));
            dateString +=" - "+J2MDbHelper.getInstance().getFullName(StringVariantMapHelper.getString(note, "notitz_name",""));
            StringVariantMapHelper.setString(note,"META",dateString);
        }
    }

    /**
     * One ContentValues is reused for every insert: the shared columns are set once, and uuid,
     * notitz and notitz_type are overwritten before each row so every row gets a fresh uuid.
     */
    public void saveNotitz(boolean save, String extra){
        JApplication.instance.getThreadHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        ContentValues notitzVal = new ContentValues();


                        notitzVal.put("n_sync_status",1);
                        notitzVal.put("notitz_datum", JDataTypeHelper.getCurrentDate());
                        notitzVal.put("notitz_name", CurrentUser.getInstance().getEmail());
                        notitzVal.put("t_uuid",StringVariantMapHelper.getString(map,"uuid",""));
                        boolean changed = false;
                        // When save is false the pick list is ignored and only the extra text can
                        // be stored.
                        if(save){
                            boolean firstRety = true;
                            for (JCheckedSpinnerItem<Integer> item: notePickList) {
                                if(!item.isSelected()) continue;
                                changed = true;
                                notitzVal.put("uuid", UUID.randomUUID().toString());
                                notitzVal.put("notitz", item.getText());
                                notitzVal.put("notitz_type", item.getContent());
                                WZaehlerDbHelper.getInstance().insert("notitzen",notitzVal);
                                // setRetryTausch is called at most once per call, for the first
                                // selected item whose id is in retyList.
                                if(firstRety && retyList.contains(item.getContent())) {
                                    WZaehlerDbHelper.getInstance().setRetryTausch(StringVariantMapHelper.getString(map, "uuid", ""));
                                    firstRety = false;
                                }
                            }
                        }
                        // An empty extra string stores nothing; otherwise it is saved as a
                        // free-text note with type 99.
                        if(!extra.isEmpty()){
                            changed = true;
                            notitzVal.put("uuid", UUID.randomUUID().toString());
                            notitzVal.put("notitz", extra);
                            notitzVal.put("notitz_type", 99);
                            WZaehlerDbHelper.getInstance().insert("notitzen",notitzVal);
                        }
                        // The list is reloaded only if a row was written, but notitzAdded is
                        // posted in every case.
                        if(changed)
                            creteNoitzenListe();
                        notitzAdded.postValue(true);


                    }
                }
        );
    }

    /**
     * A null timeStamp clears the appointment, which is stored as "0".
     */
    public void saveTermin(String timeStamp){
        JApplication.instance.getThreadHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        String currentStamp = timeStamp != null ? timeStamp : "0";
                        // Both keys first get the raw stamp, and t_termin is then replaced by
                        // display text when a stamp was given.
                        StringVariantMapHelper.setString(map,"ORIG_TERMIN", currentStamp);
                        StringVariantMapHelper.setString(map,"t_termin", currentStamp);
                        if(timeStamp != null){
                            String termin = getTerminSting(map);
                            if(termin != null)
                                StringVariantMapHelper.setString(map, "t_termin", termin);
                        }
                        // The database receives the raw stamp, never the display text.
                        WZaehlerDbHelper.getInstance().updateTauschTermin(StringVariantMapHelper.getString(map,"uuid", "0"), timeStamp != null ? timeStamp : "0");
                        // Alarms are reset only after the stored appointment has been updated.
                        JAlarmManager.getInstance().resetAlarms();
                        terminChanged.postValue(true);
                    }
                }
        );
    }


    /**
     * Expects a 12-character yyyyMMddkkmm stamp and returns null for "0". A month of "00" gives
     * the year alone, a day of "00" gives month name and year, and a time of "0000" gives the day
     * with no time. For example, "202403150000" yields " 15 March 2024" (with a leading space,
     * month name in the default locale). A stamp shorter than 12 characters, or one that cannot be
     * parsed, ends in the catch block and is returned unchanged.
     */
    public static String getTerminSting(StringVariantMap map){
        String termin = StringVariantMapHelper.getString(map,"t_termin", "0");
        if(termin.equals("0"))
            return null;
        try{
            String jahr = termin.substring(0,4);
            String monat = termin.substring(4,6);
            String tag = termin.substring(6,8);
            String zeit = termin.substring(8,12);
            if(monat.equals("00"))
                return jahr;
            else if(tag.equals("00"))
                return  new SimpleDateFormat("MMMM yyyy").format(new SimpleDateFormat("yyyyMMdd").parse(jahr+monat+"01"));
            else if(zeit.equals("0000"))
                return  new SimpleDateFormat(" dd MMMM yyyy").format(new SimpleDateFormat("yyyyMMdd").parse(jahr+monat+tag));
            else
                return  new SimpleDateFormat("dd MMMM yyyy kk:mm").format(new SimpleDateFormat("yyyyMMddkkmm").parse(jahr+monat+tag+zeit));
        }catch (Exception ignored){

        }
        return termin;
    }



    public StringVariantMap getInfoMap() {
        return map;
    }

    public String getUuid() {
        return uuid;
    }
    public List<StringVariantMap> getNotitzenList() {
        return notitzenList;
    }

    public List<JCheckedSpinnerItem<Integer>> getNotePickList(){
        return notePickList;
    }
}
