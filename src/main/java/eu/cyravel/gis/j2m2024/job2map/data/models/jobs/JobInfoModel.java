/*
 * A view model for the read-only job details screen. loadJob reads the job, the job point layer
 * and the job's images on the application's thread handler, decides whether the info text is shown
 * as JSON, and posts the job. reloadImages refreshes only the image list and posts imagesReloaded.
 * Both depend on loadJob having set j and jobLayer first.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.jobs;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.List;

import org.json.JSONObject;

public class JobInfoModel extends JViewModel {

    /**
     * The loaded job is posted here, and only after imageList and useJSON are set, so observers
     * can read those at once.
     */
    public MutableLiveData<JJob> job = new MutableLiveData<>();
    public MutableLiveData<Boolean> imagesReloaded = new MutableLiveData<>(false);

    private JJob j;
    private JMapLayer jobLayer;
    /**
     * Becomes true only when the layer uses JSON info and the job's info is a non-empty string
     * that JSONObject parses.
     */
    private boolean useJSON = false;
    private List<JImage> imageList;

    public void loadJob(String uuid) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                j = J2MDbHelper.getInstance().getJob(uuid);
                jobLayer = JWorkspace.getInstance().getJobPointLayer();

                // Images are filtered by the job's uuid and by the open task's uuid, or by null
                // when no task is open.
                imageList = J2MDbHelper.getInstance().getImageList(0,"", (MapBounds) null,j.getUuid(),(JWorkspace.getInstance().isTaskOpen() ? JWorkspace.getInstance().getTaskUuid() : null), (JVectorElement) null);

                // When the query returns more entries than the element list size, the last entry
                // is dropped; for example, with a size of 20 and 21 results, 20 are kept.
                if(imageList.size() > JMapSettings.getInstance().getElementListSize())
                    imageList.remove(imageList.size() -1);

                // An info string that fails to parse is ignored, so useJSON stays at its current
                // value.
                if(jobLayer.useJsonInfo()) {
                    String info = j.getInfo();
                    if(!info.isEmpty()) {
                        try {
                            new JSONObject(info);
                            useJSON = true;
                        } catch (Exception e) {}
                    }
                }

                job.postValue(j);
            }
        });

    }

    public boolean isUseJSON() {
        return useJSON;
    }

    /**
     * Reads jobLayer, so it must be called only after loadJob has posted the job.
     */
    public List<JField> getFieldList() { return jobLayer.getFieldList(); }

    public List<JImage> getImageList() { return imageList; }

    /**
     * Uses j from loadJob, so it must run after loadJob has completed; it applies the same query
     * and trimming as loadJob.
     */
    public void reloadImages() {

        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                imageList = J2MDbHelper.getInstance().getImageList(0,"", (MapBounds) null,j.getUuid(),(JWorkspace.getInstance().isTaskOpen() ? JWorkspace.getInstance().getTaskUuid() : null), (JVectorElement) null);

                if(imageList.size() > JMapSettings.getInstance().getElementListSize())
                    imageList.remove(imageList.size() -1);

                imagesReloaded.postValue(true);

            }
        });

    }
}
