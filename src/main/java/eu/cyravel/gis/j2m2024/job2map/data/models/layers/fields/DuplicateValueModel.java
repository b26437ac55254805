package eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValue;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JDistinctValueContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model used to display and edit Duplicate representation values
 */
public class DuplicateValueModel extends JViewModel {

    //<editor-fold defaultstate="collapsed" desc="Member Variables">
    /**
     * Container that holds all distinct values and methods to handle duplicate values
     */
    private JDistinctValueContainer container;

    /**
     * List that contains all conflicting key values
     */
    private List<JSpinnerItem<String>> valuePicklist;

    /**
     * This variable indicates when the loading process has been finished
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="Getter/Setter">
    /**
     * This will set the container for methods to handle duplicate values
     *
     * @param container container for methods to handle duplicate values
     */
    public void setContainer(JDistinctValueContainer container) {
        this.container = container;
    }


    /**
     * This will return the picklist
     *
     * @return picklist
     */
    public List<JSpinnerItem<String>> getValuePicklist() {
        return valuePicklist;
    }


    /**
     * Returns the entries stored under this key in the container's conflict map. The keys are the
     * ones listed in the picklist built by loadList.
     */
    public List<JDistinctValue> getDuplicateList(String key) {
        return container.getConflictMap().get(key);
    }


    /**
     * This will remove an entry from the list
     * @param toRemove entry that will be removed
     */
    public void removeFromList(JDistinctValue toRemove) {
        // Only the distinct value list changes here. The conflict map keeps its entries, so the
        // picklist and getDuplicateList still show this key.
        container.getDistinctValues().remove(toRemove);
    }
    //</editor-fold>


    //<editor-fold defaultstate="collapsed" desc="Loader">
    /**
     * This loader will read all distinct values and create a picklist
     */
    public void loadList() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // A new list is built on every load, so repeated loads never add a key twice.
                // getValuePicklist returns null until the first load has run.
                valuePicklist = new ArrayList<>();

                for (String item : container.getConflictMap().keySet()) {
                    // One picklist entry per conflicting key, with the key as label and no
                    // content.
                    valuePicklist.add(new JSpinnerItem<>(item, null));
                }
                // postValue, because this runs on a worker thread. It is posted last, so observers
                // only read a fully built picklist.
                loadingFinished.postValue(true);
            }
        }));
    }
    //</editor-fold>

}
