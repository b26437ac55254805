/*
 * Drives the meter-reading screens of an Android app under Robolectric. A local module-server
 * replacement from backend.BackendServer supplies the sync data and records uploads. Each test
 * starts from a synced map made by WaterHost.annaWithSync and opens the reading list from the
 * drawer. It acts on the list through WaterHost helpers, then checks rows of the local
 * zaehler_ablesung table or the JSON the server received. saveReading is the shared sequence that
 * enters a reading, adds its photo and confirms the save.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AblesungFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Zählerablesung (k5 + wasser_admin) from the start, against the module-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WaterReadingJobsTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs @After even when a test fails, so the server replacement is stopped after
        // every test.
        BackendServer.stop();
    }

    /** The reading list from the sync, sorted by name and filtered to meters read on site (radio meters hidden). */
    @Test
    public void readingListIsSortedAndFiltered() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 136);
        // 136 is the drawer id this suite uses for the reading list; the helper returns the shown
        // dialog of the given class.
        AbleseListDialog list = WaterHost.shown(activity, AbleseListDialog.class);
        RecyclerView rv = WaterHost.rows(list.getView(), R.id.recyclerView, 2);
        // Before any sort is chosen, Berger Anna is the first row.
        assertTrue(WaterHost.rowTexts(rv).get(0).contains("Berger Anna"));

        WaterHost.menu(list, R.id.action_sort);
        AbleseSortBottomDialog sort = WaterHost.shown(activity, AbleseSortBottomDialog.class);
        WaterHost.pick(sort.getView().findViewById(R.id.sp_field), "Name");
        // With sort field Name, the second order button must put Huber Max before Berger Anna, so
        // names descend ("H" sorts after "B"). The wait polls up to 10 s for the new first row
        // instead of asserting at once.
        sort.getView().findViewById(R.id.ts_order).findViewById(R.id.btSecond).performClick();
        AppHost.waitFor(() -> WaterHost.rowTexts(rv).get(0).contains("Huber Max"), 10000);
        sort.dismiss();

        WaterHost.menu(list, R.id.action_filter);
        AblesungFilterDialog filter = WaterHost.shown(activity, AblesungFilterDialog.class);
        // The filter dialog must be loaded before its checkboxes are clicked.
        WaterHost.loaded(filter);
        WaterHost.compound(filter.getView().findViewById(R.id.cb_wz_filter)).performClick();
        WaterHost.compound(filter.getView().findViewById(R.id.cb_funk)).performClick();
        // Both checkboxes were toggled and the back press closes the filter. Only one row may
        // remain, Berger Anna's, so Huber Max's is the row the filter hides.
        filter.getDialog().onBackPressed();
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000);
        assertTrue(WaterHost.rowTexts(rv).get(0).contains("Berger Anna"));
    }

    /** Reading: the meter's reading with its photo is saved from the list and uploaded by the sync. */
    @Test
    public void readingIsRecordedAndUploaded() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        AbleseEditDialog edit = WaterHost.openRow(map, 136, AbleseListDialog.class, "Berger Anna", AbleseEditDialog.class);
        saveReading(activity, edit, "1388");
        Map<String, String> row = WaterHost.query("SELECT obsolet, a_endstand FROM zaehler_ablesung WHERE uuid = ?", "za-4711").get(0);
        // After the save, obsolet "1" and the new end reading mark row za-4711 as waiting for
        // upload; the sync below is what clears it.
        assertEquals("1", row.get("obsolet"));
        assertEquals("1388", row.get("a_endstand"));

        WaterHost.sync();
        // The first k5upload request carries the reading: the service name, meter number 4711 (the
        // number in the uuid za-4711), the record's a_endstand and one file, the photo from
        // saveReading. After the upload the local row must be gone.
        JSONObject upload = BackendServer.received("k5upload").get(0);
        assertEquals("UploadZaehlerAblesungSimple", upload.getString("service"));
        assertEquals("4711", upload.getString("ZNR"));
        assertEquals("1388", upload.getJSONObject("record").getString("a_endstand"));
        assertEquals(1, upload.getJSONArray("files").length());
        assertTrue(WaterHost.query("SELECT uuid FROM zaehler_ablesung WHERE uuid = ?", "za-4711").isEmpty());
    }

    /** A meter entered by number gets its own reading, not the remark typed for the meter shown before. */
    @Test
    public void enteredMeterGetsNoRemarkOfThePreviousMeter() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        AbleseEditDialog edit = WaterHost.openRow(map, 136, AbleseListDialog.class, "Berger Anna", AbleseEditDialog.class);
        View root = edit.getView();
        // The remark is typed for Berger Anna's meter before another meter is chosen; the final
        // check needs it left behind.
        WaterHost.titled(root, JEditText.class, "Anmerkung").setText("Hund im Garten");
        // The spinner's new action opens an alert whose etZNr field takes meter number 98765. The
        // positive button confirms it, and loaded waits for the form before the reading is
        // entered.
        WaterHost.rightMenu(WaterHost.titled(root, JSpinner.class, "Zähler"), R.id.action_new);
        ((JEditText) WaterHost.alert().findViewById(R.id.etZNr)).setText("98765");
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        WaterHost.loaded(edit);
        saveReading(activity, edit, "25");
        Map<String, String> row = WaterHost.query("SELECT info, a_endstand FROM zaehler_ablesung WHERE zaehler_nr = ?", "98765").get(0);
        assertEquals("25", row.get("a_endstand"));
        // An empty info shows that "Hund im Garten" did not carry over to meter 98765.
        assertEquals("", row.get("info"));
    }

    /** Enters the meter reading, takes the reading's photo and saves the reading (back, OK). */
    private static void saveReading(FragmentActivity activity, AbleseEditDialog edit, String reading) throws Exception {
        View root = edit.getView();
        WaterHost.titled(root, JEditText.class, "Zählerstand").setText(reading);
        WaterHost.titled(root, JTextView.class, "Bild Ablseung").performClick();
        WaterHost.takePhoto(activity);
        // The back press starts the save and the positive button answers the confirmation that
        // follows. Waiting for a null view makes callers query the database only after the dialog
        // has closed.
        edit.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> edit.getView() == null, 10000);
    }
}
