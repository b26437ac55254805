/*
 * Drives the app's add-layer dialogs against a live QGIS Server and a MapCache server, and checks
 * both the layer record the app saves and what the new map layer then fetches. setUp resets the
 * process, prepares the app host, starts or reuses the QGIS server and points the backend
 * project's data source at its WMS. Each capabilities test logs in, picks a layer from the listed
 * capabilities, backs out of both dialogs, reads the stored layer and loads one tile through the
 * layer's data source. The filter test instead writes a filtered layer into the default workspace
 * and inspects single pixels of a tile with drawnAt.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapTile;
import com.carto.datasources.PersistentCacheTileDataSource;
import com.carto.layers.TileLayer;
import com.carto.ui.MapView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.util.MercatorProjection;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.datasources.JWmsTileDatasource;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmtsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.OgcLayerSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

/** Layers from an OGC server's capabilities, against QGIS Server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OgcLayerJobsTest {

    /**
     * Set in setUp; QgisServer.start() hands back the running server while its process is alive,
     * so the tests of this class share one QGIS process and its data.
     */
    private QgisServer qgis;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
        qgis = QgisServer.start();
        // the project's data source on the backend: the QGIS server's WMS
        projectDatasources(MAX_PROJECT, qgis.url(), "WMS");
    }

    @After
    public void tearDown() throws Exception {
        // Only the backend is stopped; the QGIS server stays up for the next test and is ended by
        // its shutdown hook at JVM exit.
        BackendServer.stop();
    }

    @Test
    public void wmsLayerFromTheCapabilitiesShowsOnTheMap() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        list.getView().findViewById(R.id.cv_wms).performClick();
        AddWmsDialog add = dialog(list, AddWmsDialog.class);
        add.getView().findViewById(R.id.bt_connect).performClick();
        // The capabilities list is read only after the dialog's loading state ends, with up to 30
        // s allowed for the server.
        AppHost.waitFor(() -> !loading(add.getView()), 30000);
        RecyclerView layers = add.getView().findViewById(R.id.recyclerView);
        // The first row's title is kept so the wait after resorting can prove the order changed.
        String first = title(row(layers, 0));

        // the other sort order puts the other layer first
        action(add.getView(), R.id.action_sort);
        OgcLayerSortBottomDialog sort = (OgcLayerSortBottomDialog) list.getChildFragmentManager().findFragmentByTag(OgcLayerSortBottomDialog.class.getName());
        sort.getView().findViewById(R.id.ts_order).findViewById(R.id.btFirst).performClick();
        // Both conditions are needed: loading may already be over before the resort begins, so
        // only a different first title shows the list was reordered.
        AppHost.waitFor(() -> !loading(add.getView()) && !title(row(layers, 0)).equals(first), 20000);
        sort.dismiss();

        check(row(layers, "parcels"));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 30000);
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        // Read only after the add dialog and the layer list are both gone; a WMS layer must keep
        // its layer name and the server's base URL unchanged.
        JSONObject saved = savedLayerOfType("WMS");
        assertEquals("parcels", saved.getString("l_name"));
        assertEquals(qgis.url(), saved.getString("l_url"));

        // on the map, its tiles come from the server as PNG images
        MapView mapView = fragment(map.requireActivity(), MapFragment.class).getView().findViewById(R.id.myMapView);
        MapTile tile = new MapTile(MercatorProjection.longitudeToTileX(14.50, (byte) 14), MercatorProjection.latitudeToTileY(47.0, (byte) 14), 14, 0);
        byte[] png = ((TileLayer) layerOf(mapView, JWmsTileDatasource.class)).getDataSource().loadTile(tile).getData().getData();
        // BitmapFactory returns null for bytes it cannot decode, so an answer that is not an image
        // fails here too.
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);
    }

    @Test
    public void wmtsLayerFromTheCapabilitiesShowsOnTheMap() throws Exception {
        // The backend project's data source is switched to the MapCache capabilities URL before
        // login.
        MapCacheServer mapcache = MapCacheServer.start();
        projectDatasources(MAX_PROJECT, mapcache.capabilitiesUrl(), "WMTS");
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        list.getView().findViewById(R.id.cv_wmts).performClick();
        AddWmtsDialog add = dialog(list, AddWmtsDialog.class);
        add.getView().findViewById(R.id.bt_connect).performClick();
        AppHost.waitFor(() -> !loading(add.getView()), 30000);
        // The row is matched by the title it shows, while the saved l_name below must be the
        // layer's identifier.
        check(row(add.getView().findViewById(R.id.recyclerView), "Parzellen"));
        back(add);
        AppHost.waitFor(() -> !add.isAdded(), 30000);
        back(map.requireActivity());
        AppHost.waitFor(() -> !list.isAdded(), 20000);
        JSONObject saved = savedLayerOfType("WMTS");
        assertEquals("parcels", saved.getString("l_name"));
        // the layer's RESTful ResourceURL template, in the map's {zoom}/{y}/{x} form
        String template = mapcache.capabilitiesUrl().replace("WMTSCapabilities.xml", "parcels/default/GoogleMapsCompatible/{zoom}/{y}/{x}.png");
        // A capabilities URL ending in WMTSCapabilities.xml must be saved as the same URL ending
        // in parcels/default/GoogleMapsCompatible/{zoom}/{y}/{x}.png, compared as plain strings.
        assertEquals(template, saved.getString("l_url"));

        // on the map, its tiles come from MapCache, which renders them from the QGIS Server's WMS
        MapView mapView = fragment(map.requireActivity(), MapFragment.class).getView().findViewById(R.id.myMapView);
        MapTile tile = new MapTile(MercatorProjection.longitudeToTileX(14.50, (byte) 14), MercatorProjection.latitudeToTileY(47.0, (byte) 14), 14, 0);
        // The WMTS layer is found by its PersistentCacheTileDataSource; cachedTiles() is checked
        // only after this load.
        byte[] png = ((TileLayer) layerOf(mapView, PersistentCacheTileDataSource.class)).getDataSource().loadTile(tile).getData().getData();
        assertTrue(BitmapFactory.decodeByteArray(png, 0, png.length).getWidth() > 0);
        assertTrue(mapcache.cachedTiles() > 0);
    }

    @Test
    public void wmsLayerWithAFilterDrawsOnlyTheMatchingFeatures() throws Exception {
        // The filter is an active query stored in the layer's l_layerfilter, and the workspace is
        // written on the backend before login so the map opens with the layer.
        JSONObject poi = wmsLayer(qgis.url(), "poi").put("l_layerfilter", new JSONObject().put("active", true).put("query", "\"name\" = 'Brunnen'"));
        defaultWorkspace(MAX_PROJECT, List.of(poi));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = map.getView().findViewById(R.id.myMapView);

        // a tile holding the church and the fountain: the server draws the fountain only
        byte zoom = 11;
        // Zoom 11 instead of 14 so one tile covers both places; ImageIO is used to read single
        // pixels' alpha.
        MapTile tile = new MapTile(MercatorProjection.longitudeToTileX(14.50, zoom), MercatorProjection.latitudeToTileY(47.0, zoom), zoom, 0);
        byte[] png = ((TileLayer) layerOf(mapView, JWmsTileDatasource.class)).getDataSource().loadTile(tile).getData().getData();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // A blank tile fails the first check, a tile drawn without the filter fails the second.
        assertTrue(drawnAt(image, tile, 14.52, 47.01));
        assertFalse(drawnAt(image, tile, 14.50, 47.00));
    }

    /** Whether the tile's image has a drawn (not transparent) pixel within 2 pixels of the place. */
    private static boolean drawnAt(BufferedImage image, MapTile tile, double lon, double lat) {
        // getMapSize gives the world's width in pixels at this zoom for tiles as wide as the
        // image; subtracting the tile's pixel offset leaves the place's position inside the image.
        // For a 256 px image at zoom 11: size 524288, 14.50E lies at about x 283261, tile column
        // 1106 starts at 283136, so x is 125.
        long size = MercatorProjection.getMapSize((byte) tile.getZoom(), image.getWidth());
        int x = (int) MercatorProjection.longitudeToPixelX(lon, size) - tile.getX() * image.getWidth();
        int y = (int) MercatorProjection.latitudeToPixelY(lat, size) - tile.getY() * image.getHeight();
        // A 5 by 5 pixel box lets a symbol slightly off the exact spot count; the place must lie
        // at least 2 pixels inside the image, or getRGB is asked for a pixel outside it and
        // throws.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                // The top byte of getRGB is alpha; any non-zero value counts as drawn.
                if (image.getRGB(x + dx, y + dy) >>> 24 > 0) return true;
            }
        }
        return false;
    }

    /**
     * Title of a capabilities row, used to compare the first row before and after resorting.
     */
    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.tv_title)).getText().toString();
    }
}
