/*
 * Wraps one point record in a carto StringVariantMap, reading and writing "point_"-prefixed fields
 * plus values of the related job, task and creator. The point date is stored in the J2M format and
 * converted to and from the local editing format by getDate and setDate, with empty strings passed
 * through unchanged. After edits, setUpdated marks the record as changed unless it is still new.
 * removeUnwantedVariants trims the map to "point_" keys, which removes the job_, task_ and
 * c_full_name values that the job and task getters and isEditable read.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IPoint;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class JPoint extends JComponent implements IPoint {

    public JPoint(StringVariantMap map){
        super (map);
    }

    /**
     * Returns the live map, not a copy, so edits by the caller are seen by every getter here.
     */
    @Override
    public StringVariantMap getMap() {
        return map;
    }

    public String getUuid() {
        return getString(map, "point_uuid", "");
    }
    /**
     * True only for sync status "1", the new-record marker that setUpdated leaves in place.
     */
    public boolean isNew() {
        return this.getSyncStatus().equals("1");
    }


    public String getSyncStatus() {
        return getString(map, "point_sync_status", "");
    }
    /**
     * Points not attached to a job carry "global_job" as their job uuid, matched ignoring case.
     */
    public boolean isGlobalJob() {
        return getString(map, "point_job_uuid", "").equalsIgnoreCase("global_job");
    }
    public String getCategory() {
        return getString(map, "point_category", "");
    }
    public void setCategory(final String category){
        this.setString(map, "point_category", category);
    }
    public String getInfo1() {
        return getString(map, "point_info1", "");
    }
    public void setInfo1(final String info1){
        this.setString(map, "point_info1", info1);
    }
    public String getInfo2() {
        return getString(map, "point_info2", "");
    }
    public void setInfo2(final String info2){
        this.setString(map, "point_info2", info2);
    }
    public String getInfo3() {
        return getString(map, "point_info3", "");
    }
    public void setInfo3(final String info3){
        this.setString(map, "point_info3", info3);
    }
    public String getValue1() {
        return getString(map, "point_value1", "");
    }
    public void setValue1(final String value1){
        this.setString(map, "point_value1", value1);
    }
    public String getValue2() {
        return getString(map, "point_value2", "");
    }
    public void setValue2(final String value2){
        this.setString(map, "point_value2", value2);
    }
    public String getValue3() {
        return getString(map, "point_value3", "");
    }
    public void setValue3(final String value3){
        this.setString(map, "point_value3", value3);
    }
    /**
     * An empty stored date returns "" without calling the converter; any other value is turned
     * into the local edit format, the same form setDate accepts.
     */
    public String getDate() {
        String pointDate = getString(map, "point_date", "");
        if (pointDate.isEmpty())  return "";

        return JDataTypeHelper.getLocalEditDateStringFromJ2M(pointDate);
    }
    /**
     * Empty input is stored as is, so clearing the date never goes through the converter; any
     * other value is converted from the local format to the J2M format before storing.
     */
    public void setDate(final String date){
        if (date.isEmpty()){
            this.setString(map, "point_date", date);
        } else {
            this.setString(map, "point_date", JDataTypeHelper.getJ2MDateStringFromLocal(date));
        }

    }
    public String getCreatedDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "point_created_date", ""));
    }
    public String getObjectId(){
        return getString(map, "point_object_id", "");
    }
    public void setObjectId(final String objectId){
        this.setString(map, "point_object_id", objectId);
    }
    public String getCreatedBy() {
        return getString(map, "point_created_by", "");
    }
    public String getCreatedByName(){return getString(map, "c_full_name", "");}
    public String getJobUuid() {
        return getString(map, "point_job_uuid", "");
    }
    public String getJobPriority() {
        return getString(map, "job_priority", "");
    }
    public String getTaskPriority() {
        return getString(map, "task_priority", "");
    }
    public String getJobName() {
        return getString(map, "job_name", "");
    }
    public String getJobTopic() {
        return getString(map, "job_topic", "");
    }
    public String getTaskUuid() {
        return getString(map, "point_task_uuid", "");
    }
    public String getTaskName(){return getString(map, "task_name", "");}
    public String getTaskType(){return getString(map, "task_type", "");}
    /**
     * The geometry is kept as WKT text under point_point, the key getWktPoint reads.
     */
    public void setWktPoint(String point){
        this.setString(map, "point_point", point);
    }

    public void setJobUuid(final String jobUuid){
        this.setString(map, "point_job_uuid", jobUuid);
    }

    public void setTaskUuid(final String taskUuid){
        this.setString(map, "point_task_uuid", taskUuid);
    }

    @Override
    public String getWktPoint() {
        return getString(map, "point_point", "");
    }

    /**
     * Stamps the current user and date. A point still at status "1" keeps it so it stays new; any
     * other status, including empty, becomes "3".
     */
    public void setUpdated() {
        this.setString(map,"point_updated_by", JWorkspace.getInstance().getJUser().getEmail());
        this.setString(map,"point_updated_date", JDataTypeHelper.getCurrentDate());

        if (!this.getSyncStatus().equals("1")) this.setString(map, "point_sync_status", "3");
    }

    /**
     * Keys are gathered first and removed afterwards, so deleting does not shift the positions
     * get_key(i) walks. Values such as job_name, task_name and c_full_name are dropped, so
     * afterwards getJobName returns "" and the job checks in isEditable compare against "".
     */
    public void removeUnwantedVariants() {
        List unwantedVairnats = new ArrayList();

        // capture all Variants we don't want
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            // only the point fields are kept
            if (!key.startsWith("point_")) {
                unwantedVairnats.add(key);
            }
        }

        // remove the unwanted Variants
        for (Object unwantedVairnat : unwantedVairnats) {
            map.del((String) unwantedVairnat);
        }
    }

    // points can be edited by admins, their creator and, with Job2Map, the creator or responsible person of the job
    public boolean isEditable() {
        // The creator email is compared ignoring case, but the job creator and responsible person
        // use case-sensitive equals. Those two checks read job_ keys from the map and only run in
        // Job2Map mode.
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
