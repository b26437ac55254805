/*
 * Edits the job filter settings held by the JJobSettings singleton. After the workspace loads, the
 * model loads its picklists and setupData copies the current settings into checkbox spinners, a
 * period spinner and a creation date range. Pressing back runs saveData, which writes the choices
 * back, commits them with finalizeSettings, saves the workspace and notifies components under the
 * key JP; the cancel action closes without writing. The enabled-topics picklist is hidden when the
 * dialog comes from getDialog(false).
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.jobs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.data.models.jobs.JobFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JJobSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class JobFilterDialog extends JDialogFragment implements IImage
{
    private JobFilterModel model;

    private JCheckbox cb_job_filter, cb_priority, cb_creation_date;
    /**
     * Each checkbox spinner carries both a selection list and its own on/off checkbox, and
     * saveData stores both.
     */
    private JCheckboxSpinner sp_enable_topics, sp_topic, sp_responsible, sp_creator;
    private ConstraintLayout cl_creation_header;
    private JDateView et_from_date, et_to_date;
    private LinearLayout ll_creation_date;
    private JSpinner sp_period;

    public JobFilterDialog() { }

    /**
     * Only onList false stores an argument; with no arguments the dialog acts as the list filter
     * and keeps the enabled-topics picklist.
     */
    public static JobFilterDialog getDialog(boolean onList)
    {
        JobFilterDialog dialog = new JobFilterDialog();

        if (!onList)
        {
            Bundle args = new Bundle();
            args.putBoolean("LISTFILTER", false);
            dialog.setArguments(args);
        }

        return dialog;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_jobfilter, container, false);
    }

    @Override
    protected void clearViews()
    {
        cb_job_filter = null;
        cb_priority = null;
        sp_topic = null;
        sp_responsible = null;
        sp_creator = null;
        cl_creation_header = null;
        cb_creation_date = null;
        ll_creation_date = null;
        et_from_date = null;
        et_to_date = null;
        sp_period = null;
    }

    @Override
    protected void initViews(View view)
    {
        sp_enable_topics = (JCheckboxSpinner)view.findViewById(R.id.sp_enable_categories);
        cb_job_filter = (JCheckbox)view.findViewById(R.id.cb_job_filter);
        cb_priority = (JCheckbox)view.findViewById(R.id.cb_priority);
        sp_topic = (JCheckboxSpinner)view.findViewById(R.id.sp_topic);
        sp_responsible = (JCheckboxSpinner)view.findViewById(R.id.sp_responsible);
        sp_creator = (JCheckboxSpinner)view.findViewById(R.id.sp_creator);
        sp_period = (JSpinner)view.findViewById(R.id.sp_period);

        cl_creation_header = (ConstraintLayout)view.findViewById(R.id.cl_creation_header);
        cb_creation_date = (JCheckbox)view.findViewById(R.id.cb_creation_date);
        ll_creation_date = (LinearLayout)view.findViewById(R.id.ll_creation_date);
        et_to_date = (JDateView)view.findViewById(R.id.et_to_date);
        et_to_date.enable(this, false);
        et_from_date = (JDateView)view.findViewById(R.id.et_from_date);
        et_from_date.enable(this, false);

        // The date inputs are visible only while the creation date filter is checked.
        cb_creation_date.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                ll_creation_date.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });

        // Unchecking the main job filter only hides the sub-filters; their own checked states and
        // selections are kept and still saved.
        cb_job_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                showHideView(sp_topic, b);
                showHideView(sp_period, b);
                showHideView(sp_creator, b);
                showHideView(sp_responsible, b);
                showHideView(cl_creation_header, b);
            }
        });

        // LISTFILTER defaults to true, so a missing key keeps the enabled-topics picklist visible.
        if (getArguments() != null && !getArguments().getBoolean("LISTFILTER", true))
            showHideView(sp_enable_topics, false);

        initToolbar(R.string.d_t_filter_jobs);
    }

    @Override
    protected void onWorkspaceLoaded()
    {
        // setupData runs for each true value delivered, including a redelivery to a new observer
        // after the dialog is recreated.
        model.dataLoaded.observe(JobFilterDialog.this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean loaded)
            {
                if (loaded)
                    setupData();
            }
        });

        model.loadData();
    }

    @Override
    protected void createModel()
    {
        model = new ViewModelProvider(this).get(JobFilterModel.class);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_cancel:
            {
                dismiss();
                return true;
            }
        }

        return false;
    }

    /**
     * Back is the save path; only the cancel action closes without writing settings.
     */
    @Override
    protected void onCustomBackPressed()
    {
        saveData();
    }

    /**
     * Adapters and selections are set first and the two plain checkboxes last, so their change
     * listeners find the dependent views ready.
     */
    private void setupData()
    {
        JJobSettings settings = JJobSettings.getInstance();

        cb_priority.setChecked(settings.includeClosedJobs());

        // setup enabled topic picklist
        {
            // The adapters get shallow copies of the model lists, so the item objects are shared
            // and saveData can read selections from the model lists directly.
            JCheckedSpinnerAdapter<String> adapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getEnabledTopicList()), JobIconHelper.getInstance(), R.string.sp_select_topics);

            sp_enable_topics.setAdapter(adapter);
            sp_enable_topics.setChecked(settings.useTopicPicklistFilter());
        }

        // setup period picklist
        {
            JSpinnerAdapter<Integer> adapter= new JSpinnerAdapter<>(getActivity(), R.string.sp_select_period, model.getPeriodList(), false, false);
            sp_period.setAdapter(adapter);
            // The first period is a fallback; the loop replaces it with the item whose day count
            // equals the saved value, e.g. a saved 30 selects the item with content 30, and no
            // match keeps the first.
            sp_period.setSelectedObject(model.getPeriodList().get(0));

            int day = settings.getPeriodFilter();
            for (JSpinnerItem<Integer> item : model.getPeriodList())
            {
                // getContent() is unboxed here, so the values compare numerically rather than by
                // Integer identity.
                if (item.getContent() == day)
                {
                    sp_period.setSelectedObject(item);
                    break;
                }
            }

            sp_period.setChecked(settings.usePeriodFilter());
        }

        // setup topic picklist
        {
            JCheckedSpinnerAdapter<String> adapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getTopicList()), JobIconHelper.getInstance(), R.string.sp_select_topics);

            sp_topic.setAdapter(adapter);
            sp_topic.setChecked(settings.useTopicFilter());
        }

        // setup creator picklist
        {
            JCheckedSpinnerAdapter<String> adapter = JCheckedSpinnerAdapter.getUserAdapter(getActivity(), new ArrayList<>(model.getCreatorList()));

            sp_creator.setAdapter(adapter);
            sp_creator.setChecked(settings.useCreatorFilter());
        }

        //setup responsible picklist
        {
            JCheckedSpinnerAdapter<String> adapter = JCheckedSpinnerAdapter.getUserAdapter(getActivity(), new ArrayList<>(model.getResponsibleList()));

            sp_responsible.setAdapter(adapter);
            sp_responsible.setChecked(settings.useResponsibilityFilter());
        }

        //setup creation date fields
        et_from_date.setDate(settings.getFromCreationDate(), 4);
        et_to_date.setDate(settings.getToCreationDate(), 4);
        cb_creation_date.setChecked(settings.useCreationDateFilter());
        cb_job_filter.setChecked(settings.useJobFilter());

        // The cancel menu appears and loading ends only after every view is filled.
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    private void saveData()
    {
        // While data is still loading the views hold no settings, so the dialog closes without
        // writing anything.
        if (loading)
        {
            dismiss();
            return;
        }

        JJobSettings jobSettings = JJobSettings.getInstance();
        jobSettings.useJobFilter(cb_job_filter.isChecked());
        jobSettings.includeClosedJobs(cb_priority.isChecked());

        // save enabled topics
        {
            // Each list is saved as a JSONArray of the selected items' content; an empty selection
            // forces its filter off even with the spinner's checkbox on, e.g. checking the topic
            // filter with no topics picked saves useTopicFilter false.
            JSONArray topicList = new JSONArray();

            for (JCheckedSpinnerItem<String> item : model.getEnabledTopicList())
            {
                if (item.isSelected())
                    topicList.put(item.getContent());
            }

            jobSettings.setEnabledPicklistTopics(topicList);

            if (topicList.length() == 0)
                jobSettings.useTopicPicklistFilter(false);
            else
                jobSettings.useTopicPicklistFilter(sp_enable_topics.isChecked());
        }

        // save topics
        {
            JSONArray topicList = new JSONArray();

            for (JCheckedSpinnerItem<String> item : model.getTopicList())
            {
                if (item.isSelected())
                    topicList.put(item.getContent());
            }

            jobSettings.setEnabledTopics(topicList);

            if (topicList.length() == 0)
                jobSettings.useTopicFilter(false);
            else
                jobSettings.useTopicFilter(sp_topic.isChecked());
        }

        // save period filter
        {
            jobSettings.usePeriodFilter(sp_period.isChecked());
            // setupData always selects a period, so the selected item's content is cast directly
            // to the day count.
            jobSettings.setPeriodFilter((Integer)sp_period.getSelectedItem().getContent());
        }

        // save creators
        {
            JSONArray creatorList = new JSONArray();

            for (JCheckedSpinnerItem<String> item : model.getCreatorList())
            {
                if (item.isSelected())
                    creatorList.put(item.getContent());
            }

            jobSettings.setEnabledCreators(creatorList);

            if (creatorList.length() == 0)
                jobSettings.useCreatorFilter(false);
            else
                jobSettings.useCreatorFilter(sp_creator.isChecked());
        }

        // save responsibility
        {
            JSONArray responsibilityList = new JSONArray();

            for (JCheckedSpinnerItem<String> item : model.getResponsibleList())
            {
                if (item.isSelected())
                    responsibilityList.put(item.getContent());
            }

            jobSettings.setEnabledResponsibilities(responsibilityList);

            if (responsibilityList.length() == 0)
                jobSettings.useResponsibilityFilter(false);
            else
                jobSettings.useResponsibilityFilter(sp_responsible.isChecked());
        }

        //creation date
        {
            String from = et_from_date.getText();
            String to = et_to_date.getText();

            // The date filter needs both ends; with either empty it is switched off and the stored
            // range is left as it was.
            if (!from.isEmpty() && !to.isEmpty())
            {
                try
                {
                    // Dates use the yyyy-MM-dd form; a range entered backwards is swapped so from
                    // never lies after to.
                    SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date toDate = jsonDateFormat.parse(to);
                    Date fromDate = jsonDateFormat.parse(from);


                    if (fromDate.after(toDate))
                    {
                        from = et_to_date.getText();
                        to = et_from_date.getText();
                    }

                    jobSettings.setFromCreationDate(from);
                    jobSettings.setToCreationDate(to);
                    jobSettings.useCreationDateFilter(cb_creation_date.isChecked());
                }
                catch (ParseException e)
                {
                    // An unparsable date switches the filter off and leaves the stored range
                    // unchanged.
                    jobSettings.useCreationDateFilter(false);
                    e.printStackTrace();
                }
            }
            else
                jobSettings.useCreationDateFilter(false);
        }

        // finalizeSettings runs after every setter and before the workspace is saved.
        jobSettings.finalizeSettings();

        workspaceModel.saveWorkspace();
        // Components listening for JP are told the filter changed only after the workspace has
        // been saved.
        notifyComponentFilterChanged("JP");
        dismiss();
    }
}
