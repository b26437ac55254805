/*
 * Tests offline mapsforge base maps end to end under Robolectric with native graphics. Each test
 * runs on a reset process after AppHost.prepare, and BackendServer is stopped afterwards. One test
 * writes a small map file into the app's external map directory and adds it through the base layer
 * list with the simple.xml theme. It then checks the saved workspace and renders a tile through
 * the layer's data source, counting road-coloured pixels. The other two start from the backend's
 * map list. A listed file is downloaded by running the queued MAPDOWNLOAD work and becomes a base
 * layer. A listed map with no file behind it yields an error toast and no queued work.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.carto.core.MapTile;
import com.carto.datasources.components.TileData;
import com.carto.layers.TileLayer;
import com.carto.ui.MapView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JMapforgeDatasource;
import eu.cyravel.gis.j2m2024.job2map.data.DownloadMapWorker;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DownloadMfModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.DownloadMfDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddMfDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditMfLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;

/** Offline mapsforge base maps: a map on the device or from the backend's list, drawn by mapsforge's renderer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapsforgeJobsTest {

    /** The road colour of the plain render theme assets/styles/simple.xml. */
    private static final int ROAD = 0xffe8a030;

    @Before
    public void setUp() throws Exception {
        // The reset runs before AppHost.prepare, so each test starts from the same process state.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after each test, even a failed one, so the server does not carry over
        // into the next test.
        BackendServer.stop();
    }

    @Test
    public void localMapBecomesTheBaseMapDrawnWithThePlainTheme() throws Exception {
        // The file is written before login, so it is already in the map directory when the add
        // dialog lists it.
        Files.write(new File(JApplication.instance.getExternalMapDirectory(), "beispieltal.map").toPath(), TinyMapFile.village());
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        BaselayerListFragment list = openBaseLayerList(map);
        list.getView().findViewById(R.id.cv_mf).performClick();
        AddMfDialog add = dialog(list, AddMfDialog.class);
        check(row(add.getView().findViewById(R.id.recyclerView), 0));
        back(add);
        // The list is used only after the add dialog has been removed, waiting up to 20 s.
        AppHost.waitFor(() -> !add.isAdded(), 20000);

        // the plain style for the new base map, then back to the map (saved)
        row(list.getView().findViewById(R.id.recyclerView), 0).findViewById(R.id.cv_item).performClick();
        EditMfLayerDialog edit = dialog(list, EditMfLayerDialog.class);
        // The first JSpinner in the edit dialog is the one that picks the render theme.
        JSpinner style = views(edit.getView(), JSpinner.class).get(0);
        style.setSelectedObject(style.getAdapter().findItemByContent("simple.xml"));
        back(edit);
        back(map.requireActivity());
        AppHost.waitFor(() -> map.isResumed() && map.getView() != null, 20000);
        // The new map must be the first base layer of the saved workspace, typed "MF" and carrying
        // the chosen style.
        JSONObject saved = savedWorkspace().getJSONArray("baselayers").getJSONObject(0);
        assertEquals("MF", saved.getString("l_ds_type"));
        assertEquals("simple.xml", saved.getString("style"));

        // chosen as base map, its tiles are drawn from the .map file
        MapFragment shown = fragment(map.requireActivity(), MapFragment.class);
        shown.getView().findViewById(R.id.bt_baslayers).performClick();
        popupItem("beispieltal.map");
        MapView mapView = shown.getView().findViewById(R.id.myMapView);
        // Index 0 of the map's layers is expected to be the base layer, now backed by the
        // mapsforge data source.
        assertTrue(((TileLayer) mapView.getLayers().get(0)).getDataSource() instanceof JMapforgeDatasource);
        // A single zoom-14 tile at 47.005 N, 14.51 E is rendered. More than 100 pixels of exactly
        // the road colour show that the theme's roads were drawn.
        Bitmap tile = tile((TileLayer) mapView.getLayers().get(0), 47.005, 14.51, 14);
        assertTrue("no road drawn", count(tile, ROAD) > 100);
    }

    @Test
    public void mapFromTheBackendListIsDownloadedAndOffered() throws Exception {
        byte[] file = TinyMapFile.village();
        // Registers the map under "beispieltal" with a region, a coverage image URL on the same
        // backend, and the file's bytes.
        BackendServer.addMap("beispieltal", "Kärnten", BackendServer.url() + "/coverage/beispieltal.png", file);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        FragmentActivity activity = map.requireActivity();
        BaselayerListFragment list = openBaseLayerList(map);
        list.getView().findViewById(R.id.cv_mf).performClick();
        AddMfDialog add = dialog(list, AddMfDialog.class);
        action(add.getView(), R.id.action_download);

        // The download dialog is found on the activity by the model class's name.
        DownloadMfDialog download = (DownloadMfDialog) shownDialog(activity, DownloadMfModel.class.getName());
        row(download.getView().findViewById(R.id.recyclerView), 0).performClick();
        // Confirms the alert that follows picking the first listed map.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download is only queued as work named MAPDOWNLOAD. The test waits for that work to
        // appear and then runs it itself.
        AppHost.waitFor(() -> !AppHost.workInfos("MAPDOWNLOAD").isEmpty(), 20000);
        AppHost.runWork("MAPDOWNLOAD");

        File stored = new File(JApplication.instance.getExternalMapDirectory(), "beispieltal.map");
        // The stored file must match the served bytes exactly.
        assertArrayEquals(file, Files.readAllBytes(stored.toPath()));
        // the finished download is offered in the add dialog at once, and becomes a base layer
        check(row(add.getView().findViewById(R.id.recyclerView), 0));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 20000);
        back(activity);
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        // The saved base layer must point at the downloaded file by its absolute path.
        assertEquals(stored.getAbsolutePath(), savedWorkspace().getJSONArray("baselayers").getJSONObject(0).getString("l_url"));
    }

    @Test
    public void listedMapTheServerCannotGiveIsNotQueued() throws Exception {
        // Listed with a name, file name, region and coverage URL, but without the bytes that
        // addMap would supply.
        synchronized (BackendServer.data()) {
            BackendServer.data().getJSONArray("maps").put(new JSONObject().put("name", "fehlt").put("name_ext", "fehlt.map")
                    .put("region", "Kärnten").put("coverage", BackendServer.url() + "/coverage/fehlt.png"));
        }
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        BaselayerListFragment list = openBaseLayerList(map);
        list.getView().findViewById(R.id.cv_mf).performClick();
        AddMfDialog add = dialog(list, AddMfDialog.class);
        action(add.getView(), R.id.action_download);
        DownloadMfDialog download = (DownloadMfDialog) shownDialog(map.requireActivity(), DownloadMfModel.class.getName());
        row(download.getView().findViewById(R.id.recyclerView), 0).performClick();
        // Waits for the dialog's loading indicator to clear before the toast is read.
        AppHost.waitFor(() -> !loading(download.getView()), 20000);
        assertEquals(map.getString(R.string.t_error_downloading_file), toast());
        // With no MAPDOWNLOAD work present, the failed fetch never reached the queue.
        assertTrue(AppHost.workInfos("MAPDOWNLOAD").isEmpty());
    }

    private static BaselayerListFragment openBaseLayerList(MapFragment map) {
        // Opens the base layers entry under the project group of the drawer, then waits up to 20 s
        // for the list's adapter.
        drawer(map, R.string.m_project, R.string.m_base_layers);
        BaselayerListFragment list = fragment(map.requireActivity(), BaselayerListFragment.class);
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 20000);
        return list;
    }

    /** The tile (as the map requests it) at the position and zoom, decoded. */
    private static Bitmap tile(TileLayer layer, double lat, double lon, int zoom) {
        // Tile indices come from mapsforge's Mercator formulas. At zoom 14 the x index of 14.51 E
        // is floor((14.51 + 180) / 360 × 16384) = 8852. The last argument is frame number 0.
        MapTile t = new MapTile(MercatorProjection.longitudeToTileX(lon, (byte) zoom), MercatorProjection.latitudeToTileY(lat, (byte) zoom), zoom, 0);
        TileData data = layer.getDataSource().loadTile(t);
        byte[] png = data.getData().getData();
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private static int count(Bitmap b, int argb) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Only exact ARGB matches count, so blended edge pixels of a road are left out.
                if (b.getPixel(x, y) == argb) n++;
            }
        }
        return n;
    }
}
