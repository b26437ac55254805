/*
 * Robolectric tests that log in, reach the layer list through the drawer, and click and type as a
 * user would. They check that names, relations and groups are refused before anything is made, and
 * that layers whose database file or table is missing are marked in the list. They also check that
 * a WMS layer's time and elevation survive a refresh and a stopped time animation. Each check
 * reads the toast text, whether a dialog is still showing, or the layer as saved. Every test
 * starts from a reset process and a prepared host, and the backend server is stopped after each
 * test.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.GroupListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.relations.RelationListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddDbDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.CreateDbTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;

/**
 * The rules the layer-list and spatialite jobs rest on: names, relations, groups, layers whose data is gone; a WMS layer's
 * chosen time and elevation through a refresh and a stopped animation.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerRulesTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void databaseAndFieldNamesAreCheckedBeforeAnythingIsMade() throws Exception {
        // Opens a database at bestand.sqlite before login, so that a file of that name is already
        // in the database directory when the name dialog is used; the refusal below depends on it.
        ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), "bestand.sqlite").getAbsolutePath());
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        list.getView().findViewById(R.id.cv_spatialite).performClick();
        AddDbDialog add = dialog(list, AddDbDialog.class);

        // a database name is given one .sqlite ending; an existing one is refused and the dialog stays
        action(add.getView(), R.id.action_new_db);
        AlertDialog name = latestAlert();
        // The typed "bestand.db" is reported as "bestand.sqlite", so the .db ending is replaced
        // before the name is compared with existing files.
        enter(name, R.id.myEditText, "bestand.db");
        assertEquals(map.getString(R.string.t_database_placeholder_existing, "bestand.sqlite"), toast());
        assertTrue(name.isShowing());
        enter(name, R.id.myEditText, "neu.db");
        File made = new File(JApplication.instance.getExternalDbDirectory(), "neu.sqlite");
        // The new file alone is not enough: the add dialog's loading view must also be hidden
        // before the dialog is used again. The wait is bounded at 20000 ms.
        AppHost.waitFor(() -> made.exists() && !loading(add.getView()), 20000);
        assertFalse(name.isShowing());

        // field names: _id and geom are the table's own, names count in lower case, a table needs a name
        action(add.getView(), R.id.action_new_featureclass);
        CreateDbTableDialog create = dialog(list, CreateDbTableDialog.class);
        // Each pair is the typed name and the name the refusal message shows; "GEOM" is reported
        // as "geom", which shows that names are compared in lower case.
        String[][] refused = {{"_id", "_id"}, {"GEOM", "geom"}};
        for (String[] field : refused) {
            action(create.getView(), R.id.action_add);
            enter(latestAlert(), R.id.et_name, field[0]);
            assertEquals(map.getString(R.string.t_field_placeholder_existing, field[1]), toast());
            latestAlert().dismiss();
        }
        // "Nr" is accepted, so the following "nr" clashes with it only because names count in
        // lower case.
        action(create.getView(), R.id.action_add);
        enter(latestAlert(), R.id.et_name, "Nr");
        action(create.getView(), R.id.action_add);
        enter(latestAlert(), R.id.et_name, "nr");
        assertEquals(map.getString(R.string.t_field_placeholder_existing, "nr"), toast());
        latestAlert().dismiss();
        // Pressing back with fields but no table name gives the enter-name toast and leaves the
        // table dialog added.
        back(create);
        assertEquals(map.getString(R.string.t_enter_name), toast());
        assertTrue(create.isAdded());
    }

    @Test
    public void relationsNeedTwoLayersAndGroupNamesDifferInMoreThanCase() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        // The default workspace has too few layers for a relation, so no relation dialog may be
        // found under its class-name tag.
        action(list.getView(), R.id.action_relations);
        assertEquals(map.getString(R.string.t_too_few_layers_for_relation), toast());
        assertTrue(list.getChildFragmentManager().findFragmentByTag(RelationListDialog.class.getName()) == null);

        action(list.getView(), R.id.action_groups);
        GroupListDialog groups = dialog(list, GroupListDialog.class);
        action(groups.getView(), R.id.action_add);
        AlertDialog group = latestAlert();
        // The lower-cased name of an existing group is refused, so group names must differ in more
        // than case.
        enter(group, R.id.myEditText, map.getString(R.string.g_n_multimedia).toLowerCase());
        assertEquals(map.getString(R.string.t_group_name_existing), toast());
        assertTrue(group.isShowing());
    }

    @Test
    public void spatialiteLayersWhoseFileOrTableIsGoneAreMarkedAndRelationsNeedTwoLayers() throws Exception {
        // Both extra layers are copies of the first netz layer, made through toString, so the
        // original entry is not changed. "weg" keeps the file but names a table that is not there,
        // and "alt" points at a file that does not exist.
        List<JSONObject> layers = netzLayers();
        layers.add(new JSONObject(layers.get(0).toString()).put("l_uuid", "weg").put("l_legend_name", "weg").put("l_name", "weg"));
        layers.add(new JSONObject(layers.get(0).toString()).put("l_uuid", "alt").put("l_legend_name", "alt").put("l_url", "alt.sqlite"));
        defaultWorkspace(MAX_PROJECT, layers);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        // Rows are found by their error text, and each must belong to the layer that was broken
        // that way.
        assertTrue(text(row(rows, map.getString(R.string.s_m_table_error))).contains("weg"));
        assertTrue(text(row(rows, map.getString(R.string.t_file_not_existing))).contains("alt"));

        // a relation from a layer to itself is refused
        action(list.getView(), R.id.action_relations);
        RelationListDialog relations = dialog(list, RelationListDialog.class);
        action(relations.getView(), R.id.action_add);
        AlertDialog relation = latestAlert();
        ((JEditText) relation.findViewById(R.id.et_name)).setText("Schacht");
        pick(relation.findViewById(R.id.sp_parent_layer), "schacht");
        pick(relation.findViewById(R.id.sp_parent_field), "bezeichnung");
        pick(relation.findViewById(R.id.sp_child_layer), "schacht");
        pick(relation.findViewById(R.id.sp_child_field), "bezeichnung");
        relation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(map.getString(R.string.t_use_different_layers), toast());
        assertTrue(relation.isShowing());
    }

    @Test
    public void refreshKeepsTheTimeAndElevationChosenThatTheServerStillOffers() throws Exception {
        // The layer starts with a chosen time of 2024-06-01 and an elevation of 200. After the
        // refresh, both are read back from the layer as saved when the list is left.
        defaultWorkspace(MAX_PROJECT, List.of(wmsLayer(MapServer.start().url(), "pegel").put("l_Time", "2024-06-01").put("l_Elevation", "200")));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        rowMenu(row(list.getView().findViewById(R.id.recyclerView), "Pegel"), R.id.action_refresh);
        AppHost.waitFor(() -> !loading(list.getView()), 30000);
        assertEquals(map.getString(R.string.t_refresh_success), toast());
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        JSONObject pegel = savedLayer("pegel");
        assertEquals("2024-06-01", pegel.getString("l_Time"));
        assertEquals("200", pegel.getString("l_Elevation"));
    }

    @Test
    public void stoppedTimeAnimationGivesBackTheSpinnerAtTheLayersTime() throws Exception {
        // The uuid is set to "pegel" so the map model can be asked for this layer by that name
        // below.
        defaultWorkspace(MAX_PROJECT, List.of(wmsLayer(MapServer.start().url(), "pegel").put("l_uuid", "pegel")));
        MapFragment map = MapSteps.openMap(AppHost.MAX, AppHost.MAX_PW);
        map.getView().findViewById(R.id.bt_layers).performClick();
        // The time toolbar is opened from the row menu of the layer tree dialog, not from the
        // layer list.
        rowMenu(LayerJobsTest.treeRow(dialog(map, LayerTreeDialog.class), "Pegel"), R.id.action_time);
        Toolbar toolbar = map.getView().findViewById(R.id.toolbar_time);
        Menu menu = ((ActionMenuView) toolbar.findViewById(R.id.actionMenu_time)).getMenu();
        Spinner times = toolbar.findViewById(R.id.sp_time);
        menu.performIdentifierAction(R.id.action_play, 0);
        // The main looper is advanced by 4000 ms so the animation can step forward, until the
        // spinner reaches 2024-06-01.
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        AppHost.waitFor(() -> "2024-06-01".equals(times.getSelectedItem()), 20000);

        // stop puts the layer back at the time it had; the spinner shows that one and can be used again
        menu.performIdentifierAction(R.id.action_stop, 0);
        AppHost.waitFor(() -> true, 0);
        // The layer's own time before the animation was 2024-05-01, and stop must restore it to
        // both the map layer and the spinner.
        assertEquals("2024-05-01", map.getMapModel().getMapLayer("pegel").getTime());
        assertEquals("2024-05-01", times.getSelectedItem());
        assertTrue(times.isEnabled());
    }

    /** Types the text into the dialog's field and presses OK. */
    private static void enter(AlertDialog dialog, int field, String text) {
        ((JEditText) dialog.findViewById(field)).setText(text);
        // The positive button is pressed right after the text is set, so any refusal toast appears
        // before the caller's assertion.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
    }

    /**
     * Returns the text of a list row's R.id.textView, where the layer name and its error are
     * shown.
     */
    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }
}
