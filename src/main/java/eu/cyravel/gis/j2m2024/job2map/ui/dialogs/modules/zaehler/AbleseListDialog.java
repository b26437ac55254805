/*
 * A paged list of meter readings that the model loads with the current map bounds and a
 * server-side filter. The full page sits in the model's ableseList, and a local text filter copies
 * the matching entries into the model's current list, which the adapter renders. When the
 * workspace is loaded, the dialog registers for results from the sort sheet, observes the list,
 * creates the adapter and its filter, and then starts the first load. Menu actions, the sort and
 * filter dialogs, search submits and refresh calls all lead back to loadData; each new list
 * re-applies the last typed query.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.zaehler;

import android.graphics.Color;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AbleseListModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckInfoModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

public class AbleseListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {
    private AbleseListModel model;
    private RecyclerView recyclerView;
    private TauschAdapter tauschAdapter;
    private JSearchView sv_search;
    /**
     * True until the first list arrives; the menu check states are copied from the settings only
     * on that first load.
     */
    private boolean firstLoad = true;
    /**
     * Last text typed in the search view; it is re-applied locally to every newly loaded page.
     */
    private String lastQuery = "";
    /**
     * Lower-case filter sent to the model on load; an empty string means no server-side filter.
     */
    private String lastFilter = "";
    /**
     * Set while a submitted search is active; it keeps the search card visible even when few items
     * remain.
     */
    private boolean filtered = false;
    private CardView cv_search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        this.recyclerView = null;
        this.sv_search = null;
        this.cv_search = null;
        this.tauschAdapter = null;
    }

    @Override
    protected void initViews(View v) {
        this.recyclerView = v.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        this.cv_search = v.findViewById(R.id.cv_search);
        this.sv_search = v.findViewById(R.id.sv_search);
        this.sv_search.setOnQueryTextListener(this);

        initToolbar(R.string.d_t_za);
        initActionMenu(R.menu.dialog_tauschlist, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // The key is the sort sheet's class name, which is the same key that sheet uses when
        // posting its result, so any sort change triggers a reload.
        getParentFragmentManager().setFragmentResultListener(AbleseSortBottomDialog.class.getName(), this, this);

        model.ableseList.observe(this, ableseList -> {
            // A null list is skipped; each non-null list re-applies the filter and hides the
            // spinner.
            if (ableseList != null) {
                loadAblesungen();
                showLoading(false);
            }
        });

        this.tauschAdapter = new TauschAdapter();
        // The filter must exist before loadAblesungen runs, because that method calls
        // getFilter().filter on it.
        this.tauschAdapter.createFilter();
        this.recyclerView.setAdapter(this.tauschAdapter);

        loadData(false);
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals(AbleseSortBottomDialog.class.getName())) {
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu taps during a load are consumed and do nothing, so a second load cannot start on
        // top of the first.
        if (loading) return true;

        switch (item.getItemId()) {
            case R.id.action_ablesen:
                AbleseEditDialog.getDialog(null).show(fragmentManager, AbleseEditDialog.class.getName());
                return true;
            case R.id.action_new_zt:
                AbleseEditDialog.getDialog(null).show(getParentFragmentManager(), AbleseEditDialog.class.getName());
                return true;
            case R.id.action_filter:
                new AblesungFilterDialog().show(getParentFragmentManager(), AblesungFilterDialog.class.getName());
                return true;
            case R.id.action_sort:
                new AbleseSortBottomDialog().show(getParentFragmentManager(), AbleseSortBottomDialog.class.getName());
                return true;
            case R.id.action_extent:
                // The checkable item is flipped by hand and then stored, so the setting matches
                // the shown check state.
                item.setChecked(!item.isChecked());
                model.getJk5Settings().useMapExtentAblesung(item.isChecked());
                // Switching the map-extent mode changes the result set, so paging starts over at
                // the first page.
                model.resetPage();
                loadData(false);
                return true;
            case R.id.action_termin:
                item.setChecked(!item.isChecked());
                model.getJk5Settings().setAblesungTimeOnTop(item.isChecked());
                loadData(false);
                return true;
            case R.id.action_forward:
                model.pageUp();
                loadData(false);
                return true;
            case R.id.action_back:
                // The page never drops below 1; on page 1 this simply reloads the same page.
                if (model.getPage() > 1) model.pageDown();
                loadData(false);
                return true;
        }

        return false;
    }

    private void loadAblesungen() {
        prepareListNavigation();
        showHideMenuItem(R.id.action_ablesen, true);

        // Re-applies the last typed query to the new page; results arrive asynchronously in
        // publishResults.
        this.tauschAdapter.getFilter().filter(lastQuery);
        if (filtered) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            // With no active search, the search card appears only for more than 5 items; for
            // example, 5 items hide it and 6 show it.
            if (model.ableseList.getValue().size() > 5) {
                cv_search.setVisibility(View.VISIBLE);
            } else {
                cv_search.setVisibility(View.GONE);
            }
        }

        // menu items
        if (firstLoad) {
            getMenuItem(R.id.action_extent).setChecked(model.getJk5Settings().useMapExtentAblesung());
            getMenuItem(R.id.action_termin).setChecked(model.getJk5Settings().getAblesungTimeOnTop());
            showHideActionMenu(true);
            firstLoad = false;
        }

        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        // Back is shown only past page 1, and forward only while the model reports more pages.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        // An active reading filter colours both the overflow icon and the filter item with the
        // accent colour. Otherwise the overflow icon is accent only when the map-extent check
        // setting is on.
        if (model.getJk5Settings().useFilterAblesung()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(model.getJk5Settings().useMapExtentCheck() ? R.color.colorAccent : android.R.color.white);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    @Override
    public void refresh(Object o) {
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        model = new ViewModelProvider(this).get(AbleseListModel.class);
    }

    @Override
    public void onSyncFinished() {
        // do nothing here
    }

    public void loadData(boolean forceReload) {
        // With forceReload true the spinner is not shown, but loading is still set, so menu
        // actions stay blocked either way.
        showLoading(!forceReload);
        loading = true;

        MapBounds currentMapBounds = getMapFragment().getCurrentMapBounds();
        model.loadAbleseList(lastFilter, currentMapBounds);
    }

    /**
     * An empty submit clears the server filter. A non-empty submit takes the filter from
     * lastQuery, which onQueryTextChange has already set to the typed text, lower-cased. Both
     * cases reload from the first page.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        } else {
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }

        model.resetPage();
        loadData(false);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Typing filters the loaded page locally without a reload; the adapter is null until the
        // workspace has loaded.
        lastQuery = newText;
        if (tauschAdapter != null) {
            tauschAdapter.getFilter().filter(newText);
        }
        return false;
    }

    @Override
    public void onFilterChanged(String filterName) {
        // Only this filter name reloads the list; any other filter change is ignored here.
        if (filterName.equals("MODULE_WOLFSBERG_ZAEHLERABLESUNG")) {
            model.resetPage();
            loadData(false);
        }
    }

    /**
     * Renders the model's current list, which only this adapter's filter fills.
     */
    private class TauschAdapter extends RecyclerView.Adapter<TauschViewHolder> implements Filterable, IK5Zaehlertausch {
        private Filter filter;

        public void createFilter() {
            this.filter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence keyword) {
                    List<StringVariantMap> list = new ArrayList<>();
                    if (keyword == null || keyword.length() == 0) {
                        list.addAll(model.ableseList.getValue());
                    } else {
                        String filterString = keyword.toString().toLowerCase();
                        for (StringVariantMap item : model.ableseList.getValue()) {
                            if (StringVariantMapHelper.inFilter(item, "name", filterString) ||
                                    StringVariantMapHelper.inFilter(item, "adresse", filterString) ||
                                    StringVariantMapHelper.inFilter(item, "zaehler_nr", filterString) ||
                                    StringVariantMapHelper.inFilter(item, "kontonummer", filterString)) {
                                list.add(item);
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = list;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the current list contents with the filter result and redraws the
                    // whole list.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @Override
        public TauschViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TauschViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(TauschViewHolder holder, int position) {
            // This map is captured by the click listeners below, so each card acts on its own
            // entry.
            StringVariantMap map = model.getCurrentList().get(position);
            JSpanBuilder _main = new JSpanBuilder();

            // termin
            String terminString = StringVariantMapHelper.getString(map, "termin", "0");
            // "0" is the fallback for a missing date, so entries without one get no date line, and
            // nor do entries for which getTerminSting returns null.
            if(!terminString.equals("0")){
                String terminSting = CheckInfoModel.getTerminSting(map);
                if (terminSting != null) {
                    _main.appendWithLineBreak("Termin: " + terminSting, JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), JSpanBuilder.getColorSpan(R.color.colorPrimary));
                }
            }

            // tour headnote
            String tourNr = StringVariantMapHelper.getString(map, "tour", "");
            String tourName = model.getTourName(StringVariantMapHelper.getString(map, "tour", ""));
            // An empty tour number shows a smaller "not assigned" line instead of "Tour number:
            // name".
            if (tourNr.isEmpty()) {
                _main.appendWithLineBreak("Keiner Tour zugewiesen", JSpanBuilder.getDimenSpan(R.dimen.tetriarySize), JSpanBuilder.getColorSpan(R.color.black));
            } else {
                _main.appendWithLineBreak("Tour " + tourNr + ": " + tourName, JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), JSpanBuilder.getColorSpan(R.color.black));
            }

            // zaehler nummer
            _main.appendWithSpace("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(map, "zaehler_nr", ""), JSpanBuilder.getColorSpan(R.color.colorPrimary), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.primarySize));

            // durchfluss und adresse
            _main.appendWithLineBreak("(" + StringVariantMapHelper.getString(map, "durchfluss", "-1") + " m³)", JSpanBuilder.getColorSpan(R.color.gray), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            // The address is drawn in red, with a fallback text when none is present.
            _main.appendWithLineBreak(StringVariantMapHelper.getString(map, "adresse", "Keine Adresse vorhanden"), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), new ForegroundColorSpan(Color.RED));

            // name und kontonummer
            _main.appendWithSpace(StringVariantMapHelper.getString(map, "name", "Unbekannt"), JSpanBuilder.getColorSpan(R.color.black), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            _main.append("(" + StringVariantMapHelper.getString(map, "kontonummer", "-1") + ")", JSpanBuilder.getColorSpan(R.color.gray), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));


            holder.textView.setText(_main.build());

            // if card is clicked show edit
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the edit dialog for this entry's uuid, or for an empty string when the
                    // uuid is missing.
                    AbleseEditDialog.getDialog(StringVariantMapHelper.getString(map, "uuid", "")).show(fragmentManager, AbleseEditDialog.class.getName());
                }
            });

            // if card is long clicked show map position
            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press without geometry only shows a toast; otherwise the feature is
                    // flashed on the map. Returning true keeps the normal click from firing as
                    // well.
                    String geom = StringVariantMapHelper.getString(map, "geom", "");
                    if(geom.isEmpty()){
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    }else {
                        flashFeature(GeometryHelper.getVectorElement(geom));
                    }
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return model.getCurrentList().size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    private class TauschViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        CardView cardView;

        public TauschViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cv_item);
            // The text view is looked up inside the card, not inside the whole item view.
            textView = cardView.findViewById(R.id.textView);
        }
    }
}
