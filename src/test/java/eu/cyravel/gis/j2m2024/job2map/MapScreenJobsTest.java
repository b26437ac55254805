/*
 * Logs into the real app under Robolectric and drives the map screen's tools through views, drawer
 * menu items and dialogs. It checks the results in the map view, the map model, the settings, the
 * workspace and the files written. Some tests point a project base layer or a WMS layer at a real
 * QGIS Server. Several drawer items are chosen by their numeric id; the steps after each call show
 * which screen it opens. Each test starts from a fresh process and stops the backend afterwards.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.MapSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.layers.RasterTileLayer;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapView;
import com.carto.vectorelements.Line;

import java.io.File;
import java.net.ResponseCache;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

/** Jobs of the map screen and its tools from the program's start: layers and view, drawer, location, base layers, reload, bookmarks, screenshot, measure. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {

    @Before
    public void setUp() throws Exception {
        // Resets before preparing, so each test starts with nothing left from the previous one.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void mapOpensWithTheProjectLayersAndKeepsTheView() throws Exception {
        QgisServer qgis = QgisServer.start();
        addProjectBaseLayer("demo_pro_karten", "ortho", "parcels", qgis.url());
        ActivityController<MainActivity> main = loginToMain(AppHost.MAX, AppHost.MAX_PW);
        MapFragment map = mapOf(main.get());
        MapView mapView = mapView(map);
        // The project base layer "ortho" becomes the active base map at login.
        assertEquals("ortho", map.getMapModel().getLastBaseMapLayer().getUuid());
        // Index 0 is the bottom layer, where the base map is drawn as raster tiles.
        assertTrue(mapView.getLayers().get(0) instanceof RasterTileLayer);
        for (JMapLayer layer : map.getMapModel().getMapLayerList()) {
            assertTrue(layer.getLayerName(), mapView.getLayers().getAll().contains(layer.getMapLayer()));
        }

        // The view is set with no animation and then saved when the activity is stopped and
        // destroyed.
        MapPos view = new EPSG3857().fromWgs84(new MapPos(14.5, 47.0));
        mapView.setFocusPos(view, 0);
        mapView.setZoom(14.5f, 0);
        main.pause().stop().destroy();

        FreshProcess.reset();
        // After a process reset, the relaunched main activity must reopen the same view. The focus
        // is checked within 1 metre (EPSG:3857 units) and the zoom within 0.01.
        MapView restored = mapView(mapOf(AppHost.next(AppHost.launch(), MainActivity.class)));
        assertEquals(view.getX(), restored.getFocusPos().getX(), 1);
        assertEquals(view.getY(), restored.getFocusPos().getY(), 1);
        assertEquals(14.5, restored.getZoom(), 0.01);
    }

    @Test
    public void drawerEntryOpensItsScreen() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        FragmentManager fm = map.requireActivity().getSupportFragmentManager();
        menu(map, 1);
        AppHost.waitFor(() -> fm.findFragmentById(R.id.container) instanceof LayerListFragment, 5000);
        // The opened screen must also be the top back-stack entry, named after its class, so Back
        // returns to the map.
        assertEquals(LayerListFragment.class.getName(), fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    @Test
    public void myLocationIsShownAndFollowed() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager supplies an enabled GPS provider and a last known fix, so no
        // real location source is needed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.0);
        here.setLongitude(14.5);
        here.setAccuracy(8);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        TextView accuracy = map.getView().findViewById(R.id.tv_location);
        AppHost.waitFor(() -> accuracy.getText().length() > 0, 10000);
        // An accuracy of 8 m is shown with two decimals as "+/- 8.00 m".
        assertEquals("+/- 8.00 m", accuracy.getText().toString().trim());
        assertTrue(AppHost.isShown(map.getView().findViewById(R.id.ll_location)));
        assertTrue(map.getMapModel().getLocationLayer().getMapLayer().isVisible());

        // This button centres the map on the fix. Converting the focus back to WGS84 must give the
        // same longitude and latitude within 1e-6 degrees.
        map.getView().findViewById(R.id.iv_location).performClick();
        MapPos focus = new EPSG3857().toWgs84(mapView(map).getFocusPos());
        assertEquals(14.5, focus.getX(), 1e-6);
        assertEquals(47.0, focus.getY(), 1e-6);
    }

    @Test
    public void baseLayerIsSwitchedAndItsOpacitySet() throws Exception {
        QgisServer qgis = QgisServer.start();
        addProjectBaseLayer("demo_pro_karten", "ortho", "parcels", qgis.url());
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);

        map.getView().findViewById(R.id.bt_baslayers).performClick();
        // Choosing the blank layer puts a vector layer at the bottom and stores "emptybaselayer"
        // as the last base layer.
        clickPopupItem("Blank layer");
        assertTrue(mapView.getLayers().get(0) instanceof VectorLayer);
        assertEquals("emptybaselayer", JMapSettings.getInstance().getLastBaseLayer());

        map.getView().findViewById(R.id.bt_baslayers).performClick();
        // The project base layer is listed under its WMS layer name "parcels". Its uuid "ortho" is
        // what gets stored.
        clickPopupItem("parcels");
        assertTrue(mapView.getLayers().get(0) instanceof RasterTileLayer);
        assertEquals("ortho", JMapSettings.getInstance().getLastBaseLayer());

        // the active base layer opens its opacity dialog
        map.getView().findViewById(R.id.bt_baslayers).performClick();
        // Choosing the base layer that is already active opens its opacity dialog instead of
        // switching.
        clickPopupItem("parcels");
        RangeBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.rb_opacity);
        AppHost.waitFor(() -> bar.getWidth() > 0, 5000);
        // Drags the thumb from the right end to 40 % of the bar's width. The resulting opacity
        // must lie between 0.2 and 0.6, and the map layer must use the model's value.
        slide(bar, bar.getWidth() - 1, bar.getWidth() * 0.4f);
        float opacity = map.getMapModel().getLastBaseMapLayer().getOpacity();
        assertTrue(String.valueOf(opacity), opacity > 0.2 && opacity < 0.6);
        assertEquals(opacity, mapView.getLayers().get(0).getOpacity(), 0.001);
    }

    @Test
    public void reloadFetchesTheWmsTilesAgain() throws Exception {
        QgisServer qgis = QgisServer.start();
        serverWorkspace("demo_pro_karten", wmsLayer("wms_poi", "POI", "poi", qgis.url()));
        // GetMapCounter is installed as the default ResponseCache; it is cleared in finally so it
        // cannot leak into later tests.
        GetMapCounter getMaps = GetMapCounter.install();
        try {
            MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
            MapView mapView = mapView(map);
            mapView.setFocusPos(new EPSG3857().fromWgs84(new MapPos(14.5, 47.0)), 0);
            mapView.setZoom(14, 0);
            AppHost.waitFor(() -> getMaps.count.get() > 0, 20000);
            settle();
            // Once the first tiles have come in and the map has settled, the count is zeroed. A
            // second settle must then bring no request, so any later GetMap comes from the reload.
            getMaps.count.set(0);
            settle();
            assertEquals(0, getMaps.count.get());
            // Item 131 reloads the map, so the WMS tiles must be fetched again.
            menu(map, 131);
            AppHost.waitFor(() -> getMaps.count.get() > 0, 20000);
        } finally {
            ResponseCache.setDefault(null);
        }
    }

    @Test
    public void bookmarkIsAddedOpenedAndDeleted() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);
        // EPSG:3857 metres near longitude 14.85, latitude 46.8, at zoom 16.
        mapView.setFocusPos(new MapPos(1652980, 5912900), 0);
        mapView.setZoom(16, 0);

        // Item 124 opens the bookmark dialog.
        menu(map, 124);
        Dialog dialog = ShadowDialog.getLatestDialog();
        JEditText name = dialog.findViewById(R.id.et_bookmark);
        name.setText("Rathaus");
        // Adding through the edit field's right-hand menu saves the bookmark and closes the
        // dialog. The stored x and zoom match the view.
        name.getRightMenu().performIdentifierAction(R.id.action_add, 0);
        AppHost.waitFor(() -> !dialog.isShowing(), 5000);
        JSONObject bookmark = JWorkspace.getInstance().getBookmarkArray().getJSONObject(0);
        assertEquals("Rathaus", bookmark.getString("name"));
        assertEquals(1652980, bookmark.getDouble("x"), 1);
        assertEquals(16, bookmark.getDouble("zoom"), 0.01);

        // The view is moved far away first, so that opening the bookmark must bring back its
        // position and zoom.
        mapView.setFocusPos(new MapPos(0, 0), 0);
        mapView.setZoom(5, 0);
        menu(map, 124);
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        row(list, 0).findViewById(R.id.cv_item).performClick();
        assertEquals(1652980, mapView.getFocusPos().getX(), 1);
        assertEquals(5912900, mapView.getFocusPos().getY(), 1);
        assertEquals(16, mapView.getZoom(), 0.01);

        // The same row's remove control deletes the bookmark from the workspace.
        row(list, 0).findViewById(R.id.rl_remove).performClick();
        assertEquals(0, JWorkspace.getInstance().getBookmarkArray().length());
    }

    @Test
    public void screenshotIsSavedAndOfferedForSharing() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        File dir = JApplication.instance.getExternalScreenshotDirectory();
        menu(map, 126);
        // Item 126 takes the screenshot. Exactly one file must appear in the screenshot directory,
        // as a JPEG that decodes.
        AppHost.waitFor(() -> dir.list() != null && dir.list().length == 1, 10000);
        String shot = dir.list()[0];
        assertTrue(shot, shot.endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(new File(dir, shot).getPath()));

        View[] bar = new View[1];
        AppHost.waitFor(() -> (bar[0] = findSnackbar(map.requireActivity().getWindow().getDecorView())) != null, 5000);
        TextView text = bar[0].findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(map.getString(R.string.screenshot_taken), text.getText().toString());
        // The snackbar's action opens a chooser around an ACTION_SEND. Its stream must name the
        // file just written.
        bar[0].findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent share = shadowOf(map.requireActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/screenshots/" + shot));
    }

    @Test
    public void measureShowsTheLengthOfTheLine() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);
        mapView.setFocusPos(new EPSG3857().fromWgs84(new MapPos(14.5, 47.0)), 0);
        mapView.setZoom(15, 0);
        // Item 129 starts measuring: the measure toolbar shows and the measure layer's selected
        // element is a two-point line.
        menu(map, 129);
        Toolbar toolbar = map.getView().findViewById(R.id.toolbar_measure);
        assertTrue(AppHost.isShown(toolbar));
        // the user drags one end of the measure line to a point of the map
        Line line = (Line) map.getMapModel().getMeasureLayer().getSelectedVectorElement();
        MapPos start = line.getGeometry().getPoses().get(0);
        MapPos end = line.getGeometry().getPoses().get(1);
        // The line's points are in WGS84 degrees, so target lies 0.01 degree of longitude east of
        // the line's end.
        MapPos target = new MapPos(end.getX() + 0.01, end.getY());
        // Dragging the start onto target leaves a line from target to end. Its length, shown in
        // the toolbar title, must match that distance within 0.5 m.
        drag(mapView, new EPSG3857().fromWgs84(start), new EPSG3857().fromWgs84(target));
        assertEquals(distance(end, target), metres(toolbar.getTitle()), 0.5);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void drawerMenuFollowsTheUserAndTheMode() throws Exception {
        // This test logs in as a different user from the other tests, so the menu checked is the
        // one built for that user.
        MapFragment map = openMap(AppHost.ANNA, AppHost.ANNA_PW);
        assertTrue(menuIds(map).containsAll(Arrays.asList(124, 125, 126, 129, 131, 200, 201)));

        // In measure mode item 129 is gone and so is item 8, while 124, 125, 126 and 131 stay.
        menu(map, 129);
        List<Integer> editMenu = menuIds(map);
        assertTrue(editMenu.containsAll(Arrays.asList(124, 125, 126, 131)));
        assertFalse(editMenu.contains(129));
        assertFalse(editMenu.contains(8));

        Toolbar toolbar = map.getView().findViewById(R.id.toolbar_measure);
        // Leaving measure mode through the toolbar's navigation button hides the toolbar and
        // brings 8 and 129 back.
        navigationButton(toolbar).performClick();
        assertFalse(AppHost.isShown(toolbar));
        assertTrue(menuIds(map).containsAll(Arrays.asList(8, 129, 200)));
    }

    @Test
    public void bookmarkNeedsAName() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        menu(map, 124);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((JEditText) dialog.findViewById(R.id.et_bookmark)).getRightMenu().performIdentifierAction(R.id.action_add, 0);
        AppHost.waitFor(() -> true, 0);
        // An empty name must keep the dialog open, store no bookmark and show the "enter name"
        // toast.
        assertTrue(dialog.isShowing());
        assertEquals(0, JWorkspace.getInstance().getBookmarkArray().length());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(map.getString(R.string.t_enter_name), toast.getText().toString());
    }

    @Test
    public void measureBackRestoresTheLineBeforeTheLastMove() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);
        mapView.setFocusPos(new EPSG3857().fromWgs84(new MapPos(14.5, 47.0)), 0);
        mapView.setZoom(15, 0);
        menu(map, 129);
        Toolbar toolbar = map.getView().findViewById(R.id.toolbar_measure);
        Line line = (Line) map.getMapModel().getMeasureLayer().getSelectedVectorElement();
        MapPos start = line.getGeometry().getPoses().get(0);
        MapPos end = line.getGeometry().getPoses().get(1);
        // Before any move, the title shows the length of the line as drawn.
        double before = metres(toolbar.getTitle());
        assertEquals(distance(start, end), before, 0.5);
        drag(mapView, new EPSG3857().fromWgs84(start), new EPSG3857().fromWgs84(new MapPos(end.getX() + 0.01, end.getY())));

        ((ActionMenuView) map.getView().findViewById(R.id.actionMenu_measure)).getMenu().performIdentifierAction(R.id.action_back, 0);
        // Back undoes only the last move, so the title shows the earlier length again within 0.01
        // m.
        assertEquals(before, metres(toolbar.getTitle()), 0.01);
    }
}
