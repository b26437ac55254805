/*
 * Keeps the three item lists a TableView draws from (column headers, row headers, and cells as one
 * list per row) and leaves to a subclass the hooks that create, bind and type the holders and the
 * corner view. setTableView records the table. setAllItems swaps all three lists and, once a table
 * is recorded, passes this adapter to its setAdapter. The getters return the stored lists
 * themselves, so edits made through them trigger no rebuild.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.TableView;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;

/**
 * Creates and binds the views of a TableView: column headers (CH), row headers (RH) and the
 * cells (C, one list per row).
 */
public abstract class AbstractTableAdapter<CH, RH, C> {
    /**
     * Each list starts empty, and setAllItems replaces null with a new empty list, so the getters
     * never return null.
     */
    private List<CH> columnHeaderItems = new ArrayList<>();
    private List<RH> rowHeaderItems = new ArrayList<>();
    private List<List<C>> cellItems = new ArrayList<>();
    private TableView tableView;

    public abstract AbstractViewHolder onCreateCellViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCellViewHolder(AbstractViewHolder holder, C cellItemModel, int row, int column);

    public abstract AbstractViewHolder onCreateColumnHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindColumnHeaderViewHolder(AbstractViewHolder holder, CH columnHeaderItemModel, int columnPosition);

    public abstract AbstractViewHolder onCreateRowHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindRowHeaderViewHolder(AbstractViewHolder holder, RH rowHeaderItemModel, int rowPosition);

    public abstract View onCreateCornerView(ViewGroup parent);

    /**
     * A cell's view type is chosen from its column alone, so all cells in one column share one
     * kind of holder.
     */
    public abstract int getCellItemViewType(int column);

    public abstract int getColumnHeaderItemViewType(int position);

    public abstract int getRowHeaderItemViewType(int position);

    /** Called by TableView.setAdapter. */
    public void setTableView(TableView tableView) {
        this.tableView = tableView;
    }

    /** Replaces all items (null counts as empty) and rebuilds the table that shows this adapter. */
    public void setAllItems(List<CH> columnHeaderItems, List<RH> rowHeaderItems, List<List<C>> cellItems) {
        this.columnHeaderItems = columnHeaderItems != null ? columnHeaderItems : new ArrayList<>();
        this.rowHeaderItems = rowHeaderItems != null ? rowHeaderItems : new ArrayList<>();
        this.cellItems = cellItems != null ? cellItems : new ArrayList<>();
        // With no table recorded yet, the new lists are only stored and nothing is rebuilt here.
        if (tableView != null) tableView.setAdapter(this);
    }

    public List<CH> getColumnHeaderItems() {
        return columnHeaderItems;
    }

    public List<RH> getRowHeaderItems() {
        return rowHeaderItems;
    }

    public List<List<C>> getCellItems() {
        return cellItems;
    }
}
