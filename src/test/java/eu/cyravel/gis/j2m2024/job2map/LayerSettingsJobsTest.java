/*
 * Robolectric tests that open each layer kind's properties dialog, change fields and press back.
 * Then they leave the list and read the layer back from the workspace stored in the user database.
 * The helpers build layers as the app's add dialogs do: from capabilities downloaded from local
 * test servers, or from a spatialite table made on the spot. They put these layers into a
 * project's default workspace on the backend, which every test that uses it does before logging
 * in. Views are found by walking the view tree and matching a field's title or hint text. Waits
 * are bounded by AppHost.waitFor timeouts rather than fixed sleeps.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WorkspaceHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmsParser;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWmtsParser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditJ2MLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditLocationLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditMfLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditVectorLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmtsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.BaselayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;

/** Layer properties: each layer kind's dialog, from the layer list; the change is kept in the workspace. */
@RunWith(RobolectricTestRunner.class)
public class LayerSettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // The wait comes before BackendServer.stop, so app threads that may still call the backend
        // finish while it is up.
        settle();
        BackendServer.stop();
    }

    @Test
    public void locationLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditLocationLayerDialog dialog = openProperties(list, "MY_LOCATION", EditLocationLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Mein Standort");
        // "21.0" is stored as vs_size of the first style in the layer's styleset and compared with
        // a tolerance of 0.01.
        field(dialog, JEditText.class, R.string.v_t_size).setText("21.0");
        back(dialog);
        JSONObject layer = savedLayer(list, "MY_LOCATION");
        assertEquals("Mein Standort", layer.getString("l_legend_name"));
        assertEquals(21.0, layer.getJSONObject("styleset").getJSONArray("styles").getJSONObject(0).getDouble("vs_size"), 0.01);
    }

    @Test
    public void sizeOfOnlyADecimalPointKeepsTheLocationPropertiesOpen() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        EditLocationLayerDialog dialog = openProperties(openLayerList(map), "MY_LOCATION", EditLocationLayerDialog.class);
        // A size of only "." cannot be read as a number. Back is pressed on the dialog directly,
        // because back() waits for the dialog to go away, which it must not do here.
        field(dialog, JEditText.class, R.string.v_t_size).setText(".");
        dialog.requireDialog().onBackPressed();
        assertEquals(map.getString(R.string.t_enter_size), DatasourceAuthJobsTest.toast());
        assertTrue(dialog.isAdded());
    }


    @Test
    public void j2mLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditJ2MLayerDialog dialog = openProperties(list, "IMAGE", EditJ2MLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Fotos");
        // The category checkbox is saved under the key l_resuse_category, as spelled here.
        field(dialog, JCheckbox.class, R.string.v_t_category).setChecked(true);
        back(dialog);
        JSONObject layer = savedLayer(list, "IMAGE");
        assertEquals("Fotos", layer.getString("l_legend_name"));
        assertTrue(layer.getBoolean("l_resuse_category"));
    }

    @Test
    public void vectorLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        // No names are given, so the table has no rows; only its layer entry matters here.
        JSONObject db = dbLayer("netz.sqlite", "schacht");
        workspaceWith("demo_pro_karten", db);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditVectorLayerDialog dialog = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Schächte");
        field(dialog, JCheckbox.class, R.string.v_t_queryable).setChecked(false);
        back(dialog);
        JSONObject layer = savedLayer(list, db.getString("l_uuid"));
        assertEquals("Schächte", layer.getString("l_legend_name"));
        assertFalse(layer.getBoolean("l_query"));
    }


    @Test
    public void wmsLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        JSONObject wms = wmsLayer(QgisServer.start().url(), "poi");
        workspaceWith("demo_pro_karten", wms);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditWmsLayerDialog dialog = openProperties(list, wms.getString("l_uuid"), EditWmsLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Punkte");
        field(dialog, JCheckbox.class, R.string.v_t_layer_status).setChecked(false);
        back(dialog);
        JSONObject layer = savedLayer(list, wms.getString("l_uuid"));
        assertEquals("Punkte", layer.getString("l_legend_name"));
        assertFalse(layer.getBoolean("l_active"));
    }

    @Test
    public void queryableWmsBaseLayerStaysQueryable() throws Exception {
        JSONObject wms = wmsLayer(QgisServer.start().url(), "poi").put("l_baselayer", true);
        // The layer starts queryable, so the check after saving shows the flag was kept and not
        // merely defaulted.
        assertTrue(wms.getBoolean("l_query"));
        workspaceWith("demo_pro_karten", wms);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        drawer(map, R.string.m_base_layers);
        BaselayerListFragment list = screen(map, BaselayerListFragment.class);
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 30000);
        // Back is pressed without any change, so the saved l_query shows what the base-layer
        // dialog itself keeps.
        back(openProperties(list, wms.getString("l_uuid"), EditWmsLayerDialog.class));
        assertTrue(savedLayer(list, "baselayers", wms.getString("l_uuid")).getBoolean("l_query"));
    }

    @Test
    public void wmtsLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        JSONObject wmts = wmtsLayer(MapCacheServer.start().capabilitiesUrl(), "parcels");
        workspaceWith("demo_pro_karten", wmts);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditWmtsLayerDialog dialog = openProperties(list, wmts.getString("l_uuid"), EditWmtsLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Kacheln");
        back(dialog);
        assertEquals("Kacheln", savedLayer(list, wmts.getString("l_uuid")).getString("l_legend_name"));
    }

    @Test
    public void mapsforgeBaseLayerPropertiesAreKeptInTheWorkspace() throws Exception {
        File file = new File(JApplication.instance.getExternalMapDirectory(), "dorf.map");
        // The map file is written into the external map directory before login so the layer's
        // l_url points at an existing file.
        Files.write(file.toPath(), TinyMapFile.village());
        // the base layer as the app's add-map dialog (MfModel) makes it
        JSONObject mf = new JSONObject().put("l_uuid", "MF_DORF").put("l_legend_name", "dorf").put("l_name", "dorf.map")
                .put("l_url", file.getAbsolutePath()).put("l_baselayer", true).put("l_geom_column", "").put("l_geom_type", "")
                .put("l_ds_type", "MF").put("style", "default");
        workspaceWith("demo_pro_karten", mf);
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        drawer(map, R.string.m_base_layers);
        BaselayerListFragment list = screen(map, BaselayerListFragment.class);
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 30000);
        EditMfLayerDialog dialog = openProperties(list, "MF_DORF", EditMfLayerDialog.class);
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("Dorfkarte");
        field(dialog, JCheckbox.class, R.string.v_t_label).setChecked(false);
        back(dialog);
        JSONObject layer = savedLayer(list, "baselayers", "MF_DORF");
        assertEquals("Dorfkarte", layer.getString("l_legend_name"));
        // The label checkbox is saved as showmapforgelable.
        assertFalse(layer.getBoolean("showmapforgelable"));
    }

    @Test
    public void layerFilterIsAddedThroughTheFilterMenu() throws Exception {
        // Two rows are made, Nord with nr 1 and Süd with nr 2, so the filter query has data to
        // match.
        JSONObject db = dbLayer("netz.sqlite", "schacht", "Nord", "Süd");
        workspaceWith("demo_pro_karten", db);
        LayerListFragment list = openLayerList(AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW));
        EditVectorLayerDialog dialog = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
        // The filter spinner's menu entry opens SqlFilterDialog in the layer list's child fragment
        // manager, not in the properties dialog's.
        menu(field(dialog, JSpinner.class, R.string.v_t_layer_filter), R.id.action_new);
        SqlFilterDialog sql = dialog(list.getChildFragmentManager(), SqlFilterDialog.class);
        ((JEditText) sql.requireView().findViewById(R.id.et_name)).setText("Nur Nord");
        ((JEditText) sql.requireView().findViewById(R.id.et_query)).setText("\"name\" = 'Nord'");
        // Closing the filter dialog first and then the properties dialog saves the filter as
        // active with its query.
        back(sql);
        back(dialog);
        JSONObject filter = savedLayer(list, db.getString("l_uuid")).getJSONObject("l_layerfilter");
        assertTrue(filter.getBoolean("active"));
        assertEquals("\"name\" = 'Nord'", filter.getString("query"));
    }

    @Test
    public void emptyLegendNameKeepsThePropertiesOpenAndTheLayerUnchanged() throws Exception {
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        LayerListFragment list = openLayerList(map);
        EditJ2MLayerDialog dialog = openProperties(list, "IMAGE", EditJ2MLayerDialog.class);
        // The legend name is read from the stored workspace before any change, so it can be
        // compared after cancel.
        String before = storedLayer("maplayers", "IMAGE").getString("l_legend_name");
        field(dialog, JEditText.class, R.string.v_t_legend_name).setText("");
        dialog.requireDialog().onBackPressed();
        assertEquals(map.getString(R.string.t_enter_layer_legend_name), DatasourceAuthJobsTest.toast());
        assertTrue(dialog.isAdded());
        // Cancel from the dialog's menu closes it without saving, so the stored legend name must
        // equal the earlier one.
        menu(dialog.requireView(), R.id.action_cancel);
        AppHost.waitFor(() -> !dialog.isAdded(), 30000);
        assertEquals(before, savedLayer(list, "IMAGE").getString("l_legend_name"));
    }

    // ---------------------------------------------------------------- helpers

    /** Lets the app's background threads finish what they post to the screen, so nothing of one test runs in the next. */
    static void settle() {
        // Polls for up to 60000 ms until no thread other than the current one has a stack frame
        // whose class name starts with "eu.cyravel.".
        AppHost.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith("eu.cyravel."))), 60000);
    }

    /** A layer of the WMS as the add dialog (WmsModel) makes it from the capabilities. */
    static JSONObject wmsLayer(String url, String name) throws Exception {
        // The datasource map has the keys the parser reads; an empty auth mode is used for the
        // local server.
        HashMap<String, String> ds = new HashMap<>();
        ds.put("d_name", "WMS");
        ds.put("d_url", url);
        ds.put("d_auth_mode", "");
        JResult result = JWmsParser.downloadCapabilities(ds);
        // On a failed download, the full error message becomes the assertion text.
        assertFalse(String.valueOf(result.getFullErrorMessage()), result.isError());
        for (JOgcLayer l : (List<JOgcLayer>) result.getResultObject()) {
            // The first layer named name is taken; a null name takes the first layer of the
            // capabilities.
            if (name != null && !l.getLayerName().equals(name)) continue;
            l.setSelected(true);
            // The layer is marked selected and passed alone through addWfsCapabilities; the first
            // JSON object of the result is the layer returned.
            return JWmsParser.addWfsCapabilities(Collections.singletonList(l)).get(0);
        }
        throw new AssertionError("no layer " + name);
    }

    /** A layer of the WMTS as the add dialog (WmtsModel) makes it from the capabilities. */
    static JSONObject wmtsLayer(String url, String name) throws Exception {
        HashMap<String, String> ds = new HashMap<>();
        ds.put("d_url", url);
        // Auth mode "n" is set for the WMTS datasource. The layer is then matched by exact name,
        // and no match ends in an AssertionError.
        ds.put("d_auth_mode", "n");
        JResult result = JWmtsParser.downloadCapabilities(ds);
        assertFalse(String.valueOf(result.getFullErrorMessage()), result.isError());
        for (JOgcLayer l : (List<JOgcLayer>) result.getResultObject()) {
            if (l.getLayerName().equals(name)) return l.getJsonObject();
        }
        throw new AssertionError("no layer " + name);
    }

    /**
     * A spatialite point table (fields name, nr; a row for each name) in /job2Map/databases, turned into a layer as the app's add-database
     * dialog does (ExternalDbHelper.getLayerList, addFieldsAndStyle).
     */
    static JSONObject dbLayer(String file, String table, String... names) throws Exception {
        // The database is opened through the same singleton the app uses, at the given file name
        // in the external database directory.
        ExternalDbHelper db = ExternalDbHelper.getInstance(new File(JApplication.instance.getExternalDbDirectory(), file).getAbsolutePath());
        List<JSONObject> fields = new ArrayList<>();
        fields.add(new JSONObject().put("vf_c_name", "name").put("vf_c_data_type", 1).put("vf_c_not_null", false));
        fields.add(new JSONObject().put("vf_c_name", "nr").put("vf_c_data_type", 2).put("vf_c_not_null", false));
        // Creates a POINT table in EPSG:3857 with the two fields; the test stops if createTable
        // reports an error.
        assertFalse(db.createTable(table, "POINT", "3857", fields, true).isError());
        // Row i gets nr i + 1 and a point at x = 1614000 + i * 100, y = 5942000. For names Nord
        // and Süd that gives (Nord, 1, POINT(1614000 5942000)) and (Süd, 2, POINT(1614100
        // 5942000)).
        for (int i = 0; i < names.length; i++) {
            db.getDb().execSQL("INSERT INTO " + table + " (name, nr, geom) VALUES (?, ?, GeomFromText(?, 3857))",
                    new Object[]{names[i], i + 1, "POINT(" + (1614000 + i * 100) + " 5942000)"});
        }
        for (JOgcLayer l : (List<JOgcLayer>) db.getLayerList().getResultObject()) {
            // A layer is returned only if its name equals the table and addFieldsAndStyle
            // succeeds; otherwise the search goes on and ends in an AssertionError.
            if (l.getLayerName().equals(table) && db.addFieldsAndStyle(l)) return l.getJsonObject();
        }
        throw new AssertionError("no layer " + table);
    }

    /** The project's default workspace on the backend: the app's new workspace plus the given layers. */
    static void workspaceWith(String project, JSONObject... layers) throws Exception {
        // A new workspace is made, and each layer goes into baselayers if its l_baselayer is true,
        // otherwise into maplayers.
        JSONObject ws = WorkspaceHelper.createWorkspace(false, new JSONArray(), "default");
        for (JSONObject l : layers) ws.getJSONArray(l.optBoolean("l_baselayer") ? "baselayers" : "maplayers").put(l);
        // The backend's data object is locked while its projects are changed.
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                // Every project whose rolename equals project gets this workspace as
                // default_workspace; if none matches, nothing changes and no error is raised.
                if (projects.getJSONObject(i).getString("rolename").equals(project)) projects.getJSONObject(i).put("default_workspace", ws);
            }
        }
    }

    /** Clicks the drawer entry with the given label, as the user does. */
    static void drawer(MapFragment map, int labelId) {
        String label = map.getString(labelId);
        ListView lv = map.requireActivity().findViewById(R.id.lv_menu);
        // Waits up to 30000 ms for the drawer's adapter to be set.
        AppHost.waitFor(() -> lv.getAdapter() != null, 30000);
        ListAdapter adapter = lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each entry's view is made fresh by the adapter, with no view to reuse. The label's
            // TextView (tv_child_name) is searched in it.
            View item = adapter.getView(i, null, lv);
            for (TextView tv : views(item, TextView.class)) {
                if (tv.getId() == R.id.tv_child_name && label.contentEquals(tv.getText())) {
                    // Climbs from the label to its ll_child ancestor, which is the view that takes
                    // the click.
                    View row = tv;
                    while (row.getId() != R.id.ll_child) row = (View) row.getParent();
                    row.performClick();
                    AppHost.waitFor(() -> true, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    static <T extends Fragment> T screen(MapFragment map, Class<T> type) {
        FragmentActivity activity = map.requireActivity();
        Object[] found = new Object[1];
        // The one-element array carries the found fragment out of the lambda, since a lambda
        // cannot assign to a local variable. The fragment must be found under its class name and
        // have a view.
        AppHost.waitFor(() -> (found[0] = activity.getSupportFragmentManager().findFragmentByTag(type.getName())) != null
                && ((Fragment) found[0]).getView() != null, 30000);
        return type.cast(found[0]);
    }

    static LayerListFragment openLayerList(MapFragment map) {
        drawer(map, R.string.m_layers);
        LayerListFragment list = screen(map, LayerListFragment.class);
        // The list is returned only once its layer adapter is set.
        AppHost.waitFor(() -> list.getLayerAdapter() != null, 30000);
        return list;
    }

    /** Taps the row of the layer (by uuid) in the layer list and waits for its properties dialog to load. */
    static <T extends DialogFragment> T openProperties(Fragment list, String uuid, Class<T> dialogType) {
        // The LayerListModel is scoped to the given fragment and gives the layer's position in the
        // list. A later duplicate uuid replaces an earlier one, so the last match is used.
        List<JMapLayer> layers = new ViewModelProvider(list).get(LayerListModel.class).getLayerList();
        int pos = -1;
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getUuid().equals(uuid)) pos = i;
        }
        assertTrue("no layer " + uuid, pos >= 0);
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        // Lays out, scrolls and lays out again, so the view holder at pos is bound before its card
        // is clicked; without a layout, findViewHolderForAdapterPosition finds no holder.
        layout(rv);
        rv.scrollToPosition(pos);
        layout(rv);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.cv_item).performClick();
        return dialog(list.getChildFragmentManager(), dialogType);
    }

    static <T extends DialogFragment> T dialog(androidx.fragment.app.FragmentManager fm, Class<T> type) {
        // The tag defaults to the class name, under which the dialogs here are looked up.
        return dialog(fm, type, type.getName());
    }

    static <T extends DialogFragment> T dialog(androidx.fragment.app.FragmentManager fm, Class<T> type, String tag) {
        Object[] found = new Object[1];
        // A dialog counts as ready only once it has a view and its loading view is not visible;
        // this wait is bounded at 30000 ms.
        AppHost.waitFor(() -> (found[0] = fm.findFragmentByTag(tag)) != null
                && ((Fragment) found[0]).getView() != null && !loading((Fragment) found[0]), 30000);
        return type.cast(found[0]);
    }

    static boolean loading(Fragment f) {
        // If there is no loading_view, the fragment counts as not loading.
        View v = f.getView().findViewById(R.id.loading_view);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    static void layout(View v) {
        // Measures with exact sizes of 1080 by 8000 pixels, so the RecyclerView lays out and binds
        // rows even without a real window; the large height keeps many rows bound at once.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 8000);
    }

    /** The input (JEditText, JSpinner ...) of the screen whose title is the given string. */
    static <T extends View> T field(Fragment f, Class<T> type, int titleId) {
        // Checks each view of the given type in tree order, together with its descendants. The
        // first one holding a TextInputLayout hint or a TextView text equal to the title is
        // returned; no match ends in an AssertionError.
        String title = f.getString(titleId);
        for (T v : views(f.requireView(), type)) {
            for (View d : views(v, View.class)) {
                CharSequence text = d instanceof TextInputLayout ? ((TextInputLayout) d).getHint()
                        : d instanceof TextView ? ((TextView) d).getText() : null;
                if (text != null && title.contentEquals(text)) return v;
            }
        }
        throw new AssertionError("no field " + title);
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        // Pre-order walk: root comes before its children, and a match still has its children
        // searched.
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) list.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return list;
    }

    /** Presses back on a dialog, as the user does to save and close it. */
    static void back(DialogFragment dialog) {
        // Fails by timeout after 30000 ms if the dialog refuses to close, for example over a
        // missing value.
        dialog.requireDialog().onBackPressed();
        AppHost.waitFor(() -> !dialog.isAdded(), 30000);
    }

    /** Leaves the layer list with back (it saves) and returns the layer as the workspace in the user DB holds it. */
    static JSONObject savedLayer(Fragment list, String uuid) throws Exception {
        // Map layers are read from the maplayers array; base layers need the three-argument form
        // with "baselayers".
        return savedLayer(list, "maplayers", uuid);
    }

    static JSONObject savedLayer(Fragment list, String array, String uuid) throws Exception {
        FragmentActivity activity = list.requireActivity();
        // Back goes through the activity's dispatcher, as the user's back does. The stored layer
        // is read only after the list is removed.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHost.waitFor(() -> !list.isAdded(), 30000);
        return storedLayer(array, uuid);
    }

    static JSONObject storedLayer(String array, String uuid) throws Exception {
        // The workspace is read from the user database under the current project's config uuid,
        // not from the backend.
        JSONObject ws = UserDbHelper.getInstance().getWorkspace(JWorkspace.getInstance().getJUser().getCurrentProject().getConfigUuid());
        JSONArray layers = ws.getJSONArray(array);
        for (int i = 0; i < layers.length(); i++) {
            // optString gives "" for a layer without l_uuid, so such layers are skipped; the first
            // layer whose l_uuid matches is returned.
            if (layers.getJSONObject(i).optString("l_uuid").equals(uuid)) return layers.getJSONObject(i);
        }
        throw new AssertionError("no layer " + uuid + " in the stored workspace");
    }
}
