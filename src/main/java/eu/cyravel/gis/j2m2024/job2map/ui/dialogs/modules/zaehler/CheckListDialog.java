/*
 * Shows a pageable list of check records, each a StringVariantMap from CheckListModel, with a
 * search box and a menu for paging, sorting, filtering and limiting rows to the map extent.
 * loadData passes the submitted search term and the current map bounds to the model. When the
 * model's checkList LiveData delivers a non-null list, loadCheks narrows it again with the typed
 * query through the adapter's Filter, which copies the matches into the model's current list that
 * the adapter displays. Menu actions and results from the sort and filter dialogs change model
 * settings or the page, then call loadData again.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckInfoModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.CheckListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

public class CheckListDialog extends JDialogFragment implements
        OnJComponentListener,
        SearchView.OnQueryTextListener {
    //Flags
    private boolean firstLoad = true;
    /**
     * Text last typed into the search view; it drives only the in-memory filter over the loaded
     * rows.
     */
    private String lastQuery = "";
    /**
     * Lower-cased search term handed to the model on each load; it changes only when a query is
     * submitted.
     */
    private String lastFilter = "";
    /**
     * True after a non-empty submit; it keeps the search card visible even when few rows come
     * back.
     */
    private boolean filtered = false;

    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;

    /**
     * Owns the loaded checkList, the filtered current list, paging state and the settings toggled
     * from the menu.
     */
    private CheckListModel model;
    private TauschAdapter tauschAdapter;

    public CheckListDialog() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops view and adapter references so they are not held past the view's lifetime; this is
        // why onQueryTextChange checks the adapter for null.
        recyclerView = null;
        sv_search = null;
        cv_search = null;

        tauschAdapter = null;
    }

    @Override
    protected void initViews(@NonNull View view) {
        // Views
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        cv_search = view.findViewById(R.id.cv_search);
        sv_search = view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        initToolbar(R.string.d_t_zc);
        initActionMenu(R.menu.dialog_tauschlist, false);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Lets CheckSortBottomDialog post a result under its class name; onFragmentResult then
        // reloads the list with the new sort order.
        getParentFragmentManager().setFragmentResultListener(
                CheckSortBottomDialog.class.getName(),
                this,
                this);

        model.checkList.observe(this, new Observer<List<StringVariantMap>>() {
            @Override
            public void onChanged(List<StringVariantMap> stringVariantMaps) {
                // Null values are ignored, so only a delivered list rebuilds the rows and hides
                // the loading indicator.
                if (stringVariantMaps != null) {
                    loadCheks();
                    showLoading(false);
                }
            }
        });

        tauschAdapter = new TauschAdapter();
        // Must run before anything calls getFilter, because the filter field is only assigned here
        // and would otherwise be null.
        tauschAdapter.createFilter();
        recyclerView.setAdapter(tauschAdapter);

        loadData(false);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(CheckSortBottomDialog.class.getName())) {
            loadData(false);
        }
    }

    /* OPTIONS MENU */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While a load is running, every menu tap is consumed without acting, so no second load or
        // page change can start.
        if (loading) return true;

        switch (item.getItemId()) {
            case R.id.action_new_zt:
                CheckEditDialog.getDialog(null).show(getParentFragmentManager(),
                        CheckEditDialog.class.getName());
                break;
            case R.id.action_back:
                // Paging back stops at page 1, but the list is reloaded either way.
                if (model.getPage() > 1) {
                    model.pageDown();
                }
                loadData(false);
                break;
            case R.id.action_forward:
                model.pageUp();
                loadData(false);
                break;
            case R.id.action_sort:
                (new CheckSortBottomDialog()).show(getParentFragmentManager(),
                        CheckSortBottomDialog.class.getName());
                break;
            case R.id.action_termin:
                // Checkable items are flipped by hand, and the new state is written into the
                // settings before the reload reads them.
                item.setChecked(!item.isChecked());
                model.getJk5Settings().setCheckTimeOnTop(item.isChecked());
                loadData(false);
                break;
            case R.id.action_extent:
                item.setChecked(!item.isChecked());
                model.getJk5Settings().useMapExtentCheck(item.isChecked());
                // Switching the extent limit changes which rows exist, so paging restarts at the
                // first page.
                model.resetPage();
                loadData(false);
                break;
            case R.id.action_filter:
                (new CheckFilterDialog()).show(getParentFragmentManager(),
                        CheckFilterDialog.class.getName());
                break;
            default:
                return false;
        }

        return true;
    }

    /* UI HANDLING */
    private void loadCheks() {
        prepareListNavigation();
        tauschAdapter.getFilter().filter(lastQuery);

        // The search card shows when a search is active or more than five rows are loaded: 3
        // unfiltered rows hide it, 6 rows show it, and a search returning 0 rows still shows it so
        // the query can be cleared.
        if (filtered || model.checkList.getValue().size() > 5) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            cv_search.setVisibility(View.GONE);
        }

        // Only on the first delivered list are the checkmarks synced with the stored settings and
        // the action menu revealed.
        if (firstLoad) {
            getMenuItem(R.id.action_extent).setChecked(model.getJk5Settings().useMapExtentCheck());
            getMenuItem(R.id.action_termin).setChecked(model.getJk5Settings().getCheckTimeOnTop());

            showHideActionMenu(true);
            firstLoad = false;
        }

        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        // Back appears only past page 1; forward appears only when the model reports more rows.
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }

    private void toggleFilterIndicator() {
        // An active filter colours both the overflow icon and the filter item; without it, the
        // overflow icon is still coloured when the map-extent limit is on.
        if (model.getJk5Settings().useFilterCheck()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor(model.getJk5Settings().useMapExtentCheck() ?
                    R.color.colorAccent :
                    android.R.color.white);

            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }

    /* DATA HANDLING */
    @Override
    public void refresh(Object payload) {
        // External refreshes always restart at the first page.
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        // ViewModel
        model = new ViewModelProvider(this).get(CheckListModel.class);
    }

    /**
     * With silent set, the loading indicator is not shown, but the loading flag is still raised,
     * so menu taps are blocked until the load ends.
     */
    public void loadData(boolean silent) {
        showLoading(!silent);
        loading = true;

        // Current map bounds are passed on every load, whether or not the extent limit is switched
        // on.
        MapBounds mapBounds = getMapFragment().getCurrentMapBounds();

        //WORKER
        model.loadCheckList(lastFilter, mapBounds);

    }

    @Override
    public void onFilterChanged(String filterKey) {
        // Only changes to this filter key reset paging and reload; other keys are ignored.
        if (filterKey.equals("MODULE_WOLFSBERG_ZAEHLERCHECK")) {
            model.resetPage();
            loadData(false);
        }
    }

    @Override
    public void onSyncFinished() {
        // not needed
    }

    /* LIST */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears the server-side search; otherwise the lower-cased text last seen
        // by onQueryTextChange becomes the term for the next load, and paging restarts.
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
        // Typing filters only the rows already loaded and never starts a load.
        lastQuery = newText;

        if (tauschAdapter != null) {
            tauschAdapter.getFilter().filter(newText);
        }

        return false;
    }


    /* NESTED */
    private class TauschAdapter extends
            RecyclerView.Adapter<TauschViewHolder> implements Filterable, IK5Zaehlertausch {
        private Filter filter;

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Android's Filter runs this off the UI thread; an empty or null query copies
                    // every loaded row.
                    List<StringVariantMap> filteredList = new ArrayList<>();
                    if (charSequence == null || charSequence.length() == 0) {
                        filteredList.addAll(model.checkList.getValue());
                    } else {
                        // A row matches when any of the four fields matches the lower-cased
                        // pattern, so typing "MAIN" is checked as "main" against name, address,
                        // counter number and account number.
                        String filterPattern = charSequence.toString().toLowerCase();
                        for (StringVariantMap element : model.checkList.getValue()) {
                            if ((StringVariantMapHelper.inFilter(element, "name", filterPattern)
                                    || StringVariantMapHelper.inFilter(element, "adresse", filterPattern)
                                    || StringVariantMapHelper.inFilter(element, "zaehler_nr", filterPattern)
                                    || StringVariantMapHelper.inFilter(element, "kontonummer", filterPattern))) {
                                filteredList.add(element);
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Runs on the UI thread and replaces the current list in place, which is the
                    // list getItemCount and onBindViewHolder read.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<StringVariantMap>) filterResults.values);

                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public TauschViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                   int viewType) {
            return new TauschViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent,
                    false));
        }

        @Override
        public void onBindViewHolder(@NonNull TauschViewHolder holder, int position) {
            // Rows come from the filtered current list, not directly from checkList, so positions
            // follow the active query.
            final StringVariantMap smap = model.getCurrentList().get(position);
            JSpanBuilder spanBuilder = new JSpanBuilder();

            // A c_saved value of "1" marks an unfinished check; the same value also picks which
            // dialog a tap opens.
            if (StringVariantMapHelper.getString(smap, "c_saved", "0").equals("1")) {
                spanBuilder.appendWithLineBreak("Überprüfung nicht abgeschlossen",
                        JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                        JSpanBuilder.getColorSpan(R.color.colorPrimary));
            }

            // A missing termin defaults to "0", meaning no appointment; the line is also skipped
            // when no date text can be built.
            if (!StringVariantMapHelper.getString(smap, "termin", "0").equals("0")) {
                String terminDate = CheckInfoModel.getTerminSting(smap);
                if (terminDate != null) {
                    spanBuilder.appendWithLineBreak("Termin: " + terminDate,
                            JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                            JSpanBuilder.getColorSpan(R.color.colorPrimary));
                }
            }

            // An empty tour shows an unassigned note; otherwise the tour number is shown with the
            // name the model resolves for it.
            String tour = StringVariantMapHelper.getString(smap, "tour", "");
            String tourName = model.getTourName(StringVariantMapHelper.getString(smap, "tour", ""));
            if (tour.isEmpty()) {
                spanBuilder.appendWithLineBreak("Keiner Tour zugewiesen",
                        JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                        JSpanBuilder.getColorSpan(R.color.black));
            } else {
                spanBuilder.appendWithLineBreak("Tour " + tour + ": " + tourName,
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                        JSpanBuilder.getColorSpan(R.color.black));
            }

            // appendWithSpace keeps the counter number and the flow value on one line; a missing
            // durchfluss prints as -1.
            spanBuilder.appendWithSpace("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(smap,
                            "zaehler_nr", ""),
                    JSpanBuilder.getColorSpan(R.color.colorPrimary),
                    JSpanBuilder.getBoldSpan(),
                    JSpanBuilder.getDimenSpan(R.dimen.primarySize));

            spanBuilder.appendWithLineBreak("(" +
                            StringVariantMapHelper.getString(smap, "durchfluss", "-1") +
                            " m\u00b3)",
                    JSpanBuilder.getColorSpan(R.color.gray),
                    JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

            // A missing address is replaced by a placeholder text, still drawn in red.
            spanBuilder.appendWithLineBreak(StringVariantMapHelper.getString(smap, "adresse",
                            "Keine Adresse vorhanden"),
                    JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                    new ForegroundColorSpan(Color.RED));

            spanBuilder.appendWithSpace(StringVariantMapHelper.getString(smap, "name", "Unbekannt"),
                    JSpanBuilder.getColorSpan(R.color.black),
                    JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

            spanBuilder.append("(" +
                            StringVariantMapHelper.getString(smap, "kontonummer", "-1") + ")",
                    JSpanBuilder.getColorSpan(R.color.gray),
                    JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

            holder.textView.setText(spanBuilder.build());
            // Unfinished checks open the save-edit dialog; all others open the info dialog, each
            // keyed by the row's uuid.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringVariantMapHelper.getString(smap, "c_saved", "0").equals("1")) {
                        CheckSaveEditDialog.getDialog(StringVariantMapHelper.getString(smap, "uuid",
                                        ""))
                                .show(fragmentManager, CheckSaveEditDialog.class.getName());
                    } else {
                        CheckInfoDialog.getDialog(StringVariantMapHelper.getString(smap, "uuid", ""))
                                .show(fragmentManager, CheckInfoDialog.class.getName());
                    }
                }
            });
            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Rows without a geom string only show a toast; otherwise the parsed geometry
                    // is flashed on the map.
                    final String zaehlerLoc = StringVariantMapHelper.getString(smap, "geom", "");
                    if (zaehlerLoc.isEmpty()) {
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    } else {
                        flashFeature(GeometryHelper.getVectorElement(zaehlerLoc));
                    }

                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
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
        CardView cardView;
        TextView textView;

        public TauschViewHolder(View itemView) {
            super(itemView);

            // The text view is looked up inside the card, so the item layout must nest it there.
            cardView = itemView.findViewById(R.id.cv_item);
            textView = cardView.findViewById(R.id.textView);
        }
    }
}
