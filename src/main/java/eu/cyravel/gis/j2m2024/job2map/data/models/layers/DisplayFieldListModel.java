/*
 * Builds the two field lists behind a display-field picker for one map layer and writes the user's
 * choice back to it. loadDisplayList runs off the main thread and fills two lists: every
 * selectable field, and the fields already configured as display fields. It then sets
 * displayFieldsLoaded to true. save turns the current selected list into the layer's display-field
 * array, numbered in list order.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayFieldListModel extends JViewModel {
    public MutableLiveData<Boolean> displayFieldsLoaded = new MutableLiveData<>(false);

    private final JMapLayer mapLayer;
    /**
     * Holds the selected items. They are the same JSpinnerItem objects as in the full list, so a
     * flag set on one is seen through both.
     */
    private List<JSpinnerItem<JField>> displayFieldSpinnerList;
    private List<JSpinnerItem<JField>> fullDisplayFieldSpinnerList;


    public DisplayFieldListModel(JMapLayer layer) {
        this.mapLayer = layer;
    }

    public void loadDisplayList() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lists are replaced on each call, so references handed out by the getters
                // before a reload keep the old contents.
                displayFieldSpinnerList = new ArrayList<>();
                fullDisplayFieldSpinnerList = new ArrayList<>();

                // load display list to determine which fiels should be displayed
                JSONArray displayFieldArray = mapLayer.getDisplayFieldArray();
                List<String> displayFieldList = new ArrayList<>();
                for (int i = 0; i < displayFieldArray.length(); i++) {
                    displayFieldList.add(JSONHelper.getString(JSONHelper.getObjectFromArray(displayFieldArray, i), "name"));
                }

                // Both lists follow the order of getFreshFieldList. Matching against the existing
                // selection uses the field name, while the visible text is the alias.
                List<JField> freshList = mapLayer.getFreshFieldList();
                for (JField f: freshList) {
                    // skip fields with data type 8
                    if (f.getDataType() == 8)
                        continue;
                    JSpinnerItem<JField> item = new JSpinnerItem<>(f.getFieldAlias(), f);
                    fullDisplayFieldSpinnerList.add(item);
                    // add already existing display items to selection
                    if (displayFieldList.contains(f.getFieldName())) {
                        // do not allow to remove previous selections...
                        item.canShowItem(false);
                        displayFieldSpinnerList.add(item);
                    }
                }
                displayFieldsLoaded.postValue(true);
            }
        });
        t.start();
    }

    /**
     * Expects loadDisplayList to have finished, since displayFieldSpinnerList is created there.
     * For a selection [a, b] it writes [{orderid:1,name:a},{orderid:2,name:b}] and replaces the
     * layer's array with it.
     */
    public void save() {
        JSONArray jsonArray = new JSONArray();
        int id = 1;
        for (JSpinnerItem item : displayFieldSpinnerList) {
            JSONObject json = new JSONObject();
            JSONHelper.setInteger(json, "orderid", id);
            JSONHelper.setString(json, "name", ((JField) item.getContent()).getFieldName());
            jsonArray.put(json);
            id++;
        }
        mapLayer.setDisplayFieldArray(jsonArray);
    }

    public List<JSpinnerItem<JField>> getDisplayFieldList() {
        return displayFieldSpinnerList;
    }

    public List<JSpinnerItem<JField>> getFullDisplayFieldSpinnerList() {
        return this.fullDisplayFieldSpinnerList;
    }

    public JMapLayer getMapLayer() {
        return mapLayer;
    }
}
