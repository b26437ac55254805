/*
 * Supports editing one task held in a JEditElement, which must be set with setEditElement before
 * loadData or saveTask runs. loadData runs on a thread passed to startThread. It reads the task's
 * job, the type picklist, a five-level priority list and the user list for the responsible person,
 * prepares the layer's input lists and decides whether JSON info applies, then posts
 * loadingFinished. saveTask runs on the application's thread handler. It writes the geometry into
 * task_point, stamps update fields and the sync status on changed existing tasks, and replaces the
 * "tasks" row when an update is required. It then builds the container for the caller, starts a
 * data sync and posts savingFinished.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.tasks;

import androidx.lifecycle.MutableLiveData;

import com.carto.core.StringVariantMap;
import com.carto.geometry.WKTGeometryWriter;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JUser;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TaskEditModel extends JViewModel
{
	public MutableLiveData<Boolean> loadingFinished = new MutableLiveData<>(false);
	public MutableLiveData<Boolean> savingFinished = new MutableLiveData<>(false);

	private JEditElement editElement;
	private JJob jJob;
	/**
	 * loadData sets this to true for new elements; callers read and change it through the two
	 * hasZoomed overloads.
	 */
	private boolean hasZoomed = false;
	/**
	 * Decided in loadData from the layer setting and, for existing tasks, from whether task_info
	 * parses as JSON.
	 */
	private boolean useJsonInfo = false;

	private List<JSpinnerItem<String>> categoryList;
	private List<JSpinnerItem<String>> statusList;
	private List<JSpinnerItem<String>> userList;

	public boolean hasZoomed()
	{
		return hasZoomed;
	}

	public void hasZoomed(boolean zoomed)
	{
		this.hasZoomed = zoomed;
	}

	public JEditElement getEditElement()
	{
		return editElement;
	}

	public void setEditElement(JEditElement element)
	{
		this.editElement = element;
	}

	public void loadData()
	{
		startThread(new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				StringVariantMap stringVariantMap = editElement.getMap();
				// The element map must hold task_job_uuid, because get(...).getString() is called
				// on it without a key check.
				jJob = J2MDbHelper.getInstance().getJob(stringVariantMap.get("task_job_uuid").getString());
				categoryList = J2MDbHelper.getInstance().getTaskTypePicklist();

				statusList = new ArrayList<>();
				// The option values are the strings "0" to "4", labelled from closed to danger
				// priority; TaskFilterModel uses the same codes.
				statusList.add(new JSpinnerItem<String>(getString(R.string.sp_i_closed_priority), "0"));
				statusList.add(new JSpinnerItem<String>(getString(R.string.sp_i_low_priority), "1"));
				statusList.add(new JSpinnerItem<String>(getString(R.string.sp_i_normal_priority), "2"));
				statusList.add(new JSpinnerItem<String>(getString(R.string.sp_i_high_priority), "3"));
				statusList.add(new JSpinnerItem<String>(getString(R.string.sp_i_danger_priority), "4"));


				String responsible;

				// When the task has no task_responsibility, the current user's email is passed to
				// getUserList instead.
				if (stringVariantMap.has_key("task_responsibility"))
				{
					responsible = stringVariantMap.get("task_responsibility").getString();
				} else
				{
					responsible = JWorkspace.getInstance().getJUser().getEmail();
				}
				userList = J2MDbHelper.getInstance().getUserList(responsible);


				// A layer with no fields has no input lists to prepare, and a new element on such
				// a layer never turns JSON info on.
				boolean fieldsEmpty = editElement.getMapLayer().getFieldList().isEmpty();
				//devo preparare immediatamente la lista contenuta
				if (!fieldsEmpty)
				{
					editElement.prepareInputLists();
				}

				// For an existing element JSON info turns on when the layer uses it, and turns off
				// again only when task_info is non-empty and fails to parse: "" leaves it true,
				// while "{" throws and sets it false.
				if (!editElement.isNew())
				{
					if (editElement.getMapLayer().useJsonInfo())
					{
						String jsonToCompute = StringVariantMapHelper.getString(stringVariantMap, "task_info", "");
						useJsonInfo = true;

						if (!jsonToCompute.isEmpty())
						{
							try
							{
								// Parsed only to check that the text is valid JSON; the object
								// itself is discarded.
								JSONObject jsonObject = new JSONObject(jsonToCompute);
							} catch (Exception e)
							{

								useJsonInfo = false;
							}
						}
					}
				} else
				{
					hasZoomed = true;

					if (editElement.getMapLayer().useJsonInfo() && !fieldsEmpty)
					{
						useJsonInfo = true;
					}
				}
				// Posted after all lists and flags are set, so observers can read them at once.
				loadingFinished.postValue(true);
			}
		}));
	}

	//il container contiene tutte le informazioni che devono essere aggiornate nella visualizzazione
	private JComponentContainer editedContainer;

	public JComponentContainer getContainerToReturn()
	{
		return editedContainer;
	}

	public void saveTask()
	{
		JApplication.instance.getThreadHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				// Passed to replace with the map; it holds only the task_point key.
				List<String> skipList = new ArrayList<>();
				skipList.add("task_point");

				JUser jUser = JWorkspace.getInstance().getJUser();

				// Exactly one geometry is stored as its WKT text; zero or several geometries store
				// an empty string.
				if (editElement.hasGeometryChanged())
				{
					if (editElement.getGeometryCount() == 1)
					{
						String wktGeometry = new WKTGeometryWriter().writeGeometry(editElement.getElements().get(0).getGeometry());
						editElement.setAttribute("task_point", wktGeometry);
					} else
					{
						editElement.setAttribute("task_point", "");
					}
				}


				// Only existing tasks with changes are marked for update and stamped with the
				// current user's email and the current date.
				if (!editElement.isNew() && editElement.hasChanges())
				{

					editElement.setUpdateRequired(true);
					editElement.setAttribute("task_updated_by", jUser.getEmail());
					editElement.setAttribute("task_updated_date", JDataTypeHelper.getCurrentDate());

					// A sync status of "1" is kept; any other value becomes "3". The key must be
					// present, because getString is called without a check.
					if (!editElement.getMap().get("task_sync_status").getString().equals("1")) //serve sincronizzazione
					{
						editElement.setAttribute("task_sync_status", "3");
					}

					// Runs after the stamping above, so the attributes just set go through it as
					// well.
					editElement.removeUnwantedVariants("task_");
				}

				// Covers the flag set above and any flag set earlier on the element; when false,
				// nothing is written and editedContainer is not rebuilt.
				if (editElement.isUpdateRequired())
				{

					J2MDbHelper.getInstance().replace("tasks", editElement.getMap(), skipList, "task_uuid");
					//procede ad inserire le info come oggetti da ritornare all Activity chiamante
					JJob job = J2MDbHelper.getInstance().getJob(editElement.getMap().get("task_job_uuid").getString());

					JTask task = J2MDbHelper.getInstance().getTask(editElement.getMap().get("task_uuid").getString());

					// Tagged "TSK", with no third object, and carries whether the element is new.
					editedContainer = new JComponentContainer("TSK", task, job, null, editElement.isNew());

					// The sync for the current project starts only after the row is written.
					SyncHelper.startDataSync(jUser.getCurrentProjectName());
				}

				if (editElement.isNew())
				{
					// For new elements the layer uuid is stored as the last quick-button layer,
					// whether or not a row was written.
					JMapSettings.getInstance().setLastQuickButtonLayer(editElement.getMapLayer().getUuid());
				}
				// Posted on every path, including when nothing was saved.
				savingFinished.postValue(true);
			}
		});
	}

	public List<JSpinnerItem<String>> getCategoryList()
	{
		return categoryList;
	}

	public List<JSpinnerItem<String>> getStatusList()
	{
		return statusList;
	}

	public List<JSpinnerItem<String>> getUserList()
	{
		return userList;
	}

	public JJob getjJob()
	{
		return jJob;
	}

	public boolean isUseJsonInfo()
	{
		return useJsonInfo;
	}
}
