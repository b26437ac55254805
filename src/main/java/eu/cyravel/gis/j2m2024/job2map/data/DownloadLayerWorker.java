/*
 * Drains a queue of pending WFS layer downloads kept by DownloadDbHelper, running as a foreground
 * WorkManager job whose notifications carry a cancel action. doWork checks that the queue is not
 * empty, creates the cancel PendingIntent and hands over to startDownload, which keeps taking the
 * next queued layer and passing it to doDownload until the queue is empty or a download fails.
 * doDownload counts the matching features, fetches them from the layer's WFS endpoint as JSON and
 * writes them into a table of an external database inside one transaction. It then deletes the
 * queue row and broadcasts the layer name. After the loop any error is shown as a notification and
 * the rest of the queue is cleared.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JAuthManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.ExternalDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcHelper;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JWfsParser;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Worker that reports success to WorkManager whatever the outcome, so a failed download is never
 * retried by WorkManager itself.
 */
public class DownloadLayerWorker extends Worker implements IDatabase {

    /**
     * Extra key under which the broadcast carries the queued layer name (dl_layer_name).
     */
    public final static String IK_LAYER = "LAYER";
    /**
     * Broadcast action sent once per layer, after its features are committed and its queue row is
     * removed.
     */
    public final static String BC_LAYER_DOWNLOADED = "eu.cyravel.gis.j2m2021.job2map.data.LAYERDOWNLOADED";

    /**
     * Created once in doWork and reused by every progress notification so each one keeps the same
     * cancel action.
     */
    private PendingIntent pendingIntent;

    private static final int BUFFER_SIZE = 4096;
    boolean continiueDownload = true;

    public DownloadLayerWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        //get layer or stop service

        HashMap<String, String> dlMap = DownloadDbHelper.getInstance().getLayerToDownload();
        // An empty queue means no foreground notification is shown and nothing is downloaded.
        if (dlMap == null) {
            continiueDownload = false;
        } else {

            // The intent cancels this work request by id, which makes isStopped() return true for
            // the checks during the download.
            pendingIntent = WorkManager.getInstance(JApplication.instance).createCancelPendingIntent(getId());

            setForegroundAsync(JNotificationHelper.getInstance().createLayerDownloadStartNotification(pendingIntent));

            JResult result = startDownload();
            // Only the error that ended the loop is published; earlier layers in the same run have
            // already been committed.
            if (result.isError()) {
                JNotificationHelper.getInstance().publishLayerDownloadErrorMessage(result);
            }
            // Runs after success and after failure, so layers still queued behind a failed one are
            // dropped rather than kept for later.
            cleanUp();
        }

        return Result.success();
    }


    /**
     * Ends only through a return: success when getLayerToDownload yields null, or the first error
     * result. It terminates because both success paths of doDownload delete their queue row, so
     * the same row is not fetched again.
     */
    private JResult startDownload() {
        JResult downloadResult;
        do {
            HashMap<String, String> dlLayer = DownloadDbHelper.getInstance().getLayerToDownload();
            if (dlLayer == null) {
                return JResult.getSuccessObject(null);
            } else {
                downloadResult = doDownload(dlLayer);
            }
        } while (!downloadResult.isError());
        return downloadResult;
    }

    /**
     * The queue row supplies the layer definition as JSON (dl_maplayer), the target database file,
     * an optional CQL filter and the ids of the queue row and its notification.
     */
    private JResult doDownload(HashMap<String, String> dlLayer) {
        JMapLayer mapLayer = new JMapLayer(JSONHelper.getJSONObjectFromString(dlLayer.get("dl_maplayer")));

        String uuid = dlLayer.get("dl_not_uuid");
        // Removes the notification of the queued entry before the progress notification at 0 %
        // replaces it.
        JNotificationHelper.getInstance().removeLayerNotification(uuid);

        setForegroundAsync(JNotificationHelper.getInstance().createLayerDownloadNotification(mapLayer, 0, pendingIntent));

        try {
            // Without a network the no-internet error is returned, which ends the loop in
            // startDownload.
            if(!JNetworkHelper.hasInternet()){
                return JResult.getNoInternet();
            }

            Uri wfsUri = Uri.parse(mapLayer.getUrl()+"?");

            // Asks for the layer's features in EPSG:3857 as JSON, using the layer's own WFS
            // version.
            wfsUri = wfsUri
                    .buildUpon()
                    .appendQueryParameter("request", "GetFeature")
                    .appendQueryParameter("version", mapLayer.getWfsVersion())
                    .appendQueryParameter("service", "WFS")
                    .appendQueryParameter("typeName", mapLayer.getLayerName())
                    .appendQueryParameter("srsName", "epsg:3857")
                    .appendQueryParameter("outputFormat", "application/json")
                    .build();

            String filter = dlLayer.get("dl_filter");
            // The same filter is passed to the feature count, so the count used for progress
            // covers the same set as the download.
            if(filter != null) {
                wfsUri = wfsUri
                        .buildUpon()
                        .appendQueryParameter("cql_filter", filter)
                        .build();
            }

            // The count is the progress denominator; a count of zero removes the queue row and
            // reports success without creating a table or opening a connection.
            JResult r = JWfsParser.getFeatureCount(mapLayer, filter);

            if(r.isError()){
                return r;
            } else if((long) r.getResultObject() == 0){
                DownloadDbHelper.getInstance().deleteLayerDownload(dlLayer.get("dl_uuid"));
                return JResult.getSuccessObject(null);
            }

            long featureCount = (long) r.getResultObject();

            String authSTring = "";

            String authMode = mapLayer.getAuthMode();

            // Modes "j" and "c" take the header from JAuthManager using the layer's auth config,
            // "f" builds it from the stored username and password, and any other mode leaves the
            // string empty so no Authorization header is sent.
            if (authMode.equalsIgnoreCase("j") || authMode.equalsIgnoreCase("c")) {
                authSTring = JAuthManager.getInstance().getAuthString(mapLayer.getAuthCfg());
            } else if (authMode.equalsIgnoreCase("f")) {
                authSTring = JNetworkHelper.getAuthenticationString( mapLayer.getUsername(),  mapLayer.getPassword());
            }

            URL url = new URL(wfsUri.toString());

            HttpURLConnection connection = (HttpURLConnection)  url.openConnection();
            if(! authSTring.isEmpty()) {
                connection.setRequestProperty("Authorization", authSTring);
            }
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(5000);


            // Reading the response code sends the request; any code other than 200 becomes an
            // error carrying that code.
            int responseCode = connection.getResponseCode();
            InputStream inputStream = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {

                File databaseDir = JApplication.instance.getExternalDbDirectory();
                File databaseFile = new File(databaseDir, dlLayer.get("dl_database"));

                ExternalDbHelper dbHelper = ExternalDbHelper.getInstance(databaseFile.getAbsolutePath());

                // The table is created before the transaction opens, and a failure here aborts
                // before any feature is read.
                r = dbHelper.createTable(mapLayer);
                if(r.isError()){
                    return r;
                }

                if (isStopped()) {
                    return JResult.getError("STOPPED");
                }

                // All inserts of one layer go into a single transaction, so a failure or exception
                // leaves none of its features stored.
                dbHelper.openTransaction();

                try {

                    OnProgressUpdate progressUpdate = new OnProgressUpdate() {
                        @Override
                        public void onUpdate(long processedFeatures) {
                            // progress beyond the expected count is ignored
                            if(processedFeatures <= featureCount){
                                dbHelper.yield();
                                int progress = (int) (((float)processedFeatures/featureCount)*100);


                                setForegroundAsync(JNotificationHelper.getInstance().createLayerDownloadNotification(mapLayer, progress, pendingIntent));
                            }
                        }
                    };

                    inputStream = connection.getInputStream();

                    // The helper parses the response stream into the open transaction, receiving
                    // this worker and the progress callback.
                    r = JOgcHelper.insertFeaturesToDb(inputStream, dbHelper, mapLayer, this, progressUpdate);
                    if(r.isError()){
                        dbHelper.cancelTransaction();
                        return r;
                    }

                    dbHelper.commitTransaction();
                } catch (Exception e) {
                    dbHelper.cancelTransaction();
                    return JResult.getError(e);
                }

                // The queue row is removed only after the commit, which keeps startDownload from
                // fetching this layer again.
                DownloadDbHelper.getInstance().deleteLayerDownload(dlLayer.get("dl_uuid"));
                Intent intent = new Intent();
                intent.setAction(BC_LAYER_DOWNLOADED);
                intent.putExtra(IK_LAYER, dlLayer.get("dl_layer_name"));
                JApplication.instance.sendBroadcast(intent);


            } else {
                return JResult.getError(responseCode);
            }
        } catch (Exception e) {
            return JResult.getError(e);
        }

        return JResult.getSuccessObject(null);
    }



    private void cleanUp() {
        DownloadDbHelper.getInstance().deleteAllFromLayerDownload();
    }


    /**
     * Called with the number of features processed so far; the anonymous implementation in
     * doDownload turns it into a notification percentage.
     */
    public interface OnProgressUpdate {
        void onUpdate(long featureCount);
    }
}
