/*
 * Backs a screen that moves an image, video, point or task to another job and, except for tasks,
 * to another task. loadComponent runs on a worker thread. Its first pass picks icon helpers,
 * reloads the component from the database and records the component's current job and task. Every
 * pass then re-reads the record, rebuilds the job list and, for non-tasks, the task list, and
 * posts loadingFinished. Picking another job calls loadTasks, which posts taskLoadingFinished.
 * save writes the move, starts a data sync and posts movingFinished. Worker threads fill the lists
 * and UUID fields that the UI getters read after those signals.
 */
package eu.cyravel.gis.j2m2024.job2map.data.models.misc;

import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JImage;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVideo;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.J2MDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.JViewModel;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.SyncHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.VideoIconHelper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ComponentMoveModel extends JViewModel {
    /**
     * Posted with an error result when the record no longer exists, otherwise with an empty
     * JResult once the lists are built; null until the first load finishes.
     */
    public MutableLiveData<JResult> loadingFinished = new MutableLiveData<>(null);
    /**
     * Set to true after save has written the move and started the sync.
     */
    public MutableLiveData<Boolean> movingFinished = new MutableLiveData<>(false);
    /**
     * Set to true each time getTasks has rebuilt taskList for the selected job.
     */
    public MutableLiveData<Boolean> taskLoadingFinished = new MutableLiveData<>(false);

    private String title;
    /**
     * Subtitle for the component's current job and task, rebuilt on every refresh; null when the
     * current job is the global job.
     */
    private CharSequence titleString;
    private JobIconHelper jobIconHelper;
    private TaskIconHelper taskIconHelper;
    /**
     * True only when the component being moved is a task; tasks have no parent task, so task
     * selection, task lists and task comparison are skipped for them.
     */
    private boolean isTask = false;

    /**
     * Filled on worker threads; null until the matching finished signal has been posted.
     */
    private List<JSpinnerItem<JJob>> jobList;
    private List<JSpinnerItem<JTask>> taskList;

    /**
     * Copy read from the database on the first load and kept from then on, while origComponent is
     * replaced on each refresh.
     */
    private JComponent component;
    /**
     * The orig UUIDs hold where the record currently sits, as of the last refresh; the selected
     * UUIDs hold the user's choice and start as copies of the orig ones.
     */
    private String origJobUuid;
    private String origTaskUuid;
    private String selectedJobUuid;
    private String selectedTaskUuid;

    public String getSelectedJobUuid() {
        return this.selectedJobUuid;
    }

    public void setSelectedJobUuid(String selectedJobUuid) {
        this.selectedJobUuid = selectedJobUuid;
    }

    public String getSelectedTaskUuid() {
        return this.selectedTaskUuid;
    }

    public void setSelectedTaskUuid(String selectedTaskUuid) {
        this.selectedTaskUuid = selectedTaskUuid;
    }

    public JComponent getComponent() {
        return this.component;
    }

    /**
     * Starts as the object passed to the constructor and is replaced by the record read in each
     * refreshJobTask; its runtime type picks the branch taken when loading, refreshing and saving.
     */
    private JComponent origComponent;

    private JIconHelper iconHelper;


    /**
     * Guards the one-time setup in loadComponent, so later reloads keep the user's selection
     * instead of resetting it to the original job and task.
     */
    private boolean isFirstLoad = true;
    private final AtomicBoolean firstLoad = new AtomicBoolean(true);


    public ComponentMoveModel(JComponent component) {
        this.origComponent = component;
    }

    /**
     * Can be called repeatedly: only the first call resolves the component type and sets the
     * selection, while each call re-reads the record and rebuilds the lists from the current
     * selection.
     */
    public void loadComponent() {
        Thread t  = new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFirstLoad) {
                    isFirstLoad = false;

                    jobIconHelper = JobIconHelper.getInstance();
                    taskIconHelper = TaskIconHelper.getInstance();

                    if (origComponent instanceof JImage) {
                        iconHelper = ImageIconHelper.getInstance();
                        component = J2MDbHelper.getInstance().getImage(((JImage) origComponent).getUuid());
                        origJobUuid = ((JImage) component).getJobUuid();
                        origTaskUuid = ((JImage) origComponent).getTaskUuid();
                        title = JApplication.instance.getString(R.string.d_t_move_image);
                    } else if (origComponent instanceof JVideo) {
                        iconHelper = VideoIconHelper.getInstance();
                        component = J2MDbHelper.getInstance().getVideo(((JVideo) origComponent).getUuid());
                        origJobUuid = ((JVideo) origComponent).getJobUuid();
                        origTaskUuid = ((JVideo) origComponent).getTaskUuid();
                        title = JApplication.instance.getString(R.string.d_t_move_video);
                    } else if (origComponent instanceof JPoint) {
                        iconHelper = PointIconHelper.getInstance();
                        component = J2MDbHelper.getInstance().getPoint(((JPoint) origComponent).getUuid());
                        origJobUuid = ((JPoint) origComponent).getJobUuid();
                        origTaskUuid = ((JPoint) origComponent).getTaskUuid();
                        title = JApplication.instance.getString(R.string.d_t_move_point);
                    } else if (origComponent instanceof JTask) {
                        // A task has no parent task, so origTaskUuid is not set in this branch.
                        isTask = true;
                        iconHelper = TaskIconHelper.getInstance();
                        component = J2MDbHelper.getInstance().getTask(((JTask) origComponent).getUuid());
                        origJobUuid = ((JTask) origComponent).getJobUuid();

                        title = JApplication.instance.getString(R.string.d_t_move_task);
                    }
                    // The selection starts at the component's current place; for tasks
                    // selectedTaskUuid stays unset.
                    selectedJobUuid = origJobUuid;
                    if (!isTask)
                        selectedTaskUuid = origTaskUuid;

                }
                // Re-reading here makes the original job and task match the database; if the
                // record was deleted in the meantime, the error is posted and no lists are built.
                JResult r = refreshJobTask();
                if (r.isError()) {
                    loadingFinished.postValue(r);
                    return;
                }

                J2MDbHelper dbHelper = J2MDbHelper.getInstance();
                // Builds the job spinner list with the selected job passed in; the flag is false
                // only when moving a task.
                jobList = dbHelper.getJobSpinnerList(selectedJobUuid, !isTask);
                if (!isTask) {
                    // When the selected job UUID is empty, null is passed in place of the selected
                    // task, so no task is preselected.
                    taskList = dbHelper.getTaskSpinnerList(selectedJobUuid.isEmpty() ? null : selectedTaskUuid, selectedJobUuid);
                }
                loadingFinished.postValue(new JResult());
            }
        });
        startThread(t);
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Reads the record again by the stored component's UUID. On success it updates origJobUuid,
     * origTaskUuid and origComponent, so hasJobTaskChanged and save work against the current
     * database state. On failure it returns an error result whose message names the component
     * type.
     */
    private JResult refreshJobTask() {
        if (origComponent instanceof JImage) {
            JImage image = J2MDbHelper.getInstance().getImage(((JImage) component).getUuid());
            if (image == null){
                return JResult.getError(JApplication.instance.getString(R.string.t_image_not_existing_anymore));
            } else {
                origJobUuid = image.getJobUuid();
                origTaskUuid = image.getTaskUuid();
                origComponent = image;
            }
        } else if (origComponent instanceof JVideo) {
            JVideo video = J2MDbHelper.getInstance().getVideo(((JVideo) component).getUuid());
            if (video == null){
                return JResult.getError(JApplication.instance.getString(R.string.t_video_not_existing_anymore));
            } else {
                origJobUuid = video.getJobUuid();
                origTaskUuid = video.getTaskUuid();
                origComponent = video;
            }
        } else if (origComponent instanceof JPoint) {
            JPoint point = J2MDbHelper.getInstance().getPoint(((JPoint) component).getUuid());
            if (point == null){
                return JResult.getError(JApplication.instance.getString(R.string.t_point_not_existing_anymore));
            } else {
                origJobUuid = point.getJobUuid();
                origTaskUuid = point.getTaskUuid();
                origComponent = point;
            }
        } else if (origComponent instanceof JTask) {
            JTask task = J2MDbHelper.getInstance().getTask(((JTask) component).getUuid());
            if (task == null){
                return JResult.getError(JApplication.instance.getString(R.string.t_task_not_existing_anymore));
            } else {
                origJobUuid = task.getJobUuid();
                origComponent = task;
            }
        }
        // The global job gets no subtitle; any other job gets the job and task subtitle from the
        // database.
        if (origJobUuid.equals("global_job")) {
            titleString = null;
        } else {
            titleString = J2MDbHelper.getInstance().getBlueJobTaskSubtitle(origJobUuid, origTaskUuid);
        }
        return new JResult();
    }

    /**
     * Matches items by their text against selectedJobUuid and falls back to the first item when
     * none matches; jobList must be loaded and non-empty.
     */
    public JSpinnerItem<JJob> getSelectedJob() {
        for(JSpinnerItem<JJob> item : jobList) {
            if (item.getText().equals(selectedJobUuid)) {
                return item;
            }
        }
        return jobList.get(0);
    }

    /**
     * Keeps the selected task preselected only while the selected job is still the component's
     * original job. Example: original job A with task T; picking job B builds B's list with null,
     * so nothing is preselected; picking A again preselects T if selectedTaskUuid still holds T.
     */
    private void getTasks() {
        J2MDbHelper dbHelper = J2MDbHelper.getInstance();
        taskList = dbHelper.getTaskSpinnerList(origJobUuid.equals(selectedJobUuid) ? selectedTaskUuid : null, selectedJobUuid);
        taskLoadingFinished.postValue(true);
    }

    /**
     * Call after setSelectedJobUuid, and read getTaskList only after taskLoadingFinished is
     * posted.
     */
    public void loadTasks() {
        Thread t  = new Thread(new Runnable() {
            @Override
            public void run() {
                getTasks();
            }
        });

        startThread(t);
    }

    /**
     * Same lookup as getSelectedJob, over taskList and selectedTaskUuid, with the first item as
     * fallback.
     */
    public JSpinnerItem<JTask> getSelectedTask() {
        for(JSpinnerItem<JTask> item : taskList) {
            if (item.getText().equals(selectedTaskUuid)) {
                return item;
            }
        }
        return taskList.get(0);
    }

    public CharSequence getTitleString() {
        return this.titleString;
    }

    public JobIconHelper getJobIconHelper() {
        return this.jobIconHelper;
    }

    public TaskIconHelper getTaskIconHelper() {
        return this.taskIconHelper;
    }

    public boolean isTask() {
        return this.isTask;
    }

    /**
     * Moves origComponent, the record last read by refreshJobTask, to the given job. For images,
     * videos and points, a null task is passed as an empty UUID. After the move it starts a data
     * sync for the current project and posts movingFinished.
     */
    public void save(final JJob job, final JTask task) {
        Thread t  = new Thread(new Runnable() {
            @Override
            public void run() {
                if (origComponent instanceof JImage) {
                    J2MDbHelper.getInstance().moveImage((JImage) origComponent, job.getUuid(), task != null ? task.getUuid() : "");
                } else if (origComponent instanceof JVideo) {
                    J2MDbHelper.getInstance().moveVideo((JVideo) origComponent, job.getUuid(), task != null ? task.getUuid() : "");
                } else if (origComponent instanceof JPoint) {
                    J2MDbHelper.getInstance().movePoint((JPoint) origComponent, job.getUuid(), task != null ? task.getUuid() : "");
                } else if (component instanceof JTask) {
                    J2MDbHelper.getInstance().moveTask((JTask) component, job.getUuid());
                }
                SyncHelper.startDataSync(JWorkspace.getInstance().getProjectName());
                movingFinished.postValue(true);
            }
        });
        startThread(t);
    }

    public List<JSpinnerItem<JJob>> getJobList() {
        return jobList;
    }

    public List<JSpinnerItem<JTask>> getTaskList() {
        return taskList;
    }

    public boolean isFirstLoad() {
        return firstLoad.get();
    }

    /**
     * Compares the chosen job and, for non-tasks, the chosen task with the originals from the last
     * refresh. Example: same job A but task T2 instead of T1 returns true, while for a task only
     * the job decides. selectedTask must be non-null for non-tasks.
     */
    public boolean hasJobTaskChanged(JJob selectedJob,  JTask selectedTask) {
        if (!selectedJob.getUuid().equals(origJobUuid)) {
            return true;
        } else {
            if (!isTask) {
                return !selectedTask.getUuid().equals(origTaskUuid);
            } else {
                return false;
            }
        }
    }

    /**
     * Spinner label: the global job shows the no-job string; any other job shows its name in the
     * primary color followed by its topic in parentheses.
     */
    public CharSequence getJobTitle(JJob job) {
        ResourceHelper rh = ResourceHelper.getInstance();
        JSpanBuilder builder = new JSpanBuilder();
        if (job.getUuid().equals("global_job")) {
            builder.append(getString(R.string.sp_i_no_job), new ForegroundColorSpan(rh.colorPrimary));
            return builder.build();
        } else {
            builder.appendWithSpace(job.getName(), new ForegroundColorSpan(rh.colorPrimary));
            builder.append("(" + job.getTopic() + ")");
            return builder.build();
        }
    }

    /**
     * An empty task UUID marks the no-task entry; otherwise the label is the highlighted name
     * followed by the type in parentheses.
     */
    public CharSequence getTaskTitle(JTask task) {
        ResourceHelper rh = ResourceHelper.getInstance();
        JSpanBuilder builder = new JSpanBuilder();
        if (task.getUuid().isEmpty()) {
            builder.append(getString(R.string.sp_i_no_task), new ForegroundColorSpan(rh.colorPrimary));
            return builder.build();
        } else {
            builder.appendWithSpace(task.getName(), new ForegroundColorSpan(rh.colorPrimary));
            builder.append("(" + task.getType() + ")");
            return builder.build();
        }
    }

    /**
     * Label for the component's current task, built from the task name and type on the record read
     * at first load; a task component matches no branch and so shows the no-task label.
     */
    public CharSequence getTaskTitle() {
        ResourceHelper rh = ResourceHelper.getInstance();
        String taskName = "";
        String taskType = "";
        if (component instanceof JImage) {
            JImage image = (JImage) component;
            taskName = image.getTaskName();
            taskType = image.getTaskType();
        } else if (component instanceof JVideo) {
            JVideo video = (JVideo) component;
            taskName = video.getTaskName();
            taskType = video.getTaskType();
        } else if (component instanceof JPoint) {
            JPoint point = (JPoint) component;
            taskName = point.getTaskName();
            taskType = point.getTaskType();
        }

        JSpanBuilder builder = new JSpanBuilder();
        if (taskName.isEmpty()) {
            builder.append(getString(R.string.sp_i_no_task), new ForegroundColorSpan(rh.colorPrimary));
            return builder.build();
        } else {
            builder.appendWithSpace(taskName, new ForegroundColorSpan(rh.colorPrimary));
            builder.append("(" + taskType + ")");
            return builder.build();
        }
    }

    /**
     * Icon for the component's current task by priority; an empty priority, which includes the
     * task-component case, is mapped to "0" before lookup.
     */
    public Drawable getTaskDrawable() {
        String priority = "";
        if (component instanceof JImage) {
            priority = ((JImage) component).getTaskPriority();
        } else if (component instanceof JVideo) {
            priority = ((JVideo) component).getTaskPriority();
        } else if (component instanceof JPoint) {
            priority = ((JPoint) component).getTaskPriority();
        }
        if (priority.isEmpty())
            priority = "0";
        return taskIconHelper.getDarawable(priority);
    }

    /**
     * Builds the label the same way as getTaskTitle, from the job fields instead; every branch
     * here reads a job, so the no-job label appears only when the stored job name is empty.
     */
    public CharSequence getJobTitle() {
        ResourceHelper rh = ResourceHelper.getInstance();
        String jobName = "";
        String jobTopic = "";
        if (component instanceof JImage) {
            JImage image = (JImage) component;
            jobName = image.getJobName();
            jobTopic = image.getJobTopic();
        } else if (component instanceof JVideo) {
            JVideo video = (JVideo) component;
            jobName = video.getJobName();
            jobTopic = video.getJobTopic();
        } else if (component instanceof JPoint) {
            JPoint point = (JPoint) component;
            jobName = point.getJobName();
            jobTopic = point.getJobTopic();
        } else if (component instanceof JTask) {
            JTask task = (JTask) component;
            jobName = task.getJobName();
            jobTopic = task.getJobTopic();
        }

        JSpanBuilder builder = new JSpanBuilder();
        if (jobName.isEmpty()) {
            builder.append(getString(R.string.sp_i_no_job), new ForegroundColorSpan(rh.colorPrimary));
            return builder.build();
        } else {
            builder.appendWithSpace(jobName, new ForegroundColorSpan(rh.colorPrimary));
            builder.append("(" + jobTopic + ")");
            return builder.build();
        }
    }

    /**
     * Unlike getTaskDrawable, an empty priority is passed to the icon helper unchanged.
     */
    public Drawable getJobDrawable() {
        String priority = "";
        if (component instanceof JImage) {
            priority = ((JImage) component).getJobPriority();
        } else if (component instanceof JVideo) {
            priority = ((JVideo) component).getJobPriority();
        } else if (component instanceof JPoint) {
            priority = ((JPoint) component).getJobPriority();
        } else if (component instanceof JTask) {
            priority = ((JTask) component).getJobPriority();
        }
        return jobIconHelper.getDarawable(priority);
    }

    /**
     * Lets ViewModelProvider build the model with a constructor argument; any class that
     * ComponentMoveModel cannot be assigned to is rejected with an exception.
     */
    public static class ComponentMoveModelFactory extends ViewModelProvider.NewInstanceFactory {
        private final JComponent component;

        public ComponentMoveModelFactory(JComponent component) {
            this.component = component;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            if (modelClass.isAssignableFrom(ComponentMoveModel.class)) {
                //noinspection unchecked
                return (T) new ComponentMoveModel(component);
            }
            throw new IllegalArgumentException("wrong model class");
        }
    }
}
