/*
 * Drives the real app under Robolectric from login to the map screen, taps on map positions and
 * checks which dialog the tap opens and what it shows. Points are uploaded and WMS layers put into
 * the server workspace before the map opens. A real QGIS Server answers the WMS and WFS requests.
 * Positions are built in WGS84 as (longitude, latitude) and turned into EPSG:3857 metres, the
 * map's own units. Each test starts from a fresh process and stops the backend afterwards.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.MapSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.projections.EPSG3857;
import com.carto.ui.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.WebViewDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;

/** Identify on the map from the program's start: a tap on an element opens its info, a tap on an empty spot the query list. */
@RunWith(RobolectricTestRunner.class)
public class MapIdentifyJobsTest {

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
    public void tapOnAPointOpensItsInfo() throws Exception {
        // MapPos takes x first, so this is longitude 14.5, latitude 47.0, turned into web-mercator
        // metres.
        MapPos pos = new EPSG3857().fromWgs84(new MapPos(14.5, 47.0));
        uploadPoint("demo_pro_karten", "Hydrant", pos);
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);
        // Centring on the point at zoom 17 with no animation (duration 0) puts it in view before
        // the tap.
        mapView.setFocusPos(pos, 0);
        mapView.setZoom(17, 0);
        tap(mapView, pos);
        // A single point under the tap opens its info dialog directly; the several-hits test below
        // gets the list instead.
        DialogFragment info = dialog(map, PointInfoDialog.class);
        AppHost.waitFor(() -> hasText(info.requireView(), "Hydrant"), 5000);
    }

    @Test
    public void tapOnAnEmptySpotOffersAddressAndNavigation() throws Exception {
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapPos pos = new EPSG3857().fromWgs84(new MapPos(14.845, 46.839));
        MapView mapView = mapViewAt(map, pos);

        tap(mapView, pos);
        RecyclerView rows = wmsLayerRows();
        // With no WMS layer in the workspace, the list holds just two rows: row 0 leads to the
        // address and row 1 to navigation.
        assertEquals(2, rows.getAdapter().getItemCount());
        row(rows, 0).performClick();
        TextView[] address = new TextView[1];
        // The array lets the lambda hand the found view out; the dialog is filled only after the
        // address lookup answers.
        AppHost.waitFor(() -> (address[0] = ShadowDialog.getLatestDialog().findViewById(R.id.tv_address)) != null, 10000);
        assertEquals("Hauptplatz, Beispieltal, K\u00e4rnten, \u00d6sterreich", address[0].getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // The list is opened anew by a second tap before the next row is chosen.
        tap(mapView, pos);
        row(wmsLayerRows(), 1).performClick();
        // The started intent wraps the real one in EXTRA_INTENT, as a chooser does. The inner
        // intent's data must begin with the latitude: tapped at (14.845, 46.839), it reads
        // ll=46.839.
        Intent nav = shadowOf(map.requireActivity()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertTrue(nav.getDataString(), nav.getDataString().startsWith("google.navigation:ll=46.839"));
    }

    @Test
    public void tapOnAnEmptySpotQueriesTheWmsLayers() throws Exception {
        QgisServer qgis = QgisServer.start();
        // The flags mark parcels as a layer whose objects are searched, using the "geometry"
        // column and showing parcel_no first.
        JSONObject parcels = wmsLayer("wms_parcels", "Parzellen", "parcels", qgis.url())
                .put("l_vecotr", true).put("l_req_object", true).put("l_geom_column", "geometry")
                .put("l_display_fields", new JSONArray().put(new JSONObject().put("name", "parcel_no").put("orderid", 1)));
        serverWorkspace("demo_pro_karten", wmsLayer("wms_poi", "POI", "poi", qgis.url()), parcels);
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapPos church = new EPSG3857().fromWgs84(new MapPos(14.5, 47.0));
        MapView mapView = mapViewAt(map, church);

        tap(mapView, church);
        RecyclerView rows = wmsLayerRows();
        // Two WMS layers plus the address and navigation rows give 4 rows. Rows are then found by
        // their text, so their order does not matter.
        assertEquals(4, rows.getAdapter().getItemCount());
        int poiRow = rowWithText(rows, "POI"), parcelRow = rowWithText(rows, "Parzellen");
        // a WMS layer: GetFeatureInfo, shown as HTML
        row(rows, poiRow).performClick();
        WebView web = dialog(map, WebViewDialog.class).requireView().findViewById(R.id.webView);
        AppHost.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 5000);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // GetFeatureInfo must return only the feature at the tap point, not another POI nearby.
        assertTrue(html, html.contains("Kirche") && !html.contains("Brunnen"));
        dialog(map, WebViewDialog.class).dismiss();

        // a vector WMS layer that requests its objects: WFS search around the tap finds the one parcel there
        tap(mapView, church);
        row(wmsLayerRows(), parcelRow).performClick();
        View info = dialog(map, ElementInfoDialog.class).requireView();
        AppHost.waitFor(() -> hasText(info, "parcels.1"), 10000);
        // The search around the tap must find exactly one parcel, so the second parcel must not
        // appear.
        assertFalse(hasText(info, "parcels.2"));
        dialog(map, ElementInfoDialog.class).dismiss();

        // where no parcel lies, the search finds nothing
        MapPos field = new EPSG3857().fromWgs84(new MapPos(14.495, 47.008));
        // This spot lies away from the church, with no parcel under it.
        mapView.setFocusPos(field, 0);
        tap(mapView, field);
        row(wmsLayerRows(), parcelRow).performClick();
        // An empty search shows no dialog, only the "no features found" toast.
        AppHost.waitFor(() -> map.getString(R.string.t_no_features_found).equals(LayerSteps.toast()), 10000);
    }

    // ---------------------------------------------------------------- rules the jobs rest on

    @Test
    public void downloadFromAWmsInfoSendsTheLayersCredentialsToNoOtherHost() throws Exception {
        QgisServer qgis = QgisServer.start();
        // The layer carries its own login, so its GetFeatureInfo runs with those credentials.
        serverWorkspace("demo_pro_karten", wmsLayer("wms_poi", "POI", "poi", qgis.url())
                .put("l_auth_mode", "f").put("l_username", "karten").put("l_password", "karten123"));
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapPos church = new EPSG3857().fromWgs84(new MapPos(14.5, 47.0));
        MapView mapView = mapViewAt(map, church);

        tap(mapView, church);
        RecyclerView rows = wmsLayerRows();
        row(rows, rowWithText(rows, "POI")).performClick();
        WebView web = dialog(map, WebViewDialog.class).requireView().findViewById(R.id.webView);
        AppHost.waitFor(() -> shadowOf(web).getDownloadListener() != null, 5000);
        // a link in the info to a document on another server
        shadowOf(web).getDownloadListener().onDownloadStart("https://docs.example.org/plan.pdf", "", "", "application/pdf", 0);
        // Request 0 is the first download the app queued with DownloadManager.
        DownloadManager.Request download = shadowOf(map.requireContext().getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://docs.example.org/plan.pdf", shadowOf(download).getUri().toString());
        // The download goes to a host other than the layer's, so its request must carry no headers
        // at all, and hence none of the layer's credentials.
        assertTrue(shadowOf(download).getRequestHeaders().toString(), shadowOf(download).getRequestHeaders().isEmpty());
    }

    @Test
    public void severalHitsOpenTheElementList() throws Exception {
        MapPos pos = new EPSG3857().fromWgs84(new MapPos(14.5, 47.0));
        uploadPoint("demo_pro_karten", "Hydrant", pos);
        uploadPoint("demo_pro_karten", "Schieber", pos);
        MapFragment map = openMap(AppHost.MAX, AppHost.MAX_PW);
        MapView mapView = mapView(map);
        mapView.setFocusPos(pos, 0);
        mapView.setZoom(17, 0);
        tap(mapView, pos);
        DialogFragment list = dialog(map, ElementListDialog.class);
        // With two hits, no single-point info dialog may open alongside the list.
        assertNull(map.getChildFragmentManager().findFragmentByTag(PointInfoDialog.class.getName()));
        AppHost.waitFor(() -> hasText(list.requireView(), "Hydrant") && hasText(list.requireView(), "Schieber"), 5000);
    }

    /** The map's view, centred on the position at zoom 17. */
    private static MapView mapViewAt(MapFragment map, MapPos pos) {
        // Both moves use duration 0, so the view is in place as soon as this returns.
        MapView mapView = mapView(map);
        mapView.setFocusPos(pos, 0);
        mapView.setZoom(17, 0);
        return mapView;
    }
}
