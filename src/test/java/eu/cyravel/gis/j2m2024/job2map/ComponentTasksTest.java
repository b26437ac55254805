/*
 * Robolectric tests cover tasks: the list across jobs, a type filter that keeps its choice when
 * reopened, and creating a task in an opened job at a tapped spot. They also open a task and its
 * job from the task's info, close the task while the job stays open, and show a deleted task in
 * its job's change log. setUp seeds jobs ALPHA and BETA with one task each. Tests watch JWorkspace
 * for which job and task are open, and hasDrawerEntry for the drawer entries that follow from that
 * state.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;

/** Tasks of a Job2Map project: list, create in the open job, info with open/close and delete, deactivate. */
@RunWith(RobolectricTestRunner.class)
public class ComponentTasksTest {
    static final String ALPHA = "00000000-0000-0000-0000-0000000000a1";
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";
    static final String FLUSH = "00000000-0000-0000-0000-00000000c001";
    static final String CABLE = "00000000-0000-0000-0000-00000000c002";
    /**
     * VALVE is a task here, seeded only by the filter test; FLUSH and CABLE come from setUp.
     */
    static final String VALVE = "00000000-0000-0000-0000-00000000c003";

    @Before
    public void setUp() throws Exception {
        start();
        // One task per job, so the list of all tasks shows 2 rows and BETA holds 1 task before one
        // is created.
        seed(new JSONObject().put("insert_jobs", new JSONArray()
                .put(job(ALPHA, "Alpha Leitung", "Strom", "1", 14.8400, 46.8400))
                .put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410)))
                .put("insert_tasks", new JSONArray()
                        .put(task(FLUSH, BETA, "Hydrant spülen", 14.8380, 46.8380))
                        .put(task(CABLE, ALPHA, "Kabel messen", 14.8440, 46.8430))));
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void taskListShowsTasksOfAllJobs() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        TaskListDialog list = dialog(map, TaskListDialog.class);
        RecyclerView rv = list(list, 2);
        rowWith(rv, R.id.tv_name, "Kabel messen");
        rowWith(rv, R.id.tv_name, "Hydrant spülen");
    }

    @Test
    public void taskFilterByTypeKeepsItsTypeWhenOpenedAgain() throws Exception {
        // A third task of type "Wartung" is added to setUp's two, so the list grows to 3 and the
        // type filter narrows it to 1.
        seed(new JSONObject().put("insert_tasks", new JSONArray()
                .put(task(VALVE, ALPHA, "Schieber tauschen", 14.8410, 46.8420).put("task_type", "Wartung"))));
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        TaskListDialog list = dialog(map, TaskListDialog.class);
        RecyclerView rv = list(list, 3);

        menu(list, R.id.action_filter);
        TaskFilterDialog filter = dialog(map, TaskFilterDialog.class);
        AppHost.waitFor(() -> filter.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        // Turns on task filtering; the next steps enable the type condition and open its choices.
        filter.getView().findViewById(R.id.cb_task_filter).findViewById(R.id.checkbox).performClick();
        View types = filter.getView().findViewById(R.id.sp_type);
        types.findViewById(R.id.checkbox).performClick();
        types.findViewById(R.id.cl_spinner).performClick();
        // The choices list lives in the newest dialog, opened by the spinner click above.
        RecyclerView choices = latestDialog().findViewById(R.id.recyclerView);
        rowWith(choices, R.id.tv_text, "Wartung").findViewById(R.id.cb_selected).performClick();
        filter.getDialog().onBackPressed();
        gone(map, TaskFilterDialog.class);
        // Only "Schieber tauschen" carries the type Wartung, so one row remains.
        list(list, 1);

        // opened again and closed as it stands: the type stays chosen
        menu(list, R.id.action_filter);
        TaskFilterDialog again = dialog(map, TaskFilterDialog.class);
        AppHost.waitFor(() -> again.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        // Back without any change must keep the chosen type; losing it would bring the list back
        // to 3.
        again.getDialog().onBackPressed();
        gone(map, TaskFilterDialog.class);
        list(list, 1);
        // rv is the same list view as before, so its first row is the one remaining task.
        assertTrue(text(row(rv, 0), R.id.tv_name).startsWith("Schieber tauschen"));
    }

    @Test
    public void createTaskInOpenJobAtTappedPosition() throws Exception {
        MapFragment map = loginJob2Map();
        // Opening BETA first makes it the job of the task captured below.
        openJob(map, "Beta Hydrant");
        centreOn(map, 14.84, 46.84);
        drawer(map, 17);
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8395, 46.8392);
        editAction(map, R.id.action_done);

        TaskEditDialog edit = dialog(map, TaskEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        ((JEditText) edit.getView().findViewById(R.id.et_name)).setText("Schieber prüfen");
        pick(edit.getView().findViewById(R.id.sp_type), "Kontrolle");
        edit.getDialog().onBackPressed();
        gone(map, TaskEditDialog.class);

        // BETA's tasks are FLUSH and the new one; their order is not assumed, so the next line
        // picks the new one by name.
        List<JTask> tasks = J2MDbHelper.getInstance().getTaskList(0, "", null, BETA, null);
        assertEquals(2, tasks.size());
        JTask created = tasks.get(0).getName().equals("Schieber prüfen") ? tasks.get(0) : tasks.get(1);
        assertAt(created.getMap().get("task_point").getString(), 14.8395, 46.8392);

        JSONObject server = null;
        // Server records are matched by name, since the new task's uuid is not read here.
        for (JSONObject o : sync("tasks")) if (o.getString("task_name").equals("Schieber prüfen")) server = o;
        assertEquals(BETA, server.getString("task_job_uuid"));
        assertEquals("Kontrolle", server.getString("task_type"));
        assertAt(server.getString("task_point"), 14.8395, 46.8392);
    }

    @Test
    public void taskInfoOpensTheTaskAndItsJob() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        RecyclerView rv = list(dialog(map, TaskListDialog.class), 2);
        rowWith(rv, R.id.tv_name, "Hydrant spülen").findViewById(R.id.cv_item).performClick();
        TaskInfoDialog info = info(map, TaskInfoDialog.class);
        info.getView().findViewById(R.id.cv_open).performClick();

        // Waits until the task is open and drawer entry 14 exists; opening FLUSH also opens its
        // job BETA, as checked next.
        AppHost.waitFor(() -> JWorkspace.getInstance().isTaskOpen() && hasDrawerEntry(map, 14), 20000);
        assertEquals(BETA, JWorkspace.getInstance().getJobUuid());
        assertEquals(FLUSH, JWorkspace.getInstance().getTaskUuid());
        drawer(map, 14);
        TaskInfoDialog open = info(map, TaskInfoDialog.class);
        assertEquals("Hydrant spülen", open.getToolbar().getSubtitle().toString());
    }

    @Test
    public void deactivateTaskKeepsItsJobOpen() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        RecyclerView rv = list(dialog(map, TaskListDialog.class), 2);
        rowWith(rv, R.id.tv_name, "Hydrant spülen").findViewById(R.id.cv_item).performClick();
        info(map, TaskInfoDialog.class).getView().findViewById(R.id.cv_open).performClick();
        // Entry 15 is awaited after opening the task, and choosing it below ends the open task.
        AppHost.waitFor(() -> JWorkspace.getInstance().isTaskOpen() && hasDrawerEntry(map, 15), 20000);

        drawer(map, 15);
        // The task counts as closed once isTaskOpen is false and entry 17 shows; the job stays
        // open as BETA and entry 14 is gone.
        AppHost.waitFor(() -> !JWorkspace.getInstance().isTaskOpen() && hasDrawerEntry(map, 17), 20000);
        assertTrue(JWorkspace.getInstance().isJobOpen());
        assertEquals(BETA, JWorkspace.getInstance().getJobUuid());
        assertFalse(hasDrawerEntry(map, 14));
    }

    @Test
    public void deletedTaskShowsInItsJobsChangeLog() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        RecyclerView rv = list(dialog(map, TaskListDialog.class), 2);
        rowWith(rv, R.id.tv_name, "Hydrant spülen").findViewById(R.id.cv_item).performClick();
        menu(info(map, TaskInfoDialog.class), R.id.action_delete);
        confirm(dialog(map, ComponentDeleteDialog.class));
        gone(map, TaskInfoDialog.class);
        AppHost.waitFor(() -> !JApplication.isDataSyncRunning(), 20000);
        // Of the two seeded tasks, only CABLE remains on the server after the sync, hence 1.
        assertEquals(1, sync("tasks").size());

        // BETA, FLUSH's job, is opened so entry 10 leads to its info and change log.
        openJob(map, "Beta Hydrant");
        drawer(map, 10);
        menu(info(map, JobInfoDialog.class), R.id.action_log);
        ChangeLogDialog log = dialog(map, ChangeLogDialog.class);
        // The deletion entry is awaited first; the job's own creation entry must show in the same
        // log.
        AppHost.waitFor(() -> shows(log.getView(), "Task Hydrant spülen deleted"), 20000);
        assertTrue(shows(log.getView(), "Job created"));
    }
}
