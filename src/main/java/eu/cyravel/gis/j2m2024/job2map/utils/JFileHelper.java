package eu.cyravel.gis.j2m2024.job2map.utils;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.webkit.MimeTypeMap;

import com.carto.core.StringVariantMap;
import com.carto.core.Variant;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

/**
 * The file helper works with sqlite files, mapforge files (.map) and cached and temporary files.
 * Here you can write and read in files, determine the size and other file related operations.
 */
public class JFileHelper {

    /**
     * Adds all mapforge files to a list by a path
     *
     * @param ogcDataSources List to add the mapforge files to.
     * @param folderPath     Path to get mapforge files from.
     */
    public static void getMapforgeFileList(List<JOgcLayer> ogcDataSources, File folderPath) {
        // Only files directly in this folder are scanned; subfolders are not searched. The ".map"
        // suffix check is case-sensitive, so a file named "x.MAP" is not listed.
        for (final File fileEntry : folderPath.listFiles()) {
            if (!fileEntry.isDirectory()) {
                if (fileEntry.getName().endsWith(".map")) {
                    try {
                        JSONObject simpleDataSource = new JSONObject();
                        simpleDataSource.put("l_legend_name", FilenameUtils.removeExtension(fileEntry.getName()));
                        simpleDataSource.put("l_name", fileEntry.getName());
                        simpleDataSource.put("l_url", fileEntry.getAbsolutePath());

                        // Every mapforge file becomes a base layer with empty geometry column and
                        // type. Its data source type is "MF" and its style is "default".
                        simpleDataSource.put("l_baselayer", true);
                        simpleDataSource.put("l_geom_column", "");
                        simpleDataSource.put("l_geom_type", "");
                        simpleDataSource.put("l_ds_type", "MF");
                        simpleDataSource.put("style", "default");
                        // The size is stored as display text such as "12 MB", not as a byte count.
                        simpleDataSource.put("filesize", getFileSizeString(fileEntry));

                        JOgcLayer mapforgeDataSource = new JOgcLayer(simpleDataSource, null);
                        ogcDataSources.add(mapforgeDataSource);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Adds all .sqlite, .db, .database and .spatialite files to a list by a path
     *
     * @param sqliteFiles List to add the sqlite files to.
     * @param folderPath  Path to get sqlite files from.
     */
    public static void getSqliteFileList(List<File> sqliteFiles, File folderPath) {

        // Top-level files only, and the suffix match is case-sensitive. The list order follows
        // listFiles(), which gives no guaranteed order.
        for (final File fileEntry : folderPath.listFiles()) {
            if (!fileEntry.isDirectory()) {
                if (
                        fileEntry.getName().endsWith(".db") ||
                                fileEntry.getName().endsWith(".sqlite") ||
                                fileEntry.getName().endsWith(".database") ||
                                fileEntry.getName().endsWith(".spatialite")
                ) {
                    sqliteFiles.add(fileEntry);
                }
            }
        }
    }

    /**
     * Adds all .sqlite, .db, .database and .spatialite files to a spinner list by a path
     *
     * @param sqliteFilePicklist List to add the sqlite files to.
     * @param folderPath         Path to get sqlite files from.
     */
    public static void getSqliteFilePicklist(List<JSpinnerItem<File>> sqliteFilePicklist, File folderPath) {
        for (final File fileEntry : folderPath.listFiles()) {
            if (!fileEntry.isDirectory()) {
                if (fileEntry.getName().endsWith(".db") ||
                        fileEntry.getName().endsWith(".sqlite") ||
                        fileEntry.getName().endsWith(".database") ||
                        fileEntry.getName().endsWith(".spatialite")
                ) {
                    // The spinner label is the bare file name with its extension. The item's
                    // content is the File itself.
                    sqliteFilePicklist.add(new JSpinnerItem<>(fileEntry.getName(), fileEntry));
                }
            }
        }
    }

    /**
     * Converts the size of a specified file into a humanreadable string
     *
     * @param file the file to get the file size
     * @return the file size as string
     */
    public static String getFileSizeString(File file) {
        // File.length() returns 0 for a missing file, so that case shows "0 B".
        return getFileSizeString(file.length());
    }

    /**
     * Converts a given number into a bite size
     *
     * @param bytes a double number to convert
     * @return the converted size as string
     */
    public static String getFileSizeString(double bytes) {
        // Each step divides by 1024 and rounds half up. For example, 1536 bytes gives "2 kB", and
        // 5,000,000 bytes (4.77 MB) gives "5 MB".
        if (bytes < 1024) { // 1024 bytes = 1 kB
            return Math.round(bytes) + " B";
        }

        bytes = bytes / 1024;
        if (bytes < 1024) {
            return Math.round(bytes) + " kB";
        }

        bytes = bytes / 1024;
        if (bytes < 1024) {
            return Math.round(bytes) + " MB";
        }

        bytes = bytes / 1024;
        if (bytes < 1024) {
            return Math.round(bytes) + " GB";
        }

        // Values of 1024 GB and above fall through to an empty string.
        return "";
    }

    /**
     * It creats a image file in the cache folder
     *
     * @return the creted image file
     */
    public static File getImageTempFile() {
        File imgFile = null;
        // The millisecond timestamp keeps the names in time order. createTempFile still appends
        // its own random digits before ".jpg", so two calls in the same millisecond get different
        // files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imageFileName = "img_" + timeStamp;
        String storageDir = JApplication.instance.getCacheDir().getAbsolutePath() + "/images/";
        File dir = new File(storageDir);
        // createTempFile throws if the directory does not exist, so the directory is created
        // first.
        if (!dir.exists())
            dir.mkdirs();

        try {
            imgFile = File.createTempFile(imageFileName, ".jpg", dir);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file could not be created; callers have to check for it.
        return imgFile;
    }

    /**
     * Creates a video file in the cache folder
     *
     * @return the created video file
     */
    public static File getVideoTempFile() {
        File videoFile = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String videoFileName = "vid_" + timeStamp;
        // Same layout as the image files, but under "videos" with the "vid_" prefix and ".mp4"
        // suffix.
        String storageDir = JApplication.instance.getCacheDir().getAbsolutePath() + "/videos/";
        File dir = new File(storageDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            videoFile = File.createTempFile(videoFileName, ".mp4", dir);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoFile;
    }

    /**
     * Builds the values for a new video record from the current workspace state (user, job, task
     * and object). The keys match getImageMetaData under a "video_" prefix, but there is no EXIF
     * data and exceptions are not caught.
     */
    public static StringVariantMap getVideoMetaData(File document) {
        StringVariantMap videoMetaData = new StringVariantMap();
        String currentTimestamp = JDataTypeHelper.getCurrentDate();

        String imgPath = document.getAbsolutePath();
        // Takes the suffix from the last dot of the path. For example, ".../vid_x.mp4" gives
        // ".mp4", MimeTypeMap reduces that to "mp4", and then maps it to "video/mp4". An unknown
        // extension leaves the mime type null.
        String u = imgPath.substring(imgPath.lastIndexOf("."));
        String extension = MimeTypeMap.getFileExtensionFromUrl(u);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // The user's email and project name are read without a null check, so a user must be set.
        JUser jUser = JWorkspace.getInstance().getJUser();
        String jobUuid = JWorkspace.getInstance().getJobUuid();
        String taskUuid = JWorkspace.getInstance().getTaskUuid();

        videoMetaData.set("video_uuid", new Variant(UUID.randomUUID().toString()));

        // Records made outside a job are filed under "global_job". A missing task or object
        // becomes an empty string.
        if (jobUuid == null) {
            jobUuid = "global_job";
        }

        if (taskUuid == null) {
            taskUuid = "";
        }

        String objectId = JWorkspace.getInstance().getObjectId();

        if (objectId == null) {
            objectId = "";
        }

        videoMetaData.set("video_task_uuid", new Variant(taskUuid));
        videoMetaData.set("video_job_uuid", new Variant(jobUuid));
        videoMetaData.set("video_object_id", new Variant(objectId));

        videoMetaData.set("video_created_by", new Variant(jUser.getEmail()));
        // On a new record, the created and updated fields hold the same user and the same
        // timestamp.
        videoMetaData.set("video_created_date", new Variant(currentTimestamp));
        videoMetaData.set("video_updated_by", new Variant(jUser.getEmail()));
        videoMetaData.set("video_updated_date", new Variant(currentTimestamp));
        videoMetaData.set("video_level", new Variant("0"));
        videoMetaData.set("video_category", new Variant(""));
        videoMetaData.set("video_project", new Variant(jUser.getCurrentProjectName()));
        videoMetaData.set("video_filename", new Variant(document.getName()));
        videoMetaData.set("video_mimetype", new Variant(mimeType));
        videoMetaData.set("video_sync_status", new Variant("1"));

        return videoMetaData;
    }

    /**
     * It generates meta data from a image file
     *
     * @param document image file to get meta data from
     * @return returns a hash map with the specified meta data
     */
    public static StringVariantMap getImageMetaData(File document) {
        StringVariantMap imgMetaData = new StringVariantMap();
        // Everything is inside the try, so on any failure the map is returned with only the keys
        // set so far. Opening the EXIF data comes before any key is set, so a failure there
        // returns an empty map.
        try {
            String currentTimestamp = JDataTypeHelper.getCurrentDate();

            String imgPath = document.getAbsolutePath();
            String u = imgPath.substring(imgPath.lastIndexOf("."));
            String extension = MimeTypeMap.getFileExtensionFromUrl(u);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            JExifInterface jei = new JExifInterface(imgPath);

            JUser jUser = JWorkspace.getInstance().getJUser();
            String jobUuid = JWorkspace.getInstance().getJobUuid();
            String taskUuid = JWorkspace.getInstance().getTaskUuid();

            imgMetaData.set("image_uuid", new Variant(UUID.randomUUID().toString()));

            if (jobUuid == null) {
                jobUuid = "global_job";
            }

            if (taskUuid == null) {
                taskUuid = "";
            }

            String objectId = JWorkspace.getInstance().getObjectId();
            if (objectId == null) {
                objectId = "";
            }

            imgMetaData.set("image_task_uuid", new Variant(taskUuid));
            imgMetaData.set("image_job_uuid", new Variant(jobUuid));
            imgMetaData.set("image_object_id", new Variant(objectId));
            imgMetaData.set("image_created_by", new Variant(jUser.getEmail()));
            imgMetaData.set("image_created_date", new Variant(currentTimestamp));
            imgMetaData.set("image_updated_by", new Variant(jUser.getEmail()));
            imgMetaData.set("image_updated_date", new Variant(currentTimestamp));
            imgMetaData.set("image_level", new Variant("0"));
            imgMetaData.set("image_category", new Variant(""));
            imgMetaData.set("image_project", new Variant(jUser.getCurrentProjectName()));
            imgMetaData.set("image_filename", new Variant(document.getName()));
            imgMetaData.set("image_mimetype", new Variant(mimeType));
            imgMetaData.set("image_sync_status", new Variant("1"));

            // image_point is only present when the EXIF data yields a geometry, so readers must
            // allow it to be missing.
            String mGeomPoint = jei.getWKTGeom();
            if (mGeomPoint != null) {
                Variant mVariantGeom = new Variant(mGeomPoint);
                imgMetaData.set("image_point", mVariantGeom);
            }
            imgMetaData.set("image_rotation", new Variant(jei.getRotation()));
        } catch (Exception e) {

        }

        return imgMetaData;
    }

    /**
     * Builds the values for a new point record. The null rules are the same as for images and
     * videos, and there are no file fields.
     */
    public static StringVariantMap getPointMetaData() {
        StringVariantMap pointMetaData = new StringVariantMap();
        String currentTimestamp = JDataTypeHelper.getCurrentDate();

        JUser jUser = JWorkspace.getInstance().getJUser();
        String jobUuid = JWorkspace.getInstance().getJobUuid();
        String taskUuid = JWorkspace.getInstance().getTaskUuid();

        pointMetaData.set("point_uuid", new Variant(UUID.randomUUID().toString()));

        if (jobUuid == null) {
            jobUuid = "global_job";
        }

        if (taskUuid == null) {
            taskUuid = "";
        }

        String objectId = JWorkspace.getInstance().getObjectId();
        if (objectId == null) {
            objectId = "";
        }

        pointMetaData.set("point_task_uuid", new Variant(taskUuid));
        pointMetaData.set("point_job_uuid", new Variant(jobUuid));
        pointMetaData.set("point_object_id", new Variant(objectId));
        pointMetaData.set("point_created_by", new Variant(jUser.getEmail()));
        pointMetaData.set("point_created_date", new Variant(currentTimestamp));
        pointMetaData.set("point_updated_by", new Variant(jUser.getEmail()));
        pointMetaData.set("point_updated_date", new Variant(currentTimestamp));
        pointMetaData.set("point_category", new Variant(""));
        pointMetaData.set("point_project", new Variant(jUser.getCurrentProjectName()));
        pointMetaData.set("point_sync_status", new Variant("1"));

        return pointMetaData;
    }

    /**
     * It generates meta data for a new job
     *
     * @return a hash map containing all relevant meta data
     */
    public static StringVariantMap getJobMetaData() {
        StringVariantMap jobMetaData = new StringVariantMap();
        String currentTimestamp = JDataTypeHelper.getCurrentDate();
        JUser jUser = JWorkspace.getInstance().getJUser();

        String objectId = JWorkspace.getInstance().getObjectId();
        if (objectId == null) {
            objectId = "";
        }

        // The current user is both the creator and the responsible person of a new job. The topic
        // starts empty.
        jobMetaData.set("job_uuid", new Variant(UUID.randomUUID().toString()));
        jobMetaData.set("job_priority", new Variant("1"));
        jobMetaData.set("job_object_id", new Variant(objectId));
        jobMetaData.set("job_responsibility", new Variant(jUser.getEmail()));
        jobMetaData.set("job_created_by", new Variant(jUser.getEmail()));
        jobMetaData.set("job_created_date", new Variant(currentTimestamp));
        jobMetaData.set("job_updated_by", new Variant(jUser.getEmail()));
        jobMetaData.set("job_updated_date", new Variant(currentTimestamp));
        jobMetaData.set("job_topic", new Variant(""));
        jobMetaData.set("job_project", new Variant(jUser.getCurrentProjectName()));
        jobMetaData.set("job_sync_status", new Variant("1"));

        return jobMetaData;
    }

    /**
     * It generates meta data for a new task
     *
     * @return a hash map containing all relevant meta data
     */
    public static StringVariantMap getTaskMetaData() {
        StringVariantMap taskMetaData = new StringVariantMap();
        String currentTimestamp = JDataTypeHelper.getCurrentDate();
        JUser jUser = JWorkspace.getInstance().getJUser();

        // Used as returned by the workspace, without the "global_job" fallback of the point, image
        // and video builders.
        String jobUuid = JWorkspace.getInstance().getJobUuid();

        String objectId = JWorkspace.getInstance().getObjectId();
        if (objectId == null) {
            objectId = "";
        }

        taskMetaData.set("task_uuid", new Variant(UUID.randomUUID().toString()));
        taskMetaData.set("task_job_uuid", new Variant(jobUuid));
        taskMetaData.set("task_object_id", new Variant(objectId));
        taskMetaData.set("task_priority", new Variant("1"));
        taskMetaData.set("task_responsibility", new Variant(jUser.getEmail()));
        taskMetaData.set("task_created_by", new Variant(jUser.getEmail()));
        taskMetaData.set("task_created_date", new Variant(currentTimestamp));
        taskMetaData.set("task_updated_by", new Variant(jUser.getEmail()));
        taskMetaData.set("task_updated_date", new Variant(currentTimestamp));
        taskMetaData.set("task_type", new Variant(""));
        taskMetaData.set("task_project", new Variant(jUser.getCurrentProjectName()));
        taskMetaData.set("task_sync_status", new Variant("1"));

        return taskMetaData;
    }

    /**
     * Deletes all cached videos.
     */
    public static void clearVideoCache() {
        // This folder is not the "videos" folder of getVideoTempFile, so temp video files are
        // neither deleted here nor counted by getVideoCacheSize. Only top-level entries are
        // deleted; delete() does not remove a non-empty subfolder.
        File cacheDir = new File(JApplication.instance.getCacheDir() + "/j2m_video_cache/");
        if (!cacheDir.exists())
            return;

        for (File file : cacheDir.listFiles()) {
            if (file.exists())
                file.delete();
        }
    }

    /**
     * Calculates the size of all cached videos.
     *
     * @return the directory size as double value
     */
    public static double getVideoCacheSize() {
        File cacheDir = new File(JApplication.instance.getCacheDir() + "/j2m_video_cache/");
        if (!cacheDir.exists())
            return 0;

        // A sum of byte lengths, meant for getFileSizeString; double keeps that call direct.
        double cacheSize = 0;
        for (File file : cacheDir.listFiles()) {
            cacheSize += file.length();
        }
        return cacheSize;
    }

    /**
     * Logs some content into a log file.
     *
     * @param logFileName Name of the file to log into.
     * @param content     Content to insert into the log file.
     */
    public static void logToFile(String logFileName, String content) {
        File logDirectory = JApplication.instance.getExternalLogDirectory();

        // A null name falls back to "j2m_log.txt" in the external log directory.
        if (null == logFileName) {
            logFileName = "j2m_log.txt";
        }

        File logFile = new File(logDirectory, logFileName);

        try {
            // The stream is opened without append, so each call replaces the whole file with the
            // new content.
            FileOutputStream outputLogStream = new FileOutputStream(logFile);
            outputLogStream.write(content.getBytes());
            outputLogStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file from a specified origin to a target path. The origin file can be deleted if the third param is
     * set to true.
     *
     * @param src       File from origin.
     * @param dst       Path of target destination.
     * @param removeSrc true if the source shall be removed.
     * @throws IOException if the files cannot be read or written
     */
    public static void copy(File src, File dst, boolean removeSrc) throws IOException {
        // A missing src throws here, before dst is opened or truncated.
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();

        // The source is removed only after the copy and both closes completed without an
        // exception.
        if (removeSrc) {
            src.delete();
        }
    }

    /**
     * Checks if external storage is mounted
     */
    private static boolean externalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts. A read-only mount is treated as unavailable.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Get the available internal memory size
     *
     * @return the available internal memory as string
     */
    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // The product is a long, so large volumes do not overflow. For example, 1,000,000 blocks
        // of 4096 bytes is 4,096,000,000 bytes, shown as "4 GB".
        return getFileSizeString(availableBlocks * blockSize);
    }

    /**
     * Get the total internal memory size
     *
     * @return the total internal memory size as string
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totlaBlocks = stat.getBlockCountLong();
        return getFileSizeString(totlaBlocks * blockSize);
    }

    /**
     * Get the size of the available external memory.
     *
     * @return a string with the size of the available external memory or error.
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return getFileSizeString(availableBlocks * blockSize);
        } else {
            // When no external storage is mounted, callers get the text "ERROR" instead of a size.
            return "ERROR";
        }
    }

    /**
     * Gets the total external memory size
     *
     * @return the total external memory as string
     */
    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totlaBlocks = stat.getBlockCountLong();
            return getFileSizeString(totlaBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Returns the memory usage of the primary storage with line break separators
     *
     * @param context ApplicationContext
     * @return the memory usage as string
     */
    public static CharSequence getStorage(Context context) {
        return getStorage(context, false);
    }

    /**
     * Returns the memory usage (total, used, free) of the primary storage
     *
     * @param context  ApplicantionContext
     * @param useSpace true to separate the values with spaces instead of line breaks
     * @return the memory usage as string
     */
    public static CharSequence getStorage(Context context, boolean useSpace) {

        JSpanBuilder spanBuilder = new JSpanBuilder();

        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        StorageStatsManager statsManager =
                (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        // Only the primary volume is reported; all other volumes are skipped.
        for (StorageVolume storageVolume : storageVolumes) {
            if (storageVolume.isPrimary()) {
                String uuid = storageVolume.getUuid();
                UUID storageUuid = null;
                // A null UUID is mapped to StorageManager.UUID_DEFAULT for StorageStatsManager.
                if (uuid == null) {
                    storageUuid = StorageManager.UUID_DEFAULT;
                } else {
                    storageUuid = UUID.fromString(uuid);
                }
                try {
                    long availableSize = statsManager.getFreeBytes(storageUuid);
                    long totalSize = statsManager.getTotalBytes(storageUuid);
                    // Used is derived from the other two. For example, 68,719,476,736 bytes total
                    // with 21,474,836,480 free gives 47,244,640,256 used, shown as "44 GB".
                    long usedSize = totalSize - availableSize;

                    if (!useSpace) {
                        spanBuilder.appendWithLineBreak("Total: " + getFileSizeString(totalSize));
                        spanBuilder.appendWithLineBreak("Used: " + getFileSizeString(usedSize));
                    } else {
                        spanBuilder.appendWithSpace("Total: " + getFileSizeString(totalSize));
                        spanBuilder.appendWithSpace("Used: " + getFileSizeString(usedSize));
                    }

                    // Free is appended last without a separator, so the text ends with it.
                    spanBuilder.append("Free: " + getFileSizeString(availableSize));

                } catch (IOException  e) {
                    // If the stats cannot be read, nothing is appended and the returned text may
                    // be empty.
                    e.printStackTrace();
                }
            }
        }

        CharSequence text = spanBuilder.build();

        return text;
    }
}
