/*
 * Robolectric tests that drive the layer library screens against BackendServer. Layers, field
 * properties and stylesets are exported from the app into the server's library lists, or seeded
 * there with BackendServer.addToLibrary and then loaded or imported back. Each test starts from
 * FreshProcess.reset and a workspace holding one database layer (db), then logs in as AppHost.MAX
 * through open() or a helper built on it. It taps through row menus, popups and alerts, and
 * asserts either on the library entries the backend holds or on the layer as savedLayer reads it
 * back. Exports and list loads finish asynchronously, so each step waits through AppHost.waitFor
 * with a 30-second limit.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FieldStyleJobsTest.menu;
import static eu.cyravel.gis.j2m2024.job2map.LayerSettingsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.LayerImportModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.LayerImportDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditVectorLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.LoadLayerConfigDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.FieldListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.ImportFieldConfigDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.ImportStylesetDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** The layer library on the backend: layers, field properties and stylesets exported, listed, loaded and managed. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Project the workspace is created for; every seeded library entry carries it in its project,
     * i_project or s_project value.
     */
    private static final String PROJECT = "demo_pro_karten";
    /**
     * The workspace's single database layer as JSON. Tests read its l_uuid, l_name, fields and
     * styleset, and copy it through toString() before changing anything, so this object keeps the
     * values the assertions compare against.
     */
    private JSONObject db;
    /**
     * Set by open(); rowMenu, savedLayer and the dialog lookups in its child fragment manager all
     * go through this fragment.
     */
    private LayerListFragment list;

    @Before
    public void setUp() throws Exception {
        // Process state and the backend are reset before the layer is made, so no library entries
        // or settings carry over from an earlier test.
        FreshProcess.reset();
        AppHost.prepare(true);
        // One layer named schacht in netz.sqlite; the later assertions that l_name is "schacht"
        // rely on this.
        db = dbLayer("netz.sqlite", "schacht", "Nord", "Süd");
        workspaceWith(PROJECT, db);
    }

    @After
    public void tearDown() throws Exception {
        // settle() runs while the backend is still up; the server is stopped last.
        settle();
        BackendServer.stop();
    }

    private void open() throws Exception {
        // Logs in as AppHost.MAX, the user whose e-mail the own-entry tests put into c_email.
        list = openLayerList(AppHost.loginToMap(AppHost.MAX, AppHost.MAX_PW));
    }

    @Test
    public void layerIsExportedToTheLibrary() throws Exception {
        open();
        // The row is found by the layer's uuid rather than by a fixed position, then the export
        // item of its popup is picked.
        rowMenu(list, db.getString("l_uuid"), R.id.action_export);
        AlertDialog export = alert();
        ((JEditText) export.findViewById(R.id.et_name)).setText("Schächte Netz");
        ((JCheckbox) export.findViewById(R.id.cb_share)).setChecked(true);
        // The positive button starts the upload; the entry reaches the backend only later, hence
        // the wait.
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !BackendServer.library("maplayer").isEmpty(), 30000);
        // Only one entry exists at this point, so index 0 is the export. c_json holds the whole
        // layer JSON, from which l_name is read back.
        JSONObject entry = BackendServer.library("maplayer").get(0);
        assertEquals(db.getString("l_uuid"), entry.getString("uuid"));
        assertEquals("Schächte Netz", entry.getString("c_name"));
        assertTrue(entry.getBoolean("shared"));
        assertEquals("schacht", new JSONObject(entry.getString("c_json")).getString("l_name"));
    }

    @Test
    public void layerConfigIsLoadedFromTheLibrary() throws Exception {
        // A deep copy through toString() so db keeps its own legend name; the library version
        // differs only in l_legend_name, which makes the loaded value traceable.
        JSONObject other = new JSONObject(db.toString()).put("l_legend_name", "Kanalschächte");
        BackendServer.addToLibrary("maplayer", "uuid", libraryLayer("LIB_1", "Kanal", other));
        open();
        rowMenu(list, db.getString("l_uuid"), R.id.action_load);
        LoadLayerConfigDialog load = dialog(list.getChildFragmentManager(), LoadLayerConfigDialog.class);
        // Tapping the only library row selects it; the back press closes the list, after which the
        // alert asking which properties to take over is awaited.
        tapRow(load, 0);
        load.requireDialog().onBackPressed();
        AlertDialog select = alert();
        ((JCheckbox) select.findViewById(R.id.cb_legend_name)).setChecked(true);
        // Only the legend-name box is ticked before confirming. The assertion reads the layer as
        // saved, so it checks that the value was stored, not just shown.
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Kanalschächte", savedLayer(list, db.getString("l_uuid")).getString("l_legend_name"));
    }

    @Test
    public void layerIsImportedFromTheLibrary() throws Exception {
        JSONObject other = new JSONObject(db.toString()).put("l_legend_name", "Kanalschächte");
        BackendServer.addToLibrary("maplayer", "uuid", libraryLayer("LIB_1", "Kanal", other));
        open();
        // Import is reached through the list's toolbar menu, not a row menu, and the dialog is
        // looked up under the tag LayerImportModel's class name.
        menu(list.requireView(), R.id.action_import_layer);
        LayerImportDialog imp = dialog(list.getChildFragmentManager(), LayerImportDialog.class, LayerImportModel.class.getName());
        RecyclerView rv = rows(imp);
        ((android.widget.CheckBox) rv.getChildAt(0).findViewById(R.id.cb_selected)).setChecked(true);
        // Leaving the dialog with the row's checkbox ticked is what imports the selected entry.
        back(imp);
        // The full layer list is read here (rowMenu uses getLayerList); the new layer is expected
        // at its end.
        List<JMapLayer> layers = new ViewModelProvider(list).get(LayerListModel.class).getFullLayerList();
        JMapLayer added = layers.get(layers.size() - 1);
        assertEquals("Kanalschächte", added.getLegendName());
        // The library's c_json still carries db's l_uuid, so a different uuid shows the import
        // gave the copy its own identity instead of reusing the existing layer's.
        assertNotEquals(db.getString("l_uuid"), added.getUuid());
        assertEquals("schacht", savedLayer(list, added.getUuid()).getString("l_name"));
    }

    @Test
    public void ownLibraryLayerIsRenamedSharedAndDeleted() throws Exception {
        // c_email set to the logged-in user and shared false make this an own, unshared entry;
        // popup() asserts that the edit and share items are visible for it.
        BackendServer.addToLibrary("maplayer", "uuid", libraryLayer("LIB_1", "Kanal", db).put("c_email", AppHost.MAX).put("shared", false));
        open();
        menu(list.requireView(), R.id.action_import_layer);
        LayerImportDialog imp = dialog(list.getChildFragmentManager(), LayerImportDialog.class, LayerImportModel.class.getName());
        RecyclerView rv = rows(imp);
        // rv.getChildAt(0) is looked up afresh for each step, since the list reloads after every
        // change.
        popup(rv.getChildAt(0), R.id.action_edit);
        AlertDialog rename = alert();
        ((JEditText) rename.findViewById(R.id.et_name)).setText("Kanal neu");
        ((JEditText) rename.findViewById(R.id.et_description)).setText("umbenannt");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> BackendServer.library("maplayer").get(0).optString("c_name").equals("Kanal neu"), 30000);
        // Each change makes the import dialog reload; the next popup waits until loading(imp) is
        // false so it acts on a settled row.
        AppHost.waitFor(() -> !loading(imp), 30000);
        popup(rv.getChildAt(0), R.id.action_share);
        AppHost.waitFor(() -> BackendServer.library("maplayer").get(0).optBoolean("shared"), 30000);
        AppHost.waitFor(() -> !loading(imp), 30000);
        // rl_remove is the row's delete control; the entry goes only after the confirmation
        // alert's positive button.
        rv.getChildAt(0).findViewById(R.id.rl_remove).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> BackendServer.library("maplayer").isEmpty(), 30000);
    }

    @Test
    public void searchStillWorksAfterADeleteLeavesThreeLibraryLayers() throws Exception {
        // Four own, unshared entries LIB_1 to LIB_4, named Kanal 1 to Kanal 4.
        for (int i = 1; i <= 4; i++) {
            BackendServer.addToLibrary("maplayer", "uuid", libraryLayer("LIB_" + i, "Kanal " + i, db).put("c_email", AppHost.MAX).put("shared", false));
        }
        open();
        menu(list.requireView(), R.id.action_import_layer);
        LayerImportDialog imp = dialog(list.getChildFragmentManager(), LayerImportDialog.class, LayerImportModel.class.getName());
        rows(imp).getChildAt(0).findViewById(R.id.rl_remove).performClick();
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The backend count alone is not enough; the dialog must also have finished reloading its
        // list before the search box is used.
        AppHost.waitFor(() -> BackendServer.library("maplayer").size() == 3 && !loading(imp), 30000);
        // the search box shown for the four layers is still there and takes typed text
        ((JSearchView) imp.requireView().findViewById(R.id.sv_search)).setQuery("Kanal 2");
        // rows() first waits for a non-empty adapter and lays the list out, so an emptied list
        // would stall there; the count must then still be the three remaining entries.
        assertEquals(3, rows(imp).getAdapter().getItemCount());
    }


    @Test
    public void fieldPropertiesAreExportedToTheLibrary() throws Exception {
        // openFields also sets props, which the load tests later close with back(props).
        FieldListDialog fields = openFields();
        popup(row(fields, "name"), R.id.action_export);
        AlertDialog export = alert();
        ((JEditText) export.findViewById(R.id.et_name)).setText("Name mit Auswahl");
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The field library is stored under the list name "fieldporps"; i_name is the name typed
        // in, and i_field_name and i_json's vf_c_name name the exported field.
        AppHost.waitFor(() -> !BackendServer.library("fieldporps").isEmpty(), 30000);
        JSONObject entry = BackendServer.library("fieldporps").get(0);
        assertEquals("Name mit Auswahl", entry.getString("i_name"));
        assertEquals("name", entry.getString("i_field_name"));
        assertEquals("name", new JSONObject(entry.getString("i_json")).getString("vf_c_name"));
    }

    @Test
    public void fieldPropertiesAreLoadedFromTheLibrary() throws Exception {
        // Deep copy of the layer's own "name" field with only the alias changed, so the alias is
        // the one value that can differ after loading.
        JSONObject field = new JSONObject(named(db.getJSONArray("fields"), "name").toString()).put("vf_c_alias", "Bezeichnung");
        // Seeded entry keyed by i_uuid, shared and made by AppHost.ANNA, for db's layer name,
        // field name and project; i_json holds the field indented by three spaces.
        BackendServer.addToLibrary("fieldporps", "i_uuid", new JSONObject().put("i_uuid", "LIB_F").put("i_layer_name", "schacht")
                .put("i_name", "Bezeichnung").put("i_description", "Bibliothek").put("i_field_name", "name").put("i_datatype", 1)
                .put("i_json", field.toString(3)).put("shared", true).put("i_project", PROJECT).put("c_email", AppHost.ANNA));
        FieldListDialog fields = openFields();
        ImportFieldConfigDialog load = libraryEntryChosen(fields);
        AlertDialog select = alert();
        ((JCheckbox) select.findViewById(R.id.cb_alias)).setChecked(true);
        // Only the alias box is ticked before confirming.
        select.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The import dialog detaches once the choice is applied; the field list and then the
        // properties dialog are closed before the saved layer is read.
        AppHost.waitFor(() -> !load.isAdded(), 30000);
        back(fields);
        back(props);
        JSONArray saved = savedLayer(list, db.getString("l_uuid")).getJSONArray("fields");
        assertEquals("Bezeichnung", named(saved, "name").getString("vf_c_alias"));
    }

    @Test
    public void authSettingsOfAFieldAreLoadedFromTheLibrary() throws Exception {
        // The copied field carries auth settings: vf_cit 10, cf_authcfg "bildserver" and
        // vf_useauth true.
        JSONObject field = new JSONObject(named(db.getJSONArray("fields"), "name").toString()).put("vf_cit", 10).put("cf_authcfg", "bildserver").put("vf_useauth", true);
        BackendServer.addToLibrary("fieldporps", "i_uuid", new JSONObject().put("i_uuid", "LIB_A").put("i_layer_name", "schacht")
                .put("i_name", "Bild mit Anmeldung").put("i_description", "Bibliothek").put("i_field_name", "name").put("i_datatype", 1)
                .put("i_json", field.toString(3)).put("shared", true).put("i_project", PROJECT).put("c_email", AppHost.ANNA));
        FieldListDialog fields = openFields();
        ImportFieldConfigDialog load = libraryEntryChosen(fields);
        // No box is ticked before confirming, so this checks what the selection alert takes over
        // with its initial state.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !load.isAdded(), 30000);
        back(fields);
        back(props);
        JSONObject saved = named(savedLayer(list, db.getString("l_uuid")).getJSONArray("fields"), "name");
        assertEquals("bildserver", saved.getString("cf_authcfg"));
        assertTrue(saved.getBoolean("vf_useauth"));
    }

    @Test
    public void stylesetIsExportedToTheLibrary() throws Exception {
        open();
        props = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
        // The styleset's export is in the menu of the property-form field labelled v_t_style_set.
        menu(field(props, JStyleView.class, R.string.v_t_style_set), R.id.action_export);
        AlertDialog export = alert();
        ((JEditText) export.findViewById(R.id.et_name)).setText("Schachtstil");
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !BackendServer.library("styleset").isEmpty(), 30000);
        JSONObject entry = BackendServer.library("styleset").get(0);
        assertEquals("Schachtstil", entry.getString("s_name"));
        // The entry keeps the layer styleset's own uuid as s_uuid, and s_layer_type records the
        // layer as DB.
        assertEquals(db.getJSONObject("styleset").getString("vs_styleset_uuid"), entry.getString("s_uuid"));
        assertEquals("DB", entry.getString("s_layer_type"));
    }

    @Test
    public void stylesetIsLoadedFromTheLibrary() throws Exception {
        // Copy of the layer's styleset with a new uuid (LIB_S) and a new name, so the saved name
        // shows which set was applied.
        JSONObject set = new JSONObject(db.getJSONObject("styleset").toString()).put("vs_styleset_uuid", "LIB_S").put("vs_styleset_name", "Aus der Bibliothek");
        // Seeded under key s_uuid with the layer's geometry type, layer type DB and s_type
        // styleset, shared and made by AppHost.ANNA.
        BackendServer.addToLibrary("styleset", "s_uuid", new JSONObject().put("s_uuid", "LIB_S").put("s_layer_name", "schacht")
                .put("s_name", "Aus der Bibliothek").put("s_description", "Bibliothek").put("s_layer_type", "DB").put("s_type", "styleset")
                .put("s_geom_type", db.getString("l_geom_type")).put("s_json", set.toString(3)).put("shared", true)
                .put("s_project", PROJECT).put("c_email", AppHost.ANNA));
        open();
        props = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
        menu(field(props, JStyleView.class, R.string.v_t_style_set), R.id.action_load);
        ImportStylesetDialog load = dialog(list.getChildFragmentManager(), ImportStylesetDialog.class);
        // The only row is tapped, then the load dialog and the properties dialog are closed before
        // savedLayer reads the result.
        tapRow(load, 0);
        back(load);
        back(props);
        assertEquals("Aus der Bibliothek", savedLayer(list, db.getString("l_uuid")).getJSONObject("styleset").getString("vs_styleset_name"));
    }

    @Test
    public void exportingALayerAgainWithoutOverwriteAddsANewEntry() throws Exception {
        // An existing own entry whose uuid equals the layer's uuid, so the export finds an earlier
        // version.
        BackendServer.addToLibrary("maplayer", "uuid", libraryLayer(db.getString("l_uuid"), "Erste Fassung", db).put("c_email", AppHost.MAX));
        open();
        rowMenu(list, db.getString("l_uuid"), R.id.action_export);
        AlertDialog export = alert();
        JCheckbox overwrite = export.findViewById(R.id.cb_overwrite);
        // With an earlier version present, the overwrite box starts ticked; unticking it must turn
        // the upload into a second entry.
        assertTrue(overwrite.isChecked());
        overwrite.setChecked(false);
        ((JEditText) export.findViewById(R.id.et_name)).setText("Zweite Fassung");
        export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> BackendServer.library("maplayer").size() == 2, 30000);
        // Two entries are expected: the one with the layer's uuid keeps "Erste Fassung", and the
        // other must be the new "Zweite Fassung".
        for (JSONObject entry : BackendServer.library("maplayer")) {
            assertEquals(entry.getString("uuid").equals(db.getString("l_uuid")) ? "Erste Fassung" : "Zweite Fassung", entry.getString("c_name"));
        }
    }

    // ---------------------------------------------------------------- helpers

    private EditVectorLayerDialog props;

    /** The field list of the layer, from its properties. */
    private FieldListDialog openFields() throws Exception {
        open();
        // Kept in the props field so the tests can close the properties dialog after the field
        // list.
        props = openProperties(list, db.getString("l_uuid"), EditVectorLayerDialog.class);
        // The attribute-form field's edit item opens the field list.
        menu(field(props, JTextView.class, R.string.v_t_attribute_form), R.id.action_edit);
        return dialog(list.getChildFragmentManager(), FieldListDialog.class);
    }

    /** The field "name"'s "load" from the library: the first entry of the list tapped, then back. */
    private ImportFieldConfigDialog libraryEntryChosen(FieldListDialog fields) {
        popup(row(fields, "name"), R.id.action_load);
        ImportFieldConfigDialog load = dialog(list.getChildFragmentManager(), ImportFieldConfigDialog.class);
        // The first row of the library list is tapped, then the back press leaves the list; the
        // caller then waits for the selection alert.
        tapRow(load, 0);
        load.requireDialog().onBackPressed();
        return load;
    }

    /**
     * Returns the first field whose vf_c_name equals name; a missing field fails the test with an
     * AssertionError instead of returning null.
     */
    static JSONObject named(JSONArray fields, String name) throws Exception {
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("vf_c_name").equals(name)) return fields.getJSONObject(i);
        }
        throw new AssertionError("no field " + name);
    }

    /** The row of the dialog's list whose text holds the given text. */
    static View row(androidx.fragment.app.Fragment f, String text) {
        // Only rows the RecyclerView has laid out are children, so rows() sizes the list first;
        // matching uses contains, and the first hit wins.
        RecyclerView rv = rows(f);
        for (int i = 0; i < rv.getChildCount(); i++) {
            android.widget.TextView tv = rv.getChildAt(i).findViewById(R.id.textView);
            if (tv != null && tv.getText().toString().contains(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** A library entry as LayerListModel.uploadLayer sends it, made by another user of the project and shared. */
    static JSONObject libraryLayer(String uuid, String name, JSONObject layer) throws Exception {
        // Values are taken from the layer JSON (l_name, l_url, l_ds_type, l_geom_type); optString
        // keeps a missing l_geom_type from throwing. Callers override c_email or shared with
        // further put calls, which replace these values.
        return new JSONObject().put("uuid", uuid).put("layer_name", layer.getString("l_name")).put("c_name", name)
                .put("c_description", "Bibliothek").put("layer_url", layer.getString("l_url")).put("layer_type", layer.getString("l_ds_type"))
                .put("geometry_type", layer.optString("l_geom_type")).put("c_json", layer.toString(3)).put("shared", true)
                .put("vector", true).put("baselayer", false).put("project", PROJECT).put("c_email", AppHost.ANNA);
    }

    /** Opens the row's menu (of the layer with the uuid) in the layer list and picks the item. */
    static void rowMenu(LayerListFragment list, String uuid, int item) {
        // The index in getLayerList is used as the adapter position in the RecyclerView. If
        // several layers share the uuid, the last one wins; if none matches, pos stays -1.
        List<JMapLayer> layers = new ViewModelProvider(list).get(LayerListModel.class).getLayerList();
        int pos = -1;
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getUuid().equals(uuid)) pos = i;
        RecyclerView rv = list.requireView().findViewById(R.id.recyclerView);
        // Without a layout pass the RecyclerView has created no view holders for
        // findViewHolderForAdapterPosition to return.
        layout(rv);
        popup(rv.findViewHolderForAdapterPosition(pos).itemView, item);
    }

    /** Taps the row's overflow (iv_menu) and picks the item of the popup menu that opens. */
    static void popup(View row, int item) {
        // iv_menu is an ActionMenuView whose first item opens the row's popup; performing that
        // item stands in for the tap.
        ActionMenuView overflow = row.findViewById(R.id.iv_menu);
        overflow.getMenu().performIdentifierAction(overflow.getMenu().getItem(0).getItemId(), 0);
        AppHost.waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null, 30000);
        // Fails if the wanted item is hidden in this row's popup, before it is performed.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(item).isVisible());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        AppHost.waitFor(() -> true, 0);
    }

    static AlertDialog alert() {
        // Returns the dialog Robolectric saw last, once it is an AlertDialog and showing.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's list once it shows rows, laid out. */
    static RecyclerView rows(androidx.fragment.app.Fragment f) {
        RecyclerView rv = f.requireView().findViewById(R.id.recyclerView);
        // Waits up to 30 seconds for at least one item before laying the list out.
        AppHost.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0, 30000);
        layout(rv);
        return rv;
    }

    static void tapRow(androidx.fragment.app.Fragment f, int position) {
        // The click goes to cv_item inside the row, not to the row view itself.
        rows(f).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cv_item).performClick();
        AppHost.waitFor(() -> true, 0);
    }
}
