/*
 * View model that gathers the choices for the image filter screen: enabled categories, distinct
 * categories, levels and creators read from the database, plus a fixed period list. loadData fills
 * all five lists on the application thread handler and then posts dataLoaded, so every getter
 * returns null until that flag turns true.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.images;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class ImageFilterModel extends ViewModel {
    private List<JCheckedSpinnerItem<String>> categoryList;
    private List<JCheckedSpinnerItem<String>> enabledCategoryList;
    private List<JCheckedSpinnerItem<String>> creatorList;
    private List<JSpinnerItem<Integer>> periodList;
    private List<JCheckedSpinnerItem<String>> levelList;

    public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false);

    public List<JCheckedSpinnerItem<String>> getEnabledCategoryList() {
        return enabledCategoryList;
    }

    public List<JCheckedSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public List<JCheckedSpinnerItem<String>> getCreatorList() {
        return creatorList;
    }

    public List<JCheckedSpinnerItem<String>> getLevelList() { return levelList; }

    public List<JSpinnerItem<Integer>> getPeriodList() {
        return periodList;
    }

    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                J2MDbHelper dbHelper = J2MDbHelper.getInstance();
                // Four separate J2MDbHelper queries, one per list, run in sequence on the handler
                // thread.
                enabledCategoryList = dbHelper.getEnabledImageCategories();
                categoryList = dbHelper.getDistinctImageCategories();
                levelList = dbHelper.getDistinctImageLevels();
                creatorList = dbHelper.getDistinctImageCreators();
                // Five period entries, each a localized label paired with the integer 1, 7, 14, 30
                // or 300 in that order; the list is rebuilt on every call.
                periodList = new ArrayList<>();
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_today),1));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_week),7));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_two_week),14));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_month),30));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_this_year),300));
                // Posted last, so observers see every list filled.
                dataLoaded.postValue(true);
            }
        });
    }

}
