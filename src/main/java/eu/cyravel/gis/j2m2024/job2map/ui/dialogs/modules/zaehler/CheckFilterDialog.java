/*
 * Lets the user set the filter options for meter checks: a master checkbox plus size, tour and
 * status spinners, each with its own checkbox. Views are bound in initViews, and the view model
 * comes from createModel. When the workspace is loaded, the model's data is loaded and setupData
 * fills the spinners from the model's picklists and stored settings. Pressing back writes the
 * choices into the settings, announces a filter change and closes the dialog. The cancel menu item
 * closes it without saving.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class CheckFilterDialog extends JDialogFragment {

    /**
     * Master switch; toggling it shows or hides all three spinners together.
     */
    private JCheckbox cb_wz_filter;

    private JCheckboxSpinner sp_size;
    private JCheckboxSpinner sp_tour;
    /**
     * Single-choice spinner whose selected item's content is the stored status value.
     */
    private JSpinner<Integer> sp_status;

    /**
     * Supplies the settings object and both picklists; it must exist before onWorkspaceLoaded uses
     * it.
     */
    private CheckFilterModel model;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wzfilter,container,false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel skips saveData, so any edits made in the dialog are dropped.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected void clearViews() {
        // Drops the view references bound in initViews.
        cb_wz_filter = null;
        sp_size = null;
        sp_tour = null;
        sp_status = null;
    }

    @Override
    protected void initViews(@NonNull View parent) {
        sp_size = parent.findViewById(R.id.sp_size);
        sp_tour = parent.findViewById(R.id.sp_tour);
        sp_status = parent.findViewById(R.id.sp_status);

        cb_wz_filter = parent.findViewById(R.id.cb_wz_filter);
        cb_wz_filter.setSubtitle("Zählerüberprüfung Filter aktivieren");

        sp_status.setTitle("Überprüfungsstatus");

        cb_wz_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                showHideView(sp_size,state);
                showHideView(sp_tour,state);
                showHideView(sp_status,state);
            }
        });


        initToolbar("Zählerüberprüfung filtern",null);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Only a true value triggers setupData, so every later true emission rebuilds all adapters
        // again.
        model.dataLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean)
                    setupData();
            }
        });

        // Loading starts after the observer is registered, so a completed load reaches setupData.
        model.loadData();
    }

    private void setupData() {
        final ResourceHelper rs = ResourceHelper.getInstance();
        JK5Settings settings = model.getSettings();

        // Tour rows show the name followed by the content in parentheses, in the primary color and
        // small size, while the closed spinner shows only the name. Search keeps a row whose
        // lower-cased name contains the query.
        sp_tour.setAdapter(new JCheckedSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_tours,model.getTourPicklist(), new JCheckedSpinnerAdapter.JCheckedSpinnerConfig<Integer>() {
            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<Integer> model) {
                return model.getText();
            }

            @Override
            public CharSequence getText(JCheckedSpinnerItem<Integer> model) {
                return new JSpanBuilder().appendWithSpace(model.getText()).append("(" + String.valueOf(model.getContent()) + ")",new ForegroundColorSpan(rs.colorPrimary),new AbsoluteSizeSpan(rs.dimenSmall)).build();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<Integer> model, String query) {
                return model.getText().toLowerCase().contains(query);
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<Integer> model) {
                return null;
            }

        },false,true));
        sp_tour.setChecked(settings.useTourFilterCheck());


        // Size picklist uses the adapter's default rendering, since no config is passed.
        sp_size.setAdapter(new JCheckedSpinnerAdapter<String>(getActivity(), R.string.sp_select_tours,model.getSizePicklist(), false,false));
        sp_size.setChecked(settings.useSizeFilterCheck());


        // List index matches the stored status value
        List<JSpinnerItem<Integer>> items = new ArrayList<>();
        items.add(new JSpinnerItem<Integer>("Offen",0));
        items.add(new JSpinnerItem<Integer>("Nicht abgeschlossen",1));

        sp_status.setAdapter(new JSpinnerAdapter<Integer>(getContext(), R.string.sp_select_status, items, new JSpinnerAdapter.JSpinnerConfig<Integer>() {
            @Override
            public CharSequence getSelectedText(JSpinnerItem<Integer> model) {
                return model.getText();
            }

            @Override
            public CharSequence getText(JSpinnerItem<Integer> model) {
                return
                        model.getText();
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<Integer> model) {
                return null;
            }

            @Override
            public boolean validate(JSpinnerItem<Integer> model, String query) {
                // Every query matches, so searching never hides either status.
                return true;
            }
        },false,false));
        // The stored status is used directly as a list index: 1 selects "Nicht abgeschlossen", and
        // any value other than 0 or 1 throws IndexOutOfBoundsException.
        sp_status.setSelectedObject(items.get(settings.getSelectedStatusCheck()));
        sp_status.setChecked(settings.useStatusFilterCheck());

        // Set last, after every spinner has been filled and its own checkbox set.
        cb_wz_filter.setChecked(settings.useFilterCheck());


        initActionMenu(R.menu.menu_single_cancel_white, true);

        // Ends the loading state. While loading is still set, saveData only dismisses the dialog.
        showLoading(false);
    }

    private void saveData() {
        // A back press before the data has arrived writes nothing, so the spinners' empty state
        // never overwrites the stored settings.
        if(!loading) {
            JK5Settings settings = model.getSettings();
            settings.useFilterCheck(cb_wz_filter.isChecked());

            // The whole picklist goes along with the spinner's checkbox, and settings records
            // which entries are enabled.
            settings.setEnabledSizesCheck(model.getSizePicklist(), sp_size.isChecked());
            settings.setEnabledToursCheck(model.getTourPicklist(), sp_tour.isChecked());

            // The content is 0 or 1, the same index that setupData reads back.
            settings.setSelectedStatusCheck(sp_status.getSelectedItem().getContent());
            settings.useStatusFilterCheck(sp_status.isChecked());
            // Called after all setters so the settings object sees the complete new state.
            settings.finalizeSettingsCheck();

            // Tells listeners under this module key that the filter changed so they can re-apply
            // it.
            notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERCHECK");
        }

        // Runs whether or not anything was saved.
        dismiss();
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the model and its loaded data outlive configuration changes
        // of the dialog.
        this.model = new ViewModelProvider(this).get(CheckFilterModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        // Back is the confirm action: it saves and then closes the dialog.
        saveData();
    }

}
