/*
 * Loads a saved meter check by uuid on the background thread, resolves its task text and registers
 * its existing photos. Photos are kept in a map from view id to File, one entry for the reading
 * photo and one for the overview photo. To take a photo, createImageFile makes a temp file and
 * remembers the target view; setImageFile then commits it, or deleteImageTempFile discards it.
 * save runs on the calling thread: it writes the photo file names into the map, updates the
 * database, deletes unreferenced img_wzt_ files and can start a sync.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckSaveEditModel extends ViewModel implements IK5Zaehlertausch {
    private StringVariantMap map;
    private String uuid;
    private String aufgebenText = "";
    public AtomicBoolean finished = new AtomicBoolean(false);
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> saveFinished = new MutableLiveData<>(false);
    /**
     * Keys are the view ids R.id.wz_bild_old and R.id.wz_bild_overview; values are the photo files
     * currently shown for them.
     */
    private HashMap<Integer, File> imageFiles = new HashMap<>();
    private File imageTempFile;
    /**
     * -1 while no photo capture is pending.
     */
    private int imageViewId = -1;

    public static class WZCEditSaveFactory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final String uuid;

        public WZCEditSaveFactory(String uuid) {
            this.uuid = uuid;
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(CheckSaveEditModel.class)) {
                return (T) new CheckSaveEditModel(uuid);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }

    public CheckSaveEditModel(String uuid) {
        this.uuid = uuid;
        //lade die Daten im Hintergrund-Thread
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // With a null uuid, map stays null and only elementLoaded is posted.
                if (uuid != null) {
                    map = WZaehlerDbHelper.getInstance().getCheckSavedInfo(uuid);

                    prepareAufgabe(StringVariantMapHelper.getInt(map, "aufgabe", 99));
                    prepareImages();
                }
                //setze das element Loaded auf true
                elementLoaded.postValue(true);
            }
        });
    }

    public void save(boolean doSync) {
        // The column is only set when the file still exists on disk. Otherwise the key is removed,
        // so a photo cleared in the UI also clears bild_ablesung.
        File imgOld = getImageFile(R.id.wz_bild_old);
        if (imgOld != null && imgOld.exists()) {
            StringVariantMapHelper.setString(map, "bild_ablesung", imgOld.getName());
        } else {
            StringVariantMapHelper.removeString(map, "bild_ablesung");
        }

        File imgOverview = getImageFile(R.id.wz_bild_overview);
        if (imgOverview != null && imgOverview.exists()) {
            StringVariantMapHelper.setString(map, "bild_situation", imgOverview.getName());
        } else {
            StringVariantMapHelper.removeString(map, "bild_situation");
        }

        // The update must come before the cleanup, so that isImageUsed already sees the new file
        // names. In the reverse order a newly taken photo would be deleted and the replaced one
        // kept.
        WZaehlerDbHelper.getInstance().updateSavedCheck(map, doSync);
        cleanupImageFiles();
        // The sync only starts when doSync is set, which is the same flag passed to
        // updateSavedCheck.
        if (doSync) WZTWorker.startDataSync();
        saveFinished.postValue(true);
    }

    public String getAufgebenText() {
        return aufgebenText;
    }

    public void prepareAufgabe(int aufgabeId) {
        List<JModuleElement> elements = JWorkspace.getInstance().getJUser().getCurrentProject().getModules().get("k5").getElementList();
        JSONObject jsonZaehlerComp = JSONHelper.getJSONObjectFromString(elements.get(0).getLayer());
        JSONArray  checkArray      = JSONHelper.getJSONArray(jsonZaehlerComp, "zaehler_check_topics");
        // Works like the task lookup in CheckInfoModel, except that entries without "aufgabe"
        // count as -1. aufgebenText stays "" when nothing matches.
        int        auid            = -1;

        for (int i = 0; i < checkArray.length(); i++) {
            JSONObject spiinerJSONObj = JSONHelper.getObjectFromArray(checkArray, i);
            auid = JSONHelper.getInteger(spiinerJSONObj, "aufgabe", -1);
            if (aufgabeId == auid) {
                aufgebenText = JSONHelper.getString(spiinerJSONObj, "text");
                break;
            }
        }
    }

    public void prepareImages() {
        String mainImgPath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        String bild_ablesung = StringVariantMapHelper.getString(map, "bild_ablesung", "");
        // Only files that still exist are registered, so the getters return null for missing
        // photos.
        if (!bild_ablesung.isEmpty()) {
            File img = new File(mainImgPath, bild_ablesung);
            if (img.exists()) {
                imageFiles.put(R.id.wz_bild_old, img);
            }
        }
        String bild_situation = StringVariantMapHelper.getString(map, "bild_situation", "");
        if (!bild_situation.isEmpty()) {
            File img = new File(mainImgPath, bild_situation);
            if (img.exists()) {
                imageFiles.put(R.id.wz_bild_overview, img);
            }
        }
    }

    public File createImageFile(int viewId) {
        imageViewId = viewId;
        // The timestamp goes down to milliseconds, and createTempFile also appends its own
        // generated part and ".jpg". The "img_wzt_" prefix is what cleanupImageFiles filters on.
        String imageTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String fileName = "img_wzt_" + imageTimeStamp;
        String mainImgPath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
        File mainImgFolder = new File(mainImgPath);
        if (!mainImgFolder.exists()) {
            mainImgFolder.mkdirs();
        }

        imageTempFile = null;
        try {
            imageTempFile = File.createTempFile(
                    fileName,   /* prefix */
                    ".jpg",     /* suffix */
                    mainImgFolder /* specify directory */
            );
        } catch (IOException e) {
            // On IOException the method returns null.
            e.printStackTrace();
        }
        return imageTempFile;
    }

    public void deleteImageTempFile() {
        if (imageTempFile != null && imageTempFile.exists()) {
            try {
                imageTempFile.delete();
            } catch (Exception e) {
            }
        }
        // The pending view id is reset even when there was no file to delete.
        imageTempFile = null;
        imageViewId = -1;
    }

    public void removeImageFile(int viewId) {
        if (imageFiles.containsKey(viewId)) {
            imageFiles.remove(viewId);
        }
    }

    /**
     * Commits the pending temp file to the pending view, replacing that view's previous entry. The
     * replaced file stays on disk until the cleanup after save. Returns the view id, or -1 when no
     * capture was pending.
     */
    public int setImageFile() {
        if (imageTempFile != null && imageTempFile.exists()) {
            imageFiles.put(imageViewId, imageTempFile);
        }
        imageTempFile = null;
        int id = imageViewId;
        imageViewId = -1;
        return id;
    }

    public String getFileName(int viewId) {
        // Only valid for a view that has a photo; use getImageFile, which returns null instead.
        return imageFiles.get(viewId).getName();
    }

    public File getImageFile(int viewId) {
        if (imageFiles.containsKey(viewId)) {
            return imageFiles.get(viewId);
        }
        return null;
    }

    // löscht alle eigenen Bilddateien, die in der Datenbank nicht mehr verwendet werden
    private void cleanupImageFiles() {
        try {
            String mainImgPath = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
            // Any exception, including one caused by a missing images folder, ends the cleanup
            // silently.
            List<File> files = Stream.of(new File(mainImgPath).listFiles())
                    .filter(file -> file.getName().startsWith("img_wzt_"))
                    .collect(Collectors.toList());

            for (File file : files) {
                // Only files starting with "img_wzt_" that the database no longer references are
                // deleted; other files in the folder are left alone.
                if (!WZaehlerDbHelper.getInstance().isImageUsed(file.getName())) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    public StringVariantMap getMap() {
        return map;
    }
}
