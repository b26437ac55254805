/*
 * Shows a dialog for editing one map layer's settings: active flag, legend name, layer group,
 * authentication choice and opacity. initViews builds every control in code and stacks them into
 * the ll_content container using one static layout-params object. createModel sets up a settings
 * model for this dialog from the layer passed in the arguments, and also gets the layer list model
 * it shares with the parent fragment. onWorkspaceLoaded starts loading; when the model signals
 * completion, fillLayerData copies the layer's values into the controls. onCustomBackPressed
 * writes the controls back onto the layer, saves through the model and posts a "JMAPLAYER"
 * fragment result, while the cancel action closes without saving.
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

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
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
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class EditWmtsLayerDialog extends JDialogFragment {

    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** MENBER ************************************************************* */
    /* ************************************************************************ */
    /* ************************************************************************ */

    // *********** LAYOUT ELEMENTS ****************** //
    private JCheckbox cb_active;
    private JEditText et_legend_name;
    /**
     * Both spinners start hidden; fillLayerData shows them only when the layer qualifies and there
     * are entries to offer.
     */
    private JSpinner sp_group, sp_auth;
    private JMaterialRangebar rb_opacity;
    private LinearLayout ll_content;
    private JTextView tv_layer_info;

    // ************** DATA SOURCES ****************** //
    private LayerSettingsModel model;
    /**
     * Scoped to the parent fragment, so it is the same instance the parent uses; it supplies the
     * group picklist and is handed to model.save.
     */
    private LayerListModel layerListModel;
    private ResourceHelper rs;


    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** INSTANTIERUNG ****************************************************** */
    /* ************************************************************************ */
    /* ************************************************************************ */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater
                .inflate(R.layout.dialog_elementinfo, container, false);
    }

    /**
     * Builds the models only while the fragment state is not yet saved.
     */
    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(this.getParentFragment())
                    .get(LayerListModel.class);
            // The layer arrives serialized under the key "JMAPLAYER". The factory only matters
            // when no LayerSettingsModel exists yet for this dialog; otherwise ViewModelProvider
            // returns the retained instance.
            JMapLayer layer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
            LayerSettingsFactory factory = new LayerSettingsFactory(layer);
            model = new ViewModelProvider(this, factory)
                    .get(LayerSettingsModel.class);
            // Argumente werden nach dem Erzeugen des Models verworfen
            setArguments(null);
        }
    }

    /**
     * Drops every view reference set in initViews, ll_content included, so the dialog keeps no
     * views after its view is gone.
     */
    @Override
    protected void clearViews() {
        this.ll_content = null;
        this.cb_active = null;
        this.et_legend_name = null;
        this.sp_group = null;
        this.sp_auth = null;
        this.rb_opacity = null;
        this.tv_layer_info = null;
    }


    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** VIEW LISTENER ****************************************************** */
    /* ************************************************************************ */
    /* ************************************************************************ */

    @Override
    protected void initViews(View view) {
        // Must be assigned first, because addView appends to this container.
        this.ll_content = view.findViewById(R.id.ll_content);

        Resources r = getResources();
        // Both values are converted from dp to pixels and truncated by the cast; at a display
        // density of 2.0, 24dp gives 48px and 8dp gives 16px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                r.getDisplayMetrics());

        // The static layoutParams get 24dp left and right, 8dp top and no bottom margin. Because
        // the object is static, every view passed to addView, in any instance of this dialog,
        // shares these margins.
        int xMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                r.getDisplayMetrics());

        ((LinearLayout.LayoutParams) EditWmtsLayerDialog.layoutParams).setMargins(margin, xMargin,
                margin, 0);

        // The order of the addView calls fixes the order on screen: checkbox, data source group,
        // settings group, then symbology group.
        this.cb_active = new JCheckbox(getContext());
        this.cb_active.setTitle(R.string.v_t_layer_status);
        this.cb_active.setSubtitle(R.string.v_st_enable_layer);
        this.addView(cb_active);

        JGroupView group_datasource = new JGroupView(getContext());
        group_datasource.setTitle(R.string.v_t_data_source);
        group_datasource.setTopPadding(R.dimen.dimen6);
        this.addView(group_datasource);

        // Filled by fillLayerData with the layer name and URL.
        this.tv_layer_info = new JTextView(getContext());
        this.tv_layer_info.setTitel(getString(R.string.v_t_layer_info));
        group_datasource.addView(this.tv_layer_info);

        this.sp_auth = new JSpinner(getContext());
        this.sp_auth.setTitle(getString(R.string.v_t_authentication));
        this.sp_auth.setCheckable(getString(R.string.v_st_use_authentication_for_layer), false);
        // Hidden until fillLayerData finds an auth mode that allows choosing authentication.
        this.sp_auth.setVisibility(View.GONE);
        group_datasource.addView(this.sp_auth);

        JGroupView group_settings = new JGroupView(getContext());
        group_settings.setTitle(R.string.v_t_settings);
        group_settings.setTopPadding(R.dimen.dimen6);
        this.addView(group_settings);

        this.et_legend_name = new JEditText(getContext());
        this.et_legend_name.setTitel(getString(R.string.v_t_legend_name));
        group_settings.addView(et_legend_name);

        this.sp_group = new JSpinner(getContext());
        this.sp_group.setTitle(getString(R.string.v_t_layer_group));
        this.sp_group.setCheckable(getString(R.string.v_st_group_layer_in_legend), false);
        // Hidden until fillLayerData finds a non-base layer with a non-empty group picklist.
        this.sp_group.setVisibility(View.GONE);
        group_settings.addView(this.sp_group);


        JGroupView group_symbology = new JGroupView(getContext());
        group_symbology.setTitle(R.string.v_t_symbology);
        group_symbology.setTopPadding(R.dimen.dimen6);
        this.addView(group_symbology);

        this.rb_opacity = new JMaterialRangebar(getContext());
        this.rb_opacity.setTitle(R.string.v_t_opacity);
        this.rb_opacity.setTicks(1, 0, 100);
        group_symbology.addView(this.rb_opacity);

        this.initToolbar(R.string.d_t_edit_layer);
        // The menu is set up with false here; fillLayerData later calls showHideActionMenu(true)
        // once the controls hold the layer's data.
        this.initActionMenu(R.menu.dialog_wmsedit, false);
    }




    @Override
    protected void onWorkspaceLoaded() {
        // Registered before loading starts, so the completion signal cannot be missed; the
        // observer is tied to this fragment's lifecycle.
        this.model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed) {
                    EditWmtsLayerDialog.this.showLoading(false);
                    fillLayerData();
                    // Resets the flag after filling. LiveData hands its latest value to any
                    // observer registered later, so leaving it true would refill the controls
                    // again; the false this triggers is ignored by the check above.
                    EditWmtsLayerDialog.this.model.loadingFinished.setValue(false);
                }
            }
        });
        // Starts loading the layer settings; the result arrives through loadingFinished.
        this.model.loadWmtsLayerSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Cancel closes the dialog without writing anything to the layer. Other items return
        // false, so they go on to other handlers.
        if (id == R.id.action_cancel) {
            this.dismiss();
            return true;
        }
        return false;
    }


    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** HELPER ************************************************************* */
    /* ************************************************************************ */
    /* ************************************************************************ */

    private void fillLayerData() {
        // The layer held by the model is edited in place here and in onCustomBackPressed.
        JMapLayer layer = this.model.getMapLayer();

        this.setToolbarSubtitle(layer.getLayerName());

        // The info text gets two lines, the layer name and then its URL.
        List<String> info = new ArrayList<>();
        this.setToolbarSubtitle(layer.getLayerName());
        info.add(layer.getLayerName());
        info.add(layer.getUrl());
        this.tv_layer_info.setSmallGrayText(info);

        this.cb_active.setChecked(layer.isActive());
        this.et_legend_name.setText(layer.getLegendName());
        // The helper gets the inner range bar of the JMaterialRangebar, not the wrapper view.
        JLayerSettingsHelper.configOpacity(layer, this.rb_opacity.getRangebar());

        // Nur diese AUTH Modes stehen dem User zur Verfügung.
        if (!layer.getAuthMode().equals("f")) {
            // Any auth mode other than "f" fills the auth spinner from the model's picklist,
            // selects the layer's current setting and shows it; with "f" it stays hidden.
            List<JSpinnerItem<String>> list = this.model.getAuthPicklist();
            this.sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), list));
            JLayerSettingsHelper.configAuthCfg(layer, this.sp_auth, list);
            this.sp_auth.setVisibility(View.VISIBLE);
        }

        // Base layers never get a group spinner. Other layers get one only when the parent's group
        // picklist has entries.
        if (!layer.isBaseLayer()) {
            List<JSpinnerItem<JLayerTreeElement>> list = this.layerListModel.getGroupPicklist();
            if (!list.isEmpty()) {
                this.sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), list));
                JLayerSettingsHelper.configLayerGroups(layer, this.sp_group, list);
                this.sp_group.setVisibility(View.VISIBLE);
            }
        }
        showHideActionMenu(true);
    }

    /**
     * Saving happens here, on back navigation, rather than through a menu action.
     */
    @Override
    protected void onCustomBackPressed() {
        if (this.loading) this.dismiss();

        JMapLayer layer = this.model.getMapLayer();

        // An empty legend name shows a toast and returns. The dialog stays open and nothing is
        // written to the layer.
        if (this.et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }

        layer.setLegendName(this.et_legend_name.getString());
        layer.setActive(this.cb_active.isChecked());
        JLayerSettingsHelper.saveOpycity(layer, this.rb_opacity.getRangebar());
        JLayerSettingsHelper.saveAuthCfg(layer, this.sp_auth);
        // The group is written only for non-base layers, matching the case in which fillLayerData
        // could have configured the group spinner.
        if (!layer.isBaseLayer()) {
            JLayerSettingsHelper.saveLayerGroup(layer, this.sp_group);
        }
        // Saves the edited layer together with the shared layer list model. The fragment result
        // under "JMAPLAYER" with a null bundle then notifies whoever listens for that key.
        this.model.save(this.layerListModel);
        this.fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

    /**
     * Every control goes through here so they all share the same width, height and margins.
     */
    private void addView(View view) {
        view.setLayoutParams(EditWmtsLayerDialog.layoutParams);
        this.ll_content.addView(view);
    }

    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** HELPER ************************************************************* */
    /* ************************************************************************ */
    /* ************************************************************************ */

    private static final ViewGroup.LayoutParams layoutParams =
            new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

}
