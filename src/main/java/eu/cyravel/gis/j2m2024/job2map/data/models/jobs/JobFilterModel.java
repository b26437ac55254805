/*
 * A view model that supplies the option lists for the job filter screen. loadData fills them on
 * the application's thread handler and then posts dataLoaded. Every getter returns null until that
 * run has finished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.jobs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class JobFilterModel extends ViewModel {

    /**
     * Set with postValue from the worker thread; observers should read the lists only after it
     * becomes true.
     */
    public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false);

    private List<JCheckedSpinnerItem<String>> enabledTopicList;
    private List<JCheckedSpinnerItem<String>> topicList;
    private List<JCheckedSpinnerItem<String>> creatorList;
    private List<JCheckedSpinnerItem<String>> responsibleList;
    private List<JSpinnerItem<Integer>> periodList;

    public List<JCheckedSpinnerItem<String>> getEnabledTopicList() {
        return enabledTopicList;
    }

    public List<JCheckedSpinnerItem<String>> getTopicList() {
        return topicList;
    }

    public List<JCheckedSpinnerItem<String>> getCreatorList() {
        return creatorList;
    }

    public List<JCheckedSpinnerItem<String>> getResponsibleList() {
        return responsibleList;
    }

    public List<JSpinnerItem<Integer>> getPeriodList() {
        return periodList;
    }

    /**
     * The topic, responsible and creator lists come from distinct values in the database, the
     * enabled topics from their own query, and the period list is built here.
     */
    public void loadData() {
        JApplication.instance.getThreadHandler().post(new Runnable() {
            @Override
            public void run() {
                J2MDbHelper helper = J2MDbHelper.getInstance();

                enabledTopicList = helper.getEnabledJobTopics();

                // Each period pairs a localized label with an integer value, in the order 1, 7,
                // 14, 30, 300.
                periodList = new ArrayList<>();
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_today),1));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_week),7));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_two_week),14));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_last_month),30));
                periodList.add(new JSpinnerItem<>(JApplication.instance.getString(R.string.sp_i_this_year),300));

                topicList = helper.getDistinctJobTopics();
                responsibleList = helper.getDistinctJobResponsibility();
                creatorList = helper.getDistinctJobCreators();

                // Posted after all five lists are assigned, so an observer never sees a partly
                // filled set.
                dataLoaded.postValue(true);
            }
        });

    }
}
