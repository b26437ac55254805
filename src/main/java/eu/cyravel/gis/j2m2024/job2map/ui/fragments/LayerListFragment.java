/*
 * Shows the map's layers as a list where rows can be swiped open to delete, dragged or moved to
 * reorder, searched, toggled and edited through per-type dialogs. The fragment waits for the
 * model's layerLoaded signal before it builds the adapter and enables the add cards. The model
 * holds two lists: the full layer list and the displayed list, which the search filter narrows.
 * Every reorder or removal in the adapter is applied to both lists. Results of refresh, upload and
 * library checks arrive as LiveData values, and a back press saves all layers through the model
 * before the fragment is popped.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JLayerTreeElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayerContainer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.LayerImportModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.DownloadLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.GroupListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.WmsDependencyDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddDbDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWfsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmtsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.LayerImportDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditJ2MLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditLocationLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditVectorLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmtsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.LoadLayerConfigDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.relations.RelationListDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JAlertDialogBuilder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class LayerListFragment extends JFragment implements View.OnClickListener, SearchView.OnQueryTextListener {

	private RecyclerView recyclerView;
	private LayerAdapter layerAdapter;
	private LayerListModel model;
	/**
	 * Shared with the search filter, which turns dragging off whenever the displayed list holds
	 * fewer layers than the full list.
	 */
	private JTouchHelper touchcallback;
	private CardView cv_search;
	private JSearchView sv_search;

	public LayerListFragment() {

	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_layerlist, container, false);
	}

	@Override
	protected void clearViews() {
		// Drops every view-bound reference, including the adapter, which loadLayers builds again
		// after the next load.
		recyclerView = null;
		touchcallback = null;
		sv_search = null;
		cv_search = null;
		layerAdapter = null;
	}

	@Override
	protected void initViews(@NonNull View view) {
		recyclerView = view.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		cv_search = view.findViewById(R.id.cv_search);
		sv_search = view.findViewById(R.id.sv_search);
		sv_search.setOnQueryTextListener(this);
		sv_search.disableFilter();

		initToolbar(R.string.d_t_layers);
		initActionMenu(R.menu.fragment_layerlist, true);
	}

	@Override
	protected void createModel() {
		// Scoping the provider to this fragment keeps the model across configuration changes
		// without sharing it with the activity.
		model = new ViewModelProvider(this).get(LayerListModel.class);
	}

	@Override
	protected void onWorkspaceLoaded() {
		// The bundle is not read. Any result posted under this key rebinds every row, because it
		// does not say which layer changed.
		fragmentManager.setFragmentResultListener("JMAPLAYER",
				this, new FragmentResultListener() {
					@Override
					public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
						layerAdapter.notifyDataSetChanged();
					}
				});

		// Each observer acts only on a non-null value and then resets it to null. LiveData hands
		// its last value to new observers, so without the reset the same toast would show again
		// when the fragment observes once more.
		model.layersRefreshed.observe(this, result -> {
			if (result != null) {
				showLoading(false);
				if (result.isError()) {
					JToast.showToast(result.getFullErrorMessage(), false);
				} else {
					JToast.showToast(R.string.t_refresh_success, false);
				}
				model.layersRefreshed.setValue(null);
			}
		});
		model.layerUploadFinished.observe(this, jResult -> {
			if (jResult != null) {
				showLoading(false);
				if (jResult.isError()) {
					JToast.showToast(jResult.getFullErrorMessage(), false);
				} else {
					JToast.showToast("Upload successful", false);
				}
				model.layerUploadFinished.setValue(null);
			}
		});

		// This is the answer to checkLayerExistsInLibrary from the export menu item. On success
		// its result object is the container that the export dialog fills in.
		model.layerExisting.observe(this, response -> {

			if (response != null) {

				showLoading(false);

				if (response.isError()) {
					JToast.showToast(response.getFullErrorMessage(), false);
				} else {
					layerAdapter.openLayerExportDialog((JMapLayerContainer) response.getResultObject());
				}
				model.layerExisting.setValue(null);
			}
		});

		/** wait for loading of layers to finish before enabling the add buttons */
		model.layerLoaded.observe(this, aBoolean -> {
			// The add cards get their listeners only here, so taps on them before loading finishes
			// do nothing.
			if (aBoolean) {
				getView().findViewById(R.id.cv_wms).setOnClickListener(this);
				getView().findViewById(R.id.cv_wfs).setOnClickListener(this);
				getView().findViewById(R.id.cv_wmts).setOnClickListener(this);
				getView().findViewById(R.id.cv_spatialite).setOnClickListener(this);
				loadLayers();
				showLoading(false);
			}
		});
		/** Load layers*/
		model.loadMapLayers();
	}

	/** Set up the adapter, the search and the drag handling for the loaded layers*/
	private void loadLayers() {
		layerAdapter = new LayerAdapter();
		// Search appears only for more than five layers: six layers show the card and create the
		// filter, while five leave the card untouched and the filter null.
		if (model.getLayerList().size() > 5) {
			cv_search.setVisibility(View.VISIBLE);
			layerAdapter.createFilter();
		}

		recyclerView.setAdapter(layerAdapter);
		touchcallback = new JTouchHelper(layerAdapter);
		// ItemTouchHelper passes drag gestures to JTouchHelper, which calls back into swapItem on
		// the adapter.
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchcallback);
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		// While a save, refresh or upload is running, every item is consumed without action, so no
		// dialog opens over it.
		if (loading) {
			return true;
		}

		switch (item.getItemId()) {
			case R.id.action_cancel:
				// Pops the back stack directly and so skips the saveMapLayers call that
				// onCustomBackPressed makes.
				requireActivity().getSupportFragmentManager().popBackStack();
				return true;
			case R.id.action_import_layer:
				new LayerImportDialog().show(fragmentManager, LayerImportModel.class.getName());
				return true;
			case R.id.action_groups:
				new GroupListDialog().show(fragmentManager, GroupListDialog.class.getName());
				return true;
			case R.id.action_relations:
				// When the model refuses, only a toast explains that there are too few layers for
				// a relation.
				if (model.canOpenRelations()) {
					new RelationListDialog().show(fragmentManager, RelationListDialog.class.getName());
				} else {
					JToast.showToast(R.string.t_too_few_layers_for_relation, false);
				}
				return true;
			default:
				return false;
		}
	}

	private String lastQuery = "";
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	private final int page = 1;
	private final boolean firstLoad = true;
	private final String lastFilter = "";
	private final boolean filtered = false;

	@Override
	public boolean onQueryTextChange(String query) {
		lastQuery = query;
		if (layerAdapter != null) {
			// Open swipe rows are closed first, so a revealed remove button does not remain on a
			// row that is about to show a different layer.
			layerAdapter.closeAllItems();
			// The Filter runs performFiltering on a worker thread and then delivers publishResults
			// on the UI thread.
			layerAdapter.getFilter().filter(query);
		}
		return false;
	}

	@Override
	public void onCustomBackPressed() {
		// The loading guard keeps repeated back presses from starting a second save.
		if (!loading) {
			loading_view.setText(R.string.message_saving);
			showHideActionMenu(false);
			showLoading(true);
			// The observer is registered before saveMapLayers so the result is not missed. Only
			// true pops the fragment; false leaves it in place.
			model.layersSaved.observe(this, layersSaved -> {
				if(layersSaved){
					requireActivity().getSupportFragmentManager().popBackStack();
				}
			});
			model.saveMapLayers();
		}
	}

	/**
	 * Null until layers have loaded and again after clearViews.
	 */
	public LayerAdapter getLayerAdapter() {
		return layerAdapter;
	}

	@Override
	public void onClick(View v) {
		// Reached only after layerLoaded has attached this listener to the four add cards.
		switch (v.getId()) {
			case R.id.cv_wms:
				new AddWmsDialog().show(fragmentManager, AddWmsDialog.class.getName());
				break;
			case R.id.cv_wmts:
				new AddWmtsDialog().show(fragmentManager, AddWmtsDialog.class.getName());
				break;
			case R.id.cv_wfs:
				new AddWfsDialog().show(fragmentManager, AddWfsDialog.class.getName());
				break;
			case R.id.cv_spatialite:
				new AddDbDialog().show(fragmentManager, AddDbDialog.class.getName());
				break;
			default:
				break;
		}
	}

	/**
	 * Reads and changes the model's displayed list directly. RecyclerSwipeAdapter's mItemManger
	 * keeps track of which swipe rows are open.
	 */
	public class LayerAdapter extends RecyclerSwipeAdapter<JLayerViewHolder> implements JTouchHelper.JSwapCallback, Filterable {

		private final ResourceHelper rs = ResourceHelper.getInstance();
		private final String queryText = "";
		private Filter filter;

		public LayerAdapter() {
		}

		/**
		 * Must run before getFilter is used, because the filter field stays null until then.
		 */
		public void createFilter() {
			filter = new Filter() {
				//Automatic on background thread
				@Override
				protected FilterResults performFiltering(CharSequence charSequence) {
					List<JMapLayer> filteredList = new ArrayList<>();

					// An empty or null query restores every layer, for example after the search
					// text is cleared.
					if (charSequence == null || charSequence.length() == 0) {
						filteredList.addAll(model.getFullLayerList());
					} else {
						// Dragging is turned off as soon as a non-empty query runs, because
						// swapItem uses the same indices in both lists.
						touchcallback.setEnabled(false);
						// The match is a case-insensitive substring test on the layer name or the
						// legend name, so "road" matches a legend named "Roads".
						String query = charSequence.toString().toLowerCase();
						for (JMapLayer layer : model.getFullLayerList()) {
							if (layer.getLayerName().toLowerCase().contains(query) || layer.getLegendName().toLowerCase().contains(query)) {
								filteredList.add(layer);
							}
						}
					}
					FilterResults results = new FilterResults();
					results.values = filteredList;
					return results;
				}

				//Automatic on UI thread
				@Override
				protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
					// The displayed list is changed in place rather than replaced, because
					// getItemCount and onBindViewHolder read model.getLayerList() each time.
					model.getLayerList().clear();
					// Clear the list and add all items from the filtered list
					model.getLayerList().addAll((List<JMapLayer>) filterResults.values);
					// Dragging comes back only when sizes match: 3 of 8 layers shown keeps it off,
					// while 8 of 8 turns it on, even for a query that matches every layer.
					touchcallback.setEnabled(model.getLayerList().size() == model.getFullLayerList().size());
					notifyDataSetChanged();
				}
			};
		}

		@Override
		public Filter getFilter() {
			// Returns null unless createFilter has run.
			return filter;
		}

		@NonNull
		@Override
		public JLayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false);

			return new JLayerViewHolder(v);
		}

		@Override
		public void onBindViewHolder(@NonNull JLayerViewHolder holder, int position) {
			// The position indexes the displayed, possibly filtered, list and not the full list.
			JMapLayer jMapLayer = model.getLayerList().get(position);

			// Holders are recycled, so the remove listener is also cleared for non-deletable
			// layers. Otherwise a row could keep the listener of the layer it showed before.
			if (jMapLayer.isDeletable()) {
				holder.swipeLayout.setSwipeEnabled(true);
				holder.rl_remove.setOnClickListener(view -> removeItem(position, jMapLayer));
			} else {
				holder.swipeLayout.setSwipeEnabled(false);
				holder.rl_remove.setOnClickListener(null);
			}
			// The row text is built in steps: the title from getTitleSpan, then the layer name for
			// non-module layers, then either the geometry and URL or the module name, each in
			// small gray text.
			JSpanBuilder itemText = getTitleSpan(jMapLayer);
			if (!jMapLayer.isModuleLayer()) {
				itemText.appendWithLineBreak("");
				if (jMapLayer.isActive()) {
					itemText.append(jMapLayer.getLayerName(), new AbsoluteSizeSpan(rs.dimenSmall));
				} else {
					itemText.append(jMapLayer.getLayerName(),new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
				}
			}
			// The type badge uses the short label from getLayerIconString.
			holder.tv_type.setText(getLayerIconString(jMapLayer.getLayerType()));

			String url = jMapLayer.getUrl();
			// Module layers show their module name instead. A non-module layer with an empty URL
			// gets no extra section.
			if (!url.isEmpty() && !jMapLayer.isModuleLayer()) {
				itemText.appendWithLineBreak("");
				String geometryType;
				if (jMapLayer.isVector()) {
					geometryType = jMapLayer.getGeometryType();
					// For vector layers the geometry type is shown, or the Nogeometry string when
					// it is empty.
					itemText.appendWithLineBreak(geometryType.isEmpty()?getString(R.string.Nogeometry):geometryType, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
				}
				itemText.append(url, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
			}else if (jMapLayer.isModuleLayer()) {
				itemText.appendWithLineBreak("");
				itemText.append(jMapLayer.getModuleName(),new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
			}

			holder.textView.setText(itemText.build());

			// The menu listener opens this adapter's popup, anchored at iv_menu, with the layer
			// and position captured at bind time.
			holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					LayerAdapter.this.openContextMenu(holder.iv_menu, holder, jMapLayer, position);
					return false;
				}
			}, true);

			// A tap on the card opens the edit dialog that matches the layer type.
			holder.cv_item.setOnClickListener(v -> LayerAdapter.this.openLayerProperties(jMapLayer));
			// Lets the swipe library restore the open or closed state of the row at this position.
			mItemManger.bindView(holder.itemView, position);
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.swipe_layout;
		}

		@Override
		public int getItemCount() {
			return model.getLayerList().size();
		}

		@Override
		public void swapItem(int fromPosition, int toPosition) {
			Collections.swap(model.getLayerList(), fromPosition, toPosition);
			Collections.swap(model.getFullLayerList(), fromPosition, toPosition);
			notifyItemMoved(fromPosition, toPosition);
			notifyItemChanged(fromPosition);
			notifyItemChanged(toPosition);
		}

		//region Actions
		private void removeItem(int position, JMapLayer layer) {
			// Layers are removed from both lists by object, then the model drops the relations and
			// dependency entries that refer to the layer.
			closeAllItems();
			model.getFullLayerList().remove(layer);
			model.getLayerList().remove(layer);
			model.removeRelations(layer);
			model.removeDependencyLayers(layer);

			notifyItemRemoved(position);
			// Rows after the removed one are rebound so the positions captured in their listeners
			// move up by one.
			notifyItemRangeChanged(position, model.getLayerList().size());
		}

		/**
		 * Offered with the container from layerExisting. For a layer already in the library,
		 * overwrite starts checked and the name and description fields are hidden; unchecking the
		 * box shows the fields so the layer can be saved as a new entry.
		 */
		private void openLayerExportDialog(JMapLayerContainer container) {
			JAlertDialogBuilder builder = new JAlertDialogBuilder(getActivity());
			View vContent = getLayoutInflater().inflate(R.layout.alertdialog_savelayer, null, false);
			builder.setView(vContent);
			builder.setTitle(R.string.d_t_export_configuration);
			builder.setTitleSubtitle(container.getMapLayer().getLayerName());
			builder.setPositiveButton(R.string.b_ok, null);
			builder.setNegativeButton(R.string.b_cancel, null);

			JEditText et_name = vContent.findViewById(R.id.et_name);
			JEditText et_description = vContent.findViewById(R.id.et_description);
			JCheckbox cb_share = vContent.findViewById(R.id.cb_share);
			cb_share.setVisibility(View.VISIBLE);
			JCheckbox cb_overwrite = vContent.findViewById(R.id.cb_overwrite);

			if (container.isExisting()) {
				et_name.setVisibility(View.GONE);
				et_description.setVisibility(View.GONE);
				cb_overwrite.setVisibility(View.VISIBLE);
				cb_overwrite.setChecked(true);
				cb_overwrite.setOnCheckedChangeListener((buttonView, isChecked) -> {
					et_name.setVisibility(isChecked ? View.GONE : View.VISIBLE);
					et_description.setVisibility(isChecked ? View.GONE : View.VISIBLE);
				});
				et_name.setText(container.getOldOnlineName());
				et_description.setText(container.getOldOnlineDescription());
				cb_share.setChecked(container.isShared());
			} else {
				// A new export is prefilled with the legend name and a description built from the
				// layer type and the layer word.
				et_name.setText(container.getMapLayer().getLegendName());
				et_description.setText(container.getMapLayer().getLayerType()+" "+getString(R.string.v_t_layer));
			}

			final AlertDialog alertDialog = builder.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialogInterface) {
					// The positive button gets its listener after show. A listener given to the
					// builder would close the dialog even when validation fails.
					alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View view) {
							// Name is checked before description. The first empty field shows a
							// toast and keeps the dialog open.
							if (et_name.getString().isEmpty()) {
								JToast.showToast(R.string.t_enter_name, false);
								return;
							}
							if (et_description.getString().isEmpty()) {
								JToast.showToast(R.string.t_enter_description, false);
								return;
							}

							// The layer's own UUID is the default. Only an existing entry exported
							// without overwrite gets a random UUID and becomes a separate copy.
							// New layers always keep their own UUID, because isExisting is false
							// for them.
							container.setNewUuid(container.getMapLayer().getUuid());

							if (!cb_overwrite.isChecked() && container.isExisting()) {
								container.setNewUuid(UUID.randomUUID().toString());
							}
							container.setNewName(et_name.getString());
							container.setNewDescription(et_description.getString());
							container.share(cb_share.isChecked());

							// The spinner stays until the layerUploadFinished observer hides it.
							showLoading(true);
							model.uploadLayer(container);

							alertDialog.dismiss();
						}
					});
				}
			});
			alertDialog.show();
		}

		private void openContextMenu(View button, RecyclerView.ViewHolder holder, JMapLayer layer, int position) {
			// Takes focus away from the search field before the popup opens.
			sv_search.clearFocus();
			// The index in the full list decides whether the move-to-top and move-to-bottom items
			// are offered.
			int index = model.getFullLayerList().indexOf(layer);
			PopupMenu popupMenu = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), button);
			popupMenu.setGravity(Gravity.END);
			Menu menu = popupMenu.getMenu();
			// The legend-name header is added before the menu file is inflated. Item 0 is then
			// disabled so the header cannot be tapped.
			menu.add(new JSpanBuilder().append(layer.getLegendName(), new ForegroundColorSpan(rs.colorAccent), new StyleSpan(Typeface.BOLD)).build());
			popupMenu.inflate(R.menu.item_menu_layer);
			popupMenu.getMenu().getItem(0).setEnabled(false);
			popupMenu.getMenu().findItem(R.id.action_edit).setOnMenuItemClickListener(item -> {
				LayerAdapter.this.openLayerProperties(layer);
				return false;
			});

			MenuItem deactivate = popupMenu.getMenu().findItem(R.id.action_enable);
			if (layer.isDeactivateable()) {
				// The checkmark reflects the current state. Toggling rebinds the row so its gray
				// or normal styling follows.
				if (layer.isActive()) {
					deactivate.setChecked(true);
				}
				deactivate.setOnMenuItemClickListener(item -> {
					layer.toogleActive();
					notifyItemChanged(position);
					deactivate.setChecked(!deactivate.isChecked());
					return true;
				});
			} else {
				deactivate.setVisible(false);
			}
			// The dependency item appears only for non-module vector layers when the model reports
			// other WMS layers.
			if (layer.isVector() && !layer.isModuleLayer() && model.hasOtherWmsLayers(layer)) {
				MenuItem depend = popupMenu.getMenu().findItem(R.id.action_dependencies);
				depend.setVisible(true);
				depend.setOnMenuItemClickListener(item -> {
					WmsDependencyDialog.getDialog(layer).show(fragmentManager, WmsDependencyDialog.class.getName());
					return false;
				});
			}
			// WMS and WFS layers can be refreshed. Non-module vector layers of these types can
			// also be downloaded.
			switch (layer.getLayerType()) {
				case "WMS":
				case "WFS":

					MenuItem refresh = popupMenu.getMenu().findItem(R.id.action_refresh);
					refresh.setVisible(true);
					refresh.setOnMenuItemClickListener(item -> {
						showLoading(true);
						model.refreshLayer(layer);
						return false;
					});
					if (layer.isVector() && !layer.isModuleLayer()) {
						MenuItem download = popupMenu.getMenu().findItem(R.id.action_download);
						download.setVisible(true);
						download.setOnMenuItemClickListener(item -> {
							DownloadLayerDialog.getDialog(layer).show(fragmentManager, DownloadLayerDialog.class.getName());
							return false;
						});
					}
					break;
				default:
					break;
			}
			// WMS, WFS, WMTS and DB layers that are not module layers get export and load items.
			// Export first asks the model whether the layer is already in the library, and the
			// layerExisting observer then opens the export dialog.
			switch (layer.getLayerType()) {
				case "WMS":
				case "WFS":
				case "WMTS":
				case "DB":
					if (layer.isModuleLayer()) {
						break;
					}
					//Uploading layer
					MenuItem mf = popupMenu.getMenu().findItem(R.id.action_export);
					mf.setVisible(true);
					mf.setOnMenuItemClickListener(item -> {
						showLoading(true);
						model.checkLayerExistsInLibrary(layer);
						return true;
					});
					MenuItem lm = popupMenu.getMenu().findItem(R.id.action_load);
					lm.setVisible(true);
					lm.setOnMenuItemClickListener(item -> {
						Bundle args = new Bundle();
						// The load dialog gets the layer under the same JMAPLAYER key that the
						// fragment result listener watches.
						args.putSerializable("JMAPLAYER", layer);

						LoadLayerConfigDialog dialog = new LoadLayerConfigDialog();
						dialog.setArguments(args);
						dialog.show(fragmentManager, LoadLayerConfigDialog.class.getName());
						return true;
					});
					break;
			}
			// Hidden when the layer is already first. Otherwise the layer is moved to index 0 in
			// both lists, so a layer at 3 goes to 0 and the layers that were at 0 to 2 shift to 1
			// to 3. The whole list is then redrawn.
			if (index != 0) {
				popupMenu.getMenu().findItem(R.id.action_move_top).setOnMenuItemClickListener(item -> {
					model.getLayerList().remove(layer);
					model.getLayerList().add(0, layer);
					model.getFullLayerList().remove(layer);
					model.getFullLayerList().add(0, layer);
					layerAdapter.notifyDataSetChanged();
					return false;
				});
			} else {
				popupMenu.getMenu().findItem(R.id.action_move_top).setVisible(false);
			}

			// Hidden when the layer is already last. add at size appends the layer at the end of
			// each list.
			if (index != model.getFullLayerList().size() - 1) {
				popupMenu.getMenu().findItem(R.id.action_move_bottom).setOnMenuItemClickListener(item -> {
					model.getLayerList().remove(layer);
					model.getLayerList().add(model.getLayerList().size(), layer);
					model.getFullLayerList().remove(layer);
					model.getFullLayerList().add(model.getFullLayerList().size(), layer);
					layerAdapter.notifyDataSetChanged();
					return false;
				});
			} else {
				popupMenu.getMenu().findItem(R.id.action_move_bottom).setVisible(false);
			}
			popupMenu.show();
		}

		/**
		 * LOC, WMS and WMTS each have their own editor, DB and WFS share the vector editor, and
		 * six other codes share the J2M editor. Any other type, such as MF, opens nothing.
		 */
		private void openLayerProperties(JMapLayer layer) {
			Bundle args = new Bundle();
			args.putSerializable("JMAPLAYER", layer);
			switch (layer.getLayerType()) {

				case "LOC":
					EditLocationLayerDialog lloc = new EditLocationLayerDialog();
					lloc.setArguments(args);
					lloc.show(fragmentManager, EditLocationLayerDialog.class.getName());
					break;

				case "WMS":
					EditWmsLayerDialog wms = new EditWmsLayerDialog();
					wms.setArguments(args);
					wms.show(fragmentManager, EditWmsLayerDialog.class.getName());
					break;

				case "WMTS":
					EditWmtsLayerDialog wmts = new EditWmtsLayerDialog();
					wmts.setArguments(args);
					wmts.show(fragmentManager, EditWmtsLayerDialog.class.getName());
					break;

				case "DB":
				case "WFS":
					EditVectorLayerDialog vector = new EditVectorLayerDialog();
					vector.setArguments(args);
					vector.show(fragmentManager, EditVectorLayerDialog.class.getName());
					break;

				case "JPT":
				case "JPO":
				case "IMG":
				case "TSK":
				case "PT":
				case "VID":
					EditJ2MLayerDialog j2m = new EditJ2MLayerDialog();
					j2m.setArguments(args);
					j2m.show(fragmentManager, EditJ2MLayerDialog.class.getName());
					break;
			}
		}

		/**
		 * Non-module layers with an error get a red message line above the legend name. The legend
		 * name turns gray when the layer is inactive, and a group name, when found, is appended in
		 * parentheses.
		 */
		private JSpanBuilder getTitleSpan(JMapLayer layer) {
			JSpanBuilder span = new JSpanBuilder();
			if (layer.getError() != JLayerError.NONE && !layer.isModuleLayer()) {
				span.appendWithLineBreak(JLayerError.getMessage(layer.getError()), new ForegroundColorSpan(Color.RED), new AbsoluteSizeSpan(rs.dimenSmall));
			}
			if (layer.isActive()) {
				span.append(layer.getLegendName());
			} else {
				span.append(layer.getLegendName(), new ForegroundColorSpan(rs.colorGray));
			}

			String groupname = getLayerGroupName(layer.getLayerGroup());
			if (!groupname.isEmpty()) {
				span.append(" (" + groupname + ")", new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
			}
			return span;
		}

		/**
		 * Searches the group list by UUID. It returns "" when no group matches, which leaves out
		 * the group suffix in getTitleSpan.
		 */
		private String getLayerGroupName(String uuid) {
			for (JLayerTreeElement group : model.getLayerGroupList()) {
				if (group.getUuid().equals(uuid)) {
					return group.getLegendName();
				}
			}

			return "";
		}
		//endregion

		public String getLayerIconString(String type) {
			// Five known codes are returned unchanged. Every other code, for example LOC or JPT,
			// shows as J2M.
			switch (type) {
				case "WMTS":
					return "WMTS";
				case "WMS":
					return "WMS";
				case "WFS":
					return "WFS";
				case "DB":
					return "DB";
				case "MF":
					return "MF";
				default:
					return "J2M";
			}
		}
	}
}
