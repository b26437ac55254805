/*
 * Defines "videos" and "video_"-prefixed string constants, implicitly public static final, with no
 * methods.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IVideo {

    String VID_TABLE = "videos";

    String VID_OBJECT_ID = "video_object_id";

    String VID_GEOM = "video_point";
    String VID_LINK = "video_link";
    String VID_CREATED_DATE = "video_created_date";
    String VID_UPDATED_DATE = "video_updated_date";
    String VID_CREATED_BY = "video_created_by";
    String VID_UPDATED_BY = "video_updated_by";
    String VID_UUID = "video_uuid";
    String VID_CATEGORY = "video_category";
    String VID_INFO = "video_info";
    String VID_PROJECT = "video_project";
    String VID_FILENAME = "video_filename";
    String VID_MIMETYPE = "video_mimetype";
    String VID_LEVEL = "video_level";

    String VID_JOB_UUID = "video_job_uuid";
    String VID_TASK_UUID = "video_task_uuid";
    /**
     * Each ORIG uuid key inserts "orig_" after "video_", for both job and task.
     */
    String VID_ORIG_JOB_UUID = "video_orig_job_uuid";
    String VID_ORIG_TASK_UUID = "video_orig_task_uuid";

    String VID_SYNC_STATUS = "video_sync_status";
    /**
     * VID_ORIG_FILENAME pairs with VID_FILENAME by the same "orig_" insertion.
     */
    String VID_ORIG_FILENAME = "video_orig_filename";
}
