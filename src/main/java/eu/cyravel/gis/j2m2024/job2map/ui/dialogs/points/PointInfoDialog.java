/*
 * Shows the stored details of one point, found by the UUID passed in the arguments, and offers
 * edit, move, delete, job or task info, flash and change-log actions. getDialog stores the UUID,
 * and onWorkspaceLoaded observes model.point before asking the model to load it. A non-null point
 * goes to inflatePoint, which fills the rows created in initViews, hides rows with empty values
 * and sets which menu items are shown; a null point dismisses the dialog. onSyncFinished reloads
 * the same UUID, and the firstLoad flag keeps the right-side info menus and the log item from
 * being set up again on reloads. Deletion is confirmed through deleteConfirmed, which waits on the
 * model's deletion result before closing.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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
 * Acts as the delete callback for openDeleteDialog and as a component listener whose sync hook
 * reloads the point.
 */
public class PointInfoDialog extends JInfoDialog implements OnJComponentListener, ComponentDeleteDialog.JDeleteCallback {
        //Views
        private LinearLayout        ll_content;
        private JImageTextView      tv_category, tv_job, tv_task;
        private JTextView           tv_created_by, tv_created_date, tv_info1, tv_info2, tv_info3, tv_object,
                tv_date, tv_value1, tv_value2, tv_value3;
        private JSONView            gp_info_1, gp_info_2, gp_info_3;

        /**
         * One static instance is shared by every row added through addView and by all instances of
         * this dialog; initViews sets its margins again each time it runs.
         */
        private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * True until the first inflatePoint finishes; it limits some menu setup to the first
         * render.
         */
        private boolean firstLoad = true;

        //Model
        private PointInfoModel model;

        public PointInfoDialog() {  }

        /**
         * The UUID is stored under JPoint's class name, the same key onWorkspaceLoaded reads.
         */
        public static PointInfoDialog getDialog(String uuid) {
                PointInfoDialog dialog = new PointInfoDialog();
                Bundle b = new Bundle();
                b.putString(JPoint.class.getName(), uuid);
                dialog.setArguments(b);
                return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(R.layout.dialog_elementinfo, container,false);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // While loading, every item is consumed and ignored, so no action can act on a
                // point that is not yet loaded.
                if (loading) {
                        return true;
                }

                JPoint point = model.point.getValue();
                switch (item.getItemId()) {
                        case R.id.action_edit:
                                // Editing is refused while a data sync runs; the toast names the
                                // point through getComponentName.
                                if (JApplication.isDataSyncRunning()){
                                        JToast.showToast(getString(R.string.t_can_not_edit_placeholder_sync_running, getComponentName(point)), false);
                                        return true;
                                }
                                hideShowAllDialogs(true, true);
                                ((MapFragment)getParentFragment()).startPointCreationMode(point);
                                return true;
                        case R.id.action_move:
                                openMoveDialog(point);
                                return true;
                        case R.id.action_delete:
                                // Passing this as the callback routes the confirmation back to
                                // deleteConfirmed.
                                openDeleteDialog(model.point.getValue(), this);
                                return true;
                        case R.id.action_info_job:
                                openJobInfoDialog(point.getJobUuid());
                                return true;
                        case R.id.action_info_task:
                                openTaskInfoDialog(point.getTaskUuid());
                                return true;
                        case R.id.action_flash:
                                flashFeature(point);
                                return true;
                        case R.id.action_log:
                        // The change log dialog receives the current point as a Serializable under
                        // the "JCOMPONENT" key.
                        Bundle b = new Bundle();
                        b.putSerializable("JCOMPONENT", model.point.getValue());
                        ChangeLogDialog logDialog = new ChangeLogDialog();
                        logDialog.setArguments(b);
                        logDialog.show(fragmentManager, ChangeLogDialog.class.getName());
                        return true;
                        // Ids not handled here return false, so they are left to other handlers.
                        default:
                                return false;
                }
        }

        @Override
        protected void initViews(View v) {
                initToolbar(R.string.d_t_point);

                ll_content              = v.findViewById(R.id.ll_content);

                Resources r = getResources();
                // Converts 24dp side margins and an 8dp top margin to whole pixels; at a density
                // of 2.0 that gives 48 and 16, with the int cast truncating any fraction.
                int px       = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
                int margin  = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
                ((LinearLayout.LayoutParams) layoutParams).setMargins(px, margin, px, 0);

                // Rows are appended in this order, which fixes their order on screen; only
                // category, creation date and creator start visible, and the rest stay GONE until
                // inflatePoint has a value for them.
                tv_category             = new JImageTextView(getContext());
                tv_category.setTitel(getString(R.string.v_t_category));
                addView(tv_category);
                tv_job                  = new JImageTextView(getContext());
                tv_job.setTitel(getString(R.string.v_t_job));
                tv_job.setVisibility(View.GONE);
                addView(tv_job);
                tv_task                 = new JImageTextView(getContext());
                tv_task.setTitel(getString(R.string.v_t_task));
                tv_task.setVisibility(View.GONE);
                addView(tv_task);

                tv_info1                = new JTextView(getContext());
                tv_info1.setTitel(getString(R.string.v_t_info_1));
                tv_info1.setVisibility(View.GONE);
                addView(tv_info1);
                // Each info field has both a plain text row and a JSONView row; inflatePoint fills
                // and shows at most one of the two, depending on the model's JSON flag for that
                // field.
                gp_info_1               = new JSONView(getContext());
                gp_info_1.setTitle(getString(R.string.v_t_info_1));
                gp_info_1.setVisibility(View.GONE);
                addView(gp_info_1);

                tv_info2                = new JTextView(getContext());
                tv_info2.setTitel(getString(R.string.v_t_info_2));
                tv_info2.setVisibility(View.GONE);
                addView(tv_info2);
                gp_info_2               = new JSONView(getContext());
                gp_info_2.setTitle(getString(R.string.v_t_info_2));
                gp_info_2.setVisibility(View.GONE);
                addView(gp_info_2);

                tv_info3                = new JTextView(getContext());
                tv_info3.setTitel(getString(R.string.v_t_info_3));
                tv_info3.setVisibility(View.GONE);
                addView(tv_info3);
                gp_info_3               = new JSONView(getContext());
                gp_info_3.setTitle(getString(R.string.v_t_info_3));
                gp_info_3.setVisibility(View.GONE);
                addView(gp_info_3);

                tv_value1               = new JTextView(getContext());
                tv_value1.setTitel(getString(R.string.v_t_value_1));
                tv_value1.setVisibility(View.GONE);
                addView(tv_value1);

                tv_value2               = new JTextView(getContext());
                tv_value2.setTitel(getString(R.string.v_t_value_2));
                tv_value2.setVisibility(View.GONE);
                addView(tv_value2);

                tv_value3               = new JTextView(getContext());
                tv_value3.setTitel(getString(R.string.v_t_value_3));
                tv_value3.setVisibility(View.GONE);
                addView(tv_value3);

                tv_date                 = new JTextView(getContext());
                tv_date.setTitel(getString(R.string.v_t_date));
                tv_date.setVisibility(View.GONE);
                addView(tv_date);

                tv_created_date         = new JTextView(getContext());
                tv_created_date.setTitel(getString(R.string.v_t_creation_date));
                addView(tv_created_date);

                tv_created_by           = new JTextView(getContext());
                tv_created_by.setTitel(getString(R.string.v_t_creator));
                addView(tv_created_by);

                tv_object               = new JTextView(getContext());
                tv_object.setTitel(getString(R.string.v_t_object));
                tv_object.setVisibility(View.GONE);
                addView(tv_object);

                // additional stuff
                initActionMenu(R.menu.dialog_imageinfo, false);
        }

        @Override
        protected void onWorkspaceLoaded() {
                // Without arguments no observer is attached and nothing is loaded.
                if (getArguments() != null) {
                        model.point.observe(this, new Observer<JPoint>() {
                                @Override
                                public void onChanged(JPoint element) {
                                        // A null value means the point could not be provided,
                                        // which closes the dialog.
                                        if (element != null){
                                                inflatePoint(element);
                                        } else {
                                                // no point available, so close
                                                dismiss();
                                        }
                                }
                        });

                        // The observer is attached before the load starts, and every later change
                        // to model.point, such as a reload after a sync, runs inflatePoint again.
                        model.loadPoint(getArguments().getString(JPoint.class.getName()));
                }
        }

        @Override
        protected void createModel() {
                model = new ViewModelProvider(this).get(PointInfoModel.class);
        }

        @Override
        public void onSyncFinished() {
                // Reloads the same point after a sync, if a point has been loaded already.
                JPoint point = model.point.getValue();
                // Nothing is reloaded until a first point has arrived; a reload runs inflatePoint
                // with firstLoad already false.
                if (point != null) {
                        model.loadPoint(point.getUuid());
                }
        }

        private void inflatePoint(JPoint point) {
                getView();

                // category
                tv_category.setText(point.getCategory());
                // The icon is looked up by the point's category string.
                tv_category.setImageDrawable(PointIconHelper.getInstance().getDarawable(point.getCategory()));
                // creator info
                tv_created_by.setText(JSpanBuilder.getLineSeperatedUserSapn(point.getCreatedByName(), point.getCreatedBy()));
                tv_created_date.setText(point.getCreatedDate());

                // job
                if (JWorkspace.getInstance().useJob2Map()) {
                        String jobtt    = point.getJobName();
                        // Job and task rows are filled only when Job2Map is in use and the point's
                        // job is not the global job; otherwise they keep their current state,
                        // which is GONE from initViews unless an earlier render showed them.
                        if (!point.isGlobalJob()){
                                // The job info menu is added only on the first render, when no job
                                // is open and no JobInfoDialog is showing, so reloads do not add
                                // it twice.
                                if (!JWorkspace.getInstance().isJobOpen()
                                        && !hasDialogOpen(JobInfoDialog.class)
                                        && firstLoad) {
                                        tv_job.inflateRightMenu(this, R.menu.menu_job_info_blue);
                                }
                                JSpanBuilder spanBuilder = new JSpanBuilder();
                                // The text is the job name in the primary color, followed by the
                                // job topic in parentheses.
                                spanBuilder.appendWithSpace(jobtt, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                                spanBuilder.append("("+point.getJobTopic()+")");
                                tv_job.setText(spanBuilder.build());
                                tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(point.getJobPriority()));
                                tv_job.setTitleColor(getActivity().getColor(R.color.colorAccent));
                                tv_job.setVisibility(View.VISIBLE);

                                // task
                                if (!point.getTaskUuid().isEmpty()) {
                                        // Reached only when the point has a non-empty task UUID;
                                        // the task row then follows the same pattern as the job
                                        // row, using the task type in parentheses and the task
                                        // priority icon.
                                        jobtt = point.getTaskName();
                                        if (!JWorkspace.getInstance().isTaskOpen()
                                                && !hasDialogOpen(TaskInfoDialog.class)
                                                && firstLoad) {
                                                tv_task.inflateRightMenu(this, R.menu.menu_task_info_blue);
                                        }
                                        spanBuilder = new JSpanBuilder();
                                        spanBuilder.appendWithSpace(jobtt, new ForegroundColorSpan(getActivity().getColor(R.color.colorPrimary)));
                                        spanBuilder.append("(" + point.getTaskType() + ")");
                                        tv_task.setText(spanBuilder.build());
                                        tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(point.getTaskPriority()));
                                        tv_task.setTitleColor(getActivity().getColor(R.color.colorAccent));
                                        tv_task.setVisibility(View.VISIBLE);
                                }
                        }
                }

                // infos
                String s = point.getInfo1();
                // The model's JSON flag decides whether info 1 is shown as parsed fields through
                // the model's field list or as plain text. An empty string hides the chosen view,
                // and the other view stays GONE.
                if (model.isUseJSON()){
                        gp_info_1.setString(model.getFieldList(), s);
                        gp_info_1.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                } else {
                        tv_info1.setText(s);
                        tv_info1.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                }

                s = point.getInfo2();
                if (model.isUseJSON2()){
                        gp_info_2.setString(model.getFieldList2(), s);
                        gp_info_2.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                } else {
                        tv_info2.setText(s);
                        tv_info2.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                }

                s = point.getInfo3();
                if (model.isUseJSON3()){
                        gp_info_3.setString(model.getFieldList3(), s);
                        gp_info_3.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                } else {
                        tv_info3.setText(s);
                        tv_info3.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                }

                // values
                s = point.getValue1();
                // Each value row is shown only when its string is non-empty; re-rendering can hide
                // a row that an earlier point showed.
                tv_value1.setText(s);
                tv_value1.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                s = point.getValue2();
                tv_value2.setText(s);
                tv_value2.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);
                s = point.getValue3();
                tv_value3.setText(s);
                tv_value3.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);

                // date
                s = point.getDate();
                tv_date.setText(s);
                tv_date.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);

                // object
                s = point.getObjectId();
                tv_object.setText(s);
                tv_object.setVisibility(s.isEmpty()? View.GONE : View.VISIBLE);

                // menu
                boolean editable = point.isEditable();
                // Edit and delete follow isEditable on every render; move is only adjusted when
                // Job2Map is in use.
                showHideMenuItem(R.id.action_edit, editable);
                showHideMenuItem(R.id.action_delete, editable);
                if (JWorkspace.getInstance().useJob2Map()){
                        showHideMenuItem(R.id.action_move, editable);
                }
                // The log item is shown once on the first render and is left as it is on later
                // renders.
                if (firstLoad){
                        showHideMenuItem(R.id.action_log,true);
                }
                firstLoad = false;

                // finish inflating now
                showHideActionMenu(true);

                // Loading ends only after the views and menu are updated.
                showLoading(false);
        }

        @Override
        protected void clearViews() {

        }

        @Override
        protected void onCustomBackPressed() {
                // Adds nothing to the base behavior.
                super.onCustomBackPressed();
        }

        @Override
        public void onFilterChanged(String formatShortName) {

        }

        @Override
        public void deleteConfirmed(JComponent component) {
                // The loading state is shown while the model carries out the deletion.
                showLoading(true);

                // The null check is on the component passed in, not on the emitted container, so
                // any emission closes the dialog whenever a component was given.
                model.componenetDeleted.observe(this, new Observer<JComponentContainer>() {
                        @Override
                        public void onChanged(JComponentContainer deletedCompoent) {
                                if (component != null) {
                                        dismiss();
                                        getMapFragment().onSyncFinished();//refreeshte die anderen Map Anteile
                                }
                        }
                });
                // The observer is attached before the deletion starts, so its result is not
                // missed.
                model.deleteComponent(component);
        }
        /**
         * Every row gets the shared layout parameters; ll_content must already be bound, which is
         * why initViews binds it before adding any row.
         */
        private void addView(View v) {
                v.setLayoutParams(layoutParams);
                ll_content.addView(v);
        }
}
