/*
 * View model that loads one page of images for a job and task and exposes it through a getter plus
 * the imagesLoaded flag. loadImageList takes the page explicitly, runs on the application thread
 * handler, fills imageList and subTitle and then posts true, so both getters return null before
 * the first load. It neither checks the job/task pair nor trims the list or detects a next page.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.images;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;

import java.util.List;

public class ImageListModelBackup extends JViewModel {
    public MutableLiveData<Boolean> imagesLoaded = new MutableLiveData<>(false);
    private List<JImage> imageList;
    private final String jobUuid;
    private final String taskUuid;
    private CharSequence subTitle;

    public ImageListModelBackup(String jobUuid, String taskUuid) {
        this.jobUuid = jobUuid;
        this.taskUuid = taskUuid;
    }

    public List<JImage> getImageList() {
        return imageList;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public void loadImageList(int page, String lastFilter, MapBounds mapBounds) {
        JApplication.instance.getThreadHandler().post(new Runnable()
        {
            @Override
            public void run() {
                // Both fields are assigned before imagesLoaded is posted, so observers see them
                // filled; each call replaces the previous list.
                imageList = J2MDbHelper.getInstance().getImageList(page,lastFilter, mapBounds,jobUuid,taskUuid);
                subTitle = J2MDbHelper.getInstance().getJobTaskSubtitle(jobUuid, taskUuid);
                imagesLoaded.postValue(true);
            }
        });
    }

    public static class ImageListModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final String jobUuid;
        private final String taskUuid;

        public ImageListModelFactory(String jobUuid, String taskUuid) {
            super();
            this.jobUuid = jobUuid;
            this.taskUuid = taskUuid;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // Throws IllegalArgumentException for any model class that ImageListModelBackup cannot
            // be assigned to; otherwise it builds the model from the stored job and task.
            if (!modelClass.isAssignableFrom(ImageListModelBackup.class))
                throw new IllegalArgumentException("wrong model class");
            return (T) new ImageListModelBackup(jobUuid,taskUuid);
        }
    }
}
