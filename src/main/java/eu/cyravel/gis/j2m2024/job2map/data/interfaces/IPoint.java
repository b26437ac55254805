/*
 * Defines "points" and a set of "point_"-prefixed strings as implicitly public static final
 * constants, with no methods. Every value except P_TABLE starts with "point_".
 */
package eu.cyravel.gis.j2m2024.job2map.data.interfaces;

public interface IPoint {

    String P_TABLE = "points";

    String P_OBJECT_ID = "point_object_id";
    String P_GEOM = "point_point";
    String P_LINK = "point_link";
    String P_DATE = "point_date";
    String P_CREATED_DATE = "point_created_date";
    String P_UPDATED_DATE = "point_updated_date";
    String P_CREATED_BY = "point_created_by";
    String P_UPDATED_BY = "point_updated_by";

    String P_UUID = "point_uuid";
    String P_CATEGORY = "point_category";
    /**
     * The info and value keys are each numbered 1 to 3.
     */
    String P_INFO1 = "point_info1";
    String P_INFO2 = "point_info2";
    String P_INFO3 = "point_info3";
    String P_VALUE1 = "point_value1";
    String P_VALUE2 = "point_value2";
    String P_VALUE3 = "point_value3";

    String P_PROJECT = "point_project";

    /**
     * Job and task uuids come in current and ORIG pairs; each ORIG value inserts "orig_" after
     * "point_".
     */
    String P_JOB_UUID = "point_job_uuid";
    String P_TASK_UUID = "point_task_uuid";
    String P_ORIG_JOB_UUID = "point_orig_job_uuid";
    String P_ORIG_TASK_UUID = "point_orig_task_uuid";
    String P_SYNC_STATUS = "point_sync_status";
}
