/*
 * Edits a mapforge-style map layer in a dialog whose controls are built in code inside ll_content:
 * an active toggle, a read-only data source block, the legend name, a label toggle, a style
 * spinner and an opacity range bar. createModel obtains the LayerSettingsModel for the layer
 * passed in the arguments, onWorkspaceLoaded calls loadMfLayerSettings, and once loadingFinished
 * turns true, loadAttributes fills the views and the style list. A back press requires a legend
 * name and a selected style, copies the values onto the layer, saves through the parent's
 * LayerListModel and posts a "JMAPLAYER" result. clearViews drops the view references that
 * initViews creates.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.LayerSettingsFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JMaterialRangebar;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class EditMfLayerDialog extends JDialogFragment {

    /**
     * Static and therefore shared by all instances; initViews sets its 24dp side and 8dp top
     * margins before views are added.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

    private LinearLayout ll_content;
    private LayerSettingsModel model;
    private LayerListModel layerListModel;

    private JEditText et_legend_name;
    private JTextView tv_layer_info, tv_layer_url, tv_layer_name;
    private JMaterialRangebar rb_opacity;
    private JCheckbox cb_label, cb_active;
    private JSpinner sp_style;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            // The layer is read from the arguments once, and the arguments are then cleared. The
            // isStateSaved check guards setArguments.
            // After recreation the arguments are already cleared, and the retained model is reused.
            Bundle args = getArguments();
            // A missing bundle gives the factory a null layer.
            JMapLayer argLayer = args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null;
            model = new ViewModelProvider(this, new LayerSettingsFactory(argLayer)).get(LayerSettingsModel.class);
            setArguments(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancel:
                dismiss();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCustomBackPressed() {
        // A legend name and a selected style are both required; either failure shows a toast and
        // keeps the dialog open without saving.
        if (et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }
        if (sp_style.getSelectedItem() == null) {
            JToast.showToast(R.string.t_select_mf_style, false);
            return;
        }
        JMapLayer layer = model.getMapLayer();
        layer.setActive(cb_active.isChecked());
        layer.setLegendName(et_legend_name.getText().toString());
        layer.showMapforgeLables(cb_label.isChecked());
        // Opacity is taken from the range bar through the helper, mirroring configOpacity in
        // loadAttributes.
        JLayerSettingsHelper.saveOpycity(layer, rb_opacity.getRangebar());
        // The cast holds because the spinner is filled from the model's JSpinnerItem<String> style
        // list.
        layer.setWmsStyle((String) sp_style.getSelectedItem().getContent());
        model.save(layerListModel);
        // The empty "JMAPLAYER" result notifies listeners after the save call, then the base class
        // finishes the back press.
        fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

    @Override
    protected void clearViews() {
        // Clears every view field that initViews assigns, so initViews must run again before any
        // of them is used.
        tv_layer_url = null;
        tv_layer_name = null;
        cb_label = null;
        et_legend_name = null;
        rb_opacity = null;
        sp_style = null;
        cb_active = null;
        ll_content = null;
        tv_layer_info = null;
    }

    @Override
    protected void initViews(View v) {
        ll_content = v.findViewById(R.id.ll_content);

        // Converts 24dp and 8dp to pixels for this screen; at density 3.0 they become 72 and 24.
        Resources r = getResources();
        int dp24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(dp24, dp8, dp24, 0);

        //Active
        cb_active = new JCheckbox(getContext());
        cb_active.setTitle(R.string.v_t_layer_status);
        cb_active.setSubtitle(R.string.v_st_enable_layer);
        addView(cb_active);

        //DataSource
        JGroupView datasoure = new JGroupView(getContext());
        datasoure.setTitle(R.string.v_t_data_source);
        datasoure.setTopPadding(R.dimen.dimen6);
        addView(datasoure);

        //Layerinfo
        tv_layer_info = new JTextView(getContext());
        tv_layer_info.setTitel(getString(R.string.v_t_layer_info));
        datasoure.addView(tv_layer_info);

        //Settings
        JGroupView settings = new JGroupView(getContext());
        settings.setTitle(R.string.v_t_settings);
        settings.setTopPadding(R.dimen.dimen6);
        addView(settings);

        et_legend_name = new JEditText(getContext());
        et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        settings.addView(et_legend_name);

        //Symbology
        JGroupView symbology = new JGroupView(getContext());
        symbology.setTitle(R.string.v_t_symbology);
        symbology.setTopPadding(R.dimen.dimen6);
        addView(symbology);

        //Check label
        cb_label = new JCheckbox(getContext());
        cb_label.setTitle(getString(R.string.v_t_label));
        cb_label.setSubtitle(getString(R.string.v_st_show_labels));
        symbology.addView(cb_label);

        //Spinner
        sp_style = new JSpinner(getContext());
        sp_style.setTitle(getString(R.string.v_t_styles));
        symbology.addView(sp_style);

        //Opacity
        rb_opacity = new JMaterialRangebar(getContext());
        rb_opacity.setTitle(R.string.v_t_opacity);
        // The opacity bar is set up with ticks 1, 0 and 100, and its position is later read and
        // written through JLayerSettingsHelper.
        rb_opacity.setTicks(1.0f, 0f, 100.0f);
        symbology.addView(rb_opacity);

        //Setup toolbar
        initToolbar(R.string.d_t_edit_layer);

        //Setup actionbar and show
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The observer is registered before loading begins, and the flag is reset so a
        // re-delivered true value does not reload the views over user edits.
        model.loadingFinished.observe(this, ready -> {
            if (ready) {
                showLoading(false);
                loadAttributes();
                model.loadingFinished.setValue(false);
            }
        });
        model.loadMfLayerSettings();
    }

    private void loadAttributes() {
        JMapLayer layer = model.getMapLayer();
        List<String> layerInfo = new ArrayList<>();
        setToolbarSubtitle(layer.getLayerName());

        layerInfo.add(layer.getLayerName());
        layerInfo.add(layer.getUrl());
        // The info block shows two lines: the layer name, then its URL.
        tv_layer_info.setSmallGrayText(layerInfo);

        et_legend_name.setText(layer.getLegendName());
        cb_label.setChecked(layer.showMapforgeLables());

        JLayerSettingsHelper.configOpacity(layer, rb_opacity.getRangebar());

        cb_active.setChecked(layer.isActive());

        // The adapter shows the select-style prompt; the loop then selects the first item whose
        // content equals the layer's stored style, and if none matches, no selection is made.
        sp_style.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_style, model.getWmsStyleList(), false, false));
        for (JSpinnerItem<String> item : model.getWmsStyleList()) {
            if (item.getContent().equals(layer.getWmsStyle())) {
                sp_style.setSelectedObject(item);
                break;
            }
        }
        // The action menu appears only after all views hold the loaded values.
        showHideActionMenu(true);
    }

    private void addView(View view) {
        // Applies the shared margin params and appends the view to the content column.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }
}
