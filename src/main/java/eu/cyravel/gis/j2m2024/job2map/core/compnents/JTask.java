/*
 * Wraps one task record in a carto StringVariantMap, reading and writing "task_"-prefixed fields
 * plus values of the related job and people. Priority runs from "0" (closed) to "4", and closing
 * records who closed the task and when. Due dates are stored in the J2M format, shown in local
 * form, and compared against a window from JTaskSettings to flag critical tasks. Image, video and
 * point counters live under "_task_" keys as strings. setUpdated marks edits,
 * removeUnwantedVariants cuts the map down to "task_" keys, and setChangedJobUuid moves the task
 * to another job and flags that under a key the trimming removes.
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
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.ITask;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JTask extends JComponent implements ITask {

    public JTask(StringVariantMap map){
        super (map);
    }

    /**
     * Returns the live map, not a copy, so outside changes are seen by this task's getters.
     */
    @Override
    public StringVariantMap getMap() {
        return map;
    }

    public boolean isNew() {
        return this.getSyncStatus().equals("1");
    }

    public String getUuid() {
        return this.getString(map, "task_uuid", "");
    }

    public String getName() {
        return this.getString(map, "task_name", "");
    }
    public void setName(String name) {
        this.setString(map,"task_name", name);
    }
    /**
     * A missing priority is treated as "1", which getPriorityString shows as low.
     */
    public String getPriority() {
        return this.getString(map, "task_priority", "1");
    }
    /**
     * Setting "0" closes the task and stores the current user's email. The closing time is
     * formatted as "yyyy-MM-dd HH:mm:ss" by SimpleDateFormat in the device's default time zone.
     * Other values leave task_closed_by and task_closed_date as they were.
     */
    public void setPriority(String priority) {
        this.setString(map,"task_priority",priority);
        if (priority.equals("0")) {
            this.setString(map,"task_closed_by", JWorkspace.getInstance().getJUser().getEmail());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            this.setString(map,"task_closed_date", sdf.format(new Date()));
        }
    }

    /**
     * Reads the same key as getProgress but with default "0 %", so a task without progress shows
     * "0 %" here and "0" there; a stored value comes back the same from both.
     */
    public String getProgressString(){
        return this.getString(map, "task_progres", "0 %");
    }

    public String getProgress(){
        return this.getString(map, "task_progres", "0");
    }

    public void setProgress(final String progress){
        this.setString(map, "task_progres", progress);
    }

    /**
     * A missing or empty due date returns "" before any conversion; otherwise the stored J2M date
     * is converted to a local display string.
     */
    public String getDueDate() {
        if (this.getString(map, "task_due_date", "").isEmpty()) {
            return "";
        }
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "task_due_date", ""));
    }
    /**
     * Mirrors getDueDate: empty input is stored as is, any other value is converted from the local
     * format to the J2M format.
     */
    public void setDueDate(String dueDate) {
        if (dueDate.isEmpty()) {
            this.setString(map, "task_due_date", dueDate);
        } else {
            this.setString(map, "task_due_date", JDataTypeHelper.getJ2MDateStringFromLocal(dueDate));
        }
    }
    /**
     * Parses the raw stored due date and checks whether it lies before now plus the configured
     * critical days. With 3 critical days, a due date two days away is before the limit and counts
     * as critical, while one five days away does not. Overdue dates are also before the limit, so
     * they count as critical.
     */
    public boolean isCriticalDueDate() {
        Date dueDat = JDataTypeHelper.getDateFromString(getString(map, "task_due_date", ""));
        return dueDat.before(JDataTypeHelper.addDaysToDate(new Date(), JTaskSettings.getInstance().getCriticalDays()));
    }
    public String getType() { return this.getString(map, "task_type", ""); }
    public void setType(String type) { this.setString(map,"task_type", type); }
    public String getResponsibilityName() {
        return this.getString(map, "r_full_name", "");
    }
    public String getResponsibility() {
        return this.getString(map, "task_responsibility", "");
    }
    public void setResponsibility(String responsibility) {
        this.setString(map,"task_responsibility", responsibility);
    }
    public String getJobName() {
        return this.getString(map, "job_name", "");
    }
    public String getCreatedDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(getString(map, "task_created_date", ""));
    }
    public String getCreatedBy() {
        return this.getString(map, "task_created_by", "");
    }
    public String getCreatedByName() {
        return this.getString(map, "c_full_name", "");
    }
    public String getDescription() {
        return this.getString(map, "task_description", "");
    }
    public void setDescription(String description) {
        this.setString(map, "task_description", description);
    }
    public String getJobUuid() {
        return this.getString(map, "task_job_uuid", "");
    }
    public String getJobPriority() {
        return this.getString(map, "job_priority", "");
    }
    public String getJobTopic() {
        return this.getString(map, "job_topic", "");
    }
    public String getObjectId() {
        return this.getString(map, "task_object_id", "");
    }
    public void setObjectId(String objectId){
        this.setString(map, "task_object_id", objectId);
    }

    public String getSyncStatus() {
        return getString(map, "task_sync_status", "");
    }
    public String getClosingDate() {
        return JDataTypeHelper.getLocalDateStringFromJ2M(this.getString(map, "task_closed_date", ""));
    }
    public String getClosedBy() {
        return this.getString(map, "task_closed_by", "");
    }
    public String getClosedByName() {
        return this.getString(map, "p_full_name", "");
    }
    public String getInfo() {
        return this.getString(map, "task_info", "");
    }
    public void setInfo(String info) {
        this.setString(map,"task_info", info);
    }

    /**
     * "0" builds the same closed span as JJob: the label, the closing date on its own line, then
     * the closer's name and their email in gray parentheses, in the tertiary size. "1" to "4"
     * return the low, normal, high and danger labels, and any other value returns "".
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

            case "1" -> { // low
                return rs.getString(R.string.sp_i_low_priority);
            }
            case "2" -> { // normal
                return rs.getString(R.string.sp_i_normal_priority);
            }
            case "3" -> { // high
                return  rs.getString(R.string.sp_i_high_priority);
            }
            case "4" -> { // danger
                return rs.getString(R.string.sp_i_danger_priority);
            }
        }

        return "";
    }

    /**
     * Counters are strings under "_task_" keys with "0" as the default; non-numeric text makes
     * Integer.valueOf throw NumberFormatException.
     */
    public int getNumberOfVideos() {
        return Integer.valueOf(this.getString(map, "_task_video_count", "0"));
    }

    public int getNumberOfImages() {
        return Integer.valueOf(this.getString(map, "_task_image_count", "0"));
    }

    public int getNumberOfPoints() {
        return Integer.valueOf(this.getString(map, "_task_point_count", "0"));
    }

    public void setNumberOfVideos(int videos) {
        this.setString(map, "_task_video_count", String.valueOf(videos));
    }

    public void setNumberOfImages(int images) {
        this.setString(map, "_task_image_count", String.valueOf(images));
    }

    public void setNumberOfPoints(int point) {
        this.setString(map, "_task_point_count", String.valueOf(point));
    }

    /**
     * Reads the count, adds one and stores it back as text; a missing count starts from "0", so
     * the first increment stores "1".
     */
    public void incrementImageCount(){
        int count = this.getNumberOfImages() + 1;
        this.setString(map, "_task_image_count", String.valueOf(count));
    }

    public void incrementVideoCount(){
        int count = this.getNumberOfVideos() + 1;
        this.setString(map, "_task_video_count", String.valueOf(count));
    }

    public void incrementPointCount(){
        int count = this.getNumberOfPoints() + 1;
        this.setString(map, "_task_point_count", String.valueOf(count));
    }

    @Override
    public String getWktPoint() {
        return this.getString(map, "task_point", "");
    }

    public void setWktPoint(String point) {
        this.setString(map, "task_point", point);
    }

    /**
     * Stamps the current user and date; status "1" stays so a new task remains new, and any other
     * status becomes "3".
     */
    public void setUpdated() {
        this.setString(map,"task_updated_by", JWorkspace.getInstance().getJUser().getEmail());
        this.setString(map,"task_updated_date", JDataTypeHelper.getCurrentDate());

        // set updates task_sync_status to 3 <> 1 = new task
        if (!this.getSyncStatus().equals("1")) this.setString(map, "task_sync_status", "3");
    }

    /**
     * Collects keys first and deletes them in a second pass, so removal does not disturb the loop
     * over get_key(i). This drops the "_task_" counters, job_name, r_full_name and the hasnewjob
     * flag, keeping only columns that start with "task_".
     */
    public void removeUnwantedVariants() {
        List unwantedVairnats = new ArrayList();

        // capture all Variants we don't want
        for (int i = 0; i < map.size(); i++) {
            String key = map.get_key(i);
            // only the task fields are kept
            if (!key.startsWith("task_")) {
                unwantedVairnats.add(key);
            }
        }

        // remove the unwanted Variants
        for (Object unwantedVairnat : unwantedVairnats) {
            map.del((String) unwantedVairnat);
        }
    }

    // tasks can be edited by admins, the responsible person and the creator of the task
    public boolean isEditable() {
        // All email comparisons ignore case, and no Job2Map-mode check is applied, unlike JImage
        // and JPoint.
        JUser jUser = JWorkspace.getInstance().getJUser();
        if (jUser.getCurrentProject().isAdmin()) return true;
        if (jUser.getEmail().equalsIgnoreCase(this.getCreatedBy())) return true;
        return jUser.getEmail().equalsIgnoreCase(this.getResponsibility());
    }

    /**
     * Sets the new job uuid and a "hasnewjob" flag of "t". Because that key does not start with
     * "task_", calling removeUnwantedVariants afterwards deletes the flag while keeping the new
     * task_job_uuid.
     */
    public void setChangedJobUuid(String jobUuid){
        this.setString(map, "task_job_uuid", jobUuid);
        this.setString(map, "hasnewjob", "t");
    }

    /**
     * A task counts as having geometry when task_point holds any non-empty text; the WKT itself is
     * not parsed.
     */
    public boolean hasGeometry(){
        return !this.getWktPoint().isEmpty();
    }
}
