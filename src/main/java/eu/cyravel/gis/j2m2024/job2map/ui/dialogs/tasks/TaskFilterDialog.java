/*
 * Edits the task filter settings held by the JTaskSettings singleton. createModel builds the
 * TaskFilterModel; onWorkspaceLoaded starts its load, and setupData fills the spinners, checkboxes
 * and date fields from the stored settings once dataLoaded turns true. A back press runs saveData,
 * which reads the selections back from the model's item lists, writes them to the settings, saves
 * the workspace and notifies "TSK" components before dismissing. Cancel dismisses without writing
 * anything.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.tasks.TaskFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JTaskSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class TaskFilterDialog extends JDialogFragment {

    /**
     * Source of every picklist; saveData reads isSelected from these same lists, not from the
     * adapters.
     */
    private TaskFilterModel model;

    private JCheckbox cb_task_filter;
    private JCheckboxSpinner sp_priority;
    private JCheckboxSpinner sp_responsible;
    private JCheckboxSpinner sp_creator;

    private JCheckboxSpinner sp_type;
    private JCheckboxSpinner sp_enabled_types;
    private JSpinner sp_period;
    private ConstraintLayout cl_creation_header;
    private JCheckbox cb_creation_date;
    private LinearLayout ll_creation_date;
    private JDateView et_to_date;
    private JDateView et_from_date;


    public TaskFilterDialog() {
        // default Constructor
    }

    /**
     * With listFilter true no arguments are set, so initViews falls back to its default of true
     * and keeps the enabled-types spinner visible; only false stores LISTFILTER=false and hides
     * it.
     */
    public static TaskFilterDialog getDialog(boolean listFilter){
        TaskFilterDialog dialog = new TaskFilterDialog();
        if(listFilter){
            return dialog;
        }else{
            Bundle args = new Bundle();
            args.putBoolean("LISTFILTER", false);
            dialog.setArguments(args);
            return dialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_taskfilter, container, false);
    }

    /**
     * Drops the view references bound in initViews.
     */
    @Override
    protected void clearViews() {
        cb_task_filter = null;
        sp_priority = null;
        sp_type = null;
        sp_responsible = null;
        sp_creator = null;
        cl_creation_header=null;
        cb_creation_date = null;
        ll_creation_date = null;

        et_from_date = null;
        et_to_date = null;
        sp_period = null;
    }

    @Override
    protected void initViews(View view) {
        sp_enabled_types = view.findViewById(R.id.sp_enable_types);
        cb_task_filter = view.findViewById(R.id.cb_task_filter);
        sp_priority = view.findViewById(R.id.sp_priority);
        sp_type = view.findViewById(R.id.sp_type);
        sp_responsible = view.findViewById(R.id.sp_responsible);
        sp_creator = view.findViewById(R.id.sp_creator);
        sp_period = view.findViewById(R.id.sp_period);
        cl_creation_header = view.findViewById(R.id.cl_creation_header);
        cb_creation_date = view.findViewById(R.id.cb_creation_date);
        ll_creation_date = view.findViewById(R.id.ll_creation_date);
        et_to_date = view.findViewById(R.id.et_to_date);
        et_to_date.enable(this,false);
        et_from_date = view.findViewById(R.id.et_from_date);
        et_from_date.enable(this,false);

        // The date range row is shown only while its checkbox is ticked, independently of the
        // master filter checkbox.
        cb_creation_date.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ll_creation_date.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        // The master checkbox shows or hides the individual filters together; sp_enabled_types is
        // not in this group, so its visibility depends only on the LISTFILTER argument.
        cb_task_filter.setOnCheckedChangeListener((b, check) -> {
            showHideView(sp_priority, check);
            showHideView(sp_type, check);
            showHideView(sp_period, check);
            showHideView(sp_creator, check);
            showHideView(sp_responsible, check);
            showHideView(cl_creation_header, check);
        });

        // getBoolean defaults to true, so a dialog with no arguments, or arguments without the
        // key, keeps the enabled-types spinner.
        if(getArguments() != null && !getArguments().getBoolean("LISTFILTER", true)){
            showHideView(sp_enabled_types,false);
        }

        initToolbar(R.string.d_t_filter_tasks);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The observer is attached before loadData is called so the load result is delivered here;
        // setupData runs only when the value is true.
        model.dataLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean) setupData();
            }
        });
        model.loadData();
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(TaskFilterModel.class);
    }

    /**
     * Only cancel is handled, and it dismisses without calling saveData, so edits made in the
     * dialog are discarded; any other item is left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            dismiss();
            return true;
        }else {
            return false;
        }
    }

    /**
     * Back press is the commit path: it writes the filter and closes the dialog.
     */
    @Override
    protected void onCustomBackPressed() {
        saveData();
    }

    private void setupData(){
        JTaskSettings settings = JTaskSettings.getInstance();

        // The copy is a new list holding the same item objects, so selection flags on those items
        // remain visible through model.getEnabledTypeList() in saveData. The lists below are
        // copied the same way.
        List<JCheckedSpinnerItem<String>> enabledPickTypeList = new ArrayList<>(model.getEnabledTypeList());
        sp_enabled_types.setAdapter(JCheckedSpinnerAdapter.getSimpleAdapter(getActivity(), enabledPickTypeList, R.string.sp_select_types, true));
        sp_enabled_types.setChecked(settings.useTypePicklistFilter());

        JSpinnerAdapter<Integer> periodAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_period, model.getPeriodList(), false, false);
        sp_period.setAdapter(periodAdapter);
        // The first period is preselected as a fallback; the loop then picks the item whose day
        // count equals the stored period. If none matches, the first item stays selected.
        sp_period.setSelectedObject(model.getPeriodList().get(0));
        int filterPeriodDeltaDays = settings.getPeriodFilter();
        for(JSpinnerItem<Integer> item : model.getPeriodList()){
            if(item.getContent() == filterPeriodDeltaDays){
                sp_period.setSelectedObject(item);
                break;
            }
        }
        // Each filter's checked state is restored from its own use flag, separately from which
        // items are selected.
        sp_period.setChecked(settings.usePeriodFilter());

        List<JCheckedSpinnerItem<String>> priorityList = new ArrayList<>(model.getPriorityList());
        sp_priority.setAdapter(JCheckedSpinnerAdapter.getPriorityAdapter(getActivity(), priorityList, TaskIconHelper.getInstance(), R.string.sp_select_priorities, false));
        sp_priority.setChecked(settings.usePriorityFilter());

        List<JCheckedSpinnerItem<String>> typeList = new ArrayList<>(model.getTypeList());
        sp_type.setAdapter(JCheckedSpinnerAdapter.getSimpleAdapter(getActivity(), typeList, R.string.sp_select_types, true));
        sp_type.setChecked(settings.useTypeFilter());

        List<JCheckedSpinnerItem<String>> creatorList = new ArrayList<>(model.getCreatorList());
        sp_creator.setAdapter(JCheckedSpinnerAdapter.getUserAdapter(getActivity(), creatorList));
        sp_creator.setChecked(settings.useCreatorFilter());

        List<JCheckedSpinnerItem<String>> responsibleList = new ArrayList<>(model.getResponsibleList());
        sp_responsible.setAdapter(JCheckedSpinnerAdapter.getUserAdapter(getActivity(), responsibleList));
        sp_responsible.setChecked(settings.useResponsibilityFilter());

        et_from_date.setDate(settings.getFromCreationDate(), 4);
        et_to_date.setDate(settings.getToCreationDate(), 4);
        cb_creation_date.setChecked(settings.useCreationDateFilter());
        // Set after the other fields are filled, so its listener shows or hides the filter
        // controls to match the stored master setting.
        cb_task_filter.setChecked(settings.useTaskFilter());

        // The cancel menu is added and the loading state is cleared only after every control holds
        // data.
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    private void saveData(){
        // While data is still loading the controls are not filled, so nothing is written; the
        // dialog is still dismissed below.
        if(!loading){
            boolean selectAnyItem = false;
            JTaskSettings settings = JTaskSettings.getInstance();
            settings.useTaskFilter(cb_task_filter.isChecked());

            // priority list order: closed, low, normal, high, danger
            List<JCheckedSpinnerItem<String>> priorityList = model.getPriorityList();
            // The list index decides which priority setter is called, so this relies on the
            // model's order matching the comment above. Entries past index 4 are not stored but
            // still count toward selectAnyItem.
            for (int i = 0; i < priorityList.size(); i++) {
                JCheckedSpinnerItem<String> item = priorityList.get(i);
                boolean selected = item.isSelected();
                switch (i) {
                    case (0):
                        settings.useClosedPriority(selected);
                        break;
                    case (1):
                        settings.useLowPriority(selected);
                        break;
                    case (2):
                        settings.useNormalPriority(selected);
                        break;
                    case (3):
                        settings.useHighPriority(selected);
                        break;
                    case (4):
                        settings.useDangerPriority(selected);
                        break;
                    default:
                        break;
                }
                if (selected) {
                    selectAnyItem = true;
                }
            }
            // A priority filter with nothing selected is stored as off even if its spinner is
            // checked. For example, all five items unselected gives usePriorityFilter(false),
            // while selecting only "high" stores the spinner's checked state.
            if (!selectAnyItem) {
                settings.usePriorityFilter(false);
            } else {
                settings.usePriorityFilter(sp_priority.isChecked());
            }

            settings.usePeriodFilter(sp_period.isChecked());
            // The cast relies on the period adapter having been built from the model's Integer
            // items in setupData.
            settings.setPeriodFilter((Integer) sp_period.getSelectedItem().getContent());

            // Selected contents are gathered into a JSON array and stored even when empty. An
            // empty array forces the matching use flag off, and otherwise the spinner's checked
            // state decides. Types, creators and responsibilities below follow the same pattern.
            JSONArray typePickList = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getEnabledTypeList()) {
                if(item.isSelected()){
                    typePickList.put(item.getContent());
                }
            }
            settings.setEnabledPicklistTypes(typePickList);
            if (typePickList.length() == 0) {
                settings.useTypePicklistFilter(false);
            } else {
                settings.useTypePicklistFilter(sp_enabled_types.isChecked());
            }

            JSONArray typeList = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getTypeList()) {
                if(item.isSelected()){
                    typeList.put(item.getContent());
                }
            }
            settings.setEnabledTypes(typeList);
            if (typeList.length() == 0) {
                settings.useTypeFilter(false);
            } else {
                settings.useTypeFilter(sp_type.isChecked());
            }

            JSONArray creatorList = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getCreatorList()) {
                if(item.isSelected()){
                    creatorList.put(item.getContent());
                }
            }
            settings.setEnabledCreators(creatorList);
            if (creatorList.length() == 0) {
                settings.useCreatorFilter(false);
            } else {
                settings.useCreatorFilter(sp_creator.isChecked());
            }

            JSONArray responsibleList = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getResponsibleList()) {
                if(item.isSelected()){
                    responsibleList.put(item.getContent());
                }
            }
            settings.setEnabledResponsibilities(responsibleList);
            if (responsibleList.length() == 0) {
                settings.useResponsibilityFilter(false);
            } else {
                settings.useResponsibilityFilter(sp_responsible.isChecked());
            }

            String start = et_from_date.getText();
            String end = et_to_date.getText();
            // If either date field is empty, the creation date filter is turned off and the
            // previously stored dates are kept.
            if (start.isEmpty() || end.isEmpty()) {
                settings.useCreationDateFilter(false);
            } else {
                try{
                    // Both texts must parse as yyyy-MM-dd. A ParseException turns the filter off
                    // and leaves the stored dates unchanged.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    Date endDate = formatter.parse(end);
                    Date startDate = formatter.parse(start);
                    // swap the range if it was entered in reverse
                    if(startDate.after(endDate)){
                        start = et_to_date.getText();
                        end = et_from_date.getText();
                    }

                    settings.setFromCreationDate(start);
                    settings.setToCreationDate(end);
                    // The range is stored whenever both dates parse, but it applies only if the
                    // creation date checkbox is ticked.
                    settings.useCreationDateFilter(cb_creation_date.isChecked());
                }catch(ParseException e){
                    settings.useCreationDateFilter(false);
                    e.printStackTrace();
                }
            }

            // Settings are finalized first, then the workspace is saved, and only then are "TSK"
            // components told that the filter changed.
            settings.finalizeSettings();
            workspaceModel.saveWorkspace();
            notifyComponentFilterChanged("TSK");
        }
        // Runs whether or not anything was saved, so back press always closes the dialog.
        dismiss();
    }

}
