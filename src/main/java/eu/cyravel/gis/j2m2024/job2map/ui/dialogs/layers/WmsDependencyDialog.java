/*
 * Dialog that edits which WMS layers a given layer depends on. The layer comes in as an argument
 * and reaches WmsDependencyModel through WmsDependencyFactory, while the full layer list comes
 * from the parent fragment's LayerListModel. Once the model reports that loading has finished,
 * loadList builds the dependency list and a picklist spinner. Membership is held in each
 * JSpinnerItem's canShowItem flag: adding from the spinner sets it false, removing a row sets it
 * true, and refiltering rebuilds the list from items whose flag is false. A back press after
 * loading saves the adapter's current list.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers;

import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.WmsDependencyFactory;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.WmsDependencyModel;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.JLayerViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

public class WmsDependencyDialog extends JDialogFragment {
    private WmsDependencyModel model;
    private RecyclerView recyclerView;
    private LayerAdapter layerAdapter;
    /**
     * Scoped to the parent fragment, so this is the parent's instance and supplies the full layer
     * list.
     */
    private LayerListModel layerListModel;
    private JSpinnerAdapter<JMapLayer> spinnerAdapter;
    private JSpinner sp_layer;

    public static WmsDependencyDialog getDialog(JMapLayer jMapLayer) {
        WmsDependencyDialog wmsDependencyDialog = new WmsDependencyDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("JMAPLAYER", jMapLayer);
        wmsDependencyDialog.setArguments(bundle);
        return wmsDependencyDialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_wmsdependencies, container, false);
    }

    @Override
    protected void clearViews() {
        recyclerView = null;
        sp_layer = null;
    }

    @Override
    protected void initViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sp_layer = view.findViewById(R.id.sp_layer);

        initToolbar(R.string.d_t_wms_dependencies);
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        model.loadingFinished.observe(this, finished -> {
            if (finished) {
                showLoading(false);
                loadList();
                // Resetting to false stops a replayed true from rebuilding the list when the
                // observer re-subscribes.
                model.loadingFinished.setValue(false);
            }
        });
        // Loading runs in the model; the observer above continues once it posts true.
        model.loadData(layerListModel.getFullLayerList());
    }

    private void loadList() {
        setToolbarSubtitle(model.getjMapLayer().getLayerName());
        layerAdapter = new LayerAdapter();
        // The filter must exist before getFilter is used. The filter text is ignored, so an empty
        // string still applies the canShowItem rule.
        layerAdapter.createFilter();
        // Filter.filter runs performFiltering off the UI thread and publishResults on it. Until
        // the result is published, the adapter shows the full copy made in its constructor.
        layerAdapter.getFilter().filter("");
        recyclerView.setAdapter(layerAdapter);

        spinnerAdapter = JSpinnerAdapter.getMapLayerAdapter(getActivity(), model.getWmsLayerPicklist(), false);
        sp_layer.setAdapter(spinnerAdapter);
        sp_layer.inflateRightMenu(this, R.menu.menu_single_add_blue, new JViewMenuCallback() {
            @Override
            public void onClick(@NonNull View view, @Nullable MenuItem item) {
                // Nothing happens when no item is selected. Otherwise the item is marked as
                // hidden, the selection is cleared and the list is refiltered.
                JSpinnerItem jSpinnerItem = sp_layer.getSelectedItem();
                if (jSpinnerItem != null) {
                    jSpinnerItem.canShowItem(false);
                    sp_layer.setSelectedObject(null);
                    layerAdapter.getFilter().filter("");
                }
            }
        });

        spinnerAdapter.prepareFirstList();
        // The action menu is revealed only once the list and spinner are bound.
        showHideActionMenu(true);
    }

    @Override
    protected void createModel() {
        layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        Bundle args = getArguments();
        // A missing argument bundle gives the factory a null layer.
        model = new ViewModelProvider(this, new WmsDependencyFactory(args != null ? (JMapLayer) args.getSerializable("JMAPLAYER") : null)).get(WmsDependencyModel.class);
        setArguments(null);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // During loading the dialog closes without saving. Afterwards the current list is saved
        // before the base back handling runs.
        if (loading)
            dismiss();
        else {
            model.save(layerAdapter.getCurrentList());
            super.onCustomBackPressed();
        }
    }

    public class LayerAdapter extends RecyclerSwipeAdapter<JLayerViewHolder> implements Filterable {
        private Filter filter;
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private final String queryText;
        private final List<JSpinnerItem<JMapLayer>> list;

        public LayerAdapter() {
            this.queryText = "";
            // Starts as a full copy of the model's list; the first published filter result
            // replaces it with the selected dependencies only.
            list = new ArrayList<>(model.getWmsLayerList());
        }

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Items hidden from the picklist are the selected dependencies shown in the list
                    List<JSpinnerItem<JMapLayer>> filteredList = new ArrayList<>();
                    for (JSpinnerItem<JMapLayer> item : model.getWmsLayerList()) {
                        if (!item.canShowItem())
                            filteredList.add(item);
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Clears and refills the same list object, so the reference returned by
                    // getCurrentList reflects each refilter.
                    list.clear();
                    list.addAll((List) filterResults.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public JLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new JLayerViewHolder(getLayoutInflater().inflate(R.layout.item_layer_reveal, parent, false));
        }

        public List<JSpinnerItem<JMapLayer>> getCurrentList() {
            return list;
        }

        @Override
        public void onBindViewHolder(@NonNull JLayerViewHolder holder, int position) {
            holder.iv_menu.setVisibility(View.GONE);
            JMapLayer jMapLayer = list.get(position).getContent();
            // The click captures the position at bind time, but removeItem acts only on the item,
            // flipping its flag back and refiltering.
            holder.rl_remove.setOnClickListener(view -> removeItem(position, list.get(position)));

            JSpanBuilder jSpanBuilder;
            jSpanBuilder = getTitleSpan(jMapLayer);
            // The line break puts the layer name on a second, smaller line, which is greyed like
            // the title when the layer is inactive.
            jSpanBuilder.appendWithLineBreak("");
            if (jMapLayer.isActive())
                jSpanBuilder.append(jMapLayer.getLayerName(), new AbsoluteSizeSpan(rs.dimenSmall));
            else
                jSpanBuilder.append(jMapLayer.getLayerName(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));

            holder.tv_type.setText(getLayerIconString(jMapLayer.getLayerType()));

            // The URL line appears only for a non-empty URL.
            String url = jMapLayer.getUrl();
            if (!url.isEmpty()) {
                jSpanBuilder.appendWithLineBreak("");
                jSpanBuilder.append(url, new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            }
            holder.textView.setText(jSpanBuilder.build());
            // Lets the swipe library track this row's open or closed state.
            mItemManger.bindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        private void removeItem(int position, JSpinnerItem<JMapLayer> item) {
            // Closes rows that are swiped open before the list changes under them.
            closeAllItems();
            item.canShowItem(true);
            getFilter().filter("");
        }

        private JSpanBuilder getTitleSpan(JMapLayer jMapLayer) {
            JSpanBuilder jSpanBuilder = new JSpanBuilder();
            if (jMapLayer.isActive())
                jSpanBuilder.append(jMapLayer.getLegendName());
            else
                jSpanBuilder.append(jMapLayer.getLegendName(), new ForegroundColorSpan(rs.colorGray));
            return jSpanBuilder;
        }

        /**
         * The five known type codes are returned unchanged and any other code yields J2M, so WMTS
         * gives WMTS while XYZ gives J2M.
         */
        public String getLayerIconString(String layerType) {
            switch (layerType) {
                case "DB":
                    return "DB";
                case "MF":
                    return "MF";
                case "WFS":
                    return "WFS";
                case "WMS":
                    return "WMS";
                case "WMTS":
                    return "WMTS";
            }
            return "J2M";
        }

        @Override
        public int getSwipeLayoutResourceId(int i) {
            // Every row uses the same swipe layout view id.
            return R.id.swipe_layout;
        }
    }
}
