/*
 * Backs the app settings screen. loadData gathers update information from the network, the user's
 * full name and project list, the spinner choices for days and image cache limits, and the current
 * cache usage, then signals loadingFinished. save writes the project enablement choices and any
 * changed cache limits, then signals savingFinished; clearCache empties one cache and reports
 * which one through cacheCleared. All work is posted to the application's thread handler, so the
 * getters return null or defaults until loadingFinished turns true. save also relies on the jUser,
 * projectList and last cache limits that loadData stored.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.settings;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.CurrentUser;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.JUpdate;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JNetworkHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.UserDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JFileHelper;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsModel extends JViewModel {
    /**
     * Observed by the UI; each flag starts false and is posted true once its background task
     * finishes.
     */
    public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
    public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);
    /**
     * Receives "video" or "image" after clearCache has emptied that cache.
     */
    public MutableLiveData<String> cacheCleared = new MutableLiveData<>();

    private JUpdate jUpdate;
    private JUser jUser;
    private List<JCheckedSpinnerItem<String>> projectList;
    private List<JSpinnerItem<Integer>> dayList;
    private List<JSpinnerItem<Long>> imageCacheList;
    /**
     * Cache limits as they were at load time; save compares the new limits against these to decide
     * whether a cache must be cleared.
     */
    private long lastImageCacheSize, lastVideoCacheSize;
    private String imageCacheSize = "0 MB", videoCacheSize = "0 MB";
    private double imageSize, videoSize;
    private String fullName;

    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                // A failed version request leaves jUpdate null, which hasUpdate reports as no
                // update.
                JResult result = JNetworkHelper.getLatestVersion();
                if (!result.isError()) {
                    jUpdate = new JUpdate(result.getResultString());
                    if (jUpdate.isUpdateAvailable()) {
                        result = JNetworkHelper.getUpdateFileSize();
                        if (!result.isError()) {
                            // The size arrives as a decimal byte count string; Long.parseLong
                            // throws if it is not one.
                            jUpdate.setFileSize(JFileHelper.getFileSizeString(Long.parseLong(result.getResultString())));
                            result = JNetworkHelper.getUpdateChangeLogs("2.0.5");
                            if (!result.isError())
                                jUpdate.setChangeLogs(result.getResultString());
                        }
                    }
                    // Runs whether or not an update was found, as long as a version answer exists.
                    jUpdate.validate();
                }

                // jUser is kept for save, which writes the project choices under this user's
                // email.
                jUser = JWorkspace.getInstance().getJUser();
                fullName = J2MDbHelper.getInstance().getFullName(jUser.getEmail());
                projectList = UserDbHelper.getInstance().getFullProjectList(jUser.getEmail(), jUser.getCurrentProjectName());

                dayList = new ArrayList<>();
                dayList.add(new JSpinnerItem<>(getString(R.string.sp_i_one_day), 1));
                dayList.add(new JSpinnerItem<>(getString(R.string.sp_i_three_days), 3));
                dayList.add(new JSpinnerItem<>(getString(R.string.sp_i_seven_days), 7));
                dayList.add(new JSpinnerItem<>(getString(R.string.sp_i_fourteen_days), 14));
                dayList.add(new JSpinnerItem<>(getString(R.string.sp_i_thirty_days), 30));

                imageCacheList = new ArrayList<>();
                imageCacheList.add(new JSpinnerItem<>("100 MB", JGlide.MB_100));
                imageCacheList.add(new JSpinnerItem<>("250 MB", JGlide.MB_250));
                imageCacheList.add(new JSpinnerItem<>("500 MB", JGlide.MB_500));
                imageCacheList.add(new JSpinnerItem<>("1024 MB", JGlide.MB_1024));
                imageCacheList.add(new JSpinnerItem<>("2048 MB", JGlide.MB_2048));

                // The stored limit comes from the user settings, while imageSize is the number of
                // bytes currently used, formatted below for display.
                lastImageCacheSize = CurrentUser.getInstance().getImageCacheSize();
                imageSize = JGlide.getCacheSize();
                imageCacheSize = JFileHelper.getFileSizeString(imageSize);

                lastVideoCacheSize = CurrentUser.getInstance().getVideoCacheSize();
                videoSize = JFileHelper.getVideoCacheSize();
                videoCacheSize = JFileHelper.getFileSizeString(videoSize);

                // postValue delivers true to observers on the main thread only after every field
                // above is set.
                loadingFinished.postValue(true);
            }
        });
    }

    public void clearCache(boolean video) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                if (video) {
                    clearVideoCache();
                    cacheCleared.postValue("video");
                } else {
                    clearImageCache();
                    cacheCleared.postValue("image");
                }
            }
        });
    }

    /**
     * Only items marked enabled are written, each as selected or not. The workspace is then told
     * that projects changed, and the cached jUser gets its project list reloaded from the database
     * so both agree with what was written. A cache is cleared only when its new limit differs from
     * the one read in loadData. For example, going from MB_250 to MB_500 stores the new limit and
     * empties the image cache, while keeping MB_250 leaves the cache alone.
     */
    public void save(WorkspaceModel wm, final long newImageSize, final long newVideoSize) {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                UserDbHelper udb = UserDbHelper.getInstance();
                for (JCheckedSpinnerItem item : projectList) {
                    if (item.isEnabled())
                        udb.enableProject(jUser.getEmail(), item.getText(), item.isSelected());
                }
                wm.onProjectEnabledChanged();
                jUser.setProjectList(udb.getJUser(jUser.getEmail()).getProjectList());

                if (newImageSize != lastImageCacheSize) {
                    CurrentUser.getInstance().setImageCacheSize(newImageSize);
                    clearImageCache();
                }
                if (newVideoSize != lastVideoCacheSize) {
                    CurrentUser.getInstance().setVideoCacheSize(newVideoSize);
                    clearVideoCache();
                }
                savingFinished.postValue(true);
            }
        });
    }

    public JUpdate getjUpdate() {
        return jUpdate;
    }

    /**
     * Resets the display string without re-reading the cache size, so getImageCacheSize shows "0
     * B" from here on.
     */
    private void clearImageCache() {
        JGlide.clearCache();
        imageCacheSize = "0 B";
    }

    private void clearVideoCache() {
        JFileHelper.clearVideoCache();
        videoCacheSize = "0 B";
    }

    public List<JCheckedSpinnerItem<String>> getProjectList() {
        return projectList;
    }

    public List<JSpinnerItem<Integer>> getDayList() {
        return dayList;
    }

    public List<JSpinnerItem<Long>> getImageCacheList() {
        return imageCacheList;
    }

    public JUser getjUser() {
        return jUser;
    }

    public long getLastImageCacheSize() {
        return lastImageCacheSize;
    }

    public long getLastVideoCacheSize() {
        return lastVideoCacheSize;
    }

    public String getImageCacheSize() {
        return imageCacheSize;
    }

    public double getImageSize() {
        return imageSize;
    }

    public String getVideoCacheSize() {
        return videoCacheSize;
    }

    public double getVideoSize() {
        return videoSize;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * Returns false both when the version check failed and when no newer version exists.
     */
    public boolean hasUpdate() {
        if (jUpdate == null)
            return false;

        return jUpdate.isUpdateAvailable();
    }

    public String getNewVersion() {
        return jUpdate.getLatestVersion();
    }

    public String getFileSize() {
        return jUpdate.getFileSize();
    }

    /**
     * Returns 1 when latest is newer than local, -1 when local is newer, and 0 when they are
     * equal. Dot-separated parts are compared as integers, so a non-numeric part throws
     * NumberFormatException. For example, "2.0.5" vs "2.1" differ at index 1 where 0 < 1, giving
     * 1; "2.3" vs "2.10" gives 1 because 3 < 10 numerically.
     */
    public static int compareVersions(String local, String latest) {
        String[] localParts = local.split("\\.");
        String[] latestParts = latest.split("\\.");

        int result = 0;

        int minLength = Math.min(localParts.length, latestParts.length);
        for (int i = 0; i < minLength; i++) {
            int localPart = Integer.valueOf(localParts[i]);
            int latestPart = Integer.valueOf(latestParts[i]);

            if (localPart < latestPart) {
                result = 1;
                break;
            } else if (localPart > latestPart) {
                result = -1;
                break;
            }
        }

        // When the shared prefix is equal, the longer string counts as newer. So "2.0" vs "2.0.1"
        // gives 1, "2.0.0" vs "2.0" gives -1, and "2.0" vs "2.0.0" also gives 1.
        if (result == 0 && localParts.length != latestParts.length) {
            return localParts.length <= latestParts.length ? 1 : -1;
        }

        return result;
    }
}
