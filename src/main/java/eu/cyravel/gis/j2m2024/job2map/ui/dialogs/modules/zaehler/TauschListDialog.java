/*
 * Shows a paged, searchable list of records held as StringVariantMap entries in a fragment-scoped
 * TauschListModel, and opens related dialogs from its menu and list cards. loadData asks the model
 * for a page, using the submitted search text and the current map bounds, and the model publishes
 * the result through its tauschList LiveData. The observer then calls loadTausche, which runs the
 * live search text through the adapter's Filter. publishResults copies the matches into the
 * model's current list, which the adapter reads for counts and binding. Menu toggles, paging, the
 * sort dialog's result and filter-change callbacks all end in another loadData call.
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
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.carto.core.MapBounds;
import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschInfoModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.TauschListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.utils.GeometryHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the search view's listener and as the OnJComponentListener whose refresh and
 * onFilterChanged callbacks trigger reloads.
 */
public class TauschListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private JSearchView sv_search;
    private CardView cv_search;
    private JSpinner sp_content;

    /**
     * Obtained in createModel, so it outlives the view references that clearViews drops.
     */
    private TauschListModel model;
    private TauschAdapter tauschAdapter;
    /**
     * Stays true until the first non-null list arrives, so menu check states are copied from the
     * settings only once.
     */
    private boolean firstLoad = true;

    /**
     * Live search text, kept in step by onQueryTextChange and used for client-side filtering of
     * the loaded page.
     */
    private String lastQuery = "";
    /**
     * Lower-cased text from the last non-empty submit, passed to the model as a load filter; an
     * empty submit resets it to "".
     */
    private String lastFilter = "";
    /**
     * True after a non-empty submit, which keeps the search card visible even when few rows come
     * back.
     */
    private boolean filtered = false;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the shared component-list layout, which supplies the recyclerView, cv_search
        // and sv_search ids that initViews looks up.
        return inflater.inflate(R.layout.dialog_componentlist, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops view and adapter references; model, query strings and firstLoad keep their values.
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        tauschAdapter = null;
    }

    @Override
    protected void initViews(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = (CardView) view.findViewById(R.id.cv_search);

        sv_search = (JSearchView) view.findViewById(R.id.sv_search);
        sv_search.setOnQueryTextListener(this);

        initToolbar(R.string.d_t_zt);
        initActionMenu(R.menu.dialog_tauschlist, false);

        // The action_all entry is shown from the start, while the back and forward entries are set
        // later by prepareListNavigation.
        showHideMenuItem(R.id.action_all, true);
    }

    @Override
    protected void onWorkspaceLoaded() {

        // Listens for results posted under the sort dialog's class name, the same key that
        // onFragmentResult checks.
        getParentFragmentManager().setFragmentResultListener(TauschSortBottomDialog.class.getName(), this, this);

        // Null emissions are ignored, so loadTausche and its filter only run once the model has
        // delivered a list.
        model.tauschList.observe(this, tauschList -> {
            if (tauschList != null) {
                loadTausche();
                showLoading(false);
            }
        });
        // createFilter must run before the adapter is used, because getFilter returns the field it
        // sets and is otherwise null.
        tauschAdapter = new TauschAdapter();
        tauschAdapter.createFilter();
        recyclerView.setAdapter(tauschAdapter);

        // The first load keeps the current page and shows the loading indicator.
        loadData(false);
    }


    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(TauschSortBottomDialog.class.getName())) {
            // A new sort order reloads the current page without resetting it, unlike the filter
            // and extent paths.
            loadData(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a load is in progress, every menu selection is consumed without any action.
        if (loading) return true;

        switch (item.getItemId()) {
            case R.id.action_filter:
                new TauschFilterDialog().show(getParentFragmentManager(), TauschFilterDialog.class.getName());
                return true;
            case R.id.action_sort:
                new TauschSortBottomDialog().show(getParentFragmentManager(), TauschSortBottomDialog.class.getName());
                return true;
            case R.id.action_all:
                new AllTauschListDialog().show(getParentFragmentManager(), AllTauschListDialog.class.getName());
                return true;
            case R.id.action_extent:
                // Flips the check mark and stores the new state, then resets the page, because the
                // map-extent setting changes which records the load returns.
                item.setChecked(!item.isChecked());
                model.getJk5Settings().useMapExtentTausch(item.isChecked());
                model.resetPage();
                loadData(false);
                return true;
            case R.id.action_termin:
                // Only the ordering preference changes here, so the page is kept.
                item.setChecked(!item.isChecked());
                model.getJk5Settings().setTauschTimeOnTop(item.isChecked());
                loadData(false);
                return true;
            case R.id.action_back:
                // Keeps the page at 1 or above; pressing back on page 1 still reloads that page.
                if (model.getPage() > 1) {
                    model.pageDown();
                }
                loadData(false);
                return true;
            case R.id.action_forward:
                // No bound check here, because prepareListNavigation shows the forward entry only
                // when model.hasMore() is true.
                model.pageUp();
                loadData(false);
                return true;
            case R.id.action_new_zt:
                // A null argument opens the edit dialog with no existing record.
                TauschEditDialog.getDialog(null).show(getParentFragmentManager(), TauschEditDialog.class.getName());
                return true;
            default:
                break;
        }

        return false;
    }

    private void loadTausche() {
        prepareListNavigation();
        // Re-applies the live search text to the new page; with an empty lastQuery the filter
        // copies the whole list into the current list.
        tauschAdapter.getFilter().filter(lastQuery);
        if (filtered) {
            cv_search.setVisibility(View.VISIBLE);
        } else {
            // Without a submitted search, the search card appears only for larger pages, for
            // example 6 rows shows it and 5 hides it.
            if (model.tauschList.getValue().size() > 5) {
                cv_search.setVisibility(View.VISIBLE);
            } else {
                cv_search.setVisibility(View.GONE);
            }
        }
        if (firstLoad) {
            getMenuItem(R.id.action_extent).setChecked(model.getJk5Settings().useMapExtentTausch());
            getMenuItem(R.id.action_termin).setChecked(model.getJk5Settings().getTauschTimeOnTop());
            // The action menu is revealed only once the first list has arrived and its check
            // states have been set.
            showHideActionMenu(true);
            firstLoad = false;
        }
        toggleFilterIndicator();
    }

    private void prepareListNavigation() {
        showHideMenuItem(R.id.action_back, model.getPage() > 1);
        showHideMenuItem(R.id.action_forward, model.hasMore());
    }


    // Helper
    private void toggleFilterIndicator() {
        // The filter setting colours both the overflow icon and the filter entry in the accent
        // colour. With only the map-extent setting on, just the overflow icon is accented.
        if (model.getJk5Settings().useFilterTausch()) {
            setOverFlowIconColor(R.color.colorAccent);
            setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
        } else {
            setOverFlowIconColor((model.getJk5Settings().useMapExtentTausch() ? R.color.colorAccent : android.R.color.white));
            setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
        }
    }


    @Override
    public void refresh(Object source) {
        // An external refresh always returns to the first page before reloading.
        model.resetPage();
        loadData(false);
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the list, page and current list persist across view
        // recreation.
        model = new ViewModelProvider(this).get(TauschListModel.class);
    }

    //Daten
    public void loadData(boolean showItems) {
        // Every call in this class passes false, which shows the loading indicator; true would
        // hide it.
        showLoading(!showItems);
        loading = true;
        // The map fragment's visible bounds travel with each request, so the result can depend on
        // the map view when the map-extent setting is on.
        MapBounds currentMapBounds = getMapFragment().getCurrentMapBounds();
        // The result is not returned here; it arrives through the tauschList observer registered
        // in onWorkspaceLoaded.
        model.loadTauschList(lastFilter, currentMapBounds);
    }

    //Filter
    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears the submitted filter and the live query, and the filtered flag,
        // so the next load returns the unfiltered list.
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        } else {
            filtered = true;
            // Reads lastQuery rather than query; onQueryTextChange normally has already set
            // lastQuery to the same text.
            lastFilter = lastQuery.toLowerCase();
        }
        model.resetPage();
        loadData(false);
        // Returning false lets the search view apply its default submit handling as well.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        lastQuery = newText;
        // The adapter is null before onWorkspaceLoaded and after clearViews, so typing in those
        // states only updates lastQuery.
        if (tauschAdapter != null)
            tauschAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public void onFilterChanged(String fragmentKey) {
        // Only this module key triggers a reload, starting again from the first page.
        if (fragmentKey.equals("MODULE_WOLFSBERG_ZAEHLERTAUSCH")) {
            model.resetPage();
            loadData(false);
        }
    }

    @Override
    public void onSyncFinished() {
        //do nothing
    }

    //Holder
    private class TauschViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView textView;

        public TauschViewHolder(@NonNull View itemView) {
            super(itemView);

            // textView is looked up inside the card, so the item layout must nest R.id.textView
            // under R.id.cv_item.
            cardView = (CardView) itemView.findViewById(R.id.cv_item);
            textView = (TextView) cardView.findViewById(R.id.textView);

        }
    }

    //Adapter
    private class TauschAdapter extends RecyclerView.Adapter<TauschViewHolder> implements Filterable, IK5Zaehlertausch {

        private Filter filter;

        public void createFilter() {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<StringVariantMap> filteredList = new ArrayList<>();
                    if (constraint == null || constraint.length() == 0) {
                        filteredList.addAll(model.tauschList.getValue());
                    } else {
                        // The query is lower-cased here; whether inFilter also lower-cases the
                        // field values depends on StringVariantMapHelper.
                        String query = constraint.toString().toLowerCase();
                        for (StringVariantMap item : model.tauschList.getValue()) {
                            if ((StringVariantMapHelper.inFilter(item, "name", query) ||
                                    StringVariantMapHelper.inFilter(item, "adresse", query) ||
                                    StringVariantMapHelper.inFilter(item, "zaehler_nr", query) ||
                                    StringVariantMapHelper.inFilter(item, "kontonummer", query))) {
                                filteredList.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = filteredList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread and replaces the current list in place, then redraws
                    // every row.
                    model.getCurrentList().clear();
                    model.getCurrentList().addAll((List<StringVariantMap>) results.values);
                    notifyDataSetChanged();
                }
            };
        }

        @NonNull
        @Override
        public TauschViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TauschViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TauschViewHolder holder, int position) {
            StringVariantMap tausch = model.getCurrentList().get(position);
            JSpanBuilder spanBuilder = new JSpanBuilder();

            // Rows whose wz_saved equals "1" get a leading line and open the save-edit dialog on
            // click instead of the info dialog.
            if (StringVariantMapHelper.getString(tausch, "wz_saved", "0").equals("1"))
                spanBuilder.appendWithLineBreak("Tausch nicht abgeschlossen", JSpanBuilder.getDimenSpan(R.dimen.tetriarySize), JSpanBuilder.getColorSpan(R.color.colorPrimary));

            // The appointment line needs t_termin to differ from "0" and getTerminSting to return
            // non-null; otherwise it is skipped.
            if (!StringVariantMapHelper.getString(tausch, "t_termin", "0").equals("0")) {
                String terminString = TauschInfoModel.getTerminSting(tausch);
                if (terminString != null)
                    spanBuilder.appendWithLineBreak("Termin: " + terminString, JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), JSpanBuilder.getColorSpan(R.color.colorPrimary));
            }

            String tour_id = StringVariantMapHelper.getString(tausch, "tour", "");
            String tourName = model.getTourName(StringVariantMapHelper.getString(tausch, "tour", ""));
            // An empty tour value gives the "not assigned" line; for example a tour of "7" gives
            // "Tour 7: " followed by the model's name for that id.
            if (tour_id.isEmpty()) {
                spanBuilder.appendWithLineBreak("Keiner Tour zugewiesen", JSpanBuilder.getDimenSpan(R.dimen.tetriarySize), JSpanBuilder.getColorSpan(R.color.black));
            } else {
                spanBuilder.appendWithLineBreak("Tour " + tour_id + ": " + tourName, JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), JSpanBuilder.getColorSpan(R.color.black));
            }

            // appendWithSpace keeps the flow figure on the same line as the meter number, and the
            // defaults "-1" and "Unbekannt" fill missing fields.
            spanBuilder.appendWithSpace("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(tausch, "zaehler_nr", ""), JSpanBuilder.getColorSpan(R.color.colorPrimary), JSpanBuilder.getBoldSpan(), JSpanBuilder.getDimenSpan(R.dimen.primarySize));
            spanBuilder.appendWithLineBreak("(" + StringVariantMapHelper.getString(tausch, "durchfluss", "-1") + " m³)", JSpanBuilder.getColorSpan(R.color.gray), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            spanBuilder.appendWithLineBreak(StringVariantMapHelper.getString(tausch, "adresse", "Keine Adresse vorhanden"), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), new ForegroundColorSpan(Color.RED));
            spanBuilder.appendWithSpace(StringVariantMapHelper.getString(tausch, "name", "Unbekannt"), JSpanBuilder.getColorSpan(R.color.black), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
            spanBuilder.append("(" + StringVariantMapHelper.getString(tausch, "kontonummer", "-1") + ")", JSpanBuilder.getColorSpan(R.color.gray), JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

            holder.textView.setText(spanBuilder.build());
            // The listener captures this row's map, so a click opens the dialog for the record
            // bound at that moment, chosen by its uuid.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StringVariantMapHelper.getString(tausch, "wz_saved", "0").equals("1")) {
                        TauschSaveEditDialog.getDialog(StringVariantMapHelper.getString(tausch, "uuid", "")).show(fragmentManager, TauschSaveEditDialog.class.getName());
                    } else {
                        TauschInfoDialog.getDialog(StringVariantMapHelper.getString(tausch, "uuid", "")).show(fragmentManager, TauschInfoDialog.class.getName());
                    }
                }
            });

            holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String geometry = StringVariantMapHelper.getString(tausch, "geom", "");
                    if (geometry.isEmpty()) {
                        JToast.showToast("Keine Geometrie vorhanden", false);
                    } else {
                        flashFeature(GeometryHelper.getVectorElement(geometry));
                    }
                    // Returning true consumes the long press, so it does not also fire the click
                    // listener.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Follows the filtered current list, not the full loaded page.
            return model.getCurrentList().size();
        }

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
