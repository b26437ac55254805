/*
 * Builds one child view for the corner and for every header and cell in setAdapter, sizes them in
 * onMeasure to shared column widths and row heights, and places them in scrollTable from offsetX
 * and offsetY. Scrolling moves the children, not the view: a GestureDetector turns drags into
 * scrollTable calls and flings into OverScroller runs that computeScroll steps through.
 * dispatchDraw clips each group to its own region, so the headers stay over the scrolled cells.
 * Child clicks and long presses go to the ITableViewListener, and click also recognises double
 * clicks. scrollTable relies on the start and size arrays that onMeasure fills.
 */
package eu.cyravel.gis.j2m2024.job2map.ui.views.tableview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

import eu.cyravel.gis.j2m2024.job2map.R;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.AbstractTableAdapter;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.adapter.recyclerview.holder.AbstractViewHolder;
import eu.cyravel.gis.j2m2024.job2map.ui.views.tableview.listener.ITableViewListener;

/**
 * Scrollable table: a corner view top left, column headers along the top, row headers down the
 * left side and the cells. Each column is as wide as its widest header or cell, each row as high
 * as its highest row header or cell. Headers stay in place while the cells scroll beneath them.
 * All views are created once per setAdapter/setAllItems (the app shows one page at a time).
 */
public class TableView extends ViewGroup {
    /**
     * Kinds of child view, used to route clicks and long presses.
     */
    private static final int CELL = 0, COLUMN_HEADER = 1, ROW_HEADER = 2;

    /**
     * Held with Object item types so any adapter can be bound through the same calls; setAdapter
     * casts to this type.
     */
    private AbstractTableAdapter<Object, Object, Object> adapter;
    private ITableViewListener listener;
    private final List<AbstractViewHolder> columnHeaders = new ArrayList<>();
    private final List<AbstractViewHolder> rowHeaders = new ArrayList<>();
    /**
     * cells.get(r).get(c) is the cell in row r, column c; rows may differ in length.
     */
    private final List<List<AbstractViewHolder>> cells = new ArrayList<>();
    private View corner;
    /**
     * Per-column and per-row sizes from onMeasure, plus their running sums, which give each
     * column's x and each row's y within the cell area.
     */
    private int[] colWidths = new int[0], colStarts = new int[0], rowHeights = new int[0], rowStarts = new int[0];
    /**
     * contentWidth and contentHeight cover the cells only. headerWidth is the width of the
     * row-header column and headerHeight the height of the column-header row. The offsets are the
     * scroll position, kept within 0..maxX() and 0..maxY().
     */
    private int contentWidth, contentHeight, headerWidth, headerHeight, offsetX, offsetY;
    /**
     * The header sizes are -1 when the attribute is not set, and then the measured header sizes
     * are used.
     */
    private final int columnHeaderHeight, rowHeaderWidth, selectedColor, unselectedColor;
    private final boolean horizontalSeparator, verticalSeparator;
    private final Paint separatorPaint = new Paint();
    private int selectedRow = -1;
    /**
     * Type, position and time of the last click, for double-click detection; lastClickType -1
     * means no first click is waiting.
     */
    private int lastClickType = -1, lastClickColumn, lastClickRow;
    private long lastClickTime;
    private float downX, downY;
    /**
     * Distance a finger must move before the table takes the touch from a child.
     */
    private final int touchSlop;
    private final OverScroller scroller;
    private final GestureDetector gestures;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TableView, defStyleAttr, 0);
        columnHeaderHeight = a.getDimensionPixelSize(R.styleable.TableView_column_header_height, -1);
        rowHeaderWidth = a.getDimensionPixelSize(R.styleable.TableView_row_header_width, -1);
        selectedColor = a.getColor(R.styleable.TableView_selected_color, color(R.color.table_view_default_selected_background_color, 0xFFE2E2E2));
        unselectedColor = a.getColor(R.styleable.TableView_unselected_color, color(R.color.table_view_default_unselected_background_color, 0xFFFFFFFF));
        separatorPaint.setColor(a.getColor(R.styleable.TableView_separator_color, color(R.color.table_view_default_separator_color, 0xFFE0E0E0)));
        horizontalSeparator = a.getBoolean(R.styleable.TableView_show_horizontal_separator, true);
        verticalSeparator = a.getBoolean(R.styleable.TableView_show_vertical_separator, true);
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // adding them moves the content with the finger.
                scrollTable(offsetX + (int) distanceX, offsetY + (int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocities are negated for the same reason, and the fling is bounded to the
                // scroll range. Requesting a frame lets computeScroll advance it.
                scroller.fling(offsetX, offsetY, (int) -velocityX, (int) -velocityY, 0, maxX(), 0, maxY());
                postInvalidateOnAnimation();
                return true;
            }
        });
        // Long presses are left to the long-click listeners set on each child.
        gestures.setIsLongpressEnabled(false);
    }

    /**
     * Falls back to the given colour when the resource cannot be found.
     */
    private int color(int id, int fallback) {
        try {
            return getContext().getColor(id);
        } catch (Resources.NotFoundException e) {
            return fallback;
        }
    }

    /** Shows the adapter's items, replacing all earlier views; scroll and selection start anew. */
    @SuppressWarnings("unchecked")
    public void setAdapter(AbstractTableAdapter<?, ?, ?> tableAdapter) {
        adapter = (AbstractTableAdapter<Object, Object, Object>) tableAdapter;
        // Removes every view of the previous adapter before anything is rebuilt.
        removeAllViews();
        columnHeaders.clear();
        rowHeaders.clear();
        cells.clear();
        corner = null;
        selectedRow = -1;
        offsetX = offsetY = 0;
        // Stops a running fling so it cannot move the new views.
        scroller.forceFinished(true);
        // A null adapter leaves the table empty.
        if (adapter == null) return;
        adapter.setTableView(this);
        List<List<Object>> cellItems = adapter.getCellItems();
        for (int r = 0; r < cellItems.size(); r++) {
            List<AbstractViewHolder> row = new ArrayList<>();
            // A null row counts as an empty row, so it still takes up a row index.
            List<Object> items = cellItems.get(r) != null ? cellItems.get(r) : new ArrayList<>();
            for (int c = 0; c < items.size(); c++) {
                // The cell view type is looked up by column index.
                AbstractViewHolder holder = adapter.onCreateCellViewHolder(this, adapter.getCellItemViewType(c));
                adapter.onBindCellViewHolder(holder, items.get(c), r, c);
                // Row and column are captured here for the click routing. They stay valid because
                // a new adapter rebuilds all views.
                row.add(add(holder, CELL, c, r));
            }
            cells.add(row);
        }
        List<Object> rowItems = adapter.getRowHeaderItems();
        for (int r = 0; r < rowItems.size(); r++) {
            AbstractViewHolder holder = adapter.onCreateRowHeaderViewHolder(this, adapter.getRowHeaderItemViewType(r));
            adapter.onBindRowHeaderViewHolder(holder, rowItems.get(r), r);
            rowHeaders.add(add(holder, ROW_HEADER, -1, r));
        }
        List<Object> columnItems = adapter.getColumnHeaderItems();
        for (int c = 0; c < columnItems.size(); c++) {
            AbstractViewHolder holder = adapter.onCreateColumnHeaderViewHolder(this, adapter.getColumnHeaderItemViewType(c));
            adapter.onBindColumnHeaderViewHolder(holder, columnItems.get(c), c);
            columnHeaders.add(add(holder, COLUMN_HEADER, c, -1));
        }
        corner = adapter.onCreateCornerView(this);
        if (corner != null) {
            // Keeps touches on the corner from reaching the cells scrolled beneath it.
            corner.setClickable(true);
            addView(corner);
        }
        // Paints every row header and cell in the unselected colour.
        setSelectedRow(-1);
        requestLayout();
    }

    private AbstractViewHolder add(AbstractViewHolder holder, int type, int column, int row) {
        addView(holder.itemView);
        // Row headers pass column -1 and column headers pass row -1.
        holder.itemView.setOnClickListener(v -> click(type, holder, column, row));
        holder.itemView.setOnLongClickListener(v -> {
            // Without a listener the long press is reported as not handled.
            if (listener == null) return false;
            if (type == CELL) listener.onCellLongPressed(holder, column, row);
            else if (type == COLUMN_HEADER) listener.onColumnHeaderLongPressed(holder, column);
            else listener.onRowHeaderLongPressed(holder, row);
            return true;
        });
        return holder;
    }

    private void click(int type, AbstractViewHolder holder, int column, int row) {
        if (listener == null) return;
        long now = SystemClock.uptimeMillis();
        // A second click on the same child within the double-tap timeout is a double click. For
        // example, clicks on cell (2, 3) at 0 ms and 200 ms with a 300 ms timeout give one single
        // and one double click.
        boolean twice = type == lastClickType && column == lastClickColumn && row == lastClickRow
                && now - lastClickTime <= ViewConfiguration.getDoubleTapTimeout();
        // Clearing the type after a double click makes a third quick click start a new pair
        // instead of counting as another double.
        lastClickType = twice ? -1 : type;
        lastClickColumn = column;
        lastClickRow = row;
        lastClickTime = now;
        if (type == CELL) {
            // The single-click callback also fires for the second click, before the double-click
            // one.
            listener.onCellClicked(holder, column, row);
            if (twice) listener.onCellDoubleClicked(holder, column, row);
        } else if (type == COLUMN_HEADER) {
            listener.onColumnHeaderClicked(holder, column);
            if (twice) listener.onColumnHeaderDoubleClicked(holder, column);
        } else {
            listener.onRowHeaderClicked(holder, row);
            if (twice) listener.onRowHeaderDoubleClicked(holder, row);
        }
    }

    public void setTableViewListener(ITableViewListener listener) {
        this.listener = listener;
    }

    /** Gives the row header and cells of the row the selected colour, all other rows the unselected one; -1 selects none. */
    public void setSelectedRow(int row) {
        selectedRow = row;
        // Loops over the longer of the two lists, since a row may have a header without cells or
        // cells without a header.
        for (int r = 0; r < Math.max(rowHeaders.size(), cells.size()); r++) {
            int color = r == selectedRow ? selectedColor : unselectedColor;
            if (r < rowHeaders.size()) rowHeaders.get(r).itemView.setBackgroundColor(color);
            // The background colour replaces whatever background the adapter gave the item view.
            if (r < cells.size()) for (AbstractViewHolder holder : cells.get(r)) holder.itemView.setBackgroundColor(color);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int columns = columnHeaders.size();
        // The column count is the longest of the header row and every cell row.
        for (List<AbstractViewHolder> row : cells) columns = Math.max(columns, row.size());
        colWidths = new int[columns];
        rowHeights = new int[Math.max(rowHeaders.size(), cells.size())];
        // The first pass measures each child at its natural size, with no limit.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerWidth = headerHeight = 0;
        for (int c = 0; c < columnHeaders.size(); c++) {
            View v = columnHeaders.get(c).itemView;
            v.measure(unspecified, unspecified);
            colWidths[c] = v.getMeasuredWidth();
            headerHeight = Math.max(headerHeight, v.getMeasuredHeight());
        }
        for (int r = 0; r < rowHeaders.size(); r++) {
            View v = rowHeaders.get(r).itemView;
            v.measure(unspecified, unspecified);
            rowHeights[r] = v.getMeasuredHeight();
            headerWidth = Math.max(headerWidth, v.getMeasuredWidth());
        }
        for (int r = 0; r < cells.size(); r++) {
            for (int c = 0; c < cells.get(r).size(); c++) {
                View v = cells.get(r).get(c).itemView;
                v.measure(unspecified, unspecified);
                // A column takes the width of its widest header or cell, and a row the height of
                // its tallest header or cell.
                colWidths[c] = Math.max(colWidths[c], v.getMeasuredWidth());
                rowHeights[r] = Math.max(rowHeights[r], v.getMeasuredHeight());
            }
        }
        // Header sizes set by attributes replace the measured ones.
        if (columnHeaderHeight >= 0) headerHeight = columnHeaderHeight;
        if (rowHeaderWidth >= 0) headerWidth = rowHeaderWidth;
        colStarts = new int[columns];
        contentWidth = 0;
        // Running sums: widths {80, 120, 50} give starts {0, 80, 200} and a contentWidth of 250.
        for (int c = 0; c < columns; c++) {
            colStarts[c] = contentWidth;
            contentWidth += colWidths[c];
        }
        rowStarts = new int[rowHeights.length];
        contentHeight = 0;
        for (int r = 0; r < rowHeights.length; r++) {
            rowStarts[r] = contentHeight;
            contentHeight += rowHeights[r];
        }
        // The second pass forces every child to exactly its column width and row height, so rows
        // and columns line up.
        for (int c = 0; c < columnHeaders.size(); c++) exact(columnHeaders.get(c).itemView, colWidths[c], headerHeight);
        for (int r = 0; r < rowHeaders.size(); r++) exact(rowHeaders.get(r).itemView, headerWidth, rowHeights[r]);
        for (int r = 0; r < cells.size(); r++)
            for (int c = 0; c < cells.get(r).size(); c++) exact(cells.get(r).get(c).itemView, colWidths[c], rowHeights[r]);
        if (corner != null) exact(corner, headerWidth, headerHeight);
        // Asks for the headers plus all content; a smaller given size is what leaves room to
        // scroll.
        setMeasuredDimension(resolveSize(headerWidth + contentWidth, widthMeasureSpec),
                resolveSize(headerHeight + contentHeight, heightMeasureSpec));
    }

    private static void exact(View v, int width, int height) {
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // scrollTable places the children and also re-clamps the offsets to the new size.
        scrollTable(offsetX, offsetY);
    }

    private int maxX() {
        // How far the cells can move left: with headerWidth 100, contentWidth 900 and a 400 px
        // view, the result is 600; it is 0 when everything fits.
        return Math.max(0, headerWidth + contentWidth - getWidth());
    }

    private int maxY() {
        return Math.max(0, headerHeight + contentHeight - getHeight());
    }

    /** Moves the cells (and the headers along their axis) to the given scroll offsets. */
    private void scrollTable(int x, int y) {
        // Clamping keeps an overshooting drag or a table that has shrunk from leaving an offset
        // outside 0..max.
        offsetX = Math.max(0, Math.min(maxX(), x));
        offsetY = Math.max(0, Math.min(maxY(), y));
        // Origin of the cell grid after scrolling. Column headers use only left and row headers
        // only top, so each header strip scrolls along one axis.
        int left = headerWidth - offsetX, top = headerHeight - offsetY;
        for (int c = 0; c < columnHeaders.size(); c++)
            columnHeaders.get(c).itemView.layout(left + colStarts[c], 0, left + colStarts[c] + colWidths[c], headerHeight);
        for (int r = 0; r < rowHeaders.size(); r++)
            rowHeaders.get(r).itemView.layout(0, top + rowStarts[r], headerWidth, top + rowStarts[r] + rowHeights[r]);
        for (int r = 0; r < cells.size(); r++)
            for (int c = 0; c < cells.get(r).size(); c++)
                cells.get(r).get(c).itemView.layout(left + colStarts[c], top + rowStarts[r], left + colStarts[c] + colWidths[c], top + rowStarts[r] + rowHeights[r]);
        // The corner stays at the top left.
        if (corner != null) corner.layout(0, 0, headerWidth, headerHeight);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves the table to the scroller's position and asks for
        // another frame.
        if (scroller.computeScrollOffset()) {
            scrollTable(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn one by one with drawChild so each group can get its own clip.
        long time = getDrawingTime();
        int w = getWidth(), h = getHeight(), left = headerWidth - offsetX, top = headerHeight - offsetY;
        canvas.save();
        // Cells come first, clipped to the area right of and below the headers, so scrolled cells
        // never show through them.
        canvas.clipRect(headerWidth, headerHeight, w, h);
        for (List<AbstractViewHolder> row : cells) for (AbstractViewHolder holder : row) drawChild(canvas, holder.itemView, time);
        canvas.restore();
        canvas.save();
        // Row headers are clipped to the left strip below the header row, and column headers to
        // the top strip right of the header column.
        canvas.clipRect(0, headerHeight, headerWidth, h);
        for (AbstractViewHolder holder : rowHeaders) drawChild(canvas, holder.itemView, time);
        canvas.restore();
        canvas.save();
        canvas.clipRect(headerWidth, 0, w, headerHeight);
        for (AbstractViewHolder holder : columnHeaders) drawChild(canvas, holder.itemView, time);
        canvas.restore();
        // The corner is drawn last and unclipped, covering the top-left area.
        if (corner != null) drawChild(canvas, corner, time);
        if (horizontalSeparator) {
            // A one-pixel line under the column-header row, then one at the bottom of each row,
            // clipped to below the header row.
            canvas.drawRect(0, headerHeight - 1, w, headerHeight, separatorPaint);
            canvas.save();
            canvas.clipRect(0, headerHeight, w, h);
            for (int r = 0; r < rowHeights.length; r++) {
                int y = top + rowStarts[r] + rowHeights[r];
                canvas.drawRect(0, y - 1, w, y, separatorPaint);
            }
            canvas.restore();
        }
        if (verticalSeparator) {
            // The same for columns: a line at the right of the row-header column and one at each
            // column's right edge, clipped to the right of the row headers.
            canvas.drawRect(headerWidth - 1, 0, headerWidth, h, separatorPaint);
            canvas.save();
            canvas.clipRect(headerWidth, 0, w, h);
            for (int c = 0; c < colWidths.length; c++) {
                int x = left + colStarts[c] + colWidths[c];
                canvas.drawRect(x - 1, 0, x, h, separatorPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The detector gets every event seen here, including the down it needs to start a gesture.
        gestures.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
            // Past the touch slop the drag becomes a scroll. The parent may no longer take it, and
            // returning true cancels the touch for the child and sends the rest of the gesture to
            // onTouchEvent, so no click fires.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The down event already went to the detector in onInterceptTouchEvent.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) gestures.onTouchEvent(ev);
        // Always consumed, so the table also gets the rest of a gesture that started where no
        // child took the down.
        return true;
    }
}
