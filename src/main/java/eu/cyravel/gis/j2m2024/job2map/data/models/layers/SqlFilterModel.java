/*
 * Validates filter SQL, saves filters and loads distinct field values on background threads,
 * posting each JResult to its own LiveData. testQuery chooses the backend. Filter mode 1 tests a
 * virtual field. Any other mode goes to the external database helper when the layer type is "DB",
 * and otherwise to JWfsParser. externalDbHelper is created on first DB use and then kept, so later
 * DB calls reuse the file path taken from the first layer's URL. threadRunning tracks only
 * loadDistinctValues.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.VirtualDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWpsParser;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SqlFilterModel extends JViewModel {

    /**
     * Set true before the distinct-values thread starts, and set false just before its result is
     * posted.
     */
    public AtomicBoolean threadRunning = new AtomicBoolean(false);
    public MutableLiveData<JResult> testedQuery = new MutableLiveData<>();
    public MutableLiveData<JResult> saveQuery = new MutableLiveData<>();
    public MutableLiveData<JResult> distinctValues = new MutableLiveData<>();
    /**
     * Built lazily from the external DB directory plus the layer's URL, and never rebuilt
     * afterwards.
     */
    private ExternalDbHelper externalDbHelper;


    /**
     * Example: filtermode 0 on a layer of type "WMS" falls through to JWfsParser.testQuery.
     */
    private JResult testQuery(JMapLayer jMapLayer, String sql, int filtermode) {

        //filter mode 1 tests a virtual field
        if (filtermode == 1) {
            return VirtualDbHelper.getInstance().testVirtualField(jMapLayer, sql);
        } else {
            if (jMapLayer.getLayerType().equals("DB")) {
                if (externalDbHelper == null) {
                    externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl()).getAbsolutePath());
                }

                return externalDbHelper.validateFilterQuery(jMapLayer, sql);

            } else {
                return JWfsParser.testQuery(jMapLayer, sql);
            }
        }
    }

    public void loadDistinctValues(JMapLayer jMapLayer, JField jField) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result;

                if (jMapLayer.getLayerType().equals("DB")) {

                    // Uses the same lazy creation as testQuery, so whichever method runs first
                    // fixes the database path.
                    if (externalDbHelper == null)
                        externalDbHelper = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), jMapLayer.getUrl()).getAbsolutePath());

                    result = externalDbHelper.getDistinctValues(jMapLayer, jField, null);
                } else {
                    result = JWpsParser.getDistinctValues(jMapLayer, jField, null);
                }

                threadRunning.set(false);
                distinctValues.postValue(result);
            }
        });

        // Set before the thread starts, so observers can see the busy state even before run
        // begins.
        threadRunning.set(true);
        startThread(thread);
    }


    /**
     * Performs the same validation as doTest and differs only in the LiveData it posts to, so the
     * UI can tell a save from a test.
     */
    public void save(JMapLayer jMapLayer, String sql, int filtermode) {

        // Starts the thread directly instead of going through startThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveQuery.postValue(testQuery(jMapLayer, sql, filtermode));
            }
        }).start();
    }

    public void doTest(JMapLayer jMapLayer, String sql, int filtermode) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                testedQuery.postValue(testQuery(jMapLayer, sql, filtermode));
            }
        }).start();
    }
}
