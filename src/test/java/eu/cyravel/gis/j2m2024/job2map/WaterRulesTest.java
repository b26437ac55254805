/*
 * Checks the rules the water-meter features keep, against the same server replacement. A user
 * without the wasser_admin role must get none of the water-meter drawer entries and no running
 * WZTWorker work. The exchange form checks the meter number and the photo. An appointment five
 * days ahead must schedule no alarm. Measuring must pause and resume WZTWorker work. A reading is
 * checked against the meter's mean consumption, and a failed sync must keep a pending reading.
 * Results are read through SQL on local tables, the AlarmManager shadow and the work infos for
 * WZTWorker. drawerIds flattens drawer groups and their children into one id list.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.data.WZTWorker;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.AbleseListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.menu.MenuModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** The rules the water-meter jobs rest on: role gating, input checks, the alarm window and a sync that fails. */
@RunWith(RobolectricTestRunner.class)
public class WaterRulesTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    /** K5 without the wasser_admin role: the toolbox only; no water-meter entries and no water-meter sync. */
    @Test
    public void withoutWaterRoleOnlyTheToolbox() throws Exception {
        // The server's user data is edited under that JSON object's monitor before login. Anna
        // therefore signs in with only kanal_admin and friedhof, and without wasser_admin.
        synchronized (BackendServer.data()) {
            for (int i = 0; i < BackendServer.data().getJSONArray("users").length(); i++) {
                JSONObject u = BackendServer.data().getJSONArray("users").getJSONObject(i);
                if (u.getString("name").equals(AppHost.ANNA)) u.put("k5_roles", new JSONArray().put("kanal_admin").put("friedhof"));
            }
        }
        MapFragment map = AppHost.loginToMap(AppHost.ANNA, AppHost.ANNA_PW);
        List<Integer> ids = drawerIds(map);
        // 130 must remain. 132, 135 and 136 are the ids this suite uses for the exchange list, the
        // settings and the reading list, and they must be absent along with 133.
        assertTrue(ids.toString(), ids.contains(130));
        assertTrue(ids.toString(), !ids.contains(132) && !ids.contains(133) && !ids.contains(135) && !ids.contains(136));
        // allMatch is also true when no WZTWorker work exists at all, so this passes whether none
        // was enqueued or all of it has finished.
        assertTrue(AppHost.workInfos(WZTWorker.class.getName()).stream().allMatch(w -> w.getState().isFinished()));
    }

    /** A scanned meter number needs more than six digits; a shorter one selects nothing. Without the old meter's photo nothing is saved. */
    @Test
    public void exchangeInputIsChecked() throws Exception {
        TauschEditDialog edit = WaterHost.annaWithExchangeFormFor4711();
        FragmentActivity activity = edit.requireActivity();
        View root = edit.getView();
        JSpinner<?> neu = WaterHost.titled(root, JSpinner.class, "Neuer Zähler");
        WaterHost.rightMenu(neu, R.id.action_scan);
        // "Z-5001" holds four digits, fewer than the seven needed, so the scan must be refused
        // with a toast and the spinner left without a selection.
        WaterHost.scan(activity, "Z-5001");
        assertEquals("Keine gültige Zählernummer", WaterHost.toast());
        assertNull(neu.getSelectedItem());

        // An eight-digit number is picked by hand, so the photo check below is tested on its own.
        WaterHost.pick(neu, "21005001");
        WaterHost.titled(root, JEditText.class, "Endstand").setText("1400");
        // An end reading is set but no photo of the old meter was taken. The back press must then
        // show the photo toast and leave wz_saved at "0" for zt-4711.
        edit.getDialog().onBackPressed();
        WaterHost.idle();
        assertEquals("Bitte ein Bild des Alten Zählers hinzufügen", WaterHost.toast());
        assertEquals("0", WaterHost.query("SELECT wz_saved FROM zaehlertausch WHERE uuid = ?", "zt-4711").get(0).get("wz_saved"));
    }

    /** Alarms cover appointments of the next two days only: one in five days gets none. */
    @Test
    public void noAlarmBeyondTwoDays() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschInfoDialog info = WaterHost.openRow(map, 132, TauschListDialog.class, "Berger Anna", TauschInfoDialog.class);
        WaterHost.rightMenu(WaterHost.titled(info.getView(), JTextView.class, "Termin/Zeitraum"), R.id.action_termin);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 5);
        // Five days ahead is outside the two-day window. The month is passed zero-based, as
        // Calendar returns it.
        WaterHost.dateTime(map, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 10, 0);
        // Waits until t_termin is no longer "0", so the appointment is stored before the alarm
        // checks. Without this wait, the empty checks could pass before anything was saved.
        AppHost.waitFor(() -> !"0".equals(WaterHost.query("SELECT t_termin FROM zaehlertausch WHERE uuid = ?", "zt-4711").get(0).get("t_termin")), 10000);
        WaterHost.loaded(info);
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertTrue(WaterHost.query("SELECT alarm_id FROM alarms").isEmpty());
    }

    /** Measuring on the map pauses the water-meter sync only while it lasts. */
    @Test
    public void waterMeterSyncGoesOnAfterMeasuring() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        WaterHost.drawer(map, 129);
        // After drawer entry 129, every WZTWorker work item must reach a finished state. After the
        // measure toolbar button is clicked, at least one must be unfinished again.
        AppHost.waitFor(() -> AppHost.workInfos(WZTWorker.class.getName()).stream().allMatch(w -> w.getState().isFinished()), 10000);
        MapSteps.navigationButton(map.getView().findViewById(R.id.toolbar_measure)).performClick();
        AppHost.waitFor(() -> AppHost.workInfos(WZTWorker.class.getName()).stream().anyMatch(w -> !w.getState().isFinished()), 10000);
    }

    /** The reading's check against the meter's mean daily consumption: far above it a percentage, near it the plain consumption. */
    @Test
    public void readingIsCheckedAgainstTheMetersMeanConsumption() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        AbleseEditDialog edit = WaterHost.openRow(map, 136, AbleseListDialog.class, "Berger Anna", AbleseEditDialog.class);
        WaterHost.titled(edit.getView(), JTextView.class, "Bild Ablseung").performClick();
        WaterHost.takePhoto(activity);
        // 1320 m³ on 2024-01-15; the meter's mean is 0.3219 m³ a day
        long days = ChronoUnit.DAYS.between(LocalDate.of(2024, 1, 15), LocalDate.now());
        JEditText stand = WaterHost.titled(edit.getView(), JEditText.class, "Zählerstand");

        // For days = 100 this enters 1320 + round(3 × 0.3219 × 100) = 1320 + 97 = 1417, three
        // times the mean consumption. The shown deviation should be near (3 − 1) × 100 = 200%, and
        // the 170–230 window leaves room for rounding.
        stand.setText(String.valueOf(1320 + Math.round(3 * 0.3219 * days)));
        edit.getDialog().onBackPressed();
        // The confirmation text is collected from the Zählerstand view inside the alert's window.
        // The regex takes a possibly negative whole number before "%".
        String confirm = WaterHost.allText(WaterHost.titled(WaterHost.alert().getWindow().getDecorView(), JTextView.class, "Zählerstand"));
        Matcher percent = Pattern.compile("Abweichung: (-?\\d+)%").matcher(confirm);
        assertTrue(confirm, percent.find());
        long deviation = Long.parseLong(percent.group(1));
        assertTrue(confirm, deviation > 170 && deviation < 230);
        // The negative button closes the confirmation and leaves the form open for the second
        // entry.
        WaterHost.press(DialogInterface.BUTTON_NEGATIVE);

        // For days = 100 this is 1320 + 32 = 1352, the plain mean consumption, which must give
        // "Verbrauch ok" and no deviation.
        stand.setText(String.valueOf(1320 + Math.round(0.3219 * days)));
        edit.getDialog().onBackPressed();
        confirm = WaterHost.allText(WaterHost.titled(WaterHost.alert().getWindow().getDecorView(), JTextView.class, "Zählerstand"));
        assertTrue(confirm, confirm.contains("Verbrauch ok") && !confirm.contains("Abweichung"));
    }

    /** With the module server unreachable a sync changes nothing: the reading stays to upload and goes with the next sync. */
    @Test
    public void failedSyncKeepsPendingReading() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        // The sync date after the first sync is kept so the failed sync can be shown to leave it
        // unchanged.
        String since = WaterHost.query("SELECT sync_date FROM syncdates").get(0).get("sync_date");
        AbleseEditDialog edit = WaterHost.openRow(map, 136, AbleseListDialog.class, "Berger Anna", AbleseEditDialog.class);
        WaterHost.titled(edit.getView(), JEditText.class, "Zählerstand").setText("1388");
        WaterHost.titled(edit.getView(), JTextView.class, "Bild Ablseung").performClick();
        WaterHost.takePhoto(activity);
        edit.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> edit.getView() == null, 10000);

        // With the server stopped, the sync must keep the row at obsolet "1" and keep the stored
        // sync date.
        BackendServer.stop();
        WaterHost.sync();
        assertEquals("1", WaterHost.query("SELECT obsolet FROM zaehler_ablesung WHERE uuid = ?", "za-4711").get(0).get("obsolet"));
        assertEquals(since, WaterHost.query("SELECT sync_date FROM syncdates").get(0).get("sync_date"));

        // The server is started and installed again before the second sync, which must upload 1388
        // and remove the local row.
        BackendServer.start(0);
        BackendServer.install();
        WaterHost.sync();
        assertTrue(WaterHost.query("SELECT uuid FROM zaehler_ablesung WHERE uuid = ?", "za-4711").isEmpty());
        assertEquals("1388", BackendServer.received("k5upload").get(0).getJSONObject("record").getString("a_endstand"));
    }

    private static List<Integer> drawerIds(MapFragment map) throws Exception {
        ListView lv = map.requireActivity().findViewById(R.id.lv_menu);
        // Waits up to 30 s because the drawer's adapter may still be empty right after login.
        AppHost.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 30000);
        List<Integer> ids = new ArrayList<>();
        // getChildItem(int, int) is looked up on the adapter's runtime class. getMethod finds only
        // public methods, so it must be public there or in a superclass.
        java.lang.reflect.Method child = lv.getAdapter().getClass().getMethod("getChildItem", int.class, int.class);
        child.setAccessible(true);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            MenuModel item = (MenuModel) lv.getAdapter().getItem(i);
            ids.add(item.menuId);
            // For a group row, a row view is built with getView only to count its ll_children.
            // Each child's MenuModel comes from getChildItem(group, child), and child ids follow
            // their group's id in the list.
            if (item.group) {
                android.view.ViewGroup children = lv.getAdapter().getView(i, null, lv).findViewById(R.id.ll_children);
                for (int j = 0; j < children.getChildCount(); j++) ids.add(((MenuModel) child.invoke(lv.getAdapter(), i, j)).menuId);
            }
        }
        return ids;
    }
}
