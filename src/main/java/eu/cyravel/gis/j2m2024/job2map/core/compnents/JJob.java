/*
 * Wraps one job record in a carto StringVariantMap and reads and writes its fields by fixed keys,
 * most with the "job_" prefix. Setters change the map in place, and getMap returns that same
 * instance, so edits through either are seen by both. Priority and the media, task and point
 * counters are stored as strings and parsed on read. setUpdated stamps the current user and date
 * and marks the job as changed. removeUnwantedVariants strips every key not starting with "job_",
 * which includes the "_job_" counters and joined names such as r_full_name, so those getters fall
 * back to their defaults afterwards.
 */
package eu.cyravel.gis.j2m2024.job2map.core.compnents;

import android.content.res.Resources;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IJob;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.util.ArrayList;
import java.util.List;

public class JJob extends JComponent implements IJob {

    public JJob(StringVariantMap map){
        super (map);
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller show up in this job's
     * getters.
     */
    @Override
    public StringVariantMap getMap() {
        return map;
    }

    public boolean isNew() {
        return this.getSyncStatus().equals("1");
    }

    public String getUuid() {
        return this.getString(map, "job_uuid", "");
    }

    /**
     * A job with no stored priority is treated as "1", which getPriorityString shows as open.
     */
    public String getPriority() {
        return this.getString(map, "job_priority", "1");
    }

    /**
     * Setting "0" closes the job: besides the priority, it records the current user's email as
     * closer and the current date as closing date. Other values leave job_closed_by and
     * job_closed_date untouched, so reopening keeps the earlier closer and date.
     */
    public void setPriority(String priority) {
        this.setString(map,"job_priority",priority);
        if (priority.equals("0")) {
            this.setString(map,"job_closed_by", JWorkspace.getInstance().getJUser().getEmail());
            this.setString(map,"job_closed_date", JDataTypeHelper.getCurrentDate());
        }
    }

    public void setNumber(String number){
        this.setString(map,"job_number",number);
    }

    public String getName() {
        return this.getString(map, "job_name", "");
    }

    public void setName(String name) {
        this.setString(map,"job_name",name);
    }

    public String getTopic() {
        return this.getString(map, "job_topic", "");
    }

    public void setTopic(String topic) {
        this.setString(map,"job_topic", topic);
    }

    public String getResponsibility() {
        return this.getString(map, "job_responsibility", "");
    }

    public void setResponsibility(String responsibility) {
        this.setString(map,"job_responsibility", responsibility);
    }

    public String getResponsibilityName() {
        return this.getString(map, "r_full_name", "");
    }

    public String getCreatedDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "job_created_date", ""));
    }
    public String getCreatedBy() {
        return this.getString(map, "job_created_by", "");
    }
    public String getCreatedByName() {
        return this.getString(map, "c_full_name", "");
    }
    public String getSyncStatus() {
        return this.getString(map, "job_sync_status", "");
    }

    public String getObjectId() {
        return this.getString(map, "job_object_id", "");
    }
    public void setObjectId(String objectId){
        this.setString(map, "job_object_id", objectId);
    }
    public String getDescription() {
        return this.getString(map, "job_description", "");
    }
    public void setDescription(String description) {
        this.setString(map, "job_description", description);
    }

    public String getClosingDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(this.getString(map, "job_closed_date", ""));
    }
    public String getClosedByName() {
        return this.getString(map, "p_full_name", "");
    }
    public String getClosedBy() {
        return this.getString(map, "job_closed_by", "");
    }
    public String getInfo() {
        return this.getString(map, "job_info", "");
    }
    public void setInfo(String info) {
        this.setString(map, "job_info", info);
    }

    public String getNumber() {
        return this.getString(map, "job_number", "");
    }

    /**
     * "0" yields a span made of the closed label, then the closing date on its own line, then the
     * closer's name followed by their email in gray parentheses, both in the smaller tertiary
     * size. "1" yields the open label, and any other priority yields an empty string.
     */
    public CharSequence getPriorityString() {
        final Resources rs = JApplication.instance.getResources();
        final int gray = JApplication.instance.getColor(R.color.gray);
        final int size = rs.getDimensionPixelSize(R.dimen.tetriarySize);

        // return priority
        switch (this.getPriority()){
            case "0" -> { // closed
                JSpanBuilder spanBuilder = new JSpanBuilder()
                        .appendWithLineBreak(rs.getString(R.string.sp_i_closed_priority))
                        .appendWithLineBreak(this.getClosingDate(), new AbsoluteSizeSpan(size))
                        .appendWithSpace(this.getClosedByName(), new AbsoluteSizeSpan(size))
                        .append("(" + this.getClosedBy() + ")", new AbsoluteSizeSpan(size), new ForegroundColorSpan(gray));
                return spanBuilder.build();
            }
            case "1" -> { // open
                return rs.getString(R.string.sp_i_open_priority);
            }

        }
        return "";
    }

    /**
     * Reads the current count, adds one and stores it back as text, so "4" becomes "5"; a missing
     * count starts from the "0" default, so the first increment stores "1".
     */
    public void incrementImageCount(){
        int count = this.getNumberOfImages() + 1;
        this.setString(map, "_job_image_count", String.valueOf(count));
    }

    public void incrementVideoCount(){
        int count = this.getNumberOfVideos() + 1;
        this.setString(map, "_job_video_count", String.valueOf(count));
    }

    /**
     * Same read, add and store step as incrementImageCount, applied to the task counter.
     */
    public void incrementTakCount(){
        int count = this.getNumberOfTasks() + 1;
        this.setString(map, "_job_task_count", String.valueOf(count));
    }

    public void incrementPointCount(){
        int count = this.getNumberOfPoints() + 1;
        this.setString(map, "_job_point_count", String.valueOf(count));
    }

    public int getNumberOfVideos() {
        // Counters live under keys starting with "_job_" as strings; non-numeric text makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(this.getString(map, "_job_video_count", "0"));
    }

    public int getNumberOfTasks() {
        return Integer.valueOf(this.getString(map, "_job_task_count", "0"));
    }

    public int getNumberOfImages() {
        return Integer.valueOf(this.getString(map, "_job_image_count", "0"));
    }

    public int getNumberOfPoints() {
        return Integer.valueOf(this.getString(map, "_job_point_count", "0"));
    }


    public void setNumberOfVideos(int videos) {
        this.setString(map, "_job_video_count", String.valueOf(videos));
    }

    public void setNumberOfTasks(int tasks) {
        this.setString(map, "_job_task_count", String.valueOf(tasks));
    }

    public void setNumberOfImages(int images) {
        this.getNumberOfImages();
        this.setString(map, "_job_image_count", String.valueOf(images));
        this.getNumberOfImages();
    }

    public void setNumberOfPoints(int points) {
        this.setString(map, "_job_point_count", String.valueOf(points));
    }

    @Override
    public String getWktPoint() {
        return this.getString(map, "job_point", "");
    }

    public void setWktPoint(String point) {
        this.setString(map, "job_point", point);
    }

    public String getWktPolygon() {
        return this.getString(map, "job_polygon", "");
    }

    public void setWktPolygon(String polygon) {
        this.setString(map, "job_polygon", polygon);
    }

    /**
     * Stamps the current user's email and the current date as the last update, and only then
     * adjusts the sync status.
     */
    public void setUpdated() {
        this.setString(map,"job_updated_by", JWorkspace.getInstance().getJUser().getEmail());
        this.setString(map,"job_updated_date", JDataTypeHelper.getCurrentDate());

        // set updates job_sync_status to 3 <> 1 = new job
        if (!this.getSyncStatus().equals("1")) this.setString(map, "job_sync_status", "3");
    }

    /**
     * Keys are gathered in a first pass and deleted in a second, so no key is removed while the
     * loop still walks positions with get_key(i) up to map.size(). For example, keys job_uuid,
     * c_full_name and _job_image_count leave only job_uuid, because the counters start with
     * "_job_" rather than "job_".
     */
    public void removeUnwantedVariants() {
        List unwantedVairnats = new ArrayList();

        // capture all Variants we don't want
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            // only the job fields are kept
            if (!key.startsWith("job_")) {
                unwantedVairnats.add(key);
            }
        }

        // remove the unwanted Variants
        for (Object unwantedVairnat : unwantedVairnats) {
            map.del((String) unwantedVairnat);
        }
    }

    // jobs can be edited by admins, the responsible person and the creator of the job
    public boolean isEditable() {
        // All email comparisons here ignore case, and unlike JImage and JPoint no Job2Map-mode
        // check is applied.
        JUser jUser = JWorkspace.getInstance().getJUser();
        if (jUser.getCurrentProject().isAdmin()) return true;
        if (jUser.getEmail().equalsIgnoreCase(this.getCreatedBy())) return true;
        return jUser.getEmail().equalsIgnoreCase(this.getResponsibility());
    }
}
