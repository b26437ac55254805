/*
 * Shows the details of a single map point in a dialog and offers the actions available on it.
 * getDialog stores the point uuid in the arguments; once the workspace is loaded, the dialog
 * observes the model's point LiveData and then asks the model to load that uuid. Each non-null
 * point is rendered by inflatePoint, and a null point closes the dialog. The firstLoad flag is
 * shared between renders so that one-time menu setup runs only on the first render. Deletion goes
 * through ComponentDeleteDialog, which calls deleteConfirmed, and the deletion result arrives
 * through the model's componenetDeleted LiveData.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponentContainer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.points.PointInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ChangeLogDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.ComponentDeleteDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.fragments.MapFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

/**
 * A point info dialog instance
 *
 */
public class PointInfoDialogBackup extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback{

    /**
     * Created in createModel and scoped to this dialog, so it outlives view rebuilds; its point
     * LiveData is the single source read by the menu actions and by onSyncFinished.
     */
    private PointInfoModel model;
    /**
     * True until the first inflatePoint finishes. It keeps the job and task side menus and the log
     * menu item from being set up again when the point is reloaded, for example after a sync.
     */
    private boolean firstLoad = true;

    /**
     * Public so the framework can recreate the dialog. Callers use getDialog, so the point uuid
     * argument is always set.
     */
    public PointInfoDialogBackup(){
        super();
    }

    /**
     * Builds the dialog with the point uuid under the JPoint class-name key, which
     * onWorkspaceLoaded reads back to load the point.
     */
    public static PointInfoDialogBackup getDialog(String uuid){
        PointInfoDialogBackup dialog = new PointInfoDialogBackup();
        Bundle bundle = new Bundle();
        // The key must match the getString call in onWorkspaceLoaded; with a different key the
        // lookup yields null and the load has no uuid.
        bundle.putString(JPoint.class.getName(), uuid);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pointinfo,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item){
        // While loading, the menu click is consumed and ignored, so no action runs on a point that
        // is not loaded yet.
        if (loading) return true;
        JPoint point = model.point.getValue();

        switch (item.getItemId()) {
            case R.id.action_delete:
                openDeleteDialog(model.point.getValue(),this);
                return true;
            case R.id.action_edit:
                // Editing is refused while a data sync is running, and the toast names the
                // component instead.
                if (JApplication.isDataSyncRunning()) {
                    JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(point)),false);
                    return true;
                }
                // Hides the open dialogs before the map fragment enters point creation mode with
                // this point, so the map can be edited; it assumes the parent fragment is a
                // MapFragment.
                hideShowAllDialogs(true,true);
                ((MapFragment)getParentFragment()).startPointCreationMode(point);
                return true;
            case R.id.action_flash:
                flashFeature(point);
                return true;
            case R.id.action_info_job:
                openJobInfoDialog(point.getJobUuid());
                return true;
            case R.id.action_info_task:
                openTaskInfoDialog(point.getTaskUuid());
                return true;
            case R.id.action_log:
                Bundle bundle = new Bundle();
                // The change log dialog receives the whole point serialized under the "JCOMPONENT"
                // key, not just its uuid.
                bundle.putSerializable("JCOMPONENT", model.point.getValue());
                ChangeLogDialog changeLogDialog = new ChangeLogDialog();
                changeLogDialog.setArguments(bundle);
                changeLogDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                return true;
            case R.id.action_move:
                openMoveDialog(point);
                return true;
            default:
                return false;
        }
    }



    @Override
    protected void initViews(View view ) {
        // Sets up the title and an action menu, with false passed to initActionMenu; the menu is
        // revealed by showHideActionMenu(true) at the end of inflatePoint.
        initToolbar(R.string.d_t_point);
        initActionMenu(R.menu.dialog_imageinfo, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        if (getArguments() != null) {
            // The observer is registered before loadPoint so that the loaded value is delivered to
            // it; because the dialog is the lifecycle owner, updates stop once the dialog is
            // destroyed.
            model.point.observe(this, new Observer<JPoint>() {
                @Override
                public void onChanged(JPoint point) {
                    if(point != null) {
                        inflatePoint(point);
                    }else {
                        // A null point, for example after the point was removed, leaves nothing to
                        // show, so the dialog closes.
                        dismiss();
                    }
                }
            });
            // The uuid comes from the arguments set in getDialog; when there are no arguments,
            // nothing is observed or loaded.
            model.loadPoint(getArguments().getString(JPoint.class.getName()));
        }
    }

    @Override
    protected void createModel() {
        // Obtained through ViewModelProvider with this dialog as owner, so the same model instance
        // is returned after recreation.
        model = new ViewModelProvider(this).get(PointInfoModel.class);
    }

    @Override
    public void onSyncFinished() {
        // Reloads the point by the uuid of the currently held value, which requires a point to
        // have been loaded already; the new value reaches inflatePoint through the observer.
        model.loadPoint(model.point.getValue().getUuid());
    }

    private void inflatePoint(JPoint point){
        View view = getView();

        //category
        JImageTextView tv_catergory = view.findViewById(R.id.tv_category);
        // The category text is also the lookup key for its icon in PointIconHelper.
        tv_catergory.setText(point.getCategory());
        tv_catergory.setImageDrawable(PointIconHelper.getInstance().getDarawable(point.getCategory()));

        // created by
        JTextView tv_createdBy = view.findViewById(R.id.tv_created_by);
        // The creator's display name and id are combined into one line-separated span.
        tv_createdBy.setText(JSpanBuilder.getLineSeperatedUserSapn(point.getCreatedByName(),point.getCreatedBy()));

        // created date
        JTextView tv_createdDate = view.findViewById(R.id.tv_created_date);
        tv_createdDate.setText(point.getCreatedDate());

        //job and task
        if(JWorkspace.getInstance().useJob2Map()){

            //job
            String jobName = point.getJobName();
            // The job row, and the task row under it, are filled only in Job2Map workspaces and
            // only for points that are not in the global job.
            if(!point.isGlobalJob()) {
                JImageTextView tv_job = view.findViewById(R.id.tv_job);
                // The job-info side menu is offered only when no job is open, no JobInfoDialog is
                // already showing, and this is the first render; this prevents stacking a second
                // job dialog.
                if(!JWorkspace.getInstance().isJobOpen() && !hasDialogOpen(JobInfoDialog.class) && firstLoad){
                    tv_job.inflateRightMenu(this,R.menu.menu_job_info_blue);
                }
                JSpanBuilder jobSpan = new JSpanBuilder();
                // The job name is coloured with the primary colour and followed by the job topic
                // in parentheses, for example name "Main" and topic "Water" give "Main (Water)".
                jobSpan.appendWithSpace(jobName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                jobSpan.append("("+point.getJobTopic()+")");
                tv_job.setText(jobSpan.build());
                tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(point.getJobPriority()));
                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                tv_job.setVisibility(View.VISIBLE);

                //task
                if(!point.getTaskUuid().isEmpty()) {
                    // This runs only when the point has a non-empty task uuid, so points without a
                    // task show no task row.
                    String taskName = point.getTaskName();
                    JImageTextView tv_task = view.findViewById(R.id.tv_task);
                    // Follows the same rule as the job menu: the side menu appears only if no task
                    // is open, no TaskInfoDialog is showing, and this is the first render.
                    if(!JWorkspace.getInstance().isTaskOpen() && !hasDialogOpen(TaskInfoDialog.class) && firstLoad){
                        tv_task.inflateRightMenu(this,R.menu.menu_task_info_blue);
                    }
                    JSpanBuilder taskSpan = new JSpanBuilder();
                    taskSpan.appendWithSpace(taskName, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                    taskSpan.append("("+point.getTaskType()+")");
                    tv_task.setText(taskSpan.build());
                    tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(point.getTaskPriority()));
                    tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                    tv_task.setVisibility(View.VISIBLE);
                }
            }
        }

        //info1
        String info1 = point.getInfo1();
        // Each info field is shown either as a JSONView driven by the model's field list or as
        // plain text, depending on the model's JSON flag for that field; an empty string hides the
        // view, so info1 "" gives GONE.
        if(model.isUseJSON()){
            JSONView gp_info1 = view.findViewById(R.id.gp_info_1);
            gp_info1.setString(model.getFieldList(), info1);
            gp_info1.setVisibility(info1.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            JTextView tv_info1 = view.findViewById(R.id.tv_info1);
            tv_info1.setText(info1);
            tv_info1.setVisibility(info1.isEmpty() ? View.GONE : View.VISIBLE);
        }

        //info2
        String info2 = point.getInfo2();
        if(model.isUseJSON2()){
            JSONView gp_info2 = view.findViewById(R.id.gp_info_2);
            gp_info2.setString(model.getFieldList2(), info2);
            gp_info2.setVisibility(info2.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            JTextView tv_info2 = view.findViewById(R.id.tv_info2);
            tv_info2.setText(info2);
            tv_info2.setVisibility(info2.isEmpty() ? View.GONE : View.VISIBLE);
        }

        //info3
        String info3 = point.getInfo3();
        if(model.isUseJSON3()){
            JSONView gp_info3 = view.findViewById(R.id.gp_info_3);
            gp_info3.setString(model.getFieldList3(), info3);
            gp_info3.setVisibility(info3.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            JTextView tv_info3 = view.findViewById(R.id.tv_info3);
            tv_info3.setText(info3);
            tv_info3.setVisibility(info3.isEmpty() ? View.GONE : View.VISIBLE);
        }

        //value1
        String value1 = point.getValue1();
        JTextView tv_value1 = view.findViewById(R.id.tv_value1);
        tv_value1.setText(value1);
        tv_value1.setVisibility(value1.isEmpty() ? View.GONE : View.VISIBLE);

        //value2
        String value2 = point.getValue2();
        JTextView tv_value2 = view.findViewById(R.id.tv_value2);
        tv_value2.setText(value2);
        tv_value2.setVisibility(value2.isEmpty() ? View.GONE : View.VISIBLE);

        //value3
        String value3 = point.getValue3();
        JTextView tv_value3 = view.findViewById(R.id.tv_value3);
        tv_value3.setText(value3);
        tv_value3.setVisibility(value3.isEmpty() ? View.GONE : View.VISIBLE);

        //date
        String date = point.getDate();
        JTextView tv_date = view.findViewById(R.id.tv_date);
        tv_date.setText(date);
        tv_date.setVisibility(date.isEmpty() ? View.GONE : View.VISIBLE);

        //objectid
        String objectId = point.getObjectId();
        JTextView tv_object = view.findViewById(R.id.tv_object);
        tv_object.setText(objectId);
        tv_object.setVisibility(objectId.isEmpty() ? View.GONE: View.VISIBLE);

        //show details
        boolean editable = point.isEditable();
        // Edit and delete follow the point's editable flag on every render; move is toggled only
        // in Job2Map workspaces.
        showHideMenuItem(R.id.action_edit, editable);
        showHideMenuItem(R.id.action_delete, editable);
        if(JWorkspace.getInstance().useJob2Map()) showHideMenuItem(R.id.action_move, editable);
        // The log item is made visible once, on the first render, and is never hidden again here.
        if(firstLoad) showHideMenuItem(R.id.action_log, true);
        firstLoad =false;

        // The action menu and content are revealed only after the whole point has been written
        // into the views.
        showHideActionMenu(true);
        showLoading(false);
    }

    @Override
    protected void clearViews() {
    }

    @Override
    protected void onCustomBackPressed() {
        super.onCustomBackPressed();
    }

   @Override
   public void onFilterChanged(String field) {}

    @Override
    public void deleteConfirmed(JComponent jComponent) {
        // The loading indicator stays on until the component deletion is reported and the dialog
        // is dismissed.
        showLoading(true);
        // The observer is attached before deleteComponent is called so it receives the result; on
        // delivery the dialog closes and the map fragment reloads its data through onSyncFinished.
        model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
            @Override
            public void onChanged(JComponentContainer component) {
                if(jComponent != null) {
                    dismiss();
                    getMapFragment().onSyncFinished();
                }
            }
        });
        model.deleteComponent(jComponent);
    }
}
