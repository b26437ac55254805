/*
 * Prepares the option lists for a task filter screen. loadData runs on the application's thread
 * handler and fills the enabled types, distinct types, responsibilities and creators from
 * J2MDbHelper. It then builds a checked priority list whose states come from JTaskSettings and a
 * list of periods in days, and finally posts true to dataLoaded. Every getter returns null until
 * that post.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.tasks;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;

import java.util.ArrayList;
import java.util.List;

public class TaskFilterModel extends JViewModel
{
	public MutableLiveData<Boolean> dataLoaded = new MutableLiveData<>(false);

 	/**
 	 * Filled from getEnabledTaskTypes, a separate query from the distinct types that go into
 	 * typeList.
 	 */
 	private List<JCheckedSpinnerItem<String>> enabledTypeList;
	private List<JCheckedSpinnerItem<String>> typeList;
	private List<JCheckedSpinnerItem<String>> creatorList;
	private List<JCheckedSpinnerItem<String>> responsibleList;
	private List<JCheckedSpinnerItem<String>> priorityList;

	private List<JSpinnerItem<Integer>> periodList;

	public List<JCheckedSpinnerItem<String>> getEnabledTypeList()
	{
		return enabledTypeList;
	}

	public List<JCheckedSpinnerItem<String>> getTypeList()
	{
		return typeList;
	}

	public List<JCheckedSpinnerItem<String>> getCreatorList()
	{
		return creatorList;
	}

	public List<JCheckedSpinnerItem<String>> getResponsibleList()
	{
		return responsibleList;
	}

	public List<JCheckedSpinnerItem<String>> getPriorityList(){return priorityList;}

	public List<JSpinnerItem<Integer>> getPeriodList()
	{
		return periodList;
	}

	public void loadData()
	{
		//Carico i dati della prima volta
		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				J2MDbHelper j2mDbHelper = J2MDbHelper.getInstance();

				enabledTypeList = j2mDbHelper.getEnabledTaskTypes();
				typeList = j2mDbHelper.getDistinctTaskTypes();
				responsibleList = j2mDbHelper.getDistinctTaskResponsibility();
				creatorList = j2mDbHelper.getDistinctTaskCreators();

				JTaskSettings jTaskSettings = JTaskSettings.getInstance();
				priorityList = new ArrayList<>();
				// Each item holds the priority code "0" to "4", its localised label and whether
				// JTaskSettings has that priority enabled. The codes match the statusList built in
				// TaskEditModel.
				priorityList.add(new JCheckedSpinnerItem<String>("0", JApplication.instance.getString(R.string.sp_i_closed_priority), jTaskSettings.useClosedPriority()));
				priorityList.add(new JCheckedSpinnerItem<String>("1", JApplication.instance.getString(R.string.sp_i_low_priority), jTaskSettings.useLowPriority()));
				priorityList.add(new JCheckedSpinnerItem<String>("2", JApplication.instance.getString(R.string.sp_i_normal_priority), jTaskSettings.useNormalPriority()));
				priorityList.add(new JCheckedSpinnerItem<String>("3", JApplication.instance.getString(R.string.sp_i_high_priority), jTaskSettings.useHighPriority()));
				priorityList.add(new JCheckedSpinnerItem<String>("4", JApplication.instance.getString(R.string.sp_i_danger_priority), jTaskSettings.useDangerPriority()));


				periodList = new ArrayList<>();
				// The values are day counts: 1, 7, 14 and 30, and 300 for the current year entry.
				periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_today), 1));
				periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_week),7));
				periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_two_week),14));
				periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_last_month),30));
				periodList.add(new JSpinnerItem<Integer>(JApplication.instance.getString(R.string.sp_i_this_year),300));

				// Posted last, so all six lists are set before observers read them.
				dataLoaded.postValue(true);
			}
		});

	}



}
