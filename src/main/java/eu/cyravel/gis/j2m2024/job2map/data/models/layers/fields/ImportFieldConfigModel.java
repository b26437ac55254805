/*
 * Lists a user's projects and browses field property records stored online, all for one field of a
 * map layer. loadData must run first, because it sets jUser, which loadFieldProps reads; it then
 * chains into loadFieldProps for the current project. The other actions each run on a new thread
 * and post a JResult: download, delete, share and rename. Instances come only from the nested
 * factory, because the constructor is private.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.layers.fields;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFieldContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImportFieldConfigModel extends JViewModel {

    private final JField jField;
    private final JMapLayer jMapLayer;

    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    /**
     * Starts as null, so an observer can tell that no list has been fetched yet.
     */
    public MutableLiveData<JResult> loadListFinished = new MutableLiveData<>(null);

    public MutableLiveData<JResult> downloadFinished = new MutableLiveData<>();
    /**
     * Results from both share and renameFieldProp are posted here.
     */
    public MutableLiveData<JResult> sharingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> deleteFinished = new MutableLiveData<>();

    private JUser jUser;

    private List<JSpinnerItem<JProject>> projectList;

    /**
     * The parameter mList is the field whose datatype filters the online list.
     */
    private ImportFieldConfigModel(JMapLayer mapLayer, JField mList) {
        this.jField = mList;
        this.jMapLayer = mapLayer;
    }

    public void loadData() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                jUser = JWorkspace.getInstance().getJUser();

                projectList = new ArrayList<>();

                // Each spinner entry is labelled with the project name and carries the JProject
                // itself.
                for (JProject project : jUser.getProjectList()) {
                    projectList.add(new JSpinnerItem<>(project.getName(), project));
                }

                // Posted before the property list is fetched, so the project spinner can fill
                // while the network call is still running.
                loadingFinished.postValue(true);

                loadFieldProps(jUser.getCurrentProjectName());

            }
        });

        startThread(thread);

    }

    public void loadFieldProps(String currentProject) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Uses the user's credentials and keeps only records matching this field's
                // datatype; jUser is null unless loadData has already run.
                loadListFinished.postValue(JNetworkHelper.getFieldPropList(jUser.getEmail(), jUser.getPassword(), currentProject, jField.getDataType()));

            }
        });
        startThread(thread);
    }

    public void fetchFieldProps(JFieldContainer container, String currentProject) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // The record id is read from the container's online object under the key i_uuid.
                JResult result = JNetworkHelper.downloadFieldProp(JSONHelper.getString(container.getOnlineObject(), "i_uuid"), currentProject);

                if (result.isError()) {
                    downloadFinished.postValue(result);
                    // Errors are passed on unchanged, and no parsing is tried.
                    return;
                }

                // Reads the embedded field JSON, stored as a string under i_json, which is the
                // format uploadFieldProps writes.
                String jsonString = JSONHelper.getString((JSONObject) result.getResultObject(), "i_json");

                // This local shadows the member jField, so the model's own field is left unchanged
                // and the new one goes only to observers.
                JField jField = new JField(JSONHelper.getJSONObjectFromString(jsonString));

                downloadFinished.postValue(JResult.getSuccessObject(jField));
            }
        });
        startThread(thread);
    }

    public void deleteFieldProp(String uuid, String currentProject) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                deleteFinished.postValue(JNetworkHelper.deleteFieldProp(uuid, currentProject));

            }
        });

        startThread(thread);
    }

    public void share(JFieldContainer container) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                sharingFinished.postValue(JNetworkHelper.shareFieldProp(container));

            }
        });

        startThread(thread);

    }

    public void renameFieldProp(JFieldContainer container, String uuid, String currentProject, String newName, String newDescription) {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                // The container's cached name and description are updated only when the server
                // call succeeds, so the list stays in line with what is stored.
                JResult result = JNetworkHelper.renameFieldProp(uuid, currentProject, newName, newDescription);
                if (!result.isError()) {
                    JSONHelper.setString(container.getOnlineObject(), "i_name", newName);
                    JSONHelper.setString(container.getOnlineObject(), "i_description", newDescription);
                }
                sharingFinished.postValue(result);

            }
        });

        startThread(thread);

    }

    public List<JSpinnerItem<JProject>> getProjectList() {
        return projectList;
    }

    public JField getjField() {
        return jField;
    }

    public static class ImportFieldConfigFactory extends ViewModelProvider.NewInstanceFactory {

        private final JMapLayer mapLayer;
        private final JField field;

        public ImportFieldConfigFactory(JMapLayer mapLayer, JField field) {
            this.mapLayer = mapLayer;
            this.field = field;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {

            // isAssignableFrom lets a request for this class or any of its supertypes get an
            // ImportFieldConfigModel; any other class is rejected.
            if (modelClass.isAssignableFrom(ImportFieldConfigModel.class)) {
                return (T) new ImportFieldConfigModel(mapLayer, field);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }
}
