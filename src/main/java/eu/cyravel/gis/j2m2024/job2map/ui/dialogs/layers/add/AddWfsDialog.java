/*
 * Shows the user's data sources in a spinner, asks the model for the layer list of the chosen
 * source, and lets the user tick layers, search them and sort them before they are handed to the
 * parent's layer list. After createModel and initViews, onWorkspaceLoaded registers LiveData
 * observers and then requests the data sources. Their arrival fills the spinner and enables the
 * connect button. connect() clears the old list and requests capabilities, and the ogcLayers
 * result triggers loadList. Two model lists are shared state: getFullList holds every loaded layer
 * and getLayerList holds the filtered subset that the RecyclerView shows. Ticks are stored on the
 * layer objects themselves, and a back press saves them through the model.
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
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.WfsModel;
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

import org.json.JSONObject;

/**
 * Acts as its own search listener, and also as the fragment result listener for the sort dialog,
 * registered in onWorkspaceLoaded.
 */
public class AddWfsDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    private final boolean firstLoad = true;
    private WfsModel model;
    private LayerListModel layerListModel;
    private JMapSettings jMapSettings;
    private CardView cv_search;
    private JSearchView sv_search;
    private JSpinner sp_datasource;
    private OgcLayerAdapter ogcLayerAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void clearViews() {
        recyclerView = null;
        cv_search = null;
        sv_search = null;
        sp_datasource = null;
        ogcLayerAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_addogclayer, container, false);
    }

    @Override
    protected void initViews(View rootView) {

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = rootView.findViewById(R.id.cv_search);
        sv_search = rootView.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        sp_datasource = rootView.findViewById(R.id.sp_datasource);

        initToolbar(R.string.d_t_add_layer, R.string.sp_i_web_feature_service);
        initActionMenu(R.menu.dialog_addogclayer, false);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // The result key is the sort dialog's class name, the same tag used when it is shown in
        // onOptionsItemSelected, so onFragmentResult can match on it.
        getParentFragmentManager().setFragmentResultListener(OgcLayerSortBottomDialog.class.getName(), this, this);

        model.onSortDone.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSortDone) {
                // The flag is set back to false after handling, because LiveData hands its last
                // value to observers again and a stale true would refresh and hide the spinner a
                // second time.
                if(isSortDone) {
                    if(ogcLayerAdapter!=null)
                        ogcLayerAdapter.notifyDataSetChanged();
                    showLoading(false);
                    model.onSortDone.setValue(false);
                }
            }
        });

        model.datasources.observe(this, new Observer<List<JSpinnerItem<HashMap<String, String>>>>() {
            @Override
            public void onChanged(List<JSpinnerItem<HashMap<String, String>>> data) {
                // An empty source list leaves nothing to connect to, so the dialog shows a toast
                // and closes.
                if (data.size() == 0) {
                    JToast.showToast(R.string.t_no_data_sources_found, false);
                    dismiss();
                }else {
                    sp_datasource.setAdapter(new JSpinnerAdapter<>(getActivity(), R.string.sp_select_data_source, data, false, false));
                    // The first entry is the default; it is replaced only when an item's "d_uuid"
                    // equals the stored last source, e.g. a stored uuid matching the third item
                    // selects that item.
                    sp_datasource.setSelectedObject(data.get(0));

                    String lastDatasource = JMapSettings.getInstance().getLastWmsDatasource();

                    if(!lastDatasource.isEmpty()) {
                        for(JSpinnerItem<HashMap<String, String>> item : data) {
                            if(lastDatasource.equals(item.getContent().get("d_uuid"))) {
                                sp_datasource.setSelectedObject(item);
                                break;
                            }
                        }
                    }

                    // The connect button is wired only once the spinner has an adapter, so
                    // connect() always has a selected item to read.
                    getView().findViewById(R.id.bt_connect).setOnClickListener(view -> connect());
                    showHideActionMenu(true);
                    showLoading(false);
                }
            }
        });

        model.ogcLayers.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                // The value is reset to null after handling, and null is skipped, so a
                // re-delivered result neither reloads the list nor repeats an error toast.
                if(result != null) {
                    if (result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                    } else {
                        loadList();
                    }
                    showLoading(false);
                    model.ogcLayers.setValue(null);
                }
            }
        });

        // createFilter must run before any getFilter call; otherwise getFilter returns null and
        // loadList and onQueryTextChange would fail.
        ogcLayerAdapter = new OgcLayerAdapter();
        ogcLayerAdapter.createFilter();
        recyclerView.setAdapter(ogcLayerAdapter);

        jMapSettings = JMapSettings.getInstance();
        // The data sources are requested last, after every observer is registered, so the result
        // has a listener when it arrives.
        model.loadDataSources();
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
        // Any result under this key starts a sort and the bundle's contents are ignored; the
        // onSortDone observer hides the loading state again.
        if (requestKey.equals(OgcLayerSortBottomDialog.class.getName())) {
            showLoading(true);
            model.doSort();
        }
    }

    private void loadList() {
        // Filtering with an empty string copies the whole full list into the displayed list
        // through publishResults, which runs asynchronously.
        ogcLayerAdapter.getFilter().filter("");

        // Sort appears once at least one layer exists, and search only above five layers: six
        // layers show the search card, five do not.
        if(model.getFullList().size()>0) {
            showHideMenuItem(R.id.action_sort, true);
            if(model.getFullList().size()>5)
                cv_search.setVisibility(View.VISIBLE);
        }
    }

    private void connect() {
        HashMap<String, String> datasource = (HashMap<String, String>) sp_datasource.getSelectedItem().getContent();
        // The uuid is remembered so that the next time the dialog opens it preselects this source.
        JMapSettings.getInstance().setLastWmsDatasource(datasource.get("d_uuid"));

        cv_search.setVisibility(View.GONE);
        sv_search.clear();

        // The old layers are cleared and the adapter is notified before the new request, so stale
        // rows are not shown while loading.
        model.resetList();
        ogcLayerAdapter.notifyDataSetChanged();

        showHideMenuItem(R.id.action_sort,false);
        showLoading(true);
        // loading is cleared after showLoading so that the guard in onCustomBackPressed does not
        // block a back press while capabilities load.
        loading = false;
        model.loadCapabilities(datasource);
    }

    @Override
    protected void createModel() {
        // The layer list model is scoped to the parent fragment, so layers added here reach the
        // parent. WfsModel is scoped to this dialog.
        layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        model = new ViewModelProvider(this).get(WfsModel.class);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the SearchView's default handling in place; text changes alone
        // drive the filtering.
        if(ogcLayerAdapter!=null)
            ogcLayerAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Cancel stops the model's work and calls the base back handling directly, which skips
        // this class's save override.
        if (id == R.id.action_cancel) {
            model.cancelThreads();
            super.onCustomBackPressed();
        }else if (id == R.id.action_sort) {
            OgcLayerSortBottomDialog.getDialog("WFS").show(fragmentManager, OgcLayerSortBottomDialog.class.getName());
        }

        // Every menu item is reported as handled, including ids this method does not match.
        return true;
    }

    @Override
    protected void onCustomBackPressed() {
        // The save path runs only when loading is false. The observer is attached before save() so
        // that the result is caught, and a null value is ignored.
        if(!loading) {
            model.cancelThreads();
            showLoading(true, R.string.message_saving);
            showHideActionMenu(false);

            model.layersToAdd.observe(this, new Observer<List<JSONObject>>() {
                @Override
                public void onChanged(List<JSONObject> layers) {
                    if (layers != null) {
                        // Selected layers go to the parent's model first, and then the dialog
                        // closes.
                        layerListModel.addLayers(layers);
                        dismiss();
                    }
                }
            });

            model.save();
        }
    }

    /**
     * OGC Layer adapter
     */
    private class OgcLayerAdapter extends RecyclerView.Adapter<OgcLayerViewHolder> implements Filterable {

        private Filter filter;
        private final ResourceHelper rs = ResourceHelper.getInstance();

        private void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // This runs on the Filter's worker thread. It matches case-insensitively on a
                    // substring of the name or title, e.g. "road" matches a layer titled "Main
                    // Roads".
                    List<JOgcLayer> filteredList = new ArrayList<>();

                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.getFullList());
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JOgcLayer item : model.getFullList()) {
                            if (item.getLayerName().toLowerCase().contains(filterPattern)
                                    || item.getLayerTitle().toLowerCase().contains(filterPattern))
                                filteredList.add(item);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The displayed list's contents are replaced in place on the UI thread, so the
                    // adapter keeps reading model.getLayerList().
                    model.getLayerList().clear();
                    //noinspection unchecked
                    model.getLayerList().addAll((List<JOgcLayer>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public OgcLayerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new OgcLayerViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_ogclayer, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final OgcLayerViewHolder vh, final int position) {

            final JOgcLayer item = model.getLayerList().get(position);

            final JSpanBuilder spanBuilder = new JSpanBuilder();
            spanBuilder.appendWithLineBreak(item.getLayerTitle(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            spanBuilder.append(item.getLayerName(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));

            // The abstract is added on a separate line only when it is non-empty, so rows without
            // one show just the title and name.
            if(!item.getLayerAbstract().isEmpty()) {
                spanBuilder.appendWithLineBreak("");
                spanBuilder.append(item.getLayerAbstract(), new ForegroundColorSpan(rs.colorGray),new AbsoluteSizeSpan(rs.dimenSmall));
            }

            vh.tv_title.setText(spanBuilder.build());
            // The old listener is removed before setChecked, so a recycled holder does not write
            // this row's state into the layer it showed before.
            vh.cb_add.setOnCheckedChangeListener(null);
            vh.cb_add.setChecked(item.isSelected());
            // The tick is kept on the layer object, which is shared by the full and filtered
            // lists, so it survives filtering and sorting.
            vh.cb_add.setOnCheckedChangeListener((checkBox, selected) -> item.setSelected(selected));
        }

        @Override
        public int getItemCount() {
            // The count comes from the filtered list, not the full one.
            return model.getLayerList().size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    private class OgcLayerViewHolder extends RecyclerView.ViewHolder {

        CheckBox cb_add;
        TextView tv_title;

        public OgcLayerViewHolder(View parentView) {
            super(parentView);

            cb_add = parentView.findViewById(R.id.cb_add);
            tv_title = parentView.findViewById(R.id.tv_title);
        }
    }
}
