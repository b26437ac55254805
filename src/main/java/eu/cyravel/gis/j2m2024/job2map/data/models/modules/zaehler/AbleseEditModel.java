/*
 * Backs the meter-reading edit screen: it loads the reading picklist, the selected reading, the
 * note presets and the group-expansion flags, then saves readings, appointments, notes, comments
 * and photos. Each database step is posted as a Runnable to the application's thread handler and
 * reports back through a LiveData flag set with postValue, so observers must wait for that flag
 * before reading the matching getter. The constructor's task fills settings, map, notePickList and
 * retyList, which later tasks read. Photos use a two-step slot protocol: createImageFile opens a
 * pending temp file for a view id, and setImageFile or deleteImageTempFile ends it.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbleseEditModel extends ViewModel implements IK5Zaehlertausch {
    /**
     * Id passed to the constructor; a value starting with "___znr___" carries a meter number
     * instead of a reading uuid.
     */
    private String uuid;
    /**
     * Pending photo file from createImageFile, not yet bound to a slot; setImageFile or
     * deleteImageTempFile clears it.
     */
    private File imageTempFile;
    /**
     * Reading loaded by the constructor, null until that task has run or when no uuid was given;
     * createComment takes its meter fields from here.
     */
    private StringVariantMap map;

    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> notitzAdded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> terminChanged = new MutableLiveData<>(false);
    public MutableLiveData<StringVariantMap> saveFinished = new MutableLiveData<>(null);

    public MutableLiveData<Boolean> elementReloaded = new MutableLiveData<>(false);
    public MutableLiveData<JSpinnerItem<StringVariantMap>> meterReady = new MutableLiveData<>(null);
    public MutableLiveData<JSpinnerItem<StringVariantMap>> elementSelected = new MutableLiveData<>(null);
    public MutableLiveData<Boolean> imageListLoaded = new MutableLiveData<>(false);
    /**
     * Replaced, not only filled, by getAbleseZaehler, so callers must fetch it again via the
     * getter after elementLoaded or elementReloaded.
     */
    private List<JSpinnerItem<StringVariantMap>> picklistZaehlerAblesung = new ArrayList<>();
    private List<JCheckedSpinnerItem<Integer>> notePickList;
    private JSONObject expandGroupObject;
    private JK5Settings settings;
    private JSpinnerItem<StringVariantMap> lastSelectedItem;
    public MutableLiveData<Boolean> commentInserted = new MutableLiveData<>(false);
    /**
     * Cache of note lists keyed by reading uuid, built by creteNoitzenListe and read through
     * getNoteList.
     */
    private HashMap<String, List<StringVariantMap>> noteMap = new HashMap<>();
    private HashMap<String, List<StringVariantMap>> commentMap = new HashMap<>();
    private List<StringVariantMap> imageList;
    /**
     * Ids of preset notes whose "check" flag is true; saving any of them marks the reading for a
     * retry.
     */
    private List<Integer> retyList = new ArrayList<Integer>();

    public AbleseEditModel(String uuid) {
        super();
        this.uuid = uuid;

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Settings must exist before getAbleseZaehler, which is passed them.
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                picklistZaehlerAblesung = WZaehlerDbHelper.getInstance().getAbleseZaehler(picklistZaehlerAblesung, settings);
                // Layer JSON of the first element of the "k5" module supplies both the expansion
                // flags and the note presets.
                JModuleElement element = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0);
                expandGroupObject = JSONHelper.getJSONObject(JSONHelper.getJSONObjectFromString(element.getLayer()), "ablesung_expand");
                if (uuid != null) {
                    // For the meter-number form the prefix is stripped; if no reading exists for
                    // that number, a placeholder map flagged NOINFO is built and put at the top of
                    // the picklist so the meter can still be selected.
                    if (uuid.startsWith("___znr___")) {
                        String zNr = uuid.replace("___znr___", "");
                        map = WZaehlerDbHelper.getInstance().getAblesungInfo(zNr);
                        if (map == null) {
                            map = new StringVariantMap();
                            StringVariantMapHelper.setString(map, "NOINFO", "t");
                            StringVariantMapHelper.setString(map, "zaehler_nr", zNr);
                            picklistZaehlerAblesung.add(0, new JSpinnerItem<StringVariantMap>(zNr, map));
                        }
                    } else {
                        map = WZaehlerDbHelper.getInstance().getAblesungInfo(uuid);
                    }
                }

                JSONArray array = JSONHelper.getJSONArray(JSONHelper.getJSONObjectFromString(element.getLayer()), "zaehler_notes");
                notePickList = new ArrayList<>();
                // Each preset becomes an unchecked picklist entry; a missing "id" defaults to -1.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = JSONHelper.getObjectFromArray(array, i);
                    notePickList.add(new JCheckedSpinnerItem<>(
                            JSONHelper.getString(jsonObject, "text"),
                            JSONHelper.getInteger(jsonObject, "id", -1),
                            false
                    ));
                    if (JSONHelper.getBoolean(jsonObject, "check", false)) {
                        retyList.add(JSONHelper.getInteger(jsonObject, "id", -1));
                    }
                }

                // Posted last, so observers see settings, map, notePickList and retyList all
                // filled.
                elementLoaded.postValue(true);
            }
        });
    }

    /**
     * Prefers the loaded map's uuid, which is "" if the map has none; until the constructor task
     * sets map, the raw constructor value is returned, prefix included.
     */
    public String getUuid() {
        if (map != null) {
            return StringVariantMapHelper.getString(map, "uuid", "");
        }
        return uuid;
    }

    /**
     * Returns null for a uuid whose notes have not been loaded by loadAblesung or saveNotitz.
     */
    public List<StringVariantMap> getNoteList(String uuid) {
        return noteMap.get(uuid);
    }

    /**
     * Linear search by meter number; entries without "zaehler_nr" compare as "0", so asking for
     * "0" matches them. An unknown number gets a new map flagged NOINFO and NEW that is posted but
     * not added to the picklist.
     */
    public void addMeterToRead(String zaehlerNr) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JSpinnerItem<StringVariantMap> ret = null;
                for (JSpinnerItem<StringVariantMap> item : picklistZaehlerAblesung) {
                    if (StringVariantMapHelper.getString(item.getContent(), "zaehler_nr", "0").equals(zaehlerNr)) {
                        ret = item;
                        break;
                    }
                }
                if (ret == null) {
                    StringVariantMap newZaehler = new StringVariantMap();
                    newZaehler.set("zaehler_nr", new Variant(zaehlerNr));
                    newZaehler.set("NOINFO", new Variant("t"));
                    newZaehler.set("NEW", new Variant("t"));
                    ret = new JSpinnerItem<>(zaehlerNr, newZaehler);
                }
                meterReady.postValue(ret);
            }
        });
    }

    /**
     * Posted after the constructor's task on the same handler, so settings is already set when
     * this runs; the helper gets the emptied list and its result replaces the field.
     */
    public void reloadZaehler() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                picklistZaehlerAblesung.clear();
                picklistZaehlerAblesung = WZaehlerDbHelper.getInstance().getAbleseZaehler(picklistZaehlerAblesung, settings);
                elementReloaded.postValue(true);
            }
        });
    }

    /**
     * Mutates the item's own map before posting it; NOINFO placeholders are posted at once, with
     * no notes and no COMMENTS flag.
     */
    public void loadAblesung(JSpinnerItem<StringVariantMap> item) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                StringVariantMap map = item.getContent();
                if (map.has_key("NOINFO")) {
                    elementSelected.postValue(item);
                    return;
                }
                String uuid = StringVariantMapHelper.getString(map, "uuid", "");
                // Notes are loaded once per uuid; later changes refresh the cache through
                // saveNotitz.
                if (!noteMap.containsKey(uuid)) {
                    creteNoitzenListe(uuid);
                }
                // COMMENTS becomes the string "true" only when hasComments returns exactly 1; any
                // other return gives "false".
                if (map.has_key("v_id")) {
                    String comments = "false";
                    if (WZaehlerDbHelper.getInstance().hasComments(
                            StringVariantMapHelper.getInt(map, "v_id", -1)
                    ) == 1) {
                        comments = "true";
                    }
                    StringVariantMapHelper.setString(map, "COMMENTS", comments);
                }
                elementSelected.postValue(item);
            }
        });
    }

    /**
     * Rebuilds and replaces the cached note list for one reading, adding a META line of local
     * date, " - " and the author's full name to each note.
     */
    private void creteNoitzenListe(String uuid) {
        List<StringVariantMap> list = WZaehlerDbHelper.getInstance().getNotitzenList(uuid);
        for (StringVariantMap aMap : list) {
            StringVariantMapHelper.setString(aMap, "META",
                    JDataTypeHelper.getLocalDateStringFromJ2M(StringVariantMapHelper.getString(aMap, "notitz_datum", ""))
                    + " - " + J2MDbHelper.getInstance().getFullName(StringVariantMapHelper.getString(aMap, "notitz_name", ""))
            );
        }
        noteMap.put(uuid, list);
    }

    /**
     * A null termin stores "0" in both the map and the database; otherwise the raw value goes into
     * the map first, getTerminSting is then called with that map, and a non-null result replaces
     * the map value, while the database always gets the raw value.
     */
    public void saveTermin(String termin, StringVariantMap map) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String terminValue = termin == null ? "0" : termin;
                StringVariantMapHelper.setString(map, "termin", terminValue);
                if (termin != null) {
                    String newDate = CheckInfoModel.getTerminSting(map);
                    if (newDate != null) {
                        StringVariantMapHelper.setString(map, "termin", newDate);
                    }
                }
                WZaehlerDbHelper.getInstance().updateAbleseTermin(StringVariantMapHelper.getString(map, "uuid", "0"), terminValue);
                terminChanged.postValue(true);
            }
        });
    }

    /**
     * Inserts a row into vp_notitzen for the meter in the constructor-loaded map, not a passed-in
     * reading; meter fields missing from that map are stored as -1, and v_id is left out when vId
     * is -1.
     */
    public void createComment(String text, int vId) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("uuid", UUID.randomUUID().toString());
                values.put("n_name", CurrentUser.getInstance().getEmail());
                values.put("info", text);
                values.put("quelle", "Job2map");
                values.put("bild", 0);
                values.put("k_sync_status", 1);
                // The date is stored as the eight yyyyMMdd digits parsed into one integer.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Date date = new Date();
                values.put("datum", Integer.valueOf(format.format(date)));
                values.put("zaehler_nr", StringVariantMapHelper.getInt(map, "zaehler_nr", -1));
                values.put("eichjahr", StringVariantMapHelper.getInt(map, "eichjahr", -1));
                values.put("gebuehren_id", StringVariantMapHelper.getInt(map, "gebuehren_id", -1));
                if (vId != -1) {
                    values.put("v_id", vId);
                }

                WZaehlerDbHelper.getInstance().getDatabase().insert("vp_notitzen", null, values);
                commentInserted.postValue(true);
            }
        });
    }

    /**
     * Photo file names are copied into the map only for slots whose file still exists on disk,
     * then the map is inserted and posted back as the result.
     */
    public void save(StringVariantMap map) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                File file = getImageFile(R.id.wz_bild_old);
                if (file != null && file.exists()) {
                    StringVariantMapHelper.setString(map, "bild_ablesung", file.getName());
                }
                file = getImageFile(R.id.wz_bild_overview);
                if (file != null && file.exists()) {
                    StringVariantMapHelper.setString(map, "bild_situation", file.getName());
                }
                // A NOINFO placeholder has no record yet, so it gets a fresh random uuid before
                // the insert.
                if (map.has_key("NOINFO")) {
                    StringVariantMapHelper.setString(map, "uuid", UUID.randomUUID().toString());
                }
                WZaehlerDbHelper.getInstance().insertAblesung(map);
                saveFinished.postValue(map);
            }
        });
    }

    /**
     * Inserts one row per checked preset note and one free-text row of type 99, all linked to the
     * reading through t_uuid; notitzAdded is posted even when nothing was inserted.
     */
    public void saveNotitz(boolean useDefault, String text, String uuid) {

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The same ContentValues is reused, so the shared date, author and reading columns
                // are set once and uuid, text and type are overwritten before each insert.
                ContentValues values = new ContentValues();
                values.put("n_sync_status", 1);
                values.put("notitz_datum", JDataTypeHelper.getCurrentDate());
                values.put("notitz_name", CurrentUser.getInstance().getEmail());
                values.put("t_uuid", uuid);
                boolean needRetray = true;
                boolean inserted = false;
                if (useDefault) {
                    for (JCheckedSpinnerItem<Integer> item : notePickList) {
                        if (item.isSelected()) {
                            inserted = true;
                            values.put("uuid", UUID.randomUUID().toString());
                            values.put("notitz", item.getText());
                            values.put("notitz_type", item.getContent());
                            WZaehlerDbHelper.getInstance().insert("notitzen", values);
                            // needRetray makes setRetryAblesung run at most once, even when
                            // several checked presets are in retyList.
                            if (needRetray && retyList.contains(item.getContent())) {
                                WZaehlerDbHelper.getInstance().setRetryAblesung(uuid);
                                needRetray = false;
                            }
                        }
                    }
                }
                if (!text.isEmpty()) {
                    inserted = true;
                    values.put("uuid", UUID.randomUUID().toString());
                    values.put("notitz", text);
                    values.put("notitz_type", 99);
                    WZaehlerDbHelper.getInstance().insert("notitzen", values);
                }
                // The cache is only rebuilt when a row was written, keeping getNoteList current
                // for this reading.
                if (inserted) {
                    creteNoitzenListe(uuid);
                }
                notitzAdded.postValue(true);
            }
        });
    }

    public void loadImageList(StringVariantMap map) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so after imageListLoaded getImageList returns null for NOINFO
                // readings or readings without a v_id.
                imageList = null;
                if (!map.has_key("NOINFO")) {
                    int v_id = StringVariantMapHelper.getInt(map, "v_id", -1);
                    if (v_id != -1) {
                        imageList = WZaehlerDbHelper.getInstance().getImageList(v_id);
                    }
                }
                imageListLoaded.postValue(true);
            }
        });
    }

    public List<StringVariantMap> getImageList() {
        return imageList;
    }

    /**
     * Drops the pending photo without binding it, and resets the slot id so a later setImageFile
     * does not act on a stale slot.
     */
    public void deleteImageTempFile() {
        if (imageTempFile != null && imageTempFile.exists()) {
            try {
                imageTempFile.delete();
            } catch (Exception e) {
            }
        }
        imageTempFile = null;
        imageViewId = -1;
    }

    /**
     * Committed photo files keyed by image view id, such as R.id.wz_bild_old and
     * R.id.wz_bild_overview, which save reads.
     */
    private HashMap<Integer, File> imageFiles = new HashMap<>();
    /**
     * Slot chosen by the last createImageFile; -1 means no capture is pending.
     */
    private int imageViewId = -1;

    /**
     * The slot's old file is deleted even if there is no pending temp file or it no longer exists.
     * Returns the slot id and resets it to -1.
     */
    public int setImageFile() {
        if (imageFiles.containsKey(imageViewId)) {
            File oldFile = imageFiles.get(imageViewId);
            if (oldFile.exists()) {
                try {
                    oldFile.delete();
                } catch (Exception e) {
                }
            }
            imageFiles.remove(imageViewId);
        }
        if (imageTempFile != null && imageTempFile.exists()) {
            imageFiles.put(imageViewId, imageTempFile);
        }
        imageTempFile = null;
        int ret = imageViewId;
        imageViewId = -1;
        return ret;
    }

    /**
     * Records the slot and creates a uniquely named .jpg under files/images, creating the folder
     * if needed; on IOException it returns null and the slot id stays set.
     */
    public File createImageFile(int imageViewId) {
        this.imageViewId = imageViewId;
        String imageFileName = "img_wzt_" + (new SimpleDateFormat("yyyyMMdd_HHmmss_SSS")).format(new Date());

        String imageDirPath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        File imageDir = new File(imageDirPath);
        if (!imageDir.exists())
            imageDir.mkdirs();
        imageTempFile = null;
        try {
            imageTempFile = File.createTempFile(imageFileName, ".jpg", imageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageTempFile;
    }

    /**
     * Removes a committed photo from its slot, deleting the file if it is still on disk; an empty
     * slot is ignored.
     */
    public void deleteImageFile(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            File oldFile = imageFiles.get(imageViewId);
            if (oldFile.exists()) {
                try {
                    oldFile.delete();
                } catch (Exception e) {
                }
            }
            imageFiles.remove(imageViewId);
        }
    }

    public File getImageFile(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            return imageFiles.get(imageViewId);
        }
        return null;
    }

    public String getFileName(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            return imageFiles.get(imageViewId).getName();
        }
        return null;
    }

    public JSpinnerItem<StringVariantMap> getLastSelectedItem() {
        return lastSelectedItem;
    }

    public void setLastSelectedItem(JSpinnerItem<StringVariantMap> lastSelectedItem) {
        this.lastSelectedItem = lastSelectedItem;
    }

    /**
     * A group not listed in the ablesung_expand object is treated as collapsed.
     */
    public boolean expandGroup(String group) {
        return JSONHelper.getBoolean(expandGroupObject, group, false);
    }

    public List<JSpinnerItem<StringVariantMap>> getPicklistZaehlerAblesung() {
        return picklistZaehlerAblesung;
    }

    public List<JCheckedSpinnerItem<Integer>> getNotePickList() {
        return notePickList;
    }

    public JK5Settings getSettings() {
        return settings;
    }

    /**
     * Passes the constructor id into the model, so one screen instance is bound to one reading or
     * meter number.
     */
    public static class WZAEditFactory extends ViewModelProvider.NewInstanceFactory {
        private final String uuid;

        public WZAEditFactory(String uuid) {
            super();
            this.uuid = uuid;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts requests for AbleseEditModel or any supertype of it; any other class throws.
            if (modelClass.isAssignableFrom(AbleseEditModel.class)) {
                return (T) new AbleseEditModel(uuid);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }
}
