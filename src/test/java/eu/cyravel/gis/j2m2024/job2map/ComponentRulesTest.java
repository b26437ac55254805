/*
 * Robolectric tests check the rules the job, task, image and point screens obey. Without Job2Map
 * in the workspace, the job and task entries stay out of the drawer. Another user's image can be
 * shared but not changed, and a job cannot be saved without a topic. A cancelled camera capture
 * leaves nothing behind, deleting is refused while a sync runs, the job list can be limited to the
 * map extent, and a job deleted before any sync never reaches the server. Only the tests that need
 * jobs call seedJobs; setUp just calls start.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;

/** The rules the component jobs rest on: licence, rights, required input, cancelled capture, sync in progress, map extent, unsynced deletes. */
@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest {
    /**
     * ALPHA and BETA are the jobs seedJobs writes; WALL is the image another user seeds in the
     * sharing test.
     */
    static final String ALPHA = "00000000-0000-0000-0000-0000000000a1";
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";
    static final String WALL = "00000000-0000-0000-0000-0000000000e3";

    @Before
    public void setUp() throws Exception {
        start();
    }

    @After
    public void tearDown() {
        finish();
    }

    private static void seedJobs() throws Exception {
        seed(new JSONObject().put("insert_jobs", new JSONArray()
                .put(job(ALPHA, "Alpha Leitung", "Strom", "1", 14.8400, 46.8400))
                .put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410))));
    }

    /**
     * Reads the text of the latest toast through its R.id.text view; with no toast yet it returns
     * null, so the equality checks against it fail rather than throw.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void withoutTheLicenceTheMapOffersNoJobsOrTasks() throws Exception {
        // Logs in through AppHost.loginToMap with the MAX account instead of loginJob2Map, and the
        // check below confirms this workspace does not use Job2Map.
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        // The drawer entries are read only after the map model has built its menu.
        AppHost.waitFor(() -> map.getMapModel().menu != null, 30000);
        assertFalse(JWorkspace.getInstance().useJob2Map());
        // The entries that open the job list (12), job creation (13) and task list (16) in the
        // other tests must be absent, while 18 and 23 remain.
        assertFalse(hasDrawerEntry(map, 12));
        assertFalse(hasDrawerEntry(map, 13));
        assertFalse(hasDrawerEntry(map, 16));
        assertTrue(hasDrawerEntry(map, 18));
        assertTrue(hasDrawerEntry(map, 23));
    }

    @Test
    public void anotherUsersImageCanBeSharedButNotChanged() throws Exception {
        // Anna took it, outside any job; Max is no admin of the project
        seedMediaAs(AppHost.ANNA, AppHost.ANNA_PW, "image",
                image(WALL, "global_job", "", "Mauer", "wall.jpg", 14.8410, 46.8395).put("image_created_by", AppHost.ANNA), "wall.jpg", jpeg());
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        tap(map, 14.8410, 46.8395);
        ImageInfoDialog info = info(map, ImageInfoDialog.class);
        ActionMenuView menu = info.getView().findViewById(R.id.actionMenu);
        // Share turning visible is awaited first, so the three hidden items below are checked
        // after the menu's visibility has been applied.
        AppHost.waitFor(() -> menu.getMenu().findItem(R.id.action_share).isVisible(), 20000);
        assertFalse(menu.getMenu().findItem(R.id.action_edit).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_delete).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.action_move).isVisible());
    }

    @Test
    public void jobNeedsATopic() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 13);
        editAction(map, R.id.action_add_geometry);
        editAction(map, R.id.action_done);
        JobEditDialog edit = jobForm(map);
        ((JEditText) edit.getView().findViewById(R.id.et_name)).setText("Ohne Thema");
        // Back tries to save a job that has a name but no topic.
        edit.getDialog().onBackPressed();
        // idle lets the queued toast appear before it is read.
        idle();

        assertEquals(map.getString(R.string.t_enter_topic), toast());
        assertTrue(edit.getDialog().isShowing());
        assertTrue(J2MDbHelper.getInstance().getJobList(0, "", null).isEmpty());
    }

    @Test
    public void cancelledCaptureLeavesNoImage() throws Exception {
        MapFragment map = loginJob2Map();
        Activity main = map.requireActivity();
        File images = new File(main.getCacheDir(), "images");
        // Starting the capture leaves one file in the cache's images folder; after
        // RESULT_CANCELED, that folder must be empty, no edit toolbar shows and no image is
        // stored.
        drawer(map, 19);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, images.listFiles().length);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(0, images.listFiles().length);
        assertFalse(map.getView().findViewById(R.id.toolbar_edit).isShown());
        assertTrue(J2MDbHelper.getInstance().getImageList(0, "", null, null, null).isEmpty());
    }

    @Test
    public void nothingMovesWhileASyncRuns() throws Exception {
        seedJobs();
        MapFragment map = loginJob2Map();
        drawer(map, 12);
        RecyclerView rv = list(dialog(map, JobListDialog.class), 2);
        rowWith(rv, R.id.tv_name, "Beta").findViewById(R.id.cv_item).performClick();
        JobInfoDialog info = info(map, JobInfoDialog.class);
        // Sets the sync flag by hand; the finally clears it even when an assertion fails.
        JApplication.setDataSyncRunning(true); // the periodic sync is at work
        try {
            menu(info, R.id.action_delete);
            // The expected toast is the sync-running message filled with the n_job string, and no
            // delete dialog may open.
            assertEquals(map.getString(R.string.t_can_not_delete_placeholder_sync_running, map.getString(R.string.n_job)), toast());
            assertNull(find(map, ComponentDeleteDialog.class));
        } finally {
            JApplication.setDataSyncRunning(false);
        }
    }

    @Test
    public void jobListKeepsToTheMapExtent() throws Exception {
        seedJobs();
        MapFragment map = loginJob2Map();
        // Centred far from both seeded jobs, the list still shows 2 before action_extent and 0
        // after it.
        centreOn(map, 16.37, 48.21); // far away, in Vienna
        drawer(map, 12);
        JobListDialog list = dialog(map, JobListDialog.class);
        list(list, 2);
        menu(list, R.id.action_extent);
        list(list, 0);
        list.dismiss();

        // Centred between ALPHA at 14.8400/46.8400 and BETA at 14.8420/46.8410, a newly opened
        // list shows both again.
        centreOn(map, 14.841, 46.8405);
        drawer(map, 12);
        list(dialog(map, JobListDialog.class), 2);
    }

    @Test
    public void jobDeletedBeforeItsFirstSyncNeverReachesTheBackend() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 13);
        editAction(map, R.id.action_add_geometry);
        editAction(map, R.id.action_done);
        JobEditDialog edit = jobForm(map);
        ((JEditText) edit.getView().findViewById(R.id.et_name)).setText("Versehen");
        ((ActionMenuView) edit.getView().findViewById(R.id.sp_topic).findViewById(R.id.actionMenuRight)).getMenu()
                .performIdentifierAction(R.id.action_add, 0);
        androidx.appcompat.app.AlertDialog add = (androidx.appcompat.app.AlertDialog) latestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Test");
        add.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        edit.getDialog().onBackPressed();
        gone(map, JobEditDialog.class);

        drawer(map, 12);
        // The new job is the only one, so row 0 is it.
        RecyclerView rv = list(dialog(map, JobListDialog.class), 1);
        row(rv, 0).findViewById(R.id.cv_item).performClick();
        menu(info(map, JobInfoDialog.class), R.id.action_delete);
        confirm(dialog(map, ComponentDeleteDialog.class));
        gone(map, JobInfoDialog.class);

        assertTrue(J2MDbHelper.getInstance().getJobList(0, "", null).isEmpty());
        // sync("jobs") is empty: the job was removed locally before the server ever held it.
        assertTrue(sync("jobs").isEmpty());
    }
}
