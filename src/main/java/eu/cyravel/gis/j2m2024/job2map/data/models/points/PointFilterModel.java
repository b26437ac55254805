/*
 * Loads the option lists for the point filter on the application's thread handler. Enabled
 * categories, distinct categories and distinct creators come from the database, and the period
 * choices are fixed. dataLoaded is then posted, and each getter returns null until that load has
 * completed.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.points;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class PointFilterModel extends ViewModel {




    /**
     * The two category lists both come from the database, one holding the enabled categories and
     * the other the distinct categories.
     */
    private List<JCheckedSpinnerItem<String>> enabledCategoryList;
    private List<JCheckedSpinnerItem<String>> categoryList;
    private List<JCheckedSpinnerItem<String>> creatorList;
    private List<JSpinnerItem<Integer>> periodList;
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

    public List<JSpinnerItem<Integer>> getPeriodList() {
        return periodList;
    }

    public void loadData(){
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {

                J2MDbHelper dbHelper=J2MDbHelper.getInstance();

                enabledCategoryList = dbHelper.getEnabledPointCategories();
                categoryList = dbHelper.getDistinctPointCategories();
                creatorList = dbHelper.getDistinctPointCreators();


                // Each period item pairs a localized label with the integer value it carries, and
                // the list is rebuilt on every loadData call.
                periodList = new ArrayList<>();
                  periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_today), 1));
                periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_week), 7));
                periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_two_week), 14));
                periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_month), 30));
                periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_this_year), 300));

                // postValue is used because this runs on the handler thread, not the main thread.
                dataLoaded.postValue(true);
            }

        });
    }

}
