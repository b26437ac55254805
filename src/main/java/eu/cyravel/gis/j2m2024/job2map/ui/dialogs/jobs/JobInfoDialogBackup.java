/*
 * Shows the details of one job, identified by a UUID passed in the fragment arguments, and offers
 * actions on it. The static factories store the UUID under the JJob class name and, optionally, an
 * "INFO" flag that decides whether the action cards and the full menu are shown. Once the
 * workspace is loaded, the arguments are read once, the model's job LiveData is observed, and the
 * job is loaded. Each emission refills the views through inflateJob, and a null emission dismisses
 * the dialog. Menu items and card clicks hand the job to the map fragment or to other dialogs, and
 * deletion comes back through the delete callback.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

import android.os.Bundle;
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
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.jobs.JobInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;

public class JobInfoDialogBackup extends JInfoDialog implements OnJComponentListener, View.OnClickListener, ComponentDeleteDialog.JDeleteCallback {
    private JobInfoModel model;
    /**
     * Lets inflateJob inflate the action menu only on its first run; later emissions only toggle
     * the visibility of menu items.
     */
    private boolean firstLoad = true;
    /**
     * Defaults to true and is overwritten from the "INFO" argument in onWorkspaceLoaded, before
     * the job observer is registered, so inflateJob always sees the final value.
     */
    private boolean hasMenu = true;
    private boolean argumentsHandled = false;

    /**
     * Puts no "INFO" entry in the arguments, so hasMenu later reads its default of true and the
     * full menu and cards appear.
     */
    public static JobInfoDialogBackup getDialog(String uuid){
        JobInfoDialogBackup jobInfoDialog = new JobInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JJob.class.getName(), uuid);
        jobInfoDialog.setArguments(args);

        return jobInfoDialog;
    }

    /**
     * Passing false hides the open button and the card grid and shows only the single flash menu.
     */
    public static JobInfoDialogBackup getDialog(String uuid, boolean hasMenu){
        JobInfoDialogBackup jobInfoDialog = new JobInfoDialogBackup();
        Bundle args = new Bundle();
        args.putString(JJob.class.getName(), uuid);
        args.putBoolean("INFO" , hasMenu);
        jobInfoDialog.setArguments(args);

        return jobInfoDialog;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.dialog_jobinfo, viewGroup, false);
    }

    /**
     * While loading, every item is consumed and ignored. Otherwise the current job is read from
     * the LiveData. Unknown ids return false so other handlers may process them.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if(loading){
            return true;
        }
        JJob job = model.job.getValue();
        switch (menuItem.getItemId()){
            case R.id.action_camera:
                // The job is recorded in the workspace as the multimedia target (with no task)
                // before the map fragment starts the capture; the edit and video cases use the
                // same order.
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment)getParentFragment()).requestNewImage();
                return true;
            case R.id.action_delete:
                openDeleteDialog(model.job.getValue(), this);
                return true;
            case R.id.action_edit:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment)getParentFragment()).startJobCreationMode(job);
                return true;
            case R.id.action_flash:
                flashFeature(job);
                return true;
            case R.id.action_log:
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("JCOMPONENT", model.job.getValue());
                ChangeLogDialog changeLogDialog = new ChangeLogDialog();
                changeLogDialog.setArguments(bundle1);
                changeLogDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
            case R.id.action_point:
                // Placeholder point creation is refused while a data sync runs; the toast names
                // the component.
                if(JApplication.isDataSyncRunning()){
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(job)), false);
                    return true;
                }
                hideShowAllDialogs(true, true);
                ((MapFragment)getParentFragment()).startPointCreationMode(null);
                return true;
            case R.id.action_task:
                hideShowAllDialogs(true);
                getMapFragment().startTaskCreationMode(null);
                return true;
            case R.id.action_video:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment)getParentFragment()).requestNewVideo();
                return true;
            default:
                return false;
        }
    }

    protected void initViews(View view) {
        initToolbar(R.string.d_t_job);
    }

    protected void onWorkspaceLoaded() {
        // With no arguments nothing is loaded and the views stay empty.
        if (getArguments() != null && !argumentsHandled) {
            // A missing "INFO" entry counts as true.
            hasMenu = getArguments().getBoolean("INFO", true);

            // If a job is already open, the activate label switches to the deactivate text; if a
            // task is open as well, the card grid is hidden.
            if (JWorkspace.getInstance().isJobOpen()) {
                ((TextView) getView().findViewById(R.id.tv_activate_job)).setText(R.string.v_t_deactivate_job);
                if (JWorkspace.getInstance().isTaskOpen()) {
                    getView().findViewById(R.id.gridLayout).setVisibility(View.GONE);
                }
            }
            // The observer is tied to this fragment's lifecycle, so it stops when the fragment is
            // destroyed.
            model.job.observe(this, new Observer<JJob>() {
                public void onChanged(JJob jJob) {
                    if (jJob != null) {
                        inflateJob(jJob);
                    } else {
                        dismiss();
                    }
                }
            });

            model.loadJob(getArguments().getString(JJob.class.getName()));
            // Setting the flag makes the block above run only once per dialog instance.
            // After that the job lives in the ViewModel, which is scoped to this fragment, and
            // later calls neither register the observer again nor reload.
            argumentsHandled = true;
        }

    }

    /**
     * Scoping the ViewModel to this fragment keeps the loaded job across configuration changes.
     */
    protected void createModel() {
        model = new ViewModelProvider(this).get(JobInfoModel.class);
    }

    /**
     * Reloads the same UUID after a sync, and the observer then refreshes every view through
     * inflateJob.
     */
    public void onSyncFinished() {
        model.loadJob(model.job.getValue().getUuid());
    }

    /**
     * Runs on each non-null job emission and reads everything from getView(), so it relies on the
     * view already being created.
     */
    private void inflateJob(JJob job) {
         setToolbarSubtitle(job.getName());
        View view = getView();
        CardView cv_open = view.findViewById(R.id.cv_open);
        CardView cv_tasks = view.findViewById(R.id.cv_tasks);
        CardView cv_images = view.findViewById(R.id.cv_images);
        CardView cv_videos = view.findViewById(R.id.cv_videos);

        // With the menu, the badges show counts and all four cards route to onClick; without it,
        // the open button and grid are hidden and no click listeners are set.
        if (hasMenu) {
            setBadge(cv_tasks.findViewById(R.id.tv_task_badge), job.getNumberOfTasks());
            setBadge(cv_images.findViewById(R.id.tv_image_badge), job.getNumberOfImages());
            setBadge(cv_videos.findViewById(R.id.tv_video_badge), job.getNumberOfVideos());
            cv_tasks.setOnClickListener(this);
            cv_images.setOnClickListener(this);
            cv_videos.setOnClickListener(this);
            cv_open.setOnClickListener(this);
        } else {
            getView().findViewById(R.id.fl_open).setVisibility(View.GONE);
            getView().findViewById(R.id.gridLayout).setVisibility(View.GONE);
        }

        JImageTextView tv_priority = view.findViewById(R.id.tv_priority);
        tv_priority.setText(job.getPriorityString());
        tv_priority.setImageDrawable(JobIconHelper.getInstance().getDarawable(job.getPriority()));
        ((JTextView) view.findViewById(R.id.tv_topic)).setText(job.getTopic());
        ((JTextView) view.findViewById(R.id.tv_responsibility)).setText(JSpanBuilder.getLineSeperatedUserSapn(job.getResponsibilityName(), job.getResponsibility()));
        ((JTextView) view.findViewById(R.id.tv_created_by)).setText(JSpanBuilder.getLineSeperatedUserSapn(job.getCreatedByName(), job.getCreatedBy()));
        ((JTextView) view.findViewById(R.id.tv_name)).setText(job.getName());
        ((JTextView) view.findViewById(R.id.tv_created_date)).setText(job.getCreatedDate());
        String description = job.getDescription();
        JTextView tv_description = view.findViewById(R.id.tv_description);
        tv_description.setText(description);
        // An empty description hides its view instead of leaving a blank line; the info and number
        // fields below follow the same rule.
        tv_description.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);
        String info = job.getInfo();



        // The info text is shown either as structured fields built from the model's field list, or
        // as plain text, depending on the model setting.
        if(model.isUseJSON()){
            JSONView gp_info = view.findViewById(R.id.gp_info);
            gp_info.setString(model.getFieldList(), info);
            gp_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }else {
            JTextView tv_info = view.findViewById(R.id.tv_info);
            tv_info.setText(info);
            tv_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }
        String number = job.getNumber();
        JTextView tv_number = view.findViewById(R.id.tv_number);
        tv_number.setText(number);
        tv_number.setVisibility(number.isEmpty() ? View.GONE : View.VISIBLE);
        if(hasMenu){
            if (firstLoad) {
                initActionMenu(R.menu.dialog_jobinfo, false);
            }
            showHideMenuItem(R.id.action_delete, job.isEditable());
            showHideMenuItem(R.id.action_edit, job.isEditable());
            // The task action is switched on only when the workspace has an open job but no open
            // task.
            if(JWorkspace.getInstance().getJobUuid() != null && JWorkspace.getInstance().getTaskUuid() == null) {
                showHideMenuItem(R.id.action_task, true);
            }
            showHideMenuItem(R.id.action_log, true);
        }else {
            if (firstLoad ) {
                initActionMenu(R.menu.menu_single_flash_white, false);
            }
        }
        // Cleared after the menu is inflated so later reloads do not inflate it again.
        firstLoad = false;
        showHideActionMenu(true);
        showLoading(false);
    }


    /**
     * For example, 7 becomes " 7 " (padded), 150 becomes "150", and 0 or a negative count hides
     * the badge.
     */
    public static void setBadge(TextView view, int count) {

        if(count > 0) {
            if(count < 100) {
                view.setText(" " + count + " ");
            }else {
                view.setText(String.valueOf(count));
            }
            view.setVisibility(View.VISIBLE);
        }else {
            view.setVisibility(View.GONE);
        }
    }

    public void onClick(View view){
        switch (view.getId()){
            case R.id.cv_images:
                openImageListDialog(model.job.getValue().getUuid(), null);
                return;
            case R.id.cv_open:
                // If a job is already open, openJobTask is called with nulls. Otherwise the map
                // zooms to this job and opens it by UUID. Either way all dialogs then close.
                if(JWorkspace.getInstance().isJobOpen()){
                    getMapFragment().openJobTask(null, null);
                }else {
                    zoomFeature(model.job.getValue());
                    getMapFragment().openJobTask(model.job.getValue().getUuid(), null);
                }
                closeAllDialogs();
                return;
            case R.id.cv_tasks:
                openTaskListDialog(model.job.getValue().getUuid());
                return;
            case R.id.cv_videos:
                openVideoListDialog(model.job.getValue().getUuid(), null);
                return;
        }
    }

    protected void onCustomBackPressed() {
        super.onCustomBackPressed();
    }

    /**
     * Shows loading, registers the deletion observer before asking the model to delete, and on the
     * result dismisses this dialog and lets the map fragment reload through onSyncFinished.
     */
    public void deleteConfirmed(final JComponent component) {
        showLoading(true);
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            public void onChanged(JComponentContainer jComponentContainer) {
                if (component != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });
        model.deleteComponent(component);
    }

    /**
     * Filter events need no handling here.
     */
    public void onFilterChanged(String filter) {
    }

    protected void clearViews() {
    }
}
