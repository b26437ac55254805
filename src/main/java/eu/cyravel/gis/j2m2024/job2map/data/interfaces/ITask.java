/*
 * Defines "tasks" and task-related string constants, implicitly public static final. Besides
 * T_TABLE, only T_IMG_COUNT, T_VID_COUNT and T_P_COUNT do not start with "task_", because they
 * begin with an underscore. The view and count sets pair up by media type.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface ITask {
    String T_TABLE = "tasks";

    String T_OBJECT_ID = "task_object_id";
    String T_GEOM_POINT = "task_point";
    String T_UUID = "task_uuid";
    String T_NAME = "task_name";
    String T_DESCRIPTION = "task_description";
    String T_DUE_DATE = "task_due_date";
    String T_PROGRESS = "task_progres";
    String T_RESPONSIBILITY = "task_responsibility";
    String T_PROJECT = "task_project";

    String T_TYPE = "task_type";
    String T_INFO = "task_info";

    String T_JOB_UUID = "task_job_uuid";

    String T_PRIORITY = "task_priority";

    String T_IMG_VIEW = "task_image_count_view";
    String T_VID_VIEW = "task_video_count_view";
    String T_P_VIEW = "task_point_count_view";

    /**
     * These differ from the view values by more than a suffix: "_task_image_count" against
     * "task_image_count_view".
     */
    String T_IMG_COUNT = "_task_image_count";
    String T_VID_COUNT = "_task_video_count";
    String T_P_COUNT = "_task_point_count";

    String T_CREATED_DATE = "task_created_date";
    String T_CLOSED_DATE = "task_closed_date";
    String T_UPDATED_DATE = "task_updated_date";

    /**
     * The created, closed and updated "by" keys mirror the three date keys above.
     */
    String T_CREATED_BY = "task_created_by";
    String T_CLOSED_BY = "task_closed_by";
    String T_UPDATED_BY = "task_updated_by";
    String T_SYNC_STATUS = "task_sync_status";

    /**
     * Only the job has an ORIG key here; there is no task counterpart.
     */
    String T_ORIG_JOB_UUID = "task_orig_job_uuid";
}
