/*
 * Holds the choices a table-creation screen offers for a local database file, and runs the table
 * creation itself. The caller first passes the datasource list and the target file to init.
 * loadData then runs on a background thread: it obtains the ExternalDbHelper for that file, reads
 * its SRS pair, fills the geometry-type and data-type lists, creates an empty field list, and
 * reports through loadingFinished. The screen fills fieldList through getFieldList, and
 * createFeatureClass hands that same list to the helper, posting its result to
 * featureClassCreated. Both LiveData start as null, so observers can tell a pending state from a
 * posted result.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.add;

import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreateDbTableModel extends JViewModel {

    /**
     * Must be set through init or setCurrentFile before loadData runs; a null file makes loadData
     * post an error, because the resulting NullPointerException is caught there.
     */
    private File currentFile;
    /**
     * Set only by loadData, and createFeatureClass uses it, so a successful loadData has to come
     * first.
     */
    private ExternalDbHelper externalDbHelper;

    private List<JSpinnerItem<File>> datasourceList;
    private List<JSpinnerItem<String>> geometryTypeList;
    private List<JSpinnerItem<String>> datatypeList;
    /**
     * The first element is read as the current SRS item and the second as the full choice list;
     * both come straight from the helper.
     */
    private Pair<JSpinnerItem<String>, List<JSpinnerItem<String>>> srsPair;
    /**
     * A shared, mutable list of field definitions: each loadData creates it empty, the UI fills it
     * through getFieldList, and createTable receives it unchanged.
     */
    private List<JSONObject> fieldList;

    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>(null);
    public MutableLiveData<JResult> featureClassCreated = new MutableLiveData<>(null);

    public void init(List<JSpinnerItem<File>> datasourceList, final File currentFile) {
        this.currentFile = currentFile;
        this.datasourceList = datasourceList;
    }

    public void loadData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from opening the helper, reading the SRS list or resolving the
                // strings ends in an error result and skips the success post.
                try {
                    externalDbHelper = ExternalDbHelper.getInstance(currentFile.getAbsolutePath());
                    srsPair = externalDbHelper.getSRSList();
                    JSpinnerItem<String> currentItem = srsPair.first;

                    geometryTypeList = new ArrayList<>();
                    // Labels are the display text and values are the geometry names passed on;
                    // only the line types differ, so the label Line carries the value LineString.
                    geometryTypeList.add(new JSpinnerItem<>("Point", "Point"));
                    geometryTypeList.add(new JSpinnerItem<>("Line", "LineString"));
                    geometryTypeList.add(new JSpinnerItem<>("Polygon", "Polygon"));
                    geometryTypeList.add(new JSpinnerItem<>("MultiPoint", "MultiPoint"));
                    geometryTypeList.add(new JSpinnerItem<>("MultiLine", "MultiLineString"));
                    geometryTypeList.add(new JSpinnerItem<>("MultiPolygon", "MultiPolygon"));
                    geometryTypeList.add(new JSpinnerItem<>("NoGeometry", "NoGeometry"));

                    // Data type codes are stored as Integer values in the raw spinner items
                    datatypeList = new ArrayList<>();
                    // Spinner order follows list order, so datetime (6) comes before date (4) and
                    // time (5).
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_text), 1));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_integer), 2));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_numeric), 3));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_datetime), 6));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_date), 4));
                    datatypeList.add(new JSpinnerItem(getString(R.string.sp_i_dt_time), 5));

                    // Reset on every load, so fields added before a reload are dropped.
                    fieldList = new ArrayList<>();
                }
                catch (Exception e) {
                    loadingFinished.postValue(JResult.getError(e.getLocalizedMessage()));
                    return;
                }
                // Success carries no object; callers read the lists through the getters after this
                // post.
                loadingFinished.postValue(JResult.getSuccessObject(null));
            }
        }).start();
    }

    /**
     * geometryType, crs and allowNull are forwarded as given together with the current fieldList,
     * and whatever JResult createTable returns is posted.
     */
    public void createFeatureClass(final String tableName, final String geometryType, final String crs, final boolean allowNull) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                featureClassCreated.postValue(externalDbHelper.createTable(tableName, geometryType, crs, fieldList, allowNull));
            }
        }));
    }

    public List<JSpinnerItem<File>> getDatasourceList() {
        return datasourceList;
    }

    public void setDatasourceList(List<JSpinnerItem<File>> datasourceList) {
        this.datasourceList = datasourceList;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }

    public List<JSpinnerItem<String>> getGeometryTypeList() {
        return geometryTypeList;
    }

    public Pair<JSpinnerItem<String>, List<JSpinnerItem<String>>> getSrsPair() {
        return srsPair;
    }

    public List<JSpinnerItem<String>> getDatatypeList() {
        return datatypeList;
    }

    public List<JSONObject> getFieldList() {
        return fieldList;
    }
}
