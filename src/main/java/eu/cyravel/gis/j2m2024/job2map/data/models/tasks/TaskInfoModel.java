/*
 * Loads one task for display. loadTask runs on the application's thread handler: it fetches the
 * task by uuid and the images filtered by its job and task uuids, and trims that list. It also
 * checks whether the task layer's JSON info parses, then posts the task to the task LiveData.
 * reloadImages repeats the image query for the same task and posts imagesReloaded, so loadTask
 * must have run first. getFieldList also needs the layer set by loadTask.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.tasks;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.MapBounds;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;

import java.util.List;

import org.json.JSONObject;

public class TaskInfoModel extends JViewModel
{
	public MutableLiveData<JTask> task = new MutableLiveData<>();

	public MutableLiveData<Boolean> imagesReloaded = new MutableLiveData<>(false);

	/**
	 * Becomes true only when the task layer uses JSON info and the task's info parses; nothing
	 * resets it to false.
	 */
	private boolean useJSON = false;

	private JTask tsk = null;

	private List<JImage> imageList;

	private JMapLayer taskLayer;

	public void loadTask(final String taskUuid)
	{
		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				JWorkspace jWorkspace = JWorkspace.getInstance();
				J2MDbHelper j2mDbHelper = J2MDbHelper.getInstance();

				taskLayer = jWorkspace.getTaskLayer();

				tsk = j2mDbHelper.getTask(taskUuid);
				// Only the job uuid and task uuid narrow the query; the bounds and the element are
				// null, with 0 and "" for the first two arguments.
				imageList = j2mDbHelper.getImageList(0, "", (MapBounds) null, tsk.getJobUuid(), tsk.getUuid(), (JVectorElement) null);

				// Removes one trailing entry when the list is longer than the element list size;
				// with a limit of 20, a list of 21 becomes 20.
				if (imageList.size() > JMapSettings.getInstance().getElementListSize())
				{
					imageList.remove(imageList.size() - 1);
				}

				//carico l eventuale informazione json
				if (taskLayer.useJsonInfo())
				{
					String jsonToCompute = tsk.getInfo();

					if (!jsonToCompute.isEmpty())
					{

						try
						{
							// Parsed only to validate the text; on failure useJSON keeps its
							// current value.
							JSONObject jsonObject = new JSONObject(jsonToCompute);
							useJSON = true;
						} catch (Exception e)
						{
							//comunico alla finestra che non devo utilizzare il json
						}
					}
				}


				// Posted last, so the images and useJSON are ready when observers receive the
				// task.
				task.postValue(tsk);
			}
		});
	}


	//ricarica le immagini del task
	public void reloadImages()
	{
		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				J2MDbHelper j2mDbHelper = J2MDbHelper.getInstance();

				// Uses the tsk kept by loadTask and trims the result the same way.
				imageList = j2mDbHelper.getImageList(0, "", (MapBounds) null, tsk.getJobUuid(), tsk.getUuid(), (JVectorElement) null);

				if (imageList.size() > JMapSettings.getInstance().getElementListSize())
				{
					imageList.remove(imageList.size() - 1);
				}

				imagesReloaded.postValue(true);
			}
		});
	}

	public boolean isUseJSON()
	{
		return useJSON;
	}

	public List<JImage> getImageList()
	{
		return imageList;
	}

	public List<JField> getFieldList()
	{
		return taskLayer.getFieldList();
	}
}
