/*
 * Robolectric tests that bring up a backend and a QGIS server through FeatureHost, log in to the
 * map, and then work the feature dialogs by taps and menu actions. Each test checks the result
 * where it ends up: on the WFS server, in the local database, in the transaction store, in a saved
 * PDF, or in the filter settings singletons. The three start overloads fill the shared fields map
 * and qgis, so every test calls one of them first. tearDown stops both servers after each test.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FeatureHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.TransactionDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.TransactionListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points.PointEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.LayerListFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** The rules and error paths the feature jobs rest on: WFS-T insert and delete, a failed save, Job2Map filters, search hits. */
@RunWith(RobolectricTestRunner.class)
public class FeatureRulesTest {

    /**
     * Set by FeatureHost.login() as the last step of every start overload; each test reads it from
     * then on.
     */
    private MapFragment map;
    /**
     * The QGIS server handle that FeatureHost.prepare returns; tests query it for WFS features
     * after a save or delete.
     */
    private QgisServer qgis;

    /**
     * Shorthand for a start without a seeded photo.
     */
    private void start(boolean job2Map) throws Exception {
        start(job2Map, false);
    }

    /**
     * Setup runs in a fixed order: host start, project preparation, then the optional photo seed
     * and license change, and login last. The login returns the map fragment, so both optional
     * changes are already in place before the map exists. With job2Map true the project gets the
     * license "j".
     */
    private void start(boolean job2Map, boolean photo) throws Exception {
        FeatureHost.start();
        qgis = FeatureHost.prepare(job2Map);
        if (photo) seedImage("schacht 1", "schacht1.jpg");
        if (job2Map) BackendServer.setProjectLicense(PROJECT, "j");
        map = FeatureHost.login();
    }

    /** As start(false), with a change to the project on the backend before login. */
    private void start(ProjectChange change) throws Exception {
        // Uses the prepare() overload without arguments, which is the non-Job2Map case of
        // start(false).
        FeatureHost.start();
        qgis = FeatureHost.prepare();
        // Edits are made while holding the lock on the backend's shared JSON data, so another
        // thread that synchronizes on the same object cannot read it half-changed.
        synchronized (BackendServer.data()) {
            JSONArray projects = BackendServer.data().getJSONArray("projects");
            for (int i = 0; i < projects.length(); i++) {
                // The change runs on each project whose rolename equals PROJECT. If none matches,
                // nothing changes and the test runs against the stock project.
                if (!projects.getJSONObject(i).getString("rolename").equals(PROJECT)) continue;
                change.apply(projects.getJSONObject(i));
            }
        }
        // Login comes after the edit, so the map is built from the changed project data.
        map = FeatureHost.login();
    }

    /** A change to the project's data on the backend. */
    private interface ProjectChange {
        /**
         * May throw; the exception passes up through start to fail the test.
         */
        void apply(JSONObject project) throws Exception;
    }

    /**
     * Runs after every test, whether it passed or failed, so the next test's FeatureHost.start()
     * begins without the previous servers.
     */
    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
        QgisServer.stop();
    }

    @Test
    public void newWfsPointIsInsertedByWfsTAndAWfsFeatureDeleted() throws Exception {
        start(false);
        // Web Mercator metres. For example, x 1614300 / 111319.49 m per degree gives about
        // 14.5015° longitude, and y 5942000 gives about 47.0° latitude. These are the values
        // asserted below in the server's lon/lat GeoJSON.
        MapPos chapel = new MapPos(1614300, 5942000);
        ElementEditDialog edit = newFeatureForm(map, chapel, "poi");
        input(edit, "name").setText("Kapelle");
        input(edit, "height").setText("741");
        back(edit);
        // The form closes only once the save has finished, so the server is queried after that
        // point. The wait gives up after 20 s.
        AppHost.waitFor(() -> !edit.isAdded(), 20000);

        // A URL-encoded QGIS expression filter. Exactly one hit shows the point was inserted once,
        // with both typed attributes.
        JSONArray hits = wfsFeatures(qgis, "&EXP_FILTER=" + java.net.URLEncoder.encode("\"name\" = 'Kapelle'", "UTF-8"));
        assertEquals(1, hits.length());
        assertEquals(741, hits.getJSONObject(0).getJSONObject("properties").getInt("height"));
        JSONArray lonLat = hits.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals(14.50150, lonLat.getDouble(0), 0.00001);
        assertEquals(46.99955, lonLat.getDouble(1), 0.00001);

        // a project admin may delete a WFS feature (WFS-T delete)
        ElementInfoDialog info = wfsInfo(map, "Schule");
        // The delete asks for confirmation; the positive button of the newest dialog confirms it.
        // Once the info closes, the feature poi.3 (the one behind "Schule") must be gone from the
        // server.
        menu(info, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !info.isAdded(), 20000);
        assertNull(wfsFeature(qgis, "poi.3"));
    }

    @Test
    public void relatedFeatureIsCreatedFromTheInfoAndCounted() throws Exception {
        start(false);
        // Zooms to schacht 1 at level 16 so the tap hits the feature.
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        JSpinner relations = info.getView().findViewById(R.id.sp_relations);
        assertTrue(relations.isShown());
        // The first relation of schacht is to the areas table, whose label is "Flächen".
        assertEquals("Flächen", relations.getSelectedItem().getText());

        // Starts a related feature from the relation. The geometry is added and finished through
        // the edit menu before the attribute form opens.
        itemOf(relations, R.id.action_new_feature);
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_done, 0));
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        input(edit, "bezeichnung").setText("Vorplatz");
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        // The new area row carries schacht_id 1, the id of the feature the info was opened on.
        assertEquals(List.of(List.of("Vorplatz", "1")), rows("SELECT bezeichnung, schacht_id FROM flaeche"));
        // Adds a second area directly in the database, linked to another schacht, so the count
        // below can tell all rows from the related ones.
        execute("INSERT INTO flaeche (bezeichnung, schacht_id) VALUES ('Parkplatz', 2)");

        // back in the info: the relation counts the new area
        AppHost.waitFor(() -> info.getDialog().isShowing(), 20000);
        itemOf(relations, R.id.action_count);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        android.app.Dialog count = ShadowDialog.getLatestDialog();
        // Total 2 counts both area rows; match 1 counts only Vorplatz, the one linked to schacht
        // 1.
        assertEquals("2", ((JTextView) count.findViewById(R.id.tv_total)).getText());
        assertEquals("1", ((JTextView) count.findViewById(R.id.tv_match)).getText());
    }

    @Test
    public void featureInfoOfALayerWithoutDisplayFieldsShowsItsAttributes() throws Exception {
        // Empties the display fields of the schacht layer only. schacht1Info then checks that the
        // info still shows the feature's attributes.
        start(project -> {
            JSONArray layers = project.getJSONObject("default_workspace").getJSONArray("maplayers");
            for (int j = 0; j < layers.length(); j++) {
                if (layers.getJSONObject(j).optString("l_uuid").equals("schacht")) layers.getJSONObject(j).put("l_display_fields", new JSONArray());
            }
        });
        schacht1Info(map);
    }

    @Test
    public void photoOfAFeatureIsShownInItsInfoAndPrinted() throws Exception {
        // Seeds schacht1.jpg for "schacht 1" before login.
        start(false, true);
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        // The image list action shows, and the info's image list holds exactly the one seeded
        // photo.
        assertTrue(info.getMenuItem(R.id.action_image_list).isVisible());
        JImageRecyclerView photos = views(info.getView(), JImageRecyclerView.class).get(0);
        assertEquals(1, photos.getAdapter().getItemCount());

        menu(info, R.id.action_print);
        ElementPrintDialog print = shown(map, ElementPrintDialog.class);
        ((JCheckbox) print.getView().findViewById(R.id.cb_images)).setChecked(true);
        ((JEditText) print.getView().findViewById(R.id.et_filename)).setText("schacht_1");
        back(print);
        AppHost.waitFor(() -> !print.isAdded(), 30000);
        List<String> pictures = pdfImages(new File(JApplication.instance.getExternalPrintDirectory(), "schacht_1.pdf"));
        // Two images are expected in the PDF, and one of them must be 64x48, the photo. The
        // message prints the list on failure.
        assertEquals(pictures.toString(), 2, pictures.size());
        assertTrue("the photo " + pictures, pictures.contains("64x48"));
    }

    @Test
    public void pointCreatedFromAFeatureInfoIsLinkedToTheFeature() throws Exception {
        start(false);
        look(map, SCHACHT_2, 16);
        tap(map, SCHACHT_2);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        // Creates a point from the feature's info. The geometry is added and confirmed before the
        // point form opens.
        menu(info, R.id.action_point);
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_done, 0));
        PointEditDialog edit = shown(map, PointEditDialog.class);
        // The category spinner is used only once the form's action menu is visible.
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        JSpinner category = edit.getView().findViewById(R.id.sp_category);
        ((ActionMenuView) category.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        AppHost.waitFor(() -> true, 0);
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Kontrolle");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);

        List<JPoint> points = J2MDbHelper.getInstance().getPointList(0, "", null, null, null);
        // Exactly one point is stored, and its object id is the feature it was made from.
        assertEquals(1, points.size());
        assertEquals("schacht 2", points.get(0).getObjectId());
    }

    @Test
    public void featureInfoWithoutJob2MapPrintAndAdminOffersNoneOfTheirActions() throws Exception {
        // Clears the project admins and drops every print module. No license is set, since this
        // start overload never sets one.
        start(project -> {
            project.put("admins", new JSONArray());
            JSONArray modules = project.getJSONArray("modules");
            // Walks backwards so that remove(m) only shifts entries already checked.
            for (int m = modules.length() - 1; m >= 0; m--) {
                if (modules.getJSONObject(m).getString("category").equals("print")) modules.remove(m);
            }
        });
        ElementInfoDialog info = wfsInfo(map, "Schule");
        for (int id : new int[]{R.id.action_job, R.id.action_task, R.id.action_print, R.id.action_delete}) {
            // Each hidden action fails with its resource name as the message.
            assertFalse(info.getResources().getResourceEntryName(id), info.getMenuItem(id).isVisible());
        }
    }

    @Test
    public void featureInfoOffersAJobThenWithTheJobOpenATask() throws Exception {
        // A Job2Map project, with the license set before login.
        start(true);
        ElementInfoDialog info = wfsInfo(map, "Schule");
        for (int id : new int[]{R.id.action_job, R.id.action_print, R.id.action_delete}) {
            assertTrue(info.getResources().getResourceEntryName(id), info.getMenuItem(id).isVisible());
        }
        // A task needs an open job, so with none open only the job action is offered.
        assertFalse(info.getMenuItem(R.id.action_task).isVisible());

        // a job made from the info, then opened: the info offers a task instead
        menu(info, R.id.action_job);
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(editMenu(map).performIdentifierAction(R.id.action_done, 0));
        JobEditDialog edit = shown(map, JobEditDialog.class);
        AppHost.waitFor(() -> edit.getView().findViewById(R.id.actionMenu).isShown(), 20000);
        ((JEditText) edit.getView().findViewById(R.id.et_name)).setText("Schule prüfen");
        JSpinner topic = edit.getView().findViewById(R.id.sp_topic);
        ((ActionMenuView) topic.findViewById(R.id.actionMenuRight)).getMenu().performIdentifierAction(R.id.action_add, 0);
        // Adds the topic "Schule" through the topic spinner's add dialog.
        AlertDialog add = LibraryJobsTest.alert();
        ((JEditText) add.findViewById(R.id.myEditText)).setText("Schule");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        info.dismiss();
        // Opens the new job. The next info, on schacht 1, must offer a task and no longer a job.
        ComponentHost.openJob(map, "Schule prüfen");
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementInfoDialog again = shown(map, ElementInfoDialog.class);
        // The task item may not exist yet when the dialog first appears, hence the null check
        // inside the wait.
        AppHost.waitFor(() -> again.getMenuItem(R.id.action_task) != null && again.getMenuItem(R.id.action_task).isVisible(), 20000);
        assertFalse(again.getMenuItem(R.id.action_job).isVisible());
    }

    @Test
    public void wfsSaveThatFailsIsKeptAsTransactionWithItsError() throws Exception {
        start(false);
        // "Kirche" is the WFS feature poi.1, as the stored transaction below shows.
        ElementInfoDialog info = wfsInfo(map, "Kirche");
        menu(info, R.id.action_edit);
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        input(edit, "name").setText("Stadtpfarrkirche");
        // Stopping the server before leaving the form makes the WFS save fail, which brings up the
        // error dialog.
        QgisServer.stop();
        back(edit);
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // the second action: keep the edit for later
        pick(error.findViewById(R.id.sp_action), error.getContext().getString(R.string.sp_i_save_transaction));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !edit.isAdded(), 20000);

        List<HashMap<String, String>> pending = TransactionDbHelper.getInstance().getTransactionList(JWorkspace.getInstance().getJUser());
        assertEquals(1, pending.size());
        // The transaction holds the feature id, the edited GeoJSON with the new name, and a
        // non-empty error text.
        assertEquals("poi.1", pending.get(0).get("trans_fid"));
        assertTrue(pending.get(0).get("trans_feature"), pending.get(0).get("trans_feature").contains("Stadtpfarrkirche"));
        assertFalse(pending.get(0).get("trans_error").isEmpty());
    }

    @Test
    public void transactionOfARemovedLayerIsListedWithTheSwitchedOffLayerOfTheSameServiceAndName() throws Exception {
        // the same server's poi also as a WMS layer with its objects, switched off (the project without modules)
        start(project -> {
            // No modules. A copy of the poi layer is added as an inactive WMS layer named "Karte
            // poi", with the same service and layer name.
            project.put("modules", new JSONArray());
            JSONArray layers = project.getJSONObject("default_workspace").getJSONArray("maplayers");
            for (int i = 0; i < layers.length(); i++) {
                if (!layers.getJSONObject(i).getString("l_uuid").equals("poi")) continue;
                // Only the l_uuid, the type, the legend name and the active flag differ from the
                // original poi entry.
                layers.put(new JSONObject(layers.getJSONObject(i).toString()).put("l_uuid", "poi-wms").put("l_ds_type", "WMS")
                        .put("l_legend_name", "Karte poi").put("l_active", false));
                // Stops after the one copy is appended.
                break;
            }
        });
        ElementInfoDialog info = wfsInfo(map, "Kirche");
        menu(info, R.id.action_edit);
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        input(edit, "name").setText("Pfarrkirche");
        // Saves the edit straight into a transaction, without a server round trip.
        menu(edit, R.id.action_save_transaction);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        // The info and the attribute table it came from are closed in turn before the layer list
        // opens.
        back(shown(map, ElementInfoDialog.class));
        back(shown(map, ElementTableDialog.class));

        LayerListFragment layers = LayerSteps.openLayerList(map);
        // Removes the poi WFS layer, leaving only the switched-off WMS copy of the same service
        // and name.
        LayerSteps.row(layers.getView().findViewById(R.id.recyclerView), "poi").findViewById(R.id.rl_remove).performClick();
        LayerSteps.back(map.requireActivity());
        AppHost.waitFor(() -> !layers.isAdded(), 20000);

        drawer(map, 25);
        RecyclerView rows = shown(map, TransactionListDialog.class).getView().findViewById(R.id.recyclerView);
        AppHost.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 20000);
        // The one pending transaction is still listed, and its row names the remaining layer
        // "Karte poi".
        assertTrue(String.valueOf(((TextView) text(rows, "poi.1").findViewById(R.id.textView)).getText()).contains("Karte poi"));
    }

    @Test
    public void job2MapProjectFiltersJobsAndDisablingResetsThem() throws Exception {
        start(true);
        Menu menu = filterMenu(map);
        assertTrue(menu.findItem(R.id.action_job_filter).isVisible());
        assertTrue(menu.findItem(R.id.action_task_filter).isVisible());

        menu.performIdentifierAction(R.id.action_job_filter, 0);
        JobFilterDialog dialog = shown(map, JobFilterDialog.class);
        ((JCheckbox) dialog.getView().findViewById(R.id.cb_job_filter)).setChecked(true);
        ((JSpinner) dialog.getView().findViewById(R.id.sp_period)).setChecked(true);
        back(dialog);
        // The job filter holds once the dialog is left with the filter and period checked.
        assertTrue(JJobSettings.getInstance().isFiltered());

        // The disable action resets both the job and the task filter, though only the job filter
        // was set.
        filterMenu(map).performIdentifierAction(R.id.action_disable_filter, 0);
        assertFalse(JJobSettings.getInstance().isFiltered());
        assertFalse(JTaskSettings.getInstance().isFiltered());
    }

    @Test
    public void tableFieldFilterSetFromACellIsRemovedInTheFilterDialog() throws Exception {
        start(false);
        layerTool(map, "schacht", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        // The schacht table starts with its two features.
        AppHost.waitFor(() -> column(table, 0).size() == 2, 20000);
        // a long press chooses the cell, a second one offers to filter on its value
        cell(table, "5").performLongClick();
        cell(table, "5").performLongClick();
        popupItem(map.getString(R.string.m_set_filter));
        // Filtering on the value 5 leaves one row, S2 Brunnengasse.
        AppHost.waitFor(() -> column(table, 0).size() == 1, 20000);
        assertEquals(List.of("S2 Brunnengasse"), column(table, 1));

        menu(table, R.id.action_filter);
        ElementTableFilterDialog filter = shown(map, ElementTableFilterDialog.class);
        JCheckbox fieldFilter = filter.getView().findViewById(R.id.cb_field_filter);
        // The filter set from the cell appears as the checked field filter. Unchecking it brings
        // back both rows.
        assertTrue(fieldFilter.isShown() && fieldFilter.isChecked());
        fieldFilter.setChecked(false);
        back(filter);
        AppHost.waitFor(() -> column(table, 0).size() == 2, 20000);
    }

    @Test
    public void searchWithSeveralHitsOpensTheTableOfTheHits() throws Exception {
        start(false);
        // A third schacht with tiefe 3. Together with S1 it gives two hits, so the search opens a
        // table rather than a single feature.
        execute("INSERT INTO schacht (bezeichnung, tiefe, geom) VALUES ('S3 Kirchplatz Nord', 3, MakePoint(1614250, 5942150, 3857))");
        layerTool(map, "schacht", R.id.action_search);
        ElementSearchDialog search = shown(map, ElementSearchDialog.class);
        pick(search.getView().findViewById(R.id.sp_fields), "tiefe");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("3");
        search.getView().findViewById(R.id.bt_search).performClick();
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        AppHost.waitFor(() -> column(table, 1).size() == 2, 20000);
        // Column 1 holds bezeichnung; both hits are listed in this order.
        assertEquals(List.of("S1 Kirchplatz", "S3 Kirchplatz Nord"), column(table, 1));
    }
}
