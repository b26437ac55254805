/*
 * Builds a dialog for editing the location layer, with its legend name, zoom behaviour and point
 * symbol, by creating the input views in code inside the ll_content container of the
 * dialog_elementinfo layout. The base class drives the steps: createModel reads the layer from the
 * arguments and obtains a LayerSettingsModel, initViews builds the views, and onWorkspaceLoaded
 * starts loading settings. When the model's loadingFinished flag turns true, fillLayerData copies
 * the stored values into the views. A back press validates the inputs, writes them to the layer,
 * its style and the app-wide JMapSettings, saves through the parent's LayerListModel and posts a
 * "JMAPLAYER" result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JColorView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JGroupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JMaterialRangebar;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;

/**
 * The type Edit location layer dialog.
 * <p>
 * This class is responsible for editing the settings of location layers
 */
public class EditLocationLayerDialog extends JDialogFragment {

    /**
     * Being static, this one LayoutParams object is shared by every top-level view passed to
     * addView and by every instance of the dialog; initViews sets its margins before any view is
     * added.
     */
    private static final ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LayerSettingsModel model;
    private LayerListModel layerListModel;

    private LinearLayout ll_content;

    private JEditText et_legend_name, et_size;
    private JMaterialRangebar rb_zoom;
    private JColorView cv_color;
    private JStyleView mv_marker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getLayoutInflater().inflate(R.layout.dialog_elementinfo, container, false);
    }

    @Override
    protected void clearViews() {
        //not needed
    }

    @Override
    protected void initViews(View v) {
        ll_content = v.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Converts 24 and 8 density-independent pixels to screen pixels, truncated by the int
        // cast; at a density of 2.0, dp24 is 48 and dp8 is 16.
        int dp24 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, r.getDisplayMetrics());
        int dp8 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
        ((LinearLayout.LayoutParams) layoutParams).setMargins(dp24, dp8, dp24, 0);

        JGroupView settings = new JGroupView(getContext());
        settings.setTitle(R.string.v_t_settings);
        settings.setTopPadding(R.dimen.dimen6);
        addView(settings);

        et_legend_name = new JEditText(getContext());
        et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        settings.addView(et_legend_name);

        //Zoom range
        rb_zoom = new JMaterialRangebar(getContext());
        rb_zoom.setTicks(1.0f, 0f, 24.0f);
        rb_zoom.setTitle(getString(R.string.v_t_zoom_range));
        rb_zoom.setCheckable(R.string.v_st_zoom_to_location, false);
        settings.addView(rb_zoom);

        //Symbology
        JGroupView symbology = new JGroupView(getContext());
        symbology.setTitle(R.string.v_t_symbology);
        symbology.setTopPadding(R.dimen.dimen6);
        addView(symbology);

        //Size
        et_size = new JEditText(getContext());
        et_size.setTitel(getString(R.string.v_t_size));
        symbology.addView(et_size);

        //Color
        cv_color = v.findViewById(R.id.cv_color);
        cv_color = new JColorView(getContext());
        cv_color.setTitel(getString(R.string.v_t_color));
        symbology.addView(cv_color);

        //Marker
        mv_marker = new JStyleView(getContext(), true);
        mv_marker.setTitel(getString(R.string.v_t_symbol));
        // The marker gets its own wrap_content params, so it keeps its natural size instead of
        // spanning the group's width.
        symbology.addView(mv_marker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //Setup toolbar
        initToolbar(R.string.d_t_edit_layer);

        //Setup actionbar and show
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel closes the dialog without saving anything; any other item returns false and is
        // left to other handlers.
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
        // The observer is registered before loading starts so the ready signal cannot be missed;
        // the flag is reset to false after filling so a re-delivered value does not refill the
        // views over the user's edits.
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
        // Zoom pin position and the zoom checkbox come from the global JMapSettings, not from the
        // layer itself.
        rb_zoom.setSeekPinByValue(settings.getLocationZoomLevel());
        rb_zoom.setChecked(settings.useLocationZoom());

        et_legend_name.setText(model.getMapLayer().getLegendName());

        JStyle style = model.getjStyle(false);
        // A decimal number keyboard is requested so the size field accepts values such as 2.5.
        et_size.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        et_size.setText(String.valueOf(style.getSize()));
        mv_marker.setSymbol(style, "Point");
        cv_color.setColor(style.getColor());
        mv_marker.enablePicker(this);
        // Color picks are previewed on the marker at once; the layer style itself only changes on
        // a back press.
        cv_color.setColorChangeListener(color -> mv_marker.setColor(color));

        // Symbols chosen in the picker enabled above arrive as "SYMBOL" results in
        // onFragmentResult; the menu is shown only once the views hold data.
        fragmentManager.setFragmentResultListener("SYMBOL", this, this);
        showHideActionMenu(true);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // Any other request key is ignored; the new marker symbol is the path stored under "PATH".
        if (requestKey.equals("SYMBOL")) mv_marker.setSymbol(result.getString("PATH"));
    }

    @Override
    protected void createModel() {
        // Arguments are read and cleared only while state is not yet saved, because setArguments
        // throws once it is; a missing bundle yields a null layer for the factory.
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
            Bundle args = getArguments();
            JMapLayer layer = args == null ? null : (JMapLayer) args.getSerializable("JMAPLAYER");
            model = new ViewModelProvider(this, new LayerSettingsFactory(layer)).get(LayerSettingsModel.class);
            setArguments(null);
        }
    }

    @Override
    protected void onCustomBackPressed() {
        if (loading) dismiss();
        // Checks run in order: legend name present, size present, size parsable; each failure
        // shows a toast and returns, leaving the dialog open and nothing saved. For example "1,5"
        // passes the empty check but fails Float.valueOf.
        if (et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }
        if (et_size.isEmpty()) {
            JToast.showToast(R.string.t_enter_size, false);
            return;
        }
        float size;
        try {
            size = Float.valueOf(et_size.getText().toString());
        } catch (NumberFormatException e) {
            JToast.showToast(R.string.t_enter_size, false);
            return;
        }
        JMapSettings settings = JMapSettings.getInstance();
        model.getMapLayer().setLegendName(et_legend_name.getString());
        settings.useLocationZoom(rb_zoom.isChecked());
        // The right pin index of the range bar is stored as the location zoom level.
        settings.setLocationZoomLevel(rb_zoom.getRightIndex());

        JStyle style = model.getjStyle(false);
        style.setSize(size);
        style.setColor(cv_color.getColor());
        style.setSymbol(mv_marker.getMarkerPath());

        // The save call comes first, then an empty "JMAPLAYER" result tells listeners of that key
        // to refresh, and the base class finishes the back press.
        model.save(layerListModel);
        fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

    private void addView(View view) {
        // Applies the shared margin params before appending the view to the content column.
        view.setLayoutParams(layoutParams);
        ll_content.addView(view);
    }
}
