/*
 * Robolectric tests for the datasource and authentication screens, reached from the map's drawer.
 * Each test opens a screen, fills a dialog and runs its connection test with the neutral button.
 * It then confirms the dialog and leaves the screen with back, and reads the saved row from
 * UserDbHelper. WMS tests use QgisServer and WMTS tests use MapCacheServer. For credentials, a
 * loopback HttpServer in front of QGIS answers 401 unless the Basic Authorization header matches.
 * The static helpers are package-visible, so other test classes can reuse them.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.choose;
import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.menu;
import static eu.cyravel.gis.j2m2024.job2map.LayerSettingsJobsTest.*;
import static eu.cyravel.gis.j2m2024.job2map.LibraryJobsTest.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.AuthenticationFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.DatasourceFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

/** Datasources and authentication configurations, tested against the QGIS Server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DatasourceAuthJobsTest {

    /**
     * Set only by guardedWms; tearDown stops it when a test started it.
     */
    private HttpServer guard;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // Pending work settles before the guard and the backend go down.
        settle();
        if (guard != null) guard.stop(0);
        BackendServer.stop();
    }

    @Test
    public void datasourceIsTestedAndSaved() throws Exception {
        String url = QgisServer.start().url();
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        DatasourceFragment sources = openScreen(map, R.string.m_data_sources, DatasourceFragment.class);
        AlertDialog edit = newDatasource(sources, "Gemeinde WMS", url, null);
        // The neutral button runs the connection test; the positive one confirms the dialog. The
        // row reaches UserDbHelper only after leave().
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(map.getString(R.string.t_test_success), toast());
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave(sources);
        HashMap<String, String> ds = datasource("Gemeinde WMS");
        assertEquals(url, ds.get("d_url"));
        assertEquals("WMS", ds.get("d_type"));
        // Without a chosen configuration the stored auth mode is "n"; with one it is "c".
        assertEquals("n", ds.get("d_auth_mode"));
    }

    @Test
    public void wmtsDatasourceIsTestedAndSaved() throws Exception {
        String url = MapCacheServer.start().capabilitiesUrl();
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        DatasourceFragment sources = openScreen(map, R.string.m_data_sources, DatasourceFragment.class);
        AlertDialog edit = newDatasource(sources, "Kacheln", url, null);
        // The type spinner is switched from the WMS default before testing, so the test runs as
        // WMTS.
        choose(edit.findViewById(R.id.sp_type), map.getString(R.string.sp_i_web_map_tile_service));
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(map.getString(R.string.t_test_success), toast());
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave(sources);
        assertEquals("WMTS", datasource("Kacheln").get("d_type"));
    }

    @Test
    public void authConfigurationIsSavedAndSentWithTheOgcRequests() throws Exception {
        String url = guardedWms("vermessung", "geheim");
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        AuthenticationFragment auth = openScreen(map, R.string.m_authentication, AuthenticationFragment.class);
        menu(auth.requireView(), R.id.action_add);
        AlertDialog cfg = alert();
        ((JEditText) cfg.findViewById(R.id.et_name)).setText("Vermessung");
        ((JEditText) cfg.findViewById(R.id.et_username)).setText("vermessung");
        ((JEditText) cfg.findViewById(R.id.et_password)).setText("geheim");
        cfg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave(auth);
        String cfgId = null;
        // The picklist pairs display names with configuration ids. The id is found by the name
        // typed above and stays null if that name is missing.
        for (JSpinnerItem<String> item : JAuthManager.getInstance().getAuthPicklist()) if (item.getText().equals("Vermessung")) cfgId = item.getContent();
        // The stored auth string must equal the one built from the same username and password. The
        // guard expects that same string.
        assertEquals(JNetworkHelper.getAuthenticationString("vermessung", "geheim"), JAuthManager.getInstance().getAuthString(cfgId));

        // a datasource behind the guard: the test passes only with the configuration's credentials
        DatasourceFragment sources = openScreen(map, R.string.m_data_sources, DatasourceFragment.class);
        AlertDialog edit = newDatasource(sources, "Vermessung WMS", url, "Vermessung");
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(map.getString(R.string.t_test_success), toast());
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        leave(sources);
        HashMap<String, String> ds = datasource("Vermessung WMS");
        assertEquals("c", ds.get("d_auth_mode"));
        assertEquals(cfgId, ds.get("d_auth_cfg"));
        assertEquals("vermessung", ds.get("auth_username"));
    }

    @Test
    public void datasourceTestWithoutTheCredentialsFails() throws Exception {
        String url = guardedWms("vermessung", "geheim");
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        DatasourceFragment sources = openScreen(map, R.string.m_data_sources, DatasourceFragment.class);
        AlertDialog edit = newDatasource(sources, "Vermessung WMS", url, null);
        edit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Without credentials the guard answers 401. The toast carries that status and the dialog
        // stays open for correction.
        assertTrue(toast().contains("401"));
        assertTrue(edit.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    static <T extends Fragment> T openScreen(MapFragment map, int entry, Class<T> type) {
        drawer(map, entry);
        T screen = screen(map, type);
        // Waits up to 30 s for the screen to finish loading before the caller taps its menu.
        AppHost.waitFor(() -> !loading(screen), 30000);
        return screen;
    }

    /** Fills the new-datasource form (WMS); with cfgName the authentication of that name is checked. */
    static AlertDialog newDatasource(Fragment sources, String name, String url, String cfgName) {
        menu(sources.requireView(), R.id.action_add);
        AlertDialog edit = alert();
        ((JEditText) edit.findViewById(R.id.et_name)).setText(name);
        ((JEditText) edit.findViewById(R.id.et_url)).setText(url);
        if (cfgName != null) {
            JSpinner<?> auth = edit.findViewById(R.id.sp_auth);
            // The spinner is checked before the configuration is chosen by its display name.
            auth.setChecked(true);
            choose(auth, cfgName);
        }
        return edit;
    }

    /** Leaves the screen with back (it saves) and waits until it is gone. */
    static void leave(Fragment screen) {
        // Back goes through the activity's dispatcher, as a key press would. The wait lasts until
        // the fragment is detached.
        screen.requireActivity().getOnBackPressedDispatcher().onBackPressed();
        AppHost.waitFor(() -> !screen.isAdded(), 30000);
    }

    static String toast() {
        // The text is read from the toast view's R.id.text child.
        AppHost.waitFor(() -> ShadowToast.getLatestToast() != null, 30000);
        String text = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
        // Resetting makes the next call wait for a new toast, not return this one again.
        ShadowToast.reset();
        return text;
    }

    static HashMap<String, String> datasource(String name) {
        // Linear search by d_name; the first match wins, and no match raises an AssertionError
        // naming the datasource.
        for (HashMap<String, String> ds : UserDbHelper.getInstance().getDatasourceList()) {
            if (name.equals(ds.get("d_name"))) return ds;
        }
        throw new AssertionError("no datasource " + name);
    }

    /** The QGIS Server's WMS behind a guard that lets through only requests with the given Basic credentials. */
    private String guardedWms(String user, String password) throws Exception {
        String qgis = QgisServer.start().url();
        String expected = JNetworkHelper.getAuthenticationString(user, password);
        // Port 0 takes a free port, bound to loopback only; backlog 0 uses the system default.
        guard = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        guard.createContext("/", ex -> {
            // getFirst gives null when the header is absent, and equals(null) is false, so such
            // requests get 401 too.
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                // A length of -1 sends the status with no body.
                ex.sendResponseHeaders(401, -1);
            } else {
                // Only the raw query string is forwarded and appended to the QGIS URL; the request
                // path is dropped.
                HttpURLConnection c = (HttpURLConnection) new URL(qgis + "?" + ex.getRequestURI().getRawQuery()).openConnection();
                try (InputStream in = c.getInputStream()) {
                    byte[] body = in.readAllBytes();
                    // The upstream status and exact body length are passed on unchanged.
                    ex.sendResponseHeaders(c.getResponseCode(), body.length);
                    ex.getResponseBody().write(body);
                }
            }
            // Closing ends the exchange in both branches.
            ex.close();
        });
        guard.start();
        // The URL uses the port actually bound and ends with "/", matching the guard's root
        // context.
        return "http://127.0.0.1:" + guard.getAddress().getPort() + "/";
    }
}
