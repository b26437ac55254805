/*
 * Drives an id search against one of three module layers, identified by the layer's uuid. The
 * constructor posts loadData to the handler thread, which derives the dialog title, value label
 * and topic from that uuid and then sets loadingFinished. doSearch later maps the same uuid to a
 * TrassenApi path, fetches the record and posts it through bruckTrassenResult, tagged with its
 * topic. Both tasks run off the main thread, so results reach observers through postValue. The
 * nested factory hands the layer to the constructor.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.modules.trassen;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

public class BruckTrassenSearchModel extends JViewModel {
    public String title;
    public String valueTitle;
    public String topic;
    /**
     * title, valueTitle and topic are filled on the handler thread, so read them after this
     * becomes true; for an unrecognised uuid they stay null, but the flag is still set.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<JResult> bruckTrassenResult = new MutableLiveData<>();
    public final JMapLayer jMapLayer;

    public BruckTrassenSearchModel(JMapLayer jMapLayer) {
        super();
        this.jMapLayer = jMapLayer;
        loadData();
    }



    /**
     * Example: a layer with uuid MODULE_BRUCK_KABEL yields topic kabel, label "Kabel Id" and title
     * "Suche nach Kabel Id".
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (jMapLayer.getUuid().equals("MODULE_BRUCK_TRASSEN")) {
                    title = "Suche nach Trassen Id";
                    valueTitle = "Trassen Id";
                    topic = "trasse";
                } else if (jMapLayer.getUuid().equals("MODULE_BRUCK_KABEL")) {
                    title = "Suche nach Kabel Id";
                    valueTitle = "Kabel Id";
                    topic = "kabel";
                } else if (jMapLayer.getUuid().equals("MODULE_BRUCK_QUERSCHNITTE")) {
                    title = "Suche nach Querschnitt Id";
                    valueTitle = "Querschnitt Id";
                    topic = "querschnitt";
                }
                loadingFinished.postValue(true);
            }
        });
    }

    /**
     * The id is appended to the path as given, e.g. id 42 on MODULE_BRUCK_TRASSEN requests
     * TrassenApi/trasse/42 and posts a result tagged trasse. For an unrecognised uuid nothing is
     * posted, so observers of bruckTrassenResult receive no callback.
     */
    public void doSearch(String id){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                String devTable = jMapLayer.getUuid();
                JWorkspace.getInstance().getJUser().getCurrentProject().getModules().containsKey("bruck_trassen");
                if (devTable.equals("MODULE_BRUCK_QUERSCHNITTE")) {
                    String addr = "https://gis-api.example/TrassenApi/querschnitt/" + id;
                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(addr);
                    result.setSubString("querschnitt");
                    bruckTrassenResult.postValue(result);
                } else if (devTable.equals("MODULE_BRUCK_TRASSEN")) {
                    String addr = "https://gis-api.example/TrassenApi/trasse/" + id;
                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(addr);
                    result.setSubString("trasse");
                    bruckTrassenResult.postValue(result);
                } else if (devTable.equals("MODULE_BRUCK_KABEL")) {
                    String addr = "https://gis-api.example/TrassenApi/kabel/" + id;
                    JResult result = JNetworkHelper.getInstance().getBruckTrassenData(addr);
                    result.setSubString("kabel");
                    bruckTrassenResult.postValue(result);
                }

            }
        });
    }

    /**
     * Supplies the stored layer to the model constructor; any class that BruckTrassenSearchModel
     * cannot be assigned to is rejected with IllegalArgumentException.
     */
    public static class BruckTrassenSearchFactory extends ViewModelProvider.NewInstanceFactory {
        private final JMapLayer jMapLayer;

        public BruckTrassenSearchFactory(JMapLayer jMapLayer) {
            this.jMapLayer = jMapLayer;

        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(BruckTrassenSearchModel.class)) {
                return (T) new BruckTrassenSearchModel(jMapLayer);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }

        }
    }
}
