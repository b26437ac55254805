/*
 * A dialog that edits one map layer's settings: legend name, active flag, label display, opacity
 * and a style picked from a list. createModel gets a layer list model shared with the parent
 * fragment and a settings model built from the layer in the arguments. onWorkspaceLoaded then
 * starts loading, and once loadingFinished turns true the views are filled and the action menu is
 * shown. On back press the inputs are checked, written onto the layer and saved through the list
 * model, and a fragment result is posted before the dialog closes.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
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

/**
 * <p> - verändert Mapforge-Layer-Settings
 */
public class EditMfLayerDialogBackup extends JDialogFragment {

	/**
	 * Holds the edited layer. It is scoped to this fragment, so the same instance comes back after
	 * a configuration change.
	 */
	private LayerSettingsModel model;
	/**
	 * Scoped to the parent fragment, so both share one instance; the save goes through it.
	 */
	private LayerListModel layerListModel;

	private JTextView tv_layer_name, tv_layer_url;
	private JCheckbox cb_label, cb_active;
	private JSpinner sp_style;
	private RangeBar rb_opacity;
	private JEditText et_legend_name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_editmflayer, container, false);
	}


	@Override
	protected void createModel() {
		// check if we restored from background
		if (!isStateSaved()) {
			// Needs the dialog to be hosted by a parent fragment.
			layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
			Bundle args = getArguments();
			model = new ViewModelProvider(EditMfLayerDialogBackup.this,
					new LayerSettingsFactory(args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null)
			).get(LayerSettingsModel.class);
			// The layer now lives in the ViewModel, so the arguments are cleared. After a
			// recreation the arguments are null and the existing ViewModel is reused, so the
			// factory does not need the layer.
			setArguments(null);
		}
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.action_cancel: {

				dismiss();
				return true;
			}
			default:
				return false;
		}
	}


	/**
	 * validates the input and saves the layer settings.
	 */
	@Override
	protected void onCustomBackPressed() {

		// Checks run in order: legend name, then style. Each failure shows a toast and returns, so
		// nothing is written and the dialog stays open.
		if (et_legend_name.isEmpty()) {
			JToast.showToast(R.string.t_enter_layer_legend_name, false);
			return;
		}
		if (sp_style.getSelectedItem() == null) {
			JToast.showToast(R.string.t_select_mf_style, false);
			return;
		}

		// write Values
		JMapLayer mLayer = model.getMapLayer();
		// The layer held by the model is changed directly before it is saved.
		mLayer.setActive(cb_active.isChecked());
		mLayer.setLegendName(et_legend_name.getText().toString());
		mLayer.showMapforgeLables(cb_label.isChecked());
		JLayerSettingsHelper.saveOpycity(mLayer, rb_opacity);
		// The cast matches the String items that loadAttributes gives the spinner.
		mLayer.setWmsStyle((String) sp_style.getSelectedItem().getContent());
		// update state
		model.save(layerListModel);

		// notify listeners about the changed layer
		fragmentManager.setFragmentResult("JMAPLAYER", null);
		super.onCustomBackPressed();
	}


	@Override
	protected void clearViews() {
		// Drops all seven view references set in initViews, so the fragment does not hold on to a
		// destroyed view hierarchy.
		et_legend_name = null;
		tv_layer_url = null;
		tv_layer_name = null;
		cb_label = null;
		rb_opacity = null;
		sp_style = null;
		cb_active = null;
	}


	@Override
	protected void initViews(View pView) {

		tv_layer_name = pView.findViewById(R.id.tv_layer_name);
		tv_layer_url = pView.findViewById(R.id.tv_layer_url);
		et_legend_name = pView.findViewById(R.id.et_legend_name);
		cb_label = pView.findViewById(R.id.cb_label);
		sp_style = pView.findViewById(R.id.sp_style);
		rb_opacity = pView.findViewById(R.id.rb_opacity);
		cb_active = pView.findViewById(R.id.cb_active);

		initToolbar(R.string.d_t_edit_layer);
		// The menu starts hidden. loadAttributes shows it once the layer data is on screen.
		initActionMenu(R.menu.menu_single_cancel_white, false);
	}


	@Override
	protected void onWorkspaceLoaded() {

		// wait until the layer settings are loaded
		model.loadingFinished.observe(EditMfLayerDialogBackup.this, isFinished -> {
			if (isFinished) {
				showLoading(false);
				loadAttributes();
				// Resetting the flag stops a later delivery of the stored value from running
				// loadAttributes again and overwriting the user's edits.
				model.loadingFinished.setValue(false);
			}
		});
		// The observer is attached first, and the end of loading is reported through
		// loadingFinished.
		model.loadMfLayerSettings();
	}


	/**
	 * attach data to views.
	 */
	private void loadAttributes() {
		JMapLayer mLayer = model.getMapLayer();

		et_legend_name.setText(mLayer.getLegendName());
		tv_layer_name.setSmallGrayText(mLayer.getLayerName());
		tv_layer_url.setSmallGrayText(mLayer.getUrl());
		cb_label.setChecked(mLayer.showMapforgeLables());
		JLayerSettingsHelper.configOpacity(mLayer, rb_opacity);
		cb_active.setChecked(mLayer.isActive());
		// Spinner style
		sp_style.setAdapter(new JSpinnerAdapter<>(getActivity(),
				R.string.sp_select_style, model.getWmsStyleList(), false, false));
		// The layer's stored style is matched by equals on the item content. If no item matches,
		// no selection is set here.
		for (JSpinnerItem<String> item : model.getWmsStyleList()) {
			if (item.getContent().equals(mLayer.getWmsStyle())) {
				sp_style.setSelectedObject(item);
				break;
			}
		}
		// show save button
		showHideActionMenu(true);
	}
}
