/*
 * Shows one job's details in a dialog and offers actions on it. The job's uuid arrives in the
 * fragment arguments under the JJob class name. initViews builds the field rows in code inside
 * ll_content. Once the workspace is loaded, the dialog observes the model's job and image LiveData
 * and asks the model to load that job. Each job emitted is written into the rows by inflateJob,
 * which also wires the control cards and the action menu, while a null job closes the dialog; card
 * clicks, menu items and the delete callback then read the current job back from the model.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JJobControllView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;

public class JobInfoDialog extends JInfoDialog
        implements OnJComponentListener, View.OnClickListener, ComponentDeleteDialog.JDeleteCallback {

    /**
     * Builds a dialog for the job with this uuid. Because no INFO flag is stored,
     * onWorkspaceLoaded falls back to true, so the control cards and the full job menu are shown.
     */
    public static JobInfoDialog getDialog(String uuid) {
        JobInfoDialog dialog = new JobInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JJob.class.getName(), uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Works like the one-argument factory, but stores info under INFO, which becomes hasMenu. With
     * false, the open button and card grid are hidden and the single flash menu is used instead of
     * the job menu.
     */
    public static JobInfoDialog getDialog(String uuid, boolean info) {
        JobInfoDialog dialog = new JobInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JJob.class.getName(), uuid);
        bundle.putBoolean("INFO", info);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * One params object is shared by every row added through addView, and because it is static it
     * is shared across instances too. initViews resets its margins on each run, so all rows get
     * 24dp side and 8dp top spacing.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private JobInfoModel model;

    private LinearLayout ll_content;

    private JTextView tv_name;
    private JTextView tv_number;
    private JTextView tv_topic;
    private JTextView tv_object;
    private JTextView tv_created_date;
    private JTextView tv_created_by;
    private JTextView tv_responsibility;
    private JTextView tv_description;
    private JTextView tv_info;
    private JSONView gp_info;

    private JImageTextView tv_priority;
    private JJobControllView jobControllView;
    private JImageRecyclerView imageRecyclerView;

    /**
     * Stays true until inflateJob has run once, so the action menu is inflated only for the first
     * job emitted and later reloads only toggle its items.
     */
    private boolean firstLoad = true;
    /**
     * Read from the INFO argument in onWorkspaceLoaded. It decides whether badges, card listeners
     * and the full job menu are set up.
     */
    private boolean hasMenu = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void initViews(View view) {
        initToolbar(R.string.d_t_job);

        ll_content = view.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts dp to pixels for the screen density, and the int cast truncates: 24dp at
        // density 2.0 gives 48 px.
        int dp24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());

        ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(dp24, dp8, dp24, 0);

        // Rows appear on screen in the order of these addView calls.
        jobControllView = new JJobControllView(getContext());
        addView(jobControllView);

        tv_priority = new JImageTextView(getContext());
        tv_priority.setTitel(getString(R.string.v_t_job_status));
        addView(tv_priority);

        tv_responsibility = new JTextView(getContext());
        tv_responsibility.setTitel(getString(R.string.v_t_responsibility));
        addView(tv_responsibility);

        tv_name = new JTextView(getContext());
        tv_name.setTitel(getString(R.string.v_t_name));
        addView(tv_name);

        tv_number = new JTextView(getContext());
        tv_number.setTitel(getString(R.string.v_t_number));
        // Optional rows start hidden, and inflateJob shows each one only when the job's value for
        // it is non-empty.
        tv_number.setVisibility(View.GONE);
        addView(tv_number);

        tv_topic = new JTextView(getContext());
        tv_topic.setTitel(getString(R.string.v_t_topic));
        addView(tv_topic);

        tv_created_date = new JTextView(getContext());
        tv_created_date.setTitel(getString(R.string.v_t_creation_date));
        addView(tv_created_date);

        tv_created_by = new JTextView(getContext());
        tv_created_by.setTitel(getString(R.string.v_t_creator));
        addView(tv_created_by);

        tv_object = new JTextView(getContext());
        tv_object.setTitel(getString(R.string.v_t_object));
        tv_object.setVisibility(View.GONE);
        addView(tv_object);

        tv_description = new JTextView(getContext());
        tv_description.setTitel(getString(R.string.v_t_description));
        tv_description.setVisibility(View.GONE);
        addView(tv_description);

        tv_info = new JTextView(getContext());
        tv_info.setTitel(getString(R.string.v_t_info));
        tv_info.setVisibility(View.GONE);
        addView(tv_info);

        // Info has two possible views: inflateJob fills gp_info when the model uses JSON fields
        // and tv_info otherwise, showing only the one it filled on that call.
        gp_info = new JSONView(getContext());
        gp_info.setTitle(getString(R.string.v_t_info));
        gp_info.setVisibility(View.GONE);
        addView(gp_info);

        // Receives the model's image list after every job load and after every image reload.
        imageRecyclerView = new JImageRecyclerView(this);
        imageRecyclerView.setVisibility(View.GONE);
        addView(imageRecyclerView);
    }

    /**
     * Applies the shared margins before adding, so every row carries the same layout params
     * object.
     */
    private void addView(View view) {
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }

    @Override
    protected void createModel() {
        // Scoped to this dialog, so the job and image state outlive configuration changes of the
        // fragment.
        model = new ViewModelProvider(this).get(JobInfoModel.class);
    }

    @Override
    protected void onWorkspaceLoaded() {
        if (getArguments() != null) {

            // Defaults to true when the dialog was created without the INFO flag.
            hasMenu = getArguments().getBoolean("INFO", true);
            // With a job already open, the open card is relabelled to deactivate it, and with a
            // task open as well the card grid is hidden.
            if (JWorkspace.getInstance().isJobOpen()) {
                jobControllView.setActivationText(R.string.v_t_deactivate_job);
                if (JWorkspace.getInstance().isTaskOpen()) {
                    jobControllView.findViewById(R.id.gridLayout).setVisibility(View.GONE);
                }
            }

            // A null job closes the dialog, and any other job refreshes every row and the menu.
            model.job.observe(this, new Observer<JJob>() {
                @Override
                public void onChanged(JJob job) {
                    if (job != null) {
                        inflateJob(job);
                    } else {
                        dismiss();
                    }
                }
            });
            // Only a true value is acted on, and it is reset afterwards so the same reload is not
            // handled twice; the false that postValue later delivers falls through this check.
            model.imagesReloaded.observe(this, reloaded -> {
                if (reloaded) {
                    showLoading(false);
                    imageRecyclerView.init(model.getImageList());
                    model.imagesReloaded.postValue(false);
                }
            });

            // Clearing the arguments after the load makes any later call of this method skip the
            // whole block, so observers are not registered a second time and the job is not
            // reloaded.
            model.loadJob(getArguments().getString(JJob.class.getName()));
            setArguments(null);
        }
    }

    @Override
    protected void clearViews() {

    }

    @Override
    public void onFilterChanged(String filter) {
        // Only the IMG filter reloads images, and the loading indicator stays up until
        // imagesReloaded reports true. The filter must not be null.
        if (filter.equals("IMG")) {
            showLoading(true);
            model.reloadImages();
        }
    }

    @Override
    public void onSyncFinished() {
        // Reloads by the uuid of the job already shown; a sync that finishes while no job is held
        // reloads nothing.
        JJob job = model.job.getValue();
        if (job != null) {
            model.loadJob(job.getUuid());
        }
    }

    /**
     * Runs on every emission of model.job, including reloads after a sync, so each view is set or
     * hidden anew rather than only filled once.
     */
    private void inflateJob(JJob job) {
        setToolbarSubtitle(job.getName());

        getView();
        CardView cv_open = jobControllView.findViewById(R.id.cv_open);
        CardView cv_tasks = jobControllView.findViewById(R.id.cv_tasks);
        CardView cv_images = jobControllView.findViewById(R.id.cv_images);
        CardView cv_videos = jobControllView.findViewById(R.id.cv_videos);

        // With hasMenu, the three count badges are filled and all four cards get this dialog as
        // their click listener; without it, the open button and card grid are hidden and no
        // listeners are set.
        if (hasMenu) {
            TextView tv_tasks = cv_tasks.findViewById(R.id.tv_task_badge);
            setBadge(tv_tasks, job.getNumberOfTasks());

            TextView tv_images = cv_images.findViewById(R.id.tv_image_badge);
            setBadge(tv_images, job.getNumberOfImages());

            TextView tv_videos = cv_videos.findViewById(R.id.tv_video_badge);
            setBadge(tv_videos, job.getNumberOfVideos());

            cv_tasks.setOnClickListener(this);
            cv_images.setOnClickListener(this);
            cv_videos.setOnClickListener(this);

            cv_open.setOnClickListener(this);
        } else {
            jobControllView.findViewById(R.id.fl_open).setVisibility(View.GONE);
            jobControllView.findViewById(R.id.gridLayout).setVisibility(View.GONE);
        }

        tv_priority.setText(job.getPriorityString());
        tv_priority.setImageDrawable(JobIconHelper.getInstance().getDarawable(job.getPriority()));

        tv_topic.setText(job.getTopic());
        tv_responsibility.setText(JSpanBuilder.getLineSeperatedUserSapn(job.getResponsibilityName(),
                job.getResponsibility()));
        tv_created_by.setText(
                JSpanBuilder.getLineSeperatedUserSapn(job.getCreatedByName(), job.getCreatedBy()));

        tv_name.setText(job.getName());
        tv_created_date.setText(job.getCreatedDate());

        // Description, info, number and object id each hide their row when empty. isEmpty is
        // called on them, so the job must return non-null strings.
        String value = job.getDescription();
        tv_description.setText(value);
        tv_description.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);

        value = job.getInfo();
        // The model decides the info format. JSON info is rendered against the model's field list,
        // and plain info is shown as text.
        if (model.isUseJSON()) {
            gp_info.setString(model.getFieldList(), value);
            gp_info.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            tv_info.setText(value);
            tv_info.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }

        value = job.getNumber();
        tv_number.setText(value);
        tv_number.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);

        value = job.getObjectId();
        tv_object.setText(value);
        tv_object.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);

        // Item visibility is set on every load so delete and edit follow the current job's
        // editable flag. The task item is only ever switched on here, when the workspace holds a
        // job uuid but no task uuid.
        if (hasMenu) {
            if (firstLoad) {
                initActionMenu(R.menu.dialog_jobinfo, false);
            }

            showHideMenuItem(R.id.action_delete, job.isEditable());
            showHideMenuItem(R.id.action_edit, job.isEditable());
            if (JWorkspace.getInstance().getJobUuid() != null
                    && JWorkspace.getInstance().getTaskUuid() == null)
                showHideMenuItem(R.id.action_task, true);
            showHideMenuItem(R.id.action_log, true);
        } else {
            if (firstLoad) {
                initActionMenu(R.menu.menu_single_flash_white, false);
            }
        }
        // Refreshes the images with each job load, independently of the IMG filter reload.
        imageRecyclerView.init(model.getImageList());

        // Cleared only after the menu setup above, so a later load skips initActionMenu and only
        // toggles items.
        firstLoad = false;
        showHideActionMenu(true);
        showLoading(false);
    }

    /**
     * Shows a positive count, padding it with spaces below 100 so 7 becomes " 7 " while 150 stays
     * "150"; zero or a negative count hides the badge.
     */
    public static void setBadge(TextView textView, int number) {
        if (number > 0) {
            if (number < 100)
                textView.setText(" " + number + " ");
            else
                textView.setText(String.valueOf(number));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The cards only get this listener inside inflateJob, which runs only for a non-null job,
        // so the job read below has already been loaded once.
        switch (view.getId()) {
            case R.id.cv_open:
                // With a job open, the card deactivates it by opening no job or task; otherwise it
                // zooms to this job and opens it. In both cases every dialog is then closed.
                if (JWorkspace.getInstance().isJobOpen()) {
                    getMapFragment().openJobTask(null, null);
                } else {
                    zoomFeature(model.job.getValue());
                    getMapFragment().openJobTask(model.job.getValue().getUuid(), null);
                }
                closeAllDialogs();
                break;
            case R.id.cv_tasks:
                openTaskListDialog(model.job.getValue().getUuid());
                break;
            case R.id.cv_images:
                openImageListDialog(model.job.getValue().getUuid(), null);
                break;
            case R.id.cv_videos:
                openVideoListDialog(model.job.getValue().getUuid(), null);
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu taps are swallowed while loading and reported as handled.
        if (loading)
            return true;

        JJob job = model.job.getValue();
        switch (item.getItemId()) {
            case R.id.action_delete:
                openDeleteDialog(model.job.getValue(), this);
                return true;
            case R.id.action_point:

                // Point creation is refused while a data sync runs, and the toast names the
                // component.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(
                            getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(job)),
                            false);
                    return true;
                }

                // Dialogs are hidden so the map is free for placing the point.
                hideShowAllDialogs(true, true);
                ((MapFragment) getParentFragment()).startPointCreationMode(null);
                break;
            case R.id.action_edit:
                hideShowAllDialogs(true);
                // Records this job as the multimedia target, with no task, before handing editing
                // over to the map fragment; camera and video do the same.
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment) getParentFragment()).startJobCreationMode(job);
                break;
            case R.id.action_task:
                hideShowAllDialogs(true);
                getMapFragment().startTaskCreationMode(null);
                break;
            case R.id.action_log:
                Bundle bundle = new Bundle();
                // The change log dialog gets the current job as a Serializable under JCOMPONENT.
                bundle.putSerializable("JCOMPONENT", model.job.getValue());

                ChangeLogDialog dialog = new ChangeLogDialog();
                dialog.setArguments(bundle);
                dialog.show(fragmentManager, ChangeLogDialog.class.getName());
                break;
            case R.id.action_flash:
                flashFeature(job);
                break;
            case R.id.action_camera:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment) getParentFragment()).requestNewImage();

                break;
            case R.id.action_video:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(job.getUuid(), null);
                ((MapFragment) getParentFragment()).requestNewVideo();

                break;
            default:
                // Unknown items return false so other handlers can process them.
                return false;
        }

        return true;
    }

    @Override
    protected void onCustomBackPressed() {
        super.onCustomBackPressed();
    }

    @Override
    public void deleteConfirmed(JComponent component) {
        // The observer tests the component that was passed in, not the container it receives. So
        // for a non-null component, any emission of componenetDeleted dismisses the dialog and
        // makes the map fragment refresh as it does after a sync.
        showLoading(true);

        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer jComponentContainer) {
                if (component != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });

        model.deleteComponent(component);
    }
}
