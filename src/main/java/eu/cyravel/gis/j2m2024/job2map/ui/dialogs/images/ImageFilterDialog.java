/*
 * Edits the image filter settings kept in the JImageSettings singleton through a dialog of
 * checkbox-spinners, a period spinner and a creation-date range. After initViews binds the
 * widgets, onWorkspaceLoaded observes the model's dataLoaded flag and asks it to load; once it
 * turns true, setupData fills the spinners from the model's lists and restores every checked state
 * from the settings. A back press runs saveData, which writes selections back, persists the
 * workspace and notifies image listeners. The cancel menu action only dismisses, so edits are
 * dropped.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.images;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IImage;
import eu.cyravel.gis.j2m2024.job2map.data.models.images.ImageFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JImageSettings;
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
 * Implements IImage so saveData can call onImageChanged after the filter changes.
 */
public class ImageFilterDialog extends JDialogFragment implements IImage {
    private ConstraintLayout cl_creation_header;
    private JCheckbox cb_image_filter;
    private JCheckbox cb_globaljob;
    private JCheckboxSpinner sp_enabled_categories;
    private JCheckboxSpinner sp_category;
    private JCheckboxSpinner sp_level;
    private JCheckboxSpinner sp_creator;
    private JSpinner sp_period;
    private JCheckbox cb_creation_date;
    private JDateView et_from_date, et_to_date;
    private LinearLayout ll_creation_date;
    /**
     * Created in createModel and read by onWorkspaceLoaded, setupData and saveData. saveData reads
     * selection state from the model's item lists, not from the adapters.
     */
    private ImageFilterModel model;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_imagefilter, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the reference to every bound view. The model is kept.
        cb_image_filter = null;
        cb_globaljob = null;
        sp_enabled_categories = null;
        sp_category = null;
        sp_level = null;
        sp_creator = null;
        cl_creation_header = null;
        cb_creation_date = null;
        ll_creation_date = null;
        et_from_date = null;
        et_to_date = null;
        sp_period = null;
    }

    @Override
    protected void initViews(@NonNull View v) {
        sp_enabled_categories = v.findViewById(R.id.sp_enabled_categories);
        sp_level = v.findViewById(R.id.sp_level);
        sp_category = v.findViewById(R.id.sp_category);
        sp_creator = v.findViewById(R.id.sp_creator);
        cb_image_filter = v.findViewById(R.id.cb_image_filter);
        sp_period = v.findViewById(R.id.sp_period);
        cb_globaljob = v.findViewById(R.id.cb_globaljob);
        // The global-job checkbox is made visible only when Job2Map is in use and no job is open.
        // Otherwise it keeps its layout visibility.
        if (JWorkspace.getInstance().useJob2Map() && !JWorkspace.getInstance().isJobOpen()) {
            cb_globaljob.setVisibility(View.VISIBLE);
        }
        cl_creation_header = v.findViewById(R.id.cl_creation_header);
        cb_creation_date = v.findViewById(R.id.cb_creation_date);
        ll_creation_date = v.findViewById(R.id.ll_creation_date);
        et_to_date = v.findViewById(R.id.et_to_date);
        et_to_date.enable(this, false);
        et_from_date = v.findViewById(R.id.et_from_date);
        et_from_date.enable(this, false);
        // The date row appears only while the creation-date checkbox is ticked.
        cb_creation_date.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ll_creation_date.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        // The master checkbox shows or hides the category, period, level, creator and
        // creation-date controls. The enabled-categories spinner and the global-job checkbox are
        // not toggled here.
        cb_image_filter.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showHideView(sp_category, isChecked);
            showHideView(sp_period, isChecked);
            showHideView(sp_level, isChecked);
            showHideView(sp_creator, isChecked);
            showHideView(cl_creation_header, isChecked);
        });
        initToolbar(R.string.d_t_filter_images);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The observer is registered before loadData so a load that finishes at once is still
        // seen. setupData runs only on a true value.
        model.dataLoaded.observe(this, isdatLoaded -> {
            if (isdatLoaded) {
                setupData();
            }
        });
        model.loadData();
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(ImageFilterModel.class);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Dismisses without calling saveData, so nothing changed in the dialog is stored.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // Leaving by back press is the only path that commits the edits.
        saveData();
    }

    private void setupData() {
        JImageSettings settings = JImageSettings.getInstance();

        final ArrayList<JCheckedSpinnerItem<String>> enabled_categories = new ArrayList<>(model.getEnabledCategoryList());
        final JCheckedSpinnerAdapter<String> pl_categoryadapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), enabled_categories, ImageIconHelper.getInstance(), R.string.sp_select_categories);
        sp_enabled_categories.setAdapter(pl_categoryadapter);
        sp_enabled_categories.setChecked(settings.usePicklistCategoryFilter());

        final JSpinnerAdapter<Integer> periodAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_period, model.getPeriodList(), false, false);
        sp_period.setAdapter(periodAdapter);
        // The first period is preselected as a fallback. It stays selected when no list item's
        // content equals the saved period.
        sp_period.setSelectedObject(model.getPeriodList().get(0));

        int lastPeriod = settings.getPeriodFilter();
        for (JSpinnerItem<Integer> item: model.getPeriodList()) {
            if (item.getContent().intValue() == lastPeriod) {
                sp_period.setSelectedObject(item);
                break;
            }
        }
        sp_period.setChecked(settings.usePeriodFilter());

        final ArrayList<JCheckedSpinnerItem<String>> categories = new ArrayList<>(model.getCategoryList());
        final JCheckedSpinnerAdapter<String> categoryadapter = JCheckedSpinnerAdapter.getCategoryAdapter(getActivity(), categories, ImageIconHelper.getInstance(), R.string.sp_select_categories);
        sp_category.setAdapter(categoryadapter);
        sp_category.setChecked(settings.useCategoryFilter());

        // Each level label gets the localized prefix followed by a space.
        final JCheckedSpinnerAdapter<String> leveladapter = JCheckedSpinnerAdapter.getLevelAdapter(getActivity(), new ArrayList<>(model.getLevelList()), getString(R.string.LevelPrefix) + " ");
        sp_level.setAdapter(leveladapter);
        sp_level.setChecked(settings.useLevelFilter());

        final JCheckedSpinnerAdapter<String> useradapter = JCheckedSpinnerAdapter.getUserAdapter(getActivity(), new ArrayList<>(model.getCreatorList()));
        sp_creator.setAdapter(useradapter);
        sp_creator.setChecked(settings.useCreatorFilter());

        et_from_date.setDate(settings.getFromCreationDate(), 4);
        et_to_date.setDate(settings.getToCreationDate(), 4);
        cb_creation_date.setChecked(settings.useCreationDateFilter());

        // The global-job state is restored only when Job2Map is in use, which matches the
        // condition saveData uses when writing it.
        if (JWorkspace.getInstance().useJob2Map()) {
            cb_globaljob.setChecked(settings.includeGlobalJob());
        }

        // The master checkbox is set last, so its listener shows or hides the sub-filters
        // according to the restored state.
        cb_image_filter.setChecked(settings.useImageFilter());
        initActionMenu(R.menu.menu_single_cancel_white, true);
        // Ending the loading state here lets saveData write settings. Until then a back press only
        // dismisses.
        showLoading(false);
    }

    private void saveData() {
        // While still loading the widgets hold no restored data, so nothing is written and the
        // dialog just closes.
        if (!loading) {
            JImageSettings settings = JImageSettings.getInstance();

            // set general image filtering
            settings.useImageFilter(cb_image_filter.isChecked());

            if (JWorkspace.getInstance().useJob2Map()) {
                settings.includeGlobalJob(cb_globaljob.isChecked());
            }

            JSONArray vals = new JSONArray();

            // The selected contents of each list are collected into a JSONArray and stored. A
            // filter is enabled only if at least one item is selected and its spinner is checked.
            // For example, a checked spinner with zero selections stores an empty array and turns
            // the filter off.
            for (JCheckedSpinnerItem<String> item : model.getEnabledCategoryList()) {
                if (item.isSelected()) {
                    vals.put(item.getContent());
                }
            }
            settings.setEnabledPicklistCategories(vals);
            // special handling if no categories where checked
            if (vals.length() == 0) {
                settings.usePicklistCategoryFilter(false);
            } else {
                settings.usePicklistCategoryFilter(sp_enabled_categories.isChecked());
            }

            settings.usePeriodFilter(sp_period.isChecked());
            // The period items carry Integer content, so the cast matches the list built in
            // setupData.
            settings.setPeriodFilter((Integer) sp_period.getSelectedItem().getContent());


            vals = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getCategoryList()) {
                if (item.isSelected()) {
                    vals.put(item.getContent());
                }
            }
            settings.setEnabledCategories(vals);
            // special handling if no categories where checked
            if (vals.length() == 0) {
                settings.useCategoryFilter(false);
            } else {
                settings.useCategoryFilter(sp_category.isChecked());
            }

            vals = new JSONArray();
            for (JCheckedSpinnerItem<String> item : model.getCreatorList()) {
                if (item.isSelected()) {
                    vals.put(item.getContent());
                }
            }
            settings.setEnabledCreators(vals);
            if (vals.length() == 0) {
                settings.useCreatorFilter(false);
            } else {
                settings.useCreatorFilter(sp_creator.isChecked());
            }

            vals = new JSONArray();
            // Level items are stored the same way as categories and creators.
            for (JCheckedSpinnerItem<String> item : model.getLevelList()) {
                if (item.isSelected()) {
                    vals.put(item.getContent());
                }
            }
            settings.setEnabledLevels(vals);
            if (vals.length() == 0) {
                settings.useLevelFilter(false);
            } else {
                settings.useLevelFilter(sp_level.isChecked());
            }

            String fromDate = et_from_date.getText();
            String toDate = et_to_date.getText();
            // If either date is empty the filter is switched off, and the previously stored dates
            // are left untouched.
            if (fromDate.isEmpty() || toDate.isEmpty()) {
                settings.useCreationDateFilter(false);
            } else {
                try {
                    // Both texts are parsed as year-month-day only to compare them. The stored
                    // values remain the original text.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    final Date currToDate = sdf.parse(toDate);
                    Date currFromDate = sdf.parse(fromDate);
                    // swap the dates if they were entered in reverse order
                    if (currFromDate.after(currToDate)) {
                        fromDate = et_to_date.getText();
                        toDate = et_from_date.getText();
                    }

                    settings.setFromCreationDate(fromDate);
                    settings.setToCreationDate(toDate);
                    settings.useCreationDateFilter(cb_creation_date.isChecked());
                } catch (ParseException e) {
                    settings.useCreationDateFilter(false);
                    e.printStackTrace();
                }

            }
            // The settings are finalized before the workspace is saved. Listeners are notified
            // only after both steps, so they see the stored state.
            settings.finalizeSettings();
            workspaceModel.saveWorkspace();
            notifyComponentFilterChanged("IMG");
            onImageChanged(null);
        }
        // Runs whether or not anything was saved, so a back press always closes the dialog.
        dismiss();
    }
}
