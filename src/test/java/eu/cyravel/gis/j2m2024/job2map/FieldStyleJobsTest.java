/*
 * Tests that change the fields, display fields and styles of a SpatiaLite schacht layer through
 * its property dialogs, then read the result back from the stored workspace JSON. setUp builds a
 * workspace with three layers (schacht, the QGIS WFS layer poi with an extra field typ, and a
 * SpatiaLite strasse layer), logs in and opens schacht's properties. Every dialog is reached
 * through the layer list's child fragment manager. The static helpers menu, choose and tapRow
 * drive action menus, spinners and list rows, and fail with an AssertionError that lists what was
 * there.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.LayerSettingsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStylesetContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.DisplayFieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditVectorLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.EditFieldDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditStyleDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditStylesetDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.SymbolPickerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.EditVtFieldDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.FieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JFunctionSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Fields and styles of a layer, from the layer's properties; the result is kept in the workspace. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetDirs.class)
public class FieldStyleJobsTest {

    /**
     * The schacht layer configuration; its l_uuid selects the layer whose saved state the tests
     * read.
     */
    private JSONObject db;
    /**
     * The WFS layer configuration as added to the workspace, including the field typ the server
     * lacks.
     */
    private JSONObject poi;
    /**
     * The layer list. Its child fragment manager hosts every dialog these tests open.
     */
    private LayerListFragment list;
    /**
     * The properties of schacht; one test swaps it for the properties of poi.
     */
    private EditVectorLayerDialog props;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
        // The name column holds Nord, Süd, Nord: three rows with two distinct values.
        db = dbLayer("netz.sqlite", "schacht", "Nord", "Süd", "Nord");
        // QGIS Server's WFS layer poi (its configuration also lists a field typ the server does not have) and the WPS for its values
        poi = WfsLayerJobsTest.addedWfsLayer(QgisServer.start().url(), "poi");
        // Copies the field at index 1 under the uuid, name and alias typ. The server has no such
        // attribute, which the error-toast test relies on.
        poi.getJSONArray("fields").put(new JSONObject(poi.getJSONArray("fields").getJSONObject(1).toString())
                .put("vf_c_uuid", "poi-typ").put("vf_c_name", "typ").put("vf_c_alias", "typ"));
        WpsServer.start();
        // Wraps schacht, poi and strasse into the workspace before login, so the login loads them.
        workspaceWith("demo_pro_karten", db, poi, dbLayer("netz.sqlite", "strasse", "Hauptstraße", "Bahnweg"));
        MapFragment map = AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW);
        list = openLayerList(map);
        props = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
    }

    @After
    public void tearDown() throws Exception {
        // Pending work is settled before the backend goes down.
        settle();
        BackendServer.stop();
    }

    @Test
    public void picklistOfDistinctValuesIsKeptForTheField() throws Exception {
        menu(field(props, JTextView.class, R.string.v_t_attribute_form), R.id.action_edit);
        FieldListDialog fields = dialog(list.getChildFragmentManager(), FieldListDialog.class);
        // Opens the field list of the attribute form and then the field "name".
        tapRow(fields, "name");
        EditFieldDialog edit = dialog(list.getChildFragmentManager(), EditFieldDialog.class);
        JSpinner<?> widget = edit.requireView().findViewById(R.id.sp_inputtype);
        choose(widget, edit.getString(R.string.sp_i_picklist));
        // Loads the layer's distinct values into the picklist and waits up to 30 s for loading to
        // end.
        menu(widget, R.id.action_distinct);
        AppHost.waitFor(() -> !loading(edit), 30000);
        back(edit);
        back(fields);
        JSONObject name = savedField("name");
        assertEquals(2, name.getInt("vf_cit"));
        JSONArray picklist = name.getJSONArray("vf_picklist");
        // Nord, Süd, Nord give two entries, so a value appears only once.
        assertEquals(2, picklist.length());
        assertTrue(picklist.toString(), picklist.toString().contains("Nord") && picklist.toString().contains("Süd"));
    }

    @Test
    public void picklistIsLoadedFromAnotherSpatialiteLayersField() throws Exception {
        EditFieldDialog edit = editName(R.string.sp_i_picklist);
        loadFrom(edit, "strasse", "name", null);
        back(edit);
        back(dialog(list.getChildFragmentManager(), FieldListDialog.class));
        String picklist = savedField("name").getJSONArray("vf_picklist").toString();
        // Values come from strasse only; schacht's own "Nord" must not appear.
        assertTrue(picklist, picklist.contains("Hauptstraße") && picklist.contains("Bahnweg") && !picklist.contains("Nord"));
    }

    @Test
    public void valueMapIsLoadedFromAnotherSpatialiteLayersFields() throws Exception {
        EditFieldDialog edit = editName(R.string.sp_i_value_map);
        loadFrom(edit, "strasse", "name", "nr");
        back(edit);
        back(dialog(list.getChildFragmentManager(), FieldListDialog.class));
        String pairs = savedField("name").getJSONArray("vf_keyvaluepairs").toString();
        // Values come from strasse's name and descriptions from nr.
        assertTrue(pairs, pairs.contains("Hauptstraße") && pairs.contains("Bahnweg"));
    }

    @Test
    public void virtualFieldWithTestedSqlIsAddedToTheLayer() throws Exception {
        menu(field(props, JTextView.class, R.string.v_t_attribute_form), R.id.action_edit);
        FieldListDialog fields = dialog(list.getChildFragmentManager(), FieldListDialog.class);
        menu(fields.requireView(), R.id.action_virtualfield);
        EditVtFieldDialog vt = dialog(list.getChildFragmentManager(), EditVtFieldDialog.class);
        ((JEditText) vt.requireView().findViewById(R.id.et_alias)).setText("Bezeichnung");
        menu(vt.requireView().findViewById(R.id.tv_query), R.id.action_edit);
        SqlFilterDialog sql = dialog(list.getChildFragmentManager(), SqlFilterDialog.class);
        ((JEditText) sql.requireView().findViewById(R.id.et_query)).setText("upper(\"name\") || '-' || \"nr\"");
        back(sql);
        back(vt);
        back(fields);
        JSONObject vf = savedField("Bezeichnung");
        // The virtual field is found by its alias, and the query is kept verbatim.
        assertEquals(8, vf.getInt("vf_c_data_type"));
        assertEquals("upper(\"name\") || '-' || \"nr\"", vf.getString("vf_vtquery"));
    }

    @Test
    public void displayFieldsAreKeptInTheLayer() throws Exception {
        menu(field(props, JTextView.class, R.string.v_t_display_fields), R.id.action_edit);
        DisplayFieldListDialog display = dialog(list.getChildFragmentManager(), DisplayFieldListDialog.class);
        JSpinner<?> fields = display.requireView().findViewById(R.id.sp_fields);
        choose(fields, "nr");
        menu(fields, R.id.action_add);
        back(display);
        back(props);
        JSONArray shown = savedLayer(list, db.getString("l_uuid")).getJSONArray("l_display_fields");
        // Adding nr brings the list to two entries, with nr appended second after the one already
        // there.
        assertEquals(2, shown.length());
        assertEquals("nr", shown.getJSONObject(1).getString("name"));
    }


    @Test
    public void styleWithRuleSqlAndSymbolIsAddedToTheStyleset() throws Exception {
        menu(field(props, JStyleView.class, R.string.v_t_style_set), R.id.action_edit);
        EditStylesetDialog styleset = dialog(list.getChildFragmentManager(), EditStylesetDialog.class);
        // The shared helper names the set "Nach Lage" and adds the style Norden with its rule.
        EditStyleDialog style = nordenStyle(styleset, "Nach Lage");
        views(style.requireView().findViewById(R.id.mv_marker), ImageView.class).get(0).performClick();
        SymbolPickerDialog symbols = dialog(list.getChildFragmentManager(), SymbolPickerDialog.class, SymbolPickerDialog.name);
        choose(symbols.requireView().findViewById(R.id.sp_category), "Standard");
        RecyclerView grid = symbols.requireView().findViewById(R.id.recyclerView);
        // The grid is laid out so that its child views exist before one is picked.
        layout(grid);
        // The third symbol of category Standard; it is stored as square.png below.
        grid.getChildAt(2).findViewById(R.id.cardView).performClick();
        AppHost.waitFor(() -> !symbols.isAdded(), 30000);
        back(style);
        back(styleset);
        back(props);
        JSONObject set = savedLayer(list, db.getString("l_uuid")).getJSONObject("styleset");
        assertEquals("Nach Lage", set.getString("vs_styleset_name"));
        JSONObject added = null;
        // Looks up the style by name, since the set holds other styles besides Norden.
        for (int i = 0; i < set.getJSONArray("styles").length(); i++) {
            if (set.getJSONArray("styles").getJSONObject(i).optString("vs_name").equals("Norden")) added = set.getJSONArray("styles").getJSONObject(i);
        }
        assertEquals("\"name\" = 'Nord'", added.getString("vs_filter"));
        assertEquals("j2m_symbols/standard/square.png", added.getString("vs_symbol"));
    }

    @Test
    public void styleIsAddedToANewStyleset() throws Exception {
        JSONObject set = new JSONObject();
        for (JMapLayer layer : new ViewModelProvider(list).get(LayerListModel.class).getLayerList()) {
            // Opens the styleset dialog on an empty JSONObject for the schacht layer. The dialog
            // writes into that same object, so the asserts below read set directly.
            if (layer.getUuid().equals(db.getString("l_uuid"))) EditStylesetDialog.getDialog(new JStylesetContainer(layer, set, true)).show(list.getChildFragmentManager(), EditStylesetDialog.class.getName());
        }
        EditStylesetDialog styleset = dialog(list.getChildFragmentManager(), EditStylesetDialog.class);
        EditStyleDialog style = nordenStyle(styleset, "Neu");
        back(style);
        // One style in the set's list after the style dialog closes.
        assertEquals(1, ((RecyclerView) styleset.requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        back(styleset);
        assertEquals("Neu", set.getString("vs_styleset_name"));
        assertEquals("Norden", set.getJSONArray("styles").getJSONObject(0).getString("vs_name"));
    }


    @Test
    public void jsonFieldsOfAFieldAreKept() throws Exception {
        menu(field(props, JTextView.class, R.string.v_t_attribute_form), R.id.action_edit);
        FieldListDialog fields = dialog(list.getChildFragmentManager(), FieldListDialog.class);
        tapRow(fields, "name");
        EditFieldDialog edit = dialog(list.getChildFragmentManager(), EditFieldDialog.class);
        JSpinner<?> widget = edit.requireView().findViewById(R.id.sp_inputtype);
        choose(widget, edit.getString(R.string.sp_i_json));
        menu(widget, R.id.action_edit);
        JsonFieldListDialog json = null;
        // The JSON field list is found by type among the child fragments. It is copied into
        // jsonList because json is reassigned in the loop and so cannot be captured by the lambda.
        for (Fragment f : list.getChildFragmentManager().getFragments()) if (f instanceof JsonFieldListDialog) json = (JsonFieldListDialog) f;
        JsonFieldListDialog jsonList = json;
        AppHost.waitFor(() -> !loading(jsonList), 30000);
        menu(jsonList.requireView(), R.id.action_jsonfield);
        AlertDialog add = LibraryJobsTest.alert();
        ((JEditText) add.findViewById(R.id.et_name)).setText("tiefe");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(jsonList);
        back(edit);
        back(fields);
        JSONObject name = savedField("name");
        assertEquals(15, name.getInt("vf_cit"));
        // The sub-field is stored under jsonfields of the field name.
        assertEquals("tiefe", name.getJSONArray("jsonfields").getJSONObject(0).getString("vf_c_name"));
    }

    @Test
    public void ruleSqlTheTableRejectsIsNotTakenIntoTheStyle() throws Exception {
        menu(field(props, JStyleView.class, R.string.v_t_style_set), R.id.action_edit);
        EditStylesetDialog styleset = dialog(list.getChildFragmentManager(), EditStylesetDialog.class);
        menu(styleset.requireView(), R.id.action_add);
        EditStyleDialog style = dialog(list.getChildFragmentManager(), EditStyleDialog.class);
        menu(style.requireView().findViewById(R.id.et_query), R.id.action_edit);
        SqlFilterDialog sql = dialog(list.getChildFragmentManager(), SqlFilterDialog.class);
        ((JEditText) sql.requireView().findViewById(R.id.et_query)).setText("\"kein_feld\" = 1");
        // Leaving the filter editor checks the SQL. Here it is rejected: a toast names the column,
        // the editor stays open, and the style's rule stays empty.
        sql.requireDialog().onBackPressed();
        assertTrue(DatasourceAuthJobsTest.toast().contains("kein_feld"));
        assertTrue(sql.isAdded());
        assertEquals("", ((JTextView) style.requireView().findViewById(R.id.et_query)).getText());
    }

    @Test
    public void picklistIsLoadedFromTheValuesOfAWfsLayersField() throws Exception {
        EditFieldDialog edit = editName(R.string.sp_i_picklist);
        loadFrom(edit, "poi", "name", null);
        back(edit);
        back(dialog(list.getChildFragmentManager(), FieldListDialog.class));
        // The values of poi's name field, in this order, with no descriptions.
        assertEquals("[{\"value\":\"Brunnen\"},{\"value\":\"Kirche\"},{\"value\":\"Schule\"}]",
                savedField("name").getJSONArray("vf_picklist").toString());
    }

    @Test
    public void valueMapIsLoadedFromTheValuesAndDescriptionsOfAWfsLayer() throws Exception {
        EditFieldDialog edit = editName(R.string.sp_i_value_map);
        loadFrom(edit, "poi", "name", "height");
        back(edit);
        back(dialog(list.getChildFragmentManager(), FieldListDialog.class));
        // Each name is paired with its height as the description.
        assertEquals("[{\"value\":\"Brunnen\",\"des\":\"735\"},{\"value\":\"Kirche\",\"des\":\"720\"},{\"value\":\"Schule\",\"des\":\"710\"}]",
                savedField("name").getJSONArray("vf_keyvaluepairs").toString());
    }

    @Test
    public void valueWithTwoDescriptionsIsNotTakenIntoTheValueMap() throws Exception {
        // a second Kirche, at another height, comes onto the server
        HttpURLConnection c = (HttpURLConnection) new URL(QgisServer.start().url() + "?SERVICE=WFS").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(("<wfs:Transaction service=\"WFS\" version=\"1.1.0\" xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:qgs=\"http://www.qgis.org/gml\">"
                + "<wfs:Insert><qgs:poi><qgs:name>Kirche</qgs:name><qgs:height>700</qgs:height></qgs:poi></wfs:Insert></wfs:Transaction>").getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<totalInserted>1<"));
        EditFieldDialog edit = editName(R.string.sp_i_value_map);
        loadFrom(edit, "poi", "name", "height");
        // Kirche now maps to both 720 and 700, so the value map is refused with a toast and stays
        // empty.
        assertEquals(edit.getString(R.string.t_value_map_not_unique), DatasourceAuthJobsTest.toast());
        assertEquals(0, ((RecyclerView) edit.requireView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Stops the server, since the insert changed its data.
        QgisServer.stop();
    }

    @Test
    public void fieldTheWfsServerDoesNotHaveEndsInTheErrorToast() throws Exception {
        EditFieldDialog edit = editName(R.string.sp_i_picklist);
        // Asks the server for typ, the field only the configuration lists; the server's error text
        // shows in the toast.
        loadFrom(edit, "poi", "typ", null);
        assertTrue(DatasourceAuthJobsTest.toast().contains("Unknown attribute: typ"));
    }

    @Test
    public void sqlFilterOfAWfsLayerListsTheValuesOfAFieldWithTheirCount() throws Exception {
        back(props);
        // Leaves the schacht properties first, then opens those of poi.
        props = openProperties(list, poi.getString("l_uuid"), EditVectorLayerDialog.class);
        menu(field(props, JSpinner.class, R.string.v_t_layer_filter), R.id.action_new);
        SqlFilterDialog sql = dialog(list.getChildFragmentManager(), SqlFilterDialog.class);
        JFunctionSpinner functions = sql.requireView().findViewById(R.id.sp_functions);
        functions.findViewById(R.id.tv_text).performClick();
        // Picks the field "(name)" from the function list's alert.
        FeatureHost.text(LibraryJobsTest.alert().findViewById(R.id.recyclerView), "(name)").performClick();
        menu(functions, R.id.action_distinct_values);
        AppHost.waitFor(() -> !loading(sql), 30000);
        RecyclerView values = sql.requireView().findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Collects row texts until row returns null past the last row.
        for (int i = 0; FeatureHost.row(values, i) != null; i++) rows.add(((TextView) FeatureHost.row(values, i).findViewById(R.id.textView)).getText().toString());
        // Each value with its count; every name occurs once on the server.
        assertEquals(List.of("'Brunnen' (1)", "'Kirche' (1)", "'Schule' (1)"), rows);
        // Tapping the second row puts the quoted value into the query.
        FeatureHost.row(values, 1).findViewById(R.id.cv_item).performClick();
        assertEquals("'Kirche'", ((JEditText) sql.requireView().findViewById(R.id.et_query)).getText().toString().trim());
    }

    // ---------------------------------------------------------------- helpers

    /** Names the style set, adds the style "Norden" to it and gives the style the SQL rule "name" = 'Nord' in the filter editor (back from it). */
    private EditStyleDialog nordenStyle(EditStylesetDialog styleset, String setName) {
        ((JEditText) styleset.requireView().findViewById(R.id.et_name)).setText(setName);
        // The set's name is typed before the style is added. The style dialog is returned still
        // open, so callers decide how to close it.
        menu(styleset.requireView(), R.id.action_add);
        EditStyleDialog style = dialog(list.getChildFragmentManager(), EditStyleDialog.class);
        ((JEditText) style.requireView().findViewById(R.id.et_style_name)).setText("Norden");
        menu(style.requireView().findViewById(R.id.et_query), R.id.action_edit);
        SqlFilterDialog sql = dialog(list.getChildFragmentManager(), SqlFilterDialog.class);
        ((JEditText) sql.requireView().findViewById(R.id.et_query)).setText("\"name\" = 'Nord'");
        // Leaving the filter editor takes the rule into the style.
        back(sql);
        return style;
    }

    /** Opens the field "name" of the layer's attribute form and picks the widget. */
    private EditFieldDialog editName(int widget) {
        // Leaves the field list open underneath, so callers close the edit dialog and then
        // FieldListDialog.
        menu(field(props, JTextView.class, R.string.v_t_attribute_form), R.id.action_edit);
        tapRow(dialog(list.getChildFragmentManager(), FieldListDialog.class), "name");
        EditFieldDialog edit = dialog(list.getChildFragmentManager(), EditFieldDialog.class);
        choose(edit.requireView().findViewById(R.id.sp_inputtype), edit.getString(widget));
        return edit;
    }

    /** The widget's "load from layer": the layer, its value field and (for a value map) description field, OK. */
    private static void loadFrom(EditFieldDialog edit, String layer, String value, String description) {
        // Opens the widget's load-from-layer dialog, the newest alert.
        menu(edit.requireView().findViewById(R.id.sp_inputtype), R.id.action_layer);
        AlertDialog from = LibraryJobsTest.alert();
        choose(from.findViewById(R.id.sp_layer), layer);
        // Without a description the picklist's single field spinner is used; otherwise the value
        // and description spinners. For example, ("poi", "name", "height") picks name as value and
        // height as description.
        choose(from.findViewById(description == null ? R.id.sp_field : R.id.sp_field_value), value);
        if (description != null) choose(from.findViewById(R.id.sp_field_description), description);
        from.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once loading has ended (at most 30 s), so callers can check the list or the
        // toast at once.
        AppHost.waitFor(() -> !loading(edit), 30000);
    }

    /** Leaves the layer's properties and the layer list (both save) and returns the field as the stored workspace holds it. */
    private JSONObject savedField(String alias) throws Exception {
        // Leaving the properties saves them before the stored layer is read.
        back(props);
        JSONArray f = savedLayer(list, db.getString("l_uuid")).getJSONArray("fields");
        for (int i = 0; i < f.length(); i++) {
            // Matches on vf_c_alias, not vf_c_name, so a virtual field is found by the alias given
            // to it.
            if (f.getJSONObject(i).optString("vf_c_alias").equals(alias)) return f.getJSONObject(i);
        }
        // Fails with every stored field listed when none has the alias.
        throw new AssertionError("no field " + alias + " in " + f);
    }

    /** Picks the menu item from the action menus inside the view. */
    static void menu(View root, int id) {
        // Takes the first action menu that holds the item, so the order in which views returns
        // them decides which menu is used when several have it.
        for (ActionMenuView m : views(root, ActionMenuView.class)) {
            Menu menu = m.getMenu();
            if (menu.findItem(id) != null) {
                menu.performIdentifierAction(id, 0);
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        // The error names the item by its resource entry name.
        throw new AssertionError("no menu item " + root.getResources().getResourceEntryName(id));
    }

    /** Opens the spinner's list and taps the entry with the text. */
    static void choose(JSpinner<?> spinner, String text) {
        // Opens the spinner's list before selecting.
        spinner.onClick(spinner);
        for (int i = 0; i < spinner.getAdapter().getItemCount(); i++) {
            // contentEquals compares against the CharSequence without converting it to a String
            // first. The first entry that matches is selected.
            if (text.contentEquals(spinner.getAdapter().getItem(i).getText())) {
                spinner.setSelectedPosition(i);
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        StringBuilder all = new StringBuilder();
        // On failure, lists every entry separated by '|'.
        for (int i = 0; i < spinner.getAdapter().getItemCount(); i++) all.append(spinner.getAdapter().getItem(i).getText()).append('|');
        throw new AssertionError("no entry " + text + " in " + all);
    }

    /** Taps the row of the dialog's list whose text holds the given text. */
    static void tapRow(Fragment f, String text) {
        RecyclerView rv = f.requireView().findViewById(R.id.recyclerView);
        // Only laid-out children are searched, so the list is laid out first; a row outside them
        // is not found.
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            TextView tv = row.findViewById(R.id.textView);
            // The first row whose text contains the given text wins, so a shorter text can also
            // match a longer label.
            if (tv != null && tv.getText().toString().contains(text)) {
                row.findViewById(R.id.cv_item).performClick();
                AppHost.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
