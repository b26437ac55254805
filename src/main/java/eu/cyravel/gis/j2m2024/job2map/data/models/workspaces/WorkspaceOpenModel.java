/*
 * Backs the screen that lists, opens and manages the workspaces of the user's current project. The
 * first time loadData runs, it records the uuid of the workspace open in that project. It then
 * builds workspaceList from the local database and passes it to the network helper before posting
 * loadingFinished. Delete, rename, create, upload, download and share each run on a background
 * thread and post a JResult through the LiveData fields that the UI observes. save uses the open
 * uuid and currentConfigChanged to decide whether a selected workspace needs to be reopened; a
 * download of the open workspace sets currentConfigChanged.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.workspaces;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.JWorkspaceContainer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class WorkspaceOpenModel extends JViewModel {
    private List<JWorkspaceContainer> workspaceList;

    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<JResult> downloadFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> savingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> sharingFinished = new MutableLiveData<>();
    public MutableLiveData<JResult> workspaceCreated = new MutableLiveData<>();
    public MutableLiveData<JResult> workspaceDeleted = new MutableLiveData<>();
    /**
     * currentConfigUuid is the workspace that was open when the model first loaded.
     * selectedConfigUuid starts equal to it and afterwards changes only through the setter.
     */
    private String currentConfigUuid, selectedConfigUuid;

    /**
     * Set once a download replaces the open workspace and never reset in this class, so from then
     * on save returns a uuid even for the open workspace.
     */
    private boolean currentConfigChanged = false;

    public WorkspaceOpenModel(){
        super();
    }

    public void loadData(){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                JUser jUser = JWorkspace.getInstance().getJUser();
                // Filled only on the first load, so later reloads keep both the open uuid and any
                // selection made since.
                if(currentConfigUuid == null) {
                    currentConfigUuid = jUser.getCurrentProject().getConfigUuid();
                    selectedConfigUuid = currentConfigUuid;
                }
                workspaceList = UserDbHelper.getInstance().getWorkspaceList(jUser.getEmail(), jUser.getCurrentProjectName());
                // The local list is handed to the network call and its result is ignored, so a
                // failed network request still ends with loadingFinished.
                JNetworkHelper.getInstance().getWorkspaceList(jUser.getEmail(), jUser.getPassword(), jUser.getCurrentProjectName(), workspaceList);
                loadingFinished.postValue(true);
            }
        }));
    }

    public List<JWorkspaceContainer> getWorkspaceList() {
        return workspaceList;
    }

    /**
     * Returns the uuid of the workspace at position when it must be opened, or null when nothing
     * changes. With open uuid A and no download, a position holding A gives null and one holding B
     * gives B; after a download of A it gives A.
     */
    public String save(int position){
        JWorkspaceContainer container = workspaceList.get(position);
        return currentConfigChanged || !container.getUuid().equals(currentConfigUuid) ? container.getUuid() : null;
    }

    public void deleteWorkspace( String uuid, JWorkspaceContainer.Mode mode){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ONLINE deletes only on the server, OFFLINE only locally, and any other mode
                    // does both. A server error returns before the local row is touched.
                    boolean onlineDelete = mode != JWorkspaceContainer.Mode.OFFLINE;
                    boolean offlineDelete = mode != JWorkspaceContainer.Mode.ONLINE;
                    // the currently open workspace is never removed from the local database
                    if(uuid.equals(currentConfigUuid)) offlineDelete = false;
                    if(onlineDelete) {
                        JResult result = JNetworkHelper.deleteWorkspace( uuid);
                        if(result.isError()){
                            downloadFinished.postValue(result);
                            return;
                        }
                    }
                    if(offlineDelete){
                        UserDbHelper.getInstance().deleteWorkspace(uuid);
                    }
                    // On success the result carries the deleted uuid as a string.
                    downloadFinished.postValue(JResult.getSuccessString(uuid));
                }catch (Exception e) {
                    workspaceCreated.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        }));
    }
    public void renameWorkspace(String uuid, String name, String description, JWorkspaceContainer.Mode mode){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same mode rule as deleteWorkspace, including returning before the local
                    // rename when the server rename fails.
                    boolean onlineRename = mode != JWorkspaceContainer.Mode.OFFLINE;
                    boolean offlineRename = mode != JWorkspaceContainer.Mode.ONLINE;
                    if(onlineRename) {
                        JResult result = JNetworkHelper.renameWorkspace(uuid, name, description);
                        if(result.isError()){
                            downloadFinished.postValue(result);
                            return;
                        }
                    }
                    if(offlineRename){
                        UserDbHelper.getInstance().renameWorkspace(uuid, name, description);
                    }
                    downloadFinished.postValue( JResult.getSuccessObject(null));
                }catch (Exception e) {
                    workspaceCreated.postValue(JResult.getError(e.getLocalizedMessage()));
                }
            }
        }));
    }

    public void createNewWorkspace(String from_uuid, String name, String description){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JUser jUser = JWorkspace.getInstance().getJUser();
                    UserDbHelper dbHelper = UserDbHelper.getInstance();
                    // A fresh random uuid for the new workspace, set inside its JSON and passed to
                    // insertWorkspace.
                    String newConfigUuid = UUID.randomUUID().toString();


                    JSONObject workspace;
                    // With no source uuid, a new workspace is built from the project's base
                    // layers; otherwise the stored workspace is copied and its uuid replaced.
                    if (from_uuid == null) {
                        workspace = WorkspaceHelper.createWorkspace(jUser.getCurrentProject().isJob2Map(), dbHelper.getBaseLayerArray(jUser.getEmail(), jUser.getCurrentProjectName()), newConfigUuid);
                    } else  {
                        workspace = UserDbHelper.getInstance().getWorkspace(from_uuid);
                        JSONHelper.setString(workspace, "uuid", newConfigUuid);
                    }

                    // Builds the c_ fields that a JWorkspaceContainer is read from, so the success
                    // result carries an offline container describing the new entry.
                    JSONObject cfg_object = new JSONObject();
                    JSONHelper.setString( cfg_object, "c_uuid", newConfigUuid);
                    JSONHelper.setString( cfg_object, "c_name", name);
                    JSONHelper.setString( cfg_object, "c_description", description);
                    JSONHelper.setString( cfg_object, "c_project", jUser.getCurrentProjectName());
                    JSONHelper.setString( cfg_object, "c_email", jUser.getEmail());

                    dbHelper.insertWorkspace(jUser.getEmail(), jUser.getCurrentProjectName(), newConfigUuid, name, description, workspace);
                    workspaceCreated.postValue( JResult.getSuccessObject(new JWorkspaceContainer(cfg_object, JWorkspaceContainer.Source.OFFLINE)));
                }catch (Exception e){
                    workspaceCreated.postValue( JResult.getError(e.getLocalizedMessage()));
                }
            }
        }));
    }

    public void uploadWorkspace(JWorkspaceContainer container){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                downloadFinished.postValue( JNetworkHelper.getInstance().uploadWorkspace( container));
            }
        }));
    }

    public void downloadWorkspace(JWorkspaceContainer container){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                JResult result = JNetworkHelper.getInstance().downloadWorkspace(container);
                // Only a successful download of the open workspace, matched by its new uuid, marks
                // the open workspace as changed.
                if(!result.isError() ) if((container.getNewUuid().equals(currentConfigUuid))){
                    currentConfigChanged = true;
                }
                downloadFinished.postValue(result);
            }
        }));
    }

    public void share(JWorkspaceContainer container){
        startThread( new Thread(new Runnable() {
            @Override
            public void run() {
                sharingFinished.postValue(JNetworkHelper.shareWorkspace(container));
            }
        }));
    }

    public String getSelectedConfigUuid() {
        return selectedConfigUuid;
    }

    /**
     * Stores the choice as given; it is not checked against workspaceList.
     */
    public void setSelectedConfigUuid(String selectedConfigUuid) {
        this.selectedConfigUuid = selectedConfigUuid;
    }
}
