/*
 * Robolectric tests of the meter-check jobs, each starting from Anna's login followed by one sync.
 * The tests drive the dialogs through WaterHost. They read the outcome from the water-meter
 * database with WaterHost.query and from the requests BackendServer recorded. newCheck holds the
 * steps shared by the save test and the upload test.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.CheckSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Zählerüberprüfung (k5 + wasser_admin) from the start, against the module-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class WaterCheckJobsTest {

    @Before
    public void setUp() throws Exception {
        // Before every test the process is reset first, and only then is AppHost prepared.
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        // Stopped after each test; the next test's setUp prepares it again.
        BackendServer.stop();
    }

    /** The check list from the sync, narrowed by the filter dialog to one meter size. */
    @Test
    public void checkListIsFilteredBySize() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        WaterHost.drawer(map, 133);
        CheckListDialog list = WaterHost.shown(activity, CheckListDialog.class);
        // At least two rows must be shown before filtering, so the later count of one proves the
        // filter narrowed the list.
        RecyclerView rv = WaterHost.rows(list.getView(), R.id.recyclerView, 2);
        WaterHost.menu(list, R.id.action_filter);
        CheckFilterDialog filter = WaterHost.shown(activity, CheckFilterDialog.class);
        WaterHost.loaded(filter);
        // Clicks the first CompoundButton found under the filter's cb_wz_filter view.
        WaterHost.compound(filter.getView().findViewById(R.id.cb_wz_filter)).performClick();
        JCheckboxSpinner sizes = filter.getView().findViewById(R.id.sp_size);
        // The spinner's own checkbox is clicked before ticking the size "Q3 4".
        sizes.findViewById(R.id.checkbox).performClick();
        WaterHost.tick(sizes, "Q3 4");
        filter.getDialog().onBackPressed();
        // The list refreshes asynchronously after the filter closes, so this polls the adapter's
        // item count for up to 10 s.
        AppHost.waitFor(() -> rv.getAdapter().getItemCount() == 1, 10000);
        assertTrue(WaterHost.rowTexts(rv).get(0).contains("Berger Anna"));
    }

    /** New check: a meter from the list, its reading, a photo and the measure taken; saved as not completed. */
    @Test
    public void newCheckIsSaved() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        newCheck(map);
        // query returns every value as text, so "1" and "905" are compared as strings. get(0)
        // fails the test if no row has uuid zc-4712.
        Map<String, String> row = WaterHost.query("SELECT c_saved, a_endstand, massnahme, bild_ablesung FROM zaehler_check WHERE uuid = ?", "zc-4712").get(0);
        assertEquals("1", row.get("c_saved"));
        assertEquals("905", row.get("a_endstand"));
        assertEquals("Zähler geprüft, dicht", row.get("massnahme"));
        // Only checks that a photo path is stored, not what it contains.
        assertNotNull(row.get("bild_ablesung"));
    }

    /** Completed check: leaving the saved check completes it; the sync uploads it with its photo. */
    @Test
    public void completedCheckIsUploadedBySync() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        CheckSaveEditDialog save = newCheck(map);
        save.getDialog().onBackPressed();
        // The dialog has closed once its view is null; only then is obsolet expected to be "1".
        AppHost.waitFor(() -> save.getView() == null, 10000);
        assertEquals("1", WaterHost.query("SELECT obsolet FROM zaehler_check WHERE uuid = ?", "zc-4712").get(0).get("obsolet"));

        // Runs WZTWorker again; the first request BackendServer recorded under "k5upload" is the
        // check's upload.
        WaterHost.sync();
        JSONObject upload = BackendServer.received("k5upload").get(0);
        assertEquals("UploadZaehlerAblesung", upload.getString("service"));
        assertEquals("4712", upload.getString("ZNR"));
        assertEquals("905", upload.getJSONObject("record").getString("a_endstand"));
        // The single file is the photo that takePhoto wrote in newCheck.
        assertEquals(1, upload.getJSONArray("files").length());
        // After the upload the check is gone from the local table.
        assertTrue(WaterHost.query("SELECT uuid FROM zaehler_check WHERE uuid = ?", "zc-4712").isEmpty());
    }

    /** Check info: an appointment for the check, then on to the meter's exchange. */
    @Test
    public void checkInfoAppointmentAndSwap() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        CheckInfoDialog info = WaterHost.openRow(map, 133, CheckListDialog.class, "Berger Anna", CheckInfoDialog.class);
        JTextView termin = WaterHost.titled(info.getView(), JTextView.class, "Termin/Zeitraum");
        WaterHost.rightMenu(termin, R.id.action_termin);
        // Three days ahead at 8:15. Calendar.MONTH counts from zero, as DatePicker.updateDate
        // expects, so it is passed on unchanged.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 3);
        WaterHost.dateTime(map, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 8, 15);
        // Twelve digits: the date as yyyyMMdd followed by hour and minute, the form the test
        // expects in termin.
        String stamp = new SimpleDateFormat("yyyyMMdd").format(at.getTime()) + "0815";
        // The appointment is saved asynchronously, so this waits for the database row to hold it.
        AppHost.waitFor(() -> stamp.equals(WaterHost.query("SELECT termin FROM zaehler_check WHERE uuid = ?", "zc-4711").get(0).get("termin")), 10000);

        // Waits again for the info dialog's loading view to be gone before using its menu.
        WaterHost.loaded(info);
        WaterHost.menu(info, R.id.action_swap);
        TauschInfoDialog tausch = WaterHost.shown(activity, TauschInfoDialog.class);
        WaterHost.loaded(tausch);
        assertTrue(WaterHost.allText(tausch.getView()).contains("Berger Anna"));

        WaterHost.sync();
        // The appointment must also have reached the server's k5 copy of zaehler_check.
        assertTrue(BackendServer.k5Rows("zaehler_check").stream().anyMatch(c -> c.optString("uuid").equals("zc-4711") && c.optString("termin").equals(stamp)));
    }

    /** From the list to a saved, not completed check of meter 4712 (the steps of the new-check job). */
    private static CheckSaveEditDialog newCheck(MapFragment map) throws Exception {
        FragmentActivity activity = map.requireActivity();
        // The drawer entry 133 is expected to open CheckListDialog.
        WaterHost.drawer(map, 133);
        CheckListDialog list = WaterHost.shown(activity, CheckListDialog.class);
        WaterHost.loaded(list);
        WaterHost.menu(list, R.id.action_new_zt);
        CheckEditDialog edit = WaterHost.shown(activity, CheckEditDialog.class);
        WaterHost.loaded(edit);
        View root = edit.getView();
        // The meter is chosen from the spinner's list by its item text "4712".
        WaterHost.pick(WaterHost.titled(root, JSpinner.class, "Zähler"), "4712");
        WaterHost.titled(root, JEditText.class, "Zählerstand").setText("905");
        WaterHost.titled(root, JEditText.class, "Maßnahme").setText("Zähler geprüft, dicht");
        // The title is matched exactly as the view shows it. The tap starts the camera intent,
        // which takePhoto then answers with a JPEG.
        WaterHost.titled(root, JTextView.class, "Bild Ablseung").performClick();
        WaterHost.takePhoto(activity);
        // Leaving the form brings up an alert; its positive button leads to CheckSaveEditDialog.
        edit.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        CheckSaveEditDialog save = WaterHost.shown(activity, CheckSaveEditDialog.class);
        WaterHost.loaded(save);
        return save;
    }
}
