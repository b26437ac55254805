/*
 * Decides whether a newer release exists by parsing a JSON version record and comparing its
 * "version" field against the fixed version "2.0.5". The constructor sets the update flag, and
 * validate then clears it unless the change log and file size have both been set, so setChangeLogs
 * and setFileSize should come before validate. File name and comment are read straight from the
 * same JSON record.
 */
package eu.cyravel.gis.j2m2024.job2map.core;

import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class JUpdate {

    private String fileSize;
    private boolean hasUpdate = false;



    private boolean updateAvailable;



    private JSONArray changeLogs;
    private JSONObject latestVersion;


    public JUpdate(String resultVersionJSON) {
        latestVersion = JSONHelper.getJSONObjectFromString(resultVersionJSON);
        // compareVersions returns 1 only when the record's version is newer, for example "2.1.0"
        // against "2.0.5".
        hasUpdate = compareVersions("2.0.5", getLatestVersion()) == 1;
    }

    /**
     * An update with no change log or no file size is treated as no update; a missing update is
     * never switched back on here.
     */
    public void validate() {
        if(hasUpdate) {
            if(changeLogs == null) {
                hasUpdate = false;
            } else if(fileSize == null) {
                hasUpdate = false;
            }
        }
    }

    public void setChangeLogs(String value) {
        changeLogs = JSONHelper.getJSONArrayFromString(value);
    }

    public String getLatestVersion() {
        return JSONHelper.getString(latestVersion, "version");
    }

    public String getFileName() {
        return JSONHelper.getString(latestVersion, "filename");
    }

    public String getComment() {
        return JSONHelper.getString(latestVersion, "comment");
    }

    public boolean isUpdateAvailable() {
        return hasUpdate;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String value) {
        fileSize = value;
    }

    public JSONArray getChangeLogs() {
        return changeLogs;
    }

    // Returns 1 if latest is newer than stable, -1 if older, 0 if equal
    private int compareVersions(String stable, String latest) {
        // split takes a regex, so the dot is escaped; a part that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        String[] a = stable.split("\\.");
        String[] b = latest.split("\\.");
        int minLen = Math.min(a.length, b.length);
        for(int i = 0; i < minLen; i++) {
            int numA = Integer.valueOf(a[i]);
            int numB = Integer.valueOf(b[i]);
            if(numA < numB) return 1;
            else if(numA > numB) return -1;
        }
        if(a.length != b.length) return a.length <= b.length ? 1 : -1;
        return 0;
    }
}
