/*
 * Edits the meter exchange filter kept in JK5Settings: one master checkbox plus tour, size and
 * status filters, each with its own on/off state. The model loads its pick lists, and when
 * dataLoaded becomes true setupData builds the adapters and fills every control from the stored
 * settings. A back press writes all values back, finalizes them, sends a filter-changed notice for
 * "MODULE_WOLFSBERG_ZAEHLERTAUSCH" and closes. Cancel closes without writing anything.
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschFilterModel;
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

public class TauschFilterDialog extends JDialogFragment {
    private TauschFilterModel model;
    private JCheckboxSpinner sp_size;
    private JCheckboxSpinner sp_tour;
    private JSpinner sp_status;
    private JCheckbox cb_wz_filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wzfilter, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaves without saving; only onCustomBackPressed writes the settings.
        if (item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void clearViews() {
        cb_wz_filter = null;
        sp_size = null;
        sp_tour = null;
        sp_status = null;
    }

    @Override
    protected void initViews(View dialogView) {
        sp_size = dialogView.findViewById(R.id.sp_size);
        sp_tour = dialogView.findViewById(R.id.sp_tour);
        sp_status = dialogView.findViewById(R.id.sp_status);
        cb_wz_filter = dialogView.findViewById(R.id.cb_wz_filter);
        // Shows or hides the three filters together with the master checkbox. It is registered
        // before setupData applies the stored state, so that later setChecked call can drive the
        // visibility.
        cb_wz_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                showHideView(sp_size, isChecked);
                showHideView(sp_tour, isChecked);
                showHideView(sp_status, isChecked);
            }
        });
        initToolbar("Zählertausch filtern", null);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The observer is registered before loadData is called, and setupData runs only for a true
        // value.
        model.dataLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    setupData();
                }
            }
        });

        model.loadData();
    }

    private void setupData() {
        ResourceHelper rs = ResourceHelper.getInstance();
        JK5Settings settings = model.getSettings();

        // TOURS
        sp_tour.setAdapter(new JCheckedSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_tours, model.getTourPicklist(), new JCheckedSpinnerAdapter.JCheckedSpinnerConfig<Integer>() {
            @Override
            public CharSequence getText(JCheckedSpinnerItem<Integer> item) {
                JSpanBuilder sb = new JSpanBuilder();
                sb.appendWithSpace(item.getText()).append("(" + String.valueOf(item.getContent()) + ")", new ForegroundColorSpan(rs.colorPrimary),
                    new AbsoluteSizeSpan(rs.dimenSmall));
                return sb.build();
            }

            @Override
            public CharSequence getSelectedText(JCheckedSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public boolean validate(JCheckedSpinnerItem<Integer> item, String searchText) {
                // Matching lowercases the item text but uses searchText unchanged, as a plain
                // substring test.
                return item.getText().toLowerCase().contains(searchText);
            }

            @Override
            public Drawable getDrawable(JCheckedSpinnerItem<Integer> item) {
                return null;
            }
        }, false, true));
        // Whether the tour filter is active comes from settings, apart from which tours are
        // picked.
        sp_tour.setChecked(settings.useTourFilterTausch());

        // SIZE
        sp_size.setAdapter(new JCheckedSpinnerAdapter<String>(getActivity(), R.string.sp_select_tours, model.getSizePicklist(), false, false));
        sp_size.setChecked(settings.useSizeFilterTausch());

        // STATUS
        List<JSpinnerItem<Integer>> status = new ArrayList<>();
        // The content values 0 and 1 equal the list indices, because the stored status is used as
        // an index into this list.
        status.add(new JSpinnerItem<>("Offen", 0));
        status.add(new JSpinnerItem<>("Nicht abgeschlossen", 1));

        sp_status.setAdapter(new JSpinnerAdapter<Integer>(getContext(), R.string.sp_select_status, status, new JSpinnerAdapter.JSpinnerConfig<Integer>() {
            @Override
            public CharSequence getText(JSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public CharSequence getSelectedText(JSpinnerItem<Integer> item) {
                return item.getText();
            }

            @Override
            public boolean validate(JSpinnerItem<Integer> item, String searchText) {
                return true;
            }

            @Override
            public Drawable getDrawable(JSpinnerItem<Integer> item) {
                return null;
            }
        }, false, false));
        // The stored status must be 0 or 1, since it selects status.get(index) directly.
        sp_status.setSelectedObject(status.get(settings.getSelectedStatusTausch()));
        sp_status.setChecked(settings.useStatusFilterTausch());

        // GLOBAL
        cb_wz_filter.setChecked(settings.useFilterTausch());

        // The cancel menu and the end of loading come only after every control has been filled.
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    private void saveData() {
        // If the data has not finished loading, nothing is written and the dialog just closes.
        if (!loading) {
            JK5Settings settings = model.getSettings();

            settings.useFilterTausch(cb_wz_filter.isChecked());
            // The model's pick lists are passed along with whether each filter is switched on.
            settings.setEnabledSizesTausch(model.getSizePicklist(), sp_size.isChecked());
            settings.setEnabledToursTausch(model.getTourPicklist(), sp_tour.isChecked());
            settings.setSelectedStatusTausch((Integer) sp_status.getSelectedItem().getContent());
            settings.useStatusFilterTausch(sp_status.isChecked());

            // Finalizing follows every setter, and the change notice is sent only afterwards.
            settings.finalizeSettingsTausch();
            notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERTAUSCH");
        }

        dismiss();
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(TauschFilterModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        saveData();
    }
}
