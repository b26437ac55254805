/*
 * Prepares the protocol PDF for one record. load reads the saved info by uuid, fills the
 * overwrite_* keys from the original values and collects e-mail addresses from kontakte into a
 * pick list. The overwrite setters delete the cached preview when a value changes, so getPdfFile
 * builds it again. createSignedPdfFile adds the signature, records the PDF through finishPdf and
 * starts a sync, while save marks the record without a PDF. The pdf and signed fields are shared
 * between the UI-side setters and the jobs on the handler thread.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import android.content.ContentValues;
import android.gesture.Gesture;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TauschProtocolModel extends JViewModel {
    private StringVariantMap map;
    public MutableLiveData<Boolean> elementLoaded;
    public MutableLiveData<Boolean> elementSaved;

    /**
     * Carries the uuid into the model's constructor, which the plain NewInstanceFactory cannot do.
     */
    public static class WZTProtocolFactory extends ViewModelProvider.NewInstanceFactory{
        private final String uuid;
        private boolean finish = false;
        public WZTProtocolFactory(String uuid) {
            super();
            this.uuid = uuid;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // This check keeps the unchecked cast below sound.
            if(!modelClass.isAssignableFrom(TauschProtocolModel.class))
                throw new IllegalArgumentException("wrong model class");
            return (T) new TauschProtocolModel(uuid);
        }
    }

    public MutableLiveData<File> fileCreated;
    public MutableLiveData<File> fileFinished;
    private String uuid;
    private File pdf;
    /**
     * Set once a signature has been rendered into the PDF; removeFiles clears it.
     */
    private boolean signed = false;

    private List<JCheckedSpinnerItem<String>> emailPicklist;

    public TauschProtocolModel(String uuid){
        super();
        emailPicklist = new ArrayList<>();
        elementLoaded = new MutableLiveData<>(false);
        elementSaved = new MutableLiveData<>(false);
        fileCreated = new MutableLiveData<>(null);
        fileFinished = new MutableLiveData<>(null);
        this.uuid = uuid;
        load();
    }

    public void save(){
        JApplication.instance.getThreadHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        ContentValues vals = new ContentValues();
                        vals.put("wz_saved", "0");
                        vals.put("obsolet", "1");
                        // The record is marked with wz_saved "0" and obsolet "1" without any
                        // protocol file, and a data sync is started afterwards.
                        WZaehlerDbHelper.getInstance().finishPdf(vals, StringVariantMapHelper.getString(map, "uuid",""));
                        WZTWorker.startDataSync();
                        elementSaved.postValue(true);
                    }
                }
        );
    }

    private void load(){
        JApplication.instance.getThreadHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        map = WZaehlerDbHelper.getInstance().getTasuchSavedInfo(uuid);
                        // The number is copied without the empty check that name and address get,
                        // so isZNrOverwritten is false right after loading.
                        StringVariantMapHelper.copyValue(map, "zaehler_nr", "overwrite_zaehler_nr");
                        if(StringVariantMapHelper.getString(map, "overwrite_adresse","").isEmpty())
                            StringVariantMapHelper.copyValue(map, "adresse", "overwrite_adresse");
                        if(StringVariantMapHelper.getString(map, "overwrite_name","").isEmpty())
                            StringVariantMapHelper.copyValue(map, "name", "overwrite_name");
                        generateEmailList();
                        elementLoaded.postValue(true);
                    }
                }
        );
    }

    /**
     * Returns true once setZNrOverwrite has stored a number that differs from the original
     * zaehler_nr.
     */
    public boolean isZNrOverwritten(){
        return !StringVariantMapHelper.getString(map, "zaehler_nr", "").equals(StringVariantMapHelper.getString(map, "overwrite_zaehler_nr", ""));
    }

    /**
     * Drops the cached PDF so the next getPdfFile builds a fresh preview from the current
     * overwrite values.
     */
    private void clearPdf(){

        if(pdf != null){
            if(pdf.exists()){
                try {
                    pdf.delete();
                }catch (Exception ignored){

                }
            }
            pdf = null;
        }

    }

    /**
     * A null argument falls back to the original name or address.
     */
    public void setKundeOverwrite(String name, String adresse){
        if(name ==  null)
            name = StringVariantMapHelper.getString(map, "name", "");
        boolean noName = name.equals(StringVariantMapHelper.getString(map, "overwrite_name", ""));
        if(!noName)
            clearPdf();
        StringVariantMapHelper.setString(map, "overwrite_name", name);
        if(adresse == null)
            adresse = StringVariantMapHelper.getString(map, "adresse", "");
        // noName stays true only if both name and address equal their stored overwrite values; any
        // difference clears the PDF, and a second clearPdf call does nothing because pdf is
        // already null.
        noName = noName && adresse.equals(StringVariantMapHelper.getString(map, "overwrite_adresse", ""));
        if(!noName)
            clearPdf();
        StringVariantMapHelper.setString(map, "overwrite_adresse", adresse);
    }

    public void setZNrOverwrite(String nr){
        if(nr ==  null)
            nr = StringVariantMapHelper.getString(map, "zaehler_nr", "");
        if(!nr.equals(StringVariantMapHelper.getString(map, "overwrite_zaehler_nr", "")))
            clearPdf();
        StringVariantMapHelper.setString(map, "overwrite_zaehler_nr", nr);
    }

    public void createSignedPdfFile(Gesture gesture){
        JApplication.instance.getThreadHandler().post(
            new Runnable() {
                @Override
                public void run() {
                    // The signature bitmap is sized to the gesture's bounding box and drawn in
                    // blue with a stroke width of 2.
                    int pw = (int) gesture.getBoundingBox().width();
                    int ph = (int) gesture.getBoundingBox().height();
                    Bitmap bitmap = gesture.toBitmap(pw, ph, 2, Color.BLUE);
                    pdf = TauschPdfHelper.getPdfPreview(map, bitmap);
                    signed = true;
                    ContentValues vals = new ContentValues();
                    // If no PDF could be built, the record is still marked but gets no t_protokoll
                    // or t_protokoll_email.
                    if(pdf != null){
                        List<String> selectedEmails = new ArrayList<>();
                        for (JCheckedSpinnerItem<String> emailItem: emailPicklist) {
                            if(emailItem.isSelected())
                                selectedEmails.add(emailItem.getText());
                        }
                        if(!selectedEmails.isEmpty())
                            vals.put("t_protokoll_email",String.join(";",selectedEmails));
                        vals.put("t_protokoll", pdf.getName());
                    }
                    vals.put("wz_saved", "0");
                    vals.put("obsolet", "1");
                    WZaehlerDbHelper.getInstance().finishPdf(vals, StringVariantMapHelper.getString(map, "uuid",""));
                    WZTWorker.startDataSync();

                    // This is posted even when pdf is null.
                    fileFinished.postValue(pdf);
                }
            }
        );
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Reuses the cached file when one exists, which may be the signed PDF; otherwise it builds an
     * unsigned preview by passing a null bitmap.
     */
    public void getPdfFile(){
        JApplication.instance.getThreadHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        if(pdf == null)
                            pdf = TauschPdfHelper.getPdfPreview(map, null);
                        fileCreated.postValue(pdf);
                    }
                }
        );
    }

    private void generateEmailList(){
        String kontakte = StringVariantMapHelper.getString(map,"kontakte","");
        // Contacts are split on ";;;;;" and each part is searched for address-like substrings.
        // Every match becomes an unselected item, so duplicates are kept.
        String [] list = kontakte.split(";;;;;");
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9-]+\\.[a-zA-Z0-9-.]+");
        for (String entry: list) {
            Matcher matcher = pattern.matcher(entry);
            while (matcher.find())
                emailPicklist.add(new JCheckedSpinnerItem<>(matcher.group(),"",false));
        }
    }

    public StringVariantMap getMap() {
        return map;
    }
    public List<JCheckedSpinnerItem<String>> getEmailPicklist() {
        return emailPicklist;
    }

    /**
     * Resetting signed together with pdf means the next getPdfFile builds a new unsigned preview.
     */
    public void removeFiles(){
        try{
            if(pdf != null)
                pdf.delete();
        }catch (Exception ignored){}
        pdf = null;
        this.signed = false;
    }
 }
