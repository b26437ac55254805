/*
 * Covers the water-module settings dialog, its emergency actions and the appointment alarms for
 * meter exchanges, with ShadowPdfDocument registered as a Robolectric shadow. The emergency
 * actions are reached by a long click on the settings toolbar. appointment sets a date through the
 * exchange info dialog and waits until a zaehlertausch row holds it. openSettings opens drawer
 * entry 135 and waits for the dialog to load. The tests build on these and check the AlarmManager
 * shadow, notifications, the map's flash layer, requests the server received and local tables.
 */
package eu.cyravel.gis.j2m2024.job2map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.carto.core.MapBounds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.DeleteTauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TasuchSettingsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler.TauschSaveEditDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;

/** Water-module settings, emergency actions and appointment alarms (k5 + wasser_admin), against the module-server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class WaterSettingsJobsTest {

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        AppHost.prepare(true);
    }

    @After
    public void tearDown() throws Exception {
        BackendServer.stop();
    }

    /** Settings: reminders on with one hour's lead time schedule the appointment's alarm; reminders off remove it. */
    @Test
    public void remindersAreScheduledAndRemoved() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        // The returned Calendar is the exact appointment time, tomorrow at 14:00, with seconds and
        // milliseconds zeroed.
        Calendar at = appointment(map, "Huber Max", 1, 14, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

        TasuchSettingsDialog settings = openSettings(map);
        JCheckbox notify = settings.getView().findViewById(R.id.cb_notify);
        // One click switches reminders on, and the second settings visit clicks the same checkbox
        // again to switch them off.
        WaterHost.compound(notify).performClick();
        WaterHost.pick(settings.getView().findViewById(R.id.sp_time), "Eine Stunde");
        settings.getDialog().onBackPressed();
        // The alarm checks run only after the dialog has closed.
        AppHost.waitFor(() -> settings.getView() == null, 10000);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // Worked case: an appointment at 14:00 with a one-hour lead expects a trigger at 13:00, 3
        // 600 000 ms earlier, within 1 s. The alarms row is keyed by zt-4712, which is Huber Max's
        // exchange here.
        assertEquals(at.getTimeInMillis() - 3600_000L, scheduled.get(0).getTriggerAtMs(), 1000);
        assertEquals(1, WaterHost.query("SELECT alarm_id FROM alarms WHERE alarm_uuid = ?", "zt-4712").size());

        TasuchSettingsDialog again = openSettings(map);
        WaterHost.compound(again.getView().findViewById(R.id.cb_notify)).performClick();
        again.getDialog().onBackPressed();
        AppHost.waitFor(() -> again.getView() == null, 10000);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Both the shadow's scheduled alarms and every row of the alarms table must be gone.
        assertTrue(WaterHost.query("SELECT alarm_id FROM alarms").isEmpty());
    }

    /** Alarm: the appointment's alarm fires, its notification opens the app, which flashes the meter's position. */
    @Test
    public void appointmentAlarmFlashesMeter() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        appointment(map, "Berger Anna", 1, 9, 45);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The alarm scheduled for Berger Anna's 9:45 appointment is taken, and its operation is
        // passed to WaterHost.fire.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        WaterHost.fire(alarm.operation);

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        // Exactly one notification must appear, titled with "Zählertausch", and its content intent
        // must start MainActivity.
        assertTrue(shadowOf(shown.get(0)).getContentTitle().toString().startsWith("Zählertausch"));
        PendingIntent open = shown.get(0).contentIntent;
        open.send();
        WaterHost.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // the running map screen (single top) gets the intent
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, started);
        WaterHost.idle();
        assertTrue(map.getMapModel().getFlashLayer().isVisible());
        MapBounds flashed = map.getMapModel().getFlashLayer().getDataSource().getDataExtent();
        // The flash layer's extent must be centred within 1 unit of the meter's map coordinates.
        assertEquals(1652980, flashed.getCenter().getX(), 1);
        assertEquals(5912900, flashed.getCenter().getY(), 1);
        // the user stops the flash from its snackbar; the flash ends
        WaterHost.button(activity.getWindow().getDecorView(), activity.getString(R.string.b_stop)).performClick();
        AppHost.waitFor(() -> !map.getMapModel().getFlashLayer().isVisible(), 10000);
        // the flash's own thread ends after its current 400 ms tick, with a last message to the map
        long ended = System.currentTimeMillis() + 1000;
        AppHost.waitFor(() -> System.currentTimeMillis() > ended, 5000);
    }

    /** Emergency actions: the water-meter database goes to the module server; the sync date is reset and the sync started again. */
    @Test
    public void emergencySendsDatabaseAndResyncs() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        TasuchSettingsDialog settings = openSettings(map);
        settings.getToolbar().performLongClick();
        AlertDialog emergency = WaterHost.alert();
        emergency.findViewById(R.id.bt_send_db).performClick();
        // The ztdb request arrives asynchronously, hence the wait. Its size field must be above
        // zero.
        AppHost.waitFor(() -> !BackendServer.received("ztdb").isEmpty(), 10000);
        assertTrue(BackendServer.received("ztdb").get(0).getInt("size") > 0);

        // The settings dialog is waited on again before its toolbar is long-clicked a second time.
        WaterHost.loaded(settings);
        settings.getToolbar().performLongClick();
        WaterHost.alert().findViewById(R.id.bt_reset_sync_date).performClick();
        // The reset removes the syncdates row, and the following sync must write exactly one
        // again.
        assertTrue(WaterHost.query("SELECT sync_date FROM syncdates").isEmpty());
        WaterHost.sync();
        assertEquals(1, WaterHost.query("SELECT sync_date FROM syncdates").size());
    }

    /** Delete: a completed exchange not yet uploaded is deleted from the device through the emergency actions. */
    @Test
    public void completedExchangeIsDeletedLocally() throws Exception {
        MapFragment map = WaterHost.annaWithSync();
        FragmentActivity activity = map.requireActivity();
        TauschSaveEditDialog save = WaterHost.newExchange(map);
        // Back, then positive, saves the new exchange; zt-4711 is then complete but not uploaded.
        // The exchange list is dismissed before settings are opened from the drawer.
        save.getDialog().onBackPressed();
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> save.getView() == null, 10000);
        WaterHost.find(activity.getSupportFragmentManager(), TauschListDialog.class).dismiss();

        TasuchSettingsDialog settings = openSettings(map);
        settings.getToolbar().performLongClick();
        WaterHost.alert().findViewById(R.id.bt_delete_zt).performClick();
        DeleteTauschListDialog delete = WaterHost.shown(activity, DeleteTauschListDialog.class);
        // The delete list is read with one row, Berger Anna's. Clicking it and confirming must
        // remove row zt-4711 from the device.
        WaterHost.clickRow(WaterHost.rows(delete.getView(), R.id.recyclerView, 1), "Berger Anna");
        WaterHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(WaterHost.query("SELECT uuid FROM zaehlertausch WHERE uuid = ?", "zt-4711").isEmpty());
    }

    private static TasuchSettingsDialog openSettings(MapFragment map) throws Exception {
        // Returns only after the dialog has loaded, so callers can use its views at once.
        WaterHost.drawer(map, 135);
        TasuchSettingsDialog settings = WaterHost.shown(map.requireActivity(), TasuchSettingsDialog.class);
        WaterHost.loaded(settings);
        return settings;
    }

    /** Makes an appointment in the given number of days for the exchange of the customer, through the exchange info. */
    private static Calendar appointment(MapFragment map, String customer, int days, int hour, int minute) throws Exception {
        FragmentActivity activity = map.requireActivity();
        // 132 opens the exchange list. The customer's row opens the info dialog, whose Termin
        // right menu starts the date and time entry.
        WaterHost.drawer(map, 132);
        TauschListDialog list = WaterHost.shown(activity, TauschListDialog.class);
        WaterHost.clickRow(WaterHost.rows(list.getView(), R.id.recyclerView, 2), customer);
        TauschInfoDialog info = WaterHost.shown(activity, TauschInfoDialog.class);
        WaterHost.loaded(info);
        JTextView termin = WaterHost.titled(info.getView(), JTextView.class, "Termin/Zeitraum");
        WaterHost.rightMenu(termin, R.id.action_termin);
        // Today plus days at the given hour and minute. Seconds and milliseconds are zeroed so the
        // time equals the minute-precision stamp below.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, days);
        at.set(Calendar.HOUR_OF_DAY, hour);
        at.set(Calendar.MINUTE, minute);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        WaterHost.dateTime(map, at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), hour, minute);
        // The stamp uses the form yyyyMMddHHmm; for hour 9, minute 45 it ends in "0945". The wait
        // needs exactly one zaehlertausch row holding it.
        String stamp = new SimpleDateFormat("yyyyMMddHHmm").format(at.getTime());
        AppHost.waitFor(() -> WaterHost.query("SELECT uuid FROM zaehlertausch WHERE t_termin = ?", stamp).size() == 1, 10000);
        WaterHost.loaded(info);
        info.dismiss();
        list.dismiss();
        // The info and list dialogs are dismissed and the main looper is let idle, so callers
        // continue with no exchange dialog open.
        WaterHost.idle();
        return at;
    }
}
