/*
 * Turns a fired alarm broadcast into a user notification. The receiver reads topic, UUID, time, id
 * and a JSON payload from the intent extras, picks a title by topic and builds a body with the
 * bold name above the red address. It removes the stored alarm by its UUID before handing
 * everything to JAlarmManager. Tapping the notification starts MainActivity with the raw payload
 * and topic as extras.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAlarmManager;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.ui.activities.MainActivity;

import org.json.JSONObject;

import java.util.List;

public class JAlarmReceiver extends BroadcastReceiver implements IK5Zaehlertausch {
    @Override
    public void onReceive(Context context, Intent intent) {
        String topic = intent.getStringExtra("TOPIC");
        String uuid = intent.getStringExtra("UUID");
        String data = intent.getStringExtra("DATA");
        String time = intent.getStringExtra("TIME");
        // A missing ID extra falls back to -1, which is then used both as the PendingIntent
        // request code and as the notification id.
        int notificationId = intent.getIntExtra("ID", -1);

        Intent activityIntent = new Intent(JApplication.instance, MainActivity.class);
        activityIntent.setAction("eu.cyravel.gis.j2m2024.job2map.utils.JAlarmReceiver");
        // NEW_TASK is required because the activity is started from a receiver rather than an
        // activity context, and SINGLE_TOP reuses an instance already on top instead of stacking a
        // new one.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activityIntent.putExtra("ZT_DATA", data);
        activityIntent.putExtra("TOPIC", topic);

        JSONObject dataJSON = JSONHelper.getJSONObjectFromString(data);
        // Passing the notification id as request code keeps PendingIntents of different alarms
        // apart, since intents that differ only in extras would otherwise match one another.
        // FLAG_ONE_SHOT lets the intent fire once, and FLAG_IMMUTABLE keeps its extras fixed.
        PendingIntent contentIntent = PendingIntent.getActivity(JApplication.instance, notificationId, activityIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String notificationTitle;
        JSpanBuilder builder = new JSpanBuilder();

        // topic must not be null here, or equals throws. "ZT" and "C" get their own titles and any
        // other value takes the third title, while all three branches format the body the same
        // way.
        if (topic.equals("ZT")) {
            notificationTitle = "Zählertausch " + time;
            builder.appendWithLineBreak(JSONHelper.getString(dataJSON, "name"), JSpanBuilder.getBoldSpan());
            builder.append(JSONHelper.getString(dataJSON, "adresse"), new ForegroundColorSpan(Color.RED));
        }
        else if (topic.equals("C")) {
            notificationTitle = "Zählerüberprüfung " + time;
            builder.appendWithLineBreak(JSONHelper.getString(dataJSON, "name"), JSpanBuilder.getBoldSpan());
            builder.append(JSONHelper.getString(dataJSON, "adresse"), new ForegroundColorSpan(Color.RED));
        }else{
            notificationTitle = "Zählerablesung " + time;
            builder.appendWithLineBreak(JSONHelper.getString(dataJSON, "name"), JSpanBuilder.getBoldSpan());
            builder.append(JSONHelper.getString(dataJSON, "adresse"), new ForegroundColorSpan(Color.RED));
        }

        SpannableStringBuilder contentText = builder.build();
        // The alarm entry is removed before the notification is shown, keyed by the UUID extra.
        JAlarmManager.getInstance().removeAlarm(uuid);
        JAlarmManager.getInstance().sendNotification(notificationId, notificationTitle, contentText, contentIntent);
    }

    private boolean isActivityRunning() {
        CurrentUser.getInstance().getEmail().isEmpty();
        ActivityManager activityManager = (ActivityManager) JApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = activityManager.getAppTasks();
        for (ActivityManager.AppTask task : tasks) {
            String baseActivity = task.getTaskInfo().baseActivity.getClassName();
        }
        return true;
    }
}
