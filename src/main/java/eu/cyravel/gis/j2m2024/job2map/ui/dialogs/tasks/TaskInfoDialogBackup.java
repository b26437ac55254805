/*
 * Shows the details of one task in a dialog, loaded through a TaskInfoModel view model by the task
 * UUID held in the fragment arguments. A getDialog factory stores the UUID and an optional menu
 * flag; onWorkspaceLoaded reads them, observes the model's task LiveData, starts the load and then
 * clears the arguments. Each loaded task goes to inflateTask, which fills the views and, on the
 * first pass only, builds the action menu. Menu and click handlers act on the model's current
 * task, passing work to the parent MapFragment or to other dialogs, and a confirmed delete waits
 * on the model's deletion LiveData before dismissing.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.tasks.TaskInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

/*
 * This dialog shows details of a Task
 */
public class TaskInfoDialogBackup extends JInfoDialog implements OnJComponentListener, View.OnClickListener, ComponentDeleteDialog.JDeleteCallback
{
    /**
     * Created in createModel. Its task LiveData is the only source of the task for the menu and
     * click handlers, so those handlers expect a task to have been loaded already.
     */
    private TaskInfoModel model;
    /**
     * Stays true until the first inflateTask finishes, so one-time setup such as menu inflation
     * and the job row's right-hand menu is not repeated when a reload after sync shows the task
     * again.
     */
    private boolean firstLoad = true;
    /**
     * Taken from the "INFO" argument. When false, inflateTask hides the open and media cards and
     * uses the single flash menu instead of the full task menu.
     */
    private boolean hasMenu = true;

    /**
     * Callers create instances through getDialog, so the task UUID argument is always set; the
     * system uses this constructor when it recreates the dialog.
     */
    public TaskInfoDialogBackup() {}

    /**
     * Stores only the UUID under the JTask class name key. With no "INFO" entry, onWorkspaceLoaded
     * falls back to hasMenu = true.
     */
    public static TaskInfoDialogBackup getDialog(String taskUUId)
    {
        TaskInfoDialogBackup dialog = new TaskInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JTask.class.getName(), taskUUId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Same as the one-argument form, but also stores the menu flag under "INFO".
     */
    public static TaskInfoDialogBackup getDialog(String taskUUId, boolean hasMenu)
    {
        TaskInfoDialogBackup dialog = new TaskInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JTask.class.getName(), taskUUId);
        args.putBoolean("INFO", hasMenu);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void createModel()
    {
        // Scoped to this dialog through ViewModelProvider(this), so every method here works on the
        // same model instance.
        model = new ViewModelProvider(this).get(TaskInfoModel.class);
    }

    @Override
    protected void onWorkspaceLoaded()
    {
        // Arguments are null after the first pass because of setArguments(null) below, so this
        // block runs at most once per instance with arguments set.
        if (getArguments() != null)
        {
            // Read before the observer is registered, so inflateTask already sees the right flag
            // the first time it runs.
            hasMenu = getArguments().getBoolean("INFO", true);

            // When a task is already open in the workspace, the open card says deactivate, and
            // onClick then calls openJobTask with a null task UUID.
            if(JWorkspace.getInstance().isTaskOpen())
            {
                ((TextView) getView().findViewById(R.id.tv_activate_task)).setText(R.string.v_t_deactivate_task);
            }

            // Observed with this dialog as lifecycle owner, and null values are skipped. Each new
            // task value re-runs inflateTask.
            model.task.observe(this, new Observer<JTask>()
            {
                @Override
                public void onChanged(JTask taskDto)
                {
                    if (taskDto != null){
                        inflateTask(taskDto);
                    }
                }
            });

            model.loadTask(getArguments().getString(JTask.class.getName()));
            // Clearing the arguments stops a later workspace load from adding a second observer
            // and loading the task again.
            setArguments(null);
        }
    }

    @Override
    protected void clearViews() {}

    @Override
    public void onSyncFinished()
    {
        // Reloads the same UUID, so the task must already have been loaded. The observer then
        // refreshes the views with firstLoad already false.
        model.loadTask(model.task.getValue().getUuid());
    }

    @Override
    public void onFilterChanged(String selectedCategory) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       // While loading is set, every menu item is reported as handled and nothing is done.
       if (loading)
            return true;

        JTask task = model.task.getValue();

        switch (item.getItemId())
        {
            case R.id.action_delete:
                openDeleteDialog(task, this);
                return true;
            case R.id.action_move:
                openMoveDialog(task);
                return true;
            case R.id.action_edit:
                // Editing is refused during a data sync, and the toast names the component.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(task)), false);
                    return true;
                }
                // Hides the open dialogs, then casts the parent to MapFragment to start task
                // creation mode with this task. The dialog must therefore be hosted by a
                // MapFragment.
                hideShowAllDialogs(true, true);
                ((MapFragment) getParentFragment()).startTaskCreationMode(task);
                return true;
            case R.id.action_camera:
                hideShowAllDialogs(true);
                // Records the job and task in the workspace before the new image is requested. The
                // video and point cases below do the same.
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).requestNewImage();
                return true;
            case R.id.action_video:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).requestNewVideo();
                return true;
            case R.id.action_point:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).startPointCreationMode(null);
                return true;
            case R.id.action_flash:
                flashFeature(task);
                return true;
            case R.id.action_info_job:
                openJobInfoDialog(task.getJobUuid());
                return true;
            case R.id.action_log:
                Bundle bundle = new Bundle();
                // The change log dialog receives the whole task, serialized under the "JCOMPONENT"
                // key.
                bundle.putSerializable("JCOMPONENT", model.task.getValue());
                ChangeLogDialog infoDialog = new ChangeLogDialog();
                infoDialog.setArguments(bundle);
                infoDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
        }

        return false;
    }

    @Override
    public void onClick(View view)
    {
        JTask task = model.task.getValue();

        switch (view.getId()) {
            case R.id.cv_videos:
                openVideoListDialog(task.getJobUuid(), task.getUuid());
                break;
            case R.id.cv_images:
                openImageListDialog(task.getJobUuid(), task.getUuid());
                break;
            case R.id.cv_open:
                // Toggles the open task. If a task is open, openJobTask gets a null task UUID.
                // Otherwise the map zooms to the task when it has geometry and opens it with its
                // job. Both paths then close all dialogs.
                if(JWorkspace.getInstance().isTaskOpen())
                    getMapFragment().openJobTask(model.task.getValue().getJobUuid(), null);
                else
                {
                    if(task.hasGeometry())
                        zoomFeature(task);
                    getMapFragment().openJobTask(model.task.getValue().getJobUuid(), model.task.getValue().getUuid());
                }
                closeAllDialogs();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_taskinfo, container, false);
    }

    @Override
    protected void initViews(View view)
    {
        initToolbar(R.string.d_t_task);
    }

    private void inflateTask(JTask task)
    {
        View view = getView();

        if (firstLoad)
            showHideMenuItem(R.id.action_log, true);

        CardView cvImages = view.findViewById(R.id.cv_images);
        CardView cvVideos = view.findViewById(R.id.cv_videos);
        // With the menu, the badges show the image and video counts and the cards respond to
        // clicks. Without it, the open frame and the grid are hidden.
        if(hasMenu)
        {
            JobInfoDialog.setBadge(cvImages.findViewById(R.id.tv_image_badge), task.getNumberOfImages());
            JobInfoDialog.setBadge(cvVideos.findViewById(R.id.tv_video_badge), task.getNumberOfVideos());

            cvImages.setOnClickListener(this);
            cvVideos.setOnClickListener(this);
            view.findViewById(R.id.cv_open).setOnClickListener(this);
        }
        else
        {
            getView().findViewById(R.id.fl_open).setVisibility(View.GONE);
            getView().findViewById(R.id.gridLayout).setVisibility(View.GONE);
        }

        // Priority
        JImageTextView tvPriority = view.findViewById(R.id.tv_priority);
        tvPriority.setText(task.getPriorityString());
        tvPriority.setImageDrawable(TaskIconHelper.getInstance().getDarawable(task.getPriority()));

        // Type
        JTextView tvType = view.findViewById(R.id.tv_type);
        tvType.setText(task.getType());

        // Name
        JTextView tvName = view.findViewById(R.id.tv_name);
        tvName.setText(task.getName());

        // Job
        JSpanBuilder sbJob = new JSpanBuilder();
        // The job line is built as the job name in the primary color, a space, then the topic in
        // brackets, for example a job "Roads" with topic "Repair" gives "Roads (Repair)".
        sbJob.appendWithSpace(task.getJobName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
        sbJob.append("(" + task.getJobTopic() + ")");

        // Job Image
        JImageTextView textViewJob = view.findViewById(R.id.tv_job);

        // The right-hand job menu is added only on the first load, and only when no job is open,
        // no JobInfoDialog is showing and hasMenu is true.
        if(!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) && firstLoad && hasMenu)
            textViewJob.inflateRightMenu(this, R.menu.menu_job_info_blue);
        textViewJob.setText(sbJob.build());
        textViewJob.setTitleColor(getActivity().getColor(R.color.colorAccent));
        Drawable jobIcon = JobIconHelper.getInstance().getDarawable(task.getJobPriority());
        textViewJob.setImageDrawable(jobIcon);

        // Progress
        JTextView tvProgress = view.findViewById(R.id.tv_progress);
        tvProgress.setText(task.getProgressString());

        // DueDate
        String duedate = task.getDueDate();
        JTextView tvDuedate = view.findViewById(R.id.tv_duedate);

        // An empty due date clears the text and hides the view. A critical due date is drawn in
        // red, any other in the default color.
        if(!duedate.isEmpty())
        {
            JSpanBuilder sbDuedate = new JSpanBuilder();
            if(task.isCriticalDueDate())
                sbDuedate.append(task.getDueDate(), new ForegroundColorSpan(Color.RED));
            else
                sbDuedate.append(task.getDueDate());
            tvDuedate.setText(sbDuedate.build());
        }
        else
            tvDuedate.setText("");

        tvDuedate.setVisibility(duedate.isEmpty() ? View.GONE : View.VISIBLE);

        // Responsibility
        JTextView tvResponsibility = view.findViewById(R.id.tv_responsibility);
        tvResponsibility.setText(JSpanBuilder.getLineSeperatedUserSapn(task.getResponsibilityName(), task.getResponsibility()));

        // Created By
        JTextView tvCreatedBy = view.findViewById(R.id.tv_created_by);
        tvCreatedBy.setText(JSpanBuilder.getLineSeperatedUserSapn(task.getCreatedByName(), task.getCreatedBy()));

        // Created Date
        JTextView tvCeatedDate = view.findViewById(R.id.tv_created_date);
        tvCeatedDate.setText(task.getCreatedDate());

        // Description
        String description = task.getDescription();
        JTextView tvDescription = view.findViewById(R.id.tv_description);
        tvDescription.setText(description);
        tvDescription.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);

        // Info
        String info = task.getInfo();
        // The model decides whether the info is shown as a JSONView built from its field list or
        // as plain text. Either view is hidden when the info is empty.
        if(model.isUseJSON())
        {
            JSONView tvInfo = view.findViewById(R.id.gp_info);
            tvInfo.setString(model.getFieldList(), info);
            tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }
        else
        {
            JTextView tvInfo = view.findViewById(R.id.tv_info);
            tvInfo.setText(info);
            tvInfo.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }

        // Toolbar Subtitle
        setToolbarSubtitle(task.getName());

        if(hasMenu)
        {
            // The menu is inflated only on the first load. Later loads only change which items are
            // visible.
            if (firstLoad)
                initActionMenu(R.menu.dialog_taskinfo, false);

            // Edit, delete and move follow the task's editable flag, while the change log item is
            // always shown.
            boolean isTaskEditable = task.isEditable();

            showHideMenuItem(R.id.action_edit, isTaskEditable);
            showHideMenuItem(R.id.action_delete, isTaskEditable);
            showHideMenuItem(R.id.action_move, isTaskEditable);
            showHideMenuItem(R.id.action_log, true);
        }
        else
        {
            if(firstLoad)
                initActionMenu(R.menu.menu_single_flash_white, false);
        }

        // Tasks without geometry lose the flash action in both menu variants.
        if(!task.hasGeometry())
            showHideMenuItem(R.id.action_flash, false);

        // Cleared after all first-load setup, then the menu is shown and the loading indicator
        // stops.
        firstLoad = false;
        showHideActionMenu(true);
        showLoading(false);
    }

    @Override
    protected void onCustomBackPressed()
    {
        super.onCustomBackPressed();
    }

    @Override
    public void deleteConfirmed(JComponent pJComponent)
    {
        // Turns the loading indicator on and registers the deletion observer before the delete
        // request is made.
        showLoading(true);
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer jComponentContainer) {
                // Checks the captured component, not the emitted container. When it is non-null,
                // the dialog dismisses and the map fragment's onSyncFinished is called.
                if (pJComponent != null)
                {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });

        model.deleteComponent(pJComponent);
    }
}
