/*
 * Fetches the change log of one component on a background thread and hands it to observers through
 * loadingFinished. init stores the component. loadData picks a service name and uuid from the
 * component's concrete type, asks JNetworkHelper for the log and turns the returned JSON array
 * into a list of objects. The chosen service name stays in a field, so getService can report which
 * kind of component the posted log belongs to.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeLogModel extends JViewModel {
    /**
     * Starts as null. It later receives either the error result from the network call or a success
     * result wrapping a List<JSONObject>, posted from the worker thread.
     */
    public MutableLiveData<JResult> loadingFinished;

    private JComponent jComponent;
    private String service;

    public ChangeLogModel() {
        loadingFinished = new MutableLiveData<>(null);
    }

    /**
     * Must be called before loadData, because the worker reads jComponent when it runs.
     */
    public void init(JComponent jComponent) {
        this.jComponent = jComponent;
    }

    public void loadData() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                service = "job";
                String uuid;
                if (jComponent instanceof JTask) {
                    uuid = ((JTask) jComponent).getUuid();
                    service = "task";
                } else if (jComponent instanceof JJob) {
                    uuid =  ((JJob) jComponent).getUuid();
                    service = "job";
                } else if (jComponent instanceof JImage) {
                    uuid = ((JImage) jComponent).getUuid();
                    service = "image";
                } else if (jComponent instanceof JVideo) {
                    uuid = ((JVideo) jComponent).getUuid();
                    service = "video";
                } else if (jComponent instanceof JPoint) {
                    uuid = ((JPoint) jComponent).getUuid();
                    service = "point";
                } else {
                    // Any other component type is queried with the service "job", set at the start
                    // of run, and an empty uuid.
                    uuid = "";
                }

                JResult result = JNetworkHelper.getChangeLog(service, uuid);
                if (result.isError()) {
                    loadingFinished.postValue(result);
                } else {
                    // Each array element becomes one list entry, in the order the server returned
                    // them.
                    JSONArray jArray = JSONHelper.getJSONArrayFromString(result.getResultString());
                    List<JSONObject> changeLog = new ArrayList<>();
                    for (int i = 0; i < jArray.length(); i++) {
                        changeLog.add(JSONHelper.getObjectFromArray(jArray, i));
                    }
                    loadingFinished.postValue(JResult.getSuccessObject(changeLog));
                }
            }
        });
        startThread(t);
    }

    /**
     * Written by the worker thread, so it only reflects the current component once loadingFinished
     * has fired.
     */
    public String getService() {
        return service;
    }
}
