/*
 * Builds and posts the app's notifications for map downloads, layer downloads, layer exports and
 * app updates, all on one low-importance channel that is created when the lazily built singleton
 * is first constructed. Error and update notices are posted at once without a tag. Progress and
 * start notices are returned as ForegroundInfo for the caller to use. Pending notices are posted
 * under a random tag that the caller keeps and later passes to the matching remove method. Ids
 * pair up per task: 50/51 map, 60/61 layer download, 70/71 update, 80/81 export, with the first id
 * of each pair used for posted notices and the second for foreground ones.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;

import java.util.HashMap;
import java.util.UUID;

public class JNotificationHelper {
    private final NotificationManager manager;
    /**
     * Maximum for every progress bar here, so callers pass progress as a percentage: a progress of
     * 45 fills the bar to 45 of 100.
     */
    private final int PROGRESS_MAX = 100;
    private final int PROGRESS_CURRENT = 0;
    /**
     * Volatile so a thread reading the field sees a fully constructed helper.
     */
    private static volatile JNotificationHelper instance = null;

    private JNotificationHelper() {
        // The cast result can be null; setupChannels checks for that before creating the channel.
        this.manager = (NotificationManager) JApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registers the channel before any builder below refers to "job2map_download_channel".
        this.setupChannels();
    }

    /**
     * Synchronized so concurrent first calls create only one helper and register the channel once;
     * JApplication.instance must already be set, because the constructor reads it.
     */
    public static synchronized JNotificationHelper getInstance() {
        if (instance == null) {
            instance = new JNotificationHelper();
        }
        return instance;
    }

    /**
     * Cancels by tag and id together, so only the pending map notice with this tag goes, while the
     * untagged id-50 map error notice stays.
     */
    public void removeMapNotification(String notificationTag) {
        this.manager.cancel(notificationTag, 50);
    }

    /**
     * Tag plus id 80 removes one pending export notice returned by
     * pushPendingLayerExportNotification.
     */
    public void removeLayerExportNotification(String notificationTag) {
        this.manager.cancel(notificationTag, 80);
    }

    /**
     * Cancels the untagged notice with this id, such as 70 for the update notice; tagged pending
     * notices with the same id are not matched.
     */
    public void removeNotification(int notificationId) {
        this.manager.cancel(notificationId);
    }

    /**
     * Tag plus id 60 removes one pending layer notice returned by
     * pushPendingLayerDownloadNotification.
     */
    public void removeLayerNotification(String notificationTag) {
        this.manager.cancel(notificationTag, 60);
    }

    /**
     * Posted under id 70 with no tag, so a later publishUpdateErrorMessage replaces this notice
     * instead of adding a second one.
     */
    public void publishUpdateInfo(String version) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_update_apk))
                .setContentText(JApplication.instance.getString(R.string.d_t_update_available) + " version: " + version)
                .build();
        this.manager.notify(70, notification);
    }

    /**
     * Untagged id 50: each new map error replaces the previous one, but it never replaces tagged
     * pending map notices, which share the id.
     */
    public void publishMapDownloadErrorMessage(JResult result) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_map_download))
                .setContentText(result.getFullErrorMessage()).build();
        this.manager.notify(50, notification);
    }

    /**
     * Untagged id 60, so only the newest layer download error stays visible.
     */
    public void publishLayerDownloadErrorMessage(JResult result) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_download_features))
                .setContentText(result.getFullErrorMessage()).build();
        this.manager.notify(60, notification);
    }

    /**
     * Shares untagged id 70 with publishUpdateInfo, so an update error replaces the "update
     * available" notice.
     */
    public void publishUpdateErrorMessage(JResult result) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_update_download))
                .setContentText(result.getFullErrorMessage()).build();
        this.manager.notify(70, notification);
    }

    /**
     * Untagged id 80, so only the newest export error stays visible.
     */
    public void publishLayerExportErrorMessage(JResult result) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_export_features))
                .setContentText(result.getFullErrorMessage()).build();
        this.manager.notify(80, notification);
    }

    /**
     * Uses id 51 like the map download notices, so the extraction progress takes the place of the
     * download progress. The map name comes from the "dl_map_name" key; if that key is absent, get
     * returns null and the formatted text shows "null".
     */
    public ForegroundInfo createMapUnZipNotification(HashMap<String, String> mapDownloadInfos, int progress, PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_download_map))
                .setContentText(JApplication.instance.getString(R.string.s_m_extracting, mapDownloadInfos.get("dl_map_name")))
                .setProgress(this.PROGRESS_MAX, progress, false)
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        // Built but not posted here; the ForegroundInfo carries id 51 and the notification for the
        // caller to show.
        return new ForegroundInfo(51, notification);
    }
    /**
     * Has no progress bar yet; the later download and unzip notices reuse id 51 and replace this
     * one.
     */
    public ForegroundInfo createMapDownloadStartNotification(PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_download_map))
                .setContentText(JApplication.instance.getString(R.string.s_m_starting))
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(51, notification);
    }

    /**
     * Id 61 matches createLayerDownloadNotification, so progress updates replace this start
     * notice.
     */
    public ForegroundInfo createLayerDownloadStartNotification(PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_download_features))
                .setContentText(JApplication.instance.getString(R.string.s_m_starting))
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(61, notification);
    }

    /**
     * Id 81 matches createLayerExportNotification, so the per-layer export notice replaces this
     * start notice.
     */
    public ForegroundInfo createLayerExportStartNotification(PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_export_features))
                .setContentText(JApplication.instance.getString(R.string.s_m_starting))
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(81, notification);
    }

    /**
     * Determinate bar out of PROGRESS_MAX; setAutoCancel(false) keeps the notice when it is
     * tapped, and the action fires the caller's cancelIntent.
     */
    public ForegroundInfo createMapDownloadNotification(HashMap<String, String> mapDownloadInfos, int progress, PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_map_download))
                .setContentText(JApplication.instance.getString(R.string.s_m_downloading_map, mapDownloadInfos.get("dl_map_name")))
                .setProgress(this.PROGRESS_MAX, progress, false)
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(51, notification);

    }

    /**
     * The text pairs the legend and layer names, e.g. legend "Roads" and layer "roads_v2" show as
     * "Roads (roads_v2)".
     */
    public ForegroundInfo createLayerDownloadNotification(JMapLayer layer, int progress, PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.d_t_download_features))
                .setContentText(layer.getLegendName() + " (" + layer.getLayerName() + ")")
                .setProgress(this.PROGRESS_MAX, progress, false)
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(61, notification);

    }

    /**
     * Unlike the other progress notices, the action is labelled with b_cancel rather than
     * b_cancel_all.
     */
    public ForegroundInfo createUpdateNotification(int progress, PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_update_download))
                .setContentText(JApplication.instance.getString(R.string.apk))
                .setProgress(this.PROGRESS_MAX, progress, false)
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(71, notification);
    }

    /**
     * Export shows no progress bar, only the layer being exported.
     */
    public ForegroundInfo createLayerExportNotification(JMapLayer layer, PendingIntent cancelIntent) {
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_export_features))
                .setContentText(layer.getLegendName() + " (" + layer.getLayerName() + ")")
                .addAction(R.drawable.ic_close_blue, JApplication.instance.getString(R.string.b_cancel_all), cancelIntent)
                .setAutoCancel(false).build();
        return new ForegroundInfo(81, notification);

    }

    /**
     * A fresh UUID tag lets several pending map notices share id 50 without replacing each other;
     * the returned tag is the only handle for removeMapNotification.
     */
    public String pushPendingMapDownloadNotification(String layerName, String pendingLayerName) {
        String notificationTag = UUID.randomUUID().toString();
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.s_m_pending_map_download, layerName))
                .setContentText(JApplication.instance.getString(R.string.s_m_waiting_for_dowload_of_map, pendingLayerName)).build();
        this.manager.notify(notificationTag, 50, notification);
        return notificationTag;
    }

    /**
     * The second text line is formatted with actualLayerCount; the returned tag is needed for
     * removeLayerNotification.
     */
    public String pushPendingLayerDownloadNotification(String layerName, String pendingLayerName, int actualLayerCount) {
        String notificationTag = UUID.randomUUID().toString();
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.s_m_pending_feature_download, layerName))
                .setContentText(JApplication.instance.getString(R.string.s_m_waiting_for_dowload_of_features,
                        actualLayerCount)).build();
        this.manager.notify(notificationTag, 60, notification);
        return notificationTag;
    }

    /**
     * The title joins the localized prefix and the layer name with ": ", e.g. "<prefix>: Roads";
     * the tag is needed for removeLayerExportNotification.
     */
    public String pushPendingLayerExportNotification(String layerName) {
        String notificationTag = UUID.randomUUID().toString();
        Notification notification = new NotificationCompat.Builder(JApplication.instance, "job2map_download_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(JApplication.instance.getString(R.string.title_pending_export) + ": " + layerName)
                .setContentText("Waiting for export").build();
        this.manager.notify(notificationTag, 80, notification);
        return notificationTag;
    }

    /**
     * Creates the single channel that all builders here use, with low importance.
     */
    private void setupChannels() {
        CharSequence name = JApplication.instance.getString(R.string.app_name);
        final String description = JApplication.instance.getString(R.string.j2m_notifications);
        final int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel("job2map_download_channel", name, importance);
        mChannel.setDescription(description);
        // Skipped when no NotificationManager was obtained, so construction does not throw here.
        if(this.manager != null) {
            this.manager.createNotificationChannel(mChannel);
        }
    }

}
