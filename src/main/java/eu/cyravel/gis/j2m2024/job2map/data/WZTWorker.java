/*
 * Runs a periodic WorkManager sync for meter data. It passes pending local changes (notes,
 * appointments, meter deletions and comments) to JNetworkHelper.getZaehlertauschDate, whose result
 * string becomes the end of the sync window. Every server change between the stored last-sync time
 * and that end is then pulled into the shared WZaehlerDbHelper inside one transaction. Any step
 * error other than 204 rolls the transaction back, so the stored last-sync time advances only when
 * every fetch succeeds. After the commit, queued checks, exchanges and readings are uploaded one
 * by one as ZIP packages, and each local row is deleted only after its upload succeeds.
 */
package eu.cyravel.gis.j2m2024.job2map.data;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JAlarmManager;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worker that WorkManager instantiates for each scheduled run and executes on a background thread;
 * the static methods schedule and cancel that run under the unique work name taken from this class
 * name.
 */
public class WZTWorker extends Worker implements IK5Zaehlertausch {

    /**
     * Singleton database helper that every fetch and upload step goes through; the sync
     * transaction is opened, yielded, cancelled and committed on this same object.
     */
    private WZaehlerDbHelper dbHelper = null;

    public WZTWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        dbHelper = null;
        // The instance is taken once per worker run, and all later steps of that run use it.
        dbHelper = WZaehlerDbHelper.getInstance();
    }

    /**
     * Synchronized on the class, so two callers cannot interleave the running check and the
     * enqueue. First consults the application's sync flag, then asks WorkManager for the unique
     * work's state; listenableFuture.get() blocks the caller until WorkManager answers.
     */
    public static synchronized void startDataSync() {

        if (!JApplication.isK5ZaehlerTauschSyncRunning()) {

            ListenableFuture<List<WorkInfo>> listenableFuture = WorkManager.getInstance(JApplication.instance).getWorkInfosForUniqueWork(WZTWorker.class.getName());

            // Only a RUNNING entry counts; an ENQUEUED periodic entry leaves isRunning false, so
            // it is replaced below with a fresh request.
            boolean isRunning = false;
            try {
                List<WorkInfo> workInfos = listenableFuture.get();
                for (WorkInfo info : workInfos) {
                    if (info.getState() == WorkInfo.State.RUNNING) {
                        isRunning = true;
                    }
                }

            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!isRunning) {

                // WorkManager holds the run back until the device reports a connected network;
                // startSync still checks internet access itself.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                // Repeat interval and flex interval are both 20 minutes, so WorkManager may start
                // each run anywhere inside its 20-minute period.
                PeriodicWorkRequest syncRequest = new PeriodicWorkRequest.Builder(WZTWorker.class, 20, TimeUnit.MINUTES, 20, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();

                // REPLACE cancels any existing work under this name before enqueuing the new
                // request; the name matches the one queried above and cancelled in
                // removeSyncService.
                WorkManager.getInstance(JApplication.instance).enqueueUniquePeriodicWork(WZTWorker.class.getName(), ExistingPeriodicWorkPolicy.REPLACE, syncRequest);
            }
        }
    }

    /**
     * Clears the alarms, then cancels the unique periodic work. Every exception is swallowed, so
     * callers never see a failure; if removeAlarms throws, the cancel call is not reached.
     */
    public static synchronized void removeSyncService() {
        try {
            JAlarmManager.getInstance().removeAlarms();
            WorkManager.getInstance(JApplication.instance).cancelUniqueWork(WZTWorker.class.getName());
        } catch (Exception e) {
            // do nothing...
        }
    }

    /**
     * Wraps the sync in the application-wide running flag that startDataSync reads, and always
     * reports success; a failed sync therefore gets no WorkManager retry and waits for the next
     * periodic run.
     */
    @NonNull
    @Override
    public Result doWork() {

        JApplication.setK5ZaehlerTauschSyncRunning(true);
        doSync();
        JApplication.setK5ZaehlerTauschSyncRunning(false);
        return Result.success();
    }

    /**
     * The JResult from startSync is discarded here, so error details reach neither WorkManager nor
     * the caller.
     */
    private void doSync() {
        startSync();
    }

    /**
     * Returns an error result, without touching the database, when there is no internet. In every
     * other case it returns an empty success string, even when the end date could not be obtained
     * and nothing was fetched.
     */
    private JResult startSync() {

        if (!JNetworkHelper.hasInternet()) {
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));
        }

        // Lower bound of the sync window; every fetch below uses the same since and until pair.
        String since = dbHelper.getLastSyncDate();

        // Payload for the end-date request, with one JSON array per kind of pending local change,
        // each under its own key.
        JSONObject data = new JSONObject();
        JSONArray notitzen = dbHelper.getNotitzenToUpload();
        JSONHelper.setJSONArray(data, "notitzen", notitzen);

        JSONArray termineToUpdate = dbHelper.getTermineToUpdate();
        JSONHelper.setJSONArray(data, "termine", termineToUpdate);

        JSONArray processedForDeletion = dbHelper.getZaehlerToDelete();
        JSONHelper.setJSONArray(data, "delete_zaehler", processedForDeletion);

        JSONArray commentsInserted = dbHelper.getCommentsToInsert();
        JSONHelper.setJSONArray(data, "insert_comments", commentsInserted);

        JSONArray commentsUpdated = dbHelper.getCommentsToUpdate();
        JSONHelper.setJSONArray(data, "update_comments", commentsUpdated);

        JSONArray commentsDeleted = dbHelper.getCommentsToDelete();
        JSONHelper.setJSONArray(data, "delete_comments", commentsDeleted);

        // The server call that receives the local changes also yields the upper bound of the
        // window; on error until is null and the whole fetch, upload and alarm block is skipped.
        JResult getDateResut = JNetworkHelper.getZaehlertauschDate(data);

        String until = getDateResut.isError() ? null : getDateResut.getResultString();

        if (until != null) {
            // Everything up to setLastSyncDate runs in this single transaction, so the fetched
            // rows and the new sync time are kept or discarded together.
            dbHelper.openTransaction();
            try {
            // dbHelper.yield is called between steps, and inside each fetch loop every 100 rows.
            dbHelper.yield();
            // First pass stores changed exchange records. A 204 response is not treated as a
            // failure and the sequence continues.
            JResult getUpdateResult = fetchZaehlertausch(since, until, false);
            // Each step follows the same rule: an error whose response code is anything but 204
            // cancels the transaction and returns that error, so since is unchanged and the next
            // run requests the same window again.
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            dbHelper.yield();
            // The deleted-record passes run only when since does not start with this prefix. This
            // check and the ones for free meters and comments include the trailing space; the
            // reading checks below test the prefix without it.
            if (!since.startsWith("1950-02-02 ")) {
                getUpdateResult = fetchZaehlertausch(since, until, true);
                if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                    dbHelper.cancelTransaction();
                    return getUpdateResult;
                }
            }

            dbHelper.yield();
            // A null type makes fetchAblseungen work on zaehler_check; the "Ablesen" calls below
            // work on zaehler_ablesung.
            getUpdateResult = fetchAblseungen(since, until, null, false);
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            dbHelper.yield();
            if (!since.startsWith("1950-02-02")) {
                getUpdateResult = fetchAblseungen(since, until, null, true);
                if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                    dbHelper.cancelTransaction();
                    return getUpdateResult;
                }
            }
            dbHelper.yield();
            getUpdateResult = fetchAblseungen(since, until, "Ablesen", false);
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            dbHelper.yield();
            if (!since.startsWith("1950-02-02")) {
                getUpdateResult = fetchAblseungen(since, until, "Ablesen", true);
                if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                    dbHelper.cancelTransaction();
                    return getUpdateResult;
                }
            }
            dbHelper.yield();

            // Notes have no separate deleted pass, because fetchZaehlertauschNotitz removes a note
            // when its row is marked obsolete.
            getUpdateResult = fetchZaehlertauschNotitz(since, until);
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            dbHelper.yield();
            getUpdateResult = fetchFreieZaehler(since, until, false);
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            if (!since.startsWith("1950-02-02 ")) {
                getUpdateResult = fetchFreieZaehler(since, until, true);
                if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                    dbHelper.cancelTransaction();
                    return getUpdateResult;
                }
            }

            // Comments are fetched page by page inside fetchComments, which turns the closing 204
            // into its own result.
            getUpdateResult = fetchComments(since, until, false);
            if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                dbHelper.cancelTransaction();
                return getUpdateResult;
            }
            if (!since.startsWith("1950-02-02 ")) {
                getUpdateResult = fetchComments(since, until, true);
                if (getUpdateResult.isError() && getUpdateResult.getResponseCode() != 204) {
                    dbHelper.cancelTransaction();
                    return getUpdateResult;
                }
            }

            // Stored inside the transaction, so the new lower bound exists only when every fetch
            // above has been committed.
            dbHelper.setLastSyncDate(until);
            } catch (RuntimeException e) {
                dbHelper.cancelTransaction();
                throw e;
            }

            // Uploads run after the commit and outside the transaction, in this order: checks,
            // exchanges, readings. Each one stops at its first failure, and the remaining items
            // wait for the next run.
            dbHelper.commitTransaction();
            uploadCheck();
            uploadTausch();
            uploadAblesung();

            // Alarms are rebuilt when the current user has exchange notifications enabled, and
            // cleared otherwise.
            if (CurrentUser.getInstance().notifyTausch())
                JAlarmManager.getInstance().resetAlarms();
            else
                JAlarmManager.getInstance().removeAlarms();
        }

        return JResult.getSuccessString("");
    }

    /**
     * Returns the number of records taken from the queue, including the one whose upload failed.
     * The loop relies on deleteZaehlerablesung removing the row, so that getAblesungToUpload
     * returns the next record instead of the same one again.
     */
    private int uploadAblesung() {

        int numberofitems = 0;
        boolean getNext = true;

        // Upload Ablesung data; stops at the first failed upload
        while (getNext) {
            JSONObject ablesung = dbHelper.getAblesungToUpload();
            if (ablesung != null) {
                numberofitems++;
                try {


                    // A null ZIP stops the loop, because createAblesungZip returns null on any
                    // failure.
                    File ZipFile = createAblesungZip(ablesung);

                    if (ZipFile != null) {


                        // Ablesung Upload
                        String zaehler_nr = JSONHelper.getString(ablesung, "zaehler_nr");
                        String datum = JSONHelper.getString(ablesung, "a_datum");
                        Date dDatum = JDataTypeHelper.getDateFromString(datum);

                        // The stored reading date is parsed and re-emitted as a four-digit year,
                        // two-digit month and two-digit day with no separators. If parsing yields
                        // null, format throws, and the catch below ends the loop.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                        String zDatum = sdf.format(dDatum);

                        JResult uploadResult = JNetworkHelper.uploadZaehlerAblesung(zaehler_nr, zDatum, ZipFile);

                        if (!uploadResult.isError()) {
                            // Deleting by uuid only after a successful upload keeps a record
                            // queued until the server has accepted it.
                            dbHelper.deleteZaehlerablesung(JSONHelper.getString(ablesung, "uuid"));
                        } else {
                            getNext = false;
                        }


                    } else {
                        getNext = false;
                    }

                } catch (Exception e) {
                    getNext = false;
                }
            } else {
                getNext = false;
            }

        }

        return numberofitems;
    }

    /**
     * Copies each pending exchange's ZIP into the external database directory as "wztest" followed
     * by the meter number. createZip overwrites one fixed path each time, so each archive is
     * copied before the next one replaces it. Any failure is rethrown as a RuntimeException and
     * stops the export.
     */
    private void exportTausche() {

        JSONArray exportTausch = dbHelper.getAllTauscheToUpload();

        for (int i = 0; i < exportTausch.length(); i++) {
            try {
                JSONObject object = exportTausch.getJSONObject(i);
                String zaehler_nr = JSONHelper.getString(object, "zaehler_nr");

                File ZipFile = createZip(object);

                File dbDirectory = JApplication.instance.getExternalDbDirectory();

                JFileHelper.copy(ZipFile, new File(dbDirectory, "wztest" + zaehler_nr + ".zip"), false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
    }


    /**
     * Same queue-and-stop pattern as uploadAblesung, for exchange records. The upload also carries
     * eichjahr, and its date comes from t_datum.
     */
    private int uploadTausch() {

        int numberofitems = 0;
        boolean getNext = true;

        // Upload ZT Daten...
        while (getNext) {
            JSONObject zt = dbHelper.getTauschToUpload();
            if (zt != null) {
                numberofitems++;
                try {

                    File ZipFile = createZip(zt);

                    if (ZipFile != null) {


                        // ZT Upload
                        String zaehler_nr = JSONHelper.getString(zt, "zaehler_nr");
                        String eichjahr = JSONHelper.getString(zt, "eichjahr");
                        String datum = JSONHelper.getString(zt, "t_datum");
                        Date dDatum = JDataTypeHelper.getDateFromString(datum);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                        String zDatum = sdf.format(dDatum);

                        JResult uploadResult = JNetworkHelper.uploadZaehlerTausch(zaehler_nr, eichjahr, zDatum, ZipFile);

                        if (!uploadResult.isError()) {
                            // Removing the exchange by uuid moves the queue forward; if the upload
                            // fails, the row stays for the next run.
                            dbHelper.deleteZaehlertausch(JSONHelper.getString(zt, "uuid"));
                        } else {
                            getNext = false;
                        }


                    } else {
                        Log.e("ZIP IS NULL", "ZIP IS NULL");
                        getNext = false;
                    }

                } catch (Exception e) {
                    getNext = false;
                }
            } else {
                getNext = false;
            }

        }

        return numberofitems;
    }

    /**
     * Same pattern again, for check records. The date comes from a_datum, as for readings, but
     * eichjahr is sent too.
     */
    private int uploadCheck() {

        int numberofitems = 0;
        boolean getNext = true;

        // Upload Check Daten...
        while (getNext) {
            JSONObject remoteCheck = dbHelper.getCheckToUpload();
            if (remoteCheck != null) {
                numberofitems++;
                try {


                    File ZipFile = createCheckZip(remoteCheck);

                    if (ZipFile != null) {


                        // Check Upload
                        String zaehler_nr = JSONHelper.getString(remoteCheck, "zaehler_nr");
                        String eichjahr = JSONHelper.getString(remoteCheck, "eichjahr");
                        String datum = JSONHelper.getString(remoteCheck, "a_datum");
                        Date dDatum = JDataTypeHelper.getDateFromString(datum);

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

                        String zDatum = sdf.format(dDatum);

                        JResult uploadResult = JNetworkHelper.uploadZaehlerCheck(zaehler_nr, eichjahr, zDatum, ZipFile);


                        if (!uploadResult.isError()) {
                            dbHelper.deleteZaehlercheck(JSONHelper.getString(remoteCheck, "uuid"));
                        } else {
                            getNext = false;
                        }


                    } else {
                        getNext = false;
                    }

                } catch (Exception e) {
                    getNext = false;
                }
            } else {
                getNext = false;
            }

        }

        return numberofitems;
    }


    /**
     * Builds the reading package: the record as indented JSON plus its optional reading and
     * situation images. Both the JSON and the ZIP use fixed file names, so each call overwrites
     * the previous package, and it must be uploaded before the next call. Any exception outside
     * the per-file loop returns null.
     */
    private File createAblesungZip(JSONObject jsonObject) {
        try {

            String cacheZt = JApplication.instance.getCacheDir().getAbsolutePath() + "/job2map/wzt/";
            File directory = new File(cacheZt);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String fileName = "wza.json";
            File jsonFile = new File(directory, fileName);

            //Create File
            if (!jsonFile.createNewFile()) {
                jsonFile.delete();
                jsonFile.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(jsonFile);
            // toString(3) indents nested JSON by three spaces; getBytes uses the platform default
            // charset, which is UTF-8 on Android.
            output.write(jsonObject.toString(3).getBytes());
            output.close();


            List<File> filesToZip = new ArrayList<>();

            filesToZip.add(jsonFile);

            // Images are optional. An empty or absent name, or a file that does not exist, leaves
            // that image out of the archive.
            File Ablesungsbild = getImageFilesToUpload(jsonObject, "bild_ablesung");
            if (Ablesungsbild != null)
                filesToZip.add(Ablesungsbild);

            File Dokumentationsbild = getImageFilesToUpload(jsonObject, "bild_situation");
            if (Dokumentationsbild != null)
                filesToZip.add(Dokumentationsbild);


            String zipLocation = JApplication.instance.getExternalLogDirectory() + "/wza.zip";
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipLocation)));
            // A single 6 KiB buffer is reused for every entry; each read fills at most that many
            // bytes.
            byte data[] = new byte[6 * 1024];

            for (File file : filesToZip) {

                // Opening the input stream sits outside the inner try, so a file that cannot be
                // opened aborts the whole archive and returns null.
                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fileInputStream, 6 * 1024);

                try {
                    // Each entry is named by its last path segment, so the archive is flat. A
                    // duplicate name makes putNextEntry throw, and that file is skipped by the
                    // inner catch.
                    String fileName_ = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);

                    zipOutputStream.putNextEntry(new ZipEntry(fileName_));
                    int count;

                    while ((count = origin.read(data, 0, 6 * 1024)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                    origin.close();

                } catch (Exception ExInndividual) {
                    // skip this file
                }
            }

            zipOutputStream.close();


            return new File(zipLocation);


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Identical to createAblesungZip apart from the file names wzc.json and wzc.zip, which keep a
     * check package from overwriting a reading package.
     */
    private File createCheckZip(JSONObject jsonObject) {
        try {

            String cacheZt = JApplication.instance.getCacheDir().getAbsolutePath() + "/job2map/wzt/";
            File directory = new File(cacheZt);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String fileName = "wzc.json";
            File jsonFile = new File(directory, fileName);

            //Create File
            if (!jsonFile.createNewFile()) {
                jsonFile.delete();
                jsonFile.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(jsonFile);
            output.write(jsonObject.toString(3).getBytes());
            output.close();


            List<File> filesToZip = new ArrayList<>();

            filesToZip.add(jsonFile);

            File Ablesungsbild = getImageFilesToUpload(jsonObject, "bild_ablesung");
            if (Ablesungsbild != null)
                filesToZip.add(Ablesungsbild);

            File Dokumentationsbild = getImageFilesToUpload(jsonObject, "bild_situation");
            if (Dokumentationsbild != null)
                filesToZip.add(Dokumentationsbild);


            String zipLocation = JApplication.instance.getExternalLogDirectory() + "/wzc.zip";
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipLocation)));
            byte data[] = new byte[6 * 1024];

            for (File file : filesToZip) {

                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fileInputStream, 6 * 1024);

                try {
                    String fileName_ = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);

                    zipOutputStream.putNextEntry(new ZipEntry(fileName_));
                    int count;

                    while ((count = origin.read(data, 0, 6 * 1024)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                    origin.close();

                } catch (Exception ExInndividual) {
                    // skip this file
                }
            }

            zipOutputStream.close();


            return new File(zipLocation);


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the exchange package: the JSON, up to four images (old meter, new meter, document,
     * situation) and up to two files from the app's files root.
     */
    private File createZip(JSONObject jsonObject) {
        try {

            String cacheZt = JApplication.instance.getCacheDir().getAbsolutePath() + "/job2map/wzt/";
            File directory = new File(cacheZt);
            if (!directory.exists()) {
                directory.mkdirs();
            }
            String fileName = "wzt.json";
            File jsonFile = new File(directory, fileName);

            //Create File
            if (!jsonFile.createNewFile()) {
                jsonFile.delete();
                jsonFile.createNewFile();
            }

            FileOutputStream output = new FileOutputStream(jsonFile);
            output.write(jsonObject.toString(3).getBytes());
            output.close();


            List<File> filesToZip = new ArrayList<>();

            filesToZip.add(jsonFile);

            File wzAltBild = getImageFilesToUpload(jsonObject, "bild_wz_alt");
            if (wzAltBild != null)
                filesToZip.add(wzAltBild);

            File wzNeuBild = getImageFilesToUpload(jsonObject, "bild_wz_neu");
            if (wzNeuBild != null)
                filesToZip.add(wzNeuBild);

            File wzDokumentbild = getImageFilesToUpload(jsonObject, "bild_dokument");
            if (wzDokumentbild != null)
                filesToZip.add(wzDokumentbild);

            File Ablesungsbild = getImageFilesToUpload(jsonObject, "bild_situation");
            if (Ablesungsbild != null)
                filesToZip.add(Ablesungsbild);

            // Protocol and privacy files are looked up by getProtocolToUpload in the files root,
            // not in the images subdirectory.
            File protocol = getProtocolToUpload(jsonObject, "t_protokoll");
            if (protocol != null)
                filesToZip.add(protocol);

            File privacy = getProtocolToUpload(jsonObject, "datenschutz");
            if (privacy != null)
                filesToZip.add(privacy);

            // Fixed path, shared by uploadTausch and exportTausche; each call replaces the
            // previous wzt.zip.
            String zipLocation = JApplication.instance.getExternalLogDirectory() + "/wzt.zip";
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipLocation)));
            byte data[] = new byte[6 * 1024];

            for (File file : filesToZip) {

                FileInputStream fileInputStream = new FileInputStream(file);
                BufferedInputStream origin = new BufferedInputStream(fileInputStream, 6 * 1024);

                try {
                    String fileName_ = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf("/") + 1);

                    zipOutputStream.putNextEntry(new ZipEntry(fileName_));
                    int count;

                    while ((count = origin.read(data, 0, 6 * 1024)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                    origin.close();

                } catch (Exception ExInndividual) {
                    // skip this file
                }
            }

            zipOutputStream.close();


            return new File(zipLocation);


        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the attribute's value as a file name directly under the app's files directory. It
     * returns null when the attribute is missing or empty, when the file does not exist, or on any
     * exception; it creates the directory as a side effect.
     */
    private File getProtocolToUpload(JSONObject obj, String attr) {

        try {
            String img_name = JSONHelper.getString(obj, attr, null);
            if (img_name != null && !img_name.isEmpty()) {
                String filesDir = JApplication.instance.getFilesDir().getAbsolutePath() + "/";
                File dir = new File(filesDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File img = new File(dir, img_name);

                if (img.exists()) return img;
                else return null;
            }

        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Same lookup as getProtocolToUpload, but under the images subdirectory of the app's files
     * directory.
     */
    private File getImageFilesToUpload(JSONObject obj, String attr) {

        try {
            String img_name = JSONHelper.getString(obj, attr, null);
            if (img_name != null && !img_name.isEmpty()) {
                String imgDir = JApplication.instance.getFilesDir().getAbsolutePath() + "/images/";
                File dir = new File(imgDir);

                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File img = new File(dir, img_name);

                if (img.exists()) return img;
                else return null;
            }

        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Builds the set of note-type ids marked check=true in the zaehler_notes option array, then
     * stores or deletes the fetched notes. The current project must have a "k5" module with at
     * least one element; otherwise a runtime exception reaches startSync, which rolls back.
     */
    private JResult fetchZaehlertauschNotitz(String since, String until) {

        JSONObject jOptions = JSONHelper.getJSONObjectFromString(JWorkspace.getInstance()
                .getJUser().getCurrentProject().getModules().get("k5").getElementList().get(0).getLayer());

        JSONArray zaehlerNotes = JSONHelper.getJSONArray(jOptions, "zaehler_notes");

        List<String> abltypes = new ArrayList<>();

        // Example: options [{"id":3,"check":true},{"id":5}] yield ["3"]. A checked entry without
        // an id adds "-1". Ids are stored as strings to match the string values in the fetched
        // rows.
        for (int i = 0; i < zaehlerNotes.length(); i++) {
            JSONObject c = JSONHelper.getObjectFromArray(zaehlerNotes, i);

            boolean checked = JSONHelper.getBoolean(c, "check", false);

            if (checked) {
                abltypes.add(String.valueOf(JSONHelper.getInteger(c, "id", -1)));
            }
        }


        List<String> columnsToIgnore = new ArrayList<>();

        JResult getUpdateResult = JNetworkHelper.getZaehlertauschNotitz(since, until);

        if (getUpdateResult.isError()) {
            return getUpdateResult;
        }

        List<HashMap<String, String>> resultObject = (List<HashMap<String, String>>) getUpdateResult.getResultObject();

        int i = 0;

        for (HashMap<String, String> result : resultObject) {

            // The counter is tested before the row is handled, so yield runs just before the
            // 101st, 201st and later rows, never on the first.
            if (i == 100) {
                dbHelper.yield();
                i = 0;

            }

            // Each row must carry an obsolet value, or equals throws. "0" keeps the note and marks
            // it with sync status "0"; any other value deletes the note by uuid.
            if (result.get("obsolet").equals("0")) {
                result.put("n_sync_status", "0");
                dbHelper.replace("notitzen", result, columnsToIgnore, "uuid");

                // A kept note whose type is one of the checked ids calls setRetry on the exchange
                // named by its t_uuid.
                if (abltypes.contains(result.get("notitz_type"))) {

                    dbHelper.setRetry(result.get("t_uuid"));

                }

            } else {
                dbHelper.delete("notitzen", "uuid", result.get("uuid"));
            }

            i++;
        }

        return getUpdateResult;
    }

    /**
     * With deleted false, it replaces each row in zaehlertausch through replaceZT, with geom
     * excluded and sync status and custom set to "0". With deleted true, it removes the exchange
     * by uuid.
     */
    private JResult fetchZaehlertausch(String since, String until, boolean deleted) {
        JResult getUpdateResult = JNetworkHelper.getZaehlertausche(deleted, since, until);

        if (getUpdateResult.isError()) {
            return getUpdateResult;
        }

        List<String> columnsToIgnore = new ArrayList<>();
        columnsToIgnore.add("geom");

        List<HashMap<String, String>> resultObject = (List<HashMap<String, String>>) getUpdateResult.getResultObject();

        int i = 0;

        for (HashMap<String, String> result : resultObject) {

            if (i == 100) {
                dbHelper.yield();
                i = 0;

            }


            if (!deleted) {
                result.put("zt_sync_status", "0");
                result.put("custom", "0");

                dbHelper.replaceZT("zaehlertausch", result, columnsToIgnore);
            } else {
                dbHelper.deleteZaehlertausch(result.get("uuid"));
            }

            i++;
        }

        return getUpdateResult;
    }

    /**
     * A null type works on zaehler_check and any other type on zaehler_ablesung; the same type is
     * passed to the server request. Both tables use c_sync_status, and geom is excluded when
     * replacing.
     */
    private JResult fetchAblseungen(String since, String until, String type, boolean deleted) {

        String table = "zaehler_check";
        if (type != null) table = "zaehler_ablesung";
        JResult getUpdateResult = JNetworkHelper.getZaehlerAblesung(deleted, since, until, type);

        if (getUpdateResult.isError()) {
            return getUpdateResult;
        }

        List<String> columnsToIgnore = new ArrayList<>();
        columnsToIgnore.add("geom");

        List<HashMap<String, String>> resultObject = (List<HashMap<String, String>>) getUpdateResult.getResultObject();

        int i = 0;

        for (HashMap<String, String> result : resultObject) {

            if (i == 100) {
                dbHelper.yield();
                i = 0;

            }


            if (!deleted) {
                result.put("c_sync_status", "0");

                dbHelper.replace(table, result, columnsToIgnore, "uuid");
            } else {
                dbHelper.delete(table, "uuid", result.get("uuid"));
            }

            i++;
        }

        return getUpdateResult;
    }

    /**
     * Stores free meters with sync status "0" and obsolet cleared to null. The deleted pass
     * removes the uuid from both freiezaehler and removed_zaehler.
     */
    private JResult fetchFreieZaehler(String since, String until, boolean deleted) {
        Log.e("GET ZT", "FREIE ZÄHLER");
        JResult getUpdateResult = JNetworkHelper.getFreieZaehler(deleted, since, until);

        if (getUpdateResult.isError()) {
            return getUpdateResult;
        }

        List<HashMap<String, String>> resultObject = (List<HashMap<String, String>>) getUpdateResult.getResultObject();
        Log.e("GET ZT", "FREIE ZÄHLER SIZE " + resultObject.size());

        int i = 0;

        for (HashMap<String, String> result : resultObject) {

            if (i == 100) {
                dbHelper.yield();
                i = 0;

            }


            if (!deleted) {
                result.put("wz_sync_status", "0");
                result.put("obsolet", null);

                dbHelper.replace("freiezaehler", result, new ArrayList<>(), "uuid");
            } else {
                dbHelper.delete("freiezaehler", "uuid", result.get("uuid"));
                dbHelper.delete("removed_zaehler", "uuid", result.get("uuid"));
            }

            i++;
        }

        return getUpdateResult;
    }

    /**
     * Pages through comments, passing the count fetched so far as the offset; the loop ends only
     * through a return. Example: pages of 50 and 30 rows, then a 204, request offsets 0, 50 and 80
     * and end with new JResult(true); a 204 on the first request ends with new JResult(false).
     */
    private JResult fetchComments(String since, String until, boolean deleted) {

        List<String> columnsToIgnore = new ArrayList<>();
        int totalItemsFetched = 0;

        // Fetch pages until the server answers with 204 (no more content)
        while (true) {

            JResult getComments = JNetworkHelper.getVpComments(deleted, since, until, totalItemsFetched);

            if (getComments.isError()) {
                if (getComments.getResponseCode() == 204)
                    return new JResult(totalItemsFetched != 0 ? true : false);

                // Any other error goes back unchanged, and startSync cancels the transaction
                // unless its code is 204.
                return getComments;
            }

            List<HashMap<String, String>> resultObject = (List<HashMap<String, String>>) getComments.getResultObject();
            totalItemsFetched += resultObject.size();

            int i = 0;

            for (HashMap<String, String> result : resultObject) {

                if (i == 100) {
                    dbHelper.yield();
                    i = 0;

                }

                if (!deleted) {
                    result.put("k_sync_status", "0");

                    dbHelper.replace("vp_notitzen", result, columnsToIgnore, "uuid");
                } else {
                    dbHelper.delete("vp_notitzen", "uuid", result.get("uuid"));
                }

                i++;
            }

        }
    }
}
