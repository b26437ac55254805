/*
 * Drives the login screen: input checks run on the caller's thread, then the login itself runs on
 * the application's thread handler and reports through the result LiveData. Online, the server's
 * project list decides the outcome. A 204 or 403 removes the locally stored user, while other
 * network errors fall back to the stored credentials, as does a device with no connection. A
 * successful online login stores every returned project, sets up its K5 and Bruck-Trassen module
 * settings, creates workspaces for projects not yet known, drops local projects the server no
 * longer lists, saves the user and uploads pending log files.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models;

import android.util.Patterns;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JModuleElement;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JBruckTrassenSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.Serializers.SProject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginModel extends JViewModel
{
    /**
     * Receives one JResult per login attempt or rejected input: an error result carries a message,
     * and a plain new JResult means success. The background login posts its results, while the
     * input checks in doLogin set theirs directly.
     */
    public MutableLiveData<JResult> result = new MutableLiveData<>();
    /**
     * Counts taps for doIntercept; it is atomic because startLogin resets it on the handler
     * thread, so reads and writes may come from different threads.
     */
    public final AtomicInteger clickCount = new AtomicInteger(0);
    private final CurrentUser currentUser = CurrentUser.getInstance();
    private final UserDbHelper userDbHelper = UserDbHelper.getInstance();

    public void incrementCount()
    {
        clickCount.incrementAndGet();
    }

    public boolean doIntercept()
    {
        // True from the third counted tap on: counts 0, 1 and 2 give false, and 3 gives true. Each
        // login attempt resets the count to 0.
        return clickCount.get() >= 3;
    }

    public String getLastEmail()
    {
        return currentUser.getEmail();
    }

    private void startLogin(final String email, final String password)
    {
        // All steps below run in order on the handler's thread, so results go out through
        // postValue rather than setValue.
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                // delete old apk
                try
                {
                    // A leftover download in the cache directory is removed on each attempt; any
                    // failure here is swallowed, so it never stops the login.
                    File file = new File(JApplication.instance.getCacheDir(), "job2map.apk");
                    if(file.exists())
                        file.delete();
                }
                catch (Exception ignored) {}

                clickCount.set(0);

                // no internet connection -> try local login
                if(!JNetworkHelper.hasInternet())
                {
                    // login ok
                    if(userDbHelper.canUserLogin(email, password))
                    {
                        // Offline, only credentials already stored by an earlier online login are
                        // accepted; anything else gets a 403 with the login-failed text.
                        currentUser.setUser(email, password);
                        result.postValue(new JResult());
                    }
                    // no login -> get error
                    else
                    {
                        result.postValue(JResult.getError(HttpURLConnection.HTTP_FORBIDDEN, getString(R.string.t_login_failed)));
                    }
                    return;
                }

                // get projects
                JResult result1 = JNetworkHelper.getProjects(email, password);
                // An answer without a project means no projects, as a 204 does.
                if (!result1.isError() && SProject.createProjectList(result1.getResultString()).isEmpty())
                    result1 = JResult.getError(HttpURLConnection.HTTP_NO_CONTENT, getString(R.string.t_login_failed));

                // error in response
                if (result1.isError())
                {
                    // 204: no projects, 403: forbidden
                    if (result1.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT
                            || result1.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
                    {
                        // The server reports no projects or a refused account, so the local copy
                        // is deleted and later offline logins with these credentials fail too.
                        userDbHelper.removeUser(email);
                        result.postValue(result1);
                    }
                    // internet connection issue
                    else
                    {
                        // Any other error, for example a timeout or a 500, is treated as a
                        // connection problem: the stored credentials decide, so a user who logged
                        // in online before can still work.
                        if(!userDbHelper.canUserLogin(email, password))
                        {
                            result.postValue(result1);
                        }
                        else
                        {
                            currentUser.setUser(email, password);
                            result.postValue(new JResult());
                        }
                    }
                    return;
                }

                // validate projects
                userDbHelper.openTransaction();
                // The project writes in validateProjects run inside one transaction opened just
                // before and committed just after; the rolenames it returns are stored with the
                // user afterwards.
                List<String> projectIds = validateProjects(email, password, result1.getResultString());
                userDbHelper.commitTransaction();
                // add user
                userDbHelper.addUser(email, password, projectIds);
                currentUser.setUser(email, password);

                // send logs
                sendLogFiles();

                // Success is posted only after sendLogFiles has run, so observers hear of it after
                // every upload call has returned.
                result.postValue(new JResult());
            }
        });
    }

    private void sendLogFiles()
    {
        // Nothing is sent unless the application reports a log file; each file is then passed to
        // JNetworkHelper.sendErrorLog in turn, and the result of that call is not checked.
        if(!JApplication.instance.isLogFileExisting())
            return;

        File[] logFiles = JApplication.instance.getLogFiles();
        for(File logFile : logFiles)
        {
            JNetworkHelper.sendErrorLog(logFile);
        }
    }

    /**
     * Sets the Bruck-Trassen flag for one project and user from the project's modules JSON, where
     * the text "null" means no modules. For each bruck_trassen element it calls the module URL
     * plus "auth": success sets the flag true, a 403 skips the element, and any other error counts
     * as found without writing, so the stored flag is kept. If nothing counted, the flag becomes
     * false; for example, a single module answering 403 ends with false.
     */
    private void initBruckTrassenModule(SProject jProject, String email, String password)
    {
        boolean found = false;
        if (!jProject.modules.equals("null"))
        {
            JSONArray jsonArray = JSONHelper.getJSONArrayFromString(jProject.modules);
            for (int index = 0; index < jsonArray.length(); index++)
            {
                JModuleElement moduleElement = new JModuleElement(JSONHelper.getObjectFromArray(jsonArray, index));
                if (moduleElement.getType().equals("bruck_trassen"))
                {
                    JResult resultAuth = JNetworkHelper.getInstance().authBruckTrassen(moduleElement.getUrl() + "auth", email, password);

                    // success
                    if (!resultAuth.isError()) new JBruckTrassenSettings(jProject.rolename, email).hasModule(true);

                        // user not allowed to use module
                    else if (resultAuth.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) continue;

                    found = true;
                }
            }
        }
        if (!found) new JBruckTrassenSettings(jProject.rolename, email).hasModule(false);
    }

    /**
     * Uses the same scheme for K5: topics are fetched from each k5 element's URL, and a non-empty
     * answer is stored as the project's K5 config, while an empty answer or a 403 is skipped. Any
     * other error counts as found and keeps the existing config. Only when nothing counted is the
     * config removed; for example, one k5 module returning an empty topic string removes it.
     */
    private void initK5Module(SProject jProject, String email, String password)
    {
        boolean found = false;

        if (!jProject.modules.equals("null"))
        {
            JSONArray jsonArray = JSONHelper.getJSONArrayFromString(jProject.modules);
            for (int index = 0; index < jsonArray.length(); index++)
            {
                JModuleElement moduleElement = new JModuleElement(JSONHelper.getObjectFromArray(jsonArray, index));
                if (moduleElement.getType().equals("k5"))
                {
                    JResult resultInitK5 = JNetworkHelper.getK5Topics(moduleElement.getUrl(), email, password);

                    // success
                    if (!resultInitK5.isError())
                    {
                        // skip empty topic results
                        if(resultInitK5.getResultString().isEmpty())
                            continue;
                        new JK5Settings(jProject.rolename, email).setConfig(resultInitK5.getResultString());
                    }
                    // user not allowed to use module
                    else if (resultInitK5.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
                        continue;

                    found = true;
                }
            }
        }

        if (!found)
            new JK5Settings(jProject.rolename, email).removeConfig();
    }

    /**
     * Stores each project from the server answer for this user and returns their rolenames as
     * project ids. It expects at least one project, which startLogin guarantees, because otherwise
     * the trailing-comma trim below would ask for a length of -1.
     */
    private List<String> validateProjects(String email, String password, String jsonResult)
    {
        // Read once and shared by every loop pass. Once a layer or workspace request fails with
        // anything but 204, it turns false, so later projects skip module setup and server
        // requests and get locally built workspaces.
        boolean hasInternet = JNetworkHelper.hasInternet();
        StringBuilder projectNames = new StringBuilder();
        List<String> projectIds = new ArrayList<>();
        for(SProject jProject : SProject.createProjectList(jsonResult))
        {
            // A fresh id is drawn for every project, but it is only used when the project is new
            // and gets a workspace below.
            String workspaceUuid = UUID.randomUUID().toString();
            projectIds.add(jProject.rolename);

            // The existing flag is read before addProject runs, so it reflects the state before
            // this login.
            boolean existingProject = userDbHelper.isProjectExisting(jProject.rolename, email);
            userDbHelper.addProject(existingProject, email, jProject, workspaceUuid);

            if(hasInternet)
            {
                // init map services
                initK5Module(jProject, email, password);
                initBruckTrassenModule(jProject, email, password);
            }

            // make a string containing all project names for removeProjects
            projectNames.append(UserDbHelper.singleQuote(jProject.rolename)).append(",");

            // Layers and a workspace are set up only for projects this user did not have before;
            // existing projects keep their stored workspace.
            if (!existingProject)
            {
                String workspaceJson = null;

                if (hasInternet)
                {
                    // try to insert some user/project specific layer before creating workspace
                    JResult layerResult = JNetworkHelper.getLayers(email, password, jProject.rolename);
                    if (!layerResult.isError())
                    {
                        userDbHelper.insertLayers(email, jProject.rolename, layerResult.getResultString());
                    }
                    // no layers to insert -> ok
                    else if (layerResult.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                    {
                    }
                    // if anything else is wrong e.g. 404 -> fall back to local workspace creation
                    else hasInternet = false;

                    // try to get the default workspace
                    JResult workspaceResult = JNetworkHelper.getDefaultWorkspace(email, password, jProject.rolename);
                    // On a 204 or any failure, workspaceJson stays null when it is handed to
                    // createWorkspace below.
                    if (!workspaceResult.isError())
                        workspaceJson = workspaceResult.getResultString();

                        // no workspace -> create default workspace
                    else if (workspaceResult.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                    {
                    }
                    // if anything else is wrong e.g. 404 -> fall back to local workspace creation
                    else hasInternet = false;
                }
                // get workspace from template
                JSONObject workspace = WorkspaceHelper.getInstance().createWorkspace(workspaceJson, workspaceUuid);
                // no server workspace created nor local template available
                if (workspace == null)
                {
                    // let WorkspaceHelper create a new default workspace
                    workspace = WorkspaceHelper.getInstance().createWorkspace(jProject.useJob2Map(), userDbHelper.getBaseLayerArray(email, jProject.rolename), workspaceUuid);
                }
                // The display name replaces "_pro_" in the rolename with a space and appends the
                // localized workspace name; for example, "north_pro_water" gives "north water"
                // followed by that name.
                userDbHelper.insertWorkspace(email, jProject.rolename, workspaceUuid,
                        jProject.rolename.replace("_pro_", " ") + " " + JApplication.instance.getString(R.string.n_workspace_name),
                        JApplication.instance.getString(R.string.n_workspace_description), workspace);
            }
        }
        // remove projects not needed any longer
        projectNames.setLength(projectNames.length() - 1);
        // Local projects of this user that are not named in the list are removed. Each name went
        // through UserDbHelper.singleQuote and got a comma, and the trim dropped the last comma.
        userDbHelper.removeProjects(email, projectNames.toString());

        return projectIds;
    }

    public void doLogin()
    {
        // Repeats the login with the credentials held by CurrentUser and skips the input checks of
        // the other overload; hasLoginData tells whether both values are present.
        startLogin(currentUser.getEmail(), currentUser.getPassword());
    }

    public boolean hasLoginData()
    {
        if(currentUser.getEmail().isEmpty())
            return false;
        if(currentUser.getPassword().isEmpty())
            return false;
        return true;
    }

    public void doLogin(String email, String password)
    {
        // The checks run in order on the calling thread: the first one that fails sets its message
        // at once and no request is made. Emptiness is tested on trimmed text, but the untrimmed
        // email and password are passed on.
        if(email.trim().isEmpty())
        {
            result.setValue(JResult.getError(getString(R.string.t_enter_valid_email)));
            return;
        }
        if(!Patterns.EMAIL_ADDRESS.matcher(email).matches())
        {
            result.setValue(JResult.getError(getString(R.string.t_enter_valid_email)));
            return;
        }
        if(password.trim().isEmpty())
        {
            result.setValue(JResult.getError(getString(R.string.t_enter_password)));
            return;
        }
        startLogin(email, password);
    }
}
