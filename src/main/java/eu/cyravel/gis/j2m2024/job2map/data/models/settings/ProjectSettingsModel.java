/*
 * Backs a project settings screen. loadData runs on the application's thread handler and builds
 * the project title, the Job2Map flag, several spinner option lists, working copies of four map
 * styles and the flash duration, then posts true to loadingFinished. The screen edits the copied
 * styles and the duration through the getters and setDuration. save writes them into JMapSettings,
 * saves the workspace through the given WorkspaceModel, reinitialises JWorkspace and posts true to
 * savingFinished. The getters return null until loading has finished, and save relies on loadData
 * having filled the style fields.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.settings;

import android.graphics.Color;
import android.text.style.ForegroundColorSpan;

import androidx.lifecycle.MutableLiveData;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.WorkspaceModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;

import java.util.ArrayList;
import java.util.List;

public class ProjectSettingsModel extends JViewModel
{
	/**
	 * Observers see false until the background load ends; postValue is used because the value is
	 * set off the main thread.
	 */
	public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
	public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);

	/**
	 * Two-part title: the text before the "_pro_" separator followed by a space, then the text
	 * after it coloured white.
	 */
	private CharSequence projectTitle;

	private boolean canUseJob2Map = false;
	private boolean useJob2MapOriginal;

	/**
	 * Working copies built from cloned JSON, so edits here do not reach JMapSettings until save
	 * writes them back.
	 */
	private JStyle flashStyle;
	private JStyle editStyle;
	private JStyle meassureStyle;
	private JStyle printStyle;

	/**
	 * Seeded from JMapSettings in loadData and changed only through setDuration; durationList
	 * offers the values 6, 12 and 18.
	 */
	private int duration;

	private List<JSpinnerItem<Integer>> durationList;
	private List<JSpinnerItem<Integer>> tableSizeList;
	private List<JSpinnerItem<Integer>> listSizeList;
	private List<JSpinnerItem<Integer>> mfList;

	public void loadData()
	{
		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				//titolo del progetto
				JSpanBuilder builder = new JSpanBuilder();
				// The project name must contain "_pro_", and only the first two parts are used:
				// "Roma_pro_Centro" gives "Roma " plus a white "Centro", and "A_pro_B_pro_C" shows
				// only A and B.
				String[] parts = JWorkspace.getInstance().getJUser().getCurrentProjectName().split("_pro_");
				builder.appendWithSpace(parts[0]);
				builder.append(parts[1], new ForegroundColorSpan(Color.WHITE));
				projectTitle = builder.build();

				// Read once here, so canUseJob2Map() answers from the cached flag and not from the
				// workspace.
				canUseJob2Map = JWorkspace.getInstance().getJUser().getCurrentProject().isJob2Map();

				// These labels are fixed strings, while the item values are the plain feature
				// counts.
				tableSizeList = new ArrayList<>();
				tableSizeList.add(new JSpinnerItem<>("30 features", 30));
				tableSizeList.add(new JSpinnerItem<>("50 features", 50));
				tableSizeList.add(new JSpinnerItem<>("100 features", 100));
				tableSizeList.add(new JSpinnerItem<>("250 features", 250));
				tableSizeList.add(new JSpinnerItem<>("500 features", 500));

				listSizeList = new ArrayList<>();
				listSizeList.add(new JSpinnerItem<>("10 features", 10));
				listSizeList.add(new JSpinnerItem<>("30 features", 30));
				listSizeList.add(new JSpinnerItem<>("50 features", 50));
				listSizeList.add(new JSpinnerItem<>("100 features", 100));

				// The labels are localised; the values rise from 256 to 2048, with 1024 as the
				// normal entry.
				mfList = new ArrayList<>();
				mfList.add(new JSpinnerItem<>(getString(R.string.sp_i_very_small), 256));
				mfList.add(new JSpinnerItem<>(getString(R.string.sp_i_small), 512));
				mfList.add(new JSpinnerItem<>(getString(R.string.sp_i_normal), 1024));
				mfList.add(new JSpinnerItem<>(getString(R.string.sp_i_large), 1536));
				mfList.add(new JSpinnerItem<>(getString(R.string.sp_i_very_large), 2048));

				//carico stili
				editStyle = new JStyle(JSONHelper.getJSONObjectClone(JMapSettings.getInstance().getElementEditStyle().getObject()));
				flashStyle = new JStyle(JSONHelper.getJSONObjectClone(JMapSettings.getInstance().getFlashStyle().getObject()));
				meassureStyle = new JStyle(JSONHelper.getJSONObjectClone(JMapSettings.getInstance().getMeasureStyle().getObject()));
				printStyle = new JStyle(JSONHelper.getJSONObjectClone(JMapSettings.getInstance().getPrintStyle().getObject()));

				// The stored duration is not checked against the three options listed below.
				duration = JMapSettings.getInstance().getFlashDuration();
				durationList = new ArrayList<>();
				durationList.add(new JSpinnerItem<>(getString(R.string.sp_i_short), 6));
				durationList.add(new JSpinnerItem<>(getString(R.string.sp_i_normal), 12));
				durationList.add(new JSpinnerItem<>(getString(R.string.sp_i_long), 18));

				// Posted last, so every field is set before observers read it.
				loadingFinished.postValue(true);
			}
		});
	}

	/**
	 * The order matters: the settings are written first, so saveWorkspace runs after the new
	 * values are in JMapSettings, and reInit follows the save.
	 */
	public void save(final WorkspaceModel workspaceModel)
	{

		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				JMapSettings jms = JMapSettings.getInstance();
				jms.setEditStyle(editStyle.getObject());
				jms.setFlashStyle(flashStyle.getObject());
				jms.setMeasureStyle(meassureStyle.getObject());
				jms.setPrintStyle(printStyle.getObject());
				// Uses the value passed to setDuration if the screen changed it, otherwise the
				// value loaded in loadData.
				jms.setFlashDuration(getDuration());
				workspaceModel.saveWorkspace();
				JWorkspace.getInstance().reInit();
				// Posted only after the save and reInit calls have returned.
				savingFinished.postValue(true);
			}
		});


	}

	public List<JSpinnerItem<Integer>> getMfList()
	{
		return mfList;
	}

	public CharSequence getProjectTitle()
	{
		return projectTitle;
	}

	public boolean canUseJob2Map()
	{
		return canUseJob2Map;
	}

	public JStyle getFlashStyle()
	{
		return flashStyle;
	}

	public JStyle getEditStyle()
	{
		return editStyle;
	}

	public JStyle getMeassureStyle()
	{
		return meassureStyle;
	}

	public JStyle getPrintStyle()
	{
		return printStyle;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public List<JSpinnerItem<Integer>> getDurationList()
	{
		return durationList;
	}


	public List<JSpinnerItem<Integer>> getTableSizeList()
	{
		return tableSizeList;
	}

	public List<JSpinnerItem<Integer>> getListSizeList()
	{
		return listSizeList;
	}
}
