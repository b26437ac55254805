/*
 * Shows and saves project settings: map rotation, tilt, quick button, point zoom level, tile size,
 * table and list sizes, the Job2Map switch, and the appearance of the edit, flash, measure and
 * print styles. When the workspace is loaded, onWorkspaceLoaded calls model.loadData, and the
 * loadingFinished observer then runs loadAttributes to fill the views from JWorkspace,
 * JMapSettings and the model. Style rows open EditFlashStyleDialog, and the "EDITFLASH" fragment
 * result refreshes the matching preview. A back press writes the values into JMapSettings and
 * JWorkspace, calls model.save, and pops the screen once savingFinished turns true.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.settings.ProjectSettingsModel;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles.EditFlashStyleDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.materialrangebar.RangeBar;

public class ProjectSettingsFragmentBackup extends JFragment {
	private JSpinner sp_mf;
	private JCheckbox cb_j2m;
	private JCheckbox cb_rotation;
	private JCheckbox cb_tilt;
	private JCheckbox cb_quick_button;
	private RangeBar rb_zoom;
	private JStyleView sv_edit;
	private JStyleView sv_print;
	private JStyleView sv_flash;
	private JStyleView sv_meassure;
	/**
	 * Set in createModel and read by onWorkspaceLoaded, loadAttributes and onCustomBackPressed, so
	 * it must exist before the workspace-loaded callback runs.
	 */
	private ProjectSettingsModel model;
	private JSpinner sp_table_size;
	private JSpinner sp_list_size;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_projectsettings, container, false);
	}
	
	/**
	 * Drops only the view references; model is kept, and the settings singletons are not touched.
	 */
	@Override
	protected void clearViews() {
		this.cb_j2m = null;
		this.cb_quick_button = null;
		this.cb_rotation = null;
		this.cb_tilt = null;
		this.sv_edit = null;
		this.sv_flash = null;
		this.sv_print = null;
		this.sv_meassure = null;
		this.rb_zoom = null;
		this.sp_mf = null;
		this.sp_list_size = null;
		this.sp_table_size = null;
	}
	
	@Override
	protected void initViews(View v) {
		this.cb_j2m = v.findViewById(R.id.cb_j2m);
		this.cb_rotation = v.findViewById(R.id.cb_rotation);
		this.cb_tilt = v.findViewById(R.id.cb_tilt);
		this.sv_edit = v.findViewById(R.id.sv_edit);
		this.sp_table_size = v.findViewById(R.id.sp_table_size);
		this.sp_list_size = v.findViewById(R.id.sp_list_size);
		this.cb_quick_button = v.findViewById(R.id.cb_quick_button);
		// Each of the four style rows opens the same dialog with a key ("EDIT", "FLASH",
		// "MEASURE", "PRINT"); these are the same strings the EDITFLASH result listener matches on
		// in onWorkspaceLoaded.
		this.sv_edit.setText(getString(R.string.v_st_change_editing_appearance));
		this.sv_edit.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				EditFlashStyleDialog.getDialog("EDIT").show(fragmentManager, EditFlashStyleDialog.class.getName());
			}
		});
		
		this.sv_flash = v.findViewById(R.id.sv_flash);
		this.sv_flash.setText(getString(R.string.v_st_change_flashing_appearance));
		this.sv_flash.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				EditFlashStyleDialog.getDialog("FLASH").show(fragmentManager, EditFlashStyleDialog.class.getName());
			}
		});
		
		this.sv_meassure = v.findViewById(R.id.sv_meassure);
		this.sv_meassure.setText(getString(R.string.v_st_change_meassure_appearance));
		this.sv_meassure.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				EditFlashStyleDialog.getDialog("MEASURE").show(fragmentManager, EditFlashStyleDialog.class.getName());
			}
		});
		
		this.sv_print = v.findViewById(R.id.sv_print);
		this.sv_print.setText(getString(R.string.v_st_change_print_appearance));
		this.sv_print.inflateRightMenu(this, R.menu.menu_single_edit_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				EditFlashStyleDialog.getDialog("PRINT").show(fragmentManager, EditFlashStyleDialog.class.getName());
			}
		});
		// The print row is only ever made visible here; if printing is disabled, it keeps whatever
		// visibility the layout gives it.
		if(JWorkspace.getInstance().isPrintEnabled()) {
			this.sv_print.setVisibility(View.VISIBLE);
		}
		this.rb_zoom = v.findViewById(R.id.rb_zoom);
		this.sp_mf = v.findViewById(R.id.sp_mf);
		// The action menu is shown only later, by showHideActionMenu(true) at the end of
		// loadAttributes, once every field holds loaded values.
		initActionMenu(R.menu.menu_single_cancel_white, false);
		initToolbar(R.string.d_t_project_settings);
	}
	
	@Override
	protected void onWorkspaceLoaded() {
		// Only the preview whose LAYERTYPE matches is redrawn, and its style is read back from the
		// model. Measure is drawn as a "LineString", while the others are drawn as "Point".
		this.fragmentManager.setFragmentResultListener("EDITFLASH", this, new FragmentResultListener() {
			@Override
			public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
				if(bundle != null) {
					String layerType = bundle.getString("LAYERTYPE");
					if(layerType.equals("FLASH")) {
						sv_flash.setSymbol(model.getFlashStyle(), "Point");
					} else if(layerType.equals("EDIT")) {
						sv_edit.setSymbol(model.getEditStyle(), "Point");
					} else if(layerType.equals("PRINT")) {
						sv_print.setSymbol(model.getPrintStyle(), "Point");
					} else if(layerType.equals("MEASURE")) {
						sv_meassure.setSymbol(model.getMeassureStyle(), "LineString");
					}
				}
			}
		});
		// The flag is reset to false after handling, so a later delivery of the stored value to a
		// re-attached observer does not run loadAttributes twice.
		model.loadingFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean loadingFinished) {
				if(loadingFinished) {
					showLoading(false);
					loadAttributes();
					model.loadingFinished.setValue(false);
				}
			}
		});
		model.loadData();
	}
	
	private void loadAttributes() {
		this.setToolbarSubtitle(model.getProjectTitle());
		JWorkspace workspace = JWorkspace.getInstance();
		// The Job2Map checkbox is shown only when the model allows it, and onCustomBackPressed
		// checks the same condition before reading it.
		if(model.canUseJob2Map()) {
			this.cb_j2m.setVisibility(View.VISIBLE);
			this.cb_j2m.setChecked(workspace.useJob2Map());
		}
		JMapSettings settings = JMapSettings.getInstance();
		this.cb_rotation.setChecked(settings.useRotation());
		this.cb_tilt.setChecked(settings.useTilt());
		this.cb_quick_button.setChecked(settings.useQuickButton());
		this.rb_zoom.setSeekPinByValue(settings.getPointZoomLevel());
		this.sp_mf.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_tile_size, model.getMfList(), false, false));
		int tileSize = settings.getMapforgeSize();
		// Selects the entry whose content equals the stored tile size. If none matches, no
		// selection is made for this spinner.
		for(JSpinnerItem<Integer> item : model.getMfList()) {
			if(tileSize == item.getContent()) {
				this.sp_mf.setSelectedObject(item);
				break;
			}
		}
		this.sv_edit.setSymbol(model.getEditStyle(), "Point");
		this.sv_flash.setSymbol(model.getFlashStyle(), "Point");
		this.sv_meassure.setSymbol(model.getMeassureStyle(), "LineString");
		this.sv_print.setSymbol(model.getPrintStyle(), "Point");
		this.sp_table_size.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_table_size, model.getTableSizeList(), false, false));
		// The variable is reused here to hold the stored element list size for the table-size
		// spinner.
		tileSize = JMapSettings.getInstance().getElementListSize();
		// The first entry is preselected as a fallback, and the loop replaces it with an exact
		// match. For example, with sizes 25, 50 and 100, a stored 50 selects 50 and a stored 30
		// leaves 25.
		this.sp_table_size.setSelectedObject(model.getTableSizeList().get(0));
		for(JSpinnerItem<Integer> item : model.getTableSizeList()) {
			if(tileSize == item.getContent()) {
				this.sp_table_size.setSelectedObject(item);
				break;
			}
		}
		this.sp_list_size.setAdapter(new JSpinnerAdapter<Integer>(getActivity(), R.string.sp_select_list_size, model.getListSizeList(), false, false));
		tileSize = JMapSettings.getInstance().getComponentListSize();
		// Same fallback-then-match pattern as the table size, using the component list size.
		this.sp_list_size.setSelectedObject(model.getListSizeList().get(0));
		for(JSpinnerItem<Integer> item : model.getListSizeList()) {
			if(tileSize == item.getContent()) {
				this.sp_list_size.setSelectedObject(item);
				break;
			}
		}
		showHideActionMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// While loading or saving, every menu item is consumed and ignored.
		if(loading) {
			return true;
		}
		int id = item.getItemId();
		if (id == R.id.action_cancel) {
			requireActivity().getSupportFragmentManager().popBackStack();
			return true;
		}
		return false;
	}
	
	@Override
	public void onCustomBackPressed() {
		// Back presses are ignored while loading. Otherwise the values are written before saving
		// starts.
		if(!loading) {
			if(model.canUseJob2Map()) {
				boolean useJob2Map = this.cb_j2m.isChecked();
				// This reads the old workspace flag before it is overwritten. Turning Job2Map from
				// on to off first clears the job task with setJobTask(null, null, true).
				if (JWorkspace.getInstance().useJob2Map() && !useJob2Map) {
					JWorkspace.getInstance().setJobTask(null, null, true);
				}
				JWorkspace.getInstance().useJob2Map(useJob2Map);
			}
			JMapSettings settings = JMapSettings.getInstance();
			settings.useRotation(this.cb_rotation.isChecked());
			settings.useTilt(this.cb_tilt.isChecked());
			// Each spinner's selected content is cast to Integer, matching the
			// JSpinnerAdapter<Integer> lists set in loadAttributes.
			settings.setMapforgeSize((Integer) this.sp_mf.getSelectedItem().getContent());
			settings.setPointZoomLevel(this.rb_zoom.getRightIndex());
			settings.setElementListSize((Integer) this.sp_table_size.getSelectedItem().getContent());
			settings.setComponentListSize((Integer) this.sp_list_size.getSelectedItem().getContent());
			settings.useQuickButton(this.cb_quick_button.isChecked());
			// The saving overlay stays up and the menu stays hidden until the savingFinished
			// observer pops this fragment.
			loading_view.setText(R.string.message_saving);
			showHideActionMenu(false);
			showLoading(true);
			model.savingFinished.observe(this, new Observer<Boolean>() {
				@Override
				public void onChanged(Boolean savingFinished) {
					if(savingFinished) {
						requireActivity().getSupportFragmentManager().popBackStack();
					}
				}
			});
			model.save(this.workspaceModel);
		}
	}
	
	@Override
	protected void createModel() {
		// Scoped to this fragment, so the model lives as long as this fragment's ViewModelStore,
		// not the activity's.
		this.model = new ViewModelProvider(this).get(ProjectSettingsModel.class);
	}
}
