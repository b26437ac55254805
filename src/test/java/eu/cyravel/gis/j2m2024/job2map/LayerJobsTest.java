/*
 * These tests cover the layer screens under Robolectric: the project layer list, the layer tree,
 * spatialite databases and tables, base layers and WMS layers served by MapServer. Each test
 * starts from reset process-wide state and a prepared host, writes a workspace and logs in. It
 * then works views, row menus and alerts, and checks the result in the saved workspace JSON, the
 * map model's layers, the spatialite file or the GetMap URLs the map requested. treeRow finds a
 * layer tree row by its checkbox text, and findRowOf climbs from a checkbox up to the row that
 * owns the menu icon.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.ResponseCache;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.GroupListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.WmsDependencyDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddDbDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.CreateDbTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.relations.RelationListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

/**
 * Jobs of the layer screens: the layer tree, the project layer list, spatialite layers; a WMS layer's
 * refresh, style and time/elevation animation against MapServer.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerJobsTest {

    @Before
    public void setUp() throws Exception {
        // The reset must come before prepare. It drops singletons, shared preferences, WorkManager
        // and FileProvider roots left by an earlier test, so the app starts as in a new process.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void newSpatialiteDatabaseAndTableBecomeALayer() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        FragmentActivity activity = map.requireActivity();
        LayerListFragment list = openLayerList(map);
        list.getView().findViewById(R.id.cv_spatialite).performClick();
        AddDbDialog add = dialog(list, AddDbDialog.class);

        // a new database, then a point table with one text field in it
        action(add.getView(), R.id.action_new_db);
        AlertDialog name = latestAlert();
        ((JEditText) name.findViewById(R.id.myEditText)).setText("leitungen");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The database is expected in the app's external database directory, named after the text
        // entered in the alert plus ".sqlite".
        File db = new File(JApplication.instance.getExternalDbDirectory(), "leitungen.sqlite");
        // The test waits for both the file and the end of loading, so the new feature class is
        // created in a database that already exists.
        AppHost.waitFor(() -> db.exists() && !loading(add.getView()), 20000);
        action(add.getView(), R.id.action_new_featureclass);
        CreateDbTableDialog create = dialog(list, CreateDbTableDialog.class);
        ((JEditText) create.getView().findViewById(R.id.et_name)).setText("schacht");
        action(create.getView(), R.id.action_add);
        AlertDialog field = latestAlert();
        ((JEditText) field.findViewById(R.id.et_name)).setText("Bezeichnung");
        field.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Back closes the table dialog, and the test waits until it has gone before the new table
        // is looked for in the database list.
        back(create);
        AppHost.waitFor(() -> !create.isAdded(), 20000);

        // the new table is offered, checked and added to the layer list, which is saved on back
        check(row(add.getView().findViewById(R.id.recyclerView), "schacht"));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 20000);
        // Closing the layer list with back is what saves it, so the saved layer can only be read
        // after the list is removed.
        back(activity);
        AppHost.waitFor(() -> !list.isAdded(), 20000);

        JSONObject layer = savedLayer("schacht");
        assertEquals("DB", layer.getString("l_ds_type"));
        assertEquals("leitungen.sqlite", layer.getString("l_url"));
        assertEquals("bezeichnung", layer.getJSONArray("fields").getJSONObject(1).getString("vf_c_name")); // after _id
        // A row in spatialite's geometry_columns for schacht shows the table was registered with a
        // geometry column, not only created.
        Cursor c = ExternalDbHelper.getInstance(db.getAbsolutePath()).getDb()
                .rawQuery("SELECT f_geometry_column FROM geometry_columns WHERE f_table_name = ?", new String[]{"schacht"});
        assertTrue(c.moveToNext());
        c.close();
    }

    @Test
    public void layerListChangesAreSavedToTheWorkspaceOnBack() throws Exception {
        // A WMS layer from the QGIS server is added to the network layers, so that schacht has a
        // WMS layer it can depend on.
        List<JSONObject> layers = netzLayers();
        layers.add(wmsLayer(QgisServer.start().url(), "parcels"));
        defaultWorkspace(MAX_PROJECT, layers);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);

        // order, enable, delete
        rowMenu(row(rows, "leitung"), R.id.action_move_top);
        // This toggles schacht, which starts active: the saved l_active is false afterwards.
        rowMenu(row(rows, "schacht"), R.id.action_enable);
        // The remove icon drops flaeche from the list, and the layer is then absent from the saved
        // maplayers.
        row(rows, "flaeche").findViewById(R.id.rl_remove).performClick();

        // the WMS layer schacht depends on, a group, a relation between the two spatialite layers
        rowMenu(row(rows, "schacht"), R.id.action_dependencies);
        WmsDependencyDialog dependencies = dialog(list, WmsDependencyDialog.class);
        JSpinner wms = dependencies.getView().findViewById(R.id.sp_layer);
        pick(wms, "parcels");
        // The picked WMS layer is added to schacht's dependencies before the dialog closes.
        action(wms, R.id.action_add);
        back(dependencies);
        action(list.getView(), R.id.action_groups);
        GroupListDialog groups = dialog(list, GroupListDialog.class);
        action(groups.getView(), R.id.action_add);
        AlertDialog group = latestAlert();
        ((JEditText) group.findViewById(R.id.myEditText)).setText("Netz");
        group.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(groups);
        action(list.getView(), R.id.action_relations);
        RelationListDialog relations = dialog(list, RelationListDialog.class);
        action(relations.getView(), R.id.action_add);
        AlertDialog relation = latestAlert();
        ((JEditText) relation.findViewById(R.id.et_name)).setText("Schacht an Leitung");
        pick(relation.findViewById(R.id.sp_parent_layer), "schacht");
        pick(relation.findViewById(R.id.sp_parent_field), "bezeichnung");
        pick(relation.findViewById(R.id.sp_child_layer), "leitung");
        pick(relation.findViewById(R.id.sp_child_field), "bezeichnung");
        // The relation links schacht to leitung by their bezeichnung fields and is saved with the
        // layer list.
        relation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(relations);

        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        JSONObject ws = savedWorkspace();
        JSONArray saved = ws.getJSONArray("maplayers");
        // Moving leitung to the top puts it at index 0 of the saved maplayers.
        assertEquals("leitung", saved.getJSONObject(0).getString("l_name"));
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < saved.length(); i++) byName.put(saved.getJSONObject(i).getString("l_name"), saved.getJSONObject(i));
        assertFalse(byName.containsKey("flaeche"));
        assertFalse(byName.get("schacht").getBoolean("l_active"));
        // The dependency is stored as the WMS layer's l_uuid, not as its name.
        assertEquals(byName.get("parcels").getString("l_uuid"), byName.get("schacht").getJSONArray("l_dependendlayers").getString(0));
        // The new group is read from index 1 of layer_groups, after the entry that is already
        // first.
        assertEquals("Netz", ws.getJSONArray("layer_groups").getJSONObject(1).getString("l_legend_name"));
        assertEquals(1, ws.getJSONArray("relations").length());
    }

    @Test
    public void baseLayersDeletedOneAfterTheOtherLeaveTheRightRows() throws Exception {
        File file = new File(JApplication.instance.getExternalMapDirectory(), "dorf.map");
        // All four base layers below point to this one map file and differ only in their uuid and
        // legend name.
        Files.write(file.toPath(), TinyMapFile.village());
        List<JSONObject> maps = new ArrayList<>();
        for (String name : new String[]{"Anger", "Bach", "Dorf", "Eck"}) {
            maps.add(new JSONObject().put("l_uuid", "MF_" + name).put("l_legend_name", name).put("l_name", "dorf.map")
                    .put("l_url", file.getAbsolutePath()).put("l_baselayer", true).put("l_geom_column", "").put("l_geom_type", "")
                    .put("l_ds_type", "MF").put("style", "default"));
        }
        LayerSettingsJobsTest.workspaceWith(MAX_PROJECT, maps.toArray(new JSONObject[0]));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        drawer(map, R.string.m_project, R.string.m_base_layers);
        BaselayerListFragment list = fragment(map.requireActivity(), BaselayerListFragment.class);
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 20000);
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);

        // The rows start as Anger, Bach, Dorf, Eck. Removing Bach (row 1), then Dorf (row 1 once
        // Bach is gone), leaves Anger and Eck, so Eck must now be the row at position 1.
        row(rows, "Bach").findViewById(R.id.rl_remove).performClick();
        row(rows, "Dorf").findViewById(R.id.rl_remove).performClick();
        assertEquals(2, rows.getAdapter().getItemCount());
        assertSame(row(rows, 1), row(rows, "Eck"));
    }

    @Test
    public void layerListLoadsWithTheWaterModulesLayers() throws Exception {
        // the water modules' meter layers are DB layers without a file of their own
        LayerListFragment list = openLayerList(WaterHost.annaWithSync());
        // The meter layer's row being found shows the list loaded with that layer.
        row(list.getView().findViewById(R.id.recyclerView), "Zählertausch");
    }

    @Test
    public void layerTreeShowsHidesFiltersAndCountsALayer() throws Exception {
        defaultWorkspace(MAX_PROJECT, netzLayers());
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        map.getView().findViewById(R.id.bt_layers).performClick();
        LayerTreeDialog tree = dialog(map, LayerTreeDialog.class);
        // The map layer itself is kept so that the tree's effects on visibility and opacity can be
        // checked directly.
        JMapLayer schacht = map.getMapModel().getMapLayer("schacht");

        // visibility, group expand, opacity
        CheckBox visible = treeRow(tree, "schacht").findViewById(R.id.cb_layer_name);
        visible.setChecked(false);
        // Checking or unchecking the row's box changes the map layer's visibility at once, with no
        // confirmation step.
        assertFalse(schacht.getMapLayer().isVisible());
        visible.setChecked(true);
        assertTrue(schacht.getMapLayer().isVisible());
        treeRow(tree, map.getString(R.string.g_n_multimedia)).findViewById(R.id.iv_expand).performClick();
        // Expanding a group makes its container of layer rows visible.
        assertTrue(treeRow(tree, map.getString(R.string.g_n_multimedia)).findViewById(R.id.ll_layers).getVisibility() == View.VISIBLE);
        rowMenu(treeRow(tree, "schacht"), R.id.action_opacity);
        AlertDialog opacity = latestAlert();
        ((RangeBar) opacity.findViewById(R.id.rb_opacity)).setSeekPinByValue(40);
        opacity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0.4f, schacht.getMapLayer().getOpacity(), 0.001f);

        // a filter written in the SQL editor, tested, then the feature count of the filtered layer
        rowMenu(treeRow(tree, "schacht"), R.id.action_filter);
        AlertDialog filter = latestAlert();
        // Choosing new in the filter spinner opens the SQL editor dialog.
        action(filter.findViewById(R.id.sp_layer_filter), R.id.action_new);
        SqlFilterDialog sql = dialog(map, SqlFilterDialog.class);
        ((JEditText) sql.getView().findViewById(R.id.et_name)).setText("tief");
        ((JEditText) sql.getView().findViewById(R.id.et_query)).setText("tiefe > 3");
        action(sql.getView(), R.id.action_test_query);
        // The test query runs in the background, so the toast is checked only after loading ends.
        AppHost.waitFor(() -> !loading(sql.getView()), 20000);
        assertEquals(map.getString(R.string.t_query_success), toast());
        back(sql);
        AppHost.waitFor(() -> !sql.isAdded(), 20000);
        // Confirming the alert applies the saved filter to schacht before the count is taken.
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        rowMenu(treeRow(tree, "schacht"), R.id.action_count);
        AlertDialog count = latestAlert();
        // The count shows all three features of the layer and the two that match tiefe > 3.
        assertEquals("3", ((JTextView) count.findViewById(R.id.tv_total)).getText());
        assertEquals("2", ((JTextView) count.findViewById(R.id.tv_match)).getText());
        count.dismiss();

        // the entries that open the search, the table and a new feature
        rowMenu(treeRow(tree, "schacht"), R.id.action_search);
        dialog(map, ElementSearchDialog.class).dismiss();
        rowMenu(treeRow(tree, "schacht"), R.id.action_attribute_table);
        dialog(map, ElementTableDialog.class).dismiss();
        // The layer tree is opened again with its button before the new-feature entry is used.
        map.getView().findViewById(R.id.bt_layers).performClick();
        rowMenu(treeRow(dialog(map, LayerTreeDialog.class), "schacht"), R.id.action_new_feature);
        // Choosing the new-feature entry puts the map model into edit mode.
        assertTrue(map.getMapModel().isEditMode());
    }

    @Test
    public void refreshedWmsLayerGetsItsFieldsStylesAndDimensions() throws Exception {
        MapServer mapserver = MapServer.start();
        defaultWorkspace(MAX_PROJECT, List.of(MapSteps.wmsLayer("pegel", "Pegel", "pegel", mapserver.url())));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        rowMenu(row(list.getView().findViewById(R.id.recyclerView), "Pegel"), R.id.action_refresh);
        // Refresh asks MapServer several times, so it gets a longer wait than the other steps.
        AppHost.waitFor(() -> !loading(list.getView()), 30000);
        assertEquals(map.getString(R.string.t_refresh_success), toast());
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);

        // DescribeLayer named the WFS feature type, whose DescribeFeatureType gave the fields
        JSONObject pegel = savedLayer("pegel");
        JSONArray fields = pegel.getJSONArray("fields");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) names.add(fields.getJSONObject(i).getString("vf_c_name"));
        // The field names come in the order of the feature type's description.
        assertEquals(List.of("id", "name", "zeit", "hoehe"), names);
        assertEquals("Point", pegel.getString("l_geom_type"));
        // and the WMS capabilities its styles and its time and elevation, each at the server's default
        assertEquals(2, pegel.getJSONArray("styles").length());
        assertEquals("2024-05-01,2024-06-01,2024-07-01", pegel.getString("l_TimeList"));
        assertEquals("2024-05-01", pegel.getString("l_Time"));
        assertEquals("100,200", pegel.getString("l_ElevationList"));
        assertEquals("100", pegel.getString("l_Elevation"));
    }

    @Test
    public void wmsStyleChosenInTheLayerTreeGoesWithTheNextGetMap() throws Exception {
        defaultWorkspace(MAX_PROJECT, List.of(wmsLayer(MapServer.start().url(), "pegel")));
        // The finally block resets the JVM-wide default ResponseCache, so whatever the counter set
        // up there does not reach later tests.
        MapSteps.GetMapCounter getMaps = MapSteps.GetMapCounter.install();
        try {
            MapFragment map = MapSteps.openMap(AppHost.MAX, AppHost.MAX_PW);
            // The view is centred on 14.5 E, 47.0 N at zoom 14, so the map asks the server for the
            // layer's tiles.
            MapSteps.mapView(map).setFocusPos(new EPSG3857().fromWgs84(new MapPos(14.5, 47.0)), 0);
            MapSteps.mapView(map).setZoom(14, 0);
            // The first GetMaps carry the layer's starting style rot, before any other style is
            // chosen.
            AppHost.waitFor(() -> getMaps.urls.stream().anyMatch(u -> u.contains("STYLES=rot")), 20000);

            map.getView().findViewById(R.id.bt_layers).performClick();
            rowMenu(treeRow(dialog(map, LayerTreeDialog.class), "Pegel"), R.id.action_style);
            AlertDialog style = latestAlert();
            pick(style.findViewById(R.id.sp_style), "blau");
            style.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // tiles asked for before the choice may still be on their way: the map then asks in the chosen style
            AppHost.waitFor(() -> getMaps.urls.stream().anyMatch(u -> u.contains("STYLES=blau")), 20000);
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void timeAndElevationAnimationStepThroughTheChosenValues() throws Exception {
        defaultWorkspace(MAX_PROJECT, List.of(wmsLayer(MapServer.start().url(), "pegel").put("l_uuid", "pegel")));
        MapSteps.GetMapCounter getMaps = MapSteps.GetMapCounter.install();
        try {
            MapFragment map = MapSteps.openMap(AppHost.MAX, AppHost.MAX_PW);
            MapSteps.mapView(map).setFocusPos(new EPSG3857().fromWgs84(new MapPos(14.5, 47.0)), 0);
            MapSteps.mapView(map).setZoom(14, 0);
            // At least one GetMap must be made before the time toolbar is used, which shows the
            // layer is being drawn.
            AppHost.waitFor(() -> getMaps.count.get() > 0, 20000);
            JMapLayer pegel = map.getMapModel().getMapLayer("pegel");
            Toolbar toolbar = map.getView().findViewById(R.id.toolbar_time);
            Menu menu = ((ActionMenuView) toolbar.findViewById(R.id.actionMenu_time)).getMenu();

            // time: in the settings the two later dates at a second each; play shows one after the other, then the first again
            map.getView().findViewById(R.id.bt_layers).performClick();
            rowMenu(treeRow(dialog(map, LayerTreeDialog.class), "Pegel"), R.id.action_time);
            menu.performIdentifierAction(R.id.action_settings, 0);
            AlertDialog settings = latestAlert();
            ((JEditText) settings.findViewById(R.id.et_duration)).setText("1000");
            // Ticking off 2024-05-01 leaves the two later dates in the animation.
            WaterHost.tick(settings.findViewById(R.id.sp_values), "2024-05-01");
            settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            menu.performIdentifierAction(R.id.action_play, 0);
            for (String time : new String[]{"2024-06-01", "2024-07-01"}) {
                // For each step, the test waits for a GetMap with that time and the unchanged
                // elevation 100, lets the map settle and then runs the main looper through one
                // 1000 ms step.
                AppHost.waitFor(() -> getMaps.urls.stream().anyMatch(u -> u.contains("ELEVATION=100&TIME=" + time)), 20000);
                MapSteps.settle();
                ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            }
            AppHost.waitFor(() -> menu.findItem(R.id.action_play).isVisible(), 20000);
            // Once the last value is shown, play becomes visible again and the layer returns to
            // the first date.
            assertEquals("2024-05-01", pegel.getTime());

            // elevation: the server's two heights at the default four seconds each
            MapSteps.navigationButton(toolbar).performClick();
            map.getView().findViewById(R.id.bt_layers).performClick();
            rowMenu(treeRow(dialog(map, LayerTreeDialog.class), "Pegel"), R.id.action_elevation);
            menu.performIdentifierAction(R.id.action_play, 0);
            // One default step of 4000 ms moves the elevation from 100 to 200, while the time
            // stays at 2024-05-01.
            ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
            AppHost.waitFor(() -> getMaps.urls.stream().anyMatch(u -> u.contains("ELEVATION=200&TIME=2024-05-01")), 20000);
            MapSteps.settle();
            // A second 4000 ms step ends the run, after which the elevation is back at 100.
            ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
            AppHost.waitFor(() -> menu.findItem(R.id.action_play).isVisible(), 20000);
            assertEquals("100", pegel.getElevation());
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    /** The row of the layer tree (a layer or group) with the legend name. */
    static View treeRow(LayerTreeDialog tree, String legendName) {
        ListView list = tree.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no view to reuse, so rows the ListView has
            // not laid out are found as well.
            View row = list.getAdapter().getView(i, null, list);
            for (CheckBox cb : views(row, CheckBox.class)) {
                if (legendName.contentEquals(cb.getText())) {
                    // A group's checkbox returns its whole row. A layer's checkbox sits inside a
                    // group row, so the search climbs to the layer's own row, the first ancestor
                    // that holds a menu icon.
                    return cb.getId() == R.id.cb_group_name ? row : (View) findRowOf(cb);
                }
            }
        }
        // A name that matches no checkbox in any row fails the test here.
        throw new AssertionError("no layer tree row " + legendName);
    }

    private static View findRowOf(View v) {
        while (v.findViewById(R.id.iv_menu) == null) v = (View) v.getParent();
        return v;
    }
}
