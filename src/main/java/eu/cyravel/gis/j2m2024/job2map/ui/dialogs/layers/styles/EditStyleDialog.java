/*
 * Creates or edits one style of a map layer. createModel builds an EditStyleModel from the layer
 * and style in the arguments. onWorkspaceLoaded starts the model's load, and once loadingFinished
 * turns true, fillAttributes shows or hides fields by layer type, geometry type and layer uuid.
 * The symbol and the SQL filter are picked in child dialogs, whose results return through
 * onFragmentResult under SYMBOL and FILTERRESULT. On back, onCustomBackPressed validates the
 * input, writes it onto the model's style, and sends that style with a NEW flag under the result
 * key JSTYLE.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.styles;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JStyle;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.EditStyleFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.styles.EditStyleModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JColorView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JStyleView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JTextView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;

import org.apache.commons.lang.StringUtils;

public class EditStyleDialog extends JDialogFragment {
	/**
	 * The third argument is stored under ELSE and, like the layer and style, handed to
	 * EditStyleFactory in createModel.
	 */
	public static EditStyleDialog getDialog(JMapLayer layer, JStyle style, String notUsed) {
		EditStyleDialog d = new EditStyleDialog();
		Bundle b = new Bundle();
		b.putSerializable("JMAPLAYER", layer);
		b.putSerializable("JSTYLE", style);
		b.putString("ELSE", notUsed);
		d.setArguments(b);
		return(d);
	}

	private JEditText et_style_name;
	private JTextView tv_style_name;

	private EditStyleModel model;
	private JTextView et_query;
	private JColorView myColorView;
	private JStyleView mv_marker;
	private JEditText et_size_width;
	private JSpinner sp_category;
	private JSpinnerAdapter<String> categoryAdapter;
	private JColorView myFillColorView;

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup c, Bundle savedInstanceState) {
		return (i.inflate(R.layout.dialog_editstyle, c, false));
	}

	@Override
	protected void clearViews() {
		// Drops the view references set in initViews.
		et_style_name = null;
		tv_style_name = null;
		et_query = null;
		myColorView = null;
		mv_marker = null;
		et_size_width = null;
		sp_category = null;
		myFillColorView = null;
	}

	@Override
	protected void initViews(View root) {
		et_style_name = root.findViewById(R.id.et_style_name);
		tv_style_name = root.findViewById(R.id.tv_style_name);
		et_query = root.findViewById(R.id.et_query);
		myColorView = root.findViewById(R.id.colv_color);
		myFillColorView = root.findViewById(R.id.colv_fillcolor);
		mv_marker = root.findViewById(R.id.mv_marker);
		et_size_width = root.findViewById(R.id.et_size_width);
		sp_category = root.findViewById(R.id.sp_category);

		// One field holds the size for point layers and the width for the others, so it accepts
		// decimal numbers.
		et_size_width.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		initActionMenu(R.menu.menu_single_cancel_white, false);
	}

	@Override
	protected void onWorkspaceLoaded() {
		model.loadingFinished.observe(this, new Observer<Boolean>() {
			@Override
			public void onChanged(Boolean finished) {
				if (finished) {
					showLoading(false);
					fillAttributes();
					// Resetting the flag stops a new observer, for example after the view is
					// recreated, from filling the fields again. LiveData would otherwise hand it
					// the stale true value.
					model.loadingFinished.setValue(false);
				}
			}
		});

		// Starts the load whose end is signalled through loadingFinished.
		model.loadData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_cancel) {
			dismiss();
			return (true);
		} else if (id == R.id.action_edit) {
			// action_edit comes from the menu added to et_query for WFS and DB layers. The current
			// query text, if any, is wrapped in a JQuery so the filter dialog starts from it.
			JQuery filter = null;
			if (!et_query.getText().isEmpty()) {
				filter = new JQuery();
				filter.setQueryString(et_query.getText());
			}
			SqlFilterDialog d = SqlFilterDialog.getDialog(model.getjMapLayer(),
					2, filter, 0);
			d.show(fragmentManager, SqlFilterDialog.class.getName());
			return (true);
		}
		return (false);
	}

	private void fillAttributes() {
		initToolbar(model.isNew() ? R.string.d_t_new_style : R.string.d_t_edit_style);

		// TSK, JPT and JPO styles show the name as read-only text. The edit field is only hidden
		// and still gets the name below, which lets the name check on save pass.
		switch (model.getjMapLayer().getLayerType()) {
			case "TSK":
			case "JPT":
			case "JPO":
				tv_style_name.setVisibility(View.VISIBLE);
				et_style_name.setVisibility(View.GONE);
				break;
			case "WFS":
			case "DB":
				// Only WFS and DB layers get the edit action that opens SqlFilterDialog.
				et_query.inflateRightMenu(this, R.menu.menu_single_edit_blue);
				break;
		}

		JStyle style = model.getjStyle();
		if (!model.isNew()) {
			et_style_name.setText(style.getStyleName());
			tv_style_name.setText(style.getStyleName());
			et_query.setText(style.getFilter());
		}

		JMapLayer mapLayer = model.getjMapLayer();
		if (mapLayer.getLayerType().equalsIgnoreCase("IMG") ||
				mapLayer.getLayerType().equalsIgnoreCase("PT") ||
				mapLayer.getLayerType().equalsIgnoreCase("VID")) {
			if (!model.isNew()) {
				if (style.isElseStyle())
					et_query.setVisibility(View.GONE);
			} else {
				// A new style on IMG, PT or VID layers is defined by a category. The spinner is
				// shown with the first category preselected. The query stays hidden because the
				// filter is built from the category on save.
				sp_category.setVisibility(View.VISIBLE);
				categoryAdapter = new JSpinnerAdapter<>(getActivity(), R.string.sp_select_category, model.getCategoryList(), false, true);
				sp_category.setAdapter(categoryAdapter);

				if (model.getCategoryList().size() > 0)
					sp_category.setSelectedObject(model.getCategoryList().get(0));

				et_query.setVisibility(View.GONE);
			}
		}
		else if (mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH") ||
				 mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERCHECK") ||
				 mapLayer.getUuid().equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG"))
		{
			// For these three module layers the query is hidden, and the name is locked unless the
			// style is the else style.
			et_query.setVisibility(View.GONE);
			if (!model.getjStyle().isElseStyle())
				et_style_name.setEnabled(false);
		}
		else if (!style.isDeleteable())
			et_query.setVisibility(View.GONE);

		// Point layers edit the size and hide the fill color. Other layers edit the width, and
		// line layers also hide the fill color, so it shows only for the remaining geometry types.
		if (mapLayer.getGeometryType().equalsIgnoreCase("point") ||
				mapLayer.getGeometryType().equalsIgnoreCase("multipoint")) {
			myFillColorView.setVisibility(View.GONE);
			et_size_width.setText(String.valueOf(style.getSize()));
		} else {
			et_size_width.setTitel(getString(R.string.v_t_width));
			et_size_width.setText(String.valueOf(style.getWidth()));
			if(mapLayer.getGeometryType().equalsIgnoreCase("linestring") ||
					mapLayer.getGeometryType().equalsIgnoreCase("multilinestring"))
				myFillColorView.setVisibility(View.GONE);
		}
		myFillColorView.setColor(style.getFillColor());
		// Both color pickers copy each change into the marker preview at once; the style itself
		// only changes on save.
		myFillColorView.setColorChangeListener((newColor)->{
			mv_marker.setFillColor(newColor);
		});
		myColorView.setColor(style.getColor());
		myColorView.setColorChangeListener((newColor)->{
			mv_marker.setColor(newColor);
		});
		mv_marker.setSymbol(style, mapLayer.getGeometryType());
		// The symbol picker is enabled for point and multipoint layers, except IMG. Its choice
		// returns under SYMBOL with the path in PATH.
		if (!mapLayer.getLayerType().equalsIgnoreCase("IMG") &&
				(mapLayer.getGeometryType().equalsIgnoreCase("point") ||
						mapLayer.getGeometryType().equalsIgnoreCase("multipoint")))
			mv_marker.enablePicker(this);

		// Registered once the fields are filled; onFragmentResult handles both keys.
		fragmentManager.setFragmentResultListener("SYMBOL", this, this);
		fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);
		showHideActionMenu(true);
	}

	@Override
	public void onFragmentResult(String requestKey, Bundle result) {
		if (requestKey.equals("SYMBOL")) {
			mv_marker.setSymbol(result.getString("PATH"));
		} else if (requestKey.equals("FILTERRESULT")) {
			// The filter dialog returns a JQuery under QUERY, and its text replaces the query
			// field.
			JQuery query = (JQuery) result.getSerializable("QUERY");
			et_query.setText(query.getQueryString());
		}
	}

	@Override
	protected void onCustomBackPressed() {
		// Returns without saving while the loading flag is set.
		if(loading){return;}

		JMapLayer mapLayer = model.getjMapLayer();
		boolean insert = model.isNew();

		// For IMG, PT or VID layers, an empty name is taken from the chosen category with its
		// first letter capitalised, so "trees" becomes "Trees". Other layer types need a typed
		// name.
		if (et_style_name.isEmpty()) {
			switch (mapLayer.getLayerType()) {
				case "IMG":
				case "PT":
				case "VID":
					if (sp_category.getSelectedItem() == null) {
						JToast.showToast(R.string.t_enter_category, false);
						return;
					}
					et_style_name.setText(StringUtils.capitalize(sp_category.getSelectedItem().getText()));

					break;
				default:
					JToast.showToast(R.string.t_enter_name, false);
					return;
			}
		}

		Float sizeWidth;
		// An empty or malformed number makes Float.valueOf throw. The resulting null then shows
		// the size or width message that matches the geometry.
		try {
			sizeWidth = Float.valueOf(et_size_width.getText().toString());
		} catch (NumberFormatException e) {
			sizeWidth = null;
		}
		if (sizeWidth == null) {
			if (mapLayer.getGeometryType().equalsIgnoreCase("point") ||
					mapLayer.getGeometryType().equalsIgnoreCase("multipoint"))
				JToast.showToast(R.string.t_enter_size, false);
			else
				JToast.showToast(R.string.t_enter_width, false);
			return;
		}

		JStyle style = model.getjStyle();

		// DB and WFS styles that can be deleted need a query, while non-deletable ones may keep it
		// empty. For any other layer type, a new style needs a category selected.
		switch (mapLayer.getLayerType()) {
			case ("DB"):
			case ("WFS"):
				if (style.isDeleteable() && et_query.getText().isEmpty()) {
					JToast.showToast(R.string.t_enter_query, false);
					return;
				}
				break;

			default:
				if (model.isNew() && sp_category.getSelectedItem() == null) {
					JToast.showToast(R.string.t_enter_checkbox_values, false);
					return;
				}
		}

		style.setStyleName(et_style_name.getText().toString());
		// Point layers also take the marker's symbol path. Other geometries store the number as
		// width and leave the size as it was.
		if (mapLayer.getGeometryType().equalsIgnoreCase("point") ||
				mapLayer.getGeometryType().equalsIgnoreCase("multipoint")) {
			style.setSize(sizeWidth);
			style.setSymbol(mv_marker.getMarkerPath());
		} else
			style.setWidth(sizeWidth);

		style.setColor(myColorView.getColor());
		// The fill color is saved even when its picker was hidden; it then holds the value
		// fillAttributes gave it.
		style.setFillColor(myFillColorView.getColor());
		// single quotes in the category name are doubled to keep the SQL literal intact
		if (insert && mapLayer.getLayerType().equalsIgnoreCase("IMG"))
			style.setFilter("\"image_category\" = '" + StringUtils.replace(sp_category.getSelectedItem().getText(), "'", "''") + "'");
		else if (insert && mapLayer.getLayerType().equalsIgnoreCase("PT"))
			style.setFilter("\"point_category\" = '" + StringUtils.replace(sp_category.getSelectedItem().getText(), "'", "''") + "'");
		else if (insert && mapLayer.getLayerType().equalsIgnoreCase("VID"))
			style.setFilter("\"video_category\" = '" + StringUtils.replace(sp_category.getSelectedItem().getText(), "'", "''") + "'");
		else
			style.setFilter(et_query.getText().isEmpty() ? null : et_query.getText());

		// The result carries the edited style and whether it was new, so the receiver can tell an
		// insert from an update. For a new PT style with category Trees, the filter reads
		// "point_category" = 'Trees'.
		Bundle b = new Bundle();
		b.putSerializable("JSTYLE", style);
		b.putBoolean("NEW", insert);
		fragmentManager.setFragmentResult("JSTYLE", b);
		dismiss();
	}

	@Override
	protected void createModel() {
		// The model is built once from the arguments through EditStyleFactory and scoped to this
		// dialog. The arguments are cleared afterwards, so a recreated dialog takes the retained
		// model.
		if (getArguments() != null) {
			JMapLayer layer = (JMapLayer) getArguments().getSerializable("JMAPLAYER");
			JStyle style = (JStyle) getArguments().getSerializable("JSTYLE");
			String notUsed = getArguments().getString("ELSE");
			model = new ViewModelProvider(this, new EditStyleFactory(layer, style, notUsed)).get(EditStyleModel.class);
			setArguments(null);
		} else {
			model = new ViewModelProvider(this).get(EditStyleModel.class);
		}
	}
}
