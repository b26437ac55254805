/*
 * Loads activity statistics for jobs, tasks, images, videos and points from the network on a
 * worker thread and exposes them for display. loadData can first fetch the user list for a
 * spinner, then fetches the statistics for one user. It splits each category's rows into per-year
 * rows, kept as lists sorted newest year first, and summary rows, kept in a JSONObject keyed by
 * their label. Success or the first network error is reported through loadingFinished, so the
 * getTotal, canOpen and year-list accessors should only be used after it fires. The getTotal
 * methods turn the summary objects into coloured multi-line text, and the canOpen methods gate the
 * per-year views on a non-zero total.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import android.text.style.ForegroundColorSpan;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdminStatesModel extends JViewModel {

    /**
     * Receives a success result once every category has been parsed, or the error result of
     * whichever network call failed first; posted from the worker thread, so observers get it on
     * the main thread.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>();

    /**
     * The first entry is always the "all users" choice; the rest follow the order returned by the
     * server. It stays null until loadData runs with loadUsers set, and later calls with loadUsers
     * false keep the previous list.
     */
    public List<JSpinnerItem<JSONObject>> userList;

    /**
     * Summary counts per category, keyed by the non-numeric labels from the server (for example
     * "total", "today" or "week"). They are replaced on each successful parse, so getTotal* and
     * canOpen* need loadData to have succeeded at least once.
     */
    public JSONObject jobStates;
    public JSONObject taskStates;
    public JSONObject imageStates;
    public JSONObject videoStates;
    public JSONObject pointStates;

    /**
     * Pairs of (year, count) strings taken from rows whose "year" is numeric, sorted newest first.
     */
    public List<Pair<String, String>> jobYearStates;
    public List<Pair<String, String>> taskYearStates;
    public List<Pair<String, String>> imageYearStates;
    public List<Pair<String, String>> videoYearStates;
    public List<Pair<String, String>> pointYearStates;

    /**
     * The user whose statistics were last requested, set even when that request fails.
     */
    public String user = null;

    /**
     * Runs the whole load on a thread handed to startThread. The user list is fetched before the
     * statistics, and an error in either one posts that error and stops. In that case the state
     * fields keep their values from the previous load.
     */
    public void loadData(final String user, final boolean loadUsers) {
        startThread(new Thread(new Runnable() {
            @Override
            public void run() {
                //Sort data by year, newest first
                Comparator<Pair<String, String>> sortByYear = new Comparator<Pair<String, String>>() {
                    @Override
                    public int compare(Pair<String, String> o1, Pair<String, String> o2) {
                        // Descending order by numeric year: compare("2023", "2024") gives 2024 -
                        // 2023 = 1, so "2024" is placed first.
                        return Integer.parseInt(o2.first) - Integer.parseInt(o1.first);
                    }
                };

                //Load user list
                JUser jUser = JWorkspace.getInstance().getJUser();
                if (loadUsers) {
                    userList = new ArrayList<>();
                    // Placeholder entry for "all users", marked by "all" = "ok" and a "lastname"
                    // of the string "null". Readers of the spinner selection can use these to tell
                    // it apart from real user objects.
                    JSONObject userJsonAll = new JSONObject();
                    JSONHelper.setString(userJsonAll, "lastname", "null");
                    JSONHelper.setString(userJsonAll, "all", "ok");
                    userList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_all_users), userJsonAll));
                    // The request uses the signed-in user's email, password and current project.
                    JResult resUsers = JNetworkHelper.getSuperStateUsers(jUser.getEmail(), jUser.getPassword(), jUser.getCurrentProjectName());
                    if (resUsers.isError()) {
                        loadingFinished.postValue(resUsers);
                        return;
                    }
                    // Each returned user object is wrapped as a spinner item labelled with its
                    // "username" field.
                    JSONArray array = JSONHelper.getJSONArrayFromString(resUsers.getResultString());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject juser = JSONHelper.getObjectFromArray(array, i);
                        userList.add(new JSpinnerItem<>(JSONHelper.getString(juser, "username"), juser));
                    }
                }
                //Load user states
                JResult resState = JNetworkHelper.getSuperStates(jUser.getEmail(), jUser.getPassword(), jUser.getCurrentProjectName(), user);
                AdminStatesModel.this.user = user;
                if (resState.isError()) {
                    loadingFinished.postValue(resState);
                    return;
                }
                // The response is expected to hold the arrays "jobs", "tasks", "images", "videos"
                // and "points", each with rows of "year" and "count". The five blocks below parse
                // them the same way.
                JSONObject stateJson = JSONHelper.getJSONObjectFromString(resState.getResultString());
                //Jobs
                JSONArray jobsStateArray = JSONHelper.getJSONArray(stateJson, "jobs");
                jobYearStates = new ArrayList<>();
                jobStates = new JSONObject();
                for (int i = 0; i < jobsStateArray.length(); i++) {
                    JSONObject job = JSONHelper.getObjectFromArray(jobsStateArray, i);
                    String year = JSONHelper.getString(job, "year");
                    String count = JSONHelper.getString(job, "count");
                    // Rows whose "year" is numeric, such as "2024", go to the per-year list. Any
                    // other value, such as "total", becomes a key in the summary object with its
                    // count as the value.
                    if (StringUtils.isNumeric(year)) jobYearStates.add(new Pair<>(year, count)); else JSONHelper.setString(jobStates, year, count);
                }
                // Sorting only numeric-year rows keeps Integer.parseInt in the comparator away
                // from labels like "today".
                jobYearStates.sort(sortByYear);
                //Tasks
                JSONArray taskStateArray = JSONHelper.getJSONArray(stateJson, "tasks");
                taskYearStates = new ArrayList<>();
                taskStates = new JSONObject();
                for (int i = 0; i < taskStateArray.length(); i++) {
                    JSONObject job = JSONHelper.getObjectFromArray(taskStateArray, i);
                    String year = JSONHelper.getString(job, "year");
                    String count = JSONHelper.getString(job, "count");
                    if (StringUtils.isNumeric(year)) taskYearStates.add(new Pair<>(year, count)); else JSONHelper.setString(taskStates, year, count);
                }
                taskYearStates.sort(sortByYear);
                //Images
                JSONArray imageStateArray = JSONHelper.getJSONArray(stateJson, "images");
                imageYearStates = new ArrayList<>();
                imageStates = new JSONObject();
                for (int i = 0; i < imageStateArray.length(); i++) {
                    JSONObject job = JSONHelper.getObjectFromArray(imageStateArray, i);
                    String year = JSONHelper.getString(job, "year");
                    String count = JSONHelper.getString(job, "count");
                    if (StringUtils.isNumeric(year)) imageYearStates.add(new Pair<>(year, count)); else JSONHelper.setString(imageStates, year, count);
                }
                imageYearStates.sort(sortByYear);
                //Videos
                JSONArray videoStateArray = JSONHelper.getJSONArray(stateJson, "videos");
                videoYearStates = new ArrayList<>();
                videoStates = new JSONObject();
                for (int i = 0; i < videoStateArray.length(); i++) {
                    JSONObject job = JSONHelper.getObjectFromArray(videoStateArray, i);
                    String year = JSONHelper.getString(job, "year");
                    String count = JSONHelper.getString(job, "count");
                    if (StringUtils.isNumeric(year)) videoYearStates.add(new Pair<>(year, count)); else JSONHelper.setString(videoStates, year, count);
                }
                videoYearStates.sort(sortByYear);
                //Points
                JSONArray pointStateArray = JSONHelper.getJSONArray(stateJson, "points");
                pointYearStates = new ArrayList<>();
                pointStates = new JSONObject();
                for (int i = 0; i < pointStateArray.length(); i++) {
                    JSONObject job = JSONHelper.getObjectFromArray(pointStateArray, i);
                    String year = JSONHelper.getString(job, "year");
                    String count = JSONHelper.getString(job, "count");
                    if (StringUtils.isNumeric(year)) pointYearStates.add(new Pair<>(year, count)); else JSONHelper.setString(pointStates, year, count);
                }
                pointYearStates.sort(sortByYear);
                // Posted only after all five categories have been rebuilt, so observers see a
                // complete set.
                loadingFinished.postValue(JResult.getSuccessObject(null));
            }
        }));
    }

    /**
     * Builds five lines: Total, Today, Yesterday, Last 7 days and Last 30 days. Each label is
     * coloured with the primary colour, followed by the matching value from the summary object
     * under the keys "total", "today", "yesterday", "week" and "month".
     */
    public CharSequence getTotalJobs() {
        ResourceHelper oHelper = ResourceHelper.getInstance();
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.appendWithSpace("Total:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(jobStates, "total"));
        jSpanBuilder.appendWithSpace("Today:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(jobStates, "today"));
        jSpanBuilder.appendWithSpace("Yesterday:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(jobStates, "yesterday"));
        jSpanBuilder.appendWithSpace("Last 7 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(jobStates, "week"));
        jSpanBuilder.appendWithSpace("Last 30 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        // The last value is appended without a line break, so the text has no trailing newline.
        jSpanBuilder.append(JSONHelper.getString(jobStates, "month"));
        return jSpanBuilder.build();
    }

    /**
     * Same layout as getTotalJobs, read from the task summary.
     */
    public CharSequence getTotalTasks() {
        ResourceHelper oHelper = ResourceHelper.getInstance();
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.appendWithSpace("Total:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(taskStates, "total"));
        jSpanBuilder.appendWithSpace("Today:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(taskStates, "today"));
        jSpanBuilder.appendWithSpace("Yesterday:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(taskStates, "yesterday"));
        jSpanBuilder.appendWithSpace("Last 7 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(taskStates, "week"));
        jSpanBuilder.appendWithSpace("Last 30 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.append(JSONHelper.getString(taskStates, "month"));
        return jSpanBuilder.build();
    }

    /**
     * Same layout as getTotalJobs, read from the image summary.
     */
    public CharSequence getTotalImages() {
        ResourceHelper oHelper = ResourceHelper.getInstance();
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.appendWithSpace("Total:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(imageStates, "total"));
        jSpanBuilder.appendWithSpace("Today:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(imageStates, "today"));
        jSpanBuilder.appendWithSpace("Yesterday:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(imageStates, "yesterday"));
        jSpanBuilder.appendWithSpace("Last 7 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(imageStates, "week"));
        jSpanBuilder.appendWithSpace("Last 30 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.append(JSONHelper.getString(imageStates, "month"));
        return jSpanBuilder.build();
    }

    /**
     * Same layout as getTotalJobs, read from the video summary.
     */
    public CharSequence getTotalVideos() {
        ResourceHelper oHelper = ResourceHelper.getInstance();
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.appendWithSpace("Total:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(videoStates, "total"));
        jSpanBuilder.appendWithSpace("Today:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(videoStates, "today"));
        jSpanBuilder.appendWithSpace("Yesterday:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(videoStates, "yesterday"));
        jSpanBuilder.appendWithSpace("Last 7 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(videoStates, "week"));
        jSpanBuilder.appendWithSpace("Last 30 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.append(JSONHelper.getString(videoStates, "month"));
        return jSpanBuilder.build();
    }

    /**
     * Same layout as getTotalJobs, read from the point summary.
     */
    public CharSequence getTotalPoints() {
        ResourceHelper oHelper = ResourceHelper.getInstance();
        JSpanBuilder jSpanBuilder = new JSpanBuilder();
        jSpanBuilder.appendWithSpace("Total:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(pointStates, "total"));
        jSpanBuilder.appendWithSpace("Today:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(pointStates, "today"));
        jSpanBuilder.appendWithSpace("Yesterday:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(pointStates, "yesterday"));
        jSpanBuilder.appendWithSpace("Last 7 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.appendWithLineBreak(JSONHelper.getString(pointStates, "week"));
        jSpanBuilder.appendWithSpace("Last 30 days:", new ForegroundColorSpan(oHelper.colorPrimary));
        jSpanBuilder.append(JSONHelper.getString(pointStates, "month"));
        return jSpanBuilder.build();
    }

    /**
     * Compares against the exact string "0": a total of "0" gives false, and any other text gives
     * true, including "00" or a value like "5".
     */
    public boolean canOpenJobYears() {
        return !JSONHelper.getString(jobStates, "total").equals("0");
    }

    /**
     * Same string test as canOpenJobYears, on the task total.
     */
    public boolean canOpenTaskYears() {
        return !JSONHelper.getString(taskStates, "total").equals("0");
    }

    /**
     * Same string test as canOpenJobYears, on the image total.
     */
    public boolean canOpenImageYears() {
        return !JSONHelper.getString(imageStates, "total").equals("0");
    }

    /**
     * Same string test as canOpenJobYears, on the video total.
     */
    public boolean canOpenVideoYears() {
        return !JSONHelper.getString(videoStates, "total").equals("0");
    }

    /**
     * Same string test as canOpenJobYears, on the point total.
     */
    public boolean canOpenPointYears() {
        return !JSONHelper.getString(pointStates, "total").equals("0");
    }


    /**
     * Returns the live list, not a copy; it is null until users have been loaded.
     */
    public List<JSpinnerItem<JSONObject>> getUserList() {
        return userList;
    }

    /**
     * Holds the user passed to the last loadData call, which may differ from the one whose
     * statistics are shown if that call failed.
     */
    public String getLoadedUser() {
        return user;
    }

    public List<Pair<String, String>> getJobYearStates() {
        return jobYearStates;
    }

    /**
     * Replaces the list outright; the next loadData overwrites it again without keeping the set
     * value.
     */
    public void setJobYearStates(List<Pair<String, String>> jobYearStates) {
        this.jobYearStates = jobYearStates;
    }

    public List<Pair<String, String>> getTaskYearStates() {
        return taskYearStates;
    }

    public void setTaskYearStates(List<Pair<String, String>> taskYearStates) {
        this.taskYearStates = taskYearStates;
    }

    public List<Pair<String, String>> getImageYearStates() {
        return imageYearStates;
    }

    public void setImageYearStates(List<Pair<String, String>> imageYearStates) {
        this.imageYearStates = imageYearStates;
    }

    public List<Pair<String, String>> getVideoYearStates() {
        return videoYearStates;
    }

    public void setVideoYearStates(List<Pair<String, String>> videoYearStates) {
        this.videoYearStates = videoYearStates;
    }

    public List<Pair<String, String>> getPointYearStates() {
        return pointYearStates;
    }

    public void setPointYearStates(List<Pair<String, String>> pointYearStates) {
        this.pointYearStates = pointYearStates;
    }
}
