/*
 * Lets the user set video filter criteria: picklist categories, a period, categories, levels,
 * creators, a creation date range and, when the job workflow is used, whether to include the
 * global job. onWorkspaceLoaded starts loadData on VideoFilterModel. Its dataLoaded signal runs
 * setupData, which fills the checkable spinners from the model lists and restores their states
 * from the JVideoSettings singleton. Pressing back runs saveData, which writes the selections into
 * JVideoSettings, saves the workspace, announces the change under the key VID and dismisses. The
 * cancel action dismisses without saving, and a master checkbox shows or hides the individual
 * filter controls.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.videos;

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
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.data.models.videos.VideoFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JVideoSettings;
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

/**
 * Dialog for filtering video data in the map view.
 * This dialog allows the user to select various filter criteria such as categories, level, creator, and date range.
 */
public class VideoFilterDialog extends JDialogFragment implements IImage {

    /**
     * Assigned in createModel. The view fields below are bound in initViews and set to null in
     * clearViews.
     */
    private VideoFilterModel model;
    private JCheckbox cb_video_filter, cb_globaljob, cb_creation_date;
    private JCheckboxSpinner sp_category, sp_level, sp_creator;
    private ConstraintLayout cl_creation_header;
    private LinearLayout ll_creation_date;
    private JDateView et_to_date, et_from_date;
    private JCheckboxSpinner sp_enabled_categories;
    private JSpinner sp_period;

    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate views.
     * @param container          The parent view that the fragment's UI should be attached to.
     * @param savedInstanceState A Bundle containing saved state information.
     * @return The View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_videofilter, container, false);
    }

    /**
     * Clears the references to views to avoid memory leaks.
     */
    @Override
    protected void clearViews() {
        this.cb_video_filter = null;
        this.cb_globaljob = null;
        this.sp_enabled_categories = null;
        this.sp_category = null;
        this.sp_level = null;
        this.sp_creator = null;
        this.cl_creation_header = null;
        this.cb_creation_date = null;
        this.ll_creation_date = null;
        this.et_from_date = null;
        this.et_to_date = null;
        this.sp_period = null;
    }

    /**
     * Initializes the view components.
     *
     * @param v The root view for this fragment.
     */
    @Override
    protected void initViews(View v) {
        this.sp_enabled_categories = v.findViewById(R.id.sp_enabled_categories);
        this.sp_level = v.findViewById(R.id.sp_level);
        this.sp_category = v.findViewById(R.id.sp_category);
        this.sp_creator = v.findViewById(R.id.sp_creator);
        this.cb_video_filter = v.findViewById(R.id.cb_video_filter);
        this.sp_period = v.findViewById(R.id.sp_period);

        // The global job checkbox is made visible only when the job workflow is used and no job is
        // open; otherwise it keeps its layout visibility.
        this.cb_globaljob = v.findViewById(R.id.cb_globaljob);//Only visible when there is no job open
        if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isJobOpen())
            this.cb_globaljob.setVisibility(View.VISIBLE);

        this.cl_creation_header = v.findViewById(R.id.cl_creation_header);
        this.cb_creation_date = v.findViewById(R.id.cb_creation_date);
        this.ll_creation_date = v.findViewById(R.id.ll_creation_date);

        this.et_to_date = v.findViewById(R.id.et_to_date);
        this.et_to_date.enable(this, false);
        this.et_from_date = v.findViewById(R.id.et_from_date);
        this.et_from_date.enable(this, false);

        // The date range row follows the creation date checkbox, independently of the master
        // checkbox.
        this.cb_creation_date.setOnCheckedChangeListener((compoundButton, isChecked) -> ll_creation_date.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        // The master checkbox toggles five controls. The enabled picklist categories spinner and
        // the global job checkbox are not affected.
        this.cb_video_filter.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            showHideView(sp_category, isChecked);
            showHideView(sp_period, isChecked);
            showHideView(sp_level, isChecked);
            showHideView(sp_creator, isChecked);
            showHideView(cl_creation_header, isChecked);
        });

        initToolbar(R.string.d_t_filter_videos);
    }

    /**
     * Called when the workspace is loaded.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // dataLoaded is not reset here, so an observer registered again receives the stored true
        // and runs setupData again.
        model.dataLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean finished) {
                if (finished) {
                    setupData();
                }
            }
        });

        // Called after the observer is registered so its result reaches setupData.
        this.model.loadData();
    }

    /**
     * Initializes the ViewModel for this fragment.
     */
    @Override
    protected void createModel() {
        this.model = new ViewModelProvider(this).get(VideoFilterModel.class);
    }

    /**
     * Handles option item selection from the toolbar.
     *
     * @param item The selected menu item.
     * @return true if the item selection is handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Cancel closes the dialog without touching JVideoSettings.
        if (itemId == R.id.action_cancel) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles custom back press behavior to save data before dismissing the dialog.
     */
    @Override
    protected void onCustomBackPressed() {
        // In this class, saveData runs only from a back press.
        saveData();
    }

    /**
     * Sets up the initial data and UI elements based on the loaded model and settings.
     */
    private void setupData() {
        JVideoSettings videoSettings = JVideoSettings.getInstance();
        // new ArrayList copies only references, so the adapters hold the same item objects as the
        // model lists that saveData scans for isSelected.
        this.sp_enabled_categories.setAdapter(JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getEnabledCategoryList()), ImageIconHelper.getInstance(), R.string.sp_select_categories));

        this.sp_enabled_categories.setChecked(videoSettings.usePicklistCategoryFilter());

        this.sp_period.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_period, model.getPeriodList(), false, false));
        // The first period is the fallback. It is replaced by the item whose content equals the
        // saved period, and stays selected if none matches. This also keeps getSelectedItem
        // non-null for saveData.
        this.sp_period.setSelectedObject(model.getPeriodList().get(0));
        int savedPeriodFilter = videoSettings.getPeriodFilter();
        for (JSpinnerItem<Integer> item : model.getPeriodList()) {
            // getContent yields an Integer here, which is unboxed for the comparison with the int
            // setting.
            if (item.getContent() == savedPeriodFilter) {
                this.sp_period.setSelectedObject(item);
                break;
            }
        }

        this.sp_period.setChecked(videoSettings.usePeriodFilter());

        this.sp_category.setAdapter(JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), new ArrayList<>(model.getCategoryList()), ImageIconHelper.getInstance(), R.string.sp_select_categories));
        this.sp_category.setChecked(videoSettings.useCategoryFilter());

        this.sp_level.setAdapter(JCheckedSpinnerAdapter.getLevelAdapter(getActivity(), new ArrayList<>(model.getLevelList()), getString(R.string.LevelPrefix) + " "));
        this.sp_level.setChecked(videoSettings.useLevelFilter());

        this.sp_creator.setAdapter(JCheckedSpinnerAdapter.getUserAdapter(getActivity(), new ArrayList<>(model.getCreatorList())));
        this.sp_creator.setChecked(videoSettings.useCreatorFilter());

        this.et_from_date.setDate(videoSettings.getFromCreationDate(), 4);
        this.et_to_date.setDate(videoSettings.getToCreationDate(), 4);
        this.cb_creation_date.setChecked(videoSettings.useCreationDateFilter());

        // The global job state is restored only when the job workflow is used, matching the same
        // condition in saveData.
        if (JWorkspace.getInstance().useJob2Map())
            this.cb_globaljob.setChecked(videoSettings.includeGlobalJob());

        // Set after the other controls are restored; its change listener shows or hides them.
        this.cb_video_filter.setChecked(videoSettings.useVideoFilter());

        // The action menu is added and the loading indicator removed only after every control has
        // been filled.
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    /**
     * Saves the selected filter settings and the workspace.
     */
    private void saveData() {
        // While the loading flag is still set nothing is saved, but the dialog is dismissed
        // anyway.
        if (!loading) {
            JVideoSettings videoSettings = JVideoSettings.getInstance();
            videoSettings.useVideoFilter(cb_video_filter.isChecked());

            if (JWorkspace.getInstance().useJob2Map())
                videoSettings.includeGlobalJob(cb_globaljob.isChecked());

            // Each list filter follows one pattern: collect the content of the selected items into
            // a JSONArray, store it, and enable the filter only if the array is non-empty and its
            // spinner is checked. For example, a checked category spinner with nothing selected
            // stores an empty array and disables the category filter.
            JSONArray enabledPicklistCategories = new JSONArray();
            for (JCheckedSpinnerItem<String> categorySpinnerItem : model.getEnabledCategoryList()) {
                if (categorySpinnerItem.isSelected()) {
                    enabledPicklistCategories.put(categorySpinnerItem.getContent());
                }
            }

            videoSettings.setEnabledPicklistCategories(enabledPicklistCategories);
            if (enabledPicklistCategories.length() == 0) {
                videoSettings.usePicklistCategoryFilter(false);
            } else {
                videoSettings.usePicklistCategoryFilter(this.sp_enabled_categories.isChecked());
            }

            videoSettings.usePeriodFilter(this.sp_period.isChecked());
            // The period value is stored even when the period filter is off.
            videoSettings.setPeriodFilter((Integer) sp_period.getSelectedItem().getContent());

            JSONArray enabledCategories = new JSONArray();
            for (JCheckedSpinnerItem<String> categorySpinnerItem : model.getCategoryList()) {
                if (categorySpinnerItem.isSelected()) {
                    enabledCategories.put(categorySpinnerItem.getContent());
                }
            }

            videoSettings.setEnabledCategories(enabledCategories);
            if (enabledCategories.length() == 0) {
                videoSettings.useCategoryFilter(false);
            } else {
                videoSettings.useCategoryFilter(this.sp_category.isChecked());
            }

            JSONArray enabledCreators = new JSONArray();
            for (JCheckedSpinnerItem<String> creatorSpinnerItem : model.getCreatorList()) {
                if (creatorSpinnerItem.isSelected()) {
                    enabledCreators.put(creatorSpinnerItem.getContent());
                }
            }

            videoSettings.setEnabledCreators(enabledCreators);
            if (enabledCreators.length() == 0) {
                videoSettings.useCreatorFilter(false);
            } else {
                videoSettings.useCreatorFilter(this.sp_creator.isChecked());
            }

            JSONArray enabledLevels = new JSONArray();
            for (JCheckedSpinnerItem<String> levelSpinnerItem : model.getLevelList()) {
                if (levelSpinnerItem.isSelected()) {
                    enabledLevels.put(levelSpinnerItem.getContent());
                }
            }

            videoSettings.setEnabledLevels(enabledLevels);
            if (enabledLevels.length() == 0) {
                videoSettings.useLevelFilter(false);
            } else {
                videoSettings.useLevelFilter(this.sp_level.isChecked());
            }

            String fromDate = et_from_date.getText();
            String toDate = et_to_date.getText();

            // The date filter needs both dates. If either is empty, the filter is switched off and
            // the stored dates are left unchanged.
            if (!fromDate.isEmpty() && !toDate.isEmpty()) {
                try {
                    // Both dates are parsed as yyyy-MM-dd. A reversed range is swapped, so the
                    // stored from date is not later than the to date.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date to_date = sdf.parse(toDate);
                    Date from_date = sdf.parse(fromDate);

                    if (from_date.after(to_date)) {
                        fromDate = et_to_date.getText();
                        toDate = et_from_date.getText();
                    }

                    videoSettings.setFromCreationDate(fromDate);
                    videoSettings.setToCreationDate(toDate);
                    videoSettings.useCreationDateFilter(cb_creation_date.isChecked());
                } catch (ParseException e) {
                    // An unparsable date disables the filter and keeps the previously stored
                    // dates.
                    videoSettings.useCreationDateFilter(false);
                    e.printStackTrace();
                }
            } else {
                videoSettings.useCreationDateFilter(false);
            }

            // Settings are finalized before the workspace is saved. Listeners for the VID
            // component are told about the change only after that.
            videoSettings.finalizeSettings();
            workspaceModel.saveWorkspace();
            notifyComponentFilterChanged("VID");
        }
        dismiss();//Always dismiss
    }
}
