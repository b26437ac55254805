/*
 * Deletes one image, video or point component on a worker thread and signals completion through
 * deleteFinished. init must store the component before delete runs. delete then chooses the
 * database call by the component's runtime type and by whether it is new.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

public class ComponentDeleteModel extends JViewModel {

    /**
     * Set by init and read when the delete thread runs, so it must be set before delete is called.
     */
    private JComponent component;

    /**
     * Starts as false and is set to true when the delete thread ends.
     */
    public MutableLiveData<Boolean> deleteFinished = new MutableLiveData<>(false);

    public void init(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * For images, videos and points, new items go through the delete* call and others through the
     * remove* call, keyed by their UUID. Jobs, tasks, any other type and a null component change
     * nothing here.
     */
    public void delete() {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (component instanceof JImage) {
                    JImage img = (JImage) component;
                    if (img.isNew()) {
                        J2MDbHelper.getInstance().deleteImage(img.getUuid());
                    } else {
                        J2MDbHelper.getInstance().removeImage(img.getUuid());
                    }
                } else if (component instanceof JVideo) {
                    JVideo vid = (JVideo) component;
                    if (vid.isNew()) {
                        J2MDbHelper.getInstance().deleteVideo(vid.getUuid());
                    } else {
                        J2MDbHelper.getInstance().removeVideo(vid.getUuid());
                    }
                } else if (component instanceof JPoint) {
                    JPoint pnt = (JPoint) component;
                    if (pnt.isNew()) {
                        J2MDbHelper.getInstance().deletePoint(pnt.getUuid());
                    } else {
                        J2MDbHelper.getInstance().removePoint(pnt.getUuid());
                    }
                } else if (component instanceof JJob) {
                    // Jobs are not deleted here
                } else if (component instanceof JTask) {
                    // Tasks are not deleted here
                }
                // Posted on every path, including the job, task and unmatched cases, so observers
                // cannot tell from this flag whether anything was deleted.
                deleteFinished.postValue(true);
            }
        }));
    }
}
