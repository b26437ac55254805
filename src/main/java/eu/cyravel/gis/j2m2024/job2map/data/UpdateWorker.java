/*
 * Downloads an application package from the backend into the app cache directory as a foreground
 * WorkManager job, showing progress in a notification with a cancel action. doWork sets the static
 * started flag, builds the cancel intent and the first notification, then startDownload runs
 * doDownload. BC_UPDATE_DOWNLOADED is broadcast only when doDownload returns no error; otherwise
 * the error is published as a notification. Either way cleanUp resets the flag and the job reports
 * success. The pendingIntent field is set in doWork before doDownload reads it for every
 * notification update.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IDatabase;
import eu.cyravel.gis.j2m2024.job2map.utils.JNotificationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateWorker extends Worker implements IDatabase {
    public static final String BC_UPDATE_DOWNLOADED = "eu.cyravel.gis.j2m2021.job2map.data.UPDATEDOWNLOADED";
    /**
     * Shared by all instances; true from the start of doWork until cleanUp, so it can be read
     * elsewhere as an in-progress marker.
     */
    public static volatile AtomicBoolean started = new AtomicBoolean(false);

    private PendingIntent pendingIntent;

    /**
     * Chunk size in bytes for copying the response body into the file.
     */
    private static final int BUFFER_SIZE = 4096;

    boolean continiueDownload = true;

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public Result doWork() {
        started.set(true);
        // Cancel intent bound to this work request's id. Tapping it in the notification cancels
        // the job, which isStopped then reports inside the copy loop.
        pendingIntent = WorkManager.getInstance(JApplication.instance).createCancelPendingIntent(getId());
        setForegroundAsync(JNotificationHelper.getInstance().createUpdateNotification(0, pendingIntent));

        JResult result = startDownload();
        if (result.isError()) {
            JNotificationHelper.getInstance().publishUpdateErrorMessage(result);
        }

        cleanUp();

        // Returned even after an error or a stop, so WorkManager does not retry; failures are
        // reported only through the notification.
        return Result.success();
    }

    private JResult startDownload() {
        JResult result = doDownload();

        if (result.isError()) {
            return result;
        }

        Intent intent = new Intent();
        intent.setAction(BC_UPDATE_DOWNLOADED);
        JApplication.instance.sendBroadcast(intent);

        // Reached only after the whole body was written and the broadcast was sent.
        return JResult.getSuccessObject(null);
    }

    @NonNull
    private JResult doDownload() {
        setForegroundAsync(JNotificationHelper.getInstance().createUpdateNotification(0, pendingIntent));
        try {
            // Without a connection the no-internet result is returned before any request is made.
            if (! JNetworkHelper.hasInternet()) {
                return JResult.getNoInternet();
            }
            URL url = new URL(JNetworkHelper.backend("https://downloads.example/app/download"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);

            int statusCode = con.getResponseCode();
            // Any status other than 200 ends the download, with that status code as the error.
            if(statusCode != HttpURLConnection.HTTP_OK){
                return JResult.getError(statusCode);
            }

            int result;
            long updateTime = System.currentTimeMillis();
            long finishTime;

            // Content-Length of the response, used as the denominator for the percent shown in the
            // notification.
            int fileLength = con.getContentLength();
            InputStream is = con.getInputStream();
            File cacheDir = JApplication.instance.getCacheDir();
            String destinationFile = cacheDir.getAbsolutePath() + "/";

            // Every download writes to the same file name, and FileOutputStream without append
            // truncates it, so a new download replaces the previous package.
            destinationFile = destinationFile + "/job2map.apk";

            FileOutputStream fos = new FileOutputStream(destinationFile);
            byte[] data = new byte[BUFFER_SIZE];
            int progress = 0;
            while ((result = is.read(data)) != -1) {
                progress += result;
                fos.write(data, 0, result);

                finishTime = System.currentTimeMillis();
                // Stop checks and progress updates run at most once per 2500 ms rather than once
                // per chunk. Example: 1,048,576 of 4,194,304 bytes gives 1048576 / 4194304 * 100 =
                // 25 percent.
                if (finishTime - updateTime > 2500) {
                    updateTime = finishTime;
                    // A cancel is noticed only at these throttled checks, so up to about 2.5 s of
                    // data may still be written after it.
                    if (isStopped()) {
                        return JResult.getError("STOPPED");
                    }
                    setForegroundAsync(JNotificationHelper.getInstance().createUpdateNotification((int) (((float) progress)/ fileLength*100), pendingIntent));
                }
            }

        } catch (Exception e) {
            // Any URL, connection or I/O failure becomes an error result carrying the exception.
            return JResult.getError(e);
        }


        return JResult.getSuccessObject(null);
    }

    private void cleanUp() {
        started.set(false);
    }
}
