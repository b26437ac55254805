/*
 * Shows the point filter settings held by the JPointSettings singleton and writes them back when
 * the user leaves with back. initViews binds the views and wires the visibility listeners.
 * createModel creates the PointFilterModel, and onWorkspaceLoaded starts loading it; setupData
 * then fills the spinners from the model's item lists and the stored settings. On back, saveData
 * rebuilds each selection list from the shared spinner items, turns off filters with no selection,
 * orders the two creation dates, finalizes and saves, notifies listeners with "PT" and dismisses.
 * The cancel menu item dismisses without calling saveData.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.points.PointFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JPointSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.ImageIconHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class PointFilterDialog extends JDialogFragment {
        private JCheckboxSpinner    sp_enabled_categories, sp_category, sp_creator;
        private JCheckbox           cb_point_filter, cb_globaljob, cb_creation_date;
        private LinearLayout        ll_creation_date;
        private ConstraintLayout    cl_creation_header;
        private JDateView           et_to_date, et_from_date;
        private JSpinner            sp_period;

        /**
         * Created in createModel; its item lists are read both by setupData to build adapters and
         * by saveData to collect selections.
         */
        private PointFilterModel model;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // attachToRoot is false because the dialog fragment attaches the returned view
                // itself.
                return inflater.inflate(R.layout.dialog_pointfilter, container,false);
        }

        @Override
        protected void clearViews() {
                // Drops every view reference that initViews binds, so initViews has to run again
                // before setupData or saveData touch these fields.
                cb_point_filter = null;
                cb_globaljob = null;
                sp_enabled_categories = null;
                sp_category = null;
                sp_creator = null;

                cl_creation_header = null;
                cb_creation_date = null;
                ll_creation_date = null;
                et_from_date = null;
                et_to_date = null;

                sp_period = null;
        }

        @Override
        protected void initViews(View v) {
                sp_enabled_categories = v.findViewById(R.id.sp_enabled_categories);
                sp_category = v.findViewById(R.id.sp_category);
                sp_creator = v.findViewById(R.id.sp_creator);
                cb_point_filter = v.findViewById(R.id.cb_point_filter);
                cb_globaljob = v.findViewById(R.id.cb_globaljob);
                sp_period       = v.findViewById(R.id.sp_period);

                // The global-job checkbox is only made visible when Job2Map is in use and no job
                // is open; otherwise it keeps the visibility from the layout.
                if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isJobOpen()) {
                        cb_globaljob.setVisibility(View.VISIBLE);
                }
                // date
                cl_creation_header = v.findViewById(R.id.cl_creation_header);
                cb_creation_date = v.findViewById(R.id.cb_creation_date);
                ll_creation_date = v.findViewById(R.id.ll_creation_date);
                et_to_date      = v.findViewById(R.id.et_to_date);
                et_to_date.enable(this, false);
                et_from_date    = v.findViewById(R.id.et_from_date);
                et_from_date.enable(this, false);

                // listeners
                cb_creation_date.setOnCheckedChangeListener((buttonView, isChecked) -> ll_creation_date.setVisibility(isChecked? View.VISIBLE : View.GONE));
                // The master checkbox shows or hides the category, period, creator and
                // creation-date sections together; the enabled-categories spinner and the
                // global-job checkbox are not affected.
                cb_point_filter.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        showHideView(sp_category, isChecked);
                        showHideView(sp_period, isChecked);
                        showHideView(sp_creator, isChecked);
                        showHideView(cl_creation_header, isChecked);
                });

                // now the rest
                initToolbar(R.string.d_t_filter_points);
        }

        @Override
        protected void onWorkspaceLoaded() {
                // setupData runs only for a true value, so the views stay unfilled until the model
                // reports that its lists are ready; the observer is registered before loadData is
                // started.
                model.dataLoaded.observe(this, loaded -> {
                        if (loaded) {
                                setupData();
                        }
                });
                model.loadData();
        }

        @Override
        protected void createModel() {
                model = new ViewModelProvider(this).get(PointFilterModel.class);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Cancel is the only item handled here, and it calls dismiss directly rather than
                // saveData, so changes made in the dialog are not written; any other id returns
                // false.
                switch (item.getItemId()) {
                        case R.id.action_cancel:
                                dismiss();
                                return true;
                }
                return false;
        }

        @Override
        protected void onCustomBackPressed() {
                // Back is the path that saves: saveData writes the settings and then dismisses.
                saveData();
        }

        private void setupData(){
                JPointSettings settings = JPointSettings.getInstance();

                // The ArrayList copy is shallow, so the adapter holds the model's own item
                // objects, and the selection state set in the spinner is what saveData later reads
                // through model.getEnabledCategoryList().
                JCheckedSpinnerAdapter<String> adapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getEnabledCategoryList()), ImageIconHelper.getInstance(), R.string.sp_select_categories);
                sp_enabled_categories.setAdapter(adapter);
                sp_enabled_categories.setChecked(settings.usePicklistCategoryFilter());

                sp_period.setAdapter(new JSpinnerAdapter(getActivity(), R.string.sp_select_period, model.getPeriodList(), false, false));
                // The first period item is selected as a fallback, then the loop replaces it with
                // the item whose Integer content equals the stored period; if no item matches, the
                // first one stays selected. For example, with items holding 1, 7 and 30 and a
                // stored value of 7, the second item ends up selected.
                sp_period.setSelectedObject(model.getPeriodList().get(0));
                int period = settings.getPeriodFilter();
                for (JSpinnerItem<Integer> item : model.getPeriodList()) {
                        if (item.getContent() ==  period) {
                                sp_period.setSelectedObject(item);
                                break;
                        }
                }
                sp_period.setChecked(settings.usePeriodFilter());

                adapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getCategoryList()), ImageIconHelper.getInstance(), R.string.sp_select_categories);
                sp_category.setAdapter(adapter);
                sp_category.setChecked(settings.useCategoryFilter());

                JCheckedSpinnerAdapter<String> adapter2 = JCheckedSpinnerAdapter.getUserAdapter(getActivity(), new ArrayList<>(model.getCreatorList()));
                sp_creator.setAdapter(adapter2);
                sp_creator.setChecked(settings.useCreatorFilter());

                et_from_date.setDate(settings.getFromCreationDate(), 4);
                et_to_date.setDate(settings.getToCreationDate(), 4);



                // Set after the dates are filled; its listener shows ll_creation_date when checked
                // and hides it otherwise.
                cb_creation_date.setChecked(settings.useCreationDateFilter());

                if (JWorkspace.getInstance().useJob2Map()){
                        cb_globaljob.setChecked(settings.includeGlobalJob());
                }

                // Set last, so its listener shows or hides the filter sections to match the stored
                // setting once everything else is bound.
                cb_point_filter.setChecked(settings.usePointFilter());

                // The action menu is created and the loading indicator cleared only after all
                // views hold data.
                initActionMenu(R.menu.menu_single_cancel_white, true);
                showLoading(false);
        }

        private void saveData() {
                // While still loading nothing is written, but the dialog is dismissed anyway at
                // the end.
                if (!loading) {
                        JPointSettings settings = JPointSettings.getInstance();

                        // point filter
                        settings.usePointFilter(cb_point_filter.isChecked());

                        // global job
                        if (JWorkspace.getInstance().useJob2Map()){
                                settings.includeGlobalJob(cb_globaljob.isChecked());
                        }

                        // enabled categories
                        JSONArray categories = new JSONArray();
                        // Only items marked selected in the spinner are stored, as a JSON array of
                        // their string contents.
                        for (JCheckedSpinnerItem<String> item : model.getEnabledCategoryList()) {
                                if (item.isSelected()){
                                        categories.put(item.getContent());
                                }
                        }
                        settings.setEnabledPicklistCategories(categories);
                        // An empty selection forces the filter off whatever the spinner's checkbox
                        // shows, so an enabled filter always has at least one category.
                        if (categories.length() == 0) {
                                settings.usePicklistCategoryFilter(false);
                        } else {
                                settings.usePicklistCategoryFilter(sp_enabled_categories.isChecked());
                        }

                        // period
                        settings.usePeriodFilter(sp_period.isChecked());
                        // The period spinner's items carry Integer contents, as the cast requires;
                        // the stored value is what setupData matches against on the next open.
                        settings.setPeriodFilter((Integer) sp_period.getSelectedItem().getContent());

                        // category
                        categories = new JSONArray();
                        // Same collect-then-guard pattern as the enabled categories, applied to
                        // the plain category list.
                        for (JCheckedSpinnerItem<String> item : model.getCategoryList()) {
                                if (item.isSelected()){
                                        categories.put(item.getContent());
                                }
                        }
                        settings.setEnabledCategories(categories);
                        if (categories.length() == 0) {
                                 settings.useCategoryFilter(false);
                        } else {
                                settings.useCategoryFilter(sp_category.isChecked());
                        }

                        // creator
                        JSONArray creators = new JSONArray();
                        // Same pattern for creators: no selected creator turns the creator filter
                        // off.
                        for (JCheckedSpinnerItem<String> item : model.getCreatorList()) {
                                if (item.isSelected()){
                                        creators.put(item.getContent());
                                }
                        }
                        settings.setEnabledCreators(creators);
                        if (creators.length() == 0) {
                                settings.useCreatorFilter(false);
                        } else {
                                settings.useCreatorFilter(sp_creator.isChecked());
                        }

                        // creation date
                        String fromDate, toDate;
                        fromDate = et_from_date.getText();
                        toDate = et_to_date.getText();

                        // If either date field is blank the date filter is switched off and the
                        // previously stored dates are left unchanged.
                        if (fromDate.isEmpty() || toDate.isEmpty()) {
                                settings.useCreationDateFilter(false);
                        } else {
                                try {
                                        // Both texts must parse as yyyy-MM-dd; if either one
                                        // fails, the catch switches the filter off and the stored
                                        // dates stay as before.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                        Date parsedToDate = sdf.parse(toDate);
                                        Date parsedFromDate = sdf.parse((fromDate));
                                        // swap the dates if they were entered in reverse order
                                        if (parsedFromDate.after(parsedToDate)){
                                                fromDate = et_to_date.getText();
                                                toDate = et_from_date.getText();
                                        }

                                        settings.setFromCreationDate(fromDate);
                                        settings.setToCreationDate(toDate);
                                        // The dates are stored even when the checkbox is off; only
                                        // the use flag follows the checkbox.
                                        settings.useCreationDateFilter(cb_creation_date.isChecked());

                                } catch (ParseException e) {
                                        settings.useCreationDateFilter(false);
                                        e.printStackTrace();
                                }
                        }

                        // Settings are finalized before the workspace is saved, and listeners are
                        // notified only after both steps.
                        settings.finalizeSettings();

                        workspaceModel.saveWorkspace();
                        notifyComponentFilterChanged("PT");
                }
                dismiss();
        }
}
