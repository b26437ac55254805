/*
 * Animates a map layer by stepping its time or elevation through a comma-separated list of values,
 * repeated a set number of loops, on an Android CountDownTimer. Each value is written to the layer
 * and published through onChangeTime. When the run ends, the string "finished" is posted and the
 * value saved at the start is put back. mode records which property is animating, so resetValue
 * restores the right one. Starting either animation first cancels a running one and restores its
 * value.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers;

import android.os.CountDownTimer;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

import java.util.ArrayList;
import java.util.List;

public class JAnimatedLayer {
    private final JMapLayer jMapLayer;
    private CountDownTimer timer;

    /**
     * -1 before any animation has started, 0 while time is animated, 1 while elevation is
     * animated.
     */
    private int mode = -1;

    /**
     * Receives each value as it is applied, then "finished". Values are posted, so an observer may
     * see only the latest of several quick posts.
     */
    public MutableLiveData<String> onChangeTime = new MutableLiveData<>();

    /**
     * The layer's value before the current animation, restored on finish, on cancel and before a
     * new start.
     */
    String startValue = null;

    public JAnimatedLayer(JMapLayer jMapLayer) {
        this.jMapLayer = jMapLayer;
    }

    /**
     * Cancelling does not run onFinish, so resetValue is what puts the original value back here.
     * The fragment's observers are removed from the shared LiveData.
     */
    public void stopAnimation(MapFragment mapFragment) {
        if(timer != null) timer.cancel();
        resetValue();
        onChangeTime.removeObservers(mapFragment);
    }

    public void startElevationAnimation() {
        if (timer != null) {
            timer.cancel();
            resetValue();
        }
        mode = 1;
        String[] elevationValues = jMapLayer.getElevationValues().split(",");


        List<String> elevation = new ArrayList<>();

        // The value list is repeated once per loop: values "10,20,30" with 2 loops give
        // 10,20,30,10,20,30.
        for (int i = 0; i < jMapLayer.getElevationLoops(); i++) {
            for(String value : elevationValues) {
                elevation.add(value);
            }
        }

        int elevationDuration = jMapLayer.getElevationDuration();

        startValue = jMapLayer.getElevation();

        // Total length is the list size times the step duration, so 6 values at 500 ms give 3000
        // ms with a tick every 500 ms. The first tick fires at start.
        this.timer = new CountDownTimer(elevation.size() * elevationDuration,
                elevationDuration) {
            // Position in the list. It advances once per tick and belongs to this timer only.
            int i = 0;
            public void onTick(long millisUntilFinished) {
                jMapLayer.setElevation(elevation.get(i));
                onChangeTime.postValue(elevation.get(i));

                i++;
            }
            public void onFinish() {
                // Clearing the field stops a later start from cancelling a finished timer and
                // resetting the value again.
                timer = null;
                jMapLayer.setElevation(startValue);

                onChangeTime.postValue("finished");
            }
        };

        timer.start();
    }

    public void resetValue() {
        // Does nothing before any animation has started, because no value was saved.
        if( startValue == null) return;
        if( mode == 0) {
            jMapLayer.setTime(startValue);
        }

        if( mode == 1) {
            jMapLayer.setElevation(startValue);
        }
    }

    /**
     * Same as the elevation animation, but driven by the layer's time values, loops and duration.
     */
    public void startTimeAnimation() {
        if (timer != null) {
            timer.cancel();
            resetValue();
        }
        mode = 0;
        String[] timeValues = jMapLayer.getTimeValues().split(",");

        List<String> time = new ArrayList<>();

        for (int i = 0; i < jMapLayer.getTimeLoops(); i++) {
            for (String value : timeValues) {
                time.add(value);
            }
        }

        int timeDuration = jMapLayer.getTimeDuration();

        startValue = jMapLayer.getTime();

        this.timer = new CountDownTimer(time.size() * timeDuration,
                timeDuration) {
            int i = 0;
            public void onTick(long millisUntilFinished) {
                jMapLayer.setTime(time.get(i));

                onChangeTime.postValue(time.get(i));

                i++;
            }

            public void onFinish() {
                timer = null;
                jMapLayer.setTime(startValue);

                onChangeTime.postValue("finished");
            }
        };

        timer.start();
    }
}
