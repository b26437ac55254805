/*
 * Shows the details of one task in a dialog hosted by the map fragment, and routes toolbar and
 * card actions back to that fragment, the shared workspace and other dialogs. A factory method
 * stores the task uuid, and optionally a menu flag, in the arguments. initViews builds a vertical
 * list of labelled rows. Once the workspace is loaded, the dialog observes the task LiveData of
 * its TaskInfoModel and fills the rows in inflateTask. The firstLoad flag limits one-time setup,
 * such as inflating the action menu, to the first delivered task, while later deliveries only
 * refresh values and item visibility. Image reloads and deletions report back through further
 * LiveData fields of the same model.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageRecyclerView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTaskControllView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

public class TaskInfoDialog extends JInfoDialog implements OnJComponentListener, View.OnClickListener, ComponentDeleteDialog.JDeleteCallback {

    /**
     * Static, so one LayoutParams object is shared by every row added through addView in all
     * instances. initViews resets its margins each time views are built.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private LinearLayout ll_content;
    private TaskInfoModel model;
    private JTaskControllView taskControllView;
    private JTextView tv_duedate;
    private JTextView tv_created_by;
    private JTextView tv_created_date;
    private JImageTextView tv_job;
    private JTextView tv_object;
    private JTextView tv_description;
    private JTextView tv_progress;
    private JTextView tv_responsibility;
    private JTextView tv_name;
    private JImageTextView tv_priority;
    private JImageRecyclerView imageRecyclerView;
    private JTextView tv_type;
    private JTextView tv_info;
    private JSONView gp_info;
    /**
     * True until inflateTask has run once. It guards the menu inflation and the job-row menu so
     * they are added only on the first task delivery.
     */
    private boolean firstLoad = true;
    /**
     * Copied from the "INFO" argument in onWorkspaceLoaded, defaulting to true. When false, the
     * open area, the media grid and the full action menu are replaced by a reduced layout.
     */
    private boolean hasMenu = true;
    private boolean taskRequested = false;

    /**
     * Instances are created through getDialog, which always supplies the task uuid argument. The
     * fragment manager also uses this constructor on recreation and restores the arguments.
     */
    public TaskInfoDialog() {
    }

    /**
     * Stores the task uuid keyed by the JTask class name. Without an "INFO" entry, the dialog
     * later reads hasMenu as true.
     */
    public static TaskInfoDialog getDialog(String taskUuid) {
        TaskInfoDialog dialog = new TaskInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JTask.class.getName(), taskUuid);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Also stores hasMenu under "INFO", so a caller can request the reduced dialog that only
     * carries the flash menu.
     */
    public static TaskInfoDialog getDialog(String taskUuid, boolean hasMenu) {
        TaskInfoDialog dialog = new TaskInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString(JTask.class.getName(), taskUuid);
        bundle.putBoolean("INFO", hasMenu);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The generic element-info layout supplies the ll_content container that receives every
        // row built in initViews.
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        ll_content = null;
        taskControllView = null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // While a load is running, every menu item is consumed without acting.
        if (loading)
            return true;

        // The task is read from LiveData on each selection. The menu is only inflated inside
        // inflateTask, which runs for a non-null task.
        JTask task = model.task.getValue();
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                // Editing is refused during a data sync, and a toast names the component.
                // Otherwise all dialogs are hidden and the parent enters task creation mode with
                // this task, which requires the parent fragment to be a MapFragment.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(task)), false);
                } else {
                    hideShowAllDialogs(true, true);
                    ((MapFragment) getParentFragment()).startTaskCreationMode(task);
                }

                return true;

            case R.id.action_delete:
                openDeleteDialog(task, this);
                return true;

            case R.id.action_move:
                openMoveDialog(task);
                return true;

            case R.id.action_info_job:
                openJobInfoDialog(task.getJobUuid());
                return true;

            case R.id.action_flash:
                flashFeature(task);
                return true;

            case R.id.action_camera:
                // The camera, point and video actions all follow the same steps. They hide the
                // dialogs, set this task's job and task uuids as the workspace multimedia target,
                // then hand control to the map fragment, so the new media belongs to this task.
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).requestNewImage();
                return true;

            case R.id.action_point:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).startPointCreationMode(null);
                return true;

            case R.id.action_video:
                hideShowAllDialogs(true);
                JWorkspace.getInstance().setMultimediaJobTask(task.getJobUuid(), task.getUuid());
                ((MapFragment) getParentFragment()).requestNewVideo();
                return true;

            case R.id.action_log:
                // The change-log dialog receives the whole task as a Serializable under
                // "JCOMPONENT", not just its uuid.
                Bundle componentBundle = new Bundle();
                componentBundle.putSerializable("JCOMPONENT", model.task.getValue());

                ChangeLogDialog changeLogDialog = new ChangeLogDialog();
                changeLogDialog.setArguments(componentBundle);
                changeLogDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;

            default:
                // Unknown ids return false so the host can handle them.
                return false;
        }
    }

    @Override
    public void onClick(View view) {
        JTask task = model.task.getValue();

        // The open card works as a toggle. When a task is already open in the workspace, it
        // reopens the job with a null task uuid. Otherwise it zooms to the task if it has geometry
        // and opens the job with this task. In both cases all dialogs close afterwards. The image
        // and video cards open media lists filtered to this job and task.
        switch (view.getId()) {
            case R.id.cv_open:
                if (JWorkspace.getInstance().isTaskOpen()) {
                    getMapFragment().openJobTask(model.task.getValue().getJobUuid(), null);
                } else {
                    if (task.hasGeometry()) {
                        zoomFeature(task);
                    }
                    getMapFragment().openJobTask(model.task.getValue().getJobUuid(), model.task.getValue().getUuid());
                }
                closeAllDialogs();
                break;

            case R.id.cv_images:
                openImageListDialog(task.getJobUuid(), task.getUuid());
                break;

            case R.id.cv_videos:
                openVideoListDialog(task.getJobUuid(), task.getUuid());
                break;
        }
    }

    @Override
    protected void initViews(View rootView) {
        initToolbar(R.string.d_t_task);

        ll_content = rootView.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts dp to pixels for the current display. For example, at density 2.0, 24 dp
        // becomes 48 px and 8 dp becomes 16 px; the int cast drops any fractional pixel.
        final int leftRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, r.getDisplayMetrics());
        final int topBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(leftRightMargin, topBottomMargin, leftRightMargin, 0);

        // Rows appear on screen in the order of these addView calls.
        taskControllView = new JTaskControllView(getContext());
        addView(taskControllView);

        tv_priority = new JImageTextView(getContext());
        tv_priority.setTitel(getString(R.string.v_t_priority));
        addView(tv_priority);

        tv_duedate = new JTextView(getContext());
        tv_duedate.setTitel(getString(R.string.v_t_due_date));
        // Due date, object, description and info start hidden. inflateTask shows each of them only
        // when the task has a non-empty value.
        tv_duedate.setVisibility(View.GONE);
        addView(tv_duedate);

        tv_progress = new JTextView(getContext());
        tv_progress.setTitel(getString(R.string.v_t_progress));
        addView(tv_progress);

        tv_responsibility = new JTextView(getContext());
        tv_responsibility.setTitel(getString(R.string.v_t_responsibility));
        addView(tv_responsibility);

        tv_job = new JImageTextView(getContext());
        tv_job.setTitel(getString(R.string.v_t_job));
        addView(tv_job);

        tv_name = new JTextView(getContext());
        tv_name.setTitel(getString(R.string.v_t_name));
        addView(tv_name);

        tv_type = new JTextView(getContext());
        tv_type.setTitel(getString(R.string.v_t_type));
        addView(tv_type);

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

        // Both tv_info and gp_info are created, but inflateTask fills only one of them, chosen by
        // model.isUseJSON().
        gp_info = new JSONView(getContext());
        gp_info.setTitle(getString(R.string.v_t_info));
        gp_info.setVisibility(View.GONE);
        addView(gp_info);

        // Stays hidden here; inflateTask and the image reload observer both feed it the model's
        // image list.
        imageRecyclerView = new JImageRecyclerView(this);
        imageRecyclerView.setVisibility(View.GONE);
        addView(imageRecyclerView);
    }

    @Override
    protected void onWorkspaceLoaded() {
        if (getArguments() != null && !taskRequested) {
            hasMenu = getArguments().getBoolean("INFO", true);

            // When a task is already open, the control view offers deactivation, which matches the
            // toggle in onClick.
            if (JWorkspace.getInstance().isTaskOpen()) {
                taskControllView.setActivationText(R.string.v_t_deactivate_task);
            }

            model.task.observe(this, new Observer<JTask>() {
                @Override
                public void onChanged(@Nullable JTask task) {
                    // Null deliveries are ignored, so the rows keep their last values.
                    if (task != null)
                        inflateTask(task);
                }
            });

            model.loadTask(getArguments().getString(JTask.class.getName()));

            // The flag means the observer registration and the initial load run only once per
            // instance. hasMenu has already been copied into its field.
            taskRequested = true;
        }

        // Registered on every workspace load, outside the once-only block. After handling a true
        // value it posts false back, so a delivery of the current value does not repeat the reload
        // handling.
        model.imagesReloaded.observe(this, imagesReloaded -> {
            if (imagesReloaded) {
                showLoading(false);

                imageRecyclerView.init(model.getImageList());

                model.imagesReloaded.postValue(false);
            }
        });
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment through ViewModelProvider(this), so the loaded task survives
        // configuration changes along with the model.
        model = new ViewModelProvider(this).get(TaskInfoModel.class);
    }

    @Override
    public void onFilterChanged(String filter) {
        // Only the "IMG" filter is handled. It shows the loading indicator and asks the model to
        // reload images; completion arrives through imagesReloaded.
        switch (filter) {
            case "IMG":
                showLoading(true);
                model.reloadImages();
                break;
        }
    }

    @Override
    public void onSyncFinished() {
        // Reloads only when a task is loaded already; a load still in progress delivers fresh data.
        JTask task = model.task.getValue();
        if (task != null)
            model.loadTask(task.getUuid());
    }

    /**
     * Runs for each non-null task the model delivers, including reloads after a sync. It must
     * therefore tolerate repeated calls, which is why the one-time steps check firstLoad.
     */
    private void inflateTask(JTask t) {
        View rootView = getView();

        if (firstLoad)
            showHideMenuItem(R.id.action_log, true);

        CardView cv_images = taskControllView.findViewById(R.id.cv_images);
        CardView cv_videos = taskControllView.findViewById(R.id.cv_videos);

        // With the menu, the image and video badges show the task's counts and the cards and open
        // button use this dialog as click listener. Without it, the open area and the media grid
        // are hidden instead.
        if (hasMenu) {
            TextView imageTextView = cv_images.findViewById(R.id.tv_image_badge);
            JobInfoDialog.setBadge(imageTextView, t.getNumberOfImages());

            TextView videoTextView = cv_videos.findViewById(R.id.tv_video_badge);
            JobInfoDialog.setBadge(videoTextView, t.getNumberOfVideos());

            cv_images.setOnClickListener(this);
            cv_videos.setOnClickListener(this);

            View openView = taskControllView.findViewById(R.id.cv_open);
            openView.setOnClickListener(this);
        } else {
            View startTaskLayout = taskControllView.findViewById(R.id.fl_open);
            startTaskLayout.setVisibility(View.GONE);
            View gridLayout = taskControllView.findViewById(R.id.gridLayout);
            gridLayout.setVisibility(View.GONE);
        }

        tv_priority.setText(t.getPriorityString());
        tv_priority.setImageDrawable(TaskIconHelper.getInstance().getDarawable(t.getPriority()));

        tv_type.setText(t.getType());

        tv_name.setText(t.getName());

        JSpanBuilder spanBuilder = new JSpanBuilder();

        // The job row shows the job name in the primary colour, a space, then the topic in
        // parentheses. For example, job Road with topic Repair gives "Road (Repair)".
        spanBuilder.appendWithSpace(t.getJobName(), new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
        spanBuilder.append("(" + t.getJobTopic() + ")");

        // The job-info menu is added to the job row only when all four conditions hold: no job is
        // open, no JobInfoDialog is showing, this is the first load, and the full menu is enabled.
        if (!JWorkspace.getInstance().isJobOpen()) {
            if (!hasDialogOpen(JobInfoDialog.class) && firstLoad && hasMenu) {
                tv_job.inflateRightMenu(TaskInfoDialog.this, R.menu.menu_job_info_blue);
            }
        }

        tv_job.setText(spanBuilder.build());
        tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
        tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(t.getJobPriority()));

        tv_progress.setText(t.getProgressString());

        String due = t.getDueDate();
        // A non-empty due date is drawn in red when the task marks it as critical. An empty one
        // clears the text and hides the row.
        if (!due.isEmpty()) {
            JSpanBuilder dueSpanBuilder = new JSpanBuilder();
            if (t.isCriticalDueDate())
                dueSpanBuilder.append(t.getDueDate(), new ForegroundColorSpan(Color.RED));
            else dueSpanBuilder.append(t.getDueDate());

            tv_duedate.setText(dueSpanBuilder.build());
        } else tv_duedate.setText("");
        tv_duedate.setVisibility(due.isEmpty() ? View.GONE : View.VISIBLE);

        tv_responsibility.setText(JSpanBuilder.getLineSeperatedUserSapn(t.getResponsibilityName(), t.getResponsibility()));

        tv_created_by.setText(JSpanBuilder.getLineSeperatedUserSapn(t.getCreatedByName(), t.getCreatedBy()));
        tv_created_date.setText(t.getCreatedDate());

        String object = t.getObjectId();
        tv_object.setText(object);
        tv_object.setVisibility(object.isEmpty() ? View.GONE : View.VISIBLE);

        String description = t.getDescription();
        tv_description.setText(description);
        tv_description.setVisibility(description.isEmpty() ? View.GONE : View.VISIBLE);

        String info = t.getInfo();
        // The other info view keeps its initial hidden state.
        if(model.isUseJSON()){
            gp_info.setString(model.getFieldList(), info);
            gp_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            tv_info.setText(info);
            tv_info.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);
        }

        imageRecyclerView.init(model.getImageList());
        setToolbarSubtitle(t.getName());

        if (hasMenu) {
            // The action menu is inflated once. On later loads, edit, delete and move are only
            // shown or hidden according to isEditable, so changed edit rights from a reload take
            // effect.
            if (firstLoad)
                initActionMenu(R.menu.dialog_taskinfo, false);

            boolean editable = t.isEditable();
            showHideMenuItem(R.id.action_edit, editable);
            showHideMenuItem(R.id.action_delete, editable);
            showHideMenuItem(R.id.action_move, editable);
            showHideMenuItem(R.id.action_log, true);
        } else {
            if (firstLoad)
                initActionMenu(R.menu.menu_single_flash_white, false);
        }

        // Applies to both menu variants: without geometry, the flash action is hidden.
        if (!t.hasGeometry()) {
            showHideMenuItem(R.id.action_flash, false);
        }

        // Cleared before the menu is shown, so later deliveries skip the one-time steps above.
        firstLoad = false;
        showHideActionMenu(true);

        showLoading(false);
    }

    @Override
    protected void onCustomBackPressed() {
        super.onCustomBackPressed();
    }

    @Override
    public void deleteConfirmed(JComponent component) {
        showLoading(true);

        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer container) {
                if (component != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });

        model.deleteComponent(component);
    }

    /**
     * Needs ll_content to be set, so it is only usable from initViews onwards. Each view gets the
     * shared static layout params.
     */
    private void addView(View view) {
        view.setLayoutParams(layoutParams);

        ll_content.addView(view);
    }
}
