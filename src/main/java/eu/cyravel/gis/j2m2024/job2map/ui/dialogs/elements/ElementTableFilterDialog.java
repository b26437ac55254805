/*
 * Lets the user pick which saved queries filter a layer's map and its element table, and switch
 * the search, field and relation filters, for the JTableConfig handed to getDialog. createModel
 * reads the config from the arguments, and setupData fills the views from it and its JMapLayer
 * once the workspace has loaded. Most choices stay in the spinners and checkboxes until a back
 * press runs saveData, which writes them into the layer's JFilter objects, saves the workspace,
 * refreshes the map and dismisses; cancel dismisses without that step. New and edited queries come
 * from SqlFilterDialog and return through the FILTERRESULT fragment result, whose FLAG picks the
 * layer spinner (0) or the table spinner (any other value).
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.carto.layers.RasterTileLayer;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JFilter;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JMapLayer;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JQuery;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.layers.SqlFilterDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JCheckbox;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JSpinner;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.adapters.JSpinnerItem;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;

import java.util.List;

public class ElementTableFilterDialog extends JDialogFragment implements JViewMenuCallback {

    /**
     * The config goes in under the TABLECONFIG key, which createModel reads back.
     */
    public static ElementTableFilterDialog getDialog(JTableConfig jTableConfig) {
        ElementTableFilterDialog filterDialog = new ElementTableFilterDialog();
        Bundle args = new Bundle();
        args.putSerializable("TABLECONFIG", jTableConfig);
        filterDialog.setArguments(args);
        return filterDialog;
    }

    private JSpinner sp_layer_filter;
    private JSpinner sp_table_filter;
    private JCheckbox cb_relation_filter;
    private JCheckbox cb_search_filter;
    private TextView tv_query;
    private JCheckbox cb_field_filter;
    private TextView tv_field_query;
    private JTableConfig tableConfig;
    /**
     * Layer and table filters are taken from the JMapLayer in setupData and written back to it in
     * saveData; each list field is the one from its filter's getFilterList, also handed to its
     * adapter.
     */
    private JFilter layerFilter;
    private JFilter tableFilter;
    private List<JSpinnerItem<JQuery>> layerFilterList;
    private JSpinnerAdapter<JQuery> layerFilterAdapter;
    private List<JSpinnerItem<JQuery>> tableFilterList;
    private JSpinnerAdapter<JQuery> tableFilterAdapter;

    public ElementTableFilterDialog() {
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_elementfilter, container, false);
    }

    /**
     * Drops the view references and the config; the filters, lists and adapters are left as they
     * are.
     */
    @Override
    protected void clearViews() {
        sp_layer_filter = null;
        sp_table_filter = null;
        cb_relation_filter = null;
        cb_search_filter = null;
        tv_query = null;
        cb_field_filter = null;
        tv_field_query = null;
        tableConfig =  null;
    }

    @Override
    protected void initViews(View v) {
        sp_layer_filter = v.findViewById(R.id.sp_layer_filter);
        sp_table_filter = v.findViewById(R.id.sp_table_filter);
        cb_relation_filter = v.findViewById(R.id.cb_relation_filter);
        cb_search_filter = v.findViewById(R.id.cb_search_filter);
        tv_query = v.findViewById(R.id.tv_query);
        cb_field_filter = v.findViewById(R.id.cb_field_filter);
        tv_field_query = v.findViewById(R.id.tv_field_query);

        // Both spinners share one menu resource and use this dialog as callback, so onClick tells
        // them apart by the spinner's view id.
        sp_layer_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);
        sp_table_filter.inflateRightMenu(this, R.menu.menu_spinner_filter, this);

        // Ticking or unticking a spinner's checkbox re-decides whether its edit and delete items
        // are shown.
        sp_layer_filter.setOnCheckChangeListener((w, c) -> {
           toggleSpinnerMenu(sp_layer_filter);
        });

        sp_table_filter.setOnCheckChangeListener((w, c) -> {
            toggleSpinnerMenu(sp_table_filter);
        });

        initToolbar(R.string.d_t_filter);
    }

    @Override
    protected void onWorkspaceLoaded() {
        setupData();
    }

    /**
     * Answers SqlFilterDialog: FLAG 0 targets the layer spinner, any other value the table
     * spinner, matching the last argument passed in onClick.
     */
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if(requestKey.equals("FILTERRESULT") && result != null) {
            JQuery query = (JQuery) result.getSerializable("QUERY");
            // A new query is added to the adapter, selected, and its checkbox enabled and ticked
            // so the filter is on by default.
            if(result.getBoolean("NEW")) {
                JSpinnerItem newItem = new JSpinnerItem(query.getName(), query);
                if(result.getInt("FLAG") == 0) {
                    layerFilterAdapter.addItem(newItem);
                    sp_layer_filter.setSelectedObject(newItem);
                    sp_layer_filter.setCheckboxEnabled(true);
                    sp_layer_filter.setChecked(true);
                    toggleSpinnerMenu(sp_layer_filter);
                } else {
                    tableFilterAdapter.addItem(newItem);
                    sp_table_filter.setSelectedObject(newItem);
                    sp_table_filter.setCheckboxEnabled(true);
                    sp_table_filter.setChecked(true);
                    toggleSpinnerMenu(sp_table_filter);
                }
            } else {
                // For an edit, QUERY is not read; the adapter only redraws and the current item is
                // reselected so the spinner shows its refreshed text.
                if(result.getInt("FLAG") == 0) {
                    layerFilterAdapter.notifyDataSetChanged();
                    sp_layer_filter.setSelectedObject(sp_layer_filter.getSelectedItem());
                } else {
                    tableFilterAdapter.notifyDataSetChanged();
                    sp_table_filter.setSelectedObject(sp_table_filter.getSelectedItem());
                }
            }
        }
    }

    @Override
    protected void createModel() {
        // The arguments are read only while no state is saved, and are then cleared so they are
        // taken just once.
        if(!isStateSaved()) {
            tableConfig = (JTableConfig) getArguments().getSerializable("TABLECONFIG");
            setArguments(null);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Cancel skips saveData, so spinner and checkbox choices are not written; the search
        // toggle, though, was already stored in tableConfig by its listener.
        if(item.getItemId() == R.id.action_cancel) {
            dismiss();
            return true;
        }
        return false;
    }

    /**
     * Back press saves and closes through saveData, which does nothing while the dialog is still
     * loading.
     */
    @Override
    protected void onCustomBackPressed() {
        saveData();
    }

    /**
     * While the search filter is on, both query spinners are hidden.
     */
    private void toggleSearchView() {
        if(tableConfig.isSearch()) {
            sp_layer_filter.setVisibility(View.GONE);
            sp_table_filter.setVisibility(View.GONE);
        } else {
            sp_layer_filter.setVisibility(View.VISIBLE);
            sp_table_filter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs createModel to have set tableConfig; ends by adding the cancel menu and hiding the
     * loading state.
     */
    private void setupData() {
        JMapLayer jMapLayer = tableConfig.getjMapLayer();
        setToolbarSubtitle(jMapLayer.getLegendName());

        // The search row shows only when the config has a search query; its checkbox starts from
        // isSearch.
        if(tableConfig.getSearchQuery() != null) {
            cb_search_filter.setChecked(tableConfig.isSearch());
            cb_search_filter.setVisibility(View.VISIBLE);
            tv_query.setVisibility(View.VISIBLE);
            tv_query.setText(tableConfig.getSearchQuery());
            cb_search_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Written into the config at once, not in saveData.
                    tableConfig.isSearch(isChecked);
                    toggleSearchView();
                }
            });
            toggleSearchView();
        }

        // The field filter checkbox starts ticked; unticking only hides the query text here, and
        // saveData clears the filter if it is still unticked.
        if(tableConfig.hasFieldFilter()) {
            cb_field_filter.setChecked(true);
            cb_field_filter.setVisibility(View.VISIBLE);
            tv_field_query.setText(tableConfig.getFieldFilter());
            tv_field_query.setVisibility(View.VISIBLE);
            cb_field_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    tv_field_query.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            });
        }

        // With an empty list the table checkbox is disabled and edit and delete hidden, as nothing
        // can be chosen.
        tableFilter = jMapLayer.getTableFilter();
        tableFilterList = tableFilter.getFilterList();
        tableFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), tableFilterList);
        sp_table_filter.setAdapter(tableFilterAdapter);
        sp_table_filter.setChecked(tableFilter.useFilter());
        if(tableFilterList.size() == 0) {
            sp_table_filter.setCheckboxEnabled(false);
            sp_table_filter.showHideRightMenuItem(R.id.action_delete, false);
            sp_table_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            // An empty uuid means no current query; if no item's uuid matches, the spinner keeps
            // whatever it selects by default.
            if(!tableFilter.getCurrentQueryUuid().isEmpty()) {
                for(JSpinnerItem<JQuery> item : tableFilterList) {
                    if(item.getContent().getUuid().equals(tableFilter.getCurrentQueryUuid())) {
                        sp_table_filter.setSelectedObject(item);
                        break;
                    }
                }
            }
            toggleSpinnerMenu(sp_table_filter);
        }

        // Attached after the initial selection, so it reacts only to later picks.
        sp_table_filter.setOnItemSelectListener((w, p, item) -> {
            toggleSpinnerMenu(sp_table_filter);
        });

        // Same set-up as the table filter above, for the layer filter.
        layerFilter = jMapLayer.getLayerFilter();
        layerFilterList = layerFilter.getFilterList();
        layerFilterAdapter = JSpinnerAdapter.getLayerFilterAdapter(getActivity(), layerFilterList);
        sp_layer_filter.setAdapter(layerFilterAdapter);
        sp_layer_filter.setChecked(layerFilter.useFilter());
        if(layerFilterList.size() == 0) {
            sp_layer_filter.setCheckboxEnabled(false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, false);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, false);
        } else {
            if(!layerFilter.getCurrentQueryUuid().isEmpty()) {
                for(JSpinnerItem<JQuery> item : layerFilterList) {
                    if(item.getContent().getUuid().equals(layerFilter.getCurrentQueryUuid())) {
                        sp_layer_filter.setSelectedObject(item);
                        break;
                    }
                }
            }
            toggleSpinnerMenu(sp_layer_filter);
        }

        sp_layer_filter.setOnItemSelectListener((w, p, item) -> {
            toggleSpinnerMenu(sp_layer_filter);
        });

        // The relation checkbox title tells whether the relation is to the parent or the child.
        if(tableConfig.hasRelation()) {
            cb_relation_filter.setTitle(tableConfig.showParentRelation() ? R.string.d_t_parent_relation : R.string.d_t_child_relation);
            cb_relation_filter.setChecked(tableConfig.useRelationFilter());
            cb_relation_filter.setVisibility(View.VISIBLE);
        }
        initActionMenu(R.menu.menu_single_cancel_white, true);
        showLoading(false);
    }

    /**
     * The loading flag blocks saving, so a back press during loading neither saves nor dismisses.
     */
    private void saveData() {
        if(!loading) {
            JMapLayer jMapLayer = tableConfig.getjMapLayer();

            if(tableConfig.hasRelation()) {
                tableConfig.useRelationFilter(cb_relation_filter.isChecked());
            }

            // The field filter is removed only when it exists and its checkbox is unticked; a
            // ticked box keeps it unchanged.
            if(tableConfig.hasFieldFilter() && !cb_field_filter.isChecked()) {
                tableConfig.setFieldFilter(null);
            }

            // With nothing selected the filter is turned off and its current query set to a fresh
            // empty JQuery.
            if(sp_table_filter.getSelectedItem() == null) {
                tableFilter.setEnabled(false);
                tableFilter.setCurrentFilter(new JQuery());
            } else {
                // With a selection, the filter is on only if the checkbox is ticked; e.g. a
                // selected but unticked query is stored as current yet disabled.
                tableFilter.setEnabled(sp_table_filter.isChecked());
                tableFilter.setCurrentFilter((JQuery) sp_table_filter.getSelectedItem().getContent());
            }
            // Writes back the list including queries added or deleted in this dialog.
            tableFilter.setFilterList(tableFilterList);
            jMapLayer.setTableFilter(tableFilter);

            if(sp_layer_filter.getSelectedItem() == null) {
                layerFilter.setEnabled(false);
                layerFilter.setCurrentFilter(new JQuery());
            } else {
                layerFilter.setEnabled(sp_layer_filter.isChecked());
                layerFilter.setCurrentFilter((JQuery) sp_layer_filter.getSelectedItem().getContent());
            }
            layerFilter.setFilterList(layerFilterList);
            jMapLayer.setLayerFilter(layerFilter);

            // The workspace is saved before the map is refreshed, so the refresh runs on the
            // stored filters.
            workspaceModel.saveWorkspace();

            // Map refresh runs only for layers with a geometry column; for a WMS layer that
            // already has a map layer, its raster tile caches are cleared and its tiles marked
            // changed before the refresh.
            if(!jMapLayer.getGeometryColumn().isEmpty()) {
                if (jMapLayer.getLayerType().equals("WMS")) {
                    if (jMapLayer.getMapLayer() != null) {
                        ((RasterTileLayer) jMapLayer.getMapLayer()).clearTileCaches(true);
                        ((RasterTileLayer) jMapLayer.getMapLayer()).getDataSource().notifyTilesChanged(true);
                    }
                }
                getMapFragment().refreshMap();
            }

            // Sent whether or not the map was refreshed.
            notifyComponentFilterChanged("VECTOR_ELEMENT");
            dismiss();
        }
    }

    /**
     * Edit and delete show only when the spinner's checkbox is ticked and an item is selected;
     * e.g. ticked with no selection hides both.
     */
    private void toggleSpinnerMenu(JSpinner spinner) {
        if(spinner == sp_table_filter) {
            boolean checked = sp_table_filter.isChecked();
            boolean selected = sp_table_filter.getSelectedItem() == null ? false : true;
            sp_table_filter.showHideRightMenuItem(R.id.action_delete, checked && selected);
            sp_table_filter.showHideRightMenuItem(R.id.action_edit, checked && selected);
        } else if(spinner == sp_layer_filter) {
            boolean checked = sp_layer_filter.isChecked();
            boolean selected = sp_layer_filter.getSelectedItem() == null ? false : true;
            sp_layer_filter.showHideRightMenuItem(R.id.action_delete, checked && selected);
            sp_layer_filter.showHideRightMenuItem(R.id.action_edit, checked && selected);
        }
    }

    /**
     * Only the spinners' menu items reach here; a new or edit click opens SqlFilterDialog, a
     * delete click acts on the list at once.
     */
    @Override
    public void onClick(@NonNull View v, @NonNull MenuItem menuItem) {
        boolean isTableFilter = v.getId() == R.id.sp_table_filter;
        // Registers this dialog for FILTERRESULT before any SqlFilterDialog opens, so its answer
        // reaches onFragmentResult.
        fragmentManager.setFragmentResultListener("FILTERRESULT", this, this);

        switch (menuItem.getItemId()) {
            case R.id.action_new:
                // A new query passes null as query; the last argument is 1 for the table spinner
                // and 0 for the layer spinner and comes back as FLAG.
                SqlFilterDialog.getDialog(tableConfig.getjMapLayer(), 0, null, isTableFilter ? 1 : 0).show(fragmentManager, SqlFilterDialog.class.getName());
                break;
            case R.id.action_edit:
                // Uses the selected item without a null check, relying on toggleSpinnerMenu to
                // show edit only when something is selected.
                SqlFilterDialog.getDialog(tableConfig.getjMapLayer(), 0, (JQuery) (isTableFilter ? sp_table_filter.getSelectedItem().getContent() : sp_layer_filter.getSelectedItem().getContent()), isTableFilter ? 1 : 0).show(fragmentManager, SqlFilterDialog.class.getName());
                break;
            // Deleting is applied to the in-dialog list only; it reaches the layer when saveData
            // writes the list back.
            case R.id.action_delete:
                if(isTableFilter) {
                    JSpinnerItem<JQuery> tableFilterItem = sp_table_filter.getSelectedItem();
                    tableFilterAdapter.removeItem(tableFilterItem);
                    // Reads tableFilterList, the list given to the adapter in setupData; when it
                    // is empty the filter is unticked and its checkbox disabled.
                    if(tableFilterList.size() == 0) {
                        sp_table_filter.setChecked(false);
                        sp_table_filter.setCheckboxEnabled(false);
                    } else {
                        // Otherwise the first remaining query becomes the selection.
                        sp_table_filter.setSelectedObject(tableFilterList.get(0));
                    }
                    toggleSpinnerMenu(sp_table_filter);
                } else {
                    JSpinnerItem<JQuery> layerFilterItem = sp_layer_filter.getSelectedItem();
                    layerFilterAdapter.removeItem(layerFilterItem);
                    if(layerFilterList.size() == 0) {
                        sp_layer_filter.setChecked(false);
                        sp_layer_filter.setCheckboxEnabled(false);
                    } else {
                        sp_layer_filter.setSelectedObject(layerFilterList.get(0));
                    }
                    toggleSpinnerMenu(sp_layer_filter);
                }
                break;
        }
    }
}
