/*
 * Loads one page of videos for a job and task on the application's thread handler and publishes it
 * through LiveData. A caller sets the page with pageUp, pageDown or resetPage and then calls
 * loadVideoList. The run checks the job and task pair, sets the subtitle, fetches the page, steps
 * back over empty pages, and trims the look-ahead row that marks further pages. page, hasMore and
 * subTitle are plain fields written on the handler thread, so their getters are current only after
 * videoList or onJobTaskError has fired. VideoListModelFactory passes in both uuids, which are
 * fixed for the model's life.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.videos;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

public class VideoListModel extends JViewModel {

    /**
     * Each load posts a fresh copy of the fetched list, so observers never hold the list that was
     * trimmed here.
     */
    public MutableLiveData<List<JVideo>> videoList = new MutableLiveData<>();
    public MutableLiveData<JResult> onJobTaskError = new MutableLiveData<>();

    private final List<JVideo> currentList = new ArrayList<>() ;
    private final String jobUuid  ;
    private final String taskUuid  ;
    private int page = 1;
    private boolean hasMore = false ;

    private CharSequence subTitle  ;

    public VideoListModel(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid ;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    /**
     * Queued, not run at once. The page field is read when the task runs, so a pageUp or resetPage
     * made before then still applies.
     */
    public void loadVideoList(final String lastUsedFilter, final MapBounds mapBounds) {

        JApplication.instance.getThreadHandler().post( new Runnable() {
            @Override
            public void run() {
                // On an invalid job and task pair only the error is posted: no list is sent, and
                // subTitle and hasMore keep their old values.
                if (!J2MDbHelper.getInstance().isJobTaskValid(jobUuid, taskUuid)) {
                    onJobTaskError.postValue(JResult.getError(-1)) ;
                    return ;
                }
                subTitle = J2MDbHelper.getInstance().getJobTaskSubtitle(jobUuid, taskUuid ) ;
                List<JVideo> tempVideoList = J2MDbHelper.getInstance().getVideoList(page, lastUsedFilter, mapBounds, jobUuid, taskUuid);
                // If page 4 comes back empty, pages 3, 2 and 1 are tried in turn, stopping at page
                // 1 even when it is empty. The page field is lowered as well, so getPage matches
                // the page shown.
                while ( tempVideoList.size() == 0 && page > 1) {
                    tempVideoList = J2MDbHelper.getInstance().getVideoList(--page, lastUsedFilter, mapBounds, jobUuid, taskUuid);
                }
                // With a component list size of 20, a page of 21 rows sets hasMore and the 21st
                // row is removed before posting. A page of 20 rows or fewer is treated as the last
                // one.
                hasMore = tempVideoList.size() == JMapSettings.getInstance().getComponentListSize() + 1;
                if (hasMore) tempVideoList.remove(tempVideoList.size() - 1);
                videoList.postValue(new ArrayList<>(tempVideoList));
            }
        });
    }

    public boolean hasMore () {return hasMore;}
    public int getPage () {return page;}
    public void pageUp () {++page;}
    public void pageDown () {--page;}
    public void resetPage () {page = 1;}

    public List<JVideo> getCurrentList() {
        return currentList;
    }

    public static class VideoListModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final String jobUuid  ;
        private final String taskUuid ;
        public VideoListModelFactory(String jobUuid, String taskUuid) {
            this.jobUuid = jobUuid  ;
            this.taskUuid = taskUuid ;
        }

        @NonNull
        @Override
        @SuppressWarnings({"unchecked"})
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Accepts VideoListModel or any supertype of it. Any other class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(VideoListModel.class)) {
                return (T) new VideoListModel(jobUuid, taskUuid);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }
}
