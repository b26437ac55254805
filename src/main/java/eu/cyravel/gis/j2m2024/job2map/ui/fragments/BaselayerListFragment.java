/*
 * Shows the workspace's base layers in a swipeable, reorderable list where the user can filter
 * them by name, add layers through four add dialogs, edit them through type-specific dialogs, and
 * save them when leaving with back. initViews wires the views, createModel obtains the
 * LayerListModel, and onWorkspaceLoaded registers observers before asking the model to load the
 * layers. Once layerLoaded reports true, the add cards are wired and loadLayers builds the
 * adapter. The adapter reads rows from the model's displayed list, which the filter narrows, and
 * applies edits to both that list and the full list. Dragging is allowed only while the two lists
 * are the same size.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JLayerError;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JTouchHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddMfDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddStandardDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add.AddWmtsDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditMfLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.edit.EditWmtsLayerDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BaselayerListFragment extends JFragment implements View.OnClickListener, SearchView.OnQueryTextListener {

    private final int page = 1;
    private final boolean firstLoad = true;
    private final String lastFilter = "";
    private final boolean filtered = false;
    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;
    /**
     * Owns both layer lists that the adapter reads and edits; the fragment never holds copies of
     * them.
     */
    private LayerListModel model;
    private LayerAdapter layerAdapter;
    private String lastQuery = "";
    /**
     * Kept as a field so the filter's publishResults can switch dragging on and off.
     */
    private JTouchHelper touchcallback;

    public BaselayerListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Passes false because the fragment framework attaches the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_baselayerlist, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references and the adapter; with layerAdapter null, onQueryTextChange
        // skips filtering.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        layerAdapter = null;
    }

    @Override
    protected void initViews(View inflatedView) {
        recyclerView = inflatedView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = inflatedView.findViewById(R.id.cv_search);
        sv_search = inflatedView.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        sv_search.disableFilter();
        initToolbar(R.string.d_t_base_layers);
        initActionMenu(R.menu.menu_single_cancel_white, true);
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the ViewModelProvider returns the same model instance while
        // the fragment is alive, including across configuration changes.
        model = new ViewModelProvider(this).get(LayerListModel.class);
    }

    /**
     * Registers the result listener and both observers before calling loadBaseLayers. The result
     * listener redraws the whole list when a result arrives under the key JMAPLAYER, which is the
     * same key used for the layer bundle given to the edit dialogs.
     */
    @Override
    protected void onWorkspaceLoaded() {
        // result listener from layer properties
        fragmentManager.setFragmentResultListener("JMAPLAYER", this,
                (requestKey, result) -> layerAdapter.notifyDataSetChanged()
        );

        model.layersRefreshed.observe(this, refreshResult -> {
            if (refreshResult != null) {
                showLoading(false);
                if (refreshResult.isError()) {
                    JToast.showToast(refreshResult.getFullErrorMessage(), false);
                } else {
                    JToast.showToast(R.string.t_refresh_success, false);
                }
                // Resets the value after handling it so a redelivered result does not toast twice;
                // the null check above ignores this reset.
                model.layersRefreshed.setValue(null);
            }
        });

        model.layerLoaded.observe(this, layerResult -> {
            if (layerResult) {
                // The add cards are wired only after the layers exist, so no add dialog can open
                // before the list has been built.
                getView().findViewById(R.id.cv_wms).setOnClickListener(this);
                getView().findViewById(R.id.cv_wmts).setOnClickListener(this);
                getView().findViewById(R.id.cv_mf).setOnClickListener(this);
                getView().findViewById(R.id.cv_standard).setOnClickListener(this);
                // The list is built before the loading view is hidden, so the user never sees an
                // empty list.
                loadLayers();
                showLoading(false);
            }
        });
        model.loadBaseLayers();
    }

    private void loadLayers() {
        layerAdapter = new LayerAdapter();
        // Search is offered only for more than five layers; six layers show the search card, while
        // five leave no filter created and getFilter returns null.
        if (model.getLayerList().size() > 5) {
            cv_search.setVisibility(View.VISIBLE);
            layerAdapter.createFilter();
        }
        recyclerView.setAdapter(layerAdapter);
        // The touch helper is attached after the adapter is set so that drag moves go to swapItem
        // on this adapter.
        touchcallback = new JTouchHelper(layerAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchcallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While loading or saving, every menu item is consumed and ignored, including cancel.
        if (loading) return true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            // Cancel pops the back stack without calling saveBaseLayers, unlike
            // onCustomBackPressed.
            requireActivity().getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so SearchView keeps its default submit handling; filtering already happens
        // on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        lastQuery = query;
        if (layerAdapter != null) {
            // Closes any revealed swipe rows before the row contents change, so an open remove
            // button does not stay open on a different layer.
            layerAdapter.closeAllItems();
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // UI thread, so the list changes only on the UI thread.
            layerAdapter.getFilter().filter(query);
        }
        return false;
    }

    @Override
    public void onCustomBackPressed() {
        // A second back press while saving is ignored because loading is already set.
        if (!loading) {
            loading_view.setText(R.string.message_saving);
            showHideActionMenu(false);
            showLoading(true);
            // The fragment pops only when saveBaseLayers reports true; any other result leaves it
            // open.
            model.layersSaved.observe(this, result -> {
                if (result) {
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            });
            model.saveBaseLayers();
        }
    }

    public LayerAdapter getLayerAdapter() {
        return layerAdapter;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the add dialog that matches the clicked card; other ids do
        // nothing.
        int itemId = view.getId();
        if (itemId == R.id.cv_mf) {
            new AddMfDialog().show(fragmentManager, AddMfDialog.class.getName());
        } else if (itemId == R.id.cv_standard) {
            new AddStandardDialog().show(fragmentManager, AddStandardDialog.class.getName());
        } else if (itemId == R.id.cv_wms) {
            new AddWmsDialog().show(fragmentManager, AddWmsDialog.class.getName());
        } else if (itemId == R.id.cv_wmts) {
            new AddWmtsDialog().show(fragmentManager, AddWmtsDialog.class.getName());
        }
    }

    //************************************
    //*           Adapter                *
    //************************************
    public class LayerAdapter extends RecyclerSwipeAdapter<JLayerViewHolder> implements JTouchHelper.JSwapCallback, Filterable {
        private final String queryText = "";
        /**
         * Shared source of the colors and text sizes used when building row text.
         */
        private final ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * Stays null until createFilter is called from loadLayers.
         */
        private Filter filter;

        /**
         * Rows come from model.getLayerList(), the displayed and possibly filtered list, while
         * removals and moves are applied to getFullLayerList() as well.
         */
        public LayerAdapter() {
        }

        //
        // create layer filter
        //
        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence filterSequence) {
                    ArrayList<JMapLayer> filteredList = new ArrayList<>();
                    // An empty or null query restores every layer from the full list.
                    if (filterSequence == null || filterSequence.length() == 0) {
                        // no filter
                        filteredList.addAll(model.getFullLayerList());
                    } else {
                        // filtering, case-insensitive
                        String query = filterSequence.toString().toLowerCase();
                        // The query is matched as a lowercase substring against both names; for
                        // example, "ortho" matches a layer whose legend is "City Orthophoto".
                        for (JMapLayer layer : model.getFullLayerList()) {
                            if (layer.getLayerName().toLowerCase().contains(query) || layer.getLegendName().toLowerCase().contains(query)) {
                                filteredList.add(layer);
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;

                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Replaces the contents of the model's list in place, because the adapter
                    // always reads the rows through the model.
                    model.getLayerList().clear();
                    model.getLayerList().addAll((Collection<? extends JMapLayer>) filterResults.values);
                    // Dragging is enabled only when nothing is filtered out, because swapItem
                    // swaps the same indexes in both lists. With three of eight layers shown,
                    // index 1 would name different layers in each list.
                    touchcallback.setEnabled(model.getLayerList().size() == model.getFullLayerList().size());
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @NonNull
        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row uses the reveal layout, whose swipe layout is named by
            // getSwipeLayoutResourceId.
            return new JLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false));
        }

        @Override
        public void onBindViewHolder(JLayerViewHolder holder, final int position) {
            // The position from this bind is captured by the remove and menu listeners below,
            // which is why moves and removals notify the rows they affect so those rows bind
            // again.
            final JMapLayer jMapLayer = model.getLayerList().get(position);

            //
            // deletable layer
            //
            if (jMapLayer.isDeletable()) {
                // Only deletable layers can be swiped open to show the remove button.
                holder.swipeLayout.setSwipeEnabled(true);
                holder.rl_remove.setOnClickListener(view -> removeItem(position, jMapLayer));
            } else {
                holder.swipeLayout.setSwipeEnabled(false);
                // The listener is cleared because a recycled holder may still carry the one set
                // for a deletable layer.
                holder.rl_remove.setOnClickListener(null);
            }
            //
            // title and info string
            //
            JSpanBuilder spanBuilder = getTitleSpan(jMapLayer);
            // Row text is an optional red error line, then the legend name, a line break, the
            // layer name, and an optional URL line.
            spanBuilder.appendWithLineBreak("");
            //
            // title
            //
            if (jMapLayer.isActive()) {
                spanBuilder.append(jMapLayer.getLayerName(), new AbsoluteSizeSpan(rs.dimenSmall));
            } else {
                // Inactive layers show their layer name in gray, matching the gray legend from
                // getTitleSpan.
                spanBuilder.append(jMapLayer.getLayerName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            //
            // layer icon
            //
            holder.tv_type.setText(getLayerIconString(jMapLayer.getLayerType()));
            //
            // url
            //
            String url = jMapLayer.getUrl();
            // An empty URL leaves out the third line; the URL is expected to be non-null, since
            // isEmpty is called on it directly.
            if (!url.isEmpty()) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(url, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            //
            // set and init text view
            //
            holder.textView.setText(spanBuilder.build());
            holder.initMenu(getActivity().getMenuInflater(), new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The row menu opens the popup built by openContextMenu, anchored on
                            // the row's menu icon.
                            LayerAdapter.this.openContextMenu(holder.iv_menu, holder, jMapLayer, position);
                            return false;
                        }
                    }
                    , true);
            //
            // open properties view
            //
            holder.cv_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLayerProperties(jMapLayer);
                }
            });
            // The swipe library's item manager records this position's open or closed state, so
            // recycled rows do not reopen wrongly.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return model.getLayerList().size();
        }

        @Override
        public int getSwipeLayoutResourceId(int position) {
            return R.id.swipe_layout;
        }

        @Override
        public void swapItem(int fromPosition, int toPosition) {
            // Swaps the same indexes in both lists, which is correct only because dragging is
            // enabled just while the two lists match.
            Collections.swap(model.getLayerList(), fromPosition, toPosition);
            Collections.swap(model.getFullLayerList(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            // Both moved rows are rebound so their listeners capture the new positions.
            notifyItemChanged(fromPosition);
            notifyItemChanged(toPosition);
        }

        /**
         * Removes the layer by object rather than by index, so the correct entry leaves the full
         * list even while filtered. The range notify rebinds every row from the removed position
         * onward; removing row 2 of 6 rebinds the rows that now sit at 2, 3 and 4.
         */
        private void removeItem(int position, JMapLayer jMapLayer) {
            closeAllItems();
            model.getFullLayerList().remove(jMapLayer);
            model.getLayerList().remove(jMapLayer);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, model.getLayerList().size());
        }

        //********************************************************
        //*               create context menu                    *
        //**********************************************************
        private void openContextMenu(View anchorView, RecyclerView.ViewHolder viewHolder, JMapLayer jMapLayer, int adapterPosition) {
            // The index comes from the full list, so the top and bottom move entries below reflect
            // the layer's real place rather than its place in the filtered view.
            final int index;
            // remove focus from search view
            sv_search.clearFocus();
            // get real position
            index = model.getFullLayerList().indexOf(jMapLayer);
            //
            // create context menu
            //
            PopupMenu popup = new PopupMenu(new ContextThemeWrapper(getActivity(), R.style.JPopUpStyle), anchorView);
            // align popup to the end of the anchor view
            popup.setGravity(Gravity.END);
            // add title
            popup.getMenu().add(new JSpanBuilder().append(jMapLayer.getLegendName(), new ForegroundColorSpan(rs.colorAccent), new StyleSpan(Typeface.BOLD)).build());
            // add menu resources
            popup.inflate(R.menu.item_menu_layer);

            // disable title menu
            MenuItem titleItem = popup.getMenu().getItem(0);
            // The legend title was added before the menu was inflated, so it is item 0; it is
            // disabled so that it acts as a header.
            titleItem.setEnabled(false);
            // on click listener for edit menu
            MenuItem editItem = popup.getMenu().findItem(R.id.action_edit);
            editItem.setOnMenuItemClickListener(menuItem -> {
                openLayerProperties(jMapLayer);
                return false;
            });
            //
            // add/remove layer
            //
            MenuItem mapItem = popup.getMenu().findItem(R.id.action_enable);
            // Only layers that can be deactivated get the toggle, and its check mark starts from
            // isActive.
            if (jMapLayer.isDeactivateable()) {
                if (jMapLayer.isActive()) {
                    mapItem.setChecked(true);
                }
                mapItem.setOnMenuItemClickListener(menuItem -> {
                    jMapLayer.toogleActive();
                    // Rebinding the row refreshes its gray or normal styling; the check mark is
                    // flipped by hand so it stays in step with the toggle.
                    notifyItemChanged(adapterPosition);
                    mapItem.setChecked(!mapItem.isChecked());
                    return true;
                });
            } else {
                mapItem.setVisible(false);
            }
            //
            // refresh layer
            //
            switch (jMapLayer.getLayerType()) {
                // Only WMS layers offer refresh; the outcome arrives through the layersRefreshed
                // observer, which hides the loading view and shows a toast.
                case "WMS" -> {
                    MenuItem menuItem = popup.getMenu().findItem(R.id.action_refresh);
                    menuItem.setVisible(true);
                    menuItem.setOnMenuItemClickListener(c -> {
                        showLoading(true);
                        model.refreshLayer(jMapLayer);
                        return false;
                    });
                }
                default -> {
                }
            }

            //
            // Move to top
            //
            if (index != 0) {
                // Hidden when the layer is already first in the full list; otherwise the layer is
                // moved to the front of both lists.
                MenuItem menuItem = popup.getMenu().findItem(R.id.action_move_top);
                menuItem.setOnMenuItemClickListener(c -> {
                    model.getLayerList().remove(jMapLayer);
                    model.getLayerList().add(0, jMapLayer);
                    model.getFullLayerList().remove(jMapLayer);
                    model.getFullLayerList().add(0, jMapLayer);
                    // layerAdapter is this adapter, and a full redraw is used because many
                    // positions can change at once.
                    layerAdapter.notifyDataSetChanged();
                    return false;
                });
            } else {
                popup.getMenu().findItem(R.id.action_move_top).setVisible(false);
            }
            //
            // move to bottom
            //
            if (index != (model.getFullLayerList().size() - 1)) {
                // Hidden when the layer is already last in the full list; adding at index size
                // appends the layer to each list.
                MenuItem menuItem = popup.getMenu().findItem(R.id.action_move_bottom);
                menuItem.setOnMenuItemClickListener(item -> {
                    model.getLayerList().remove(jMapLayer);
                    model.getLayerList().add(model.getLayerList().size(), jMapLayer);
                    model.getFullLayerList().remove(jMapLayer);
                    model.getFullLayerList().add(model.getFullLayerList().size(), jMapLayer);
                    layerAdapter.notifyDataSetChanged();
                    return false;
                });
            } else {
                popup.getMenu().findItem(R.id.action_move_bottom).setVisible(false);
            }
            //
            // show menu
            //
            popup.show();
        }

        //*****************************************
        //*           layerProperties             *
        //*****************************************
        private void openLayerProperties(JMapLayer jMapLayer) {
            // Serialized under JMAPLAYER, the same key the fragment's result listener listens on.
            Bundle bundle = new Bundle();
            bundle.putSerializable("JMAPLAYER", jMapLayer);
            // Only WMS, WMTS and MF layers open an edit dialog; any other type ignores the tap.
            switch (jMapLayer.getLayerType()) {
                case "WMS" -> {
                    EditWmsLayerDialog editWmsLayerDialog = new EditWmsLayerDialog();
                    editWmsLayerDialog.setArguments(bundle);
                    editWmsLayerDialog.show(fragmentManager, EditWmsLayerDialog.class.getName());
                }
                case "WMTS" -> {
                    EditWmtsLayerDialog editWmtsLayerDialog = new EditWmtsLayerDialog();
                    editWmtsLayerDialog.setArguments(bundle);
                    editWmtsLayerDialog.show(fragmentManager, EditWmtsLayerDialog.class.getName());
                }
                case "MF" -> {
                    EditMfLayerDialog editMfLayerDialog = new EditMfLayerDialog();
                    editMfLayerDialog.setArguments(bundle);
                    editMfLayerDialog.show(fragmentManager, EditMfLayerDialog.class.getName());
                }
                default -> {
                }
            }
        }

        //************************************
        //*          Title Builder           *
        //************************************
        private JSpanBuilder getTitleSpan(JMapLayer jMapLayer) {
            // create span builder
            JSpanBuilder spanBuilder = new JSpanBuilder();
            //
            // append error message
            //
            if (jMapLayer.getError() != JLayerError.NONE) {
                // append error message
                spanBuilder.appendWithLineBreak(JLayerError.getMessage(jMapLayer.getError()),
                        new ForegroundColorSpan(Color.RED),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }
            // The legend is plain for active layers and gray for inactive ones, and it follows any
            // error line added above.
            if (jMapLayer.isActive()) {
                spanBuilder.append(jMapLayer.getLegendName());
            } else {
                spanBuilder.append(jMapLayer.getLegendName(), new ForegroundColorSpan(rs.colorGray));
            }
            return spanBuilder;
        }

        /**
         * Maps the five known types to their own label; any other type shows "J2M".
         */
        public String getLayerIconString(String layerType) {
            return switch (layerType) {
                case "WMS" -> "WMS";
                case "WMTS" -> "WMTS";
                case "MF" -> "MF";
                case "DB" -> "DB";
                case "WFS" -> "WFS";
                default -> "J2M";
            };
        }

    }

}
