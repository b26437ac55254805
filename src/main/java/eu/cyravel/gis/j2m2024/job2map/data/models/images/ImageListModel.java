/*
 * View model for a paged list of images tied to a job and task, optionally narrowed to one vector
 * element. loadImageList checks the job/task pair, loads the current page from J2MDbHelper on the
 * application thread handler and posts a copy to imageList, or posts onJobTaskError when the pair
 * is not valid. pageUp, pageDown and resetPage move the page counter, and hasMore tells the view
 * whether a next page exists. The nested factory creates the model with the job, task and optional
 * element.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.images;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.ArrayList;
import java.util.List;

public class ImageListModel extends JViewModel {
    public MutableLiveData<List<JImage>> imageList = new MutableLiveData<>();
    public MutableLiveData<JResult> onJobTaskError = new MutableLiveData<>();
    private final List<JImage> currentList = new ArrayList<>();
    private CharSequence subTitle;
    /**
     * One-based page number; loadImageList may lower it when the requested page comes back empty.
     */
    private int page = 1;
    /**
     * Meaningful only after a load has posted; false before the first load.
     */
    private boolean hasMore = false;
    private final String jobUuid;
    private final String taskUuid;
    private JVectorElement jVectorElement;
    private String objectString;

    public ImageListModel(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }

    public ImageListModel(String jobUuid, String taskUuid, JVectorElement jVectorElement) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
        this.jVectorElement = jVectorElement;
    }

    public ImageListModel(String jobUuid, String taskUuid, String objectString) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
        this.objectString = objectString;
    }

    public List<JImage> getCurrentList() {
        return currentList;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public void loadImageList(String lastFilter, MapBounds mapBounds) {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run() {
                // An invalid job/task pair posts error code -1 and skips loading, leaving
                // imageList and subTitle unchanged.
                if (!J2MDbHelper.getInstance().isJobTaskValid(jobUuid,taskUuid)) {
                    onJobTaskError.postValue(JResult.getError(-1));
                    return;
                }

                subTitle = J2MDbHelper.getInstance().getJobTaskSubtitle(jobUuid, taskUuid);
                List<JImage> list = J2MDbHelper.getInstance().getImageList(page,lastFilter, mapBounds,jobUuid,taskUuid, jVectorElement);
                // Steps back one page at a time while the page is empty: if page 3 is empty and
                // page 2 has rows, page ends at 2 and those rows are shown. Page 1 is kept even
                // when empty.
                while (list.size() == 0 && page > 1) {
                    page--;
                    list = J2MDbHelper.getInstance().getImageList(page,lastFilter, mapBounds,jobUuid,taskUuid, jVectorElement);
                }
                // The query is expected to return one row more than the configured list size when
                // another page exists: with a size of 20, 21 rows set hasMore true, and the extra
                // row is dropped before posting.
                hasMore = list.size() == ((JMapSettings.getInstance().getComponentListSize()) + 1);

                if (hasMore)
                    list.remove(list.size()-1);

                // A fresh copy is posted, so observers do not get the list that was trimmed above.
                imageList.postValue(new ArrayList<>(list));
            }
        });
    }

    public void loadElementImageList(String lastFilter, MapBounds mapBounds) {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run() {
                if (!J2MDbHelper.getInstance().isJobTaskValid(jobUuid,taskUuid)) {
                    onJobTaskError.postValue(JResult.getError(-1));
                }
            }
        });
    }

    public JVectorElement getJVectorElement() {
        return jVectorElement;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public int getPage() {
        return page;
    }

    public void pageUp() {
        page++;
    }

    public void pageDown() {
        page--;
    }

    public void resetPage() {
        page = 1;
    }

    public Pair<String,String> getJobTask() {
        return new Pair<>(jobUuid,taskUuid);
    }

    public static class ImageListModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final String jobUuid;
        private final String taskUuid;
        private JVectorElement jVectorElement;

        public ImageListModelFactory(String jobUuid, String taskUuid) {
            super();
            this.jobUuid = jobUuid;
            this.taskUuid = taskUuid;
        }

        public ImageListModelFactory(String jobUuid, String taskUuid, JVectorElement jVectorElement) {
            super();
            this.jobUuid = jobUuid;
            this.taskUuid = taskUuid;
            this.jVectorElement = jVectorElement;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (!modelClass.isAssignableFrom(ImageListModel.class))
                throw new IllegalArgumentException("wrong model class");
            if (jVectorElement == null)
                return (T) new ImageListModel(jobUuid,taskUuid);
            return (T) new ImageListModel(jobUuid,taskUuid,jVectorElement);
        }
    }
}
