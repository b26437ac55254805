/*
 * Drives the app's job features end to end under Robolectric. Each test logs in to the map, works
 * through the drawer and the list, sort, filter, info and edit dialogs, then checks jobs through
 * J2MDbHelper and the server rows from sync. setUp only starts the host, so
 * createJobAtTappedPosition begins with no jobs, and most other tests call seedTwoJobs first.
 * After a deletion the test waits for the app's data sync to stop before it reads the server, so
 * the rows it reads include the change.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;

/** Jobs of a Job2Map project (licence "j"): create, list with sort, filter and swipe delete, info, open and deactivate, edit. */
@RunWith(RobolectricTestRunner.class)
public class ComponentJobsTest {
    /**
     * UUIDs of the two seeded jobs; ALPHA comes first by name, and BETA owns the seeded task.
     */
    static final String ALPHA = "00000000-0000-0000-0000-0000000000a1";
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() throws Exception {
        finish();
    }

    /**
     * Seeds Alpha with topic "Strom" and Beta with topic "Wasser", plus one task under Beta, so
     * job lists start at two rows and Beta's task list at one.
     */
    private static void seedTwoJobs() throws Exception {
        seed(new JSONObject().put("insert_jobs", new JSONArray()
                .put(job(ALPHA, "Alpha Leitung", "Strom", "1", 14.8400, 46.8400))
                .put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410)))
                .put("insert_tasks", new JSONArray().put(task("00000000-0000-0000-0000-00000000c001", BETA, "Hydrant spülen", 14.8380, 46.8380))));
    }

    @Test
    public void createJobAtTappedPosition() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        // Drawer entry 13 is followed by adding a geometry and tapping the map, and done then
        // opens the job form checked by jobForm.
        drawer(map, 13);
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8412, 46.8405);
        editAction(map, R.id.action_done);

        JobEditDialog edit = jobForm(map);
        ((JEditText) edit.getView().findViewById(R.id.et_name)).setText("Hydrant prüfen");
        JSpinner topic = edit.getView().findViewById(R.id.sp_topic);
        ((ActionMenuView) topic.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        AlertDialog add = (AlertDialog) latestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Wasser");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        edit.getDialog().onBackPressed();
        gone(map, JobEditDialog.class);

        // Nothing was seeded, so exactly one job must exist both locally and on the server, at the
        // tapped point.
        List<JJob> jobs = J2MDbHelper.getInstance().getJobList(0, "", null);
        assertEquals(1, jobs.size());
        assertEquals("Hydrant prüfen", jobs.get(0).getName());
        assertAt(jobs.get(0).getMap().get("job_point").getString(), 14.8412, 46.8405);

        List<JSONObject> server = sync("jobs");
        assertEquals(1, server.size());
        assertEquals("Wasser", server.get(0).getString("job_topic"));
        assertAt(server.get(0).getString("job_point"), 14.8412, 46.8405);
    }

    @Test
    public void jobListSortsByName() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        RecyclerView rv = list(list, 2);

        menu(list, R.id.action_sort);
        JobSortBottomDialog sort = dialog(map, JobSortBottomDialog.class);
        JSpinner field = sort.getView().findViewById(R.id.sp_field);
        field.findViewById(R.id.cl_spinner).performClick();
        RecyclerView choices = latestDialog().findViewById(R.id.recyclerView);
        // The third field choice is clicked; the wait below checks that it sorts by name.
        row(choices, 2).performClick();
        // by name, descending as the order stands
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 2 && text(row(rv, 0), R.id.tv_name).startsWith("Beta"), 20000);
        // The first button of the order toggle reverses the order, so Alpha must then lead.
        sort.getView().findViewById(R.id.ts_order).findViewById(R.id.btFirst).performClick();
        AppHost.waitFor(() -> text(row(rv, 0), R.id.tv_name).startsWith("Alpha"), 20000);
    }

    @Test
    public void jobFilterByTopic() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        RecyclerView rv = list(list, 2);

        menu(list, R.id.action_filter);
        JobFilterDialog filter = dialog(map, JobFilterDialog.class);
        AppHost.waitFor(() -> filter.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        // Both the job filter and its topic filter are switched on before "Wasser" is ticked; only
        // Beta has that topic, so one row remains.
        filter.getView().findViewById(R.id.cb_job_filter).findViewById(R.id.checkbox).performClick();
        View topics = filter.getView().findViewById(R.id.sp_topic);
        topics.findViewById(R.id.checkbox).performClick();
        topics.findViewById(R.id.cl_spinner).performClick();
        RecyclerView choices = latestDialog().findViewById(R.id.recyclerView);
        rowWith(choices, R.id.tv_text, "Wasser").findViewById(R.id.cb_selected).performClick();
        filter.getDialog().onBackPressed();
        gone(map, JobFilterDialog.class);

        list(list, 1);
        assertEquals("Beta Hydrant", text(row(rv, 0), R.id.tv_name));
    }

    @Test
    public void swipeDeletesJobFromList() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        RecyclerView rv = list(list, 2);
        View alpha = row(rv, 0);
        assertEquals("Alpha Leitung", text(alpha, R.id.tv_name));
        // Swiping the row open shows its remove button, and the job is deleted only after the
        // delete dialog is confirmed.
        SwipeLayout swipe = alpha.findViewById(R.id.swipe_layout);
        swipeLeft(swipe);
        assertTrue(swipe.isOpen());
        alpha.findViewById(R.id.rl_remove).performClick();
        confirm(dialog(map, ComponentDeleteDialog.class));

        list(list, 1);
        // The job disappears from the local database at once; the server is read only after sync
        // has stopped, and by then BETA must be its only job.
        assertEquals(null, J2MDbHelper.getInstance().getJob(ALPHA));
        AppHost.waitFor(() -> !JApplication.isDataSyncRunning(), 20000);
        List<JSONObject> server = sync("jobs");
        assertEquals(1, server.size());
        assertEquals(BETA, server.get(0).getString("job_uuid"));
    }

    @Test
    public void removedJobsPointGoesToTheGlobalJobOnTheServer() throws Exception {
        seedTwoJobs();
        seed(new JSONObject().put("insert_points", new JSONArray()
                .put(point("00000000-0000-0000-0000-0000000000d1", BETA, "00000000-0000-0000-0000-00000000c001", "Schieber", 14.8380, 46.8385))));
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        // Beta is taken from row 1, and the assertion below makes sure that row really is Beta.
        View beta = row(list(list, 2), 1);
        assertEquals("Beta Hydrant", text(beta, R.id.tv_name));
        swipeLeft(beta.findViewById(R.id.swipe_layout));
        beta.findViewById(R.id.rl_remove).performClick();
        confirm(dialog(map, ComponentDeleteDialog.class));

        list(list, 1);
        AppHost.waitFor(() -> !JApplication.isDataSyncRunning(), 20000);
        JSONObject point = sync("points").get(0);
        assertEquals("global_job", point.getString("point_job_uuid"));
        assertEquals("", point.getString("point_task_uuid"));
    }

    @Test
    public void jobInfoOpensJobAndListsItsTasks() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        // Tapping Beta's exact seeded position opens its info dialog; its task card must list
        // Beta's one seeded task.
        tap(map, 14.8420, 46.8410);
        JobInfoDialog info = dialog(map, JobInfoDialog.class);
        AppHost.waitFor(() -> info.getView().findViewById(R.id.actionMenu).isShown(), 20000);

        info.getView().findViewById(R.id.cv_tasks).performClick();
        TaskListDialog tasks = dialog(map, TaskListDialog.class);
        RecyclerView rv = list(tasks, 1);
        assertTrue(text(row(rv, 0), R.id.tv_name).startsWith("Hydrant spülen"));
        // The task list is dismissed so the info dialog's open card can be clicked next.
        tasks.dismiss();

        // Opening the job closes the info dialog and marks the workspace job as open with BETA's
        // UUID.
        info.getView().findViewById(R.id.cv_open).performClick();
        gone(map, JobInfoDialog.class);
        assertTrue(JWorkspace.getInstance().isJobOpen());
        assertEquals(BETA, JWorkspace.getInstance().getJobUuid());
        // the drawer now belongs to the job: its name on top, its info and deactivation
        AppHost.waitFor(() -> hasDrawerEntry(map, 10) && hasDrawerEntry(map, 11), 20000);
        assertEquals("Beta Hydrant", map.getMapModel().menu.getHeaderList().get(0).subtitle);
    }

    @Test
    public void deactivateOpenJob() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        openJob(map, "Beta Hydrant");
        // While a job is open entry 13 is absent; entry 11 closes the job, which brings 13 back
        // and takes 10 away.
        assertFalse(hasDrawerEntry(map, 13));
        drawer(map, 11);
        AppHost.waitFor(() -> !JWorkspace.getInstance().isJobOpen() && hasDrawerEntry(map, 13), 20000);
        assertFalse(hasDrawerEntry(map, 10));
    }

    @Test
    public void editJobFromInfo() throws Exception {
        seedTwoJobs();
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        RecyclerView rv = list(list, 2);
        // The Beta row's card opens the job info, and its edit action opens the job form already
        // filled with Beta's name.
        rowWith(rv, R.id.tv_name, "Beta").findViewById(R.id.cv_item).performClick();
        menu(info(map, JobInfoDialog.class), R.id.action_edit);

        JobEditDialog edit = jobForm(map);
        JEditText name = edit.getView().findViewById(R.id.et_name);
        assertEquals("Beta Hydrant", name.getString());
        name.setText("Beta Hydrant Nord");
        edit.getDialog().onBackPressed();
        gone(map, JobEditDialog.class);

        assertEquals("Beta Hydrant Nord", J2MDbHelper.getInstance().getJob(BETA).getName());
        JSONObject server = null;
        for (JSONObject o : sync("jobs")) if (o.getString("job_uuid").equals(BETA)) server = o;
        assertEquals("Beta Hydrant Nord", server.getString("job_name"));
        // The server row must also record AppHost.MAX as the one who last updated the job.
        assertEquals(AppHost.MAX, server.getString("job_updated_by"));
    }
}
