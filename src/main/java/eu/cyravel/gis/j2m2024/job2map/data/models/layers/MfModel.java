/*
 * Lists the map files that JFileHelper finds in the external map directory, lets the user register
 * one more map by name, and posts the JSON of the selected layers so they can be added. loadLayers
 * must finish before mapAdded or save, because both iterate fullLayerList, which loadLayers
 * creates. layerList and fullLayerList are two separate lists that start with the same layer
 * objects, and mapAdded appends each new layer to both. Each result is handed back by posting to a
 * LiveData from a background thread.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

public class MfModel extends JViewModel {

    /**
     * Posts a success result with a null payload once both lists are filled.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>();
    private List<JOgcLayer> layerList;
    /**
     * A separate list made from layerList at load time. Removing items from the list that
     * getLayerList returns therefore leaves this one unchanged, and mapAdded and save work on this
     * one.
     */
    private List<JOgcLayer> fullLayerList;
    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();
    public MutableLiveData<JResult> mapsAdded = new MutableLiveData<>();

    public void loadLayers() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                layerList = new ArrayList<>();
                // The helper fills the passed list in place instead of returning a new one.
                JFileHelper.getMapforgeFileList(layerList, JApplication.instance.getExternalMapDirectory());
                fullLayerList = new ArrayList<>(layerList);
                loadingFinished .postValue(JResult.getSuccessObject(null));
            }
        };

        // Runs on the application's thread handler rather than through startThread.
        JApplication.instance.getThreadHandler().post(runnable);
    }

    public List<JOgcLayer> getLayerList() {
        return layerList;
    }

    public List<JOgcLayer> getFullLayerList() {
        return fullLayerList;
    }

    public void mapAdded(String mapName) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The name gets ".map" appended, so "alps" becomes "alps.map" in the external map
                // directory.
                File uri = new File(JApplication.instance.getExternalMapDirectory(), mapName + ".map");
                JSONObject jsonObject;

                if (uri.exists()) {
                    boolean mapExists = false;

                    // Compares against the full file name including ".map", because that is what
                    // l_name holds for layers built below.
                    for (JOgcLayer jOgcLayer : fullLayerList){
                        if (jOgcLayer.getLayerName().equals(uri.getName())) {
                            mapExists = true;
                            break;
                        }
                    }

                    // A file that is already listed posts an error with an empty message and adds
                    // nothing.
                    if (mapExists) {
                        mapsAdded.postValue(JResult.getError(""));
                        return;
                    }
                }

                try {
                    jsonObject = new JSONObject();
                    // The legend name drops the extension, so "alps.map" becomes "alps".
                    jsonObject.put("l_legend_name", FilenameUtils.removeExtension(uri.getName()));
                    jsonObject.put("l_name", uri.getName());
                    jsonObject.put("l_url", uri.getAbsolutePath());
                    jsonObject.put("l_baselayer", true);
                    jsonObject.put("l_geom_column", "");
                    jsonObject.put("l_geom_type", "");
                    jsonObject.put("l_ds_type", "MF");
                    jsonObject.put("style", "default");
                    jsonObject.put("filesize", JFileHelper.getFileSizeString(uri));

                    // The layer is added to both lists so it is shown and is also seen by save.
                    JOgcLayer jOgcLayer = new JOgcLayer(jsonObject, null);
                    fullLayerList.add(jOgcLayer);
                    layerList.add(jOgcLayer);

                    mapsAdded.postValue(JResult.getSuccessObject(null));
                    return;
                } catch (Exception e) {}

                // Reached only when building the JSON or the layer throws.
                mapsAdded.postValue(JResult.getError(""));
            }
        });

        startThread(thread);
    }

    public void save() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                List<JSONObject> layerObj = new ArrayList<>();

                // Only layers flagged as selected are passed on, taken from the full list.
                for (JOgcLayer jOgcLayer : fullLayerList) {
                    if (jOgcLayer.isSelected())
                        layerObj.add(jOgcLayer.getJsonObject());
                }

                layersToAdd.postValue(layerObj);
            }
        });


        startThread(thread);
    }
}
