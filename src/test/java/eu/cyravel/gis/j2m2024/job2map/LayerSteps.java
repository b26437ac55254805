package eu.cyravel.gis.j2m2024.job2map;

import android.app.Dialog;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.layers.Layer;
import com.carto.layers.TileLayer;
import com.carto.layers.VectorLayer;
import com.carto.ui.MapView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.spatialite.database.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;

/** What the user does on the layer screens: drawer entries, toolbar menus, back, list rows. */
final class LayerSteps {

    /** MAX's project on the backend. */
    static final String MAX_PROJECT = "demo_pro_karten";

    private LayerSteps() {}

    /** The project's data sources on the backend: one for each service type, all at the url. */
    static void projectDatasources(String project, String url, String... types) throws Exception {
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                if (!projects.getJSONObject(i).getString("rolename").equals(project)) continue;
                JSONArray ds = projects.getJSONObject(i).getJSONArray("datasources");
                for (String type : types) {
                    ds.put(new JSONObject().put("uuid", "qgis-" + type).put("name", "QGIS " + type).put("type", type)
                            .put("url", url).put("auth_mode", "n"));
                }
            }
        }
    }

    /**
     * The device's spatialite file netz.sqlite: tables schacht (points S1-S3, tiefe 2, 5, 7), leitung (a line) and
     * flaeche (no rows), each with fields bezeichnung and tiefe. Returns them as layers (uuid = table name) as the
     * add-database dialog makes them.
     */
    static List<JSONObject> netzLayers() throws Exception {
        File file = new File(JApplication.instance.getExternalDbDirectory(), "netz.sqlite");
        ExternalDbHelper h = ExternalDbHelper.getInstance(file.getAbsolutePath());
        SQLiteDatabase d = h.getDb();
        String[][] tables = {{"schacht", "POINT"}, {"leitung", "LINESTRING"}, {"flaeche", "POLYGON"}};
        for (String[] t : tables) {
            d.execSQL("CREATE TABLE " + t[0] + " (id INTEGER PRIMARY KEY AUTOINCREMENT, bezeichnung TEXT, tiefe INTEGER)");
            Cursor c = d.rawQuery("SELECT AddGeometryColumn(?, 'geom', 3857, ?, 'XY')", new String[]{t[0], t[1]});
            c.moveToNext();
            c.close();
        }
        d.execSQL("INSERT INTO schacht (bezeichnung, tiefe, geom) VALUES ('S1', 2, GeomFromText('POINT(1614200 5942100)', 3857)), "
                + "('S2', 5, GeomFromText('POINT(1614600 5942400)', 3857)), ('S3', 7, GeomFromText('POINT(1614900 5942700)', 3857))");
        d.execSQL("INSERT INTO leitung (bezeichnung, tiefe, geom) VALUES ('L1', 1, GeomFromText('LINESTRING(1614200 5942100, 1614900 5942700)', 3857))");
        List<JSONObject> layers = new ArrayList<>();
        for (Object o : (List<?>) h.getLayerList().getResultObject()) {
            JOgcLayer l = (JOgcLayer) o;
            if (l.getGeometryColumn().isEmpty()) continue;
            if (!h.addFieldsAndStyle(l)) throw new AssertionError(l.getLayerName());
            layers.add(l.getJsonObject().put("l_uuid", l.getLayerName()).put("srs", Integer.parseInt(l.getSrid())));
        }
        return layers;
    }

    /** The project's default workspace on the backend (handed to the app at login): the app's new workspace plus the layers. */
    static void defaultWorkspace(String project, List<JSONObject> layers) throws Exception {
        JSONObject ws = WorkspaceHelper.createWorkspace(false, new JSONArray(), "server");
        for (JSONObject l : layers) ws.getJSONArray("maplayers").put(l);
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                if (projects.getJSONObject(i).getString("rolename").equals(project)) projects.getJSONObject(i).put("default_workspace", ws);
            }
        }
    }

    /** Taps the spinner and picks the entry with the text from its list. */
    static void pick(JSpinner spinner, String text) {
        spinner.onClick(spinner);
        JSpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (text.equals(adapter.getItem(i).getText())) {
                spinner.setSelectedPosition(i);
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no spinner entry " + text);
    }

    /** The WMS layer as the add-WMS dialog makes it from the server's capabilities. */
    static JSONObject wmsLayer(String url, String name) throws Exception {
        HashMap<String, String> ds = new HashMap<>();
        ds.put("d_uuid", "qgis-WMS");
        ds.put("d_name", "QGIS WMS");
        ds.put("d_url", url);
        ds.put("d_auth_mode", "n");
        List<JOgcLayer> layers = (List<JOgcLayer>) JWmsParser.downloadCapabilities(ds).getResultObject();
        for (JOgcLayer l : layers) l.setSelected(l.getLayerName().equals(name));
        return JWmsParser.addWfsCapabilities(layers).get(0);
    }

    /** Opens the overflow menu of a row (its iv_menu) and picks the entry with the id in the popup. */
    static void rowMenu(View row, int id) throws Exception {
        Menu m = ((ActionMenuView) row.findViewById(R.id.iv_menu)).getMenu();
        m.performIdentifierAction(m.getItem(0).getItemId(), 0);
        MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
        if (item == null || !item.isVisible()) throw new AssertionError("no menu entry " + row.getResources().getResourceEntryName(id));
        // what a tap on the entry does: its click listener
        item.getClass().getMethod("invoke").invoke(item);
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        AppHost.waitFor(() -> true, 0);
    }

    /** The row of a list whose title starts with the name. */
    static View row(RecyclerView list, String name) {
        try {
            AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("empty list, toast: " + toast(), e);
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View r = row(list, i);
            for (TextView t : views(r, TextView.class)) {
                if (t.getText().toString().startsWith(name)) return r;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the drawer entry child under the group entry (both by their string ids). */
    static void drawer(MapFragment map, int group, int child) {
        ListView menu = map.getView().getRootView().findViewById(R.id.lv_menu);
        AppHost.waitFor(() -> menu.getAdapter() != null, 20000);
        String g = map.getString(group), c = map.getString(child);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View v = menu.getAdapter().getView(i, null, menu);
            TextView name = v.findViewById(R.id.tv_group_name);
            if (name == null || !g.contentEquals(name.getText())) continue;
            ViewGroup children = v.findViewById(R.id.ll_children);
            for (int j = 0; j < children.getChildCount(); j++) {
                View e = children.getChildAt(j);
                if (c.contentEquals(((TextView) e.findViewById(R.id.tv_child_name)).getText())) {
                    e.findViewById(R.id.ll_child).performClick();
                    AppHost.waitFor(() -> true, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + g + " / " + c);
    }

    /** Drawer: Project / Layers, once the list has loaded. */
    static LayerListFragment openLayerList(MapFragment map) {
        drawer(map, R.string.m_project, R.string.m_layers);
        LayerListFragment list = fragment(map.requireActivity(), LayerListFragment.class);
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 20000);
        return list;
    }

    /** Waits for the screen the activity shows under the class name. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        Object[] f = new Object[1];
        AppHost.waitFor(() -> (f[0] = activity.getSupportFragmentManager().findFragmentByTag(type.getName())) != null
                && ((Fragment) f[0]).getView() != null, 20000);
        return type.cast(f[0]);
    }

    /** Waits for the dialog the host shows (in its child fragments) under the class name, and for its loading to end. */
    static <T extends DialogFragment> T dialog(Fragment host, Class<T> type) {
        Object[] f = new Object[1];
        try {
            AppHost.waitFor(() -> (f[0] = host.getChildFragmentManager().findFragmentByTag(type.getName())) != null
                    && ((Fragment) f[0]).getView() != null && !loading(((Fragment) f[0]).getView()), 20000);
        } catch (AssertionError e) {
            throw new AssertionError("no " + type.getSimpleName() + " in " + host.getChildFragmentManager().getFragments()
                    + ", toast: " + toast(), e);
        }
        return type.cast(f[0]);
    }

    /** The text of the last toast (the app's toasts are custom views). */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null) return null;
        if (t.getView() == null) return ShadowToast.getTextOfLatestToast();
        StringBuilder b = new StringBuilder();
        collectText(t.getView(), b);
        return b.toString();
    }

    private static void collectText(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), b);
        }
    }

    static boolean loading(View root) {
        View l = root.findViewById(R.id.loading_view);
        return l != null && l.getVisibility() == View.VISIBLE;
    }

    /** Picks the menu item with the id from any action menu in the view tree. */
    static void action(View root, int id) {
        if (!perform(root, id)) throw new AssertionError("no menu item " + root.getResources().getResourceEntryName(id));
        AppHost.waitFor(() -> true, 0);
    }

    private static boolean perform(View v, int id) {
        if (v instanceof ActionMenuView) {
            Menu m = ((ActionMenuView) v).getMenu();
            if (m.findItem(id) != null) return m.performIdentifierAction(id, 0);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (perform(((ViewGroup) v).getChildAt(i), id)) return true;
            }
        }
        return false;
    }

    /** The alert dialog shown last that is still showing. */
    static AlertDialog latestAlert() {
        AlertDialog[] found = new AlertDialog[1];
        try {
            AppHost.waitFor(() -> {
                List<Dialog> shown = ShadowDialog.getShownDialogs();
                for (int i = shown.size() - 1; i >= 0; i--) {
                    if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                        found[0] = (AlertDialog) shown.get(i);
                        return true;
                    }
                }
                return false;
            }, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("no dialog, toast: " + toast(), e);
        }
        return found[0];
    }

    /** The back key on a dialog. */
    static void back(DialogFragment dialog) {
        Dialog d = dialog.getDialog();
        d.onBackPressed();
        AppHost.waitFor(() -> true, 0);
    }

    /** The back key on the activity (the screen on top handles it). */
    static void back(FragmentActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.waitFor(() -> true, 0);
    }

    /** Ticks the check box of a row. */
    static void check(View row) {
        ((CheckBox) row.findViewById(R.id.cb_add)).setChecked(true);
    }

    /** The views of the type in the tree, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Waits for a dialog shown by the activity under the tag, and for its loading to end. */
    static Fragment shownDialog(FragmentActivity activity, String tag) {
        Object[] f = new Object[1];
        AppHost.waitFor(() -> (f[0] = activity.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && ((Fragment) f[0]).getView() != null && !loading(((Fragment) f[0]).getView()), 20000);
        return (Fragment) f[0];
    }

    /** Picks the entry with the title in the popup menu shown last. */
    static void popupItem(String title) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                // what a tap on the entry does: its click listener, then the menu's
                item.getClass().getMethod("invoke").invoke(item);
                popup.dismiss();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no popup entry " + title);
    }

    /** The current workspace as the app stored it. */
    static JSONObject savedWorkspace() {
        return UserDbHelper.getInstance().getWorkspace(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid());
    }

    /** The layer with the name (or of the type) in the current workspace as the app stored it. */
    static JSONObject savedLayer(String name) throws Exception {
        return savedLayerWith("l_name", name);
    }

    /** The map's tile or vector layer whose data source is of the class, once the map has it. */
    static Layer layerOf(MapView mapView, Class<?> dataSource) {
        Layer[] found = new Layer[1];
        AppHost.waitFor(() -> {
            for (int i = 0; i < mapView.getLayers().count(); i++) {
                Layer l = mapView.getLayers().get(i);
                Object ds = l instanceof TileLayer ? ((TileLayer) l).getDataSource() : l instanceof VectorLayer ? ((VectorLayer) l).getDataSource() : null;
                if (dataSource.isInstance(ds)) found[0] = l;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    static JSONObject savedLayerOfType(String type) throws Exception {
        return savedLayerWith("l_ds_type", type);
    }

    private static JSONObject savedLayerWith(String key, String value) throws Exception {
        JSONArray layers = savedWorkspace().getJSONArray("maplayers");
        for (int i = 0; i < layers.length(); i++) {
            if (layers.getJSONObject(i).getString(key).equals(value)) return layers.getJSONObject(i);
        }
        throw new AssertionError("no layer with " + key + " " + value + " saved");
    }

    /** The row at the position of a list, laid out as the screen shows it. */
    static View row(RecyclerView list, int position) {
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position, 20000);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(position);
        if (h == null) throw new AssertionError("row " + position + " not laid out");
        return h.itemView;
    }
}
