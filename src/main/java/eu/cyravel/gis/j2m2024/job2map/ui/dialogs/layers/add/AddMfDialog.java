/*
 * Shows the map files supplied by MfModel as a checkable list and turns the checked ones into
 * layers for the parent fragment. onWorkspaceLoaded attaches observers and then asks the model to
 * load; loadingFinished builds the adapter, and mapsAdded refreshes it after a map arrives through
 * the broadcast that MapReceiver catches. The adapter keeps no list of its own: it reads
 * model.getLayerList(), which the search filter rebuilds from model.getFullLayerList(). A back
 * press cancels the model's threads and saves, and the JSON list that the save produces is handed
 * to the shared LayerListModel before the dialog closes.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.add;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.DownloadMfModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.MfModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.DownloadMfDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddMfDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    //VIEWS
    private RecyclerView recyclerView;
    private CardView cv_search;

    private JSearchView sv_search;

    //ADAPTER
    private OgcLayerAdapter ogcLayerAdapter;

    //viewmodel
    private MfModel model;

    private LayerListModel layerListModel;

    private MapReceiver mapReceiver;

    /**
     * Nothing in this class reads it.
     */
    private final boolean firstLoad = true;
    @Override
    protected void clearViews() {
        // Drops the view and adapter references, so any callback that runs after this sees null
        // fields.
        this.recyclerView = null;
        this.cv_search = null;
        this.sv_search = null;
        this.ogcLayerAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.dialog_addstandardlayer, container, false);
    }

    @Override
    protected void initViews(View view) {
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.cv_search = view.findViewById(R.id.cv_search);
        this.sv_search = view.findViewById(R.id.sv_search);
        this.sv_search.setOnQueryTextListener(this);
        initToolbar(R.string.d_t_add_layer, R.string.d_t_mapsforge);
        initActionMenu(R.menu.dialog_addmflayer, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each observer resets its LiveData to null after handling a value, so a stored result is
        // not replayed when the observer is attached again.
        this.model.mapsAdded.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null){
                    if(result.isError()){
                        // On an error the list may not have grown, so the whole list is redrawn
                        // instead of inserting a row.
                        ogcLayerAdapter.notifyDataSetChanged();
                    }else{
                        // This assumes the model appended the new map as the last entry, for
                        // example the fifth map at index 4.
                        ogcLayerAdapter.notifyItemInserted(model.getLayerList().size() - 1);
                    }
                    showLoading(false);
                    model.mapsAdded.setValue(null);
                }
            }
        });

        this.model.loadingFinished.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null){
                    if(result.isError())
                        JToast.showToast(result.getFullErrorMessage(), false);
                    // A new adapter is built on every load result. Errors are shown as a toast,
                    // and whatever the model holds is still listed.
                    ogcLayerAdapter = new OgcLayerAdapter();
                    // The search card and the filter exist only when there are more than three
                    // layers; with three or fewer the filter stays null.
                    if (model.getLayerList().size() > 3) {
                        cv_search.setVisibility(View.VISIBLE);
                        ogcLayerAdapter.createFilter();
                        // Applies text that is already in the search box to the reloaded list, so
                        // the rows match the query.
                        if (!sv_search.getText().toString().isEmpty())
                            ogcLayerAdapter.getFilter().filter(sv_search.getText());
                    }
                    recyclerView.setAdapter(ogcLayerAdapter);
                    model.loadingFinished.setValue(null);
                    showHideActionMenu(true);
                    showLoading(false);
                }
            }
        });
        this.model.loadLayers();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(this.mapReceiver == null)
            this.mapReceiver = new MapReceiver();
        // The receiver is not exported, so broadcasts from other apps do not reach it. Each
        // onStart registration is paired with the unregister in onStop.
        ContextCompat.registerReceiver(getActivity(), mapReceiver, new IntentFilter("eu.cyravel.gis.j2m2021.job2map.data.MAPDOWNLOADED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.mapReceiver != null)
            getActivity().unregisterReceiver(mapReceiver);
    }

    @Override
    protected void createModel() {
        // LayerListModel is scoped to the parent fragment, so both share one instance. MfModel is
        // scoped to this dialog and lives only as long as it does.
        this.layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        this.model =  new ViewModelProvider(this).get(MfModel.class);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (this.ogcLayerAdapter != null)
            this.ogcLayerAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_cancel) {
            // Cancel stops the model's work and closes the dialog without saving the selection.
            this.model.cancelThreads();
            dismiss();
            return true;
        } else if (itemId == R.id.action_download) {
            // A downloaded map is not returned here. It comes back later through MapReceiver.
            new DownloadMfDialog().show(getActivity().getSupportFragmentManager(), DownloadMfModel.class.getName());
            return true;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // Back presses are ignored while something is loading. The observer is attached before
        // save() so the list it publishes is caught, and a null value is skipped.
        if (!loading){
            this.model.cancelThreads();
            showLoading(true, R.string.message_saving);
            showHideActionMenu(false);
            this.model.layersToAdd.observe(this, new Observer<List<JSONObject>>() {
                @Override
                public void onChanged(List<JSONObject> layers) {
                    if(layers != null){
                        layerListModel.addLayers(layers);
                        dismiss();
                    }
                }
            });
            this.model.save();
        }
    }

    /**
     * Selection state is kept on the JOgcLayer objects themselves, not in the views. Filtering
     * only copies objects from the full list into the displayed list, so checked items keep their
     * state across searches.
     */
    private class OgcLayerAdapter extends RecyclerView.Adapter<AddMfDialog.OgcLayerViewHolder> implements Filterable{

        //FILTER
        private Filter filter;

        //HELPERS
        private final ResourceHelper rs = ResourceHelper.getInstance();
        private OgcLayerAdapter(){
        }

        private void createFilter(){
            this.filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JOgcLayer> filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.getFullLayerList());
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JOgcLayer layer : model.getFullLayerList()) {
                            if (layer.getLayerName().toLowerCase().contains(filterPattern) || layer.getLayerTitle().toLowerCase().contains(filterPattern)) {
                                filteredList.add(layer);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread, so the model's displayed list is replaced in place
                    // before the adapter is told to redraw.
                    model.getLayerList().clear();
                    model.getLayerList().addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public AddMfDialog.OgcLayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AddMfDialog.OgcLayerViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_ogclayer, parent, false));
        }

        @Override
        public void onBindViewHolder(AddMfDialog.OgcLayerViewHolder holder, int position) {
            JOgcLayer ogcLayer = model.getLayerList().get(position);
            JSpanBuilder titleBuilder = new JSpanBuilder();
            // Builds three lines of text: the name in bold primary colour, the URL in small black
            // text and the file size in small grey text.
            titleBuilder.appendWithLineBreak(ogcLayer.getLayerName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            titleBuilder.appendWithLineBreak(ogcLayer.getUrl(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            titleBuilder.append(ogcLayer.getFileSizeString(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            holder.tv_title.setText(titleBuilder.build());

            // The listener is removed before setChecked; otherwise a recycled holder's old
            // listener would write this row's state into the layer it was last bound to.
            holder.cb_add.setOnCheckedChangeListener(null);
            holder.cb_add.setChecked(ogcLayer.isSelected());
            holder.cb_add.setOnCheckedChangeListener((v, isChecked) -> ogcLayer.setSelected(isChecked));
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

    private class OgcLayerViewHolder extends RecyclerView.ViewHolder {

        //VIEWS
        CheckBox cb_add;
        TextView tv_title;


        public OgcLayerViewHolder(View itemView) {
            super(itemView);
            this.cb_add = itemView.findViewById(R.id.cb_add);
            this.tv_title = itemView.findViewById(R.id.tv_title);
        }
    }

    /**
     * For the matching action it shows the loading state and passes the "MAP" extra to the model.
     * The mapsAdded observer hides the loading state again.
     */
    private class MapReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("eu.cyravel.gis.j2m2021.job2map.data.MAPDOWNLOADED")) {
                showLoading(true);
                model.mapAdded(intent.getStringExtra("MAP"));
            }
        }
    }
}
