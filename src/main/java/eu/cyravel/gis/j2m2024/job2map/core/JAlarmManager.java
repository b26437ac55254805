/*
 * Keeps device alarms and a local alarms table in step with appointment times held in three meter
 * tables, and posts notifications on one channel. resetAlarms reads every pending appointment,
 * drops alarms whose time has left the window (from shortly ahead to two days ahead), gives free
 * numeric ids to new ones, records them in the table and schedules a broadcast to JAlarmReceiver
 * for each. The stored id doubles as the PendingIntent request code, which is how cancelAlarm
 * finds a scheduled alarm again. A single lazily created instance shares the database handle and
 * the system services.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.utils.JAlarmReceiver;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.spatialite.database.SQLiteDatabase;

/*
 * Alarm Manager to schedule alarms and notifications for appointments
 */

public class JAlarmManager implements IK5Zaehlertausch, IDatabase {

    private static JAlarmManager instance;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;
    private WZaehlerDbHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * JApplication.instance must be set before the first getInstance call, because this
     * constructor reads system services through it, opens the database and creates the
     * notification channel.
     */
    private JAlarmManager() {
        alarmManager = JApplication.instance.getSystemService(AlarmManager.class);
        dbHelper = WZaehlerDbHelper.getInstance();
        db = dbHelper.getDatabase();
        notificationManager = (NotificationManager) JApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        setupChannels();
    }

    public static synchronized JAlarmManager getInstance() {
        if (instance == null) {
            synchronized (JAlarmManager.class) {
                if (instance == null) {
                    instance = new JAlarmManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the id that was cancelled and deleted, or -1 when the uuid has no alarm row, in
     * which case nothing changes.
     */
    public int removeAlarm(String uuid) {
        int alarmId = getAlarmId(uuid);
        if (alarmId!=-1) {
            cancelAlarm(alarmId);
            db.delete("alarms", "alarm_id = ?", new String[]{String.valueOf(alarmId)});
        }
        return alarmId;
    }

    /**
     * Takes the id of the first matching row; -1 means no alarm, the same default that the ifnull
     * in resetAlarms produces.
     */
    private int getAlarmId(String uuid) {
        Cursor alarmCursor = db.query("alarms", new String[] { "alarm_id" }, "alarm_uuid = ?", new String[] { uuid }, null, null, "1");
        int alarmId = -1;
        if (alarmCursor.moveToNext()) {
            alarmId = alarmCursor.getInt(0);
        }
        alarmCursor.close();
        return alarmId;

    }

    public synchronized void resetAlarms() {
        /*
         * Check if Alarms should be present
         */
        int alarmDelay = CurrentUser.getInstance().tauschTime(); // Delay between alarm and date
        // Times are compared as yyyyMMddHHmm numbers; because the fields have fixed widths from
        // year down to minute, numeric order equals time order.
        long maxDate = this.getMaxDate();
        long minDate = this.getMinDate(alarmDelay);
        List<JSONObject> alarms = new ArrayList<>();
        List<Integer> occupiedIds = new ArrayList<>();
        List<Integer> obsoluteAlarms = new ArrayList<>();

        // Each union branch yields the same columns plus a topic tag (C, ZT or A) naming its
        // source table. The left join gives -1 for appointments without an alarm row, and only
        // termin values of at least twelve characters are kept, cut to twelve.
        String query = "SELECT uuid AS uuid, name AS name, adresse AS adresse, substr(termin, 1, 12) AS termin,ifnull(alarm_id,-1) AS alarm_id, ST_ASTEXT(geom) AS geom,'C' as topic FROM zaehler_check LEFT JOIN alarms ON alarm_uuid = uuid " +
                "WHERE obsolet IS NULL " +
                " AND LENGTH(termin) >= 12 " +
                " AND c_saved = 0 " +
                "UNION " +
                "SELECT uuid AS uuid, name AS name, adresse AS adresse, substr(t_termin, 1, 12) AS termin,ifnull(alarm_id,-1) AS alarm_id, ST_ASTEXT(geom) AS geom,'ZT' as topic FROM zaehlertausch LEFT JOIN alarms ON alarm_uuid = uuid " +
                "WHERE obsolet IS NULL " +
                " AND LENGTH(t_termin) >= 12 " +
                " AND wz_saved = 0 " +
                "UNION " +
                "SELECT uuid AS uuid, name AS name, adresse AS adresse, substr(termin, 1, 12) AS termin,ifnull(alarm_id,-1) AS alarm_id, ST_ASTEXT(geom) AS geom,'A' as topic FROM zaehler_ablesung LEFT JOIN alarms ON alarm_uuid = uuid " +
                "WHERE obsolet IS NULL " +
                " AND LENGTH(termin) >= 12 ";

        Cursor cursor = db.rawQuery(query, null);
        while (cursor.moveToNext()) {
            JSONObject obj = JSONHelper.getJSONObject(cursor);
            long termin = Long.parseLong(JSONHelper.getString(obj,"termin"));
            int alarmId = Integer.parseInt(JSONHelper.getString(obj,"alarm_id"));
            // Appointments inside the window reserve their existing id in occupiedIds so that new
            // alarms cannot reuse it.
            if (this.isDateInRange(maxDate, minDate, termin)) {
                // Place ringing alarm to the list of found alarms
                alarms.add(obj);
                if (alarmId != -1) {
                    occupiedIds.add(alarmId);
                }
            } else if (alarmId != -1){
                // Place alarm in List of obsolute Alarms and destory set alarms if necessary
                obsoluteAlarms.add(alarmId);
            }
        }
        cursor.close();
        // Ids freed here may be handed out again in the loop below, because they never entered
        // occupiedIds.
        for (int alarmId : obsoluteAlarms) {
            this.cancelAlarm(alarmId);
            // Database task
            db.delete("alarms", "alarm_id = ?", new String[] { String.valueOf(alarmId) });
        }

        // lastId lets each search for a free id resume where the previous one stopped.
        int lastId = 0;
        for (JSONObject alarm : alarms) {
            int id = Integer.parseInt(JSONHelper.getString(alarm,"alarm_id"));
            if (id == -1) {
                // Update list
                id = getNextInt(occupiedIds, lastId);
                // Database task
                String termin = JSONHelper.getString(alarm,"termin");
                String uuid = JSONHelper.getString(alarm,"uuid");
                String data = alarm.toString();
                this.insertAlarm(id, uuid, termin, data);
                lastId = id;
            } else {
                String termin = JSONHelper.getString(alarm,"termin");
                String uuid = JSONHelper.getString(alarm,"uuid");
                String data = alarm.toString();
                this.updateAlarm(uuid, termin,data);
            }

            // Every alarm in the window is scheduled again, new or not; reusing the request code
            // replaces the earlier PendingIntent's extras and its AlarmManager entry. The negative
            // delay makes the alarm fire tauschTime minutes before the appointment.
            this.scheduleAlarm(id, this.getCalendar(JSONHelper.getString(alarm,"termin"), alarmDelay*-1), JSONHelper.getString(alarm,"uuid"),  alarm.toString(), JSONHelper.getString(alarm,"topic"), JSONHelper.getString(alarm,"termin"));
        }
    }

    /**
     * Returns the lowest value from lastInt upward that is not in the list, and adds it to the
     * list. Example: with list 0, 1, 3 and lastInt 0 it returns 2; a next call with lastInt 2
     * skips 2 and 3 and returns 4.
     */
    private static int getNextInt(List<Integer> list, int lastInt) {
        while (list.contains(lastInt)) {
            lastInt++;
        }
        list.add(lastInt);
        return lastInt;
    }


    /**
     * Matches rows by uuid and leaves alarm_id unchanged, so the request code already scheduled
     * stays valid.
     */
    private void updateAlarm(String uuid, String time, String obj) {
        ContentValues values = new ContentValues();
        values.put("alarm_time", time);
        values.put("alarm_object", obj);
        this.db.update("alarms", values, "alarm_uuid = ?", new String[]{uuid});
    }

    private void insertAlarm(int id, String uuid, String time, String obj) {
        ContentValues values = new ContentValues();
        values.put("alarm_id", id);
        values.put("alarm_uuid", uuid);
        values.put("alarm_time", time);
        values.put("alarm_object", obj);
        this.db.insert("alarms", null, values);
    }


    /**
     * Upper bound: the current time plus two calendar days.
     */
    private long getMaxDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.DAY_OF_MONTH, 2);
        return Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(cal.getTime()));
    }

    /**
     * Lower bound: now plus Delay + 1 minutes. With a delay of 30 the bound is 31 minutes ahead,
     * so the alarm for an accepted appointment, 30 minutes before it, lies at least one minute in
     * the future.
     */
    private long getMinDate(int Delay) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        SimpleDateFormat tmp = new SimpleDateFormat("yyyyMMddHHmm");
        cal.add(Calendar.MINUTE, Delay + 1);
        return Long.parseLong(tmp.format(cal.getTime()));
    }

    /**
     * Reads every id before emptying the table, because cancelAlarm needs each id as its request
     * code.
     */
    public synchronized void removeAlarms() {
        notificationManager.cancelAll();
        String[] columns = new String[]{
                "alarm_id",
        };
        Cursor cursor = db.query("alarms", columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // Delete Intents from alarm manager
            cancelAlarm(cursor.getInt(0));
        }
        cursor.close();
        db.execSQL("DELETE FROM alarms");

    }

    /**
     * If getCalendar returned null, getTimeInMillis throws and the outer catch absorbs it, so the
     * entry stays in the table without a scheduled alarm.
     */
    private void scheduleAlarm(int alarmID, Calendar cal, String uuid, String obj, String topic, String terminID) {
        try {
            Intent intent = new Intent(JApplication.instance, JAlarmReceiver.class);
            intent.putExtra("UUID", uuid);
            intent.putExtra("DATA", obj);
            intent.putExtra("ID", alarmID);
            intent.putExtra("TOPIC", topic);
            SimpleDateFormat tmp = new SimpleDateFormat("YYYYMMdd HHmm");
            String time = terminID;
            // If parsing or formatting throws, TIME carries the raw twelve-character termin.
            try {
                tmp = new SimpleDateFormat("dd. MMM YYYY HH:mm");
                time = tmp.format(tmp.parse(terminID));
            } catch (Exception e) {
                // Prevent program stopping
            }
            intent.putExtra("TIME", time);
            // PendingIntent matching ignores extras, so cancelAlarm can find this alarm by its
            // request code with a bare intent to the same receiver.
            PendingIntent pIntent = PendingIntent.getBroadcast(JApplication.instance, alarmID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device, and this call also fires while
            // the device is in Doze idle mode.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
        } catch (Exception exception){
        }

    }

    /**
     * The component and the request code must match those used in scheduleAlarm for this cancel
     * call to remove the right entry.
     */
    private void cancelAlarm(int id) {
        Intent intent = new Intent(JApplication.instance, JAlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(JApplication.instance, id, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pIntent);
    }

    /**
     * Reads year, month, day, hour and minute from the first twelve characters, then shifts the
     * result by Delay minutes; Calendar counts months from 0, hence monat - 1. Returns null when
     * the string is too short or not numeric.
     */
    private Calendar getCalendar(String date, int Delay) {
        Calendar myAlarmCal = null;
        try {
            int jahr = Integer.parseInt(date.substring(0, 4));
            int monat = Integer.parseInt(date.substring(4, 6));
            int tag = Integer.parseInt(date.substring(6, 8));
            int stunde = Integer.parseInt(date.substring(8, 10));
            int minute = Integer.parseInt(date.substring(10, 12));
            myAlarmCal = Calendar.getInstance();
            myAlarmCal.set(Calendar.YEAR, jahr);
            myAlarmCal.set(Calendar.MONTH, monat - 1);
            myAlarmCal.set(Calendar.DAY_OF_MONTH, tag);
            myAlarmCal.set(Calendar.HOUR_OF_DAY, stunde);
            myAlarmCal.set(Calendar.MINUTE, minute);
            myAlarmCal.set(Calendar.SECOND, 0);
            myAlarmCal.add(Calendar.MINUTE, Delay);
        } catch (Exception e) {
            return null;
        }
        return myAlarmCal;

    }

    /**
     * Creating a channel whose id already exists only updates its name and description, so
     * repeating this on each construction keeps a single channel.
     */
    private void setupChannels(){
        CharSequence adminChannelName = JApplication.instance.getString(R.string.app_name);
        String adminChannelDescription = JApplication.instance.getString(R.string.j2m_notifications);


        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel("job2map_alert_channel", adminChannelName, NotificationManager.IMPORTANCE_HIGH);
        adminChannel.setDescription(adminChannelDescription);


        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    public void removeNotification(int id) {
        notificationManager.cancel(id);
    }
    /**
     * Posts on the channel created in setupChannels. Auto-cancel dismisses the notification when
     * it is tapped, and reusing the same id replaces an earlier notification or lets
     * removeNotification clear it.
     */
    public void sendNotification(int id, CharSequence title, CharSequence message, PendingIntent pi) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_alert_channel")
                .setDefaults(Notification.DEFAULT_SOUND)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentTitle(title)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setContentText(message)
                .build();
        notificationManager.notify(id, notification);
    }

    /**
     * Inclusive at both ends.
     */
    private boolean isDateInRange(long max, long min, long date) {
        return date <= max && date >= min;
    }


}
