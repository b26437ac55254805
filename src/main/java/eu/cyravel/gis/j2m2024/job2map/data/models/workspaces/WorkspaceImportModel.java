/*
 * Backs a screen that imports workspaces from another project into the user's current one.
 * loadData runs on a background thread and collects each of the signed-in user's projects other
 * than the current one as spinner items. It then posts loadingFinished and chains into
 * loadConfigList for the first of those projects. loadConfigList fills workspaceList from the
 * local database and, unless an earlier network request has failed, also passes it to the network
 * helper, then posts loadListFinished. downloadWorkspace imports one chosen container, either over
 * the network or by copying the stored JSON under the container's new uuid, and reports the result
 * through downloadFinished. loadData sets jUser and the later calls read it, so loadData must run
 * first.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.workspaces;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkspaceImportModel extends JViewModel {
    private List<JSpinnerItem<JProject>> projectList;
    private List<JWorkspaceContainer> workspaceList;
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> loadListFinished = new MutableLiveData<>(false);
    public MutableLiveData<JResult> downloadFinished = new MutableLiveData<>();

    private JUser jUser;

    /**
     * Cleared after the first failed online list request, so later loadConfigList calls on this
     * model use only the local list.
     */
    private boolean checkOnline = true;

    public void loadData(WorkspaceModel model){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                jUser = JWorkspace.getInstance().getJUser();
                projectList = new ArrayList<>();
                for(JProject p : jUser.getProjectList()){
                    // Skips the project the user currently works in, since local imports are
                    // inserted into that project.
                    if(!p.getName().equals(jUser.getCurrentProjectName())) {
                        projectList.add(new JSpinnerItem<>(p.getName(), p));
                    }
                }
                loadingFinished.postValue(true);
                // Loads the list for the first remaining project. This expects the user to have at
                // least one project besides the current one, because get(0) throws on an empty
                // list.
                loadConfigList(projectList.get(0).getContent());
            }
        }));
    }

    public void loadConfigList(JProject jProject){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                workspaceList = UserDbHelper.getInstance().getWorkspaceList(jUser.getEmail(), jProject.getName());
                if(checkOnline){
                    JResult result = JNetworkHelper.getInstance().getWorkspaceList(jUser.getEmail(), jUser.getPassword(), jProject.getName(), workspaceList);
                    if(result.isError()){
                        checkOnline = false;
                    }
                }
                loadListFinished.postValue(true);
            }
        }));

    }

    public void downloadWorkspace( JWorkspaceContainer container, JWorkspaceContainer.Mode mode, String project){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                if (mode == JWorkspaceContainer.Mode.ONLINE) {
                    JResult result = JNetworkHelper.importWorkspace(container, project);
                    downloadFinished.postValue(result);
                } else  {
                    try {
                        JSONObject workspace = UserDbHelper.getInstance().getWorkspace(container.getUuid());
                        // The stored copy gets the container's new uuid before it is inserted, so
                        // the imported workspace does not share the uuid of its source.
                        JSONHelper.setString(workspace, "uuid", container.getNewUuid());
                        UserDbHelper.getInstance().insertWorkspace(jUser.getEmail(), jUser.getCurrentProjectName(), container.getNewUuid(), container.getNewName(), container.getNewDescription(), workspace);
                        downloadFinished.postValue(JResult.getSuccessObject(null));
                    }catch (Exception e){
                        downloadFinished.postValue(JResult.getError(e.getLocalizedMessage()));;
                        downloadFinished.postValue(JResult.getError( "Error"));;
                    }
                }

            }
        }));
    }

    public List<JSpinnerItem<JProject>> getProjectList() {
        return projectList;
    }

    public List<JWorkspaceContainer> getWorkspaceList() {
        return workspaceList;
    }
}
