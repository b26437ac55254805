/*
 * Shows a searchable list of Tausch rows held by AllTauschListModel, narrowed by a year spinner
 * and, for year -1, by a status spinner. Loads are requested through model.loadTausche, and their
 * outcome is observed on onTauschLoaded. On success fillData builds a fresh TauschAdapter, whose
 * filter copies matching rows from the model's full list into its current list. Spinner choices
 * are stored in the model's Jk5 settings, and the search text kept in lastQuery is reapplied on
 * every refilter. Tapping a row opens one of three detail dialogs, and results from the sort and
 * info dialogs trigger a re-sort or a reload.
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

import com.carto.core.StringVariantMap;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.WZaehlerDbHelper;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.IK5Zaehlertausch;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.modules.zaehler.AllTauschListModel;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSearchView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JOnItemSelectListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JDataTypeHelper;
import eu.cyravel.gis.j2m2024.job2map.utils.JSpanBuilder;
import eu.cyravel.gis.j2m2024.job2map.utils.StringVariantMapHelper;

import java.util.ArrayList;
import java.util.List;

public class AllTauschListDialog extends JDialogFragment implements OnJComponentListener, SearchView.OnQueryTextListener {

    /**
     * ViewModel from createModel; supplies the year and status lists, the full and current row
     * lists, the settings that remember the last year and status, and the LiveData events observed
     * in onWorkspaceLoaded.
     */
    private AllTauschListModel model;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; the views inside it are looked up in initViews.
        return inflater.inflate(R.layout.dialog_all_zt_list, container, false);
    }

    /**
     * Replaced by fillData after each successful load, because the filter variant is fixed when
     * createFilter runs; null after clearViews, which is why onQueryTextChange checks it.
     */
    private TauschAdapter tauschAdapter;

    private RecyclerView recyclerView;

    /**
     * sp_year picks the list year, where -1 selects the alternative filter and row layout;
     * sp_status is only made visible for year -1 and narrows rows by status.
     */
    private JSpinner sp_year, sp_status;

    private JSearchView sv_search;
    private CardView cv_search;

    /**
     * Drops every view reference and the adapter, so code touching them must run between initViews
     * and this call.
     */
    @Override
    protected void clearViews() {
        recyclerView = null;
        sv_search = null;
        cv_search = null;
        sp_status = null;
        sp_year = null;
        tauschAdapter = null;
    }

    @Override
    protected void initViews(View dialog) {
        recyclerView = dialog.findViewById(R.id.recyclerView);
        // A layout manager has to be set before the RecyclerView can lay out any adapter rows.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        cv_search = dialog.findViewById(R.id.cv_search);
        sv_search = dialog.findViewById(R.id.sv_search);
        // This dialog receives the query callbacks and applies the text itself through
        // TauschAdapter's filter.
        sv_search.setOnQueryTextListener(this);
        sv_search.disableFilter();

        sp_year = dialog.findViewById(R.id.sp_year);
        sp_status = dialog.findViewById(R.id.sp_status);

        initToolbar(R.string.d_t_zt_all);

        // The shared tauschlist menu is reused, so actions belonging to other Tausch screens are
        // hidden here.
        initActionMenu(R.menu.dialog_tauschlist, true);
        showHideMenuItem(R.id.action_import, false);
        showHideMenuItem(R.id.action_camera, false);
        showHideMenuItem(R.id.action_new_zt, false);
        showHideMenuItem(R.id.action_back, false);
        showHideMenuItem(R.id.action_forward, false);
        showHideMenuItem(R.id.action_termin, false);
        showHideMenuItem(R.id.action_termin, false);
        showHideMenuItem(R.id.action_extent, false);
        showHideMenuItem(R.id.action_all, false);
        showHideMenuItem(R.id.action_filter, false);
    }

    /**
     * Runs once after the model's first load. It restores the saved year and status, installs the
     * spinner adapters and listeners, and reveals the search view. Status changes only refilter
     * the loaded rows, while year changes reload from the model.
     */
    private void initSpinner() {
        // Year saved from an earlier selection; the loops below select the year entry whose
        // content equals it, otherwise the entry chosen before the loop stays selected.
        int lastYear = model.getJk5Settings().getLastYearForList();

        for (JSpinnerItem<Integer> item : model.getYearList()) {
            if (item.getContent() == lastYear) {
                sp_year.setSelectedObject(item);
                break;
            }
        }

        sp_year.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem spinnerItem) {
                // Stores the chosen year and reloads through loadData.
                model.getJk5Settings().setLastYearForList((int) spinnerItem.getContent());
                loadData();
            }
        });

        // status spinner
        sp_status.setAdapter(new JSpinnerAdapter<Integer>(getContext(), R.string.sp_select_status, model.getStatusList(), false, false));
        // The saved status is read back as a position in the status list, while the listener below
        // stores the item's content, so each status item's content must equal its index; status 0
        // selects the first entry.
        sp_status.setSelectedObject(model.getStatusList().get(model.getJk5Settings().getLastStatus()));
        sp_status.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem spinnerItem) {
                model.getJk5Settings().setLastStatus((int) spinnerItem.getContent());
                // Only the loaded rows are refiltered with the last search text; no reload is
                // needed because the status is checked inside performFiltering.
                tauschAdapter.getFilter().filter(lastQuery);
            }
        });

        sp_year.setAdapter(new JSpinnerAdapter<Integer>(getContext(), R.string.sp_select_year, model.getYearList(), false, false));
        // Index 0 is selected first so that a saved year missing from the list still leaves a
        // valid selection; the loop then overrides it with the saved year.
        sp_year.setSelectedObject(model.getYearList().get(0));

        // set last selected item
        for (JSpinnerItem<Integer> item : model.getYearList()) {
            if (item.getContent() == lastYear) {
                sp_year.setSelectedObject(item);
                break;
            }
        }

        // set event handler
        sp_year.setOnItemSelectListener(new JOnItemSelectListener() {
            @Override
            public void onItemSelected(View view, int position, JSpinnerItem spinnerItem) {
                // The loading state set here is cleared by the onTauschLoaded observer once the
                // model reports a result.
                showLoading(true);
                model.getJk5Settings().setLastYearForList((int) spinnerItem.getContent());
                model.loadTausche();
            }
        });

        // The search view is shown only once the spinners and their listeners exist.
        sv_search.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Both dialogs report back under their class name as request key, which onFragmentResult
        // compares to pick the action.
        getParentFragmentManager().setFragmentResultListener(AllTauschSortBottomDialog.class.getName(), this, this);
        getParentFragmentManager().setFragmentResultListener(AllTauschInfoDialog.class.getName(), this, this);

        // initSpinner must run only once per first load; posting false afterwards keeps a
        // redelivered value, for example after the observer is attached again, from rebuilding the
        // spinners.
        model.onFirstLoaded.observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                if (loaded) {
                    initSpinner();
                    model.onFirstLoaded.postValue(false);
                }
            }
        });

        // Null is the idle state, and resetting to null after handling keeps a redelivered result
        // from being applied twice. On success fillData rebuilds the adapter; on error the message
        // is toasted and the old rows stay.
        model.onTauschLoaded.observe(this, new Observer<JResult>() {
            @Override
            public void onChanged(JResult jResult) {
                if (jResult != null) {
                    showLoading(false);
                    if (jResult.isError()) {
                        JToast.showToast(jResult.getFullErrorMessage(), false);
                    } else {
                        fillData();
                    }
                    // reset event
                    model.onTauschLoaded.postValue(null);
                }
            }
        });

        // Gives the RecyclerView an adapter before the first load; fillData replaces it.
        tauschAdapter = new TauschAdapter();
        recyclerView.setAdapter(tauschAdapter);
    }

    /**
     * Holds the card used as click target and the text view that receives the spanned text built
     * in onBindViewHolder.
     */
    private class TauschViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        CardView cardView;

        public TauschViewHolder(View v) {
            super(v);

            cardView = v.findViewById(R.id.cv_item);
            textView = cardView.findViewById(R.id.textView);
        }
    }

    /**
     * A sort result re-orders the loaded rows through the model, while a result from
     * AllTauschInfoDialog reloads the whole list; both show the loading state that only the
     * onTauschLoaded observer clears.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        if (requestKey.equals(AllTauschSortBottomDialog.class.getName())) {
            showLoading(true);
            model.orderTausche();
        } else if (requestKey.equals(AllTauschInfoDialog.class.getName())) {
            loadData();
        }
    }

    @Override
    public void refresh(Object values) {

    }

    @Override
    public void onFilterChanged(String query) {

    }

    /**
     * The status spinner is visible only for year -1, the case in which createFilter applies the
     * status check. A new adapter is built each time so that createFilter picks the variant for
     * the current year, and the last search text is reapplied so that a reload keeps the user's
     * query.
     */
    private void fillData() {
        sp_status.setVisibility(model.getJk5Settings().getLastYearForList() == -1 ? View.VISIBLE : View.GONE);

        tauschAdapter = new TauschAdapter();
        tauschAdapter.createFilter();
        tauschAdapter.getFilter().filter(lastQuery);
        recyclerView.setAdapter(tauschAdapter);
    }

    private boolean firstLoad = true;

    @Override
    public void onSyncFinished() {

    }

    /**
     * Shared reload used by the year listener and the info-dialog result; the loading state is
     * cleared in the onTauschLoaded observer.
     */
    private void loadData() {
        showLoading(true);
        model.loadTausche();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While a load is running every menu click is consumed and ignored, so no dialog can start
        // against a list that is being replaced.
        if (loading) {
            return true;
        }

        int id = item.getItemId();
        if (id == R.id.action_sort) {
            AllTauschSortBottomDialog sortDialog = new AllTauschSortBottomDialog();
            // The sort dialog's result arrives in onFragmentResult under its class name.
            sortDialog.show(getParentFragmentManager(), AllTauschSortBottomDialog.class.getName());

            return true;
        } else if (id == R.id.action_filter) {
            TauschFilterDialog filterDialog = new TauschFilterDialog();
            filterDialog.show(getParentFragmentManager(), TauschFilterDialog.class.getName());

            return true;
        }

        // False lets other handlers process items not recognised here.
        return false;
    }

    @Override
    protected void createModel() {
        // Scoped to this fragment, so the model and its loaded lists survive configuration changes
        // of the dialog.
        model = new ViewModelProvider(this).get(AllTauschListModel.class);
    }

    /**
     * lastQuery is the text reapplied by every refilter; lastFilter and filtered record the
     * submitted state in onQueryTextSubmit.
     */
    private String lastQuery = "", lastFilter = "";
    private boolean filtered = false;

    @Override
    public boolean onQueryTextSubmit(String query) {
        // An empty submit clears the submitted state. Otherwise lastQuery already holds the text
        // from onQueryTextChange and is lowercased into lastFilter, for example "Main" gives
        // "main".
        if (query.isEmpty()) {
            filtered = false;
            lastFilter = "";
            lastQuery = query;
        } else {
            filtered = true;
            lastFilter = lastQuery.toLowerCase();
        }

        // Returning false leaves the default submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke refilters immediately; the adapter can be null before onWorkspaceLoaded
        // or after clearViews.
        lastQuery = newText;

        if (tauschAdapter != null) {
            tauschAdapter.getFilter().filter(lastQuery);
        }

        return false;
    }

    /**
     * Renders model.getCurrentList() and replaces its contents through the filter; both the filter
     * and onBindViewHolder branch on the saved list year.
     */
    private class TauschAdapter extends RecyclerView.Adapter<TauschViewHolder> implements Filterable, IK5Zaehlertausch {

        /**
         * Set only by createFilter, so createFilter must run before getFilter is used.
         */
        private Filter filter;

        /**
         * Chooses the variant by the year saved at the time of the call, so the adapter must be
         * rebuilt when the year changes to or from -1. Both variants match lowercased query text
         * against several row fields and publish the matches into the current list.
         */
        public void createFilter() {
            // filter each attribute
            if (model.getJk5Settings().getLastYearForList() != -1) {
                // Filter for years other than -1: a row is kept if inFilter accepts any of the six
                // listed fields.
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        // Android's Filter runs performFiltering on a worker thread, so only a
                        // fresh list is built here; the shared current list is changed in
                        // publishResults on the main thread.
                        List<StringVariantMap> filterList = new ArrayList<StringVariantMap>();

                        // An empty query keeps every row of the full list.
                        if (constraint == null || constraint.length() == 0) {
                            filterList.addAll(model.getFullList());
                        } else {
                            String filter = constraint.toString().toLowerCase();

                            for (StringVariantMap m : model.getFullList()) {
                                if (StringVariantMapHelper.inFilter(m, "alter_zaehler", filter) ||
                                        StringVariantMapHelper.inFilter(m, "neuer_zaehler", filter) ||
                                        StringVariantMapHelper.inFilter(m, "name", filter) ||
                                        StringVariantMapHelper.inFilter(m, "kontonummer", filter) ||
                                        StringVariantMapHelper.inFilter(m, "strasse", filter) ||
                                        StringVariantMapHelper.inFilter(m, "ort", filter)) {
                                    filterList.add(m);
                                }
                            }
                        }

                        FilterResults fResult = new FilterResults();
                        fResult.values = filterList;

                        return fResult;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Clearing and refilling the model's current list in place keeps the list
                        // object that getItemCount and onBindViewHolder read; notifyDataSetChanged
                        // then redraws all rows.
                        model.getCurrentList().clear();
                        model.getCurrentList().addAll((List<StringVariantMap>) results.values);
                        notifyDataSetChanged();
                    }
                };
            } else {
                // Filter for year -1: it first drops rows by the saved status, then matches the
                // query against five fields.
                filter = new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        List<StringVariantMap> filterList = new ArrayList<StringVariantMap>();
                        int lastStatus = model.getJk5Settings().getLastStatus();

                        // The full list is copied unchecked only when the query is empty and
                        // status 0 is selected; any other status forces the loop.
                        if ((constraint == null || constraint.length() == 0) && lastStatus == 0) {
                            filterList.addAll(model.getFullList());
                        } else {
                            String filter = constraint.toString().toLowerCase();

                            for (StringVariantMap m : model.getFullList()) {
                                // A missing t_zaehler_nr reads as "-1". Status 1 skips such rows,
                                // and status 2 skips rows that have a number; a row with
                                // t_zaehler_nr 12345 is skipped under status 2 and kept under
                                // status 1 if its text matches.
                                if (lastStatus == 1 && StringVariantMapHelper.getString(m, "t_zaehler_nr", "-1").equals("-1")) {
                                    continue;
                                } else if (lastStatus == 2 && !StringVariantMapHelper.getString(m, "t_zaehler_nr", "-1").equals("-1")) {
                                    continue;
                                }

                                if (StringVariantMapHelper.inFilter(m, "zaehler_nr", filter) ||
                                        StringVariantMapHelper.inFilter(m, "t_zaehler_nr", filter) ||
                                        StringVariantMapHelper.inFilter(m, "name", filter) ||
                                        StringVariantMapHelper.inFilter(m, "kontonummer", filter) ||
                                        StringVariantMapHelper.inFilter(m, "adresse", filter)) {
                                    filterList.add(m);
                                }
                            }
                        }

                        FilterResults fResult = new FilterResults();
                        fResult.values = filterList;

                        return fResult;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Same in-place replacement as in the other variant.
                        model.getCurrentList().clear();
                        model.getCurrentList().addAll((List<StringVariantMap>) results.values);
                        notifyDataSetChanged();
                    }
                };
            }
        }

        @NonNull
        @Override
        public TauschViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each row uses the generic item_simple layout; all styling comes from the spans built
            // in onBindViewHolder.
            return new TauschViewHolder(getLayoutInflater().inflate(R.layout.item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TauschViewHolder holder, int position) {
            // Positions refer to the filtered current list, not to the full list; m is final for
            // use in the click listener.
            final StringVariantMap m = model.getCurrentList().get(position);
            JSpanBuilder sb = new JSpanBuilder();

            // Years above 2000 read alter_zaehler, neuer_zaehler, strasse and ort; every other
            // year, including -1, reads zaehler_nr, t_zaehler_nr and adresse.
            if (model.getJk5Settings().getLastYearForList() > 2000) {
                // t_datum is passed as a string to getDateFromInteger; a missing value becomes
                // "0".
                sb.appendWithLineBreak("Getauscht am " + JDataTypeHelper.getDateFromInteger(StringVariantMapHelper.getString(m, "t_datum", "0")),
                        JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                        JSpanBuilder.getColorSpan(R.color.blue),
                        JSpanBuilder.getBoldSpan());
                sb.appendWithLineBreak("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(m, "alter_zaehler", ""),
                        JSpanBuilder.getColorSpan(R.color.colorPrimary),
                        JSpanBuilder.getBoldSpan(),
                        JSpanBuilder.getDimenSpan(R.dimen.primarySize));

                sb.appendWithLineBreak(StringVariantMapHelper.getString(m, "strasse", "Keine Strasse vorhanden") + "   " +
                                StringVariantMapHelper.getString(m, "ort", "Keine Ort vorhanden"),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                        new ForegroundColorSpan(Color.RED));

                // appendWithSpace keeps the name on the same line as the bracketed kontonummer.
                sb.appendWithSpace(StringVariantMapHelper.getString(m, "name", "Unbekannt"),
                        JSpanBuilder.getColorSpan(R.color.black),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
                sb.appendWithLineBreak("(" + StringVariantMapHelper.getString(m, "kontonummer", "-1") + ")",
                        JSpanBuilder.getColorSpan(R.color.gray),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
                sb.append("Neuer Zähler:  " + StringVariantMapHelper.getSeparatedString(m, "neuer_zaehler", ""),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                        JSpanBuilder.getColorSpan(R.color.colorPrimary),
                        JSpanBuilder.getBoldSpan());
            } else {
                // The defaults double as markers: t_datum "0" suppresses the date line, and
                // t_zaehler_nr "-1" suppresses the Neuer Zähler block.
                String tdatum = StringVariantMapHelper.getString(m, "t_datum", "0");
                String tzaehlernummer = StringVariantMapHelper.getString(m, "t_zaehler_nr", "-1");
                boolean export = true;

                // The export flag is read only when a t_zaehler_nr exists; otherwise it stays true
                // and the date is shown plain.
                if (!tdatum.equals("0")) {
                    if (!tzaehlernummer.equals("-1")) {
                        export = StringVariantMapHelper.getBooleanFromText(m, "export", true);
                    }

                    if (export) {
                        sb.appendWithLineBreak("Getauscht am " + JDataTypeHelper.getDateFromInteger(tdatum),
                                JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                                JSpanBuilder.getColorSpan(R.color.blue),
                                JSpanBuilder.getBoldSpan());
                    } else {
                        // With export false, a red "***" follows the date on the same line.
                        sb.appendWithSpace("Getauscht am " + JDataTypeHelper.getDateFromInteger(tdatum),
                                JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                                JSpanBuilder.getColorSpan(R.color.blue),
                                JSpanBuilder.getBoldSpan());
                        sb.appendWithLineBreak("***", JSpanBuilder.getBoldSpan(), new ForegroundColorSpan(Color.RED));
                    }
                }

                sb.appendWithLineBreak("Zähler Nr: " + StringVariantMapHelper.getSeparatedString(m, "zaehler_nr", ""),
                        JSpanBuilder.getColorSpan(R.color.colorPrimary),
                        JSpanBuilder.getBoldSpan(),
                        JSpanBuilder.getDimenSpan(R.dimen.primarySize));

                sb.appendWithLineBreak(StringVariantMapHelper.getString(m, "adresse", "Keine Adresse vorhanden"),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                        new ForegroundColorSpan(Color.RED));

                sb.appendWithSpace(StringVariantMapHelper.getString(m, "name", "Unbekannt"),
                        JSpanBuilder.getColorSpan(R.color.black),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
                // Appended without a line break, so the block below first adds an empty
                // appendWithLineBreak to end this line.
                sb.append("(" + StringVariantMapHelper.getString(m, "kontonummer", "-1") + ")",
                        JSpanBuilder.getColorSpan(R.color.gray),
                        JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));

                if (!tzaehlernummer.equals("-1")) {
                    sb.appendWithLineBreak(""); // add line break

                    sb.appendWithLineBreak("Neuer Zähler:  " + StringVariantMapHelper.getSeparatedString(m, "t_zaehler_nr", ""),
                            JSpanBuilder.getDimenSpan(R.dimen.secondarrySize),
                            JSpanBuilder.getColorSpan(R.color.colorPrimary),
                            JSpanBuilder.getBoldSpan());

                    // A missing verbrauch counts as 0; a negative value is drawn in red, for
                    // example -3 shows "Verbrauch: -3 m³" in red.
                    int verbrauch = StringVariantMapHelper.getInt(m, "verbrauch", 0);

                    if (verbrauch < 0) {
                        sb.appendWithSpace("Verbrauch: " + verbrauch + " m³", JSpanBuilder.getDimenSpan(R.dimen.secondarrySize), new
                                ForegroundColorSpan(Color.RED));
                    } else {
                        sb.appendWithSpace("Verbrauch: " + verbrauch + " m³", JSpanBuilder.getDimenSpan(R.dimen.secondarrySize));
                    }

                    // jahresverbrauch is shown as a percentage deviation; "0", which is also the
                    // default for a missing field, hides the line.
                    String annualConsumption = StringVariantMapHelper.getString(m, "jahresverbrauch", "0");

                    if (!annualConsumption.equals("0")) {
                        // unchecked deviations are shown in red
                        boolean isOverspeed = StringVariantMapHelper.getBooleanFromText(m, "checked", false);

                        if (isOverspeed) {
                            sb.append("Abweichung: " + annualConsumption + " %",
                                    JSpanBuilder.getDimenSpan(R.dimen.tetriarySize));
                        } else {
                            sb.append("Abweichung: " + annualConsumption + " %",
                                    JSpanBuilder.getDimenSpan(R.dimen.tetriarySize),
                                    new ForegroundColorSpan(Color.RED));
                        }
                    }
                }
            }

            // The click listener is attached again on every bind because holders are recycled for
            // other rows.
            holder.textView.setText(sb.build());
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The uuid is looked up through WZaehlerDbHelper. If the Tausch exists,
                    // wz_saved "1" opens TauschSaveEditDialog and any other value opens
                    // TauschInfoDialog. Otherwise AllTauschInfoDialog receives the whole row map,
                    // and its result reloads the list through onFragmentResult.
                    if (WZaehlerDbHelper.getInstance().isTauschExisting(StringVariantMapHelper.getString(m, "uuid", ""))) {
                        if (StringVariantMapHelper.getString(m, "wz_saved", "0").equals("1")) {
                            TauschSaveEditDialog
                                    .getDialog(StringVariantMapHelper.getString(m, "uuid", ""))
                                    .show(fragmentManager, TauschSaveEditDialog.class.getName());
                        } else {
                            TauschInfoDialog
                                    .getDialog(StringVariantMapHelper.getString(m, "uuid", ""))
                                    .show(fragmentManager, TauschInfoDialog.class.getName());
                        }
                    } else {
                        AllTauschInfoDialog.getDialog(m).show(fragmentManager, AllTauschInfoDialog.class.getName());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the filtered current list, matching the positions used in onBindViewHolder.
            return model.getCurrentList().size();
        }

        @Override
        public Filter getFilter() {
            // Null until createFilter has run on this adapter.
            return filter;
        }
    }
}
