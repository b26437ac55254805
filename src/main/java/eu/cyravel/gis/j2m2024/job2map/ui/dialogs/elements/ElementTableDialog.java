/*
 * Shows the vector elements of one layer, or of a search result, as a paged attribute table inside
 * a dialog fragment. getDialog puts a JTableConfig into the arguments, and createModel hands it to
 * ElementTableModel through ElementTableFactory; MapModel is taken from the map fragment.
 * onWorkspaceLoaded registers the LiveData observers and then calls loadData, which asks the model
 * for the current page. When loadingFinished fires, loadElementTable rebuilds the adapter, the
 * navigation items and the filter indicators. The page field is shared by the back and forward
 * items, the filter callbacks and the print menu items, and every filter change resets it to 1.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.dialogs.elements;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import eu.cyravel.gis.j2m2024.job2map.JApplication;
import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.core.JFeatureExportRequest;
import eu.cyravel.gis.j2m2024.job2map.core.JResult;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JEditElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.JVectorElement;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JField;
import eu.cyravel.gis.j2m2024.job2map.core.compnents.map.layers.JTableConfig;
import eu.cyravel.gis.j2m2024.job2map.data.datasources.JWorkspace;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJComponentListener;
import eu.cyravel.gis.j2m2024.job2map.data.interfaces.OnJElementListener;
import eu.cyravel.gis.j2m2024.job2map.data.models.MapModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.elements.ElementTableModel;
import eu.cyravel.gis.j2m2024.job2map.data.models.factories.ElementTableFactory;
import eu.cyravel.gis.j2m2024.job2map.data.settings.JMapSettings;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JCell;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JCellViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JColumnHeader;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JColumnHeaderViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JRowHeader;
import eu.cyravel.gis.j2m2024.job2map.ui.adapters.table.JRowHeaderViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.JDialogFragment;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.misc.DialogHelper;
import eu.cyravel.gis.j2m2024.job2map.ui.dialogs.modules.LpcPrintDialog;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JFieldCopyPopupView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.JToast;
import eu.cyravel.gis.j2m2024.job2map.ui.views.interfaces.JViewMenuCallback;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.TableView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.AbstractTableAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.listener.ITableViewListener;
import eu.cyravel.gis.j2m2024.job2map.utils.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the component and element listeners so that filter changes and edits to elements of
 * this layer trigger a reload; page is 1-based, starts at 1 and is the value passed to
 * model.loadVectorElements.
 */
public class ElementTableDialog extends JDialogFragment implements OnJComponentListener, OnJElementListener {

    /*
     * Tabellenansicht mit Objektliste
     */

    private int page = 1;
    /**
     * Stays true until the first loadElementTable run sets the title, the extent item and the
     * action menu; later reloads skip that step.
     */
    private boolean firstLoad = true;
    private TableView table_view;
    private ElementTableModel model;
    private MapModel mapModel;
    private TableViewAdapter tableViewAdapter;

    /**
     * The config is stored under "TABLECONFIG", and createModel reads it only once before clearing
     * the arguments.
     */
    public static ElementTableDialog getDialog(JTableConfig config) {
        ElementTableDialog dialogFragment = new ElementTableDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("TABLECONFIG", config);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates the layout; views are looked up later in initViews.
        return inflater.inflate(R.layout.dialog_elementtable, container, false);
    }

    @Override
    protected void clearViews() {
        // Drops the view references; loadElementTable creates a new adapter on the next load, so
        // nothing here needs to be restored.
        table_view = null;
        tableViewAdapter = null;
    }

    @Override
    protected void initViews(@NonNull View view) {
        this.table_view = view.findViewById(R.id.table_view);
        initToolbar(R.string.d_t_attribute_table);
        initActionMenu(R.menu.dialog_elementtable, false);
        MenuItem extentItem = getMenuItem(R.id.action_extent);
        // The checked state mirrors the global JMapSettings flag, which is the same flag that
        // action_extent toggles and that toggleFilterIndicator reads.
        extentItem.setChecked(JMapSettings.getInstance().useMapExtent());
    }

    @Override
    protected void onWorkspaceLoaded() {
        // Each observer resets its LiveData to null or false after handling a value, so the same
        // result is not shown again when the fragment observes again; all three are registered
        // before the first load request.
        mapModel.featureCountResultTable.observe(this, featureCountContainer -> {
            if (featureCountContainer != null) {
                showLoading(false);
                JResult result = featureCountContainer.getResult();
                // This result comes from the count request sent by action_count; an error shows a
                // toast, otherwise the count dialog opens.
                if (featureCountContainer.getResult().isError()) {
                    JToast.showToast(result.getFullErrorMessage(), false);
                } else {
                    DialogHelper.getFeatureCountDialog(getActivity(), featureCountContainer).show();
                }
                mapModel.featureCountResultTable.setValue(null);
            }
        });

        model.loadingFinished.observe(this, loadingFinished -> {
            if (loadingFinished) {
                JTableConfig config = model.getTableConfig();
                // The error toast appears only when no rows came back; the table is still rebuilt,
                // so it shows an empty grid instead of stale rows.
                if (!config.hasData() && config.getErrorMessage() != null) {
                    JToast.showToast(config.getErrorMessage(), false);
                }
                loadElementTable();
                showLoading(false);
                model.loadingFinished.setValue(false);
            }
        });

        model.exportFinished.observe(this, jResult -> {
            // Export errors are shown as a toast; a successful export only ends the loading state
            // here.
            if (jResult != null) {
                if (jResult.isError()) {
                    JToast.showToast(jResult.getFullErrorMessage(), false);
                }
                showLoading(false);
                model.exportFinished.setValue(null);
            }
        });
        loadData();
    }

    /**
     * Sets the overflow icon to the accent colour whenever some filter is active, and shows or
     * hides the extent and remove-field-filter items. In search mode the extent item is always
     * hidden and only a field filter counts. In layer mode a table filter, a layer filter, a field
     * filter, or the map extent on a layer with a geometry type all count.
     */
    private void toggleFilterIndicator() {
        showHideMenuItem(R.id.action_remove_field_filter, model.getTableConfig().hasFieldFilter());
        if (model.getTableConfig().isSearch()) {
            if (model.getTableConfig().hasFieldFilter()) {
                setOverFlowIconColor(R.color.colorAccent);
                setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
                setMenuItemTexctColor(R.id.action_remove_field_filter, R.color.colorAccent);
            } else {
                setOverFlowIconColor(android.R.color.white);
                setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
            }

            showHideMenuItem(R.id.action_extent, false);
        } else {
            // The extent item is offered only for layers whose geometry type string is not empty.
            showHideMenuItem(R.id.action_extent, !model.getTableConfig().getjMapLayer().getGeometryType().isEmpty());
            if (model.getTableConfig().getjMapLayer().getTableFilter().isEnabled() || model.getTableConfig().getjMapLayer().getLayerFilter().isEnabled()) {
                setOverFlowIconColor(R.color.colorAccent);
                setMenuItemTexctColor(R.id.action_filter, R.color.colorAccent);
            } else {
                // Example: with the map extent enabled on a layer that has geometry and no
                // filters, the icon turns accent; on a layer without geometry it stays white.
                setOverFlowIconColor(JMapSettings.getInstance().useMapExtent() && !model.getTableConfig().getjMapLayer().getGeometryType().isEmpty() ? R.color.colorAccent : android.R.color.white);
                setMenuItemTexctColor(R.id.action_filter, R.color.colorPrimary);
            }
            // Runs after the branch above, so a field filter forces the accent colour even when no
            // layer filter is active.
            if (model.getTableConfig().hasFieldFilter()) {
                setOverFlowIconColor(R.color.colorAccent);
                setMenuItemTexctColor(R.id.action_remove_field_filter, R.color.colorAccent);
            }
        }
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // Only the sort dialog's result triggers a reload, and the page is kept.
        if (requestKey.equals(ElementTableSortBottomDialog.class.getName()))
            loadData();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Menu actions are ignored while a request is running, so a second load or count cannot
        // start on top of the first.
        if (loading)
            return true;
        switch (item.getItemId()) {
            case R.id.action_count:
                showLoading(true);
                // The count uses the table's current query, so it reflects the active filters.
                mapModel.getFeatureCount(model.getTableConfig().getjMapLayer(), model.getTableConfig().getCurrentQuery(), false);
                return true;
            case R.id.action_sort:
                // The result listener is registered before the sheet is shown, so its result
                // reaches onFragmentResult.
                fragmentManager.setFragmentResultListener(ElementTableSortBottomDialog.class.getName(), this, this);
                ElementTableSortBottomDialog.getDialog(model.getTableConfig().getjMapLayer()).show(fragmentManager, ElementTableSortBottomDialog.class.getName());
                return true;
            case R.id.action_extent:
                // Flips the item, stores the new value globally and reloads the same page number.
                item.setChecked(!item.isChecked());
                JMapSettings.getInstance().useMapExtent(item.isChecked());
                loadData();
                return true;
            case R.id.action_filter:
                ElementTableFilterDialog.getDialog(model.getTableConfig()).show(fragmentManager, ElementTableFilterDialog.class.getName());
                return true;
            case R.id.action_new_feature:
                hideShowAllDialogs(true);
                // When the table is limited by a relation, the child relation pair becomes the
                // workspace's current relation before creation mode starts on this layer.
                if (model.getTableConfig().useRelationFilter()) {
                    JWorkspace.getInstance().setCurrentRelation(model.getTableConfig().getChildRelationPair());
                }
                getMapFragment().startFeatureCreationMode(null, model.getTableConfig().getjMapLayer());
                return true;
            case R.id.action_export:
                ElementExportDialog.getDialog(model.getTableConfig()).show(fragmentManager, ElementExportDialog.class.getName());
                return true;
            case R.id.action_remove_field_filter:
                // Removing the field filter also returns to page 1, because the old page number
                // may not exist in the wider result.
                model.getTableConfig().setFieldFilter(null);
                page = 1;
                loadData();
                return true;
            case R.id.action_back:
                // Back stops at page 1. Forward has no bound here; prepareListNavigation hides the
                // forward item when the config reports no more data.
                if (page > 1)
                    page--;
                loadData();
                return true;
            case R.id.action_forward:
                page++;
                loadData();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void createModel() {
        // MapModel is scoped to the map fragment, so it is shared with the map; its selection mode
        // marks this dialog as a select dialog.
        mapModel = new ViewModelProvider(getMapFragment()).get(MapModel.class);
        if (mapModel.isSelectionMode())
            selectDialog = true;
        JTableConfig config = null;
        // The arguments are read only when the state is not saved, and then cleared. After
        // recreation the config is null, and ViewModelProvider returns the existing model without
        // calling the factory.
        if (getArguments() != null && !isStateSaved()) {
            config = (JTableConfig) getArguments().getSerializable("TABLECONFIG");
            setArguments(null);
        }
        model = new ViewModelProvider(this, new ElementTableFactory(config)).get(ElementTableModel.class);

        // Adds one extra menu item for each print config of the layer, labelled by its "tablemenu"
        // entry. A click passes the config JSON, the current page and the loaded element list to
        // LpcPrintDialog.
        List<JSONObject> list = JWorkspace.getInstance().getLpcPrintConfig(model.getTableConfig().getjMapLayer().getUuid());
        if (list != null && !list.isEmpty()) {
            for (JSONObject obj : list) {
                addMenuItem(JSONHelper.getString(obj, "tablemenu"), true, new JViewMenuCallback() {
                    @Override
                    public void onClick(View view, MenuItem item) {
                        final List<JVectorElement> vectorElements = model.getTableConfig().getVectorElementList();
                        // An empty or missing element list shows a toast instead of opening the
                        // print dialog.
                        if (vectorElements != null && !vectorElements.isEmpty()) {
                            ArrayList<JVectorElement> elements = (ArrayList<JVectorElement>) model.getTableConfig().getVectorElementList();
                            LpcPrintDialog.getDialog(obj.toString(), page, elements).show(fragmentManager, LpcPrintDialog.class.getName());
                        } else {
                            JToast.showToast("Keine Elemente zum Drucken gefunden", false);
                        }
                    }
                });
            }
        }
    }

    public void loadData(){
        // The loading state is cleared by the loadingFinished observer, which also renders the
        // result.
        showLoading(true);
        model.loadVectorElements(page);
    }

    //PRIVATE METHODS

    private boolean validateFileName(String filename, JFeatureExportRequest.ExportType exportType) {
        if (filename.isEmpty())
            return false;

        switch (exportType) {
            case GML:
                return new File(JApplication.instance.getExternalExportDirectory(), filename + ".xml").exists();
            case CSV:
                return new File(JApplication.instance.getExternalExportDirectory(), filename + ".csv").exists();
            case GEOJSON:
                return new File(JApplication.instance.getExternalExportDirectory(), filename + ".json").exists();
            default:
                return false;
        }
    }

    /**
     * Example: on page 1 with more data, back is hidden and forward shown; on page 3 with no more
     * data, back is shown and forward hidden; with no data, both are hidden.
     */
    private void prepareListNavigation() {
        if (model.getTableConfig().hasData()) {
            showHideMenuItem(R.id.action_back, page <= 1 ? false : true);
            showHideMenuItem(R.id.action_forward, !model.getTableConfig().hasMoreData() ? false : true);
        } else {
            showHideMenuItem(R.id.action_back, false);
            showHideMenuItem(R.id.action_forward, false);
        }
    }

    private void loadElementTable(){
        prepareListNavigation();
        JTableConfig config = model.getTableConfig();
        // Each load creates a new adapter and a new listener, so the listener's lastRow goes back
        // to -1 and the first tap after a reload only selects a row.
        tableViewAdapter = new TableViewAdapter();
        table_view.invalidate();
        table_view.setAdapter(tableViewAdapter);
        table_view.setTableViewListener(new TableViewListener(table_view));

        tableViewAdapter.setAllItems(config.getHeaderList(), config.getRowList(), config.getCellList());
        table_view.setVisibility(View.VISIBLE);

        // The subtitle uses getDataSize both to pick the plural form and as the number shown.
        setToolbarSubtitle(getResources().getQuantityString(R.plurals.d_t_number_of_features_found, config.getDataSize(), config.getDataSize()));
        toggleFilterIndicator();
        if (firstLoad) {
            setToolbarTitle(model.getTableConfig().getjMapLayer().getLegendName());
            // The extent item is shown on first load only when the layer has a geometry column and
            // the table is not a search result.
            if (!config.getjMapLayer().getGeometryColumn().isEmpty() && !config.isSearch()) {
                getMenuItem(R.id.action_extent).setVisible(true);
            }

            showHideActionMenu(true);
            firstLoad = false;
        }
    }

    public JTableConfig getTableConfig() {
        // Valid only after createModel has created the model.
        return model.getTableConfig();
    }

    //OVERRIDES

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates one layout for each kind of item (cell, column header, row header, corner) and
     * fills it from JCell, JColumnHeader or JRowHeader; the data comes from setAllItems in
     * loadElementTable.
     */
    private class TableViewAdapter extends AbstractTableAdapter<JColumnHeader, JRowHeader, JCell> {

        public TableViewAdapter() {

        }

        @Override
        public AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType) {
            // Get cell xml layout
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new JCellViewHolder(layoutInflater.inflate(R.layout.table_view_cell_layout, parent, false));
        }

        @Override
        public void onBindCellViewHolder(AbstractViewHolder holder, JCell item, int row, int column) {
            // Set text
            JCellViewHolder e = ((JCellViewHolder) holder);
            e.setCell(item);
        }

        @Override
        public AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType) {
            // Get Column Header xml Layout
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View layout = layoutInflater.inflate(R.layout.table_view_column_header_layout, parent, false);

            // Create a Column Header ViewHolder
            return new JColumnHeaderViewHolder(layout);
        }

        @Override
        public void onBindColumnHeaderViewHolder(AbstractViewHolder holder, JColumnHeader column_header, int columnPosition) {
            // Bind Column Header
            JColumnHeaderViewHolder e = ((JColumnHeaderViewHolder) holder);
            e.setColumnHeader(column_header);
        }

        @Override
        public AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType) {
            // Get Row Header xml Layout
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View layout = layoutInflater.inflate(R.layout.table_view_row_header_layout, parent, false);

            // Create a Row Header ViewHolder
            return new JRowHeaderViewHolder(layout);
        }

        @Override
        public void onBindRowHeaderViewHolder(AbstractViewHolder holder, JRowHeader row_header, int row_position) {
            JRowHeaderViewHolder e = ((JRowHeaderViewHolder) holder);
            // The row header shows the header's data converted with String.valueOf, so any value
            // type is shown as text.
            e.row_header_textview.setText(String.valueOf(row_header.getData()));
        }

        @Override
        public View onCreateCornerView(ViewGroup parent) {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.table_view_corner_layout, parent, false);
        }

        @Override
        public int getCellItemViewType(int column) {
            // Every cell, column header and row header uses view type 0, so each kind has exactly
            // one layout.
            return 0;
        }

        @Override
        public int getColumnHeaderItemViewType(int position) {
            return 0;
        }

        @Override
        public int getRowHeaderItemViewType(int position) {
            return 0;
        }

    }

    /**
     * Passed to the copy popup; when it applies a field filter, the table goes back to page 1 and
     * reloads.
     */
    public interface TableFieldFilterCallback {
        void onFilterChanged();
    }

    /**
     * Uses a two-step gesture: the first tap or long press on a row only selects it and stores it
     * in lastRow, and repeating a gesture on the same row runs the action. Because lastRow is
     * shared, tapping row 4 and then long-pressing row 4 opens the copy popup directly.
     */
    private class TableViewListener implements ITableViewListener {
        /**
         * Fetched the first time it is needed and then kept for the life of the listener.
         */
        private ClipboardManager clipboardManager;
        private final Context mContext;
        private final TableView mTableView;
        private int lastRow;
        private int clickCount;

        public TableViewListener(TableView tableView) {
            this.mContext = tableView.getContext();
            this.mTableView = tableView;
            lastRow = -1;
        }

        /**
         * Returns without showing anything when the element's metadata has no entry for the
         * column's field.
         */
        private void openCopyDialog(@NonNull RecyclerView.ViewHolder cellView, int column, int selectedRow) {
            JTableConfig config = model.getTableConfig();
            JVectorElement element = config.getElement(selectedRow);
            JField field = config.getField(column);
            if (!element.getMetaData().has_key(field.getFieldName())) {
                return;
            }

            if (clipboardManager == null)
                clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // fieldValue is the raw metadata string, while filterValue is the table's value for
            // that row and column; both go to the popup.
            String fieldValue = element.getMetaData().get(field.getFieldName()).getString();
            String filterValue = config.getRowData(selectedRow, column);

            TableFieldFilterCallback callback = new TableFieldFilterCallback() {
                @Override
                public void onFilterChanged() {
                    page = 1;
                    loadData();
                }
            };

            JFieldCopyPopupView.getPopupMenu(getContext(), cellView.itemView, clipboardManager, config, callback, field, fieldValue, filterValue).show();
        }

        private void openElementInfoDialog(int selectedRow) {
            // Opens the info dialog for the element behind the given row of the current page.
            ElementInfoDialog.getDialog(model.getTableConfig().getElement(selectedRow)).show(fragmentManager, ElementInfoDialog.class.getName());
        }

        @Override
        public void onCellClicked(@NonNull RecyclerView.ViewHolder cellView, int column, int selectedRow) {
            // First tap on a row selects it; a second tap on the same row opens the element info
            // dialog.
            mTableView.setSelectedRow( selectedRow);
            if (lastRow == selectedRow) {
                openElementInfoDialog(selectedRow);
            } else {
                lastRow = selectedRow;
            }
        }

        @Override
        public void onCellDoubleClicked(@NonNull RecyclerView.ViewHolder cellView, int column, int selectedRow) {

        }

        @Override
        public void onCellLongPressed(@NonNull RecyclerView.ViewHolder cellView, int column, int selectedRow) {
            // A long press on a row that is already selected opens the copy and filter popup for
            // that cell.
            mTableView.setSelectedRow( selectedRow);
            if (lastRow == selectedRow) {
                openCopyDialog(cellView, column, selectedRow);
            } else {
                lastRow = selectedRow;
            }
        }

        @Override
        public void onColumnHeaderClicked(@NonNull RecyclerView.ViewHolder columnHeaderView, int column) {

        }

        @Override
        public void onColumnHeaderLongPressed(@NonNull RecyclerView.ViewHolder columnHeaderView, int column) {

        }

        @Override
        public void onColumnHeaderDoubleClicked(@NonNull RecyclerView.ViewHolder columnHeaderView, int column) {

        }

        @Override
        public void onRowHeaderClicked(@NonNull RecyclerView.ViewHolder rowHeaderView, int row) {
            // Row header taps follow the same select-then-open rule as cell taps.
            mTableView.setSelectedRow( row);
            if (lastRow == row) {
                openElementInfoDialog(row);
            } else {
                lastRow = row;
            }
        }

        @Override
        public void onRowHeaderDoubleClicked(@NonNull RecyclerView.ViewHolder rowHeaderView, int row) {

        }

        @Override
        public void onRowHeaderLongPressed(@NonNull RecyclerView.ViewHolder rowHeaderView, int row) {
            // A long press on a row that is already selected flashes its feature on the map. A
            // feature without geometry shows a toast only when the layer has a geometry column;
            // otherwise nothing happens.
            mTableView.setSelectedRow( row);
            if (lastRow == row) {
                JVectorElement element = model.getTableConfig().getElement(row);
                if (element.hasGeometry()) {
                    flashFeature(element);
                } else if (!model.getTableConfig().getjMapLayer().getGeometryColumn().isEmpty()) {
                    JToast.showToast(R.string.t_feature_has_no_geometry, false);
                }
            } else {
                lastRow = row;
            }
        }
    }

    @Override
    public void onFilterChanged(String type) {
        // Only "VECTOR_ELEMENT" filter changes reload, starting again at page 1; other types are
        // ignored.
        if (type.equals("VECTOR_ELEMENT")) {
            page = 1;
            loadData();
        }
    }

    @Override
    public void onElementChanged(JEditElement newEditElement) {
        // The layer is compared by reference, so only edits to this exact layer object reload; the
        // current page is kept.
        if (newEditElement.getMapLayer() == model.getTableConfig().getjMapLayer()) {
            loadData();
        }
    }

    @Override
    public void onSyncFinished() {

    }
}
