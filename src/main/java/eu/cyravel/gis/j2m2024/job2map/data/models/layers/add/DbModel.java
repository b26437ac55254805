/*
 * Backs a screen that adds layers from local SQLite databases. loadDataSources lists the SQLite
 * files in the application's external database directory. loadCapabilities opens one of those
 * files and posts its layer list, and save turns the layers the user selected into JSON
 * definitions posted through layersToAdd. createDatabase opens a helper for a new file path and
 * posts the file as a spinner item so the screen can select it. externalDbHelper and ogcLayers are
 * shared between loadCapabilities and save, so save works on whichever datasource was loaded last.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.add;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DbModel extends JViewModel {

    /**
     * Replaced on each loadCapabilities; save refuses to run while it is still null.
     */
    private ExternalDbHelper externalDbHelper;
    private File loadedDatasource;

    public MutableLiveData<List<JSpinnerItem<File>>> datasources = new MutableLiveData<>();
    /**
     * A new list is made on each load and posted as is, so observers receive that same list
     * object.
     */
    private List<JSpinnerItem<File>> fileList;

    public MutableLiveData<JResult> ogcLayers = new MutableLiveData<>();
    public MutableLiveData<JSpinnerItem<File>> newDatabase = new MutableLiveData<>();

    public MutableLiveData<List<JSONObject>> layersToAdd = new MutableLiveData<>();

    public void loadDataSources()
    {
        // Runs on the application's thread handler rather than through startThread.
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                fileList = new ArrayList<>();
                JFileHelper.getSqliteFilePicklist(fileList, JApplication.instance.getExternalDbDirectory());
                datasources.postValue(fileList);
            }
        });
    }

    public void save() {
        // Without a successful layer list or an open helper, an empty list is posted so an
        // observer waiting on layersToAdd still gets a reply.
        if (this.ogcLayers.getValue() != null && !this.ogcLayers.getValue().isError() && externalDbHelper != null) {
            startThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    List<JSONObject> items = new ArrayList<>();

                    for (JOgcLayer jl : (List<JOgcLayer>) ogcLayers.getValue().getResultObject()) {
                        if (jl.isSelected()) {
                            // A layer is kept only when the helper reports that its fields and
                            // style were added; layers that fail are skipped without notice.
                            if (externalDbHelper.addFieldsAndStyle(jl)) {
                                JSONObject jo = jl.getJsonObject();

                                // An empty srid leaves the JSON without an srs entry; otherwise,
                                // for example, srid "1234" is stored under srs as the integer
                                // 1234.
                                if (!jl.getSrid().isEmpty()) {
                                    JSONHelper.setInteger(jo, "srs", Integer.valueOf(jl.getSrid()));
                                }

                                items.add(jo);
                            }
                        }
                    }

                    layersToAdd.postValue(items);
                }
            }));
        }
        else {
            this.layersToAdd.postValue(new ArrayList<JSONObject>());
        }
    }

    public void createDatabase(final File file) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                // The returned helper is not kept; only the file is posted, labelled with its
                // plain file name.
                ExternalDbHelper.getInstance(file.getAbsolutePath());
                newDatabase.postValue(new JSpinnerItem<>(file.getName(), file));
            }
        }));
    }

    public void loadCapabilities(final File f)
    {
        // Stored before the thread starts, so the worker reads the file the caller just chose.
        this.loadedDatasource = f;

        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                externalDbHelper = ExternalDbHelper.getInstance(loadedDatasource.getAbsolutePath());
                // Posts the helper's JResult unchanged; save later casts its object to a list of
                // JOgcLayer.
                ogcLayers.postValue(externalDbHelper.getLayerList());
            }
        }));
    }

}
