/*
 * Runs a location search through a view model, keeps a spinner of recent queries and lists the map
 * elements that were found. Once the workspace is loaded, two live-data signals on the model drive
 * the dialog. When loadingFinished fires, the recent-search spinner is built and the search button
 * is armed. When searchResult fires, the result list is filled and the recent queries are updated.
 * The button passes the typed text to doSearch, and the answer comes back through searchResult,
 * which the observer resets to null after handling it. Tapping a result asks the map fragment to
 * flash that element, unless it is a JPseudoPoint.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.StringVariantMap;
import com.carto.vectorelements.VectorElement;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JGlide;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JSearch;
import eu.cyravel.gis.j2m2024.job2map.data.models.misc.LocationSearchModel;
import eu.cyravel.gis.j2m2024.job2map.data.ogc.JPseudoPoint;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JEditText;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

import java.util.List;

public class LocationSearchDialog extends JDialogFragment {

    /**
     * Set in createModel and read by the observers and the button handler, so it must exist before
     * onWorkspaceLoaded runs.
     */
    private LocationSearchModel model;

    private JEditText et_search;
    private Button bt_search;
    private JSpinner sp_search;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_locationsearch, container, false);
    }

    /**
     * Releases every view reference; initViews looks them up again when a new view is created.
     */
    @Override
    protected void clearViews() {
        et_search = null;
        bt_search = null;
        sp_search = null;
        recyclerView = null;
    }

    @Override
    protected void initViews(View view) {
        et_search = view.findViewById(R.id.et_search);
        bt_search = view.findViewById(R.id.bt_search);
        sp_search = view.findViewById(R.id.sp_search);
        // The spinner's right-hand menu copies the selected recent query into the text field so it
        // can be run again; with no selection nothing happens.
        sp_search.inflateRightMenu(this,R.menu.menu_single_done_blue, new JViewMenuCallback() {
            @Override
            public void onClick(View v, MenuItem menuItem) {
                JSpinnerItem item = sp_search.getSelectedItem();
                if(item != null){
                    et_search.setText(item.getText());
                }
            }
        });
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        initToolbar(R.string.d_t_search);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each non-null result ends the loading state; a success replaces the result list, an
        // error only shows a toast.
        model.searchResult.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if(jResult != null){
                    showLoading(false);
                    if(!jResult.isError()){
                        // The cast requires a successful result to carry a JSearch object.
                        JSearch search = (JSearch) jResult.getResultObject();
                        // drop an earlier entry with the same query so it is re-added as the newest one
                        for(JSpinnerItem item : model.getLastSearches()){
                            // The match ignores case, so "Paris" and "paris" count as one entry;
                            // the loop stops after the first match.
                            if(item.getText().equalsIgnoreCase(search.getQuery())){
                                searchAdapter.removeItem(item);
                                break;
                            }
                        }
                        // The new entry carries the query text with null as its second argument
                        // and becomes the selected spinner item.
                        JSpinnerItem item = new JSpinnerItem(search.getQuery(),null);
                        searchAdapter.addItem(item);
                        sp_search.setSelectedObject(item);
                        // A fresh adapter per search replaces the previous result list entirely.
                        SearchResultAdapter adapter = new SearchResultAdapter(search.getElements());
                        recyclerView.setAdapter(adapter);
                        // Called after the new entry is added, so whatever limit the model applies
                        // counts that entry too.
                        model.limitSearches();
                    } else {
                        JToast.showToast(jResult.getFullErrorMessage(),false);
                    }
                    // Setting null marks the result as handled; the null check above skips this
                    // value, so a redelivered result is not processed twice.
                    model.searchResult.setValue(null);
                }
            }
        });

        // Used as a one-shot flag: true builds the spinner and button, then it is set back to
        // false so a redelivery does not repeat the setup.
        model.loadingFinished.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if(aBoolean){
                    showLoading(false);
                    laodAttributes();
                    model.loadingFinished.setValue(false);
                }
            }
        });
        // Starts loading the model's data; completion arrives through loadingFinished above.
        model.loadData();
    }

    /**
     * Created in laodAttributes over the model's recent-search list and also changed by the
     * searchResult observer, which needs it to exist first.
     */
    private JSpinnerAdapter <String> searchAdapter;
    /**
     * Runs only after the model reports that loading has finished, so the button cannot start a
     * search before the recent list exists.
     */
    private void laodAttributes(){
        // Both text callbacks show the plain query, no item gets an icon, and validate accepts
        // every item.
        searchAdapter = new JSpinnerAdapter<String>(getActivity(),R.string.sp_select_recent_search,model.getLastSearches(),
                new JSpinnerAdapter.JSpinnerConfig<String>() {
                    @Override
                    public CharSequence getSelectedText(JSpinnerItem item) {
                        return item.getText();
                    }

                    @Override
                    public CharSequence getText(JSpinnerItem item) {
                        return item.getText();
                    }

                    @Override
                    public Drawable getDrawable(JSpinnerItem item) {
                        return null;
                    }

                    @Override
                    public boolean validate(JSpinnerItem dependentObject, String dependentField) {
                        return true;
                    }
                },false,false
        );
        sp_search.setAdapter(searchAdapter);
        // Preselects the first stored query; an empty list leaves the spinner without a selection.
        if(model.getLastSearches().size() > 0) {
            sp_search.setSelectedObject(model.getLastSearches().get(0));
        }

        bt_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while loading is set, so a second search cannot start before
                // the first result arrives.
                if(loading){
                    return;
                }
                // An empty field only shows a toast; no search starts and the loading state stays
                // off.
                if(et_search.getString().isEmpty()){
                    JToast.showToast(R.string.t_enter_value,false);
                    return;
                }
                showLoading(true);
                model.doSearch(et_search.getString());
            }
        });
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the model and its data outlive configuration changes of this
        // dialog.
        model = new ViewModelProvider(this).get(LocationSearchModel.class);
    }

    /**
     * Shows the elements of one search, reading the list it was given on each bind, count and tap.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<ResultViewHolder>{
        private final List<VectorElement> elementList;

        public SearchResultAdapter(List<VectorElement> elementList){
            this.elementList = elementList;
        }

        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ResultViewHolder(getActivity().getLayoutInflater().inflate(R.layout.item_searchresult,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
            // Title and type fall back to "Unknown" when the metadata lacks display_name or type;
            // for example, a display_name of "Berlin" with no type shows "Berlin (Unknown)".
            StringVariantMap metadata = elementList.get(position).getMetaData();
            String title = "Unknown";
            String type = "Unknown";
            if(metadata.has_key("display_name")){
                title = metadata.get("display_name").getString();
            }
            if(metadata.has_key("type")){
                type = metadata.get("type").getString();
            }
            holder.textView.setText(title + " (" + type + ")");

            // The icon value is passed twice to JGlide.loadImage; without an icon key no image
            // load is started.
            if(metadata.has_key("icon")){
                JGlide.loadImage(JApplication.instance, metadata.get("icon").getString(),
                        metadata.get("icon").getString(), holder.iv_icon,null);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pseudo points are not flashed; for any other element,
                    // hideShowAllDialogs(true) is called before flashFeature gets the element and
                    // this dialog.
                    if(!(elementList.get(position) instanceof JPseudoPoint)){
                        hideShowAllDialogs(true);
                        getMapFragment().flashFeature(elementList.get(position),LocationSearchDialog.this);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return elementList.size();
        }
    }

    /**
     * Holds the row views looked up once when a row is inflated.
     */
    private class ResultViewHolder extends RecyclerView.ViewHolder{

        TextView textView;
        CardView cv;
        ImageView iv_icon;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            cv =  itemView.findViewById(R.id.cv);
        }
    }
}
