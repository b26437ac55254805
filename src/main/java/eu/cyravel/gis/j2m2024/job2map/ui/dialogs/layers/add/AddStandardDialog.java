/*
 * Lists the layers that StandardModel loads as checkable rows, with a search box once there are
 * more than three, and passes the checked layers on to the parent fragment's LayerListModel.
 * onWorkspaceLoaded attaches the ogcLayers observer before calling loadLayers. The observer builds
 * an adapter around the list of layers carried in the result. Unlike the map-file variant, this
 * adapter keeps its own lists: the full list stays as received, and a displayed copy is rewritten
 * by the filter. A back press cancels the model's threads, calls save, and closes once layersToAdd
 * delivers the JSON list.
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

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.LayerListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.layers.add.StandardModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JOgcLayer;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddStandardDialog extends JDialogFragment implements SearchView.OnQueryTextListener {

    //VIEWS
    private RecyclerView recyclerView;
    private CardView cv_search;
    private JSearchView sv_search;

    //ADAPTER
    private OgcLayerAdapter ogcLayerAdapter;

    //viewmodel
    private StandardModel model;

    private LayerListModel layerListModel;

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
        initToolbar(R.string.d_t_add_layer);
        initActionMenu(R.menu.menu_single_cancel_white, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        this.model.ogcLayers.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult result) {
                if (result != null){
                    // On an error the adapter is built over an empty list, so the recycler still
                    // gets an adapter and shows no rows.
                    List<JOgcLayer> listOfLayers = new ArrayList<>();
                    if(result.isError()) {
                        JToast.showToast(result.getFullErrorMessage(), false);
                        ogcLayerAdapter = new OgcLayerAdapter(listOfLayers);
                    }else{
                        // The result object is cast unchecked to a list of JOgcLayer; any other
                        // type would fail here with a ClassCastException.
                        listOfLayers = (List<JOgcLayer>)result.getResultObject();
                        ogcLayerAdapter = new OgcLayerAdapter(listOfLayers);
                        // The search card and the filter are set up only for more than three
                        // layers, so with three or fewer getFilter returns null.
                        if (listOfLayers.size() > 0 && listOfLayers.size() > 3) {
                            cv_search.setVisibility(View.VISIBLE);
                            ogcLayerAdapter.createFilter();
                            // Applies text that is already in the search box to the new list, so
                            // the rows match the query.
                            if (!sv_search.getText().toString().isEmpty())
                                ogcLayerAdapter.getFilter().filter(sv_search.getText());
                        }
                    }
                    recyclerView.setAdapter(ogcLayerAdapter);
                    showHideActionMenu(true);
                    showLoading(false);
                }
            }
        });
        this.model.loadLayers();
    }

    @Override
    protected void createModel() {
        // LayerListModel is scoped to the parent fragment, so both share one instance.
        // StandardModel belongs to this dialog only.
        this.layerListModel = new ViewModelProvider(getParentFragment()).get(LayerListModel.class);
        this.model =  new ViewModelProvider(this).get(StandardModel.class);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (this.ogcLayerAdapter!=null)
            this.ogcLayerAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cancel){
            // This calls the base class's back handling directly, so the cancel item skips the
            // save in this class's override.
            super.onCustomBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onCustomBackPressed() {
        // Back presses are ignored while loading. The observer is attached before save() so its
        // result is caught; null values are skipped, and a non-null list is added to the parent
        // model before the dialog closes.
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

    private class OgcLayerAdapter extends RecyclerView.Adapter<AddStandardDialog.OgcLayerViewHolder> implements Filterable{

        //LISTS
        private final List<JOgcLayer> layerList;
        private final List<JOgcLayer> listFull;
        //FILTER
        private Filter filter;

        //HELPERS
        private final int color = ContextCompat.getColor(getActivity(), R.color.gray);
        private final int dimen = getResources().getDimensionPixelSize(R.dimen.tetriarySize);
        private final ResourceHelper rs = ResourceHelper.getInstance();
        /**
         * listFull keeps the received list reference, and the filter only reads it. layerList
         * starts as a copy and is the list that is displayed and cleared by filtering. Both lists
         * hold the same JOgcLayer objects, so a checkbox state set while a filter is active
         * survives when the query is cleared.
         */
        private OgcLayerAdapter(List<JOgcLayer> listOfLayers){
            this.listFull = listOfLayers;
            this.layerList = new ArrayList<>(listFull);
        }

        private void createFilter(){
            this.filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<JOgcLayer> filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(listFull);
                    } else {
                        String filterPattern = constraint.toString().toLowerCase();
                        for (JOgcLayer layer : listFull) {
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
                    // Runs on the UI thread. The displayed list is cleared and refilled in place,
                    // and the adapter keeps the same list object.
                    layerList.clear();
                    layerList.addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public AddStandardDialog.OgcLayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AddStandardDialog.OgcLayerViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_ogclayer, parent, false));
        }

        @Override
        public void onBindViewHolder(AddStandardDialog.OgcLayerViewHolder holder, int position) {
            JOgcLayer ogcLayer = layerList.get(position);
            JSpanBuilder titleBuilder = new JSpanBuilder();
            // Three lines are shown: the name in bold primary colour, the title in small black
            // text and the URL in small grey text.
            titleBuilder.appendWithLineBreak(ogcLayer.getLayerName(), new ForegroundColorSpan(rs.colorPrimary), new StyleSpan(Typeface.BOLD));
            titleBuilder.appendWithLineBreak(ogcLayer.getLayerTitle(), new ForegroundColorSpan(rs.colorBlack), new AbsoluteSizeSpan(rs.dimenSmall));
            titleBuilder.append(ogcLayer.getUrl(), new ForegroundColorSpan(rs.colorGray), new AbsoluteSizeSpan(rs.dimenSmall));
            holder.tv_title.setText(titleBuilder.build());

            // The listener is cleared before setChecked so that a recycled holder's previous
            // listener cannot change the selection of another layer.
            holder.cb_add.setOnCheckedChangeListener(null);
            holder.cb_add.setChecked(ogcLayer.isSelected());
            holder.cb_add.setOnCheckedChangeListener((v, isChecked) -> ogcLayer.setSelected(isChecked));
        }

        @Override
        public int getItemCount() {
            return layerList.size();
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
}
