/*
 * Robolectric tests of the map screen's lookup modules, run against BackendServer after a fresh
 * login. Drawer entries picked by menu id open the address, cadastre, admin-state and place-search
 * dialogs, and the layer tree's row menu opens the Trassen search. Tests that need other server
 * data edit BackendServer.data() under its lock before logging in. Each step is a static helper
 * that finds its target by id, by the text the views show (texts, textView, row) or by fragment
 * type, and waits through AppHost.waitFor for asynchronous loads. Assertions read dialog texts,
 * the map view's focus position, the model's layer list, the workspace, JMapSettings and the
 * latest toast.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.LoginActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.LayerTreeDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.AdminStatesDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.LocationSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.AdrAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.DkmAutDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.trassen.BruckTrassenSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Address and cadastre lookup, Bruck Trassen, admin states, the module drawer entries and the place search. */
@RunWith(RobolectricTestRunner.class)
public class LookupJobsTest {
    /**
     * Project under which test records are uploaded through JNetworkHelper.uploadJ2MData.
     */
    private static final String PROJECT = "beispieltal_pro_werke";

    @Before
    public void setUp() throws Exception {
        // Process state and backend are reset for each test; tests that change server data do so
        // after this and before logging in.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void addressLookupFlashesTheAddressAndAddsTheLayer() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        // 127 is the address module's drawer id; drawer() taps it and waits until the AdrAutDialog
        // has a view.
        AdrAutDialog dialog = drawer(map, 127, AdrAutDialog.class);
        JTextView info = dialog.getView().findViewById(R.id.tv_info);
        // The first non-empty text shows that the initial address has loaded before any spinner is
        // used.
        AppHost.waitFor(() -> !info.getText().isEmpty(), 30000);
        choose(dialog.getView().findViewById(R.id.sp_land), "Kärnten");
        // Each choice reloads asynchronously, so the text is awaited after every spinner step;
        // lines of the result are separated by newlines.
        AppHost.waitFor(() -> info.getText().endsWith("Kärnten"), 30000);
        choose(dialog.getView().findViewById(R.id.sp_strasse), "Bahnhofweg");
        AppHost.waitFor(() -> info.getText().startsWith("Bahnhofweg 3\n9400 Beispieltal"), 30000);

        flash(map, dialog);
        // Right after flash() returns, the map is focused exactly on the address point in map
        // coordinates.
        assertEquals(new MapPos(1653120, 5913010), mapView(map).getFocusPos());
        // action_layer adds the module layer. The wait requires the model to list it and the map
        // view to hold its getMapLayer(), and the workspace must then hold it too.
        action(dialog, R.id.action_layer);
        AppHost.waitFor(() -> layer(map, "MODULE_ADR_AUT") != null
                && mapView(map).getLayers().getAll().contains(layer(map, "MODULE_ADR_AUT").getMapLayer()), 30000);
        assertNotNull(JWorkspace.getInstance().getLayerFromWorkspace("MODULE_ADR_AUT"));
    }

    @Test
    public void cadastreLookupFlashesTheParcelAndAddsTheLayer() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        DkmAutDialog dialog = drawer(map, 128, DkmAutDialog.class);
        JTextView info = dialog.getView().findViewById(R.id.tv_info);
        // Before any choice, the cadastre dialog shows parcel 12/1 in Beispieltal.
        AppHost.waitFor(() -> info.getText().startsWith("12/1\nBeispieltal"), 30000);
        choose(dialog.getView().findViewById(R.id.sp_nummer), "12/2");
        AppHost.waitFor(() -> info.getText().startsWith("12/2"), 30000);

        flash(map, dialog);
        assertEquals(new MapPos(1653120, 5913010), mapView(map).getFocusPos());
        action(dialog, R.id.action_layer);
        AppHost.waitFor(() -> layer(map, "MODULE_DKM_AUT") != null, 30000);
        assertNotNull(JWorkspace.getInstance().getLayerFromWorkspace("MODULE_DKM_AUT"));
    }

    @Test
    public void trassenSearchOpensTheInfoWithDrillDown() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        BruckTrassenInfoDialog trasse = trasse1Info(map);
        // its cables
        assertTrue(texts(trasse.getView()).contains("Strom") && texts(trasse.getView()).contains("LWL"));

        // The row whose text is exactly "Querschnitt 11" has its own right-side menu; its info
        // item opens a second BruckTrassenInfoDialog.
        rowAction(trasse.getView(), "Querschnitt 11", R.id.action_info);
        AppHost.waitFor(() -> infoDialogs(map).size() == 2, 30000);
        // infoDialogs keeps the fragment manager's order, so index 1 is the dialog just opened
        // over the Trasse's.
        BruckTrassenInfoDialog querschnitt = infoDialogs(map).get(1);
        AppHost.waitFor(() -> texts(querschnitt.getView()).startsWith("Trassenquerschnitt\n11"), 30000);
        flash(map, querschnitt);
        // the cross section's point, given in EPSG:31256 (-80050 252025)
        assertNear(new MapPos(1700036.97, 6007977.32), mapView(map).getFocusPos());
    }

    @Test
    public void crossSectionWithoutPipesOpensItsInfo() throws Exception {
        // The lock on the shared data object is held while the first cross section's
        // rohr_positionen is emptied, before login so the app sees the changed data.
        synchronized (BackendServer.data()) {
            BackendServer.data().getJSONObject("trassen").getJSONArray("querschnitt").getJSONObject(0).put("rohr_positionen", new JSONArray());
        }
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        BruckTrassenInfoDialog trasse = trasse1Info(map);
        rowAction(trasse.getView(), "Querschnitt 11", R.id.action_info);
        AppHost.waitFor(() -> infoDialogs(map).size() == 2, 30000);
        // Only the heading is checked: the info must open even with no pipe positions.
        AppHost.waitFor(() -> texts(infoDialogs(map).get(1).getView()).startsWith("Trassenquerschnitt\n11"), 30000);
    }

    @Test
    public void trassenSearchOutlivesTheSettingsScreen() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        BruckTrassenSearchDialog search = trassenSearch(map, "Trassen");
        // The old view is kept so the wait can tell a rebuilt view from the one shown before.
        View before = search.getView();
        FeatureHost.settingsAfterAReminder(map);
        // Passes once the same dialog object has a new, non-null view, meaning it was recreated
        // after the settings screen rather than lost.
        AppHost.waitFor(() -> search.getView() != null && search.getView() != before, 20000);
    }

    @Test
    public void tapOnATrassenLayerOpensItsInfo() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        // The cross section's point, also checked in the drill-down test; tap() centres the map on
        // it and taps the centre.
        tap(map, new MapPos(1700036.97, 6007977.32));
        // The layers hit by the tap are listed in an alert, and the Trassen row is chosen from it.
        RecyclerView layers = alertList();
        row(layers, "Trassen").performClick();
        BruckTrassenInfoDialog info = dialog(map, BruckTrassenInfoDialog.class);
        // texts() joins the view texts with newlines, so the heading Trasse and the id 1 must come
        // first.
        AppHost.waitFor(() -> texts(info.getView()).startsWith("Trasse\n1\n"), 30000);
        assertTrue(texts(info.getView()).contains("Querschnitt 11"));
    }

    @Test
    public void adminStatesShowTheServersStatistics() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        // a point Anna recorded on another device
        assertFalse(JNetworkHelper.uploadJ2MData(PROJECT, AppHost.ANNA, AppHost.ANNA_PW,
                "{\"insert_points\":[{\"point_uuid\":\"pt-1\",\"point_name\":\"Schacht\"}]}").isError());
        // 200 opens the admin states. The points text must show the uploaded point both in total
        // and for today, while no image was sent.
        AdminStatesDialog dialog = drawer(map, 200, AdminStatesDialog.class);
        JTextView points = dialog.getView().findViewById(R.id.tv_points);
        AppHost.waitFor(() -> points.getText().startsWith("Total: 1\nToday: 1"), 30000);
        assertTrue(((JTextView) dialog.getView().findViewById(R.id.tv_images)).getText().startsWith("Total: 0"));

        points.performClick();
        // Tapping the points count lists one row per year; the expected row is built from the
        // current year in UTC, so it does not depend on the device's zone.
        assertEquals(Arrays.asList(LocalDate.now(ZoneOffset.UTC).getYear() + ": 1"), rows(alertList()));
    }

    @Test
    public void drawerShowsTheModulesOfTheUsersProject() throws Exception {
        MapFragment max = mapOf(AppHost.MAX, AppHost.MAX_PW);
        // Drawer ids for AppHost.MAX in list order, with group children in place of their group.
        List<Integer> plain = Arrays.asList(18, 19, 20, 21, 22, 23, 1, 2, 25, 4, 5, 7, 8, 9, 124, 125, 126, 129, 131);
        assertEquals(plain, menuIds(max));

        // After its confirmation alert, entry 9 leads to the LoginActivity, where the test signs
        // in as AppHost.ANNA.
        drawerClick(max, 9);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = AppHost.next(max.requireActivity(), LoginActivity.class);
        AppHost.signIn(login, AppHost.ANNA, AppHost.ANNA_PW);
        MainActivity main = AppHost.next(login, MainActivity.class);
        // An array holds the fragment because the lambda can only capture effectively final
        // locals.
        MapFragment[] anna = new MapFragment[1];
        // Polls until the new MainActivity's map fragment, found by its class-name tag, has a view
        // and a drawer adapter.
        AppHost.waitFor(() -> (anna[0] = (MapFragment) main.getSupportFragmentManager().findFragmentByTag(MapFragment.class.getName())) != null
                && anna[0].getView() != null && ((ListView) anna[0].getView().findViewById(R.id.lv_menu)).getAdapter() != null, 30000);
        // K5 (toolbox, water: exchange, check, reading, settings), addresses, cadastre; admin states and user test
        assertEquals(Arrays.asList(18, 19, 20, 21, 22, 23, 1, 2, 25, 4, 5, 7, 8, 9, 130, 132, 133, 136, 135, 127, 128,
                124, 125, 126, 129, 131, 200, 201), menuIds(anna[0]));
        // AppHost.ANNA's login also loads the Trassen module layer.
        assertNotNull(layer(anna[0], "MODULE_BRUCK_TRASSEN"));
    }

    @Test
    public void placeSearchZoomsTheMapToThePlace() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        LocationSearchDialog dialog = drawer(map, 125, LocationSearchDialog.class);
        // placeSearch returns the result list at once; its adapter may not be set yet, hence the
        // wait.
        RecyclerView results = placeSearch(dialog, "Stephansplatz");
        AppHost.waitFor(() -> results.getAdapter() != null, 30000);
        assertEquals(Arrays.asList("Stephansplatz, Innere Stadt, Wien, Österreich (square)"), rows(results));

        row(results, "Stephansplatz").performClick();
        // The focus must be within one unit of the place's WGS84 longitude 16.3731 and latitude
        // 48.2085, projected to EPSG:3857.
        assertNear(new EPSG3857().fromWgs84(new MapPos(16.3731, 48.2085)), mapView(map).getFocusPos());
        // After the map moves, the search dialog shows again.
        AppHost.waitFor(() -> dialog.getDialog().isShowing(), 30000);
        // the search is kept in the workspace's map settings
        assertEquals("Stephansplatz", JMapSettings.getInstance().getLocationSearchArray().getString(0));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void addressLookupKeepsItsOwnLastChoiceApartFromTheCadastres() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        DkmAutDialog dkm = drawer(map, 128, DkmAutDialog.class);
        JTextView dkmInfo = dkm.getView().findViewById(R.id.tv_info);
        AppHost.waitFor(() -> dkmInfo.getText().startsWith("12/1"), 30000);
        // A cadastre choice in another municipality, to check that it does not carry over into the
        // address dialog.
        choose(dkm.getView().findViewById(R.id.sp_gemeinde), "Musterdorf");
        AppHost.waitFor(() -> dkmInfo.getText().startsWith("45\nMusterdorf"), 30000);
        back(dkm);

        AdrAutDialog adr = drawer(map, 127, AdrAutDialog.class);
        JTextView info = adr.getView().findViewById(R.id.tv_info);
        AppHost.waitFor(() -> !info.getText().isEmpty(), 30000);
        // The address dialog opens on its own default, not on the cadastre's Musterdorf choice;
        // the actual text is the failure message.
        assertTrue(info.getText(), info.getText().startsWith("Kirchengasse 5\n7000 Musterstadt"));
        choose(adr.getView().findViewById(R.id.sp_land), "Kärnten");
        AppHost.waitFor(() -> info.getText().startsWith("Hauptstraße 1"), 30000);
        choose(adr.getView().findViewById(R.id.sp_strasse), "Bahnhofweg");
        AppHost.waitFor(() -> info.getText().startsWith("Bahnhofweg 3"), 30000);
        back(adr);

        // When reopened, the dialog must show its own last choice, Bahnhofweg 3.
        AdrAutDialog again = drawer(map, 127, AdrAutDialog.class);
        JTextView info2 = again.getView().findViewById(R.id.tv_info);
        AppHost.waitFor(() -> info2.getText().startsWith("Bahnhofweg 3"), 30000);
    }

    @Test
    public void theAddressLayerIsAddedOnlyOnce() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        // The first pass leaves its dialog open. The second opens another from the drawer, adds
        // the layer again and then closes it.
        for (int i = 0; i < 2; i++) {
            AdrAutDialog dialog = drawer(map, 127, AdrAutDialog.class);
            AppHost.waitFor(() -> !((JTextView) dialog.getView().findViewById(R.id.tv_info)).getText().isEmpty(), 30000);
            action(dialog, R.id.action_layer);
            AppHost.waitFor(() -> layer(map, "MODULE_ADR_AUT") != null, 30000);
            if (i == 1) back(dialog);
        }
        // The second add produces this toast, and the model still holds exactly one layer with
        // that uuid.
        assertEquals("The layer Addresses Austria already exists", toast());
        assertEquals(1, map.getMapModel().getMapLayerList().stream().filter(l -> l.getUuid().equals("MODULE_ADR_AUT")).count());
    }

    @Test
    public void trassenSearchForAnUnknownIdFindsNothing() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        // Search on the Kabel layer; 99 is an id the test data has no feature for.
        BruckTrassenSearchDialog search = trassenSearch(map, "Kabel");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("99");
        search.getView().findViewById(R.id.bt_search).performClick();
        AppHost.waitFor(() -> "No features found".equals(toast()), 30000);
        // After an empty search, no info dialog with a view may be open.
        assertTrue(infoDialogs(map).isEmpty());
    }

    @Test
    public void trassenLayersNeedTheUsersTrassenAccess() throws Exception {
        // Turns trassen off in AppHost.ANNA's user record under the data lock, before login.
        synchronized (BackendServer.data()) {
            for (int i = 0; i < BackendServer.data().getJSONArray("users").length(); i++) {
                JSONObject u = BackendServer.data().getJSONArray("users").getJSONObject(i);
                if (u.getString("name").equals(AppHost.ANNA)) u.put("trassen", false);
            }
        }
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        assertNull(layer(map, "MODULE_BRUCK_TRASSEN"));
        assertNull(layer(map, "MODULE_BRUCK_KABEL"));
        // Another module's layer still appears, so only the Trassen and Kabel layers depend on
        // this flag.
        assertNotNull(layer(map, "MODULE_WOLFSBERG_ZAEHLERTAUSCH"));
    }

    @Test
    public void adminStatesForOneUserCountOnlyTheirRecords() throws Exception {
        synchronized (BackendServer.data()) {
            // AppHost.MAX joins the first project, so both users' uploads count there and MAX can
            // be chosen in sp_users.
            BackendServer.data().getJSONArray("projects").getJSONObject(0).getJSONArray("users").put(AppHost.MAX);
        }
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        assertFalse(JNetworkHelper.uploadJ2MData(PROJECT, AppHost.ANNA, AppHost.ANNA_PW,
                "{\"insert_points\":[{\"point_uuid\":\"pt-1\",\"point_name\":\"Schacht\"}]}").isError());
        assertFalse(JNetworkHelper.uploadJ2MData(PROJECT, AppHost.MAX, AppHost.MAX_PW,
                "{\"insert_images\":[{\"image_uuid\":\"img-1\",\"image_name\":\"Schieber\"}]}").isError());
        AdminStatesDialog dialog = drawer(map, 200, AdminStatesDialog.class);
        JTextView points = dialog.getView().findViewById(R.id.tv_points);
        JTextView images = dialog.getView().findViewById(R.id.tv_images);
        // With no user chosen, the totals count both uploads: AppHost.ANNA's point and
        // AppHost.MAX's image.
        AppHost.waitFor(() -> points.getText().startsWith("Total: 1") && images.getText().startsWith("Total: 1"), 30000);

        choose(dialog.getView().findViewById(R.id.sp_users), AppHost.MAX);
        // Filtered to AppHost.MAX, the point count drops to 0 while the image count stays 1.
        AppHost.waitFor(() -> points.getText().startsWith("Total: 0"), 30000);
        assertTrue(images.getText().startsWith("Total: 1"));
        points.performClick();
        // Tapping a zero count shows a toast instead of a list.
        assertEquals("No details to display", toast());
    }

    @Test
    public void placeSearchWithoutAHitSaysSo() throws Exception {
        MapFragment map = mapOf(AppHost.ANNA, AppHost.ANNA_PW);
        LocationSearchDialog dialog = drawer(map, 125, LocationSearchDialog.class);
        MapPos before = mapView(map).getFocusPos();
        placeSearch(dialog, "Atlantis");
        AppHost.waitFor(() -> "No features found".equals(toast()), 30000);
        // A miss leaves the map focus where it was and stores nothing in the search history.
        assertEquals(before, mapView(map).getFocusPos());
        assertEquals(0, JMapSettings.getInstance().getLocationSearchArray().length());
    }

    // ---------------------------------------------------------------- steps

    /** Logs in from the start and waits for the drawer menu the map builds once loaded. */
    static MapFragment mapOf(String email, String pw) throws Exception {
        // The drawer adapter is set only once the map has loaded, so the wait ensures later drawer
        // taps find their entries.
        MapFragment map = AppHost.loginToMap(email, pw);
        ListView menu = map.getView().findViewById(R.id.lv_menu);
        AppHost.waitFor(() -> menu.getAdapter() != null, 30000);
        return map;
    }

    static MapView mapView(MapFragment map) {
        return map.getView().findViewById(R.id.myMapView);
    }

    /** The ids of the drawer's entries as it lists them (entries of groups in their place). */
    static List<Integer> menuIds(MapFragment map) {
        List<Integer> ids = new ArrayList<>();
        // A header that is neither a group nor a separator adds its own id. A group adds its
        // children's ids instead of its own, so a group holding 130 and 132 contributes 130, 132.
        for (MenuModel m : map.getMapModel().menu.getHeaderList()) {
            if (!m.group && !m.separator) ids.add(m.menuId);
            List<MenuModel> children = m.group ? map.getMapModel().menu.getChildMap().get(m) : null;
            for (int c = 0; children != null && c < children.size(); c++) ids.add(children.get(c).menuId);
        }
        return ids;
    }

    /** Taps the drawer entry with the id and returns the dialog it opens. */
    static <T extends Fragment> T drawer(MapFragment map, int menuId, Class<T> type) {
        drawerClick(map, menuId);
        return dialog(map, type);
    }

    /** Taps the drawer entry with the id, at the top level or inside its group, as the drawer's list shows it. */
    static void drawerClick(MapFragment map, int menuId) {
        ListView menu = map.getView().findViewById(R.id.lv_menu);
        ListAdapter adapter = menu.getAdapter();
        View entry = null;
        // The loop stops at the first top-level match. Within a group the inner loop runs through,
        // so a later child with the same id replaces an earlier one.
        for (int i = 0; i < adapter.getCount() && entry == null; i++) {
            MenuModel m = (MenuModel) adapter.getItem(i);
            // The entry clicked is a fresh view from adapter.getView with no convertView, not a
            // row the ListView has on screen.
            if (!m.group && m.menuId == menuId) entry = adapter.getView(i, null, menu);
            List<MenuModel> children = m.group ? map.getMapModel().menu.getChildMap().get(m) : null;
            for (int c = 0; children != null && c < children.size(); c++) {
                if (children.get(c).menuId == menuId) {
                    // A child entry is the c-th view inside ll_children of its group's row, in the
                    // same order as the child map.
                    entry = ((ViewGroup) adapter.getView(i, null, menu).findViewById(R.id.ll_children)).getChildAt(c);
                }
            }
        }
        assertNotNull("no drawer entry " + menuId, entry);
        // Top-level and child entries both hold an ll_child view, which takes the click.
        entry.findViewById(R.id.ll_child).performClick();
    }

    /** The newest dialog of the type the map has shown. */
    static <T extends Fragment> T dialog(MapFragment map, Class<T> type) {
        Object[] found = new Object[1];
        // Each poll scans all child fragments and keeps the last instance that has a view, so the
        // newest of several is returned.
        AppHost.waitFor(() -> {
            for (Fragment f : map.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        }, 30000);
        return type.cast(found[0]);
    }

    /**
     * Only info dialogs that still have a view are collected, in fragment-manager order.
     */
    static List<BruckTrassenInfoDialog> infoDialogs(MapFragment map) {
        List<BruckTrassenInfoDialog> list = new ArrayList<>();
        for (Fragment f : map.getChildFragmentManager().getFragments()) {
            if (f instanceof BruckTrassenInfoDialog && f.getView() != null) list.add((BruckTrassenInfoDialog) f);
        }
        return list;
    }

    /** The toolbar's back button of the dialog. */
    static void back(DialogFragment dialog) {
        androidx.appcompat.widget.Toolbar toolbar = dialog.getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton among the toolbar's direct children is clicked, which includes the
            // toolbar's navigation button.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        // Returns only once the dialog's view is gone.
        AppHost.waitFor(() -> dialog.getView() == null, 30000);
    }

    /** Opens the spinner's list and taps the entry that shows the text. */
    static void choose(JSpinner<?> spinner, String text) {
        // cl_spinner opens the choices as a dialog; its RecyclerView is laid out so the rows exist
        // before the text is matched.
        spinner.findViewById(R.id.cl_spinner).performClick();
        row(layout(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)), text).performClick();
    }

    /** Taps an item of the dialog's toolbar action menu. */
    static void action(DialogFragment dialog, int itemId) {
        ActionMenuView menu = dialog.getView().findViewById(R.id.actionMenu);
        // The assert fails when the menu reports that no item was performed, for example when no
        // item has that id.
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
    }

    /** The dialog's flash action: the dialogs hide while the map shows the element and come back when it ends. */
    static void flash(MapFragment map, JDialogFragment dialog) {
        action(dialog, R.id.action_flash);
        // Checked straight after the action: the flash layer is visible and the dialog hidden. The
        // wait then covers the flash ending and the dialog returning.
        assertTrue(map.getMapModel().getFlashLayer().isVisible());
        assertFalse(dialog.getDialog().isShowing());
        AppHost.waitFor(() -> dialog.getDialog().isShowing(), 30000);
    }

    /** Taps the item of the right menu of the dialog's row that shows the text. */
    static void rowAction(View root, String text, int itemId) {
        JTextView row = textView(root, text);
        assertNotNull("no row " + text, row);
        // The right-side menu is looked up inside the matched JTextView, so that view must be the
        // row container holding it.
        ActionMenuView menu = row.findViewById(R.id.actionMenuRight);
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
    }

    private static JTextView textView(View v, String text) {
        // The text must match exactly; the search is depth-first, and the first match in tree
        // order is returned.
        if (v instanceof JTextView && ((JTextView) v).getText().equals(text)) return (JTextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            JTextView hit = textView(((ViewGroup) v).getChildAt(i), text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** The layer tree (bt_layers), the layer's menu and its "Search" entry. */
    static BruckTrassenSearchDialog trassenSearch(MapFragment map, String layerName) throws Exception {
        map.getView().findViewById(R.id.bt_layers).performClick();
        LayerTreeDialog tree = dialog(map, LayerTreeDialog.class);
        ListView list = tree.getView().findViewById(R.id.listView);
        View row = null;
        // Each top-level row of the tree is searched through, since matching layer rows can sit
        // nested deeper.
        for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) row = layerRow(list.getAdapter().getView(i, null, list), layerName);
        assertNotNull("no layer " + layerName, row);
        Menu rowMenu = ((ActionMenuView) row.findViewById(R.id.iv_menu)).getMenu();
        // The first item of the row's menu opens the popup, as a tap on iv_menu would.
        rowMenu.performIdentifierAction(rowMenu.getItem(0).getItemId(), 0);
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        MenuItem search = null;
        // The Search entry is found by its title.
        for (int i = 0; i < popup.size(); i++) if (String.valueOf(popup.getItem(i).getTitle()).equals("Search")) search = popup.getItem(i);
        assertNotNull(search);
        // what a tap on the entry does: the menu performs the item's action
        popup.getClass().getMethod("performItemAction", MenuItem.class, int.class).invoke(popup, search, 0);
        BruckTrassenSearchDialog dialog = dialog(map, BruckTrassenSearchDialog.class);
        // The search button gets its listener only once the dialog is set up; a click before that
        // would have no effect.
        AppHost.waitFor(() -> dialog.getView().findViewById(R.id.bt_search).hasOnClickListeners(), 30000);
        return dialog;
    }

    /** The Trassen layer's search for Trasse 1: the info of the Trasse, once it lists its cross section 11. */
    static BruckTrassenInfoDialog trasse1Info(MapFragment map) throws Exception {
        BruckTrassenSearchDialog search = trassenSearch(map, "Trassen");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("1");
        search.getView().findViewById(R.id.bt_search).performClick();
        BruckTrassenInfoDialog trasse = dialog(map, BruckTrassenInfoDialog.class);
        AppHost.waitFor(() -> texts(trasse.getView()).contains("Querschnitt 11"), 30000);
        return trasse;
    }

    private static View layerRow(View v, String name) {
        View cb = v.findViewById(R.id.cb_layer_name);
        // A match needs the name checkbox and ll_styles inside the view and no ll_layers; a view
        // that contains ll_layers is not taken, only searched through.
        if (cb != null && v.findViewById(R.id.ll_styles) != null && v.findViewById(R.id.ll_layers) == null
                && ((TextView) cb).getText().toString().equals(name)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View hit = layerRow(((ViewGroup) v).getChildAt(i), name);
            if (hit != null) return hit;
        }
        return null;
    }

    /** A finger's tap on the map at the position (moved to the view's centre first). */
    static void tap(MapFragment map, MapPos pos) {
        MapView view = mapView(map);
        // Centred and zoomed with duration 0, so the view is already at the position when the tap
        // at its centre is sent.
        view.setFocusPos(pos, 0);
        view.setZoom(18, 0);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // ACTION_DOWN and ACTION_UP at the same point, 50 ms apart and sharing downTime t, form a
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static RecyclerView placeSearch(LocationSearchDialog dialog, String text) {
        View v = dialog.getView();
        // Typing before the button is wired would leave the click without effect.
        AppHost.waitFor(() -> v.findViewById(R.id.bt_search).hasOnClickListeners(), 30000);
        ((JEditText) v.findViewById(R.id.et_search)).setText(text);
        v.findViewById(R.id.bt_search).performClick();
        return v.findViewById(R.id.recyclerView);
    }

    /** The list of the alert dialog that is showing. */
    static RecyclerView alertList() {
        // The latest dialog must be showing and contain a recyclerView before its list is
        // returned.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null, 30000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
    }

    /** Lays the list out as a screen would, so that its rows exist. */
    static RecyclerView layout(RecyclerView list) {
        // Measured EXACTLY at 1080 by 1920 pixels. The RecyclerView creates child views only for
        // rows that fit, so rows further down are not seen by row() or rows().
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    static List<String> rows(RecyclerView list) {
        layout(list);
        List<String> rows = new ArrayList<>();
        // One entry per laid-out child: its texts() output trimmed of the trailing newline.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).trim());
        return rows;
    }

    static View row(RecyclerView list, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The failure message lists the rows that were present.
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** The texts of the view and its children, one a line. */
    static String texts(View v) {
        // A TextView's own text is returned without looking further. Any other group appends a
        // newline after each non-empty child text, so children reading "Trasse" and "1" give
        // "Trasse", newline, "1", newline.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(t).append('\n');
        }
        return sb.toString();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Only the newest toast is read, taken from its R.id.text view; null when none has been
        // shown, so "...".equals(toast()) can be polled before any toast appears.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    static JMapLayer layer(MapFragment map, String uuid) {
        for (JMapLayer l : map.getMapModel().getMapLayerList()) {
            // Matches on uuid; returns null when the model lists no such layer.
            if (l.getUuid().equals(uuid)) return l;
        }
        return null;
    }

    static void assertNear(MapPos expected, MapPos actual) {
        // Each axis must differ by less than 1 map unit; an expected x of 1700036.97 accepts
        // 1700036.5 but not 1700038.
        assertTrue(expected + " != " + actual, Math.abs(expected.getX() - actual.getX()) < 1 && Math.abs(expected.getY() - actual.getY()) < 1);
    }
}
