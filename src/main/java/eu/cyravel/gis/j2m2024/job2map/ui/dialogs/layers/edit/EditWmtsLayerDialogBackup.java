/*
 * Shows a dialog for editing one map layer's active flag, legend name, layer group, authentication
 * choice and opacity, using controls taken from the dialog_editwmtslayer layout. createModel sets
 * up a settings model for this dialog from the layer passed in the arguments, together with the
 * layer list model shared with the parent fragment. onWorkspaceLoaded starts loading and, once the
 * model signals completion, fillLayerData puts the layer's values into the controls.
 * onCustomBackPressed validates the legend name, writes the controls back onto the layer, saves
 * through the model and posts a "JMAPLAYER" fragment result.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;
import eu.cyravel.gis.j2m2024.job2map.utils.JLayerSettingsHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.List;

public class EditWmtsLayerDialogBackup extends JDialogFragment {

    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** MENBER ************************************************************* */
    /* ************************************************************************ */
    /* ************************************************************************ */

    // *********** LAYOUT ELEMENTS ****************** //
    private JCheckbox cb_active;
    private JEditText et_legend_name;
    private JSpinner sp_group, sp_auth;
    /**
     * A plain range bar from the layout, passed directly to the opacity helpers.
     */
    private RangeBar rb_opacity;

    // ************** DATA SOURCES ****************** //
    private LayerSettingsModel model;
    /**
     * Taken from the parent fragment's ViewModel scope; it supplies the group picklist and is
     * passed to model.save.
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
                .inflate(R.layout.dialog_editwmtslayer, container, false);
    }

    /**
     * Models are created only while the fragment state is not yet saved.
     */
    @Override
    protected void createModel() {
        if (!isStateSaved()) {
            layerListModel = new ViewModelProvider(this.getParentFragment())
                    .get(LayerListModel.class);
            // The layer comes serialized under "JMAPLAYER". The factory is used only if this
            // dialog has no LayerSettingsModel yet; after that the retained instance is returned.
            JMapLayer layer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
            LayerSettingsFactory factory = new LayerSettingsFactory(layer);
            model = new ViewModelProvider(this, factory)
                    .get(LayerSettingsModel.class);
            // Argumente werden nach dem Erzeugen des Models verworfen
            setArguments(null);
        }
    }

    /**
     * Drops the references to the views found in initViews so none are held after the view is
     * destroyed.
     */
    @Override
    protected void clearViews() {
        this.cb_active = null;
        this.et_legend_name = null;
        this.sp_group = null;
        this.sp_auth = null;
        this.rb_opacity = null;
    }


    /* ************************************************************************ */
    /* ************************************************************************ */
    /* ***** VIEW LISTENER ****************************************************** */
    /* ************************************************************************ */
    /* ************************************************************************ */

    @Override
    protected void initViews(View view) {
        // Elemente aus dem Layout holen
        this.et_legend_name = view.findViewById(R.id.et_legend_name);
        this.sp_group = view.findViewById(R.id.sp_group);
        this.sp_auth = view.findViewById(R.id.sp_auth);
        this.rb_opacity = view.findViewById(R.id.rb_opacity);
        this.cb_active = view.findViewById(R.id.cb_active);
        // The action menu starts with false; fillLayerData calls showHideActionMenu(true) after
        // filling the controls.
        this.initToolbar(R.string.d_t_edit_layer);
        this.initActionMenu(R.menu.dialog_wmsedit, false);
    }




    @Override
    protected void onWorkspaceLoaded() {
        // The observer is attached before loading starts and follows this fragment's lifecycle.
        this.model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed) {
                    EditWmtsLayerDialogBackup.this.showLoading(false);
                    fillLayerData();
                    // Resets the flag so a later observer does not get true again and refill the
                    // controls; the resulting false is ignored.
                    EditWmtsLayerDialogBackup.this.model.loadingFinished.setValue(false);
                }
            }
        });
        // Triggers loading of the layer settings; completion is reported through loadingFinished.
        this.model.loadWmtsLayerSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Closes without saving; unhandled items return false.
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
        JMapLayer layer = this.model.getMapLayer();

        // The name and URL views are looked up in the current view each time this runs, not kept
        // as fields.
        this.setToolbarSubtitle(layer.getLayerName());

        ((JTextView) getView().findViewById(R.id.tv_layer_name))
                .setSmallGrayText(layer.getLayerName());
        ((JTextView) getView().findViewById(R.id.tv_layer_url))
                .setSmallGrayText(layer.getUrl());

        this.cb_active.setChecked(layer.isActive());
        this.et_legend_name.setText(layer.getLegendName());
        JLayerSettingsHelper.configOpacity(layer, this.rb_opacity);

        // Nur diese AUTH Modes stehen dem User zur Verfügung.
        if (!layer.getAuthMode().equals("f")) {
            List<JSpinnerItem<String>> list = this.model.getAuthPicklist();
            this.sp_auth.setAdapter(JSpinnerAdapter.getAuthenticationAdapter(getActivity(), list));
            JLayerSettingsHelper.configAuthCfg(layer, this.sp_auth, list);
            this.sp_auth.setVisibility(View.VISIBLE);
        }

        // Base layers get no group choice. Others show the spinner only when the group picklist is
        // non-empty.
        if (!layer.isBaseLayer()) {
            List<JSpinnerItem<JLayerTreeElement>> list = this.layerListModel.getGroupPicklist();
            if (list.size() > 0) {
                this.sp_group.setAdapter(JSpinnerAdapter.getLayerGroupAdapter(getActivity(), list));
                JLayerSettingsHelper.configLayerGroups(layer, this.sp_group, list);
                this.sp_group.setVisibility(View.VISIBLE);
            }
        }

        // The menu is shown only after the data is in place.
        showHideActionMenu(true);
    }

    /**
     * Back navigation is where the edits are validated and saved.
     */
    @Override
    protected void onCustomBackPressed() {
        if (this.loading) this.dismiss();

        JMapLayer layer = this.model.getMapLayer();

        // With an empty legend name a toast is shown and the method returns, leaving the dialog
        // open and the layer unchanged.
        if (this.et_legend_name.isEmpty()) {
            JToast.showToast(R.string.t_enter_layer_legend_name, false);
            return;
        }

        layer.setLegendName(this.et_legend_name.getString());
        layer.setActive(this.cb_active.isChecked());
        JLayerSettingsHelper.saveOpycity(layer, this.rb_opacity);
        JLayerSettingsHelper.saveAuthCfg(layer, this.sp_auth);
        // The group is saved only for non-base layers, the same condition under which the group
        // spinner may have been filled.
        if (!layer.isBaseLayer()) {
            JLayerSettingsHelper.saveLayerGroup(layer, this.sp_group);
        }
        // The shared list model is passed to save. Setting the "JMAPLAYER" result with a null
        // bundle then signals listeners before the base class handles the back press.
        this.model.save(this.layerListModel);
        this.fragmentManager.setFragmentResult("JMAPLAYER", null);
        super.onCustomBackPressed();
    }

}
