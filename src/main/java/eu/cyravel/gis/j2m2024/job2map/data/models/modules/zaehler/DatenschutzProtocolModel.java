/*
 * Holds the data-protection protocol for one record, identified by its uuid. The record is loaded
 * into a map on the application's thread handler, and elementLoaded goes true once that is done.
 * Callers can then change the overwrite name and address, ask for an unsigned PDF through
 * fileCreated, or ask for a signed PDF made from a gesture through fileFinished. The cached pdf
 * field is shared by all of these. Any change to the customer data deletes that PDF, so the next
 * request builds a new one. Until load has run, map is null.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatenschutzProtocolModel extends JViewModel {

    /**
     * Last generated PDF. getPdfFile reuses it until clearPdf or removeFiles sets it back to null.
     */
    private File pdf;
    private String uuid;
    private StringVariantMap map;
    /**
     * Becomes true only after a signed PDF is built. clearPdf leaves it alone; only removeFiles
     * resets it.
     */
    private boolean signed = false;
    private List<JCheckedSpinnerItem<String>> emailPicklist = new ArrayList<>();
    /**
     * Each LiveData here is filled with postValue from the posted tasks, so observers get the
     * results asynchronously.
     */
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    public MutableLiveData<File> fileCreated = new MutableLiveData<>(null);
    public MutableLiveData<File> fileFinished = new MutableLiveData<>(null);


    public DatenschutzProtocolModel(String uuid) {
        this.uuid = uuid;
        this.load();
    }


    private void load() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Blank overwrite fields are seeded from the stored originals, so the PDF always
                // has a name and address to print.
                map = WZaehlerDbHelper.getInstance().getTasuchSavedInfo(uuid);
                if (StringVariantMapHelper.getString(map, "overwrite_adresse", "").isEmpty()) {
                    StringVariantMapHelper.copyValue(map, "adresse", "overwrite_adresse");
                }
                if (StringVariantMapHelper.getString(map, "overwrite_name", "").isEmpty()) {
                    StringVariantMapHelper.copyValue(map, "name", "overwrite_name");
                }
                elementLoaded.postValue(true);
            }
        });
    }

    /**
     * Both keys default to "", so a record with neither key gives false. If only zaehler_nr is
     * "123", the result is true.
     */
    public boolean isZNrOverwritten() {
        String zaehlerNr = StringVariantMapHelper.getString(map, "zaehler_nr", "");
        String overwriteZnr = StringVariantMapHelper.getString(map, "overwrite_zaehler_nr", "");
        return !zaehlerNr.equals(overwriteZnr);
    }

    /**
     * Deletes the cached file so the next getPdfFile regenerates it with the current map values.
     */
    private void clearPdf() {
        if (pdf!=null) {
            if (pdf.exists()) {
                try {
                    pdf.delete();
                } catch (Exception e) {}
            }
            pdf = null;
        }
    }

    /**
     * A null argument resets that field to the stored original. The PDF is dropped only if either
     * overwrite value really changed.
     */
    public void setKundeOverwrite(String name, String adresse) {
        boolean clear = false;
        if (name==null) {
            name = StringVariantMapHelper.getString(map, "name", "");
        }
        // Each comparison is made against the old overwrite value, so it must run before the
        // matching setString.
        clear = !name.equals(StringVariantMapHelper.getString(map, "overwrite_name", ""));
        StringVariantMapHelper.setString(map, "overwrite_name", name);

        if (adresse==null) {
            adresse = StringVariantMapHelper.getString(map, "adresse", "");
        }
        // clear stays on the right of the OR, so the address comparison is always evaluated,
        // whatever clear already holds.
        clear = !adresse.equals(StringVariantMapHelper.getString(map, "overwrite_adresse", "")) || clear;
        StringVariantMapHelper.setString(map, "overwrite_adresse", adresse);
        if (clear) {
            clearPdf();
        }
    }


    public void createSignedPdfFile(Gesture gesture) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // The bitmap is as large as the gesture's bounding box and is drawn with stroke
                // width 2 in blue.
                int size1 = (int) gesture.getBoundingBox().width();
                int size2 = (int) gesture.getBoundingBox().height();
                Bitmap tmp = gesture.toBitmap(size1, size2, 2, Color.BLUE);
                pdf = TauschPdfHelper.getDatenschutzPdf(map, tmp);
                signed = true;

                // Only the two overwrite fields are persisted, to the zaehlertausch row matching
                // the map's uuid.
                ContentValues cv = new ContentValues();
                String s_uuid = StringVariantMapHelper.getString(map, "uuid", "");
                cv.put("overwrite_adresse", StringVariantMapHelper.getString(map, "overwrite_adresse", ""));
                cv.put("overwrite_name", StringVariantMapHelper.getString(map, "overwrite_name", ""));
                WZaehlerDbHelper.getInstance().getDatabase().update("zaehlertausch", cv, "uuid = ?", new String[] {s_uuid});

                fileFinished.postValue(pdf);
            }
        });
    }

    public boolean isSigned() {
        return this.signed;
    }


    public void getPdfFile() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // Builds an unsigned PDF only if none is cached. Otherwise it republishes the
                // cached file, which may be a signed one.
                if (pdf==null) {
                    pdf = TauschPdfHelper.getDatenschutzPdf(map, null);
                }
                fileCreated.postValue(pdf);
            }
        });
    }

    public StringVariantMap getMap() {
        return map;
    }


    public List<JCheckedSpinnerItem<String>> getEmailPicklist() {
        return emailPicklist;
    }

    /**
     * Unlike clearPdf, this also resets the signed flag.
     */
    public void removeFiles() {
        try {
            if (pdf!=null) pdf.delete();
        } catch (Exception e) {}
        pdf = null;
        signed = false;
    }



    /**
     * Passes the record uuid into the model, because the default factory can only call a
     * constructor with no arguments.
     */
    public static class DatenschutzProtocolFactory extends ViewModelProvider.NewInstanceFactory {
        private final String uuid;

        public DatenschutzProtocolFactory(String uuid) {
            this.uuid = uuid;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Any class that DatenschutzProtocolModel can be assigned to, such as a superclass,
            // gets this model. Any other class is rejected.
            if (modelClass.isAssignableFrom(DatenschutzProtocolModel.class)) {
                return (T) new DatenschutzProtocolModel(uuid);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }
}
