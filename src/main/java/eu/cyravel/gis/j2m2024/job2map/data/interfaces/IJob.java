/*
 * Names the jobs table and its columns, with separate columns for point and polygon geometry.
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IJob {

    String JOB_TABLE = "jobs";

    String JOB_UUID = "job_uuid";
    String JOB_OBJECT_ID = "job_object_id";
    String JOB_TOPIC = "job_topic";
    String JOB_NAME = "job_name";
    String JOB_NUMBER = "job_number";
    String JOB_DESCRIPTION = "job_description";
    String JOB_RESPONSIBILITY = "job_responsibility";
    String JOB_PRIORITY = "job_priority";

    String JOB_INFO = "job_info";

    String JOB_GEOM_POINT = "job_point";
    String JOB_GEOM_POLYGON = "job_polygon";

    String JOB_PROJECT = "job_project";
    String JOB_SYNC_STATUS = "job_sync_status";

    String JOB_CREATED_BY = "job_created_by";
    String JOB_CREATED_DATE = "job_created_date";

    String JOB_CLOSED_BY = "job_closed_by";
    String JOB_CLOSED_DATE = "job_closed_date";

    String JOB_UPDATED_BY = "job_updated_by";
    String JOB_UPDATED_DATE = "job_updated_date";

    /**
     * Four count and view pairs follow. Each count name starts with an underscore, and its view
     * name is the same stem plus _view, e.g. _job_image_count and job_image_count_view.
     */
    String JOB_IMG_COUNT = "_job_image_count";
    String JOB_IMG_VIEW = "job_image_count_view";

    String JOB_VID_COUNT = "_job_video_count";
    String JOB_VID_VIEW = "job_video_count_view";

    String JOB_T_COUNT = "_job_task_count";
    String JOB_T_VIEW = "job_task_count_view";

    String JOB_P_COUNT = "_job_point_count";
    String JOB_P_VIEW = "job_point_count_view";
}
