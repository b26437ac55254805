/*
 * Robolectric tests cover the actions that jobs, tasks, images and points share. They move a task
 * or an image to another job or task, delete a point, read an image's change log, check that the
 * log survives a trip to the settings screen, and flash a point on the map. setUp seeds two jobs,
 * one task and one point in BETA, plus an image in BETA with its jpeg. A move is confirmed through
 * an AlertDialog after the move dialog is left by back. Results are checked locally through
 * J2MDbHelper and on the server through sync.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFlashLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentMoveDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

/** What jobs, tasks, images, videos and points share: move, delete, change log, flash (sharing: images and videos tests). */
@RunWith(RobolectricTestRunner.class)
public class ComponentSharedTest {
    /**
     * Fixed identifiers link the seed data in setUp to the assertions.
     */
    static final String ALPHA = "00000000-0000-0000-0000-0000000000a1";
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";
    static final String FLUSH = "00000000-0000-0000-0000-00000000c001";
    static final String CRACK = "00000000-0000-0000-0000-0000000000e1";
    static final String VALVE = "00000000-0000-0000-0000-0000000000d1";

    @Before
    public void setUp() throws Exception {
        start();
        seed(new JSONObject().put("insert_jobs", new JSONArray()
                .put(job(ALPHA, "Alpha Leitung", "Strom", "1", 14.8400, 46.8400))
                .put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410)))
                .put("insert_tasks", new JSONArray().put(task(FLUSH, BETA, "Hydrant spülen", 14.8380, 46.8380)))
                .put("insert_points", new JSONArray().put(point(VALVE, BETA, "", "Schieber", 14.8390, 46.8420))));
        // The image goes through seedMedia together with its file, apart from the seed call for
        // jobs, tasks and points.
        seedMedia("image", image(CRACK, BETA, "", "Schaden", "crack.jpg", 14.8420, 46.8385), "crack.jpg", jpeg());
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void moveTaskToAnotherJob() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 16);
        // FLUSH is the only task, so row 0 is it.
        RecyclerView rv = list(dialog(map, TaskListDialog.class), 1);
        row(rv, 0).findViewById(R.id.cv_item).performClick();
        menu(info(map, TaskInfoDialog.class), R.id.action_move);

        ComponentMoveDialog move = dialog(map, ComponentMoveDialog.class);
        AppHost.waitFor(() -> move.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        pick(move.getView().findViewById(R.id.sp_job), "Alpha Leitung");
        // Back leaves the move dialog and raises a confirmation whose positive button carries out
        // the move.
        move.getDialog().onBackPressed();
        AlertDialog confirm = (AlertDialog) latestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        gone(map, ComponentMoveDialog.class);

        assertEquals(ALPHA, J2MDbHelper.getInstance().getTask(FLUSH).getJobUuid());
        // Only FLUSH exists, so get(0) is its server record.
        JSONObject server = sync("tasks").get(0);
        assertEquals(ALPHA, server.getString("task_job_uuid"));
    }

    @Test
    public void moveImageToJobAndTask() throws Exception {
        MapFragment map = imageInfoMenu(R.id.action_move);

        ComponentMoveDialog move = dialog(map, ComponentMoveDialog.class);
        AppHost.waitFor(() -> move.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        // Only the task is chosen; FLUSH belongs to BETA, which the image already had, so the
        // image keeps BETA and gains FLUSH.
        pick(move.getView().findViewById(R.id.sp_task), "Hydrant spülen");
        move.getDialog().onBackPressed();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        gone(map, ComponentMoveDialog.class);

        JSONObject server = sync("images").get(0);
        assertEquals(BETA, server.getString("image_job_uuid"));
        assertEquals(FLUSH, server.getString("image_task_uuid"));
    }

    @Test
    public void deletePointFromItsInfo() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        // The tap hits VALVE at its seeded 14.8390/46.8420.
        tap(map, 14.8390, 46.8420);
        PointInfoDialog info = info(map, PointInfoDialog.class);
        menu(info, R.id.action_delete);
        confirm(dialog(map, ComponentDeleteDialog.class));
        gone(map, PointInfoDialog.class);

        assertNull(J2MDbHelper.getInstance().getPoint(VALVE));
        // Waits for any running sync to end, so the server state is read only when no sync is at
        // work.
        AppHost.waitFor(() -> !JApplication.isDataSyncRunning(), 20000);
        assertTrue(sync("points").isEmpty());
    }

    @Test
    public void changeLogShowsAnotherUsersMove() throws Exception {
        // Anna moves the image from job Beta to job Alpha on her device
        seedAs(AppHost.ANNA, AppHost.ANNA_PW, new JSONObject().put("update_images", new JSONArray()
                .put(new JSONObject().put("image_uuid", CRACK).put("image_job_uuid", ALPHA).put("image_task_uuid", "")
                        .put("image_updated_by", AppHost.ANNA))));
        // Anna's update is seeded before Max logs in, so the log can already list her move from
        // BETA to ALPHA.
        MapFragment map = imageInfoMenu(R.id.action_log);

        ChangeLogDialog log = dialog(map, ChangeLogDialog.class);
        // The "Image created" entry is awaited as the sign the log has loaded before the move and
        // the user name are checked.
        AppHost.waitFor(() -> shows(log.getView(), "Image created"), 20000);
        assertTrue(shows(log.getView(), "Image moved from job Beta Hydrant to job Alpha Leitung"));
        assertTrue(shows(log.getView(), "Anna Berger"));
    }

    @Test
    public void changeLogOutlivesTheSettingsScreen() throws Exception {
        MapFragment map = imageInfoMenu(R.id.action_log);
        ChangeLogDialog log = dialog(map, ChangeLogDialog.class);
        AppHost.waitFor(() -> shows(log.getView(), "Image created"), 20000);
        // Keeps the current view so the wait below can tell that the dialog built a new one.
        View before = log.getView();
        FeatureHost.settingsAfterAReminder(map);
        // Passes only when the dialog holds a fresh view that again lists "Image created", meaning
        // its content was rebuilt after the settings screen.
        AppHost.waitFor(() -> log.getView() != null && log.getView() != before && FeatureHost.views(log.getView(), TextView.class)
                .stream().anyMatch(t -> t.getText().toString().contains("Image created")), 20000);
    }

    @Test
    public void flashShowsThePointOnTheMapThenTheInfoAgain() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        tap(map, 14.8390, 46.8420);
        PointInfoDialog info = info(map, PointInfoDialog.class);
        // After flash, the layer shows and the info is hidden; the flash data extent gives the
        // position that was flashed.
        menu(info, R.id.action_flash);

        JFlashLayer flash = map.getMapModel().getFlashLayer();
        assertTrue(flash.isVisible());
        assertFalse(info.getDialog().isShowing());
        MapBounds shown = flash.getDataSource().getDataExtent();
        // the flash element stands where the point is (within a metre)
        assertEquals(mercator(14.8390, 46.8420).getX(), shown.getCenter().getX(), 1);
        assertEquals(mercator(14.8390, 46.8420).getY(), shown.getCenter().getY(), 1);
        // Allows up to 30000 ms for the flash to end on its own and the info dialog to return.
        AppHost.waitFor(() -> !flash.isVisible() && info.getDialog().isShowing(), 30000);
    }

    /** Login to the map, the image at 14.8420/46.8385 tapped, and the item of its info's menu. */
    private static MapFragment imageInfoMenu(int itemId) throws Exception {
        // Every caller relies on CRACK seeded in setUp, and gets the map back to look up the
        // dialog the menu item opens.
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        tap(map, 14.8420, 46.8385);
        menu(info(map, ImageInfoDialog.class), itemId);
        return map;
    }
}
