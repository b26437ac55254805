/*
 * Fills the option lists for a video filter on the application's thread handler: enabled
 * categories, distinct categories, levels and creators from J2MDbHelper, plus a fixed list of
 * periods. Completion is signalled by posting true to dataLoaded. Until then every getter returns
 * null, because the fields start unset.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.videos;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class VideoFilterModel extends ViewModel {

    /**
     * Starts false and becomes true after a load. Nothing here sets it back to false.
     */
    public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false) ;

    private List<JCheckedSpinnerItem<String>> enabledCategoryList ;
    private List<JCheckedSpinnerItem<String>> categoryList ;
    private List<JCheckedSpinnerItem<String>> creatorList ;
    private List<JCheckedSpinnerItem<String>>   levelList ;
    private List<JSpinnerItem<Integer>>   periodList ;

    public List<JCheckedSpinnerItem<String>> getEnabledCategoryList() {
        return enabledCategoryList;
    }

    public List<JCheckedSpinnerItem<String>> getCategoryList() {
        return categoryList;
    }

    public List<JCheckedSpinnerItem<String>> getCreatorList() {
        return creatorList;
    }

    public List<JCheckedSpinnerItem<String>> getLevelList() {
        return levelList;
    }

    public List<JSpinnerItem<Integer>> getPeriodList() {
        return periodList;
    }

    /**
     * Each call replaces all five lists with new objects. The fields are assigned one at a time on
     * the handler thread, so only dataLoaded tells a reader that the set is complete.
     */
    public void loadData() {

        JApplication.instance.getThreadHandler().post( new Runnable() {
            @Override
            public void run() {
                J2MDbHelper dbHelper = J2MDbHelper.getInstance() ;
                enabledCategoryList = dbHelper.getEnabledVideoCategories() ;
                categoryList = dbHelper.getDistinctVideoCategories() ;
                levelList    = dbHelper.getDistinctVideoLevels() ;
                creatorList  = dbHelper.getDistinctVideoCreators() ;
                // Five items in a fixed order, labelled from string resources, with values 1, 7,
                // 14, 30 and 300 stored as the item values.
                periodList = new ArrayList<>() ;
                periodList.add( new JSpinnerItem<>(JApplication.instance.getString( R.string.sp_i_today ),1) );
                periodList.add( new JSpinnerItem<>(JApplication.instance.getString( R.string.sp_i_last_week ),7) );
                periodList.add( new JSpinnerItem<>(JApplication.instance.getString( R.string.sp_i_last_two_week ),14) );
                periodList.add( new JSpinnerItem<>(JApplication.instance.getString( R.string.sp_i_last_month ),30) );
                periodList.add( new JSpinnerItem<>(JApplication.instance.getString( R.string.sp_i_this_year ), 300) );
                dataLoaded.postValue(true);
            }
        }) ;

    }

}
