/*
 * Loads one page of a job's tasks on the application's thread handler and publishes it through
 * LiveData. A caller sets the page with pageUp, pageDown or resetPage and then calls loadTaskList.
 * The run checks the job, sets the subtitle, fetches the page, steps back over empty pages, and
 * trims the look-ahead row that marks further pages. page, hasMore and subTitle are plain fields
 * written on the handler thread, so their getters are current only after taskList or
 * onJobTaskError has fired. TaskListModelFactory passes in the job uuid, which is fixed for the
 * model's life.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.tasks;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

public class TaskListModel extends JViewModel {

    /**
     * Each load posts a fresh copy of the fetched list, so observers never hold the list that was
     * trimmed here.
     */
    public MutableLiveData<List<JTask>> taskList = new MutableLiveData<>();
    public MutableLiveData<JResult> onJobTaskError = new MutableLiveData<>();

    private final List<JTask> currentList = new ArrayList<>() ;
    private final String jobUuid  ;
    private int page = 1;
    private boolean hasMore = false ;

    private CharSequence subTitle  ;

    public TaskListModel(String jobUuid) {
        this.jobUuid = jobUuid;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    /**
     * Queued, not run at once. Each call reads the page field at run time, so a pageUp made before
     * the task runs still applies.
     */
    public void loadTaskList(final String lastUsedFilter, final MapBounds mapBounds) {

        JApplication.instance.getThreadHandler().post( new Runnable() {
            @Override
            public void run() {
                // The job is validated with a null task. On failure only the error is posted: no
                // list is sent, and subTitle and hasMore keep their old values.
                if (!J2MDbHelper.getInstance().isJobTaskValid(jobUuid, null)) {
                    onJobTaskError.postValue(JResult.getError(-1)) ;
                    return ;
                }
                subTitle = J2MDbHelper.getInstance().getJobTaskSubtitle( jobUuid, null ) ;
                List<JTask> tempTaskList = J2MDbHelper.getInstance().getTaskList(page, lastUsedFilter, mapBounds, jobUuid, null);
                // If page 3 comes back empty, pages 2 and then 1 are tried. The loop stops at page
                // 1 even when that page is empty too. The page field itself is lowered, so getPage
                // reports the page actually shown.
                while ( tempTaskList.size() == 0 && page > 1) {
                    tempTaskList = J2MDbHelper.getInstance().getTaskList(--page, lastUsedFilter, mapBounds, jobUuid, null);
                }
                // With a component list size of 20, a page of 21 rows sets hasMore and the 21st
                // row is dropped, leaving 20 to post. A page of 20 rows or fewer is treated as the
                // last one.
                hasMore = tempTaskList.size() == JMapSettings.getInstance().getComponentListSize() + 1;
                if (hasMore) tempTaskList.remove(tempTaskList.size() - 1);
                taskList.postValue(new ArrayList<>(tempTaskList));
            }
        });
    }

    public List<JTask> getCurrentList() {
        return currentList;
    }

    public boolean hasMore   () {return hasMore            ;}
    public int     getPage   () {return page               ;}
    public void    pageUp    () {++page                    ;}
    public void    pageDown  () {--page                    ;}
    public void    resetPage () {page = 1                  ;}

    public static class TaskListModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final String jobUuid  ;
        public TaskListModelFactory(String jobUuid) {
            this.jobUuid = jobUuid ;
        }

        @Override
        @NonNull
        @SuppressWarnings({"unchecked"})
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Accepts TaskListModel or any supertype of it. Any other class throws
            // IllegalArgumentException.
            if (modelClass.isAssignableFrom(TaskListModel.class)) {
                return (T) new TaskListModel(jobUuid);
            } else {
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }
}
