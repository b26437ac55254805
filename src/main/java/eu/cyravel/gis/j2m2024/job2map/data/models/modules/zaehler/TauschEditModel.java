/*
 * Backs a screen for recording a meter swap. It loads the record being edited, the picklists of
 * swap and free meters and fixed choice lists, then collects image files and e-mail choices and
 * saves the record. Loading, meter lookups and saving are posted to the application's thread
 * handler, and each reports back through a MutableLiveData field with postValue. Observers must
 * wait for elementLoaded before reading the map, the picklists or the settings. Image files are
 * kept per view id in imageFiles, and createImageFile and setImageFile form a two-step pair that
 * shares imageTempFile and imageViewId.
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
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TauschEditModel extends ViewModel implements IK5Zaehlertausch {
    /**
     * Set at once by save, before its work is posted, so it holds the flag of the latest save
     * request even while that save is still running.
     */
    public boolean finish = false;
    /**
     * Posted true when the constructor's loading has ended, whether or not a record was found.
     */
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> elementReloaded = new MutableLiveData<>(false);
    /**
     * Receives the saved map after a save without printProtocol.
     */
    public MutableLiveData<StringVariantMap> saveFinished = new MutableLiveData<>(null);
    public MutableLiveData<Boolean> imageListLoaded = new MutableLiveData<>(false);
    /**
     * Result of addMeterToChange; newMeterLoaded below is the result of addNewMeter.
     */
    public MutableLiveData<JSpinnerItem<StringVariantMap>> oldMeterReady = new MutableLiveData<>(null);
    public MutableLiveData<JSpinnerItem<StringVariantMap>> newMeterLoaded = new MutableLiveData<>(null);
    /**
     * Carries the saved record's uuid when save was asked to print a protocol, or "-1" if the map
     * has no uuid.
     */
    public MutableLiveData<String> requestProtocol = new MutableLiveData<>(null);
    /**
     * Record being edited; stays null when uuid is null or no record was found locally or over the
     * network.
     */
    private StringVariantMap map;
    private JK5Settings settings;
    /**
     * JSON object from the settings that maps a group name to a boolean, read by expandGroup.
     */
    private JSONObject expandGroupObject;
    private List<JSpinnerItem<Integer>> eichjahrListe = new ArrayList<>();
    private List<JSpinnerItem<Double>> durchflussListe = new ArrayList<>();
    private String uuid;
    private File imageTempFile;
    /**
     * -1 means no capture is pending between createImageFile and setImageFile.
     */
    private int imageViewId = -1;
    /**
     * Committed image files keyed by view id, so each view holds at most one file.
     */
    private HashMap<Integer, File> imageFiles = new HashMap<>();
    private List<StringVariantMap> imageList;
    private List<JSpinnerItem<StringVariantMap>> picklistZaehlerTausch = new ArrayList<>();
    /**
     * Null until the constructor's runnable has run.
     */
    private List<JSpinnerItem<StringVariantMap>> picklistFreieZaehler;
    private JSpinnerItem<StringVariantMap> lastSelectedItem;
    /**
     * Cache filled by getEmailPicklist; save reads checked addresses only for maps found here.
     */
    private HashMap<StringVariantMap, List<JCheckedSpinnerItem<String>>> emailMap = new HashMap<>();

    /**
     * Returns at once; the real loading runs on the thread handler and ends by posting
     * elementLoaded.
     */
    public TauschEditModel(String uuid) {
        this.uuid = uuid;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                // getTauschZaehler receives the current list, and its return value replaces the
                // field.
                picklistZaehlerTausch = WZaehlerDbHelper.getInstance().getTauschZaehler(picklistZaehlerTausch, settings);
                expandGroupObject = settings.getTauschExpandObject();
                expandGroupObject = settings.getTauschExpandObject();
                picklistFreieZaehler = WZaehlerDbHelper.getInstance().getFreieZaehler();
                createEichjahrList();
                createDurchflussListe();
                // A uuid starting with "___znr___" carries a meter number instead of a record
                // uuid, so "___znr___4711" looks up the record for meter "4711".
                if (uuid != null) {
                    if (uuid.startsWith("___znr___")) {
                        String znr = uuid.replace("___znr___", "");
                        map = WZaehlerDbHelper.getInstance().getTauschInfo(znr);
                        // Not stored locally, so the record is fetched over the network; on
                        // success it is also added to the swap picklist so the screen can select
                        // it, and on error map stays null.
                        if (map == null) {
                            JResult result = JNetworkHelper.getZaehlertauschSingle(uuid.replace("___znr___", ""));
                            if (!result.isError()) {
                                StringVariantMap stringVariantMap = StringVariantMapHelper.getMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()));
                                // The item is labelled with zaehler_nr, or "-1" if the response
                                // lacks it.
                                picklistZaehlerTausch.add(new JSpinnerItem<>(StringVariantMapHelper.getString(stringVariantMap, "zaehler_nr", "-1"), stringVariantMap));
                                map = stringVariantMap;
                            }
                        }
                    } else {
                        map = WZaehlerDbHelper.getInstance().getTauschInfo(uuid);
                    }
                }
                elementLoaded.postValue(true);
            }
        });
    }

    /**
     * Builds the checkable address list once per map and caches it, so later calls return the same
     * items with the user's check state. Addresses are found by regex in kontakte and checked if
     * listed in t_protokoll_email, and saved addresses missing from the contacts are added
     * checked. Example: contacts holding A and B with saved "B;C" give A unchecked, B checked and
     * C checked.
     */
    public List<JCheckedSpinnerItem<String>> getEmailPicklist(StringVariantMap stringVariantMap) {
        if (emailMap.containsKey(stringVariantMap)) {
            return emailMap.get(stringVariantMap);
        }
        List<JCheckedSpinnerItem<String>> emailPl = new ArrayList<>();
        List<String> savedEmails;
        if (StringVariantMapHelper.getString(stringVariantMap, "t_protokoll_email", "").isEmpty()) {
            savedEmails = new ArrayList<>();
        } else {
            // Saved addresses are separated by ";", the separator save uses when writing them
            // back.
            savedEmails = Arrays.asList(StringVariantMapHelper.getString(stringVariantMap, "t_protokoll_email", "").split(";"));
        }
        List<String> allCheckedEMails = new ArrayList<>();
        String contacts = StringVariantMapHelper.getString(stringVariantMap, "kontakte", "");
        // Contact entries are separated by ";;;;;", and every address matched within an entry is
        // listed.
        String[] splits = contacts.split(";;;;;");
        for (String text : splits) {
            final Pattern emailPattern = Pattern.compile(
                    "[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
            final Matcher matcher = emailPattern.matcher(text);
            while (matcher.find()) {
                // An address matched more than once is listed once per match.
                emailPl.add(new JCheckedSpinnerItem(matcher.group(), "", savedEmails.contains(matcher.group())));
                allCheckedEMails.add(matcher.group());
            }
        }
        // Adds saved addresses not found in the contacts so a previous choice stays visible and
        // checked.
        for (String email : savedEmails) {
            if (!allCheckedEMails.contains(email)) {
                emailPl.add(new JCheckedSpinnerItem(email, "", true));
            }
        }
        emailMap.put(stringVariantMap, emailPl);
        return emailPl;
    }

    /**
     * Uses the settings from the constructor, so it must run after elementLoaded; the list is
     * cleared first and elementReloaded is posted once it is refilled.
     */
    public void reloadZaehler() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                picklistZaehlerTausch.clear();
                picklistZaehlerTausch = WZaehlerDbHelper.getInstance().getTauschZaehler(picklistZaehlerTausch, settings);
                elementReloaded.postValue(true);
            }
        });
    }

    public JK5Settings getSettings() {
        return settings;
    }

    /**
     * Holds the current year and the four before it, newest first: year Y gives Y, Y-1, Y-2, Y-3,
     * Y-4.
     */
    private void createEichjahrList() {
        Calendar date = Calendar.getInstance();
        int year = date.get(Calendar.YEAR);
        for (int i = 0; i < 5; i++) {
            eichjahrListe.add(new JSpinnerItem<>(String.valueOf(year - i), year - i));
        }
    }

    /**
     * Returns false for any group missing from the settings object.
     */
    public boolean expandGroup(String group) {
        return JSONHelper.getBoolean(expandGroupObject, group, false);
    }

    public List<StringVariantMap> getImageList() {
        return imageList;
    }

    /**
     * imageList is reset to null first and stays null for a placeholder map (NOINFO) or a map
     * without v_id; imageListLoaded is posted in every case, so observers must handle a null list.
     */
    public void loadImageList(StringVariantMap stringVariantMap) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                imageList = null;
                if (!stringVariantMap.has_key("NOINFO")) {
                    int zaehlerId = StringVariantMapHelper.getInt(stringVariantMap, "v_id", -1);
                    if (zaehlerId != -1) {
                        imageList = WZaehlerDbHelper.getInstance().getImageList(zaehlerId);
                    }
                }
                imageListLoaded.postValue(true);
            }
        });
    }

    /**
     * Fixed values in ascending order, each labelled with its own value.
     */
    private void createDurchflussListe() {
        durchflussListe.add(new JSpinnerItem<Double>("3.0", 3.0));
        durchflussListe.add(new JSpinnerItem<Double>("7.0", 7.0));
        durchflussListe.add(new JSpinnerItem<Double>("20.0", 20.0));
        durchflussListe.add(new JSpinnerItem<Double>("40.0", 40.0));
        durchflussListe.add(new JSpinnerItem<Double>("63.0", 63.0));
        durchflussListe.add(new JSpinnerItem<Double>("80.0", 80.0));
        durchflussListe.add(new JSpinnerItem<Double>("100.0", 100.0));
    }

    public JSpinnerItem<StringVariantMap> getLastSelectedItem() {
        return lastSelectedItem;
    }

    public void setLastSelectedItem(JSpinnerItem<StringVariantMap> lastSelectedItem) {
        this.lastSelectedItem = lastSelectedItem;
    }

    /**
     * Deletes each registered file that exists, ignores failures and then empties the map; a
     * pending temp file is not touched.
     */
    public void removeImages() {
        Iterator<Map.Entry<Integer, File>> iterator = imageFiles.entrySet().iterator();
        while (iterator.hasNext()) {
            File file = iterator.next().getValue();
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
        imageFiles.clear();
    }

    /**
     * Any file already registered for this view is unregistered first, and deleted unless it has
     * the same name, even when the new file is missing. The new file is registered only if it exists in the images directory,
     * and the return value tells whether it was.
     */
    public boolean readdImageFile(String file, int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            File imageFile = imageFiles.get(imageViewId);
            if (imageFile != null && !imageFile.getName().equals(file)) {
                try {
                    imageFile.delete();
                } catch (Exception e) {
                }
            }
            imageFiles.remove(imageViewId);
        }
        // Same images directory that createImageFile writes to, created if missing so the lookup
        // path is valid.
        String dir = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        File mediaStorageDir = new File(dir);
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        File newFile = new File(dir, file);
        if (newFile.exists()) {
            imageFiles.put(imageViewId, newFile);
            return true;
        }
        return false;
    }

    /**
     * Looks meterNumber up by exact string in the free meter picklist, where items without
     * zaehler_nr compare as "0". With create it fetches the meter over the network and either
     * merges the response into the found item or builds a new item. If nothing is found and the
     * fetch is skipped or fails, a placeholder holding only zaehler_nr and NOINFO is built. The
     * result is posted to newMeterLoaded but never added to the picklist.
     */
    public void addNewMeter(String meterNumber, boolean create) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JSpinnerItem<StringVariantMap> wanted = null;
                boolean found = false;
                for (JSpinnerItem<StringVariantMap> spinnerItem : picklistFreieZaehler) {
                    String swzaehler_nr = StringVariantMapHelper.getString(spinnerItem.getContent(), "zaehler_nr", "0");
                    if (swzaehler_nr.equals(meterNumber)) {
                        found = true;
                        wanted = spinnerItem;
                        break;
                    }
                }
                if (create) {
                    JResult result = JNetworkHelper.getFreieZaehlerSingle(meterNumber);
                    if (!result.isError()) {
                        if (found) {
                            // NOINFO is removed before merging so a former placeholder is treated
                            // as a full record.
                            if (wanted.getContent().has_key("NOINFO")) {
                                wanted.getContent().del("NOINFO");
                            }
                            StringVariantMapHelper.setMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()), wanted.getContent());
                        } else {
                            StringVariantMap stringVariantMap = StringVariantMapHelper.getMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()));
                            wanted = new JSpinnerItem<>(StringVariantMapHelper.getString(stringVariantMap, "zaehler_nr", "-1"), stringVariantMap);
                        }
                    }
                }
                if (wanted == null) {
                    StringVariantMap stringVariantMap = new StringVariantMap();
                    stringVariantMap.set("zaehler_nr", new Variant(meterNumber));
                    stringVariantMap.set("NOINFO", new Variant("t"));
                    wanted = new JSpinnerItem<>(meterNumber, stringVariantMap);
                }
                // NEW marks every item not taken from the picklist, network results included.
                if (!found) {
                    wanted.getContent().set("NEW", new Variant("t"));
                }
                newMeterLoaded.postValue(wanted);
            }
        });
    }

    /**
     * Same flow as addNewMeter, but it searches the swap picklist, fetches with
     * getZaehlertauschSingle and posts to oldMeterReady.
     */
    public void addMeterToChange(String meterNumber, boolean create) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                JSpinnerItem<StringVariantMap> wanted = null;
                boolean found = false;
                for (JSpinnerItem<StringVariantMap> spinnerItem : picklistZaehlerTausch) {
                    String swzaehler_nr = StringVariantMapHelper.getString(spinnerItem.getContent(), "zaehler_nr", "0");
                    if (swzaehler_nr.equals(meterNumber)) {
                        found = true;
                        wanted = spinnerItem;
                        break;
                    }
                }
                if (create) {
                    JResult result = JNetworkHelper.getZaehlertauschSingle(meterNumber);
                    if (!result.isError()) {
                        if (found) {
                            if (wanted.getContent().has_key("NOINFO")) {
                                wanted.getContent().del("NOINFO");
                            }
                            StringVariantMapHelper.setMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()), wanted.getContent());
                        } else {
                            StringVariantMap stringVariantMap = StringVariantMapHelper.getMapFromJSON(JSONHelper.getJSONObjectFromString(result.getResultString()));
                            wanted = new JSpinnerItem<>(StringVariantMapHelper.getString(stringVariantMap, "zaehler_nr", "-1"), stringVariantMap);
                        }
                    }
                }
                if (wanted == null) {
                    StringVariantMap stringVariantMap = new StringVariantMap();
                    stringVariantMap.set("zaehler_nr", new Variant(meterNumber));
                    stringVariantMap.set("NOINFO", new Variant("t"));
                    wanted = new JSpinnerItem<>(meterNumber, stringVariantMap);
                }
                if (!found) {
                    wanted.getContent().set("NEW", new Variant("t"));
                }
                oldMeterReady.postValue(wanted);
            }
        });
    }

    private void addMeterToPicklist() {

    }

    /**
     * Returns the loaded record's uuid, or an empty string if it has none; without a record it
     * returns the constructor argument, which may still carry the "___znr___" prefix.
     */
    public String getUuid() {
        if (map != null) {
            return StringVariantMapHelper.getString(map, "uuid", "");
        }
        return uuid;
    }

    public StringVariantMap getMap() {
        return map;
    }

    public List<JSpinnerItem<StringVariantMap>> getPicklistZaehlerTausch() {
        return picklistZaehlerTausch;
    }

    public List<JSpinnerItem<StringVariantMap>> getPicklistFreieZaehler() {
        return picklistFreieZaehler;
    }

    public List<JSpinnerItem<Integer>> getEichjahrListe() {
        return eichjahrListe;
    }


    /**
     * On the thread handler, the names of existing files for the four image views and the checked
     * e-mail addresses are written into the map before it is inserted. With printProtocol the
     * insert always gets false for finish and requestProtocol is posted instead of saveFinished.
     * Otherwise finish true also starts the data sync.
     */
    public void save(StringVariantMap stringVariantMap, boolean finish, boolean printProtocol) {
        this.finish = finish;
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                File oldFile = getImageFile(R.id.wz_bild_old);
                if (oldFile != null && oldFile.exists()) {
                    StringVariantMapHelper.setString(stringVariantMap, "bild_wz_alt", oldFile.getName());
                }
                File newFile = getImageFile(R.id.wz_bild_new);
                if (newFile != null && newFile.exists()) {
                    StringVariantMapHelper.setString(stringVariantMap, "bild_wz_neu", newFile.getName());
                }
                File docFile = getImageFile(R.id.wz_bild_document);
                if (docFile != null && docFile.exists()) {
                    StringVariantMapHelper.setString(stringVariantMap, "bild_dokument", docFile.getName());
                }
                File situFile = getImageFile(R.id.wz_bild_overview);
                if (situFile != null && situFile.exists()) {
                    StringVariantMapHelper.setString(stringVariantMap, "bild_situation", situFile.getName());
                }
                List<String> mailList = new ArrayList<>();
                // If the picklist was never built for this map, t_protokoll_email is left as it
                // is; when nothing is checked the field also keeps its previous value.
                if (emailMap.containsKey(stringVariantMap)) {
                    for (JCheckedSpinnerItem<String> mailItem : getEmailPicklist(stringVariantMap)) {
                        if (mailItem.isSelected()) {
                            mailList.add(mailItem.getText());
                        }
                    }
                }
                if (!mailList.isEmpty()) {
                    StringVariantMapHelper.setString(stringVariantMap, "t_protokoll_email", String.join(";", mailList));
                }

                // Example: finish true with printProtocol true inserts with false; finish true
                // with printProtocol false inserts with true.
                WZaehlerDbHelper.getInstance().insertTausch(stringVariantMap, printProtocol ? false : finish);
                if (printProtocol) {
                    requestProtocol.postValue(StringVariantMapHelper.getString(stringVariantMap, "uuid", "-1"));
                } else {
                    if (finish) {
                        eu.cyravel.gis.j2m2024.job2map.data.WZTWorker.startDataSync();
                    }
                    saveFinished.postValue(stringVariantMap);
                }
            }
        });
    }

    /**
     * Deletes the view's file if it exists and unregisters it; unknown view ids are ignored.
     */
    public void deleteImageFile(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            File f = imageFiles.get(imageViewId);
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception e) {
                }
            }
            imageFiles.remove(imageViewId);
        }
    }

    /**
     * Deletes the pending temp file and every registered file from disk, ignoring failures;
     * entries stay in imageFiles.
     */
    public void removeFiles() {
        deleteImageTempFile();
        for (Map.Entry<Integer, File> entry : imageFiles.entrySet()) {
            try {
                if (entry.getValue().exists()) {
                    entry.getValue().delete();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Also clears the pending view id, even when no temp file exists.
     */
    public void deleteImageTempFile() {
        if (imageTempFile != null) {
            if (imageTempFile.exists()) {
                try {
                    imageTempFile.delete();
                } catch (Exception e) {
                }
            }
        }
        imageTempFile = null;
        imageViewId = -1;
    }

    /**
     * Null for a view without a registered file.
     */
    public File getImageFile(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            return imageFiles.get(imageViewId);
        }
        return null;
    }

    /**
     * Commits the temp file from createImageFile to the view id stored there. A prior file for
     * that view is deleted. The temp file is registered only if there is one and it exists.
     * Returns that view id and resets the pending state.
     */
    public int setImageFile() {
        if (imageFiles.containsKey(imageViewId)) {
            File f = imageFiles.get(imageViewId);
            if (f.exists()) {
                try {
                    f.delete();
                } catch (Exception e) {
                }
            }
            imageFiles.remove(imageViewId);
        }
        // When the capture left no file, the view ends up with none, since its previous file was
        // already removed.
        if (imageTempFile != null && imageTempFile.exists()) {
            imageFiles.put(imageViewId, imageTempFile);
        }
        imageTempFile = null;
        int iViewId = imageViewId;
        imageViewId = -1;
        return iViewId;
    }

    /**
     * Only the file name is returned, with no directory, or null when the view has no file.
     */
    public String getFileName(int imageViewId) {
        if (imageFiles.containsKey(imageViewId)) {
            return imageFiles.get(imageViewId).getName();
        }
        return null;
    }

    /**
     * Records the view id as pending and creates a unique ".jpg" in the images directory, named
     * from "img_wzt_" and the current time down to milliseconds; File.createTempFile adds random
     * digits before the suffix. Returns null if creation fails, with the view id still pending.
     * setImageFile must follow to register the file.
     */
    public File createImageFile(int imageViewId) {
        this.imageViewId = imageViewId;
        String imageFileName = "img_wzt_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String dir = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        File storageDir = new File(dir);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        imageTempFile = null;
        try {
            imageTempFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageTempFile;
    }

    public List<JSpinnerItem<Double>> getDurchflussListe() {
        return durchflussListe;
    }

    /**
     * Lets ViewModelProvider build a TauschEditModel with a uuid, which the default factory cannot
     * pass.
     */
    public static class WZTEditFactory extends ViewModelProvider.NewInstanceFactory {

        private final String uuid;

        public WZTEditFactory(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Rejects any class that TauschEditModel cannot be assigned to; otherwise the cast to
            // T is unchecked.
            if (!modelClass.isAssignableFrom(TauschEditModel.class)) {
                throw new IllegalArgumentException("wrong model class");
            }
            return (T) new TauschEditModel(uuid);
        }
    }
}
