/*
 * Names the images table and its columns, each prefixed image_. The geometry column is
 * image_point.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IImage {

    String IMG_TABLE = "images";

    String IMG_UUID = "image_uuid";
    String IMG_JOB_UUID = "image_job_uuid";
    String IMG_TASK_UUID = "image_task_uuid";
    String IMG_CATEGORY = "image_category";
    String IMG_OBJECT_ID = "image_object_id";
    String IMG_FILENAME = "image_filename";
    String IMG_ROTATION = "image_rotation";
    String IMG_GEOM = "image_point";
    String IMG_MIMETYPE = "image_mimetype";

    String IMG_LEVEL = "image_level";
    String IMG_INFO = "image_info";

    String IMG_LINK = "image_link";

    String IMG_PROJECT = "image_project";

    String IMG_SYNC_STATUS = "image_sync_status";

    String IMG_CREATED_BY = "image_created_by";
    String IMG_CREATED_DATE = "image_created_date";

    String IMG_UPDATED_BY = "image_updated_by";
    String IMG_UPDATED_DATE = "image_updated_date";

    /**
     * Pair with IMG_JOB_UUID, IMG_TASK_UUID and IMG_FILENAME, giving a second set of those three
     * values in the same row.
     */
    String IMG_ORIG_JOB_UUID = "image_orig_job_uuid";
    String IMG_ORIG_TASK_UUID = "image_orig_task_uuid";
    String IMG_ORIG_FILENAME = "image_orig_filename";
}
