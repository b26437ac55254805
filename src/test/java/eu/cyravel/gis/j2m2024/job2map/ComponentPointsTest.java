/*
 * Robolectric tests drive the map screen through the ComponentHost helpers to check points. They
 * capture a point at a tapped spot, list points of every job, follow a point's info to its job,
 * and add a point to an opened job from the job's info menu. setUp seeds one job and two points
 * before each test, and tearDown calls finish after it. Each test logs in and acts through drawer
 * entries, edit-toolbar actions, map taps and dialog menus. It then checks the local store through
 * J2MDbHelper and, where something is saved, the records sync returns for the server.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.ComponentHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;

/** Points of a Job2Map project: create, list, info; and a point added to a job from its info. */
@RunWith(RobolectricTestRunner.class)
public class ComponentPointsTest {
    /**
     * Fixed identifiers tie the seed data to the assertions: BETA is the seeded job, VALVE a point
     * inside it and SIGN a point filed under "global_job".
     */
    static final String BETA = "00000000-0000-0000-0000-0000000000b2";
    static final String VALVE = "00000000-0000-0000-0000-0000000000d1";
    static final String SIGN = "00000000-0000-0000-0000-0000000000d2";

    @Before
    public void setUp() throws Exception {
        start();
        // With exactly these two points on record, the list test expects two rows and the last
        // test can single out the new point by skipping VALVE and SIGN.
        seed(new JSONObject().put("insert_jobs", new JSONArray().put(job(BETA, "Beta Hydrant", "Wasser", "1", 14.8420, 46.8410)))
                .put("insert_points", new JSONArray()
                        .put(point(VALVE, BETA, "", "Schieber", 14.8380, 46.8385))
                        .put(point(SIGN, "global_job", "", "Schild", 14.8430, 46.8420))));
    }

    @After
    public void tearDown() {
        finish();
    }

    @Test
    public void createPointAtTappedPosition() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        // No job is opened first, so the new point is expected under "global_job" below.
        drawer(map, 23);
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8407, 46.8396);
        editAction(map, R.id.action_done);

        PointEditDialog edit = dialog(map, PointEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        JSpinner category = edit.getView().findViewById(R.id.sp_category);
        ((ActionMenuView) category.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        AlertDialog add = (AlertDialog) latestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Messpunkt");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((JEditText) edit.getView().findViewById(R.id.et_info1)).setText("Höhe prüfen");
        // Leaving by back is the save path here: the checks below expect the point stored locally
        // and on the server once the dialog is gone.
        edit.getDialog().onBackPressed();
        gone(map, PointEditDialog.class);

        JPoint point = null;
        // Scans every local point for the new category and keeps the last match.
        for (JPoint p : J2MDbHelper.getInstance().getPointList(0, "", null, null, null)) if (p.getCategory().equals("Messpunkt")) point = p;
        assertEquals("global_job", point.getJobUuid());
        assertAt(point.getMap().get("point_point").getString(), 14.8407, 46.8396);

        JSONObject server = null;
        // Matches the server record by the local point's uuid, so the seeded VALVE and SIGN are
        // passed over.
        for (JSONObject o : sync("points")) if (o.getString("point_uuid").equals(point.getUuid())) server = o;
        assertEquals("Höhe prüfen", server.getString("point_info1"));
        assertAt(server.getString("point_point"), 14.8407, 46.8396);
    }

    @Test
    public void pointListShowsAllPoints() throws Exception {
        MapFragment map = loginJob2Map();
        drawer(map, 22);
        // Two rows, because VALVE in job BETA and SIGN under "global_job" both appear, so the list
        // is not limited to one job.
        RecyclerView rv = list(dialog(map, PointListDialog.class), 2);
        rowWith(rv, R.id.tv_category, "Schieber");
        rowWith(rv, R.id.tv_category, "Schild");
    }

    @Test
    public void pointInfoLeadsToItsJob() throws Exception {
        MapFragment map = loginJob2Map();
        centreOn(map, 14.84, 46.84);
        tap(map, 14.8380, 46.8385);
        PointInfoDialog info = info(map, PointInfoDialog.class);
        assertTrue(shows(info.getView(), "Schieber"));
        // the info button on the point's job row
        tapItemIn(info.getView().findViewById(R.id.ll_content), R.id.action_info_job);
        JobInfoDialog job = info(map, JobInfoDialog.class);
        // The job info's toolbar subtitle holds the job name, so "Beta Hydrant" shows the point's
        // job row led to BETA.
        assertEquals("Beta Hydrant", job.getToolbar().getSubtitle().toString());
    }

    @Test
    public void jobInfoAddsPointToTheOpenJob() throws Exception {
        MapFragment map = loginJob2Map();
        // Opening BETA first is what makes it the owner of the point captured below.
        openJob(map, "Beta Hydrant");
        centreOn(map, 14.84, 46.84);
        drawer(map, 10);
        JobInfoDialog info = info(map, JobInfoDialog.class);
        menu(info, R.id.action_point);
        editAction(map, R.id.action_add_geometry);
        tap(map, 14.8410, 46.8390);
        editAction(map, R.id.action_done);

        PointEditDialog edit = dialog(map, PointEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        pick(edit.getView().findViewById(R.id.sp_category), "Schieber");
        edit.getDialog().onBackPressed();
        gone(map, PointEditDialog.class);

        JSONObject server = null;
        // Of the server points, only the new one is neither VALVE nor SIGN, so the loop ends
        // holding it.
        for (JSONObject o : sync("points")) if (!o.getString("point_uuid").equals(VALVE) && !o.getString("point_uuid").equals(SIGN)) server = o;
        assertEquals(BETA, server.getString("point_job_uuid"));
        assertAt(server.getString("point_point"), 14.8410, 46.8390);
        // BETA held only VALVE before, so a count of 2 means the new point was added to it.
        assertTrue(J2MDbHelper.getInstance().getJob(BETA).getNumberOfPoints() == 2);
    }
}
