/*
 * Lets the user move the component passed in the arguments to another job and, when the model says
 * the component is not a task, to another task of that job. createModel builds a
 * ComponentMoveModel from the serialized component, initViews wires the two spinners and their
 * menus, and onWorkspaceLoaded registers the sort-result listeners and LiveData observers before
 * starting model.loadComponent. The loadingFinished observer fills both spinners, picking a job
 * triggers model.loadTasks, and the taskLoadingFinished observer refills the task spinner. On back
 * press the spinner selections are compared with the model's current assignment, and a
 * confirmation dialog calls model.save, whose movingFinished signal closes the dialog and notifies
 * the map fragment. Filter changes, sort results and sync callbacks reload the lists through the
 * same observers.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JComponent;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.misc.ComponentMoveModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs.JobSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskInfoDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks.TaskSortBottomDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

/**
 * Implements OnJComponentListener so that filter changes and finished syncs reach onFilterChanged
 * and onSyncFinished.
 */
public class ComponentMoveDialog extends JDialogFragment implements OnJComponentListener {

    /**
     * Obtained from the fragment's ViewModel store in createModel, so it outlives view recreation;
     * every observer and spinner callback reads and writes selection state through it.
     */
    private ComponentMoveModel model;

    /**
     * Render rules for the spinner items; their getDrawable methods read the model, so they must
     * only be used after createModel has run.
     */
    private JSpinnerAdapter.JSpinnerConfig<JJob> jobConfig;
    private JSpinnerAdapter.JSpinnerConfig<JTask> taskConfig;

    private final boolean firstLoad=true;
    /**
     * Supplies the colors and text sizes used for the spans built in the spinner configs.
     */
    private final ResourceHelper rs = ResourceHelper.getInstance();

    private JSpinner sp_job;
    private JSpinner sp_task;

    private JTextView tv_info;

    private String title;



    /**
     * Dialog Helper Method
     */
    public static ComponentMoveDialog getDialog(JComponent component) {
        // The component travels as a Serializable under the "JCOMPONENT" key, and createModel
        // reads it back with the same key.
        ComponentMoveDialog dialog = new ComponentMoveDialog();
        Bundle args = new Bundle();
        args.putSerializable("JCOMPONENT", component);
        dialog.setArguments(args);
        return dialog;

    }

    /**
     * Override Methods
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.dialog_componentmove,container,false);
    }

    /**
     * Initialize Views and Classes
     */
    @Override
    protected void clearViews() {
        // Releases view and adapter-config references; the model is kept, because it lives in the
        // ViewModel store rather than in the view.
        tv_info=null;
        sp_job=null;
        sp_task=null;
        jobConfig=null;
        taskConfig=null;

    }

    @Override
    protected void initViews(View v) {

        /** Declaration **/
        tv_info = v.findViewById(R.id.tv_info);
        // The spinner fields must be assigned before toggleFilterIndicator runs, since that method
        // picks its branch by comparing its argument with these fields.
        sp_job= v.findViewById(R.id.sp_job);
        sp_task= v.findViewById(R.id.sp_task);

        //Color the filter indicators by filter state
        toggleFilterIndicator(sp_job);
        toggleFilterIndicator(sp_task);

        /** Configurations **/

        jobConfig = new JSpinnerAdapter.JSpinnerConfig<JJob>() {
            @Override
            public boolean validate(JSpinnerItem<JJob> value, String errorMessage) {
                // Every job selection is accepted; no error message is produced.
                return true;
            }


            @Override
            public CharSequence getText(JSpinnerItem<JJob> value) {
                // Builds the dropdown row: for real jobs the name in the primary color, then
                // topic, creator name and creation date in smaller colored spans; the "global_job"
                // entry shows only its name.
                JSpanBuilder builder = new JSpanBuilder();
                JJob jJob = value.getContent();
                String title = jJob.getName();
                if (!jJob.getUuid().equals("global_job")) {
                    String topic = jJob.getTopic();
                    String autor = jJob.getCreatedByName();

                    //set builder
                    builder.appendWithSpace(title, new ForegroundColorSpan(rs.colorPrimary));
                    builder.appendWithLineBreak(topic, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorAccent));
                    builder.appendWithLineBreak(autor, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
                    builder.append(jJob.getCreatedDate(), new AbsoluteSizeSpan(rs.dimenSmall));
                }else {
                    builder.append(title);
                }
                return builder.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<JJob> value) {
                // Builds the collapsed label, e.g. name "Roads" with topic "Survey" gives "Roads"
                // followed by "(Survey)" in a small gray span; the "global_job" entry shows only
                // its name.
                JSpanBuilder builder = new JSpanBuilder();
                JJob jJob = value.getContent();
                String title = jJob.getName();
                if (!jJob.getUuid().equals("global_job")) {
                    String topic = "("+jJob.getTopic()+")";
                    //set builder
                    builder.appendWithSpace(title);
                    builder.append(topic, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
                }else {
                    builder.append(title);
                }
                return builder.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JJob> value) {
                // Content is already typed as JJob, so this check only rules out null content,
                // which yields no icon.
                if(value.getContent() instanceof JJob) {
                    JJob job = value.getContent();
                    // The icon is looked up by the job priority converted to a String.
                    return model.getJobIconHelper().getDarawable(String.valueOf(job.getPriority()));
                }else
                    return null;
            }

        };



        taskConfig = new JSpinnerAdapter.JSpinnerConfig<JTask>() {
            @Override
            public boolean validate(JSpinnerItem<JTask> value, String errorMessage) {
                return true;
            }


            @Override
            public CharSequence getText(JSpinnerItem<JTask> value) {
                JSpanBuilder builder = new JSpanBuilder();
                JTask jTask = value.getContent();
                String title = jTask.getName();
                // For tasks the placeholder entry is recognised by an empty uuid, whereas for jobs
                // it is the "global_job" uuid.
                if (!jTask.getUuid().isEmpty()) {
                    String type = jTask.getType();
                    String autor = jTask.getCreatedByName();

                    //set builder
                    builder.appendWithSpace(title, new ForegroundColorSpan(rs.colorPrimary));
                    builder.appendWithLineBreak(type, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorAccent));
                    builder.appendWithLineBreak(autor, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
                    builder.append(jTask.getCreatedDate(), new AbsoluteSizeSpan(rs.dimenSmall));
                }else {
                    builder.append(title);
                }
                return builder.build();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<JTask> value) {
                JSpanBuilder builder = new JSpanBuilder();
                JTask jTask = value.getContent();
                String title = jTask.getName();
                if (!jTask.getUuid().isEmpty()) {
                    String type = "("+jTask.getType()+")";
                    //set builder
                    builder.appendWithSpace(title);
                    builder.append(type, new AbsoluteSizeSpan(rs.dimenSmall), new ForegroundColorSpan(rs.colorGray));
                }else {
                    builder.append(title);
                }
                return builder.build();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<JTask> value) {
                if(value.getContent() instanceof JTask) {
                    JTask task = value.getContent();
                    // Same pattern as for jobs: a null content gives no icon, otherwise the icon
                    // comes from the priority as a String.
                    return model.getTaskIconHelper().getDarawable(String.valueOf(task.getPriority()));
                }else
                    return null;
            }

        };



        /** Set Spinners **/
        //set Referenz for Spinner filterMenu
        sp_job.inflateRightMenu(this, R.menu.menu_jobtaskmove_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                // The menu acts on whatever job is selected at click time, not at inflation time.
                JSpinner spinner = sp_job;
                JJob showJob= (JJob) spinner.getSelectedItem().getContent();


                switch (item.getItemId()) {
                    case R.id.action_filter:
                        JobFilterDialog.getDialog(false).show(fragmentManager,JobFilterDialog.class.getName());
                        break;
                    case R.id.action_sort:
                        // Its result comes back as a fragment result keyed by this class name,
                        // registered in onWorkspaceLoaded and handled in onFragmentResult.
                        new JobSortBottomDialog().show(fragmentManager,JobSortBottomDialog.class.getName());
                        break;
                    case R.id.action_flash:
                        flashFeature(showJob);
                        break;
                    case R.id.action_info:
                        JobInfoDialog.getDialog(showJob.getUuid(),false ).show(fragmentManager,JobInfoDialog.class.getName());

                        break;
                }

            }
        });

        //set Referenz for Spinner filterMenu
        sp_task.inflateRightMenu(this, R.menu.menu_jobtaskmove_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem item) {
                JSpinner spinner = sp_task;
                JTask showTask= (JTask) spinner.getSelectedItem().getContent();


                switch (item.getItemId()) {
                    case R.id.action_filter:
                        TaskFilterDialog.getDialog(false).show(fragmentManager,TaskFilterDialog.class.getName());
                        break;
                    case R.id.action_sort:
                        new TaskSortBottomDialog().show(fragmentManager,TaskSortBottomDialog.class.getName());
                        break;
                    case R.id.action_flash:
                        // Tasks without geometry cannot be flashed, so a toast is shown instead;
                        // jobs are flashed without such a check.
                        if(showTask.hasGeometry())
                            flashFeature(showTask);
                        else
                            JToast.showToast(R.string.t_task_has_no_geometry,false);
                        break;
                    case R.id.action_info:
                        TaskInfoDialog.getDialog(showTask.getUuid(),false ).show(fragmentManager,TaskInfoDialog.class.getName());

                        break;
                }

            }
        });


        sp_job.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View v, int position, JSpinnerItem item) {
                // The item text carries the job uuid, so picking the job that is already selected
                // does nothing.
                if(!item.getText().equals(model.getSelectedJobUuid())){
                    String selectedJobUuid = item.getText();
                    model.setSelectedJobUuid(selectedJobUuid);
                    // Must follow the selection change because prepareJobMenu reads the spinner's
                    // current item to decide which menu entries to show.
                    prepareJobMenu();
                    // Tasks are only listed when the moved component is not itself a task.
                    if (!model.isTask())
                    {
                        //The global job has no tasks: reset and hide the task spinner
                        if (selectedJobUuid.equals("global_job")) {
                            // Resets the task spinner to the first entry of the current task list,
                            // so that list must not be empty at this point.
                            sp_task.setSelectedObject((JSpinnerItem) model.getTaskList().get(0));
                            sp_task.setVisibility(View.GONE);
                        }
                        // The loading indicator is cleared again by the taskLoadingFinished
                        // observer once loadTasks reports back.
                        showLoading(true);
                        model.loadTasks();
                    }
                }
            }
        });

        sp_task.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View v, int position, JSpinnerItem item) {
                if(!item.getText().equals(model.getSelectedTask())){
                    // Refreshes the filter color and the info/flash entries for the newly selected
                    // task, then stores its uuid in the model.
                    prepareTaskMenu();
                    model.setSelectedTaskUuid(item.getText());
                }
            }
        });

        // Adds the cancel action, handled in onOptionsItemSelected.
        initActionMenu(R.menu.menu_single_cancel_white,true);

    }


    /**
     * Uses the accent color while the matching settings report an active filter and the primary
     * color otherwise; a spinner other than the two fields is ignored.
     */
    private void toggleFilterIndicator(JSpinner spinner){
        if (spinner==sp_job) {
            sp_job.setRightMenuItemTexctColor(R.id.action_filter, JJobSettings.getInstance().isFiltered() ? R.color.colorAccent : R.color.colorPrimary);
            sp_job.setRightOverFlowIconColor(JJobSettings.getInstance().isFiltered() ? R.color.colorAccent : R.color.colorPrimary);
        }
        else if (spinner==sp_task) {
            sp_task.setRightMenuItemTexctColor(R.id.action_filter, JTaskSettings.getInstance().isFiltered() ? R.color.colorAccent : R.color.colorPrimary);
            sp_task.setRightOverFlowIconColor(JTaskSettings.getInstance().isFiltered() ? R.color.colorAccent : R.color.colorPrimary);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            case R.id.action_cancel:
                dismiss();
                return true;
            default:
                // Unhandled items return false so they can be processed elsewhere.
                return false;
        }
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // A new job sort reloads the whole component (jobs and tasks), while a new task sort
        // reloads only the tasks.
        if(requestKey.equals(JobSortBottomDialog.class.getName())) {
            showLoading(true);
            model.loadComponent();
        }else if(requestKey.equals(TaskSortBottomDialog.class.getName())) {
            showLoading(true);
            model.loadTasks();
        }


    }

    @Override
    protected void onWorkspaceLoaded() {

        //Start Observer
        fragmentManager.setFragmentResultListener(JobSortBottomDialog.class.getName(), this,this);
        fragmentManager.setFragmentResultListener(TaskSortBottomDialog.class.getName(), this,this);

        model.movingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                // Fires once a save completes; the dialog closes and the map fragment is told to
                // refresh.
                if(result) {
                    showLoading(false);
                    dismiss();
                    getMapFragment().onSyncFinished();
                    // Reset to false because LiveData replays its last value to new observers, and
                    // a recreated dialog would otherwise close itself immediately.
                    model.movingFinished.setValue(false);
                }


            }
        });

        model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // A null value means the last result was already consumed; the observer sets it
                // back to null at the end for the same replay reason.
                if(result !=null) {
                    initToolbar(model.getTitle(), null);
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                        dismiss();
                    }
                    //set Info-Text
                    final CharSequence info = model.getTitleString();
                    if (info != null) {
                        tv_info.setText(info);
                        tv_info.setVisibility(View.VISIBLE);
                    }else {
                        tv_info.setVisibility(View.GONE);
                    }

                    // A fresh adapter is built on each load, so the list reflects the latest
                    // filter and sort settings.
                    sp_job.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_job, model.getJobList(), jobConfig, true, true));
                    sp_job.setSelectedObject(model.getSelectedJob());
                    // Runs after setSelectedObject because it reads the spinner's selected item.
                    prepareJobMenu();
                    if (!model.isTask()) {
                        //load Task List
                        sp_task.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_task, model.getTaskList(), taskConfig, true, true));
                        sp_task.setSelectedObject(model.getSelectedTask());
                        prepareTaskMenu();
                        // The selected job's item text is its uuid; the task spinner is only made
                        // visible for jobs other than "global_job".
                        final String selectedJobUuid = model.getSelectedJob().getText();
                        if (!selectedJobUuid.equals("global_job")) {
                            //Show task spinner for regular jobs
                            sp_task.setVisibility(View.VISIBLE);

                        }
                    }

                    showLoading(false);
                    model.loadingFinished.setValue(null);
                }

            }
        });

        // Handles the end of model.loadTasks, triggered by a job change, a task sort or a task
        // filter change.
        model.taskLoadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean result) {
                if(result) {
                    showLoading(false);
                    //load TaskList
                    sp_task.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_task, model.getTaskList(), taskConfig, true, true));
                    sp_task.setSelectedObject(model.getSelectedTask());
                    // Takes the uuid from the spinner's resulting selection rather than the
                    // requested one, so the model follows whichever entry the spinner actually
                    // settled on in the new list.
                    model.setSelectedTaskUuid(sp_task.getSelectedItem().getText());
                    prepareTaskMenu();
                    final String selectedJobUuid =sp_job.getSelectedItem().getText();
                    if (!selectedJobUuid.equals("global_job")) {
                        //Show task spinner for regular jobs
                        sp_task.setVisibility(View.VISIBLE);

                    }
                    showLoading(false);
                    // Reset to false so a replayed value does not rebuild the task spinner again.
                    model.taskLoadingFinished.setValue(false);
                }
            }
        });

        //Load Tasks & Jobs
        model.loadComponent();
    }

    /**
     * Requires a selected job item; for the "global_job" entry the info and flash entries are
     * hidden, and for any other job both are shown.
     */
    private void prepareJobMenu(){
        sp_job.setRightMenuItemTexctColor(R.id.action_filter, JJobSettings.getInstance().isFiltered() ? R.color.colorAccent : R.color.colorPrimary);
        final String selectedJobUuid =sp_job.getSelectedItem().getText();
        if (selectedJobUuid.equals("global_job")) {
            sp_job.showHideRightMenuItem(R.id.action_info, false);
            sp_job.showHideRightMenuItem(R.id.action_flash, false);
        } else {
            sp_job.showHideRightMenuItem(R.id.action_info, true);
            sp_job.showHideRightMenuItem(R.id.action_flash, true);
        }
    }

    @Override
    protected void onCustomBackPressed() {
        // Collects the current selections for the change check; a task is read only when the
        // component is not a JTask and the job is not "global_job", otherwise null is passed.
        JJob job = (JJob) sp_job.getSelectedItem().getContent();

        JTask task = null;
        if(!(model.getComponent() instanceof JTask) && !job.getUuid().equals("global_job")) {
            task = (JTask) sp_task.getSelectedItem().getContent();
            task.getUuid().isEmpty();
        }


        // Back press is the only path in this class that opens the confirmation and therefore
        // reaches model.save; an unchanged selection falls back to the default back handling.
        if(model.hasJobTaskChanged(job, task)) {
            openConfirmDialog(job,task);
        }else{
            super.onCustomBackPressed();
        }


    }

    /**
     * Shows the current assignment from the model next to the one selected in the spinners, each
     * with its priority icon, and saves only on confirmation.
     */
    private void openConfirmDialog(final JJob job, final JTask task ) {

        JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
        builder.setTitle(model.getTitle() + "?");
        View view = getLayoutInflater().inflate(R.layout.alertdialog_move_jobtask, null);
        builder.setView(view);

        final JImageTextView tvNewJob= view.findViewById(R.id.tv_new_job);
        final JImageTextView tvOldJob= view.findViewById(R.id.tv_old_job);

        final JImageTextView tvNewTask= view.findViewById(R.id.tv_new_task);
        final JImageTextView tvOldTask= view.findViewById(R.id.tv_old_task);

        //get old Title and image
        tvOldJob.setImageDrawable(model.getJobDrawable());
        tvOldJob.setText(model.getJobTitle());

        //get new Title and image
        JJob job1 = (JJob) sp_job.getSelectedItem().getContent();
        tvNewJob.setImageDrawable(model.getJobIconHelper().getDarawable(job1.getPriority()));
        tvNewJob.setText(model.getJobTitle(job1));

        // The task rows are only shown when the component is not a task, matching the visibility
        // of the task spinner.
        if (!model.isTask()){
            tvOldTask.setVisibility(View.VISIBLE);
            tvNewTask.setVisibility(View.VISIBLE);

            //get old Title and image
            tvOldTask.setText(model.getTaskTitle());
            tvOldTask.setImageDrawable(model.getTaskDrawable());

            //get new Title and image
            JTask task1 = (JTask) sp_task.getSelectedItem().getContent();
            tvNewTask.setImageDrawable(model.getTaskIconHelper().getDarawable(task1.getPriority()));
            tvNewTask.setText(model.getTaskTitle(task1));

        }


        //Add Buttons
        builder.setNegativeButton(R.string.b_cancel, null);
        builder.setPositiveButton(R.string.b_ok,null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            //Own click listener so the dialog is closed by the click handler itself
            @Override
            public void onShow(final DialogInterface dialog) {

                // AlertDialog buttons exist only once the dialog is shown, which is why the
                // listener is attached in onShow.
                Button button = (alertDialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The loading indicator stays up until the movingFinished observer clears
                        // it, while this confirmation dialog closes right away.
                        showLoading(true);

                        //start Operation
                        model.save(job,task);

                        dialog.dismiss();
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * An empty uuid marks the placeholder entry and hides both entries; for a real task, flash is
     * shown only if it has geometry.
     */
    private void prepareTaskMenu(){
        sp_task.setRightMenuItemTexctColor(R.id.action_filter, JTaskSettings.getInstance().isFiltered()?R.color.colorAccent:R.color.colorPrimary);
        final String selectedTaskUuid =sp_task.getSelectedItem().getText();
        if (selectedTaskUuid.isEmpty()) {
            sp_task.showHideRightMenuItem(R.id.action_info, false);
            sp_task.showHideRightMenuItem(R.id.action_flash, false);
        } else {
            sp_task.showHideRightMenuItem(R.id.action_info, true);
            sp_task.showHideRightMenuItem(R.id.action_flash,((JTask)sp_task.getSelectedItem().getContent()).hasGeometry());
        }

    }



    /**
     * Model Implementation
     */
    @Override
    protected void createModel() {
        // ViewModelProvider returns an existing model from the store and uses the factory only
        // when none exists yet; missing arguments pass a null component to the factory.
        if (!isStateSaved()) {
            //Get Component from Bundle and create the Model
            Bundle args = getArguments();
            JComponent component = args != null ? (JComponent) args.getSerializable("JCOMPONENT") : null;
            model = new ViewModelProvider(this, new ComponentMoveModel.ComponentMoveModelFactory(component)).get(ComponentMoveModel.class);
            // The arguments are cleared after use, so a recreated dialog relies on the model
            // already kept in its store.
            setArguments(null);
        }
    }

    @Override
    public void onFilterChanged(String modus) {
        // "JP" reloads jobs and tasks; "TSK" reloads tasks unless the global job is selected,
        // which has no tasks; any other mode is ignored.
        switch(modus){
            case "JP":
                toggleFilterIndicator(sp_job);
                showLoading(true);
                model.loadComponent();
                break;
            case "TSK":
                toggleFilterIndicator(sp_task);
                //Load all Job-related task
                if(!sp_job.getSelectedItem().getText().equals("global_job")) {
                    showLoading(true);
                    model.loadTasks();
                }
                break;
        }

    }

    @Override
    public void onSyncFinished() {
        // The reload result arrives through the loadingFinished observer, which rebuilds both
        // spinners.
        model.loadComponent();
    }
}
