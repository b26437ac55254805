/*
 * Builds the list of other WMS layers that the given layer can depend on, and hides those that are
 * already listed among its dependent layer UUIDs. save writes the chosen UUIDs back into that same
 * layer object. The getters return null until loadData has finished and loadingFinished has turned
 * true.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WmsDependencyModel extends JViewModel {

    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    private final JMapLayer jMapLayer;
    /**
     * wmsLayerList is a second list holding the same item objects, copied once the picklist is
     * filled.
     */
    private List<JSpinnerItem<JMapLayer>> wmsLayerPicklist, wmsLayerList;

    public WmsDependencyModel(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }


    public void loadData(List<JMapLayer> jLayerList) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Holds the UUID strings of the layers this layer already depends on.
                JSONArray dependendLayers = jMapLayer.getDependendLayers();
                wmsLayerPicklist = new ArrayList<>();

                for (JMapLayer jLayer : jLayerList) {
                    if (!jLayer.getLayerType().equals("WMS"))
                        continue;

                    // Reference comparison keeps the layer from appearing as its own dependency.
                    if (jLayer == jMapLayer)
                        continue;

                    if (jLayer.isModuleLayer())
                        continue;

                    JSpinnerItem<JMapLayer> jSpinnerItem = new JSpinnerItem<>(jLayer.getLegendName(), jLayer);
                    wmsLayerPicklist.add(jSpinnerItem);

                    // A candidate whose UUID is already a dependency stays in the list but is
                    // hidden through canShowItem(false).
                    for (int i = 0; i < dependendLayers.length(); i++) {
                        if (jLayer.getUuid().equals(JSONHelper.getString(dependendLayers, i))) {
                            jSpinnerItem.canShowItem(false);
                            break;
                        }
                    }
                }

                wmsLayerList = new ArrayList<>(wmsLayerPicklist);
                loadingFinished.postValue(true);
            }
        });


        startThread(thread);
    }

    /**
     * Replaces the whole dependency array with the selected UUIDs in selection order, so an empty
     * selection clears all dependencies. It runs on the caller's thread.
     */
    public void save(List<JSpinnerItem<JMapLayer>> selectedItems) {

        JSONArray currentDependendLayers = new JSONArray();

        for (JSpinnerItem<JMapLayer> jSpinnerItem : selectedItems) {
            currentDependendLayers.put(jSpinnerItem.getContent().getUuid());
        }

        jMapLayer.setDependendLayers(currentDependendLayers);
    }

    public JMapLayer getjMapLayer() {
        return jMapLayer;
    }

    public List<JSpinnerItem<JMapLayer>> getWmsLayerPicklist() {
        return wmsLayerPicklist;
    }

    public List<JSpinnerItem<JMapLayer>> getWmsLayerList() {
        return wmsLayerList;
    }
}
