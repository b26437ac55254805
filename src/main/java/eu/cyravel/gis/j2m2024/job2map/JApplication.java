/*
 * Sets up process-wide state when the app starts: it publishes itself through the static instance
 * field, enlarges the SQLite cursor window by reflection, restores the stored locale and installs
 * a crash handler. That handler appends diagnostics to a rotating log file in the internal files
 * directory, then hands the exception to the previous handler. Other code reaches shared pieces
 * through instance: fixed database paths, external-storage directories created on request, a
 * lazily started background HandlerThread, notification helpers and a single-threaded WorkManager
 * executor. Static AtomicBoolean flags and a static project name are shared state that other
 * components read and set. The path getters go through instance, so they need onCreate to have
 * run.
 */
package eu.cyravel.gis.j2m2024.job2map;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.CursorWindow;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;
import androidx.work.Configuration;

import com.yariksoffice.lingver.Lingver;
import com.yariksoffice.lingver.store.PreferenceLocaleStore;

import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements Configuration.Provider so WorkManager can take its configuration from
 * getWorkManagerConfiguration instead of building a default one.
 */
public class JApplication extends Application implements Configuration.Provider {

    public static final String ALERT_NOTIFICATION_CHANNEL_ID = "job2map_alert_channel";

    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "job2map_download_channel";

    /**
     * Null until onCreate assigns it; CurrentUser and the database path getters read it, so
     * neither may be used before the application object is created.
     */
    public static JApplication instance;

    /**
     * The handler that was installed before this class replaced it; the crash handler forwards
     * every exception to it after logging, so the platform's normal crash handling still happens.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Created lazily by getThreadHandler and recreated there if the thread has stopped, so it is
     * null until the first request.
     */
    private HandlerThread handlerThread;

    /**
     * Static AtomicBoolean so a flag set on one thread is seen on any other without extra locking;
     * only the setter below changes it.
     */
    private static final AtomicBoolean dataSyncRunning = new AtomicBoolean(false);

    public static boolean isDataSyncRunning(){
        return dataSyncRunning.get();
    }

    public static void setDataSyncRunning(boolean isRunning) {
         dataSyncRunning.set(isRunning);
    }

    /**
     * Kept apart from dataSyncRunning, so the two sync kinds can be tracked independently.
     */
    private static final AtomicBoolean zaehlerSyncRunning = new AtomicBoolean(false);

    public static boolean isK5ZaehlerTauschSyncRunning(){
            return zaehlerSyncRunning.get();
    }

    public static void setK5ZaehlerTauschSyncRunning(boolean isRunning) {
        zaehlerSyncRunning.set(isRunning);
    }


    /**
     * Null until setSingleProject is called; it is static, so every caller shares one value.
     */
    private static String singleProject = null;

    public static String getSingleProject() {
        return singleProject;
    }
    public static void setSingleProject(String defaultProject) {
        singleProject = defaultProject;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        //set sqlite cursor window size to 300mb
        try {
            // Reflection on a private static field of CursorWindow; if the field is missing or
            // access is refused, the exception is swallowed and the platform's default window size
            // stays in effect. 300 * 1024 * 1024 is 314,572,800 bytes, which still fits in an int.
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            field.set(null, 300 * 1024 * 1024); //the 300mb
        } catch (Exception e) {
        }


        // Keeps the user's chosen locale in preferences and falls back to the device default when
        // none has been stored.
        Lingver.init(this, new PreferenceLocaleStore(this, Locale.getDefault()));
        initErrorThread();
    }

    /**
     * True only when the logs directory exists and holds at least one entry; for example, a
     * directory holding only exception_log.error gives true.
     */
    public boolean isLogFileExisting() {
        File dir = new File(getFilesDir() + "/logs");
        boolean isDirExisting = dir.exists();
        if (!isDirExisting) {
            return false;
        }

        int numberOfFiles = dir.listFiles().length;
        if (numberOfFiles == 0) {
            return false;
        }
        return true;
    }

    /**
     * File.listFiles returns null when the logs directory does not exist, so callers get null
     * rather than an empty array in that case.
     */
    public File[] getLogFiles() {
        File dir = new File(getFilesDir() + "/logs");
        return dir.listFiles();
    }


    private void initErrorThread() {

        // Created up front so the crash handler can write into it without creating directories
        // while the process is failing.
        File dir = new File(getFilesDir() + "/logs");
        if (!dir.exists()) {
            dir.mkdirs();
        }


        // Must be read before setDefaultUncaughtExceptionHandler below replaces it, otherwise the
        // forward at the end of the handler would call itself.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();

        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                try {

                    JUser user = JWorkspace.getInstance().getJUser();

                    File logFile = new File(dir, "exception_log.error");
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    } else {
                        // Rotation: once the file exceeds 256 KB it is renamed to the first free
                        // exception_log_N.error, with N counting from 1. If _1 and _2 already
                        // exist it becomes _3, and a new empty file takes the entry. Numbered
                        // files are never deleted here.
                        double sizeKb = logFile.length() / 1024.0;
                        if (sizeKb > 256.0) { // max 256kb
                            File newName = new File(dir, "exception_log_1.error");
                            long numberFiles = 1;
                            while (newName.exists()) {
                                newName = new File(dir, "exception_log_" + (++numberFiles) + ".error");
                            }
                            logFile.renameTo(newName);
                            logFile.createNewFile();
                        }
                    }

                    // One entry holds a header with time, user email and project, then the app and
                    // Android versions, memory, storage, device fields and finally the stack
                    // trace.
                    StringBuilder builder = new StringBuilder();
                    builder.append(time + " " + user.getEmail() + " : " + user.getCurrentProjectName() + "\n");

                    ActivityManager actManager = (ActivityManager) JApplication.this.getSystemService(ACTIVITY_SERVICE);
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    actManager.getMemoryInfo(memInfo);


                    PackageInfo pInfo = null;
                    try {
                        pInfo = JApplication.this.getPackageManager().getPackageInfo(JApplication.this.getPackageName(), 0);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    String version = pInfo.versionName;
                    int verCode = pInfo.versionCode;
                    builder.append("Job2Map Version: " + version + "\n");
                    builder.append("Android Version: " + Build.VERSION.RELEASE+ " / "+Build.VERSION.SDK_INT + "\n");

                    builder.append("Time: " + time + "\n");
                    // totalMem and availMem are device-wide figures from ActivityManager; availMem
                    // is printed under the Heap label.
                    builder.append("Memory: " + JFileHelper.getFileSizeString(memInfo.totalMem)
                            + "   Heap: " + JFileHelper.getFileSizeString(memInfo.availMem) + "\n");
                    builder.append(JFileHelper.getStorage(JApplication.instance, true) + "\n");

                    builder.append("Brand: " + Build.BRAND + ", ");
                    builder.append("Manufakturer: " + Build.MANUFACTURER + ", ");
                    builder.append("Model: " + Build.MODEL + "\n");
                    builder.append("Hardware: " + Build.HARDWARE + ", ");
                    builder.append("Product: " + Build.PRODUCT + ", ");
                    builder.append("Type: " + Build.TYPE + "\n");


                    builder.append(Log.getStackTraceString(e) + "\n" );
                    String content = builder.toString();
                    if(content.length() > 0) {
                        // Opened in append mode so earlier crash entries in the same file are
                        // kept.
                        FileOutputStream fileoutput = new FileOutputStream(logFile, true);
                        fileoutput.write(content.getBytes());
                        fileoutput.flush();
                        fileoutput.close();
                    }

                } catch (Exception e2) {
                }
                // Runs even when logging failed, because any exception from the logging above is
                // caught, so the previous handler always gets the crash.
                defaultUEH.uncaughtException(t,e);
            }
        });


    }

    private void createHandlerThread() {
        handlerThread = new HandlerThread("Job2Map Thread");
        handlerThread.start();
    }

    /**
     * Each call returns a new Handler, but all of them post to the same looper while the thread is
     * alive; if the thread has quit, a fresh one is started first.
     */
    public Handler getThreadHandler() {
        if(handlerThread == null || !handlerThread.isAlive()) {
            createHandlerThread();
        }
        return new Handler(handlerThread.getLooper());
    }

    /**
     * Like the other database getters, this resolves a fixed file name in the internal files
     * directory through instance.
     */
    public String getConfigDbPath() {
        return instance.getFilesDir() + "/job2map_operative_test3.sqlite";
    }

    public String getDownloadDbPath() {
        return instance.getFilesDir() + "/job2map_operative_db_test14.sqlite";
    }

    public String getTransactionDbPath() {
        return instance.getFilesDir() + "/job2map_operative_transaction_test3.sqlite";
    }

    /**
     * The module name is appended unchanged below the databases subdirectory of the files
     * directory.
     */
    public String getInternalModuleDbPath(String modulename) {
        return instance.getFilesDir() +"/databases/"+ modulename;
    }

    /**
     * Calls getExternalExportDirectory only for its side effect of creating the export directory.
     * The name is the part after the first colon, or the whole name when there is none: "ws:roads"
     * gives "roads", "roads" gives "roads" and "a:b:c" gives "b".
     */
    public String getExportFileName(JMapLayer mapLayer) {
        getExternalExportDirectory();

        String[] parts = mapLayer.getLayerName().split(":");
        String name = parts.length == 1? parts[0] : parts[1];

        return name;
    }


    /**
     * The directory under shared external storage is created on first call. It is returned even if
     * mkdirs did not succeed, so writing there still depends on canWriteExternalStorage being
     * true.
     */
    public File getExternalScreenshotDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/screenshots/");
        if (!dir.exists()) {
            dir.mkdirs();

        }
        return dir;
    }

    /**
     * Lives in the app's cache directory, so no storage permission is needed for print files.
     */
    public File getPrintCacheDirectory() {
        File dir = new File(getCacheDir().getAbsolutePath()+"/print/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes only the direct entries; File.delete does not remove a subdirectory that still has
     * contents, and the per-file catch lets the loop go on to the next file.
     */
    public void clearPrintCacheDir() {
        File dir = getPrintCacheDirectory();
        for(File file : dir.listFiles()) {
            try {
                file.delete();

            } catch (Exception e) {

            }
        }
    }

    public File getExternalDbDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/databases/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getExternalPrintDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/prints/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getExternalLogDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/logs/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getExternalExportDirectory() {

        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/exports/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File getExternalMapDirectory() {

        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/job2Map/maps/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * On API 30 and above (SDK_INT greater than Q) writing under the storage root needs all-files
     * access, checked with isExternalStorageManager; on API 29 and below the runtime
     * WRITE_EXTERNAL_STORAGE permission decides.
     */
    public boolean canWriteExternalStorage() {
       if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return Environment.isExternalStorageManager();
       }
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public String getJ2MDbPath() {
        return instance.getFilesDir() + "/job2map_test8.sqlite";
    }
    public String getZaehlertasuchDbPath() {
        return instance.getFilesDir() + "/zaehlertausch_test1_final_99.sqlite";
    }


    /**
     * Started before it is returned, so the spinner animates as soon as it is shown; the color
     * comes from the application's resources, not from the passed context.
     */
    public Drawable getProgressDrawable(Context context) {
        CircularProgressDrawable drawable = new CircularProgressDrawable(context);
        drawable.setBackgroundColor(Color.TRANSPARENT);
        drawable.setArrowEnabled(false);
        drawable.setCenterRadius(45f);
        drawable.setStrokeWidth(5f);
        drawable.setColorSchemeColors(this.getColor(R.color.grayLight));
        drawable.start();

        return drawable;
    }


    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A single-thread executor makes WorkManager run worker bodies one after another rather
        // than in parallel.
        return new Configuration.Builder()
                .setExecutor( Executors.newSingleThreadExecutor() )
                .build();
    }

    /**
     * cancelAll first removes every notification this app is showing, tagged ones included, so
     * this one is left alone under id 100. It is not auto-cancelled, so tapping it does not
     * dismiss it.
     */
    public void createNotification(String title, String text) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(false);

        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif =  builder.build();
        notifManager.cancelAll();

        notifManager.notify(100, notif);
    }

    /**
     * Notifications are keyed by tag and id, so calls with different tags show side by side, while
     * a repeat with the same tag replaces the earlier one; nothing is cancelled first.
     */
    public void createNotification(String tag, String title, String text) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(false);
        NotificationManager notifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif =  builder.build();
        notifManager.notify(tag, 100, notif);
    }
}
