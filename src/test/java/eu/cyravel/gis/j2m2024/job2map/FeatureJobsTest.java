/*
 * Robolectric tests that drive feature workflows on the map: the info dialog, the element list,
 * the filter menu, drawing and editing features, WFS-T saves, offline transactions, the attribute
 * table, search, export and print. Each test starts from the state setUp builds, which is the map
 * fragment and the QGIS server handle. It acts through helpers imported statically from
 * FeatureHost and waits with AppHost.waitFor until the UI settles. It then checks the result in
 * one of three places: rows read back from the spatialite layer through rows(), features read from
 * the server through wfsFeature(qgis, id), or files written to the export and print directories.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static eu.cyravel.gis.j2m2024.job2map.FeatureHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapPos;
import com.carto.vectorelements.Polygon;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReaderBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.TransactionDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementExportDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementSearchDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.ElementTableSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements.TransactionListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images.ImageFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Feature jobs on a spatialite layer and the QGIS Server's WFS layer. */
@RunWith(RobolectricTestRunner.class)
public class FeatureJobsTest {

    /**
     * Fragment returned by login(); every test and helper opens its dialogs and tools through it.
     */
    private MapFragment map;
    /**
     * Server handle returned by prepare(); the WFS tests pass it to wfsFeature to read back what
     * the app saved.
     */
    private QgisServer qgis;

    @Before
    public void setUp() throws Exception {
        // The order matters: start() comes first, then prepare() yields the server, then login()
        // yields the map fragment the tests drive.
        FeatureHost.start();
        qgis = FeatureHost.prepare();
        map = FeatureHost.login();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when a test fails, so both servers are stopped after every test.
        BackendServer.stop();
        QgisServer.stop();
    }

    @Test
    public void featureInfoShowsAttributesFlashesAndDeletes() throws Exception {
        ElementInfoDialog info = schacht1Info(map);

        // flash: the dialog gives way to the flashed feature and comes back when the flash ends
        menu(info, R.id.action_flash);
        // The flash layer must be visible right after the menu action. The wait then needs both
        // conditions at once, the dialog showing again and the flash layer hidden, within 30
        // seconds.
        assertTrue(map.getMapModel().getFlashLayer().isVisible());
        AppHost.waitFor(() -> info.getDialog().isShowing() && !map.getMapModel().getFlashLayer().isVisible(), 30000);

        // Delete asks for confirmation, and the test accepts it with the positive button of the
        // newest dialog.
        menu(info, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !info.isAdded(), 20000);
        // rows() returns one list of strings per row, so only S2 left in the table proves that S1
        // was deleted.
        assertEquals(List.of(List.of("S2 Brunnengasse")), rows("SELECT bezeichnung FROM schacht"));
    }

    @Test
    public void featureInfoOutlivesTheSettingsScreen() throws Exception {
        ElementInfoDialog info = schacht1Info(map);
        // The info dialog must be rebuilt after the settings screen and still show the same shaft,
        // so the wait looks for a text view reading "S1 Kirchplatz" in its view.
        settingsAfterAReminder(map);
        AppHost.waitFor(() -> info.getView() != null && views(info.getView(), JTextView.class).stream()
                .anyMatch(t -> "S1 Kirchplatz".equals(t.getText())), 20000);
    }

    @Test
    public void elementListShowsAllItsFeaturesAgainAfterALayerFilter() throws Exception {
        // A square in EPSG:3857 is added to the area layer. The list below is expected to hold two
        // rows after the tap on S1: the shaft and this area.
        execute("INSERT INTO flaeche (bezeichnung, geom) VALUES ('Kirchplatz', GeomFromText("
                + "'POLYGON((1614100 5942000, 1614300 5942000, 1614300 5942200, 1614100 5942200, 1614100 5942000))', 3857))");
        look(map, SCHACHT_1, 16);
        tap(map, SCHACHT_1);
        ElementListDialog list = shown(map, ElementListDialog.class);
        AppHost.waitFor(() -> elementRows(list) != null && elementRows(list).getAdapter().getItemCount() == 2, 20000);
        // Choosing the schacht layer in the spinner narrows the list to the single shaft.
        LayerSteps.pick(list.getView().findViewById(R.id.sp_layer), "schacht");
        assertEquals(1, elementRows(list).getAdapter().getItemCount());
        // The old view object is kept so the wait can tell when the list has a new view after the
        // settings screen. The count of 2 then shows that the layer filter is not carried over.
        View before = list.getView();
        settingsAfterAReminder(map);
        AppHost.waitFor(() -> list.getView() != before && elementRows(list) != null, 20000);
        assertEquals(2, elementRows(list).getAdapter().getItemCount());
    }

    @Test
    public void filterMenuSetsAFilterAndDisablesAll() throws Exception {
        // With no filter set, the six filter entries are visible, while the job filter and
        // "disable filter" entries are hidden.
        Menu menu = filterMenu(map);
        for (int id : new int[]{R.id.action_image_filter, R.id.action_video_filter, R.id.action_point_filter,
                R.id.action_wz_filter, R.id.action_wc_filter, R.id.action_wa_filter}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        assertFalse(menu.findItem(R.id.action_job_filter).isVisible());
        assertFalse(menu.findItem(R.id.action_disable_filter).isVisible());

        // The image filter is switched on with its checkbox and period spinner. Leaving with back
        // applies it, which JImageSettings then reports.
        menu.performIdentifierAction(R.id.action_image_filter, 0);
        ImageFilterDialog dialog = shown(map, ImageFilterDialog.class);
        ((JCheckbox) dialog.getView().findViewById(R.id.cb_image_filter)).setChecked(true);
        ((JSpinner) dialog.getView().findViewById(R.id.sp_period)).setChecked(true);
        back(dialog);
        assertTrue(JImageSettings.getInstance().isFiltered());

        // The menu is fetched again so its visibility reflects the new filter state. Its "disable
        // filter" entry clears the image filter.
        menu = filterMenu(map);
        assertTrue(menu.findItem(R.id.action_disable_filter).isVisible());
        menu.performIdentifierAction(R.id.action_disable_filter, 0);
        assertFalse(JImageSettings.getInstance().isFiltered());
    }

    @Test
    public void newPolygonWithAHoleIsSavedToTheSpatialiteLayer() throws Exception {
        look(map, SCHACHT_1, 16);
        // The new-feature button opens a popup whose "flaeche" entry picks the area layer for the
        // new feature.
        map.getView().findViewById(R.id.bt_new_feature).performClick();
        popupItem("flaeche");
        Menu edit = editMenu(map);
        // a first polygon is deleted again, then one is drawn
        assertTrue(edit.performIdentifierAction(R.id.action_add_geometry, 0));
        assertTrue(edit.performIdentifierAction(R.id.action_delete_geometry, 0));
        assertEquals(0, map.getMapModel().getEditElement().getGeometryCount());
        assertTrue(edit.performIdentifierAction(R.id.action_add_geometry, 0));
        Polygon drawn = (Polygon) map.getMapModel().getEditElement().getElements().get(0);

        // a tap on the polygon selects it; a drag moves its first vertex; then a hole
        MapPos first = drawn.getGeometry().getPoses().get(0);
        // The target is the first vertex shifted by 60 along x and 40 along y in map units, so a
        // vertex at x 1614100 would move to 1614160.
        MapPos moved = new MapPos(first.getX() + 60, first.getY() + 40);
        // A tap on the polygon's centre selects it, and the drag then moves its first vertex to
        // the target.
        tap(map, drawn.getGeometry().getCenterPos());
        drag(map, first, moved);
        assertTrue(edit.performIdentifierAction(R.id.action_add_hole, 0));
        // "Done" ends drawing and is expected to open the attribute form for the new area.
        assertTrue(edit.performIdentifierAction(R.id.action_done, 0));

        ElementEditDialog dialog = shown(map, ElementEditDialog.class);
        input(dialog, "bezeichnung").setText("Spielplatz");
        back(dialog);
        AppHost.waitFor(() -> !dialog.isAdded(), 20000);
        // Once the form closes, edit mode must be over.
        assertFalse(map.getMapModel().isEditMode());
        // One row is expected: the name, one interior ring for the hole, and a distance from the
        // outer ring to the moved vertex under 1, which the query returns as "1". The coordinates
        // are bound as strings and cast to REAL inside the query.
        assertEquals(List.of(List.of("Spielplatz", "1", "1")), rows("SELECT bezeichnung, NumInteriorRings(geom), "
                + "ST_Distance(ExteriorRing(geom), MakePoint(CAST(? AS REAL), CAST(? AS REAL), 3857)) < 1 FROM flaeche", String.valueOf(moved.getX()), String.valueOf(moved.getY())));
    }

    @Test
    public void newShaftWithAnApostropheInItsNameIsSavedToTheSpatialiteLayer() throws Exception {
        // The layer starts with two shafts (the export test's table shows two rows), so the new
        // shaft is looked up with id 3. The apostrophe in its name checks that it is stored as
        // typed.
        ElementEditDialog dialog = newFeatureForm(map, SCHACHT_1, "schacht");
        input(dialog, "bezeichnung").setText("S3 O'Brien-Gasse");
        back(dialog);
        AppHost.waitFor(() -> !dialog.isAdded(), 20000);
        assertEquals(List.of(List.of("S3 O'Brien-Gasse")), rows("SELECT bezeichnung FROM schacht WHERE id = 3"));
    }

    @Test
    public void shaftRenamedWithAnApostropheIsSavedToTheSpatialiteLayer() throws Exception {
        ElementInfoDialog info = schacht1Info(map);
        menu(info, R.id.action_edit);
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        // The rename also holds an apostrophe, and it is read back by id 1 from the layer.
        input(edit, "bezeichnung").setText("S1 St. Mary's Platz");
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        assertEquals(List.of(List.of("S1 St. Mary's Platz")), rows("SELECT bezeichnung FROM schacht WHERE id = 1"));
    }

    @Test
    public void wfsFeatureEditedFromTheTableIsSavedByWfsT() throws Exception {
        ElementInfoDialog info = wfsInfo(map, "Brunnen");
        menu(info, R.id.action_edit);
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        input(edit, "name").setText("Marktbrunnen");
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        // The name must reach the server through WFS-T, and the untouched height of 735 must come
        // back unchanged.
        assertEquals("Marktbrunnen", wfsFeature(qgis, "poi.2").getString("name"));
        assertEquals(735, wfsFeature(qgis, "poi.2").getInt("height"));
    }

    @Test
    public void pendingTransactionsAreReopenedAndSavedOrDeleted() throws Exception {
        // Both edits are kept as offline transactions rather than saved, so the server still
        // reports the old name for poi.3 and two transactions are stored for the current user.
        keepAsTransaction("Schule", "Volksschule");
        keepAsTransaction("Kirche", "Pfarrkirche");
        assertEquals("Schule", wfsFeature(qgis, "poi.3").getString("name"));
        assertEquals(2, TransactionDbHelper.getInstance().getTransactionList(JWorkspace.getInstance().getJUser()).size());

        // The drawer entry picked here is expected to open the transaction list.
        drawer(map, 25);
        TransactionListDialog list = shown(map, TransactionListDialog.class);
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        // Waiting for the row at index 1 means both transactions are on screen.
        AppHost.waitFor(() -> row(rows, 1) != null, 20000);
        // the row of the church's change is removed, the school's is reopened and saved
        View church = text(rows, "poi.1");
        church.findViewById(R.id.rl_remove).performClick();
        AppHost.waitFor(() -> rows.getAdapter().getItemCount() == 1, 20000);
        // Opening the school's row must bring back the edit form with the stored new value.
        // Leaving it with back saves that value to the server.
        text(rows, "poi.3").findViewById(R.id.cv_item).performClick();
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        assertEquals("Volksschule", input(edit, "name").getString());
        back(edit);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);

        assertEquals("Volksschule", wfsFeature(qgis, "poi.3").getString("name"));
        assertEquals("Kirche", wfsFeature(qgis, "poi.1").getString("name"));
        // Saving the reopened change and removing the other one leave no pending transactions for
        // the user.
        assertTrue(TransactionDbHelper.getInstance().getTransactionList(JWorkspace.getInstance().getJUser()).isEmpty());
    }

    @Test
    public void attributeTablePagesFiltersByExtentSortsAndOpensARow() throws Exception {
        // the network's other 58 shafts, away from the view
        for (int i = 3; i <= 60; i++) {
            // 58 more rows are added at x from 1630003 to 1630060, away from the zoom-17 view of
            // S1, for 60 rows in all.
            execute("INSERT INTO schacht (bezeichnung, tiefe, geom) VALUES (?, 2, MakePoint(1630000 + ?, 5950000, 3857))", "Schacht " + i, i);
        }
        look(map, SCHACHT_1, 17);
        layerTool(map, "schacht", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        // The first page holds 50 rows starting with id 1, so forward shows the remaining 10, from
        // 51 to 60.
        AppHost.waitFor(() -> column(table, 0).size() == 50, 20000);
        assertEquals("1", column(table, 0).get(0));

        menu(table, R.id.action_forward);
        AppHost.waitFor(() -> column(table, 0).size() == 10, 20000);
        assertEquals("51", column(table, 0).get(0));
        menu(table, R.id.action_back);
        AppHost.waitFor(() -> column(table, 0).size() == 50, 20000);

        // The extent filter is a toggle. At zoom 17 on S1 only that shaft lies in view, and a
        // second press brings back the full 50-row page.
        menu(table, R.id.action_extent);
        AppHost.waitFor(() -> column(table, 0).size() == 1, 20000);
        assertEquals(List.of("S1 Kirchplatz"), column(table, 1));
        menu(table, R.id.action_extent);
        AppHost.waitFor(() -> column(table, 0).size() == 50, 20000);

        // sort: descending by the sort field (id)
        menu(table, R.id.action_sort);
        ElementTableSortBottomDialog sort = shown(map, ElementTableSortBottomDialog.class);
        // The sort dialog's second button sorts by id in descending order, so the first row
        // becomes 60.
        sort.getView().findViewById(R.id.btSecond).performClick();
        AppHost.waitFor(() -> "60".equals(column(table, 0).get(0)), 20000);
        sort.dismiss();

        // The info dialog is only looked for after the second click on the row's cell.
        cell(table, "Schacht 60").performClick();
        cell(table, "Schacht 60").performClick();
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        List<String> texts = new ArrayList<>();
        for (JTextView t : views(info.getView(), JTextView.class)) texts.add(t.getText());
        // The list of all texts is the failure message, so a failing run shows what the dialog
        // held.
        assertTrue(texts.toString(), texts.contains("Schacht 60"));
    }

    @Test
    public void searchByAFieldValueOpensTheFoundFeature() throws Exception {
        layerTool(map, "schacht", R.id.action_search);
        ElementSearchDialog search = shown(map, ElementSearchDialog.class);
        pick(search.getView().findViewById(R.id.sp_fields), "bezeichnung");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("S2 Brunnengasse");
        search.getView().findViewById(R.id.bt_search).performClick();
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        List<String> texts = new ArrayList<>();
        for (JTextView t : views(info.getView(), JTextView.class)) texts.add(t.getText());
        // The found shaft's info must show its name and the value 5 from its row.
        assertTrue(texts.toString(), texts.containsAll(List.of("S2 Brunnengasse", "5")));
    }

    @Test
    public void searchOutlivesTheSettingsScreen() throws Exception {
        layerTool(map, "schacht", R.id.action_search);
        ElementSearchDialog search = shown(map, ElementSearchDialog.class);
        View before = search.getView();
        settingsAfterAReminder(map);
        // The search is run on the rebuilt view after the settings screen, which shows that the
        // dialog still works there.
        AppHost.waitFor(() -> search.getView() != null && search.getView() != before, 20000);
        pick(search.getView().findViewById(R.id.sp_fields), "bezeichnung");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("S2 Brunnengasse");
        search.getView().findViewById(R.id.bt_search).performClick();
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        AppHost.waitFor(() -> views(info.getView(), JTextView.class).stream().anyMatch(t -> "S2 Brunnengasse".equals(t.getText())), 20000);
    }

    @Test
    public void wfsSearchByAFieldValueOpensTheFoundFeature() throws Exception {
        // This is the same search flow, run on the poi layer that the server serves over WFS.
        layerTool(map, "poi", R.id.action_search);
        ElementSearchDialog search = shown(map, ElementSearchDialog.class);
        pick(search.getView().findViewById(R.id.sp_fields), "name");
        ((JEditText) search.getView().findViewById(R.id.et_value)).setText("Brunnen");
        search.getView().findViewById(R.id.bt_search).performClick();
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        List<String> texts = new ArrayList<>();
        for (JTextView t : views(info.getView(), JTextView.class)) texts.add(t.getText());
        assertTrue(texts.toString(), texts.containsAll(List.of("Brunnen", "735")));
    }

    @Test
    public void exportWritesCsvGeoJsonAndGmlFilesAndOffersThemToShare() throws Exception {
        layerTool(map, "schacht", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        AppHost.waitFor(() -> column(table, 0).size() == 2, 20000);
        // All exported files are read back from the app's external export directory.
        File dir = JApplication.instance.getExternalExportDirectory();

        export(table, "CSV (.csv)", "schaechte", true).dismiss();
        List<String> csv = Files.readAllLines(new File(dir, "schaechte.csv").toPath());
        // With the ";" separator and the current page, the file holds a header plus the two
        // shafts, and S1's line holds its x coordinate 1614200.
        assertEquals(3, csv.size());
        assertTrue(csv.toString(), csv.get(1).contains("S1 Kirchplatz") && csv.get(1).contains("1614200"));

        export(table, "GeoJSON (.json)", "schaechte", true).dismiss();
        JSONObject json = new JSONObject(Files.readString(new File(dir, "schaechte.json").toPath()));
        // The GeoJSON holds both features, in table order, so the second one is S2.
        assertEquals(2, json.getJSONArray("features").length());
        assertEquals("S2 Brunnengasse", json.getJSONArray("features").getJSONObject(1).getJSONObject("properties").getString("bezeichnung"));

        // the whole layer (not the page) as GML; the share dialog then names the written file
        AlertDialog done = export(table, "GML (.xml)", "alle_schaechte", false);
        String gml = Files.readString(new File(dir, "alle_schaechte.xml").toPath());
        assertTrue(gml, gml.contains("S2 Brunnengasse") && gml.contains("1614600"));
        // The neutral button starts a chooser. The shadow records it, and the send intent wrapped
        // inside it must carry the file name as its subject.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitFor(() -> true, 0);
        Intent chooser = shadowOf(map.requireActivity()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("alle_schaechte.xml", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void csvExportWithACommaSeparatorKeepsEachValueInItsColumn() throws Exception {
        // The comma in the name checks quoting when the separator is also a comma. The triangle's
        // ring is closed by repeating its first point.
        execute("INSERT INTO flaeche (bezeichnung, schacht_id, geom) VALUES ('Wiese, Nord', 1, "
                + "GeomFromText('POLYGON((1614100 5942000, 1614300 5942000, 1614300 5942200, 1614100 5942000))', 3857))");
        layerTool(map, "flaeche", R.id.action_attribute_table);
        ElementTableDialog table = shown(map, ElementTableDialog.class);
        AppHost.waitFor(() -> column(table, 0).size() == 1, 20000);

        export(table, "CSV (.csv)", "flaechen", true, ",").dismiss();
        // Opencsv reads with a comma separator, so a quoted "Wiese, Nord" stays one field. The
        // header and the data row must then have the same length.
        List<String[]> csv = new CSVReaderBuilder(new FileReader(new File(JApplication.instance.getExternalExportDirectory(), "flaechen.csv")))
                .withCSVParser(new CSVParserBuilder().withSeparator(',').build()).build().readAll();
        assertEquals(2, csv.size());
        assertEquals(csv.get(0).length, csv.get(1).length);
        assertEquals("Wiese, Nord", csv.get(1)[List.of(csv.get(0)).indexOf("bezeichnung")]);
    }

    @Test
    public void printOfAFeatureWritesAPdfWithMapAndAttributes() throws Exception {
        ElementPrintDialog print = schacht2Print();
        ((JEditText) print.getView().findViewById(R.id.et_title)).setText("Schachtblatt");
        File pdf = printTo(print, "schacht_2");
        String text = pdfText(pdf);
        assertTrue(text, text.contains("Schachtblatt") && text.contains("S2 Brunnengasse") && text.contains("bezeichnung"));
        // Exactly one image is expected in the PDF, the map.
        assertEquals("the map", 1, pdfImages(pdf).size());
    }

    @Test
    @Config(qualifiers = "land")
    public void printOfAFeatureOnALandscapeScreenWritesAPdfWithTheMap() throws Exception {
        File pdf = printTo(schacht2Print(), "schacht_2_quer");
        assertEquals("the map", 1, pdfImages(pdf).size());
    }

    /** A tap on shaft S2 on the map, then print in its info: the print dialog. */
    private ElementPrintDialog schacht2Print() {
        // The view zooms to S2 first so that the tap lands on it and opens its info dialog.
        look(map, SCHACHT_2, 17);
        tap(map, SCHACHT_2);
        ElementInfoDialog info = shown(map, ElementInfoDialog.class);
        menu(info, R.id.action_print);
        return shown(map, ElementPrintDialog.class);
    }

    /** Prints from the print dialog into the file name; returns the PDF. */
    private static File printTo(ElementPrintDialog print, String fileName) {
        ((JEditText) print.getView().findViewById(R.id.et_filename)).setText(fileName);
        // Leaving the dialog with back starts the print. The wait allows 30 seconds for the dialog
        // to go away before the PDF is read.
        back(print);
        AppHost.waitFor(() -> !print.isAdded(), 30000);
        return new File(JApplication.instance.getExternalPrintDirectory(), fileName + ".pdf");
    }

    /** Exports the table through the export dialog and the export worker; returns the "export completed" dialog. */
    private AlertDialog export(ElementTableDialog table, String format, String name, boolean currentPage) throws Exception {
        // The default CSV separator is ";".
        return export(table, format, name, currentPage, ";");
    }

    /** As export(), with the CSV separator typed into the dialog. */
    private AlertDialog export(ElementTableDialog table, String format, String name, boolean currentPage, String separator) throws Exception {
        // The steps run in order: open the export dialog, fill in format, name, separator and page
        // choice, leave with back, and wait until the dialog is gone.
        menu(table, R.id.action_export);
        ElementExportDialog dialog = shown(map, ElementExportDialog.class);
        pick(dialog.getView().findViewById(R.id.sp_format), format);
        ((JEditText) dialog.getView().findViewById(R.id.et_filename)).setText(name);
        ((JEditText) dialog.getView().findViewById(R.id.et_separator)).setText(separator);
        ((JCheckbox) dialog.getView().findViewById(R.id.cb_current_page)).setChecked(currentPage);
        back(dialog);
        AppHost.waitFor(() -> !dialog.isAdded(), 20000);
        // The export runs in the worker queued as "LAYEREXPORT", which is run explicitly here.
        // Only after that does the "export completed" alert appear.
        AppHost.runWork("LAYEREXPORT");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        // The newest dialog is returned, which the wait above guarantees is a showing AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Edits a poi's name and keeps the change as an offline transaction. */
    private void keepAsTransaction(String name, String newName) throws Exception {
        // wfsInfo leaves the info dialog open above an attribute table, so both are closed with
        // back afterwards.
        ElementInfoDialog info = wfsInfo(map, name);
        menu(info, R.id.action_edit);
        ElementEditDialog edit = shown(map, ElementEditDialog.class);
        input(edit, "name").setText(newName);
        // This saves the edit as a transaction instead of sending it to the server.
        menu(edit, R.id.action_save_transaction);
        AppHost.waitFor(() -> !edit.isAdded(), 20000);
        // back from the info and the table to the map
        back(shown(map, ElementInfoDialog.class));
        back(shown(map, ElementTableDialog.class));
        // Waiting until no table is left makes the next call start again from the bare map.
        AppHost.waitFor(() -> find(map, ElementTableDialog.class) == null, 20000);
    }

    /** The rows of the element list, once it has its adapter. */
    private static RecyclerView elementRows(ElementListDialog list) {
        // This returns null until the list has a view and its RecyclerView has an adapter, so the
        // waits above can poll it without failing on a null view.
        RecyclerView rows = list.getView() == null ? null : list.getView().findViewById(R.id.recyclerView);
        return rows == null || rows.getAdapter() == null ? null : rows;
    }
}
