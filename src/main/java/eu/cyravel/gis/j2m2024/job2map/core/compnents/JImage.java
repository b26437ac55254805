/*
 * Wraps one image record held in a carto StringVariantMap and exposes its fields as read-only
 * accessors, each reading a fixed key with a given fallback. Image fields use the "image_" prefix.
 * Keys such as job_name, task_priority and c_full_name carry values from the related job, task and
 * creator and are read from the same map. Dates pass through JDataTypeHelper to become local
 * display strings. isEditable combines the workspace's current user with the creator and job
 * fields to decide editing rights.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.io.Serializable;
import java.util.List;

public class JImage extends JComponent implements IImage, Serializable {

    /**
     * Holds the list handed to setComments; the reference is stored as given, not copied.
     */
    private List<String> comments;

    public JImage(StringVariantMap map) {
        super(map);
    }

    public void setComments(List<String> comments) {
        this.comments = comments;
    }

    /**
     * Sync status "1" marks a new record, the same marker JJob, JPoint and JTask use; any other
     * value, including the empty default, yields false.
     */
    public boolean isNew() {
        return this.getSyncStatus().equals("1");
    }

    /**
     * Images not tied to a particular job carry the literal job uuid "global_job", matched
     * ignoring case, so "GLOBAL_JOB" also counts.
     */
    public boolean isGlobalJob() {
        return getString(map, "image_job_uuid", "").equalsIgnoreCase("global_job");
    }


    public String getUuid() {
        return getString(map, "image_uuid", "");
    }

    public String getLink() {
        return getString(map, "image_link", "");
    }

    public String getCreatedDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "image_created_date", ""));
    }
    /**
     * Reads the same field as getCreatedDate but formats it without the time part.
     */
    public String getCreatedDateNoTime() {
        return JDataTypeHelper.getLocalDateStringFromJ2MNoTime(getString(map, "image_created_date", ""));
    }

    public String getCategory() {
        return getString(map, "image_category", "");
    }

    public String getJobName() {
        return getString(map, "job_name", "");
    }

    public String getTaskName() {
        return getString(map, "task_name", "");
    }

    public String getObjectId() {
        return getString(map, "image_object_id", "");
    }

    public String getInfo() {
        return getString(map, "image_info", "");
    }

    public String getJobPriority() {
        return getString(map, "job_priority", "");
    }
    public String getTaskPriority() {
        return getString(map, "task_priority", "");
    }

    public String getTaskUuid() {
        return getString(map, "image_task_uuid", "");
    }

    public String getTaskType() {
        return getString(map, "task_type", "");
    }

    public String getJobUuid() {
        return getString(map, "image_job_uuid", "");
    }

    public String getJobTopic() {
        return getString(map, "job_topic", "");
    }
    /**
     * Passes "0" rather than "" as the default, unlike the other accessors.
     */
    public String getLevel() {
        return  getString(map, "image_level", "0");
    }

    public String getFileName() {
        return getString(map, "image_filename", "");
    }

    public String getCreatedBy() {
        return getString(map, "image_created_by", "");
    }

    public String getCreatedByName() {
        return getString(map, "c_full_name", "");
    }

    public String getSyncStatus() {
        return getString(map, "image_sync_status", "");
    }

    @Override
    public String getWktPoint() {
        return getString(map, "image_point", "");
    }

    /**
     * Parses the stored text, with "0" as the default giving 0.0f; non-numeric text makes
     * Float.valueOf throw NumberFormatException.
     */
    public float getRotation() {
        return Float.valueOf(getString(map, "image_rotation", "0"));
    }

    /**
     * Checks in order: project admin, then image creator by email ignoring case, then, only in
     * Job2Map mode, the job creator or the job's responsible person, both compared with
     * case-sensitive equals; outside Job2Map mode those two checks are skipped and the result is
     * false.
     */
    public boolean isEditable() {
        JUser jUser = JWorkspace.getInstance().getJUser();
        if (jUser.getCurrentProject().isAdmin()) return true;
        if (jUser.getEmail().equalsIgnoreCase(this.getCreatedBy())) return true;
        if (JWorkspace.getInstance().useJob2Map()) {
            if (jUser.getEmail().equals(this.getString(map, "job_created_by", ""))) return true;
            return jUser.getEmail().equals(this.getString(map, "job_responsibility", ""));
        }
        return false;
    }
}
