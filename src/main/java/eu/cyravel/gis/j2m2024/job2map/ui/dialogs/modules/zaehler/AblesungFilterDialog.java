/*
 * Shows the meter-reading filter: one master switch plus tour, size and radio-meter choices, all
 * read from and written to the model's JK5Settings. createModel builds the ViewModel. initViews
 * binds the views, and onWorkspaceLoaded starts the load. When dataLoaded turns true, setupData
 * fills both spinners from the model's picklists and restores every control from the settings. The
 * back key is the only save path: saveData writes the controls back, finalizes the settings and
 * notifies the module before closing. Cancel closes without writing anything.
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

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AblesungFilterModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JK5Settings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckboxSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JCheckedSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

public class AblesungFilterDialog extends JDialogFragment {

    //region Private Properties ---------------------------------------------------------------

    private JCheckbox cb_wz_filter;
    private JSpinner sp_status;
    private JCheckboxSpinner sp_tour;
    private JCheckboxSpinner sp_size;
    private JCheckbox cb_funk;

    /**
     * Supplies both the settings object and the tour and size picklists. saveData hands the same
     * picklist instances back to the settings setters.
     */
    private AblesungFilterModel model;

    //endregion Private Properties ------------------------------------------------------------


    //region Dialog Core ----------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wzfilter, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Cancel skips saveData, so nothing changed in the dialog reaches the settings.
        if (id == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected void clearViews() {
        cb_wz_filter = null;
        sp_size = null;
        sp_tour = null;
        sp_status = null;
    }

    @Override
    protected void initViews(View v) {

        sp_size = v.findViewById(R.id.sp_size);
        sp_tour = v.findViewById(R.id.sp_tour);
        sp_status = v.findViewById(R.id.sp_status);
        sp_status.setVisibility(View.GONE);
        cb_funk = v.findViewById(R.id.cb_funk);

        cb_wz_filter = v.findViewById(R.id.cb_wz_filter);
        cb_wz_filter.setSubtitle("Z\u00e4hlerablesungs Filter aktivieren");
        // Ties the visibility of the size, tour and radio-meter controls to the master checkbox,
        // so they are shown only while the filter is switched on.
        cb_wz_filter.setOnCheckedChangeListener((compoundButton, b) -> {

            showHideView(sp_size, b);
            showHideView(sp_tour, b);
            showHideView(cb_funk, b);
        });

        initToolbar("Z\u00e4hlerablesungen filtern", null);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // The observer is registered before loadData starts the load. setupData runs only on a
        // true value, so the spinners are never filled from a half-loaded model.
        model.dataLoaded.observe(this, loaded -> {
            if (loaded) {
                setupData();
            }
        });
        model.loadData();
    }

    //endregion Dialog Core -------------------------------------------------------------------


    //region Data Setup -----------------------------------------------------------------------

    private void setupData() {

        // rs supplies the primary colour and the small text size used for the number shown after
        // each tour name.
        ResourceHelper rs = ResourceHelper.getInstance();
        JK5Settings settings = model.getSettings();

        // setup tour spinner
        sp_tour.setAdapter(new JCheckedSpinnerAdapter<>(getActivity(), R.string.sp_select_tours,
            model.getTourPicklist(),
            new JCheckedSpinnerAdapter.JCheckedSpinnerConfig<Integer>() {
                @Override
                public CharSequence getText(JCheckedSpinnerItem<Integer> item) {

                    // Renders an entry as its text followed by its content in brackets, in primary
                    // colour and small size. For example, text "Nord" with content 12 becomes
                    // "Nord" then "(12)".
                    JSpanBuilder builder = new JSpanBuilder();
                    builder.appendWithSpace(item.getText())
                        .append("(" + item.getContent() + ")",
                            new ForegroundColorSpan(rs.colorPrimary),
                            new AbsoluteSizeSpan(rs.dimenSmall));

                    return builder.build();
                }

                @Override
                public CharSequence getSelectedText(JCheckedSpinnerItem<Integer> selectedItem) {
                    // The closed spinner shows only the names of the selected tours, without the
                    // bracketed number.
                    return selectedItem.getText();
                }

                @Override
                public boolean validate(JCheckedSpinnerItem<Integer> item, String constraint) {
                    // Only the item text is lower-cased, so a constraint containing capital
                    // letters never matches anything.
                    return item.getText().toLowerCase().contains(constraint);
                }

                @Override
                public Drawable getDrawable(JCheckedSpinnerItem<Integer> model) {
                    return null;
                }
            }, false, true)
        );
        // Restores whether the tour filter part is switched on from the stored settings.
        sp_tour.setChecked(settings.useTourFilterAblesung());

        // setup size spinner
        sp_size.setAdapter(new JCheckedSpinnerAdapter<>(getActivity(), R.string.sp_select_tours,
            model.getSizePicklist(), false, false));
        // The size spinner uses the adapter's default rendering and no search, unlike the tour
        // spinner.
        sp_size.setChecked(settings.useSizeFilterAblesung());

        // setup hide funkzaehler
        cb_funk.setChecked(settings.hideAblesungFunkZaehler());

        // setup is active filter
        cb_wz_filter.setChecked(settings.useFilterAblesung());

        // The action menu appears and the loading view is cleared only once every control holds
        // its stored value.
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    private void saveData() {

        // While still loading, the controls were never filled from the settings, so writing them
        // back would store their empty state. In that case the dialog only closes.
        if (!loading) {
            JK5Settings settings = model.getSettings();

            settings.useFilterAblesung(cb_wz_filter.isChecked());
            settings.setEnabledSizesAblesung(model.getSizePicklist(), sp_size.isChecked());
            settings.setEnabledToursAblesung(model.getTourPicklist(), sp_tour.isChecked());
            settings.hideAblesungFunkZaehler(cb_funk.isChecked());
            // Runs after all four values are set. The filter-change notice for the meter-reading
            // module follows it.
            settings.finalizeSettingsAblesung();

            notifyComponentFilterChanged("MODULE_WOLFSBERG_ZAEHLERABLESUNG");
        }
        dismiss();
    }

    //endregion Data Setup --------------------------------------------------------------------


    //region Override -------------------------------------------------------------------------

    @Override
    protected void createModel() {
        // The ViewModel is scoped to this fragment, so it outlives configuration changes of the
        // dialog.
        this.model = new ViewModelProvider(this).get(AblesungFilterModel.class);
    }

    @Override
    protected void onCustomBackPressed() {
        // The back key saves the filter rather than discarding it.
        saveData();
    }

    //endregion Override ----------------------------------------------------------------------
}
