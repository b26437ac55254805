package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.renderers.components.CullState;
import com.carto.ui.MapView;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JSpatialiteDatasource;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWfsVectorDatasource;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.DownloadLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddDbDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWfsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;

/** WFS layers from an OGC server and their download for offline use, against QGIS Server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class WfsLayerJobsTest {

    private QgisServer qgis;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
        qgis = QgisServer.start();
        projectDatasources(MAX_PROJECT, qgis.url(), "WFS");
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    @Test
    public void wfsLayerFromTheCapabilitiesShowsOnTheMap() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        list.getView().findViewById(R.id.cv_wfs).performClick();
        AddWfsDialog add = dialog(list, AddWfsDialog.class);
        add.getView().findViewById(R.id.bt_connect).performClick();
        AppHost.waitFor(() -> !loading(add.getView()), 30000);
        check(row(add.getView().findViewById(R.id.recyclerView), "poi"));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 30000);
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        JSONObject saved = savedLayerOfType("WFS");
        assertEquals("poi", saved.getString("l_name"));

        // on the map, its features come from the server for the view's area
        MapView mapView = fragment(map.requireActivity(), MapFragment.class).getView().findViewById(R.id.myMapView);
        VectorElementVector poi = features((VectorLayer) layerOf(mapView, JWfsVectorDatasource.class));
        assertEquals(3, poi.size());
        assertTrue(at(poi, 14.50, 47.00));
    }

    @Test
    public void downloadedWfsLayerWithAFilterIsReadFromItsSpatialiteTable() throws Exception {
        defaultWorkspace(MAX_PROJECT, List.of(addedWfsLayer(qgis.url(), "poi")));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        File db = downloadFiltered(list, "poi", "height >=", "height >= 720", "2 features");
        try (Cursor c = ExternalDbHelper.getInstance(db.getAbsolutePath()).getDb().rawQuery("SELECT count(*) FROM poi", null)) {
            assertTrue(c.moveToNext());
            assertEquals(2, c.getInt(0));
        }

        // the table, added as a layer, gives the features on the map from the device
        list.getView().findViewById(R.id.cv_spatialite).performClick();
        AddDbDialog add = dialog(list, AddDbDialog.class);
        add.getView().findViewById(R.id.bt_connect).performClick();
        AppHost.waitFor(() -> !loading(add.getView()), 20000);
        check(row(add.getView().findViewById(R.id.recyclerView), "poi"));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 20000);
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        assertEquals("offline.sqlite", savedLayerOfType("DB").getString("l_url"));
        MapView mapView = fragment(map.requireActivity(), MapFragment.class).getView().findViewById(R.id.myMapView);
        QgisServer.stop();
        VectorElementVector poi = features((VectorLayer) layerOf(mapView, JSpatialiteDatasource.class));
        assertEquals(2, poi.size());
        assertTrue(at(poi, 14.52, 47.01));
    }

    @Test
    public void downloadedPolygonWfsLayerStoresTheMatchingPolygonsWithTheirGeometry() throws Exception {
        defaultWorkspace(MAX_PROJECT, List.of(addedWfsLayer(qgis.url(), "parcels")));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        File db = downloadFiltered(openLayerList(map), "parcels", "area >=", "area >= 1680", "1 feature");
        try (Cursor c = ExternalDbHelper.getInstance(db.getAbsolutePath()).getDb().rawQuery("SELECT parcel_no, GeometryType(geometry) FROM parcels", null)) {
            assertTrue(c.moveToNext());
            assertEquals("101/1", c.getString(0));
            assertEquals("POLYGON", c.getString(1));
            assertFalse(c.moveToNext());
        }
    }

    @Test
    public void fieldOfDistinctValuesOffersTheServersValuesWhenAFeatureIsEdited() throws Exception {
        ElementEditDialog edit = editBrunnenWithDistinctHeights();
        JSpinner<?> height = views(edit.getView(), JSpinner.class).get(0);
        assertEquals("735", height.getSelectedItem().getText());
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < height.getAdapter().getItemCount(); i++) offered.add(String.valueOf(height.getAdapter().getItem(i).getText()));
        assertEquals(List.of("710", "720", "735"), offered);
    }

    @Test
    public void valueChosenFromTheDistinctValuesIsSavedByWfsT() throws Exception {
        ElementEditDialog edit = editBrunnenWithDistinctHeights();
        pick(views(edit.getView(), JSpinner.class).get(0), "735");
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        assertEquals(735, FeatureHost.wfsFeature(qgis, "poi.2").getInt("height"));
    }

    /** Logs in to a project whose poi layer shows the field height with the widget "distinct values"; the edit form of the poi "Brunnen", from its info. */
    private ElementEditDialog editBrunnenWithDistinctHeights() throws Exception {
        WpsServer.start();
        JSONObject poi = addedWfsLayer(qgis.url(), "poi").put("l_uuid", "poi");
        JSONArray fields = poi.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("vf_c_name").equals("height")) fields.getJSONObject(i).put("vf_cit", 5);
        }
        defaultWorkspace(MAX_PROJECT, List.of(poi));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        FeatureHost.menu(FeatureHost.wfsInfo(map, "Brunnen"), R.id.action_edit);
        return FeatureHost.shown(map, ElementEditDialog.class);
    }

    /**
     * Downloads the layer of the list into the new database "offline" with a layer filter from the SQL editor: the server
     * refuses the unfinished condition; the finished one, ticked, counts the features (as "2 features") and downloads them.
     */
    private static File downloadFiltered(LayerListFragment list, String layer, String unfinished, String condition, String features) throws Exception {
        rowMenu(row(list.getView().findViewById(R.id.recyclerView), layer), R.id.action_download);
        DownloadLayerDialog download = dialog(list, DownloadLayerDialog.class);

        // into a new database; back asks to confirm the number of features, OK queues the work
        action(download.getView(), R.id.action_new_db);
        AlertDialog name = latestAlert();
        ((JEditText) name.findViewById(R.id.myEditText)).setText("offline");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File db = new File(JApplication.instance.getExternalDbDirectory(), "offline.sqlite");
        AppHost.waitFor(() -> db.exists() && !loading(download.getView()), 20000);

        JSpinner layerFilter = download.getView().findViewById(R.id.sp_layer_filter);
        action(layerFilter, R.id.action_new);
        SqlFilterDialog sql = dialog(list, SqlFilterDialog.class);
        ((JEditText) sql.getView().findViewById(R.id.et_name)).setText("hoch");
        ((JEditText) sql.getView().findViewById(R.id.et_query)).setText(unfinished);
        action(sql.getView(), R.id.action_test_query);
        AppHost.waitFor(() -> !loading(sql.getView()), 20000);
        assertTrue(toast(), toast().contains("HTTP response code: 400"));
        ((JEditText) sql.getView().findViewById(R.id.et_query)).setText(condition);
        back(sql);
        AppHost.waitFor(() -> !sql.isAdded(), 20000);
        layerFilter.setChecked(true);
        back(download);
        AlertDialog confirm = latestAlert();
        assertEquals(features + " will be downloaded.", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !download.isAdded(), 20000);
        AppHost.runWork("LAYERDOWNLOAD");
        return db;
    }

    /** The WFS layer as the add-WFS dialog makes it from the server's capabilities. */
    static JSONObject addedWfsLayer(String url, String name) throws Exception {
        HashMap<String, String> ds = new HashMap<>();
        ds.put("d_uuid", "qgis-WFS");
        ds.put("d_name", "QGIS WFS");
        ds.put("d_url", url);
        ds.put("d_auth_mode", "n");
        List<JOgcLayer> layers = (List<JOgcLayer>) JWfsParser.downloadCapabilities(ds).getResultObject();
        for (JOgcLayer l : layers) l.setSelected(l.getLayerName().equals(name));
        return JWfsParser.addWfsCapabilities(layers).get(0);
    }

    /** Asks the layer's data source for the elements of a view around the data, as the map does. */
    private static VectorElementVector features(VectorLayer layer) {
        EPSG3857 p = new EPSG3857();
        MapBounds view = new MapBounds(p.fromWgs84(new MapPos(14.40, 46.95)), p.fromWgs84(new MapPos(14.60, 47.05)));
        return layer.getDataSource().loadElements(new CullState(view, p)).getElements();
    }

    /** Whether one of the elements lies (within a metre) at the place. */
    private static boolean at(VectorElementVector elements, double lon, double lat) {
        MapPos place = new EPSG3857().fromWgs84(new MapPos(lon, lat));
        for (VectorElement e : elements) {
            MapPos p = e.getGeometry().getCenterPos();
            if (Math.hypot(p.getX() - place.getX(), p.getY() - place.getY()) < 1) return true;
        }
        return false;
    }
}
