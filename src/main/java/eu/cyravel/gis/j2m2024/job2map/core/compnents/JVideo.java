/*
 * Wraps one video record held in a Carto StringVariantMap and gives typed getters and setters over
 * its keys, most prefixed "video_". A missing key reads as a default, mostly "" and "0" for the
 * level. The map can also carry joined job, task and creator columns such as job_name or
 * c_full_name, which removeUnwantedVariants strips so only "video_" keys remain. Sync status "1"
 * marks a new video and setUpdated marks other videos "3".
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IVideo;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class JVideo extends JComponent implements IVideo {

    public JVideo(StringVariantMap map){
        super(map);
    }

    @Override
    public StringVariantMap getMap() {
        return map;
    }

    public String getUuid() {
        return getString(map, "video_uuid", "");
    }

    public boolean isNew() {
        // New means sync status exactly "1".
        return getSyncStatus().equals("1");
    }

    public String getLink(){
        return getString(map, "video_link", "");
    }

    public void setLink(String link){
        setString(map, "video_link", link);
    }

    public String getFileName(){
        return getString(map, "video_filename", "");
    }

    public String getSyncStatus() {
        return getString(map, "video_sync_status", "");
    }

    public boolean isGlobalJob() {
        // Videos attached to the "global_job" uuid, compared ignoring case.
        return getString(map, "video_job_uuid", "").equalsIgnoreCase("global_job");
    }

    public String getCategory() {
        return getString(map, "video_category", "");
    }

    public void setCategory(String category) {
        setString(map, "video_category", category);
    }

    public String getCreatedBy() {
        return getString(map, "video_created_by", "");
    }

    public String getCreatedByName() {
        return getString(map, "c_full_name", "");
    }

    public String getCreatedDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "video_created_date", ""));
    }

    public String getInfo() {
        return getString(map, "video_info", "");
    }

    public void setInfo(String info) {
        setString(map, "video_info", info);
    }

    public String getObjectId() {
        return getString(map, "video_object_id", "");
    }

    public void setObjectId(String object_id) {
        setString(map, "video_object_id", object_id);
    }

    public String getJobUuid() {
        return getString(map, "video_job_uuid", "");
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
        return getString(map, "video_task_uuid", "");
    }

    public String getTaskName() {
        return getString(map, "task_name", "");
    }

    public String getTaskType() {
        return getString(map, "task_type", "");
    }

    public String getLevel() {
        // Defaults to "0" when no level is stored.
        return getString(map, "video_level", "0");
    }

    public void setLevel(String level) {
        setString(map, "video_level", level);
    }

    @Override
    public String getWktPoint() {
        return getString(map, "video_point", "");
    }

    /**
     * Grants editing, in this order, to a project admin, to the creator (email compared ignoring
     * case), and, when Job2Map is in use, to the job creator or the job's responsible person,
     * whose emails must match exactly. Everyone else gets false.
     */
    public boolean isEditable() {
        JUser jUser = JWorkspace.getInstance().getJUser();
        if(jUser.getCurrentProject().isAdmin()){
            return true;
        } else if(jUser.getEmail().equalsIgnoreCase(getCreatedBy())){
            return true;
        } else if(JWorkspace.getInstance().useJob2Map()) {
            if (jUser.getEmail().equals(getString(map,"job_created_by", ""))) {
                return true;
            } else if (jUser.getEmail().equals(getString(map, "job_responsibility", ""))) {
                return true;
            }
        }
        return false;
    }

    public String getWktGeometry() {
        // Returns the same "video_point" value as getWktPoint.
        return getString(map, "video_point", "");
    }

    public void setWktPoint(String wktPoint) {
        setString(map, "video_point", wktPoint);
    }

    /**
     * Stamps the updater's email and the current date; a video still at status "1" keeps it, so it
     * stays new.
     */
    public void setUpdated(JUser jUser) {
        setString(map, "video_updated_by", jUser.getEmail());
        setString(map, "video_updated_date", JDataTypeHelper.getCurrentDate());
        // A new video ("1") stays new; otherwise it is marked as updated ("3")
        if(!getSyncStatus().equals("1")) {
            setString(map, "video_sync_status", "3");
        }
    }

    /**
     * Keys are gathered first and deleted afterwards, because deleting while walking by index
     * would shift later keys down and skip some of them.
     */
    public void removeUnwantedVariants() {
        List<String> unwantedKeys = new ArrayList<>();
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            if (!key.startsWith("video_")) {
                unwantedKeys.add(key);
            }
        }
        for (String unwantedKey : unwantedKeys) {
            map.del(unwantedKey);
        }
    }

    public void setJobUuid(String jobUuid) {
        this.setString(map, "video_job_uuid", jobUuid);
    }

    public void setTaskUuid(String taskUuid) {
        this.setString(map, "video_task_uuid", taskUuid);
    }
}
