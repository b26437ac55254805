/*
 * Loads one meter exchange from a JSON string on the app's background thread handler and prepares
 * the pickers the edit form needs: meters to exchange, free meters, calibration years and flow
 * rates. When all lists are filled, elementLoaded turns true, so the UI should read the public
 * lists only after that. save() writes the edited map through the meter database helper on the
 * same handler. It then posts either the exchange's uuid to requestProtocol, or the saved map to
 * saveFinished after starting a data sync when the exchange is finished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AllTauschEditModel extends JViewModel {

    /**
     * Raw JSON of the exchange being edited; it is parsed into tauschObj in the background run.
     */
    private String tausch;
    private JK5Settings settings;
    /**
     * Set to true from the background thread once every list below has been built.
     */
    public MutableLiveData<Boolean> elementLoaded = new MutableLiveData<>(false);
    /**
     * Receives the saved map when no protocol was asked for; it stays null until then.
     */
    public MutableLiveData<StringVariantMap> saveFinished = new MutableLiveData<>(null);
    /**
     * Receives the uuid of an exchange saved for signing, or "-1" when the map has none.
     */
    public MutableLiveData<String> requestProtocol = new MutableLiveData<>(null);
    public List<JSpinnerItem<StringVariantMap>> picklistZaehlerTausch = new ArrayList<>();
    /**
     * Null until loadTausch has run, because it is assigned from the database helper there.
     */
    public List<JSpinnerItem<StringVariantMap>> picklistFreieZaehler;
    public List<JSpinnerItem<Integer>> eichjahrListe = new ArrayList<>();
    public List<JSpinnerItem<Double>> durchflussListe = new ArrayList<>();
    private JSONObject expandGroupObject;
    public JSONObject tauschObj;
    /**
     * Photo files keyed by an index; deleteImageFile removes an entry and its file.
     */
    private HashMap<Integer, File> imageFiles = new HashMap<>();

    /**
     * Loading starts at once, so every field filled by loadTausch may still be empty or null right
     * after construction.
     */
    public AllTauschEditModel(String tausch) {
        this.tausch = tausch;
        loadTausch();
    }




    private void loadTausch(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                tauschObj = JSONHelper.getJSONObjectFromString(tausch);
                settings = new JK5Settings(JWorkspace.getInstance().getProjectName(), CurrentUser.getInstance().getEmail());
                // The helper gets the current list and its return value replaces the field, so the
                // field holds whatever list the helper hands back.
                picklistZaehlerTausch = WZaehlerDbHelper.getInstance().getTauschZaehler(picklistZaehlerTausch, settings);
                expandGroupObject = settings.getTauschExpandObject();
                expandGroupObject = settings.getTauschExpandObject();
                // This must run before the free meter for this exchange is inserted at position 0
                // below, or that entry would be lost.
                picklistFreieZaehler = WZaehlerDbHelper.getInstance().getFreieZaehler();

                // Both lists are appended to and never cleared, which is fine because loadTausch
                // runs once per instance.
                createEichjahrList();
                createDurchflussListe();

                StringVariantMap zaehlerMap = StringVariantMapHelper.getMapFromJSON(tauschObj);
                // The exchange itself is put first in the picker, labelled with its zaehler_nr, or
                // "-1" when that key is missing.
                picklistZaehlerTausch.add(0, new JSpinnerItem<>(StringVariantMapHelper.getString(zaehlerMap, "zaehler_nr", "-1"), zaehlerMap));
                // Its installed meter is no longer free; it stands first in the new meters, with
                // the keys save() reads from a new meter.
                if (zaehlerMap.has_key("t_zaehler_nr")) {
                    // Only the t_ keys that are present are copied, with the prefix removed; for
                    // example t_eichjahr becomes eichjahr and an absent t_stellen leaves stellen
                    // unset.
                    StringVariantMap neu = new StringVariantMap();
                    for (String key : new String[]{"zaehler_nr", "eichjahr", "stellen", "durchfluss"}) {
                        if (zaehlerMap.has_key("t_" + key)) StringVariantMapHelper.setString(neu, key, StringVariantMapHelper.getString(zaehlerMap, "t_" + key, ""));
                    }
                    // A t_funk of "1" gives fabrikat "F01"; any other value, or no t_funk at all,
                    // gives "0".
                    StringVariantMapHelper.setString(neu, "fabrikat", StringVariantMapHelper.getString(zaehlerMap, "t_funk", "0").equals("1") ? "F01" : "0");
                    picklistFreieZaehler.add(0, new JSpinnerItem<>(StringVariantMapHelper.getString(neu, "zaehler_nr", "-1"), neu));
                }

                // postValue is required because this runs off the main thread.
                elementLoaded.postValue(true);
            }
        });
    }

    /**
     * Returns the saved expanded state of a form group, and false when the group has no entry;
     * expandGroupObject is set only in loadTausch.
     */
    public boolean expandGroup(String group){
        return JSONHelper.getBoolean(expandGroupObject, group, false);
    }

    /**
     * Builds five years, newest first: with current year Y the entries are Y, Y-1, Y-2, Y-3 and
     * Y-4, each labelled with its number.
     */
    private void createEichjahrList(){
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        for(int i = 0; i < 5; i++) {
            int jahr = currentYear - i;
            eichjahrListe.add(new JSpinnerItem<>(String.valueOf(jahr), jahr));
        }
    }

    /**
     * Seven fixed flow values in ascending order, each labelled with its decimal text.
     */
    private void createDurchflussListe(){
        durchflussListe.add(new JSpinnerItem<>("3.0", 3.0));
        durchflussListe.add(new JSpinnerItem<>("7.0", 7.0));
        durchflussListe.add(new JSpinnerItem<>("20.0", 20.0));
        durchflussListe.add(new JSpinnerItem<>("40.0", 40.0));
        durchflussListe.add(new JSpinnerItem<>("63.0", 63.0));
        durchflussListe.add(new JSpinnerItem<>("80.0", 80.0));
        durchflussListe.add(new JSpinnerItem<>("100.0", 100.0));
    }

    /**
     * Stores the edited exchange as the device stores its own. A finished one is uploaded by the
     * next sync; with a protocol it stays unfinished until the protocol is signed.
     */
    public void save(StringVariantMap map, boolean finish, boolean printProtocol) {
        JApplication.instance.getThreadHandler().post(() -> {
            // The second argument is true only for a finish without a protocol; finish with
            // printProtocol stores the exchange as unfinished.
            WZaehlerDbHelper.getInstance().insertTausch(map, !printProtocol && finish);
            if (printProtocol) {
                requestProtocol.postValue(StringVariantMapHelper.getString(map, "uuid", "-1"));
            } else {
                // Without finish the save only updates local data and no sync is started.
                if (finish) WZTWorker.startDataSync();
                saveFinished.postValue(map);
            }
        });
    }

    /**
     * Does nothing for an unknown index; a failing delete is ignored and the entry is still
     * removed from the map.
     */
    public void deleteImageFile(int index){
        if(imageFiles.containsKey(index)){
            File file = imageFiles.get(index);
            if(file.exists())
                try{
                    file.delete();
                }catch (Exception ex){ }

            imageFiles.remove(index);
        }
    }




    /**
     * Hands the exchange JSON to the view model, since the default factory cannot pass constructor
     * arguments.
     */
    public static class AllTauschEditModelFactory extends ViewModelProvider.NewInstanceFactory{

        private final String tausch;

        public AllTauschEditModelFactory(String tausch) {
            this.tausch = tausch;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {

            // Succeeds when the requested class is AllTauschEditModel or one of its supertypes;
            // any other class throws.
            if (modelClass.isAssignableFrom(AllTauschEditModel.class)){
                return (T) new AllTauschEditModel(tausch);
            }else{
                throw new IllegalArgumentException("wrong model class");
            }

        }
    }
}
