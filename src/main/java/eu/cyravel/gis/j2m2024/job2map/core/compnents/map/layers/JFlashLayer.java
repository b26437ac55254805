/*
 * Holds one vector element to be flashed on the map. The layer starts hidden, and setFlashElement
 * replaces its content with that single element. startAnimation runs a background thread that
 * sends alternating messages to a Handler. That thread and stopAnimation share the volatile
 * elapsed counter.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import android.os.Handler;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

public class JFlashLayer extends VectorLayer {

    private volatile int elapsed = 0;
    private final int duration;

    public JFlashLayer() {
        super(new LocalVectorDataSource(new EPSG3857()));
        // The duration is a count of 400 ms ticks, read once from the settings when the layer is
        // created.
        duration = JMapSettings.getInstance().getFlashDuration();
        setVisible(false);
    }

    public void setFlashElement(VectorElement element) {
        ((LocalVectorDataSource) getDataSource()).clear();
        ((LocalVectorDataSource) getDataSource()).add(element);
    }

    public void stopAnimation() {
        // Pushing the counter to the limit ends the thread's loop at its next check, and the
        // thread still sends -1 afterwards.
        elapsed = duration;
    }

    public void startAnimation(Handler handler) {
        elapsed = 0;
        new Thread(getRunnable(handler)).start();
    }

    /**
     * Runnable for internal animation of the selected element.
     */
    private Runnable getRunnable(final Handler handler) {
        return new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // With duration 5 the handler receives 1, 0, 1, 0, 1 and then -1, about 2 seconds
                // in total.
                while (elapsed++ < duration) {
                    i = (i == 0) ? 1 : 0;
                    handler.sendEmptyMessage(i);
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(-1);
            }
        };
    }
}
