/*
 * Edits the same location layer settings as a layout-driven dialog: every input view is looked up
 * by id in dialog_locationlayer rather than built in code. A separate checkbox turns location zoom
 * on or off and shows or hides the ll_zoom section that holds the zoom range bar. Model setup,
 * loading through loadingFinished, filling the views and saving on back press follow the same
 * sequence: createModel, initViews, onWorkspaceLoaded, then fillLayerData once the model reports
 * ready.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.LayerSettingsFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JColorView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

/**
 * The type Edit location layer dialog.
 * <p>
 * This class is responsible for editing the settings of location layers
 */
public class EditLocationLayerDialogBackup extends JDialogFragment {

    private LayerSettingsModel model;
    private LayerListModel layerListModel;

    private LinearLayout ll_zoom;

    private JEditText et_legend_name, et_size;
    private JCheckbox cb_zoom;
    private RangeBar rb_zoom;
    private JColorView cv_color;
    private JStyleView mv_marker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.dialog_locationlayer, container, false);
    }

    @Override
    protected void clearViews() {
        //not needed
    }

    @Override
    protected void initViews(final View v) {
        et_size = v.findViewById(R.id.et_size);
        et_legend_name = v.findViewById(R.id.et_legend_name);
        cb_zoom = v.findViewById(R.id.cb_zoom);
        ll_zoom = v.findViewById(R.id.ll_zoom);
        rb_zoom = v.findViewById(R.id.rb_zoom);
        cv_color = v.findViewById(R.id.cv_color);
        mv_marker = v.findViewById(R.id.mv_marker);

        // Keeps the zoom section visible only while the checkbox is ticked.
        cb_zoom.setOnCheckedChangeListener((buttonView, isChecked) -> ll_zoom.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        //Setup Toolbar
        initToolbar(R.string.d_t_edit_layer);

        //Setup ActionBar and show
        initActionMenu(R.menu.menu_single_cancel_white, false);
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
    protected void onWorkspaceLoaded() {
        // Registered before loadLocationLayerSettings starts; resetting the flag to false stops a
        // re-delivered true value from refilling the views.
        model.loadingFinished.observe(this, ready -> {
            if (ready) {
                showLoading(false);
                fillLayerData();
                model.loadingFinished.setValue(false);
            }
        });
        model.loadLocationLayerSettings();
    }

    private void fillLayerData() {
        JMapSettings settings = JMapSettings.getInstance();
        rb_zoom.setSeekPinByValue(settings.getLocationZoomLevel());

        // Visibility is also set directly so the section appears whether or not setChecked
        // triggers the listener; when zoom is off, the checkbox and section keep their layout
        // state.
        if (settings.useLocationZoom()) {
            cb_zoom.setChecked(true);
            ll_zoom.setVisibility(View.VISIBLE);
        }
        et_legend_name.setText(model.getMapLayer().getLegendName());

        JStyle style = model.getjStyle(false);
        et_size.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_size.setText(String.valueOf(style.getSize()));
        mv_marker.setSymbol(style, "Point");
        cv_color.setColor(style.getColor());
        mv_marker.enablePicker(this);

        //Apply color changes to the marker
        cv_color.setColorChangeListener(color -> mv_marker.setColor(color));

        // "SYMBOL" results from the marker's picker are routed to onFragmentResult, which swaps in
        // the picked symbol path.
        fragmentManager.setFragmentResultListener("SYMBOL", this, this);
        showHideActionMenu(true);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals("SYMBOL")) mv_marker.setSymbol(result.getString("PATH"));
    }

    @Override
    protected void createModel() {
        // Arguments are consumed once and then cleared, which is only allowed before state is
        // saved; without arguments the factory receives a null layer.
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            Bundle args = getArguments();
            JMapLayer layer = args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null;
            model = new ViewModelProvider(this, new LayerSettingsFactory(layer)).get(LayerSettingsModel.class);
            setArguments(null);
        }
    }

    @Override
    protected void onCustomBackPressed() {
        if (loading) dismiss();
        // Validation stops at the first failure with a toast: missing legend name, missing size,
        // or size text that Float.valueOf cannot parse.
        if (et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }
        if (et_size.isEmpty()) {
            JToast.showToast(R.string.t_enter_size, false);
            return;
        }
        Float size;
        try {
            size = Float.valueOf(et_size.getText().toString());
        } catch (NumberFormatException e) {
            JToast.showToast(R.string.t_enter_size, false);
            return;
        }
        JMapSettings settings = JMapSettings.getInstance();
        model.getMapLayer().setLegendName(et_legend_name.getString());
        // Zoom on or off comes from the checkbox, and the level from the range bar's right pin
        // index.
        settings.useLocationZoom(cb_zoom.isChecked());
        settings.setLocationZoomLevel(rb_zoom.getRightIndex());

        JStyle style = model.getjStyle(false);
        style.setSize(size);
        style.setColor(cv_color.getColor());
        style.setSymbol(mv_marker.getMarkerPath());

        // After the save call, an empty "JMAPLAYER" result notifies listeners before the base
        // class completes the back press.
        model.save(layerListModel);
        fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }
}
