/*
 * Paged list of points for one job and task. A factory supplies the two uuids to the constructor.
 * loadPointList checks that the job and task are valid, fetches the subtitle, and loads the
 * current page on the thread handler, adjusting the page and hasMore. pageUp, pageDown and
 * resetPage only move the page counter, and the next loadPointList call applies the change.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.points;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

public class PointListModel extends JViewModel {

    private final String jobUuid;
    private final String taskUuid;



    public MutableLiveData<List<JPoint>> pointList = new MutableLiveData<>();
    public MutableLiveData<JResult> onJobTaskError = new MutableLiveData<>();
    private final List<JPoint> currentList = new ArrayList<>();

    private CharSequence subTitle;
    private int page=1;
    private boolean hasMore = false;

    /**
     * The factory is needed because the model's constructor takes arguments. Pass it to
     * ViewModelProvider to get a PointListModel.
     */
    public static class PointListModelFactory extends ViewModelProvider.NewInstanceFactory {

        private final String jobUuid;
        private final String taskUuid;

        public PointListModelFactory( String jobUuid, String taskUuid) {
            super();
            this.jobUuid = jobUuid;
            this.taskUuid = taskUuid;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass.isAssignableFrom(PointListModel.class)) {
                return (T) new PointListModel( jobUuid, taskUuid);
            } else {
                // Any class that PointListModel cannot be assigned to is rejected.
                throw new IllegalArgumentException("wrong model class");
            }
        }
    }

    public PointListModel(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    /**
     * lastFilter and mapBounds are passed unchanged to the point query.
     */
    public void loadPointList(String lastFilter, MapBounds mapBounds ){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                J2MDbHelper dbHelper = J2MDbHelper.getInstance();
                // check jobUuid and taskUuid
                if (! dbHelper.isJobTaskValid(jobUuid,taskUuid)) {
                    // An invalid job or task yields error -1 and posts no list.
                    onJobTaskError.postValue(JResult.getError(-1));
                    return;
                }

                subTitle=J2MDbHelper.getInstance().getJobTaskSubtitle(jobUuid,taskUuid);


                List<JPoint> list = dbHelper.getPointList(page,lastFilter,mapBounds,jobUuid,taskUuid);

                // If the current page comes back empty, for example after a filter shrinks the
                // results, the page steps back until rows appear or page 1 is reached. For
                // example, if page 3 is empty and page 2 has rows, page becomes 2.
                while (list.size()==0 && page>1) {
                    list = dbHelper.getPointList(--page,lastFilter,mapBounds,jobUuid,taskUuid);
                }

                // A page holding exactly one more row than the configured list size means another
                // page exists. For example, with a size of 20, 21 rows set hasMore and the 21st
                // row is dropped.
                hasMore = (list.size() == JMapSettings.getInstance().getComponentListSize()+1);
                if (hasMore){
                    list.remove(list.size()-1); // remove last entry
                }


                // A copy is posted, so observers do not share the list that was trimmed here.
                pointList.postValue(new ArrayList<>(list));
            }
        });

    }

    public boolean hasMore() {
        return hasMore;
    }


    public int getPage(){
        return page;
    }

    /**
     * The page counter changes take effect on the next loadPointList call.
     */
    public void pageUp(){
        page++;
    }

    public void pageDown(){
        page--;
    }

    public void resetPage() {
        page = 1;
    }

    public List<JPoint> getCurrentList(){
        return currentList;
    }
}
