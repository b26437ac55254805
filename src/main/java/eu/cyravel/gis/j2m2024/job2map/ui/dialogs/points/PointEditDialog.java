/*
 * Creates or edits a point on the map. createModel links a dialog-scoped PointEditModel to the
 * edit element held by the parent fragment's MapModel; onWorkspaceLoaded dereferences model, so it
 * needs that link in place. When the model reports loading finished, fillAttributes fills the
 * views in create or edit mode, and each of the three info slots appears either as plain text or
 * as a JSON field group, depending on model flags. Back press acts as save: it checks the
 * category, writes every view value into the edit element and calls savePoint; the save observer
 * then posts "ENEDITMODE", optionally refreshes the map, and dismisses.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.points;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JJob;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JPoint;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JTask;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.points.PointEditModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.IEdit;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.fields.JsonFieldAlertDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JDateView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JImageTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSONView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.JobIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.PointIconHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.icons.TaskIconHelper;

import org.json.JSONObject;

public class PointEditDialog extends JDialogFragment implements IEdit {

	// model
	private PointEditModel model;
	// ui reference
	private JImageTextView tv_job, tv_task;
	private JSpinner sp_category;
	private JEditText et_object, et_info1,et_info2,et_info3, et_value1, et_value2, et_value3;
	private JDateView et_date;
	private JSONView gp_info;
	private JSONView gp_info2;
	private JSONView gp_info3;
	/**
	 * Created in fillAttributes from the loaded category list; selecting a category by name and
	 * adding new categories both go through it.
	 */
	private JSpinnerAdapter<String> categoryAdapter;

	// initialize the correct layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_pointedit, container, false);
	}

	// clear references to views
	@Override
	protected void clearViews() {
		// Only view references are dropped; model and categoryAdapter keep their values.
		tv_job = null;
		tv_task = null;
		sp_category = null;
		et_object = null;
		et_info1 = null;
		et_info2 = null;
		et_info3 = null;
		et_value1 = null;
		et_value2 = null;
		et_value3 = null;
		et_date = null;
		gp_info = null;
		gp_info2 = null;
		gp_info3 = null;
	}

	// initialize references to views
	@Override
	protected void initViews(View v) {
		tv_job = v.findViewById(R.id.tv_job);
		tv_task = v.findViewById(R.id.tv_task);
		sp_category = v.findViewById(R.id.sp_category);
		et_object = v.findViewById(R.id.et_object);
		et_info1 = v.findViewById(R.id.et_info1);
		et_info2 = v.findViewById(R.id.et_info2);
		et_info3 = v.findViewById(R.id.et_info3);
		et_value1 = v.findViewById(R.id.et_value1);
		// The phone input class gives a numeric-style keypad, but all three values are still read
		// and saved as strings.
		et_value1.setInputType(InputType.TYPE_CLASS_PHONE);
		et_value2 = v.findViewById(R.id.et_value2);
		et_value2.setInputType(InputType.TYPE_CLASS_PHONE);
		et_value3 = v.findViewById(R.id.et_value3);
		et_value3.setInputType(InputType.TYPE_CLASS_PHONE);
		et_date = v.findViewById(R.id.et_date);
		et_date.enable(this, false);
		gp_info = v.findViewById(R.id.gp_info_1);
		gp_info.expan(true);
		gp_info2 = v.findViewById(R.id.gp_info_2);
		gp_info2.expan(true);
		gp_info3 = v.findViewById(R.id.gp_info_3);
		gp_info3.expan(true);

		// set spinner menu
		sp_category.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
			@Override
			public void onClick(View v, MenuItem item) {
				openAddCategoryPicklist();
			}
		});

		// set action menu
		initActionMenu(R.menu.dialog_edit, false);
	}

	// receive model, set data to view, observe model
	@Override
	protected void onWorkspaceLoaded() {

		// observe on saving the element finished
		model.savingFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean saved) {

				// dismiss this dialog fragment, notify and refresh the map fragment if current geometry has changed
				if (saved) {
					// A successful save notifies the parent that edit mode has ended; the map is
					// refreshed only when the edit element says its update is required. A false
					// value leaves the dialog open.
					fragmentManager.setFragmentResult("ENEDITMODE", null);
					if (model.getEditElement().isUpdateRequired()) {
						getMapFragment().onSyncFinished();
					}
					dismiss();
				}
			}
		});

		// observe on loading the element finished
		model.loadingFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean loaded) {

				// initialize element if loading finished
				if (loaded) {
					showLoading(false);
					fillAttributes();
					// LiveData hands its latest value to a newly active observer, so leaving true
					// here would run fillAttributes again, for example after the dialog's
					// lifecycle restarts.
					model.loadingFinished.setValue(false);  //set back to false -> no endless loop of initialize
				}
			}
		});

		// load the data
		model.loadData();
	}

	private void fillAttributes() {
		// Wraps the edit element's attribute map and is only used to read the stored point values.
		JPoint jPoint = new JPoint(model.getEditElement().getMap());

		// set job and task (might be null)
		if (JWorkspace.getInstance().useJob2Map()) {
			JJob job = model.getjJob();
			if (job != null) {
				tv_job.setText(job.getName());
				tv_job.setImageDrawable(JobIconHelper.getInstance().getDarawable(job.getPriority()));
				tv_job.setVisibility(View.VISIBLE);
			}
			JTask task = model.getjTask();
			if (task != null) {
				tv_task.setText(task.getName());
				tv_task.setImageDrawable(TaskIconHelper.getInstance().getDarawable(task.getPriority()));
				tv_task.setVisibility(View.VISIBLE);
			}
		}

		// create adapter for category spinner
		categoryAdapter = JSpinnerAdapter.getCategoryAdapter(getActivity(), model.getCategoryList(), PointIconHelper.getInstance(), R.string.sp_select_category, true);
		sp_category.setAdapter(categoryAdapter);

		// set object id
		et_object.setText(jPoint.getObjectId());

		// load different config values to work with json
		boolean useJsonInfo1 = model.isUseJsonInfo();
		boolean useJsonInfo2 = model.isUseJsonInfo2();
		boolean useJsonInfo3 = model.isUseJsonInfo3();

		// create mode
		if (model.getEditElement().isNew()) {

			// handle json view for info 1
			if (useJsonInfo1) {
				et_info1.setVisibility(View.GONE);
				gp_info.setVisibility(View.VISIBLE);
				gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), null);
				gp_info.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						// Opens a field editor over the layer's first field list and the point's
						// current point_info1 JSON; a newly defined field is also added to the
						// layer's list, and in every case the field is appended to the group.
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info1"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info1", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField(jField);
								}
								gp_info.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			}

			// handle json view for info 2
			if (useJsonInfo2) {
				et_info2.setVisibility(View.GONE);
				gp_info2.setVisibility(View.VISIBLE);
				// Same flow as slot 1, but using the layer's second field list and addField2.
				gp_info2.setJFields(this, model.getEditElement().getMapLayer().getFieldList2(), null);
				gp_info2.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList2(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info2"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info2", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField2(jField);
								}
								gp_info2.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			}

			// handle json view for info 3
			if (useJsonInfo3) {
				et_info3.setVisibility(View.GONE);
				gp_info3.setVisibility(View.VISIBLE);
				// Same flow as slot 1, but using the layer's third field list and addField3.
				gp_info3.setJFields(this, model.getEditElement().getMapLayer().getFieldList3(), null);
				gp_info3.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList3(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info3"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info3", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField3(jField);
								}
								gp_info3.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			}

			// set last category
			if (model.getEditElement().getMapLayer().reuseCategory()) {
				// Pre-selects the layer's last used category only when reuse is enabled and the
				// stored name is non-empty.
				if (!model.getEditElement().getMapLayer().getLastUsedCategory().isEmpty()) {
					sp_category.setSelectedObject(categoryAdapter.getItemByName(model.getEditElement().getMapLayer().getLastUsedCategory()));
				}
			}

			// set current date per default
			if (model.getEditElement().getMapLayer().useCurrentDateAsDefault()) {
				// A new point defaults to the current local time, formatted as "yyyy-MM-dd HH:mm".
				et_date.setDate(JDataTypeHelper.getCurrentLocalDate("yyyy-MM-dd HH:mm"), 6);
			}

			// set title for create mode
			initToolbar(R.string.d_t_new_point);

		// edit mode
		} else {
			// In edit mode, the stored category name is looked up in the adapter and selected.
			sp_category.setSelectedObject(categoryAdapter.getItemByName(jPoint.getCategory()));
			et_object.setText(jPoint.getObjectId());

			// handle json view for info 1
			if (useJsonInfo1) {
				et_info1.setVisibility(View.GONE);
				gp_info.setVisibility(View.VISIBLE);
				// Pre-fills the group by parsing the stored point_info1 string; a missing
				// attribute is read as "".
				gp_info.setJFields(this, model.getEditElement().getMapLayer().getFieldList(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info1", "")));
				gp_info.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						// Same editor as in create mode; the field's existing JSON is read again
						// from the map on each click.
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info1"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info1", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField(jField);
								}
								gp_info.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			} else {
				// In plain mode, the raw stored text is shown, JSON or not.
				et_info1.setText(jPoint.getInfo1());
			}

			// handle json view for info 2
			if (useJsonInfo2) {
				et_info2.setVisibility(View.GONE);
				gp_info2.setVisibility(View.VISIBLE);
				// Same as slot 1, using point_info2 and the layer's second field list.
				gp_info2.setJFields(this, model.getEditElement().getMapLayer().getFieldList2(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info2", "")));
				gp_info2.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList2(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info2"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info2", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField2(jField);
								}
								gp_info2.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			} else {
				et_info2.setText(jPoint.getInfo2());
			}

			// handle json view for info 3
			if (useJsonInfo3) {
				et_info3.setVisibility(View.GONE);
				gp_info3.setVisibility(View.VISIBLE);
				// Same as slot 1, using point_info3 and the layer's third field list.
				gp_info3.setJFields(this, model.getEditElement().getMapLayer().getFieldList3(), JSONHelper.getJSONObjectFromString(StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info3", "")));
				gp_info3.inflateRightMenu(PointEditDialog.this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
					@Override
					public void onClick(View v, MenuItem item) {
						final JsonFieldAlertDialog alertDialog = new JsonFieldAlertDialog(getContext(), model.getEditElement().getMapLayer().getFieldList3(), StringVariantMapHelper.getJSONObject(model.getEditElement().getMap(), "point_info3"), true, new JsonFieldAlertDialog.OnFieldCreateListener() {
							@Override
							public void onFieldCreated(JField jField, boolean newField) {
								StringVariantMapHelper.getString(model.getEditElement().getMap(), "point_info3", "");
								if (newField) {
									model.getEditElement().getMapLayer().addField3(jField);
								}
								gp_info3.addNewField(jField);
							}
						});
						alertDialog.show();
					}
				});
			} else {
				et_info3.setText(jPoint.getInfo3());
			}

			// set values
			et_value1.setText(jPoint.getValue1());
			et_value2.setText(jPoint.getValue2());
			et_value3.setText(jPoint.getValue3());
			// The stored date string is shown as is, without the create-mode default.
			et_date.setDate(jPoint.getDate(), 6);

			// set title for edit mode
			initToolbar(R.string.d_t_edit_point);
		}

		// Enable action menu items
		showHideActionMenu(true);
	}

	// create model, take the edit element from the map model of the parent fragment
	@Override
	protected void createModel() {
		// The MapModel is taken from the parent fragment's scope, so this dialog edits the element
		// the map fragment put there, while PointEditModel lives only as long as this dialog.
		MapModel mapModel = new ViewModelProvider(getParentFragment()).get(MapModel.class);
		model = new ViewModelProvider(this).get(PointEditModel.class);
		model.setEditElement(mapModel.getEditElement());
	}

	// handle action menu items
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_edit_geometry) {
			// Zooms to the geometry only on the first use per model; later taps only hide the
			// dialog.
			if (!model.hasZoomed()) {
				model.hasZoomed(true);
				getMapFragment().zoomToSelectedEditGeometry();
			}
			// Hide dialog
			toggleVisibility(false);
			return true;
		} else if (itemId == R.id.action_cancel) {
			// notify that the edit mode has ended
			fragmentManager.setFragmentResult("ENEDITMODE", null);
			// Dismiss dialog
			dismiss();
			return true;
		} else {
			return false;
		}
	}

	/** Check values before saving
	 * 1. category is mandatory. Do not exit dialog and raise error message
	 * 2. Other values are optional. Do not require any further checks
	 ***/
	@Override
	protected void onCustomBackPressed() {
		// Without a category, nothing is written and the dialog stays open; every other field may
		// be empty.
		if (sp_category.getSelectedItem() == null) {
			JToast.showToast(R.string.t_enter_category, false);
		} else {
			JEditElement editElement = model.getEditElement();
			// The category is stored by its display text, which openAddCategoryPicklist also uses
			// as the value of new items.
			editElement.setAttribute("point_category", sp_category.getSelectedItem().getText());
			editElement.setAttribute("point_object_id", et_object.getString());
			if (model.isUseJsonInfo()) {
				JSONObject jsonObject = gp_info.getNewInputObject();
				// A group with no keys is saved as "" rather than "{}", so an empty JSON slot
				// stores the same value as an empty text field.
				if (!jsonObject.keys().hasNext()) {
					editElement.setAttribute("point_info1", "");
				} else {
					editElement.setAttribute("point_info1", jsonObject.toString());
				}
			} else {
				editElement.setAttribute("point_info1", et_info1.getString());
			}

			if (model.isUseJsonInfo2()) {
				JSONObject jsonObject = gp_info2.getNewInputObject();
				if (!jsonObject.keys().hasNext()) {
					editElement.setAttribute("point_info2", "");
				} else {
					editElement.setAttribute("point_info2", jsonObject.toString());
				}
			} else {
				editElement.setAttribute("point_info2", et_info2.getString());
			}
			if (model.isUseJsonInfo3()) {
				JSONObject jsonObject = gp_info3.getNewInputObject();
				if (!jsonObject.keys().hasNext()) {
					editElement.setAttribute("point_info3", "");
				} else {
					editElement.setAttribute("point_info3", jsonObject.toString());
				}
			} else {
				editElement.setAttribute("point_info3", et_info3.getString());
			}
			editElement.setAttribute("point_value1", et_value1.getString());
			editElement.setAttribute("point_value2", et_value2.getString());
			editElement.setAttribute("point_value3", et_value3.getString());
			// The date is stored as the view's displayed text.
			editElement.setAttribute("point_date", et_date.getText());
			// The loading overlay stays until savingFinished reports true and the observer
			// dismisses the dialog.
			showLoading(true, R.string.message_saving);
			model.savePoint();
		}
	}

	///
	/// Helper to categories
	///

	/** Open dialog to add a new category
	 * First search within existing selectable spinner items.
	 * If a search term fit, set spinner selection. Else generate new spinner item and set selected
	 */
	private void openAddCategoryPicklist() {
		final JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
		builder.setTitle(R.string.d_t_new_category);
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.alertdialog_edittext, null, false);
		final JEditText et_category = view.findViewById(R.id.myEditText);
		et_category.setTitel(getString(R.string.v_t_category));
		builder.setView(view);
		// Passing null here and setting the listener in OnShowListener below stops the dialog from
		// closing on its own, so empty input can be rejected while it stays open.
		builder.setPositiveButton(R.string.b_ok, null);
		builder.setNegativeButton(R.string.b_cancel, null);
		final AlertDialog alertDialog = builder.create();
		// Back and outside touches do not close the prompt; only the buttons do.
		alertDialog.setCancelable(false);
		alertDialog.setOnShowListener(dialog -> {
			Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			b.setOnClickListener(view1 -> {
				if (et_category.isEmpty()) {
					JToast.showToast(R.string.t_enter_category, false);
				} else {
					// Search within existing items
					String category = et_category.getText().toString();
					for (JSpinnerItem<String> item : categoryAdapter.getFullList()) {
						// If category already exist, set selection, show again and break
						if (item.getText().equalsIgnoreCase(category)) {
							sp_category.setSelectedObject(item);
							item.canShowItem(true);
							dialog.dismiss();
							return;
						}
					}
					// Category does not exists. Create new one and set selection
					JSpinnerItem<String> item = new JSpinnerItem<>(category, category);
					categoryAdapter.addItem(item);
					sp_category.setSelectedObject(item);
					dialog.dismiss();
				}
			});
		});
		alertDialog.show();
	}
}
