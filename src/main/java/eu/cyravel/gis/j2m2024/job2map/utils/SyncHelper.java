/*
 * Keeps one project's field data in step between the local database and the server, and schedules
 * that work in the background. startDataSync enqueues a periodic WorkManager job for JDataWorker,
 * and isDataSyncRunning reports whether a sync is under way. startSync first posts local changes
 * through sendData. It then uses the date the server returns to pull new, edited and deleted jobs,
 * tasks, images, videos and points page by page inside one database transaction, saves that date,
 * and finally uploads pending image and video files through the inner multipart writer. User lists
 * and super-user data are fetched on their own by startUserSync and startSuperUserSync, while the
 * shared J2MDbHelper instance holds all local state.
 */
package eu.cyravel.gis.j2m2024.job2map.utils;

import android.content.ContentValues;
import android.content.Intent;
import android.text.format.DateFormat;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JProject;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.JDataWorker;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHelper {
    /**
     * Lazily created singleton; getInstance assigns it under the class lock, and volatile makes
     * the assigned reference visible to other threads.
     */
    private static volatile SyncHelper instance;

    /**
     * All local reads and writes, including the transactions opened in startUserSync and
     * startSync, go through this one helper.
     */
    private final J2MDbHelper dbHelper = J2MDbHelper.getInstance();
    private final Gson gson = new Gson();

    /**
     * Reports a sync as running when the application flag is set or when any WorkInfo under the
     * unique name JDataWorker's class name is RUNNING; enqueued or blocked work does not count.
     * get() blocks the calling thread, and if it fails or is interrupted the loop never runs and
     * false is returned. The static lock is shared with startDataSync and getInstance.
     */
    public static synchronized boolean isDataSyncRunning() {
        if (JApplication.isDataSyncRunning()) return true;
        boolean result = false;
        ListenableFuture<List<WorkInfo>> workinfo =
                WorkManager.getInstance(JApplication.instance).getWorkInfosForUniqueWork(JDataWorker.class.getName());
        try {
            for (WorkInfo wi : workinfo.get()) {
                if (wi.getState() == WorkInfo.State.RUNNING) result = true;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Schedules the periodic background sync unless the application flag is set or a worker under
     * the same unique name is RUNNING. If the lookup throws, workerIsRunning stays false and the
     * work is scheduled anyway. The class lock keeps two callers from both passing the check and
     * enqueuing at the same moment.
     */
    public static synchronized void startDataSync(String project) {
        if (!JApplication.isDataSyncRunning()) {
            ListenableFuture<List<WorkInfo>> workinfo =
                    WorkManager.getInstance(JApplication.instance).getWorkInfosForUniqueWork(JDataWorker.class.getName());
            boolean workerIsRunning = false;
            try {
                for (WorkInfo wi : workinfo.get()) {
                    if (wi.getState() == WorkInfo.State.RUNNING) workerIsRunning = true;
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (!workerIsRunning) {
                // The worker only runs while a network connection is available.
                Constraints.Builder cb = new Constraints.Builder();
                cb.setRequiredNetworkType(NetworkType.CONNECTED);
                Constraints constraints = cb.build();
                // Repeats every 20 minutes with a 20-minute flex window, so each run may fall
                // anywhere inside its period.
                PeriodicWorkRequest dataWorkRequest =
                        new PeriodicWorkRequest.Builder(JDataWorker.class, 20, TimeUnit.MINUTES, 20, TimeUnit.MINUTES)
                                .setConstraints(constraints).build();
                // The project is stored on the application before enqueuing, so it is already in
                // place if the work starts at once.
                JApplication.setSingleProject(project);
                // REPLACE swaps any existing periodic work of this name for the new request, so
                // the schedule restarts from this call.
                WorkManager.getInstance(JApplication.instance).
                        enqueueUniquePeriodicWork(JDataWorker.class.getName(), ExistingPeriodicWorkPolicy.REPLACE, dataWorkRequest);
            }
        }
    }

    private SyncHelper() {
    }

    /**
     * The first call builds the instance and every later call returns the same one.
     */
    public static synchronized SyncHelper getInstance() {
        if (instance == null) instance = new SyncHelper();
        return instance;
    }

    /**
     * Fetches super-user data with the user's credentials and stores the raw result string on
     * CurrentUser; on an error result nothing is changed.
     */
    public void startSuperUserSync(JUser user) {
        JResult result = JNetworkHelper.getSuperUsers(user.getEmail(), user.getPassword());
        if (!result.isError()) {
            CurrentUser.getInstance().setSuperUser(result.getResultString());
        }
    }

    /**
     * Refreshes the user list of every given project in one database transaction. The first
     * failing project rolls back all earlier deletes and inserts, and the method returns null. On
     * success it commits and returns the first name stored for the user's email. With an empty
     * project list the empty transaction is committed and the lookup still runs.
     */
    public String startUserSync(JUser user, List<JProject> projects) {
        dbHelper.openTransaction();

        for (JProject project : projects) {
            JResult result = fetchUsers(user, project.getName());
            if (result.isError()) {
                dbHelper.cancelTransaction();
                return null;
            }
        }

        dbHelper.commitTransaction();
        return dbHelper.getFirstName(user.getEmail());
    }

    /**
     * Downloads the users of one project and rewrites that project's rows in the users table. The
     * old rows are deleted only after the download succeeds, so a network error leaves them in
     * place. The caller's transaction undoes the delete and inserts if a later project fails.
     */
    private JResult fetchUsers(JUser user, String project) {
        sendNotification(project + "\nusers");
        JResult result = JNetworkHelper.getUsers(project, user.getEmail(), user.getPassword());
        if (result.isError()) return result;

        J2MDbHelper.getInstance().deleteProjectUsers(project);
        JSONArray usersArray = JSONHelper.getJSONArrayFromString(result.getResultString());
        // One ContentValues is reused for every row; each pass puts all six keys again, so no
        // value from the previous user survives into the next insert.
        ContentValues values = new ContentValues();
        for (int i = 0; i < usersArray.length(); i++) {
            final String usr = JSONHelper.getObjectFromArray(usersArray, i).toString();
            HashMap<String, String> afterParsing;
            // Gson parses each JSON object into a plain string map, and the server's field names
            // are mapped to local columns below, with "name" going to user_email and "groupname"
            // to user_organization.
            afterParsing = gson.fromJson(usr, new HashMap<String, String>().getClass());
            values.put("user_email", afterParsing.get("name"));
            values.put("user_firstname", afterParsing.get("firstname"));
            values.put("user_lastname", afterParsing.get("lastname"));
            values.put("user_organization", afterParsing.get("groupname"));
            // An enabled value of "Y" is stored as "1"; any other value, such as "N", is stored as
            // "0".
            if (afterParsing.get("enabled").equals("Y")) values.put("user_enabled", "1");
            else values.put("user_enabled", "0");
            values.put("user_project", project);
            J2MDbHelper.getInstance().insert("users", values);
        }
        return result;
    }

    /**
     * Runs one full two-way sync for a project and returns a result whose flag says whether
     * anything changed locally or was uploaded. Without internet it returns an error result at
     * once. If sendData fails, or its reply has no date, nothing is fetched or uploaded and the
     * flag is false.
     */
    public JResult startSync(JUser user, String project) {
        if (!JNetworkHelper.hasInternet())
            return JResult.getError(JApplication.instance.getString(R.string.t_no_internet));

        // Read before anything changes. Each fetch method reads the stored date itself, and
        // setLastSyncDate runs only after all of them, so every fetch is sent this same old date
        // alongside newDateLocal.
        String dateLocal = dbHelper.getLastSyncDate(project);
        boolean dataWasChanged = false;
        JResult sendResult = sendData(user, project);
        String newDateLocal = null;
        if (!sendResult.isError()) {
            // The server's reply to the upload carries the date that every fetch request below is
            // sent and that is saved at the end.
            JSONObject jsonObject = JSONHelper.getJSONObjectFromString(sendResult.getResultString());
            newDateLocal = JSONHelper.getString(jsonObject, "date");
        }

        if (newDateLocal != null) {
            // Every fetched insert, update and delete for all five kinds of record goes into this
            // one transaction. A failure in any step rolls all of them back and keeps the old sync
            // date, so the next run sends the same old date again.
            dbHelper.openTransaction();
            dbHelper.yield();

            boolean jobsChanged = false;
            JResult result = fetchJobs(user, project, newDateLocal, false); //fetch new jobs or edited jobs
            if (result.isError()) {
                dbHelper.cancelTransaction();
                // On a fetch error the upload result is returned, not the fetch error, so the
                // caller sees the outcome of the send that did succeed.
                return sendResult;
            }
            if (result.dataChanged()) jobsChanged = true;

            dbHelper.yield();
            // dateLocal was read at the start of this run, so this prefix check reflects the
            // stored date before the sync, not the date saved at the end.
            if (!dateLocal.startsWith("1950-02-02 ")) { //only fetch deleted jobs if not initial sync
                result = fetchJobs(user, project, newDateLocal, true); //fetch deleted jobs
                if (result.isError()) {
                    dbHelper.cancelTransaction();
                    return sendResult;
                }
                if (result.dataChanged()) jobsChanged = true;
            }

            boolean tasksChanged = false;
            dbHelper.yield();
            result = fetchTasks(user, project, newDateLocal, false); //fetch new tasks or edited tasks
            if (result.isError()) {
                dbHelper.cancelTransaction();
                return sendResult;
            }
            // Change flags cascade in fetch order: jobs feed tasks, tasks feed images, images feed
            // videos and videos feed points, so pointsChanged ends true when any kind changed. For
            // example, one edited job and nothing else makes jobsChanged true, then tasksChanged,
            // imagesChanged, videosChanged and pointsChanged in turn.
            if (jobsChanged || result.dataChanged()) tasksChanged = true;

            dbHelper.yield();
            if (!dateLocal.startsWith("1950-02-02 ")) { //only fetch deleted tasks if not initial sync
                result = fetchTasks(user, project, newDateLocal, true); //fetch deleted tasks
                if (result.isError()) {
                    dbHelper.cancelTransaction();
                    return sendResult;
                }
                if (tasksChanged || result.dataChanged()) tasksChanged = true;
            }

            boolean imagesChanged = false;
            dbHelper.yield();
            result = fetchImages(user, project, newDateLocal, false); //fetch new images or edited images
            if (result.isError()) {
                dbHelper.cancelTransaction();
                return sendResult;
            }
            if (tasksChanged || result.dataChanged()) imagesChanged = true;

            dbHelper.yield();
            if (!dateLocal.startsWith("1950-02-02 ")) { //only fetch deleted images if not initial sync
                result = fetchImages(user, project, newDateLocal, true); //fetch deleted images
                if (result.isError()) {
                    dbHelper.cancelTransaction();
                    return sendResult;
                }
                if (imagesChanged || result.dataChanged()) imagesChanged = true;
            }

            boolean videosChanged = false;
            dbHelper.yield();
            result = fetchVideos(user, project, newDateLocal, false); //fetch new videos or edited videos
            if (result.isError()) {
                dbHelper.cancelTransaction();
                return sendResult;
            }
            if (imagesChanged || result.dataChanged()) videosChanged = true;

            dbHelper.yield();
            if (!dateLocal.startsWith("1950-02-02 ")) { //only fetch deleted videos if not initial sync
                result = fetchVideos(user, project, newDateLocal, true); //fetch deleted videos
                if (result.isError()) {
                    dbHelper.cancelTransaction();
                    return sendResult;
                }
                if (videosChanged || result.dataChanged()) videosChanged = true;
            }

            boolean pointsChanged = false;
            dbHelper.yield();
            result = fetchPoints(user, project, newDateLocal, false); //fetch new points or edited points
            if (result.isError()) {
                dbHelper.cancelTransaction();
                return sendResult;
            }
            if (videosChanged || result.dataChanged()) pointsChanged = true;

            dbHelper.yield();
            if (!dateLocal.startsWith("1950-02-02 ")) { //only fetch deleted points if not initial sync
                result = fetchPoints(user, project, newDateLocal, true); //fetch deleted points
                if (result.isError()) {
                    dbHelper.cancelTransaction();
                    return sendResult;
                }
                if (pointsChanged || result.dataChanged()) pointsChanged = true;
            }

            // Saved inside the transaction, so the new date is committed together with the fetched
            // rows or not at all.
            J2MDbHelper.getInstance().setLastSyncDate(project, newDateLocal);
            // Committed before any file is uploaded, so a failed upload cannot undo the fetched
            // data.
            dbHelper.commitTransaction();

            //finally upload files
            int imagesCounter = uploadImages(user, project);
            // A positive upload count marks the sync as changed even when nothing was fetched.
            if (pointsChanged || imagesCounter > 0) dataWasChanged = true;

            // Videos are uploaded after images; their count can only set the flag, never clear it.
            int videosCounter = uploadVideos(user, project);
            if (dataWasChanged || videosCounter > 0) dataWasChanged = true;
        }
        return new JResult(dataWasChanged);
    }

    /**
     * Pulls job rows page by page until the server answers 204, which ends the loop; any other
     * error result is returned unchanged. With deleted false each row replaces the local row with
     * the same job_uuid; with deleted true only the uuid is used to delete the local job. The
     * final result is built from highestId != 0, that is, whether any row arrived in any page.
     */
    private JResult fetchJobs(JUser user, String project,
                              String newDateLocal, boolean deleted) {
        String oldDateLocal = dbHelper.getLastSyncDate(project);
        // Grows by the row count of each page and is sent with every request as the paging
        // position: pages of 500 and 200 rows send 0, then 500, then 700, where a 204 ends the
        // loop.
        int highestId = 0;
        int pageNumber = 1;
        while (true) {
            // Broadcasts the project, a line break and the page label, so a project named north
            // sends "north\njobs 1", then "north\njobs 2"; the post-increment numbers pages from
            // 1.
            sendNotification(project + "\njobs " + pageNumber++);
            List<String> unneededFields = new ArrayList();
            unneededFields.add("job_point");
            unneededFields.add("job_polygon");
            JResult result = JNetworkHelper.getJ2MData("jobs", project, user.getEmail(), user.getPassword(),
                    highestId, oldDateLocal, newDateLocal, deleted);
            if (result.isError()) {
                if (result.getResponseCode() == 204) return new JResult(highestId != 0);
                return result;
            }
            List<HashMap<String, String>> list = (List<HashMap<String, String>>) result.getResultObject();
            highestId += list.size();

            int counter = 0;
            for (HashMap<String, String> j : list) {
                // dbHelper.yield() is called once per 100 rows, so a page of 250 rows calls it
                // before the 101st and 201st rows, matching the yield calls between fetch steps in
                // startSync.
                if (counter == 100) {
                    dbHelper.yield();
                    counter = 0;
                }
                if (!deleted) {
                    // The project and a sync status of "0" are added to each row before it
                    // replaces any local row with the same job_uuid.
                    j.put("job_project", project);
                    j.put("job_sync_status", "0");
                    dbHelper.replace("jobs", j, unneededFields, "job_uuid");
                } else {
                    dbHelper.deleteJob(j.get("job_uuid"));
                }
                counter++;
            }
        }
    }

    /**
     * Same paging, 204 ending and every-100-rows yield as fetchJobs, for task rows keyed by
     * task_uuid.
     */
    private JResult fetchTasks(JUser user, String project,
                               String newDateLocal, boolean deleted) {
        String oldDateLocal = dbHelper.getLastSyncDate(project);
        int highestId = 0;
        int pageNumber = 1;
        while (true) {
            sendNotification(project + "\ntasks " + pageNumber++);
            List<String> unneededFields = new ArrayList();
            unneededFields.add("task_point");
            JResult result = JNetworkHelper.getJ2MData("tasks", project, user.getEmail(), user.getPassword(),
                    highestId, oldDateLocal, newDateLocal, deleted);
            if (result.isError()) {
                if (result.getResponseCode() == 204) return new JResult(highestId != 0);
                return result;
            }
            List<HashMap<String, String>> list = (List<HashMap<String, String>>) result.getResultObject();
            highestId += list.size();

            int counter = 0;
            for (HashMap<String, String> j : list) {
                if (counter == 100) {
                    dbHelper.yield();
                    counter = 0;
                }
                if (!deleted) {
                    // task_orig_job_uuid is filled from the server's task_job_uuid, so the
                    // original and current job links are equal after a fetch.
                    j.put("task_orig_job_uuid", j.get("task_job_uuid"));
                    j.put("task_project", project);
                    j.put("task_sync_status", "0");
                    dbHelper.replace("tasks", j, unneededFields, "task_uuid");
                } else {
                    dbHelper.deleteTask(j.get("task_uuid"));
                }
                counter++;
            }
        }
    }

    /**
     * Same paging loop as fetchJobs for image rows keyed by image_uuid; only the records are
     * stored here, and no file is downloaded by this method.
     */
    private JResult fetchImages(JUser user, String project,
                                String newDateLocal, boolean deleted) {
        String oldDateLocal = dbHelper.getLastSyncDate(project);
        int highestId = 0;
        int pageNumber = 1;
        while (true) {
            sendNotification(project + "\nimages " + pageNumber++);
            List<String> unneededFields = new ArrayList();
            unneededFields.add("image_point");
            JResult result = JNetworkHelper.getJ2MData("images", project, user.getEmail(), user.getPassword(),
                    highestId, oldDateLocal, newDateLocal, deleted);
            if (result.isError()) {
                if (result.getResponseCode() == 204) return new JResult(highestId != 0);
                return result;
            }
            List<HashMap<String, String>> list = (List<HashMap<String, String>>) result.getResultObject();
            highestId += list.size();

            int counter = 0;
            for (HashMap<String, String> j : list) {
                if (counter == 100) {
                    dbHelper.yield();
                    counter = 0;
                }
                if (!deleted) {
                    // The three orig columns are copied from the server's job uuid, task uuid and
                    // file name, so each fetched image starts with matching original and current
                    // values.
                    j.put("image_orig_job_uuid", j.get("image_job_uuid"));
                    j.put("image_orig_task_uuid", j.get("image_task_uuid"));
                    j.put("image_orig_filename", j.get("image_filename"));
                    j.put("image_project", project);
                    j.put("image_sync_status", "0");
                    dbHelper.replace("images", j, unneededFields, "image_uuid");
                } else {
                    dbHelper.deleteImage(j.get("image_uuid"));
                }
                counter++;
            }
        }
    }

    /**
     * Same loop for video rows keyed by video_uuid, with the same copying of job, task and file
     * name into the orig columns.
     */
    private JResult fetchVideos(JUser user, String project,
                                String newDateLocal, boolean deleted) {
        String oldDateLocal = dbHelper.getLastSyncDate(project);
        int highestId = 0;
        int pageNumber = 1;
        while (true) {
            sendNotification(project + "\nvideos " + pageNumber++);
            List<String> unneededFields = new ArrayList();
            unneededFields.add("video_point");
            JResult result = JNetworkHelper.getJ2MData("videos", project, user.getEmail(), user.getPassword(),
                    highestId, oldDateLocal, newDateLocal, deleted);
            if (result.isError()) {
                if (result.getResponseCode() == 204) return new JResult(highestId != 0);
                return result;
            }
            List<HashMap<String, String>> list = (List<HashMap<String, String>>) result.getResultObject();
            highestId += list.size();

            int counter = 0;
            for (HashMap<String, String> j : list) {
                if (counter == 100) {
                    dbHelper.yield();
                    counter = 0;
                }
                if (!deleted) {
                    j.put("video_orig_job_uuid", j.get("video_job_uuid"));
                    j.put("video_orig_task_uuid", j.get("video_task_uuid"));
                    j.put("video_orig_filename", j.get("video_filename"));
                    j.put("video_project", project);
                    j.put("video_sync_status", "0");
                    dbHelper.replace("videos", j, unneededFields, "video_uuid");
                } else {
                    dbHelper.deleteVideo(j.get("video_uuid"));
                }
                counter++;
            }
        }
    }

    /**
     * Same loop for point rows keyed by point_uuid; points copy only their job and task links into
     * the orig columns.
     */
    private JResult fetchPoints(JUser user, String project,
                                String newDateLocal, boolean deleted) {
        String oldDateLocal = dbHelper.getLastSyncDate(project);
        int highestId = 0;
        int pageNumber = 1;
        while (true) {
            sendNotification(project + "\npoints " + pageNumber++);
            List<String> unneededFields = new ArrayList();
            unneededFields.add("point_point");
            JResult result = JNetworkHelper.getJ2MData("points", project, user.getEmail(), user.getPassword(),
                    highestId, oldDateLocal, newDateLocal, deleted);
            if (result.isError()) {
                if (result.getResponseCode() == 204) return new JResult(highestId != 0);
                return result;
            }
            List<HashMap<String, String>> list = (List<HashMap<String, String>>) result.getResultObject();
            highestId += list.size();

            int counter = 0;
            for (HashMap<String, String> j : list) {
                if (counter == 100) {
                    dbHelper.yield();
                    counter = 0;
                }
                if (!deleted) {
                    j.put("point_orig_job_uuid", j.get("point_job_uuid"));
                    j.put("point_orig_task_uuid", j.get("point_task_uuid"));
                    j.put("point_project", project);
                    j.put("point_sync_status", "0");
                    dbHelper.replace("points", j, unneededFields, "point_uuid");
                } else {
                    dbHelper.deletePoint(j.get("point_uuid"));
                }
                counter++;
            }
        }
    }

    /**
     * Uploads pending images one at a time until getImageToUpload returns null or the first
     * failure, and returns how many succeeded. A missing local file, a non-200 status or any
     * exception stops the loop, and the image that failed has its sync status left unchanged.
     */
    public int uploadImages(JUser user, String project) {
        int counter = 0;
        boolean noFailures = true;
        // Today's date as yyyyMMdd digits parsed to an int, taken once so every file uploaded in
        // this call is recorded with the same day value.
        int currentDateInt = Integer.parseInt(DateFormat.format("yyyyMMdd", new Date()).toString());

        while (noFailures) {
            JSONObject image = dbHelper.getImageToUpload(project);
            if (image == null) break;

            try {
                URL url = new URL(JNetworkHelper.backend("https://sync.example/upload/fileupload"));
                File folder = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/images/");
                File file = new File(folder, image.getString("image_filename"));
                File thumb = new File(folder, "thumb_" + image.getString("image_filename"));

                // A missing file ends the whole run: noFailures is cleared, and continue goes back
                // to the loop test, which then exits.
                if (!file.exists()) {
                    noFailures = false;
                    continue;
                }

                // The order of parts matters: the JSON row goes first as the attributes field,
                // then the file, then the thumbnail when it exists, and finish closes the body and
                // sends it.
                MultipartUtility multipart = new MultipartUtility(url, "image", user, project);
                multipart.addFormField("attributes", image.toString());
                multipart.addFilePart("FILE", file);
                if (thumb.exists()) multipart.addFilePart("THUMB", thumb);

                int result = multipart.finish();
                if (result == 200) {
                    // The 200 response body is a JSON object whose job uuid, task uuid and link
                    // are written back to the local image row.
                    JSONObject attributes = new JSONObject(multipart.getResult());
                    String taskUuid = JSONHelper.getString(attributes, "image_task_uuid");
                    // A task uuid that comes back as the text "null" is stored as an empty string.
                    if (taskUuid.equals("null")) taskUuid = "";
                    dbHelper.updateImageSyncStatus(image.getString("image_uuid"),
                            JSONHelper.getString(attributes, "image_job_uuid"), taskUuid,
                            JSONHelper.getString(attributes, "image_link"), 0);
                    // Both the file and the thumb names are recorded with today's value.
                    UserDbHelper.getInstance().insertUploadedFile(file.getName(), currentDateInt);
                    UserDbHelper.getInstance().insertUploadedFile(thumb.getName(), currentDateInt);
                    counter++;
                } else {
                    noFailures = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                noFailures = false;
            }
        }
        return counter;
    }

    /**
     * Same loop as uploadImages for pending videos, stopping at null, a missing file, a non-200
     * status or any exception. Unlike images, no uploaded file names are recorded and exceptions
     * are not printed.
     */
    public int uploadVideos(JUser user, String project) {
        int counter = 0;
        boolean noFailures = true;

        while (noFailures) {
            JSONObject video = dbHelper.getVideoToUpload(project);
            if (video == null) break;

            try {
                URL url = new URL(JNetworkHelper.backend("https://sync.example/upload/fileupload"));
                File folder = new File(JApplication.instance.getFilesDir().getAbsolutePath() + "/videos/");
                File file = new File(folder, video.getString("video_filename"));
                // The thumbnail name is the video name with ".mp4" replaced by ".jpg" and prefixed
                // with "thumb_", so clip.mp4 gives thumb_clip.jpg.
                String thumb_filename = video.getString("video_filename").replace(".mp4", ".jpg");
                File thumb = new File(folder, "thumb_" + thumb_filename);

                if (!file.exists()) {
                    noFailures = false;
                    continue;
                }

                MultipartUtility multipart = new MultipartUtility(url, "video", user, project);
                multipart.addFormField("attributes", video.toString());
                multipart.addFilePart("FILE", file);
                if (thumb.exists()) multipart.addFilePart("THUMB", thumb);

                int result = multipart.finish();
                if (result == 200) {
                    JSONObject attributes = new JSONObject(multipart.getResult());
                    String taskUuid = JSONHelper.getString(attributes, "video_task_uuid");
                    if (taskUuid.equals("null")) taskUuid = "";
                    dbHelper.updateVideoSyncStatus(video.getString("video_uuid"),
                            JSONHelper.getString(attributes, "video_job_uuid"), taskUuid,
                            JSONHelper.getString(attributes, "video_link"), 0);
                    counter++;
                } else {
                    noFailures = false;
                }
            } catch (Exception e) {
                noFailures = false;
            }
        }
        return counter;
    }

    /**
     * Collects every pending local change of the project into one JSON object, with one array per
     * operation and record kind, and posts it in a single request; startSync reads the new sync
     * date from the reply. Images and videos have no insert arrays here; their pending rows are
     * also sent as the attributes field of the file uploads.
     */
    private JResult sendData(JUser user, String project) {
        JSONObject newLocal = new JSONObject();
        JSONHelper.setJSONArray(newLocal, "insert_jobs", dbHelper.getJobsToInsert(project)); //get new jobs
        JSONHelper.setJSONArray(newLocal, "update_jobs", dbHelper.getJobsToUpdate(project)); //get new job updates
        JSONHelper.setJSONArray(newLocal, "delete_jobs", dbHelper.getJobsToDelete(project)); //get jobs to delete
        JSONHelper.setJSONArray(newLocal, "insert_tasks", dbHelper.getTasksToInsert(project)); //get new tasks
        JSONHelper.setJSONArray(newLocal, "update_tasks", dbHelper.getTasksToUpdate(project)); //get new task updates
        JSONHelper.setJSONArray(newLocal, "delete_tasks", dbHelper.getTasksToDelete(project)); //get tasks to delete
        JSONHelper.setJSONArray(newLocal, "update_images", dbHelper.getImagesToUpdate(project)); //get new image updates
        JSONHelper.setJSONArray(newLocal, "delete_images", dbHelper.getImagesToDelete(project)); //get images to delete
        JSONHelper.setJSONArray(newLocal, "update_videos", dbHelper.getVideosToUpdate(project)); //get new video updates
        JSONHelper.setJSONArray(newLocal, "delete_videos", dbHelper.getVideosToDelete(project)); //get videos to delete
        JSONHelper.setJSONArray(newLocal, "insert_points", dbHelper.getPointsToInsert(project)); //get new points
        JSONHelper.setJSONArray(newLocal, "update_points", dbHelper.getPointsToUpdate(project)); //get points to update
        JSONHelper.setJSONArray(newLocal, "delete_points", dbHelper.getPointsToDelete(project)); //get points to delete

        return JNetworkHelper.uploadJ2MData(project, user.getEmail(), user.getPassword(), newLocal.toString());
    }

    /**
     * Broadcasts a progress text under a fixed action, with the text in the PROJECT extra; each
     * fetch method sends one per page and fetchUsers one per project.
     */
    private void sendNotification(String message) {
        Intent intent = new Intent();
        intent.setAction("eu.cyravel.gis.j2m2021.job2map.data.services.currentproject");
        intent.putExtra("PROJECT", message);
        JApplication.instance.sendBroadcast(intent);
    }

    /**
     * Builds one multipart/form-data POST per instance. The constructor opens the connection and
     * body stream, fields and files are then written in call order, and finish must be called last
     * to close the body, read the status and, on 200, read the response. An instance can't be
     * reused after finish.
     */
    private class MultipartUtility {
        /**
         * 15 seconds to connect and 10 seconds for each read, including the wait for the response
         * in finish.
         */
        private static final int CONNECT_TIMEOUT = 15000; // milliseconds
        private static final int READ_TIMEOUT = 10000; // milliseconds
        private final String boundary;
        private final PrintWriter writer;
        private final OutputStream outputStream;
        private final HttpURLConnection connection;
        private final URL url;
        long start = System.currentTimeMillis();

        private static final String LINE_FEED = "\r\n";
        private static final String CRLF = "\r\n";
        private static final String CHARSET = "UTF-8";

        private String resultString;

        public MultipartUtility(URL requestURL, String service, JUser user, String project) throws IOException {
            url = requestURL;

            // Dashes plus the current milliseconds; it separates the parts and must match the
            // boundary named in the Content-Type header below.
            boundary = "---------------------------" + System.currentTimeMillis();

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);

            connection.setRequestMethod("POST");
            // The credentials, project and service, image or video, travel as request headers
            // rather than as form fields.
            connection.setRequestProperty("Authorization", JNetworkHelper.getAuthenticationString(user.getEmail(), user.getPassword()));
            connection.setRequestProperty("Project", project);
            connection.setRequestProperty("Service", service);
            connection.setRequestProperty("Accept-Charset", CHARSET);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // getOutputStream connects, so a network failure surfaces here as an IOException from
            // the constructor. The writer wraps the same stream, so text headers and raw file
            // bytes share one body.
            outputStream = connection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);

        }

        /**
         * Writes a text part: a boundary line, the disposition and content type headers, a blank
         * line, the value and a CRLF. It is flushed at once so raw bytes written straight to
         * outputStream later cannot overtake it.
         */
        public void addFormField(String name, String value) {
            writer.append("--" + boundary)
                    .append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: text/plain; charset=" + CHARSET)
                    .append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.append(value)
                    .append(LINE_FEED);
            writer.flush();
        }


        /**
         * Writes a file part. The headers go through the writer and are flushed before the file
         * bytes are copied in 4096-byte chunks directly to outputStream, because the writer
         * buffers text and would otherwise reorder text and bytes. A trailing CRLF closes the
         * part, and the content type is guessed from the file name's extension.
         */
        public void addFilePart(String fieldName, File uploadFile) throws IOException {
            String fileName = uploadFile.getName();
            writer.append("--" + boundary)
                    .append(LINE_FEED);
            writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                    .append(LINE_FEED);
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName))
                    .append(LINE_FEED);
            writer.append("Content-Transfer-Encoding: binary")
                    .append(LINE_FEED);
            writer.append(LINE_FEED);
            writer.flush();

            FileInputStream inputStream = new FileInputStream(uploadFile);
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();

            writer.append(LINE_FEED);
            writer.flush();
        }

        /**
         * Returns null until finish has seen a 200 response.
         */
        public String getResult() {
            return resultString;
        }

        /**
         * Writes the closing boundary, which is the boundary followed by "--", then closes the
         * writer and with it the request body before reading the status. Only a 200 body is read,
         * with its lines joined without line breaks; any other status leaves the result null. The
         * connection is disconnected whenever no exception is thrown.
         */
        public int finish() throws IOException {
            int result;
            writer.append("--" + boundary + "--")
                    .append(LINE_FEED);
            writer.close();
            result = connection.getResponseCode();

            if (result == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                is.close();
                resultString = response.toString();
            }

            connection.disconnect();
            return result;
        }
    }
}
