/*
 * Holds view state for editing with meters. The constructor starts a background load, on the
 * application's thread handler, of the freieZaehler list from WZaehlerDbHelper together with fixed
 * eichjahr and durchfluss picklists, and posts true to loadingFinished once all three are filled.
 * addNewMeter looks up a meter number in that list on the same thread and publishes either the
 * match or a placeholder through newMeterLoaded. Photos use a two-step protocol around shared
 * fields: createImageFile records the target view id and creates a temp JPEG, then setImageFile
 * keeps it under that id or deleteImageTempFile discards it.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnschlussEditModel extends ViewModel implements IK5Zaehlertausch {
    /**
     * Starts false and is posted true from the worker thread after the load; the list getters are
     * only meaningful once observers see true.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<JSpinnerItem<StringVariantMap>> newMeterLoaded = new MutableLiveData<>(null);

    /**
     * Assigned only by the background load, so it stays null until loadingFinished turns true.
     */
    private List<JSpinnerItem<StringVariantMap>> freieZaehler;
    private List<JSpinnerItem<Integer>> eichjahrListe = new ArrayList<>();
    private List<JSpinnerItem<Double>> durchflussListe = new ArrayList<>();
    private List<JSpinnerItem<String>> emailPicklist = new ArrayList<>();
    private List<StringVariantMap> imageList;

    /**
     * View id that the pending temp image belongs to; -1 means no capture is in progress, and both
     * setImageFile and deleteImageTempFile reset it to -1.
     */
    private int imageViewId = -1;
    /**
     * Maps a view id to the image file accepted for it; there is at most one file per view, since
     * setImageFile deletes the previous one before storing a new one.
     */
    private HashMap<Integer, File> imageFiles = new HashMap<>();
    private File imageTempFile;

    public AnschlussEditModel() {
        loadData();
    }

    /**
     * postValue rather than setValue is used because the runnable runs off the main thread.
     */
    private void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                freieZaehler = WZaehlerDbHelper.getInstance().getFreieZaehler();
                createEichjahrList();
                createDurchflussListe();
                loadingFinished.postValue(true);
            }
        });
    }

    private void createEichjahrList() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Builds five entries from the current year downwards; with current year Y, the labels and
        // values are Y, Y-1, Y-2, Y-3 and Y-4.
        for (int i=0; i<5; i++){
            eichjahrListe.add(new JSpinnerItem<>(String.valueOf(year-i), year-i));
        }
    }

    private void createDurchflussListe() {
        // Seven fixed entries, each labelled with the decimal text of its own value.
        durchflussListe.add(new JSpinnerItem<>("3.0", 3.0));
        durchflussListe.add(new JSpinnerItem<>("7.0", 7.0));
        durchflussListe.add(new JSpinnerItem<>("20.0", 20.0));
        durchflussListe.add(new JSpinnerItem<>("40.0", 40.0));
        durchflussListe.add(new JSpinnerItem<>("63.0", 63.0));
        durchflussListe.add(new JSpinnerItem<>("80.0", 80.0));
        durchflussListe.add(new JSpinnerItem<>("100.0", 100.0));
    }

    public void addNewMeter(String zNr) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                JSpinnerItem<StringVariantMap> item = null;
                // Relies on freieZaehler having been assigned by the background load; an entry
                // matches when its "zaehler_nr" (defaulting to "0") is exactly equal to zNr, and
                // the first match is taken.
                for(JSpinnerItem<StringVariantMap> i : freieZaehler){
                    if(StringVariantMapHelper.getString(i.getContent(), "zaehler_nr", "0").equals(zNr)){
                        item = i;
                        found = true;
                        break;
                    }
                }

                // With no match, a placeholder map is built that holds only the typed number and
                // the flag NOINFO="t", labelled with the number itself.
                if(item==null) {
                    StringVariantMap map = new StringVariantMap();
                    map.set("zaehler_nr", new Variant(zNr));
                    map.set("NOINFO", new Variant("t"));
                    item = new JSpinnerItem<>(zNr, map);
                }

                // found is true exactly when a list entry matched, so every placeholder also gets
                // NEW="t". For example, "123" absent from the list yields {zaehler_nr:"123",
                // NOINFO:"t", NEW:"t"}. A matched entry's map is passed on unchanged, and the
                // placeholder is not added to freieZaehler.
                if(!found){
                    item.getContent().set("NEW", new Variant("t"));
                }

                newMeterLoaded.postValue(item);
            }
        });
    }

    /**
     * Löscht ein bereits vorhandenes Bild
     */
    public void deleteImageFile(int id) {
        // Deletes the file stored for this view id from disk and drops the mapping; an unknown id
        // does nothing.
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
     * Löscht das temporäre File aus dem Kamera Intent, wenn dieser beendet wurde ohne die Bildaufnahme zu bestätigen
     */
    public void deleteImageTempFile(){
        // Removes the temp file and clears the pending view id, so a later setImageFile cannot
        // file it.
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
     * Liefert das mit der View ID im Model gespeicherte File
     */
    public File getImageFile(int id) {
        if(imageFiles.containsKey(id)){
            return imageFiles.get(id);
        }
        return null;
    }

    /**
     * Setzt das temporäre File als das aktuelle für die über die viewId im Model gespeicherte View
     */
    public int setImageFile(){
        //Wenn ein altes File existiert, löschen
        if(imageFiles.containsKey(imageViewId)){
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
        // The temp file is stored only if it still exists; either way the pending state is
        // cleared, and the returned id tells the caller which view to refresh, or -1 if
        // createImageFile was not called first.
        imageTempFile = null;
        int id = imageViewId;
        imageViewId = -1;
        return id;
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

    public File createImageFile(int viewId) {
        // Must run before the camera capture, because setImageFile later uses this id as the key.
        this.imageViewId = viewId;

        String prefix = "img_wzt_";

        // The millisecond timestamp forms the prefix, and File.createTempFile appends a random
        // part before ".jpg", so names stay distinct even within the same millisecond.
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
        // Cleared first so that a failed creation leaves null instead of the previous temp file;
        // callers must handle a null return.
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

    //GETTER
    public List<JSpinnerItem<StringVariantMap>> getFreieZaehler() {
        return freieZaehler;
    }

    public List<JSpinnerItem<Integer>> getEichjahrListe() {
        return eichjahrListe;
    }

    public List<JSpinnerItem<Double>> getDurchflussListe() {
        return durchflussListe;
    }

    public List<JSpinnerItem<String>> getEmailPicklist() {
        return emailPicklist;
    }


}
