/*
 * Drains a queue of pending map downloads kept by DownloadDbHelper as a foreground WorkManager job
 * with a cancel action on its notifications. For each queued map, doDownload streams the zip at
 * dl_map_url into the app cache, and unzip extracts the entries whose names contain ".map", moving
 * each to job2Map/maps/<dl_map_name>.map on external storage. Only after that is the queue row
 * deleted, and startDownload then broadcasts the map name and fetches the next entry. The loop
 * stops at an empty queue or the first error, which doWork publishes before cleanUp clears the
 * queue.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.DownloadDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Like the layer worker, it returns success to WorkManager even when a map failed.
 */
public class DownloadMapWorker extends Worker implements IDatabase {
    /**
     * Extra key for the map name (dl_map_name) in the completion broadcast.
     */
    public final static String IK_MAP = "MAP";
    public final static String BC_MAP_DOWNLOADED = "eu.cyravel.gis.j2m2021.job2map.data.MAPDOWNLOADED";

    /**
     * Set in doWork and shared by the download and unzip notifications so each keeps the same
     * cancel action.
     */
    private PendingIntent pendingIntent;

    private static final int BUFFER_SIZE = 4096;
    boolean continiueDownload = true;

    public DownloadMapWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        //get map or stop service

        HashMap<String, String> mapToDownload = DownloadDbHelper.getInstance().getMapToDownload();
        // With nothing queued no notification is shown and the worker finishes at once.
        if (mapToDownload == null) {
            continiueDownload = false;
        } else {

            // Cancelling this work request through the intent is what makes the isStopped() checks
            // in the copy loops return true.
            pendingIntent = WorkManager.getInstance(JApplication.instance).createCancelPendingIntent(getId());

            setForegroundAsync(JNotificationHelper.getInstance().createMapDownloadStartNotification(pendingIntent));

            JResult result = startDownload();
            if (result.isError()) {
                JNotificationHelper.getInstance().publishMapDownloadErrorMessage(result);
            }
            // Runs after both outcomes, so maps still queued behind a failed one are dropped.
            cleanUp();
        }

        return Result.success();
    }


    /**
     * The broadcast is sent here, after doDownload has unzipped the map and removed its queue row;
     * that removal is what lets the endless loop move on to the next row instead of repeating the
     * same one.
     */
    private JResult startDownload() {

        JResult downloadResult;
        do {
            HashMap<String, String> dlMap = DownloadDbHelper.getInstance().getMapToDownload();
            if (dlMap == null) {
                return JResult.getSuccessObject(null);
            } else {
                downloadResult = doDownload(dlMap);
                if (downloadResult.isError()) {
                    return downloadResult;
                } else {
                    Intent intent = new Intent();
                    intent.setAction(BC_MAP_DOWNLOADED);
                    intent.putExtra(IK_MAP, dlMap.get("dl_map_name"));
                    JApplication.instance.sendBroadcast(intent);
                }
            }
        } while (true);
    }

    private JResult doDownload(HashMap<String, String> dlMap) {

        // The queued entry's own notification is removed before the progress notification at 0 %
        // is shown.
        String uuid = dlMap.get("dl_map_not_uuid");
        JNotificationHelper.getInstance().removeMapNotification(uuid);

        setForegroundAsync(JNotificationHelper.getInstance().createMapDownloadNotification(dlMap, 0, pendingIntent));

        try {
            if (!JNetworkHelper.hasInternet()) {
                return JResult.getNoInternet();
            }

            final URL url = new URL(dlMap.get("dl_map_url"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            int responseCode = connection.getResponseCode();
            InputStream inputStream = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {

                long startTime = System.currentTimeMillis();
                // The reported length is the progress denominator for the copy loop below.
                int contentLength = connection.getContentLength();

                inputStream = connection.getInputStream();

                // Temporary archive in the cache directory named after the map, e.g. a map named
                // "city" is written to <cache>/city.zip.
                String filePath = new File(JApplication.instance.getCacheDir().getAbsolutePath() + "/") + "/" + dlMap.get("dl_map_name") + ".zip";

                //Temp
                FileOutputStream outputStream = new FileOutputStream(filePath);

                byte[] buffer = new byte[BUFFER_SIZE];
                long lastTime = startTime;
                int processedFileSize = 0;
                int b;
                while ((b = inputStream.read(buffer)) != -1) {

                    processedFileSize += b;
                    outputStream.write(buffer, 0, b);

                    long nextSystemTime = System.currentTimeMillis();
                    // Progress and cancellation are checked at most once every 2.5 seconds; e.g.
                    // 1,000,000 of 4,000,000 bytes gives 25 %.
                    if ((nextSystemTime - lastTime) > 2500) {
                        // A stop returns at once, leaving the partly written archive in the cache.
                        if (isStopped()) {
                            return JResult.getError("STOPPED");
                        }

                        int progress = (int) ((processedFileSize / (float) contentLength) * 100);


                        setForegroundAsync(JNotificationHelper.getInstance().createMapDownloadNotification(dlMap, progress, pendingIntent));
                        lastTime = nextSystemTime;
                    }
                }


                // zip
                JResult unzipResult = unzip(dlMap, filePath);
                if (unzipResult.isError()) {
                    return unzipResult;
                }


                // The queue row is deleted only when the archive was downloaded and unzipped
                // without error.
                DownloadDbHelper.getInstance().deleteMapDownload(dlMap.get("dl_map_uuid"));


            } else {
                // Any response other than 200 becomes an error carrying the HTTP code.
                return JResult.getError(responseCode);
            }
        } catch (Exception e) {
            return JResult.getError(e);
        }

        return JResult.getSuccessObject(null);
    }

    /**
     * Works through every entry of the archive but extracts only names containing ".map" (anywhere
     * in the name); each one goes to the cache first and is then moved to the same target
     * <dl_map_name>.map in the maps directory.
     */
    public JResult unzip(HashMap<String, String> dlMap, String filePath) throws IOException {


        setForegroundAsync(JNotificationHelper.getInstance().createMapUnZipNotification(dlMap, 0, pendingIntent));

        //Temp
        File zipFile = new File(filePath);
        // A missing archive gives a plain "ERROR" result instead of an exception.
        if (!zipFile.exists()) {
            return JResult.getError("ERROR");
        }
        ZipFile zipfile = new ZipFile(zipFile);
        for (Enumeration entries = zipfile.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            InputStream inputStream = zipfile.getInputStream(entry);

            File mapDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/job2Map/maps/");
            // Creates the maps directory when absent; when it exists this does nothing.
            mapDirectory.mkdirs();

            File destinationFile = new File(JApplication.instance.getCacheDir(), entry.getName());
            if(entry.getName().contains(".map")) {
                String cacheDirPath = JApplication.instance.getCacheDir().getCanonicalPath() + File.separator;
                // Comparing canonical paths rejects names that resolve outside the cache, such as
                // "../x.map"; the IOException is caught in doDownload and becomes an error result.
                if (!destinationFile.getCanonicalPath().startsWith(cacheDirPath)) {
                    throw new IOException("Zip entry outside of target directory: " + entry.getName());
                }
                int BUFFER = 2048;
                byte buffer[] = new byte[BUFFER];
                FileOutputStream outputStream = new FileOutputStream(destinationFile);

                long startTime = System.currentTimeMillis();
                long lastTime = startTime;
                long contentLength = entry.getSize();


                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, BUFFER);
                long iCount = 0;
                int iBytesRead;
                do {
                    iBytesRead = inputStream.read(buffer, 0, BUFFER);
                    if (iBytesRead != -1) {
                        bufferedOutputStream.write(buffer, 0, iBytesRead);
                        iCount += iBytesRead;


                        long nextSystemTime = System.currentTimeMillis();
                        // Unzip progress and cancellation are checked at most every 1.5 seconds;
                        // e.g. 512,000 of 2,048,000 bytes gives 25 %.
                        if ((nextSystemTime - lastTime) > 1500) {
                            if (isStopped()) {
                                return JResult.getError("STOPPED");
                            }

                            int progress = (int) ((iCount / (float) contentLength) * 100);


                            setForegroundAsync(JNotificationHelper.getInstance().createMapUnZipNotification(dlMap, progress, pendingIntent));
                            lastTime = nextSystemTime;
                        }
                    }
                } while (iBytesRead != -1);


                bufferedOutputStream.flush();
                // The extracted file must be fully written and closed before it is moved.
                bufferedOutputStream.close();


                String name = dlMap.get("dl_map_name");
                moveFile(destinationFile, new File(mapDirectory, name + ".map"));
            }
            // Any exception from deleting the archive is ignored so the unzip still counts as a
            // success.
            try {
                zipFile.delete();
            }catch (Exception e){
            }
        }
        return JResult.getSuccessObject(null);
    }



    /**
     * A rename is tried first; when it fails, e.g. because source and target lie on different file
     * systems, the bytes are copied and the source is deleted afterwards.
     */
    private static void moveFile(File source, File target) throws IOException {
        if (source.renameTo(target)) {
            return;
        }
        InputStream in = new FileInputStream(source);
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        source.delete();
    }

    /**
     * File.delete on a directory only succeeds when it is empty; the queue table is cleared in
     * either case.
     */
    private void cleanUp() {
        JApplication.instance.getCacheDir().delete();
        DownloadDbHelper.getInstance().deleteAllFromMapDownload();
    }
}
