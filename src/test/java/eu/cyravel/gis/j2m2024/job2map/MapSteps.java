/*
 * Drives the app's map screen for tests under Robolectric. The login helpers hand back a loaded
 * MapFragment or the MainActivity controller, and the other helpers find views, dialogs, rows and
 * menu entries and feed them clicks and synthetic touch events. Most steps poll through
 * AppHost.waitFor, so a caller gets a view only once it exists. Actions end with an always-true,
 * zero-timeout wait so that queued work can run. Server-side helpers change BackendServer.data()
 * under its lock or post to the backend's upload endpoint. GetMapCounter records GetMap URLs by
 * installing itself as the JVM-wide response cache.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.core.ScreenPos;
import com.carto.ui.MapView;
import com.google.android.material.snackbar.Snackbar;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.JDataWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;

/** Steps on the map screen for the map and identify jobs: opening the map, the drawer, taps and drags, dialogs, and server data. */
final class MapSteps {
    private MapSteps() {}

    /**
     * Looks the map widget up by id in the fragment's view, so the fragment's view must already
     * have been created.
     */
    static MapView mapView(MapFragment map) {
        return map.getView().findViewById(R.id.myMapView);
    }

    /** Logs in from the start and waits until the map has set up its layers. */
    static MapFragment openMap(String email, String password) throws Exception {
        return loaded(AppHost.loginToMap(email, password));
    }

    /**
     * Blocks up to 30 s until the map model has a layer list and the loading overlay is no longer
     * VISIBLE; GONE and INVISIBLE both pass. The overlay is looked up once, before polling starts.
     */
    static MapFragment loaded(MapFragment map) {
        View loadingView = map.getView().findViewById(R.id.loading_view);
        AppHost.waitFor(() -> map.getMapModel().getMapLayerList() != null && loadingView.getVisibility() != View.VISIBLE, 30000);
        return map;
    }

    /** Logs in from the start like AppHost.loginToMap, keeping the controller of the main screen. */
    static ActivityController<MainActivity> loginToMain(String email, String password) throws Exception {
        Activity login = AppHost.launch();
        AppHost.signIn(login, email, password);
        // Waits until the login has either started the next activity or enqueued a JDataWorker
        // job. peek does not consume the intent, so it is still there for the later get.
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || !AppHost.workInfos(JDataWorker.class.getName()).isEmpty(), 30000);
        // If only the job was queued, it is run here explicitly before the wait for the started
        // intent.
        if (shadowOf(login).peekNextStartedActivity() == null) AppHost.runWork(JDataWorker.class.getName());
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent. The one-element array carries it out of the
        // lambda, which can only capture effectively final locals.
        AppHost.waitFor(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null, 30000);
        // setup() takes the activity through create, start, resume and visible, using the intent
        // that the login started.
        return Robolectric.buildActivity(MainActivity.class, started[0]).setup();
    }

    /** The map screen of the main activity once it has loaded. */
    static MapFragment mapOf(FragmentActivity main) {
        MapFragment[] map = new MapFragment[1];
        // The fragment is looked up with its class name as tag. It is accepted only once its view
        // exists, because loaded reads views from it.
        AppHost.waitFor(() -> (map[0] = (MapFragment) main.getSupportFragmentManager()
                .findFragmentByTag(MapFragment.class.getName())) != null && map[0].getView() != null, 30000);
        return loaded(map[0]);
    }

    /** The dialog of the type that the map screen shows, once it is there. */
    static DialogFragment dialog(MapFragment map, Class<? extends DialogFragment> type) {
        DialogFragment[] d = new DialogFragment[1];
        // Searches the map fragment's child fragment manager, with the class name as tag, and
        // waits up to 20 s for the dialog's view. A dialog shown through another manager is not
        // found here.
        AppHost.waitFor(() -> (d[0] = (DialogFragment) map.getChildFragmentManager().findFragmentByTag(type.getName())) != null
                && d[0].getView() != null, 20000);
        return d[0];
    }

    /**
     * Depth-first search for any TextView under v whose text contains the string as a substring,
     * so "Mur" also matches a longer text such as "Murtal".
     */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Binds each adapter position in turn through row, which scrolls it into sight, so rows beyond
     * the screen are checked too. Returns the first match or fails the test.
     */
    static int rowWithText(RecyclerView rows, String text) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (hasText(row(rows, i), text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    /** The menu ids of the drawer as MapModel built it. */
    static List<Integer> menuIds(MapFragment map) {
        // Ids come in drawer order. A header adds its own id only when it is neither a group nor a
        // separator; each of its children then adds its id whatever its flags. For example, a
        // group header with two children yields just the two child ids.
        List<Integer> ids = new ArrayList<>();
        for (MenuModel m : map.getMapModel().menu.getHeaderList()) {
            if (!m.group && !m.separator) ids.add(m.menuId);
            List<MenuModel> children = map.getMapModel().menu.getChildMap().get(m);
            if (children != null) for (MenuModel c : children) ids.add(c.menuId);
        }
        return ids;
    }

    static View navigationButton(Toolbar toolbar) {
        // Returns the first ImageButton child of the toolbar and fails if the toolbar has none.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** The length that the measure toolbar shows ("Length: 1.23 km" or "Length: 760.54 m"), in metres. */
    static double metres(CharSequence title) throws Exception {
        // Keeps the text after the first colon and splits it at spaces. "Length: 1.23 km" gives
        // "1.23" and "km", so 1.23 × 1000 = 1230 m; "Length: 760.54 m" stays 760.54.
        String[] parts = title.toString().substring(title.toString().indexOf(':') + 1).trim().split(" ");
        // Parsed with the number format of the default locale.
        double value = NumberFormat.getInstance().parse(parts[0]).doubleValue();
        // Any unit other than "km" is taken as metres.
        return parts[1].equals("km") ? value * 1000 : value;
    }

    /** Ellipsoid distance in metres between two WGS84 positions. */
    static double distance(MapPos a, MapPos b) {
        float[] m = new float[1];
        // distanceBetween takes latitude before longitude, so each MapPos y goes before its x. The
        // result lands in m[0].
        Location.distanceBetween(a.getY(), a.getX(), b.getY(), b.getX(), m);
        return m[0];
    }

    /** Lets posted work and the app's background threads run for a moment. */
    static void settle() throws InterruptedException {
        // Ten rounds of a 50 ms sleep, each followed by an always-true zero-timeout wait, take
        // about half a second in all. Work posted by background threads during the sleeps gets a
        // chance to run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            AppHost.waitFor(() -> true, 0);
        }
    }

    /** The rows of the query list that a tap on an empty spot opens. */
    static RecyclerView wmsLayerRows() {
        RecyclerView[] rows = new RecyclerView[1];
        // Polls up to 10 s for the latest dialog to be showing and for its list to have an adapter
        // and at least one laid-out child. The returned list therefore already has bound rows.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (rows[0] = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView)) != null
                && rows[0].getAdapter() != null && rows[0].getChildCount() > 0, 10000);
        return rows[0];
    }

    /** The view of a row of a list, scrolled into sight. */
    static View row(RecyclerView rows, int position) {
        // Scrolling first lets a holder for the position be created; the wait then allows up to 5
        // s for layout to bind it.
        rows.scrollToPosition(position);
        View[] v = new View[1];
        AppHost.waitFor(() -> rows.findViewHolderForAdapterPosition(position) != null
                && (v[0] = rows.findViewHolderForAdapterPosition(position).itemView) != null, 5000);
        return v[0];
    }

    /** Taps the item of the latest popup menu with the text. */
    static void clickPopupItem(String text) throws Exception {
        // Only the most recently shown popup menu is searched, and titles must match exactly.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (text.contentEquals(menu.getItem(i).getTitle().toString())) {
                // The MenuItem interface declares no invoke, so reflection calls the public
                // no-argument invoke method of the item's runtime class, which carries out the
                // item's action.
                menu.getItem(i).getClass().getMethod("invoke").invoke(menu.getItem(i));
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    /** A finger slide along a view from x to x. */
    static void slide(View v, float fromX, float toX) {
        // The finger runs along the vertical middle of the view: down at fromX, one move straight
        // to toX 20 ms later, then up there at 40 ms. All three events share the down time t.
        float y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        AppHost.waitFor(() -> true, 0);
    }

    /** A base layer in the project's layer list on the server (the login puts it into a new workspace). */
    static void addProjectBaseLayer(String project, String uuid, String layer, String url) throws Exception {
        // The entry is appended to the layers of the project found by rolename while holding the
        // lock on BackendServer.data(), the object the other writers here synchronize on. Its
        // legend name is always "Parzellen".
        synchronized (BackendServer.data()) {
            projectData(project).getJSONArray("layers").put(new JSONObject().put("uuid", uuid).put("name", "Parzellen")
                    .put("layer_name", layer).put("url", url).put("type", "WMS").put("baselayer", true));
        }
    }

    /** The project's default workspace on the server: the app's standard workspace with the given map layers on top. */
    static void serverWorkspace(String project, JSONObject... layers) throws Exception {
        // The workspace is built outside the lock; only the replacement of default_workspace
        // happens while holding it. Any earlier default workspace of the project is overwritten.
        JSONObject ws = WorkspaceHelper.createWorkspace(false, new JSONArray(), "server");
        for (JSONObject layer : layers) ws.getJSONArray("maplayers").put(layer);
        synchronized (BackendServer.data()) {
            projectData(project).put("default_workspace", ws);
        }
    }

    /**
     * A queryable, visible and active WMS map layer at full opacity, with the field names used in
     * the workspace's maplayers entries.
     */
    static JSONObject wmsLayer(String uuid, String legend, String layer, String url) throws Exception {
        return new JSONObject().put("l_uuid", uuid).put("l_legend_name", legend).put("l_name", layer).put("l_ds_type", "WMS")
                .put("l_url", url).put("l_query", true).put("l_visible", true).put("l_active", true).put("l_opacity", 1)
                .put("l_vecotr", false).put("l_req_object", false).put("l_delete", true);
    }

    private static JSONObject projectData(String project) throws Exception {
        // Linear search by rolename; an unknown project fails the test with its name as the
        // message. The callers here that change the result hold the lock on BackendServer.data().
        JSONArray projects = BackendServer.data().getJSONArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            if (projects.getJSONObject(i).getString("rolename").equals(project)) return projects.getJSONObject(i);
        }
        throw new AssertionError(project);
    }

    /** A point that another member (Anna) put into the project from her device. */
    static void uploadPoint(String project, String category, MapPos pos) throws Exception {
        // Each call creates a new point with a random uuid, in the global job and created by Anna.
        // The position is stored as WKT with x first, then y.
        JSONObject point = new JSONObject().put("point_uuid", UUID.randomUUID().toString()).put("point_category", category)
                .put("point_job_uuid", "global_job").put("point_created_by", AppHost.ANNA)
                .put("point_created_date", "2024-05-02 10:00:00.000+00:00")
                .put("point_point", "POINT(" + pos.getX() + " " + pos.getY() + ")");
        // Posted straight to the backend's upload endpoint, not through the app, with Anna's Basic
        // credentials and the project in a request header.
        HttpURLConnection con = (HttpURLConnection) new URL(BackendServer.url() + "/Job2Map2021/upload").openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Project", project);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((AppHost.ANNA + ":" + AppHost.ANNA_PW).getBytes(StandardCharsets.UTF_8)));
        // The body is {"insert_points":[point]}. getResponseCode waits for the server's answer,
        // which must be 200.
        con.getOutputStream().write(new JSONObject().put("insert_points", new JSONArray().put(point)).toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, con.getResponseCode());
    }

    /** Counts (and keeps) the WMS GetMap requests that the app's HTTP connections make (the JDK asks the response cache for each). */
    static final class GetMapCounter extends ResponseCache {
        /**
         * Updated from whatever threads open connections, hence the atomic counter and a
         * copy-on-write list that tests can read while requests go on.
         */
        final AtomicInteger count = new AtomicInteger();
        final List<String> urls = new CopyOnWriteArrayList<>();

        static GetMapCounter install() {
            GetMapCounter c = new GetMapCounter();
            // Replaces the JVM-wide default response cache, so it sees requests from every
            // connection in the process that uses caches, not only the app's, until another cache
            // is set.
            ResponseCache.setDefault(c);
            return c;
        }

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            // The match is case-insensitive on the whole URI, so REQUEST=GetMap and request=getmap
            // both count.
            if (uri.toString().toUpperCase().contains("REQUEST=GETMAP")) {
                count.incrementAndGet();
                urls.add(uri.toString());
            }
            // Returning null is a cache miss, so every request still goes to the server; this
            // class only records.
            return null;
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) {
            // Nothing is stored, so no later request is ever answered from here.
            return null;
        }
    }

    /** Opens the drawer and taps the entry with the given menu id. */
    static void menu(MapFragment map, int menuId) {
        // Opens the drawer with the menu button and waits up to 30 s for its list to get an
        // adapter.
        map.getView().findViewById(R.id.bt_menu).performClick();
        ListView lv = map.getView().findViewById(R.id.lv_menu);
        AppHost.waitFor(() -> lv.getAdapter() != null, 30000);
        String name = null;
        // Resolves the id to the entry's shown name through MapModel's menu. If several entries
        // share the id, the last one in drawer order wins.
        for (MenuModel m : map.getMapModel().menu.getHeaderList()) {
            List<MenuModel> children = map.getMapModel().menu.getChildMap().get(m);
            if (!m.group && !m.separator && m.menuId == menuId) name = m.name;
            if (children != null) for (MenuModel c : children) if (c.menuId == menuId) name = c.name;
        }
        assertNotNull("no drawer entry " + menuId, name);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh by the adapter rather than taken from the list's children,
            // so entries scrolled out of sight can still be found and clicked.
            View row = lv.getAdapter().getView(i, null, lv);
            View entry = find(row, name);
            if (entry != null) {
                entry.performClick();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The ll_child row whose tv_child_name shows the text. */
    private static View find(View v, String text) {
        // A view matches only when it has the id ll_child and its tv_child_name text equals the
        // name exactly. Otherwise the search goes depth-first through the children.
        if (v.getId() == R.id.ll_child && text.contentEquals(((TextView) v.findViewById(R.id.tv_child_name)).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The shown snackbar's layout under the view, or null. */
    static View findSnackbar(View v) {
        // Depth-first; returns the first SnackbarLayout found under v.
        if (v instanceof Snackbar.SnackbarLayout) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findSnackbar(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A finger drag from one map position to another. */
    static void drag(MapView mapView, MapPos from, MapPos to) {
        // Both ends are turned into screen pixels using the map's current view, so the map must
        // not move between this call and the events.
        ScreenPos a = mapView.mapToScreen(from);
        ScreenPos b = mapView.mapToScreen(to);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a.getX(), a.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, b.getX(), b.getY(), 0));
        // The move to the target is sent twice, 20 ms apart, before the finger lifts at 60 ms. All
        // events share the down time t.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, b.getX(), b.getY(), 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, b.getX(), b.getY(), 0));
        AppHost.waitFor(() -> true, 0);
    }

    /** A finger tap at the screen position of a map position. */
    static void tap(MapView mapView, MapPos pos) {
        // The first wait lets pending work run before mapToScreen reads the current view, so the
        // tap lands where the position is drawn at that moment.
        AppHost.waitFor(() -> true, 0);
        ScreenPos s = mapView.mapToScreen(pos);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s.getX(), s.getY(), 0));
        // The finger lifts 50 ms after the down, at the same point, with no move in between.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s.getX(), s.getY(), 0));
        AppHost.waitFor(() -> true, 0);
    }
}
