/*
 * Settings bound to a job and task that produce a SQL filter clause.
 */
package eu.cyravel.gis.j2m2024.job2map.data.settings;

public interface JComponentSettings {
    void setJobTask(String jobUuid, String taskUuid);
    String getFilterString();
}
