/*
 * Shows a dialog where the user picks a data source, loads its tile-service layer list and ticks
 * the layers to add to the list of the parent fragment. createModel gets the dialog's own
 * WmtsModel and the parent's LayerListModel. onWorkspaceLoaded registers LiveData observers,
 * builds the adapter and asks the model for data sources. The connect button asks the model for
 * capabilities, and a successful result refills the rows through the adapter's filter. The model
 * holds a full layer list and a displayed list; the filter rewrites the displayed list and the
 * adapter reads only that one.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.WmtsModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the query listener so that each change to the search text runs the adapter filter
 * again.
 */
public class AddWmtsDialog extends JDialogFragment implements
        SearchView.OnQueryTextListener {

    /**
     * Taken from the parent fragment's ViewModelProvider, so layers added here land in the model
     * the caller sees.
     */
    private LayerListModel layerListModel;
    private WmtsModel model;
    private final boolean firstLoad = true;

    private RecyclerView rv_layers;
    private JSearchView sv_search;
    private CardView cv_search;
    private JSpinner sp_datasource;

    private OgcLayerAdapter ogcLayerAdapter;

    /**
     * Drops every view reference and the adapter; initViews and onWorkspaceLoaded create them
     * again.
     */
    @Override
    protected void clearViews() {
        rv_layers = null;
        cv_search = null;
        sv_search = null;
        sp_datasource = null;
        ogcLayerAdapter = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_addogclayer, container, false);
    }

    protected void initViews(View v) {
        rv_layers = v.findViewById(R.id.recyclerView);
        rv_layers.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = v.findViewById(R.id.cv_search);
        sv_search = v.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);
        sp_datasource = v.findViewById(R.id.sp_datasource);
        //### init toolbar
        initToolbar(R.string.d_t_add_layer, R.string.sp_i_web_map_tile_service);
        initActionMenu(R.menu.dialog_addogclayer, false);
    }

    protected void onWorkspaceLoaded() {
        //### set result listener
        getParentFragmentManager().setFragmentResultListener(
                OgcLayerSortBottomDialog.class.getName(), this, this);
        //### listen on model changes
        model.onSortDone.observe(this, aBoolean -> {
            // The flag is put back to false after handling; otherwise a true value that stays in
            // the LiveData would be delivered again to an observer that resumes, refreshing the
            // list and hiding the loader a second time.
            if(aBoolean) {
                if(ogcLayerAdapter != null) {
                    ogcLayerAdapter.notifyDataSetChanged();
                }
                showLoading(false);
                model.onSortDone.setValue(false);
            }
        });
        model.datasources.observe(this, itemList -> {
            // With no data sources there is nothing to connect to, so the dialog shows a toast and
            // closes.
            if(itemList.size() == 0) {
                JToast.showToast(R.string.t_no_data_sources_found, false);
                dismiss();
            } else {
                //### set data sources
                JSpinnerAdapter<HashMap<String, String>> adap = new JSpinnerAdapter<>(getActivity(),
                        R.string.sp_select_data_source, itemList, false, false);
                sp_datasource.setAdapter(adap);
                // The first source is the default, and a stored source uuid overrides it when one
                // item's "d_uuid" matches. For example, a stored "abc" that matches the third item
                // selects the third item.
                sp_datasource.setSelectedObject(itemList.get(0));
                //### try to select old value
                String lastDatasource = JMapSettings.getInstance().getLastWmsDatasource();
                if(!lastDatasource.isEmpty()) {
                    for(JSpinnerItem<HashMap<String, String>> item : itemList) {
                        if(lastDatasource.equals(item.getContent().get("d_uuid"))) {
                            sp_datasource.setSelectedObject(item);
                            break;
                        }
                    }
                }
                // The connect button is wired only once a non-empty source list is in the spinner.
                getView().findViewById(R.id.bt_connect).setOnClickListener(view -> connect());
                showHideActionMenu(true);
                showLoading(false);
            }
        });
        model.ogcLayers.observe(this, result -> {
            // A null value means there is no pending result; setting it back to null after
            // handling means each capabilities result is shown only once.
            if(result != null) {
                if(result.isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    loadList();
                }
                showLoading(false);
                model.ogcLayers.setValue(null);
            }
        });
        //### create adapter
        ogcLayerAdapter = new OgcLayerAdapter();
        // The filter must exist before getFilter is used, because getFilter returns the field as
        // it stands and the field is null until createFilter runs.
        ogcLayerAdapter.createFilter();
        rv_layers.setAdapter(ogcLayerAdapter);
        //### load datasources
        model.loadDataSources();
    }

    @Override
    protected void onCustomBackPressed() {
        // Back is ignored while loading. Otherwise threads are stopped and the layersToAdd
        // observer is registered before save, so a list the model posts is not missed; a non-null
        // list is handed to the parent model and the dialog closes.
        if(!loading) {
            model.cancelThreads();
            showLoading(true, R.string.message_saving);
            showHideActionMenu(false);
            model.layersToAdd.observe(this, list -> {
                if(list != null) {
                    layerListModel.addLayers(list);
                    dismiss();
                }
            });
            model.save();
        }
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Only the sort dialog's result is handled; the model sorts and then signals onSortDone,
        // which refreshes the rows.
        if(requestKey.equals(OgcLayerSortBottomDialog.class.getName())) {
            showLoading(true);
            model.doSort();
        }
    }

    private void loadList() {
        // An empty constraint copies the whole full list into the displayed list. The sort action
        // appears for one or more layers, and the search card appears only above five, for example
        // with six layers.
        ogcLayerAdapter.getFilter().filter("");
        if(model.getFullList().size() > 0) {
            showHideMenuItem(R.id.action_sort, true);
            if(model.getFullList().size() > 5) {
                cv_search.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void connect() {
        // The spinner item's content is a plain object here, so it is cast back to the source map;
        // its "d_uuid" is stored to preselect this source next time.
        HashMap<String, String> result = (HashMap<String, String>) sp_datasource.getSelectedItem().getContent();
        JMapSettings.getInstance().setLastWmsDatasource(result.get("d_uuid"));
        // Before the new load, the search is hidden and cleared, the model lists are reset and the
        // adapter is notified so old rows disappear, and sort is hidden until layers arrive.
        cv_search.setVisibility(View.GONE);
        sv_search.clear();
        model.resetList();
        ogcLayerAdapter.notifyDataSetChanged();
        showHideMenuItem(R.id.action_sort, false);
        showLoading(true);
        loading = false;
        model.loadCapabilities(result);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Cancel stops the model's threads and calls the base back handling directly, skipping
        // this class's save path. Every item returns true.
        if(id == R.id.action_cancel) {
            model.cancelThreads();
            super.onCustomBackPressed();
        } else if(id == R.id.action_sort) {
            // The service type string tells the sort dialog which kind of layer list it is
            // sorting.
            OgcLayerSortBottomDialog.getDialog("WMTS").show(fragmentManager, OgcLayerSortBottomDialog.class.getName());
        }
        return true;
    }

    protected void createModel() {
        layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        model = new ViewModelProvider(this).get(WmtsModel.class);
    }

    //### overwrites

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the search view's default handling; filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Text changes may arrive when no adapter exists, before onWorkspaceLoaded or after
        // clearViews.
        if(ogcLayerAdapter != null) {
            ogcLayerAdapter.getFilter().filter(newText);
        }
        return false;
    }

    //### classes

    private class OgcLayerAdapter extends RecyclerView.Adapter<OgcLayerViewHolder> implements Filterable {

        private Filter filter;
        private final ResourceHelper rs = ResourceHelper.getInstance();

        /**
         * performFiltering runs on a worker thread and publishResults on the UI thread, so only
         * the latter touches the displayed list the adapter reads.
         */
        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JOgcLayer> filtered = new ArrayList<>();
                    // A null or empty query keeps all layers. Any other query is a
                    // case-insensitive substring match on name or title, so "road" matches the
                    // title "Main Roads".
                    if(constraint == null || constraint.length() == 0) {
                        filtered.addAll(model.getFullList());
                    } else {
                        String f = constraint.toString().toLowerCase();
                        for(JOgcLayer l : model.getFullList()) {
                            if(l.getLayerName().toLowerCase().contains(f) || l.getLayerTitle().toLowerCase().contains(f)) {
                                filtered.add(l);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filtered;
                    return results;
                }
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // The displayed list is filled again in place, so the adapter's count and
                    // binding see the new contents after notifyDataSetChanged.
                    model.getLayerList().clear();
                    model.getLayerList().addAll((List<JOgcLayer>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public OgcLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.item_ogclayer, parent, false);
            return new OgcLayerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull OgcLayerViewHolder holder, int position) {
            // position indexes the filtered, displayed list, the same list getItemCount reports.
            JOgcLayer l = model.getLayerList().get(position);
            //### text
            JSpanBuilder builder = new JSpanBuilder();
            // The title is bold in the primary color and ends in a line break, the name follows in
            // small black text, and the abstract is added after an extra break only when it is not
            // empty.
            builder.appendWithLineBreak(l.getLayerTitle(),
                    new ForegroundColorSpan(rs.colorPrimary),
                    new StyleSpan(Typeface.BOLD));
            builder.append(l.getLayerName(),
                    new ForegroundColorSpan(rs.colorBlack),
                    new AbsoluteSizeSpan(rs.dimenSmall));
            if(!l.getLayerAbstract().isEmpty()) {
                builder.appendWithLineBreak("");
                builder.append(l.getLayerAbstract(),
                        new ForegroundColorSpan(rs.colorGray),
                        new AbsoluteSizeSpan(rs.dimenSmall));
            }
            holder.tv_title.setText(builder.build());
            //### add
            holder.cb_add.setOnCheckedChangeListener(null);
            holder.cb_add.setChecked(l.isSelected());
            // Selection is stored on the layer object, so it holds across filtering and scrolling.
            holder.cb_add.setOnCheckedChangeListener((buttonView, isChecked) -> l.setSelected(isChecked));
        }

        @Override
        public int getItemCount() {
            return model.getLayerList().size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    /**
     * Holds the text and checkbox views of one row, looked up once when the row is inflated.
     */
    private class OgcLayerViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        CheckBox cb_add;

        public OgcLayerViewHolder(@NonNull View v) {
            super(v);
            cb_add = v.findViewById(R.id.cb_add);
            tv_title = v.findViewById(R.id.tv_title);
        }
    }
}
