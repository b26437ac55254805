/*
 * Keeps the current user's active workspace loaded and switches it when the project or
 * configuration changes. Each switch first saves the open workspace, then reloads the user from
 * the database and takes the current project's stored configuration, or creates and registers a
 * new default one. From that it builds the JWorkspace instance, and then JAuthManager from the
 * user's stored auth settings.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class WorkspaceModel extends JViewModel
{
    private final UserDbHelper userDbHelper = UserDbHelper.getInstance();
    private final J2MDbHelper j2MDbHelper = J2MDbHelper.getInstance();
    /**
     * Reloaded from the database on every workspace load and after project enable changes, so it
     * follows the stored state.
     */
    private JUser jUser;
    private final String activeJob = null;
    @SuppressWarnings("FieldCanBeLocal")
    private final String activeTask = null;

    public WorkspaceModel()
    {
        // At construction jUser is still null, so loadWorkspace skips the project-change update.
        loadWorkspace();
    }

    public void loadNewProject(JProject newProject) {
        saveWorkspace();
        loadWorkspace(newProject);
    }

    /**
     * Saves first so the open workspace is written before its instance is replaced; the new uuid
     * is then stored as current, both in the database and on the project object, before the
     * reload.
     */
    public void loadNewConfig(String configUuid)
    {
        saveWorkspace();

        JProject jProject = jUser.getCurrentProject();
        jProject.setConfigUuid(configUuid);
        userDbHelper.setCurrentWorkspace(jUser.getEmail(), jProject.getName(), configUuid);
        loadWorkspace(jProject);
    }

    private void loadWorkspace()
    {
        loadWorkspace(null);
    }

    public void saveWorkspace()
    {
        userDbHelper.saveWorkspace();
    }

    private void loadWorkspace(final JProject newProject)
    {
        // Only a real project switch with a user already loaded is reported to the database; the
        // constructor path has neither.
        if(newProject != null && jUser != null)
        {
            userDbHelper.updateOnWorkspaceChanged(jUser, newProject);
        }

        // User may have changed workspace.
        this.jUser = userDbHelper.getJUser(CurrentUser.getInstance().getEmail());

        // current Project
        JProject jProject = jUser.getCurrentProject();

        // load workspace
        if(jProject.getConfigUuid() == null
                || jProject.getConfigUuid().isEmpty()
                || !userDbHelper.isWorkspaceExisting(jProject.getConfigUuid()))
        {
            try
            {
                // Reached when the config uuid is missing, empty or not stored. A default
                // workspace is built from the project's base layers, stored under a new uuid and
                // made current, and only then is the instance created; an exception in any step
                // skips the steps after it.
                String workspaceUuid = UUID.randomUUID().toString();
                JSONObject workspaceJson = WorkspaceHelper.getInstance().createWorkspace(
                        jProject.isJob2Map(),
                        userDbHelper.getBaseLayerArray(jUser.getEmail(), jProject.getName()),
                        workspaceUuid);

                userDbHelper.insertWorkspace(jUser.getEmail(), jProject.getName(),
                        workspaceUuid,
                        JApplication.instance.getString(R.string.n_workspace_name),
                        JApplication.instance.getString(R.string.n_workspace_description),
                        workspaceJson);

                userDbHelper.setCurrentWorkspace(jUser.getEmail(), jProject.getName(), workspaceUuid);
                jProject.setConfigUuid(workspaceUuid);
                JWorkspace.createInstance(jUser, workspaceJson);
            } catch (Exception ignored) {}
        }
        // load last config
        else
        {
            JWorkspace.getInstance();
            JWorkspace.createInstance(jUser, userDbHelper.getWorkspace(jProject.getConfigUuid()));
        }

        // Runs after either branch, using the auth parameters and picklist stored for this user.
        JAuthManager.createInstance(
                userDbHelper.getAuthCfgParameterMap(jUser.getEmail()),
                userDbHelper.getAuthPicklist(jUser.getEmail()));
    }

    public boolean isJobOpen()
    {
        return activeJob != null;
    }

    @SuppressWarnings("unused")
    public boolean isTaskOpen()
    {
        return activeTask != null;
    }

    public void onProjectEnabledChanged()
    {
        this.jUser = userDbHelper.getJUser(CurrentUser.getInstance().getEmail());
    }

    public List<JSpinnerItem<JProject>> getProjectPickList()
    {
        List<JSpinnerItem<JProject>> projectList = new ArrayList<>();
        // Each spinner item is labelled with the project name, carries the project itself and
        // follows the order of the user's project list.
        for (JProject jProject : jUser.getProjectList()) projectList.add(new JSpinnerItem<>(jProject.getName(), jProject));
        return projectList;
    }
}
