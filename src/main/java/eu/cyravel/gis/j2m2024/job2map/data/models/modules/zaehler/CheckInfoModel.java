/*
 * Loads one meter check by its uuid on the app's background thread handler, then gives the UI the
 * record, its notes, task text, standard note choices, linked exchange, comment count and images.
 * The map, the note lists and the image list stay null until that run posts true to elementLoaded.
 * saveNotitz, saveTermin and createComment each post their own background job. Each job writes to
 * the database, may refresh the in-memory map or note list, and posts true to its own LiveData
 * flag when done.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// verwaltet die Informationen zu einem einzelnen Zählercheck
public class CheckInfoModel extends ViewModel implements IK5Zaehlertausch {
    //informationen zum Vertrag
    private StringVariantMap map = null;
    //uuid des Eintrags
    private final String uuid;
    //eine Liste die die gemachten Notitzen zum Vertrag enthält
    private List<StringVariantMap> notitzenList = null;
    //liveData um zu schauen ob Notitzen gespeichert wurden
    public MutableLiveData<Boolean> notitzAdded = new MutableLiveData<>(false);
    //liveData um zu schauen ob ein Neuer Termin eingetragen wurde
    public MutableLiveData<Boolean> terminChanged = new MutableLiveData<>(false);
    //liveData das die elemente geladen wurden
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    //Liste der auswählbaren Standard-Notizen
    private List<JCheckedSpinnerItem<Integer>> notePickList;
    //aufgabe dieses Eintrags als Text
    private String aufgabe = "Sonstiges";
    //id des zählertausches
    private String zaehlerTauschUuid;
    //Daten des zugehörigen Zählertausches
    private StringVariantMap zaehlerTauschMap;
    /**
     * Set to true after createComment has inserted its row into vp_notitzen.
     */
    public MutableLiveData<Boolean> commentInserted =new MutableLiveData<>(false);
    /**
     * Ids of the standard notes whose JSON entry has "check" set to true. Selecting any of them in
     * saveNotitz triggers setRetryTausch, but at most once per save.
     */
    private List<Integer> retyList=new ArrayList<>();
    /**
     * Holds -1 until loadComments stores the hasComments result. It stays -1 when the record has
     * no v_id or was not found.
     */
    public int waterComments=-1;

    /**
     * Stays null when no record was found or the record has no v_id, because loadImages then never
     * runs.
     */
    private List<StringVariantMap> imageList=null;

    //factory klasse mit der das Viewmodel mit der uuid in seinem Konstruktor erzeugt wird
    public static class WZCInfoFactory extends ViewModelProvider.NewInstanceFactory {

        /**
         * The check uuid that this factory hands to every model it creates.
         */
        @NonNull
        private final String uuid;

        public WZCInfoFactory(String uuid) {
            this.uuid = uuid;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create( @NonNull Class<T> modelClass) {
            // isAssignableFrom accepts CheckInfoModel itself or any supertype of it, such as
            // ViewModel. Any other requested class ends in the exception below.
            if (modelClass.isAssignableFrom(CheckInfoModel.class)) {
                return (T) new CheckInfoModel(uuid);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }

    //im Konstruktor werden alle Notwendigen Daten abgeholt
    public CheckInfoModel(String uuid) {
        //weisen den übergebenen Wert zu
        this.uuid=uuid;

        //lade die Daten im Hintergrund-Thread
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                //erhalte die Informationen der Wz
                map = WZaehlerDbHelper.getInstance().getCheckInfo(uuid);

                // A null map means there is no check for this uuid. The run then skips everything
                // else and only posts elementLoaded.
                if(map!=null) {
                    // Copies the raw termin value into ORIG_TERMIN before termin is overwritten
                    // with display text, so the raw form stays available in the map.
                    StringVariantMapHelper.setString(map, "ORIG_TERMIN", StringVariantMapHelper.getString(map, "termin", "0"));
                    String termin=getTerminSting(map);
                    // getTerminSting returns null only for the raw value "0". In that case termin
                    // keeps "0" and is not reformatted.
                    if(termin!=null) StringVariantMapHelper.setString(map, "termin", termin);

                    //erzeuge die Notitzen liste
                    creteNoitzenListe();

                    //hole dir die K5 Elemente aus dem Speicher
                    JModuleElement element = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0);

                    // The task id is read as a string with default "99" and parsed to int. A value
                    // that is not numeric throws NumberFormatException here.
                    int aufgabeId =Integer.parseInt( StringVariantMapHelper.getString(map,"aufgabe",""+99));

                    // Uses the first element of the "k5" module. The first entry of its
                    // zaehler_check_topics whose "aufgabe" equals aufgabeId supplies the task
                    // text. Entries without "aufgabe" count as 99, so a record with task 99
                    // matches the first such entry. If nothing matches, aufgabe keeps "Sonstiges".
                    JSONArray checkArray = JSONHelper.getJSONArray(JSONHelper.getJSONObjectFromString(element.getLayer()), "zaehler_check_topics");
                    for (int i = 0; i < checkArray.length(); i++) {
                        JSONObject spiinerJSONObj = JSONHelper.getObjectFromArray(checkArray, i);
                            if(aufgabeId==JSONHelper.getInteger(spiinerJSONObj,"aufgabe",99)){
                                aufgabe=JSONHelper.getString(spiinerJSONObj,"text");
                                break;
                        }
                    }
                    //hole dir die Notizen aus dem JSON des Layers
                    JSONArray spinner_actionArray = JSONHelper.getJSONArray(JSONHelper.getJSONObjectFromString(element.getLayer()), "zaehler_notes");
                    //erzeuge die Notiz Item Liste
                    notePickList =new ArrayList<>();
                    // Each zaehler_notes entry becomes one unselected pick item, carrying its text
                    // and its id as content. An entry without an id gets -1.
                    for (int i = 0; i < spinner_actionArray.length(); i++) {
                        JSONObject spiinerJSONObj = JSONHelper.getObjectFromArray(spinner_actionArray, i);
                        notePickList.add( new JCheckedSpinnerItem<Integer>(JSONHelper.getString(spiinerJSONObj,"text"),JSONHelper.getInteger(spiinerJSONObj,"id",-1),false ));
                        if(JSONHelper.getBoolean(spiinerJSONObj,"check",false)){
                            retyList.add(JSONHelper.getInteger(spiinerJSONObj,"id",-1 ));
                        }
                    }

                    // hole den zählertausch
                    int gebuehrenId= Integer.parseInt(StringVariantMapHelper.getString(map,"gebuehren_id","-1"));
                    // Finds the exchange through gebuehren_id, which defaults to -1 when missing.
                    // zaehlerTauschUuid is only set when an exchange is found and otherwise stays
                    // null.
                    zaehlerTauschMap=WZaehlerDbHelper.getInstance().getTauschFromGebuehr( gebuehrenId);
                    if(zaehlerTauschMap!=null) zaehlerTauschUuid=StringVariantMapHelper.getString(zaehlerTauschMap,"uuid","-1");

                    // Comments and images are keyed by the v_id, so both loads are skipped when it
                    // is -1.
                    int gis_id = getGisId();
                    if (gis_id != -1) {
                        loadComments(gis_id);
                        loadImages(gis_id);
                    }
                }
                //setze das element Loaded auf true
                elementLoaded.postValue(true);
            }
        });
    }

    //lade die Notizen neu und setze die META-Zeile (Datum - Name)
    private void creteNoitzenListe(){
        // Replaces the whole list with a fresh read from the database for this check's uuid.
        // saveNotitz relies on this reload to show newly inserted notes.
        notitzenList=WZaehlerDbHelper.getInstance().getNotitzenList(uuid);
        for (StringVariantMap map: notitzenList) {
            // Adds a META display line built as the local date of notitz_datum, then " - ", then
            // the full name looked up for notitz_name.
            StringVariantMapHelper.setString(map,"META",JDataTypeHelper.getLocalDateStringFromJ2M(StringVariantMapHelper.getString(map,"notitz_datum",""))+" - "+ J2MDbHelper.getInstance().getFullName(StringVariantMapHelper.getString(map,"notitz_name","")));
        }
    }

    //schreibt alle gemachten Notizen in die Datenbank
    public void saveNotitz(boolean addStandards, String mAmderung){
        // One ContentValues is reused for every insert. uuid, notitz and notitz_type are
        // overwritten for each row, while the sync status, date, author and t_uuid stay shared by
        // all rows.
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean notHaveChanged_NoRestart=false;
                ContentValues values = new ContentValues();
                values.put( "n_sync_status",1);
                values.put( "notitz_datum", JDataTypeHelper.getCurrentDate());
                values.put("notitz_name", CurrentUser.getInstance().getEmail());
                // t_uuid ties each note to this check through the uuid stored in the map.
                values.put("t_uuid",StringVariantMapHelper.getString(map,"uuid",""));

                //wenn die Standard Notizen verwendet werden sollen
                if (addStandards) {
                    //gehe alle Notizen im PickerArray durch
                    boolean firstReturn=true;
                    // Every selected pick item is written as its own row, with its text as notitz
                    // and its id as notitz_type.
                    for (JCheckedSpinnerItem<Integer> note: notePickList) {
                        //wenn die Notiz ausgewählt ist wird er in die DB geschreiben
                        if(note.isSelected()){
                            notHaveChanged_NoRestart=true;
                            values.put("uuid", UUID.randomUUID().toString());
                            values.put("notitz", note.getText());
                            values.put("notitz_type", note.getContent());
                            WZaehlerDbHelper.getInstance().insert("notitzen", values);

                            // firstReturn makes sure setRetryTausch runs only once, even when
                            // several selected notes are listed in retyList.
                            if(firstReturn&&retyList.contains(note.getContent())){
                                firstReturn=false;
                                WZaehlerDbHelper.getInstance().setRetryTausch(StringVariantMapHelper.getString(map,"uuid",""));
                            }
                        }
                    }
                }
                //wenn eine eigenen Änderung gemacht wurde wird diese in der DB gespeichert
                if (!mAmderung.isEmpty()) {
                    // Free text is stored with notitz_type 99. An empty string writes no row.
                    notHaveChanged_NoRestart=true;
                    values.put("uuid", UUID.randomUUID().toString());
                    values.put("notitz", mAmderung);
                    values.put("notitz_type", 99);
                    WZaehlerDbHelper.getInstance().insert("notitzen", values);
                }
                // The note list is only reloaded when at least one row was inserted. notitzAdded
                // is posted either way, so observers also fire after a save that wrote nothing.
                if(notHaveChanged_NoRestart) creteNoitzenListe();
                notitzAdded.postValue(true);
            }
        });


    }

    /**
     * A null termin is stored as "0" in ORIG_TERMIN, termin and the database. A non-null value is
     * stored raw in ORIG_TERMIN and the database, while termin gets the display text.
     */
    public void saveTermin(String termin){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String terminValue = termin;
                if(terminValue==null){
                    terminValue="0";
                }
                //speicher den Original General Termin
                StringVariantMapHelper.setString(map, "ORIG_TERMIN",terminValue);
                StringVariantMapHelper.setString(map, "termin",terminValue);
                // Checks the parameter rather than terminValue, so a null input leaves termin at
                // "0" without formatting.
                if(termin!=null) {
                    String terminStr=getTerminSting(map);
                    if(terminStr!=null) StringVariantMapHelper.setString(map, "termin", terminStr);
                }
                // The database receives the raw value, never the formatted display text.
                WZaehlerDbHelper.getInstance().updateCheckTermin(StringVariantMapHelper.getString(map, "uuid","0"),terminValue);
                terminChanged.postValue(true);
            }
        });


    }

    /**
     * Turns a raw yyyyMMddHHmm string into display text whose precision follows its zero fields.
     * "0" gives null. Month "00" gives only the year. Day "00" gives "MMMM yyyy". Time "0000"
     * gives " dd MMMM yyyy" with a leading space. Anything else gives "dd MMMM yyyy kk:mm". Month
     * names come from the default locale. Any exception, such as a string shorter than 12
     * characters or one that cannot be parsed, returns the raw string unchanged.
     */
    public static String getTerminSting(StringVariantMap map){
        String termin = StringVariantMapHelper.getString(map, "termin", "0");
        if (termin.equals("0")) { return null; }
        try {
            String year = termin.substring(0,4);
            String month = termin.substring(4,6);
            String day = termin.substring(6,8);
            String hhmm = termin.substring(8,12);
            Date date;

            // The fields are tested from coarse to fine, so a zero month wins even when the day or
            // time are set.
            if (month.equals("00")) { return year; }
            if (day.equals("00")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Day 01 is added only so the parser receives a complete date; the output shows
                // just month and year.
                date = sdf.parse(year+month + "01");
                sdf = new SimpleDateFormat("MMMM yyyy");
                return sdf.format(date);
            }
            if (hhmm.equals("0000")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                date = sdf.parse(year + month + day);
                sdf = new SimpleDateFormat(" dd MMMM yyyy");
                return sdf.format(date);
            }
            // kk stands for the hour in the range 1 to 24.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmm");
            date = sdf.parse(year + month + day + hhmm);
            sdf = new SimpleDateFormat("dd MMMM yyyy kk:mm");
            return sdf.format(date);
        } catch (Exception ex) {
            return termin;
        }
    }

    // getterst
    public StringVariantMap getInfoMap() {
        return map;
    }
    public String getUuid() {
        return uuid;
    }
    public List<StringVariantMap> getNotitzenList() {
        return notitzenList;
    }
    public List<JCheckedSpinnerItem<Integer>> getNotePickList() {
        return notePickList;
    }
    public  String getAufgabe() {
        return aufgabe;
    }
    public  String getZaehlerNr() {
        // Returns the meter number as a string, with "-1" as the default.
        return StringVariantMapHelper.getString(map,"zaehler_nr","-1");
    }
    public String getZaehlerTauschUuid() {
        return zaehlerTauschUuid;
    }
    public boolean isZaehlerTauschSaved() {
        // True only when the exchange's wz_saved field is exactly "1".
        return StringVariantMapHelper.getString(zaehlerTauschMap,"wz_saved","0").equals("1");
    }

    public int getGisId() {
        // -1 marks a record without a v_id; callers use that to skip comment and image work.
        return StringVariantMapHelper.getInt(map, "v_id", -1);
    }

    private void loadComments(int gis_id) {
        waterComments = WZaehlerDbHelper.getInstance().hasComments(gis_id);
    }

    private void loadImages(int gis_id) {
        imageList=WZaehlerDbHelper.getInstance().getImageList(gis_id);
    }

    public List<StringVariantMap> getImageList() {
        return imageList;
    }



    /**
     * Builds one row for vp_notitzen from the comment and this check's meter data and inserts it
     * on the background thread. datum is today as an int in yyyyMMdd form. zaehler_nr, eichjahr
     * and gebuehren_id are written as -1 when missing, while v_id is only written when it is
     * known. The row goes straight through getDatabase().insert, not through the helper's insert.
     */
    public void createComment(String comment){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ContentValues values=new ContentValues();
                values.put("uuid", java.util.UUID.randomUUID().toString());
                values.put("n_name", CurrentUser.getInstance().getEmail());
                values.put("info", comment);
                values.put("quelle", "Job2map");
                values.put("bild", 0);
                values.put("k_sync_status", 1);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                values.put("datum",Integer.parseInt( sdf.format(new Date())));

                int zn = StringVariantMapHelper.getInt(map,"zaehler_nr", -1);
                values.put("zaehler_nr", zn);

                int eichjahr = StringVariantMapHelper.getInt(map,"eichjahr", -1);
                values.put("eichjahr", eichjahr);

                int gebuehrenId = StringVariantMapHelper.getInt(map,"gebuehren_id", -1);
                values.put("gebuehren_id", gebuehrenId);

                int gisId = getGisId();
                if (gisId != -1) {
                    values.put("v_id", gisId);
                }

                WZaehlerDbHelper.getInstance().getDatabase().insert("vp_notitzen",null,values);

                commentInserted.postValue(true);
            }
        });

    }

}
