/*
 * Runs one background data synchronisation pass as a WorkManager job and tells the rest of the app
 * about its outcome through broadcasts. doWork raises the application's sync-running flag around
 * doSync. doSync loads the current user's record, optionally narrows the project list to one
 * requested project, and stops early without internet. With a connection it runs a super-user
 * sync, a user sync, then one sync per remaining project, broadcasting the first name, each
 * changed project and a first-start signal. The application-wide single-project value is consumed
 * and cleared here, so a request affects only the next run.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.util.Iterator;
import java.util.List;

public class JDataWorker extends Worker {
    /**
     * Broadcast action sent once for each project whose sync finished without error and changed
     * data; the project name travels under IK_PROJECT.
     */
    public static final String BC_PROJECT_SYNC = "eu.cyravel.gis.j2m2021.job2map.data.services.projectsync";
    public static final String IK_PROJECT = "PROJECT";

    public static final String BC_CURRENT_PROJECT = "eu.cyravel.gis.j2m2021.job2map.data.services.currentproject";

    /**
     * Sent when the user sync returns a first name, which is carried under IK_FIRSTNAME.
     */
    public static final String BC_FIRSTNAME = "eu.cyravel.gis.j2m2021.job2map.data.firstname";
    public static final String IK_FIRSTNAME = "FIRSTNAME";

    public static final String BC_FIRSTSTART = "eu.cyravel.gis.j2m2021.job2map.data.services.firststart";


    public JDataWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The flag is set before doSync and cleared after it, and the job reports success whether
        // or not anything was synced, including the offline early return.
        JApplication.setDataSyncRunning(true);
        doSync();
        JApplication.setDataSyncRunning(false);

        return Result.success();
    }

    private void doSync() {
        CurrentUser currentUser = CurrentUser.getInstance();
        String singleProject = JApplication.getSingleProject();
        JUser jUser = UserDbHelper.getInstance().getJUser(currentUser.getEmail());
        List<JProject> projectList = jUser.getProjectList();

        // A non-null single project keeps only list entries whose name equals it: projects A, B, C
        // with single project B leave only B. If no name matches, the list ends up empty and no
        // project sync runs.
        if (singleProject != null) {
            Iterator<JProject> iterator = projectList.iterator();
            while (iterator.hasNext()) {
                JProject proj = iterator.next();
                if (!proj.getName().equals(singleProject)) {
                    iterator.remove();
                }
            }
            // Cleared right after filtering, even when the device turns out to be offline below,
            // so the following run covers all projects again.
            JApplication.setSingleProject(null);
        }

        // Offline runs end here, after the filter has been applied and cleared, with no broadcasts
        // sent.
        if (! JNetworkHelper.hasInternet()) {
            return;
        }

        SyncHelper syncHelper = SyncHelper.getInstance();

        syncHelper.startSuperUserSync(jUser);
        //Do user sync
        String firstName = syncHelper.startUserSync(jUser, projectList);
        // A null first name means there is nothing to announce, so no broadcast is sent.
        if (firstName != null) {
            Intent intent = new Intent();
            intent.setAction(BC_FIRSTNAME);
            intent.putExtra(IK_FIRSTNAME, firstName);
            JApplication.instance.sendBroadcast(intent);
        }

        //Do Project Sync
        for (JProject project : projectList) {
            JResult result = syncHelper.startSync(jUser, project.getName());
            // Projects that failed or came back unchanged send nothing; the loop moves on to the
            // next project either way.
            if (! result.isError() && result.dataChanged()) {
                //Inform app
                Intent intent = new Intent();
                intent.setAction(BC_PROJECT_SYNC);
                intent.putExtra(IK_PROJECT, project.getName());
                JApplication.instance.sendBroadcast(intent);
            }
        }

        //Post-sync ui work
        if (currentUser.isFirstStart()) {
            // Sent only after every project sync has run, while the user is still marked as first
            // start.
            Intent intent = new Intent();
            intent.setAction(BC_FIRSTSTART);
            JApplication.instance.sendBroadcast(intent);
        }

    }
}
